/*
 * Gathers the package's shared values in one place: feature switches, count limits, preference
 * keys, intent extra names, charset names with their display labels, message ids and the
 * application folder paths. Every field is static final, so nothing here changes after class
 * initialisation and no call order is needed. Most values are compile-time constants that javac
 * copies into each class that reads them, so changing one means recompiling those readers too. The
 * two folder paths are the exception because they depend on a runtime call. Fields without public
 * are visible only inside com.fendelix.free.
 */
package com.fendelix.free;

import android.os.Environment;

/**
 * Declares no constructor, so the compiler supplies a public no-argument one. Every member is
 * static, so an instance would carry no state.
 */
public class Constants {
	
	//Application attributes:
	static final String PACKAGE_NAME_FULL = "com.fendelix.app";
	static final String PACKAGE_NAME_FREE = "com.fendelix.free";
	
	/**
	 * These switches are constant boolean expressions, so reader code guarded by if on one of them
	 * is compiled with the value already fixed. Flipping a switch takes effect only after those
	 * readers are rebuilt. As shown, only the undo/redo switch is true and the other five are
	 * false.
	 */
	static final boolean ATTRIBUTE_ENABLE_QRCODE = false;
	
	static final boolean ATTRIBUTE_ENABLE_HISTORY_UNDO_REDO = true;
	
	static final boolean ATTRIBUTE_ENABLE_SHARE = false;
	static final boolean ATTRIBUTE_ENABLE_SYNC = false;
	static final boolean ATTRIBUTE_ENABLE_BLUETOOTH = false;
	
	static final boolean ATTRIBUTE_ENABLE_MERGE = false;
	
	static final int ATTRIBUTE_EXPORT_LARGE_MAX = 3;	
	
	static final int ATTRIBUTE_MEMBER_PHOTOS_MAX = 2; //Max amount of photos per member
	static final String ATTRIBUTE_MEMBER_ID_PREFIX = "GTGIID_";
	static final String ATTRIBUTE_OBJECT_ID_PREFIX = "GTGOID_";
	
	/**
	 * These caps are plain numbers; nothing in this class counts or enforces them.
	 */
	static final int ATTRIBUTE_GRAPH_VIEWS_FREE_MAX = 300;
	static final int ATTRIBUTE_BOOKMARKS_FREE_MAX = 1;
	static final int ATTRIBUTE_FAMILIES_FREE_MAX = 1;
	
	static final int ATTRIBUTE_SHARE_MEMBER_TREE_MAX = 20;
	static final int ATTRIBUTE_CALENDAR_BROWSE_MAX = 55;
		
	static final int ATTRIBUTE_LOG_SHARE_MAX = 15;
	static final int ATTRIBUTE_LOG_DO_MAX = 15;	
	
	/**
	 * From here on, most string fields serve as names for stored or passed values. If two of them
	 * held the same text, any string-keyed store would treat them as one entry, so a new one must
	 * differ from every existing value.
	 */
	static final String ATTRIBUTE_LAST_REG_DEVICE_ID = "last_reg_device_id";
	
	/**
	 * Three separate strings, so list, tree and profile each keep a value of their own.
	 */
	static final String ATTRIBUTE_SETTING_LEVEL_NAMES_FORMAT_LIST = "level_names_format_list";
	static final String ATTRIBUTE_SETTING_LEVEL_NAMES_FORMAT_TREE = "level_names_format_tree";
	static final String ATTRIBUTE_SETTING_LEVEL_NAMES_FORMAT_PROFILE = "level_names_format_profile";
	
	static final String ATTRIBUTE_SETTING_NEW_MEMBERS_COUNT = "new_members_count";
	
	static final String ATTRIBUTE_SETTING_GRAPH_ANCESTOR = "graph_ancestor";
	
	static final String ATTRIBUTE_SETTING_LEVEL_MEMBERS_CHANGE = "level_members_change";
	
	static final String ATTRIBUTE_SETTING_LEVEL_MEMBER_PHOTO_CHANGE = "level_member_photo_change";
	static final String ATTRIBUTE_SETTING_LEVEL_MEMBER_NOTES_CHANGE = "level_member_notes_change";
	static final String ATTRIBUTE_SETTING_LEVEL_MEMBER_HIERARCHY_CHANGE = "level_member_hierarchy_change";
	
