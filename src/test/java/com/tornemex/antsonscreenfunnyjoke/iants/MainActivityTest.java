/*
 * Robolectric tests of MainActivity's settings screen and how it hands off to AntsInPhoneService.
 * Each test starts from a fresh PrefsHolder and seeds or reads the same SharedPreferences the
 * activity uses. It then drives controls and dialogs and checks the stored keys and the intent
 * sent to the service. Where it matters, the service is built from that intent to check what the
 * field receives. Overlay permission is switched through ShadowSettings, and delayed work is
 * reached by idling the main looper for set times.
 */
package com.tornemex.antsonscreenfunnyjoke.iants;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

import java.util.concurrent.TimeUnit;
import java.util.ArrayList;

import app.overlay.PrefsHolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Dropping the static holder makes both the new holder below and the activity read this
        // test application's preferences.
        PrefsHolder.instance = null;
        prefs = new PrefsHolder(app).prefs;
    }

    private MainActivity open() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Opens the screen past its first-run dialog, as a user who has been here before. */
    private MainActivity reopen() {
        // commit writes synchronously, so the activity sees the flag as soon as it opens.
        prefs.edit().putBoolean("antsinphone.fisrtAppRun", false).commit();
        return open();
    }

    private static void pressStart(MainActivity activity) {
        ArrayList<View> found = new ArrayList<>();
        // The button is found by its label rather than by an id, and the first view with that text
        // is clicked.
        activity.getWindow().getDecorView().findViewsWithText(found,
                activity.getString(R.string.settings_start), View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    private static CharSequence title(AlertDialog dialog) {
        return shadowOf(dialog).getTitle();
    }

    private static AlertDialog latestDialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void clickPositive() {
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs whatever the click posted to the main thread.
        ShadowLooper.idleMainLooper();
    }

    /** Starts the service as Android would from the intent that Start sent. */
    private AntsInPhoneService startedService() {
        Intent intent = shadowOf(app).getNextStartedService();
        // The service is created and started from the very intent Start sent, and its looper is
        // idled, so its field carries the settings chosen on screen.
        AntsInPhoneService service = Robolectric.buildService(AntsInPhoneService.class, intent).create()
                .startCommand(0, 1).get();
        shadowOf(service.serviceLooper).idle();
        return service;
    }

    @Test
    public void openingShowsStoredSettingsWelcomesOnceAndStopsTheAnts() {
        MainActivity first = open();
        // A first opening shows the welcome dialog and the defaults: 15 custom seconds and the
        // immediate option.
        assertEquals(app.getString(R.string.dialog_info_welcome), title(latestDialog()));
        assertEquals("15", ((EditText) first.findViewById(R.id.ed_delay_custom)).getText().toString());
        assertEquals(R.id.rg_immediately, ((RadioGroup) first.findViewById(R.id.rg_group)).getCheckedRadioButtonId());
        // Opening the screen also stops AntsInPhoneService.
        assertEquals(AntsInPhoneService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        prefs.edit().putInt("antsinphone.showdelay", 2).putInt("antsinphone.showdelay.user", 42)
                .putBoolean("antsinphone.iconTransparent", true).putInt("antsinphone.animalSize", 50).commit();
        MainActivity second = open();
        // There is still one dialog in all: the welcome from the first opening is not shown again.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertEquals(R.id.rg_custom, ((RadioGroup) second.findViewById(R.id.rg_group)).getCheckedRadioButtonId());
        assertEquals("42", ((EditText) second.findViewById(R.id.ed_delay_custom)).getText().toString());
        assertTrue(((CheckBox) second.findViewById(R.id.checkbox_noticon)).isChecked());
        assertEquals(50, ((SeekBar) second.findViewById(R.id.sb_animalZoom)).getProgress());
        AnimalZoomPreview preview = second.findViewById(R.id.iv_zoomPreview);
        // Size 50 puts the bar at 50 and the preview zoom at 1 + 50/100 = 1.5 times its base
        // scale.
        assertEquals(preview.baseScale * 1.5f, preview.zoom, 1e-4f);
    }

    @Test
    public void chosenDelayReachesTheField() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        MainActivity activity = reopen();
        ((RadioGroup) activity.findViewById(R.id.rg_group)).check(R.id.rg_custom);
        // Checking the custom option stores mode 2 at once, before Start.
        assertEquals(2, prefs.getInt("antsinphone.showdelay", 0));
        ((EditText) activity.findViewById(R.id.ed_delay_custom)).setText(" 30 ");
        // The text " 30 ", spaces included, is accepted as 30.
        pressStart(activity);

        FieldSurfaceView field = startedService().fieldView;
        // The mode and seconds reach the field through the start intent.
        assertEquals(2, field.delayMode);
        assertEquals(30, field.delaySeconds);
        long before = System.currentTimeMillis();
        field.surfaceCreated(field.getHolder());
        field.drawThread.running = false;
        field.drawThread.interrupt();
        // Mode 2 waits delaySeconds, so nextFrameTime is 30000 ms after a moment between before
        // and now.
        assertTrue(field.nextFrameTime >= before + 30000 && field.nextFrameTime <= System.currentTimeMillis() + 30000);
    }

    @Test
    public void badCustomDelayShowsDialogAndTheThirdResetsTo15() {
        ShadowSettings.setCanDrawOverlays(true);
        prefs.edit().putInt("antsinphone.showdelay", 2).putInt("antsinphone.showdelay.user", 42).commit();
        MainActivity activity = reopen();
        EditText input = activity.findViewById(R.id.ed_delay_custom);
        // Each of these values is refused: an error dialog shows, no service starts and the screen
        // stays open.
        for (String bad : new String[] {"601", "-1", "ten"}) {
            input.setText(bad);
            pressStart(activity);
            assertEquals(app.getString(R.string.settings_incorrect_usertime_time), title(latestDialog()));
            assertNull(shadowOf(app).getNextStartedService());
            assertFalse(activity.isFinishing());
        }
        // After the third refusal both the field and the stored value are back at 15, and the next
        // Start sends 15.
        assertEquals("15", input.getText().toString());
        assertEquals(15, prefs.getInt("antsinphone.showdelay.user", 0));
        pressStart(activity);
        assertEquals(15, shadowOf(app).getNextStartedService().getIntExtra("antsinphone.showdelay.userValue", 0));
    }

    @Test
    public void hiddenIconBoxGivesTheTransparentIcon() {
        ShadowSettings.setCanDrawOverlays(true);
        MainActivity activity = reopen();
        ((CheckBox) activity.findViewById(R.id.checkbox_noticon)).performClick();
        // The box stores its value on click, before Start is pressed.
        assertTrue(prefs.getBoolean("antsinphone.iconTransparent", false));
        pressStart(activity);

        AntsInPhoneService service = startedService();
        // The service then uses the transparent small icon on its notification.
        assertEquals(R.drawable.transparent_icon,
                shadowOf(service.getSystemService(NotificationManager.class)).getNotification(2048)
                        .getSmallIcon().getResId());
    }

    @Test
    public void sizeBarZoomsThePreviewAndScalesTheAnts() {
        ShadowSettings.setCanDrawOverlays(true);
        MainActivity activity = reopen();
        SeekBar bar = activity.findViewById(R.id.sb_animalZoom);
        AnimalZoomPreview preview = activity.findViewById(R.id.iv_zoomPreview);
        bar.setProgress(60);
        // Moving the bar zooms the preview at once: 60 gives 1.6 times its base scale.
        assertEquals(preview.baseScale * 1.6f, preview.zoom, 1e-4f);
        // The size is stored only when tracking stops, so it is still 0 here.
        assertEquals(0, prefs.getInt("antsinphone.animalSize", 0));
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        assertEquals(60, prefs.getInt("antsinphone.animalSize", 0));
        pressStart(activity);

        // The field's antsScale is 1 + 60/100 = 1.6.
        assertEquals(1.6f, startedService().fieldView.antsScale, 1e-4f);
    }

    @Test
    public void startAsksForThePermissionThenStartsTheAnts() {
        ShadowSettings.setCanDrawOverlays(false);
        MainActivity activity = reopen();
        pressStart(activity);
        // Without the permission, the first Start explains it in a dialog.
        assertEquals(app.getString(R.string.draw_over_apps_permission_title_first_time), title(latestDialog()));
        clickPositive();

        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // Confirming opens the overlay permission settings for this package with request code 546,
        // and the result must come back with that code.
        assertEquals(546, request.requestCode);
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.intent.getAction());
        assertEquals(Uri.parse("package:" + app.getPackageName()), request.intent.getData());
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(activity).receiveResult(request.intent, 0, null);
        // After the permission is granted and the result returns, the start runs on a delay, which
        // 500 ms of idling reaches.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);

        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(AntsInPhoneService.class.getName(), service.getComponent().getClassName());
        // With nothing chosen, mode index 0 and 15 seconds are sent, and the screen then finishes.
        assertEquals(0, service.getIntExtra("antsinphone.showdelay.index", -1));
        assertEquals(15, service.getIntExtra("antsinphone.showdelay.userValue", -1));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void permissionStillMissingOffersToTryAgain() {
        ShadowSettings.setCanDrawOverlays(false);
        // With this flag set, the explaining dialog is skipped and Start goes straight to the
        // settings.
        prefs.edit().putBoolean("antsinphone.permissionDialogPermissionAppered", true).commit();
        MainActivity activity = reopen();
        pressStart(activity);
        assertEquals(0, ShadowDialog.getShownDialogs().size());
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(546, request.requestCode);

        shadowOf(activity).receiveResult(request.intent, 0, null);
        ShadowLooper.idleMainLooper(499, TimeUnit.MILLISECONDS);
        assertEquals(0, ShadowDialog.getShownDialogs().size());
        // With the permission still missing, the retry dialog appears exactly 500 ms after the
        // result, not at 499.
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        assertEquals(app.getString(R.string.draw_over_apps_permission_title), title(latestDialog()));
        assertNull(shadowOf(app).getNextStartedService());

        // No service has started; confirming the retry dialog asks again with code 546.
        clickPositive();
        assertEquals(546, shadowOf(activity).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void nextOpeningAfterStartOffersRatingThatOpensTheStorePage() {
        ShadowSettings.setCanDrawOverlays(true);
        // One Start followed by a later opening is enough to offer rating.
        pressStart(reopen());
        MainActivity activity = reopen();
        assertEquals(app.getString(R.string.app_name), title(latestDialog()));
        clickPositive();

        assertTrue(prefs.getBoolean("antsinphone.isRated", false));
        // With nothing registered for the market URI, the opened intent carries the http store
        // page.
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(Uri.parse("http://play.google.com/store/apps/details?id=" + app.getPackageName()), web.getData());
    }

    @Test
    public void promoDialogsFollowTheirTimesAndPreferTheStoreApp() {
        // This is the same extra the notification tap sends.
        Intent removeAnts = new Intent(app, MainActivity.class).putExtra("bundle.removeAnts", true);
        prefs.edit().putBoolean("antsinphone.fisrtAppRun", false)
                .putLong("antsinphone.ratedTime", System.currentTimeMillis() - 9 * 60 * 1000).commit();
        Robolectric.buildActivity(MainActivity.class, removeAnts).setup();
        assertEquals(app.getString(R.string.more_title), title(latestDialog()));

        // A second opening with the same times shows no new dialog.
        Robolectric.buildActivity(MainActivity.class, removeAnts).setup();
        assertEquals(1, ShadowDialog.getShownDialogs().size());

        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.name = "StoreActivity";
        store.activityInfo.packageName = "com.android.vending";
        store.activityInfo.applicationInfo = new ApplicationInfo();
        store.activityInfo.applicationInfo.packageName = "com.android.vending";
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + app.getPackageName()));
        // Registering an activity for the market intent makes the promo open that activity instead
        // of the web page.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(market, store);
        // A rated time of 0 lies far enough back for the promo to show again.
        prefs.edit().putLong("antsinphone.ratedTime", 0).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, removeAnts).setup().get();
        clickPositive();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(market.getData(), opened.getData());
        assertEquals("com.android.vending", opened.getComponent().getPackageName());
    }
}
