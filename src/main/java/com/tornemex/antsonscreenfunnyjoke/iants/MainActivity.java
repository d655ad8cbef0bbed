/*
 * Keeps the user's start settings (delay mode, custom delay seconds, icon transparency, animal
 * size) in shared preferences and, when Start is pressed, launches AntsInPhoneService with those
 * values as intent extras, then closes. From API 23 the start first goes through the
 * draw-over-apps permission: checkOverlayPermission shows a one-time explanation dialog and then
 * opens the system settings screen for a result, and onActivityResult re-checks through
 * ensureOverlayPermission, which either starts the service or offers a retry dialog. onResume
 * stops any running service and may show one promo dialog, limited by stored timestamps. Every
 * preference access goes through the PrefsHolder singleton that onCreate sets up.
 */
package com.tornemex.antsonscreenfunnyjoke.iants;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Toast;

import app.overlay.PrefsHolder;

public class MainActivity extends Activity
{

    /**
     * The position in this array is the value stored under "antsinphone.showdelay": 0 means
     * immediately, 1 means ten seconds, 2 means a custom delay. onCreate uses the stored value
     * directly as an index, so it must stay within 0..2.
     */
    public static final int[] radioButtonIds = {R.id.rg_immediately, R.id.rg_10sec, R.id.rg_custom};

    /**
     * Assigned in onCreate from PrefsHolder.instance, so every other method here reads prefs.prefs
     * only after onCreate has run.
     */
    public PrefsHolder prefs;
    public EditText customDelayInput;

    /**
     * Set in onCreate when the previous session pressed Start or the launch intent asked to remove
     * the ants. The next onResume reads it and clears it, so it triggers at most one promo pass.
     */
    public boolean showPromoDialogs = false;

    /**
     * Counts rejected custom delays in a row; any successful start resets it to 0, and so does the
     * third failure.
     */
    public int invalidDelayAttempts = 0;
//----------------------------------------------------------------------------------------

