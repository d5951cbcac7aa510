/*
 * Converts between Well Known Text strings and the library's geometry objects, in both directions.
 * Reading starts in parseGeometry or read. These match the outer NAME(body) wrapper and pick a
 * parser from the upper-cased keyword. The parsers then split the body on comma and parenthesis
 * patterns until parsePoint turns each space-separated coordinate group into a Point. Writing
 * starts in write or extractGeometry, which may reproject a cloned geometry into the inherited
 * external projection and then build text bottom-up from extractPoint through the per-type extract
 * methods. When no projection is given, both directions fall back to the inherited internal
 * projection, and component failures are logged and skipped.
 */
package com.android.gsl_map_lib.format;

import android.util.Log;

import com.android.gsl_map_lib.Feature;
import com.android.gsl_map_lib.Format;
import com.android.gsl_map_lib.Geometry;
import com.android.gsl_map_lib.geometry.Collection;
import com.android.gsl_map_lib.geometry.LineString;
import com.android.gsl_map_lib.geometry.LinearRing;
import com.android.gsl_map_lib.geometry.MultiLineString;
import com.android.gsl_map_lib.geometry.MultiPoint;
import com.android.gsl_map_lib.geometry.MultiPolygon;
import com.android.gsl_map_lib.geometry.Point;
import com.android.gsl_map_lib.geometry.Polygon;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The static patterns are shared by the parsers. The type pattern splits NAME(body), the two comma
 * patterns split sibling groups at one or two parenthesis levels, and the trim pattern strips at
 * most one parenthesis from each end of a piece.
 */
public class WKT extends Format {

    /**
    * Format.WKT
    * Clase para convertir geometria entre el estandar Well Known Text (WKT) y los objetos geometria.
    */

    static String REG_EXP_NAME_TYPE_STR = "^\\s*(\\w+)\\s*\\(\\s*(.*)\\s*\\)\\s*$";
    /**
     * Separates the values inside one coordinate group, so "1  2\t3" yields the three tokens 1, 2
     * and 3 after trimming.
     */
    static String REG_EXP_NAME_SPACES = "\\s+";
    /**
     * Splits sibling groups at the closing and opening parentheses around a comma and consumes
     * both parentheses. "(0 0,1 1), (2 2,3 3)" gives "(0 0,1 1" and "2 2,3 3)", which is why each
     * piece is later passed through the trim pattern.
     */
    static String REG_EXP_NAME_PAREN_COMMA = "\\)\\s*,\\s*\\(";
    /**
     * Same idea one nesting level deeper, for multipolygon bodies. "((a)),((b))" splits into "((a"
     * and "b))", and each side keeps one extra parenthesis that parsePolygon trims in a second
     * pass.
     */
    static String REG_EXP_NAME_DOUBLE_PAREN_COMMA = "\\)\\s*\\)\\s*,\\s*\\(\\s*\\(";
    /**
     * The lazy middle group lets the optional trailing parenthesis be consumed outside the
     * capture. "(0 0,1 1)" becomes "0 0,1 1", "(a" becomes "a", and "((a))" only becomes "(a)"
     * because at most one parenthesis is removed per side.
     */
    static String REG_EXP_NAME_TRIM_PARENS = "^\\s*\\(?(.*?)\\)?\\s*$";

    String mRegExes;

    /**
     * Constant names must equal, case-sensitively, the strings returned by getType() and the
     * simple class names of the geometry classes, because writing selects branches with valueOf on
     * those strings.
     */
    public enum GeometryTypes {
        Point,
        MultiPoint,
        LineString,
        MultiLineString,
        Polygon,
        MultiPolygon,
        Collection
    }

    /**
     * WKT keywords matched after upper-casing the input type name. GEOMETRYCOLLECTION corresponds
     * to the Collection geometry class.
     */
    public enum WKTGeometryTypes {
        POINT,
        MULTIPOINT,
        LINESTRING,
        MULTILINESTRING,
        POLYGON,
        MULTIPOLYGON,
        GEOMETRYCOLLECTION
    }

    // Metodos

    /**
    * Method: Format.WKT#parseGeometry
    * Convert a WKT string into a geometry or a collection of them.
    *
    * Parameters:
    * str - {String} A WKT string
    *
    * Returns:
    * Geometry
    */
    public Geometry parseGeometry(String str) {
        // Passing null makes the two-argument form use the instance's internal projection.
        return parseGeometry(str, null);
    };

