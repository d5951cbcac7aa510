/*
 * Fetches each tile from a WMS server: the tile's bounding box becomes a GetMap URL and the
 * response body is read into a growing buffer. The bytes are returned only when the response
 * content type contains the tile matrix set's format. Layers, styles, SRS and transparency come
 * from an optional parameter map and otherwise from the tile matrix set. Failures surface as a
 * ServiceException thrown without a checked declaration.
 */
package wms2;

import android.util.Log;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;

import wms.MapRequest;

import ogc.TileFetcher;
import ogc.TileRequest;
import ogc.TileMatrixSet;
import ogc.ServiceException;

 public class WmsTileFetcher extends TileFetcher {

	 private String url;
	 private String[] layers;
	 private String[] styles;	
	 private String srs;
	 private boolean transparent;
	 
	/**
	 * Each of the keys LAYERS, STYLES, SRS and TRANSPARENT overrides one default. A null map or a
	 * missing key keeps the default, and TRANSPARENT is true only for the text true in any letter
	 * case.
	 */
	public WmsTileFetcher(String identifier, TileMatrixSet tms, String url, HashMap<String,String> map) {
		 
		 super(identifier, tms);
		 
		 this.url= url;
		
		 if(map != null && map.get("LAYERS") != null)
			 layers= new String[]{ map.get("LAYERS") };
		 else
			 layers= new String[]{ tileMatrixSet.getLayer() };
		 
		 if(map != null && map.get("STYLES") != null)
			 styles= new String[]{ map.get("STYLES") };
		 else
			 styles= new String[]{ tileMatrixSet.getStyle() };
		 
		 if(map != null && map.get("SRS") != null)
			 srs= map.get("SRS");
		 else
			 srs= tileMatrixSet.getCRS();
		 
		 if(map != null && map.get("TRANSPARENT") != null)
			 transparent= Boolean.parseBoolean( map.get("TRANSPARENT"));
		 else
			 transparent= false;
	 }
	
	 /**
	  * Devuelve la URL utilizada para solicitar el tile. Conversiï¿½n de EPSG:900913 a EPSG:4326.
	  */
	 private String buildUrl(TileRequest tile) {
		 // srs is copied so the field keeps its configured value and only this request switches to
		 // EPSG:4326.
		 String srsTemp= srs;
		 
		 double[] bb= tileMatrixSet.getTileBoundingBox(tile);
			
		 // For EPSG:900913 both corners are converted to longitude and latitude in degrees, and
		 // the request is then sent in EPSG:4326.
		 if(srs.compareTo("EPSG:900913") == 0) {
			 
			 double[] p1= toLonLat(bb[0], bb[1]);
			 double[] p2= toLonLat(bb[2], bb[3]);
			 
			 bb[0]= p1[0];
			 bb[1]= p1[1];
			 bb[2]= p2[0];
			 bb[3]= p2[1];
			 
			 srsTemp= "EPSG:4326";
		 }
		
		 int width= tileMatrixSet.getTileMatrixInfos()[tile.getZoomLevel()].getTileWidthInPixels();
		 int height= tileMatrixSet.getTileMatrixInfos()[tile.getZoomLevel()].getTileHeightInPixels();
		 
		 String format= tileMatrixSet.getFormat();
		 
		 return MapRequest.getMapUrl(url, layers, styles, srsTemp, bb, format, transparent, width, height, "XML");
	 }
	 
	 private double[] toLonLat(double x, double y) {
		 
		 double[] p= new double[2];
		 
		 // x and y are scaled so that ±a maps to ±180, then latitude goes through the inverse
		 // Mercator formula; e.g. y = 0 gives 2·atan(e⁰) − π/2 = 0 degrees.
		 double a= 20037508.34;
		 
		 p[0]= ((x / a) * 180);
	     p[1]= ((y / a) * 180); 
	     p[1]= 180 / Math.PI * (2 * Math.atan( Math.exp( p[1] * Math.PI / 180)) - Math.PI / 2);
	     
	     return p;
	 }
	 
	@Override
	protected byte[] loadTile(TileRequest tile) {
		
		byte[] tileData;
		String contentType;
		 
	    String url= buildUrl(tile);
	    
	    // Traza
	    Log.i(this.getClass().getName(), Thread.currentThread().getName() + " / " +  identifier + " / " + "Petici\ufffdn al WMS: " + url + " / ");
	    
	    try {
		
	    	// Creaci\ufffdn del objeto de coneixi\ufffdn
	        URL urlObject= new URL(url);
	    	URLConnection connection= urlObject.openConnection();
	    	
	    	connection.setDoInput(true);
	    	connection.setDoOutput(false);
	    	// Obteci\ufffdn do flujo de entrada de datos
	    	InputStream in= connection.getInputStream();

	    	
	    	contentType= connection.getContentType();
	    	
	    	
	    	// Realizase unha lectura de bloques por se o contentLegth non \ufffd v\ufffdlido
	    	byte[] buffer= new byte[100 * 1024];
	    	int bytesReaded= 0;
	    	int offset= 0;
	
	    	// Reads until end of stream, so the content length is never relied on. When the buffer
	    	// fills it doubles while keeping the bytes read; e.g. after 102400 bytes it grows to
	    	// 204800.
	    	while(bytesReaded != -1) {
	
	    		Thread.yield();
	    		bytesReaded= in.read(buffer, offset, buffer.length - offset);
	
	    		if(bytesReaded != -1) {
	    			
	    			offset= offset + bytesReaded;
	    			
	    			// se o buffer est\ufffd completo, redim\ufffdnsase
	    			if(offset == buffer.length) {
	    				
	    				byte[] nuevo= new byte[buffer.length];
	    				System.arraycopy(buffer, 0, nuevo, 0, buffer.length);
	    				buffer= new byte[buffer.length * 2];
	    				System.arraycopy(nuevo, 0, buffer, 0, nuevo.length);
	    			}
                }
            }
	         
	         in.close();
	
	         tileData= new byte[offset];
	         System.arraycopy(buffer, 0, tileData, 0, offset);

	    }
	    catch (Exception e) {
	    	
	    	// Any connection or read error is reported as the same ServiceException.
	    	throw sneakyThrow(new ServiceException("", "Error al solicitar el tile al WMS."));
	    }
	    
	    // En caso de se ter devolto unha excepci\ufffdn o formato de sa\ufffdda ser\ufffd distinto
	    if(contentType.indexOf(tileMatrixSet.getFormat()) == -1)
	    	
	    	throw sneakyThrow(new ServiceException("", "Error al solicitar el tile al WMS."));
	    else
	    	
	    	return tileData;
	}
	
	// Lanza la excepcion sin declararla en la firma del metodo, como CapabilitiesGenerator
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The generic cast is erased, so the checked exception is rethrown unchanged without the
		// compiler requiring a throws clause; the RuntimeException return type only lets callers
		// write throw sneakyThrow(...).
		throw (T) thrown;
	}
	
	@Override
   	public String toString() {
		
		String sb= this.getClass().getSimpleName() + ":\n";
		
		sb= sb + " - identificador: " + identifier + "\n";
		sb= sb + " - URL: " + url;
		
		return sb;
	}
}