    public Resources resources;

//----------------------------------------------------------------------------------------
    public final void startAntsService()
    {

        // Committed before the delay is validated, so the at-least-one-run flag is recorded even
        // when the custom value is rejected below.
        SharedPreferences.Editor editor = prefs.prefs.edit();
        editor.putBoolean("antsinphone.atLeastOneRun", true);
        editor.commit();

        // Only index 2 (custom) reads and validates the text field; the other modes start the
        // service without it.
        int delayIndex = prefs.prefs.getInt("antsinphone.showdelay", 0);
        if (delayIndex == 2)
        {
            String userVal = customDelayInput.getText().toString().trim();
            try
            {
                // Accepts 0..600 seconds inclusive. Non-numeric text throws NumberFormatException
                // and an out-of-range value throws a plain Exception, and both land in the same
                // catch. For example "600" is saved and "700" or "abc" is rejected.
                int inputVal = Integer.parseInt(userVal);
                if (inputVal < 0 || inputVal > 600)
                    throw new Exception();
                editor = prefs.prefs.edit();
                editor.putInt("antsinphone.showdelay.user", inputVal);
                editor.commit();
            }
            catch (Exception e)
            {
                // Example: three bad entries in a row. The first two only show the error dialog.
                // The third also rewrites the field and the stored value to 15 and resets the
                // count before showing the dialog. The service never starts on this path; the user
                // has to press Start again.
                invalidDelayAttempts++;
                if (invalidDelayAttempts > 2)
                {
                    customDelayInput.setText("15");
                    editor = prefs.prefs.edit();
                    editor.putInt("antsinphone.showdelay.user", 15);
                    editor.commit();
                    invalidDelayAttempts = 0;
                }
                showDialog(1);
                return;
            }
        }
        // Reached on every successful path, including modes 0 and 1, so an earlier streak of bad
        // input does not carry over.
        invalidDelayAttempts = 0;

        // The extras carry the delay index, the stored custom seconds (15 if never saved), the
        // icon transparency flag and the size percent (0 if never saved). On the custom path the
        // value was committed just above, so the read returns the validated number.
        Intent service = new Intent(this, AntsInPhoneService.class);
        service.putExtra("antsinphone.showdelay.index", delayIndex);
        service.putExtra("antsinphone.showdelay.userValue", prefs.prefs.getInt("antsinphone.showdelay.user", 15));

        service.putExtra("antsinphone.transparent.icon", prefs.prefs.getBoolean("antsinphone.iconTransparent", false));
        service.putExtra("antsinphone.animal.size", prefs.prefs.getInt("antsinphone.animalSize", 0));

        // set the flag, that service main activity was called
        editor = prefs.prefs.edit();
        // Read by the next onCreate, which clears it and turns on the promo dialogs for that
        // session.
        editor.putBoolean("antsinphone.buttonStartPressed", true);
        editor.commit();

        // From API 26 a service started while the app may be in the background has to go through
        // startForegroundService; older versions use plain startService.
        if (Build.VERSION.SDK_INT >= 26)
            this.startForegroundService(service);
        else
            startService(service);

        // service successfully started
        finish();
    }

//----------------------------------------------------------------------------------------
// Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
    @TargetApi(23)
    public final void checkOverlayPermission()
    {
        // check if we already  have permission to draw over other apps
        if (!Settings.canDrawOverlays(this))
        {
            // The first time the permission is missing, the flag is committed and dialog 4 is
            // shown instead of opening settings. Its button calls this method again, and because
            // the flag is now set that call goes straight to the settings request. The explanation
            // therefore appears once across runs.
            boolean permissionDialogAppered = prefs.prefs.getBoolean("antsinphone.permissionDialogPermissionAppered", false);
            if (!permissionDialogAppered)
            {
                SharedPreferences.Editor editor = prefs.prefs.edit();
                editor.putBoolean("antsinphone.permissionDialogPermissionAppered", true);
                editor.commit();
                showDialog(4);
                return;
            }
            // if not construct intent to request permission
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName()));
            // Request code 546 is what onActivityResult matches. If no activity handles the first
            // intent, the same action is retried with the package URI set through setData. If that
            // also fails, a long toast asks the user to grant the permission by hand, and the
            // service is not started.
            try
            {
                // request permission via start activity for result
                startActivityForResult(intent, 546);
            }
            catch (ActivityNotFoundException anfe)
            {
                Intent intentGeneric = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                intentGeneric.setData(Uri.parse("package:" + getPackageName()));
                try
                {
                    // request permission via start activity for result
                    startActivityForResult(intentGeneric, 546);
                }
                catch (ActivityNotFoundException anfe2)
                {
                    Toast.makeText(this, getString(R.string.draw_over_apps_permission_manually), Toast.LENGTH_LONG).show();
                }
            }
        }
        else startAntsService();
    }

