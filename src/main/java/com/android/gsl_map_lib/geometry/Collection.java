/*
 * Groups child geometries in an ordered list and answers geometric questions by asking each
 * component in turn: containment and intersection stop at the first true, distance takes the
 * smallest, and area and length are sums. Drawing, moving, rotating, resizing and projection
 * changes go to every component in list order. Bounds are built from the first component's bounds
 * widened by each later one, and clearing them clears every component's bounds too. An optional
 * list of class simple names limits what the indexed addComponent accepts.
 */
package com.android.gsl_map_lib.geometry;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.android.gsl_map_lib.Extent;
import com.android.gsl_map_lib.Geometry;
import com.android.gsl_map_lib.Map;
import com.android.gsl_map_lib.graphicobject.Marker;

import java.util.ArrayList;

public class Collection extends Geometry {
  /**
   * Ordered components; the indexed addComponent may swap in a new list instance, so a list got
   * earlier from getComponents can go stale.
   */
  protected ArrayList<Geometry> _components;
  /**
   * Simple class names accepted by the indexed addComponent; null accepts any type.
   */
  ArrayList<String> _componentTypes;
  
  public Collection() {
    super();
    _components = new ArrayList<Geometry> ();
    _componentTypes = null;
    // init only marks the collection as resizable.
    init();
  }
  
  public Collection(String $projection) {
    super($projection);
    _components = new ArrayList<Geometry> ();
    _componentTypes = null;
    init();
  }
  
  public Collection(ArrayList<Geometry> $components) {
    super();
    _components = new ArrayList<Geometry> ();
    _componentTypes = null;
    // A null list gives an empty collection.
    if ($components != null) {
      addComponents($components);
    }
    init();
  }

  public Collection(ArrayList<Geometry> $components, String $projection) {
    super($projection);
    _components = new ArrayList<Geometry> ();
    _componentTypes = null;
    if ($components != null) {
      addComponents($components);
    }
    init();
  }

  public Collection(ArrayList<Geometry> $components, ArrayList<String> $componentTypes) {
    super();
    _components = new ArrayList<Geometry> ();
    _componentTypes = $componentTypes;
    if ($components != null) {
      addComponents($components);
    }
    init();
  }
  
  public Collection(
    ArrayList<Geometry> $components, ArrayList<String> $componentTypes, String $projection
  ) {
    super($projection);
    _components = new ArrayList<Geometry> ();
    _componentTypes = $componentTypes;
    if ($components != null) {
      addComponents($components);
    }
    init();
  }
  
  public boolean addComponent(Geometry $component) {
    if ($component != null) {
      _components.add($component);
    }
    return false;
  }

  /**
   * Inserts before $index, or appends when $index is at or past the end: [A, B, C] with X at index
   * 1 becomes [A, X, B, C]. A negative index makes subList throw. On success the component gets
   * this as parent and cached bounds are cleared; a null or not-listed type returns false and
   * changes nothing.
   */
  public boolean addComponent(Geometry $component, int $index) {
    boolean $success = false;
    if ($component != null) {
      if (_componentTypes == null || (_componentTypes.indexOf($component.getClass().getSimpleName()) > -1)) {
        if ($index < _components.size()) {
          // The list is rebuilt from its two halves into a new ArrayList rather than changed in
          // place.
          ArrayList<Geometry> $startComponents = new ArrayList<Geometry>(_components.subList(0, $index));
          ArrayList<Geometry> $endComponents = new ArrayList<Geometry>(_components.subList(
            $index, _components.size()
          ));
          $startComponents.add($component);
          $startComponents.addAll($endComponents);
          _components = $startComponents;
        }
        else {
          _components.add($component);
        }
        $component.setParent(this);
        clearBounds();
        $success = true;
      }
    }
    return $success;
  }
  
  /**
   * Each item goes through the one-argument addComponent, so nulls are skipped.
   */
  public void addComponents(ArrayList<Geometry> $components) {
    int $numComponents = $components.size();
    for (int $i = 0; $i < $numComponents; $i++) {
      addComponent($components.get($i));
    }
  }
  
  @Override
  public Collection clone() {
    // Components are cloned one by one; a null projection becomes "EPSG:4326".
    return new Collection(
      cloneComponents(_components),
      _projection != null ? new String(_projection) : "EPSG:4326"
    );
  }
  
  @Override
  public boolean contains(Geometry $geometry) {
    int $numComponents = _components.size();
    // An empty collection contains nothing. Otherwise one component must contain the argument;
    // the loop stops at the first that does.
    boolean $inside = false;
    for (int $i = 0; $i < $numComponents && !$inside; $i++) {
      $inside = _components.get($i).contains($geometry);
    }
    return $inside;
  }
  
