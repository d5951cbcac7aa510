/*
 * Groups tools so that the views of graphic tools are shown while the control is active and hidden
 * otherwise. When always-on-top is set, a handler registered in setMap brings every graphic tool's
 * image view to the front each time the map reports an added overlay element.
 */
package com.android.gsl_map_lib.control;

import com.android.gsl_map_lib.ActionListener;
import com.android.gsl_map_lib.Control;
import com.android.gsl_map_lib.Event;
import com.android.gsl_map_lib.Map;
import com.android.gsl_map_lib.Tool;
import com.android.gsl_map_lib.tool.GraphicTool;

import java.util.ArrayList;

/*
dependency Map
*/
public class ToolGroup extends Control
{

    protected boolean _alwaysOnTop;
    protected ArrayList<Tool> _toolList;


    public ToolGroup()
    {
        super();
        _toolList = new ArrayList<Tool>();
        _alwaysOnTop = true;
        _isToggle = true;
    }

    public ToolGroup(boolean isToggle)
    {
        super(isToggle);
        _toolList = new ArrayList<Tool>();
        _alwaysOnTop = true;
        _isToggle = true;
    }

    /**
     * The given list is kept as the tool list itself, so insertTool also adds to the caller's
     * list.
     */
    public ToolGroup(ArrayList<Tool> toolList)
    {
        _toolList = new ArrayList<Tool>();
        _alwaysOnTop = true;
        _toolList = toolList;
        _isToggle = true;
    }

    public ToolGroup(boolean isToggle, ArrayList<Tool> toolList)
    {
        super(isToggle);
        _toolList = new ArrayList<Tool>();
        _alwaysOnTop = true;
        _toolList = toolList;
        _isToggle = true;
    }

    public void activate()
    {
        super.activate();
        int l = _toolList.size();
        for (int i = 0; i < l; i++)
        {
            Tool tool = _toolList.get(i);
            // Only GraphicTool instances change visibility; other tools in the list are left as
            // they are.
            if (tool instanceof GraphicTool)
                ((GraphicTool) tool).setVisibility(true);
        }
    }

    public void deactivate()
    {
        super.deactivate();
        int l = _toolList.size();
        for (int i = 0; i < l; i++)
        {
            Tool tool = _toolList.get(i);
            if (tool instanceof GraphicTool)
                ((GraphicTool) tool).setVisibility(false);
        }
    }

    public void insertTool(Tool tool)
    {
        // Duplicates are ignored, and a new graphic tool takes the control's current active state
        // as its visibility once a map is set.
        if (_toolList.indexOf(tool) < 0)
        {
            _toolList.add(tool);
            if (_map != null)
            {
                if (tool instanceof GraphicTool)
                    ((GraphicTool) tool).setVisibility(_active);
            }
        }
    }

    public void setAlwaysOnTop(boolean onTop)
    {
        _alwaysOnTop = true;
    }

    public void setMap(Map map)
    {
        super.setMap(map);
        if (_alwaysOnTop)
        {
            // Walks the tool list when the event fires, so tools inserted after setMap are also
            // raised.
            ActionListener onAddHandler = new ActionListener()
            {
                public boolean actionPerformed(Event evt)
                {
                    if (evt.getType().compareTo("addoverlayedelement") == 0)
                    {
                        int l = _toolList.size();
                        for (int i = 0; i < l ; i++)
                        {
                            Tool tool = _toolList.get(i);
                            if (tool instanceof GraphicTool)
                                ((GraphicTool) tool).getImageView().bringToFront();
                        }
                    }
                    return false;
                }
            };
            _map.getEvents().register(onAddHandler, "addoverlayedelement");
        }

    }
}