    /**
     * Returns the parsed geometry for any of the seven WKT keywords, or null when the outer
     * wrapper does not match or the keyword is unknown.
     */
    public Geometry parseGeometry(String str, String projection) {
        // A null projection means the internal projection of this format. That value may itself be
        // null, in which case the parsers use the projection-less constructors.
        if (projection == null)
            projection = this._internalProjection;

        // Buscar Type y coords
        str = str.replaceAll("[\\n\\r]"," ");
        // Line breaks were replaced by spaces just before this, so a multi-line WKT string still
        // matches. For "point ( 1 2 )", group 1 is "point" and group 2 is "1 2 " with surrounding
        // space that the parsers trim.
        Matcher matcher = Pattern.compile(REG_EXP_NAME_TYPE_STR).matcher(str);
        if (matcher.matches()) {
            String g_type = matcher.group(1).toUpperCase();
            String g_aCoords = matcher.group(2);

            try{
                // Throws IllegalArgumentException for an unknown keyword. A malformed number in
                // parsePoint throws NumberFormatException, a subclass of that exception, so it is
                // also caught below and the method returns null.
                WKTGeometryTypes g_tipo = WKTGeometryTypes.valueOf(g_type);
                switch(g_tipo) {
                    case POINT:
                        return this.parsePoint(g_aCoords, projection);

                    case MULTIPOINT:
                        return this.parseMultiPoint(g_aCoords,projection);

                    case LINESTRING:
                        return this.parseLineString(g_aCoords,projection);

                    case MULTILINESTRING:
                        return this.parseMultiLineString(g_aCoords,projection);

                    case POLYGON:
                        return this.parsePolygon(g_aCoords,projection);

                    case MULTIPOLYGON:
                        return this.parseMultiPolygon(g_aCoords,projection);

                    case GEOMETRYCOLLECTION:
                        return this.parseGeometryCollection(g_aCoords,projection);

                }
            } catch (IllegalArgumentException e) {
                Log.e("[WKT]","parseGeometry: WKT geometry not supported");
            }
        }

        return null;

    }

    /**
     * Method: Format.WKT#parseGeometryCollection
     * Convert a WKT string of type GeometryCollection into a Geometry.Collection.
     *
     * Parameters:
     * str - {String} A WKT string
     *
     * Returns:
     * Geometry.Collection
     */
    public Collection parseGeometryCollection(String str) {
        // Delegates with a null projection, which resolves to the internal projection.
        return parseGeometryCollection(str, null);
    }

    /**
     * Expects only the body inside GEOMETRYCOLLECTION(...), a comma-separated list of full WKT
     * geometries. An empty or null body gives null rather than an empty collection.
     */
    public Collection parseGeometryCollection(String str, String projection) {
        if (str == null || str.isEmpty())
            return null;

        if (projection == null)
            projection = this._internalProjection;

        String[] sCollection;
        ArrayList<Geometry> aComponents = new ArrayList<>();
        Geometry GeometryComp = null;

        // Separar los componentes por la coma que precede al nombre de cada geometria
        sCollection = str.replaceAll(",\\s*([A-Za-z])","|$1").trim().split("\\|");
        // The preceding replace turns a comma that is followed by a letter into "|". "POINT(1 2),
        // LINESTRING(0 0,1 1)" therefore splits into "POINT(1 2)" and "LINESTRING(0 0,1 1)", while
        // commas followed by digits stay inside their member.
        for( String sComponent : sCollection) {
            // Uses the one-argument overload, so each member is built with the internal projection
            // rather than with the projection argument of this call. A member that fails to parse
            // is logged and left out.
            GeometryComp = this.parseGeometry(sComponent);
            if (GeometryComp!=null)
                aComponents.add(GeometryComp);
            else
                Log.e("[WKT]","parseGeometryCollection: error parsing component");
        }

        // Only the collection object itself carries the resolved projection when one exists.
        return (projection!=null) ? new Collection(aComponents,projection) : new Collection(aComponents);

    }

    /**
     * Method: Format.WKT#parseLineString
     * Convert a WKT string of type LineString into a Geometry.LineString.
     *
     * Parameters:
     * str - {String} A WKT string
     *
     * Returns:
     * Geometry.LineString
     */
    public LineString parseLineString(String str) {
        // Delegates with a null projection, which resolves to the internal projection.
        return parseLineString(str, null);
    }

    /**
     * Expects a body such as "0 0, 1 1, 2 2" without enclosing parentheses. Callers at higher
     * levels strip those first.
     */
    public LineString parseLineString(String str, String projection) {
        if (str == null || str.isEmpty())
            return null;

        if (projection == null)
            projection = this._internalProjection;

        String[] sCompCoords;
        ArrayList<Geometry> aComponents = new ArrayList<>();
        Point PointComp = null;

        // Each comma-separated piece is one coordinate group. The leading and trailing space of
        // each piece is removed inside parsePoint.
        sCompCoords = str.trim().split(",");
        for( String sComponent : sCompCoords) {
            PointComp = this.parsePoint(sComponent, projection);
            // A group with fewer than two values yields null and is skipped, so the line may end
            // up with fewer points than the text listed.
            if (PointComp!=null)
                aComponents.add(PointComp);
            else
                Log.e("[WKT]","parseLineString: error parsing component");

        }

        return (projection!=null) ? new LineString(aComponents,projection) : new LineString(aComponents);
    }