  /**
   * True once any component contains the point within the tolerance; an empty collection gives
   * false.
   */
  @Override
  public boolean contains(double $x, double $y, String $projection, double $tolerance) {
    int $numComponents = _components.size();
    boolean $inside = false;
    for (int $i = 0; $i < $numComponents && !$inside; $i++) {
      $inside = _components.get($i).contains($x, $y, $projection, $tolerance);
    }
    return $inside;
  }
  
  @Override
  public boolean contains(Geometry $geometry, double $tolerance) {
    int $numComponents = _components.size();
    boolean $inside = false;
    for (int $i = 0; $i < $numComponents && !$inside; $i++) {
      $inside = _components.get($i).contains($geometry, $tolerance);
    }
    return $inside;
  }
  
  /**
   * Same first-match rule as contains: the loop exits at the first component that intersects.
   */
  @Override
  public boolean intersects(double $x, double $y, String $projection, double $tolerance) {
    boolean $intersects = false;
    int $numComponents = _components.size();
    for (int $i = 0; $i < $numComponents; $i++) {
      $intersects = _components.get($i).intersects($x, $y, $projection, $tolerance);
      if ($intersects) {
        break;
      }
    }
    return $intersects;
  }
  
  @Override
  public boolean intersects(Geometry $geometry, double $tolerance) {
    boolean $intersects = false;
    int $numComponents = _components.size();
    for (int $i = 0; $i < $numComponents; $i++) {
      $intersects = _components.get($i).intersects($geometry, $tolerance);
      if ($intersects) {
        break;
      }
    }
    return $intersects;
  }
  
  /**
   * Returns null for a null list; ""+ builds each copy, so a null entry becomes the string "null".
   */
  public ArrayList<String> cloneComponentTypes(ArrayList<String> $componentTypes) {
    ArrayList<String> $componentClones = null;
    if ($componentTypes != null) {
      $componentClones = new ArrayList<String> ();
      int $i = 0;
      int $numComponentTypes = $componentTypes.size();
      for(; $i < $numComponentTypes; $i++) {
        $componentClones.add(""+$componentTypes.get($i));
      }
    }
    return $componentClones;
  }
  
  /**
   * Each entry must be non-null, since clone is called on every one.
   */
  public ArrayList<Geometry> cloneComponents(ArrayList<Geometry> $components) {
    ArrayList<Geometry> $componentClones = new ArrayList<Geometry> ();
    int $i = 0;
    int $numComponents = $components.size();
    for(; $i < $numComponents; $i++){
      $componentClones.add($components.get($i).clone());
    }
    return $componentClones;
  }
  
  /**
   * Only empties the list; destroy is not called on the components.
   */
  @Override
  public void destroy() {
    _components.clear();
  }
  
  @Override
  public Double distanceTo(Geometry $geometry) {
    Double $distance = null;
    int $numComponents = _components.size();
    for (int $i = 0; $i < $numComponents; $i++) {
      Double $currentDistance = _components.get($i).distanceTo($geometry);
      if ($distance == null || $currentDistance < $distance) {
        $distance = $currentDistance;
        if ($distance == 0) break;
      }
    }
    return $distance;
  }
  
  @Override
  public Double distanceTo(double $x, double $y, String $projection) {
    Double $distance = null;
    int $numComponents = _components.size();
    for (int $i = 0; $i < $numComponents; $i++) {
      Double $currentDistance = _components.get($i).distanceTo($x, $y, $projection);
      if ($distance == null || $currentDistance < $distance) {
        $distance = $currentDistance;
        if ($distance == 0) break;
      }
    }
    return $distance;
  }
  
  /**
   * Overloads rather than overrides equals(Object). Equal means the same class, the same count and
   * pairwise equal components in the same order, so [A, B] and [B, A] differ.
   */
  public boolean equals(Geometry $geometry) {
    boolean $equivalent = false;
    if ($geometry != null
        && getClass().getCanonicalName().equals($geometry.getClass().getCanonicalName())) {
      Collection $collection = (Collection) $geometry;
      if ($collection._components.size() == _components.size()) {
        $equivalent = true;
        int $i = 0;
        int $numComponents = _components.size();
        for (; $i < $numComponents; $i++) {
          if (!_components.get($i).equals($collection._components.get($i))) {
            $equivalent = false;
            break;
          }
        }
      }
    }
    return $equivalent;
  }
  
  @Override
  public void draw(Canvas $ctx, Map $map, Paint $paint) {
    // Uses the map's current extent; the other overloads without an extent forward in the same
    // way.
    draw($ctx, $map, $map.getExtent(), $paint);
  }

  @Override
  public void draw(Canvas $ctx, Map $map, Paint $paint, int $offsetX, int $offsetY) {
    draw($ctx, $map, $map.getExtent(), $paint, $offsetX, $offsetY);
  }
  
