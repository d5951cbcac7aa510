/*
 * Downloads one tile image over HTTP, decodes it into a bitmap and installs it on the tile,
 * recycling any bitmap it replaces. The cancelledRequest flag is checked before each step, so a
 * cancelled request stops early without touching the tile's graphic. The tile learns the outcome
 * through onRenderSuccess or onRenderFail.
 */
package com.android.gsl_map_lib.xyz.osm;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.android.gsl_map_lib.tile.XYZTile;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class R_OSMTileDownloader  extends A_XYZRunnableRequest {
	protected String url;
	protected XYZTile tile;
	protected int[] xyz;

	public R_OSMTileDownloader(XYZTile tile, String url, int[] xyz)
	{
		this.tile = tile;
		this.url = url;
		this.xyz = xyz;
	}
	/**
	 * Each blocking step (connect, open stream, decode) is followed by another cancellation check,
	 * so a cancel arriving mid-download skips the rest.
	 */
	protected void doRequest() {
		Bitmap bitmap = null;
		InputStream in = null;
	    HttpURLConnection urlConnection = null;
		try {
			if(!cancelledRequest) {
				URL url2 = new URL(url);
				if(!cancelledRequest)
				{
					urlConnection = (HttpURLConnection) url2.openConnection();
				
					if (!cancelledRequest) {
						urlConnection.setDoInput(true);
						urlConnection.connect();
						if (!cancelledRequest) {
							in = urlConnection.getInputStream();
							if (!cancelledRequest) {
								try {
									bitmap = BitmapFactory.decodeStream(in);
									tile.onRenderSuccess();
								} catch (java.lang.OutOfMemoryError e) {
									e.printStackTrace();
									System.gc();
									// With zero render retries the tile is told it failed;
									// otherwise it is reported as a success with no bitmap.
									int retries = tile.getRenderRetries();
									if (retries == 0) {
										tile.onRenderFail();
									} else {
										tile.onRenderSuccess();
									}
									bitmap = null;
								}
								if (!cancelledRequest) {
									// The old bitmap is taken before the new one is set and
									// recycled only afterwards, so the tile never holds a recycled
									// bitmap.
									Bitmap oldBitmap = null;
									if (tile.getGraphicObject() != null) {
										oldBitmap = tile.getGraphicObject().getGraphic();
									}
									if (bitmap != null) {
										tile.setGraphicObject(bitmap, xyz);
									} else {
										tile.setGraphicObject(null);
									}
									if (oldBitmap != null) {
										oldBitmap.recycle();
									}
								}
							}

							in.close();
						}
					}
					urlConnection.disconnect();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// As on running out of memory, a failed download is retried once.
			if (tile.getRenderRetries() == 0) {
				tile.onRenderFail();
			} else {
				tile.onRenderSuccess();
			}
		}
		finally{
			try{
				if(in != null){
					in.close();
				}
			}catch(Exception ex)
			{
				ex.printStackTrace();
			}
			if(urlConnection != null){
				urlConnection.disconnect();
			}
			// A cancelled request always reports success here, even after an earlier failure
			// report.
			if(cancelledRequest)
			{
				tile.onRenderSuccess();
			}
		}
	}

	public void run() {
		doRequest();
	}
}
