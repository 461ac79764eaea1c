package fr.dorberia.android;

public final class R {
    private R() {}

    public static final class array {

        public static int avatar_names = 0x7f030000;

        private array() {}
    }

    public static final class drawable {

        public static int avatar01 = 0x7f070000;

        public static int avatar02 = 0x7f070001;

        public static int avatar03 = 0x7f070002;

        public static int avatar04 = 0x7f070003;

        public static int avatar05 = 0x7f070004;

        public static int avatar06 = 0x7f070005;

        public static int avatar07 = 0x7f070006;

        public static int avatar08 = 0x7f070007;

        public static int avatar09 = 0x7f070008;

        public static int avatar10 = 0x7f070009;

        public static int avatar11 = 0x7f07000a;

        public static int avatar12 = 0x7f07000b;

        public static int avatar13 = 0x7f07000c;

        public static int avatar14 = 0x7f07000d;

        public static int avatar15 = 0x7f07000e;

        public static int avatar16 = 0x7f07000f;

        public static int avatar17 = 0x7f070010;

        public static int avatar18 = 0x7f070011;

        public static int avatar19 = 0x7f070012;

        public static int avatar20 = 0x7f070013;

        public static int avatar21 = 0x7f070014;

        public static int avatar22 = 0x7f070015;

        public static int avatar23 = 0x7f070016;

        public static int avatar24 = 0x7f070017;

        public static int avatar25 = 0x7f070018;

        public static int avatar26 = 0x7f070019;

        public static int avatar27 = 0x7f07001a;

        public static int avatar28 = 0x7f07001b;

        public static int avatar29 = 0x7f07001c;

        public static int avatar30 = 0x7f07001d;

        public static int avatar31 = 0x7f07001e;

        public static int avatar32 = 0x7f07001f;

        public static int dorberia_launcher_foreground = 0x7f070020;

        public static int cast = 0x7f070021;

        public static int ic_microphone = 0x7f07003d;

        public static int ic_notification = 0x7f07003e;

        public static int ic_phone = 0x7f07003f;

        public static int ic_video = 0x7f070040;

        public static int ink_envelope = 0x7f070041;

        public static int sticker_courier = 0x7f07004f;

        public static int sticker_illusionist = 0x7f070050;

        public static int sticker_inspector = 0x7f070051;

        public static int sticker_weasel = 0x7f070052;

        public static int sticker_wolf = 0x7f070053;

        private drawable() {}
    }

    public static final class mipmap {

        public static int dorberia_launcher_art = 0x7f0b0000;

        public static int ic_launcher = 0x7f0b0001;

        private mipmap() {}
    }

    public static final class plurals {

        public static int unread_count = 0x7f0c0000;

        private plurals() {}
    }

    public static final class string {

        public static int accept = 0x7f0e0000;

        public static int add_contact = 0x7f0e0001;

        public static int alert_calls = 0x7f0e0002;

        public static int alert_messages = 0x7f0e0003;

        public static int alert_open_call = 0x7f0e0004;

        public static int alert_open_message = 0x7f0e0005;

        public static int alerts_contact_limit = 0x7f0e0006;

        public static int alerts_details = 0x7f0e0007;

        public static int alerts_pending = 0x7f0e0008;

        public static int alerts_permission = 0x7f0e0009;

        public static int alerts_setting = 0x7f0e000a;

        public static int alerts_unavailable = 0x7f0e000b;

        public static int animations = 0x7f0e000f;

        public static int another_link = 0x7f0e0010;

        public static int answer_call = 0x7f0e0011;

        public static int answer_video_call = 0x7f0e0012;

        public static int appearance = 0x7f0e0014;

        public static int archive = 0x7f0e0015;

        public static int archive_empty = 0x7f0e0016;

        public static int archive_folder = 0x7f0e0017;

        public static int archived_chats = 0x7f0e0018;

        public static int attach_file = 0x7f0e0019;

        public static int attachment_dorberia_stickers = 0x7f0e001a;

        public static int attachment_document = 0x7f0e001b;

        public static int attachment_gallery = 0x7f0e001c;

