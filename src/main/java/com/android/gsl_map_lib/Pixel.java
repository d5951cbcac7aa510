package com.android.gsl_map_lib;

/**
 * class that manages the pixel on the screen
 *
 */
public class Pixel {
    private int _x;
    private int _y;

    /**
     * create a empty pixel instance
     *
     **/
    public Pixel() {
        _x =0;
        _y =0;
    }

    /*
    * create a full copy of this pixel
    */
    @Override
    public Pixel clone(){
        // Returns a new instance, so changing the copy never changes this pixel.
        return new Pixel(getX(),getY() );
    }

    /**
     * create a pixel instance for the given params
     *
     * @param x the x coordinate definition (distance from left edge)
     * @param y the y coordinate definition (distance from top edge)
     **/
    public Pixel(int x, int y) {
        // Coordinates are not checked and may be negative or lie outside the view.
        _x = x;
        _y = y;
    }

    /**
     * getter for the X definition
     *
     * @return the value used to define the x position (distance to left edge)
     */
    public int getX() {
        return _x;
    }


    /**
     * getter for the Y definition
     *
     * @return the value used to define the y position (distance to top edge)
     */
    public int getY() {
        return _y;
    }

    /**
     * setter for the X and Y definition
     *
     * @param x the value used to define the x position (distance to left edge)
     * @param y the value used to define the y position (distance to top edge)
     */
    public void setValues(int x, int y) {
        _x = x;
        _y = y;
    }

    /**
     * setter for the X definition
     *
     * @param x the value used to define the x position (distance to left edge)
     */
    public void setX(int x) {
        _x = x;
    }

    /**
     * setter for the Y definition
     *
     * @param y the value used to define the y position (distance to top edge)
     */
    public void setY(int y) {
        _y = y;
    }

    /**
     * String representation of this instance
     *
     * @return String representation of this instance
     */
    public String toString() {
        // Formats as "Pixel: (x/y)", e.g. "Pixel: (10/20)".
        return "Pixel: (" + _x + "/" + _y + ")";
    }
}
