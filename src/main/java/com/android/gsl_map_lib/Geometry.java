package com.android.gsl_map_lib;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.android.gsl_map_lib.geometry.Collection;
import com.android.gsl_map_lib.geometry.Point;
import com.android.gsl_map_lib.geometry.Rectangle;
import com.android.gsl_map_lib.graphicobject.Marker;

import java.util.ArrayList;

/**
 * Clase padre de las geometrias
 */
public class Geometry {

	// --------------------------------------------------------------------------------------------------------------------------------------------
	// --- PUBLIC CONSTANTS ---------------------------------------------------------------------------------------------------------------------
	public enum GeometrySegmentStyle {
		BEGIN, END, BEGIN_END_ONLY, NONE, ALL, JOINTS_ONLY
	}

	// --------------------------------------------------------------------------------------------------------------------------------------------
	// --- REQUIRED ATTRIBUTES ------------------------------------------------------------------------------------------------------------------
	/** Identificador de la geometria */
	protected Integer _id = null;
	/** Coleccion padre */
	protected Collection _parent = null;
	/** Proyeccion por defecto */
	protected String _projection = "EPSG:4326";
	/** Limites de la geometria */
	protected Extent _bounds = null;
	/** Se puede redimensionar? */
	protected boolean resizable = false;

	// --------------------------------------------------------------------------------------------------------------------------------------------
	// --- OPTIONAL ATTRIBUTES ------------------------------------------------------------------------------------------------------------------
	/** Dibujar los segmentos? */
	protected boolean _drawSegments = true;
	/** Estado de calculo */
	protected boolean _computing = false;
	/** Estilo del dibujo de los segmentos */
	protected GeometrySegmentStyle _drawSegmentStyle = GeometrySegmentStyle.NONE;
	/** Diagonal maxima */
	protected int[] _maxDiagonal = null;
	/** Diagonal minima */
	protected int[] _minDiagonal = null;
	/** Indica si el elemento es una linea */
	protected boolean _lineType = false;

	// --------------------------------------------------------------------------------------------------------------------------------------------
	// --- CONSTRUCTORS -------------------------------------------------------------------------------------------------------------------------
	public Geometry() {
		// Define un nuevo id
		_id = (int) (Math.random() * (10000000 - 0) + 0);
		// Inicializa el elemento
		init();
	}
	/**
	 * Ids come from Math.random in [0, 10000000) and are not guaranteed unique across geometries.
	 */
	public Geometry(String projection) {
		// Define un nuevo id
		_id = (int) (Math.random() * (10000000 - 0) + 0);
		// Proyeccion
		_projection = projection;
		// Inicializa el elemento
		init();
	}
	/** Inicializa el elemento */
	protected void init() {}

	// --------------------------------------------------------------------------------------------------------------------------------------------
	// --- PUBLIC FUNCTIONS ---------------------------------------------------------------------------------------------------------------------
	/**	Destruye la geometria */
	public void destroy() {
		// After destroy, getId unboxes a null _id and throws NullPointerException.
		_id = null;
		_bounds = null;
	}

	/** Amplia los limites de la geometria con el extent indicado */
	protected void _extendBounds(Extent ext) {
		// The first extent is copied through setBounds, so later widening does not change the
		// caller's extent.
		if(_bounds==null) {
			setBounds(ext);
		} else {
			// Iguala la proyeccion del extent a la de los limites
			if(ext.getProjection().compareTo(_bounds.getProjection())!=0) {
				ext.changeProjection(_bounds.getProjection());
			}
			// Each side only grows; an extent already inside the bounds changes nothing.
			if(ext.getMinX()<_bounds.getMinX()) { _bounds.setMinX(ext.getMinX()); }
			if(ext.getMinY()<_bounds.getMinY()) { _bounds.setMinY(ext.getMinY()); }
			if(ext.getMaxX()>_bounds.getMaxX()) { _bounds.setMaxX(ext.getMaxX()); }
			if(ext.getMaxY()>_bounds.getMaxY()) { _bounds.setMaxY(ext.getMaxY()); }
		}
	}

	// --------------------------------------------------------------------------------------------------------------------------------------------
	// --- PUBLIC FUNCTIONS GETTERS & SETTERS ---------------------------------------------------------------------------------------------------
	/** Devuelve el identificador de la geometria */
	public int getId() { return _id; }