  @Override
  public void draw(Canvas $ctx, Map $map, Paint $paint, Matrix $matrix) {
    draw($ctx, $map, $map.getExtent(), $paint, $matrix);
  }
    
  @Override
  public void draw(Canvas $ctx, Map $map, Paint $paint, Marker $marker) {
    draw($ctx, $map, $map.getExtent(), $paint, $marker);
  }
    
  @Override
  public void draw(
      Canvas $ctx,
      Map $map,
      Paint $paint,
      Marker $marker,
      int $offsetX,
      int $offsetY
    ) {
    draw(
      $ctx, $map, $map.getExtent(), $paint, $marker, $offsetX, $offsetY
    );
  }
  
  @Override
  public void draw(
      Canvas $ctx, Map $map, Paint $paint, Marker $marker, Matrix $matrix
    ) {
    draw($ctx, $map, $map.getExtent(), $paint, $marker, $matrix);
  }
    
  @Override
  public void draw(
      Canvas $ctx,
      Map $map,
      Extent $extent,
      Paint $paint
    ) {
    // Each component draws with the same canvas, extent and paint in list order, so later
    // components paint over earlier ones.
    int $numComponents = _components.size();
    for (int $i = 0; $i < $numComponents; $i++) {
      Geometry $component = _components.get($i);
      $component.draw($ctx, $map, $extent, $paint);
    }
  }

  @Override
  public void draw(
      Canvas $ctx,
      Map $map,
      Extent $extent,
      Paint paint,
      int $offsetX,
      int $offsetY,
      boolean $resetPixels
    ) {
    // Offsets and the reset flag are passed unchanged to every component.
    int $numComponents = _components.size();
    for (int $i = 0; $i < $numComponents; $i++) {
      Geometry $component = _components.get($i);
      $component.draw($ctx, $map, $extent, paint, $offsetX, $offsetY, $resetPixels);
    }
  }
  
  @Override
  public void draw(
      Canvas $ctx,
      Map $map,
      Extent $extent,
      Paint $paint,
      Matrix $matrix,
      boolean $resetPixels
    ) {
    int $numComponents = _components.size();
    for (int $i = 0; $i < $numComponents; $i++) {
      Geometry $component = _components.get($i);
      $component.draw($ctx, $map, $extent, $paint, $matrix, $resetPixels);
    }
  }
  
  @Override
  public void draw(
      Canvas $ctx,
      Map $map,
      Extent $extent,
      Paint $paint,
      Marker $marker
    ) {
    // Every component is drawn with the same marker.
    int $numComponents = _components.size();
    for (int $i = 0; $i < $numComponents; $i++) {
      Geometry $component = _components.get($i);
      $component.draw($ctx, $map, $extent, $paint, $marker);
    }
  }
    
  @Override
  public void draw(
      Canvas $ctx,
      Map $map,
      Extent $extent,
      Paint $paint,
      Marker $marker,
      int $offsetX,
      int $offsetY,
      boolean $resetPixels
    ) {
    int $numComponents = _components.size();
    for (int $i = 0; $i < $numComponents; $i++) {
      Geometry $component = _components.get($i);
      $component.draw(
        $ctx, $map, $extent, $paint, $marker, $offsetX, $offsetY, $resetPixels
      );
    }
  }
    
  @Override
  public void draw(
      Canvas $ctx,
      Map $map,
      Extent $extent,
      Paint $paint,
      Marker $marker,
      Matrix $matrix,
      boolean $resetPixels
    ) {
    int $numComponents = _components.size();
    for (int $i = 0; $i < $numComponents; $i++) {
      Geometry $component = _components.get($i);
      $component.draw($ctx, $map, $extent, $paint, $marker, $matrix, $resetPixels);
    }
  }
  
   
  @Override
  public double getArea() {
    // Sum of component areas, so overlapping parts count twice; an empty collection gives 0.
    double $area = 0.0;
    int $numComponents = _components.size();
    for (int $i = 0; $i < $numComponents; $i++) {
      $area += _components.get($i).getArea();
    }
    return $area;
  }
  
  @Override
  public void calculateBounds() {
    // Reset first so an empty collection ends with null bounds; the first component's bounds seed
    // the box and each later one widens it.
    _bounds = null;
    if (_components.size() > 0) {
      setBounds(_components.get(0).getBounds());
      int $i = 1;
      int $numComponents = _components.size();
      for (; $i < $numComponents; $i++) {
        _extendBounds(_components.get($i).getBounds());
      }
    }
  }
  
  @Override
  public void changeProjection(String $projection) {
    // The collection's own projection changes first, then each component's, so all end in the new
    // projection.
    super.changeProjection($projection);
    int $numComponents = _components.size();
    for (int $i = 0; $i < $numComponents; $i++) {
      _components.get($i).changeProjection($projection);
    }
  }
  