//----------------------------------------------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The base call has to come first; the preference setup and the layout that follow rely on
        // an initialised Activity.
        super.onCreate(savedInstanceState);

        resources = getResources();

        // it's good idea to do this check before first use of prefs
        if (PrefsHolder.instance == null)
            PrefsHolder.instance = new PrefsHolder(this);
        // Creates the process-wide PrefsHolder lazily with this activity as its context; it has to
        // happen before any prefs.prefs access below.
        prefs = PrefsHolder.instance;

        // if the Start button has been pressed before - show promo dialogs this time
        if (prefs.prefs.getBoolean("antsinphone.buttonStartPressed", false))
        {
            // The flag is cleared at once, so each Start press leads to only one session with
            // promos.
            SharedPreferences.Editor editorFlag = prefs.prefs.edit();
            editorFlag.putBoolean("antsinphone.buttonStartPressed", false);
            editorFlag.commit();
            showPromoDialogs = true;
        }

        // getExtras is null on a plain launch. The removeAnts extra can only turn promos on, never
        // off.
        Bundle intentBundle = getIntent().getExtras();

        // started with a request to remove the ants
        if (intentBundle != null)
            showPromoDialogs = showPromoDialogs || intentBundle.getBoolean("bundle.removeAnts");

        // spawn layout
        setContentView(R.layout.activity_main);

        customDelayInput = ((EditText) findViewById(R.id.ed_delay_custom));
        // Shows the saved custom delay, or 15 seconds when none was saved, which matches the
        // default that startAntsService sends.
        customDelayInput.setText(prefs.prefs.getInt("antsinphone.showdelay.user", 15) + "");

        RadioGroup rg = (RadioGroup) findViewById(R.id.rg_group);

        int lastSelection = prefs.prefs.getInt("antsinphone.showdelay", 0);

        // Selects the button from the stored index; the listener is attached afterwards, so this
        // initial check does not write the preference back.
        rg.check(radioButtonIds[lastSelection]);
        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(RadioGroup rg, int checkedId)
            {
                // Maps the checked button id back to its array index. An id that matches none of
                // them stores 1. Example: checking the custom button stores 2.
                int selectedId = 1;
                for (int i = 0; i < radioButtonIds.length; i++)
                    if (checkedId == radioButtonIds[i])
                    {
                        selectedId = i;
                        break;
                    }

                SharedPreferences.Editor editor = prefs.prefs.edit();
                editor.putInt("antsinphone.showdelay", selectedId);
                editor.commit();
            }
        });

        CheckBox cb = (CheckBox) findViewById(R.id.checkbox_noticon);
        // The checkbox shows and writes the icon transparency preference on every toggle;
        // startAntsService reads it when it builds the extras.
        cb.setChecked(prefs.prefs.getBoolean("antsinphone.iconTransparent", false));
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                SharedPreferences.Editor editor = prefs.prefs.edit();
                editor.putBoolean("antsinphone.iconTransparent", isChecked);
                editor.commit();
            }
        });

        // The stored size is a percent increase, and zoom is 1 + percent/100, so 50 gives 1.5 and
        // 0 gives 1. This is the same formula that FieldSurfaceView.setAntsSize uses.
        int animalSize = prefs.prefs.getInt("antsinphone.animalSize", 0);

        // demo surface view
        final AnimalZoomPreview sv = (AnimalZoomPreview) findViewById(R.id.iv_zoomPreview);
        sv.setZoom(animalSize / 100f + 1);

        // size demo seekbar
        SeekBar seek = (SeekBar) findViewById(R.id.sb_animalZoom);
        seek.setProgress(animalSize);

        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onStopTrackingTouch(SeekBar sbar)
            {
                // Written only when the drag ends, so one write is committed per gesture while
                // onProgressChanged updates the preview at every step.
                int val = sbar.getProgress();
                SharedPreferences.Editor editor = prefs.prefs.edit();
                editor.putInt("antsinphone.animalSize", val);
                editor.commit();
            }

            @Override
            public void onStartTrackingTouch(SeekBar sbar)
            {
            }

            @Override
            public void onProgressChanged(SeekBar sbar, int progress, boolean fromUser)
            {
                int val = sbar.getProgress();
                // The same percent-to-zoom formula as above, applied live to the preview only;
                // nothing is saved here.
                float zoomVal = val / 100f + 1;
                sv.setZoom(zoomVal);
            }
        });
    }

