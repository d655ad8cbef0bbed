/*
 * Lets builders below API 20 take a notification action with only its icon resource id, with 0
 * when there is no icon. The per-action bundle carries that same id. Extras are gathered into a
 * sparse array keyed by their list position.
 */
package compat.core.notification;

import android.app.Notification;
import android.os.Bundle;
import android.util.SparseArray;

import java.util.List;

/** Actions for notification builders below API 20, which have no Notification.Action.Builder. */
public final class ActionExtrasHelper {
    /** Adds the action to the builder and returns the extras that go with it. */
    public static Bundle addActionAndGetExtras(Notification.Builder builder, NotificationAction action) {
        // Title and intent are passed as null, so the action shows only its icon, and an empty
        // bundle is returned as its extras.
        builder.addAction(action.icon == null ? 0 : action.icon.getResId(), null, null);
        return new Bundle();
    }

    /** The bundle that describes the action: its icon's resource id, 0 without an icon. */
    public static Bundle getBundleForAction(NotificationAction action) {
        Bundle bundle = new Bundle();
        bundle.putInt("icon", action.icon == null ? 0 : action.icon.getResId());
        return bundle;
    }

    /** The non-null extras by their index in the list, or null when there are none. */
    public static SparseArray<Bundle> buildActionExtrasMap(List<Bundle> extrasList) {
        SparseArray<Bundle> map = null;
        for (int index = 0; index < extrasList.size(); index++) {
            Bundle extras = extrasList.get(index);
            if (extras != null) {
                // The map is created only at the first non-null entry, so an empty or all-null
                // list gives null. Positions are kept: the list [null, b] gives {1: b}.
                if (map == null) {
                    map = new SparseArray<>();
                }
                map.put(index, extras);
            }
        }
        return map;
    }
}
