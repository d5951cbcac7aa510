package geo.srs;

import java.util.ArrayList;

/**
 * Static table of datums, ellipsoids, UTM and Lambert projections and shift matrices, plus static
 * methods that chain them. Static fields initialize in textual order, so every field must stay
 * below the fields it reads; moving one above its source leaves it built from a null reference.
 */
public class CoordinateConverter {

    /**
	 * Projection parameters of the default NTF Lambert projection.
	 */
	public static double lambertParallel1 = 2.337229167;
    public static double lambertLatOrigin = 46.8;
    public static double falseNorthing = 2200000.0;
    public static double falseEasting = 600000.0;
    public static double scaleFactor = 0.99987742;

    /*
	* NTF datum and ellipsoid parameters
	*/
    public static HelmertShift defaultShift = new HelmertShift(168.0, -60.0, 320.0, 0.0, 0.0, 0.0, 0.0); // NTF datum shift parameters
    /**
     * The NTF datum is built before ntfEllipsoid, ntfLambertProjection and ntfLambertWrapper
     * because each of those reads the one above it during class initialization.
     */
    public static datum.Datum ntfDatum = new datum.Datum("Nouvelle Triangulation Francaise Paris", new datum.DatumShiftNone(), 
    		ellipsoid.EllipsoidFactory.fromInverseFlattening("Clarke 1880", 6378249.2, 293.4660212936269, new stub.DefaultToken()), defaultShift);
    /**
     * Must stay below ntfDatum, since it is taken from that datum while the class initializes.
     */
    public static ellipsoid.Ellipsoid ntfEllipsoid = ntfDatum.getEllipsoid();
    /**
     * Semi-axes come from the NTF ellipsoid, so the Lambert parameters follow whatever ellipsoid
     * the datum above was built with.
     */
    public static projection.ProjectionParams ntfLambertProjection = new projection.ProjectionParams("Lambert Conformal Conic", "Lambert", ntfEllipsoid.getSemiMinorAxis(), ntfEllipsoid.getSemiMajorAxis(), falseNorthing, falseEasting, lambertParallel1, lambertLatOrigin, scaleFactor); 
	/**
	 * Single shared NTF Lambert projection used by every NTF Lambert path; there is no zone choice
	 * for Lambert.
	 */
	public static projection.LambertProjection ntfLambertWrapper = new projection.LambertProjection(ntfLambertProjection);
	/**
	 * Geodetic/geocentric transform on the NTF ellipsoid; it is used for both directions of every
	 * NTF path.
	 */
	public static HelmertTransform ntfLambertTransform = new HelmertTransform(ntfEllipsoid);
    
    /*
	 * Some projection parameters for UTM projections
	 * in ETRS89 and ED50 datums.
	 * Zone numbers are followed by the central meridian of the zone.
	 */
    public static int utmMinZone = 28;
    /**
     * Central meridian is zone * 6 - 183 degrees, so zone 28 gives 28 * 6 - 183 = -15.
     */
    public static double utmZone28Meridian = utmMinZone * 6 - 183;
    public static double utmZone29Meridian = 29;
    /**
     * 29 * 6 - 183 = -9 degrees; this is the value handed to the zone 29 projections.
     */
    public static double utmZone29Offset = utmZone29Meridian * 6 - 183;
    public static double utmZone30Offset = 30;
    /**
     * 30 * 6 - 183 = -3 degrees, the meridian of the zone used as the fallback for unknown zones.
     */
    public static double utmZone30Meridian = utmZone30Offset * 6 - 183;
    public static double utmZone31Lat = 31;
    /**
     * 31 * 6 - 183 = 3 degrees; the same rule gives 9, 15, 21, 27, 33, 39 and 45 for zones 32 to
     * 38.
     */
    public static double utmZone31Meridian = utmZone31Lat * 6 - 183;
    public static double utmZone32Lat = 32;
    public static double utmZone32Meridian = utmZone32Lat * 6 - 183;
    public static double utmZone33Lat = 33;
    public static double utmZone33Meridian = utmZone33Lat * 6 - 183;
    public static double utmZone34Lat = 34;
    public static double utmZone34Meridian = utmZone34Lat * 6 - 183;
    public static double utmZone35Lat = 35;
    public static double utmZone35Meridian = utmZone35Lat * 6 - 183;
    public static double utmZone36Lat = 36;
    public static double utmZone36Meridian = utmZone36Lat * 6 - 183;
    public static double utmZone37Lat = 37;
    public static double utmZone37Meridian = utmZone37Lat * 6 - 183;
    public static double utmZone38Lat = 38;
    public static double utmZone38Meridian = utmZone38Lat * 6 - 183;	
    public static double utmOriginLat = 0; 
    public static double utmOriginLon = 0;
    /**
     * Standard UTM false easting of 500000 m puts the central meridian at easting 500000.
     */
    public static double utmFalseEasting = 500000;
    /**
     * Scale on the central meridian; 0.9996 spreads the scale error across the 6 degree zone.
     */
    public static double utmScaleFactor = 0.9996;
    
    
   /*
	* Datums and ellipsoids parameters for ED50 and ETRS-89 projections. 
	*/
    public static HelmertShift ed50Shift = new HelmertShift(-84.0, -107.0, -120.0);;
    /**
     * ed50Datum is created before ed50Ellipsoid, which reads it, so the two must keep this order.
     */
    public static datum.Datum ed50Datum = new datum.Datum("European Datum 50", new datum.DatumShiftNone(), 
    		ellipsoid.EllipsoidFactory.fromInverseFlattening("International 1924", 6378388.0, 297.0, new stub.DefaultToken()), ed50Shift);   
    public static ellipsoid.Ellipsoid ed50Ellipsoid = ed50Datum.getEllipsoid();
    /**
     * ETRS89 uses the GRS 1980 ellipsoid and an empty shift, so ETRS89 geocentric coordinates
     * enter the WGS84 steps below without any matrix.
     */
    public static datum.Datum etrs89Datum = new datum.Datum("European Terrestrial Reference System", new datum.DatumShiftNone(), 
    		ellipsoid.EllipsoidFactory.fromInverseFlattening("GRS 1980", 6378137.0, 298.257222, new stub.DefaultToken()), new HelmertShift());
    public static ellipsoid.Ellipsoid etrs89Ellipsoid = etrs89Datum.getEllipsoid();

    /*
	 * UTM projections parameters for ETRS89 and ED50.
	 * 6 degree wide zones from zone 28 to zone 38.
	 */
  //ETRS89
    public static projection.ProjectionParams utmEtrs89Zone28 = new projection.ProjectionParams("ETRS89 / UTM Norte", "Transverse_Mercator", etrs89Ellipsoid.getSemiMinorAxis(), etrs89Ellipsoid.getSemiMajorAxis(), utmOriginLon, utmFalseEasting, utmZone28Meridian, utmOriginLat, utmScaleFactor);
    public static projection.ProjectionParams utmEtrs89Zone29 = new projection.ProjectionParams("ETRS89 / UTM Norte", "Transverse_Mercator", etrs89Ellipsoid.getSemiMinorAxis(), etrs89Ellipsoid.getSemiMajorAxis(), utmOriginLon, utmFalseEasting, utmZone29Offset, utmOriginLat, utmScaleFactor);
    public static projection.ProjectionParams utmEtrs89Zone30 = new projection.ProjectionParams("ETRS89 / UTM Norte", "Transverse_Mercator", etrs89Ellipsoid.getSemiMinorAxis(), etrs89Ellipsoid.getSemiMajorAxis(), utmOriginLon, utmFalseEasting, utmZone30Meridian, utmOriginLat, utmScaleFactor);
    public static projection.ProjectionParams utmEtrs89Zone31 = new projection.ProjectionParams("ETRS89 / UTM Norte", "Transverse_Mercator", etrs89Ellipsoid.getSemiMinorAxis(), etrs89Ellipsoid.getSemiMajorAxis(), utmOriginLon, utmFalseEasting, utmZone31Meridian, utmOriginLat, utmScaleFactor);
    public static projection.ProjectionParams utmEtrs89Zone32 = new projection.ProjectionParams("ETRS89 / UTM Norte", "Transverse_Mercator", etrs89Ellipsoid.getSemiMinorAxis(), etrs89Ellipsoid.getSemiMajorAxis(), utmOriginLon, utmFalseEasting, utmZone32Meridian, utmOriginLat, utmScaleFactor);
    public static projection.ProjectionParams utmEtrs89Zone33 = new projection.ProjectionParams("ETRS89 / UTM Norte", "Transverse_Mercator", etrs89Ellipsoid.getSemiMinorAxis(), etrs89Ellipsoid.getSemiMajorAxis(), utmOriginLon, utmFalseEasting, utmZone33Meridian, utmOriginLat, utmScaleFactor);
    public static projection.ProjectionParams utmEtrs89Zone34 = new projection.ProjectionParams("ETRS89 / UTM Norte", "Transverse_Mercator", etrs89Ellipsoid.getSemiMinorAxis(), etrs89Ellipsoid.getSemiMajorAxis(), utmOriginLon, utmFalseEasting, utmZone34Meridian, utmOriginLat, utmScaleFactor);
    public static projection.ProjectionParams utmEtrs89Zone35 = new projection.ProjectionParams("ETRS89 / UTM Norte", "Transverse_Mercator", etrs89Ellipsoid.getSemiMinorAxis(), etrs89Ellipsoid.getSemiMajorAxis(), utmOriginLon, utmFalseEasting, utmZone35Meridian, utmOriginLat, utmScaleFactor);
    public static projection.ProjectionParams utmEtrs89Zone36 = new projection.ProjectionParams("ETRS89 / UTM Norte", "Transverse_Mercator", etrs89Ellipsoid.getSemiMinorAxis(), etrs89Ellipsoid.getSemiMajorAxis(), utmOriginLon, utmFalseEasting, utmZone36Meridian, utmOriginLat, utmScaleFactor);
    public static projection.ProjectionParams utmEtrs89Zone37 = new projection.ProjectionParams("ETRS89 / UTM Norte", "Transverse_Mercator", etrs89Ellipsoid.getSemiMinorAxis(), etrs89Ellipsoid.getSemiMajorAxis(), utmOriginLon, utmFalseEasting, utmZone37Meridian, utmOriginLat, utmScaleFactor);
    public static projection.ProjectionParams utmEtrs89Zone38 = new projection.ProjectionParams("ETRS89 / UTM Norte", "Transverse_Mercator", etrs89Ellipsoid.getSemiMinorAxis(), etrs89Ellipsoid.getSemiMajorAxis(), utmOriginLon, utmFalseEasting, utmZone38Meridian, utmOriginLat, utmScaleFactor);
  //ED50   
    public static projection.ProjectionParams utmEd50Zone28 = new projection.ProjectionParams("ED50 / UTM Norte", "Transverse_Mercator", ed50Ellipsoid.getSemiMinorAxis(), ed50Ellipsoid.getSemiMajorAxis(), utmOriginLon, utmFalseEasting, utmZone28Meridian, utmOriginLat, utmScaleFactor);
    public static projection.ProjectionParams utmEd50Zone29 = new projection.ProjectionParams("ED50 / UTM Norte", "Transverse_Mercator", ed50Ellipsoid.getSemiMinorAxis(), ed50Ellipsoid.getSemiMajorAxis(), utmOriginLon, utmFalseEasting, utmZone29Offset, utmOriginLat, utmScaleFactor);
    public static projection.ProjectionParams utmEd50Zone30 = new projection.ProjectionParams("ED50 / UTM Norte", "Transverse_Mercator", ed50Ellipsoid.getSemiMinorAxis(), ed50Ellipsoid.getSemiMajorAxis(), utmOriginLon, utmFalseEasting, utmZone30Meridian, utmOriginLat, utmScaleFactor);
    public static projection.ProjectionParams utmEd50Zone31 = new projection.ProjectionParams("ED50 / UTM Norte", "Transverse_Mercator", ed50Ellipsoid.getSemiMinorAxis(), ed50Ellipsoid.getSemiMajorAxis(), utmOriginLon, utmFalseEasting, utmZone31Meridian, utmOriginLat, utmScaleFactor);
    public static projection.ProjectionParams utmEd50Zone32 = new projection.ProjectionParams("ED50 / UTM Norte", "Transverse_Mercator", ed50Ellipsoid.getSemiMinorAxis(), ed50Ellipsoid.getSemiMajorAxis(), utmOriginLon, utmFalseEasting, utmZone32Meridian, utmOriginLat, utmScaleFactor);
    public static projection.ProjectionParams utmEd50Zone33 = new projection.ProjectionParams("ED50 / UTM Norte", "Transverse_Mercator", ed50Ellipsoid.getSemiMinorAxis(), ed50Ellipsoid.getSemiMajorAxis(), utmOriginLon, utmFalseEasting, utmZone33Meridian, utmOriginLat, utmScaleFactor);
    public static projection.ProjectionParams utmEd50Zone34 = new projection.ProjectionParams("ED50 / UTM Norte", "Transverse_Mercator", ed50Ellipsoid.getSemiMinorAxis(), ed50Ellipsoid.getSemiMajorAxis(), utmOriginLon, utmFalseEasting, utmZone34Meridian, utmOriginLat, utmScaleFactor);
    public static projection.ProjectionParams utmEd50Zone35 = new projection.ProjectionParams("ED50 / UTM Norte", "Transverse_Mercator", ed50Ellipsoid.getSemiMinorAxis(), ed50Ellipsoid.getSemiMajorAxis(), utmOriginLon, utmFalseEasting, utmZone35Meridian, utmOriginLat, utmScaleFactor);
    public static projection.ProjectionParams utmEd50Zone36 = new projection.ProjectionParams("ED50 / UTM Norte", "Transverse_Mercator", ed50Ellipsoid.getSemiMinorAxis(), ed50Ellipsoid.getSemiMajorAxis(), utmOriginLon, utmFalseEasting, utmZone36Meridian, utmOriginLat, utmScaleFactor);
    public static projection.ProjectionParams utmEd50Zone37 = new projection.ProjectionParams("ED50 / UTM Norte", "Transverse_Mercator", ed50Ellipsoid.getSemiMinorAxis(), ed50Ellipsoid.getSemiMajorAxis(), utmOriginLon, utmFalseEasting, utmZone37Meridian, utmOriginLat, utmScaleFactor);
    public static projection.ProjectionParams utmEd50Zone38 = new projection.ProjectionParams("ED50 / UTM Norte", "Transverse_Mercator", ed50Ellipsoid.getSemiMinorAxis(), ed50Ellipsoid.getSemiMajorAxis(), utmOriginLon, utmFalseEasting, utmZone38Meridian, utmOriginLat, utmScaleFactor);
        
