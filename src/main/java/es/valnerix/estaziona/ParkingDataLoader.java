/*
 * Shows a map layer of parking data in two phases: static datasets downloaded once in parallel,
 * then a background thread that polls a URL for changed values. On attach, one ItemLoadTask per
 * static index fetches its GeoJSON, and when the last one finishes StaticDataTask runs with the
 * last error code, calls loadItemData for each index and stores loadResult. reloadData then turns
 * polling on if that result allows it. The poll thread and the UI Handler share lastTimestamp,
 * serverTimestamp, active and paused inside synchronized blocks, and the thread posts MessageType
 * codes that the handler turns into timestamp bar changes, layer redraws or a retry alert.
 */
package es.valnerix.estaziona;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.SparseIntArray;
import android.view.View;

import com.android.dataframework.DataFramework;
import com.android.gsl_map_lib.Feature;
import com.android.gsl_map_lib.MapTip;
import com.android.gsl_map_lib.layer.Vector;

import es.valnerix.estaziona.mapviewer.MapViewHelper;

import es.valnerix.estaziona.GeoJsonCollection;

import java.io.IOException;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

abstract class ParkingDataLoader extends RemoteDataSource {
    /**
     * Codes the poll thread posts to the handler; they travel as ordinal() in Message.what, so
     * changing the order of constants changes no behaviour as long as sender and receiver both use
     * ordinal().
     */
    protected enum MessageType {
        TIMESTAMP, TIMESTAMP_NULL, MAX_RETRIES, UPDATE
    }

    protected static class StoredState extends RemoteDataSource.StoredTimestamp implements Serializable {
        String name;
    }

    /**
     * Daemon HandlerThread whose run loop is replaced by a polling loop; subclasses supply the
     * interval resource, the retry reset and how a response is applied.
     */
    protected abstract class PollThread extends HandlerThread {
        private int maxRetries;
        private int retryCount = 0;

        public PollThread(String name) {
            super(name);
            super.setDaemon(true);
            // The retry limit is read from mainActivity when the thread is built, so
            // createPollThread must run while an activity is attached.
            maxRetries = mainActivity.maxRequestRetries;
        }

        abstract int getIntervalKey();
        abstract void resetRetries();
        abstract void parseResponse(JSONObject responseJSON, SparseIntArray changedIds) throws JSONException;

        /**
         * Checks if data sync is active and not paused
         */
        boolean isSyncEnabled() {
            // Locks are taken in the same order, active then paused, as in the handler and
            // updateThread.
            synchronized (active) {
                synchronized (paused) {
                    return active && !paused;
                }
            }
        }

        /**
         * Acts only once retryCount has passed maxRetries: it blanks the timestamp bar, lets the
         * subclass reset its retry state and posts an UPDATE with false, which the handler renders
         * without needing forceUpdate.
         */
        void notifyFailure() {
            // No más reintentos, limpiar la marca de tiempo
            if (retryCount > maxRetries) {
                handler.sendEmptyMessage(MessageType.TIMESTAMP_NULL.ordinal());

                resetRetries();
                // Nothing changed, just a final update
                handler.sendMessage(handler.obtainMessage(ParkingDataLoader.MessageType.UPDATE.ordinal(), false));
            }
        }

        void notifyUpdate(boolean hasChanged) {
            // The Boolean in obj is checked by the handler: false is always rendered, true is
            // rendered only while forceUpdate is set.
            handler.sendMessage(handler.obtainMessage(ParkingDataLoader.MessageType.UPDATE.ordinal(), hasChanged));
        }

