/*
 * Holds an immutable key/value pair, built either from separate strings or by splitting text at
 * its first equals sign. Equality and hashing are null-aware over both fields. The hash is
 * computed in the constructors, and because it is transient it is not written during
 * serialization. hashCode treats a stored 0 as "not computed" and recomputes it, so deserialized
 * tags still hash consistently with equal ones.
 */
package geo;

import java.io.Serializable;

public class Tag implements Serializable{
	/**
     * Key of this tag.
     */
    public final String key;

    /**
     * Value of this tag.
     */
    public final String value;
    /**
     * After deserialization this field is 0, because there is no readObject here to restore it.
     */
    private transient int hashCode;

    public Tag(String tag) {
        // The text is split at the first '='; for example, "highway=primary" gives key "highway"
        // and value "primary". Later '=' characters stay in the value, and text without '=' makes
        // substring(0, -1) throw.
        int equalsPosition = tag.indexOf('=');
        this.key = tag.substring(0, equalsPosition);
        this.value = tag.substring(equalsPosition + 1);
        this.hashCode = computeHash();
    }

    /**
     * @param key
     *            the key of the tag.
     * @param value
     *            the value of the tag.
     */
    public Tag(String key, String value) {
        this.key = key;
        this.value = value;
        this.hashCode = computeHash();
    }

    private int computeHash() {
        int result = 7;
        result = 31 * result + (this.key == null ? 0 : this.key.hashCode());
        result = 31 * result + (this.value == null ? 0 : this.value.hashCode());
        return result;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (!(obj instanceof Tag)) {
            return false;
        }
        Tag other = (Tag) obj;
        // Each field pair counts as equal when both sides are null or when equals holds, so null
        // keys and values are allowed.
        if (this.key == null && other.key != null) {
            return false;
        } else if (this.key != null && !this.key.equals(other.key)) {
            return false;
        } else if (this.value == null && other.value != null) {
            return false;
        } else if (this.value != null && !this.value.equals(other.value)) {
            return false;
        }
        return true;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        // A zero here is recomputed on every call without being stored, which also covers a
        // genuine hash of 0.
        return this.hashCode != 0 ? this.hashCode : computeHash();
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return "Tag [key=" + this.key + ", value=" + this.value + "]";
    }
}
