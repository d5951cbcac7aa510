package com.android.gsl_map_lib;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.Build;

import com.android.gsl_map_lib.control.FeatureSelector;
import com.android.gsl_map_lib.format.GeoJSON;
import com.android.gsl_map_lib.geometry.Curve;
import com.android.gsl_map_lib.geometry.Point;
import com.android.gsl_map_lib.graphicobject.Marker;
import com.android.gsl_map_lib.layer.Vector;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Wraps a Map with one entry point for loading features and configuring how they are drawn. The
 * graphic configuration is kept in fields and applied to features at the next load. Every public
 * method first checks isDestroyingMap: loaders then report true, queries return null, false or 0,
 * and setters do nothing.
 */
public class Facade {


	/**
	 * Añade una lista de features con las caracteristicas graficas definidas hasta el momento
	 * @param features Lista de features con Geometry y Attributes definidos
	 */
	public boolean addFeatureList(ArrayList<Feature> features) {

		// Returns true while the map is being destroyed, so callers treat the load as done rather
		// than failed.
		if(_map != null && _map.isDestroyingMap())
			return true;

		Vector vectorLayer=_getVectorLayer();
		if(vectorLayer!=null) {
			boolean result = vectorLayer.loadData(features, _FeatureTypePropertyName, _FeatureTypes, _FeatureResources, _SelectedFeatureResources, _FeatureStyles, _SelectedFeatureStyles, _FeatureSelectablePropertyName, _FeatureNavigablePropertyName, _FeatureGeometryDrawSegments, _FeatureGeometryDrawStyle);
			// Icons and styles are reapplied to all vector layers after the load, using the
			// configuration set so far.
			_assignFeatureIconsAndStyleValues();
			return result;
		}
		else{
			// With no vector layer on the map, the features are not stored anywhere and false is
			// returned.
			android.util.Log.w("[Facade]", _noVectorLayer);
		}

		return false;

	}

	/**
	 * Añade una lista de features en formato GeoJSON con las caracteristicas graficas predefinidas
	 * @param json Lista de features en formato GeoJSON
	 */
	public boolean addGeoJSON(JSONObject json) {

		if(_map != null && _map.isDestroyingMap())
			return true;

		Vector vectorLayer=_getVectorLayer();
		if(vectorLayer!=null) {
			//Añadir l formato al layer
			Format format = new GeoJSON();
			//Agregar la projection externa
			if(vectorLayer.getProjection()!=null)
				format.setExternalProjection(vectorLayer.getProjection());
			else
				format.setExternalProjection(_map.getProjection());
			vectorLayer.setFormat(format);

			boolean result = vectorLayer.loadData(json, _FeatureTypePropertyName, _FeatureTypes, _FeatureResources, _SelectedFeatureResources, _FeatureStyles, _SelectedFeatureStyles, _FeatureSelectablePropertyName, _FeatureNavigablePropertyName, _FeatureGeometryDrawSegments, _FeatureGeometryDrawStyle);
			_assignFeatureIconsAndStyleValues();
			return result;
		}
		else{
			android.util.Log.w("[Facade]", _noVectorLayer);
		}

		return false;

	}

	/**
	 * Añade una linea con las caracteristicas definidas por el parametro paint
	 * @param points
	 * @param paint
	 */
	public void addLine(ArrayList<PointF> points, Paint paint) {

		if(_map != null && _map.isDestroyingMap())
			return;

		Vector vectorLayer=_getVectorLayer();
		if(vectorLayer!=null) {
			ArrayList<Geometry> geomPoints=new ArrayList<Geometry>();
			int length=points.size();
			// Each PointF becomes a Point geometry, widening float to double. An empty list yields
			// a Curve with no points.
			for(int i=0;i<length;i++)
				geomPoints.add(new Point(points.get(i).x, points.get(i).y));
			//Construir el curve
			Geometry curve=new Curve(geomPoints);
			//Contruir el feature
			Feature feature=new Feature(curve);
			feature.addStyle(paint);
			//Añadir al vector
			vectorLayer.addFeature(feature);
		}
		else{
			android.util.Log.w("[Facade]", _noVectorLayer);
		}

	}

	/**
	 * Añade un punto con el bitmap como icono en las coordenadas especificadas
	 * @param x
	 * @param y
	 * @param icon
	 */
	public void addPoint(double x,double y,Bitmap icon) {

		if(_map != null && _map.isDestroyingMap())
			return;

		Vector vectorLayer=_getVectorLayer();
		if(vectorLayer!=null) {
			//Construir el feature
			Feature feature=new Feature(new Point(x, y));
			// No position is set, so the Marker keeps its own default anchor.
			Marker marker=new Marker(icon);
			feature.setIconImage(marker);
			//Añadir al vector
			vectorLayer.addFeature(feature);
		}
		else{
			android.util.Log.w("[Facade]", _noVectorLayer);
		}

	}

	/**
	 * Obtiene la información del elemento seleccionado(Geometry, Attributes)
	 * Si no hay ninguna seleccionado, el contenido de ambos es nulo
	 * @return
	 */
	public Feature getSelectedFeatureInfo() {

		if(_map != null && _map.isDestroyingMap())
			return null;

		FeatureSelector selector=_getSelector();
		if(selector!=null)
			return selector.getSelectedFeature();
		else
			return null;
	}

	/**
	 * Borrar layer con el nombre
	 * @param name
	 * @return
	 */
	public boolean removeLayer(String name) {

		if(_map != null && _map.isDestroyingMap())
			return false;

		// Removing by name always refreshes the map.
		return removeLayer(name, true);

	}

	/**
	 * Desplaza al siguiente elemento en el conjunto actual. Una vez que se llega al ultimo, pasa al primero
	 * @return Elemento seleccionado o nulo si no hay seleccionable en la lista
	 */
	public Feature selectNextFeature() {

		if(_map != null && _map.isDestroyingMap())
			return null;

		FeatureSelector selector=_getSelector();
		if(selector!=null) {
			// Moves the selection first, then reads it back. Returns null when nothing is
			// selectable.
			selector.selectNextFeature();
			return selector.getSelectedFeature();
		}
		else
			return null;
	}

	/**
	 * Desplaza al elemento anterior en el conjunto actual. Cuando se llega al primer elemento, se pasa al ultimo
	 * @return Elemento seleccionado o nulo si no hay seleccionable en la lista
	 */
	public Feature selectPreviousFeature() {

		if(_map != null && _map.isDestroyingMap())
			return null;

		FeatureSelector selector=_getSelector();
		if(selector!=null) {
			selector.selectPreviousFeature();
			return selector.getSelectedFeature();
		}
		else
			return null;
	}

	/**
	 * Establecer una extensión especifica
	 * @param minx
	 * @param miny
	 * @param maxx
	 * @param maxy
	 */
	public void setExtent(double minx, double miny, double maxx, double maxy) {

		if(_map != null && _map.isDestroyingMap())
			return;

		_map.setExtent(new Extent(minx, miny, maxx, maxy));
	}

	/**
	 * Establecer la posicion relativa de los iconos con pixel especifico
	 * @param newPosition Array con Pixel relativos al centro de la imagen. Posicion 0 -> Tipo Geometry 0(pe. Point)
	 */
	public void setFeatureIconRelativePosition(Pixel[] newPosition) {

		if(_map != null && _map.isDestroyingMap())
			return;

		// Stored only, and applied at the next load. Entry i anchors the icon of the type at
		// position i in _FeatureTypes. A text position set for the same index takes priority.
		_FeatureResourcesPixelPosition=newPosition;
	}

	/**
	 * Asignar el tipo propiedad, lista de valores disponibles y lista de recursos de bitmap de los iconos para cada tipo definido.
	 * En la lista de iconos el tipo de geometria del elemento afecta
	 * @param typeProperty Nombre de la propiedad de tipo
	 * @param types Definicion de la lista de tipos
	 * @param resources Asignacion de los resources para cada tipo
	 * {FERR: [r.drawable.im_ferr1, ...], VALVULA:[r.drawable.value_icon, ...],...}
	 */
	public void setFeatureIcons(String typeProperty, ArrayList<String> types, ArrayList<Integer> resources) {

		if(_map != null && _map.isDestroyingMap())
			return;

		// The lists are kept by reference and read in parallel: resources at i is the icon for
		// types at i. Changes the caller makes later are seen at the next load.
		_FeatureTypePropertyName=typeProperty;
		_FeatureTypes=types;
		_FeatureResources=resources;
	}

	/**
	 * Asignar el tipo propiedad, lista de valores disponibles y lista de recursos de bitmap de normal y seleccionado de los iconos para cada tipo definido.
	 * En la lista de iconos el tipo de geometria del elemento afecta
	 * @param typeProperty Nombre de la propiedad de tipo
	 * @param types Definicion de la lista de tipos
	 * @param resources Asignacion de los resources para cada tipo
	 * {FERR: [r.drawable.im_ferr1, ...], VALVULA:[r.drawable.value_icon, ...],...}
	 * @param selectedResources Recursos cuando seleccionado
	 * @param styles Definicion de estilos normales
	 * @param selectedStyles Definicion de estilos cuando estan seleccionados
	 */
	public void setFeatureIconsAndStyles(String typeProperty, ArrayList<String> types, ArrayList<Integer> resources, ArrayList<Integer> selectedResources, ArrayList<Paint> styles, ArrayList<Paint> selectedStyles) {

		if(_map != null && _map.isDestroyingMap())
			return;

		// Position arrays are left as they were.
		_FeatureTypePropertyName=typeProperty;
		_FeatureTypes=types;
		_FeatureResources=resources;
		_SelectedFeatureResources=selectedResources;
		_FeatureStyles=styles;
		_SelectedFeatureStyles=selectedStyles;
	}

