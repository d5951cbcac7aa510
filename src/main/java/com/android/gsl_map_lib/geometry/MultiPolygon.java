package com.android.gsl_map_lib.geometry;

import com.android.gsl_map_lib.Geometry;

import java.util.ArrayList;

/**
 * The MultiPolygon class extends the Collection class and is a resizable
 * collection of polygon geometries.
 */
public class MultiPolygon extends Collection {
    /**
     * Each constructor calls init() after super() so the collection is marked resizable whatever
     * the parent constructor set up.
     */
    public MultiPolygon() {
        super();

        init();
    }

    public MultiPolygon(String projection) {
        super(projection);

        init();
    }

    public MultiPolygon(ArrayList <Geometry> components) {
        super(components);

        init();
    }

    public MultiPolygon(ArrayList <Geometry> components, String projection) {
        super(components, projection);

        init();
    }

    public MultiPolygon(ArrayList <Geometry> components,
            ArrayList <String> componentTypes) {
        super(components, componentTypes);

        init();
    }

    public MultiPolygon(ArrayList <Geometry> components,
            ArrayList <String> componentTypes, String projection) {
        super(components, componentTypes, projection);

        init();
    }

    /**
     * Create the clone of this MultiPolygon.
     * 
     * @return The MultiPolygon clone.
     */
    @Override
    public MultiPolygon clone() {
        // Components and their types are cloned, and a null projection is replaced by "EPSG:4326",
        // so the clone always carries a projection.
        return new MultiPolygon(this.cloneComponents(_components), cloneComponentTypes(_componentTypes),
                _projection != null ? new String(_projection) : "EPSG:4326");
    }

    /**
     * Initialize the MultiPolygon.
     */
    @Override
    protected void init() {
        // A MultiPolygon may grow or shrink, unlike a Point, whose init() sets this to false.
        resizable = true;
    }
}
