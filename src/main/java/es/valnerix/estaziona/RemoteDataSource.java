/*
 * Downloads GeoJSON datasets with conditional requests and keeps per-dataset state in
 * DataFramework tables: "crc" rows hold an etag, a timestamp and the app version code that stored
 * them, and "crs" rows hold a CRS string. fetchIfChanged reads the crc row, sends its cached
 * values with the request and, when a body comes back, writes the new values. A failure with
 * cached values becomes an IOException, which callers such as loadItem treat as a soft failure.
 * Instances also hold the attach state that links a loader to the Main activity and map facade,
 * and forward progress text to it.
 */
package es.valnerix.estaziona;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;

import com.android.dataframework.DataFramework;
import com.android.dataframework.Entity;

import es.valnerix.estaziona.mapviewer.MapViewHelper;

import es.valnerix.estaziona.GeoJsonCollection;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class RemoteDataSource {
    protected static String getEncoding() {
        return "UTF-8";
    }

    protected static class StoredTimestamp implements Serializable {
        long id;
    }

    protected Main mainActivity;
    protected MapViewHelper mapFacade;
    /**
     * -1 means no progress message yet; otherwise attach shows the last reported message again.
     */
    protected int statusResId = -1;
    protected HashMap<Long, StoredTimestamp> entityCache;
    protected String crsName;
    protected boolean setUpDone = false;
    protected boolean loaded = false;

    public static interface ResponseParser {
        public GeoJsonCollection parseBody(Context context, JSONObject json);
    }

    protected static interface ProgressListener {
        public void onProgress(int resId);
    }

    /**
     * Reads the integer resource whose name ends with the dataset name; if there is none,
     * getIdentifier gives 0 and getInteger throws Resources.NotFoundException.
     */
    private static int getLastVersionCode(Context context, String dataset) {
        Resources alterResources = context.getResources();
        return alterResources.getInteger(
                alterResources.getIdentifier(
                        "config_last_app_version_code_changes_" + dataset,
                        "integer",
                        context.getPackageName()
                )
        );
    }

    public static GeoJsonCollection fetchByResId(Context context, String dataset, int resId, ProgressListener listener) {
        return fetchByText(context, dataset, context.getString(resId), listener);
    }

    public static GeoJsonCollection fetchByText(Context context, String dataset, String url, ProgressListener listener) {
        return RemoteDataSource.fetchIfChanged(context, dataset, url, listener, null);
    }

    public static GeoJsonCollection fetchIfChanged(Context context, String dataset, String url, ProgressListener listener, RemoteDataSource.ResponseParser parser) {
        try {
            GeoJsonCollection geoJson = null;

            if (listener != null) listener.onProgress(R.string.dialog_msg_checking_updates);

            String whereClause = "item = \"" + dataset + "\"";
            DataFramework dataFramework = DataFramework.getInstance();
            List<Entity> entities = dataFramework.getEntityList("crc", whereClause, null);
            Entity crcEntity = null;
            String etag = null;
            long timestamp = Long.MIN_VALUE;
            int appVersionCode = 0;
            // Only the first matching crc row is used.
            if (entities.size() > 0) {
                crcEntity = entities.get(0);
                etag = crcEntity.isAttribute("etag") ? crcEntity.getString("etag") : null;
                timestamp = crcEntity.isAttribute("timestamp") ? crcEntity.getLong("timestamp") : Long.MIN_VALUE;
                appVersionCode = crcEntity.isAttribute("appVersionCode") ? crcEntity.getInt("appVersionCode") : appVersionCode;

                // Previous table were originary stored to version code 1
                appVersionCode = appVersionCode == 0 ? 1 : appVersionCode;
                // Set timestamp and etag to null in case the app has been newly updated
                if ((etag != null || timestamp > Long.MIN_VALUE) && getLastVersionCode(context, dataset) > appVersionCode) {
                    etag = null;
                    timestamp = Long.MIN_VALUE;
                }
            }

            // An empty buffer stands for no etag; its length after the call decides whether a new
            // etag is stored.
            StringBuffer inOutETag = new StringBuffer(etag != null ? etag : "");
            Long[] inOutTimestamp = new Long[1];
            inOutTimestamp[0] = timestamp > Long.MIN_VALUE ? timestamp : null;

            try {
                if (parser == null) {
                    geoJson = PermissionHelper.fetchGeoJsonFeatures(url, inOutETag, inOutTimestamp, getEncoding());
                } else {
                    geoJson = parser.parseBody(context, PermissionHelper.fetchJson(url, inOutETag, inOutTimestamp, getEncoding()));
                }
            } catch (Exception e) {
                // With cached validators the error becomes a plain IOException; without them the
                // original is wrapped and surfaces as a load error.
                if (etag != null || timestamp > Long.MIN_VALUE) {
                    throw new IOException();
                } else {
                    throw new Exception(e);
                }
            }

            // Nothing is written when the fetch returns null, so the stored validators stay as
            // they were.
            if (geoJson != null) {
                // Store new last Etag
                if (listener != null) listener.onProgress(R.string.dialog_msg_updating);

                if (crcEntity == null) {
                    crcEntity = new Entity("crc");
                    crcEntity.setValue("item", dataset);
                }

                if (inOutETag.length() > 0) crcEntity.setValue("etag", inOutETag.toString());
                if (inOutTimestamp[0] != null) crcEntity.setValue("timestamp", inOutTimestamp[0]);

                PackageManager manager = context.getPackageManager();
                PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
                // The current versionCode is stored so the version check above can compare against
                // it next time.
                crcEntity.setValue("appVersionCode", info.versionCode);
                crcEntity.save();
            }

            return geoJson;
        } catch (Throwable t) {
            // Rethrows any Throwable unchanged although no checked exception is declared, so
            // callers catching Exception see the original type, such as the IOException above.
            throw RemoteDataSource.<RuntimeException>sneakyThrow(t);
        }
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        // The cast to T is erased at runtime, so no ClassCastException occurs and t is thrown as
        // is.
        throw (T) t;
    }

    protected void clearCrc(String dataset) {
        deleteEntity("crc", dataset);
    }

    protected void clearCrs(String dataset) {
        deleteEntity("crs", dataset);
    }

    protected void deleteEntity(String tableName, String dataset) {
        DataFramework dataFramework = DataFramework.getInstance();
        String whereClause = "item = \"" + dataset + "\"";
        // Only the top matching row is deleted.
        Entity del = dataFramework.getTopEntity(tableName, whereClause, null);
        if(del != null) del.delete();
    }

    protected String getCrsValue(String dataset) throws Exception {
        Entity crcEntity = findEntity(dataset);
        // A missing crs row is reported as a plain Exception.
        if (crcEntity == null) throw new Exception();
        return crcEntity.getString("crs");
    }

    protected String toCrsString(JSONObject svgResponse) throws JSONException {
        // A null response gives an empty CRS string.
        return (null != svgResponse) ? PermissionHelper.parseCrsName(svgResponse) : "";
    }

    protected Entity findEntity(String dataset) {
        DataFramework dataFramework = DataFramework.getInstance();
        String whereClause = "item = \"" + dataset + "\"";
        List<Entity> entities = dataFramework.getEntityList("crs", whereClause, null);
        if (entities.size() > 0) return entities.get(0);
        return null;
    }

    protected void detach() {
        // Progress is hidden before the activity reference is cleared, because showProgress does
        // nothing once it is null.
        showProgress(false, null);
        mainActivity = null;
    }

    protected void attach(Main main, MapViewHelper mapFacade2) {
        mainActivity = main;
        mapFacade = mapFacade2;
        showProgress(true, main.getString(statusResId <= -1 ? R.string.dialog_msg_loading : statusResId));
        doLoad();
    }

    protected abstract void loadAllStatic();
    protected abstract Main.MapMode getMapMode();

    protected abstract void onLoadAborted();
    protected abstract void doLoad();

    protected String saveResponse(JSONObject json, String dataset) throws Exception {
        String text = this.toCrsString(json);
        this.saveEntity(text, dataset);

        return text;
    }

    protected void saveEntity(String text, String dataset) throws Exception {
        Entity entity = this.findEntity(dataset);
        // Updates the existing crs row or inserts a new one; a failed save becomes an Exception.
        if(entity == null) {
            entity = new Entity("crs");
            entity.setValue("item", dataset);
        }
        entity.setValue("crs", text);
        if (!entity.save()) {
            throw new Exception();
        }
    }

    protected void showProgress(boolean visible, String title) {
        // Calls made while detached, such as late task callbacks, are dropped.
        if (null != mainActivity) mainActivity.showProgress(visible, title);
    }
}