	/**
	 * Asignar el tipo propiedad, lista de valores disponibles y lista de estilos de dibujado de los iconos para cada tipo definido.
	 * En la lista de iconos el tipo de geometria del elemento afecta
	 * @param typeProperty Nombre de la propiedad de tipo
	 * @param types Definicion de la lista de tipos
	 * @param styles Definicion de la lista de estilos
	 */
	public void setFeatureStyles(String typeProperty, ArrayList<String> types, ArrayList<Paint> styles) {

		if(_map != null && _map.isDestroyingMap())
			return;

		_FeatureTypePropertyName=typeProperty;
		_FeatureTypes=types;
		_FeatureStyles=styles;
	}

	/**
	 * Establecer la posicion relativa de los iconos cuando seleccionados
	 * con pixel especifico
	 * @param newPosition Array con Pixel relativos al centro de la imagen. Posicion 0 -> Tipo Geometry 0(pe. Point)
	 */
	public void setSelectedFeatureIconRelativePosition(Pixel[] newPosition) {

		if(_map != null && _map.isDestroyingMap())
			return;

		_SelectedFeatureResourcesPixelPosition=newPosition;
	}

	/**
	 * Unlike the overloads taking a zoom flag, this one always uses the flat lists and always
	 * reassigns icons, whatever _featureTypeList or _overrideFeatureStyles hold. A layer that
	 * already has this name is reused and emptied first.
	 */
	public boolean addFeatureList(ArrayList<Feature> features, String layerName) {

		if(_map != null && _map.isDestroyingMap())
			return true;

		Layer newLayer=_map.getLayerByName(layerName);
		Vector vectorLayer=null;
		//Comprobar que ya existe
		if(newLayer!=null) {
			// An existing layer with this name must be a Vector, or this cast throws
			// ClassCastException.
			vectorLayer=(Vector)newLayer;
			//Borrar elementos previos
			vectorLayer.clearFeatureList();
		}
		else {
			//Crear el layer vectorial
			vectorLayer=new Vector();
			vectorLayer.setName(layerName);
			//Añadir layer
			_map.addLayer(vectorLayer, false);
		}

		boolean result = vectorLayer.loadData(features, _FeatureTypePropertyName, _FeatureTypes, _FeatureResources, _SelectedFeatureResources, _FeatureStyles, _SelectedFeatureStyles, _FeatureSelectablePropertyName, _FeatureNavigablePropertyName, _FeatureGeometryDrawSegments, _FeatureGeometryDrawStyle);
		// Runs after loadData so the newly loaded features are included. The map is refreshed
		// once, after both steps.
		_assignFeatureIconsAndStyleValues();
		//Refrescar el mapa
		if(_map!=null)
			_map.refreshMap();
		return result;

	}

	public boolean addGeoJSON(JSONObject json, String layerName) {

		if(_map != null && _map.isDestroyingMap())
			return true;

		Layer newLayer=_map.getLayerByName(layerName);
		Vector vectorLayer=null;
		//Comprobar que ya existe
		if(newLayer!=null) {
			vectorLayer=(Vector)newLayer;
			//Borrar elementos previos
			vectorLayer.clearFeatureList();
		}
		else {
			//Crear el layer vectorial
			vectorLayer=new Vector();
			vectorLayer.setName(layerName);
			//Añadir layer
			_map.addLayer(vectorLayer, false);
		}

		//Añadir l formato al layer
		Format format = new GeoJSON();
		//Agregar la projection externa
		if(vectorLayer.getProjection()!=null)
			format.setExternalProjection(vectorLayer.getProjection());
		else
			format.setExternalProjection(_map.getProjection());
		vectorLayer.setFormat(format);

		boolean result = vectorLayer.loadData(json, _FeatureTypePropertyName, _FeatureTypes, _FeatureResources, _SelectedFeatureResources, _FeatureStyles, _SelectedFeatureStyles, _FeatureSelectablePropertyName, _FeatureNavigablePropertyName, _FeatureGeometryDrawSegments, _FeatureGeometryDrawStyle);
		_assignFeatureIconsAndStyleValues();
		//Refrescar el mapa
		if(_map!=null)
			_map.refreshMap();
		return result;

	}

	public void addLine(ArrayList<PointF> points, String layerName, Paint paint) {

		if(_map != null && _map.isDestroyingMap())
			return;

		Layer namedLayer=_map.getLayerByName(layerName);
		Vector vectorLayer=(namedLayer instanceof Vector) ? (Vector)namedLayer : null;
		if(vectorLayer!=null) {
			ArrayList<Geometry> geomPoints=new ArrayList<Geometry>();
			int length=points.size();
			for(int i=0;i<length;i++)
				geomPoints.add(new Point(points.get(i).x, points.get(i).y));
			//Construir el curve
			Geometry curve=new Curve(geomPoints);
			//Contruir el feature
			Feature feature=new Feature(curve);
			feature.addStyle(paint);
			//Añadir al vector
			vectorLayer.addFeature(feature);
		}
		else{
			android.util.Log.w("[Facade]", _noVectorLayer);
		}

	}

	/**
	 * Añade un punto con el bitmap como icono en las coordenadas especificadas con la posicion especificada
	 * @param x Coordenada X del punto
	 * @param y Coordenada Y del punto
	 * @param icon Icono a usar
	 * @param iconPosition Posicion del icono ({"RIGHT","LEFT","TOP","BOTTOM","CENTER",""})
	 */
	public void addPoint(double x,double y,Bitmap icon,String iconPosition) {

		if(_map != null && _map.isDestroyingMap())
			return;

		Vector vectorLayer=_getVectorLayer();
		if(vectorLayer!=null) {
			//Construir el feature
			Feature feature=new Feature(new Point(x, y));
			Marker marker=new Marker(icon);
			// iconPosition must be non-null, because _setMarkerPosition calls toUpperCase on it.
			_setMarkerPosition(marker, iconPosition);
			feature.setIconImage(marker);
			//Añadir al vector
			vectorLayer.addFeature(feature);
		}
		else{
			android.util.Log.w("[Facade]", _noVectorLayer);
		}

	}

	/**
	 * Obtiene los atributos(campos especificados en la lista) de un feature seleccionado
	 * @param fields Lista de nombres campos
	 * @return Contenido de los campos especificados
	 */
	public ArrayList<Object> getSelectedFeatureInfo(ArrayList<String> fields) {

		if(_map != null && _map.isDestroyingMap())
			return null;

		FeatureSelector selector=_getSelector();
		if(selector!=null) {
			//Obtener feature
			Feature feature=selector.getSelectedFeature();
			if(feature!=null) {
				// Values come back in the same order as fields. The result is null only when
				// nothing is selected, and an empty list when fields is empty.
				ArrayList<Object> result=new ArrayList<Object>();
				int length=fields.size();
				for(int i=0;i<length;i++)
					result.add(feature.getAttributeValue(fields.get(i)));
				return result;
			}
			else
				return null;
		}
		else
			return null;
	}

	/**
	 * Borrar layer con el nombre
	 * @param name
	 */
	public boolean removeLayer(String name, boolean refresh) {

		if(_map != null && _map.isDestroyingMap())
			return false;

		int length=_map.getNumLayers();
		for(int i=0;i<length;i++) {
			Layer layer=_map.getLayer(i);
			// Exact, case-sensitive comparison. Only the first layer with the name is removed, and
			// every layer must have a non-null name.
			if(layer.getName().compareTo(name)==0) {
				//Borrar layer
				_map.removeLayer(layer, refresh);
				return true;
			}
		}
		return false;

	}

	/**
	 * Desplaza al siguiente elemento en el conjunto actual. Una vez que se llega al ultimo, pasa al primero
	 * @param fields Lista de campos a devolver
	 * @return Lista de valores de los campos solicitados
	 */
	public ArrayList<Object> selectNextFeature(ArrayList<String> fields) {

		if(_map != null && _map.isDestroyingMap())
			return null;

		FeatureSelector selector=_getSelector();
		if(selector!=null) {
			//Seleccionar siguiente elemento
			selector.selectNextFeature();
			//Obtener feature
			Feature feature=selector.getSelectedFeature();
			if(feature!=null) {
				ArrayList<Object> result=new ArrayList<Object>();
				int length=fields.size();
				for(int i=0;i<length;i++)
					result.add(feature.getAttributeValue(fields.get(i)));
				return result;
			}
			else
				return null;
		}
		else
			return null;

	}

	/**
	 * Desplaza al elemento anterior en el conjunto actual. Cuando se llega al primer elemento, se pasa al ultimo
	 * @param fields Lista de campos a devolver
	 * @return Lista de valores de los campos solicitados
	 */
	public ArrayList<Object> selectPreviousFeature(ArrayList<String> fields) {

		if(_map != null && _map.isDestroyingMap())
			return null;

		FeatureSelector selector=_getSelector();
		if(selector!=null) {
			//Seleccionar elemento anterior
			selector.selectPreviousFeature();
			//Obtener feature
			Feature feature=selector.getSelectedFeature();
			if(feature!=null) {
				ArrayList<Object> result=new ArrayList<Object>();
				int length=fields.size();
				for(int i=0;i<length;i++)
					result.add(feature.getAttributeValue(fields.get(i)));
				return result;
			}
			else
				return null;
		}
		else
			return null;
	}

