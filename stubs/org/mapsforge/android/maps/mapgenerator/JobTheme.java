// Stand-in for mapsforge 0.3.0's JobTheme (not served by any registry): the render theme a job
// names; the stand-in renderer reads nothing of it.
package org.mapsforge.android.maps.mapgenerator;

public interface JobTheme {
}