	/** Devuelve el padre de la geometria */
	public Geometry getParent() { return _parent; }

	/** Devuelve el area */
	public double getArea() { return 0; }

	/**	Devuelve los limites, calculandolos si no existen */
	public Extent getBounds() { if(_bounds==null) { calculateBounds(); } return _bounds; }
	/**	Define los limites con una copia del extent indicado */
	public void setBounds(Extent ext) { if(ext!=null) { _bounds = ext.clone(); } }

	public boolean getDrawSegments() { return _drawSegments; }
	public GeometrySegmentStyle getDrawSegmentsStyle() { return _drawSegmentStyle; }
	/**
	 * Passing a null Boolean throws on unboxing.
	 */
	public void setDrawSegments(Boolean dsegs) { _drawSegments = dsegs; }
	/**
	 * Every enum value is accepted; only null reaches the else branch and falls back to NONE.
	 */
	public void setDrawSegmentsStyle(GeometrySegmentStyle dsegsStyle) {
		// Valida los datos
		if(dsegsStyle==GeometrySegmentStyle.ALL || dsegsStyle==GeometrySegmentStyle.NONE || dsegsStyle==GeometrySegmentStyle.JOINTS_ONLY ||
			dsegsStyle==GeometrySegmentStyle.BEGIN_END_ONLY || dsegsStyle==GeometrySegmentStyle.BEGIN || dsegsStyle==GeometrySegmentStyle.END ) {
			// Define el estilo
			_drawSegmentStyle = dsegsStyle;
		} else {
			// Por defecto
			_drawSegmentStyle = GeometrySegmentStyle.NONE;
		}
	}

	/** Devuelve la longitud */
	public double getLength() { return 0;	}

	/** Indica si el elemento representa una linea */
	public boolean isLineType() { return _lineType; }

	/** Indica si el elemento puede redimensionarse */
	public boolean isResizable() { return resizable; }

	/** Devuelve el centroide del elemento */
	public Point getCentroid() {
		// Valida la existencia de punto previo
		if(getBounds()!=null) {
			// Obtiene el centroide del rectangulo
			Coordinates cent = getBounds().getCenter();
			// Devuelve el punto
			return new Point(cent.getX(), cent.getY(), cent.getProjection());
		} else {
			return null;
		}
	}

	/** Devuelve el centroide del elemento en coordenadas planas */
	public double[] getCentroidArray() {
		// Valida la existencia de punto previo
		if(getBounds()!=null) {
			// Obtiene el centroide del rectangulo como coordenadas planas
			double[] cent = getBounds().getCenterArray();
			// Devuelve el punto
			return cent;
		} else {
			return null;
		}
	}

	/** Devuelve el punto medio del elemento */
	public Point getMiddlePoint() {
		return null;
	}

	/** Devuelve el punto medio del elemento en coordenadas planas */
	public double[] getMiddlePointArray() {
		return null;
	}

	public void setResizable(boolean resize) { resizable = resize; }
	
	/** Devuelve la proyeccion del elemento */
	public String getProjection() { return _projection; }

	/** Devuelve el tipo de geometria */
	public String getType() { return this.getClass().getSimpleName(); }

	/** Devuelve la diagonal maxima */
	public ArrayList<Point> getMaxDiagonal() {
		return null;
	}

	/** Devuelve la diagonal minima */
	public ArrayList<Point> getMinDiagonal() {
		return null;
	}

	// --------------------------------------------------------------------------------------------------------------------------------------------
	// --- PUBLIC FUNCTIONS MISSCLEANOUS --------------------------------------------------------------------------------------------------------
	/** Crea una copia del elemento */
	public Geometry clone() {
		// The copy gets a new random id and only the projection; bounds, style flags and parent
		// are not copied.
		return new Geometry(new String(_projection));
	}

	/** Devuelve los vertices del elemento */
	public ArrayList<Point> getVertices(Boolean nodes) {
		return new ArrayList<Point>();
	}
	
	/** Borra el objeto de calculo de limites */
	public void clearBounds() {
		_bounds = null;
	}

	/** Cambia la proyeccion del elemento */
	public void changeProjection(String projection) {
		// Guarda la informacion
		_projection = projection;
		// Borra los limites previamente calculados
		if(_bounds!=null) { _bounds = null; }
	}