	/**
	 * "gedcomEncoding" and "importEncoding" are camelCase while most neighbouring keys are
	 * snake_case. Keys match by exact text, so that spelling has to be kept.
	 */
	static final String ATTRIBUTE_SETTING_GEDCOM_ENCODING = "gedcomEncoding";
	static final String ATTRIBUTE_SETTING_IMPORT_REPORT = "import_report";
	static final String ATTRIBUTE_SETTING_IMPORT_ENCODING = "importEncoding";
	static final String ATTRIBUTE_SETTING_IMPORT_ENCODING_AUTO = "";
	
	static final String ATTRIBUTE_SETTING_LANGUAGE = "localeLang";
	
	static final String ATTRIBUTE_SETTING_GEDCOM_SEARCH = "gedcomSearch";
	/**
	 * The two search modes are the ints 0 and 1, so a stored int outside that pair matches neither
	 * constant.
	 */
	static final int ATTRIBUTE_SETTING_GEDCOM_SEARCH_FILE_NAME = 0;
	static final int ATTRIBUTE_SETTING_GEDCOM_SEARCH_FILE_PATH = 1;
	
	static final String ATTRIBUTE_SETTING_SHARE_FAMILY_ID = "shareId";
	
	static final String ATTRIBUTE_SETTING_SHARE_MEMBER_TREE = "share_member_tree";
		
	static final String ATTRIBUTE_SETTING_LOG_SHARE_COUNT = "log_share_count";
	static final String ATTRIBUTE_SETTING_LOG_DO_COUNT = "log_do_count";
		
	static final String ATTRIBUTE_SETTING_FAMILY_CREATE_DATE = "family_create_date";
	static final String ATTRIBUTE_SETTING_FAMILY_SOURCE_PATH = "family_source_path";
	static final String ATTRIBUTE_SETTING_FAMILY_SOURCE_TIMESTAMP = "family_source_timestamp";
	static final String ATTRIBUTE_SETTING_FAMILY_CREATE_TYPE = "family_create_type";
	/**
	 * The three creation types are 0, 1 and 2, each distinct, so a single int can record which one
	 * applies.
	 */
	static final int ATTRIBUTE_SETTING_FAMILY_CREATE_TYPE_NEW = 0;
	static final int ATTRIBUTE_SETTING_FAMILY_CREATE_TYPE_IMPORT = 1;
	static final int ATTRIBUTE_SETTING_FAMILY_CREATE_TYPE_DOWNLOAD = 2;
	
	
	static final String ATTRIBUTE_SETTING_FAMILY_EXPORT_DATE = "family_export_date";
	
	/**
	 * Only some of these profile keys are public; the others cannot be referenced from outside
	 * this package.
	 */
	public static final String ATTRIBUTE_SETTING_FACEBOOK_ME_ID = "facebook_me_id";
	static final String ATTRIBUTE_SETTING_FACEBOOK_ME_NAME = "facebook_me_name";
	static final String ATTRIBUTE_SETTING_FACEBOOK_ME_NAME_FIRST = "facebook_me_name_first";
	static final String ATTRIBUTE_SETTING_FACEBOOK_ME_NAME_LAST = "facebook_me_name_last";
	static final String ATTRIBUTE_SETTING_FACEBOOK_ME_EMAIL = "facebook_me_email";
	static final String ATTRIBUTE_SETTING_FACEBOOK_ME_GENDER = "facebook_me_gender";
	public static final String ATTRIBUTE_SETTING_FACEBOOK_LOGIN_PROGRESS = "facebook_login_progress";
	
	/**
	 * The prefix is three characters long, so removing it from a prefixed id drops the first three
	 * characters: "fb:123" gives "123".
	 */
	public static final String USER_ID_FACEBOOK_PREFIX = "fb:";
	
	public static final String FACEBOOK_FIELDS = "fields";
	
