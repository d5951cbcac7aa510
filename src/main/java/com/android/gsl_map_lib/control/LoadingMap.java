package com.android.gsl_map_lib.control;

import android.app.ProgressDialog;
import android.graphics.Bitmap;

import com.android.gsl_map_lib.ActionListener;
import com.android.gsl_map_lib.Control;
import com.android.gsl_map_lib.Event;
import com.android.gsl_map_lib.GraphicObject;
import com.android.gsl_map_lib.Layer;
import com.android.gsl_map_lib.Map;
import com.android.gsl_map_lib.Pixel;
import com.android.gsl_map_lib.dialog.LoadingDialog;
import com.android.gsl_map_lib.graphicobject.AnimatedGraphicObject;

import java.util.ArrayList;

/**
 *
 * A LoadingMap is a utility class that shows a loading indicator while the map
 * is loading.
 * The indicator is either an Android dialog or a graphic that flips through
 * an array of bitmaps.
 * There are also several methods and properties that let you control
 * when the indicator appears.
 * Once you create a LoadingMap and add it to your map it will automatically
 * scan for all layers that have the activeLoadingIconControl
 * attribute set to true, and register for
 * their layer loading/layer loaded/all tiles loaded/loading error events
 * to show and hide the indicator.
 *
 * It will also scan for all layers that are being added to the map
 * in order to register events with them.
 *
 * You can modify the LoadingMap behavior with a set of attributes/properties
 * and methods.
 *
 *
 */
public class LoadingMap extends Control implements ActionListener {
	/**
	 * Bitmaps for the animated icon; stays null when a dialog constructor is used, so
	 * addLoadingBitmap would then throw a NullPointerException.
	 */
	private ArrayList<Bitmap> _loadingBitmapList;
	private GraphicObject _loadingIcon;
	private boolean _hideOnFirstLoad; // if true hide icon when a layer is loaded (default), otherwise hide when all tiles load
	private boolean _showOnLoadOnly; // if true only show when the map is in the middle of loading
	private String  _loadingMessage;
	private ProgressDialog _androidProgressDialog; // used when _useAndroidLoading is true and type is 0
	private LoadingDialog  _androidLoadingDialog; // used when _useAndroidLoading is true and type is not 0
	private boolean _useAndroidLoading; // use dialogs instead of loading bitmaps
	private int _androidLoadingType; // 1 = loading dialog, 0 = progress dialog
	/**
	 * Constructor.
	 * The default settings are: hideOnFirstLoad = true and
	 * showOnLoadOnly = true. A loading dialog is used.
	 */
	public LoadingMap() {
		// Starts with a loading dialog and the default message, and the indicator shows only while
		// the map reports it is loading and hides on the first layer loaded.
		_androidLoadingType = 1; // New Dialog
		_hideOnFirstLoad = true;
		_showOnLoadOnly = true;
		_loadingMessage = "Loading. Please wait...";
		_useAndroidLoading = true;
		_loadingBitmapList = null;
	}

        /**
	 * Constructor.
         * @param loading_dialog_type <int> : use new loading dialog = 1 (default), use progress loader =
         * 0.
	 */
	public LoadingMap(int loading_dialog_type) {

            _androidLoadingType = 1; // New Dialog

            _hideOnFirstLoad = true;
            _showOnLoadOnly = true;
            _loadingMessage = "Loading. Please wait...";
            _useAndroidLoading = true;

            // Any value other than 0 selects the loading dialog, so 2 or -1 behave like 1.
            if (loading_dialog_type != 0) {
                 _androidLoadingType = 1; // New Dialog
             } else {
                 _androidLoadingType = 0; // Progress bar
             }

            _loadingBitmapList = null;
        }

	/**
	 * Constructor.
         * @param message <String> : loading message to display<br>
	 * The default settings are: hideOnFirstLoad = true and
	 * showOnLoadOnly = true. A loading dialog is used.
	 */
	public LoadingMap(String message) {
		_androidLoadingType = 1; // New Dialog
		_hideOnFirstLoad = true;
		_showOnLoadOnly = true;
		_loadingMessage = "Loading. Please wait...";
		_useAndroidLoading = true;
		_loadingBitmapList = null;
                // Concatenating with an empty string turns a null message into the text "null"
                // instead of storing null.
                _loadingMessage = "" + message;
	}

	/**
	 * Constructor.
         * @param message <String> : loading message to display<br>
         * @param loading_dialog_type <int> : use new loading dialog = 1 (default), use progress loader =
         * 0.
	 */
	public LoadingMap(String message, int loading_dialog_type) {

            _androidLoadingType = 1; // New Dialog

            _hideOnFirstLoad = true;
            _showOnLoadOnly = true;
            _loadingMessage = "Loading. Please wait...";
            _useAndroidLoading = true;

            if (loading_dialog_type != 0) {
                _androidLoadingType = 1; // New Dialog
            } else {
                _androidLoadingType = 0; // Progress bar
            }

            _loadingBitmapList = null;
	    _loadingMessage = "" + message;
        }