	/**
	 * Establecer una extensión especifica con la proyección especificada
	 * @param minx
	 * @param miny
	 * @param maxx
	 * @param maxy
	 * @param projection Proyección
	 */
	public void setExtent(double minx, double miny, double maxx, double maxy, String projection) {

		if(_map != null && _map.isDestroyingMap())
			return;

		_map.setExtent(new Extent(minx, miny, maxx, maxy, projection));
	}

	/**
	 * Establecer la posicion relativa de los iconos con la posicion especificada
	 * @param newPosition Array con Posiciones relativos al centro de la imagen. Posicion 0 -> Tipo Geometry 0(pe. Point).
	 * Las posiciones posibles RIGHT, LEFT, TOP, BOTTOM, CENTER
	 */
	public void setFeatureIconRelativePosition(String[] newPosition) {

		if(_map != null && _map.isDestroyingMap())
			return;

		_FeatureResourcesPosition=newPosition;
	}

	/**
	 * Asignar el tipo propiedad, lista de valores disponibles y lista de recursos de bitmap de los iconos para cada tipo definido.
	 * En la lista de iconos el tipo de geometria del elemento afecta
	 * @param typeProperty Nombre de la propiedad de tipo
	 * @param types Definicion de la lista de tipos
	 * @param resources Asignacion de los resources cuando no seleccionado
	 * {FERR: [r.drawable.im_ferr1, ...], VALVULA:[r.drawable.value_icon, ...],...}
	 * @param selectedResources Asignacion de los resources cuando seleccionado
	 */
	public void setFeatureIcons(String typeProperty, ArrayList<String> types, ArrayList<Integer> resources, ArrayList<Integer> selectedResources) {

		if(_map != null && _map.isDestroyingMap())
			return;

		_FeatureTypePropertyName=typeProperty;
		_FeatureTypes=types;
		_FeatureResources=resources;
		_SelectedFeatureResources=selectedResources;
	}

	/**
	 * Asignar el tipo propiedad, lista de valores disponibles y lista de recursos de bitmap de normal y seleccionado de los iconos para cada tipo definido.
	 * En la lista de iconos el tipo de geometria del elemento afecta
	 * @param typeProperty Nombre de la propiedad de tipo
	 * @param types Definicion de la lista de tipos
	 * @param resources Asignacion de los resources para cada tipo
	 * @param newPosition Array con Pixel relativos al centro de la imagen. Posicion 0 -> Tipo Geometry 0(pe. Point).
	 * @param selectedResources Recursos cuando seleccionado
	 * @param selectedPosition Array con Pixel relativos al centro de la imagen cuando seleccionado. Posicion 0 -> Tipo Geometry 0(pe. Point).
	 * @param styles Definicion de estilos normales
	 * @param selectedStyles Definicion de estilos cuando estan seleccionados
	 */
	public void setFeatureIconsAndStyles(String typeProperty, ArrayList<String> types, ArrayList<Integer> resources, Pixel[] newPosition, ArrayList<Integer> selectedResources, Pixel[] selectedPosition, ArrayList<Paint> styles, ArrayList<Paint> selectedStyles) {

		if(_map != null && _map.isDestroyingMap())
			return;

		// Any text positions set earlier remain and still take priority over these pixel
		// positions.
		setFeatureIconsAndStyles(typeProperty, types, resources, selectedResources, styles, selectedStyles);
		_FeatureResourcesPixelPosition=newPosition;
		_SelectedFeatureResourcesPixelPosition=selectedPosition;
	}

	/**
	 * Asignar el tipo propiedad, lista de valores disponibles y lista de estilos de dibujado de los iconos para cada tipo definido.
	 * En la lista de iconos el tipo de geometria del elemento afecta
	 * @param typeProperty Nombre de la propiedad de tipo
	 * @param types Definicion de la lista de tipos
	 * @param styles Definicion de la lista de estilos
	 * @param selectedStyles Definicion de la lista de estilos cuando estan seleccionados
	 */
	public void setFeatureStyles(String typeProperty, ArrayList<String> types, ArrayList<Paint> styles, ArrayList<Paint> selectedStyles) {

		if(_map != null && _map.isDestroyingMap())
			return;

		_FeatureTypePropertyName=typeProperty;
		_FeatureTypes=types;
		_FeatureStyles=styles;
		_SelectedFeatureStyles=selectedStyles;
	}

	/**
	 * Establecer la posicion relativa de los iconos cuando seleccionados
	 * con la posicion especificada
	 * @param newPosition Array con Posiciones relativos al centro de la imagen. Posicion 0 -> Tipo Geometry 0(pe. Point).
	 * Las posiciones posibles RIGHT, LEFT, TOP, BOTTOM, CENTER
	 */
	public void setSelectedFeatureIconRelativePosition(String[] newPosition) {

		if(_map != null && _map.isDestroyingMap())
			return;

		_SelectedFeatureResourcesPosition=newPosition;
	}

	/**
	 * Añade una lista de features con las caracteristicas graficas definidas hasta el momento
	 * Este metodo permite borrar el contenido previo y/o hacer zoom en los elementos
	 * @param features Lista de features con Geometry y Attributes definidos
	 * @param layerName Nombre del layer donde cargar los datos. Si no existe, se crea uno nuevo
	 * @param zoom Determina si se hace zoom en los elementos de la nueva lista
	 */
	public boolean addFeatureList(ArrayList<Feature> features, String layerName, boolean zoom) {

		if(_map != null && _map.isDestroyingMap())
			return true;

		Layer newLayer=_map.getLayerByName(layerName);
		Vector vectorLayer=null;
		//Comprobar que ya existe
		if(newLayer!=null) {
			vectorLayer=(Vector)newLayer;
			//Borrar elementos previos
			vectorLayer.clearFeatureList();
		}
		else {
			//Crear el layer vectorial
			vectorLayer=new Vector();
			vectorLayer.setName(layerName);
			//Añadir layer
			_map.addLayer(vectorLayer, false);
		}

		//Guardar estado actual de centrado
		boolean prevZoom=vectorLayer.getCenterInNewAddedData();
		//Establecer nuevo estado
		vectorLayer.setCenterInNewAddedData(zoom);

		boolean result = false;
		// Only this loadData form passes the label property name. Only the other form passes the
		// segment-drawing options.
		if(_featureTypeList==null)
			result=vectorLayer.loadData(features, _FeatureTypePropertyName, _FeatureTypes, _FeatureResources, _SelectedFeatureResources, _FeatureStyles, _SelectedFeatureStyles, _FeatureSelectablePropertyName, _FeatureNavigablePropertyName, _FeatureGeometryDrawSegments, _FeatureGeometryDrawStyle);
		else
			result=vectorLayer.loadData(features, _FeatureTypePropertyName, _featureTypeList, _featureTypeNameList, _FeatureSelectablePropertyName, _FeatureNavigablePropertyName, _FeatureLabelPropertyName);
		//Asignar anterior estado
		vectorLayer.setCenterInNewAddedData(prevZoom);

		// Defaults to true. When false, icons and styles stay as loadData left them on this layer.
		if(_overrideFeatureStyles)
			_assignFeatureIconsAndStyleValues();
		//Refrescar el mapa
		if(_map!=null)
			_map.refreshMap();
		return result;

	}

	/**
	 * Añade una lista de features en formato GeoJSON con las caracteristicas graficas predefinidas
	 * Este metodo permite borrar el contenido previo y/o hacer zoom en los elementos
	 * @param json Lista de features en formato GeoJSON
	 * @param layerName Nombre del layer donde cargar los datos. Si no existe, se crea uno nuevo
	 * @param zoom Determina si se hace zoom en los elementos de la nueva lista
	 */
	public boolean addGeoJSON(JSONObject json, String layerName, boolean zoom) {

		if(_map != null && _map.isDestroyingMap())
			return true;

		Layer newLayer=_map.getLayerByName(layerName);
		Vector vectorLayer=null;
		//Comprobar que ya existe
		if(newLayer!=null) {
			vectorLayer=(Vector)newLayer;
			//Borrar elementos previos
			vectorLayer.clearFeatureList();
		}
		else {
			//Crear el layer vectorial
			vectorLayer=new Vector();
			vectorLayer.setName(layerName);
			//Añadir layer
			_map.addLayer(vectorLayer, false);
		}

		//Guardar estado actual de centrado
		boolean prevZoom=vectorLayer.getCenterInNewAddedData();
		//Establecer nuevo estado
		vectorLayer.setCenterInNewAddedData(zoom);
		//Añadir l formato al layer
		Format format = new GeoJSON();
		//Agregar la projection externa
		if(vectorLayer.getProjection()!=null)
			format.setExternalProjection(vectorLayer.getProjection());
		else
			format.setExternalProjection(_map.getProjection());
		vectorLayer.setFormat(format);

		boolean result = false;
		if(_featureTypeList==null)
			result=vectorLayer.loadData(json, _FeatureTypePropertyName, _FeatureTypes, _FeatureResources, _SelectedFeatureResources, _FeatureStyles, _SelectedFeatureStyles, _FeatureSelectablePropertyName, _FeatureNavigablePropertyName, _FeatureGeometryDrawSegments, _FeatureGeometryDrawStyle);
		else
			result=vectorLayer.loadData(json, _FeatureTypePropertyName, _featureTypeList, _featureTypeNameList, _FeatureSelectablePropertyName, _FeatureNavigablePropertyName, _FeatureLabelPropertyName);
		//Asignar anterior estado
		vectorLayer.setCenterInNewAddedData(prevZoom);

		if(_overrideFeatureStyles)
			_assignFeatureIconsAndStyleValues();
		//Refrescar el mapa
		if(_map!=null)
			_map.refreshMap();
		return result;

	}