//----------------------------------------------------------------------------------------
    @Override
    public Dialog onCreateDialog(int id)
    {
        // Called through showDialog with one of ids 1..6. Activity keeps the dialog it creates for
        // each id, so the text and title chosen here are fixed at that dialog's first display.
        AlertDialog.Builder settings = new AlertDialog.Builder(this);

        switch (id)
        {
            // Error dialog for a custom delay that is not a number in 0..600; OK only closes it.
            case 1:
                settings.setTitle(R.string.settings_incorrect_usertime_time);
                settings.setIcon(R.mipmap.ic_launcher);
                settings.setMessage(R.string.settings_incorrect_usertime_msg);
                settings.setPositiveButton(R.string.ok, null);
                break;
            case 2:
            {
                LayoutInflater li = LayoutInflater.from(this);
                View infoDialogLayout = li.inflate(R.layout.rate_layout, null);
                settings.setTitle(R.string.app_name);
                settings.setIcon(R.mipmap.ic_launcher_round);
                settings.setView(infoDialogLayout);

                // Marks the app as rated before anything opens, so onResume never offers this
                // prompt again. It then looks for the store app among the activities that resolve
                // the market URI and launches that activity explicitly as a new task. If none is
                // found it falls back to the web page, and it silently ignores the case where no
                // browser exists.
                settings.setPositiveButton(R.string.dialog_rate_ok, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        SharedPreferences.Editor editor = prefs.prefs.edit();
                        editor.putBoolean("antsinphone.isRated", true);
                        editor.commit();

                        // open the app page, in the Play Store app if it is installed
                        String packageName = MainActivity.this.getPackageName();
                        Intent marketIntent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + packageName));
                        for (ResolveInfo info : MainActivity.this.getPackageManager().queryIntentActivities(marketIntent, 0))
                        {
                            // Only the first match is launched, and the return skips the web
                            // fallback.
                            if (info.activityInfo.applicationInfo.packageName.equals("com.android.vending"))
                            {
                                ActivityInfo activityInfo = info.activityInfo;
                                ComponentName component = new ComponentName(activityInfo.applicationInfo.packageName,
                                        activityInfo.name);
                                marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                        | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
                                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                marketIntent.setComponent(component);
                                MainActivity.this.startActivity(marketIntent);
                                return;
                            }
                        }

                        Intent webIntent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("http://play.google.com/store/apps/details?id=" + packageName));
                        webIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
                                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        try
                        {
                            MainActivity.this.startActivity(webIntent);
                        }
                        catch (ActivityNotFoundException e)
                        {
                        }
                    }
                });

                // The later button does nothing itself; the 10-minute limit on ratedTime in
                // onResume decides when the prompt may reappear.
                settings.setNegativeButton(R.string.more_later, null);
            }
            break;
            // Shown by ensureOverlayPermission when the user comes back from settings still
            // without permission. Its button runs checkOverlayPermission again, which opens
            // settings directly because the first-time flag is already set.
            case 3:
            {
                LayoutInflater li = LayoutInflater.from(this);
                View infoDialogLayout = li.inflate(R.layout.permission_dialog_layout, null);
                settings.setTitle(R.string.draw_over_apps_permission_title);
                settings.setIcon(android.R.drawable.ic_dialog_alert);
                settings.setView(infoDialogLayout);

                settings.setPositiveButton(R.string.draw_over_apps_permission_again, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        recheckOverlayPermission(MainActivity.this);
                    }
                });

                settings.setNegativeButton(R.string.draw_over_apps_permission_cancel, null);
            }
            break;
            // The first-time explanation has no negative button, so the only button leads on to
            // the settings request.
            case 4:
            {
                LayoutInflater li = LayoutInflater.from(this);
                View infoDialogLayout = li.inflate(R.layout.permission_dialog_layout, null);
                settings.setTitle(R.string.draw_over_apps_permission_title_first_time);
                settings.setIcon(R.mipmap.ic_launcher_round);
                settings.setView(infoDialogLayout);

                settings.setPositiveButton(R.string.draw_over_apps_permission_again_first_time, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        recheckOverlayPermission(MainActivity.this);
                    }
                });
            }
            break;
            // The title depends on the first-run flag. onResume clears that flag only after
            // calling showDialog(5), so the first display gets the welcome title.
            case 5:
            {
                if (prefs.prefs.getBoolean("antsinphone.fisrtAppRun", true))
                    settings.setTitle(R.string.dialog_info_welcome);
                else settings.setTitle(R.string.app_name);
                settings.setIcon(R.mipmap.ic_launcher);
                settings.setMessage(resources.getString(R.string.dialog_info_msg));

                settings.setPositiveButton(R.string.ok, null);
            }
            break;
            // The more-apps offer; pressing yes stores the current time, which feeds the 20-minute
            // limit in onResume.
            case 6:
            {
                settings.setTitle(R.string.more_title);
                settings.setIcon(R.mipmap.ic_launcher_round);
                settings.setMessage(R.string.more_msg);

                settings.setPositiveButton(R.string.more_yes, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        SharedPreferences.Editor editor = prefs.prefs.edit();
                        editor.putLong("antsinphone.moreappsLastTime", System.currentTimeMillis());
                        editor.commit();

                        // open the publisher's apps, in the Play Store app if it is installed
                        Intent marketIntent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://search?q=pub:Example Studio"));
                        // Works the same way as the rate dialog: prefer the store app's activity,
                        // otherwise open the web page and ignore a missing browser.
                        for (ResolveInfo info : MainActivity.this.getPackageManager().queryIntentActivities(marketIntent, 0))
                        {
                            if (info.activityInfo.applicationInfo.packageName.equals("com.android.vending"))
                            {
                                ActivityInfo activityInfo = info.activityInfo;
                                ComponentName component = new ComponentName(activityInfo.applicationInfo.packageName,
                                        activityInfo.name);
                                marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                        | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
                                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                marketIntent.setComponent(component);
                                MainActivity.this.startActivity(marketIntent);
                                return;
                            }
                        }

                        Intent webIntent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/apps/developer?id=" + "Example Studio"));
                        webIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
                                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        try
                        {
                            MainActivity.this.startActivity(webIntent);
                        }
                        catch (ActivityNotFoundException e)
                        {
                        }
                    }
                });

                settings.setNegativeButton(R.string.more_later, null);
            }
            break;
            default:
                // Any other id gives no dialog, and Activity then shows nothing for it.
                return null;
        }

        return settings.create();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Stops any running service each time this screen becomes visible; only startAntsService
        // starts it again, and it finishes the activity right after.
        stopService(new Intent(MainActivity.this, AntsInPhoneService.class));

        // A flagged resume shows at most one promo. The rate dialog comes first if the app is not
        // rated and more than 10 minutes have passed since the last rate prompt. Otherwise the
        // more-apps dialog appears if more than 20 minutes have passed since it was last shown.
        // Example: when already rated, only the 20-minute check applies.
        if (showPromoDialogs)
        {
            // first rate app dialog
            showPromoDialogs = false;
            // time delay
            if (!prefs.prefs.getBoolean("antsinphone.isRated", false) &&
                    System.currentTimeMillis() - prefs.prefs.getLong("antsinphone.ratedTime", 0) > 10 * 60 * 1000)
            {
                // The timestamp is committed before showing, so the 10-minute window runs from
                // when the prompt is shown, whatever the user answers.
                SharedPreferences.Editor editor = prefs.prefs.edit();
                editor.putLong("antsinphone.ratedTime", System.currentTimeMillis());
                editor.commit();
                showDialog(2);
            }
            // more apps dialog
            else if (System.currentTimeMillis() - prefs.prefs.getLong("antsinphone.moreappsLastTime", 0) >
                     20 * 60 * 1000)
            {
                SharedPreferences.Editor editor = prefs.prefs.edit();
                editor.putLong("antsinphone.moreappsLastTime", System.currentTimeMillis());
                editor.commit();
                showDialog(6);
            }
        }

        // The info dialog appears only on the first resume ever; the flag is cleared right after
        // it is requested.
        if (prefs.prefs.getBoolean("antsinphone.fisrtAppRun", true))
        {
            showDialog(5);
            SharedPreferences.Editor editor = prefs.prefs.edit();
            editor.putBoolean("antsinphone.fisrtAppRun", false);
            editor.commit();
        }
    }

