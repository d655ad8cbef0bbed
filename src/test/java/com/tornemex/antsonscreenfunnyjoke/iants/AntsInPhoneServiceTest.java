/*
 * Robolectric tests that run AntsInPhoneService through its lifecycle. They cover its ongoing
 * foreground notification, the overlay window's size before and after rotation, the field margins
 * set by OverlayLayoutListener, stopping through the notification tap, and a window the system
 * refuses. The helpers start the service with the immediate delay mode and then idle the service's
 * own looper, because the overlay work is queued there. View changes are posted to that looper for
 * the same reason. No real surface exists, so the field's layout and surface callbacks are called
 * by hand before frames are drawn.
 */
package com.tornemex.antsonscreenfunnyjoke.iants;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.view.Display;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;

import app.overlay.OverlayLayoutListener;
import app.overlay.PrefsHolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AntsInPhoneServiceTest {
    /** The service as the system would see it when it refuses the overlay window. */
    public static class RefusedWindowService extends AntsInPhoneService {
        @Override
        public Object getSystemService(String name) {
            Object service = super.getSystemService(name);
            if (!"window".equals(name)) {
                return service;
            }
            // Only the window service is wrapped. Every call except addView reaches the real
            // manager by reflection, so the service fails exactly when it adds the overlay.
            return Proxy.newProxyInstance(WindowManager.class.getClassLoader(), new Class<?>[] {WindowManager.class},
                    (proxy, method, args) -> {
                        if (method.getName().equals("addView")) {
                            throw new WindowManager.BadTokenException("refused");
                        }
                        return method.invoke(service, args);
                    });
        }
    }

    /**
     * Width and height are the usable area and the real values are the whole panel. A real height
     * of 2280 against a usable 2154 lets a test see which one the overlay uses.
     */
    private static void setDisplay(int width, int height, int realWidth, int realHeight) {
        Display display = ShadowDisplay.getDefaultDisplay();
        shadowOf(display).setWidth(width);
        shadowOf(display).setHeight(height);
        shadowOf(display).setRealWidth(realWidth);
        shadowOf(display).setRealHeight(realHeight);
    }

    private static ServiceController<AntsInPhoneService> start(Class<? extends AntsInPhoneService> type) {
        // Index 0 is the delay mode that waits 0 ms before the first frame (see
        // FieldSurfaceViewTest), so drawing can begin at once.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type).putExtra("antsinphone.showdelay.index", 0);
        ServiceController<AntsInPhoneService> controller =
                Robolectric.buildService((Class<AntsInPhoneService>) type, intent).create().startCommand(0, 1);
        // The overlay is set up on the service's looper, so idling it here makes the window exist
        // before any assertion looks for it.
        shadowOf(controller.get().serviceLooper).idle();
        return controller;
    }

    /** Runs on the service's handler thread, which owns the overlay's views. */
    private static void onServiceThread(AntsInPhoneService service, Runnable runnable) {
        // Posting and then idling means the runnable has finished when this returns. Anything a
        // listener added in it does during the resulting layout is visible too.
        new Handler(service.serviceLooper).post(runnable);
        shadowOf(service.serviceLooper).idle();
    }

    @Test
    public void antsRunUnderAnOngoingNotification() {
        AntsInPhoneService service = start(AntsInPhoneService.class).get();

        // The foreground notification uses id 2048, the same id the other tests look it up by in
        // NotificationManager.
        assertEquals(2048, shadowOf(service).getLastForegroundNotificationId());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("ants_channel", notification.getChannelId());
        assertEquals(service.getString(R.string.app_name), notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(service.getString(R.string.top_bar_notification_msg), notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.icon_notification, notification.getSmallIcon().getResId());
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);

        assertTrue(service.overlayLayout.isShown());
        FieldSurfaceView field = service.fieldView;
        // Nothing lays the field out for real, so layout and surfaceChanged are called by hand
        // with 800x480. drawFrame then builds drawMatrix from that size.
        field.layout(0, 0, 800, 480);
        field.surfaceChanged(field.getHolder(), 0, 800, 480);
        field.drawFrame(new Canvas(Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888)));
        // Mode 0 sets no wait, so the very first draw shows frame 0.
        assertEquals(0, field.frameIndex);
        // The 32x24 frame scaled to cover 800x480: its centre lands on the view's.
        float[] centre = {16, 12};
        // The cover scale is max(800/32, 480/24) = 25, giving 800x600. Centring moves it up by
        // (600 - 480) / 2 = 60, so (16, 12) maps to (400, 300 - 60).
        field.drawMatrix.mapPoints(centre);
        assertEquals(400, centre[0], 0.01f);
        assertEquals(240, centre[1], 0.01f);
    }

    @Test
    public void tapOpensTheSettingsWhichStopTheAnts() throws Exception {
        ServiceController<AntsInPhoneService> controller = start(AntsInPhoneService.class);
        AntsInPhoneService service = controller.get();
        FieldSurfaceView field = service.fieldView;
        // Creating the surface starts the draw thread, which is kept here so the test can check
        // that it ends after destroy.
        field.surfaceCreated(field.getHolder());
        FieldSurfaceView.DrawThread thread = field.drawThread;

        Notification notification = shadowOf(service.getSystemService(NotificationManager.class)).getNotification(2048);
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("fix_ants", tap.getAction());
        assertTrue(tap.getBooleanExtra("bundle.removeAnts", false));
        // Clears the static holder so MainActivity builds its own holder for this test's
        // application.
        PrefsHolder.instance = null;
        // Opening the screen from the tap stops the service, which shows up as the next stopped
        // service.
        Robolectric.buildActivity(MainActivity.class, tap).setup();
        assertEquals(AntsInPhoneService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());

        // Destroy must leave the foreground, remove the overlay on the handler thread, let that
        // thread end and stop the draw loop.
        controller.destroy();
        assertTrue(shadowOf(service).isForegroundStopped());
        // The handler thread ends only after the queued removal, and its looper may already
        // have quit, so the test waits for the thread instead of idling the looper.
        service.serviceLooper.getThread().join(1000);
        assertFalse(service.serviceLooper.getThread().isAlive());
        assertNull(service.overlayLayout);
        // Clearing running ends the draw loop, and join then gives the thread up to a second to
        // finish.
        assertFalse(thread.running);
        thread.join(1000);
        assertFalse(thread.isAlive());
    }

    @Test
    public void overlayCoversTheNavigationBarAndFollowsRotation() {
        // The test expects the window to add this height twice to the long side of the real
        // display.
        int statusBar = 24;
        // Portrait: the window takes the real size, not the usable one, so it spans the full 2280
        // px height.
        setDisplay(1080, 2154, 1080, 2280);
        AntsInPhoneService service = start(AntsInPhoneService.class).get();
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) service.overlayLayout.getLayoutParams();
        assertEquals(1080, params.width);
        // The height is 2280 + 2 * 24 = 2328, and the width is the real 1080.
        assertEquals(2280 + 2 * statusBar, params.height);

        setDisplay(2154, 1080, 2280, 1080);
        Configuration landscape = new Configuration(service.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // The resize that follows the configuration change is queued on the service looper, which
        // is why that looper is idled next.
        service.onConfigurationChanged(landscape);
        shadowOf(service.serviceLooper).idle();
        params = (WindowManager.LayoutParams) service.overlayLayout.getLayoutParams();
        // After rotation the long side is the width: 2328 by 1080.
        assertEquals(2280 + 2 * statusBar, params.width);
        assertEquals(1080, params.height);
    }

    @Test
    public void layoutListenerShiftsTheFieldOnceByTheWindowOffset() {
        AntsInPhoneService service = start(AntsInPhoneService.class).get();
        WindowManager windowManager = (WindowManager) service.getSystemService("window");
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) service.overlayLayout.getLayoutParams();
        // TOP|LEFT gravity makes params.y an offset from the top of the screen, which the listener
        // then reads.
        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.y = 63;
        onServiceThread(service, () -> {
            windowManager.updateViewLayout(service.overlayLayout, params);
            // A listener built with true moves the field by the window's y in the opposite
            // direction, keeping it at the screen's origin.
            service.overlayLayout.getViewTreeObserver().addOnGlobalLayoutListener(new OverlayLayoutListener(service, true));
        });
        RelativeLayout.LayoutParams field = (RelativeLayout.LayoutParams) service.fieldView.getLayoutParams();
        // A window y of 63 gives a top margin of -63.
        assertEquals(-63, field.topMargin);

        params.y = 30;
        // Moving the window to y 30 leaves the margin at -63, so the earlier listener does not act
        // on a later layout.
        onServiceThread(service, () -> windowManager.updateViewLayout(service.overlayLayout, params));
        assertEquals(-63, ((RelativeLayout.LayoutParams) service.fieldView.getLayoutParams()).topMargin);

        params.x = 40;
        params.width = 500;
        onServiceThread(service, () -> {
            windowManager.updateViewLayout(service.overlayLayout, params);
            // A listener built with false follows x instead: x 40 gives a left margin of -40, and
            // the top margin becomes 0 even though y is still 30.
            service.overlayLayout.getViewTreeObserver().addOnGlobalLayoutListener(new OverlayLayoutListener(service, false));
        });
        field = (RelativeLayout.LayoutParams) service.fieldView.getLayoutParams();
        assertEquals(-40, field.leftMargin);
        assertEquals(0, field.topMargin);
    }

    @Test
    public void refusedWindowShowsTheErrorAndLeavesForeground() {
        AntsInPhoneService service = start(RefusedWindowService.class).get();
        // The error toast is posted to the main looper, so that looper is idled before the toast
        // is read.
        ShadowLooper.idleMainLooper();

        assertEquals(service.getString(R.string.ants_service_error), ShadowToast.getTextOfLatestToast());
        assertNull(service.overlayLayout);
        assertNull(service.fieldView);
        assertTrue(shadowOf(service).isForegroundStopped());
        // The service's own foregroundStarted flag is cleared together with leaving the
        // foreground.
        assertFalse(service.foregroundStarted);
    }
}
