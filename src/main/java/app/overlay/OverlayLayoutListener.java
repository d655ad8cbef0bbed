/*
 * Lines up the service's animation view with the screen edge after the overlay window is laid out.
 * On a layout pass it reads the overlay's screen position and, if the offset on the chosen axis is
 * non-zero, gives the view an equal negative margin. It holds the service's lock, shared with
 * showOverlay and removeOverlay, and unregisters itself after the first pass that finds both
 * views.
 */
package app.overlay;

import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import com.tornemex.antsonscreenfunnyjoke.iants.AntsInPhoneService;

public class OverlayLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final AntsInPhoneService service;
    public final boolean topAligned;

    @Override
    public void onGlobalLayout() {
        synchronized (this.service.lock) {
            // While either view is null the pass does nothing and the listener stays registered.
            if (!(this.service.overlayLayout == null || this.service.fieldView == null)) {
                int[] location = new int[2];
                this.service.overlayLayout.getLocationOnScreen(location);
                if (this.topAligned) {
                    if (location[1] != 0) {
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) this.service.fieldView.getLayoutParams();
                        // Example: location y = 63 gives topMargin -63, moving the view up 63 px.
                        layoutParams.topMargin = -location[1];
                        layoutParams.leftMargin = 0;
                        this.service.fieldView.setLayoutParams(layoutParams);
                    }
                } else if (location[0] != 0) {
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) this.service.fieldView.getLayoutParams();
                    layoutParams.leftMargin = -location[0];
                    layoutParams.topMargin = 0;
                    this.service.fieldView.setLayoutParams(layoutParams);
                }
                this.service.overlayLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        }
    }

    public OverlayLayoutListener(AntsInPhoneService service, boolean topAligned) {
        this.service = service;
        this.topAligned = topAligned;
    }
}