	/** Indica si el elemento intersecta con las coordenadas indicadas */
	public boolean intersects(double x, double y, String projection) {
		return intersects(x, y, projection, 0);
	}

	/** Indica si el elemento intersecta con las coordenadas indicadas dada una tolerancia (distancia seguir) */
	public boolean intersects(double x, double y, String projection, double distance) {
		return false;
	}
	
	/** Indica si el elemento contiene con las coordenadas indicadas */
	public boolean contains(double x, double y) {
		return contains(x, y, this.getProjection());
	}

	/** Indica si el elemento contiene con las coordenadas indicadas */
	public boolean contains(double x, double y, String projection) {
		return contains(x, y, projection, 0); 
	}

	/** Indica si el elemento contiene con las coordenadas indicadas en un rango */
	public boolean contains(double x, double y, String projection, double distance) {
		return false;
	}

	/** Indica si el elemento intersecta con la geometria indicada */
	public boolean intersects(Geometry geom) {
		return intersects(geom, 0);
	}

	/** Indica si el elemento intersecta con la geometria indicada dada una tolerancia (distancia seguir) */
	public boolean intersects(Geometry geom, double distance) {
		return false;
	}

	/** Indica si el elemento contiene a la geometria indicada */
	public boolean contains(Geometry geom) {
		return false;
	}

	/** Indica si el elemento contiene a la geometria indicada en un rango dado */
	public boolean contains(Geometry geom, double distance) {
		return false;
	}

	/** Indica si el elemento intersecta con el extent indicado */
	public boolean intersects(Extent ext) {
		return intersects(ext, 0);
	}

	/** Indica si el elemento intersecta con el extent indicado dada una tolerancia (distancia seguir) */
	public boolean intersects(Extent ext, double distance) {
		// Crea un rectangulo segun el extent
		Rectangle rect = new Rectangle(ext.getMinX(), ext.getMinY(), ext.getMaxX()-ext.getMinX(), ext.getMaxY()-ext.getMinY(), ext.getProjection());
		// Comprueba el intercepto
		return intersects(rect, distance);
	}

	/** Indica si el elemento contiene al extent indicado */
	public boolean contains(Extent ext) {
		// Crea un rectangulo segun el extent
		Rectangle rect = new Rectangle(ext.getMinX(), ext.getMinY(), ext.getMaxX()-ext.getMinX(), ext.getMaxY()-ext.getMinY(), ext.getProjection());
		// Comprueba si lo contiene
		return contains(rect);
	}

	/**
	 * Cuantifica la distancia entre puntos, esta debe de ser reemplazado por las geometrias hijas
	 * @param x Coordenadas x
	 * @param y Coordenadas y
	 * @param proj Sistema de coordenadas
	 * @return La distancia
	 **/
	public Double distanceTo(double x, double y, String proj) {
		return null;
	}
	
	/**
	 * Cuantifica la distancia entre elementos geometrya, esta debe de ser reemplazado por las geometrias hijas
	 * @param geom Elemento geometrico a calcular
	 * @return La distancia
	 **/
	public Double distanceTo(Geometry geom) {
		return null;
	}

