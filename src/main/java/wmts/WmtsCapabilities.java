/*
 * Static WMTS singleton that wraps the fetcher array in a TileFetcherList. Each call to initialize
 * replaces the instance through the constructor that leaves the capabilities file null.
 * getInstance returns null before the first call.
 */
package wmts;

import ogc.TileFetcher;

public class WmtsCapabilities {
	private static WmtsCapabilities instance;
	
	private WmtsCapabilitiesFile capabilitiesFile;
	private TileFetcherList fetcher;

	private WmtsCapabilities(String baseUrl, TileFetcher[] fetchers) {
		this.capabilitiesFile = new WmtsCapabilitiesFile(baseUrl +
				"/capabilities_wmts.xml");
		this.fetcher = new TileFetcherList(fetchers);
	}
	
	
	public static void initialize(TileFetcher[] fetchers) {
		WmtsCapabilities.instance = new WmtsCapabilities(fetchers);
	}
	
	public static WmtsCapabilities getInstance() {
		return instance;
	}
	
	private WmtsCapabilities(TileFetcher[] fetchers) {
		this.capabilitiesFile = null;
		this.fetcher = new TileFetcherList(fetchers);
	}
}
