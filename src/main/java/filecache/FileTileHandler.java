/*
 * Stores and reads one tile as a file on disk: writeTile overwrites the file, first creating any
 * missing parent directories, readTileData loads the whole file, and getDataSize reports its
 * current length.
 */
package filecache;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import caching.TileHandler;
import ogc.TileRequest;
import util.FileUtils;

public class FileTileHandler extends TileHandler {

	private String basePath;
	private String filePath;
	
	public FileTileHandler(String cacheName, TileRequest tile, String basePath, String filePath) {

		super(cacheName, tile);
		this.basePath= basePath;
		this.filePath= filePath;
	}
	
	/**
	 * Escribe un tile no almacen.
	 */
	@Override
	protected int writeTile(byte[] tileData) {

		int size;
		
		try {
			
			// The length is taken before writing and is 0 when the file does not yet exist. A
			// successful write returns that earlier length and -1 marks failure;
			// TileCache.storeTile subtracts a positive result from its reserved size.
			File f= new File(filePath);
			// obten\ufffdn do tama\ufffdo anterior do ficheiro
			size= (int)f.length();

			// se o ficheiro non existe
			if(!f.exists()) {
				
				// se o directorio correspondente non existex
				File dir= new File(filePath.substring(0, filePath.lastIndexOf("/")));	
				// The parent directory is the text before the last slash, so filePath must use '/'
				// separators; without one, substring throws and the catch returns -1.
				if(!dir.exists()) {
					
					// cre\ufffdense os directorios
					boolean success= dir.mkdirs();
					
					if(success) {
						
						// cre\ufffdase o ficheiro fisicamente
						BufferedOutputStream out= new BufferedOutputStream(new FileOutputStream(filePath));
						out.write(tileData, 0, tileData.length);
						out.close();
						
						return size;
					}
					else
						
						return -1;
				}
				else {
					
					// cre\ufffdase o ficheiro fisicamente
					BufferedOutputStream out= new BufferedOutputStream(new FileOutputStream(filePath));
					out.write(tileData, 0, tileData.length);
					out.close();
					
					return size;
				}	
			}
			else {
				
				BufferedOutputStream out= new BufferedOutputStream(new FileOutputStream( filePath));
				out.write(tileData, 0, tileData.length);
				out.close();
				
				return size;
			}
		}
		catch (Exception e) {
			
			return -1;
		}
	}
	
	
   @Override
	protected byte[] readTileData() {
		
		byte[] tileData;
		
		try {
			
			tileData= FileUtils.readBytes(this.filePath);
		}
		catch (Exception e) {

			return null;
		}
		
		return tileData;
	}
	
	@Override
	protected int getDataSize() {
		
		try {
			
			File f= new File(filePath);

			return (int)f.length();
		}
		catch (Exception e) {
			
			return 0;
		}
	}
}
