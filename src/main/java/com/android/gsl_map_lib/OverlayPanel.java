package com.android.gsl_map_lib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.android.gsl_map_lib.control.DragPan;
import com.android.gsl_map_lib.control.GestureControl;
import com.android.gsl_map_lib.tool.KeyListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * This is a base class to create and manage an overlay on top of the drawings from the map obtained from the layers.
 * It can be extended to extend the functionalities of managing its events and its events listeners.
 *
 */
public class OverlayPanel extends LinearLayout implements View.OnKeyListener {

    /**
     * token for synchronization of the key and touch listeners
     */
    static final Object mListenerUpdaterToken = new Object();

    protected Matrix updateMatrix = new Matrix();
    protected int posX = 0;
    protected int posY = 0;
    protected ArrayList<KeyListener> _keyListeners = new ArrayList<KeyListener>();
    protected int _displacementX = 0;
    protected int _displacementY = 0;
    protected ArrayList<OnTouchListener> _touchListeners = new ArrayList<OnTouchListener>();
    protected Map _map;
    protected boolean _drawingDisabled = false;
    protected boolean _clicked = false;
    protected boolean _ignoreTouch = false;
    protected boolean _triggerMapClick = false;
    protected boolean _consumeTouchEvent = false;
    protected Date touchDownTime = null;
    protected boolean singleTapped = false;
    protected boolean doubleTapped = false;
    protected boolean singleTapConfirmed = false;
    protected boolean panelClicked = false;
    protected boolean featureClicked = false;
    protected GestureListenerExtended gestureListener = null;
    protected GestureDetector gestureDetector = null;
    protected boolean backgroundTiled = false;
    protected boolean doubleTappedProcessed = false;
    protected boolean _destroyed = false;
    protected float _scaleFactor = 0f;
    protected int leftViewMargin = 0;
    protected int topViewMargin = 0;
    protected Integer backgroundResourceId = null;
    /**
     * event listener for the drag pan mechanism
     *
     * @see com.android.gsl_map_lib.control.DragPan
     */
    OnTouchListener mDragPanListener;
    /**
     * event listener for processing gestures
     *
     * @see com.android.gsl_map_lib.control.GestureControl
     */
    OnTouchListener mGestureListener;

    /**
     * this is the main on touch event processor. Controls that need to handle touch events must to add their listener to this panel and all listeners are called from here
     */
    protected OnTouchListener _onTouchHandler = new OnTouchListener() {
        public boolean onTouch(View v, MotionEvent event) {

            // Touch handling runs only while the panel is visible; when hidden no listener is
            // called and the tap flags are left as they are.
            if (getVisibility() == View.VISIBLE) {
                setPanelClicked(false);
                // The detector must see the event before the flags below are read, since its
                // callbacks are what set the tap state for this event.
                gestureDetector.onTouchEvent(event);
                // A double tap is taken on the down of the second tap; a single tap is taken on
                // the up. The panel flags are only copied while a map is attached.
                if (gestureListener.getDoubleTapped() && event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (_map != null) {
                        setDoubleTapped(true);
                        setPanelClicked(true);
                    }
                } else if (gestureListener.getSingleTapped() && event.getAction() == MotionEvent.ACTION_UP) {
                    if (_map != null) {
                        setSingleTapped(true);
                        setPanelClicked(true);

                    }
                }


                // When a listener consumed a double tap, the following up is swallowed once so the
                // same gesture is not also handled as a single tap; the flag is then cleared.
                if ((doubleTappedProcessed && event.getAction() == MotionEvent.ACTION_UP) == false) {
                    processMotionEvent(v, event);
                } else {
                    doubleTappedProcessed = false;
                }
                //reset flags
                gestureListener.setSingleTapped(false);
                gestureListener.setDoubleTapped(false);
                gestureListener.setSingleTapConfirmed(false);
                if (_map != null) {
                    setSingleTapped(false);
                    setDoubleTapped(false);
                    setSingleTapConfirmed(false);
                }
            }
            // Always returns false, so the view's own onTouchEvent still runs and can raise the
            // map click.
            return false;
        }
    };

    public OverlayPanel(Context context) {
        super(context);
        // Without this the layout skips onDraw, and subclasses that draw the overlay would paint
        // nothing.
        setWillNotDraw(false);
        // init() runs before the listeners are set, so a subclass hook sees a panel with no key or
        // touch handling yet.
        init();
        setFocusable(true);
        setOnKeyListener(this);
        setOnTouchListener(_onTouchHandler);
    }

