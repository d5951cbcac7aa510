/*
 * Pans the map by a fixed number of screen pixels toward one compass direction each time the
 * control is activated. The pixel shift is converted to map units by scaling the current extent's
 * height or width by its ratio to the map's pixel size. The center is then moved with moveTo.
 */
package com.android.gsl_map_lib.control;

import com.android.gsl_map_lib.Control;
import com.android.gsl_map_lib.Coordinates;
import com.android.gsl_map_lib.Extent;
import com.android.gsl_map_lib.Map;

/*
dependency Map
*/
public class MoveDirection extends Control
{


    protected boolean _isToggle = false;
    protected boolean _isExcluder = false;
    /**
     * Compared against "NORTH", "SOUTH", "EAST" and "WEST"; any other value leaves the center as
     * it was, but moveTo is still called.
     */
    private String _direction;
    private int _displacementPixels;

    public MoveDirection(String direction, int displacementPixels)
    {
        super();
        _direction = direction;
        _displacementPixels = displacementPixels;
    }

    @Override
    public void activate()
    {
        super.activate();

        if (_map != null)
        {
            double CX, CY;
            Extent actualExtent = _map.getExtent();
            CX = actualExtent.getCenter().getX();
            CY = actualExtent.getCenter().getY();
            if (_direction.compareTo("NORTH") == 0 || _direction.compareTo("SOUTH") == 0)
            {
                // For an extent 2000 units high on a 1000 px map, a 100 px shift gives 2000 × 0.1
                // = 200 units.
                double displacement = actualExtent.getHeight() * (((double) _displacementPixels) / ((double) _map.getHeight()));
                if (_direction.compareTo("NORTH") == 0)
                    CY += displacement;
                else
                    CY -= displacement;
            }
            else if (_direction.compareTo("EAST") == 0 || _direction.compareTo("WEST") == 0)
            {
                double displacement = actualExtent.getWidth() * (((double) _displacementPixels) / ((double) _map.getWidth()));
                if (_direction.compareTo("EAST") == 0)
                    CX += displacement;
                else
                    CX -= displacement;
            }

            _map.moveTo(new Coordinates(CX, CY, actualExtent.getProjection()));
        }
    }
}