	/**
	 * Cuantifica la distancia entre un punto y un segmento de acuerdo a sus projecciones
	 * en caso de que la projeccion del punto sea diferente a los segmentos, se cambia automaticamente
	 */
	public double distanceToSegment(double x, double y, String projection, double x0, double y0, String projection0, double x1, double y1, String projection1) {
		//-------------------------------------
		// Valida la projeccion pto X Segmento
		if(projection.compareTo(projection0)!=0) {
			// Segment endpoints are converted into the point's projection so that all terms of the
			// formula share one coordinate system; the point itself is never converted.
			double[] nPoint = Coordinates.changeProjection(x0, y0, projection0, projection);
			x0 = nPoint[0];	y0 = nPoint[1];
		}
		if(projection.compareTo(projection1)!=0) {
			double[] nPoint = Coordinates.changeProjection(x1, y1, projection1, projection);
			x1 = nPoint[0];	y1 = nPoint[1];
		}
		// Projects the point onto the segment's line: param is the fraction along x0->x1 where the
		// foot lands, e.g. point (1,1) on segment (0,0)-(2,0) gives dot 2, len_sq 4, param 0.5,
		// foot (1,0), distance 1.
		double
		    A = x - x0, 
		    B = y - y0, 
		    C = x1 - x0, 
		    D = y1 - y0,
		    dot = A * C + B * D,
		    len_sq = C * C + D * D,
		    param = -1;
		// A zero-length segment leaves param at -1, so the distance falls back to the
		// point-to-endpoint distance from (x0, y0) instead of dividing by zero.
		if (len_sq != 0) { //in case of 0 length line
			param = dot / len_sq;
		}
		double xx, yy;
		// Clamping param to [0,1] makes this the distance to the closed segment rather than the
		// infinite line; beyond either end the nearest endpoint is used.
		if (param < 0) {
			xx = x0;
			yy = y0;
		}
		else if (param > 1) {
			xx = x1;
			yy = y1;
		}
		else {
			xx = x0 + param * C;
			yy = y0 + param * D;
		}
		double
		    dx = x - xx,
		    dy = y - yy;
		return Math.sqrt(dx * dx + dy * dy);
	}

	/**
	 * Cuantifica la distancia entre un punto y un segmento (lista con sus dos extremos)
	 */
	public double distanceToSegment(double x, double y, String projection, ArrayList<Point> segm) {
		Point p0 = segm.get(0);
		Point p1 = segm.get(1);
		return distanceToSegment(x, y, projection, p0.getX(), p0.getY(), p0.getProjection(), p1.getX(), p1.getY(), p1.getProjection());
	}

	/**
	 * Cuantifica la distancia entre un punto y un segmento
	 * en caso de que la projeccion del punto sea diferente a los segmentos, se cambia automaticamente
	 */
	public double distanceToSegment(Point pto, ArrayList<Point> segm) {
		// Obtiene las coordenadas basicas
		double x = pto.getX(), y = pto.getY();
		// Define las projeciones
		String projection = pto.getProjection(), 
		       projection0 = segm.get(0).getProjection(),
		       projection1 = segm.get(1).getProjection();
		// Coordinates are read from the list first and only replaced by reprojected clone values
		// when projections differ, so the caller's Point objects are never changed.
		double x0 = segm.get(0).getX(), y0 = segm.get(0).getY(), x1 = segm.get(1).getX(), y1 = segm.get(1).getY();
		//-------------------------------------
		// Valida la projeccion pto X Segmento
		if(projection.compareTo(projection0)!=0) {
			// The endpoint is cloned before changeProjection so the segment passed in keeps its
			// own projection.
			Point newVer = segm.get(0).clone();
			newVer.changeProjection(projection);
			x0 = newVer.getX();
			y0 = newVer.getY();
		}
		if(projection.compareTo(projection1)!=0) {
			Point newVer = segm.get(1).clone();
			newVer.changeProjection(projection);
			x1 = newVer.getX();
			y1 = newVer.getY();
		}
		// Same clamped projection as the string-based overload; len_sq of zero keeps param at -1
		// and returns the distance to the first endpoint.
		double A = x - x0, B = y - y0, C = x1 - x0, D = y1 - y0, dot, len_sq = C * C + D * D, param = -1;
		// Calcula el intercepto de segmentos
		dot = A*C+B*D;
		if (len_sq != 0) { //in case of 0 length line
			param = dot / (C*C+D*D);
		}
		double xx, yy;
		if (param < 0) {
			xx = x0;
			yy = y0;
		}
		else if (param > 1) {
			xx = x1;
			yy = y1;
		}
		else {
			xx = x0 + param * C;
			yy = y0 + param * D;
		}
		double
		    dx = x - xx,
		    dy = y - yy;
		return Math.sqrt(dx * dx + dy * dy);
	}

	/**
	 * Determina la projeccion del punto respecto a la geometria
	 */
	public Point pointGeometryProjection(Point pto) {
		return null;
	}

	/**
	 * Determina la projeccion del punto respecto a la geometria
	 */
	public double[] pointGeometryProjectionArray(double x, double y, String projection) {
		return null;
	}

