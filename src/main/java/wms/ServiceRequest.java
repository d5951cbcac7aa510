/*
 * Base for WMS requests built from a key/value parameter map. The map constructor reads SERVICE
 * and checks it, ignoring case, against the supported list. The no-argument constructor just sets
 * the first supported service.
 */
package wms;

import java.util.HashMap;

import ogc.ServiceException;

public abstract class ServiceRequest {
	protected static String[] SUPPORTED_SERVICES = { "WMS" };
	
	protected String service;
	protected String request;
	
	public ServiceRequest() {
		this.service = SUPPORTED_SERVICES[0];
	}

	public static String parseRequest(HashMap kvp) {
		return (String) kvp.get("REQUEST");
	}
	
	public static String parseService(HashMap kvp) {
		return (String) kvp.get("SERVICE");
	}
	
	public static String checkService(String service) throws ServiceException {
		// A missing SERVICE gives MissingParameterValue and an unsupported value gives
		// InvalidParameterValue, both with locator SERVICE.
		if (service == null) {
			throw new ServiceException("MissingParameterValue",
					"SERVICE", "Par\ufffdmetro SERVICE no especificado");
		}
		for (int i = 0; i < SUPPORTED_SERVICES.length; i++) {
			if (service.compareToIgnoreCase(SUPPORTED_SERVICES[i]) == 0) {
				// Returns the caller's text as given, so "wms" stays in lower case.
				return service;
			}
		}
		throw new ServiceException("InvalidParameterValue",
				"SERVICE", "El valor del par\ufffdmetro SERVICE es incorrecto");
	}
	
	public String getRequest() {
		return request;
	}
	
	public String getService() {
		return service;
	}

	public ServiceRequest(HashMap<String, String> kvp) throws ServiceException {
		this.service = checkService(parseService(kvp));
	}
}
