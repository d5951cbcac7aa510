package datum;

/**
 * Marks a datum that has no grid-based shift; its shift to WGS84 is the Helmert one only.
 */
public class DatumShiftNone {
}
