/*
 * Fetches a WMS map image through the shared WmsCapabilities instance instead of calling the URL
 * directly. _downloadImage parses the layers, srs/crs, format, width, height and bbox parameters
 * from the URL's query string and builds a MapRequest from them. It then decodes the returned
 * bytes into _img and reports the result as a "loadingsuccess" or "loadingerror" event. The method
 * always ends with clearThread.
 */
package com.android.gsl_map_lib.requesterthread;

import android.graphics.BitmapFactory;
import android.util.Log;

import com.android.gsl_map_lib.Event;
import com.android.gsl_map_lib.RequesterThread;

import ogc.ServiceException;
import wms.MapRequest;
import wms.WmsCapabilities;

/**
 * Clase para realizar peticiones de tipo WMS a un proveedor de teselas.
 */
public class TileProviderRequesterThread extends RequesterThread
{
	/**
	 * Defaults to 1; values 1 and 3 change how the format string is spelled.
	 */
	int _reqType;
	public TileProviderRequesterThread(String url) {
		super(url);
		_reqType=1;
	}
	
	public TileProviderRequesterThread(String url, boolean debug) {
		super(url, debug);
		_reqType=1;
	}
	
	public TileProviderRequesterThread(String url, int reqType, boolean debug) {
		super(url, debug);
		_reqType = reqType;
	}
	
	public TileProviderRequesterThread(String url, int reqType) {
		super(url);
		_reqType = reqType;
	}
	
	@Override
	protected void _downloadImage(String url)
	{
		if (!_ignoreResponse) {
			// Takes everything after the first '?'; with no '?', indexOf gives -1, so the whole
			// URL is parsed as the query.
			String query = url.substring(url.indexOf("?") + 1);
			String[] queryParts = query.split("&");
			String layers=null;
			String proj=null;
			// Defaults used when a parameter is absent: a 256 by 256 image, an all-zero bbox, and
			// null layers, projection and format.
			int width=256;
			int height=256;
			double minx=0;
			double miny=0;
			double maxx=0;
			double maxy=0;
			String format=null;
			for (String item: queryParts) {
				String key_value[] = item.split("=");
				// Items without exactly one '=' are skipped, e.g. "flag" or "a=b=c". Keys match
				// case-insensitively, and a repeated key overwrites the earlier value.
				if (key_value.length == 2) {
					if (key_value[0].toLowerCase().compareTo("layers")== 0) {
						layers=key_value[1];
					} else if ((key_value[0].toLowerCase().compareTo("srs")== 0) || (key_value[0].toLowerCase().compareTo("crs")== 0)) {
						proj=key_value[1];
					} else if (key_value[0].toLowerCase().compareTo("format")== 0) {
						// Normalises the format, e.g. "image/jpg" becomes "image/jpeg"; formats
						// other than jpeg or png become null.
						if (key_value[1].toLowerCase().contains("jpeg") || (key_value[1].toLowerCase().contains("jpg"))) {
							format = "image/jpeg";
						} else if (key_value[1].toLowerCase().contains("png")) {
							format = "image/png";
						} else {
							format = null;
						}
						// For these request types the slash is replaced, e.g. "image/png" becomes
						// "image_png".
						if (format != null && (_reqType == 1 || _reqType == 3)) {
							String[] ext_type = format.split("/");
							if (ext_type.length == 2) {
								format = ext_type[0] + "_" + ext_type[1];
							}
						}
					} else if (key_value[0].toLowerCase().compareTo("width")== 0) {
						width = new Integer(key_value[1]);
					} else if (key_value[0].toLowerCase().compareTo("height")== 0) {
						height = new Integer(key_value[1]);
					} else if (key_value[0].toLowerCase().compareTo("bbox")== 0) {
						String[] bbox = key_value[1].split(",");
						// Used only with exactly four comma-separated values, in
						// minx,miny,maxx,maxy order; otherwise the bbox stays all zeros.
						if (bbox.length == 4) {
							minx = new Double(bbox[0]);
							miny = new Double(bbox[1]);
							maxx = new Double(bbox[2]);
							maxy = new Double(bbox[3]);
						}
					}
				}
			}
			
			try{
			// Uses the first entry of MapRequest.VERSIONS, the layers value as a single array
			// element, and one "default" style.
			MapRequest request = new MapRequest(MapRequest.VERSIONS[0],new String[]{layers},new String[]{"default"},proj,new double[]{minx,miny,maxx,maxy},format,false,width,height,"XML");
		    byte img[] = WmsCapabilities.getInstance().getCapabilities(request);
			
			if (img!=null)
			{
				// Checked again because the response may have been marked ignored while the
				// request ran.
				if (!_ignoreResponse) {
					// A decode that fails leaves _img null and sends loadingerror.
					_img = BitmapFactory.decodeByteArray(img, 0, img.length);
					if (_img != null) {
						_events.trigger(new Event("loadingsuccess",this));
					} else {
						_events.trigger(new Event("loadingerror",url));
					}
				}
			}
			else if (!_ignoreResponse) {
				_events.trigger(new Event("loadingerror",url));
			}
			} catch (ServiceException e) {
				// The error event respects _ignoreResponse, but the log line and the recycle of
				// _img always happen.
				if (!_ignoreResponse) {
					_events.trigger(new Event("loadingerror",url));
				}
				Log.e("TileProvRequesterThread", "downloadImage: " + e.getMessage() + "\n" + e);
				if (_img != null)
					_img.recycle();
			}
		}		
		// Reached whether the response was ignored, succeeded or failed with a ServiceException.
		clearThread();
	}

}