	/**
	 * Determina la projeccion del punto respecto al segmento, (p=AB*t+A)
	 */
	public Point pointSegmentProjection(ArrayList<Point> segm, Point pto) {
		if(segm!=null && pto!=null) {
			// t is computed before the zero-length check, so for a degenerate segment it is NaN
			// (0/0) but never used; only the first and last list entries define the segment, any
			// points between are ignored.
			double x1 = segm.get(0).getX(), y1 = segm.get(0).getY(), x2 = segm.get(segm.size()-1).getX(), y2 = segm.get(segm.size()-1).getY(), 
				AB_x = x2 - x1, AB_y = y2 - y1, AP_x = pto.getX() - x1, AP_y = pto.getY() - y1, t = ((AP_x * AB_x) + (AP_y * AB_y)) / ((AB_x * AB_x) + (AB_y * AB_y));
			// A zero-length segment has no direction, so its single point is the projection; this
			// point is built without a projection argument, unlike the normal result.
			if(AB_x == 0 && AB_y == 0) {
				// Segmento de longitud cero
				return new Point(x1, y1);
			}
			// t is not clamped, so the result may lie on the line beyond either end of the
			// segment, e.g. t=1.5 lands half a segment past the last point.
			double xp = x1 + (AB_x * t), yp = y1 + (AB_y * t);
			// Devuelve la projeccion del punto
			return new Point(xp, yp, pto.getProjection());
		} else {
			return null;
		}
	}

	/**
	 * Determina la projeccion del punto respecto al segmento, (p=AB*t+A)
	 */
	public double[] pointSegmentProjectionArray(ArrayList<Point> segm, double x, double y, String projection) {
		// Errores en el calculo de parametros
		if(segm==null) { return null; }
		// Obtiene las coordenadas basicas
		String projection1 = segm.get(0).getProjection();
		//-------------------------------------
		// Valida la projeccion pto X Segmento
		if(projection!=null && projection1!=null) {
			// Actualiza las coordenadas actuales del punto
			if(!projection.equals(projection1)) {
				// Unlike distanceToSegment, here the point is converted into the segment's
				// projection, and the returned coordinates are in that projection, not the one
				// passed in.
				double[] nPoint = Coordinates.changeProjection(x, y, projection, projection1);
				x = nPoint[0];	y = nPoint[1];
			}
		}
		// Continua el proceso numerico
		double x1 = segm.get(0).getX(), y1 = segm.get(0).getY(), x2 = segm.get(segm.size()-1).getX(), y2 = segm.get(segm.size()-1).getY(), 
			AB_x = x2 - x1, AB_y = y2 - y1, AP_x = x - x1, AP_y = y - y1, t = ((AP_x * AB_x) + (AP_y * AB_y)) / ((AB_x * AB_x) + (AB_y * AB_y));
		// The -1 values are always overwritten by one of the two branches below.
		double xp = -1, yp = -1;
		// Degenerate segment: returns the first point instead of the NaN coordinates the division
		// above would give.
		if(AB_x == 0 && AB_y == 0) {
			xp = x1; yp = y1;
		}
		else {
			xp = x1 + (AB_x * t);
			yp = y1 + (AB_y * t);
		}
		// Devuelve la projeccion del punto
		double[] ptoProjectado = { xp, yp };
		return ptoProjectado;
	}