    /** UTM projections for ETRS89 and ED50.
	 * These objects are used to project and unproject geographic
	 * coordinates.
	 */
    public static projection.UtmProjection utmEtrs89Wrapper28 = new projection.UtmProjection(utmEtrs89Zone28);
    /**
     * One projection per zone, created once and shared by every call that etrs89UtmProjection
     * hands it to.
     */
    public static projection.UtmProjection utmEtrs89Wrapper29 = new projection.UtmProjection(utmEtrs89Zone29);
    public static projection.UtmProjection utmEtrs89Wrapper30 = new projection.UtmProjection(utmEtrs89Zone30);
    public static projection.UtmProjection utmEtrs89Wrapper31 = new projection.UtmProjection(utmEtrs89Zone31);
    public static projection.UtmProjection utmEtrs89Wrapper32 = new projection.UtmProjection(utmEtrs89Zone32);
    public static projection.UtmProjection utmEtrs89Wrapper33 = new projection.UtmProjection(utmEtrs89Zone33);
    public static projection.UtmProjection utmEtrs89Wrapper34 = new projection.UtmProjection(utmEtrs89Zone34);
    public static projection.UtmProjection utmEtrs89Wrapper35 = new projection.UtmProjection(utmEtrs89Zone35);
    public static projection.UtmProjection utmEtrs89Wrapper36 = new projection.UtmProjection(utmEtrs89Zone36);
    public static projection.UtmProjection utmEtrs89Wrapper37 = new projection.UtmProjection(utmEtrs89Zone37);
    public static projection.UtmProjection utmEtrs89Wrapper38 = new projection.UtmProjection(utmEtrs89Zone38);
    /**
     * ED50 projections, handed out by ed50UtmProjection; zone 30 also serves as its fallback.
     */
    public static projection.UtmProjection utmEd50Wrapper28 = new projection.UtmProjection(utmEd50Zone28);
    public static projection.UtmProjection utmEd50Wrapper29 = new projection.UtmProjection(utmEd50Zone29);
    public static projection.UtmProjection utmEd50Wrapper30 = new projection.UtmProjection(utmEd50Zone30);
    public static projection.UtmProjection utmEd50Wrapper31 = new projection.UtmProjection(utmEd50Zone31);
    public static projection.UtmProjection utmEd50Wrapper32 = new projection.UtmProjection(utmEd50Zone32);
    public static projection.UtmProjection utmEd50Wrapper33 = new projection.UtmProjection(utmEd50Zone33);
    public static projection.UtmProjection utmEd50Wrapper34 = new projection.UtmProjection(utmEd50Zone34);
    public static projection.UtmProjection utmEd50Wrapper35 = new projection.UtmProjection(utmEd50Zone35);
    public static projection.UtmProjection utmEd50Wrapper36 = new projection.UtmProjection(utmEd50Zone36);
    public static projection.UtmProjection utmEd50Wrapper37 = new projection.UtmProjection(utmEd50Zone37);
    public static projection.UtmProjection utmEd50Wrapper38 = new projection.UtmProjection(utmEd50Zone38);
  	
  	/*
	 * Transform shift matrices for the NTF and ED50 datums.
	 */
    protected static double [] toWgs84ShiftEd50 = {1.0, 0.0, 0.0, -84.0, 0.0, 1.0, 0.0, -107.0, 0.0, 0.0, 1.0, -120.0, 0.0, 0.0, 0.0, 1.0}; //Transform shift matrix from ED50 to WGS84
    /**
     * Row-major 4x4 homogeneous matrices: the identity rotation plus a translation in the fourth
     * column. The inverse of a pure translation is the same matrix with the translation negated,
     * which is how each from-matrix relates to its to-matrix.
     */
    protected static double [] fromWgs84ShiftEd50 = {1.0, 0.0, 0.0, 84.0, 0.0, 1.0, 0.0, 107.0, 0.0, 0.0, 1.0, 120.0, 0.0, 0.0, 0.0, 1.0}; //Transform shift matrix from WGS84 to ED50
    protected static double [] toWgs84ShiftNtf = {1.0, 0.0, 0.0, -168.0, 0.0, 1.0, 0.0, -60.0, 0.0, 0.0, 1.0, 320.0, 0.0, 0.0, 0.0, 1.0}; //Transform shift matrix from NTF to WGS84
    /**
     * Negation of toWgs84ShiftNtf, so applying one after the other returns the original geocentric
     * point.
     */
    protected static double [] fromWgs84ShiftNtf = {1.0, 0.0, 0.0, 168.0, 0.0, 1.0, 0.0, 60.0, 0.0, 0.0, 1.0, -320.0, 0.0, 0.0, 0.0, 1.0}; //Transform shift matrix from WGS84 to NTF
    /**
     * Each Matrix2 is built from the array above it, so the arrays must stay declared first.
     */
    public static Matrix2 toWgs84MatrixEd50 = new Matrix2(4, 4, toWgs84ShiftEd50);
    public static Matrix2 fromWgs84MatrixEd50 = new Matrix2(4, 4, fromWgs84ShiftEd50);
    public static Matrix2 toWgs84MatrixNtf = new Matrix2(4, 4, toWgs84ShiftNtf);
    public static Matrix2 fromWgs84MatrixNtf = new Matrix2(4, 4, fromWgs84ShiftNtf);
	
	// Geocentric transformations for the ED50, ETRS89 and WGS84 ellipsoids
	public static HelmertTransform ed50Transform = new HelmertTransform(ed50Ellipsoid);
    public static HelmertTransform etrs89Transform = new HelmertTransform(etrs89Ellipsoid);
    /**
     * WGS84 transform used to turn geocentric results back into geodetic WGS84 coordinates, and
     * WGS84 input into geocentric.
     */
    public static HelmertTransform wgs84Transform = new HelmertTransform(ellipsoid.WgsTransformFactory.getInstance());

	//List of supported projections by the tool
	protected static String [] supportedSrsList = 
		{"EPSG:4258", "EPSG:4326", "EPSG:4230", "EPSG:25828", "EPSG:25829", "EPSG:25830", "EPSG:25831",
		 "EPSG:23028", "EPSG:23029", "EPSG:23030", "EPSG:23031", "EPSG:900913"};

	//List of supported projections descriptions (short)
	protected static String [] supportedSrsDescriptionList = 
		{"lon-lat, ETRS89", "lon-lat, WGS84", "lon-lat, ED50", "UTM28N, ETRS89", "UTM29N, ETRS89", "UTM30N, ETRS89", "UTM31N, ETRS89",
		 "UTM28N, ED50", "UTM29N, ED50", "UTM30N, ED50","UTM31N, ED50", "Spherical Mercator, WGS84"};
	
	//List of supported projections descriptions (long)
	protected static String [] supportedSrsDescriptionLongList = 
		{"EPSG:4258 (lon-lat, ETRS89)", "EPSG:4326 (lon-lat, WGS84)", "EPSG:4230 (lon-lat, ED50)", "EPSG:25828 (UTM28N, ETRS89)", "EPSG:25829 (UTM29N, ETRS89)", "EPSG:25830 (UTM30N, ETRS89)", "EPSG:25831 (UTM31N, ETRS89)",
		 "EPSG:23028 (UTM28N, ED50)", "EPSG:23029 (UTM29N, ED50)", "EPSG:23030 (UTM30N, ED50)", "EPSG:23031 (UTM31N, ED50)", "EPSG:900913 (Spherical Mercator, WGS84)"};
    
	//List of UTM projections 
	protected static String [] projectedSrsList = 
		{"EPSG:25828", "EPSG:25829", "EPSG:25830", "EPSG:25831", "EPSG:23028", "EPSG:23029", "EPSG:23030", "EPSG:23031" };	//UTM projections
	
	//List of priority SRS. 
	protected static String [] prioritySrsList = 
		{"EPSG:4258", "EPSG:4326", "EPSG:4230", "EPSG:25828", "EPSG:25829", "EPSG:25830", "EPSG:25831",
		 "EPSG:23028", "EPSG:23029", "EPSG:23030", "EPSG:23031"};
	/*
	 * Static general methods that perform general conversions between coordinate systems
	 */
	
