/*
 * Holds named int constants in five nested holder classes, which by their names hold view ids,
 * strings, layouts, drawables and colors; no type here has methods or instance state, so callers
 * only read static fields. Most fields get their value in the declaration, which makes them
 * compile-time constants that javac copies into every class that reads them. A smaller set are
 * blank finals set in each nested class's static block, so they are read at run time. The five
 * value ranges do not overlap: colors 2131099648–2131100217, drawables 2131230726–2131231546, ids
 * 2131296256–2131297175, layouts 2131427328–2131427528, strings 2131755008–2131755821.
 */
package com.bosch.ebike.app.bui330;

/**
 * Outer holder with no fields or static block of its own, so it only namespaces the nested
 * classes. Initializing it does not initialize any nested class. Each nested class runs its own
 * static block only when one of its blank finals is first read. Several names recur in more than
 * one nested class with different values, so the class qualifier a caller writes decides which
 * number it gets.
 */
public final class AppResources {

    /**
     * Values start at 2131296256 and rise, roughly in name order, to 2131297175. Twenty of its
     * fields are blank finals filled in by the static block at the end of the class. Only those
     * twenty reach already compiled readers when their values change; edits to the others need
     * every reader recompiled.
     */
    public static final class IdResources {
        /**
         * Lowest value in the class. The six capitalised names ALT through SYM run consecutively
         * from 2131296256 to 2131296261, and they sort before every lowercase name because
         * uppercase letters come first in character order.
         */
        public static final int ALT = 2131296256;
        public static final int CTRL = 2131296257;
        public static final int FUNCTION = 2131296258;
        public static final int META = 2131296259;
        public static final int SHIFT = 2131296260;
        public static final int SYM = 2131296261;
        /**
         * Skips 2131296262, which follows SYM's 2131296261, so the numbers here are not a dense
         * sequence and code must not step from one field to the next by adding one.
         */
        public static final int action0 = 2131296263;
        public static final int action_bar = 2131296264;
        public static final int action_bar_activity_content = 2131296265;
        public static final int action_bar_container = 2131296266;
        public static final int action_bar_root = 2131296267;
        public static final int action_bar_spinner = 2131296268;
        public static final int action_bar_subtitle = 2131296269;
        public static final int action_bar_title = 2131296270;
        public static final int action_container = 2131296271;
        public static final int action_context_bar = 2131296272;
        public static final int action_divider = 2131296273;
        public static final int action_image = 2131296274;
        public static final int action_local = 2131296275;
        public static final int action_menu_divider = 2131296276;
        public static final int action_menu_presenter = 2131296277;
        public static final int action_mode_bar = 2131296278;
        public static final int action_mode_bar_stub = 2131296279;
        public static final int action_mode_close_button = 2131296280;
        public static final int action_sandbox = 2131296281;
        public static final int action_start = 2131296282;
        public static final int action_text = 2131296283;
        /**
         * Ends a run at 2131296284; the next field jumps to 2131296302, leaving 17 numbers that no
         * field in this class uses.
         */
        public static final int actions = 2131296284;
        public static final int activity_add_device = 2131296302;
        public static final int activity_chooser_view_content = 2131296303;
        /**
         * Jumps from 2131296303 on the line above to 2131296370, the widest gap near the start of
         * the class, so value differences say nothing about how many names lie between two fields.
         */
        public static final int add = 2131296370;
        public static final int adjust_height = 2131296373;
        public static final int adjust_width = 2131296374;
        public static final int alertTitle = 2131296375;
        public static final int always = 2131296379;
        public static final int async = 2131296386;
        public static final int auto = 2131296387;
        public static final int banner_group = 2131296388;
        public static final int base_content_frame = 2131296394;
        public static final int base_no_internet_text = 2131296395;
        public static final int beginning = 2131296399;
        public static final int ble_device_scan_list = 2131296414;
        public static final int blocking = 2131296415;
        public static final int bluetooth_icon = 2131296416;
        public static final int bottom = 2131296419;
        public static final int browser_actions_header_text = 2131296421;
        public static final int browser_actions_menu_item_icon = 2131296422;
        public static final int browser_actions_menu_item_text = 2131296423;
        public static final int browser_actions_menu_items = 2131296424;
        public static final int browser_actions_menu_view = 2131296425;
        public static final int bt_status_icon = 2131296426;
        /**
         * Four numbers, 2131296428 through 2131296431, lie unused between this value and
         * buttonClear's 2131296432, which is assigned later in the static block.
         */
        public static final int bui330_add_device_scan_button = 2131296427;

        /**
         * Blank final with no initializer: it is not a constant expression, so it cannot be a
         * switch case label or an annotation element, while its neighbour buttonCoap can. The
         * static block gives it 2131296432, one below buttonCoap's 2131296433, so its number fits
         * the sorted run even though its form differs.
         */
        public static final int buttonClear;
        /**
         * Constant expression, so javac writes 2131296433 straight into each reading class;
         * reading it never triggers IdResources initialization, and editing it reaches readers
         * only once they are recompiled.
         */
        public static final int buttonCoap = 2131296433;
        public static final int buttonData = 2131296434;
        public static final int buttonDelete = 2131296435;
        /**
         * Set to 2131296436 in the static block, exactly filling the slot between buttonDelete's
         * 2131296435 and buttonFota's 2131296437.
         */
        public static final int buttonFileSys;
        public static final int buttonFota = 2131296437;
        /**
         * Set to 2131296438 in the static block, between buttonFota's 2131296437 and buttonGet's
         * 2131296439; a switch over these button values would compile for buttonFota and buttonGet
         * but not for this case.
         */
        public static final int buttonFotaSync;
        public static final int buttonGet = 2131296439;
        public static final int buttonPanel = 2131296440;
        public static final int buttonPing1 = 2131296441;
        public static final int buttonPing2 = 2131296442;
        public static final int buttonPost = 2131296443;
        public static final int buttonPut = 2131296444;
        /**
         * Set to 2131296445 in the static block, directly after buttonPut's 2131296444.
         */
        public static final int buttonRegisterToggler;
        /**
         * Set to 2131296446 in the static block; cancel_action follows at 2131296454, leaving
         * 2131296447 through 2131296453 unused here.
         */
        public static final int buttonStart;

        public static final int cancel_action = 2131296454;
        public static final int card_button = 2131296455;
        public static final int center = 2131296457;
        public static final int checkbox = 2131296463;
        public static final int chronometer = 2131296464;
        public static final int collapseActionView = 2131296468;
        public static final int connect_button = 2131296470;
        public static final int connect_icon_image_view = 2131296471;
        public static final int connection_state = 2131296475;
        public static final int container = 2131296476;
        public static final int contentPanel = 2131296477;
        public static final int coordinator = 2131296479;
        public static final int custom = 2131296483;
        public static final int customPanel = 2131296484;
        public static final int dark = 2131296506;

        /**
         * Set to 2131296508 in the static block, while debug_button_bar2 on the next line is a
         * constant at 2131296509. The two are adjacent numbers but differ in how readers obtain
         * them.
         */
        public static final int debug_button_bar;
        public static final int debug_button_bar2 = 2131296509;
        /**
         * Set to 2131296510 in the static block; with debug_spinner_targets at 2131296511 and
         * decor_content_parent at 2131296512, the run from debug_button_bar through
         * decor_content_parent is gap-free.
         */
        public static final int debug_spinner_endpoints;
        public static final int debug_spinner_targets;

        public static final int decor_content_parent = 2131296512;
        public static final int default_activity_button = 2131296513;
        public static final int description = 2131296518;
        public static final int design_bottom_sheet = 2131296519;
        /**
         * The same name exists in LayoutResources with 2131427438. The value here is 2131296520,
         * so qualifying with the wrong nested class silently yields a number from the other range.
         */
        public static final int design_menu_item_action_area = 2131296520;
        public static final int design_menu_item_action_area_stub = 2131296521;
        public static final int design_menu_item_text = 2131296522;
        public static final int design_navigation_view = 2131296523;
        public static final int device_address = 2131296531;
        public static final int device_frame = 2131296536;
        public static final int device_icon = 2131296537;
        public static final int device_icon_image_view = 2131296538;
        public static final int device_image_view = 2131296540;
        public static final int device_name = 2131296542;
        public static final int device_pairing_description_text_view = 2131296543;
        public static final int device_pairing_detailed_instructions_text_view = 2131296544;
        public static final int device_pairing_show_detailed_instructions_button = 2131296545;
        /**
         * LayoutResources also has device_pairing_successful, valued 2131427450; the two share
         * only the name.
         */
        public static final int device_pairing_successful = 2131296546;
        public static final int device_pairing_title_text_view = 2131296547;
        public static final int device_status = 2131296549;
        public static final int devicesListView = 2131296552;
        public static final int disableHome = 2131296555;
        public static final int do_stuff_button = 2131296562;
        public static final int edit_query = 2131296569;
        public static final int end = 2131296586;
        public static final int end_padder = 2131296587;

        /**
         * Together with endpoint_section these are consecutive, 2131296588 and 2131296589, sitting
         * between end_padder's 2131296587 and the gap before enter_password_field's 2131296592.
         */
        public static final int endpoint_label = 2131296588;
        public static final int endpoint_section = 2131296589;

        public static final int enter_password_field = 2131296592;
        public static final int enter_password_field_layout = 2131296593;
        public static final int expand_activities_button = 2131296596;
        public static final int expanded_menu = 2131296600;
        public static final int fill = 2131296606;
        public static final int finish_button = 2131296609;
        public static final int firmware_update = 2131296610;
        public static final int firmware_update_description = 2131296611;
        public static final int firmware_update_link = 2131296612;
        public static final int fixed = 2131296613;
        public static final int forever = 2131296615;

        /**
         * Set to 2131296616 in the static block, directly after forever's 2131296615. The three
         * fota_ fields run 2131296616 to 2131296618, and fragment_container continues at
         * 2131296619 as a constant.
         */
        public static final int fota_progress_bar;
        /**
         * Set to 2131296617 in the static block; its only difference from a constant field is that
         * it is read from the class at run time, which first runs the static block.
         */
        public static final int fota_progress_percentage_text;
        /**
         * Set to 2131296618 in the static block, the last of the three blank fota_ fields before
         * fragment_container's 2131296619.
         */
        public static final int fota_server;

        public static final int fragment_container = 2131296619;
        public static final int gatt_services_list = 2131296622;
        public static final int ghost_view = 2131296624;
        public static final int home = 2131296633;
        public static final int homeAsUp = 2131296634;
        public static final int hybrid = 2131296642;
        public static final int icon = 2131296643;
        public static final int icon_group = 2131296645;
        public static final int icon_only = 2131296648;
        public static final int ifRoom = 2131296649;
        public static final int image = 2131296650;
        /**
         * LayoutResources has a field with this same name at 2131427458. The two values differ, so
         * the holder class chosen at the call site matters.
         */
        public static final int image_pager_indicator = 2131296653;
        public static final int image_pager_indicator_dots = 2131296654;
        public static final int info = 2131296656;

        /**
         * Set to 2131296658 in the static block; info is 2131296656 and input_server 2131296659,
         * so 2131296657 is unused between them.
         */
        public static final int input_data;

        public static final int input_server = 2131296659;
        public static final int instructions_container = 2131296660;
        public static final int italic = 2131296662;
        public static final int item_divider = 2131296663;
        public static final int item_end_icon = 2131296664;
        public static final int item_info_text = 2131296666;
        public static final int item_primary_text = 2131296667;
        public static final int item_secondary_text = 2131296668;
        public static final int item_start_icon = 2131296669;
        public static final int item_text_container = 2131296670;
        public static final int item_third_text = 2131296671;
        public static final int item_title = 2131296672;
        public static final int item_touch_helper_previous_elevation = 2131296673;
        /**
         * StringResources also defines label_server, at 2131755610; the field here is 2131296675.
         */
        public static final int label_server = 2131296675;
        public static final int largeLabel = 2131296676;
        public static final int left = 2131296684;
        public static final int light = 2131296686;
        public static final int line1 = 2131296687;
        public static final int line3 = 2131296688;
        public static final int listMode = 2131296690;
        public static final int list_item = 2131296692;
        public static final int local_server_running = 2131296693;
        public static final int local_server_stopped = 2131296694;

        /**
         * Set to 2131296695 in the static block, one past local_server_stopped's 2131296694;
         * location_stamp_label follows at 2131296699.
         */
        public static final int location_count;

        public static final int location_stamp_label = 2131296699;
        public static final int location_status = 2131296700;

