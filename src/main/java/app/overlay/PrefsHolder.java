/*
 * Opens the app's private preferences file; nothing shown here assigns the static instance field.
 */
package app.overlay;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsHolder {
    public static PrefsHolder instance;
    public final SharedPreferences prefs;

    public PrefsHolder(Context context) {
        this.prefs = context.getSharedPreferences("antsinphone.sharedname", Context.MODE_PRIVATE);
    }
}