	public static final String FACEBOOK_FIELD_ID = "id";
	public static final String FACEBOOK_FIELD_NAME = "name";
	public static final String FACEBOOK_FIELD_FIRST_NAME = "first_name";
	public static final String FACEBOOK_FIELD_LAST_NAME = "last_name";
	public static final String FACEBOOK_FIELD_PICTURE = "picture";
	/**
	 * Built by constant concatenation, the value is "picture.type(large)". It is still a
	 * compile-time constant and is inlined like the literals around it.
	 */
	public static final String FACEBOOK_FIELD_PICTURE_LARGE = FACEBOOK_FIELD_PICTURE + ".type(large)";	
	public static final String FACEBOOK_FIELD_EMAIL = "email";
	public static final String FACEBOOK_FIELD_GENDER = "gender";
	
	public static final String FACEBOOK_FIELD_RELATIONSHIP = "relationship";
	
	static final String FACEBOOK_PERMISSION_PUBLIC = "public_profile";
	static final String FACEBOOK_PERMISSION_FRIENDS = "user_friends";
	/**
	 * This holds "email", the same text as FACEBOOK_FIELD_EMAIL, so any code comparing by value
	 * cannot tell the two apart.
	 */
	static final String FACEBOOK_PERMISSION_EMAIL = "email";
	static final String FACEBOOK_PERMISSION_RELATIONS = "user_relationships";
	
		
	static final String ATTRIBUTE_SETTING_DEFAULT_PAGE = "default_page";
	/**
	 * The four page values are bare lowercase words rather than key-style strings like
	 * default_page above.
	 */
	static final String ATTRIBUTE_SETTING_DEFAULT_PAGE_MEMBERS = "members";
	static final String ATTRIBUTE_SETTING_DEFAULT_PAGE_GALLERY = "gallery";
	static final String ATTRIBUTE_SETTING_DEFAULT_PAGE_CALENDAR = "calendar";
	static final String ATTRIBUTE_SETTING_DEFAULT_PAGE_BOOKMARKS = "bookmarks";
	
	/**
	 * Each of these three groups pairs a base key with _port and _land variants. All nine strings
	 * differ, so every variant keeps a value of its own.
	 */
	static final String ATTRIBUTE_SETTING_GRAPH_SETTING_SHOWDATES= "graph_setting_show_dates";
	static final String ATTRIBUTE_SETTING_GRAPH_SETTING_SHOWDATES_PORT= "graph_setting_show_dates_port";
	static final String ATTRIBUTE_SETTING_GRAPH_SETTING_SHOWDATES_LAND= "graph_setting_show_dates_land";
	
	static final String ATTRIBUTE_SETTING_GRAPH_SETTING_GENERATIONS = "graph_setting_generations";
	static final String ATTRIBUTE_SETTING_GRAPH_SETTING_GENERATIONS_PORT = "graph_setting_generations_port";
	static final String ATTRIBUTE_SETTING_GRAPH_SETTING_GENERATIONS_LAND = "graph_setting_generations_land";
	
	static final String ATTRIBUTE_SETTING_GRAPH_SETTING_FONT = "graph_setting_font";
	static final String ATTRIBUTE_SETTING_GRAPH_SETTING_FONT_PORT = "graph_setting_font_port";
	static final String ATTRIBUTE_SETTING_GRAPH_SETTING_FONT_LAND = "graph_setting_font_land";
	
	/**
	 * The stored text uses the plural graph_settings_ prefix, unlike graph_setting_ above, so a
	 * search for these keys by value must use this spelling.
	 */
	static final String ATTRIBUTE_SETTING_GRAPH_SETTING_SCROLL = "graph_settings_scroll";
	static final String ATTRIBUTE_SETTING_GRAPH_SETTING_VISIBILITY = "graph_settings_visibility";
	
		
	static final String ATTRIBUTE_SETTING_GRAPH_CONTROLS_VISIBILITY = "graph_controls_visibility";
	
	static final String ATTRIBUTE_SETTING_GRAPH_VIEWS = "graph_views";
	
	static final String ATTRIBUTE_SETTING_REMINDERS_ENABLED = "reminders_enabled";
	
