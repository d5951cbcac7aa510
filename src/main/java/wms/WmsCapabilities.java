/*
 * Process-wide holder for the WMS tile generator. Each call to initialize replaces the static
 * instance, and getInstance returns null until the first call. getCapabilities passes the request
 * to CapabilitiesGenerator.getTile and returns the tile bytes.
 */
package wms;

import ogc.TileFetcher;

public class WmsCapabilities {
	private static WmsCapabilities instance;
	
	private WmsCapabilitiesFile capabilitiesFile;
	private CapabilitiesGenerator generator;
	
	private WmsCapabilities(String baseUrl, TileFetcher[] fetchers) {
		this.capabilitiesFile = new WmsCapabilitiesFile(baseUrl +
				"/capabilities_wmsc.xml");
		this.generator = new CapabilitiesGenerator(fetchers);
	}
	
	
	public static void initialize(TileFetcher[] fetchers) {
		WmsCapabilities.instance = new WmsCapabilities(fetchers);
	}
	
	public static WmsCapabilities getInstance() {
		return instance;
	}
	
	private WmsCapabilities(TileFetcher[] fetchers) {
		this.capabilitiesFile = null;
		this.generator = new CapabilitiesGenerator(fetchers);
	}
	
	public byte[] getCapabilities(MapRequest request) {
		return generator.getTile(request);
	}
}