	/**
	 * Añade un punto con el bitmap como icono en las coordenadas especificadas con la posicion especificada
	 * @param x Coordenada X del punto
	 * @param y Coordenada Y del punto
	 * @param icon Icono a usar
	 * @param iconPosition Posicion del icono ({"RIGHT","LEFT","TOP","BOTTOM","CENTER",""})
	 * @param selectable Permite seleccionar el punto
	 */
	public void addPoint(double x,double y,Bitmap icon,String iconPosition,boolean selectable) {

		if(_map != null && _map.isDestroyingMap())
			return;

		Vector vectorLayer=_getVectorLayer();
		if(vectorLayer!=null) {
			//Construir el feature
			Feature feature=new Feature(new Point(x, y));
			Marker marker=new Marker(icon);
			//Determinar si es seleccionable
			feature.setTouchable(selectable);
			_setMarkerPosition(marker, iconPosition);
			feature.setIconImage(marker);
			//Añadir al vector
			vectorLayer.addFeature(feature);
		}
		else{
			android.util.Log.w("[Facade]", _noVectorLayer);
		}

	}

	/**
	 * Asignar el tipo propiedad, lista de valores disponibles y lista de recursos de bitmap de los iconos para cada tipo definido.
	 * En la lista de iconos el tipo de geometria del elemento afecta
	 * @param typeProperty Nombre de la propiedad de tipo
	 * @param types Definicion de la lista de tipos
	 * @param resources Asignacion de los resources cuando no seleccionado
	 * {FERR: [r.drawable.im_ferr1, ...], VALVULA:[r.drawable.value_icon, ...],...}
	 * @param selectedResources Asignacion de ls resources cuando seleccionado
	 * @param newPosition Array con Pixel relativos al centro de la imagen. Posicion 0 -> Tipo Geometry 0(pe. Point)
	 */
	public void setFeatureIcons(String typeProperty, ArrayList<String> types, ArrayList<Integer> resources, ArrayList<Integer> selectedResources, Pixel[] newPosition) {

		if(_map != null && _map.isDestroyingMap())
			return;

		// Any text positions set earlier still take priority over these pixel positions.
		setFeatureIcons(typeProperty, types, resources, selectedResources);
		_FeatureResourcesPixelPosition=newPosition;
	}

	/**
	 * Asignar la lista de estilos para aplicar en la lista en orden a los features cargados más adelante
	 * (Se debe cargar esta lista cuando todos los tipos son iguales)
	 * @param styles Array de estilos
	 */
	public void setFeatureStyles(ArrayList<Paint> styles) {

		if(_map != null && _map.isDestroyingMap())
			return;

		_FeatureStyles=styles;
	}

	/**
	 * Añade una lista de features con las caracteristicas graficas definidas hasta el momento
	 * Este metodo permite borrar el contenido previo y/o hacer zoom en los elementos
	 * @param features Lista de features con Geometry y Attributes definidos
	 * @param layerName Nombre del layer donde cargar los datos. Si no existe, se crea uno nuevo
	 * @param zoom Determina si se hace zoom en los elementos de la nueva lista
	 * @param maxScaleLimit Escala máxima donde se dibuja el layer. Si es mayor, no se dibuja
	 */
	public boolean addFeatureList(ArrayList<Feature> features, String layerName, boolean zoom, double maxScaleLimit) {

		if(_map != null && _map.isDestroyingMap())
			return true;

		Layer newLayer=_map.getLayerByName(layerName);
		Vector vectorLayer=null;
		//Comprobar que ya existe
		if(newLayer!=null) {
			vectorLayer=(Vector)newLayer;
			//Borrar elementos previos
			vectorLayer.clearFeatureList();
		}
		else {
			//Crear el layer vectorial
			vectorLayer=new Vector();
			vectorLayer.setName(layerName);
			// The scale limit is only applied when the layer is created. A layer that already
			// exists under this name keeps its earlier limit.
			vectorLayer.setScaleLimit(maxScaleLimit);
			//Añadir layer
			_map.addLayer(vectorLayer, false);
		}

		//Guardar estado actual de centrado
		boolean prevZoom=vectorLayer.getCenterInNewAddedData();
		//Establecer nuevo estado
		vectorLayer.setCenterInNewAddedData(zoom);

		boolean result = false;
		if(_featureTypeList==null)
			result=vectorLayer.loadData(features, _FeatureTypePropertyName, _FeatureTypes, _FeatureResources, _SelectedFeatureResources, _FeatureStyles, _SelectedFeatureStyles, _FeatureSelectablePropertyName, _FeatureNavigablePropertyName, _FeatureGeometryDrawSegments, _FeatureGeometryDrawStyle);
		else
			result=vectorLayer.loadData(features, _FeatureTypePropertyName, _featureTypeList, _featureTypeNameList, _FeatureSelectablePropertyName, _FeatureNavigablePropertyName, _FeatureLabelPropertyName);
		//Asignar anterior estado
		vectorLayer.setCenterInNewAddedData(prevZoom);

		if(_overrideFeatureStyles)
			_assignFeatureIconsAndStyleValues();
		//Refrescar el mapa
		if(_map!=null)
			_map.refreshMap();
		return result;

	}

	/**
	 * Añade una lista de features en formato GeoJSON con las caracteristicas graficas predefinidas
	 * Este metodo permite borrar el contenido previo y/o hacer zoom en los elementos
	 * @param json Lista de features en formato GeoJSON
	 * @param layerName Nombre del layer donde cargar los datos. Si no existe, se crea uno nuevo
	 * @param zoom Determina si se hace zoom en los elementos de la nueva lista
	 * @param maxScaleLimit Escala máxima donde se dibuja el layer. Si es mayor, no se dibuja
	 */
	public boolean addGeoJSON(JSONObject json, String layerName, boolean zoom, double maxScaleLimit) {

		if(_map != null && _map.isDestroyingMap())
			return true;

		Layer newLayer=_map.getLayerByName(layerName);
		Vector vectorLayer=null;
		//Comprobar que ya existe
		if(newLayer!=null) {
			vectorLayer=(Vector)newLayer;
			//Borrar elementos previos
			vectorLayer.clearFeatureList();
		}
		else {
			//Crear el layer vectorial
			vectorLayer=new Vector();
			vectorLayer.setName(layerName);
			vectorLayer.setScaleLimit(maxScaleLimit);
			//Añadir layer
			_map.addLayer(vectorLayer, false);
		}

		//Guardar estado actual de centrado
		boolean prevZoom=vectorLayer.getCenterInNewAddedData();
		//Establecer nuevo estado
		vectorLayer.setCenterInNewAddedData(zoom);
		//Añadir l formato al layer
		Format format = new GeoJSON();
		//Agregar la projection externa
		if(vectorLayer.getProjection()!=null)
			format.setExternalProjection(vectorLayer.getProjection());
		else
			format.setExternalProjection(_map.getProjection());
		vectorLayer.setFormat(format);

		boolean result = false;
		if(_featureTypeList==null)
			result=vectorLayer.loadData(json, _FeatureTypePropertyName, _FeatureTypes, _FeatureResources, _SelectedFeatureResources, _FeatureStyles, _SelectedFeatureStyles, _FeatureSelectablePropertyName, _FeatureNavigablePropertyName, _FeatureGeometryDrawSegments, _FeatureGeometryDrawStyle);
		else
			result=vectorLayer.loadData(json, _FeatureTypePropertyName, _featureTypeList, _featureTypeNameList, _FeatureSelectablePropertyName, _FeatureNavigablePropertyName, _FeatureLabelPropertyName);
		//Asignar anterior estado
		vectorLayer.setCenterInNewAddedData(prevZoom);

		if(_overrideFeatureStyles)
			_assignFeatureIconsAndStyleValues();
		//Refrescar el mapa
		if(_map!=null)
			_map.refreshMap();
		return result;

	}

	/**
	 * Añade un punto con el bitmap como icono en las coordenadas especificadas
	 * @param x Coordenada X del punto
	 * @param y Coordenada Y del punto
	 * @param icon Icono a usar
	 * @param selectable Permite seleccionar el punto
	 */
	public void addPoint(double x,double y,Bitmap icon,boolean selectable) {

		if(_map != null && _map.isDestroyingMap())
			return;

		Vector vectorLayer=_getVectorLayer();
		if(vectorLayer!=null) {
			//Construir el feature
			Feature feature=new Feature(new Point(x, y));
			Marker marker=new Marker(icon);
			feature.setIconImage(marker);
			//Determinar si es seleccionable
			feature.setTouchable(selectable);
			//Añadir al vector
			vectorLayer.addFeature(feature);
		}
		else{
			android.util.Log.w("[Facade]", _noVectorLayer);
		}

	}