	static final String ATTRIBUTE_SETTING_GRAPH_SCALE_RATIO = "graph_scale_ratio";
	/**
	 * Stepping from the default 1.0 by 0.25 reaches 2.0 after four steps and 3.0 after eight.
	 * Since 0.25 is exactly representable in binary floating point, repeated addition lands on
	 * these values without rounding error.
	 */
	static final float ATTRIBUTE_SETTING_GRAPH_SCALE_RATIO_DEFAULT = 1.0f;
	static final float ATTRIBUTE_SETTING_GRAPH_SCALE_RATIO_LARGE = 2.0f;
	static final float ATTRIBUTE_SETTING_GRAPH_SCALE_RATIO_MAX = 3.0f;
	static final float ATTRIBUTE_SETTING_GRAPH_SCALE_RATIO_STEP = 0.25f;
	
	/**
	 * These two keys are camelCase, "membersCount" and "photosCount", unlike the snake_case keys
	 * around them.
	 */
	static final String ATTRIBUTE_SETTING_FAMILY_MEMBERS_COUNT = "membersCount";
	static final String ATTRIBUTE_SETTING_FAMILY_PHOTOS_COUNT = "photosCount";
	
	static final String ATTRIBUTE_SETTING_SAMPLE_FAMILY = "sample_family";
	
	static final String ATTRIBUTE_SETTING_MEMBERS_SELECT_FILTER = "members_select_filter";
	
	static final String ATTRIBUTE_SETTING_CALENDAR_FILTEROUT_PASSED_AWAY = "calendar_filterout_passed_away";
	static final String ATTRIBUTE_SETTING_CALENDAR_FILTEROUT_DIVORCED = "calendar_filterout_divorced";
	static final String ATTRIBUTE_SETTING_CALENDAR_SORT = "calendar_sort";
	/**
	 * Date sort is 0 and name sort is 1, distinct ints.
	 */
	static final int ATTRIBUTE_SETTING_CALENDAR_SORT_DATE = 0;
	static final int ATTRIBUTE_SETTING_CALENDAR_SORT_NAME = 1;
	static final String ATTRIBUTE_SETTING_CALENDAR_EVENTS = "calendar_events";
	/**
	 * These four hold bare words rather than key-style strings such as calendar_events above.
	 */
	static final String ATTRIBUTE_SETTING_CALENDAR_EVENTS_BIRTH = "birth";
	static final String ATTRIBUTE_SETTING_CALENDAR_EVENTS_DEATH = "death";
	static final String ATTRIBUTE_SETTING_CALENDAR_EVENTS_MARRIAGE = "marriage";
	static final String ATTRIBUTE_SETTING_CALENDAR_EVENTS_ENGAGEMENT = "engagement";
	static final String ATTRIBUTE_SETTING_CALENDAR_BROWSE_COUNT = "calendar_browse_count";
	
	public static final String ATTRIBUTE_SETTING_DATE_FORAMAT = "date_format";
	public static final String ATTRIBUTE_SETTING_DATE_FORMAT_MONTH_NUMBER_SECOND = "date_format_month_number_second";
	public static final String ATTRIBUTE_SETTING_DATE_FORMAT_MONTH_NUMBER_FIRST = "date_format_month_number_first";
	public static final String ATTRIBUTE_SETTING_DATE_FORMAT_MONTH_NAME_FIRST = "date_format_month_name_first";
	public static final String ATTRIBUTE_SETTING_DATE_FORMAT_MONTH_NAME_SECOND = "date_format_month_name_second";
	
	static final String ATTRIBUTE_SETTING_GRAPH_SHOW_SPOUSES = "graph_show_spouses";
	
	/**
	 * Both end with an underscore, so appended text stays separated by it: appending "xx" gives
	 * "date_format_month_name_first_lang_xx".
	 */
	public static final String ATTRIBUTE_SETTING_DATE_FORMAT_MONTH_NAME_FIRST_LANG_FOREIGN = "date_format_month_name_first_lang_";
	public static final String ATTRIBUTE_SETTING_DATE_FORMAT_MONTH_NAME_SECOND_LANG_FOREIGN = "date_format_month_name_second_lang_";
	
	static final String ATTRIBUTE_SETTING_EXPORTS_LARGE = "exports_large";
	