    /**
     * Method: Format.WKT#parseMultiLineString
     * Convert a WKT string of type MultiLineString into a Geometry.MultiLineString.
     *
     * Parameters:
     * str - {String} A WKT string
     *
     * Returns:
     * Geometry.MultiLineString
     */
    public MultiLineString parseMultiLineString(String str) {
        // Delegates with a null projection, which resolves to the internal projection.
        return parseMultiLineString(str, null);
    }

    /**
     * The body "(0 0,1 1),(2 2,3 3)" splits into "(0 0,1 1" and "2 2,3 3)", and the trim pattern
     * reduces these to the plain point lists that parseLineString expects.
     */
    public MultiLineString parseMultiLineString(String str, String projection) {
        if (str == null || str.isEmpty())
            return null;

        if (projection == null)
            projection = this._internalProjection;

        String[] sComponents;
        ArrayList<Geometry> aComponents = new ArrayList<>();
        LineString LineStringComp = null;

        sComponents = str.trim().split(REG_EXP_NAME_PAREN_COMMA);
        for( String sComponent : sComponents) {
            // The trim pattern also handles the first and last pieces, which are the only ones
            // that keep an outer parenthesis after the split.
            LineStringComp = this.parseLineString(sComponent.replaceAll(REG_EXP_NAME_TRIM_PARENS,"$1"),projection);
            if (LineStringComp!=null)
                aComponents.add(LineStringComp);
            else
                Log.e("[WKT]","MultiLineString: error parsing component");
        }

        return (projection!=null) ? new MultiLineString(aComponents,projection) : new MultiLineString(aComponents);

    }

    /**
     * Method: Format.WKT#parseMultiPoint
     * Convert a WKT string of type MultiPoint into a Geometry.MultiPoint.
     *
     * Parameters:
     * str - {String} A WKT string
     *
     * Returns:
     * Geometry.MultiPoint
     */
    public MultiPoint parseMultiPoint(String str) {
        // Delegates with a null projection, which resolves to the internal projection.
        return parseMultiPoint(str, null);
    }

    /**
     * Accepts both "1 2, 3 4" and "(1 2), (3 4)". Splitting on every comma works because each
     * point has a single coordinate group, and the trim pattern removes the optional parentheses
     * around it.
     */
    public MultiPoint parseMultiPoint(String str, String projection) {
        if (str == null || str.isEmpty())
            return null;

        if (projection == null)
            projection = this._internalProjection;

        String[] sComponents;
        ArrayList<Geometry> aComponents = new ArrayList<>();
        Point PointComp = null;

        sComponents = str.trim().split(",");
        for( String sComponent : sComponents) {
            PointComp = this.parsePoint(sComponent.replaceAll(REG_EXP_NAME_TRIM_PARENS,"$1"),projection);
            if (PointComp!=null)
                aComponents.add(PointComp);
            else
                Log.e("[WKT]","parseMultiPoint: error parsing component");

        }

        return (projection!=null) ? new MultiPoint(aComponents,projection) : new MultiPoint(aComponents);

    }

    /**
     * Method: Format.WKT#parseMultiPolygon
     * Convert a WKT string of type MultiPolygon into a Geometry.MultiPolygon.
     *
     * Parameters:
     * str - {String} A WKT string
     *
     * Returns:
     * Geometry.MultiPolygon
     */
    public MultiPolygon parseMultiPolygon(String str) {
        // Delegates with a null projection, which resolves to the internal projection.
        return parseMultiPolygon(str, null);
    }

    /**
     * Trims parentheses in two stages. "((0 0,1 0,1 1)),((5 5,6 5,6 6))" splits into "((0 0,1 0,1
     * 1" and "5 5,6 5,6 6))". The trim here leaves "(0 0,1 0,1 1" and "5 5,6 5,6 6)", and
     * parsePolygon's own trim removes the remaining parenthesis.
     */
    public MultiPolygon parseMultiPolygon(String str, String projection) {
        if (str == null || str.isEmpty())
            return null;

        if (projection == null)
            projection = this._internalProjection;

        String[] sPolyCollection;
        ArrayList<Geometry> aComponentsPoly = new ArrayList<>();
        Polygon PolygonComp = null;

        // Polygons with holes also work. "((a),(b)),((c))" gives "((a),(b)" first, which
        // parsePolygon then splits into its two rings.
        sPolyCollection = str.trim().split(REG_EXP_NAME_DOUBLE_PAREN_COMMA);
        for( String sPolyStr : sPolyCollection ) {
            PolygonComp = this.parsePolygon(sPolyStr.replaceAll(REG_EXP_NAME_TRIM_PARENS,"$1"),projection);
            if (PolygonComp!=null)
                aComponentsPoly.add(PolygonComp);
            else
                Log.e("[WKT]","parseMultiPolygon: error parsing component");
        }

        // The polygons already carry the projection, and the multipolygon gets the same value when
        // it is not null.
        if( projection != null ) {
            return new MultiPolygon(aComponentsPoly, projection);
        } else {
            return new MultiPolygon(aComponentsPoly);
        }
    }