        /**
         * Set to 2131296701 in the static block, one past location_status's 2131296700; the next
         * field, masked, is at 2131296739, after a gap of 37 numbers.
         */
        public static final int location_timestamp;

        public static final int masked = 2131296739;
        public static final int media_actions = 2131296740;
        /**
         * The four menu_ names here, 2131296741 through 2131296744, are repeated in
         * StringResources as 2131755696 through 2131755699 in the same order.
         */
        public static final int menu_connect = 2131296741;
        public static final int menu_disconnect = 2131296742;
        public static final int menu_scan = 2131296743;
        public static final int menu_stop = 2131296744;
        public static final int message = 2131296745;
        public static final int middle = 2131296746;
        public static final int mini = 2131296747;
        public static final int multiply = 2131296772;
        public static final int navigation_header_container = 2131296788;
        public static final int never = 2131296796;
        public static final int none = 2131296797;
        public static final int normal = 2131296798;
        public static final int notification_background = 2131296799;
        public static final int notification_main_column = 2131296800;
        public static final int notification_main_column_container = 2131296801;
        public static final int nyon_pairing_hide_detailed_instructions_button = 2131296806;
        /**
         * The five page indicators are consecutive, 2131296810 through 2131296814, so
         * page_indicator_1 plus 4 equals page_indicator_5. Arithmetic like that holds only while
         * the five stay contiguous.
         */
        public static final int page_indicator_1 = 2131296810;
        public static final int page_indicator_2 = 2131296811;
        public static final int page_indicator_3 = 2131296812;
        public static final int page_indicator_4 = 2131296813;
        public static final int page_indicator_5 = 2131296814;
        public static final int parallax = 2131296817;
        public static final int parentPanel = 2131296819;
        public static final int parent_matrix = 2131296820;
        public static final int pin = 2131296822;
        /**
         * StringResources has the same name at 2131755720. Two families follow,
         * place_autocomplete_ and places_autocomplete_, with parallel names and different numbers:
         * place_autocomplete_search_input is 2131296829 and places_autocomplete_search_input is
         * 2131296846.
         */
        public static final int place_autocomplete_clear_button = 2131296823;
        public static final int place_autocomplete_powered_by_google = 2131296824;
        public static final int place_autocomplete_prediction_primary_text = 2131296825;
        public static final int place_autocomplete_prediction_secondary_text = 2131296826;
        /**
         * LayoutResources has a field with this name at 2131427500; here the value is 2131296827.
         */
        public static final int place_autocomplete_progress = 2131296827;
        public static final int place_autocomplete_search_button = 2131296828;
        public static final int place_autocomplete_search_input = 2131296829;
        public static final int place_autocomplete_separator = 2131296830;
        public static final int places_autocomplete_action_bar = 2131296831;
        public static final int places_autocomplete_back_button = 2131296832;
        public static final int places_autocomplete_clear_button = 2131296833;
        public static final int places_autocomplete_edit_text = 2131296834;
        public static final int places_autocomplete_error = 2131296835;
        public static final int places_autocomplete_error_message = 2131296836;
        public static final int places_autocomplete_error_progress = 2131296837;
        public static final int places_autocomplete_list = 2131296838;
        public static final int places_autocomplete_overlay_content = 2131296839;
        public static final int places_autocomplete_overlay_root = 2131296840;
        public static final int places_autocomplete_powered_by_google = 2131296841;
        public static final int places_autocomplete_prediction_primary_text = 2131296842;
        public static final int places_autocomplete_prediction_secondary_text = 2131296843;
        public static final int places_autocomplete_progress = 2131296844;
        public static final int places_autocomplete_search_button = 2131296845;
        public static final int places_autocomplete_search_input = 2131296846;
        public static final int places_autocomplete_separator = 2131296847;
        public static final int places_autocomplete_try_again = 2131296848;
        public static final int progress_bar = 2131296888;
        public static final int progress_circular = 2131296889;
        public static final int progress_horizontal = 2131296890;
        public static final int progress_layout = 2131296891;
        public static final int progress_spinner = 2131296892;
        public static final int radio = 2131296893;
        public static final int recycler_view = 2131296896;

        /**
         * Set to 2131296903 in the static block, with result_status at 2131296904; recycler_view
         * before them is 2131296896 and right after them is 2131296908.
         */
        public static final int result_content;
        public static final int result_status;

        public static final int right = 2131296908;
        public static final int right_icon = 2131296909;
        public static final int right_side = 2131296910;
        public static final int satellite = 2131296939;
        public static final int save_image_matrix = 2131296940;
        public static final int save_non_transition_alpha = 2131296941;
        public static final int save_scale_type = 2131296945;
        public static final int scanning_progress_group = 2131296952;
        public static final int screen = 2131296953;
        public static final int scrollIndicatorDown = 2131296956;
        public static final int scrollIndicatorUp = 2131296957;
        public static final int scrollView = 2131296958;
        public static final int scrollable = 2131296959;
        public static final int search_again_button = 2131296962;
        public static final int search_badge = 2131296963;
        public static final int search_bar = 2131296964;
        public static final int search_button = 2131296965;
        public static final int search_close_btn = 2131296966;
        public static final int search_edit_frame = 2131296969;
        public static final int search_go_btn = 2131296972;
        public static final int search_mag_icon = 2131296974;
        public static final int search_plate = 2131296975;
        public static final int search_src_text = 2131296977;
        public static final int search_voice_btn = 2131296978;
        public static final int searching_for_text = 2131296979;
        public static final int select_dialog_listview = 2131296980;
        public static final int sensor_scan_progress_bar = 2131296982;
        public static final int sensor_searching = 2131296983;
        public static final int server_section = 2131296984;
        public static final int shortcut = 2131297002;
        public static final int showCustom = 2131297003;
        public static final int showHome = 2131297004;
        public static final int showTitle = 2131297005;
        public static final int smallLabel = 2131297036;
        public static final int snackbar_action = 2131297037;
        public static final int snackbar_text = 2131297038;
        public static final int spacer = 2131297040;
        public static final int split_action_bar = 2131297045;
        public static final int src_atop = 2131297048;
        public static final int src_in = 2131297049;
        public static final int src_over = 2131297050;
        public static final int standard = 2131297051;
        public static final int start = 2131297052;
        public static final int status_bar_latest_event_content = 2131297057;

        /**
         * Set to 2131297058 in the static block. The status_ fields interleave forms: icon
         * 2131297058 and label 2131297059 are blank, section 2131297060 is a constant, and text
         * 2131297061 is blank again.
         */
        public static final int status_icon;
        public static final int status_label;

        public static final int status_section = 2131297060;

        /**
         * Set to 2131297061 in the static block, one past status_section's constant 2131297060.
         */
        public static final int status_text;

        public static final int submenuarrow = 2131297066;
        public static final int submit_area = 2131297067;
        public static final int successful_pairing_text_view = 2131297068;
        public static final int successful_registration_icon = 2131297069;
        public static final int tabMode = 2131297071;
        public static final int tag_transition_group = 2131297072;
        public static final int tap_to_connect_text = 2131297073;
        public static final int terrain = 2131297074;
        public static final int text = 2131297075;
        public static final int text2 = 2131297076;
        public static final int textSpacerNoButtons = 2131297077;
        public static final int textSpacerNoTitle = 2131297078;
        public static final int text_input_password_toggle = 2131297079;
        public static final int textinput_counter = 2131297082;
        public static final int textinput_error = 2131297083;
        public static final int time = 2131297091;
        public static final int time_stamp = 2131297092;
        public static final int title = 2131297093;
        public static final int titleDividerNoCustom = 2131297094;
        public static final int title_template = 2131297095;
        public static final int top = 2131297102;
        public static final int topPanel = 2131297103;
        public static final int top_section = 2131297104;
        public static final int touch_outside = 2131297107;
        public static final int transition_current_scene = 2131297108;
        public static final int transition_layout_save = 2131297109;
        public static final int transition_position = 2131297110;
        public static final int transition_scene_layoutid_cache = 2131297111;
        public static final int transition_transform = 2131297112;
        public static final int troubleshootButton = 2131297115;
        public static final int troubleshootDescription = 2131297116;
        public static final int troubleshootDeviceImage = 2131297117;
        public static final int troubleshootDeviceImageOverlay = 2131297118;
        public static final int troubleshootPhone = 2131297119;
        public static final int troubleshootPhoneBluetooth = 2131297120;
        public static final int troubleshootProgressBar = 2131297121;
        public static final int troubleshootTitle = 2131297122;

        /**
         * Set to 2131297123 in the static block, one past troubleshootTitle's 2131297122. The
         * camel-case and underscore troubleshoot names are distinct fields with distinct numbers.
         */
        public static final int troubleshoot_text_view;

        public static final int uniform = 2131297128;
        public static final int up = 2131297134;
        public static final int useLogo = 2131297135;
        public static final int view_offset_helper = 2131297163;
        public static final int visible = 2131297164;
        public static final int wide = 2131297171;
        public static final int withText = 2131297172;
        /**
         * Highest value in the class. An array indexed by value minus ALT's 2131296256 would need
         * 2131297175 minus 2131296256 plus 1 = 920 slots, even though the class has far fewer
         * fields.
         */
        public static final int wrap_content = 2131297175;

        static {
            // The static block runs once, when the class is initialized on the first read of any
            // of its blank finals. Each of the twenty blank finals above must be assigned exactly
            // once here, or compilation fails. The assignment order is free because no line reads
            // another field. Since only literals are assigned, initialization cannot throw.
            buttonClear = 2131296432;
            buttonFileSys = 2131296436;
            buttonFotaSync = 2131296438;
            buttonRegisterToggler = 2131296445;
            buttonStart = 2131296446;
            // The three debug_ assignments 2131296508, 2131296510 and 2131296511 surround
            // debug_button_bar2's constant 2131296509, which needs no line here.
            debug_button_bar = 2131296508;
            debug_spinner_endpoints = 2131296510;
            debug_spinner_targets = 2131296511;
            fota_progress_bar = 2131296616;
            fota_progress_percentage_text = 2131296617;
            fota_server = 2131296618;
            input_data = 2131296658;
            location_count = 2131296695;
            location_timestamp = 2131296701;
            result_content = 2131296903;
            result_status = 2131296904;
            status_icon = 2131297058;
            status_label = 2131297059;
            status_text = 2131297061;
            // Last assignment in the block; adding a new blank final to the class means adding a
            // line like this one, or the build fails on the unassigned field.
            troubleshoot_text_view = 2131297123;
        }
    }