	/**
	 * Asignar el tipo propiedad, lista de valores disponibles y lista de recursos de bitmap de los iconos para cada tipo definido.
	 * En la lista de iconos el tipo de geometria del elemento afecta
	 * @param typeProperty Nombre de la propiedad de tipo
	 * @param types Definicion de la lista de tipos
	 * @param resources Asignacion de los resources cuando no seleccionado
	 * {FERR: [r.drawable.im_ferr1, ...], VALVULA:[r.drawable.value_icon, ...],...}
	 * @param selectedResources Asignacion de ls resources cuando seleccionado
	 * @param newPosition Array con Posiciones relativos al centro de la imagen. Posicion 0 -> Tipo Geometry 0(pe. Point).
	 * Las posiciones posibles RIGHT, LEFT, TOP, BOTTOM, CENTER
	 */
	public void setFeatureIcons(String typeProperty, ArrayList<String> types, ArrayList<Integer> resources, ArrayList<Integer> selectedResources, String[] newPosition) {

		if(_map != null && _map.isDestroyingMap())
			return;

		setFeatureIcons(typeProperty, types, resources, selectedResources);
		_FeatureResourcesPosition=newPosition;
	}

	public void setFeatureIconsAndStyles(String typeProperty, ArrayList<String> types, ArrayList<Integer> resources, String[] newPosition, ArrayList<Integer> selectedResources, String[] selectedPosition, ArrayList<Paint> styles, ArrayList<Paint> selectedStyles) {

		if(_map != null && _map.isDestroyingMap())
			return;

		setFeatureIconsAndStyles(typeProperty, types, resources, selectedResources, styles, selectedStyles);
		_FeatureResourcesPosition=newPosition;
		_SelectedFeatureResourcesPosition=selectedPosition;
	}

	/**
	 * Añade una lista de features con las caracteristicas graficas definidas hasta el momento
	 * @param features Lista de features con Geometry y Attributes definidos
	 * @param zoom Determina si se hace zoom en los elementos de la nueva lista
	 */
	public boolean addFeatureList(ArrayList<Feature> features, boolean zoom) {

		if(_map != null && _map.isDestroyingMap())
			return true;

		Vector vectorLayer=_getVectorLayer();
		if(vectorLayer!=null) {
			//Guardar estado actual de centrado
			boolean prevZoom=vectorLayer.getCenterInNewAddedData();
			//Establecer nuevo estado
			vectorLayer.setCenterInNewAddedData(zoom);
			boolean result = vectorLayer.loadData(features, _FeatureTypePropertyName, _FeatureTypes, _FeatureResources, _SelectedFeatureResources, _FeatureStyles, _SelectedFeatureStyles, _FeatureSelectablePropertyName, _FeatureNavigablePropertyName, _FeatureGeometryDrawSegments, _FeatureGeometryDrawStyle);
			//Asignar anterior estado
			vectorLayer.setCenterInNewAddedData(prevZoom);
			_assignFeatureIconsAndStyleValues();
			return result;
		}
		else{
			android.util.Log.w("[Facade]", _noVectorLayer);
		}

		return false;

	}

	/**
	 * Añade una lista de features en formato GeoJSON con las caracteristicas graficas predefinidas
	 * @param json Lista de features en formato GeoJSON
	 * @param zoom Determina si se hace zoom en los elementos de la nueva lista
	 */
	public boolean addGeoJSON(JSONObject json, boolean zoom) {

		if(_map != null && _map.isDestroyingMap())
			return true;

		Vector vectorLayer=_getVectorLayer();
		if(vectorLayer!=null) {
			//Guardar estado actual de centrado
			boolean prevZoom=vectorLayer.getCenterInNewAddedData();
			//Establecer nuevo estado
			vectorLayer.setCenterInNewAddedData(zoom);
			//Añadir l formato al layer
			Format format = new GeoJSON();
			//Agregar la projection externa
			if(vectorLayer.getProjection()!=null)
				format.setExternalProjection(vectorLayer.getProjection());
			else
				format.setExternalProjection(_map.getProjection());
			vectorLayer.setFormat(format);

			boolean result = vectorLayer.loadData(json, _FeatureTypePropertyName, _FeatureTypes, _FeatureResources, _SelectedFeatureResources, _FeatureStyles, _SelectedFeatureStyles, _FeatureSelectablePropertyName, _FeatureNavigablePropertyName, _FeatureGeometryDrawSegments, _FeatureGeometryDrawStyle);
			//Asignar anterior estado
			vectorLayer.setCenterInNewAddedData(prevZoom);
			_assignFeatureIconsAndStyleValues();
			return result;
		}
		else{
			android.util.Log.w("[Facade]", _noVectorLayer);
		}

		return false;

	}

	/**
	 * Añade un punto con el bitmap como icono en las coordenadas especificadas
	 * @param x Coordenada X del punto
	 * @param y Coordenada Y del punto
	 * @param id Identificador del elemento
	 * @param icon Icono a usar
	 */
	public void addPoint(double x,double y,String id,Bitmap icon) {

		if(_map != null && _map.isDestroyingMap())
			return;

		Vector vectorLayer=_getVectorLayer();
		if(vectorLayer!=null) {
			//Construir el feature
			Feature feature=new Feature(id, new Point(x, y));
			Marker marker=new Marker(icon);
			feature.setIconImage(marker);
			//Añadir al vector
			vectorLayer.addFeature(feature);
		}
		else{
			android.util.Log.w("[Facade]", _noVectorLayer);
		}

	}

	/**
	 * Asignar el tipo propiedad, lista de valores disponibles y lista de recursos de bitmap de los iconos para cada tipo definido.
	 * En la lista de iconos el tipo de geometria del elemento afecta
	 * @param typeProperty Nombre de la propiedad de tipo
	 * @param types Definicion de la lista de tipos
	 * @param resources Asignacion de los resources cuando no seleccionado
	 * {FERR: [r.drawable.im_ferr1, ...], VALVULA:[r.drawable.value_icon, ...],...}
	 * @param newPosition Array con Pixel relativos al centro de la imagen. Posicion 0 -> Tipo Geometry 0(pe. Point).
	 */
	public void setFeatureIcons(String typeProperty, ArrayList<String> types, ArrayList<Integer> resources, Pixel[] newPosition) {

		if(_map != null && _map.isDestroyingMap())
			return;

		setFeatureIcons(typeProperty, types, resources);
		_FeatureResourcesPixelPosition=newPosition;
	}

	/**
	 * Añade un punto con el bitmap como icono en las coordenadas especificadas con la posicion especificada
	 * @param x Coordenada X del punto
	 * @param y Coordenada Y del punto
	 * @param id Identificador del elemento
	 * @param icon Icono a usar
	 * @param iconPosition Posicion del icono ({"RIGHT","LEFT","TOP","BOTTOM","CENTER",""})
	 */
	public void addPoint(double x,double y,String id,Bitmap icon,String iconPosition) {

		if(_map != null && _map.isDestroyingMap())
			return;

		Vector vectorLayer=_getVectorLayer();
		if(vectorLayer!=null) {
			//Construir el feature
			Feature feature=new Feature(id, new Point(x, y));
			Marker marker=new Marker(icon);
			_setMarkerPosition(marker, iconPosition);
			feature.setIconImage(marker);
			//Añadir al vector
			vectorLayer.addFeature(feature);
		}
		else{
			android.util.Log.w("[Facade]", _noVectorLayer);
		}

	}

	/**
	 * Asignar el tipo propiedad, lista de valores disponibles y lista de recursos de bitmap de los iconos para cada tipo definido.
	 * En la lista de iconos el tipo de geometria del elemento afecta
	 * @param typeProperty Nombre de la propiedad de tipo
	 * @param types Definicion de la lista de tipos
	 * @param resources Asignacion de los resources cuando no seleccionado
	 * {FERR: [r.drawable.im_ferr1, ...], VALVULA:[r.drawable.value_icon, ...],...}
	 * @param newPosition Array con Posiciones relativos al centro de la imagen. Posicion 0 -> Tipo Geometry 0(pe. Point).
	 * Las posiciones posibles RIGHT, LEFT, TOP, BOTTOM, CENTER
	 */
	public void setFeatureIcons(String typeProperty, ArrayList<String> types, ArrayList<Integer> resources, String[] newPosition) {

		if(_map != null && _map.isDestroyingMap())
			return;

		setFeatureIcons(typeProperty, types, resources);
		_FeatureResourcesPosition=newPosition;
	}

	/**
	 * Añade un punto con el bitmap como icono en las coordenadas especificadas con la posicion especificada
	 * @param x Coordenada X del punto
	 * @param y Coordenada Y del punto
	 * @param id Identificador del elemento
	 * @param icon Icono a usar
	 * @param iconPosition Posicion del icono ({"RIGHT","LEFT","TOP","BOTTOM","CENTER",""})
	 * @param selectable Permite seleccionar el punto
	 */
	public void addPoint(double x,double y,String id,Bitmap icon,String iconPosition,boolean selectable) {

		if(_map != null && _map.isDestroyingMap())
			return;

		Vector vectorLayer=_getVectorLayer();
		if(vectorLayer!=null) {
			//Construir el feature
			Feature feature=new Feature(id, new Point(x, y));
			Marker marker=new Marker(icon);
			_setMarkerPosition(marker, iconPosition);
			feature.setIconImage(marker);
			feature.setTouchable(selectable);
			//Añadir al vector
			vectorLayer.addFeature(feature);
		}
		else{
			android.util.Log.w("[Facade]", _noVectorLayer);
		}

	}