        /**
         * Returns 0 if the request is performed successfully,
         * 1 if there is no response and -1 if it fails.
         */
        int fetchData() {
            JSONObject responseJSON;
            Long[] outTimestamps;
            // The request runs while lastTimestamp is locked, so the handler never reads a last
            // timestamp without its matching server time. Long.MIN_VALUE means "none" and is sent
            // as null; afterwards slot 0 is read back as the new last timestamp and slot 1 as the
            // server's time.
            synchronized (lastTimestamp) {
                Long inTimestamp = lastTimestamp > Long.MIN_VALUE ? lastTimestamp : null;
                outTimestamps = new Long[] {inTimestamp, null};
                try {
                    responseJSON = PermissionHelper.fetchJson(url, null, outTimestamps, RemoteDataSource.getEncoding());
                } catch (Exception e) {
                    return -1;
                }

                lastTimestamp = outTimestamps[0] != null ? outTimestamps[0] : Long.MIN_VALUE;
                synchronized (serverTimestamp) {
                    serverTimestamp = Long.MIN_VALUE;
                    if (outTimestamps[1] != null)
                        serverTimestamp = outTimestamps[1];
                }

                // A null body still keeps the timestamps written above; the 1 makes run post
                // UPDATE with true, so the layer is redrawn only if forceUpdate is still set.
                if (responseJSON == null) {
                    return 1;
                }
            }

            try {
                SparseIntArray changedIds = new SparseIntArray();
                // Each element needs an int "id" and a numeric "value"; the value is rounded, so
                // 3.6 is stored as 4. Elements missing either are skipped, and a repeated id keeps
                // the last value put.
                JSONArray changesArray = responseJSON.optJSONArray(arrayKey);
                if (changesArray != null) {
                    int changedCount = changesArray.length();
                    for (int i = 0; i < changedCount; i++) {
                        try {
                            JSONObject parkingData = changesArray.getJSONObject(i);
                            int spotId = parkingData.getInt("id");
                            changedIds.put(spotId, (int) Math.round(parkingData.getDouble("value")));
                        } catch (Exception e) {
                            // Ignore this
                        }
                    }
                }

                // Any exception from the subclass parse turns into -1 and counts as a failed
                // attempt in run.
                parseResponse(responseJSON, changedIds);
            } catch (Exception e) {
                return -1;
            }
            return 0;
        }

        /**
         * An interrupt only ends the sleep early; updateThread relies on interrupt to wake this
         * thread when polling is turned back on.
         */
        void sleepFor(long t) {
            try {
                Thread.sleep(t);
            } catch (InterruptedException e) {
            }
        }

        void sleepForever() {
            // Sleeps until interrupted, which is how the thread parks while sync is off.
            sleepFor(Long.MAX_VALUE);
        }

        @Override
        public void run() {
            int result;
            // The interval resource is in seconds, so a value of "30" gives 30000 ms between
            // polls; it is read once when the thread starts.
            long interval = Long.parseLong(mainActivity.getString(getIntervalKey()))*1000;
            while (true) {
                result = fetchData();

                // With maxRetries at 3, the fourth failure in a row posts MAX_RETRIES, which makes
                // the handler call setActive(false); the short 1 s sleep lets the loop below
                // notice that sync is now off.
                if (result == -1) {
                    retryCount++;
                    // Alcanza el límite de intentos
                    if (retryCount > maxRetries) {
                        handler.sendEmptyMessage(MessageType.MAX_RETRIES.ordinal());
                        sleepFor(1000);
                    } else {
                        sleepFor(interval);
                    }
                } else if (result >= 0) {
                    // A successful or empty response resets the failure counter and also refreshes
                    // the timestamp bar through the TIMESTAMP message.
                    retryCount = 0;
                    notifyUpdate(result > 0);
                    handler.sendEmptyMessage(MessageType.TIMESTAMP.ordinal());
                    sleepFor(interval);
                }

                // While sync is inactive or paused, the thread parks here and rechecks after each
                // interrupt; notifyFailure only posts anything when the retry limit was passed.
                while (!isSyncEnabled() || result < -1) {
                    // Notificar de que falla la comunicación
                    notifyFailure();

                    sleepForever();
                }
            }
        }
    }