    /**
     * Method: Format.WKT#parsePoint
     * Convert a WKT string of type Point into a Geometry.Point.
     *
     * Parameters:
     * str - {String} A WKT string
     *
     * Returns:
     * Geometry.Point
     */
    public Point parsePoint(String str) {
        // Delegates with a null projection, which resolves to the internal projection.
        return parsePoint(str, null);
    };

    /**
     * Reads X and Y from the first two whitespace-separated tokens and Z from an optional third.
     * Any further tokens are ignored. A non-numeric token throws NumberFormatException to the
     * caller.
     */
    public Point parsePoint(String str, String projection) {
        if (str == null || str.isEmpty())
            return null;

        // Separadores (espacios)
        Double X,Y,Z=null;
        String[] sCoords = null;

        // Trimming first matters. Without it, a leading space would produce an empty first token
        // and shift the coordinates.
        sCoords = str.trim().split(REG_EXP_NAME_SPACES);
        // Fewer than two tokens returns null. For example, "5" yields one token, and blank input
        // trims to "", which also yields a single empty token.
        if (sCoords==null || sCoords.length<=1) return null;

        if (projection == null)
            projection = this._internalProjection;

        // Each parsed value passes through the inherited formatDecimal before use.
        X = formatDecimal(Double.parseDouble(sCoords[0]));
        Y = formatDecimal(Double.parseDouble(sCoords[1]));

        if (sCoords.length>2){
            Z = formatDecimal(Double.parseDouble(sCoords[2]));
        }

        // Chooses among four Point constructors depending on whether a projection is known and
        // whether a Z value was present. "1 2 3" with a projection gives the four-argument form
        // with Z = 3.
        return (projection!=null) ? ((Z!=null) ? new Point(X,Y,Z,projection) : new Point(X,Y,projection)) : (Z!=null) ? new Point(X,Y,Z) : new Point(X,Y);


    }

    /**
     * Method: Format.WKT#parsePolygon
     * Convert a WKT string of type Polygon into a Geometry.Polygon.
     *
     * Parameters:
     * str - {String} A WKT string
     *
     * Returns:
     * Geometry.Polygon
     */
    public Polygon parsePolygon(String str) {
        // Delegates with a null projection, which resolves to the internal projection.
        return parsePolygon(str, null);
    }

    /**
     * Each ring is parsed as a LineString, and its first point is then appended when the ring is
     * not already closed.
     */
    public Polygon parsePolygon(String str, String projection) {
        if (str == null || str.isEmpty())
            return null;

        if (projection == null)
            projection = this._internalProjection;

        // Separar los anillos y parsearlos individualmente como LineStrings
        String[] sPartesRing;
        ArrayList<Geometry> aRingsPoly = new ArrayList<>();
        ArrayList<Geometry> aPointsRing = new ArrayList<>();
        Collection Ring = null;

        // Crear array con cada anillo
        sPartesRing = str.trim().split(REG_EXP_NAME_PAREN_COMMA);
        // The body "(0 0,4 0,4 4),(1 1,2 1,2 2)" splits into an outer ring and one hole. The first
        // ring is treated as the shell only by its position in the list.
        for( String sRingVertices : sPartesRing) {

            // LineString is assignable to Collection here, which gives access to its point list
            // through getComponents.
            Ring = this.parseLineString(sRingVertices.replaceAll(REG_EXP_NAME_TRIM_PARENS,"$1"),projection);

            if (Ring!=null) {
                aPointsRing = Ring.getComponents();
                // Cerrar el anillo repitiendo el primer punto si aun no esta cerrado
                Point pFirst = (Point) aPointsRing.get(0), pLast = (Point) aPointsRing.get(aPointsRing.size()-1);
                // Closure compares only X and Y with Double.compare, so Z is ignored. "0 0,4 0,4
                // 4" has a first point that differs from its last, so a clone of (0,0) is appended
                // and the ring gets four points.
                if (Double.compare(pFirst.getX(), pLast.getX())!=0 || Double.compare(pFirst.getY(), pLast.getY())!=0)
                    aPointsRing.add(pFirst.clone());
                // Each ring becomes a LinearRing with the resolved projection when one exists, so
                // the polygon holds LinearRing components rather than plain line strings.
                aRingsPoly.add(projection!=null ? new LinearRing(aPointsRing,projection) : new LinearRing(aPointsRing));
            } else{
                // A ring that fails to parse is skipped, and the polygon keeps the remaining
                // rings.
                Log.e("[WKT]","parsePolygon: error parsing component");
            }
        }

        return (projection!=null) ? new Polygon(aRingsPoly,projection) : new Polygon(aRingsPoly);
    }

    /*=============================================*\
    /*     Metodos Heredados de Clase Padre        *\
    /*=============================================*/