	/**
	 * Añade un punto con el bitmap como icono en las coordenadas especificadas
	 * @param x Coordenada X del punto
	 * @param y Coordenada Y del punto
	 * @param id Identificador del elemento
	 * @param icon Icono a usar
	 * @param selectable Permite seleccionar el punto
	 */
	public void addPoint(double x,double y,String id,Bitmap icon,boolean selectable) {

		if(_map != null && _map.isDestroyingMap())
			return;

		Vector vectorLayer=_getVectorLayer();
		if(vectorLayer!=null) {
			//Construir el feature
			Feature feature=new Feature(id, new Point(x, y));
			Marker marker=new Marker(icon);
			feature.setIconImage(marker);
			//Determinar si el icono es seleccionable
			feature.setTouchable(selectable);
			//Añadir al vector
			vectorLayer.addFeature(feature);
		}
		else{
			android.util.Log.w("[Facade]", _noVectorLayer);
		}

	}

	/**
	 * Constructor
	 * @param map
	 */
	public Facade (Map map) {
		_map=map;
	}

	/**
	 * Obtener el primer layer de datos tipo vector del mapa
	 * @return Layer vectorial o nulo si no existe
	 */
	private Vector _getVectorLayer(){

		if(_map != null && _map.isDestroyingMap())
			return null;

		//Buscar tipo vector
		int length=_map.getNumLayers();
		// i is declared outside the loop so it still points at the first Vector after the break.
		// If i equals length, the map has none.
		int i=0;
		//Buscar el primer layer vector
		for(;i<length;i++)
			if(_map.getLayer(i) instanceof Vector)
				break;
		//Si encontrado
		if(i<length)
			return (Vector) _map.getLayer(i);
		//Si no encontrado
		else
			return null;

	}

	/**
	 * Asignar a los features los iconos y estilos
	 */
	protected void _assignFeatureIconsAndStyleValues() {

		if(_map != null && _map.isDestroyingMap())
			return;

		int numLayers=_map.getNumLayers();
		// Walks every vector layer, not only the one just loaded. Each call appends another style
		// to every matching feature already on the map and selects the newest one, so the styles
		// on a feature grow with each reload.
		for (int index=0; index < numLayers; index ++) {
			Layer layer=_map.getLayer(index);
			if (layer instanceof Vector) {
				Vector localVectorLayer=(Vector)layer;
				//Recorrer los features, aplicando colores e iconos segun el tipo
				int featureListLength=localVectorLayer.getNumFeatures();
				for(int i=0;i<featureListLength;i++) {
					//Obtener el item indicado
					Feature currentItem=localVectorLayer.getFeature(i);
					//Si la features debe ser dibujado segun tipo
					if(_featureTypeList==null) {
						if(currentItem.getGeometry()!=null&&(_map!=null)){
							//Si definidos los tipos validos
							if(_FeatureTypes!=null){
								// The type attribute must be a String for this cast to succeed.
								// Features without it, or whose value is not in _FeatureTypes,
								// keep whatever icons and styles they already had.
								String type=(String)currentItem.getAttributeValue(_FeatureTypePropertyName);
								if(type!=null) {
									//Buscar la posicion de ese tipo en la lista de tipos disponibles
									int index_type=_FeatureTypes.indexOf(type);
									if(index_type>=0){
										// Icons are only assigned to Point geometries. Lines and
										// polygons of a listed type still get styles below.
										if(currentItem.getGeometry() instanceof Point) {
											Bitmap icon=null;
											// The resource list wins only while the index is in
											// range. Example: types ["A","B"] with resources [r1].
											// A "B" feature has index 1, which is not less than
											// size 1, so the icon comes from the factory's get(1).
											// With no factory, its icon is left unchanged.
											if(_FeatureResources!=null && index_type < _FeatureResources.size())
												icon=BitmapFactory.decodeResource(_map.getContext().getResources(), _FeatureResources.get(index_type));
											else if(_FeatureIconFactory != null)
												icon=_FeatureIconFactory.get(index_type);

											if(icon!=null) {
												Marker mark=new Marker(icon);
												//Si definida la posicion(nueva empleada)
												if(_FeatureResourcesPosition!=null&&_FeatureResourcesPosition.length>index_type&&_FeatureResourcesPosition[index_type]!=null) {
													_setMarkerPosition(mark, _FeatureResourcesPosition[index_type]);
												}
												//Si definida la posicion(anterior)
												else if(_FeatureResourcesPixelPosition!=null&&_FeatureResourcesPixelPosition.length>index_type&&_FeatureResourcesPixelPosition[index_type]!=null) {
													mark.setGravityPoint(_FeatureResourcesPixelPosition[index_type]);
												}
												currentItem.setIconImage(mark);
											}

											Bitmap bitmapSelected=null;
											if((_SelectedFeatureResources!=null) && (index_type < _SelectedFeatureResources.size()))
												bitmapSelected=BitmapFactory.decodeResource(_map.getContext().getResources(), _SelectedFeatureResources.get(index_type));
											else if(_SelectedFeatureIconFactory != null)
												bitmapSelected=_SelectedFeatureIconFactory.get(index_type);

											if(bitmapSelected!=null) {
												Marker mark=new Marker(bitmapSelected);
												//Si definida la posicion(nueva)
												if(_SelectedFeatureResourcesPosition!=null&&_SelectedFeatureResourcesPosition.length>index_type&&_SelectedFeatureResourcesPosition[index_type]!=null) {
													_setMarkerPosition(mark, _SelectedFeatureResourcesPosition[index_type]);
												}
												//Si definida la posicion(anterior)
												else if(_SelectedFeatureResourcesPixelPosition!=null&&_SelectedFeatureResourcesPixelPosition.length>index_type&&_SelectedFeatureResourcesPixelPosition[index_type]!=null) {
													mark.setGravityPoint(_SelectedFeatureResourcesPixelPosition[index_type]);
												}
												currentItem.setSelectedIconImage(mark);
											}
										}

										//Establecer el estilo de dibujado segun tipo
										if((_FeatureStyles!=null) && (index_type >= 0 && index_type<_FeatureStyles.size())) {
											//Add style
											currentItem.addStyle(_FeatureStyles.get(index_type));
											// The style just appended is the last one, so its
											// index is getNumStyles()-1. The selected-state style
											// is only added when a normal style exists for the
											// same index.
											currentItem.selectStyle(currentItem.getNumStyles()-1);
											if((_SelectedFeatureStyles!=null) && (index_type >= 0 && index_type<_SelectedFeatureStyles.size())) {
												//Add style
												currentItem.addStyle(_SelectedFeatureStyles.get(index_type));
												currentItem.selectStyleWhenSelected(currentItem.getNumStyles()-1);
											}
										}
									}
								}
							}
						}
					}
					else {
						String type=(String)currentItem.getAttributeValue(_FeatureTypePropertyName);
						if(type!=null) {
							//Buscar la posicion de ese tipo en la lista de tipos disponibles
							int index_type=_featureTypeNameList.indexOf(type);
							if(index_type>=0){
								if((index_type >= 0) && (currentItem.getGeometry() instanceof Point)) {
									Bitmap icon=null;
									if(_featureTypeList.get(index_type).getResource()!=null)
										icon=BitmapFactory.decodeResource(_map.getContext().getResources(), _featureTypeList.get(index_type).getResource());
									else if(_FeatureIconFactory != null)
										icon=_FeatureIconFactory.get(index_type);

									if(icon!=null) {
										Marker mark=new Marker(icon);
										//Si definida la posicion(nueva)
										if(_featureTypeList.get(index_type).getResourcePosition()!=null) {
											_setMarkerPosition(mark, _featureTypeList.get(index_type).getResourcePosition());
										}
										//Si definida la posicion(anterior)
										else if(_featureTypeList.get(index_type).getResourcePixelPosition()!=null) {
											mark.setGravityPoint(_featureTypeList.get(index_type).getResourcePixelPosition());
										}
										currentItem.setIconImage(mark);
									}

									Bitmap bitmapSelected=null;
									if(_featureTypeList.get(index_type).getSelectedResource()!=null)
										bitmapSelected=BitmapFactory.decodeResource(_map.getContext().getResources(), _featureTypeList.get(index_type).getSelectedResource());
									else if(_SelectedFeatureIconFactory != null)
										bitmapSelected=_SelectedFeatureIconFactory.get(index_type);

									if(bitmapSelected!=null) {
										Marker mark=new Marker(bitmapSelected);
										//Si definida la posicion(nueva)
										if(_featureTypeList.get(index_type).getSelectedResourcePosition()!=null) {
											_setMarkerPosition(mark, _featureTypeList.get(index_type).getSelectedResourcePosition());
										}
										//Si definida la posicion(anterior)
										else if(_featureTypeList.get(index_type).getSelectedResourcePixelPosition()!=null) {
											mark.setGravityPoint(_featureTypeList.get(index_type).getSelectedResourcePixelPosition());
										}
										currentItem.setSelectedIconImage(mark);
									}

								}
								//Si existe conf para el estilo
								if(_featureTypeList.get(index_type).getStyle()!=null) {
									//Add style
									currentItem.addStyle(_featureTypeList.get(index_type).getStyle());
									currentItem.selectStyle(currentItem.getNumStyles()-1);
									if(_featureTypeList.get(index_type).getSelectedStyle()!=null) {
										//Add style
										currentItem.addStyle(_featureTypeList.get(index_type).getSelectedStyle());
										currentItem.selectStyleWhenSelected(currentItem.getNumStyles()-1);
									}
								}
								//MapTipContent
								if(_featureTypeList.get(index_type).getMapTipContent()!=null) {
									// Picks the setMapTipContent overload that matches whichever
									// of offset and options are configured. Content alone uses the
									// single-argument form.
									if(_featureTypeList.get(index_type).getMapTipOffset()!=null && _featureTypeList.get(index_type).getMapTipOptions()!=null)
										currentItem.setMapTipContent(_featureTypeList.get(index_type).getMapTipContent(), _featureTypeList.get(index_type).getMapTipOffset(), _featureTypeList.get(index_type).getMapTipOptions());
									else if(_featureTypeList.get(index_type).getMapTipOffset()!=null)
										currentItem.setMapTipContent(_featureTypeList.get(index_type).getMapTipContent(), _featureTypeList.get(index_type).getMapTipOffset());
									else if(_featureTypeList.get(index_type).getMapTipOptions()!=null)
										currentItem.setMapTipContent(_featureTypeList.get(index_type).getMapTipContent(), _featureTypeList.get(index_type).getMapTipOptions());
									else
										currentItem.setMapTipContent(_featureTypeList.get(index_type).getMapTipContent());
								}
							}
						}
					}
				}
			}
		}

	}

