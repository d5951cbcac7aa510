package com.android.gsl_map_lib.xyz.osm;

import com.android.gsl_map_lib.tile.XYZTile;

public class R_OSMController extends A_OSMController {

	/**
	 * Constant that will be used to calculate de hash.
	 */
	protected final double URL_HASH_FACTOR = (Math.sqrt(5)-1)/2;
	/**
	 * The urls of the servers containing the wanted tiles.
	 */
	protected String[] urls;
	/**
	 * The tiles file extension downloaded from the server.
	 */
	protected String tileFileExtension;
	/**
	 * Defaults to 36 pool threads.
	 */
	public R_OSMController(String[] _urls, String _tileFileExtension) {
		this(_urls, _tileFileExtension, 36);
	}
	public R_OSMController(String[] _urls, final String _tileFileExtension, int threadMaxDownloads)
	{
		urls = _urls;
		tileFileExtension = _tileFileExtension;
		setThreadPoolSize(threadMaxDownloads);
	}
	protected boolean createNewRequest(XYZTile tile)
	{
		if (tile == null || tile.getLayer() == null || !tile.getLayer().getVisibility()) {
			return false;
		}
		R_OSMTileDownloader tileDownloader;
		int[] tileXYZ = tile.getXYZForTile();
		if (tileXYZ == null) {
			return false;
		}
		// At zoom z each axis has 2^z tiles, e.g. zoom 3 gives x and y in 0..7; indexes outside
		// that range create no request.
		int tilesPerLine = (int)Math.pow(2, tile.getLayer().getMap().getZoomLvl());
		if(tileXYZ[0]<0
				|| tileXYZ[0]>=tilesPerLine
				|| tileXYZ[1]<0
				|| tileXYZ[1]>=tilesPerLine)
		{
			return false;
		}
		String request = getURL(tileXYZ);

		tileDownloader = new R_OSMTileDownloader(tile, request, tileXYZ);

		tile.setTileSourceDataObject(tileDownloader);
		return createRequesterThread(tileDownloader);
	}
	/**
	 * Returns the url of the requested tile.
	 *
	 * @param tileXYZ an array containing 3 elements having the first one x, the second y
	 *        and the third z.
	 * @return the url formated string that represents the tile.
	 */
	protected String getURL(int[] tileXYZ) {
		// The digits are joined with no separator, so x=1,y=23 and x=12,y=3 give the same name and
		// the same server.
		String urlName = ""+tileXYZ[0]+tileXYZ[1]+tileXYZ[2];
		// use the hash factor to select the url above the list choosed.
		String url = this.selectURL(urlName);
		// Each base url must end with a separator, giving for example base + "3/1/2" + extension
		// for x=1, y=2, z=3.
		return url+tileXYZ[2]+"/"+tileXYZ[0]+"/"+tileXYZ[1]+tileFileExtension;
	}

	/**
	 * Method that selects the server associated with the generated parameter.
	 *
	 * @param name the string name that will be used to select the server.
	 * @return a string that represents the url of the selected server.
	 */
	protected String selectURL(String name) {
		int n = name.length();
		double tmp = 1;
		for (int i = 0; i < n; i++) {
			// Multiplicative hashing with the golden-ratio fraction; keeping only the fractional
			// part holds tmp in [0,1).
			tmp *= name.charAt(i) * URL_HASH_FACTOR;
			tmp = tmp - Math.floor(tmp);
		}
		// tmp below 1 keeps the index within 0..urls.length-1; an empty urls array throws here.
		return(urls[(int)(Math.floor(tmp * urls.length))]);
	}
}