    /**
    * Method: Format.WKT#read
    * Transforma datos en formato WKT a Objecto Geometry
    *
    * Parameters:
    * str - {String} cadena WKT
    *
    * Returns:
    * ArrayList de Feature
    */

    @Override
    public Object read(String str) {
        // Delegates with a null projection, which resolves to the internal projection.
        return read(str, null);
    }

    /**
     * Returns an ArrayList of Feature, typed as Object to match the inherited signature, or null
     * on any failure. Every single-geometry type yields a one-element list.
     */
    public Object read(String str, String proyeccion) {
        try {
            if (proyeccion == null)
                proyeccion = this._internalProjection;

            ArrayList<Feature> aFeature = new ArrayList<Feature>();

            // Expresion regular para extraer el tipo de geometria y sus coordenadas
            str = str.replaceAll("[\\n\\r]"," ");
            // Same wrapper match as parseGeometry. A null input throws NullPointerException on the
            // replace above, and the outer catch turns that into null.
            Matcher matcher = Pattern.compile(REG_EXP_NAME_TYPE_STR).matcher(str);
            if ( matcher.matches() ) {
                String g_type = matcher.group(1).toUpperCase();
                String g_aCoords = matcher.group(2);

                try{
                    // An unknown keyword or a bad number in a coordinate raises
                    // IllegalArgumentException and goes to the inner catch, which returns null.
                    WKTGeometryTypes g_tipo = WKTGeometryTypes.valueOf(g_type);
                    switch(g_tipo){
                        case POINT:
                            aFeature.add(new Feature(this.parsePoint(g_aCoords, proyeccion)));
                            return aFeature;

                        case MULTIPOINT:
                            aFeature.add(new Feature(this.parseMultiPoint(g_aCoords, proyeccion)));
                            return aFeature;

                        case LINESTRING:
                            aFeature.add(new Feature(this.parseLineString(g_aCoords, proyeccion)));
                            return aFeature;


                        case MULTILINESTRING:
                            aFeature.add(new Feature(this.parseMultiLineString(g_aCoords, proyeccion)));
                            return aFeature;


                        case POLYGON:
                            aFeature.add(new Feature(this.parsePolygon(g_aCoords, proyeccion)));
                            return aFeature;


                        case MULTIPOLYGON:
                            aFeature.add(new Feature(this.parseMultiPolygon(g_aCoords, proyeccion)));
                            return aFeature;


                        case GEOMETRYCOLLECTION:
                            // Unlike the other cases, the collection is flattened one level, and
                            // each member becomes its own Feature. An empty body makes
                            // parseGeometryCollection return null, and the resulting
                            // NullPointerException is caught by the outer handler.
                            ArrayList<Geometry> aGColl = this.parseGeometryCollection(g_aCoords, proyeccion).getComponents();
                            for (Geometry g : aGColl) {
                                aFeature.add(new Feature(g));
                            }
                            return aFeature;

                        default:
                            return aFeature;

                    }

                } catch(IllegalArgumentException e) {
                    e.printStackTrace();
                    Log.e("[WKT]","Error Geometry not supported");
                    return null;
                }
            } else return null;

        } catch (Exception e) {
            e.printStackTrace();
            Log.e("[WKT]","Error reading WKT format");
            return null;
        }
    }

    /**
     * Produces only the comma-joined member texts without the GEOMETRYCOLLECTION wrapper, which
     * extractGeometry adds.
     */
    public String extractCollection(Collection aCollection){
        if (aCollection==null) return null;

        String sGeometry = null;
        ArrayList<String> aPartesWKT = new ArrayList<String>();

        for (Geometry aGeometry : aCollection.getComponents()) {
            // Each member goes back through extractGeometry, so it gets its own keyword and
            // reprojection check, and nested collections recurse.
            aPartesWKT.add(extractGeometry(aGeometry));
        }

        if (!aPartesWKT.isEmpty()) {
            // ArrayList.toString gives "[A, B]". The substring drops the brackets, and the replace
            // turns ", " into ",", giving "A,B". An empty collection leaves the result null.
            sGeometry = aPartesWKT.toString();
            if (sGeometry != null && !sGeometry.isEmpty()) {
                sGeometry = sGeometry.substring(1, sGeometry.length()-1).replaceAll(", ","," );
            }
        }

        return sGeometry;
    }

