/*
 * Finds the app's launcher activity by querying the package manager with a MAIN/LAUNCHER intent
 * limited to this package, then builds it through its full setup. It prints what a user meets
 * first: the latest dialog's title, the checked delay option, the custom seconds, the hide-icon
 * box and the size bar's percent. It asserts nothing, so it passes whatever the screen shows; its
 * use is the printed output.
 */
package com.tornemex.antsonscreenfunnyjoke.iants;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as the launcher does, under Robolectric, and prints what the screen shows:
 * mvn test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        // The first match is taken, and its class name then makes the intent explicit.
        ResolveInfo launcher = context.getPackageManager().queryIntentActivities(intent, 0).get(0);
        intent.setClassName(context, launcher.activityInfo.name);
        // The class is loaded by name, so the test follows whichever activity the manifest marks
        // as the launcher.
        Activity activity = Robolectric.buildActivity(
                Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), intent).setup().get();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        RadioGroup group = activity.findViewById(R.id.rg_group);
        // Prints none when no dialog was created or it is not showing.
        System.out.println("Dialog: " + (dialog != null && dialog.isShowing() ? shadowOf(dialog).getTitle() : "none"));
        System.out.println("Delay: " + ((RadioButton) activity.findViewById(group.getCheckedRadioButtonId())).getText());
        System.out.println("Custom seconds: " + ((EditText) activity.findViewById(R.id.ed_delay_custom)).getText());
        System.out.println("Hide notification icon: " + ((CheckBox) activity.findViewById(R.id.checkbox_noticon)).isChecked());
        System.out.println("Size: " + ((SeekBar) activity.findViewById(R.id.sb_animalZoom)).getProgress() + " %");
    }
}