	/** Determina si el segmento1 intersecta con el segmento2 dada una tolerancia (distante) */
	public boolean segmentsIntersect(ArrayList<Point> segment1, ArrayList<Point> segment2, double d) {
        // Define las variables
		double numA = ((segment2.get(1).getX()-segment2.get(0).getX())*(segment1.get(0).getY()-segment2.get(0).getY())
				- (segment2.get(1).getY()-segment2.get(0).getY())*(segment1.get(0).getX()-segment2.get(0).getX()));
		// numA and numB are the parametric cross products for the two lines; dividing by den gives
		// uA along segment1 and uB along segment2, each in [0,1] when the crossing lies on both
		// segments.
		double numB = ((segment1.get(1).getX()-segment1.get(0).getX())*(segment1.get(0).getY()-segment2.get(0).getY())
				- (segment1.get(1).getY()-segment1.get(0).getY())*(segment1.get(0).getX()-segment2.get(0).getX()));
		// den is zero when the segments are parallel; only the first two points of each list are
		// read.
		double den = ((segment2.get(1).getY()-segment2.get(0).getY())*(segment1.get(1).getX()-segment1.get(0).getX())
				- (segment2.get(1).getX()-segment2.get(0).getX())*(segment1.get(1).getY()-segment1.get(0).getY()));
        // Define la variable de retorno
        boolean result = false;
        // Valida si se intersectan
        if (den == 0.0d) {
        	// Segmentos paralelos: se consideran intersectados solo si son colineales y sus tramos se solapan
        	result = (numA == 0.0d && numB == 0.0d)
        		&& Math.max(segment1.get(0).getX(), segment1.get(1).getX()) >= Math.min(segment2.get(0).getX(), segment2.get(1).getX())
        		&& Math.max(segment2.get(0).getX(), segment2.get(1).getX()) >= Math.min(segment1.get(0).getX(), segment1.get(1).getX())
        		&& Math.max(segment1.get(0).getY(), segment1.get(1).getY()) >= Math.min(segment2.get(0).getY(), segment2.get(1).getY())
        		&& Math.max(segment2.get(0).getY(), segment2.get(1).getY()) >= Math.min(segment1.get(0).getY(), segment1.get(1).getY());
        } else {
        	// Endpoints count as intersecting because the bounds are inclusive, so segments
        	// meeting at a shared vertex return true.
        	double uA = numA / den, uB = numB / den;
        	if ((uA >= 0.0d) && (uA <= 1.0d) && (uB >= 0.0d) && (uB <= 1.0d)) {
        		result = true;
        	}
        }
        // Comprueba la tolerancia
        if(d>0 && !result) {
        	ArrayList<ArrayList<Point>> segms = new ArrayList<ArrayList<Point>>();
        	segms.add(segment1);	segms.add(segment2);
        	// Recorre los segmentos
        	for(int i=0, t=segms.size();i<t;i++) {
        		ArrayList<Point> seg1 = segms.get(i);
        		// (i+1)%2 picks the other segment, so both directions are checked: ends of
        		// segment1 against segment2, then ends of segment2 against segment1.
        		ArrayList<Point> seg2 = segms.get((i+1)%2);
        		for (int j = 0; j < 2; j++) {
    				double pd = distanceToSegment(seg1.get(j).getX(),seg1.get(j).getY(),seg1.get(j).getProjection(), seg2);
    				// Strict less-than: an endpoint exactly d away is not a hit.
    				if(pd<d) {
    					result = true;
    					break;
    				}
				}
    			if(result) { break; }
        	}
        	segms.clear();
        }
        // Devuelve los resultados
        return result;
    }

	/** Determina si el segmento1 intersecta con el segmento2 dada una tolerancia (distante) */
	public Point segmentsIntersectPoint(ArrayList<Point> segment1, ArrayList<Point> segment2, double d) {
		// The result takes the projection of segment1's first point; no reprojection is done on
		// the coordinates.
		double[] iPto = segmentsIntersectPointArray(segment1, segment2, d);
		if(iPto!=null) {
			return new Point(iPto[0], iPto[1], segment1.get(0).getProjection());
		} else {
			return null;
		}
	}