	/**This method returns an <code>ArrayList</code> with the ETRS89 UTM conversion of a 
	 * geographical coordinate in ED50.
	 * @param x geographical longitude
	 * @param y geographical latitude
	 * @param zone UTM zone
	 * @return <code>ArrayList</code>
	 */
    static public ArrayList ed50GeoToEtrs89Utm(double x, double y, int zone) {
    	//initialize input arraylist
    	ArrayList input = new ArrayList();
    	// Input holds longitude then latitude, which is the slot order every transform here reads.
    	input.add(new Double(x));
    	input.add(new Double(y));
    	//conversion from ED50 geodetic to geocentric coordinates
		ArrayList out1 = new ArrayList();
		// Three slots for the geocentric X, Y and Z.
		out1.add(0.0);
		out1.add(0.0);
		out1.add(0.0);
		// Chain: ED50 geodetic to geocentric, shift to WGS84, back to geodetic on GRS 1980, then
		// UTM. The datum shift must happen on geocentric coordinates, which is why the point
		// leaves and re-enters geodetic form.
		ed50Transform.toGeocentric(input, 0, out1, 0, 1, false);
		//datum shift from ED50 to WGS84
		ArrayList out2 = new ArrayList();
		out2.add(0.0);
		out2.add(0.0);
		out2.add(0.0);
		toWgs84MatrixEd50.transform(out1, 0, out2, 0, 1);
		// conversion to ETRS89 geodetic coordinates
		ArrayList out3 = new ArrayList();
		out3.add(0.0);
		out3.add(0.0);
		etrs89Transform.toGeodetic(out2, 0, out3, 0, 1);
		//projection to ETRS89 UTM in the given zone
		ArrayList out = new ArrayList();
		out.add(0.0);
		out.add(0.0);
		// A zone outside 28..38 is projected in zone 30 after a console message, with no
		// exception.
		etrs89UtmProjection(zone).project(out3, 0, out, 0, 1, "UTM");
		return out;
	}
    
    /**This method returns an <code>ArrayList</code> with the NTF Lambert conversion of a
     * geographical coordinate in ED50.
     * @param x geographical longitude
     * @param y geographical latitude
     * @return <code>ArrayList</code>
     */
    static public ArrayList ed50GeoToNtfLambert(double x, double y) { //Default NTF Lambert projection does not have zones!
    	//initialize input arraylist
    	ArrayList input = new ArrayList();
    	input.add(new Double(x));
    	input.add(new Double(y));
    	//conversion from ED50 geodetic to geocentric coordinates
		ArrayList out1 = new ArrayList();
		out1.add(0.0);
		out1.add(0.0);
		// The third slot holds the geocentric Z the matrix step needs.
		out1.add(0.0);
		ed50Transform.toGeocentric(input, 0, out1, 0, 1, false);
		//datum shift from ED50 to WGS84
		ArrayList out2 = new ArrayList();
		out2.add(0.0);
		out2.add(0.0);
		out2.add(0.0);
		// Adds the ED50 translation to reach WGS84 geocentric coordinates.
		toWgs84MatrixEd50.transform(out1, 0, out2, 0, 1);
		//datum shift from WGS84 to NTF
		ArrayList out3 = new ArrayList();
		out3.add(0.0);
		out3.add(0.0);
		out3.add(0.0);
		// Then removes the NTF translation, so the path is ED50 to WGS84 to NTF in two matrix
		// steps.
		fromWgs84MatrixNtf.transform(out2, 0, out3, 0, 1);
		// conversion to NTF geodetic coordinates
		ArrayList out4 = new ArrayList();
		out4.add(0.0);
		out4.add(0.0);
		// Back to geodetic on the Clarke 1880 ellipsoid before Lambert, because the projection
		// expects NTF latitude and longitude.
		ntfLambertTransform.toGeodetic(out3, 0, out4, 0, 1);
		//conversion of NTF to Lambert
		ArrayList out = new ArrayList();
		out.add(0.0);
		out.add(0.0);
		// Projection mode string passed to the NTF wrapper; the UTM paths pass "UTM".
		ntfLambertWrapper.project(out4, 0, out, 0, 1, "LAMBERT");
		return out;
    }
    
    /**This method returns an <code>ArrayList</code> with the geographical conversion of
     * a geographical coordinate in ED50 to ETRS89.
     * @param x geographical longitude
     * @param y geographical latitude
     * @return <code>ArrayList</code>
     */
    static public ArrayList ed50GeoToEtrs89Geo(double x, double y) { 
    	//initialize input arraylists
    	ArrayList input1 = new ArrayList();
    	// input2 starts empty and only receives its two placeholders just before the final step
    	// fills it.
    	ArrayList input2 = new ArrayList();
    	input1.add(new Double(x));
    	input1.add(new Double(y));
    	//conversion from ED50 geodetic to geocentric coordinates
		ArrayList out1 = new ArrayList();
		out1.add(0.0);
		out1.add(0.0);
		out1.add(0.0);
		// Same ED50 to WGS84 geocentric chain as the other ED50 paths, ending on the GRS 1980
		// ellipsoid.
		ed50Transform.toGeocentric(input1, 0, out1, 0, 1, false);
		//datum shift from ED50 to WGS84
		ArrayList out2 = new ArrayList();
		out2.add(0.0);
		out2.add(0.0);
		out2.add(0.0);
		toWgs84MatrixEd50.transform(out1, 0, out2, 0, 1);
		// conversion to ETRS89 geodetic coordinates
		input2.add(0.0);
		input2.add(0.0);
		// The result is read as ETRS89 because the shift went to WGS84 and ETRS89 is projected on
		// GRS 1980 with no further shift.
		etrs89Transform.toGeodetic(out2, 0, input2, 0, 1);
		return input2;
    }
    
    
    /**This method returns an <code>ArrayList</code> with the geographical conversion of
     * a geographical coordinate in ED50 to WGS84.
     * @param x geographical longitude
     * @param y geographical latitude
     * @return <code>ArrayList</code>
     */
    static public ArrayList etrs89GeoToEd50Geo(double x, double y) { 
    	//initialize input arraylist
    	ArrayList input = new ArrayList();
    	input.add(new Double(x));
    	input.add(new Double(y));
    	//conversion from ED50 geodetic to geocentric coordinates
		ArrayList out1 = new ArrayList();
		out1.add(0.0);
		out1.add(0.0);
		out1.add(0.0);
		// The body takes the input as ED50 geodetic and goes through the ED50 to WGS84 shift;
		// convertSrs calls it for EPSG:4230 to EPSG:4326, and the ED50 Spherical Mercator path
		// relies on it returning WGS84.
		ed50Transform.toGeocentric(input, 0, out1, 0, 1, false);
		//datum shift from ED50 to WGS84
		ArrayList out2 = new ArrayList();
		out2.add(0.0);
		out2.add(0.0);
		out2.add(0.0);
		toWgs84MatrixEd50.transform(out1, 0, out2, 0, 1);
		// conversion to WGS84 geodetic coordinates
		ArrayList out = new ArrayList();
		out.add(0.0);
		out.add(0.0);
		// Result is WGS84 geodetic longitude, latitude.
		wgs84Transform.toGeodetic(out2, 0, out, 0, 1);		
		return out;
    }
    
    
    /**This method returns an <code>ArrayList</code> with the Spherical Mercator conversion of a 
	 * geographical coordinate in ED50.
	 * @param x geographical longitude
	 * @param y geographical latitude
	 * @param zone UTM zone (not used)
	 * @return <code>ArrayList</code>
	 */
    static public ArrayList ed50GeoToSphericalMercator(double x, double y, int zone) { 
    	// Convert to geodesic WGS84 because Spherical Mercator (EPSG:900913) uses WGS84 ellipsoid
    	ArrayList out1 = etrs89GeoToEd50Geo(x, y);
    	//Convert geodesic coordiante to Spherical Mercator
    	return geoToSphericalMercator((Double)out1.get(0), (Double)out1.get(1));
    }
    
    
    /**This method returns an <code>ArrayList</code> with the UTM conversion of a 
	 * geographical coordinate in ETRS89 to UTM in ED50.
	 * @param x geographical longitude
	 * @param y geographical latitude
	 * @param zone target UTM zone (ED50)
	 * @return <code>ArrayList</code>
	 */
    static public ArrayList etrs89GeoToEd50Utm(double x, double y, int zone) {
    	//initialize input arraylist
    	ArrayList input = new ArrayList();
    	input.add(new Double(x));
    	input.add(new Double(y));
    	//conversion from ETRS89 geodetic to geocentric coordinates
		ArrayList out1 = new ArrayList();
		out1.add(0.0);
		out1.add(0.0);
		out1.add(0.0);
		// From the ETRS89 ellipsoid directly to geocentric; there is no ETRS89 to WGS84 matrix, so
		// these are treated as the same geocentric frame.
		etrs89Transform.toGeocentric(input, 0, out1, 0, 1, false);
		// datum shift from WGS84 to ED50
		ArrayList out2 = new ArrayList();
		out2.add(0.0);
		out2.add(0.0);
		out2.add(0.0);
		// Removes the ED50 translation, the inverse of toWgs84MatrixEd50.
		fromWgs84MatrixEd50.transform(out1, 0, out2, 0, 1);
		// conversion to ED50 geodetic coordinates
		ArrayList out3 = new ArrayList();
		out3.add(0.0);
		out3.add(0.0);
		ed50Transform.toGeodetic(out2, 0, out3, 0, 1);
		//conversion of ED50 geographical to ED50 UTM
		ArrayList out = new ArrayList();
		out.add(0.0);
		out.add(0.0);
		// The ED50 projection chosen by zone; zones outside 28..38 fall back to zone 30.
		ed50UtmProjection(zone).project(out3, 0, out, 0, 1, "UTM");
		return out;
	}
    