	/**
	 * These are plain names. ANSEL and ASCII reappear below as display labels with identical text,
	 * so value comparison cannot distinguish a name from its label.
	 */
	static final String CHARSET_GEDCOM_UTF_8 = "UTF-8";
	static final String CHARSET_GEDCOM_ANSEL = "ANSEL";
	static final String CHARSET_GEDCOM_ASCII = "ASCII";
	static final String CHARSET_GEDCOM_UNICODE = "UNICODE";
	static final String CHARSET_GEDCOM_ANSEL_ANSI = "ANSI";
	
	/**
	 * This is an alias, so both fields hold the same string "UTF-8", and editing the GEDCOM value
	 * changes both.
	 */
	static final String CHARSET_UTF_8 = CHARSET_GEDCOM_UTF_8;
	static final String CHARSET_UTF_16 = "UTF-16";
	static final String CHARSET_UTF_16_BE = "UTF-16BE";
	static final String CHARSET_UTF_16_LE = "UTF-16LE";
	/**
	 * The ISO-8859 set covers parts 1 through 9 plus 15, with no 10 to 14.
	 */
	static final String CHARSET_ISO_8859_1 = "ISO-8859-1";
	static final String CHARSET_ISO_8859_2 = "ISO-8859-2";
	static final String CHARSET_ISO_8859_3 = "ISO-8859-3";
	static final String CHARSET_ISO_8859_4 = "ISO-8859-4";
	static final String CHARSET_ISO_8859_5 = "ISO-8859-5";
	static final String CHARSET_ISO_8859_6 = "ISO-8859-6";
	static final String CHARSET_ISO_8859_7 = "ISO-8859-7";
	static final String CHARSET_ISO_8859_8 = "ISO-8859-8";
	static final String CHARSET_ISO_8859_9 = "ISO-8859-9";	
	static final String CHARSET_ISO_8859_15 = "ISO-8859-15";
	/**
	 * Nine Windows code pages, 1250 through 1258, each paired below with a display label.
	 */
	static final String CHARSET_WINDOWS_1250 = "windows-1250";
	static final String CHARSET_WINDOWS_1251 = "windows-1251";
	static final String CHARSET_WINDOWS_1252 = "windows-1252";
	static final String CHARSET_WINDOWS_1253 = "windows-1253";
	static final String CHARSET_WINDOWS_1254 = "windows-1254";
	static final String CHARSET_WINDOWS_1255 = "windows-1255";
	static final String CHARSET_WINDOWS_1256 = "windows-1256";
	static final String CHARSET_WINDOWS_1257 = "windows-1257";
	static final String CHARSET_WINDOWS_1258 = "windows-1258";
	
	/**
	 * Display labels are user-facing text rather than charset names. Each pairs with one charset
	 * field by its suffix, for example CHARSET_DISPLAY_ISO88595 with CHARSET_ISO_8859_5. The
	 * GEDCOM-only UNICODE and ANSI names have no label here.
	 */
	static final String CHARSET_DISPLAY_UNICODE_UTF8 = "Unicode (UTF-8)";
	static final String CHARSET_DISPLAY_ANSEL = "ANSEL";
	static final String CHARSET_DISPLAY_ASCII = "ASCII";
	
	static final String CHARSET_DISPLAY_UNICODE_UTF16 = "Unicode (UTF-16)";
	static final String CHARSET_DISPLAY_UNICODE_UTF16LE = "Unicode (UTF-16 LE)";
	static final String CHARSET_DISPLAY_UNICODE_UTF16BE = "Unicode (UTF-16 BE)";
	
	static final String CHARSET_DISPLAY_ISO88591 = "Western Europe (ISO-8859-1)";
	static final String CHARSET_DISPLAY_ISO88592 = "Central Europe (ISO-8859-2)";
	static final String CHARSET_DISPLAY_ISO88593 = "South Europe (ISO-8859-3)";
	static final String CHARSET_DISPLAY_ISO88594 = "Baltic (ISO-8859-4)";
	static final String CHARSET_DISPLAY_ISO88595 = "Cyrillic (ISO-8859-5)";
	static final String CHARSET_DISPLAY_ISO88596 = "Arabic (ISO-8859-6)";
	static final String CHARSET_DISPLAY_ISO88597 = "Greek (ISO-8859-7)";
	static final String CHARSET_DISPLAY_ISO88598 = "Hebrew (ISO-8859-8)";
	static final String CHARSET_DISPLAY_ISO88599 = "Turkish (ISO-8859-9)";	
	static final String CHARSET_DISPLAY_ISO885915 = "Latin 9 (ISO-8859-15)";
	