	/** Determina si el segmento1 intersecta con el segmento2 dada una tolerancia (distante) */
	public double[] segmentsIntersectPointArray(ArrayList<Point> segment1, ArrayList<Point> segment2, double d) {
        // Define las variables
		double numA = ((segment2.get(1).getX()-segment2.get(0).getX())*(segment1.get(0).getY()-segment2.get(0).getY())
				- (segment2.get(1).getY()-segment2.get(0).getY())*(segment1.get(0).getX()-segment2.get(0).getX()));
		double numB = ((segment1.get(1).getX()-segment1.get(0).getX())*(segment1.get(0).getY()-segment2.get(0).getY())
				- (segment1.get(1).getY()-segment1.get(0).getY())*(segment1.get(0).getX()-segment2.get(0).getX()));
		double den = ((segment2.get(1).getY()-segment2.get(0).getY())*(segment1.get(1).getX()-segment1.get(0).getX())
				- (segment2.get(1).getX()-segment2.get(0).getX())*(segment1.get(1).getY()-segment1.get(0).getY()));
        // Define la variable de retorno
        Double pX = null, pY = null;
        // Valida si se intersectan
        if (den != 0.0d) {
        	double uA = numA / den, uB = numB / den;
        	if ((uA >= 0.0d) && (uA <= 1.0d) && (uB >= 0.0d) && (uB <= 1.0d)) {
        		// The point is computed along segment1 using uA; using segment2 with uB would give
        		// the same point up to rounding.
        		pX = (segment1.get(0).getX() + (uA * (segment1.get(1).getX()-segment1.get(0).getX())));
        		pY = segment1.get(0).getY() + (uA * (segment1.get(1).getY()-segment1.get(0).getY()));
        	}
        }
        // Comprueba la tolerancia
        if(d>0) {
        	ArrayList<ArrayList<Point>> segms = new ArrayList<ArrayList<Point>>();
        	segms.add(segment1);	segms.add(segment2);
        	// With an exact crossing, the point is snapped to the first vertex, segment1 before
        	// segment2, lying closer than d, so near-vertex crossings return the vertex itself.
        	if(pX!=null) {
        		// Ajusta el intercepto a un vertice cercano dentro de la tolerancia
        		boolean snapped = false;
        		for(int i=0;i<2;i++) {
        			ArrayList<Point> seg = segms.get(i);
        			for (int j = 0; j < 2; j++) {
        				double vx = seg.get(j).getX();
        				double vy = seg.get(j).getY();
        				if(Math.sqrt(Math.pow(vx-pX, 2)+Math.pow(vy-pY, 2))<d) {
        					pX = vx;
        					pY = vy;
        					snapped = true;
        					break;
        				}
        			}
        			if(snapped) { break; }
        		}
        	} else {
        		// Recorre los segmentos
        		for(int i=0, t=segms.size();i<t;i++) {
        			ArrayList<Point> seg1 = segms.get(i);
        			ArrayList<Point> seg2 = segms.get((i+1)%2);
        			for (int j = 0; j < 2; j++) {
        				double pd = distanceToSegment(seg1.get(j).getX(), seg1.get(j).getY(), seg1.get(j).getProjection(), seg2);
        				if(pd<d) {
        					pX = seg1.get(j).getX();
        					pY = seg1.get(j).getY();
        					break;
        				}
        			}
        			if(pX!=null) { break; }
        		}
        	}
        	segms.clear();
        }
        // Define los valores a devolver
        if(pX!=null) {
        	double[] result = new double[2];
        	result[0] = pX; result[1] = pY;    
        	return result;
        } else {
            return null;
        }
    }

	public void setParent(Collection coll) {
		_parent = coll;
	}
    
	/** Calcula la diagonal minima del elemento. */
	public void calculateMinDiagonal() { }

	/** Calcula la diagonal maxima del elemento. */
	public void calculateMaxDiagonal() { }

	/** Calcula los limites del elemento. */
	public void calculateBounds() { }

	/** Indica si la coordenadas del evento se encuentran dentro del elemento */
	public boolean atPoint(Coordinates coords, Double padX, Double padY) {
		// getBounds may trigger calculateBounds; when it stays null, or coords is null, the hit
		// test is false.
		if(getBounds()!=null && coords!=null) {
			// A null padding means no padding; positive padding enlarges the box on every side,
			// e.g. padX 5 widens it by 10 in total.
			if(padX==null) { padX = 0d; }
			if(padY==null) { padY = 0d; }
			// Both projections are passed as null, so coords are compared against the bounds as
			// given without any conversion.
			return Extent.contains(_bounds.getMinX()-padX, _bounds.getMinY()-padY, 
								   _bounds.getMaxX()+padX, _bounds.getMaxY()+padY, null, 
								   coords.getX(), coords.getY(), null);
		} else {
			return false;
		}
	}

	/** Redimensiona la geometria. */
	public Geometry resize(double size, Point destino, Double axisIndex) {
		return this;
	}

	/** Rota la geometria respecto al punto indicado. */
	public void rotate(double radians, Point v) { }

	/** Desplaza la geometria. */
	public void move(double x, double y) { }

	@Override
	public String toString() {
		return _id + ": " + getClass().getSimpleName();
	}

