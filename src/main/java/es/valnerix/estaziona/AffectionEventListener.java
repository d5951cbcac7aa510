/*
 * Shows a loaded affections layer once the map reports that its data has arrived, and keeps the
 * user layer above it.
 */
package es.valnerix.estaziona;

import com.android.gsl_map_lib.ActionListener;
import com.android.gsl_map_lib.Event;

class AffectionEventListener implements ActionListener {

    final AffectionLoadTask loadTask;
    final String eventType;

    AffectionEventListener(AffectionLoadTask loadTask, String eventType) {
        this.loadTask = loadTask;
        this.eventType = eventType;
    }

    public boolean actionPerformed(Event evt) {
        // Both the event type and the event object's text must match, so data-loaded events for
        // layers with other names are ignored.
        if (evt.getType().compareTo(eventType) == 0 &&
                evt.getObject().toString().compareTo(loadTask.layer
                    .getLayerName()) == 0) {
            // Show layer
            loadTask.layer.showLayer(loadTask.owner, loadTask.helper, true);
            // Bring user layer on top
            loadTask.helper.bringUserLayerToTop();
        }

        // Returns false whether or not the event matched.
        return false;
    }
}
