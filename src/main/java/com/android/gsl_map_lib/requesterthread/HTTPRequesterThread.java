/*
 * Downloads one image over HTTP for a RequesterThread and decodes it into the Bitmap held in _img.
 * _downloadImage opens the connection and hands its input stream to loadImageFromByteArray. That
 * method buffers the whole body through readImageBytesFromInputStream, decodes it and triggers a
 * "loadingsuccess" or "loadingerror" event. _downloadImage then ends by calling clearThread. The
 * _downloadDone flag lets cancelExecution interrupt the thread only while a download may still be
 * running.
 */
package com.android.gsl_map_lib.requesterthread;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.android.gsl_map_lib.Event;
import com.android.gsl_map_lib.RequesterThread;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class HTTPRequesterThread extends RequesterThread
{
	public HTTPRequesterThread(String url) {
		super(url);
	}
	
	/**
	 * 
	 * @param url URL a descargar
	 * @param debug modo de depuración
	 */
	public HTTPRequesterThread(String url, boolean debug) {
		super(url, debug);
	}
	
	/**
	 * Set to false once the URL has parsed and back to true in the finally block after
	 * disconnecting, so it is false only while the request is in flight.
	 */
	private boolean _downloadDone = false;
	
	@Override
	protected void _downloadImage(String url)
	{
		// When the response is ignored, nothing is fetched and no event is sent, but clearThread
		// below still runs.
		if (!_ignoreResponse) {
			//Recycle previous bitmap data from old HTTP responses
			if (_img != null) _img.recycle();
			///////////////////////////////////////////////////
			/////// CONNECT TO TARGET URL AND DOWNLOAD IMAGE
			///////////////////////////////////////////////////		
			if(isDebugModeOn())
				Log.i("WMSTile", "downloadImage: " + url);
			try {
				URL urlEndPoint = new URL(url);
				// Cleared just before connecting so that a cancel arriving during the request
				// interrupts the thread.
				_downloadDone = false;
				
				try { 
					_conn =  (HttpURLConnection) urlEndPoint.openConnection();
					_conn.setDoInput(true);
					_conn.connect();
					
					// Runs before the finally block disconnects, because loadImageFromByteArray
					// reads the content length from _conn.
					loadImageFromByteArray(_conn.getInputStream(), url);
				}
				catch (IOException e) {
					// Once cancelled, a connection failure stays silent: no event is sent and
					// nothing is logged.
					if (!_cancelled) {
						_events.trigger(new Event("loadingerror",url));
						
						Log.e("WMSTile", "downloadImage: " + url + "\n" + 
								"FAILURE ---> connection error");
					}
				}
				finally {
			    	if (_conn != null)
			    		_conn.disconnect();
			    	// Set on success and on failure alike, so a cancel that comes after this point
			    	// no longer interrupts the thread.
			    	_downloadDone = true;
			    }
				
			} catch (MalformedURLException e) {
				if (!_cancelled) {
					_events.trigger(new Event("loadingerror",url));
					
					Log.e("WMSTile", "downloadImage: " + url + "\n" + 
						"FAILURE ---> Malformed URL");
				}
			}
		}
		
		// Reached on every path, including an ignored response, a malformed URL and a connection
		// error.
		clearThread();
	}

	@Override
	public void cancelExecution() {
		// The guard makes repeated cancels no-ops after the first one.
		if (!_cancelled) {
			super.cancelExecution();
			if (!_downloadDone)
				interrupt();
		}
	}
	
	/**
	 * Buffers the whole stream into memory before decoding. An empty body gives "loadingerror"
	 * unless the response is ignored. A body that BitmapFactory cannot decode (null result) gives
	 * "loadingerror". Any exception also gives "loadingerror" and recycles a bitmap that was
	 * already decoded.
	 */
	protected void loadImageFromByteArray(InputStream inputStream, String url) {
		if (!_cancelled) {
			byte[] arrayBytes = null;
			Bitmap bitmap = null;
				
			try {	
				arrayBytes = readImageBytesFromInputStream(inputStream);	

				if(!_ignoreResponse && arrayBytes.length>0){		
					bitmap = BitmapFactory.decodeByteArray(arrayBytes, 0, arrayBytes.length); 
		
					if (bitmap!=null)
					{
						// Taken from the still-open connection; HttpURLConnection returns -1 when
						// the length is unknown.
						_contentSize = _conn.getContentLength();
						// Checked again because the response may have been marked ignored while
						// decoding was running.
						if (!_ignoreResponse) { 
							_img = bitmap;
							_events.trigger(new Event("loadingsuccess",this));
						}
						if (isDebugModeOn())
							Log.i("WMSTile", "downloadImage: SUCCESS");
					}
					else
					{
						_events.trigger(new Event("loadingerror",url));
						Log.e("WMSTile", "downloadImage: FAILURE. Se ha descargado mal la imagen");
					}
				}
				else if (!_ignoreResponse){
					Log.e("WMSTile", "downloadImage: FAILURE. I/O not available");
					_events.trigger(new Event("loadingerror",url));
				}
			}
			catch (Exception e)
			{
				_events.trigger(new Event("loadingerror",url));
				
				Log.e("WMSTile", "downloadImage: " + url + "\n" + 
						"FAILURE ---> could not decode image");
				if (bitmap != null)
					bitmap.recycle();
			}
		}
	}
	
	/**
	 * Same outcomes as loadImageFromByteArray, but decodes straight from the stream. It goes ahead
	 * only when available() reports bytes ready, so a stream with nothing buffered yet counts as
	 * "I/O not available".
	 */
	protected void loadImageFromStream(InputStream inputStream, String url) {
		if (!_cancelled) {
			Bitmap bitmap = null;
				
			try
			{
				if(!_ignoreResponse && inputStream!=null && inputStream.available()>0){		
					bitmap = BitmapFactory.decodeStream(inputStream);
		
					if (bitmap!=null)
					{
						_contentSize = _conn.getContentLength();
						if (!_ignoreResponse) { 
							_img = bitmap;					
							_events.trigger(new Event("loadingsuccess",this));
						}
						if (isDebugModeOn())
							Log.i("WMSTile", "downloadImage: SUCCESS");
					}
					else
					{				
						_events.trigger(new Event("loadingerror",url));
			
						Log.e("WMSTile", "downloadImage: FAILURE. Se ha descargado mal la imagen");
					}
				}
				else if (!_ignoreResponse){
					Log.e("WMSTile", "downloadImage: FAILURE. I/O not available");
					_events.trigger(new Event("loadingerror",url));
				}
			}
			catch (Exception e)
			{
				_events.trigger(new Event("loadingerror",url));
				
				Log.e("WMSTile", "downloadImage: " + url + "\n" + 
						"FAILURE ---> could not decode image");
				if (bitmap != null)
					bitmap.recycle();
			}
		}
	}
		
	/**
	 * Copies the stream in 8192-byte chunks into a ByteArrayOutputStream. An IOException is
	 * printed, and the bytes read up to that point are returned.
	 */
	protected byte[] readImageBytesFromInputStream(InputStream inputStream) {
		BufferedInputStream input = null;
		ByteArrayOutputStream output = null;

		try {
		    input = new BufferedInputStream(inputStream, 8192);
		    output = new ByteArrayOutputStream();
		        
   		    byte[] data = new byte[8192];
		    int count;
					
		    // read returns -1 at end of stream; each pass writes only the count actually read.
		    while ((count = input.read(data)) != -1) {
		    	output.write(data, 0, count);
		    }
		    output.close();
			input.close();
					
		}
		catch (MalformedURLException e) {
			e.printStackTrace();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		finally
		{
			try {
				if (output != null)
					output.close();
				if (input != null)
					input.close();
					
			} catch (IOException e) {e.printStackTrace();}
		}
		return output.toByteArray();
		
	}
}