	/**
	 * Obtener el control selector de features del mapa
	 * @return Selector o nulo si no existe
	 */
	protected FeatureSelector _getSelector() {

		if(_map != null && _map.isDestroyingMap())
			return null;

		// The loop stops at the first FeatureSelector. Returns null when the map has no such
		// control.
		FeatureSelector selector=null;
		//Recorrer los controles
		for(int i=0;i<_map.getNumControls() && selector==null;i++)
			//Si es el selector
			if(_map.getControl(i) instanceof FeatureSelector)
				selector=(FeatureSelector)_map.getControl(i);
		return selector;
	}

	/**
	 * Definir el comprobador de los elemento seleccionables
	 * @param propertyName Nombre del campo boolean o string "true"/"false" indicando si es seleccionable o no
	 */
	protected void _setFeatureSelectableValues(String propertyName) {

		if(_map != null && _map.isDestroyingMap())
			return;

		int numLayers=_map.getNumLayers();
		for (int index=0; index < numLayers; index ++) {
			Layer layer=_map.getLayer(index);
			if (layer instanceof Vector) {
				Vector localVectorLayer=(Vector)layer;
				//Recorrer los features
				int featureListLength=localVectorLayer.getNumFeatures();
				for(int i=0;i<featureListLength;i++) {
					//Obtener el item indicado
					Feature currentItem=localVectorLayer.getFeature(i);
					//Aplicar los valores
					currentItem.setSelectable( ((currentItem.getAttributeValue(propertyName) instanceof Boolean && (Boolean)currentItem.getAttributeValue(propertyName)) ||
							(currentItem.getAttributeValue(propertyName) instanceof String && ((String)currentItem.getAttributeValue(propertyName)).toLowerCase().compareTo("true")==0) ));
				}
			}
		}

	}

	/**
	 * Establecer la posicion del icono segun texto
	 * {"RIGHT","TOP","LEFT","CENTER","","BOTTOM"}
	 * @param marker
	 * @param iconPosition
	 */
	protected void _setMarkerPosition(Marker marker, String iconPosition) {

		if(_map != null && _map.isDestroyingMap())
			return;

		// Matching ignores case. Any other text, including "" and "CENTER", falls back to the
		// center. A null iconPosition throws on toUpperCase.
		if(iconPosition.toUpperCase().compareTo("RIGHT")==0)
			marker.setRightGravityPoint();
		else if(iconPosition.toUpperCase().compareTo("LEFT")==0)
			marker.setLeftGravityPoint();
		else if(iconPosition.toUpperCase().compareTo("TOP")==0)
			marker.setTopGravityPoint();
		else if(iconPosition.toUpperCase().compareTo("BOTTOM")==0)
			marker.setBottomGravityPoint();
		else
			marker.setCenterGravityPoint();
	}

	public void addFeatureType(FeatureTypeGraphicConf featureType) {

		if(_map != null && _map.isDestroyingMap())
			return;

		//Si no creada la lista
		if(_featureTypeList==null) {
			// _featureTypeList and _featureTypeNameList are kept parallel: the name at i is
			// getTypeName() of the configuration at i.
			_featureTypeList=new ArrayList<FeatureTypeGraphicConf>();
			_featureTypeNameList=new ArrayList<String>();
		}
		//Añadir el objeto
		_featureTypeList.add(featureType);
		// Nothing prevents duplicates. Adding a second configuration with the same type name
		// appends another entry.
		_featureTypeNameList.add(featureType.getTypeName());
	}

	public void addFeatureTypes(ArrayList<FeatureTypeGraphicConf> featureList) {

		if(_map != null && _map.isDestroyingMap())
			return;

		//Si ya creada la lista
		if(_featureTypeList!=null) {
			//Añadir de la lista de seggunda a la primera
			_featureTypeList.addAll(featureList);
			//Añadir los nombres a la lista de nombres
			int length=featureList.size();
			for(int i=0;i<length;i++)
				_featureTypeNameList.add(featureList.get(i).getTypeName());
		}
		else {
			// The caller's list is adopted by reference. Later addFeatureType calls append to that
			// same list object.
			_featureTypeList=featureList;
			//Construir la nueva lista de nombres
			_featureTypeNameList=new ArrayList<String>();
			int length=featureList.size();
			for(int i=0;i<length;i++)
				_featureTypeNameList.add(featureList.get(i).getTypeName());
		}

	}

	/**
	 * Centrar el mapa usando las extensiones de todos los elementos de todos los layers
	 */
	public boolean centerExtentInFeatures() {

		if(_map != null && _map.isDestroyingMap())
			return false;

		//Obtener layers vectoriales
		Extent extent=null;
		Vector vLayer=null;
		//Obtener lista items
		Feature item=null;
		int numLayers=_map.getNumLayers();
		for(int i=0;i<numLayers;i++) {
			if(_map.getLayer(i) instanceof Vector) {
				vLayer=(Vector)_map.getLayer(i);
				int length=vLayer.getNumFeatures();
				for(int j=0;j<length;j++) {
					item=vLayer.getFeature(j);
					if(item==null || item.getGeometry()==null || item.getGeometry().getBounds()==null)
						continue;
					Extent tmpExtent = item.getGeometry().getBounds();
					if(tmpExtent!=null) {
						//Si no hay extension
						if(extent==null)
							extent=tmpExtent.clone();
						else {
							// Later bounds are reprojected into the projection of the first bounds
							// found, on a clone, before being merged.
							if(tmpExtent.getProjection().compareTo(extent.getProjection())!=0){
								tmpExtent=tmpExtent.clone();
								tmpExtent.changeProjection(extent.getProjection());
							}
							//Si el min menor, asignar
							if(tmpExtent.getMinX()<extent.getMinX())
								extent.setMinX(tmpExtent.getMinX());
							if(tmpExtent.getMinY()<extent.getMinY())
								extent.setMinY(tmpExtent.getMinY());
							//Si el max mayor
							if(tmpExtent.getMaxX()>extent.getMaxX())
								extent.setMaxX(tmpExtent.getMaxX());
							if(tmpExtent.getMaxY()>extent.getMaxY())
								extent.setMaxY(tmpExtent.getMaxY());
						}
					}
				}
			}
		}
		if(extent!=null) {
			_map.setExtent(extent);
			// If the extent the map settles on still does not contain the union, it zooms out by
			// exactly one level. This happens once, not in a loop.
			if(!_map.getExtent().contains(extent))
				_map.zoomTo(_map.getZoomLvl()-1);
		}

		// Returns false when no vector layer holds a feature with bounds, and in that case the map
		// is not moved.
		return (extent!=null);

	}

	public void destroyMap(boolean clearMapData) {
		_map.destroy(true);
	}

	public boolean deviceHasMultiTouchSupport() {

		if(_map != null && _map.isDestroyingMap())
			return false;

		// Check multitouch support
		if ( Build.VERSION.RELEASE.startsWith("1.") ) {
			return false; // no multitouch support
		}else{
			try {
				return _map.getContext().getPackageManager().hasSystemFeature("android.hardware.touchscreen.multitouch");
			}catch ( Exception e) {
				return false; // no multitouch support
			}
		}
	}

	public Extent getExtent() {

		if(_map != null && _map.isDestroyingMap())
			return null;

		return _map.getExtent();
	}

	public Map getMap() {
		return _map;
	}

	public MapTip getVisibleMapTip(int index) {

		if(_map != null && _map.isDestroyingMap())
			return null;

		return _map.getVisibleMapTip(index);
	}