  @Override
  public void clearBounds() {
    // Children are cleared before this collection's own bounds, so the next calculateBounds reads
    // fresh component bounds; an exception from a child is printed and the own bounds are still
    // cleared.
    try {
      int $numComponents = _components.size();
      for (int $i = 0; $i < $numComponents; $i++) {
        _components.get($i).clearBounds();
      }
    }
    catch (Exception $e) {
      $e.printStackTrace();
    }
    super.clearBounds();
  }
  
  @Override
  public Point getCentroid() {
    // Uses the first component's centroid only, not an average over all components; null when
    // empty.
    if(_components.size() == 0) {
      return null;
    }
    else {
      return _components.get(0).getCentroid();
    }
  }
  
  @Override
  public double[] getCentroidArray() {
    if(_components.size() == 0) {
      return null;
    }
    else {
      return _components.get(0).getCentroidArray();
    }
  }
  
  public Geometry getComponent(int $position) {
    return _components.get($position);
  }
  
  /**
   * Returns the live internal list, not a copy.
   */
  public ArrayList<Geometry> getComponents() {
    return _components;
  }
  
  @Override
  public double getLength() {
    // Sum of component lengths; 0 when empty.
    double $length = 0.0;
    int $to = _components.size();
    for(int $from = 0; $from < $to; $from++) {
      $length += _components.get($from).getLength();
    }
    return $length;
  }
  
  @Override
  public ArrayList<Point> getMaxDiagonal() {
    // _maxDiagonal holds two indexes into _components; both components must be Points or the cast
    // throws.
    if (_maxDiagonal != null) {
      ArrayList<Point> $maxDiagonal = new ArrayList<Point> ();
      $maxDiagonal.add((Point) _components.get(_maxDiagonal[0]));
      $maxDiagonal.add((Point) _components.get(_maxDiagonal[1]));
      return $maxDiagonal;
    }
    else {
      return null;
    }
  }
  
  @Override
  public ArrayList<Point> getMinDiagonal() {
    // Same index pair rule as getMaxDiagonal, read from _minDiagonal.
    if (_minDiagonal != null) {
      ArrayList<Point> $minDiagonal = new ArrayList<Point> ();
      $minDiagonal.add((Point) _components.get(_minDiagonal[0]));
      $minDiagonal.add((Point) _components.get(_minDiagonal[1]));
      return $minDiagonal;
    }
    else {
      return null;
    }
  }
  
  public int getNumComponents() {
    return _components.size();
  }
  
  @Override
  public ArrayList<Point> getVertices(Boolean $nodes) {
    // Concatenates each component's vertices in component order; $nodes is passed through
    // unchanged.
    ArrayList<Point> $vertices = new ArrayList<Point> ();
    int $numComponents = _components.size();
    for (int $i = 0; $i < $numComponents; $i++) {
      $vertices.addAll(_components.get($i).getVertices($nodes));
    }
    return $vertices;
  }
  
  @Override
  protected void init() {
    resizable = true;
  }
  
  @Override
  public void move(double $moveX, double $moveY) {
    // Every component moves by the same offsets, keeping their relative layout.
    int $numComponents = _components.size();
    for (int $i = 0; $i < $numComponents; $i++) {
      _components.get($i).move($moveX, $moveY);
    }
  }
  
  public void removeComponent(Geometry $component) {
    // Removes the first matching occurrence, if any; bounds are cleared either way.
    _components.remove($component);
    clearBounds();
  }
  
  public void removeComponents(ArrayList<Geometry> $components) {
    // Walking backwards keeps every index valid even when the argument is the list from
    // getComponents, since each removal shortens it below the current index.
    for (int $i = $components.size() - 1; $i >= 0; $i--) {
      removeComponent($components.get($i));
    }
  }
  
  @Override
  public Collection resize(double $scale, Point $origin, Double $resizeTowards) {
    // Every component scales about the same origin; the collection itself is returned for
    // chaining.
    for (int $i = 0; $i < _components.size(); $i++) {
      _components.get($i).resize($scale, $origin, $resizeTowards);
    }
    return this;
  }

  @Override
  public void rotate(double $angle, Point $origin) {
    // All components turn by the same angle about one shared origin, so the group rotates as a
    // whole.
    int $numComponents = _components.size();
    for (int $i = 0; $i < $numComponents; $i++) {
      _components.get($i).rotate($angle, $origin);
    }
  }
  
  @Override
  public String toString() {
    // Gives the parent's text followed by the components in braces, e.g. "...{A, B}" for two
    // components and "...{}" when empty.
    String $toString = super.toString() + "{";
    int $numComponents = _components.size();
    for (int $i = 0; $i < $numComponents; $i++) {
      if ($i > 0) {
        $toString += ", ";
      }
      $toString += _components.get($i).toString();
    }
    $toString += "}";
    return $toString;
  }
}