	/**
	 * Constructor.
	 * @param bitmapList  <ArrayList<Bitmap>> : list of bitmaps that are flipped
	 * through to make the icon.<br><br>
	 * The default settings are: hideOnFirstLoad = true and
	 * showOnLoadOnly = true. These can be changed later using
	 * setHideOnFirstLoad and setShowOnLoadOnly methods
	 */
	public LoadingMap(ArrayList<Bitmap> bitmapList) {
		_androidLoadingType = 1; // New Dialog
		_hideOnFirstLoad = true;
		_showOnLoadOnly = true;
		_loadingMessage = "Loading. Please wait...";
		_loadingBitmapList = bitmapList;
		// With bitmaps the indicator is a graphic object on the map, and no Android dialog is
		// created in setMap.
		_useAndroidLoading = false; // use loading bitmaps
	}

	/**
	 * Needs _map to be set; called from createLoadingIcon only once getMap() is non-null.
	 */
	private void addIconToMap() {
		this._map.addGraphicObject(_loadingIcon);
		centerIconInMap();
	}

	/**
	 * The icon starts hidden so it appears only through showIcon.
	 */
	private void createLoadingIcon() {

		this._loadingIcon = new AnimatedGraphicObject(_loadingBitmapList);
		_loadingIcon.setVisibility(false);

		if (getMap() != null) {
			addIconToMap();
		}
	}

	/**
	 * Captures the following events to execute:<br><br>
	 *	addlayer  - examines added layer's active loading icon control
	 *		 	attributes and registers for layer loading events
	 *			of the one that have it set to true
	 *	layerloading - shows the icon
	 * 	layerloaded or
	 *	alltilesloaded  - hide icon
	 *	loadingerror or
	 *	timeout - hide icon
	 *	resize - center the icon in the map
	 * @return <boolean> : Expected return for an ActionListener.
	 *		Always returns false
	 */
	@Override
        public boolean actionPerformed(Event data) {
                if (data != null) {
                    // Scan added layers for loading icon control setting and register for
                    // layer events if _active_ loading icon control is true
                    if (data.getType().equals("addlayer")) {
                        // Only layers that opt in through getActiveLoadingIconControl are
                        // registered. Layers added later get the same events as in setMap.
                        if (data.getObject() != null &&
                            data.getObject() instanceof Layer &&
                            ((Layer) data.getObject()).getActiveLoadingIconControl()) {

                            ((Layer)data.getObject()).getEvents().register(this, "layerloaded");
                            ((Layer)data.getObject()).getEvents().register(this, "alltilesloaded");
                            ((Layer)data.getObject()).getEvents().register(this, "layerloading");
                            ((Layer)data.getObject()).getEvents().register(this, "loadingerror");
                        }
                    }
                    else if (data.getType().equals("layerloading") &&
                             (!this._showOnLoadOnly || this.getMap().isMapLoading())) {
                                // With showOnLoadOnly true, a layerloading event is ignored unless
                                // the map reports it is loading; getMap() must be non-null here.
                                showIcon();
                    } else if (data.getType().equals("resize")) {
                         // Center the icon in the map if the map is resized
                         if (!this._useAndroidLoading) this.centerIconInMap();
	            //Hide icon if load error, timeout, all tiles loaded, or layer loaded
        	          } else if ( (data.getType().equals("loadingerror")) ||
                                (data.getType().equals("timeout")) ||
                                (!_hideOnFirstLoad && (data.getType().equals("alltilesloaded"))) ||
                                (_hideOnFirstLoad && (data.getType().equals("layerloaded"))) ) {
                                    // Only one of alltilesloaded or layerloaded hides the
                                    // indicator, chosen by _hideOnFirstLoad; loading errors and
                                    // timeouts always hide it.
                                    hideIcon();
                        }

                }
                // Returning false for every event, including ones it handled.
                return false;
                 }

	/**
	 * Adds a bitmap to the loading icon bitmap list
	 * @param id <Bitmap> : Bitmap to add to loading icon list
	 */
	public void addLoadingBitmap(Bitmap id) {
		// Changes the list the animated icon was built from in place; throws when no list was
		// given at construction.
		this._loadingBitmapList.add(id);
	}

	/**
	 * Centers the icon in the center of the map
	 * @return <void>
	 *
	 */
	protected void centerIconInMap() {
		// Locate icon in center of map using a fixed icon size
		int left = (this._map.getWidth() - 101) / 2;
		// The icon is treated as a fixed box of 101 by 13 pixels whatever the bitmap sizes; on a
		// 480 by 800 map left is 189 and top is 393, then 380 after the shift below.
		int top = (this._map.getHeight() - 13) / 2;

		// Adjust to center loading text
		top -= 13;
		this._loadingIcon.setPixel(new Pixel(left, top));
	}