    /**
     * Values run from 2131755008 to 2131755821. Fourteen fields are blank finals assigned in the
     * closing static block. The rest are constants inlined into every reader.
     */
    public static final class StringResources {
        /**
         * Lowest value in this class, 2131755008, which is higher than every value in
         * LayoutResources, whose top is 2131427528.
         */
        public static final int abc_action_bar_home_description = 2131755008;
        public static final int abc_action_bar_up_description = 2131755009;
        public static final int abc_action_menu_overflow_description = 2131755010;
        public static final int abc_action_mode_done = 2131755011;
        public static final int abc_activity_chooser_view_see_all = 2131755012;
        public static final int abc_activitychooserview_choose_application = 2131755013;
        public static final int abc_capital_off = 2131755014;
        public static final int abc_capital_on = 2131755015;
        public static final int abc_font_family_body_1_material = 2131755016;
        public static final int abc_font_family_body_2_material = 2131755017;
        public static final int abc_font_family_button_material = 2131755018;
        public static final int abc_font_family_caption_material = 2131755019;
        public static final int abc_font_family_display_1_material = 2131755020;
        public static final int abc_font_family_display_2_material = 2131755021;
        public static final int abc_font_family_display_3_material = 2131755022;
        public static final int abc_font_family_display_4_material = 2131755023;
        public static final int abc_font_family_headline_material = 2131755024;
        public static final int abc_font_family_menu_material = 2131755025;
        public static final int abc_font_family_subhead_material = 2131755026;
        public static final int abc_font_family_title_material = 2131755027;
        public static final int abc_search_hint = 2131755028;
        public static final int abc_searchview_description_clear = 2131755029;
        public static final int abc_searchview_description_query = 2131755030;
        public static final int abc_searchview_description_search = 2131755031;
        public static final int abc_searchview_description_submit = 2131755032;
        public static final int abc_searchview_description_voice = 2131755033;
        public static final int abc_shareactionprovider_share_with = 2131755034;
        public static final int abc_shareactionprovider_share_with_application = 2131755035;
        /**
         * Ends the abc_ run at 2131755036; action_local next is 2131755068, leaving 31 numbers
         * unused.
         */
        public static final int abc_toolbar_collapse_description = 2131755036;
        /**
         * IdResources also has action_local, action_sandbox and action_start, at 2131296275,
         * 2131296281 and 2131296282. Here they are 2131755068 to 2131755070.
         */
        public static final int action_local = 2131755068;
        public static final int action_sandbox = 2131755069;
        public static final int action_start = 2131755070;
        public static final int activities_default_title = 2131755074;
        public static final int activities_missing_title = 2131755087;
        public static final int appbar_scrolling_view_behavior = 2131755118;
        public static final int bottom_sheet_behavior = 2131755119;
        public static final int character_counter_pattern = 2131755124;
        public static final int common_google_play_services_enable_button = 2131755126;
        public static final int common_google_play_services_enable_text = 2131755127;
        public static final int common_google_play_services_enable_title = 2131755128;
        public static final int common_google_play_services_install_button = 2131755129;
        public static final int common_google_play_services_install_text = 2131755130;
        public static final int common_google_play_services_install_title = 2131755131;
        public static final int common_google_play_services_notification_channel_name = 2131755132;
        public static final int common_google_play_services_notification_ticker = 2131755133;
        public static final int common_google_play_services_unknown_issue = 2131755134;
        public static final int common_google_play_services_unsupported_text = 2131755135;
        public static final int common_google_play_services_update_button = 2131755136;
        public static final int common_google_play_services_update_text = 2131755137;
        public static final int common_google_play_services_update_title = 2131755138;
        public static final int common_google_play_services_updating_text = 2131755139;
        public static final int common_google_play_services_wear_update_text = 2131755140;
        public static final int common_open_on_phone = 2131755141;
        public static final int common_signin_button_text = 2131755142;
        public static final int common_signin_button_text_long = 2131755143;
        public static final int connected_discovered_inited = 2131755144;
        public static final int connected_discovered_initing = 2131755145;
        public static final int connected_discovering = 2131755146;
        public static final int connecting = 2131755147;
        public static final int debug_menu = 2131755148;
        public static final int debug_menu_coap = 2131755149;
        public static final int debug_menu_location = 2131755150;
        public static final int debug_menu_status_loading = 2131755151;
        public static final int debug_menu_status_no_response = 2131755152;

        /**
         * Starts the device_kiox_ run at 2131755154. Blank and constant fields alternate through
         * 2131755161 without a gap.
         */
        public static final int device_kiox_add_device_title = 2131755154;

        /**
         * Set to 2131755155 in the static block, between device_kiox_add_device_title's 2131755154
         * and device_kiox_add_second_part_description's 2131755156.
         */
        public static final int device_kiox_add_first_part_description;

        public static final int device_kiox_add_second_part_description = 2131755156;
        public static final int device_kiox_device_pairing_title = 2131755157;

        /**
         * Set to 2131755158 in the static block, one past device_kiox_device_pairing_title's
         * 2131755157.
         */
        public static final int device_kiox_name;

        /**
         * Set to 2131755159 in the static block; device_kiox_search_for_devices continues at
         * 2131755160 as a constant.
         */
        public static final int device_kiox_pairing_description;

        public static final int device_kiox_search_for_devices = 2131755160;
        public static final int device_kiox_start_scanning_title = 2131755161;
        public static final int device_location_permission_title = 2131755162;
        public static final int device_text_messages_permission_title = 2131755178;
        public static final int device_troubleshoot_activity_title = 2131755179;
        public static final int device_troubleshoot_flow_add_device_button = 2131755180;
        public static final int device_troubleshoot_flow_add_device_description = 2131755181;
        public static final int device_troubleshoot_flow_add_device_title = 2131755182;
        public static final int device_troubleshoot_flow_bluetooth_description = 2131755183;
        public static final int device_troubleshoot_flow_bluetooth_title = 2131755184;
        public static final int device_troubleshoot_flow_check_device_description = 2131755185;
        public static final int device_troubleshoot_flow_check_device_title = 2131755186;
        public static final int device_troubleshoot_flow_start_description = 2131755187;
        public static final int device_troubleshoot_flow_start_title = 2131755188;

        /**
         * Set to 2131755189 in the static block, between device_troubleshoot_flow_start_title's
         * 2131755188 and device_variable_add_new's 2131755190.
         */
        public static final int device_troubleshoot_link_text;

        public static final int device_variable_add_new = 2131755190;
        public static final int device_variable_add_title = 2131755191;

        /**
         * Set to 2131755192 in the static block, between device_variable_add_title's 2131755191
         * and device_variable_error_add_generic_error's 2131755193.
         */
        public static final int device_variable_added_title;

        public static final int device_variable_error_add_generic_error = 2131755193;
        public static final int device_variable_error_not_connected = 2131755194;
        public static final int device_variable_firmware_update_title = 2131755195;
        public static final int device_variable_searching_title = 2131755196;
        public static final int device_variable_set_pairing_mode = 2131755197;
        public static final int device_variable_successful_pairing_description = 2131755198;
        public static final int device_variable_troubleshoot_part_one = 2131755199;
        public static final int device_variable_troubleshoot_part_three = 2131755200;
        public static final int device_variable_troubleshoot_part_two = 2131755201;
        public static final int disconnected = 2131755202;
        public static final int driveunit_webview_prefix = 2131755220;
        public static final int ebike_connect_device = 2131755232;
        public static final int ebike_device_error_no_ble_description = 2131755250;
        public static final int ebike_device_error_no_ble_title = 2131755251;
        public static final int ebike_remove_pairing_dialog_bluetooth_settings = 2131755288;
        public static final int ebike_variable_remove_pairing_dialog_bond_failed = 2131755326;
        public static final int ebike_variable_remove_pairing_dialog_description = 2131755327;
        public static final int ebike_variable_remove_pairing_dialog_title = 2131755328;
        /**
         * Numbers sort here as text, not as integers, and the values follow that text order.
         * faq_answer_kiox_19 is 2131755352 and faq_answer_kiox_2 is 2131755353, while
         * faq_answer_kiox_7 at 2131755359 comes after faq_answer_kiox_28.
         */
        public static final int faq_answer_kiox_11 = 2131755348;
        public static final int faq_answer_kiox_14 = 2131755349;
        public static final int faq_answer_kiox_16 = 2131755350;
        public static final int faq_answer_kiox_17 = 2131755351;
        public static final int faq_answer_kiox_19 = 2131755352;
        public static final int faq_answer_kiox_2 = 2131755353;
        public static final int faq_answer_kiox_24 = 2131755354;
        public static final int faq_answer_kiox_25 = 2131755355;
        public static final int faq_answer_kiox_26 = 2131755356;
        public static final int faq_answer_kiox_27 = 2131755357;
        public static final int faq_answer_kiox_28 = 2131755358;
        public static final int faq_answer_kiox_7 = 2131755359;
        public static final int faq_answer_kiox_8 = 2131755360;
        public static final int faq_answer_kiox_9 = 2131755361;
        public static final int fcm_fallback_notification_channel_label = 2131755405;
        public static final int feed_activate_bluetooth_description = 2131755406;
        public static final int feed_bluetooth_is_off_title = 2131755408;

        /**
         * Set to 2131755409 in the static block, one past feed_bluetooth_is_off_title's
         * 2131755408. The four blank feed_ fields fill 2131755409 through 2131755412.
         */
        public static final int feed_connect_your_kiox_description_v2;

        /**
         * Set to 2131755410 in the static block.
         */
        public static final int feed_kiox_connect_your_title;

        /**
         * Set to 2131755411 in the static block.
         */
        public static final int feed_kiox_fota_available;

        /**
         * Set to 2131755412 in the static block; feed_lock_button resumes the constants at
         * 2131755413.
         */
        public static final int feed_kiox_fota_available_information;

        public static final int feed_lock_button = 2131755413;
        public static final int feed_lock_description = 2131755414;
        public static final int feed_lock_title = 2131755415;
        public static final int feed_ongoing_activity_description = 2131755417;
        public static final int feed_ongoing_activity_title = 2131755418;
        public static final int feed_read_more_title = 2131755419;
        public static final int feed_see_details_title = 2131755420;
        public static final int feed_track_rides_button = 2131755422;
        public static final int feed_track_rides_description = 2131755423;
        public static final int feed_track_rides_title = 2131755424;
        public static final int feed_turn_on_bluetooth_button = 2131755425;
        public static final int feed_variable_welcome_description = 2131755430;
        public static final int feed_welcome_description = 2131755431;
        public static final int feed_welcome_title = 2131755432;
        public static final int firmware_update_debug_menu = 2131755434;
        public static final int fota_software_update_transfer = 2131755435;

        /**
         * Set to 2131755436 in the static block, one past fota_software_update_transfer's
         * 2131755435; general_accept follows at 2131755439.
         */
        public static final int fota_variable_software_update_transfer_percentage;

        public static final int general_accept = 2131755439;
        public static final int general_add_new_ebike_device = 2131755442;
        public static final int general_app_name = 2131755445;
        public static final int general_cancel = 2131755452;
        public static final int general_connect_my_ebike_device = 2131755456;
        public static final int general_continue = 2131755459;
        public static final int general_corporate_information_bosch_gmbh = 2131755461;
        public static final int general_custom_riding_modes_title = 2131755462;
        public static final int general_decline = 2131755463;
        public static final int general_done = 2131755472;
        public static final int general_enter_password_description = 2131755479;
        public static final int general_enter_password_title = 2131755480;
        public static final int general_error_connection_title = 2131755481;
        public static final int general_error_empty_password = 2131755483;
        public static final int general_error_no_network_description = 2131755490;
        public static final int general_error_no_network_save_description = 2131755491;
        public static final int general_error_no_server_connection_description = 2131755492;
        public static final int general_error_no_server_connection_save_description = 2131755493;
        public static final int general_finish = 2131755499;
        public static final int general_kiox_module_name = 2131755515;

        /**
         * Set to 2131755521 in the static block, six past general_kiox_module_name's 2131755515;
         * general_missing_value_placeholder follows at 2131755528.
         */
        public static final int general_learn_more;

        public static final int general_missing_value_placeholder = 2131755528;
        public static final int general_no = 2131755531;
        public static final int general_no_internet = 2131755533;
        public static final int general_ok = 2131755536;
        public static final int general_password = 2131755538;
        public static final int general_reconnect = 2131755544;
        public static final int general_remove = 2131755545;
        public static final int general_save = 2131755547;
        public static final int general_search_again = 2131755550;
        public static final int general_status_connected = 2131755557;
        public static final int general_status_connecting = 2131755558;
        public static final int general_sync_recently = 2131755559;
        public static final int general_sync_yesterday = 2131755560;
        public static final int general_tap_to_connect_title = 2131755561;
        public static final int general_text_bullet = 2131755563;
        public static final int general_variable_add = 2131755567;
        public static final int general_variable_sync_date = 2131755573;
        public static final int general_working = 2131755574;
        public static final int general_yes = 2131755575;
        public static final int imprint_description_prefix = 2131755582;

        /**
         * The label_ fields from label_bss_endpoint to label_state form one gap-free run,
         * 2131755592 through 2131755611. Two of the twenty, the register and unregister labels,
         * are blank finals.
         */
        public static final int label_bss_endpoint = 2131755592;
        public static final int label_bui330 = 2131755593;
        public static final int label_button_clear = 2131755594;
        public static final int label_button_coap = 2131755595;
        public static final int label_button_data = 2131755596;
        public static final int label_button_delete = 2131755597;
        public static final int label_button_file_sys = 2131755598;
        public static final int label_button_fota = 2131755599;
        public static final int label_button_fota_sync = 2131755600;
        public static final int label_button_get = 2131755601;
        public static final int label_button_ping1 = 2131755602;
        public static final int label_button_ping2 = 2131755603;
        public static final int label_button_post = 2131755604;
        public static final int label_button_put = 2131755605;

        /**
         * Set to 2131755606 in the static block, one past label_button_put's 2131755605.
         */
        public static final int label_button_register_bui;

        /**
         * Set to 2131755607 in the static block; label_device_address continues at 2131755608.
         */
        public static final int label_button_unregister_bui;

        public static final int label_device_address = 2131755608;
        public static final int label_endpoint = 2131755609;
        public static final int label_server = 2131755610;
        public static final int label_state = 2131755611;

