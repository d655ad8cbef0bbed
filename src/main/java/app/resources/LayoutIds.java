/*
 * Holds a fixed table of named integer identifiers for layouts, all exposed as public static
 * constants that other code reads directly by name; there is no state and no call order.
 */
package app.resources;

/**
 * The class is final and has only static fields, so it is never meant to be extended; the default
 * constructor is still public.
 */
public final class LayoutIds {
	/**
	 * Each value here is a compile-time constant that Java inlines into the classes reading it, so
	 * changing one takes effect only after recompiling those callers. Values are distinct and rise
	 * with declaration order, with gaps.
	 */
	public static final int abc_action_bar_title_item = 2131361792,
			abc_action_bar_up_container = 2131361793,
			abc_action_menu_item_layout = 2131361794,
			abc_action_menu_layout = 2131361795, abc_action_mode_bar = 2131361796,
			abc_action_mode_close_item_material = 2131361797,
			abc_activity_chooser_view = 2131361798,
			abc_activity_chooser_view_list_item = 2131361799,
			abc_alert_dialog_button_bar_material = 2131361800,
			abc_alert_dialog_material = 2131361801,
			abc_alert_dialog_title_material = 2131361802,
			abc_cascading_menu_item_layout = 2131361803,
			abc_dialog_title_material = 2131361804,
			abc_expanded_menu_layout = 2131361805,
			abc_list_menu_item_checkbox = 2131361806,
			abc_list_menu_item_icon = 2131361807,
			abc_list_menu_item_layout = 2131361808,
			abc_list_menu_item_radio = 2131361809,
			abc_popup_menu_header_item_layout = 2131361810,
			abc_popup_menu_item_layout = 2131361811,
			abc_screen_content_include = 2131361812,
			abc_screen_simple = 2131361813,
			abc_screen_simple_overlay_action_mode = 2131361814,
			abc_screen_toolbar = 2131361815,
			abc_search_dropdown_item_icons_2line = 2131361816,
			abc_search_view = 2131361817,
			abc_select_dialog_material = 2131361818,
			abc_tooltip = 2131361819, custom_dialog = 2131361822,
			notification_action = 2131361823,
			notification_action_tombstone = 2131361824,
			notification_template_custom_big = 2131361825,
			notification_template_icon_group = 2131361826,
			notification_template_part_chronometer = 2131361827,
			notification_template_part_time = 2131361828,
			select_dialog_item_material = 2131361831,
			select_dialog_multichoice_material = 2131361832,
			select_dialog_singlechoice_material = 2131361833,
			support_simple_spinner_dropdown_item = 2131361835;
}
