/*
 * Holds drawable resource ids as integer constants.
 */
package app.resources2;

public final class DrawableIds {
    /**
     * This value is assigned in the static block rather than inline, so unlike the other fields it
     * is not a compile-time constant: callers read it from this class at run time instead of
     * having it copied in.
     */
    public static final int abc_vector_test;
    public static final int notification_action_background = 2131100061;
    public static final int notification_bg = 2131100062;
    public static final int notification_bg_low = 2131100063;
    public static final int notification_bg_low_normal = 2131100064;
    public static final int notification_bg_low_pressed = 2131100065;
    public static final int notification_bg_normal = 2131100066;
    public static final int notification_bg_normal_pressed = 2131100067;
    public static final int notification_icon_background = 2131100068;
    public static final int notification_template_icon_bg = 2131100069;
    public static final int notification_template_icon_low_bg = 2131100070;
    public static final int notification_tile_bg = 2131100071;
    public static final int notify_panel_notification_icon_bg = 2131100072;

    static {
        abc_vector_test = 2131100050;
    }
}