    /**This method returns an <code>ArrayList</code> with the UTM conversion of a 
	 * geographical coordinate in ETRS89 to UTM in ETRS89.
	 * @param x geographical longitude
	 * @param y geographical latitude
	 * @param zone target UTM zone (ETRS89)
	 * @return <code>ArrayList</code>
	 */
    static public ArrayList etrs89GeoToEtrs89Utm(double x, double y, int zone) {
    	//initialize input arraylist
    	ArrayList input = new ArrayList();
    	input.add(new Double(x));
    	input.add(new Double(y));
		//conversion of geographical ETRS89 to ETRS89 UTM
		ArrayList out = new ArrayList();
		out.add(0.0);
		out.add(0.0);
		// Same datum on both sides, so only the projection runs.
		etrs89UtmProjection(zone).project(input, 0, out, 0, 1, "UTM");
		return out;
	}
    
    
    /**This method returns an <code>ArrayList</code> with the NTF Lambert conversion
     * of a geographical coordinate in ETRS89.
     * @param x geographical longitude
     * @param y geographical latitude
     * @return <code>ArrayList</code>
     */
    static public ArrayList etrs89GeoToNtfLambert(double x, double y) { //Default NTF Lambert projection does not have zones!
    	//initialize input arraylist
    	ArrayList input = new ArrayList();
    	input.add(new Double(x));
    	input.add(new Double(y));
    	//conversion from ETRS89 geodetic to cartesian coordinates
		ArrayList out1 = new ArrayList();
		out1.add(0.0);
		out1.add(0.0);
		out1.add(0.0);
		// This path calls toCartesian rather than the toGeocentric used by the other paths for the
		// same step.
		etrs89Transform.toCartesian(input, 0, out1, 0, 1);
		//datum shift from WGS84 to NTF
		ArrayList out2 = new ArrayList();
		out2.add(0.0);
		out2.add(0.0);
		out2.add(0.0);
		// Removes the NTF translation.
		fromWgs84MatrixNtf.transform(out1, 0, out2, 0, 1);
		// conversion to NTF geodetic coordinates
		ArrayList out3 = new ArrayList();
		out3.add(0.0);
		out3.add(0.0);
		ntfLambertTransform.toGeodetic(out2, 0, out3, 0, 1);
		//conversion of NTF to Lambert
		ArrayList out = new ArrayList();
		out.add(0.0);
		out.add(0.0);
		ntfLambertWrapper.project(out3, 0, out, 0, 1, "LAMBERT");
		return out;
    }
    
    
    /**This method returns an <code>ArrayList</code> with the geographical conversion of
     * a geographical coordinate in ETRS89 to ED50.
     * @param x geographical longitude
     * @param y geographical latitude
     * @return <code>ArrayList</code>
     */
    static public ArrayList etrs89GeoToEd50GeoAlt(double x, double y) { 
    	//initialize input arraylist
    	ArrayList input1 = new ArrayList();
    	ArrayList input2 = new ArrayList();
    	input1.add(new Double(x));
    	input1.add(new Double(y));
    	//conversion from ETRS89 geodetic to geocentric coordinates
		ArrayList out1 = new ArrayList();
		out1.add(0.0);
		out1.add(0.0);
		out1.add(0.0);
		// Same chain as etrs89GeoToEd50Utm without the final projection.
		etrs89Transform.toGeocentric(input1, 0, out1, 0, 1, false);
		// datum shift from WGS84 to ED50
		ArrayList out2 = new ArrayList();
		out2.add(0.0);
		out2.add(0.0);
		out2.add(0.0);
		fromWgs84MatrixEd50.transform(out1, 0, out2, 0, 1);
		// conversion to ED50 geodetic coordinates
		input2.add(0.0);
		input2.add(0.0);
		// input2 is reused as the output list.
		ed50Transform.toGeodetic(out2, 0, input2, 0, 1);
		return input2;
    }
    
    
    /**This method returns an <code>ArrayList</code> with the geographical conversion from
     * a geographical coordinate in ETRS89 to WGS84.
     * @param x geographical longitude
     * @param y geographical latitude
     * @return <code>ArrayList</code>
     */
    static public ArrayList etrs89GeoToWgs84Geo(double x, double y) { 
    	//initialize input arraylist
    	ArrayList input = new ArrayList();
    	input.add(new Double(x));
    	input.add(new Double(y));
    	//conversion from ETRS89 geodetic to geocentric coordinates
		ArrayList out1 = new ArrayList();
		out1.add(0.0);
		out1.add(0.0);
		out1.add(0.0);
		// No matrix step: ETRS89 and WGS84 differ here only in the ellipsoid used to go back to
		// geodetic.
		etrs89Transform.toGeocentric(input, 0, out1, 0, 1, false);
		// conversion to WGS84 geodetic coordinates
		ArrayList out = new ArrayList();
		out.add(0.0);
		out.add(0.0);
		wgs84Transform.toGeodetic(out1, 0, out, 0, 1);
		return out;
    }
    
    
    /**This method returns an <code>ArrayList</code> with the Spherical Mercator conversion of a 
	 * geographical coordinate in ETRS89.
	 * @param x geographical longitude
	 * @param y geographical latitude
	 * @param zone UTM zone (not used)
	 * @return <code>ArrayList</code>
	 */
    static public ArrayList etrs89GeoToSphericalMercator(double x, double y, int zone) { 
    	// Convert to geodesic WGS84
    	ArrayList out1 = etrs89GeoToWgs84Geo(x, y);
    	//Convert geodesic coordiante to Spherical Mercator
    	return geoToSphericalMercator((Double)out1.get(0), (Double)out1.get(1));
    }
    
    /**This method returns an <code>ArrayList</code> with the UTM conversion of a 
	 * geographical coordinate in WGS84 to UTM in ED50.
	 * @param x geographical longitude
	 * @param y geographical latitude
	 * @param zone UTM zone
	 * @return <code>ArrayList</code>
	 */
    static public ArrayList wgs84GeoToEd50Utm(double x, double y, int zone) {
    	//initialize input arraylist
    	ArrayList input = new ArrayList();
    	input.add(new Double(x));
    	input.add(new Double(y));
    	//conversion from WGS84 geodetic to geocentric coordinates
		ArrayList out1 = new ArrayList();
		out1.add(0.0);
		out1.add(0.0);
		out1.add(0.0);
		// WGS84 is the hub datum, so only the inverse ED50 matrix is needed.
		wgs84Transform.toGeocentric(input, 0, out1, 0, 1, false);
		//datum shift from WGS84 to ED50
		ArrayList out2 = new ArrayList();
		out2.add(0.0);
		out2.add(0.0);
		out2.add(0.0);
		fromWgs84MatrixEd50.transform(out1, 0, out2, 0, 1);
		//conversion to ED50 geodetic coordinates
		ArrayList out3 = new ArrayList();
		out3.add(0.0);
		out3.add(0.0);
		ed50Transform.toGeodetic(out2, 0, out3, 0, 1);
		//conversion to ED50 UTM
		ArrayList out = new ArrayList();
		out.add(0.0);
		out.add(0.0);
		ed50UtmProjection(zone).project(out3, 0, out, 0, 1, "UTM");
		return out;
	}
    
    /**This method returns an <code>ArrayList</code> with the UTM conversion of a 
	 * geographical coordinate in WGS84 to UTM in ETRS89.
	 * @param x geographical longitude
	 * @param y geographical latitude
	 * @param zone UTM zone
	 * @return <code>ArrayList</code>
	 */
    static public ArrayList wgs84GeoToEtrs89Utm(double x, double y, int zone) {
    	//initialize input arraylist
    	ArrayList input = new ArrayList();
    	input.add(new Double(x));
    	input.add(new Double(y));
    	//conversion from WGS84 geodetic to geocentric coordinates
		ArrayList out1 = new ArrayList();
		out1.add(0.0);
		out1.add(0.0);
		out1.add(0.0);
		// No shift matrix between WGS84 and ETRS89; only the ellipsoid changes.
		wgs84Transform.toGeocentric(input, 0, out1, 0, 1, false);
		//conversion to ETRS89 geodetic coordinates
		ArrayList out2 = new ArrayList();
		out2.add(0.0);
		out2.add(0.0);
		etrs89Transform.toGeodetic(out1, 0, out2, 0, 1);
		//conversion to ETRS89 UTM
		ArrayList out = new ArrayList();
		// This output list reserves three slots, where the other UTM outputs reserve two.
		out.add(0.0);
		out.add(0.0);
		out.add(0.0);
		etrs89UtmProjection(zone).project(out2, 0, out, 0, 1, "UTM");
		return out;
	}
    
    /**This method returns an <code>ArrayList</code> with the NTF Lambert conversion from
     * a WGS84 geographical coordinate.
     * @param x geographical longitude
     * @param y geographical latitude
     * @return <code>ArrayList</code>
     */
	static public ArrayList wgs84GeoToNtfLambert(double x, double y) {//Default NTF Lambert projection does not have zones!
		//initialize input arraylist
    	ArrayList input = new ArrayList();
    	input.add(new Double(x));
    	input.add(new Double(y));
		
		//conversion from WGS84 geodetic to geocentric coordinates
		ArrayList out1 = new ArrayList();
		out1.add(0.0);
		out1.add(0.0);
		out1.add(0.0);
		// WGS84 geocentric is the start point, so one matrix reaches NTF.
		wgs84Transform.toGeocentric(input, 0, out1, 0, 1, false);

		//datum shift from WGS84 to NTF
		ArrayList out2 = new ArrayList();
		out2.add(0.0);
		out2.add(0.0);
		out2.add(0.0);
		fromWgs84MatrixNtf.transform(out1, 0, out2, 0, 1);
		// conversion to NTF geodetic coordinates
		ArrayList out3 = new ArrayList();
		out3.add(0.0);
		out3.add(0.0);
		ntfLambertTransform.toGeodetic(out2, 0, out3, 0, 1);
		//conversion of NTF to Lambert
		ArrayList out = new ArrayList();
		out.add(0.0);
		out.add(0.0);
		ntfLambertWrapper.project(out3, 0, out, 0, 1, "LAMBERT");
		return out;
	}
    
    /**This method returns an <code>ArrayList</code> with the geographical conversion of a 
	 * geographical coordinate in WGS84 to ED50.
	 * @param x geographical longitude
	 * @param y geographical latitude
	 * @return <code>ArrayList</code>
	 */
    static public ArrayList wgs84GeoToEd50Geo(double x, double y) {
    	//initialize input arraylist
    	ArrayList input = new ArrayList();
    	input.add(new Double(x));
    	input.add(new Double(y));

		//conversion from WGS84 geodetic to geocentric coordinates
		ArrayList out1 = new ArrayList();
		out1.add(0.0);
		out1.add(0.0);
		out1.add(0.0);
		// Two steps to geocentric and back, with the ED50 inverse shift between them.
		wgs84Transform.toGeocentric(input, 0, out1, 0, 1, false);
		
		//datum shift from WGS84 to ED50
		ArrayList out2 = new ArrayList();
		out2.add(0.0);
		out2.add(0.0);
		out2.add(0.0);
		fromWgs84MatrixEd50.transform(out1, 0, out2, 0, 1);

    	//conversion to ED50 geodetic coordinates
		ArrayList out = new ArrayList();
		out.add(0.0);
		out.add(0.0);
		ed50Transform.toGeodetic(out2, 0, out, 0, 1);
		return out;
	}
    
    /**This method returns an <code>ArrayList</code> with the geographical conversion of a 
	 * geographical coordinate in WGS84 to ETRS89.
	 * @param x geographical longitude
	 * @param y geographical latitude
	 * @return <code>ArrayList</code>
	 */
    static public ArrayList wgs84GeoToEtrs89Geo(double x, double y) {
    	//initialize input arraylist
    	ArrayList input = new ArrayList();
    	input.add(new Double(x));
    	input.add(new Double(y));

		//conversion from WGS84 geodetic to geocentric coordinates
		ArrayList out1 = new ArrayList();
		out1.add(0.0);
		out1.add(0.0);
		out1.add(0.0);
		// Ellipsoid change only; no translation is applied.
		wgs84Transform.toGeocentric(input, 0, out1, 0, 1, false);
		
		//conversion to ETRS89 geodetic coordinates
		ArrayList out = new ArrayList();
		out.add(0.0);
		out.add(0.0);
		etrs89Transform.toGeodetic(out1, 0, out, 0, 1);
		return out;
	}
    
    /**This method returns an <code>ArrayList</code> with the Spherical Mercator (EPSG:900913)
	 * conversion of a geographical coordinate in degrees.
	 * @param x geographical longitude in degrees
	 * @param y geographical latitude in degrees
	 * @return <code>ArrayList</code>
	 */
    static public ArrayList geoToSphericalMercator(double x, double y) {
    	//spherical mercator on wgs84
    	double originShift=2.003750834E7;
    	ArrayList out = new ArrayList();
    	// Linear in longitude: x = 90 gives 10018754.17.
    	out.add(new Double(x*originShift/180.0));
		// y = ln(tan((lat + 90) * pi / 360)) in degrees scaled like x. Latitude 0 gives tan(pi/4)
		// = 1 and ln 1 = 0, so y = 0. Latitude 90 makes the tangent infinite, and latitudes beyond
		// about 85.05 give y larger than x at 180.
		out.add(new Double(Math.log(Math.tan((y + 90.0)*Math.PI/360.0))/(Math.PI/180.0)*originShift/180.0));
		return out;
    }
	
	
    /**This method returns an <code>ArrayList</code> with the ED50 UTM conversion of a 
	 * coordinate in Spherical Mercator.
	 * @param x Spherical Mercator easting
	 * @param y Spherical Mercator northing
	 * @param fromZone ETRS89 UTM zone used as intermediate source zone
	 * @param toZone target UTM zone
	 * @return <code>ArrayList</code>
	 */
    static public ArrayList sphericalMercatorToEd50Utm(double x, double y, int fromZone, int toZone) {
    	//conversion to Spherical Mercator to ETRS89 UTM
    	ArrayList out1 = sphericalMercatorToEtrs89Utm(x, y, toZone);
    	//conversion to UTM ED50
		return etrs89UtmToEd50Utm((Double)out1.get(0), (Double)out1.get(1), fromZone, toZone);
	}
    
    
	/**This method returns an <code>ArrayList</code> with the ETRS89 UTM conversion of a 
	 * coordinate in Spherical Mercator (EPSG:900913).
	 * @param x Spherical Mercator easting
	 * @param y Spherical Mercator northing
	 * @param zone target UTM zone
	 * @return <code>ArrayList</code>
	 */
    static public ArrayList sphericalMercatorToEtrs89Utm(double x, double y, int zone) {
    	//conversion to Spherical Mercator to geographical coordiantes
    	ArrayList out1 = sphericalMercatorToWgs84Geo(x, y);
    	//conversion to geographical coordinates to UTM ETRS89
		return wgs84GeoToEtrs89Utm((Double)out1.get(0), (Double)out1.get(1), zone);
	}
    
