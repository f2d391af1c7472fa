/*
 * Holds integer identifiers for string resources, one public static final int per entry, so code
 * can pass a constant such as R$string.mtrl_picker_cancel to a resource lookup instead of a text
 * literal. The class has no state and no behaviour beyond these constants. Each field is a
 * compile-time constant, so Java inlines its value into every class that uses it, and a changed
 * value reaches only callers that are recompiled.
 */
package com.google.android.material;

/**
 * A class storing references to all {@code string} resources in this library.
 *
 * @see R
 */
@SuppressWarnings("allElements")
public final class R$string {
  /**
   * The private constructor blocks instantiation. The class serves only as a namespace for its
   * constants, and nothing in it needs an instance.
   */
  private R$string() {}

  /**
   * Every value in this class shares the high 16 bits 0x7f11 and differs only in the low 16 bits.
   * Those low bits rise as the names go down in alphabetical order, from 0x0006 for this entry up
   * to 0x0649 for the last one.
   */
  public static final int abc_action_bar_home_description = 0x7f110006;

  public static final int abc_action_bar_up_description = 0x7f110007;

  public static final int abc_action_menu_overflow_description = 0x7f110008;

  public static final int abc_action_mode_done = 0x7f110009;

  public static final int abc_activity_chooser_view_see_all = 0x7f11000a;

  public static final int abc_activitychooserview_choose_application = 0x7f11000b;

  public static final int abc_capital_off = 0x7f11000c;

  public static final int abc_capital_on = 0x7f11000d;

  /**
   * Each field is a constant expression, so it can serve as a case label in a switch. That works
   * only while no two fields hold the same value, and every value here is strictly larger than the
   * one before it. Within this run, for example, the low bits step by one from 0x000e to 0x0016.
   */
  public static final int abc_menu_alt_shortcut_label = 0x7f11000e;

  public static final int abc_menu_ctrl_shortcut_label = 0x7f11000f;

  public static final int abc_menu_delete_shortcut_label = 0x7f110010;

  public static final int abc_menu_enter_shortcut_label = 0x7f110011;

  public static final int abc_menu_function_shortcut_label = 0x7f110012;

  public static final int abc_menu_meta_shortcut_label = 0x7f110013;

  public static final int abc_menu_shift_shortcut_label = 0x7f110014;

  public static final int abc_menu_space_shortcut_label = 0x7f110015;

  public static final int abc_menu_sym_shortcut_label = 0x7f110016;

  public static final int abc_prepend_shortcut_label = 0x7f110017;

  public static final int abc_search_hint = 0x7f110018;

  public static final int abc_searchview_description_clear = 0x7f110019;

  public static final int abc_searchview_description_query = 0x7f11001a;

  public static final int abc_searchview_description_search = 0x7f11001b;

  public static final int abc_searchview_description_submit = 0x7f11001c;

  public static final int abc_searchview_description_voice = 0x7f11001d;

  public static final int abc_shareactionprovider_share_with = 0x7f11001e;

  public static final int abc_shareactionprovider_share_with_application = 0x7f11001f;

  public static final int abc_toolbar_collapse_description = 0x7f110020;

  /**
   * From here the low bits jump from 0x0020 to 0x0031 and then to 0x008f, so the identifiers are
   * not contiguous. Code must not step from one constant to the next by adding one, or iterate
   * over a numeric range expecting to visit only these entries.
   */
  public static final int appbar_scrolling_view_behavior = 0x7f110031;

  public static final int bottom_sheet_behavior = 0x7f11008f;

  public static final int character_counter_content_description = 0x7f11009f;

  /**
   * This declaration wraps onto a second line only for width. Its value, 0x7f1100a0, sits directly
   * after character_counter_content_description at 0x7f11009f.
   */
  public static final int character_counter_overflowed_content_description =
      0x7f1100a0;

  public static final int character_counter_pattern = 0x7f1100a1;

  public static final int chip_text = 0x7f1100ac;

  public static final int clear_text_end_icon_content_description = 0x7f1100b0;

  public static final int error_icon_content_description = 0x7f11019a;

  public static final int exposed_dropdown_menu_content_description = 0x7f11047a;

