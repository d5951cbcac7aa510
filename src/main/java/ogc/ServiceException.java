/*
 * Checked exception that carries an optional service error code and locator along with the
 * message; constructors that omit the code or locator leave them null.
 */
package ogc;

public class ServiceException extends Exception {
	private String code;
	private String locator;
	
	public ServiceException() {
		super();
	}
	
	public ServiceException(String message) {
		super(message);
	}
	
	public ServiceException(String code, String message) {
		super(message);
		this.code = code;
	}
	
	public ServiceException(String code, String locator, String message) {
		super(message);
		this.code = code;
		this.locator = locator;
	}

	public String getCode() {
		return code;
	}

	public String getLocator() {
		return locator;
	}
}