    /**This method returns an <code>ArrayList</code> with the ED50 geographical conversion of a 
	 * coordinate in Spherical Mercator.
	 * @param x Spherical Mercator easting
	 * @param y Spherical Mercator northing
	 * @param zone UTM zone (not used)
	 * @return <code>ArrayList</code>
	 */
    static public ArrayList sphericalMercatorToEd50Geo(double x, double y, int zone) {
    	//conversion to Spherical Mercator to geographical coordiantes
    	ArrayList out1 = sphericalMercatorToWgs84Geo(x, y);
    	//conversion to geographical coordinates to ED50
		return wgs84GeoToEd50Geo((Double)out1.get(0), (Double)out1.get(1));
	}
    
    
    /**This method returns an <code>ArrayList</code> with the ETRS89 geographical conversion of a 
	 * coordinate in Spherical Mercator.
	 * @param x Spherical Mercator easting
	 * @param y Spherical Mercator northing
	 * @param zone UTM zone (not used)
	 * @return <code>ArrayList</code>
	 */
    static public ArrayList sphericalMercatorToEtrs89Geo(double x, double y, int zone) {
    	//conversion to Spherical Mercator to geographical coordiantes
    	ArrayList out1 = sphericalMercatorToWgs84Geo(x, y);
    	//conversion to geographical coordinates to ETRS89
		return wgs84GeoToEtrs89Geo((Double)out1.get(0), (Double)out1.get(1));
	}
    
    
    /**This method returns an <code>ArrayList</code> with the WGS84 geographical conversion,
	 * in degrees, of a coordinate in Spherical Mercator (EPSG:900913).
	 * @param x Spherical Mercator easting
	 * @param y Spherical Mercator northing
	 * @return <code>ArrayList</code>
	 */
    static public ArrayList sphericalMercatorToWgs84Geo(double x, double y) {
    	//spherical mercator on wgs84
    	double originShift=2.003750834E7;
    	ArrayList out = new ArrayList();
    	// x = 20037508.34 gives 180 degrees.
    	out.add(new Double(x/originShift*180.0));
		// Inverse of the forward formula: y = 0 gives 2 * atan(1) - pi/2 = 0, so latitude 0. The
		// degree factors cancel to y / originShift * pi inside exp.
		out.add(new Double((2*Math.atan(Math.exp(y/originShift*180.0*Math.PI/180.0)) - Math.PI/2.0)*(180.0/Math.PI)));
		return out;
    }
    
    /* *
	 * Static general method that returns a system-specific conversion
	 * between coordinate systems
	 * @param fromSrs -> source coordinate system name
	 * @param toSrs -> target coordinate system name
	 * @param x -> East coordinate to be converted
	 * @param y -> North coordinate ot be converted
	 * @return <code>ArrayList</code>, or null if the conversion is not available
	 */
    static public ArrayList convertSrs(String fromSrs, String toSrs, double x, double y) {    	
    	// Returned only for the identity case; every other case returns a fresh list from a
    	// converter, or null.
    	ArrayList out = new ArrayList();
    	// String.valueOf turns a null code into the text "null", so null codes do not throw here;
    	// two null codes compare equal and are returned unchanged.
    	String sourceSys = String.valueOf(fromSrs);
    	String targetSys = String.valueOf(toSrs);
    	 	
    	//conversions identity
    	if(sourceSys.equals(targetSys))
    	{
    		out.add(new Double(x));
    		out.add(new Double(y));
    		return out;
    	}
    	//conversions for WGS84 geographical
    	if(sourceSys.compareTo("EPSG:4326")==0)
    	{
    		if(targetSys.compareTo("EPSG:4230")==0)
    			return wgs84GeoToEd50Geo(x, y);
    		else if(targetSys.compareTo("EPSG:4258")==0)
            	return wgs84GeoToEtrs89Geo(x, y);
            else if(targetSys.startsWith("EPSG:230")) //ED50 - UTM
            	return wgs84GeoToEd50Utm(x, y, epsgZone(targetSys));
            else if(targetSys.startsWith("EPSG:258"))	//ETRS89 - UTM
            	return wgs84GeoToEtrs89Utm(x, y, epsgZone(targetSys));
            else if(targetSys.compareTo("EPSG:27572")==0)	//NTF - Lambert
            	return wgs84GeoToNtfLambert(x, y);
        	else if(targetSys.compareTo("EPSG:900913")==0)	//Spher Mercator
            	return geoToSphericalMercator(x, y);
        	else
        		System.out.println("El srs " + targetSys + " no est\ufffd disponible");
    	}
        else if(sourceSys.compareTo("EPSG:4230")==0) //ED50 geo coordinates
        {
        	if(targetSys.compareTo("EPSG:4326")==0)
    			return etrs89GeoToEd50Geo(x, y);
        	else if(targetSys.compareTo("EPSG:4258")==0)
            	return ed50GeoToEtrs89Geo(x, y);
            else if(targetSys.startsWith("EPSG:230")) //ED50 - UTM
            	return ed50GeoToUtm(x, y, epsgZone(targetSys));
            else if(targetSys.startsWith("EPSG:258"))	//ETRS89 - UTM
            	return ed50GeoToEtrs89Utm(x, y, epsgZone(targetSys));
            else if(targetSys.compareTo("EPSG:27572")==0)	//NTF - Lambert
            	return ed50GeoToNtfLambert(x, y);
        	else if(targetSys.compareTo("EPSG:900913")==0)	//Spher Mercator
            	return ed50GeoToSphericalMercator(x, y, epsgZone(targetSys));
        	else
        		System.out.println("El srs " + targetSys + " no est\ufffd disponible");
        }
        else if(sourceSys.compareTo("EPSG:4258")==0) //ETRS89 geo coordinates
        {
        	if(targetSys.compareTo("EPSG:4230")==0)
        		return etrs89GeoToEd50GeoAlt(x, y);
        	else if(targetSys.compareTo("EPSG:4326")==0)
                return etrs89GeoToWgs84Geo(x, y);
            else if(targetSys.startsWith("EPSG:230")) //ED50 - UTM
            	return etrs89GeoToEd50Utm(x, y, epsgZone(targetSys));
            else if(targetSys.startsWith("EPSG:258"))	//ETRS89 - UTM
            	return etrs89GeoToEtrs89Utm(x, y, epsgZone(targetSys));
            else if(targetSys.compareTo("EPSG:27572")==0)	//NTF - Lambert
            	return etrs89GeoToNtfLambert(x, y);
            else if(targetSys.compareTo("EPSG:900913")==0)	//Spher Mercator
                return etrs89GeoToSphericalMercator(x, y, epsgZone(targetSys));
            else
            	System.out.println("El srs " + targetSys + " no est\ufffd disponible");
        }
        else if(sourceSys.startsWith("EPSG:230")) //ED50 UTM coordinates to some other coordinates
        {
        	// The source zone is parsed from the source code; a malformed suffix makes epsgZone
        	// throw before any conversion.
        	if(targetSys.compareTo("EPSG:4230")==0)
            	return ed50UtmToEd50Geo(x, y, epsgZone(sourceSys));
        	else if(targetSys.compareTo("EPSG:4258")==0)
        		return ed50UtmToEtrs89Geo(x, y, epsgZone(sourceSys));
        	else if(targetSys.compareTo("EPSG:4326")==0)
        		return ed50UtmToWgs84Geo(x, y, epsgZone(sourceSys));
            else if(targetSys.startsWith("EPSG:230"))	//UTM - ED50
            	return ed50UtmToEd50Utm(x, y, epsgZone(sourceSys), epsgZone(targetSys));
            else if(targetSys.startsWith("EPSG:258"))	//ETRS89 - UTM
                return ed50UtmToEtrs89Utm(x, y, epsgZone(sourceSys), epsgZone(targetSys));
            else if(targetSys.compareTo("EPSG:27572")==0)	//NTF - Lambert
            	return ed50UtmToNtfLambert(x, y, epsgZone(sourceSys));
            else if(targetSys.compareTo("EPSG:900913")==0)	//Spher Mercator
                return ed50UtmToSphericalMercator(x, y, epsgZone(sourceSys));            	
            else
            	System.out.println("El srs " + targetSys + " no est\ufffd disponible");
        }
        else if(sourceSys.startsWith("EPSG:258")) //ETRS89 UTM coordinates to some other coordinates
        {
        	if(targetSys.compareTo("EPSG:4230")==0)
        		return etrs89UtmToEd50Geo(x, y, epsgZone(sourceSys));
        	else if(targetSys.compareTo("EPSG:4258")==0)
        		return etrs89UtmToEtrs89Geo(x, y, epsgZone(sourceSys));
        	else if(targetSys.compareTo("EPSG:4326")==0)
                return etrs89UtmToWgs84Geo(x, y, epsgZone(sourceSys));               
            else if(targetSys.startsWith("EPSG:230"))	//UTM - ED50
            	return etrs89UtmToEd50Utm(x, y, epsgZone(sourceSys), epsgZone(targetSys));
            else if(targetSys.startsWith("EPSG:258"))	//ETRS89 - UTM
            	return etrs89UtmToEtrs89Utm(x, y, epsgZone(sourceSys), epsgZone(targetSys));
            else if(targetSys.compareTo("EPSG:27572")==0)	//NTF - Lambert
            	return etrs89UtmToNtfLambert(x, y, epsgZone(sourceSys));
            else if(targetSys.compareTo("EPSG:900913")==0)	//Spher Mercator
                return etrs89UtmToSphericalMercator(x, y, epsgZone(sourceSys));            	
            else
            	System.out.println("El srs " + targetSys + " no est\ufffd disponible");
        }
        else if(sourceSys.compareTo("EPSG:27572")==0) //NTF Lambert coordinates to some other systems
        {
        	// This branch has no EPSG:900913 target, so NTF Lambert to Spherical Mercator returns
        	// null.
        	if(targetSys.compareTo("EPSG:4326")==0)
        		return ntfLambertToWgs84Geo(x, y);
        	else if(targetSys.compareTo("EPSG:4258")==0)
            	return ntfLambertToEtrs89Geo(x, y);
            else if(targetSys.startsWith("EPSG:230"))	//UTM - ED50
            	return ntfLambertToEd50Utm(x, y, epsgZone(targetSys));
            else if(targetSys.startsWith("EPSG:258"))	//ETRS89 - UTM
            	return ntfLambertToEtrs89Utm(x, y, epsgZone(targetSys));
            else if(targetSys.compareTo("EPSG:4230")==0)
            	return ntfLambertToEd50Geo(x, y);            	
            else
            	System.out.println("El srs " + targetSys + " no est\ufffd disponible");
        }
        else if(sourceSys.compareTo("EPSG:900913")==0) //Spher Mercator systems
        {
        	// This branch has no EPSG:27572 target, so Spherical Mercator to NTF Lambert returns
        	// null.
        	if(targetSys.compareTo("EPSG:4326")==0)
            	return sphericalMercatorToWgs84Geo(x, y);
        	else if(targetSys.startsWith("EPSG:230"))	//UTM - ED50
        		return sphericalMercatorToEd50Utm(x, y, epsgZone(targetSys), epsgZone(targetSys));
        	else if(targetSys.startsWith("EPSG:258"))	//ETRS89 - UTM
        		return sphericalMercatorToEtrs89Utm(x, y, epsgZone(targetSys));
        	else if(targetSys.compareTo("EPSG:4258")==0)
            	return sphericalMercatorToEtrs89Geo(x, y, epsgZone(targetSys));
            else if(targetSys.compareTo("EPSG:4230")==0)
            	return sphericalMercatorToEd50Geo(x, y, epsgZone(targetSys));            	
            else
            	System.out.println("El srs " + targetSys + " no est\ufffd disponible");
        }
        else
        {
        	// Unknown source codes print the target code, not the source code, before returning
        	// null.
        	System.out.println("El srs " + targetSys + " no est\ufffd disponible");
        }
    	// Callers must handle null for any pair not listed above.
    	return null;
    }

