/*
 * Models one node of a WMS layer tree: a name, title, visibility, a list of styles with a selected
 * index, and child layers. getNamesString and getStylesString walk the tree depth-first to build
 * matching comma-separated lists of visible named layers and their selected styles. Changes to
 * visibility, style selection or child order ask the attached WMS service or its map to refresh.
 */
package com.android.gsl_map_lib;

import com.android.gsl_map_lib.layer.WMS;

import java.util.ArrayList;

public class WMSLayer {
	private String _name;
	private String _title;
	private WMS _service;
	private WMSLayer _parentLayer = null;
	private boolean _visibility=true;
	private ArrayList<Style> _styleList = new ArrayList<Style>();
	/**
	 * Index into _styleList, or -1 when no style is selected.
	 */
	private int _styleSelected = -1;
	private ArrayList<WMSLayer> _children=new ArrayList<WMSLayer>();
	
	public WMSLayer(String name){
		_name=name;
		_title=_name;
		_initDefaultStyleList();
	}
	
	public WMSLayer(String name, String title){
		_name=name;
		_title=title;
		_initDefaultStyleList();
	}
	
	public WMSLayer(String name, String title, ArrayList<Style> styleList) {
		_name=name;
		_title=title;
		setStyleList(styleList);
	}
	
	public WMSLayer(String name, String title, ArrayList<Style> styleList, int defaultIndex) {
		_name=name;
		_title=title;
		setStyleList(styleList);
		setStyleSelectedIndex(defaultIndex);
	}
	
	private void _initDefaultStyleList() {
		_styleList.clear();
		_styleList.add(new Style());
		_styleSelected = 0;
	}
	
	/**
	 * The child gets the service and this parent only if this layer already has a service.
	 * setParentLayer may make this layer visible. Returns the new child's index.
	 */
	public int addLayer(WMSLayer newLayer){
		_children.add(newLayer);
		if(_service!=null){
			newLayer.setService(_service);
			newLayer.setParentLayer(this);
		}
		return _children.size()-1;
	}
	
	/**
	 * Empties the given list as it moves each layer in. Returns the last child's index, or -1 when
	 * there are no children.
	 */
	public int addLayers(ArrayList<WMSLayer> layersArray){
		while(layersArray.size()>0)
			addLayer(layersArray.remove(0));
		return _children.size()-1;
	}
	
	public void addStyle(Style s) {
		_styleList.add(s);
		// Selects the new style only when the list was empty before it was added.
		if (_styleList.size() == 1)
			setStyleSelectedIndex(0);
	}
	
	/**
	 * pos counts positions after the layer is removed, so an out-of-range pos throws. Returns the
	 * new index, or -1 if wmsLay is not a child.
	 */
	public int changeLayerPosition(WMSLayer wmsLay,int pos){
		int wmsLayIn = _children.indexOf(wmsLay);
		if(wmsLayIn>-1){
			WMSLayer wmsTemp = _children.remove(wmsLayIn);
			_children.add(pos, wmsTemp);
			
			if (wmsLay.getVisibility() && (_service != null))
				_service.refresh();
			return _children.indexOf(wmsTemp);
		}
		return -1;
	}
	
	public void setVisibility(boolean visibility){
		setVisibility(visibility, true);
	}
	
	public void setVisibility(boolean visibility, boolean autoRefresh){
		if (autoRefresh) {
			// The map refreshes only when the value really changes, and it refreshes before the
			// field is updated.
			if (_service!=null && _service.getMap()!=null && visibility!=_visibility) {
				_service.getMap().refreshMap();
			}
		}
		_visibility=visibility;
	}
	
	public WMSLayer getLayer(int at){
		return _children.get(at);
	}
	
	public int	getLayerPosition(WMSLayer wmsLay){
		return _children.indexOf(wmsLay);
	}

	public String getName() {
		return _name;
	}
	
	/**
	 * Returns null instead of an empty string so that parents add no comma for it. Example: a
	 * visible "a" with a visible child "b" and a hidden child "c" gives "a,b".
	 */
	public String getNamesString() {
		String str = "";
		
		if ((getName() != null) && (getName().compareTo("") != 0) && getVisibility())
			str = str + getName();
		
		for (int i = 0; i < _children.size(); i++) {
			String namesStr = _children.get(i).getNamesString();
			
			if (namesStr != null) {
				if (str.compareTo("") != 0)
					str += ",";
					
				str += namesStr;
			}
		}
		
		if (str.compareTo("") != 0)
			return str;
		else
			return null;
	}
	