    /**
     * Hooks each concrete loader supplies: error text, tip display, layer drawing and removal,
     * poll thread creation and per-item static loading.
     */
    protected abstract int getRetryErrorRes();
    protected abstract void showTip(Context context, View content, Feature responseFeature);
    protected abstract void renderLayer(Context context, MapViewHelper facade);
    protected abstract String getLayerName();
    protected abstract PollThread createPollThread();
    protected abstract void removeLayers(MapViewHelper facade);
    public abstract int loadItemData(int idx, ProgressListener listener);
    protected abstract String getItemKey(int idx);
    protected abstract int getItemTitleRes(int idx);
    public abstract int getStaticDataCount();
    protected String url, arrayKey;
    /**
     * True until the first rendered UPDATE; detach and resetLoad set it again so the next poll
     * redraws the layer.
     */
    protected boolean forceUpdate;
    /**
     * Long.MIN_VALUE in either field means no timestamp is known.
     */
    protected Long lastTimestamp, serverTimestamp;
    /**
     * Holds -1 until StaticDataTask finishes, then its result: 0 loaded, -1 or -2 errors, -3
     * tolerated.
     */
    protected Integer loadResult;
    protected Boolean reloadRequested;
    /**
     * Read and written from both the poll thread and the UI thread inside synchronized blocks.
     */
    protected Boolean paused, active;
    protected PollThread pollThread;
    protected Handler handler;
    protected SimpleDateFormat dateFormat;
    protected Context context;