        public static final int map_activate_location_description = 2131755647;
        public static final int map_activate_location_title = 2131755648;
        public static final int map_allow_location_access_description = 2131755649;
        public static final int map_allow_location_access_title = 2131755650;
        public static final int map_allow_location_permission_description = 2131755651;
        public static final int map_allow_location_permission_title = 2131755652;
        public static final int map_open_settings = 2131755675;
        public static final int map_update_google_play_description = 2131755687;
        public static final int map_update_google_play_title = 2131755688;
        /**
         * Same four menu_ names as in IdResources, which uses 2131296741 to 2131296744; here they
         * are 2131755696 to 2131755699.
         */
        public static final int menu_connect = 2131755696;
        public static final int menu_disconnect = 2131755697;
        public static final int menu_scan = 2131755698;
        public static final int menu_stop = 2131755699;
        public static final int notification_hide_notification_button_text = 2131755700;

        /**
         * Set to 2131755701 in the static block, one past
         * notification_hide_notification_button_text's 2131755700.
         */
        public static final int notification_variable_waiting_to_connect;

        public static final int offline_maps_downloaded = 2131755706;
        public static final int offline_maps_mobiledata_alert_description = 2131755709;
        public static final int offline_maps_mobiledata_alert_download_button = 2131755710;
        public static final int offline_maps_mobiledata_alert_title = 2131755711;
        public static final int open_protocol_stack_ui = 2131755714;
        public static final int password_toggle_content_description = 2131755715;
        public static final int path_password_eye = 2131755716;
        public static final int path_password_eye_mask_strike_through = 2131755717;
        public static final int path_password_eye_mask_visible = 2131755718;
        public static final int path_password_strike_through = 2131755719;
        /**
         * The same name in IdResources is 2131296823; here it is 2131755720.
         */
        public static final int place_autocomplete_clear_button = 2131755720;
        public static final int place_autocomplete_search_hint = 2131755721;
        public static final int places_autocomplete_clear_button = 2131755722;
        public static final int places_autocomplete_label = 2131755723;
        public static final int places_autocomplete_no_results_for_query = 2131755724;
        public static final int places_autocomplete_search_hint = 2131755725;
        public static final int places_cancel = 2131755726;
        public static final int places_powered_by_google = 2131755727;
        public static final int places_search_error = 2131755728;
        public static final int places_try_again = 2131755729;
        public static final int search_menu_title = 2131755740;
        public static final int settings_offline_maps_cancel_download_alert_description = 2131755750;
        public static final int settings_offline_maps_cancel_download_alert_title = 2131755751;
        public static final int settings_offline_maps_file = 2131755753;
        public static final int settings_offline_maps_remove_all_maps = 2131755754;
        public static final int settings_offline_maps_remove_all_maps_alert_description = 2131755755;
        public static final int settings_offline_maps_remove_all_maps_alert_title = 2131755756;
        public static final int settings_offline_maps_remove_map_alert_description = 2131755757;
        public static final int settings_variable_offline_maps_totalSize = 2131755761;
        public static final int shop_custom_riding_modes_available_body = 2131755762;
        public static final int shop_custom_riding_modes_purchased_body = 2131755763;
        public static final int shop_error_failed_to_register_purchase = 2131755764;
        public static final int shop_feature_already_purchased_can_be_restored = 2131755765;
        public static final int shop_lock_available_body = 2131755766;
        public static final int shop_lock_purchased_body = 2131755767;
        public static final int shop_lock_purchased_button = 2131755768;
        public static final int shop_lock_title = 2131755769;
        public static final int shop_only_kiox = 2131755770;
        public static final int shop_only_nyon = 2131755771;
        public static final int shop_purchased = 2131755772;
        public static final int shop_restore = 2131755773;
        public static final int shop_restore_purchase = 2131755774;
        public static final int shop_topo_range_indicator_available_body = 2131755775;
        public static final int shop_topo_range_indicator_purchased_body = 2131755776;
        public static final int shop_topo_range_indicator_title = 2131755777;
        public static final int shop_variable_buy_for = 2131755778;
        public static final int shop_variable_lock_available_body = 2131755779;
        public static final int status_bar_notification_info_overflow = 2131755780;
        public static final int troubleshooting_title = 2131755781;
        public static final int troubleshooting_variable_description = 2131755782;
        public static final int unknown_device = 2131755783;
        /**
         * uri_local and uri_sandbox, 2131755787 and 2131755788, share suffixes with action_local
         * and action_sandbox at 2131755068 and 2131755069, but nothing here links them beyond the
         * names.
         */
        public static final int uri_local = 2131755787;
        public static final int uri_sandbox = 2131755788;
        public static final int user_profile_units_imperial_spinner_item = 2131755820;
        /**
         * Highest value in the whole holder, 2131755821. That leaves 2147483647 minus 2131755821 =
         * 15727826 below the int maximum, so adding a larger offset to it overflows to a negative
         * number.
         */
        public static final int user_profile_units_metric_spinner_item = 2131755821;

        static {
            // Runs on first read of any of the fourteen blank finals in this class, independently
            // of the other nested classes. Each must be assigned exactly once here, and the order
            // of the fourteen lines has no effect.
            device_kiox_add_first_part_description = 2131755155;
            device_kiox_name = 2131755158;
            device_kiox_pairing_description = 2131755159;
            device_troubleshoot_link_text = 2131755189;
            device_variable_added_title = 2131755192;
            feed_connect_your_kiox_description_v2 = 2131755409;
            feed_kiox_connect_your_title = 2131755410;
            feed_kiox_fota_available = 2131755411;
            feed_kiox_fota_available_information = 2131755412;
            fota_variable_software_update_transfer_percentage = 2131755436;
            general_learn_more = 2131755521;
            label_button_register_bui = 2131755606;
            label_button_unregister_bui = 2131755607;
            // Final assignment of the block, matching the last blank final declared in the class
            // body.
            notification_variable_waiting_to_connect = 2131755701;
        }
    }

    /**
     * Values run from 2131427328 to 2131427528. Six fields are blank finals set in the closing
     * static block.
     */
    public static final class LayoutResources {
        public static final int abc_action_bar_title_item = 2131427328;
        public static final int abc_action_bar_up_container = 2131427329;
        public static final int abc_action_menu_item_layout = 2131427330;
        public static final int abc_action_menu_layout = 2131427331;
        public static final int abc_action_mode_bar = 2131427332;
        public static final int abc_action_mode_close_item_material = 2131427333;
        public static final int abc_activity_chooser_view = 2131427334;
        public static final int abc_activity_chooser_view_list_item = 2131427335;
        public static final int abc_alert_dialog_button_bar_material = 2131427336;
        public static final int abc_alert_dialog_material = 2131427337;
        public static final int abc_alert_dialog_title_material = 2131427338;
        public static final int abc_dialog_title_material = 2131427339;
        public static final int abc_expanded_menu_layout = 2131427340;
        public static final int abc_list_menu_item_checkbox = 2131427341;
        public static final int abc_list_menu_item_icon = 2131427342;
        public static final int abc_list_menu_item_layout = 2131427343;
        public static final int abc_list_menu_item_radio = 2131427344;
        public static final int abc_popup_menu_header_item_layout = 2131427345;
        public static final int abc_popup_menu_item_layout = 2131427346;
        public static final int abc_screen_content_include = 2131427347;
        public static final int abc_screen_simple = 2131427348;
        public static final int abc_screen_simple_overlay_action_mode = 2131427349;
        public static final int abc_screen_toolbar = 2131427350;
        public static final int abc_search_dropdown_item_icons_2line = 2131427351;
        public static final int abc_search_view = 2131427352;
        public static final int abc_select_dialog_material = 2131427353;
        public static final int abc_tooltip = 2131427354;
        public static final int activity_notification_base = 2131427392;
        public static final int activity_pair_device = 2131427394;
        public static final int activity_troubleshoot_connection_flow = 2131427400;

        /**
         * Set to 2131427407 in the static block. DrawableResources has add_device_bui330 too, at
         * 2131230811, so the two are not interchangeable.
         */
        public static final int add_device_bui330;

        /**
         * Set to 2131427417 in the static block. It is declared before
         * browser_actions_context_menu_page, at 2131427411, so source order here does not follow
         * numeric order.
         */
        public static final int connection_footer;

        public static final int browser_actions_context_menu_page = 2131427411;
        public static final int browser_actions_context_menu_row = 2131427412;

        /**
         * Starts a gap-free debug_ run from 2131427427 to 2131427431. The two constants come
         * first, then the three blank finals debug_firmware_update_view, debug_location_view and
         * debug_mcsp_view at 2131427429 to 2131427431.
         */
        public static final int debug_bss_view = 2131427427;

        public static final int debug_bui_view = 2131427428;

        /**
         * Set to 2131427429 in the static block, one past debug_bui_view's 2131427428.
         */
        public static final int debug_firmware_update_view;

        /**
         * Set to 2131427430 in the static block.
         */
        public static final int debug_location_view;

        /**
         * Set to 2131427431 in the static block; design_bottom_navigation_item continues at
         * 2131427432.
         */
        public static final int debug_mcsp_view;

        public static final int design_bottom_navigation_item = 2131427432;
        public static final int design_bottom_sheet_dialog = 2131427433;
        public static final int design_layout_snackbar = 2131427434;
        public static final int design_layout_snackbar_include = 2131427435;
        public static final int design_layout_tab_icon = 2131427436;
        public static final int design_layout_tab_text = 2131427437;
        public static final int design_menu_item_action_area = 2131427438;
        public static final int design_navigation_item = 2131427439;
        public static final int design_navigation_item_header = 2131427440;
        public static final int design_navigation_item_separator = 2131427441;
        public static final int design_navigation_item_subheader = 2131427442;
        public static final int design_navigation_menu = 2131427443;
        public static final int design_navigation_menu_item = 2131427444;
        public static final int design_text_input_password_icon = 2131427445;
        public static final int details_list_item = 2131427447;
        public static final int device_item_row = 2131427448;
        public static final int device_item_row_content = 2131427449;
        /**
         * IdResources has device_pairing_successful at 2131296546; here the value is 2131427450.
         */
        public static final int device_pairing_successful = 2131427450;
        /**
         * Set to 2131427453 in the static block, between device_pairing_successful's 2131427450
         * and fragment_ble_scan's 2131427454.
         */
        public static final int fota_transfer_footer;
        public static final int fragment_ble_scan = 2131427454;
        public static final int fragment_pairing_instructions = 2131427455;
        public static final int generic_card_item = 2131427457;
        /**
         * IdResources has image_pager_indicator at 2131296653; the layout value here is
         * 2131427458.
         */
        public static final int image_pager_indicator = 2131427458;
        public static final int my_ebike_current_device_item = 2131427473;
        public static final int notification_action = 2131427475;
        public static final int notification_action_tombstone = 2131427476;
        public static final int notification_media_action = 2131427477;
        public static final int notification_media_cancel_action = 2131427478;
        public static final int notification_template_big_media = 2131427479;
        public static final int notification_template_big_media_custom = 2131427480;
        public static final int notification_template_big_media_narrow = 2131427481;
        public static final int notification_template_big_media_narrow_custom = 2131427482;
        public static final int notification_template_custom_big = 2131427483;
        public static final int notification_template_icon_group = 2131427484;
        public static final int notification_template_lines_media = 2131427485;
        public static final int notification_template_media = 2131427486;
        public static final int notification_template_media_custom = 2131427487;
        public static final int notification_template_part_chronometer = 2131427488;
        public static final int notification_template_part_time = 2131427489;
        public static final int pagination = 2131427492;
        public static final int password_dialog_content = 2131427493;
        public static final int pl1d_activity_control_device = 2131427494;
        public static final int pl1d_device_scan_list = 2131427495;
        public static final int pl1d_listitem_device = 2131427496;
        public static final int place_autocomplete_fragment = 2131427497;
        public static final int place_autocomplete_item_powered_by_google = 2131427498;
        public static final int place_autocomplete_item_prediction = 2131427499;
        /**
         * IdResources uses the same name at 2131296827.
         */
        public static final int place_autocomplete_progress = 2131427500;
        public static final int places_autocomplete_error_text = 2131427501;
        public static final int places_autocomplete_fragment = 2131427502;
        public static final int places_autocomplete_item_powered_by_google = 2131427503;
        public static final int places_autocomplete_item_prediction = 2131427504;
        public static final int places_autocomplete_main_fullscreen = 2131427505;
        public static final int places_autocomplete_main_overlay = 2131427506;
        public static final int places_autocomplete_progress = 2131427507;
        public static final int places_autocomplete_search_bar = 2131427508;
        public static final int search_for_bui330_list_item = 2131427513;
        public static final int select_dialog_item_material = 2131427514;
        public static final int select_dialog_multichoice_material = 2131427515;
        public static final int select_dialog_singlechoice_material = 2131427516;
        /**
         * DrawableResources has a field with this name at 2131231438; the value here is
         * 2131427517.
         */
        public static final int settings_divider = 2131427517;
        /**
         * Highest value in this class, 2131427528, still below StringResources' lowest,
         * 2131755008.
         */
        public static final int support_simple_spinner_dropdown_item = 2131427528;

