/*
 * Builds both service singletons, WMTS first and then WMS, from one shared array of tile fetchers.
 */
package dalrorel;

import ogc.TileFetcher;

import wms.WmsCapabilities;

import wmts.WmtsCapabilities;

public class CapabilitiesLoader {

	public static void load(TileFetcher[] fetchers) {
		WmtsCapabilities.initialize(fetchers);
		WmsCapabilities.initialize(fetchers);
	}
}