	/**
	 * Returns the Bitmap list used to create the animated
	 * graphic icon
	 */
	public ArrayList<Bitmap> getLoadingBitmapList() {
		return this._loadingBitmapList;
	}



	/**
	 * Hides the icon.<br><br>
	 */
	protected void hideIcon() {
            // Each branch returns early when its dialog was never created or is already hidden, so
            // repeated hide events are harmless.
            if (_useAndroidLoading) {
                if (_androidLoadingType != 0) {
                    if (this._androidLoadingDialog == null ||
                        !this._androidLoadingDialog.isShowing()) {
                        return;
                    }

                    this._androidLoadingDialog.dismiss();
                } else {
                    if (this._androidProgressDialog == null ||
                            !this._androidProgressDialog.isShowing()) {
                            return;
                    }

                    this._androidProgressDialog.dismiss();
                }

            } else {
	        if (this._loadingIcon != null) {
		    this._loadingIcon.setVisibility(false);
                }
            }

	    return;
	}

	/**
	 * Sets whether to hide the loading icon when a layer
	 * is loaded, or wait until all tiles are loaded. True by
	 * default.
	 *
	 */
	public void setHideOnFirstLoad(boolean choice) {
		this._hideOnFirstLoad = choice;
	}

	/**
	 * Used internally to set the current map for this control.
	 * Scans for all layers that must have a loading icon shown
	 * and registers for their layer loading/layer loaded/all tiles loaded/loading error events
	 * to show and hide the loading icon.
	 * Registers for addlayer, removelayer, resize and timeout events of the map to react to
	 * when new layers are added and to when the map is resized (to center
	 * the loading icon).
	 *
	 * @param map <Map> : A Map object.
	 * @return <void>
	 */
	@Override
	public void setMap(Map map) {
		// Registration below needs the map stored by super.setMap first.
		super.setMap(map);

		this._map.getEvents().register(this, "addlayer");
		this._map.getEvents().register(this, "removelayer");
		this._map.getEvents().register(this, "resize");
		this._map.getEvents().register(this, "timeout");

		int numberOfLayers = this._map.getNumLayers();
		for (int index = 0; index < numberOfLayers; index++) {
			Layer layer = this._map.getLayer(index);
			if (layer.getActiveLoadingIconControl()) {
				layer.getEvents().register(this, "layerloaded");
				layer.getEvents().register(this, "alltilesloaded");
				layer.getEvents().register(this, "layerloading");
				layer.getEvents().register(this, "loadingerror");
			}
		}

                if (_useAndroidLoading) {
                     if (_androidLoadingType != 0) {
                          // The dialog needs the map's Context, so it can only be built here
                          // rather than in a constructor.
                          this._androidLoadingDialog = new LoadingDialog(this.getMap().getContext());
                          this._androidLoadingDialog.setCancelable(true);
                          this._androidLoadingDialog.setTitle("");
		     } else {
             		  this._androidProgressDialog = new ProgressDialog(this.getMap().getContext());
                          this._androidProgressDialog.setMessage(_loadingMessage);
                          this._androidProgressDialog.setIndeterminate(true);
                          this._androidProgressDialog.setCancelable(true);
                          this._androidProgressDialog.setTitle("");
                     }
                 } else {
  		    // In bitmap mode the icon is created and placed in the map centre now that the map is
  		    // known.
  		    this.createLoadingIcon();
                 }

                 return;
         }

	/**
	 * Sets whether to show the icon only if the map
	 * is in the middle of loading, or whenever a layer starts loading.
	 *
	 */
	public void setShowOnLoadOnly(boolean choice) {
		this._showOnLoadOnly = choice;
	}

	/**
	 * Shows the icon.<br><br>
	 */
	protected void showIcon() {
            if (_useAndroidLoading) {

                if (_androidLoadingType != 0) {
                    // The null check means the dialog shows only after setMap; isShowing stops a
                    // second dialog from stacking on top.
                    if (this._androidLoadingDialog == null ||
                        this._androidLoadingDialog.isShowing()) {
                        return;
                    }

                    // Replaces the dialog built in setMap with the one returned by show, which
                    // uses the message, is indeterminate and can be cancelled.
                    this._androidLoadingDialog =
                        LoadingDialog.show(this.getMap().getContext(), "", _loadingMessage, true, true, null);
                } else {
                    if (this._androidProgressDialog == null ||
                            this._androidProgressDialog.isShowing()) {
                            return;
                        }

                        this._androidProgressDialog.show();
                }
            } else {
                if (this._loadingIcon != null) {
    		    this._loadingIcon.setVisibility(true);
                }

            }

	    return;
	}

}
