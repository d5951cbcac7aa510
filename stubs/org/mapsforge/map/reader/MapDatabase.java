// Stand-in for mapsforge 0.3.0's MapDatabase (not served by any registry): it only opens and
// closes the map file.
package org.mapsforge.map.reader;

import java.io.File;

public class MapDatabase {
	private File openFile;

	/**
	 * Opens the map file.
	 * @return true if the file can be read
	 */
	public boolean openFile(File mapFile) {
		openFile = (mapFile != null && mapFile.canRead()) ? mapFile : null;
		return openFile != null;
	}

	public boolean hasOpenFile(File mapFile) {
		return openFile != null && openFile.equals(mapFile);
	}

	/**
	 * Closes the map file.
	 */
	public void closeFile() {
		openFile = null;
	}
}