    /**
     * Builds TYPE(body) for one geometry and returns null for null input, for an unsupported
     * getType() value, for an empty body, or when any exception occurs.
     */
    public String extractGeometry(Geometry aGeometry){
        if (aGeometry==null){
            return null;
        }
        String sGeometry = null, sGType ;
        try{
            sGType = aGeometry.getType();
            // The WKT keyword is the upper-cased getType() value. Only Collection needs a prefix,
            // which is added in its case below.
            String sGTypeWKT = sGType.toUpperCase();
            String sProy = aGeometry.getProjection();
            String sProyDestino = null;
            if ( sProy==null ){
                sProy = this._internalProjection;
            }
            // Reprojection is chosen only when both the source projection (the geometry's own,
            // else the internal one) and the external projection are non-empty and differ.
            if( sProy!=null && !sProy.isEmpty() && this._externalProjection!=null && !this._externalProjection.isEmpty() && !sProy.equals(this._externalProjection)) {
                sProyDestino = this._externalProjection;
            }

            try{

                // Throws IllegalArgumentException when getType() is not exactly one of the
                // GeometryTypes names. That is caught below and logged, and the method returns
                // null.
                GeometryTypes gtype = GeometryTypes.valueOf(sGType);
                switch (gtype){
                    case Point:
                        Point aPoint = (Point) aGeometry;
                        if ( sProyDestino!=null ){
                            // changeProjection is applied to the clone() result, not to the passed
                            // geometry. The same pattern repeats in each case.
                            aPoint = aPoint.clone();
                            aPoint.changeProjection(sProyDestino);
                        }
                        sGeometry = extractPoint(aPoint);
                        break;

                    case MultiPoint:
                        MultiPoint aMultiPoint = (MultiPoint) aGeometry;
                        if ( sProyDestino!=null ){
                            aMultiPoint = aMultiPoint.clone();
                            aMultiPoint.changeProjection(sProyDestino);
                        }
                        sGeometry = extractMultiPoint(aMultiPoint);
                        break;

                    case LineString:
                        LineString aLineString = (LineString) aGeometry;
                        if ( sProyDestino!=null ){
                            aLineString = aLineString.clone();
                            aLineString.changeProjection(sProyDestino);
                        }
                        sGeometry = extractLineString(aLineString);
                        break;

                    case MultiLineString:
                        MultiLineString aMultiLineString = (MultiLineString) aGeometry;
                        if ( sProyDestino!=null ){
                            aMultiLineString = aMultiLineString.clone();
                            aMultiLineString.changeProjection(sProyDestino);
                        }
                        sGeometry = extractMultiLineString(aMultiLineString);
                        break;

                    case Polygon:
                        Polygon aPolygon = (Polygon) aGeometry;
                        if ( sProyDestino!=null ){
                            aPolygon = aPolygon.clone();
                            aPolygon.changeProjection(sProyDestino);
                        }
                        sGeometry = extractPolygon(aPolygon);
                        break;

                    case MultiPolygon:
                        MultiPolygon aMultiPolygon = (MultiPolygon) aGeometry;
                        if ( sProyDestino!=null ){
                            aMultiPolygon = aMultiPolygon.clone();
                            aMultiPolygon.changeProjection(sProyDestino);
                        }
                        sGeometry = extractMultiPolygon(aMultiPolygon);
                        break;

                    case Collection:
                        // Turns COLLECTION into GEOMETRYCOLLECTION, the keyword that parseGeometry
                        // and read recognise.
                        sGTypeWKT = "GEOMETRY" + sGTypeWKT;
                        Collection aCollection = (Collection) aGeometry;
                        if ( sProyDestino!=null ){
                            aCollection = aCollection.clone();
                            aCollection.changeProjection(sProyDestino);
                        }
                        sGeometry = extractCollection(aCollection);
                        break;
                }
                // A null body from an empty geometry stays null, so no "POINT()" style text is
                // ever produced. Otherwise, for example, "POINT" and "1.0 2.0 0.0" give "POINT(1.0
                // 2.0 0.0)".
                sGeometry = sGeometry!=null ? sGTypeWKT+"("+sGeometry+")" : sGeometry;

            } catch(IllegalArgumentException e) {
                Log.e("[WKT]","extractGeometry: geometry type not supported");
                e.printStackTrace();
            }
        } catch(Exception e){
            Log.e("[WKT]","extractGeometry: error extracting geometry");
            e.printStackTrace();
        }

        return sGeometry;
    }

    /**
     * Joins the point texts with commas, so two points give "0.0 0.0 0.0,1.0 1.0 0.0". Each
     * component is cast to Point, and a line with no points returns null.
     */
    public String extractLineString(LineString aLineString){
        if (aLineString==null) return null;

        String sGeometry = null;
        ArrayList<String> aPartesWKT = new ArrayList<>();

        for (Geometry aGeometry : aLineString.getComponents() ) {
            aPartesWKT.add( extractPoint((Point) aGeometry) ) ;
        }

        if (!aPartesWKT.isEmpty()) {
            sGeometry = aPartesWKT.toString();
            if (sGeometry != null && !sGeometry.isEmpty()) {
                // Same bracket-stripping and separator-collapsing step used by every extract
                // method that joins a list.
                sGeometry = sGeometry.substring(1, sGeometry.length()-1).replaceAll(", ",",");
            }
        }

        return sGeometry;
    }