  public static final int fab_transformation_scrim_behavior = 0x7f11047b;

  public static final int fab_transformation_sheet_behavior = 0x7f11047c;

  public static final int hide_bottom_view_on_scroll_behavior = 0x7f11049a;

  public static final int icon_content_description = 0x7f1104a0;

  public static final int item_view_role_description = 0x7f1104cb;

  public static final int material_slider_range_end = 0x7f1104e6;

  public static final int material_slider_range_start = 0x7f1104e7;

  /**
   * The mtrl_ run spans 0x0506 to 0x0528 with no gap, one step per name in sorted order. Here the
   * values are contiguous, unlike the jumps between earlier groups.
   */
  public static final int mtrl_badge_numberless_content_description = 0x7f110506;

  public static final int mtrl_chip_close_icon_content_description = 0x7f110507;

  public static final int mtrl_exceed_max_badge_number_content_description = 0x7f110508;

  public static final int mtrl_exceed_max_badge_number_suffix = 0x7f110509;

  public static final int mtrl_picker_a11y_next_month = 0x7f11050a;

  public static final int mtrl_picker_a11y_prev_month = 0x7f11050b;

  public static final int mtrl_picker_announce_current_selection = 0x7f11050c;

  public static final int mtrl_picker_cancel = 0x7f11050d;

  public static final int mtrl_picker_confirm = 0x7f11050e;

  public static final int mtrl_picker_date_header_selected = 0x7f11050f;

  public static final int mtrl_picker_date_header_title = 0x7f110510;

  public static final int mtrl_picker_date_header_unselected = 0x7f110511;

  public static final int mtrl_picker_day_of_week_column_header = 0x7f110512;

  public static final int mtrl_picker_invalid_format = 0x7f110513;

  public static final int mtrl_picker_invalid_format_example = 0x7f110514;

  public static final int mtrl_picker_invalid_format_use = 0x7f110515;

  public static final int mtrl_picker_invalid_range = 0x7f110516;

  public static final int mtrl_picker_navigate_to_year_description = 0x7f110517;

  public static final int mtrl_picker_out_of_range = 0x7f110518;

  public static final int mtrl_picker_range_header_only_end_selected = 0x7f110519;

  public static final int mtrl_picker_range_header_only_start_selected = 0x7f11051a;

  public static final int mtrl_picker_range_header_selected = 0x7f11051b;

  public static final int mtrl_picker_range_header_title = 0x7f11051c;

  public static final int mtrl_picker_range_header_unselected = 0x7f11051d;

  public static final int mtrl_picker_save = 0x7f11051e;

  public static final int mtrl_picker_text_input_date_hint = 0x7f11051f;

  public static final int mtrl_picker_text_input_date_range_end_hint = 0x7f110520;

  public static final int mtrl_picker_text_input_date_range_start_hint = 0x7f110521;

  public static final int mtrl_picker_text_input_day_abbr = 0x7f110522;

  public static final int mtrl_picker_text_input_month_abbr = 0x7f110523;

  public static final int mtrl_picker_text_input_year_abbr = 0x7f110524;

  public static final int mtrl_picker_toggle_to_calendar_input_mode = 0x7f110525;

  public static final int mtrl_picker_toggle_to_day_selection = 0x7f110526;

  public static final int mtrl_picker_toggle_to_text_input_mode = 0x7f110527;

  public static final int mtrl_picker_toggle_to_year_selection = 0x7f110528;

  /**
   * After mtrl_picker_toggle_to_year_selection at 0x0528, the values skip to 0x054d. The five
   * password_ and path_ names that follow then run without a gap up to 0x0551.
   */
  public static final int password_toggle_content_description = 0x7f11054d;

  public static final int path_password_eye = 0x7f11054e;

  public static final int path_password_eye_mask_strike_through = 0x7f11054f;

  public static final int path_password_eye_mask_visible = 0x7f110550;

  public static final int path_password_strike_through = 0x7f110551;

  public static final int search_menu_title = 0x7f11061f;

  /**
   * The last constant holds the largest value in the class, 0x7f110649, which keeps the ascending
   * order that runs through every field above.
   */
  public static final int status_bar_notification_info_overflow = 0x7f110649;
}
