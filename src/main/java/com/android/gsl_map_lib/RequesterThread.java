package com.android.gsl_map_lib;

import android.graphics.Bitmap;
import android.util.Log;

import java.net.HttpURLConnection;

/**
 * a general class for creating download operation at secondary execution thread used to not block the UI main thread
 *
 */
public class RequesterThread extends Thread {
    /**
     * native connection object for the downloading operations
     */
    protected HttpURLConnection _conn;
    /**
     * the bitmap of the downloaded image
     */
    protected Bitmap _img;
    /**
     * event management for the downloaded operation
     */
    protected EventsManager _events;
    /**
     * the url of image
     */
    protected String _request;
    /**
     * flag that marks if the download operation is done
     */
    protected boolean _done;
    /**
     * the expected size for the content to be downloaded
     */
    protected Integer _contentSize;
    /**
     * flag that states if the response from the server should be ignored
     */
    protected boolean _ignoreResponse;
    /**
     * enable the debug functionalities
     */
    protected boolean _debugMode;
    /**
     * a flag that states if the download operation should be cancelled
     */
    protected boolean _cancelled;

    /**
     * create an instance for the given url
     *
     * @param request the address of the content to be downloaded
     */
    public RequesterThread(String request) {
        _ignoreResponse = false;
        _cancelled = false;
        _debugMode = false;
        _request = null;

        _events = new EventsManager();
        _img = null;
        _done = false;
        _contentSize = null;

        // A null request makes run() do nothing.
        _request = request;
    }

    /**
     * create an instance for the given url
     *
     * @param request the address of the content to be downloaded
     * @param debug   the debug flag for this instance
     */
    public RequesterThread(String request, boolean debug) {
        _ignoreResponse = false;
        _cancelled = false;
        _debugMode = debug;
        _request = null;

        _events = new EventsManager();
        _img = null;
        _done = false;
        _contentSize = null;

        _request = request;
    }

    /**
     * download the image from the requested url
     *
     * @param img the address of the image to be downloaded
     */
    protected void _downloadImage(String img) {
        /* sub-classes must implement this method in order to work */
    }

    /**
     * mark this thread to cancel the current download operation
     */
    public void cancelExecution() {
        _cancelled = true;
    }

    /**
     * destroy all references manually in order to make sure the GC will not keep them in its collection waiting to be deallocated
     */
    public void clearThread() {
        _conn = null;
        _request = null;
        if (_events != null) {
            _events.destroy();
        }
        _events = null;
        _img = null;
        // Marked as done so pollers stop waiting after a clear.
        _done = true;
        try {
            // Calls the finalizer directly; any error is only logged, so clearing always
            // completes.
            finalize();
        } catch (Throwable e) {
            Log.e("[RequesterThread]", "Error on clear Thread");
            e.printStackTrace();
        }
    }

    /**
     * return the expected size of the content to download
     *
     * @return the expected size of the content
     */
    public Integer getContentSize() {
        return _contentSize;
    }

    /**
     * events manager associate with this thread
     *
     * @return the events manager
     */
    public EventsManager getEvents() {
        return _events;
    }

    /**
     * return the image object
     *
     * @return the image object
     */
    public Bitmap getImg() {
        return _img;
    }

    /**
     * return the requested url
     *
     * @return the requested url
     */
    public String getRequest() {
        return _request;
    }

    /**
     * ignore the response even though the download operation was done
     */
    public void ignoreResponse() {
        _ignoreResponse = true;
    }

    /**
     * return if debug mode is on or off
     *
     * @return the state of debug mode for this instance
     */
    public boolean isDebugModeOn() {
        return _debugMode;
    }

    /**
     * state of the download operation
     *
     * @return true if it was done or false otherwise
     */
    public boolean isDone() {
        return _done;
    }


    /**
     * register a new listener
     *
     * @param item the listener instance
     * @param type the type action identifier
     */
    public void registerEvent(ActionListener item, String type) {
        // Throws after clearThread(), since the events manager is then null.
        getEvents().register(item, type);
    }

    /**
     *  start the download operation
     */
    public void run() {
        if (_request != null) {
            // Reset before the download so a rerun reads as not done; subclasses set it when they
            // finish.
            _done = false;
            _downloadImage(_request);
        }
    }

    /**
     * set the debug flag
     *
     * @param state of the debug mode
     */
    public void setDebugMode(boolean state) {
        _debugMode = state;
    }


}