	public int getNumLayers(){
		return _children.size();
	}
	
	public int	getNumStyles() {
		return _styleList.size();
	}
	
	public WMSLayer getParentLayer() {
		return _parentLayer;
	}
	
	public WMS getService(){
		return _service;
	}
	
	public Style getStyle(int at) {
		return _styleList.get(at);
	}
	
	public Style getStyleSelected() {

		if ((_styleSelected >= 0) && (_styleSelected < _styleList.size()))
			return _styleList.get(_styleSelected);
		else
			return null;
	}
	
	public int getStyleSelectedIndex() {
		return _styleSelected;
	}

	/**
	 * Mirrors getNamesString so that entry i here matches layer i there. Example: "a" with no
	 * selected style and a child "b" with style "s" gives ",s", which lines up with "a,b".
	 */
	public String getStylesString() {
		String str = "";
		boolean addSeparator = false;
		
		if ((getName() != null) && (getName().compareTo("") != 0) && getVisibility()) {
			Style style = getStyleSelected();
			
			// an empty entry keeps the style list aligned with the names list
			addSeparator = true;
			str = str + ((style == null) ? ("") : (style.getName()));
		}
		
		for (int i = 0; i < _children.size(); i++) {
			String stylesStr = _children.get(i).getStylesString();
			
			if (stylesStr != null) {
				
				if (str.compareTo("") != 0 || addSeparator)
					str += ",";
				
				str += stylesStr;
				addSeparator = true;
			}
		}
		
		if (str.compareTo("") != 0 || addSeparator)
			return str;
		else
			return null;
	}
	
	public String getTitle() {
		return _title;
	}
	
	public boolean getVisibility(){
		return _visibility;
	}
	
	public boolean removeLayer(WMSLayer wmsLay){
		int wmsLayIn = _children.indexOf(wmsLay);
		if(wmsLayIn>=0){
			_children.remove(wmsLayIn);
			if(wmsLay.getVisibility() && (_service != null))
				_service.refresh();
			return true;
		}
		return false;
	}
	
	public void removeStyle(Style s) {
		int idx = _styleList.indexOf(s);
		
		if (idx >= 0) {
			_styleList.remove(idx);
			
			// If a style before the selected one is removed, the index shifts so it still points
			// to the same style. If the selected style is removed, the previous one is selected,
			// or 0, or -1 when the list is now empty.
			if (_styleSelected > idx)
				_styleSelected--;
			else if (_styleSelected == idx) {
				if (_styleSelected > 0)
					setStyleSelectedIndex((_styleSelected -= 1));
				else
					setStyleSelectedIndex((_styleList.size() > 0) ? (0) : (-1));
			}
		}
	}

	public void setName(String string) {
		_name=string;
	}
	
	public void setParentLayer(WMSLayer layer) {
		_parentLayer = layer;
		
		// A visible child turns on its hidden parent. That setVisibility call also refreshes the
		// map, and then the service refreshes too.
		if (!layer.getVisibility() && getVisibility()) {
			layer.setVisibility(true);
			
			if (_service != null)
				_service.refresh();
		}
	}
	
	public void setService(WMS service) {
		_service=service;
	}
	
	/**
	 * Stores the list it is given and tries to select index 0. With an empty list, the call fails
	 * and the old index stays.
	 */
	public void setStyleList(ArrayList<Style> list) {
		_styleList = list;
		setStyleSelectedIndex(0);
	}
	
	public boolean setStyleSelected(Style s) {
		int idx = _styleList.indexOf(s);
		
		if (idx < 0)
			return false;
		else {
			setStyleSelectedIndex(_styleList.indexOf(s));
			return true;
		}
	}
	
	public boolean setStyleSelectedIndex(int idx) {
		// Only indexes at or past the size are rejected, so -1 is accepted to clear the selection.
		// The service refreshes only while this layer is visible.
		if (idx >= _styleList.size())
			return false;
		else {
			_styleSelected = idx;
			
			if ((_service != null) && _visibility)
				_service.refresh();

			return true;
		}
	}

	public void setTitle(String string) {
		_title=string;
	}
}