	// --------------------------------------------------------------------------------------------------------------------------------------------
	// --- PUBLIC METHODS AUXILIAR CANVAS RENDERS -----------------------------------------------------------------------------------------------
	/** Genera el contenido de la geometria para la vista de canvas */
	public void draw(Canvas canvas, Map mapref, Paint paint) {
		// Invoca el dibuja con el extent actual
		draw(canvas, mapref, mapref.getExtent(), paint);
	}
	/** Genera el contenido de la geometria para la vista de canvas */
	public void draw(Canvas canvas, Map mapref, Extent curext, Paint paint) {
	}

	/** Genera el contenido de la geometria para la vista de canvas */
	public void draw(Canvas canvas, Map mapref, Paint paint, int figId, int figIndex) {
		// Invoca el dibuja con el extent actual
		draw(canvas, mapref, mapref.getExtent(), paint, figId, figIndex);
	}
	/** Genera el contenido de la geometria para la vista de canvas */
	public void draw(Canvas canvas, Map mapref, Extent curext, Paint paint, int figId, int figIndex) {
		// Invoca el dibujo sin recortar
		draw(canvas, mapref, curext, paint, figId, figIndex, false);
	}

	/** Genera el contenido de la geometria para la vista de canvas */
	public void draw(Canvas canvas, Map mapref, Extent curext, Paint paint, int figId, int figIndex, boolean cropGeoms) {
	}

	/** Genera el contenido de la geometria para la vista de canvas */
	public void draw(Canvas canvas, Map mapref, Paint paint, Matrix tMatrix) {
		// Invoca el dibuja con el extent actual
		draw(canvas, mapref, mapref.getExtent(), paint, tMatrix);
	}
	/** Genera el contenido de la geometria para la vista de canvas */
	public void draw(Canvas canvas, Map mapref, Extent curext, Paint paint, Matrix tMatrix) {
		// Invoca el dibujo sin recortar
		draw(canvas, mapref, curext, paint, tMatrix, false);
	}
	/** Genera el contenido de la geometria para la vista de canvas */
	public void draw(Canvas canvas, Map mapref, Extent curext, Paint paint, Matrix tMatrix, boolean cropGeoms) {
	}

	/** Genera el contenido de la geometria para la vista de canvas */
	public void draw(Canvas canvas, Map mapref, Paint paint, Marker markStyle) {
		// Invoca el dibuja con el extent actual
		draw(canvas, mapref, mapref.getExtent(), paint, markStyle);
	}
	/** Genera el contenido de la geometria para la vista de canvas */
	public void draw(Canvas canvas, Map mapref, Extent curext, Paint paint, Marker markStyle) {
	}
	

	/** Genera el contenido de la geometria para la vista de canvas */
	public void draw(Canvas canvas, Map mapref, Paint paint, Marker markStyle, int figId, int figIndex) {
		// Invoca el dibuja con el extent actual
		draw(canvas, mapref, mapref.getExtent(), paint, markStyle, figId, figIndex);
	}
	/** Genera el contenido de la geometria para la vista de canvas */
	public void draw(Canvas canvas, Map mapref, Extent curext, Paint paint, Marker markStyle, int figId, int figIndex) {
		// Invoca el dibujo sin recortar
		draw(canvas, mapref, curext, paint, markStyle, figId, figIndex, false);
	}
	/** Genera el contenido de la geometria para la vista de canvas */
	public void draw(Canvas canvas, Map mapref, Extent curext, Paint paint, Marker markStyle, int figId, int figIndex, boolean cropGeoms) {
	}

	/** Genera el contenido de la geometria para la vista de canvas */
	public void draw(Canvas canvas, Map mapref, Paint paint, Marker markStyle, Matrix tMatrix) {
		// Invoca el dibuja con el extent actual
		draw(canvas, mapref, mapref.getExtent(), paint, markStyle, tMatrix);
	}
	/** Genera el contenido de la geometria para la vista de canvas */
	public void draw(Canvas canvas, Map mapref, Extent curext, Paint paint, Marker markStyle, Matrix tMatrix) {
		// Invoca el dibujo sin recortar
		draw(canvas, mapref, curext, paint, markStyle, tMatrix, false);
	}
	/** Genera el contenido de la geometria para la vista de canvas */
	public void draw(Canvas canvas, Map mapref, Extent curext, Paint paint, Marker markStyle, Matrix tMatrix, boolean cropGeoms) {
	}

}
