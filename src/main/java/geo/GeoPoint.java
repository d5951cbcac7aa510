package geo;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

public class GeoPoint implements Comparable, Serializable {
    /**
     * The latitude of this GeoPoint in microdegrees (degrees * 10^6).
     */
    public final int latitudeE6;

    /**
     * The longitude of this GeoPoint in microdegrees (degrees * 10^6).
     */
    public final int longitudeE6;
    private transient int hashCode;

    /**
     * @param latitude
     *            the latitude coordinate of this GeoPoint.
     * @param longitude
     *            the longitude coordinate of this GeoPoint.
     */
    public GeoPoint(double latitude, double longitude) {
        // Coordinates are clipped to the Mercator range before scaling. The cast truncates toward
        // zero, so 52.5000009 becomes 52500000.
        this.latitudeE6 = (int) (MercatorProjection.clipLatitude(latitude) * 1000000);
        this.longitudeE6 = (int) (MercatorProjection.clipLongitude(longitude) * 1000000);
        // The hash is computed once, since both coordinates are final.
        this.hashCode = computeHash();
    }

    /**
     * @param latitudeE6
     *            the latitude coordinate of this GeoPoint in microdegrees.
     * @param longitudeE6
     *            the longitude coordinate of this GeoPoint in microdegrees.
     */
    public GeoPoint(int latitudeE6, int longitudeE6) {
        // Converts through degrees so microdegree input is clipped the same way as degree input.
        this(latitudeE6 / 1000000.0, longitudeE6 / 1000000.0);
    }

    private int computeHash() {
        int result = 7;
        result = 31 * result + this.latitudeE6;
        result = 31 * result + this.longitudeE6;
        return result;
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        this.hashCode = computeHash();
    }

    /**
     * Compares this GeoPoint with another one specified by its integer coordinates.
     * 
     * @param point
     *            the other GeoPoint.
     * @return -1 if this GeoPoint is smaller than the specified one, 1 if it is larger and 0 if they have the same coordinates.
     */
    public int compareWith(GeoPoint point) {
        // Orders by longitude first, then latitude. This agrees with equals, since both compare
        // the same two fields.
        if (this.longitudeE6 > point.longitudeE6) {
            return 1;
        } else if (this.longitudeE6 < point.longitudeE6) {
            return -1;
        } else if (this.latitudeE6 > point.latitudeE6) {
            return 1;
        } else if (this.latitudeE6 < point.latitudeE6) {
            return -1;
        }
        return 0;
    }

    /* (non-Javadoc)
     * @see java.lang.Comparable#compareTo(java.lang.Object)
     */
    @Override
    public int compareTo(Object obj) {
        // Throws ClassCastException for an argument that is not a GeoPoint.
        return compareWith((GeoPoint) obj);
    }

    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (!(obj instanceof GeoPoint)) {
            return false;
        }
        GeoPoint other = (GeoPoint) obj;
        if (this.latitudeE6 != other.latitudeE6) {
            return false;
        } else if (this.longitudeE6 != other.longitudeE6) {
            return false;
        }
        return true;
    }

    /**
     * @return the latitude value of this GeoPoint in degrees.
     */
    public double getLatitude() {
        // Example: latitudeE6 52516272 gives 52.516272 degrees.
        return this.latitudeE6 / 1000000.0;
    }

    /**
     * @return the longitude value of this GeoPoint in degrees.
     */
    public double getLongitude() {
        return this.longitudeE6 / 1000000.0;
    }

    /**
     * @return the latitude value of this GeoPoint in microdegrees.
     */
    public int getLatitudeE6() {
        return this.latitudeE6;
    }

    /**
     * @return the longitude value of this GeoPoint in microdegrees.
     */
    public int getLongitudeE6() {
        return this.longitudeE6;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        return this.hashCode;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return "GeoPoint [latitudeE6=" + this.latitudeE6 + ", longitudeE6=" + this.longitudeE6 + "]";
    }
}
