package geo;

import java.io.Serializable;

/**
 * Map center and zoom level. Equality and the hash cover both fields.
 */
public class MapPosition implements Serializable {
    /**
     * The geographical center point of a map.
     */
    public final GeoPoint geoPoint;

    /**
     * The zoom level of a map.
     */
    public final byte zoomLevel;
    private transient int hashCode;

    /**
     * @param geoPoint
     *            the geographical center point of the map.
     * @param zoomLevel
     *            the zoom level of the map.
     */
    public MapPosition(GeoPoint geoPoint, byte zoomLevel) {
        this.geoPoint = geoPoint;
        this.zoomLevel = zoomLevel;
        // The hash is computed once, since both fields are final.
        this.hashCode = computeHash();
    }

    private int computeHash() {
        int result = 7;
        // A null center point is allowed and hashes as 0. equals treats two null points as equal.
        result = 31 * result + (this.geoPoint == null ? 0 : this.geoPoint.hashCode());
        result = 31 * result + this.zoomLevel;
        return result;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (!(obj instanceof MapPosition)) {
            return false;
        }
        MapPosition other = (MapPosition) obj;
        if (this.geoPoint == null) {
            if (other.geoPoint != null) {
                return false;
            }
        } else if (!this.geoPoint.equals(other.geoPoint)) {
            return false;
        }
        if (this.zoomLevel != other.zoomLevel) {
            return false;
        }
        return true;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        if (this.hashCode == 0) {
            this.hashCode = computeHash();
        }
        return this.hashCode;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return "MapPosition [geoPoint=" + this.geoPoint + ", zoomLevel=" + this.zoomLevel + "]";
    }
}