        public static int attachment_gif = 0x7f0e001d;

        public static int attachment_menu_collapsed = 0x7f0e001e;

        public static int attachment_menu_expanded = 0x7f0e001f;

        public static int attachments = 0x7f0e0020;

        public static int audio_call_active = 0x7f0e0021;

        public static int back = 0x7f0e0022;

        public static int background_delivery = 0x7f0e0023;

        public static int background_delivery_description = 0x7f0e0024;

        public static int background_delivery_details = 0x7f0e0025;

        public static int background_delivery_failure = 0x7f0e0026;

        public static int background_delivery_stop = 0x7f0e0027;

        public static int background_delivery_title = 0x7f0e0028;

        public static int battery_settings = 0x7f0e0029;

        public static int block = 0x7f0e002a;

        public static int block_desc = 0x7f0e002b;

        public static int block_title = 0x7f0e002c;

        public static int blocked_contact = 0x7f0e002d;

        public static int call_camera = 0x7f0e002e;

        public static int call_mute = 0x7f0e002f;

        public static int call_speaker = 0x7f0e0037;

        public static int camera_required = 0x7f0e0038;

        public static int cancel = 0x7f0e0039;

        public static int cancel_edit = 0x7f0e003a;

        public static int cancel_reply = 0x7f0e003b;

        public static int choose_avatar = 0x7f0e003c;

        public static int choose_group_members = 0x7f0e003d;

        public static int close = 0x7f0e003e;

        public static int compose = 0x7f0e0053;

        public static int connecting_call = 0x7f0e0054;

        public static int contact_is_typing = 0x7f0e0055;

        public static int continue_setup = 0x7f0e0056;

        public static int conversation_privacy = 0x7f0e0057;

        public static int copied = 0x7f0e0058;

        public static int copy_link = 0x7f0e0059;

        public static int copy_text = 0x7f0e005a;

        public static int create_group = 0x7f0e005b;

        public static int decline_call = 0x7f0e005c;

        public static int delete = 0x7f0e0060;

        public static int delete_desc = 0x7f0e0061;

        public static int delete_title = 0x7f0e0062;

        public static int delivered = 0x7f0e0063;

        public static int device_add_help = 0x7f0e0064;

        public static int device_cancel = 0x7f0e0065;

        public static int device_compare = 0x7f0e0066;

        public static int device_confirm = 0x7f0e0067;

        public static int device_connecting = 0x7f0e0068;

        public static int device_contacts_on_primary = 0x7f0e0069;

        public static int device_create = 0x7f0e006a;

        public static int device_error = 0x7f0e006b;

        public static int device_linked_name = 0x7f0e006c;

        public static int device_onboarding = 0x7f0e006d;

        public static int device_qr_description = 0x7f0e006e;

        public static int device_qr_help = 0x7f0e006f;

        public static int device_remove = 0x7f0e0070;

        public static int device_remove_info = 0x7f0e0071;

        public static int device_removed = 0x7f0e0072;

        public static int device_removed_info = 0x7f0e0073;

        public static int device_scan = 0x7f0e0074;

        public static int device_scan_help = 0x7f0e0075;

        public static int device_sync = 0x7f0e0076;

        public static int device_title = 0x7f0e0077;

        public static int device_wait_confirmation = 0x7f0e0078;

        public static int device_waiting_name = 0x7f0e0079;

        public static int disable_contact_receipts = 0x7f0e007a;

        public static int drive_backup_account = 0x7f0e007b;

        public static int drive_backup_auth = 0x7f0e007c;

        public static int drive_backup_code = 0x7f0e007d;

        public static int drive_backup_code_details = 0x7f0e007e;

        public static int drive_backup_code_done = 0x7f0e007f;

        public static int drive_backup_completed = 0x7f0e0080;

        public static int drive_backup_daily = 0x7f0e0081;

        public static int drive_backup_details = 0x7f0e0082;

        public static int drive_backup_empty = 0x7f0e0083;

        public static int drive_backup_invalid_archive = 0x7f0e0084;

        public static int drive_backup_invalid_code = 0x7f0e0085;

