/*
 * Reads GML feature collections into Feature objects and writes Features back as a WFS
 * FeatureCollection, using the parsing, element-building and serializing calls of its XML
 * superclass. On reading, each featureMember element goes through parseFeature, which takes the
 * first geometry type found in a fixed order, parses it with parseGeometry, may reproject it, and
 * adds attributes, type metadata and an fid. On writing, each feature's geometry may be
 * reprojected to the external projection, mapped to a type name and turned into elements whose
 * text comes from buildCoordinatesNode. The named patterns in _regExes, filled by both
 * constructors, are shared by the parsing steps.
 */
package com.android.gsl_map_lib.format;

import com.android.gsl_map_lib.Feature;
import com.android.gsl_map_lib.Geometry;
import com.android.gsl_map_lib.NameValue;
import com.android.gsl_map_lib.NameValueList;
import com.android.gsl_map_lib.geometry.Collection;
import com.android.gsl_map_lib.geometry.Curve;
import com.android.gsl_map_lib.geometry.LineString;
import com.android.gsl_map_lib.geometry.LinearRing;
import com.android.gsl_map_lib.geometry.MultiPoint;
import com.android.gsl_map_lib.geometry.Point;
import com.android.gsl_map_lib.geometry.Rectangle;

import java.util.ArrayList;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class GML extends XML
{
    /**
     * Namespace of the elements written for each feature, its geometry container and each
     * attribute, all under _featurePrefix.
     */
    protected String _featureNS = "http://mapserver.gis.umn.edu/mapserver";
    protected String _featurePrefix = "feature";
    /**
     * Local name of the member elements that read searches for, and of the gml element that wraps
     * each written feature.
     */
    protected String _featureName = "featureMember";
    /**
     * Local name of the element written inside each featureMember; it carries the fid attribute.
     */
    protected String _layerName = "features";
    protected String _geometryName = "geometry";
    protected String _collectionName = "FeatureCollection";
    protected String _gmlns = "http://www.opengis.net/gml";
    protected boolean _extractAttributes = true;
    /**
     * Pattern objects keyed by name; getRegExp hands out their source text.
     */
    protected NameValueList _regExes = new NameValueList();
    /**
     * When true, coordinates are read x first; when false, the first two values are swapped.
     */
    protected boolean _xy = true;
    
    public GML()
    {
        super();
        _initRegExes();
    }
    
    public GML( NameValueList options )
    {
        super( options );
        // Both constructors fill _regExes, since every coordinate parse looks its patterns up
        // there.
        _initRegExes();
    }
    
    public Geometry parseGeometry( String type, Element element )
    {
        return parseGeometry(type, element, false);
    }
    
    /**
     * Dispatches on the lower-case type name. Only point, multipoint and linestring give a
     * geometry, and ring matters only for linestring, where it picks LinearRing over LineString.
     */
    public Geometry parseGeometry( String type, Element element, boolean ring )
    {
        double x;
        double y;
        double z = 0.0;
        
        Point p;
        String[] coords = null;
        Geometry geom = null;
        ArrayList<Node> nodes;
        
        ArrayList<Geometry> components;
        
        ArrayList<Node> childNodeList;
        
        if( type.compareTo("point") == 0 )
        {
            // A point tries gml:pos, then gml:coordinates, then gml:coord, and keeps the first one
            // present. gml:pos is trimmed and split on whitespace runs, e.g. " 10 20 " gives
            // ["10","20"].
            childNodeList = getElementsByTagNameNS( element, _gmlns, "pos" );
            
            if( childNodeList.size() > 0 )
            {
                coords = childNodeList.get(0).getFirstChild().getNodeValue().replaceAll(
                													getRegExp( "trimSpace" ),
                													""
                													).split( getRegExp( "splitSpace" ) );
            }
            
            if( coords == null )
            {
            	childNodeList = getElementsByTagNameNS( element, _gmlns, "coordinates" );
            	
                if( childNodeList.size() > 0 )
                {
                	// Here all whitespace is removed before splitting on commas, e.g. "10, 20"
                	// becomes "10,20" and then ["10","20"].
                	coords = childNodeList.get(0).getFirstChild().getNodeValue().replaceAll(
	                													getRegExp( "removeSpace" ),
	                													""
	                													).split( "," );
                }
            }

            if( coords == null )
            {
                childNodeList = getElementsByTagNameNS( element, _gmlns, "coord" );
                
                if( childNodeList.size() > 0 )
                {
                    ArrayList<Node> xNodeList = getElementsByTagNameNS(
                    		(Element) childNodeList.get(0), _gmlns, "X"
                    		);
                    
                    ArrayList<Node> yNodeList = getElementsByTagNameNS(
                    		(Element) childNodeList.get(0), _gmlns, "Y"
                    		);
                    
                    // Both an X and a Y child are needed; only the first of each is read, so this
                    // form never yields a z.
                    if( xNodeList.size() > 0 && yNodeList.size() > 0 )
                    {
                        coords = new String[] { xNodeList.get(0).getFirstChild().getNodeValue(),
                        		yNodeList.get(0).getFirstChild().getNodeValue() };
                    }
                }
            }
            
            // The element order is fixed by _xy; e.g. "10 20" gives x=10,y=20 when true and
            // x=20,y=10 when false. A third value is z.
            x = new Double( coords[_xy ? 0 : 1] );
            y = new Double( coords[_xy ? 1 : 0] );
            // A third value becomes z and stays at index 2 whatever _xy says, e.g. ["1","2","3"]
            // with _xy false gives x=2, y=1, z=3.
            p = ( coords.length > 2 )
            		? new Point( x, y, new Double(coords[2]), _externalProjection )
            		: new Point( x, y, _externalProjection );
            
            return (Geometry) p;
        }
        else if( type.compareTo("multipoint") == 0 )
        {
            // Each gml:Point element found under the multipoint is parsed as a point and null
            // results are skipped; with none found, an empty MultiPoint is still returned.
            nodes = getElementsByTagNameNS(element, _gmlns, "Point");
            components = new ArrayList<Geometry>();
            
            if( nodes.size() > 0 )
            {
                for( int i=0; i < nodes.size(); i++ )
                {
                    geom = parseGeometry("point", (Element) nodes.get(i));
                    
                    if( geom != null )
                    {
                        components.add( (Point) geom );
                    }
                }
            }
            
            return (Geometry) (new MultiPoint(components));
        }
        else if( type.compareTo("linestring") == 0 )
        {
            components = new ArrayList<Geometry>();
            childNodeList = getElementsByTagNameNS(element, _gmlns, "posList");
            
            if( childNodeList.size() > 0 )
            {
            	coords = getChildValue( (Element) childNodeList.get(0) ).
            			replaceAll( getRegExp("trimSpace"), "" ).
            			split( getRegExp("splitSpace") );
            	
            	String dimAttr = ((Element) childNodeList.get(0)).getAttribute("dimension");
            	// The dimension attribute gives the number of values per point, 2 when absent;
            	// e.g. "1 2 3 4 5 6" gives three 2D points, or the two points (1,2,3) and (4,5,6)
            	// with dimension 3.
            	int dim = (dimAttr.length() > 0) ? new Integer( dimAttr ) : 2;
            	
            	// Integer division drops a trailing partial tuple, e.g. seven values with
            	// dimension 2 give three points.
            	for( int i=0; i < (coords.length / dim); i++ )
            	{
            		int j = i * dim;
            		x = new Double( coords[j] );
            		y = new Double( coords[j + 1] );
            		if( dim == 2 )
            		{
            			// With _xy false the point is built as (y, x), so the first value read
            			// becomes the point's y.
            			components.add( _xy ? new Point(x, y, _externalProjection) : new Point(y, x, _externalProjection) );
            		}
            		else
            		{
            			z = new Double( coords[j + 2] );
            			components.add( _xy ? new Point(x, y, z, _externalProjection) : new Point(y, x, z, _externalProjection) );
            		}
            	}
            }
            
            // The gml:coordinates fallback is tried when no posList was found.
            if( coords == null )
            {
                childNodeList = getElementsByTagNameNS(element, _gmlns, "coordinates");
                
                if( childNodeList.size() > 0 )
                {
                	// trimComma collapses spaces around commas so that whitespace only separates
                	// tuples, e.g. "1, 2  3 ,4" becomes ["1,2","3,4"], and each tuple is then
                	// split on its comma.
                	coords = getChildValue( (Element) childNodeList.get(0) ).
                			replaceAll( getRegExp("trimSpace"), "" ).
                			replaceAll( getRegExp("trimComma"), "," ).
                			split( getRegExp("splitSpace") );
                	
                	for( int i=0; i < coords.length; i++ )
                	{
                		String[] xy = coords[i].split(",");
                		
                		x = new Double( xy[_xy ? 0 : 1] );
                		y = new Double( xy[_xy ? 1 : 0] );
                		components.add( ( xy.length > 2 )
                				? new Point( x, y, new Double( xy[2] ), _externalProjection )
                				: new Point( x, y, _externalProjection ) );
                	}
                }
            }
            
            // No points from either source gives null; otherwise ring picks LinearRing over
            // LineString.
            return (components.size() > 0) 
            		? (ring) 
            				? (Geometry) (new LinearRing( components ))
            				: (Geometry) (new LineString( components ))
            				: null;
            
        }
        else if(
        		type.compareTo("multilinestring") == 0 ||
        		type.compareTo("polygon") == 0 ||
        		type.compareTo("multipolygon") == 0 ||
        		type.compareTo("envelope") == 0
        		)
        {
        	// These geometry types are not parsed
        	return null;
        }
        else
        {
            return null;
        }
    }
    
    @Override
    public ArrayList<Feature> read( String input )
    {
    	// super.read parses the text, and its result is used as a DOM Document.
    	Document doc = (Document) super.read(input);
        ArrayList<Feature> features = new ArrayList<Feature>();
        Element root = doc.getDocumentElement();
        ArrayList<Node> children = getElementsByTagNameNS( root, _gmlns, _featureName );
        
        for( int i=0; i < children.size(); i++ )
        {
            // Members are parsed in document order and null results are left out, so the list
            // follows the input order.
            Feature child = parseFeature((Element) children.get(i));
            
            if( child != null )
            {
                features.add( child );
            }
        }
        
        return features;
    }
    
    protected void _initRegExes()
    {
        // trimSpace strips leading and trailing whitespace, removeSpace matches any whitespace so
        // that replacing it with an empty string deletes it all, splitSpace matches whitespace
        // runs for splitting, and trimComma matches a comma with any whitespace around it.
        _regExes.addValue("trimSpace", Pattern.compile("^\\s*|\\s*$"));
        _regExes.addValue("removeSpace", Pattern.compile("\\s*"));
        _regExes.addValue("splitSpace", Pattern.compile("\\s+"));
        _regExes.addValue("trimComma", Pattern.compile("\\s*,\\s*"));
    }
    
    /**
     * Collections write one x,y pair per component, separated by spaces, and a point its own pair;
     * any other geometry writes its bounding box as two corners, e.g. "0.0,0.0 5.0,3.0".
     */
    public Element buildCoordinatesNode( Geometry geometry )
    {
        Element nodeVal = createElementNS( _gmlns, "gml:coordinates" );
        // The decimal, cs and ts attributes declare the separators used in the text below: a dot
        // in numbers, a comma between x and y, and a space between tuples.
        nodeVal.setAttribute("decimal", ".");
        nodeVal.setAttribute("cs", ",");
        nodeVal.setAttribute("ts", " ");
        
        ArrayList points = new ArrayList();
        String str = "";
        int numComponents = 0;
        
        if( geometry instanceof Collection )
        {
            ArrayList<Point> components;
            
            if( (((Collection) geometry).getNumComponents() ) > 0 )
            {
                components = new ArrayList<Point>();
                
                numComponents = ((Collection) geometry).getNumComponents();
                
                for( int i=0; i < numComponents; i++ )
                {
                    // Each component is cast to Point and only its x and y are written, so z never
                    // appears in the output.
                    components.add( (Point) ((Collection) geometry).getComponent( i ) );
                }
            }
            else
            {
                components = new ArrayList<Point>();
                components.add( (Point) geometry );
            }
            
            for( int i=0; i < components.size(); i++ )
            {
                points.add(
                		components.get(i).getX() + "," +
                		components.get(i).getY()
                		);
            }
        }
        else if( geometry instanceof Point && !(geometry instanceof Rectangle) )
        {
            points.add( ((Point) geometry).getX() + "," + ((Point) geometry).getY() );
        }
        else
        {
            points.add(
            		geometry.getBounds().getMinX() + "," +
            		geometry.getBounds().getMinY()
            		);
            
            points.add(
            		geometry.getBounds().getMaxX() + "," +
            		geometry.getBounds().getMaxY()
            		);
        }
        
        for( int i=0; i < points.size(); i++ )
        {
            // A space goes before each pair but the first, so two pairs give "x1,y1 x2,y2".
            if( i > 0 )
            {
                str += " ";
            }
            str += (String) points.get(i);
        }
        nodeVal.appendChild( createTextNode(str) );
        return nodeVal;
    }
    
    /**
     * Takes the lower-case name from buildGeometryNode. point, linestring, linearring and
     * rectangle get one element holding a gml:coordinates child, multipoint wraps each point in
     * gml:pointMember, and every other name gives null.
     */
    public Element buildGeometry( String type, Geometry geometry )
    {
        Element nodes = null;
        if( type.compareTo("point") == 0 )
        {
            nodes = createElementNS( _gmlns, "gml:Point" );
            geometry = (Geometry) ((Point) geometry);
        }
        else if( type.compareTo("multipoint") == 0 )
        {
            nodes = createElementNS( _gmlns, "gml:MultiPoint" );
            
            ArrayList<Geometry> points = ((MultiPoint) geometry).getComponents();
            Element pointMember = null;
            
            for( int i=0; i < points.size(); i++ )
            {
                pointMember = createElementNS( _gmlns, "gml:pointMember" );
                // Each member is built by recursing with "point", so it gets its own gml:Point and
                // coordinates.
                pointMember.appendChild( buildGeometry("point", points.get(i)) );
                nodes.appendChild( pointMember );
            }
            
            return nodes;
        }
        else if( type.compareTo("linestring") == 0 )
        {
            nodes = createElementNS( _gmlns, "gml:LineString" );
        }
        else if( type.compareTo("multilinestring") == 0 )
        {
            //MultiLineString
            return null;
        }
        else if( type.compareTo("linearring") == 0 )
        {
            nodes = createElementNS( _gmlns, "gml:LinearRing" );
        }
        else if( type.compareTo("polygon") == 0 )
        {
            //Polygon
            return null;
        }
        else if( type.compareTo("multipolygon") == 0 )
        {
            //MultiPolygon
            return null;
        }
        else if( type.compareTo("rectangle") == 0 )
        {
            nodes = createElementNS( _gmlns, "gml:Box" );
        }
        else
        {
            return null;
        }
        
        nodes.appendChild( buildCoordinatesNode(geometry) );
        return nodes;
    }
    
    public Element buildGeometryNode( Geometry geometry )
    {
        // Reprojection acts on the object that clone() returns rather than on the argument, and
        // happens only when an external projection is set.
        geometry = geometry.clone();
        
        if( _externalProjection != null )
        {
            geometry.changeProjection( _externalProjection );
        }
        
        String type = null;
        
        // Subclasses are checked before the classes they extend.
        if( geometry instanceof Rectangle )
        {
            type = "Rectangle";
        }
        else if( geometry instanceof Point )
        {
            type = "Point";
        }
        else if( geometry instanceof LinearRing )
        {
            type = "LinearRing";
        }
        else if( geometry instanceof LineString )
        {
            type = "LineString";
        }
        else if( geometry instanceof Curve )
        {
            // Curve and Collection yield names that buildGeometry has no branch for, so such
            // geometries produce null.
            type = "Curve";
        }
        else if( geometry instanceof MultiPoint )
        {
            type = "MultiPoint";
        }
        else if( geometry instanceof Collection )
        {
            type = "Collection";
        }
        
        // The part after the last dot is lower-cased, e.g. "MultiPoint" becomes "multipoint";
        // these names have no dot, so the whole name is used.
        return buildGeometry(
        	type.substring(type.lastIndexOf(".") + 1).toLowerCase(), geometry
        );
    }
    
    /**
     * Produces a gml:featureMember holding the layer element, which holds the geometry container
     * first and then one element per attribute.
     */
    public Element createFeatureXML( Feature feature )
    {
        Element geometryNode = buildGeometryNode( feature.getGeometry() );
        Element geomContainer = createElementNS( _featureNS, _featurePrefix + ":" + _geometryName );
        geomContainer.appendChild( geometryNode );
        
        Element featureNode = createElementNS( _gmlns, "gml:" + _featureName );
        
        Element featureElement = createElementNS( _featureNS, _featurePrefix + ":" + _layerName );
        // The fid attribute prefers the feature's "fid" attribute value and falls back to getId()
        // when that value is null.
        featureElement.setAttribute(
        		"fid",
        		(feature.getAttributeValue("fid") != null) 
        		? feature.getAttributeValue("fid").toString()
        				: feature.getId()
        		);
        
        featureElement.appendChild( geomContainer );
        
        for(int i=0; i<feature.getAttributeList().getSize(); i++)
        {
            NameValue value = feature.getAttributeList().getElement(i);
            String key = value.getName();
            // A null attribute value is written as an empty text node.
            Text textNode = createTextNode( (value.getValue() != null) ? value.getValue().toString() : "" );
            // Any prefix is dropped from the attribute name, e.g. "ns:name" becomes "name", and
            // the feature prefix is added instead.
            key = key.substring(key.lastIndexOf(":") + 1);
            Element node = createElementNS( _featureNS, _featurePrefix + ":" + key );
            node.appendChild( textNode );
            featureElement.appendChild( node );
        }
        
        featureNode.appendChild( featureElement );
        return featureNode;
    }
    
    public String getRegExp( String regExp )
    {
    	// Returns the pattern's source text, which String.replaceAll and split compile again on
    	// each call.
    	return _regExes.getValue( regExp ).toString();
    }
    
    /**
     * Reads only the first element child of the node: the loop skips non-element nodes and breaks
     * after that one child. Each element inside it becomes one name/value pair, e.g. <f:name> Road
     * </f:name> gives the name "name" and the value "Road".
     */
    public NameValueList parseAttributes( Element node )
    {
        NameValueList obj = new NameValueList();
        
        Node child = node.getFirstChild();
        
        gotAttrNode:
        while( child != null )
        {
            if( child.getNodeType() != Node.ELEMENT_NODE )
            {
                child = child.getNextSibling();
                continue;
            }
            
            NodeList childNodes = child.getChildNodes();
            
            for( int i=0; i < childNodes.getLength(); i++ )
            {
                Node attrNode = childNodes.item( i );
                
                if( attrNode.getNodeType() != Node.ELEMENT_NODE )
                {
                    continue;
                }
                
                NodeList valueNodes = attrNode.getChildNodes();
                
                String name = null;
                String value = null;
                
                if( valueNodes.getLength() == 1 )
                {
                    Node valueNode = valueNodes.item(0);
                    
                    // Only text or CDATA values are taken as attributes
                    if( valueNode.getNodeType() != Node.TEXT_NODE && valueNode.getNodeType() != Node.CDATA_SECTION_NODE )
                    {
                        // A single child that is not text, such as a nested element, drops that
                        // attribute entirely.
                        continue;
                    }
                    
                    String ns = attrNode.getPrefix();
                    name = attrNode.getNodeName();
                    
                    if( ns != null )
                    {
                        // With a prefix the node name is "prefix:local", so index 1 holds the
                        // local name.
                        name = name.split(":")[1];
                    }
                    
                    value = valueNode.getNodeValue().replaceAll( getRegExp("trimSpace"), "" );
                }
                else
                {
                    // Zero or several children, such as an element mixed with whitespace, give a
                    // null value under the name after the last colon.
                    name = attrNode.getNodeName().
                    		split(":")[attrNode.getNodeName().split(":").length - 1];
                }
                
                obj.addValue(name, value);
            }
            
            break gotAttrNode;
        }
        
        return obj;
    }
    
    public Feature parseFeature( Element node )
    {
        // Order matters: the first type found under the node wins, and multi types come before
        // their parts because a MultiPoint contains Point elements.
        ArrayList<String> types = new ArrayList<String>();
        types.add("MultiPolygon");
        types.add("Polygon");
        types.add("MultiLineString");
        types.add("LineString");
        types.add("MultiPoint");
        types.add("Point");
        types.add("Envelope");
        types.add("Box");
        
        Geometry geom = null;
        NameValueList attributes = null;
        
        geomFound:
        for( int i=0; i < types.size(); i++ )
        {
            String type = (String) types.get(i);
            ArrayList<Node> nodeList = getElementsByTagNameNS( node, _gmlns, type );
            
            if( nodeList.size() > 0 )
            {
               // Envelope and Box are matched but give no geometry, since parseGeometry returns
               // null for them, and the search still stops there.
               geom = parseGeometry( type.toLowerCase(), (Element) nodeList.get(0) );
               
               // Parsed coordinates are moved to the internal projection only when both
               // projections are set.
               if( geom != null && _internalProjection != null && _externalProjection != null )
               {
                   geom.changeProjection( _internalProjection );
               }
               break geomFound;
            }
        }
        
        try
        {
            // Any exception while reading attributes leaves the feature with an empty attribute
            // list instead of failing.
            attributes = parseAttributes( node );
        }
        catch( Exception e )
        {
            attributes = new NameValueList();
        }
        
        NameValueList gmlObj = new NameValueList();
        // The feature type is taken from the first element child's name after the colon, so that
        // child must have a prefix; whitespace before it is skipped.
        Element typeNode = getThisOrNextEl( node.getFirstChild(), null, null );
        gmlObj.addValue("featureType",
        		typeNode.getNodeName().split(":")[1]);
        gmlObj.addValue("featureNS", 
        		typeNode.getNamespaceURI());
        gmlObj.addValue("featureNSPrefix",
        		typeNode.getPrefix());
        
        // The type metadata is stored under the "gml" attribute as a nested list.
        attributes.addValue("gml", (Object) gmlObj);
        
        Feature feature = new Feature( geom, attributes );
        feature.setTouchable(false);
        String id = null;
        
        // Element children are scanned in order, fid before id, and the loop stops at the first
        // non-null id.
        findId:
        for( Node child = node.getFirstChild(); child != null; child = child.getNextSibling() )
        {
            if( child.getNodeType() == Node.ELEMENT_NODE )
            {
                if( ((Element)child).getAttribute("fid") != null )
                {
                    id = ((Element)child).getAttribute("fid");
                }
                else if( ((Element)child).getAttribute("id") != null )
                {
                    id = ((Element)child).getAttribute("id");
                }
                
                if( id != null )
                {
                    break findId;
                }
            }
        }
        
        // The id found, or null, is stored as the "fid" attribute.
        feature.setAttribute( "fid", id );
        
        return feature;
    }
    
    public String write( ArrayList<Feature> features )
    {
        // The root is a wfs:FeatureCollection in the WFS namespace, with one featureMember per
        // feature in list order, serialized by the superclass.
        Element root = createElementNS( "http://www.opengis.net/wfs", "wfs:" + _collectionName );
        
        for( int i=0; i<features.size(); i++ )
        {
            Element featureNode = createFeatureXML( features.get(i) );
            root.appendChild( featureNode );
        }
        
        return super.write(root);
    }

}
