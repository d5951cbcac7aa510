/*
 * Wraps a WMTS capabilities document path that is set once at construction.
 */
package wmts;

public class WmtsCapabilitiesFile {
	private String path;

	public WmtsCapabilitiesFile(String path) {
		this.path = path;
	}
}
