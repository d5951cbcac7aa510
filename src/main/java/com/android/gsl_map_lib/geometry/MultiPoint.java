/*
 * Represents a collection restricted to points. Each constructor replaces the component type list
 * with the single name "Point" before anything is added, and marks the geometry as not resizable.
 * addPoint and removePoint only forward to the inherited component methods, and clone rebuilds the
 * collection from copied points.
 */
package com.android.gsl_map_lib.geometry;

import com.android.gsl_map_lib.Geometry;

import java.util.ArrayList;

/**
 * <h1>MultiPoint</h1>
 * This class initializes a geometry as multiPoint, made by many points.
 * <p>
 * The class has only one pre-defined intern type of component: the point.
 * It's not resizable.
 */
public class MultiPoint extends Collection {
    public MultiPoint() {
        super();

        this._componentTypes = new ArrayList<String>();
        this._componentTypes.add(Point.class.getSimpleName());

        this.init();
    }

    public MultiPoint(String projection) {
        super(projection);
        
        this._componentTypes = new ArrayList<String>();
        this._componentTypes.add(Point.class.getSimpleName());

        this.init();
    }

    /**
     * Points are not passed to the parent constructor. They are added afterwards through
     * addComponents, so the additions see the Point-only type list set just above. A null list
     * leaves the collection empty.
     */
    public MultiPoint(ArrayList<Geometry> components) {
        super();

        this._componentTypes = new ArrayList<String>();
        this._componentTypes.add(Point.class.getSimpleName());

        if(components != null)
        this.addComponents(components);

        this.init();
    }

    public MultiPoint(ArrayList<Geometry> components, String projection) {
        super(projection);

        this._componentTypes = new ArrayList<String>();
        this._componentTypes.add(Point.class.getSimpleName());

        if(components != null)
        this.addComponents(components);

        this.init();
    }

    /**
     * A missing projection becomes "EPSG:4326" in the copy. Component types are not copied,
     * because the constructor sets them again.
     */
    @Override
    public MultiPoint clone() {
        String projPoly = new String();
        if(this._projection != null) {
           projPoly = new String(this._projection);
        }
        else {
            projPoly = "EPSG:4326";
        }
       
        ArrayList<Geometry> comp = this.cloneComponents(this._components);
       
        return new MultiPoint(comp, projPoly);
    }

    /**
     * Marks the geometry as not resizable
     */
    protected void init() {
        this.resizable = false;
    }

    /**
     * Adds a point to the existing collection at a specific position.
     * @param component The point object to be added
     * @param index     The position where the point is added
     */
    public void addPoint(Point component, int index) {
       this.addComponent(component, index);
    }

    /**
     * Removes a point from the geometry's points set.
     * @param component The point object to be removed
     */
    public void removePoint(Point component) {
       this.removeComponent(component);
    }
}