	public int getVisibleMapTipNumber() {

		if(_map != null && _map.isDestroyingMap())
			return 0;

		return _map.getVisibleMapTipCount();
	}

	public boolean isLocationInExtent(Coordinates coords, Extent extent) {

		if(_map != null && _map.isDestroyingMap())
			return false;

		// Uses only the given extent, which must be non-null. The map's extent plays no part.
		return extent.contains(coords);
	}

	public void removeFeatureType(String featureTypeName) {

		if(_map != null && _map.isDestroyingMap())
			return;

		if(_featureTypeList!=null) {
			int index=_featureTypeNameList.indexOf(featureTypeName);
			if(index>=0) {
				_featureTypeList.remove(index);
				_featureTypeNameList.remove(index);
			}
		}
	}

	public Feature selectFeatureById(String id) {

		if(_map != null && _map.isDestroyingMap())
			return null;

		FeatureSelector selector=_getSelector();
		if(selector!=null) {
			selector.selectFeatureById(id);
			return selector.getSelectedFeature();
		}
		else {
			return null;
		}
	}

	public void setFeatureIconFactory(IconFactory factory) {

		if(_map != null && _map.isDestroyingMap())
			return;

		_FeatureIconFactory = factory;
	}

	public void setFeatureLabelPropertyName(String propertyLabelName) {

		if(_map != null && _map.isDestroyingMap())
			return;

		_FeatureLabelPropertyName = propertyLabelName;
	}

	public void setFeatureNavigablePropertyName(String propertyName) {

		if(_map != null && _map.isDestroyingMap())
			return;

		_FeatureNavigablePropertyName = propertyName;
	}

	public void setFeatureResources(ArrayList<Integer> resources) {

		if(_map != null && _map.isDestroyingMap())
			return;

		_FeatureResources = resources;
	}

	public void setFeatureSelectablePropertyName(String propertyName) {

		if(_map != null && _map.isDestroyingMap())
			return;

		_FeatureSelectablePropertyName = propertyName;
	}

	public void setFeatureStyleDrawGeometryStyleOption(Geometry.GeometrySegmentStyle[] options) {

		if(_map != null && _map.isDestroyingMap())
			return;

		// A null array is ignored and the previous options are kept.
		if(options != null)
			_FeatureGeometryDrawStyle = options;
	}

	public void setFeatureStyleDrawSegmentsOption(boolean[] options) {

		// A null array is ignored and the previous options are kept.
		if(options != null)
			_FeatureGeometryDrawSegments = options;
	}

	public void setFeatureType(String layerName, String featureId, String newType) {

		if(_map != null && _map.isDestroyingMap())
			return;

		// Null or blank identifiers, or a blank new type, make this a no-op.
		if(layerName == null || layerName.trim().length() == 0 || featureId == null || featureId.trim().length() == 0 || newType == null || newType.trim().length() == 0)
			return;

		// The layer is looked up by name and must be a Vector.
		Vector layer=(Vector)_map.getLayerByName(layerName);
		if(layer != null) {
			Feature feature = null;
			int length = layer.getNumFeatures();
			// Linear search that stops at the first feature whose id matches. Every feature before
			// it must have a non-null id for equals to be called.
			for(int i=0;i< length; i++) {
				feature = layer.getFeature(i);
				if(feature.getId().equals(featureId))
					break;
				else
					feature = null;
			}
			if(feature == null)
				return;

			// Restyling only happens when the type actually changes. Setting the same value again
			// does nothing.
			if(!newType.equals(feature.getAttributeValue(_FeatureTypePropertyName))) {
				//Modificar el valor
				feature.setAttribute(_FeatureTypePropertyName, newType);
				//Modificar el estilo
				layer.setFeatureStyle(feature, _FeatureTypePropertyName, _featureTypeList, _featureTypeNameList);
			}
		}
	} 

	public void setFeatureTypePropertyName(String typePropertyName) {

		if(_map != null && _map.isDestroyingMap())
			return;

		_FeatureTypePropertyName = typePropertyName;
	}

	public void setFeatureTypeValues(ArrayList<String> typeValues) {

		if(_map != null && _map.isDestroyingMap())
			return;

		_FeatureTypes = typeValues;
	}

	public void setFeatureTypes(ArrayList<FeatureTypeGraphicConf> featureTypeList) {

		if(_map != null && _map.isDestroyingMap())
			return;

		//Si ya creada la lista
		if(_featureTypeList!=null) {
			// The old list object, when it differs from the new one, is cleared in place, so a
			// caller still holding the previous list sees it emptied. The new list is then adopted
			// by reference, not copied.
			if(_featureTypeList!=featureTypeList)
				_featureTypeList.clear();
			_featureTypeNameList.clear();
		}
		else
			_featureTypeNameList=new ArrayList<String>();
		//Asignar la nueva lista
		_featureTypeList = featureTypeList;
		//Añadir los nombres a la lista de nombres
		int length = featureTypeList.size();
		for(int i=0;i<length;i++)
			_featureTypeNameList.add(featureTypeList.get(i).getTypeName());
	}

	public void setOverrideFeatureStyles(boolean override) {

		if(_map != null && _map.isDestroyingMap())
			return;

		_overrideFeatureStyles = override;
	}

	public void setSelectedFeatureIconFactory(IconFactory factory) {

		if(_map != null && _map.isDestroyingMap())
			return;

		_SelectedFeatureIconFactory = factory;
	}

	public void setSelectedFeatureResources(ArrayList<Integer> resources) {

		if(_map != null && _map.isDestroyingMap())
			return;

		_SelectedFeatureResources = resources;
	}

	public void setSelectedFeatureStyles(ArrayList<Paint> styles) {

		if(_map != null && _map.isDestroyingMap())
			return;

		_SelectedFeatureStyles = styles;
	}

	public void setTouchingTolerance(int pixels) {

		if(_map != null && _map.isDestroyingMap())
			return;

		// Only layers present now are changed. Layers are matched by their type string "Vector",
		// not by instanceof.
		int numLayers = _map.getLayers().size();
		Layer tmpLayer;
		for (int i=0; i < numLayers; i++) {
			tmpLayer = _map.getLayer(i);
			//Si el layer es vectorial
			if(tmpLayer.getType().compareTo("Vector")==0)
				//Establecer el valor nuevo
				((Vector)tmpLayer).setTouchingTolerance(pixels);
		}
	}

	//Mensajes de error
	protected String _noVectorLayer="No hay ninguna capa vectorial asignada al mapa donde representar la geometr\ufffda";
	//Nombre del campo de tipo
	protected String _FeatureTypePropertyName=null;
	//Nombre de los tipos de fetures posibles
	protected ArrayList<String> _FeatureTypes=null;
	//Recursos(icono) para cada uno de los tipos de features
	protected ArrayList<Integer> _FeatureResources=null;
	//Posicion relativa del punto de conexion del icono con su posicion real, como texto
	protected String[] _FeatureResourcesPosition=null;
	//Posicion relativa del punto de conexion del icono con su posicion real en pixeles
	protected Pixel[] _FeatureResourcesPixelPosition=null;
	//Recursos(icono) cuando seleccionado para cada uno de los tipos de features
	protected ArrayList<Integer> _SelectedFeatureResources=null;
	//Posicion relativa del punto de conexion del icono cuando seleccionado con su posicion real, como texto
	protected String[] _SelectedFeatureResourcesPosition=null;
	//Posicion relativa del punto de conexion del icono cuando seleccionado con su posicion real en pixeles
	protected Pixel[] _SelectedFeatureResourcesPixelPosition=null;
	//Estilos para cada uno de los tipos de features
	protected ArrayList<Paint> _FeatureStyles=null;
	//Estilos para cada uno de los tipos de features cuando seleccionado
	protected ArrayList<Paint> _SelectedFeatureStyles=null;
	//Nombre del campo que indica si el feature es o no seleccionable
	protected String _FeatureSelectablePropertyName=null;
	//Nombre del campo que indica si el feature es o no navegable
	protected String _FeatureNavigablePropertyName=null;
	//Nombre del campo que contiene el label del feature
	protected String _FeatureLabelPropertyName=null;
	//Campo indicando si el dibujado del feature debe ser por segmentos o no
	protected boolean[] _FeatureGeometryDrawSegments=null;
	//Estilo de dibujado para cada segmento o entero
	protected Geometry.GeometrySegmentStyle[] _FeatureGeometryDrawStyle=null;
	//Fabrica de iconos
	protected IconFactory _FeatureIconFactory=null;
	//Fabrica de iconos cuando seleccionados
	protected IconFactory _SelectedFeatureIconFactory=null;
	//Mapa de datos
	protected Map _map=null;
	//Lista de tipos de features
	protected ArrayList<FeatureTypeGraphicConf> _featureTypeList = null;
	//Lista de nombres de tipos de features
	protected ArrayList<String> _featureTypeNameList = null;
	//Indicador de si se deben sobreescribir los estilos predefinidos
	protected boolean _overrideFeatureStyles=true;

	/**
	 * get receives the type index: the position in _FeatureTypes, or in _featureTypeList when that
	 * list is in use. It is consulted only when no resource is configured for that index.
	 * Returning null leaves the feature's icon unchanged.
	 */
	public interface IconFactory {

		Bitmap get(int index);

	}

}