    /**
     * Wraps each line's point list in parentheses, giving "(a,b),(c,d)", which matches the split
     * that parseMultiLineString expects.
     */
    public String extractMultiLineString(MultiLineString aMultiLineString){
        if (aMultiLineString==null) return null;

        String sGeometry = null;
        ArrayList<String> aPartesWKT = new ArrayList<String>();

        for (Geometry aGeometry : aMultiLineString.getComponents() ) {
            aPartesWKT.add("("+ extractLineString((LineString) aGeometry)+")");
        }

        if (!aPartesWKT.isEmpty()) {
            sGeometry = aPartesWKT.toString();
            if (sGeometry != null && !sGeometry.isEmpty()) {
                sGeometry = sGeometry.substring(1, sGeometry.length()-1).replaceAll(", ",",");
            }
        }

        return sGeometry;
    }

    /**
     * Null points and points whose text is null are skipped. The rest are wrapped individually,
     * giving "(1.0 2.0 0.0),(3.0 4.0 0.0)", a form that parseMultiPoint accepts.
     */
    public String extractMultiPoint(MultiPoint aMultiPoint){
        if (aMultiPoint==null) return null;

        String sGeometry = null;
        ArrayList<String> aPartesWKT = new ArrayList<String>();

        for (Geometry aGeometry : aMultiPoint.getComponents() ) {
            Point aPoint = (Point) aGeometry;
            if ( aPoint!=null ) {
                String pointMulti = extractPoint(aPoint);
                if (pointMulti != null) aPartesWKT.add("(" + pointMulti + ")");
            }
        }

        if (!aPartesWKT.isEmpty()) {
            sGeometry = aPartesWKT.toString();
            if (sGeometry != null && !sGeometry.isEmpty()) {
                sGeometry = sGeometry.substring(1, sGeometry.length()-1).replaceAll(", ",",");
            }
        }

        return sGeometry;
    }

    /**
     * extractPolygon already returns "(ring),(ring)", so the extra parentheses here give
     * "((ring),(ring)),((ring))", the double-parenthesis layout that parseMultiPolygon splits on.
     */
    public String extractMultiPolygon(MultiPolygon aMultiPolygon){
        if (aMultiPolygon==null) return null;

        String sGeometry = null;
        ArrayList<String> aPartesWKT = new ArrayList<String>();

        for (Geometry aGeometry : aMultiPolygon.getComponents() ) {
            aPartesWKT.add("("+extractPolygon((Polygon) aGeometry)+")");
        }

        if (!aPartesWKT.isEmpty()) {
            sGeometry = aPartesWKT.toString();
            if (sGeometry != null && !sGeometry.isEmpty()) {
                sGeometry = sGeometry.substring(1, sGeometry.length()-1).replaceAll(", ",",");
            }
        }

        return sGeometry;
    }

    /**
     * Always writes three space-separated values, X, Y and Z, from the getters. When the text is
     * read back, parsePoint takes the third token as Z.
     */
    public String extractPoint(Point aPoint){
        if (aPoint==null)
            return null;
        return aPoint.getX() +" "+ aPoint.getY() +" "+ aPoint.getZ();
    }

    /**
     * Each ring is cast to LineString and wrapped in parentheses, giving "(shell),(hole)". Ring
     * order is kept, so the shell stays first.
     */
    public String extractPolygon(Polygon aPolygon){
        if (aPolygon==null) return null;

        String sGeometry = null;
        ArrayList<String> aPartesWKT = new ArrayList<String>();

        for (Geometry aGeometry : aPolygon.getComponents() ) {
            aPartesWKT.add("("+ extractLineString((LineString) aGeometry)+")");
        }

        if (!aPartesWKT.isEmpty()) {
            sGeometry = aPartesWKT.toString();
            if (sGeometry != null && !sGeometry.isEmpty()) {
                sGeometry = sGeometry.substring(1, sGeometry.length()-1).replaceAll(", ",",");
            }
        }

        return sGeometry;
    }