	static final String CHARSET_DISPLAY_WINDOWS1250 = "Central Europe (Windows 1250)";
	static final String CHARSET_DISPLAY_WINDOWS1251 = "Cyrillic (Windows 1251)";
	static final String CHARSET_DISPLAY_WINDOWS1252 = "Western Europe (Windows 1252)";
	static final String CHARSET_DISPLAY_WINDOWS1253 = "Greek (Windows 1253)";
	static final String CHARSET_DISPLAY_WINDOWS1254 = "Turkish (Windows 1254)";
	static final String CHARSET_DISPLAY_WINDOWS1255 = "Hebrew (Windows 1255)";
	static final String CHARSET_DISPLAY_WINDOWS1256 = "Arabic (Windows 1256)";
	static final String CHARSET_DISPLAY_WINDOWS1257 = "Baltic Rim (Windows 1257)";
	static final String CHARSET_DISPLAY_WINDOWS1258 = "Vietnam (Windows 1258)";
	
	/**
	 * These differ from the level_names_format_* keys near the top, whose strings start with
	 * "level_", so the two trios never collide.
	 */
	static final String SETTING_NAMES_FORMAT_LIST = "names_format_list";
	static final String SETTING_NAMES_FORMAT_PROFILE = "names_format_profile";
	static final String SETTING_NAMES_FORMAT_TREE = "names_format_tree";
	
	/**
	 * The enum is independent of the default-page strings above. Its three constants have ordinals
	 * 0, 1 and 2 in declaration order, so reordering them changes any ordinal-based value. It has
	 * no constant for gallery or bookmarks.
	 */
	enum PAGE {
		PAGE_DEFAULT, PAGE_MEMBERS, PAGE_CALENDAR};
	
	/**
	 * These values differ in word order and case, and the third also has a comma, so "given
	 * family" and "FAMILY given" are unequal strings and a stored value equals at most one of the
	 * three.
	 */
	static final String SETTING_NAMES_FORMAT_VALUE_GIVEN_FAMILY = "given family";
	static final String SETTING_NAMES_FORMAT_VALUE_FAMILY_CAPITAL_GIVEN = "FAMILY given";
	static final String SETTING_NAMES_FORMAT_VALUE_FAMILY_COMMA_GIVEN = "family, given";
	
	//Intents attributes:
	
	static final String INTENT_NAME_TITLE = "title";
	/**
	 * An extra written under one of these names can only be read back under the same exact string.
	 */
	static final String INTENT_NAME_NOTE = "note";
	static final String INTENT_NAME_FILE_PATH = "filePath";
	static final String INTENT_NAME_FILE_NAME = "fileName";
	static final String INTENT_NAME_FILE_PATH_NAME = "filePathName";
	static final String INTENT_NAME_USER_NAME = "user_name";
	static final String INTENT_NAME_SOURCE = "source";
	static final String INTENT_NAME_SOURCE_SHARED_FAMILIES = "sourceSharedFamilies";
	static final String INTENT_NAME_SELECT_MODE = "select_mode";
		
	public static final String INTENT_NAME_FAMILY_ID = "familyId";
	public static final String INTENT_NAME_FAMILY_NAME = "FamilyName";
	public static final String INTENT_NAME_FAMILY_SHARE_ID = "familyShareId";
	static final String INTENT_NAME_ENCODING = "encoding";
	/**
	 * The text is "memberIndex", not the field's own name, so code on both ends must use the
	 * constant rather than retype a name.
	 */
	static final String INTENT_NAME_MEMBER_ID = "memberIndex";
	static final String INTENT_NAME_MEMBER_SELECTED_ID = "memberSelectedIndex";
	
	static final String INTENT_NAME_FB_USER_ID = "fb_user_id";
		
