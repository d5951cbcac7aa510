/*
 * Keeps a back and forward history of map extents paired with their zoom levels. setMap registers
 * for extent and zoom-extent changes, and each change appends a cloned extent and the zoom at a
 * shared index. Appending after stepping back discards the forward entries. next and previous move
 * the map to a stored entry and fire events describing which directions remain.
 */
package com.android.gsl_map_lib.control;

import com.android.gsl_map_lib.ActionListener;
import com.android.gsl_map_lib.Control;
import com.android.gsl_map_lib.Event;
import com.android.gsl_map_lib.Extent;
import com.android.gsl_map_lib.Map;

import java.util.ArrayList;

/*
dependency Map
*/
public class NavigationCache extends Control implements ActionListener
{

    /**
     * Parallel lists that share _currentExtentIndex; -1 means the history is empty.
     */
    private ArrayList<Extent> _extentList = new ArrayList<Extent>();
    private ArrayList<Integer> _zoomList = new ArrayList<Integer>();
    private int _currentExtentIndex = -1;


    /**
     * Variant without zoom: it trims and appends only _extentList and stores the given object
     * itself.
     */
    private void _addExtent(Extent extent)
    {
        if (!isActivated()) return;
        if (_currentExtentIndex >= 0)
        {
            while (_currentExtentIndex < (_extentList.size() - 1))
            {
                _extentList.remove(_currentExtentIndex + 1);
            }
        }
        _extentList.add(extent);
        _currentExtentIndex += 1;

        _events.trigger(new Event("previousextent"));
        _events.trigger(new Event("nonextextent"));
    }

    public NavigationCache()
    {
        super();
        _isToggle = true;
    }

    public NavigationCache(boolean isToggle)
    {
        super(isToggle);
        _isToggle = true;
    }

    private void _addExtent(Extent extent, int zoom)
    {
        if (!isActivated()) return;
        if (_currentExtentIndex >= 0)
        {
            // Drops entries after the current one. With [A,B,C] at index 0, adding D removes C,
            // then B, and leaves [A,D] at index 1.
            while (_currentExtentIndex < (_extentList.size() - 1))
            {
                _extentList.remove(_currentExtentIndex + 1);
                _zoomList.remove(_currentExtentIndex + 1);
            }
        }
        // A copy is kept: the map reuses its extent object when it moves.
        _extentList.add(extent.clone());
        _zoomList.add(zoom);
        _currentExtentIndex += 1;

        _events.trigger(new Event("previousextent"));
        _events.trigger(new Event("nonextextent"));
    }


    /**
     * Assumes the event object is an Extent. It always returns false so that other listeners still
     * receive the event.
     */
    public boolean actionPerformed(Event evt)
    {
        if (isActivated())
        {
            _addExtent(((Extent) evt.getObject()), _map.getZoomLvl());
        }
        return false;
    }

    public boolean areNextExtents()
    {
        return (_currentExtentIndex < (_extentList.size() - 1));
    }

    public boolean arePreviousExtents()
    {
        // Index 0 is the oldest entry, so going back needs an index above 0.
        return (_currentExtentIndex > 0);
    }

    public void clear()
    {
        _extentList.clear();
        _zoomList.clear();
        _currentExtentIndex = -1;
        _events.trigger(new Event("nopreviousextent"));
        _events.trigger(new Event("nonextextent"));
    }

    public Extent getSelectedExtent()
    {
        if (_currentExtentIndex >= 0 && _currentExtentIndex < _extentList.size())
            return _extentList.get(_currentExtentIndex);
        else
            return null;
    }

    public Integer getSelectedZoom()
    {
        if (_currentExtentIndex >= 0 && _currentExtentIndex < _zoomList.size())
            return _zoomList.get(_currentExtentIndex);
        else
            return null;
    }

    public void next()
    {
        if (!isActivated() || !areNextExtents()) return;
        _currentExtentIndex++;
        // The control is marked inactive while the map moves to the stored center and zoom, so the
        // extent events raised by this move are not appended as new history.
        _active = false;
        _map.moveTo(getSelectedExtent().getCenter(), getSelectedZoom().intValue());
        _active = true;
        _events.trigger(new Event("previousextent"));
        if (!areNextExtents())
        {
            _events.trigger(new Event("nonextextent"));
        }
    }

    public void previous()
    {
        if (!isActivated() || !arePreviousExtents()) return;
        _currentExtentIndex--;
        _active = false;
        _map.moveTo(getSelectedExtent().getCenter(), getSelectedZoom().intValue());
        _active = true;
        if (!arePreviousExtents())
        {
            _events.trigger(new Event("nopreviousextent"));
        }
        _events.trigger(new Event("nextextent"));
    }

    /**
     * Seeds the history with the map's current extent, which is recorded only if the control is
     * already activated.
     */
    public void setMap(Map map)
    {
        super.setMap(map);
        map.getEvents().register(this, "extentchanged");
        map.getEvents().register(this, "zoomextentchanged");
        Extent extent = map.getExtent();
        if (extent != null)
            _addExtent(((Extent) extent), map.getZoomLvl());
    }
}