        static {
            // Runs once, on the first read of any of the six blank finals. Each must receive
            // exactly one assignment. The order of these lines, which differs from declaration
            // order, makes no difference.
            add_device_bui330 = 2131427407;
            connection_footer = 2131427417;
            debug_firmware_update_view = 2131427429;
            debug_location_view = 2131427430;
            debug_mcsp_view = 2131427431;
            fota_transfer_footer = 2131427453;
        }
    }

    /**
     * Values run from 2131230726 to 2131231546. The eleven blank finals are declared first, ahead
     * of all constants, and are set in the closing static block.
     */
    public static final class DrawableResources {
        /**
         * Set to 2131230811 in the static block, numerically between abc_vector_test's 2131230808
         * and avd_hide_password's 2131230835 despite its place at the top. LayoutResources uses
         * this name for 2131427407.
         */
        public static final int add_device_bui330;

        /**
         * Set to 2131231129 in the static block, between icon_bluetooth's 2131231128 and
         * icon_checkmark_primary's 2131231130.
         */
        public static final int icon_bui330_black;

        /**
         * Set to 2131231182 in the static block. With icon_feed_info at 2131231183, it sits
         * between icon_feed_bluetooth's 2131231181 and icon_feed_news's 2131231184.
         */
        public static final int icon_feed_download;

        public static final int icon_feed_info;

        /**
         * Set to 2131231207 in the static block, one past icon_info's 2131231206.
         */
        public static final int icon_kiox_troubleshooting;

        /**
         * Set to 2131231236 in the static block, between icon_my_ebike_bluetooth's 2131231233 and
         * icon_my_ebike_no_bluetooth's 2131231238.
         */
        public static final int icon_my_ebike_kiox;

        /**
         * Declared before icon_status_green but valued higher: red gets 2131231261 and green
         * 2131231260. The static block assigns green first, which is allowed because blank finals
         * may be set in any order.
         */
        public static final int icon_status_red;
        public static final int icon_status_green;

        /**
         * Set to 2131231273 in the static block. image_feed_tracking gets 2131231275, so the
         * constant image_feed_geolocation at 2131231274 sits between these two blank finals.
         */
        public static final int image_feed_connect_kiox;

        public static final int image_feed_tracking;

        /**
         * Set to 2131231319 in the static block; list_divider, the next constant, is 2131231332.
         */
        public static final int kiox_smaller;

        /**
         * Lowest value in this class and the first constant; from here on every field carries its
         * value in the declaration.
         */
        public static final int abc_ab_share_pack_mtrl_alpha = 2131230726;
        public static final int abc_action_bar_item_background_material = 2131230727;
        public static final int abc_btn_borderless_material = 2131230728;
        public static final int abc_btn_check_material = 2131230729;
        public static final int abc_btn_check_to_on_mtrl_000 = 2131230730;
        public static final int abc_btn_check_to_on_mtrl_015 = 2131230731;
        public static final int abc_btn_colored_material = 2131230732;
        public static final int abc_btn_default_mtrl_shape = 2131230733;
        public static final int abc_btn_radio_material = 2131230734;
        public static final int abc_btn_radio_to_on_mtrl_000 = 2131230735;
        public static final int abc_btn_radio_to_on_mtrl_015 = 2131230736;
        public static final int abc_btn_switch_to_on_mtrl_00001 = 2131230737;
        public static final int abc_btn_switch_to_on_mtrl_00012 = 2131230738;
        public static final int abc_cab_background_internal_bg = 2131230739;
        public static final int abc_cab_background_top_material = 2131230740;
        public static final int abc_cab_background_top_mtrl_alpha = 2131230741;
        public static final int abc_control_background_material = 2131230742;
        public static final int abc_dialog_material_background = 2131230743;
        public static final int abc_edit_text_material = 2131230744;
        public static final int abc_ic_ab_back_material = 2131230745;
        public static final int abc_ic_arrow_drop_right_black_24dp = 2131230746;
        public static final int abc_ic_clear_material = 2131230747;
        public static final int abc_ic_commit_search_api_mtrl_alpha = 2131230748;
        public static final int abc_ic_go_search_api_material = 2131230749;
        public static final int abc_ic_menu_copy_mtrl_am_alpha = 2131230750;
        public static final int abc_ic_menu_cut_mtrl_alpha = 2131230751;
        public static final int abc_ic_menu_overflow_material = 2131230752;
        public static final int abc_ic_menu_paste_mtrl_am_alpha = 2131230753;
        public static final int abc_ic_menu_selectall_mtrl_alpha = 2131230754;
        public static final int abc_ic_menu_share_mtrl_alpha = 2131230755;
        public static final int abc_ic_search_api_material = 2131230756;
        public static final int abc_ic_star_black_16dp = 2131230757;
        public static final int abc_ic_star_black_36dp = 2131230758;
        public static final int abc_ic_star_black_48dp = 2131230759;
        public static final int abc_ic_star_half_black_16dp = 2131230760;
        public static final int abc_ic_star_half_black_36dp = 2131230761;
        public static final int abc_ic_star_half_black_48dp = 2131230762;
        public static final int abc_ic_voice_search_api_material = 2131230763;
        public static final int abc_item_background_holo_dark = 2131230764;
        public static final int abc_item_background_holo_light = 2131230765;
        public static final int abc_list_divider_mtrl_alpha = 2131230766;
        public static final int abc_list_focused_holo = 2131230767;
        public static final int abc_list_longpressed_holo = 2131230768;
        public static final int abc_list_pressed_holo_dark = 2131230769;
        public static final int abc_list_pressed_holo_light = 2131230770;
        public static final int abc_list_selector_background_transition_holo_dark = 2131230771;
        public static final int abc_list_selector_background_transition_holo_light = 2131230772;
        public static final int abc_list_selector_disabled_holo_dark = 2131230773;
        public static final int abc_list_selector_disabled_holo_light = 2131230774;
        public static final int abc_list_selector_holo_dark = 2131230775;
        public static final int abc_list_selector_holo_light = 2131230776;
        public static final int abc_menu_hardkey_panel_mtrl_mult = 2131230777;
        public static final int abc_popup_background_mtrl_mult = 2131230778;
        public static final int abc_ratingbar_indicator_material = 2131230779;
        public static final int abc_ratingbar_material = 2131230780;
        public static final int abc_ratingbar_small_material = 2131230781;
        public static final int abc_scrubber_control_off_mtrl_alpha = 2131230782;
        public static final int abc_scrubber_control_to_pressed_mtrl_000 = 2131230783;
        public static final int abc_scrubber_control_to_pressed_mtrl_005 = 2131230784;
        public static final int abc_scrubber_primary_mtrl_alpha = 2131230785;
        public static final int abc_scrubber_track_mtrl_alpha = 2131230786;
        public static final int abc_seekbar_thumb_material = 2131230787;
        public static final int abc_seekbar_tick_mark_material = 2131230788;
        public static final int abc_seekbar_track_material = 2131230789;
        public static final int abc_spinner_mtrl_am_alpha = 2131230790;
        public static final int abc_spinner_textfield_background_material = 2131230791;
        public static final int abc_switch_thumb_material = 2131230792;
        public static final int abc_switch_track_mtrl_alpha = 2131230793;
        public static final int abc_tab_indicator_material = 2131230794;
        public static final int abc_tab_indicator_mtrl_alpha = 2131230795;
        public static final int abc_text_cursor_material = 2131230796;
        public static final int abc_text_select_handle_left_mtrl_dark = 2131230797;
        public static final int abc_text_select_handle_left_mtrl_light = 2131230798;
        public static final int abc_text_select_handle_middle_mtrl_dark = 2131230799;
        public static final int abc_text_select_handle_middle_mtrl_light = 2131230800;
        public static final int abc_text_select_handle_right_mtrl_dark = 2131230801;
        public static final int abc_text_select_handle_right_mtrl_light = 2131230802;
        public static final int abc_textfield_activated_mtrl_alpha = 2131230803;
        public static final int abc_textfield_default_mtrl_alpha = 2131230804;
        public static final int abc_textfield_search_activated_mtrl_alpha = 2131230805;
        public static final int abc_textfield_search_default_mtrl_alpha = 2131230806;
        public static final int abc_textfield_search_material = 2131230807;
        public static final int abc_vector_test = 2131230808;
        public static final int avd_hide_password = 2131230835;
        public static final int avd_show_password = 2131230836;
        /**
         * Three similar names hold three different numbers: bt_icon 2131230886, ic_icon_bluetooth
         * 2131231111 and icon_bluetooth 2131231128.
         */
        public static final int bt_icon = 2131230886;
        public static final int card_icon_negative = 2131230904;
        public static final int card_icon_neutral = 2131230905;
        public static final int card_icon_positive = 2131230906;
        public static final int card_rect_background = 2131230907;
        public static final int card_ripple = 2131230908;
        public static final int card_rounded_background = 2131230909;
        public static final int common_full_open_on_phone = 2131230923;
        public static final int common_google_signin_btn_icon_dark = 2131230924;
        public static final int common_google_signin_btn_icon_dark_focused = 2131230925;
        public static final int common_google_signin_btn_icon_dark_normal = 2131230926;
        public static final int common_google_signin_btn_icon_dark_normal_background = 2131230927;
        public static final int common_google_signin_btn_icon_disabled = 2131230928;
        public static final int common_google_signin_btn_icon_light = 2131230929;
        public static final int common_google_signin_btn_icon_light_focused = 2131230930;
        public static final int common_google_signin_btn_icon_light_normal = 2131230931;
        public static final int common_google_signin_btn_icon_light_normal_background = 2131230932;
        public static final int common_google_signin_btn_text_dark = 2131230933;
        public static final int common_google_signin_btn_text_dark_focused = 2131230934;
        public static final int common_google_signin_btn_text_dark_normal = 2131230935;
        public static final int common_google_signin_btn_text_dark_normal_background = 2131230936;
        public static final int common_google_signin_btn_text_disabled = 2131230937;
        public static final int common_google_signin_btn_text_light = 2131230938;
        public static final int common_google_signin_btn_text_light_focused = 2131230939;
        public static final int common_google_signin_btn_text_light_normal = 2131230940;
        public static final int common_google_signin_btn_text_light_normal_background = 2131230941;
        public static final int design_bottom_navigation_item_background = 2131230965;
        public static final int design_fab_background = 2131230966;
        public static final int design_ic_visibility = 2131230967;
        public static final int design_ic_visibility_off = 2131230968;
        public static final int design_password_eye = 2131230969;
        public static final int design_snackbar_background = 2131230970;
        public static final int googleg_disabled_color_18 = 2131231092;
        public static final int googleg_standard_color_18 = 2131231093;
        public static final int ic_icon_bluetooth = 2131231111;
        public static final int ic_icon_bluetooth_settings = 2131231112;
        public static final int ic_icon_feed_lock = 2131231113;
        public static final int ic_icon_phone = 2131231114;
        public static final int ic_icon_power_symbol = 2131231115;
        public static final int ic_icon_troubleshooting = 2131231116;
        public static final int ic_stat_notification_icon_bike = 2131231117;

        public static final int icon_arrow_right = 2131231121;

        public static final int icon_bike_disabled = 2131231125;

        public static final int icon_bike_selected = 2131231126;

        public static final int icon_bike_unselected = 2131231127;

        public static final int icon_bluetooth = 2131231128;

        public static final int icon_checkmark_primary = 2131231130;

        public static final int icon_device_registered = 2131231176;

        public static final int icon_feed_activity = 2131231180;

        public static final int icon_feed_bluetooth = 2131231181;

        public static final int icon_feed_news = 2131231184;

        public static final int icon_info = 2131231206;

        public static final int icon_location_permission = 2131231210;

        public static final int icon_map_arrow = 2131231211;

        public static final int icon_map_cancel = 2131231213;

        public static final int icon_map_checkmark = 2131231215;

        public static final int icon_map_delete = 2131231216;

        public static final int icon_map_download = 2131231217;

        public static final int icon_menu_ebike = 2131231225;

        public static final int icon_menu_settings = 2131231226;

        /**
         * Declared after icon_menu_settings, but its value 2131231177 sorts between
         * icon_device_registered's 2131231176 and icon_feed_activity's 2131231180.
         */
        public static final int icon_download = 2131231177;