        public static int drive_backup_last = 0x7f0e0086;

        public static int drive_backup_missing = 0x7f0e0087;

        public static int drive_backup_now = 0x7f0e0088;

        public static int drive_backup_onboarding = 0x7f0e0089;

        public static int drive_backup_open = 0x7f0e008a;

        public static int drive_backup_provider = 0x7f0e008b;

        public static int drive_backup_restore = 0x7f0e008c;

        public static int drive_backup_restore_details = 0x7f0e008d;

        public static int drive_backup_restored = 0x7f0e008e;

        public static int drive_backup_show_code = 0x7f0e008f;

        public static int drive_backup_size = 0x7f0e0090;

        public static int drive_backup_title = 0x7f0e0091;

        public static int drive_backup_unavailable = 0x7f0e0092;

        public static int drive_backup_working = 0x7f0e0093;

        public static int edit = 0x7f0e0095;

        public static int edited = 0x7f0e0096;

        public static int empty_thread = 0x7f0e0097;

        public static int enable_contact_receipts = 0x7f0e0098;

        public static int file_error = 0x7f0e009a;

        public static int file_ready = 0x7f0e009b;

        public static int file_saved = 0x7f0e009c;

        public static int group_member = 0x7f0e009d;

        public static int group_name = 0x7f0e009e;

        public static int hang_up = 0x7f0e009f;

        public static int haptics = 0x7f0e00a0;

        public static int image_view_error = 0x7f0e00a1;

        public static int inbox = 0x7f0e00a3;

        public static int inbox_empty = 0x7f0e00a4;

        public static int incoming_audio_call = 0x7f0e00a5;

        public static int incoming_video_call = 0x7f0e00a6;

        public static int information = 0x7f0e00a8;

        public static int interactions = 0x7f0e00a9;

        public static int invitation_dorberia = 0x7f0e00aa;

        public static int invitation_cancel = 0x7f0e00ab;

        public static int invitation_create = 0x7f0e00ac;

        public static int invitation_create_error = 0x7f0e00ad;

        public static int invitation_generating = 0x7f0e00ae;

        public static int invitation_guide = 0x7f0e00af;

        public static int invitation_import = 0x7f0e00b0;

        public static int invitation_keep_open = 0x7f0e00b1;

        public static int invitation_mine = 0x7f0e00b2;

        public static int invitation_private = 0x7f0e00b3;

        public static int invitation_qr = 0x7f0e00b4;

        public static int invitation_wait = 0x7f0e00b5;

        public static int invite_accept_failure = 0x7f0e00b6;

        public static int invite_field = 0x7f0e00b7;

        public static int invite_invalid = 0x7f0e00b8;

        public static int invited_profile = 0x7f0e00b9;

        public static int keep_recording = 0x7f0e00ba;

        public static int local_stamps = 0x7f0e00c4;

        public static int mark_read = 0x7f0e0107;

        public static int mark_unread = 0x7f0e0108;

        public static int message = 0x7f0e0109;

        public static int microphone_required = 0x7f0e010a;

        public static int more = 0x7f0e010b;

        public static int need_group_contacts = 0x7f0e010d;

        public static int new_group = 0x7f0e010e;

        public static int new_message = 0x7f0e010f;

        public static int nickname = 0x7f0e0110;

        public static int nickname_limit = 0x7f0e0111;

        public static int notes_to_self = 0x7f0e0113;

        public static int open_app = 0x7f0e0114;

        public static int open_inbox = 0x7f0e0115;

        public static int pause_media = 0x7f0e0116;

        public static int pick_contact = 0x7f0e0117;

        public static int pin = 0x7f0e0118;

        public static int play_media = 0x7f0e0119;

        public static int playback_error = 0x7f0e011a;

        public static int previews = 0x7f0e011b;

        public static int privacy_policy = 0x7f0e011c;

        public static int profile = 0x7f0e011d;

        public static int profile_intro = 0x7f0e011e;

        public static int reaction = 0x7f0e0121;

        public static int read_by_peer = 0x7f0e0122;

