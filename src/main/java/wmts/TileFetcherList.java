/*
 * Holds the fetcher array passed in and returns that same array reference from its getter.
 */
package wmts;

import ogc.TileFetcher;

public class TileFetcherList {
	private TileFetcher[] tileFetchers;

	public TileFetcherList(TileFetcher[] tileFetchers) {
		this.tileFetchers = tileFetchers;
	}
	
	public TileFetcher[] getTileFetchers() {
		return tileFetchers;
	}
}