        public static final int icon_message_permission = 2131231227;

        public static final int icon_more_help = 2131231228;

        public static final int icon_more_shop = 2131231231;

        public static final int icon_my_ebike_bluetooth = 2131231233;

        public static final int icon_my_ebike_no_bluetooth = 2131231238;

        public static final int image_feed_geolocation = 2131231274;

        public static final int image_feed_welcome = 2131231276;

        public static final int image_feed_welcome_nyon = 2131231277;

        public static final int image_lock_instruction = 2131231278;

        public static final int image_lock_instruction_connect = 2131231279;

        public static final int image_shop_topo_range = 2131231280;

        public static final int image_shop_udam = 2131231281;

        /**
         * The active and inactive dots are adjacent, 2131231284 and 2131231285.
         */
        public static final int indicator_dot_active = 2131231284;
        public static final int indicator_dot_inactive = 2131231285;
        public static final int list_divider = 2131231332;
        public static final int navigation_empty_icon = 2131231370;
        public static final int notification_action_background = 2131231378;
        public static final int notification_bg = 2131231379;
        public static final int notification_bg_low = 2131231380;
        public static final int notification_bg_low_normal = 2131231381;
        public static final int notification_bg_low_pressed = 2131231382;
        public static final int notification_bg_normal = 2131231383;
        public static final int notification_bg_normal_pressed = 2131231384;
        public static final int notification_icon_background = 2131231385;
        public static final int notification_template_icon_bg = 2131231386;
        public static final int notification_template_icon_low_bg = 2131231387;
        public static final int notification_tile_bg = 2131231388;
        public static final int notify_panel_notification_icon_bg = 2131231389;
        public static final int pagination_indicator = 2131231397;
        public static final int places_autocomplete_toolbar_shadow = 2131231404;
        public static final int places_ic_clear = 2131231405;
        public static final int places_ic_search = 2131231406;
        public static final int places_powered_by_google_dark = 2131231407;
        public static final int places_powered_by_google_light = 2131231408;
        public static final int powered_by_google_dark = 2131231411;
        public static final int powered_by_google_light = 2131231412;
        public static final int quantum_ic_arrow_back_grey600_24 = 2131231420;
        public static final int quantum_ic_clear_grey600_24 = 2131231421;
        public static final int quantum_ic_cloud_off_vd_theme_24 = 2131231422;
        public static final int quantum_ic_search_grey600_24 = 2131231423;
        public static final int radio_button_light = 2131231424;
        public static final int settings_divider = 2131231438;
        public static final int tooltip_frame_dark = 2131231468;
        public static final int tooltip_frame_light = 2131231469;
        public static final int wide_button_light = 2131231542;
        public static final int wide_button_light_line = 2131231543;
        public static final int wide_button_primary = 2131231544;
        public static final int wide_button_start = 2131231545;
        /**
         * Highest value in this class, 2131231546, below IdResources' lowest, 2131296256.
         */
        public static final int wide_button_stop = 2131231546;

        static {
            // Runs on the first read of any of the eleven blank finals. Every one of them is set
            // exactly once here, which the compiler checks.
            add_device_bui330 = 2131230811;
            icon_bui330_black = 2131231129;
            icon_feed_download = 2131231182;
            icon_feed_info = 2131231183;
            icon_kiox_troubleshooting = 2131231207;
            icon_my_ebike_kiox = 2131231236;
            // Assigned before icon_status_red even though red is declared first. Order inside the
            // block is free, since no assignment reads another field.
            icon_status_green = 2131231260;
            icon_status_red = 2131231261;
            image_feed_connect_kiox = 2131231273;
            image_feed_tracking = 2131231275;
            kiox_smaller = 2131231319;
        }
    }

    /**
     * Values run from 2131099648 to 2131100217, the lowest range of the five holders. One field,
     * eBikePrimaryDark, is a blank final set in the closing static block.
     */
    public static final class ColorResources {
        /**
         * Capitalised names sort before lowercase ones, and the values follow that order. The
         * Assistance names start at 2131099648, the capitalised run ends with Warning at
         * 2131099713, and abc_background_cache_hint_selector_material_dark follows at 2131099714.
         */
        public static final int AssistanceEco = 2131099648;
        public static final int AssistanceOff = 2131099649;
        public static final int AssistanceOther = 2131099650;
        public static final int AssistanceSport = 2131099651;
        public static final int AssistanceTour = 2131099652;
        public static final int AssistanceTurbo = 2131099653;
        public static final int AssistanceUDAM1 = 2131099654;
        public static final int AssistanceUDAM2 = 2131099655;
        public static final int AssistanceUDAM3 = 2131099656;
        public static final int AssistanceUDAM4 = 2131099657;
        public static final int BestMonthFlag = 2131099658;
        public static final int CustomScreenTileAltimeter = 2131099659;
        public static final int CustomScreenTileAltimeterAscAndDesc = 2131099660;
        public static final int CustomScreenTileAltimeterSlope = 2131099661;
        public static final int CustomScreenTileAssistanceLevel = 2131099662;
        public static final int CustomScreenTileBattery = 2131099663;
        public static final int CustomScreenTileCadence = 2131099664;
        public static final int CustomScreenTileCadenceAverage = 2131099665;
        public static final int CustomScreenTileCalories = 2131099666;
        public static final int CustomScreenTileClock = 2131099667;
        public static final int CustomScreenTileConsumption = 2131099668;
        public static final int CustomScreenTileConsumptionAverage = 2131099669;
        /**
         * The four dark tints, 80 to 95, are consecutive at 2131099670 to 2131099673. The four
         * light tints follow the same pattern at 2131099679 to 2131099682.
         */
        public static final int CustomScreenTileDarkTint80 = 2131099670;
        public static final int CustomScreenTileDarkTint85 = 2131099671;
        public static final int CustomScreenTileDarkTint90 = 2131099672;
        public static final int CustomScreenTileDarkTint95 = 2131099673;
        public static final int CustomScreenTileDistance = 2131099674;
        public static final int CustomScreenTileEmpty = 2131099675;
        public static final int CustomScreenTileEshift = 2131099676;
        public static final int CustomScreenTileHeartrate = 2131099677;
        public static final int CustomScreenTileHeartrateAverageAndMax = 2131099678;
        public static final int CustomScreenTileLightTint80 = 2131099679;
        public static final int CustomScreenTileLightTint85 = 2131099680;
        public static final int CustomScreenTileLightTint90 = 2131099681;
        public static final int CustomScreenTileLightTint95 = 2131099682;
        public static final int CustomScreenTilePower = 2131099683;
        public static final int CustomScreenTilePowerAverageAndMax = 2131099684;
        public static final int CustomScreenTileRangeDistanceAndBattery = 2131099685;
        public static final int CustomScreenTileRemainingDistanceAndTime = 2131099686;
        public static final int CustomScreenTileSpeed = 2131099687;
        public static final int CustomScreenTileSpeedAverageAndMax = 2131099688;
        public static final int CustomScreenTileStopwatch = 2131099689;
        public static final int CustomScreenTileTorque = 2131099690;
        public static final int CustomScreenTileTorqueAverageAndMax = 2131099691;
        public static final int CustomScreenTileTotalDistance = 2131099692;
        public static final int CustomScreenTileTrainingEffect = 2131099693;
        public static final int CustomScreenTileUserTotalDistance = 2131099694;
        public static final int DarkBackgroundPrimary = 2131099695;
        public static final int DarkBlue = 2131099696;
        public static final int DarkMint = 2131099697;
        public static final int DarkMintSecondary = 2131099698;
        public static final int DarkOrange = 2131099699;
        public static final int DarkOrangeSecondary = 2131099700;
        public static final int DarkTextDisabled = 2131099701;
        public static final int DarkTextPrimary = 2131099702;
        public static final int DarkTextSecondary = 2131099703;
        public static final int DarkYellow = 2131099704;
        public static final int Divider = 2131099705;
        public static final int LastMonthFlag = 2131099706;
        public static final int LightBackgroundPrimary = 2131099707;
        public static final int LightBackgroundSecondary = 2131099708;
        public static final int LightTextPrimary = 2131099709;
        public static final int Negative = 2131099710;
        public static final int Neutral = 2131099711;
        public static final int Positive = 2131099712;
        public static final int Warning = 2131099713;
        public static final int abc_background_cache_hint_selector_material_dark = 2131099714;
        public static final int abc_background_cache_hint_selector_material_light = 2131099715;
        public static final int abc_btn_colored_borderless_text_material = 2131099716;
        public static final int abc_btn_colored_text_material = 2131099717;
        public static final int abc_color_highlight_material = 2131099718;
        public static final int abc_hint_foreground_material_dark = 2131099719;
        public static final int abc_hint_foreground_material_light = 2131099720;
        public static final int abc_input_method_navigation_guard = 2131099721;
        public static final int abc_primary_text_disable_only_material_dark = 2131099722;
        public static final int abc_primary_text_disable_only_material_light = 2131099723;
        public static final int abc_primary_text_material_dark = 2131099724;
        public static final int abc_primary_text_material_light = 2131099725;
        public static final int abc_search_url_text = 2131099726;
        public static final int abc_search_url_text_normal = 2131099727;
        public static final int abc_search_url_text_pressed = 2131099728;
        public static final int abc_search_url_text_selected = 2131099729;
        public static final int abc_secondary_text_material_dark = 2131099730;
        public static final int abc_secondary_text_material_light = 2131099731;
        public static final int abc_tint_btn_checkable = 2131099732;
        public static final int abc_tint_default = 2131099733;
        public static final int abc_tint_edittext = 2131099734;
        public static final int abc_tint_seek_thumb = 2131099735;
        public static final int abc_tint_spinner = 2131099736;
        public static final int abc_tint_switch_track = 2131099737;
        public static final int accent_material_dark = 2131099738;
        public static final int accent_material_light = 2131099739;
        public static final int background_floating_material_dark = 2131099740;
        public static final int background_floating_material_light = 2131099741;
        public static final int background_material_dark = 2131099742;
        public static final int background_material_light = 2131099743;
        public static final int bright_foreground_disabled_material_dark = 2131099744;
        public static final int bright_foreground_disabled_material_light = 2131099745;
        public static final int bright_foreground_inverse_material_dark = 2131099746;
        public static final int bright_foreground_inverse_material_light = 2131099747;
        public static final int bright_foreground_material_dark = 2131099748;
        public static final int bright_foreground_material_light = 2131099749;
        public static final int browser_actions_bg_grey = 2131099750;
        public static final int browser_actions_divider_color = 2131099751;
        public static final int browser_actions_text_color = 2131099752;
        public static final int browser_actions_title_color = 2131099753;
        public static final int button_material_dark = 2131099754;
        public static final int button_material_light = 2131099755;
        public static final int card_button_background = 2131099756;
        public static final int card_button_pressed_background = 2131099757;
        public static final int cardview_dark_background = 2131099758;
        public static final int cardview_light_background = 2131099759;
        public static final int cardview_shadow_end_color = 2131099760;
        public static final int cardview_shadow_start_color = 2131099761;
        /**
         * DrawableResources has common_google_signin_btn_text_dark at 2131230933, while this color
         * holds 2131099762.
         */
        public static final int common_google_signin_btn_text_dark = 2131099762;
        public static final int common_google_signin_btn_text_dark_default = 2131099763;
        public static final int common_google_signin_btn_text_dark_disabled = 2131099764;
        public static final int common_google_signin_btn_text_dark_focused = 2131099765;
        public static final int common_google_signin_btn_text_dark_pressed = 2131099766;
        public static final int common_google_signin_btn_text_light = 2131099767;
        public static final int common_google_signin_btn_text_light_default = 2131099768;
        public static final int common_google_signin_btn_text_light_disabled = 2131099769;
        public static final int common_google_signin_btn_text_light_focused = 2131099770;
        public static final int common_google_signin_btn_text_light_pressed = 2131099771;
        public static final int common_google_signin_btn_tint = 2131099772;
        public static final int dark_color = 2131099773;
        public static final int dashboard_statusbar_background = 2131099774;
        public static final int design_bottom_navigation_shadow_color = 2131099775;
        public static final int design_error = 2131099776;
        public static final int design_fab_shadow_end_color = 2131099777;
        public static final int design_fab_shadow_mid_color = 2131099778;
        public static final int design_fab_shadow_start_color = 2131099779;
        public static final int design_fab_stroke_end_inner_color = 2131099780;
        public static final int design_fab_stroke_end_outer_color = 2131099781;
        public static final int design_fab_stroke_top_inner_color = 2131099782;
        public static final int design_fab_stroke_top_outer_color = 2131099783;
        public static final int design_snackbar_background_color = 2131099784;
        public static final int design_tint_password_toggle = 2131099785;
        public static final int dim_foreground_disabled_material_dark = 2131099786;
        public static final int dim_foreground_disabled_material_light = 2131099787;
        public static final int dim_foreground_material_dark = 2131099788;
        public static final int dim_foreground_material_light = 2131099789;
        public static final int disabled_button_text = 2131099790;
        public static final int disabled_dark_mint = 2131099791;
        public static final int disabled_dark_orange = 2131099792;