    public OverlayPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        init();
        setFocusable(true);
        setOnKeyListener(this);
        setOnTouchListener(_onTouchHandler);
    }

    public OverlayPanel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle, 0);
        setWillNotDraw(false);
        init();
        setFocusable(true);
        setOnKeyListener(this);
        setOnTouchListener(_onTouchHandler);
    }

    /**
     * add a touch listener at the end of the listeners list
     *
     * @param listenerItem the listener instance
     */
    public void addTouchListener(OnTouchListener listenerItem) {
        // Passing a null class means the listener is never recorded as the drag pan or gesture
        // listener.
        addTouchListener(listenerItem, null);

    }

    /**
     * set the displacement for the image, the values are rounded
     * @param x the x displacement
     * @param y the y displacement
     */
    public void setImageDisplacement(double x, double y) {
        // Rounds to the nearest pixel, e.g. 2.5 becomes 3 and -2.5 becomes -2; values outside the
        // int range clamp to the int limits.
        _displacementX = (int) Math.round(x);
        _displacementY = (int) Math.round(y);
    }


    /**
     * add a touch listener
     *
     * @param listenerItem the listener instance
     * @param index        the index of the listener when calling them
     */
    public void addTouchListener(OnTouchListener listenerItem, int index) {
        addTouchListener(listenerItem, index, null);
    }


    /**
     * set the displacement for the image
     * @param x the x displacement
     * @param y the y displacement
     */
    public void setImageDisplacement(int x, int y) {
        _displacementX = x;
        _displacementY = y;
    }

    /**
     * add a touch listener
     *
     * @param listenerItem the listener template instance
     * @param index        the index of the listener when calling them
     * @param c            the real class used to extend the given listener template instance
     */
    public void addTouchListener(OnTouchListener listenerItem, int index, Class<?> c) {
        synchronized (mListenerUpdaterToken) {
            if (!_destroyed) {
                // A listener already in the list is moved rather than added twice. The index
                // refers to the list after that removal, and an index past the end throws.
                if (_touchListeners.indexOf(listenerItem) >= 0) {
                    _touchListeners.remove(listenerItem);
                }
                _touchListeners.add(index, listenerItem);
                // This may move the drag pan and gesture listeners to the end of the list, so the
                // given index is not always where the listener ends up.
                updateGestureListeners(listenerItem, c);
            }
        }
    }

    /**
     * add a touch listener
     *
     * @param listenerItem the listener template instance
     * @param c            the real class used to extend the given listener template instance
     */
    public void addTouchListener(OnTouchListener listenerItem, Class<?> c) {
        synchronized (mListenerUpdaterToken) {
            if (!_destroyed) {
                // Duplicates are ignored here; an existing listener keeps its position.
                if (_touchListeners.indexOf(listenerItem) < 0) {
                    _touchListeners.add(listenerItem);
                }
                updateGestureListeners(listenerItem, c);
            }
        }
    }

    /**
     * call the registered listeners from the last to the first one, until one of them consumes the event.
     * Null entries found on the way are removed from the list
     *
     * @param view  the calling view
     * @param event the event to be processed
     */
    private void processMotionEvent(View view, MotionEvent event) {
        // While the listeners run, the view's tag carries the map extent so they can read it; it
        // is cleared once they finish. This needs a map to be set.
        view.setTag(_map.getExtent());
        List<Integer> indexDropList = null;
        OnTouchListener item;
        // Listeners run from the end of the list, so the last one added gets the event first; the
        // drag pan and gesture listeners are kept last and so go first.
        for (int i = _touchListeners.size() - 1; i >= 0; i--) {
            item = _touchListeners.get(i);
            if (item == null) {
                // Null entries are only collected during the loop, so indices stay valid while
                // iterating.
                if (indexDropList == null) indexDropList = new ArrayList<Integer>();
                indexDropList.add(i);

            } else if (item.onTouch(view, event)) {
                // Records that this double tap was handled so the following up is skipped by the
                // touch handler.
                if (getDoubleTapped()) {
                    doubleTappedProcessed = true;
                }
                //reset flags
                gestureListener.setSingleTapped(false);
                gestureListener.setDoubleTapped(false);
                gestureListener.setSingleTapConfirmed(false);
                if (_map != null) {
                    setSingleTapped(false);
                    setDoubleTapped(false);
                    setSingleTapConfirmed(false);
                }
                // The first listener that returns true stops delivery to all the listeners before
                // it.
                break;
            }
        }
        if (indexDropList != null) {
            synchronized (mListenerUpdaterToken) {
                if (!_destroyed) {
                    // The indices were collected from high to low, so removing them in that order
                    // does not shift the ones still to be removed. The int overload is the one
                    // used, removing by position.
                    for (int index :
                            indexDropList) {
                        _touchListeners.remove(index);
                    }
                    indexDropList.clear();
                }
            }
        }

        view.setTag(null);
        if(_map!=null)
             _map.getEvents().trigger(new Event("motioneventprocessed"));
    }

    /**
     * add a key listener
     *
     * @param listenerItem key listener instance
     */
    public void addKeyListener(KeyListener listenerItem) {
        // Not synchronized or guarded against destroy(); after destroy() the list is null.
        _keyListeners.add(listenerItem);
    }

    /**
     * destroy all references manually in order to make sure the GC will not keep them in its collection waiting to be deallocated
     */
    public void destroy() {
        // The flag is set first so that the synchronized methods treat the panel as gone before
        // the lists are dropped.
        _destroyed = true;
        _map = null;
        if (_keyListeners != null) _keyListeners.clear();
        _keyListeners = null;

        if (_touchListeners != null) _touchListeners.clear();
        _touchListeners = null;

        touchDownTime = null;
    }

    /**
     * disable the drawing
     */
    public void disableDrawing() {
        _drawingDisabled = true;
        if (backgroundResourceId != null) {
            // Resource 0 removes the background; the stored id is kept so enableDrawing() can
            // restore it.
            setBackgroundResource(0);
        }
    }

    /**
     * enable the drawing
     */
    public void enableDrawing() {
        _drawingDisabled = false;
        if (backgroundResourceId != null) {
            setBackgroundResource(backgroundResourceId);
            // A reloaded background drawable has no tile mode, so the repeat has to be applied
            // again.
            if (backgroundTiled) {
                setBackgroundRepeat();
            }
        }
    }

    /**
     * enable the touch processing
     *
     * @param enable the state of touch events processing
     */
    public void enableTouch(boolean enable) {
        _ignoreTouch = !enable;
    }

    /**
     * return the background resource id
     *
     * @return the background resource id
     */
    protected Integer getBackgroundResourceId() {
        return backgroundResourceId;
    }

    /**
     * get the perceived displacement return
     *
     * @return x displacement
     */
    public int getDisplacementX() {
        return _displacementX;
    }

    /**
     * get the perceived displacement return
     *
     * @return y displacement
     */
    public int getDisplacementY() {
        return _displacementY;
    }

    /**
     * return the state of the double tap after this was being processed
     *
     * @return true for double tap and false otherwise
     */
    public boolean getDoubleTapped() {
        return doubleTapped;
    }

    public boolean getFeatureClicked() {
        return featureClicked;
    }

    /**
     * return the map linked with this panel
     *
     * @return the map linked with this panel
     */
    public Map getMap() {
        return _map;
    }

    /**
     * return the number of registered listeners for key events
     *
     * @return the number of registered listeners for key events
     */
    public int getNumKeyListeners() {
        // Throws once destroy() has set the list to null.
        return _keyListeners.size();
    }

    /**
     * return the number of registered listeners for touch events
     *
     * @return the number of registered listeners for touch events
     */
    public int getNumTouchListeners() {
        synchronized (mListenerUpdaterToken) {
            if (!_destroyed && _touchListeners != null) {
                return _touchListeners.size();
            }
            return 0;
        }
    }

    public boolean getPanelClicked() {
        return panelClicked;
    }

    /**
     * return the state of the single tap after a double tap or after a single tap
     *
     * @return true for single tap and false otherwise
     */
    public boolean getSingleTapConfirmed() {
        return singleTapConfirmed;
    }

    /**
     * return the state of the single tap after this was being processed
     *
     * @return true for single tap and false otherwise
     */
    public boolean getSingleTapped() {
        return singleTapped;
    }

    /**
     * retrieve the listener index in the touch listeners list
     *
     * @param listener the listener to be queried
     * @return the index position in the touch listeners list
     */
    public int getTouchListenerIndex(OnTouchListener listener) {
        // here we need to enforce synchronization because the destroy() method makes _touchListeners=null
        //  "indexOf(listener)" may fail if called after it already become null
        synchronized (mListenerUpdaterToken) {
            // Checks the flag under the lock because destroy() sets the list to null.
            return _destroyed ? -1 : _touchListeners.indexOf(listener);
        }
    }

    protected void init() {
        /* sub-classes implement if needed */
    }

    /**
     * return if drawing is disabled or not
     *
     * @return true if it is disabled and false otherwise
     */
    public boolean isDrawingDisabled() {
        return _drawingDisabled;
    }

    /**
     * call the registered key listeners
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Every key listener is called, and the return values are ignored.
        for (int i = 0; i < _keyListeners.size(); i++) {
            _keyListeners.get(i).onKey(keyCode, event);
        }
        // Always returns false, so key events also go on to the default handling.
        return false;
    }


    /**
     * add the map click function to all overlay panel subclasses
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The click state is tracked only when this panel is set to trigger map clicks.
        if (_triggerMapClick == true) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                _clicked = true;
                Date currentTime = new Date();
                touchDownTime = currentTime;
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                Date currentTime = new Date();
                // A move cancels the click only after the map's minimum delay since the down, so
                // small early jitter still counts as a click. With no recorded down, a move always
                // cancels it.
                if ((touchDownTime != null && ((currentTime.getTime() - touchDownTime.getTime()) > getMap().getTouchMoveDelayMinTime())) || touchDownTime == null) {
                    _clicked = false;
                }
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                if (_clicked) {
                    if (_ignoreTouch == false) {
                        // The mapclicked event is sent only when the touch handler saw a tap and
                        // no feature claimed the tap first.
                        if (getPanelClicked() && !getFeatureClicked()) {
                            _map.getEvents().trigger(new Event("mapclicked", getDoubleTapped(), event.getX(), event.getY()));
                        }

                    } else {
                        // With touch ignored, the click that was swallowed turns touch back on, so
                        // ignoring lasts for a single click.
                        enableTouch(true);
                    }
                }
                // The feature flag is cleared on every up so it never carries over into the next
                // gesture.
                setFeatureClicked(false);
                touchDownTime = null;
            }
        }
        return _consumeTouchEvent;
    }

    /**
     * make the current panel refresh its graphics
     */
    public void refreshPanel() {
        // Posting lets this be called from any thread; the invalidate itself runs on the UI
        // thread.
        post(new Runnable() {
            @Override
            public void run() {
                invalidate();
            }
        });
    }

    /**
     * remove a key listener
     *
     * @param listenerItem key listener instance
     */
    public void removeKeyListener(KeyListener listenerItem) {
        // A listener that is not registered gives index -1, which throws.
        _keyListeners.remove(_keyListeners.indexOf(listenerItem));
    }

    /**
     * remove a touch listener
     *
     * @param listenerItem key listener instance
     */
    public void removeTouchListener(OnTouchListener listenerItem) {
        synchronized (mListenerUpdaterToken) {
            if (!_destroyed) {
                int listenerItemIndex = _touchListeners.indexOf(listenerItem);
                if (listenerItemIndex >= 0) {
                    _touchListeners.remove(listenerItemIndex);
                }
                // The drag pan or gesture reference is dropped too, so updateGestureListeners()
                // will not add the listener back.
                if (mDragPanListener == listenerItem) {
                    mDragPanListener = null;
                }
                if (mGestureListener == listenerItem) {
                    mGestureListener = null;
                }

            }
        }
    }


    /**
     * remove listeners
     *
     * @param listenerItem key listener instance
     */
    public void removeTouchListeners(List<OnTouchListener> listenerItem) {
        synchronized (mListenerUpdaterToken) {
            if (!_destroyed) {
                _touchListeners.removeAll(listenerItem);
                for (OnTouchListener item :
                        listenerItem) {
                    if (mDragPanListener == item) {
                        mDragPanListener = null;
                    }
                    if (mGestureListener == item) {
                        mGestureListener = null;
                    }
                }
            }
        }
    }

    /**
     * reset the panel
     */
    public void resetPanel() {

    }

    /**
     * set the repeat flag on its background
     */
    public void setBackgroundRepeat() {
        Drawable selectedPointer = getBackground();
        if (selectedPointer != null && selectedPointer instanceof BitmapDrawable) {
            BitmapDrawable bit = (BitmapDrawable) selectedPointer;
            // The drawable is mutated first so the tile mode does not change other users of the
            // same shared drawable state.
            bit.mutate();
            bit.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        }
    }

    /**
     * set the background resource id
     *
     * @param resId the new background resource id
     */
    protected void setBackgroundResourceId(Integer resId) {
        backgroundResourceId = resId;
    }

    /**
     * Define with background is tiles or not (needs background resource defined)
     *
     * @param tiled background should be tiles
     */
    public void setBackgroundTiled(boolean tiled) {
        // Turning tiling off does not reset the current drawable's tile mode; it only stops the
        // repeat being applied again in enableDrawing().
        if (tiled != backgroundTiled) {
            if (tiled) {
                setBackgroundRepeat();
            }
            backgroundTiled = tiled;
        }
    }

    public void setConsumeTouchEvent(boolean consumeEvent) {
        _consumeTouchEvent = consumeEvent;
    }

    /**
     * set the double tap flag
     *
     * @param status the double tap flag
     */
    protected void setDoubleTapped(boolean status) {
        doubleTapped = status;
    }

    /**
     * set the featured clicked flag
     *
     * @param status the feature clicked flag
     */
    protected void setFeatureClicked(boolean status) {
        featureClicked = status;
    }

    /**
     * set the map
     *
     * @param map map associated with the overlay
     */
    public void setMap(final Map map) {
        _map = map;

        ActionListener _featureClickedActionListener;
        _featureClickedActionListener = new ActionListener() {
            @Override
            public boolean actionPerformed(Event event) {
                if (getVisibility() == View.VISIBLE) {
                    // Feature clicks count only while the panel is visible; the flag then blocks
                    // the next mapclicked.
                    if (event.getType().compareTo("featureclicked") == 0) {
                        setFeatureClicked(true);
                    }
                }
                return false;
            }
        };
        // Each call registers a new listener; calling setMap again leaves the earlier ones
        // registered.
        _map.getEvents().register(_featureClickedActionListener, "featureclicked");

        // The context must be an Activity, or this cast throws.
        Activity owner = (Activity) getContext();

        // The detector is created on the UI thread. Until this runs, the touch handler would hit
        // null gestureListener and gestureDetector fields.
        owner.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                gestureListener = new GestureListenerExtended();
                gestureDetector = new GestureDetector(map.getContext(), gestureListener);
                gestureListener.setEventDispatcher(map);
            }
        });

        if (_map.getDisableHardwareAcceleration()) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

    }

    /**
     * set the panel clicked status
     */
    protected void setPanelClicked(boolean state) {
        panelClicked = state;
    }

    /**
     * set the single tap after double tap or after a single tap
     */
    protected void setSingleTapConfirmed(boolean state) {
        singleTapConfirmed = state;
    }

    /**
     * set the single tap flag
     */
    protected void setSingleTapped(boolean state) {
        singleTapped = state;
    }

    /**
     * define if this overlay triggers the map click or not for the mapclicked event
     *
     * @param trigger active or not
     */
    public void setTriggerMapClick(boolean trigger) {
        _triggerMapClick = trigger;
    }

    /**
     * set the transformation matrix used
     *
     * @param matrix the new matrix
     */
    public void setUpdateMatrix(Matrix matrix) {
        updateMatrix = new Matrix(matrix);
    }

    public void updateGestureListeners(OnTouchListener listenerItem, Class<?> c) {
        if (c != null) {
            // The class argument marks the drag pan and gesture listeners so they can be kept
            // together at the end of the list.
            if (c == DragPan.class) mDragPanListener = listenerItem;
            if (c == GestureControl.class) mGestureListener = listenerItem;
        }

        // Moves the drag pan and then the gesture listener to the end after any other add, so the
        // gesture listener is called first and drag pan second. The one just added is not moved.
        if (mDragPanListener != null && mDragPanListener != listenerItem) {
            _touchListeners.remove(mDragPanListener);
            _touchListeners.add(mDragPanListener);
        }

        if (mGestureListener != null && mGestureListener != listenerItem) {
            _touchListeners.remove(mGestureListener);
            _touchListeners.add(mGestureListener);
        }
    }

    /*
     * extend the simple interface to control the single tap, double tap and single tap confirmed
     */
    class GestureListenerExtended extends GestureDetector.SimpleOnGestureListener {
        private boolean singleTapped = false;
        private boolean doubleTapped = false;
        private boolean singleTapConfirmed = false;
        private Map eventDispatcher = null;

        public boolean getDoubleTapped() {
            return doubleTapped;
        }

        public boolean getSingleTapConfirmed() {
            return singleTapConfirmed;
        }

        public boolean getSingleTapped() {
            return singleTapped;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // Only records the tap; the panel reads and clears it after each event.
            setDoubleTapped(true);
            return false;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            if (eventDispatcher != null) {
                // Unlike the other callbacks, this one sends an event straight away instead of
                // setting a flag, because the confirmation can come after the touch has already
                // ended.
                eventDispatcher.getEvents().trigger(new Event("singletapconfirmed", e, e.getX(), e.getY()));
            }
            return false;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            setSingleTapped(true);
            return false;
        }

        public void setDoubleTapped(boolean status) {
            doubleTapped = status;
        }

        public void setEventDispatcher(Map source) {
            eventDispatcher = source;
        }

        public void setSingleTapConfirmed(boolean status) {
            singleTapConfirmed = status;
        }

        public void setSingleTapped(boolean status) {
            singleTapped = status;
        }

    }
}
