/*
 * Checked exception that carries a text message about a GeoJSON read.
 */
package es.valnerix.estaziona;

/**
 * Raised when a GeoJSON object lacks what its reader asks for, or is not of the expected type.
 */
public class GeoJsonException extends Exception {

    public GeoJsonException(String message) {
        super(message);
    }
}
