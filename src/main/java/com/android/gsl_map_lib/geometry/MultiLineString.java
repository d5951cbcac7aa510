/*
 * Represents a collection of line strings. Every constructor hands its arguments to Collection and
 * then marks the geometry as resizable and of line type. clone copies both the components and
 * their type names into a new instance, so the copy keeps the same component type list.
 */
package com.android.gsl_map_lib.geometry;

import com.android.gsl_map_lib.Geometry;

import java.util.ArrayList;

/**
 * <h1>MultiLineString</h1>
 * This class initializes a geometry as multi-linestring, compiled by multiple line strings.
 */
public class MultiLineString extends Collection {
    public MultiLineString() {
        super();
        
        this.init();
    }

    public MultiLineString(String projection) {
        super(projection);
        
        this.init();
    }

    public MultiLineString(ArrayList<Geometry> components) {
        super(components);
        
        this.init();
    }

    public MultiLineString(ArrayList<Geometry> components, ArrayList<String> componentTypes) {
        super(components, componentTypes);
        
        this.init();
    }

    public MultiLineString(ArrayList<Geometry> components, String projection) {
        super(components, projection);
        
        this.init();
    }

    public MultiLineString(ArrayList<Geometry> components, ArrayList<String> componentTypes, String projection) {
        super(components, componentTypes, projection);
        
        this.init();
    }

    /**
     * A missing projection becomes "EPSG:4326" in the copy rather than null.
     */
    @Override
    public MultiLineString clone() {
        String projPoly = new String();
        if(this._projection != null) {
           projPoly = new String(this._projection);
        }
        else {
            projPoly = "EPSG:4326";
        }
       
        ArrayList<Geometry> comp = this.cloneComponents(this._components);
        ArrayList<String> type = this.cloneComponentTypes(this._componentTypes);
        
        return new MultiLineString(comp, type, projPoly);
    }
    
    /**
     * Marks the geometry as resizable and of line type
     */
    @Override
    protected void init() {
        this.resizable = true;

        this._lineType = true;
    }
}
