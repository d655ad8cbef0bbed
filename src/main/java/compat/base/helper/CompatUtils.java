package compat.base.helper;

import android.app.Notification;
import android.os.Bundle;

public final class CompatUtils {
    public static final class NotificationHelper {
        /** The notification's extras bundle. */
        public static Bundle getExtras(Notification notification) {
            return notification.extras;
        }
    }
}