    /**
    * Method: Format.WKT#write
    * Transforma un objeto Geometry a cadena WKT.
    * Los ArrayList se escriben como GEOMETRYCOLLECTION.
    *
    * Parameters:
    * feature - {Feature | Geometry | ArrayList(Feature) | ArrayList(Geometry)}
    *
    * Returns:
    * string - {String || null}
    */
    @Override
    public String write(Object features){
        // Accepts a Feature, a Geometry, or an ArrayList of either. Lists are written as one
        // GEOMETRYCOLLECTION, and single items are written as bare WKT.
        if( features==null )
            return null;

        // Comprobar recepcion
        ArrayList<Geometry> aFeatures;
        Boolean pFeatureCollection = false;

        if( features instanceof Feature ){
            aFeatures = new ArrayList<Geometry>();
            // The Feature supplies its geometry in the external projection through getGeometry.
            aFeatures.add( ((Feature)features).getGeometry(this._externalProjection) );
        } else if ( features instanceof ArrayList ) {
            pFeatureCollection = true;
            // The type of the first element alone decides how the whole list is treated. Later
            // elements are cast to that same type in the loops.
            Object primerElemArray = ((ArrayList)features).get(0);
            if( primerElemArray instanceof Feature ){
                aFeatures = new ArrayList<Geometry>();
                Geometry FeatureProj;
                for ( Feature elem : (ArrayList<Feature>)features ) {
                    if( elem != null ){
                        FeatureProj = elem.getGeometry(this._externalProjection);
                        // Null features and features without a geometry in the external projection
                        // are dropped from the output.
                        if ( FeatureProj != null ) aFeatures.add( FeatureProj );
                    }
                }
            }else if( primerElemArray instanceof Geometry ){
                Geometry FeatureProj=null;
                GeometryTypes typeFeatureProj;
                aFeatures = new ArrayList<Geometry>();
                for ( Geometry elem : (ArrayList<Geometry>)features ) {
                    if( elem != null ){
                        // Reproyectar si hay proyeccion definida y es distinta a la del feature!!
                        if( this._externalProjection != null && !this._externalProjection.equals(elem.getProjection()) ){
                            // Uses getType() for the switch, so the string must equal a
                            // GeometryTypes name. An unknown value throws
                            // IllegalArgumentException, which nothing in this method catches.
                            typeFeatureProj = GeometryTypes.valueOf(elem.getType());
                            switch(typeFeatureProj) {
                                case Point:
                                    FeatureProj = ((Point) elem).clone();
                                    ((Point) FeatureProj).changeProjection(this._externalProjection);
                                    break;

                                case MultiPoint:
                                    FeatureProj = ((MultiPoint) elem).clone();
                                    ((MultiPoint) FeatureProj).changeProjection(this._externalProjection);
                                    break;

                                case LineString:
                                    FeatureProj = ((LineString) elem).clone();
                                    ((LineString) FeatureProj).changeProjection(this._externalProjection);
                                    break;

                                case MultiLineString:
                                    FeatureProj = ((MultiLineString) elem).clone();
                                    ((MultiLineString) FeatureProj).changeProjection(this._externalProjection);
                                    break;

                                case Polygon:
                                    FeatureProj = ((Polygon) elem).clone();
                                    ((Polygon) FeatureProj).changeProjection(this._externalProjection);
                                    break;

                                case MultiPolygon:
                                    FeatureProj = ((MultiPolygon) elem).clone();
                                    ((MultiPolygon) FeatureProj).changeProjection(this._externalProjection);
                                    break;

                                case Collection:
                                    FeatureProj = ((Collection) elem).clone();
                                    ((Collection) FeatureProj).changeProjection(this._externalProjection);
                                    break;

                            }
                        } else {
                            FeatureProj = elem;
                        }
                        aFeatures.add( FeatureProj );
                    }
                }
            } else {
                aFeatures = null;
            }
        } else if ( (features instanceof Geometry) ) {
            try{
                // Uses the class's simple name rather than getType(). An instance of a class
                // outside the seven names, such as LinearRing, lands in the catch and yields null.
                GeometryTypes g_tipo = GeometryTypes.valueOf(features.getClass().getSimpleName());
                switch(g_tipo) {
                    case Point:
                    case MultiPoint:
                    case LineString:
                    case MultiLineString:
                    case Polygon:
                    case MultiPolygon:
                    case Collection:
                        aFeatures = new ArrayList<Geometry>();
                        aFeatures.add( (Geometry) features );
                        break;
                    default:
                        aFeatures = null;
                        break;
                }
            } catch(IllegalArgumentException e) {
                aFeatures = null;
            }
        } else {
            aFeatures = null;
        }

        // A null list here means an unsupported input shape, which is logged below.
        if( aFeatures!=null ){
            // Extraer el WKT de cada geometria
            ArrayList<String> aFeaturesString = new ArrayList<String>();
            String strFeature;
            for ( Geometry aFeature : aFeatures) {
                // extractGeometry applies its own projection check, so single Feature or Geometry
                // inputs still get reprojected at this stage. Geometries that fail are logged and
                // omitted.
                strFeature = extractGeometry(aFeature);
                if (strFeature!=null)
                    aFeaturesString.add(strFeature);
                else
                    Log.e("[WKT]","Write: error extrayendo geometria");
            }
            // Two points in a list give "GEOMETRYCOLLECTION(POINT(...),POINT(...))". If every
            // extraction failed, a list gives "GEOMETRYCOLLECTION()" and a single item gives the
            // empty string rather than null.
            strFeature = pFeatureCollection==true ? "GEOMETRYCOLLECTION" + "("+ String.join(",", aFeaturesString) +")" : String.join(",", aFeaturesString);
            return strFeature;
        }
        Log.e("[WKT]","Write: parametro no soportado: Feature | Geometry | ArrayList<Feature> | ArrayList<Geometry>");
        return null;
    }
}