	/*
	 * This method converts an angle in degrees to radians
	 * @param x angle in degrees
	 * @return angle in radians
	 */
	static public double degToRad(double x) {
		// 180 degrees gives pi.
		return x*Math.PI/180.0;
	}
	
	/*
	 * This method returns the ED50 UTM projection of a zone
	 * @param zone: is an integer zone for UTM zones between 28 and 38
	 * inclusive; other zones fall back to zone 30
	 * @return <code>Projection2</code>
	 */
	static public projection.Projection2 ed50UtmProjection(int zone) {
		// Zones 28 to 38 map to fixed projections; any other value, including -1 from epsgZone,
		// prints a message and uses zone 30, so callers never get null.
		switch (zone)
		{
			case 28: return utmEd50Wrapper28;
			case 29: return utmEd50Wrapper29;
			case 30: return utmEd50Wrapper30;
			case 31: return utmEd50Wrapper31;
			case 32: return utmEd50Wrapper32;
			case 33: return utmEd50Wrapper33;
			case 34: return utmEd50Wrapper34;
			case 35: return utmEd50Wrapper35;
			case 36: return utmEd50Wrapper36;
			case 37: return utmEd50Wrapper37;
			case 38: return utmEd50Wrapper38;
			default:{
				System.out.println("Zona " + zone + " no disponible en UTM con ED50");
				return utmEd50Wrapper30;}
		}
	}
	
	/*
	 * This method returns the ETRS89 UTM projection of a zone
	 * @param zone: is an integer zone for UTM zones between 28 and 38
	 * inclusive; other zones fall back to zone 30
	 * 
	 * @return <code>Projection2</code>
	 */
	static public projection.Projection2 etrs89UtmProjection(int zone) {
		// Same mapping and zone 30 fallback as ed50UtmProjection, over the ETRS89 projections.
		switch (zone)
		{
			case 28: return utmEtrs89Wrapper28;
			case 29: return utmEtrs89Wrapper29;
			case 30: return utmEtrs89Wrapper30;
			case 31: return utmEtrs89Wrapper31;
			case 32: return utmEtrs89Wrapper32;
			case 33: return utmEtrs89Wrapper33;
			case 34: return utmEtrs89Wrapper34;
			case 35: return utmEtrs89Wrapper35;
			case 36: return utmEtrs89Wrapper36;
			case 37: return utmEtrs89Wrapper37;
			case 38: return utmEtrs89Wrapper38;
			default:{
				System.out.println("Zona " + zone + " no disponible en UTM con ETRS89");
				return utmEtrs89Wrapper30;
			}
		}
	}
	
	// UTM zone of an EPSG:230xx or EPSG:258xx code, -1 for any other code
	static public int epsgZone(String sourceSys)
    {
		// "EPSG:25830" drops the 8-character prefix "EPSG:258" and parses "30" to 30. A
		// non-numeric or empty suffix throws NumberFormatException from the Integer constructor.
		if(sourceSys.startsWith("EPSG:230"))
			return new Integer(sourceSys.substring(new String("EPSG:230").length(), sourceSys.length())).intValue();
		else if(sourceSys.startsWith("EPSG:258"))
			return new Integer(sourceSys.substring(new String("EPSG:258").length(), sourceSys.length())).intValue();
		else
			return -1;
    }
	
	/*
	 * This method converts an angle in radians to degrees
	 * @param x angle in radians
	 * @return angle in degrees
	 */
	static public double radToDeg(double x) {
		// pi gives 180 degrees.
		return x*180.0/Math.PI;
	}
	
	/**This method returns an <code>ArrayList</code> with the UTM conversion of a 
	 * coordinate in ED50 UTM to another ED50 UTM zone. 
	 * @param x UTM easting
	 * @param y UTM northing
	 * @param fromZone original UTM ED50 zone from which the point belongs
	 * @param toZone desired UTM ED50 zone
	 * @return <code>ArrayList</code>
	 */
    static public ArrayList ed50UtmToEd50Utm(double x, double y, int fromZone, int toZone) {
    	//initialize input arraylist
    	ArrayList input = new ArrayList();
    	input.add(new Double(x));
    	input.add(new Double(y));
    	//Conversion from UTM to geographical ED50
		ArrayList out1 = new ArrayList();
		out1.add(0.0);
		out1.add(0.0);
		// Unprojects in the source zone, then projects the same ED50 geodetic point in the target
		// zone; there is no datum change.
		ed50UtmProjection(fromZone).unproject(input, 0, out1, 0, 1, "UTM");
    	//conversion from geographical to UTM 
		ArrayList out = new ArrayList();
		out.add(0.0);
		out.add(0.0);
		ed50UtmProjection(toZone).project(out1, 0, out, 0, 1, "UTM");
		return out;
	}
    
    /**This method returns an <code>ArrayList</code> with the ETRS89 UTM conversion of a 
	 * coordinate in ED50 UTM. 
	 * @param x UTM easting
	 * @param y UTM northing
	 * @param fromZone original UTM ED50 zone from which the point belongs
	 * @param toZone desired UTM ETRS89 zone
	 * @return <code>ArrayList</code>
	 */
    static public ArrayList ed50UtmToEtrs89Utm(double x, double y, int fromZone, int toZone) {
    	//initialize input arraylist
    	ArrayList input = new ArrayList();
    	input.add(new Double(x));
    	input.add(new Double(y));
    	//Conversion from UTM to geographical ED50
		ArrayList out1 = new ArrayList();
		out1.add(0.0);
		out1.add(0.0);
		ed50UtmProjection(fromZone).unproject(input, 0, out1, 0, 1, "UTM");
		//conversion to ED50 geocentric coordinates
		ArrayList out2 = new ArrayList();
		out2.add(0.0);
		out2.add(0.0);
		out2.add(0.0);
		// Same ED50 to WGS84 shift as the geodetic paths, after the UTM inverse.
		ed50Transform.toGeocentric(out1, 0, out2, 0, 1, false);
		//datum shift from ED50 to WGS84
		ArrayList out3 = new ArrayList();
		out3.add(0.0);
		out3.add(0.0);
		out3.add(0.0);
		toWgs84MatrixEd50.transform(out2, 0, out3, 0, 1);
		//conversion to ETRS89 geodetic coordinates
		ArrayList out4 = new ArrayList();
		out4.add(0.0);
		out4.add(0.0);
		etrs89Transform.toGeodetic(out3, 0, out4, 0, 1);
    	//conversion to ETRS89 UTM
		ArrayList out = new ArrayList();
		out.add(0.0);
		out.add(0.0);
		// The target zone is chosen independently of the source zone.
		etrs89UtmProjection(toZone).project(out4, 0, out, 0, 1, "UTM");
		return out;
	}
    
    /**This method returns an <code>ArrayList</code> with the NTF Lambert conversion of a 
	 * coordinate in ED50 UTM. 
	 * @param x UTM easting
	 * @param y UTM northing
	 * @param zone original UTM ED50 zone from which the point belongs
	 * @return <code>ArrayList</code>
	 */
    static public ArrayList ed50UtmToNtfLambert(double x, double y, int zone) {
    	//initialize input arraylist
    	ArrayList input = new ArrayList();
    	input.add(new Double(x));
    	input.add(new Double(y));
    	//Conversion from UTM to geographical ED50
		ArrayList out1 = new ArrayList();
		out1.add(0.0);
		out1.add(0.0);
		ed50UtmProjection(zone).unproject(input, 0, out1, 0, 1, "UTM");
		//conversion to ED50 geocentric coordinates
		ArrayList out2 = new ArrayList();
		out2.add(0.0);
		out2.add(0.0);
		out2.add(0.0);
		ed50Transform.toGeocentric(out1, 0, out2, 0, 1, false);
		//datum shift from ED50 to WGS84
		ArrayList out3 = new ArrayList();
		out3.add(0.0);
		out3.add(0.0);
		out3.add(0.0);
		toWgs84MatrixEd50.transform(out2, 0, out3, 0, 1);
		//datum shift from WGS84 to NTF
		ArrayList out4 = new ArrayList();
		out4.add(0.0);
		out4.add(0.0);
		out4.add(0.0);
		// Two translations in sequence: ED50 to WGS84, then WGS84 to NTF.
		fromWgs84MatrixNtf.transform(out3, 0, out4, 0, 1);
		//conversion to NTF geographical
		ArrayList out5 = new ArrayList();
		out5.add(0.0);
		out5.add(0.0);
		ntfLambertTransform.toGeodetic(out4, 0, out5, 0, 1);
    	//conversion to NTF Lambert
		ArrayList out = new ArrayList();
		out.add(0.0);
		out.add(0.0);
		ntfLambertWrapper.project(out5, 0, out, 0, 1, "LAMBERT");
		return out;
	}
    
    /**This method returns an <code>ArrayList</code> with the ED50 geographical conversion of a 
	 * coordinate in ED50 UTM. 
	 * @param x UTM easting
	 * @param y UTM northing
	 * @param zone original UTM ED50 zone from which the point belongs
	 * @return <code>ArrayList</code>
	 */
    static public ArrayList ed50UtmToEd50Geo(double x, double y, int zone) {
    	//initialize input arraylist
    	ArrayList input = new ArrayList();
    	input.add(new Double(x));
    	input.add(new Double(y));
    	//Conversion from UTM to geographical
		ArrayList out1 = new ArrayList();
		// These slots start as the input easting and northing rather than zeros, unlike the other
		// outputs.
		out1.add(new Double(x));
		out1.add(new Double(y));
		// ED50 UTM to ED50 geodetic is a pure inverse projection with no datum step.
		ed50UtmProjection(zone).unproject(input, 0, out1, 0, 1, "UTM");

		return out1;
	}
    
    /**This method returns an <code>ArrayList</code> with the ETRS89 geographical conversion of a 
	 * coordinate in ED50 UTM. 
	 * @param x UTM easting
	 * @param y UTM northing
	 * @param zone original UTM ED50 zone from which the point belongs
	 * @return <code>ArrayList</code>
	 */
    static public ArrayList ed50UtmToEtrs89Geo(double x, double y, int zone) {
    	//initialize input arraylist
    	ArrayList input = new ArrayList();
    	input.add(new Double(x));
    	input.add(new Double(y));
    	//Conversion from UTM to geographical ED50
		ArrayList out1 = new ArrayList();
		out1.add(0.0);
		out1.add(0.0);
		ed50UtmProjection(zone).unproject(input, 0, out1, 0, 1, "UTM");
		//conversion to ED50 geocentric coordinates
		ArrayList out2 = new ArrayList();
		out2.add(0.0);
		out2.add(0.0);
		out2.add(0.0);
		ed50Transform.toGeocentric(out1, 0, out2, 0, 1, false);
		//datum shift from ED50 to WGS84
		ArrayList out3 = new ArrayList();
		out3.add(0.0);
		out3.add(0.0);
		out3.add(0.0);
		toWgs84MatrixEd50.transform(out2, 0, out3, 0, 1);
		//conversion to ETRS89 geodetic coordinates
		ArrayList out = new ArrayList();
		out.add(0.0);
		out.add(0.0);
		// Ends on GRS 1980, giving ETRS89 geodetic values.
		etrs89Transform.toGeodetic(out3, 0, out, 0, 1);
		return out;
	}
    

