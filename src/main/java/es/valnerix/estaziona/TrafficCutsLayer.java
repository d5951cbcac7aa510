/*
 * Supplies the traffic-cut hooks of AffectionLayer: the resources for its icon, error message,
 * feature type name and request URL, plus a layer name built from the traffic status map mode.
 */
package es.valnerix.estaziona;

/**
 * Data layer for the traffic cuts, with custom icons for the affections.
 */
public class TrafficCutsLayer extends AffectionLayer {
    /**
     * Built at construction from the mode name and the runtime class name, e.g. the mode string
     * followed by "_TrafficCutsLayer".
     */
    private final String layerName = Main.MapMode.TRAFFIC_STATUS.toString() + "_" + this.getClass().getSimpleName();

    @Override
    protected int getIconResId() {
        return R.drawable.ic_traffic_cut;
    }

    @Override
    protected int getErrorMessageResId() {
        return R.string.alert_dialog_msg_error_TrafficCuts;
    }

    @Override
    protected int getTypeNameResId() {
        return R.string.constant_wmsclient_geoJSONStringTypeTrafficCut;
    }

    @Override
    protected String getLayerName() {
        return this.layerName;
    }

    @Override
    protected int getRequestUrlResId() {
        return R.string.config_request_traffic_cuts;
    }
}
