/*
 * Exposes the generated AnimalZoomPreview styleable index array from one shared class.
 */
package app.ants.shared.overlay;

import com.tornemex.antsonscreenfunnyjoke.iants.R;

public final class StyleableIds {
    /** Index 0 names the drawable that AnimalZoomPreview shows (res/values/attrs.xml). */
    public static final int[] AnimalZoomPreview = R.styleable.AnimalZoomPreview;
}