    /**This method returns an <code>ArrayList</code> with the WGS84 geographical conversion of a 
	 * coordinate in ED50 UTM. 
	 * @param x UTM easting
	 * @param y UTM northing
	 * @param zone original UTM ED50 zone from which the point belongs
	 * @return <code>ArrayList</code>
	 */
    static public ArrayList ed50UtmToWgs84Geo(double x, double y, int zone) {
    	//initialize input arraylist
    	ArrayList input = new ArrayList();
    	input.add(new Double(x));
    	input.add(new Double(y));
    	//Conversion from UTM to geographical ED50
		ArrayList out1 = new ArrayList();
		out1.add(0.0);
		out1.add(0.0);
		ed50UtmProjection(zone).unproject(input, 0, out1, 0, 1, "UTM");
		//conversion to ED50 geocentric coordinates
		ArrayList out2 = new ArrayList();
		out2.add(0.0);
		out2.add(0.0);
		out2.add(0.0);
		ed50Transform.toGeocentric(out1, 0, out2, 0, 1, false);
		//datum shift from ED50 to WGS84
		ArrayList out3 = new ArrayList();
		out3.add(0.0);
		out3.add(0.0);
		out3.add(0.0);
		toWgs84MatrixEd50.transform(out2, 0, out3, 0, 1);
		//conversion to WGS84 geodetic coordinates
		ArrayList out = new ArrayList();
		out.add(0.0);
		out.add(0.0);
		// Ends on the WGS84 ellipsoid.
		wgs84Transform.toGeodetic(out3, 0, out, 0, 1);
		return out;
	}
    
    
    /**This method returns an <code>ArrayList</code> with the Spherical Mercator conversion of a 
	 * coordinate in ED50 UTM. 
	 * @param x UTM easting
	 * @param y UTM northing
	 * @param zone original UTM ED50 zone from which the point belongs
	 * @return <code>ArrayList</code>
	 */
    static public ArrayList ed50UtmToSphericalMercator(double x, double y, int zone) {
    	//Convert UTM to geodesic WGS84 coordinates
    	ArrayList out1 = ed50UtmToWgs84Geo(x, y, zone);
    	//Convert geographical WGS84 coordinates to Spherical Mercator Coordinates 
		return geoToSphericalMercator((Double)out1.get(0), (Double)out1.get(1));
	}
    
    
    /**This method returns an <code>ArrayList</code> with the ED50 UTM conversion of a 
	 * coordinate in ETRS89 UTM. 
	 * @param x UTM easting
	 * @param y UTM northing
	 * @param fromZone original UTM ETRS89 zone from which the point belongs
	 * @param toZone desired UTM ED50 zone
	 * @return <code>ArrayList</code>
	 */
    static public ArrayList etrs89UtmToEd50Utm(double x, double y, int fromZone, int toZone) {
    	//initialize input arraylist
    	ArrayList input = new ArrayList();
    	input.add(new Double(x));
    	input.add(new Double(y));
    	//Conversion from UTM to geographical ETRS89
		ArrayList out1 = new ArrayList();
		out1.add(0.0);
		out1.add(0.0);
		etrs89UtmProjection(fromZone).unproject(input, 0, out1, 0, 1, "UTM");
		//conversion to ETRS89 geocentric coordinates
		ArrayList out2 = new ArrayList();
		out2.add(0.0);
		out2.add(0.0);
		out2.add(0.0);
		etrs89Transform.toGeocentric(out1, 0, out2, 0, 1, false);
		//datum shift from WGS84 to ED50
		ArrayList out3 = new ArrayList();
		out3.add(0.0);
		out3.add(0.0);
		out3.add(0.0);
		// The ETRS89 geocentric point is treated as WGS84 for the inverse ED50 shift.
		fromWgs84MatrixEd50.transform(out2, 0, out3, 0, 1);
		//conversion to ED50 geodetic coordinates
		ArrayList out4 = new ArrayList();
		out4.add(0.0);
		out4.add(0.0);
		ed50Transform.toGeodetic(out3, 0, out4, 0, 1);

    	//conversion to ED50 UTM
		ArrayList out = new ArrayList();
		out.add(0.0);
		out.add(0.0);
		ed50UtmProjection(toZone).project(out4, 0, out, 0, 1, "UTM");
		return out;
	}
    
    /**This method returns an <code>ArrayList</code> with the UTM conversion of a 
	 * coordinate in ETRS89 UTM to another ETRS89 UTM zone. 
	 * @param x UTM easting
	 * @param y UTM northing
	 * @param fromZone original UTM ETRS89 zone from which the point belongs
	 * @param toZone desired UTM ETRS89 zone
	 * @return <code>ArrayList</code>
	 */
    static public ArrayList etrs89UtmToEtrs89Utm(double x, double y, int fromZone, int toZone) {
    	//initialize input arraylist
    	ArrayList input = new ArrayList();
    	input.add(new Double(x));
    	input.add(new Double(y));
    	//Conversion from UTM to geographical ETRS89
		ArrayList out1 = new ArrayList();
		out1.add(0.0);
		out1.add(0.0);
		// Zone change only; the datum stays ETRS89.
		etrs89UtmProjection(fromZone).unproject(input, 0, out1, 0, 1, "UTM");
		
    	//conversion from geographical to UTM
		//using UTM ETRS89 projection
		ArrayList out2 = new ArrayList();
		out2.add(0.0);
		out2.add(0.0);
		etrs89UtmProjection(toZone).project(out1, 0, out2, 0, 1, "UTM");
		return out2;
	}
    
    /**This method returns an <code>ArrayList</code> with the NTF Lambert conversion of a 
	 * coordinate in ETRS89 UTM. 
	 * @param x UTM easting
	 * @param y UTM northing
	 * @param zone original UTM ETRS89 zone from which the point belongs
	 * @return <code>ArrayList</code>
	 */
    static public ArrayList etrs89UtmToNtfLambert(double x, double y, int zone) {
    	//initialize input arraylist
    	ArrayList input = new ArrayList();
    	input.add(new Double(x));
    	input.add(new Double(y));
    	//Conversion from UTM to geographical ETRS89
		ArrayList out1 = new ArrayList();
		out1.add(0.0);
		out1.add(0.0);
		etrs89UtmProjection(zone).unproject(input, 0, out1, 0, 1, "UTM");
		//conversion to ETRS89 geocentric coordinates
		ArrayList out2 = new ArrayList();
		out2.add(0.0);
		out2.add(0.0);
		out2.add(0.0);
		etrs89Transform.toGeocentric(out1, 0, out2, 0, 1, false);
		//datum shift from WGS84 to NTF
		ArrayList out3 = new ArrayList();
		out3.add(0.0);
		out3.add(0.0);
		out3.add(0.0);
		// The ETRS89 geocentric point is treated as WGS84 before the NTF shift.
		fromWgs84MatrixNtf.transform(out2, 0, out3, 0, 1);
		//conversion to NTF geographical
		ArrayList out4 = new ArrayList();
		out4.add(0.0);
		out4.add(0.0);
		ntfLambertTransform.toGeodetic(out3, 0, out4, 0, 1);
		//conversion to NTF Lambert
		ArrayList out = new ArrayList();
		out.add(0.0);
		out.add(0.0);
		ntfLambertWrapper.project(out4, 0, out, 0, 1, "LAMBERT");
		return out;
	}
    
    /**This method returns an <code>ArrayList</code> with the ED50 geographical conversion of a 
	 * coordinate in ETRS89 UTM. 
	 * @param x UTM easting
	 * @param y UTM northing
	 * @param zone original UTM ETRS89 zone from which the point belongs
	 * @return <code>ArrayList</code>
	 */
    static public ArrayList etrs89UtmToEd50Geo(double x, double y, int zone) {
    	//initialize input arraylist
    	ArrayList input = new ArrayList();
    	input.add(new Double(x));
    	input.add(new Double(y));
    	//Conversion from UTM to geographical ETRS89
		ArrayList out1 = new ArrayList();
		out1.add(0.0);
		out1.add(0.0);
		etrs89UtmProjection(zone).unproject(input, 0, out1, 0, 1, "UTM");
		//conversion to ETRS89 geocentric coordinates
		ArrayList out2 = new ArrayList();
		out2.add(0.0);
		out2.add(0.0);
		out2.add(0.0);
		etrs89Transform.toGeocentric(out1, 0, out2, 0, 1, false);
		//datum shift from WGS84 to ED50
		ArrayList out3 = new ArrayList();
		out3.add(0.0);
		out3.add(0.0);
		out3.add(0.0);
		fromWgs84MatrixEd50.transform(out2, 0, out3, 0, 1);
		//conversion to ED50 geodetic coordinates
		ArrayList out = new ArrayList();
		out.add(0.0);
		out.add(0.0);
		ed50Transform.toGeodetic(out3, 0, out, 0, 1);
		return out;
	}
    
    /**This method returns an <code>ArrayList</code> with the ETRS89 geographical conversion of a 
	 * coordinate in ETRS89 UTM. 
	 * @param x UTM easting
	 * @param y UTM northing
	 * @param zone original UTM ETRS89 zone from which the point belongs
	 * @return <code>ArrayList</code>
	 */
    static public ArrayList etrs89UtmToEtrs89Geo(double x, double y, int zone) {
    	//initialize input arraylist
    	ArrayList input = new ArrayList();
    	input.add(new Double(x));
    	input.add(new Double(y));
    	//Conversion from UTM to geographical ETRS89
		ArrayList out = new ArrayList();
		out.add(0.0);
		out.add(0.0);
		// A pure inverse projection; the result is ETRS89 longitude, latitude.
		etrs89UtmProjection(zone).unproject(input, 0, out, 0, 1, "UTM");
		return out;
	}
    
    
    /**This method returns an <code>ArrayList</code> with the WGS84 geographical conversion of a 
	 * coordinate in ETRS89 UTM. 
	 * @param x UTM easting
	 * @param y UTM northing
	 * @param zone original UTM ETRS89 zone from which the point belongs
	 * @return <code>ArrayList</code>
	 */
    static public ArrayList etrs89UtmToWgs84Geo(double x, double y, int zone) {
    	//initialize input arraylist
    	ArrayList input = new ArrayList();
    	input.add(new Double(x));
    	input.add(new Double(y));
    	//Conversion from UTM to geographical ETRS89
		ArrayList out1 = new ArrayList();
		out1.add(0.0);
		out1.add(0.0);
		etrs89UtmProjection(zone).unproject(input, 0, out1, 0, 1, "UTM");
		//conversion to ETRS89 geocentric coordinates
		ArrayList out2 = new ArrayList();
		out2.add(0.0);
		out2.add(0.0);
		out2.add(0.0);
		etrs89Transform.toGeocentric(out1, 0, out2, 0, 1, false);
		//conversion to WGS84 geodetic coordinates
		ArrayList out = new ArrayList();
		out.add(0.0);
		out.add(0.0);
		// Only the ellipsoid changes between ETRS89 and WGS84 here.
		wgs84Transform.toGeodetic(out2, 0, out, 0, 1);
		return out;
	}
    
