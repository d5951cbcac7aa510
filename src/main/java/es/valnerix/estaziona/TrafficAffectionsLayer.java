package es.valnerix.estaziona;

import android.os.Build;
import android.text.Editable;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.gsl_map_lib.Feature;

import org.xml.sax.XMLReader;

/**
 * Data layer for the time panels. Sets map tips with the panel title and description and
 * custom icons for the panels.
 */
public class TrafficAffectionsLayer extends AffectionLayer {
    /**
     * Prefixing the map mode keeps this name distinct from other traffic layers that share the
     * mode.
     */
    private final String layerName = Main.MapMode.TRAFFIC_STATUS.toString() + "_" + this.getClass().getSimpleName();

    @Override
    protected void fillAttributes(GeoJsonFeature trimmed, GeoJsonFeature origin) throws GeoJsonException {
        // An empty string stands in for a missing description, which then hides its view.
        String description = origin.findString("description");
        trimmed.put("description", description != null ? description : "");
    }

    @Override
    protected int getIconResId() {
        return R.drawable.ic_time_panel;
    }

    @Override
    protected int getErrorMessageResId() {
        return R.string.alert_dialog_msg_error_TimePanels;
    }

    @Override
    protected int getTypeNameResId() {
        return R.string.constant_wmsclient_geoJSONStringTypeTimePanel;
    }

    @Override
    protected int getMapTipLayoutResId() {
        return R.layout.traffic_affections_maptip;
    }

    @Override
    protected String getLayerName() {
        return this.layerName;
    }

    @Override
    protected int getRequestUrlResId() {
        return R.string.config_request_time_panels_html;
    }

    @Override
    protected void fillMapTip(Feature feature) {
        if (feature == null) {
            return;
        }
        // Map tips of other layers reach this method too and are left untouched.
        if (feature.getLayer().getName().equals(getLayerName())) {
            ViewGroup mapTip = (ViewGroup) feature.getMapTipContent();
            TextView title = (TextView) mapTip.findViewById(R.id.time_panel_maptip_title);
            String titleValue = feature.getAttributeValue(titleField).toString();
            title.setText(titleValue);
            TextView description = (TextView) mapTip.findViewById(R.id.time_panel_maptip_description);
            // A description that is blank after trimming hides the view.
            String descriptionValue = feature.getAttributeValue(descriptionField).toString().trim();
            if (descriptionValue.length() > 0) {
                int requestUrlResId = this.getRequestUrlResId();
                description.setText(descriptionValue);
                // HTML descriptions are rendered with list support.
                if (requestUrlResId == R.string.config_request_time_panels_html) {
                    // From Android N the flagged overload is used; older versions only have the
                    // one without flags.
                    description.setText(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                            Html.fromHtml(descriptionValue, Html.FROM_HTML_MODE_COMPACT, null, new HtmlListTagHandler()) :
                            Html.fromHtml(descriptionValue, null, new HtmlListTagHandler()));
                }
                description.setVisibility(View.VISIBLE);
            } else {
                description.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Simple tag handler for the &lt;li&gt; and &lt;ul&gt; tags to render them as a bullet list.
     */
    static class HtmlListTagHandler implements Html.TagHandler {
        /**
         * @param opening if <code>true</code> the tag is starting, otherwise is ending/closing
         * @param tag HTML tag which has been parsed (like "ul" or "br")
         * @param output editable output of the whole HTML string
         * @param xmlReader XMLReader
         */
        @Override
        public void handleTag(final boolean opening, final String tag, final Editable output, final XMLReader xmlReader) {
            // A line break after a closing ul ends the list; each opening li starts a new line
            // with a tab and a bullet.
            if (tag.equals("ul") && !opening) output.append("\n");
            if (tag.equals("li") && opening) output.append("\n\t\u2022");
        }
    }
}
