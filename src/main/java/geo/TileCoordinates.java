package geo;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

/**
 * One map tile given by x, y and zoom level. The pixel offsets and the hash are derived once at
 * construction.
 */
public class TileCoordinates implements Serializable {
	/**
     * The x number of this tile.
     */
    public final long tileX;

    /**
     * The y number of this tile.
     */
    public final long tileY;

    /**
     * The zoom level of this tile.
     */
    public final byte zoomLevel;
    private transient int hashCode;
    private transient long pixelX;
    private transient long pixelY;

    /**
     * @param tileX
     *            the x number of the tile.
     * @param tileY
     *            the y number of the tile.
     * @param zoomLevel
     *            the zoom level of the tile.
     */
    public TileCoordinates(long tileX, long tileY, byte zoomLevel) {
        this.tileX = tileX;
        this.tileY = tileY;
        this.zoomLevel = zoomLevel;
        // Must run after all three fields are set, because the pixel offsets and the hash read
        // them.
        computeDerived();
    }

    private int computeHash() {
        final int prime = 31;
        int result = 7;
        // Folds the high 32 bits into the low ones, as Long.hashCode does.
        result = prime * result + (int) (this.tileX ^ (this.tileX >>> 32));
        result = prime * result + (int) (this.tileY ^ (this.tileY >>> 32));
        result = prime * result + this.zoomLevel;
        return result;
    }

    private void computeDerived() {
        // Top-left pixel of the tile. For example, tileX 3 gives pixelX 768.
        this.pixelX = this.tileX * 256L;
        this.pixelY = this.tileY * 256L;
        this.hashCode = computeHash();
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        computeDerived();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (!(obj instanceof TileCoordinates)) {
            return false;
        }
        TileCoordinates other = (TileCoordinates) obj;
        if (this.tileX != other.tileX) {
            return false;
        } else if (this.tileY != other.tileY) {
            return false;
        } else if (this.zoomLevel != other.zoomLevel) {
            return false;
        }
        return true;
    }

    public long getPixelX() {
        return pixelX;
    }

    public long getPixelY() {
        return pixelY;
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
        return "Tile [tileX=" + this.tileX + ", tileY=" + this.tileY + ", zoomLevel=" + this.zoomLevel + "]";
    }
}