    /**This method returns an <code>ArrayList</code> with the Spherical Mercator conversion of a 
	 * coordinate in ETRS89 UTM. 
	 * @param x UTM easting
	 * @param y UTM northing
	 * @param zone original UTM ETRS89 zone from which the point belongs
	 * @return <code>ArrayList</code>
	 */
    static public ArrayList etrs89UtmToSphericalMercator(double x, double y, int zone) {
    	//Convert UTM to geodesic WGS84 coordinates
    	ArrayList out1 = etrs89UtmToWgs84Geo(x, y, zone);
    	//Convert geographical WGS84 coordinates to Spherical Mercator Coordinates 
		return geoToSphericalMercator((Double)out1.get(0), (Double)out1.get(1));
	}
    
    
    /**This method returns an <code>ArrayList</code> with the ED50 UTM conversion of a 
	 * NTF Lambert coordinate. 
	 * @param x Lambert easting
	 * @param y Lambert northing
	 * @param toZone desired UTM ED50 zone
	 * @return <code>ArrayList</code>
	 */
    static public ArrayList ntfLambertToEd50Utm(double x, double y, int toZone) {
    	//initialize input arraylist
    	ArrayList input = new ArrayList();
    	input.add(new Double(x));
    	input.add(new Double(y));
    	//Conversion from NTf Lambert to geographical NTF on NTF datum
		ArrayList out1 = new ArrayList();
		out1.add(0.0);
		out1.add(0.0);
		// The Lambert inverse gives NTF geodetic coordinates on Clarke 1880, which must go to
		// geocentric before any shift.
		ntfLambertWrapper.unproject(input, 0, out1, 0, 1, "LAMBERT");
		//conversion to ecef coordinates on NTF datum
		ArrayList out2 = new ArrayList();
		out2.add(0.0);
		out2.add(0.0);
		out2.add(0.0);
		ntfLambertTransform.toGeocentric(out1, 0, out2, 0, 1, false);
		//datum shift from NTF to WGS84
		ArrayList out3 = new ArrayList();
		out3.add(0.0);
		out3.add(0.0);
		out3.add(0.0);
		// Adds the NTF translation to reach WGS84.
		toWgs84MatrixNtf.transform(out2, 0, out3, 0, 1);
		//datum shift from WGS84 to ED50
		ArrayList out4 = new ArrayList();
		out4.add(0.0);
		out4.add(0.0);
		out4.add(0.0);
		// Then removes the ED50 translation; WGS84 is the intermediate frame for every datum pair.
		fromWgs84MatrixEd50.transform(out3, 0, out4, 0, 1);
		
		//conversion to ed50 geographical coordinates
		ArrayList out5 = new ArrayList();
		out5.add(0.0);
		out5.add(0.0);
		ed50Transform.toGeodetic(out4, 0, out5, 0, 1);
		//conversion to UTM ED50
		ArrayList out = new ArrayList();
		out.add(0.0);
		out.add(0.0);
		ed50UtmProjection(toZone).project(out5, 0, out, 0, 1, "UTM");;
		return out;
	}
    
    
    /**This method returns an <code>ArrayList</code> with the ETRS89 UTM conversion of a 
	 * NTF Lambert coordinate. 
	 * @param x Lambert easting
	 * @param y Lambert northing
	 * @param toZone desired UTM ETRS89 zone
	 * @return <code>ArrayList</code>
	 */
    static public ArrayList ntfLambertToEtrs89Utm(double x, double y, int toZone) {
    	//initialize input arraylist
    	ArrayList input = new ArrayList();
    	input.add(new Double(x));
    	input.add(new Double(y));
    	//Conversion from NTf Lambert to geographical NTF on NTF datum
		ArrayList out1 = new ArrayList();
		out1.add(0.0);
		out1.add(0.0);
		ntfLambertWrapper.unproject(input, 0, out1, 0, 1, "LAMBERT");
		//conversion to ecef coordinates on NTF datum
		ArrayList out2 = new ArrayList();
		out2.add(0.0);
		out2.add(0.0);
		out2.add(0.0);
		ntfLambertTransform.toGeocentric(out1, 0, out2, 0, 1, false);
		//datum shift from NTF to WGS84
		ArrayList out3 = new ArrayList();
		out3.add(0.0);
		out3.add(0.0);
		out3.add(0.0);
		// No second matrix: the WGS84 geocentric point is read on GRS 1980 as ETRS89.
		toWgs84MatrixNtf.transform(out2, 0, out3, 0, 1);
		//conversion to ETRS89 geodetic coordinates
		ArrayList out4 = new ArrayList();
		out4.add(0.0);
		out4.add(0.0);
		etrs89Transform.toGeodetic(out3, 0, out4, 0, 1);
		//conversion to UTM ETRS89
		ArrayList out = new ArrayList();
		out.add(0.0);
		out.add(0.0);
		etrs89UtmProjection(toZone).project(out4, 0, out, 0, 1, "UTM");;
		return out;
	}
    
    
    /**This method returns an <code>ArrayList</code> with the ED50 geographical conversion of a 
	 * NTF Lambert coordinate. 
	 * @param x Lambert easting
	 * @param y Lambert northing
	 * @return <code>ArrayList</code>
	 */
    static public ArrayList ntfLambertToEd50Geo(double x, double y) {
    	//initialize input arraylist
    	ArrayList input = new ArrayList();
    	input.add(new Double(x));
    	input.add(new Double(y));
    	//Conversion from NTf Lambert to geographical NTF on NTF datum
		ArrayList out1 = new ArrayList();
		out1.add(0.0);
		out1.add(0.0);
		ntfLambertWrapper.unproject(input, 0, out1, 0, 1, "LAMBERT");
		//conversion to ecef coordinates on NTF datum
		ArrayList out2 = new ArrayList();
		out2.add(0.0);
		out2.add(0.0);
		out2.add(0.0);
		ntfLambertTransform.toGeocentric(out1, 0, out2, 0, 1, false);
		//datum shift from NTF to WGS84
		ArrayList out3 = new ArrayList();
		out3.add(0.0);
		out3.add(0.0);
		out3.add(0.0);
		toWgs84MatrixNtf.transform(out2, 0, out3, 0, 1);
		//datum shift from WGS84 to ED50
		ArrayList out4 = new ArrayList();
		out4.add(0.0);
		out4.add(0.0);
		out4.add(0.0);
		// NTF to WGS84 to ED50, the same pair of matrices as in ntfLambertToEd50Utm.
		fromWgs84MatrixEd50.transform(out3, 0, out4, 0, 1);
		
		//conversion to ED50 geodetic coordinates
		ArrayList out = new ArrayList();
		out.add(0.0);
		out.add(0.0);
		ed50Transform.toGeodetic(out4, 0, out, 0, 1);;
		return out;
	}
    
    
    /**This method returns an <code>ArrayList</code> with the ETRS89 geographical conversion of a 
	 * NTF Lambert coordinate. 
	 * @param x Lambert easting
	 * @param y Lambert northing
	 * @return <code>ArrayList</code>
	 */
    static public ArrayList ntfLambertToEtrs89Geo(double x, double y) {
    	//initialize input arraylist
    	ArrayList input = new ArrayList();
    	input.add(new Double(x));
    	input.add(new Double(y));
    	//Conversion from NTf Lambert to geographical NTF on NTF datum
		ArrayList out1 = new ArrayList();
		out1.add(0.0);
		out1.add(0.0);
		ntfLambertWrapper.unproject(input, 0, out1, 0, 1, "LAMBERT");
		//conversion to ecef coordinates on NTF datum
		ArrayList out2 = new ArrayList();
		out2.add(0.0);
		out2.add(0.0);
		out2.add(0.0);
		ntfLambertTransform.toGeocentric(out1, 0, out2, 0, 1, false);
		//datum shift from NTF to WGS84
		ArrayList out3 = new ArrayList();
		out3.add(0.0);
		out3.add(0.0);
		out3.add(0.0);
		toWgs84MatrixNtf.transform(out2, 0, out3, 0, 1);
		
		//conversion to ETRS89 coordinates
		ArrayList out = new ArrayList();
		out.add(0.0);
		out.add(0.0);
		etrs89Transform.toGeodetic(out3, 0, out, 0, 1);;
		return out;
	}
    
    
    /**This method returns an <code>ArrayList</code> with the WGS84 geographical conversion of a 
	 * NTF Lambert coordinate. 
	 * @param x Lambert easting
	 * @param y Lambert northing
	 * @return <code>ArrayList</code>
	 */
    static public ArrayList ntfLambertToWgs84Geo(double x, double y) {
    	//initialize input arraylist
    	ArrayList input = new ArrayList();
    	input.add(new Double(x));
    	input.add(new Double(y));
    	//Conversion from NTf Lambert to geographical NTF on NTF datum
		ArrayList out1 = new ArrayList();
		out1.add(0.0);
		out1.add(0.0);
		ntfLambertWrapper.unproject(input, 0, out1, 0, 1, "LAMBERT");
		//conversion to ecef coordinates on NTF datum
		ArrayList out2 = new ArrayList();
		out2.add(0.0);
		out2.add(0.0);
		out2.add(0.0);
		ntfLambertTransform.toGeocentric(out1, 0, out2, 0, 1, false);
		//datum shift from NTF to WGS84
		ArrayList out3 = new ArrayList();
		out3.add(0.0);
		out3.add(0.0);
		out3.add(0.0);
		toWgs84MatrixNtf.transform(out2, 0, out3, 0, 1);
		
		//conversion to WGS84 coordinates
		ArrayList out = new ArrayList();
		out.add(0.0);
		out.add(0.0);
		// Ends on the WGS84 ellipsoid, giving WGS84 geodetic values.
		wgs84Transform.toGeodetic(out3, 0, out, 0, 1);;
		return out;
	}
    
    
    /**This method returns an <code>ArrayList</code> with the UTM conversion of a 
	 * geographical coordinate in ED50 to UTM in ED50.
	 * @param x geographical longitude
	 * @param y geographical latitude
	 * @param zone UTM zone
	 * @return <code>ArrayList</code>
	 */
    static public ArrayList ed50GeoToUtm(double x, double y, int zone) {
    	//initialize input arraylist
    	ArrayList input = new ArrayList();
    	input.add(new Double(x));
    	input.add(new Double(y));
    	//conversion to ED50 UTM
		ArrayList out = new ArrayList();
		out.add(0.0);
		out.add(0.0);
		// Same datum, so only the ED50 projection runs; zones outside 28..38 use zone 30.
		ed50UtmProjection(zone).project(input, 0, out, 0, 1, "UTM");
		return out;
    }
	
	//EXPOSED ACCESS METHODS
	public static String [] getSupportedSrsList() {
		// Returns the shared array itself, so a caller that writes into it changes the list seen
		// by every other caller.
		return supportedSrsList;
	}
	
	/**
	 * Entries line up by index with supportedSrsList, so the two arrays must be edited together.
	 */
	public static String [] getSupportedSrsDescriptionList() {
		return supportedSrsDescriptionList;
	}
	
	/**
	 * Also index-aligned with supportedSrsList.
	 */
	public static String [] getSupportedSrsDescriptionLongList() {
		return supportedSrsDescriptionLongList;
	}
	
	/**
	 * Holds only the UTM codes; EPSG:900913 is not listed although it is a projected system.
	 */
	public static String [] getProjectedSrsList() {
		return projectedSrsList;
	}
	
	/**
	 * Same as supportedSrsList without EPSG:900913; it is returned without copying.
	 */
	public static String [] getPrioritySrsList() {
		return prioritySrsList;
	}

}