//----------------------------------------------------------------------------------------
    public static void recheckOverlayPermission(MainActivity a)
    {
        // A static bridge that lets the anonymous dialog listeners call back into this activity.
        a.checkOverlayPermission();
    }

//----------------------------------------------------------------------------------------
// Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
    @TargetApi(23)
    public final void ensureOverlayPermission()
    {
// check if we already  have permission to draw over other apps
        if (!Settings.canDrawOverlays(this))
        {
            // Nothing is shown while the activity is finishing. showDialog has to run on the main
            // thread, so a call from another thread is posted through runOnUiThread.
            if (!isFinishing())
            {
                if (Looper.getMainLooper().getThread() == Thread.currentThread())
                    showDialog(3);
                else runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        showDialog(3);
                    }
                });
            }
        }
        else startAntsService();
    }

//----------------------------------------------------------------------------------------
// check if received result code
// is equal our requested code for draw permission
    @Override
    @TargetApi(23)
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only the overlay settings request is handled. From API 26 the re-check is posted 500 ms
        // later through a Handler on the current thread's looper; below 26 it runs at once.
        if (requestCode == 546)
        {
            // Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            if (Build.VERSION.SDK_INT >= 26)
            {
                new Handler().postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        retryOverlayPermissionCheck(MainActivity.this);
                    }
                }, 500);
            }
            else ensureOverlayPermission();
        }
    }

    public static void retryOverlayPermissionCheck(MainActivity a)
    {
        // A static bridge used by the delayed Runnable above; it either starts the service or
        // shows dialog 3.
        a.ensureOverlayPermission();
    }

//----------------------------------------------------------------------------------------
    public void onClickStart(View v)
    {
// Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
        if (Build.VERSION.SDK_INT >= 23)
            checkOverlayPermission();
        else startAntsService();
    }

}
