/*
 * Wraps a capabilities document path that is set once at construction.
 */
package wms;

public class WmsCapabilitiesFile {
	private String path;

	public WmsCapabilitiesFile(String path) {
		this.path = path;
	}
}