        public static int read_only_archive = 0x7f0e0123;

        public static int remote_camera_off = 0x7f0e0124;

        public static int remove_attachment = 0x7f0e0125;

        public static int remove_reaction = 0x7f0e0126;

        public static int reply = 0x7f0e0127;

        public static int report_abuse = 0x7f0e0128;

        public static int report_description = 0x7f0e0129;

        public static int report_missing_email = 0x7f0e012a;

        public static int report_open_email = 0x7f0e012b;

        public static int request_explanation = 0x7f0e012c;

        public static int request_pending = 0x7f0e012d;

        public static int resume_voice = 0x7f0e012e;

        public static int ringing = 0x7f0e012f;

        public static int save = 0x7f0e0130;

        public static int save_file = 0x7f0e0131;

        public static int save_nickname = 0x7f0e0132;

        public static int scan_qr = 0x7f0e0133;

        public static int search = 0x7f0e0134;

        public static int search_empty = 0x7f0e0135;

        public static int security_description = 0x7f0e0136;

        public static int security_title = 0x7f0e0137;

        public static int send = 0x7f0e0139;

        public static int settings = 0x7f0e013a;

        public static int share_error = 0x7f0e013b;

        public static int share_link = 0x7f0e013c;

        public static int share_qr = 0x7f0e013d;

        public static int share_read_receipts = 0x7f0e013e;

        public static int share_typing = 0x7f0e013f;

        public static int shortcut_for_thread = 0x7f0e0140;

        public static int shortcut_locked = 0x7f0e0141;

        public static int shortcut_remove = 0x7f0e0142;

        public static int shortcut_unlocked = 0x7f0e0143;

        public static int something_wrong = 0x7f0e0145;

        public static int stamps = 0x7f0e0146;

        public static int start_audio_call = 0x7f0e0147;

        public static int start_video_call = 0x7f0e0148;

        public static int start_voice = 0x7f0e0149;

        public static int sticker_courier = 0x7f0e014e;

        public static int sticker_envelope = 0x7f0e014f;

        public static int sticker_illusionist = 0x7f0e0150;

        public static int sticker_inspector = 0x7f0e0151;

        public static int sticker_weasel = 0x7f0e0152;

        public static int sticker_wolf = 0x7f0e0153;

        public static int stickers = 0x7f0e0154;

        public static int terms = 0x7f0e0158;

        public static int terms_accept = 0x7f0e0159;

        public static int terms_gate_body = 0x7f0e015a;

        public static int terms_read = 0x7f0e015b;

        public static int too_long = 0x7f0e015c;

        public static int tor_paused = 0x7f0e015f;

        public static int tor_ready = 0x7f0e0160;

        public static int tor_retrying = 0x7f0e0161;

        public static int tor_starting = 0x7f0e0162;

        public static int unarchive = 0x7f0e0163;

        public static int unblock = 0x7f0e0164;

        public static int unpin = 0x7f0e0165;

        public static int verify_link = 0x7f0e0166;

        public static int video_call_active = 0x7f0e0167;

        public static int view_image = 0x7f0e0168;

        public static int view_original_file = 0x7f0e0169;

        public static int voice_already_pending = 0x7f0e016a;

        public static int voice_discard_message = 0x7f0e016b;

        public static int voice_discard_title = 0x7f0e016c;

        public static int voice_interrupted = 0x7f0e016d;

        public static int voice_message = 0x7f0e016e;

        public static int voice_paused = 0x7f0e016f;

        public static int voice_recording = 0x7f0e0170;

        public static int voice_recording_failed = 0x7f0e0171;

        public static int voice_send_failed = 0x7f0e0172;

        public static int waiting_delivery = 0x7f0e0173;

        public static int your_nickname = 0x7f0e0174;

        public static int transfer_account = 0x7f0e017a;

        private string() {}
    }

    public static final class style {

        public static int Theme_Dorberia = 0x7f0f0009;

        private style() {}
    }

    public static final class xml {

        public static int data_extraction_rules = 0x7f110000;

        public static int share_paths = 0x7f110001;

        private xml() {}
    }
}