    /**
     * The Handler is created without an explicit Looper, so it binds to the constructing thread's
     * Looper and the constructor must run on a thread that has one, normally the UI thread.
     */
    public ParkingDataLoader(Context context2) {
        paused = false;
        active = false;
        forceUpdate = true;

        serverTimestamp = lastTimestamp = Long.MIN_VALUE;
        // Formats the last timestamp for the notification bar as day/month/year
        // hours:minutes:seconds.
        dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

        loadResult = -1;
        reloadRequested = false;

        handler =  new Handler() {
            boolean isSyncActive() {
                synchronized (active) {
                    synchronized (paused) {
                        return active && !paused;
                    }
                }
            }

            // Shows exactly one of the two bar containers; a null text is replaced by the "no
            // timestamp" string.
            private void showTimestamp(String timestampText, boolean isOutdated) {
                if (timestampText == null) {
                    timestampText = mainActivity.getString(R.string.notif_bar_timestamp_null);
                }

                if (isOutdated) {
                    mainActivity.timestampOutdatedText.setText(timestampText);
                    mainActivity.notifNormalContainer.setVisibility(View.GONE);
                    mainActivity.notifOutdatedContainer.setVisibility(View.VISIBLE);
                } else {
                    mainActivity.timestampNormalText.setText(timestampText);
                    mainActivity.notifOutdatedContainer.setVisibility(View.GONE);
                    mainActivity.notifNormalContainer.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void handleMessage(Message msg) {
                String timestampText = null;
                if (msg.what == MessageType.TIMESTAMP.ordinal()) {
                    // Ignore if sync is paused or inactive
                    if (!isSyncActive()) {
                        return;
                    }

                    synchronized (lastTimestamp) {
                        synchronized (serverTimestamp) {
                            // Recuperar intervalo de tiempo de última actualización
                            long interval = Long.valueOf(mainActivity.getString(R.string.config_outdatedInterval))*1000;
                            // Outdated means a last timestamp exists and the reference time, the
                            // server's time if known or else the device clock, is past it by more
                            // than the interval. With interval "300" (300000 ms), last 1000000 and
                            // server 1400000, 1400000 > 1300000, so the bar shows as outdated.
                            Boolean isOutdated = lastTimestamp > Long.MIN_VALUE &&
                                    ((serverTimestamp > Long.MIN_VALUE)
                                            ? serverTimestamp
                                            : System.currentTimeMillis()) > lastTimestamp + interval;

                            if (lastTimestamp > Long.MIN_VALUE) {
                                timestampText = dateFormat.format(new Date(lastTimestamp));
                            }
                            showTimestamp(timestampText, isOutdated);
                        }
                    }
                } else if (msg.what == MessageType.TIMESTAMP_NULL.ordinal()) {
                    showTimestamp(null, false);
                } else if (msg.what == MessageType.MAX_RETRIES.ordinal()) {
                    // Turning sync off lets the parked poll thread post the final TIMESTAMP_NULL
                    // and UPDATE through notifyFailure.
                    setActive(false);

                    // Teóricamente no deberá mostrarse el contenedor "outdated"
                    showTimestamp(null, false);
                    PermissionHelper.showAlert(mainActivity, R.string.alert_dialog_title_error, getRetryErrorRes());
                } else if (msg.what == MessageType.UPDATE.ordinal() && mainActivity != null && (!((Boolean) msg.obj) || forceUpdate)) {
                    forceUpdate = false;
                    renderLayer(mainActivity, mainActivity.getFacade());
                    showFirstVisibleTip(mainActivity);
                }
            }
        };

        context = context2;
        // -1 makes attach show the generic loading text until a task reports progress.
        statusResId = -1;
    }

    public void resumeUpdates() {
        setPaused(false);
    }

    public void pauseUpdates() {
        setPaused(true);
    }

    /**
     * Only a true argument does anything: it creates the thread lazily, starts it once, since a
     * Thread can be started only once, and later interrupts it to wake it from sleep. Stopping
     * happens on its own, when the loop sees isSyncEnabled return false.
     */
    protected void updateThread(boolean start) {
        if (start) {
            synchronized (active) {
                synchronized (paused) {
                    if (active && !paused) {
                        if (pollThread == null) {
                            pollThread = createPollThread();
                        }
                        if (pollThread.getState().equals(Thread.State.NEW)) pollThread.start();
                        else pollThread.interrupt();
                    }
                }
            }
        }
    }

    @Override
    protected void detach() {
        // forceUpdate is set and polling stopped before super.detach clears mainActivity.
        forceUpdate = true;
        setActive(false);
        super.detach();
    }

    @Override
    protected void attach(Main mainActivity2, MapViewHelper mapFacade2) {
        super.attach(mainActivity2, mapFacade2);

        // If static data is already in, or the last load task has finished, polling can start
        // right away. Otherwise reloadRequested makes StaticDataTask call reloadData when it
        // completes, and new loads start only when no load is in progress.
        if (loaded || (loadTask != null && loadTask.getStatus().equals(AsyncTask.Status.FINISHED))) {
            reloadData();
        } else {
            synchronized (reloadRequested) {
                reloadRequested = true;
            }
            if (null == loadTask) {
                startStaticLoads();
            }
        }
    }

    protected void setActive(boolean activate) {
        synchronized(active) {
            // Only a real change calls updateThread, so repeated calls with the same value neither
            // start nor interrupt the thread.
            if (active != activate) {
                active = activate;
                updateThread(activate);
            }
        }
    }

    protected void setPaused(boolean pause) {
        synchronized(paused) {
            if (paused != pause) {
                paused = pause;
                updateThread(!pause);
            }
        }
    }

    /**
     * Cancels running static loads, stops polling and removes the layers; mainActivity must be
     * attached because the bar texts are reset here.
     */
    protected void resetLoad(MapViewHelper mapFacade2) {
        if (null != loadTask && loadTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
            loadTask.cancel(true);
        }
        if (itemTasks != null) {
            int n = itemTasks.length;
            for (int i=0; i<n; i++) {
                if (itemTasks[i] != null && itemTasks[i].getStatus().equals(AsyncTask.Status.RUNNING)) {
                    itemTasks[i].cancel(true);
                }
            }
        }

        setActive(false);
        this.removeLayers(mapFacade2);
        forceUpdate = true;

        // Limpiar cualquier cartel
        mainActivity.timestampNormalText.setText(R.string.notif_bar_timestamp_null);
        mainActivity.timestampOutdatedText.setText(R.string.notif_bar_timestamp_null);
        mainActivity.hideNotifBar();
    }

    protected void reloadData() {
        // Clearing loadTask makes a later attach that finds nothing loaded start a fresh set of
        // static loads.
        loadTask = null;

        synchronized (loadResult) {
            // 0 and -3 go on to load the static data and start polling; -1 shows the loading error
            // and -2 the request error. Java monitors are reentrant, so the call from onLoadDone,
            // which already holds this lock, does not block.
            if (loadResult >= 0 || loadResult <= -3) {
                Main.RegisteredTask forLoad = new Main.RegisteredTask(mainActivity) {
                    protected Void loadStatic(Void... p) {
                        loadAllStatic();
                        return null;
                    }

                    protected void onLoadFinished(Void result) {
                        super.onPostExecute(result);
                        showProgress(false, null);
                        // The same test as above, checked again after loading: loadResult outside
                        // -2..-1 shows the bar and turns polling on.
                        if (!this.isCancelled() && (loadResult < -2 || loadResult > -1)) {
                            mainActivity.showNotifBar();
                            setActive(true);
                        }
                    }

                    @Override
                    protected Object doInBackground(Object[] p) {
                        return loadStatic((Void[]) p);
                    }

                    @Override
                    protected void onPostExecute(Object result) {
                        onLoadFinished((Void) result);
                    }
                };
                forLoad.execute(new Void[0]);
            } else {
                showProgress(false, null);
                PermissionHelper.showAlert(mainActivity,
                        R.string.alert_dialog_title_error,
                        loadResult != -2
                            ? R.string.alert_dialog_msg_error_loading
                            : R.string.alert_dialog_msg_error_request);
            }
        }
    }

    protected StaticDataTask loadTask;
    protected Integer pendingCount, lastError;
    protected ItemLoadTask[] itemTasks;
    protected GeoJsonCollection[] results;
    protected boolean[] failed;
    /**
     * Besides emptying the table, the stored validators and CRS row for the same name are deleted,
     * so the next fetch downloads the dataset in full.
     */
    protected void clearTable(String table) {
        // Clean table
        DataFramework.getInstance().emptyTable(table);
        clearCrc(table);
        clearCrs(table);
    }

    /**
     * An IOException, which fetchIfChanged throws when cached validators existed, marks the item
     * as failed but still returns 0; any other exception returns -2.
     */
    protected int loadItem(int idx, ProgressListener listener) {
        failed[idx] = false;
        results[idx] = null;

        try {
            results[idx] = RemoteDataSource.fetchByResId(context, getItemKey(idx), getItemTitleRes(idx), listener);
        } catch (Exception e) {
            if (e instanceof IOException) {
                failed[idx] = true;
                results[idx] = null;
            } else {
                return -2;
            }
        }
        return 0;
    }

    /**
     * One per static dataset. Progress published from the background thread is shown on the UI
     * thread, and completion counts down pendingCount.
     */
    private class ItemLoadTask extends Main.RegisteredTask implements RemoteDataSource.ProgressListener {
        public ItemLoadTask(Main main) {
            super(main);
        }

        @Override
        public void onProgress(int resId) {
            this.publishProgress(new Integer[] {resId});
        }

        protected Integer loadSingleItem(Integer... params) {
            // A cancelled task reports 0, which does not set lastError.
            if (this.isCancelled()) return 0;

            return loadItem(params[0], this);
        }

        protected void onItemDone(Integer result) {
            super.onPostExecute(result);
            if (!this.isCancelled()) {
                synchronized (pendingCount) {
                    pendingCount -= 1;
                    // Only the last error reported is kept.
                    if (result < 0)
                        lastError = result;

                    // pendingCount grows in onPreExecute and shrinks here, so with 3 items the
                    // third completion brings it to 0 and starts loadTask with the last error
                    // seen. The PENDING check keeps loadTask from being executed twice.
                    if (pendingCount == 0 && AsyncTask.Status.PENDING.equals(loadTask.getStatus()))
                        loadTask.execute(new Integer[] {lastError});
                }
            }
        }

        protected void onItemProgress(Integer... values) {
            int resId = values[0];
            // Remembered so that a later attach shows the same progress message.
            statusResId = resId;
            showProgress(true, context.getString(resId));
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadSingleItem((Integer[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onItemDone((Integer) result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            synchronized (pendingCount) {
                pendingCount += 1;
            }
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            onItemProgress((Integer[]) values);
        }
    }

    /**
     * Resets counters and arrays sized by getStaticDataCount, then starts one ItemLoadTask per
     * index; loadTask is created here but only executed by the last finishing item.
     */
    protected void startStaticLoads() {
        pendingCount = lastError = 0;
        int n = getStaticDataCount();
        failed = new boolean[n];
        results = new GeoJsonCollection[n];
        loadTask = new StaticDataTask(mainActivity);
        itemTasks = new ItemLoadTask[n];
        for (int i=0; i<n; i++) {
            itemTasks[i] = new ItemLoadTask(mainActivity);
            itemTasks[i].execute(new Integer[] {i});
        }
    }

    protected class StaticDataTask extends Main.RegisteredTask implements RemoteDataSource.ProgressListener {
        public StaticDataTask(Main main) {
            super(main);
        }

        @Override
        public void onProgress(int resId) {
            this.publishProgress(new Integer[] {resId});
        }

        /**
         * params[0] is the last item error; a negative value skips loading and is returned as is.
         */
        protected Integer loadAll(Integer... params) {
            if (this.isCancelled()) return 0;

            if (params[0] < 0)
                return params[0];

            int n = getStaticDataCount();
            int[] itemResults = new int[n];
            for (int i=0; i<n; i++) {
                if (this.isCancelled()) return 0;

                itemResults[i] = loadItemData(i, this);
            }

            // Search for errors
            for (int i=0; i<n; i++) {
                int result = itemResults[i];
                if (result < 0 && result > -3) {
                    return result;
                }
            }

            // Otherwise report a -3 result if there is any
            for (int i=0; i<n; i++) {
                if (itemResults[i] == -3) {
                    return itemResults[i];
                }
            }

            // No more checks are required at this point
            loaded = true;
            return 0;
        }

        /**
         * Lets the subclass undo partial work, then hides the progress display.
         */
        protected void onLoadCancelled(Integer result) {
            super.onCancelled(result);
            onLoadAborted();
            showProgress(false, null);
        }

        protected void onLoadDone(Integer result) {
            super.onPostExecute(result);
            if (!this.isCancelled()) {
                synchronized (loadResult) {
                    synchronized (reloadRequested) {
                        // Stored under both locks, so attach and reloadData see the result and the
                        // reload request consistently.
                        loadResult = result;

                        // Reload data if needed
                        if (reloadRequested) {
                            reloadData();
                        }
                    }
                }
            }
        }

        protected void onLoadProgress(Integer... values) {
            int resId = values[0];
            statusResId = resId;
            showProgress(true, context.getString(resId));
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadAll((Integer[]) params);
        }

        @Override
        protected void onCancelled(Object result) {
            onLoadCancelled((Integer) result);
        }

        @Override
        protected void onPostExecute(Object result) {
            onLoadDone((Integer) result);
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            onLoadProgress((Integer[]) values);
        }
    }

    /**
     * Looks up this loader's layer by name and, if it has showing tips, passes the first visible
     * one in list order to showTip.
     */
    protected void showFirstVisibleTip(Context context) {
        Vector overlay = (Vector) this.mapFacade.getMapFacade().getMap().getLayerByName(getLayerName());
        if (null != overlay && overlay.getShowingMapTipCount() > 0) {
            Iterator<MapTip> mapTips = overlay.getMapTipList().iterator();
            MapTip tip = null;
            while (mapTips.hasNext()) {
                MapTip tip2 = mapTips.next();
                if (tip2.isVisible()) {
                    tip = tip2;
                    break;
                }
            }
            if (tip != null) {
                showTip(context, tip.getContent(), tip.getFeature());
            }
        }
    }
}