	static final String INTENT_NAME_FORWARD_TO_PAGE = "forwardToPage";
	static final String INTENT_NAME_FORWARD_TO_PAGE_CALENDAR = "pageCalendar";
	static final String INTENT_NAME_FORWARD_TO_INFO = "forwardToInfo";
	static final String INTENT_NAME_FORWARD_FLAG = "forward";
	static final String INTENT_NAME_SOURCE_REMINDERS = "sourceReminders";
	
	static final String INTENT_NAME_QUERY_FILTER = "queryFilter";
	static final String INTENT_NAME_QUERY_SELECTION = "querySelection";
	
	static final String INTENT_NAME_EXPORT_METHOD = "export";
	static final String INTENT_NAME_FILE_DOWNLOAD = "fileDownload";
	
	static final String INTENT_NAME_PHOTO = "photo";
	static final String INTENT_NAME_GENDER = "gender";
	/**
	 * "gender", "first_name" and "last_name" here equal the profile field values above; equal
	 * strings compare as the same key.
	 */
	static final String INTENT_NAME_FIRST_NAME = "first_name";
	static final String INTENT_NAME_LAST_NAME = "last_name";
	static final String INTENT_NAME_PHOTOS_EXPORT_FLAG = "photosExport";
	
	
	/**
	 * These six are public and use snake_case. For example, family_id differs from the intent key
	 * familyId above, so the two cannot be used interchangeably.
	 */
	public static final String GCM_INTENT_NAME_FROM_FIRST_NAME = "from_first_name";
	public static final String GCM_INTENT_NAME_FAMILY_ID = "family_id";
	public static final String GCM_INTENT_NAME_FAMILY_SHARE_ID = "family_share_id";	
	public static final String GCM_INTENT_NAME_FAMILY_NAME = "family_name";
	public static final String GCM_INTENT_NAME_TO_USER_ID = "to_user_id";
	public static final String GCM_INTENT_NAME_TO_DEVICE_ID = "to_device_id";
	
	/**
	 * Evaluated once, when the class is initialised. A later change in the storage path is not
	 * picked up. The exports folder resolves to "<external storage>/FendeLix/exports".
	 */
	static final String APP_FOLDER = Environment.getExternalStorageDirectory() + "/FendeLix";
	/**
	 * Not a compile-time constant, since APP_FOLDER comes from a runtime call. Readers therefore
	 * fetch it from this class at run time instead of carrying an inlined copy.
	 */
	static final String APP_FOLDER_EXPORTS = APP_FOLDER + "/exports";
	
	static final String WEB_PASSWORD = "WEB_PASSWORD_PLACEHOLDER";
	
	/**
	 * Two characters: a carriage return followed by a line feed.
	 */
	static final String NEW_LINE = "\r\n";
	
	//Messages Id
	static final int MESSAGE_ID_PHOTO_DOWNLOAD_START = 10;
	/**
	 * Message ids run from 10 to 19 with no repeats, so handlers can tell each one apart. A new id
	 * needs a value outside this range and different from the argument value 100 below.
	 */
	static final int MESSAGE_ID_SAMPLE_DOWNLOAD_DONE = 11;
	static final int MESSAGE_ID_FAMILY_ADDITION_DONE = 12;
	static final int MESSAGE_ID_GEDCOM_PARSE_UPDATE = 13;
	static final int MESSAGE_ID_FAMILY_EXPORT_DONE = 14;
	static final int MESSAGE_ID_GEDCOM_FAMILY_UPDATE = 15;
	static final int MESSAGE_ID_GEDCOM_NOTES_UPDATE = 16;
	static final int MESSAGE_ID_GEDCOM_PHOTOS_UPDATE = 17;
	static final int MESSAGE_ID_FAMILY_EXPORT_ERROR = 18;
	static final int MESSAGE_ID_TASK_DONE = 19;
	
	//Messages Attributes
	static final int MESSAGE_ARG_DELETE_GEDCOM = 100;		
	
	/**
	 * The text contains a lone "\n" line feed, unlike NEW_LINE's carriage return and line feed
	 * pair, so it breaks into two lines.
	 */
	static final String ATTRIBUTE_SAMPLE_FAMILY_DOWNLOAD_ERROR_MSG = "Sample family can not be downloaded!\nPlease, check your internet connection.";
	
}
