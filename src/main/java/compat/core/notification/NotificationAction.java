/*
 * Carries the icon that ActionExtrasHelper reads; null means resource id 0.
 */
package compat.core.notification;

import androidx.core.graphics.drawable.IconCompat;

/** One action of a notification. */
public class NotificationAction {
    public IconCompat icon;
}