        /**
         * Placed after disabled_dark_orange's 2131099792 because lowercase e follows d.
         * eBikePrimaryDark takes the next number, 2131099794.
         */
        public static final int eBikePrimary = 2131099793;

        /**
         * Set to 2131099794 in the static block, between eBikePrimary's 2131099793 and
         * error_color_material's 2131099795. It is the only field in this class that readers
         * obtain at run time rather than as an inlined constant.
         */
        public static final int eBikePrimaryDark;

        public static final int error_color_material = 2131099795;
        public static final int foreground_material_dark = 2131099796;
        public static final int foreground_material_light = 2131099797;
        public static final int graph_background_disable = 2131099798;
        public static final int graph_background_end_altitude = 2131099799;
        public static final int graph_background_end_cadence = 2131099800;
        public static final int graph_background_end_heart_rate = 2131099801;
        public static final int graph_background_end_power = 2131099802;
        public static final int graph_background_end_speed = 2131099803;
        public static final int graph_background_start = 2131099804;
        public static final int highlighted_text_material_dark = 2131099805;
        public static final int highlighted_text_material_light = 2131099806;
        public static final int material_blue_grey_800 = 2131099807;
        public static final int material_blue_grey_900 = 2131099808;
        public static final int material_blue_grey_950 = 2131099809;
        public static final int material_deep_teal_200 = 2131099810;
        public static final int material_deep_teal_500 = 2131099811;
        public static final int material_grey_100 = 2131099812;
        public static final int material_grey_300 = 2131099813;
        public static final int material_grey_50 = 2131099814;
        public static final int material_grey_600 = 2131099815;
        public static final int material_grey_800 = 2131099816;
        public static final int material_grey_850 = 2131099817;
        public static final int material_grey_900 = 2131099818;
        public static final int notification_action_color_filter = 2131099819;
        public static final int notification_icon_bg_color = 2131099820;
        public static final int notification_material_background_media_default_color = 2131099821;
        public static final int place_autocomplete_prediction_primary_text = 2131099822;
        public static final int place_autocomplete_prediction_primary_text_highlight = 2131099823;
        public static final int place_autocomplete_prediction_secondary_text = 2131099824;
        public static final int place_autocomplete_search_hint = 2131099825;
        public static final int place_autocomplete_search_text = 2131099826;
        public static final int place_autocomplete_separator = 2131099827;
        public static final int places_autocomplete_error_button = 2131099828;
        public static final int places_autocomplete_error_message = 2131099829;
        public static final int places_autocomplete_fullscreen_background = 2131099830;
        public static final int places_autocomplete_list_background = 2131099831;
        public static final int places_autocomplete_prediction_primary_text = 2131099832;
        public static final int places_autocomplete_prediction_primary_text_highlight = 2131099833;
        public static final int places_autocomplete_prediction_secondary_text = 2131099834;
        public static final int places_autocomplete_search_hint = 2131099835;
        public static final int places_autocomplete_search_text = 2131099836;
        public static final int places_autocomplete_separator = 2131099837;
        public static final int places_text_black_alpha_26 = 2131099838;
        public static final int places_text_black_alpha_87 = 2131099839;
        public static final int places_text_white_alpha_26 = 2131099840;
        public static final int places_text_white_alpha_87 = 2131099841;
        public static final int places_ui_default_primary = 2131099842;
        public static final int places_ui_default_primary_dark = 2131099843;
        public static final int places_ui_default_text = 2131099844;
        public static final int primary_dark_material_dark = 2131099845;
        public static final int primary_dark_material_light = 2131099846;
        public static final int primary_material_dark = 2131099847;
        public static final int primary_material_light = 2131099848;
        public static final int primary_text_default_material_dark = 2131099849;
        public static final int primary_text_default_material_light = 2131099850;
        public static final int primary_text_disabled_material_dark = 2131099851;
        public static final int primary_text_disabled_material_light = 2131099852;
        /**
         * Shade suffixes sort as text: quantum_amber50, at 2131099857, falls between
         * quantum_amber400 at 2131099856 and quantum_amber500 at 2131099858. Each color then ends
         * with its A100 to A700 variants.
         */
        public static final int quantum_amber100 = 2131099853;
        public static final int quantum_amber200 = 2131099854;
        public static final int quantum_amber300 = 2131099855;
        public static final int quantum_amber400 = 2131099856;
        public static final int quantum_amber50 = 2131099857;
        public static final int quantum_amber500 = 2131099858;
        public static final int quantum_amber600 = 2131099859;
        public static final int quantum_amber700 = 2131099860;
        public static final int quantum_amber800 = 2131099861;
        public static final int quantum_amber900 = 2131099862;
        public static final int quantum_amberA100 = 2131099863;
        public static final int quantum_amberA200 = 2131099864;
        public static final int quantum_amberA400 = 2131099865;
        public static final int quantum_amberA700 = 2131099866;
        public static final int quantum_black_100 = 2131099867;
        public static final int quantum_black_divider = 2131099868;
        public static final int quantum_black_hint_text = 2131099869;
        public static final int quantum_black_secondary_text = 2131099870;
        public static final int quantum_black_text = 2131099871;
        public static final int quantum_bluegrey100 = 2131099872;
        public static final int quantum_bluegrey200 = 2131099873;
        public static final int quantum_bluegrey300 = 2131099874;
        public static final int quantum_bluegrey400 = 2131099875;
        public static final int quantum_bluegrey50 = 2131099876;
        public static final int quantum_bluegrey500 = 2131099877;
        public static final int quantum_bluegrey600 = 2131099878;
        public static final int quantum_bluegrey700 = 2131099879;
        public static final int quantum_bluegrey800 = 2131099880;
        public static final int quantum_bluegrey900 = 2131099881;
        public static final int quantum_bluegrey950 = 2131099882;
        public static final int quantum_brown = 2131099883;
        public static final int quantum_brown100 = 2131099884;
        public static final int quantum_brown200 = 2131099885;
        public static final int quantum_brown300 = 2131099886;
        public static final int quantum_brown400 = 2131099887;
        public static final int quantum_brown50 = 2131099888;
        public static final int quantum_brown500 = 2131099889;
        public static final int quantum_brown600 = 2131099890;
        public static final int quantum_brown700 = 2131099891;
        public static final int quantum_brown800 = 2131099892;
        public static final int quantum_brown900 = 2131099893;
        public static final int quantum_cyan = 2131099894;
        public static final int quantum_cyan100 = 2131099895;
        public static final int quantum_cyan200 = 2131099896;
        public static final int quantum_cyan300 = 2131099897;
        public static final int quantum_cyan400 = 2131099898;
        public static final int quantum_cyan50 = 2131099899;
        public static final int quantum_cyan500 = 2131099900;
        public static final int quantum_cyan600 = 2131099901;
        public static final int quantum_cyan700 = 2131099902;
        public static final int quantum_cyan800 = 2131099903;
        public static final int quantum_cyan900 = 2131099904;
        public static final int quantum_cyanA100 = 2131099905;
        public static final int quantum_cyanA200 = 2131099906;
        public static final int quantum_cyanA400 = 2131099907;
        public static final int quantum_cyanA700 = 2131099908;
        public static final int quantum_deeporange = 2131099909;
        public static final int quantum_deeporange100 = 2131099910;
        public static final int quantum_deeporange200 = 2131099911;
        public static final int quantum_deeporange300 = 2131099912;
        public static final int quantum_deeporange400 = 2131099913;
        public static final int quantum_deeporange50 = 2131099914;
        public static final int quantum_deeporange500 = 2131099915;
        public static final int quantum_deeporange600 = 2131099916;
        public static final int quantum_deeporange700 = 2131099917;
        public static final int quantum_deeporange800 = 2131099918;
        public static final int quantum_deeporange900 = 2131099919;
        public static final int quantum_deeporangeA100 = 2131099920;
        public static final int quantum_deeporangeA200 = 2131099921;
        public static final int quantum_deeporangeA400 = 2131099922;
        public static final int quantum_deeporangeA700 = 2131099923;
        public static final int quantum_deeppurple = 2131099924;
        public static final int quantum_deeppurple100 = 2131099925;
        public static final int quantum_deeppurple200 = 2131099926;
        public static final int quantum_deeppurple300 = 2131099927;
        public static final int quantum_deeppurple400 = 2131099928;
        public static final int quantum_deeppurple50 = 2131099929;
        public static final int quantum_deeppurple500 = 2131099930;
        public static final int quantum_deeppurple600 = 2131099931;
        public static final int quantum_deeppurple700 = 2131099932;
        public static final int quantum_deeppurple800 = 2131099933;
        public static final int quantum_deeppurple900 = 2131099934;
        public static final int quantum_deeppurpleA100 = 2131099935;
        public static final int quantum_deeppurpleA200 = 2131099936;
        public static final int quantum_deeppurpleA400 = 2131099937;
        public static final int quantum_deeppurpleA700 = 2131099938;
        public static final int quantum_error_dark = 2131099939;
        public static final int quantum_error_light = 2131099940;
        public static final int quantum_googblue = 2131099941;
        public static final int quantum_googblue100 = 2131099942;
        public static final int quantum_googblue200 = 2131099943;
        public static final int quantum_googblue300 = 2131099944;
        public static final int quantum_googblue400 = 2131099945;
        public static final int quantum_googblue50 = 2131099946;
        public static final int quantum_googblue500 = 2131099947;
        public static final int quantum_googblue600 = 2131099948;
        public static final int quantum_googblue700 = 2131099949;
        public static final int quantum_googblue800 = 2131099950;
        public static final int quantum_googblue900 = 2131099951;
        public static final int quantum_googblueA100 = 2131099952;
        public static final int quantum_googblueA200 = 2131099953;
        public static final int quantum_googblueA400 = 2131099954;
        public static final int quantum_googblueA700 = 2131099955;
        public static final int quantum_googgreen = 2131099956;
        public static final int quantum_googgreen100 = 2131099957;
        public static final int quantum_googgreen200 = 2131099958;
        public static final int quantum_googgreen300 = 2131099959;
        public static final int quantum_googgreen400 = 2131099960;
        public static final int quantum_googgreen50 = 2131099961;
        public static final int quantum_googgreen500 = 2131099962;
        public static final int quantum_googgreen600 = 2131099963;
        public static final int quantum_googgreen700 = 2131099964;
        public static final int quantum_googgreen800 = 2131099965;
        public static final int quantum_googgreen900 = 2131099966;
        public static final int quantum_googgreenA100 = 2131099967;
        public static final int quantum_googgreenA200 = 2131099968;
        public static final int quantum_googgreenA400 = 2131099969;
        public static final int quantum_googgreenA700 = 2131099970;
        public static final int quantum_googred = 2131099971;
        public static final int quantum_googred100 = 2131099972;
        public static final int quantum_googred200 = 2131099973;
        public static final int quantum_googred300 = 2131099974;
        public static final int quantum_googred400 = 2131099975;
        public static final int quantum_googred50 = 2131099976;
        public static final int quantum_googred500 = 2131099977;
        public static final int quantum_googred600 = 2131099978;
        public static final int quantum_googred700 = 2131099979;
        public static final int quantum_googred800 = 2131099980;
        public static final int quantum_googred900 = 2131099981;
        public static final int quantum_googredA100 = 2131099982;
        public static final int quantum_googredA200 = 2131099983;
        public static final int quantum_googredA400 = 2131099984;
        public static final int quantum_googredA700 = 2131099985;
        public static final int quantum_googyellow = 2131099986;
        public static final int quantum_googyellow100 = 2131099987;
        public static final int quantum_googyellow200 = 2131099988;
        public static final int quantum_googyellow300 = 2131099989;
        public static final int quantum_googyellow400 = 2131099990;
        public static final int quantum_googyellow50 = 2131099991;
        public static final int quantum_googyellow500 = 2131099992;
        public static final int quantum_googyellow600 = 2131099993;
        public static final int quantum_googyellow700 = 2131099994;
        public static final int quantum_googyellow800 = 2131099995;
        public static final int quantum_googyellow900 = 2131099996;
        public static final int quantum_googyellowA100 = 2131099997;
        public static final int quantum_googyellowA200 = 2131099998;
        public static final int quantum_googyellowA400 = 2131099999;
        public static final int quantum_googyellowA700 = 2131100000;
        public static final int quantum_grey = 2131100001;
        public static final int quantum_grey100 = 2131100002;
        public static final int quantum_grey200 = 2131100003;
        public static final int quantum_grey300 = 2131100004;
        public static final int quantum_grey400 = 2131100005;
        public static final int quantum_grey50 = 2131100006;
        public static final int quantum_grey500 = 2131100007;
        public static final int quantum_grey600 = 2131100008;
        public static final int quantum_grey700 = 2131100009;
        public static final int quantum_grey800 = 2131100010;
        public static final int quantum_grey900 = 2131100011;
        public static final int quantum_greyblack1000 = 2131100012;
        public static final int quantum_greywhite1000 = 2131100013;
        public static final int quantum_indigo = 2131100014;
        public static final int quantum_indigo100 = 2131100015;
        public static final int quantum_indigo200 = 2131100016;
        public static final int quantum_indigo300 = 2131100017;
        public static final int quantum_indigo400 = 2131100018;
        public static final int quantum_indigo50 = 2131100019;
        public static final int quantum_indigo500 = 2131100020;
        public static final int quantum_indigo600 = 2131100021;
        public static final int quantum_indigo700 = 2131100022;
        public static final int quantum_indigo800 = 2131100023;
        public static final int quantum_indigo900 = 2131100024;
        public static final int quantum_indigoA100 = 2131100025;
        public static final int quantum_indigoA200 = 2131100026;
        public static final int quantum_indigoA400 = 2131100027;
        public static final int quantum_indigoA700 = 2131100028;
        public static final int quantum_lightblue = 2131100029;
        public static final int quantum_lightblue100 = 2131100030;
        public static final int quantum_lightblue200 = 2131100031;
        public static final int quantum_lightblue300 = 2131100032;
        public static final int quantum_lightblue400 = 2131100033;
        public static final int quantum_lightblue50 = 2131100034;
        public static final int quantum_lightblue500 = 2131100035;
        public static final int quantum_lightblue600 = 2131100036;
        public static final int quantum_lightblue700 = 2131100037;
        public static final int quantum_lightblue800 = 2131100038;
        public static final int quantum_lightblue900 = 2131100039;
        public static final int quantum_lightblueA100 = 2131100040;
        public static final int quantum_lightblueA200 = 2131100041;
        public static final int quantum_lightblueA400 = 2131100042;
        public static final int quantum_lightblueA700 = 2131100043;
        public static final int quantum_lightgreen = 2131100044;
        public static final int quantum_lightgreen100 = 2131100045;
        public static final int quantum_lightgreen200 = 2131100046;
        public static final int quantum_lightgreen300 = 2131100047;
        public static final int quantum_lightgreen400 = 2131100048;
        public static final int quantum_lightgreen50 = 2131100049;
        public static final int quantum_lightgreen500 = 2131100050;
        public static final int quantum_lightgreen600 = 2131100051;
        public static final int quantum_lightgreen700 = 2131100052;
        public static final int quantum_lightgreen800 = 2131100053;
        public static final int quantum_lightgreen900 = 2131100054;
        public static final int quantum_lightgreenA100 = 2131100055;
        public static final int quantum_lightgreenA200 = 2131100056;
        public static final int quantum_lightgreenA400 = 2131100057;
        public static final int quantum_lightgreenA700 = 2131100058;
        public static final int quantum_lime = 2131100059;
        public static final int quantum_lime100 = 2131100060;
        public static final int quantum_lime200 = 2131100061;
        public static final int quantum_lime300 = 2131100062;
        public static final int quantum_lime400 = 2131100063;
        public static final int quantum_lime50 = 2131100064;
        public static final int quantum_lime500 = 2131100065;
        public static final int quantum_lime600 = 2131100066;
        public static final int quantum_lime700 = 2131100067;
        public static final int quantum_lime800 = 2131100068;
        public static final int quantum_lime900 = 2131100069;
        public static final int quantum_limeA100 = 2131100070;
        public static final int quantum_limeA200 = 2131100071;
        public static final int quantum_limeA400 = 2131100072;
        public static final int quantum_limeA700 = 2131100073;
        public static final int quantum_orange = 2131100074;
        public static final int quantum_orange100 = 2131100075;
        public static final int quantum_orange200 = 2131100076;
        public static final int quantum_orange300 = 2131100077;
        public static final int quantum_orange400 = 2131100078;
        public static final int quantum_orange50 = 2131100079;
        public static final int quantum_orange500 = 2131100080;
        public static final int quantum_orange600 = 2131100081;
        public static final int quantum_orange700 = 2131100082;
        public static final int quantum_orange800 = 2131100083;
        public static final int quantum_orange900 = 2131100084;
        public static final int quantum_orangeA100 = 2131100085;
        public static final int quantum_orangeA200 = 2131100086;
        public static final int quantum_orangeA400 = 2131100087;
        public static final int quantum_orangeA700 = 2131100088;
        public static final int quantum_pink = 2131100089;
        public static final int quantum_pink100 = 2131100090;
        public static final int quantum_pink200 = 2131100091;
        public static final int quantum_pink300 = 2131100092;
        public static final int quantum_pink400 = 2131100093;
        public static final int quantum_pink50 = 2131100094;
        public static final int quantum_pink500 = 2131100095;
        public static final int quantum_pink600 = 2131100096;
        public static final int quantum_pink700 = 2131100097;
        public static final int quantum_pink800 = 2131100098;
        public static final int quantum_pink900 = 2131100099;
        public static final int quantum_pinkA100 = 2131100100;
        public static final int quantum_pinkA200 = 2131100101;
        public static final int quantum_pinkA400 = 2131100102;
        public static final int quantum_pinkA700 = 2131100103;
        public static final int quantum_purple = 2131100104;
        public static final int quantum_purple100 = 2131100105;
        public static final int quantum_purple200 = 2131100106;
        public static final int quantum_purple300 = 2131100107;
        public static final int quantum_purple400 = 2131100108;
        public static final int quantum_purple50 = 2131100109;
        public static final int quantum_purple500 = 2131100110;
        public static final int quantum_purple600 = 2131100111;
        public static final int quantum_purple700 = 2131100112;
        public static final int quantum_purple800 = 2131100113;
        public static final int quantum_purple900 = 2131100114;
        public static final int quantum_purpleA100 = 2131100115;
        public static final int quantum_purpleA200 = 2131100116;
        public static final int quantum_purpleA400 = 2131100117;
        public static final int quantum_purpleA700 = 2131100118;
        public static final int quantum_teal = 2131100119;
        public static final int quantum_teal100 = 2131100120;
        public static final int quantum_teal200 = 2131100121;
        public static final int quantum_teal300 = 2131100122;
        public static final int quantum_teal400 = 2131100123;
        public static final int quantum_teal50 = 2131100124;
        public static final int quantum_teal500 = 2131100125;
        public static final int quantum_teal600 = 2131100126;
        public static final int quantum_teal700 = 2131100127;
        public static final int quantum_teal800 = 2131100128;
        public static final int quantum_teal900 = 2131100129;
        public static final int quantum_tealA100 = 2131100130;
        public static final int quantum_tealA200 = 2131100131;
        public static final int quantum_tealA400 = 2131100132;
        public static final int quantum_tealA700 = 2131100133;
        public static final int quantum_vanillablue100 = 2131100134;
        public static final int quantum_vanillablue200 = 2131100135;
        public static final int quantum_vanillablue300 = 2131100136;
        public static final int quantum_vanillablue400 = 2131100137;
        public static final int quantum_vanillablue50 = 2131100138;
        public static final int quantum_vanillablue500 = 2131100139;
        public static final int quantum_vanillablue600 = 2131100140;
        public static final int quantum_vanillablue700 = 2131100141;
        public static final int quantum_vanillablue800 = 2131100142;
        public static final int quantum_vanillablue900 = 2131100143;
        public static final int quantum_vanillablueA100 = 2131100144;
        public static final int quantum_vanillablueA200 = 2131100145;
        public static final int quantum_vanillablueA400 = 2131100146;
        public static final int quantum_vanillablueA700 = 2131100147;
        public static final int quantum_vanillagreen100 = 2131100148;
        public static final int quantum_vanillagreen200 = 2131100149;
        public static final int quantum_vanillagreen300 = 2131100150;
        public static final int quantum_vanillagreen400 = 2131100151;
        public static final int quantum_vanillagreen50 = 2131100152;
        public static final int quantum_vanillagreen500 = 2131100153;
        public static final int quantum_vanillagreen600 = 2131100154;
        public static final int quantum_vanillagreen700 = 2131100155;
        public static final int quantum_vanillagreen800 = 2131100156;
        public static final int quantum_vanillagreen900 = 2131100157;
        public static final int quantum_vanillagreenA100 = 2131100158;
        public static final int quantum_vanillagreenA200 = 2131100159;
        public static final int quantum_vanillagreenA400 = 2131100160;
        public static final int quantum_vanillagreenA700 = 2131100161;
        public static final int quantum_vanillared100 = 2131100162;
        public static final int quantum_vanillared200 = 2131100163;
        public static final int quantum_vanillared300 = 2131100164;
        public static final int quantum_vanillared400 = 2131100165;
        public static final int quantum_vanillared50 = 2131100166;
        public static final int quantum_vanillared500 = 2131100167;
        public static final int quantum_vanillared600 = 2131100168;
        public static final int quantum_vanillared700 = 2131100169;
        public static final int quantum_vanillared800 = 2131100170;
        public static final int quantum_vanillared900 = 2131100171;
        public static final int quantum_vanillaredA100 = 2131100172;
        public static final int quantum_vanillaredA200 = 2131100173;
        public static final int quantum_vanillaredA400 = 2131100174;
        public static final int quantum_vanillaredA700 = 2131100175;
        public static final int quantum_white_100 = 2131100176;
        public static final int quantum_white_divider = 2131100177;
        public static final int quantum_white_hint_text = 2131100178;
        public static final int quantum_white_secondary_text = 2131100179;
        public static final int quantum_white_text = 2131100180;
        public static final int quantum_yellow = 2131100181;
        public static final int quantum_yellow100 = 2131100182;
        public static final int quantum_yellow200 = 2131100183;
        public static final int quantum_yellow300 = 2131100184;
        public static final int quantum_yellow400 = 2131100185;
        public static final int quantum_yellow50 = 2131100186;
        public static final int quantum_yellow500 = 2131100187;
        public static final int quantum_yellow600 = 2131100188;
        public static final int quantum_yellow700 = 2131100189;
        public static final int quantum_yellow800 = 2131100190;
        public static final int quantum_yellow900 = 2131100191;
        public static final int quantum_yellowA100 = 2131100192;
        public static final int quantum_yellowA200 = 2131100193;
        public static final int quantum_yellowA400 = 2131100194;
        public static final int quantum_yellowA700 = 2131100195;
        public static final int radio_button_text_color = 2131100196;
        public static final int ripple_material_dark = 2131100197;
        public static final int ripple_material_light = 2131100198;
        public static final int secondary_text_default_material_dark = 2131100199;
        public static final int secondary_text_default_material_light = 2131100200;
        public static final int secondary_text_disabled_material_dark = 2131100201;
        public static final int secondary_text_disabled_material_light = 2131100202;
        public static final int switch_thumb_disabled_material_dark = 2131100203;
        public static final int switch_thumb_disabled_material_light = 2131100204;
        public static final int switch_thumb_material_dark = 2131100205;
        public static final int switch_thumb_material_light = 2131100206;
        public static final int switch_thumb_normal_material_dark = 2131100207;
        public static final int switch_thumb_normal_material_light = 2131100208;
        public static final int text_button_color = 2131100209;
        public static final int text_button_light = 2131100210;
        public static final int tooltip_background_dark = 2131100211;
        public static final int tooltip_background_light = 2131100212;
        public static final int transparent = 2131100213;
        public static final int transparent_background = 2131100214;
        public static final int wide_button_light_background = 2131100215;
        public static final int wide_button_light_pressed_background = 2131100216;
        /**
         * Highest value in this class, 2131100217, well below DrawableResources' lowest,
         * 2131230726.
         */
        public static final int wide_button_primary_disabled = 2131100217;

        static {
            // The only assignment this class needs. It runs the first time eBikePrimaryDark is
            // read, and reading any other color field never triggers it.
            eBikePrimaryDark = 2131099794;
        }
    }
}
