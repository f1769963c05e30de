package com.fendelix.free;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.util.Log;
import java.util.ArrayList;
import java.util.List;

/*
 * Static helpers for reading and writing shared preferences, family date formats, usage counters,
 * promotion checks and graph settings.
 */
public class Utilities {

	/**
	 * The extension is kept without a leading dot.
	 */
	final static String GEDCOM_EXTENSION = "ged";
	
	
	
	/**
	 * Joins items with ";". Leading empty items add no separator, so ["", "b"] gives "b". Items
	 * that contain ";" will not survive stringToList.
	 */
	public static String listToString(List<String> subs) {
		String string = "";
		for (String sub : subs) {
			if(string.length() > 0) {
				string = string + ";";
			}
			string = string + sub;
		}
		return string;
	}
	
	
	/**
	 * Null gives an empty list. Empty pieces are dropped, so "a;;b" reads back as ["a", "b"].
	 */
	public static List<String> stringToList(String string) {
		List<String> subs = new ArrayList<String>();
		if(string != null) {
			String[] splits = string.split(";");
			for (String split : splits) {
				if(split.length() != 0) {
					subs.add(split);
				}
			}
		}
		return subs;
	}
	
	static void markSharedFamily(ContextWrapper context, String familyName, String shareId) {
		// Each family keeps its own preferences file, "MyFamily_" plus the name. Global settings
		// live in "FendeLix".
		SharedPreferences settings = context.getSharedPreferences("MyFamily_" + familyName, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("shareId", shareId);
		// commit() writes synchronously. Its success result is ignored.
		editor.commit();
	}
	
	static void setGedcomEncoding(ContextWrapper context, String familyName, String encoding) {
		SharedPreferences settings = context.getSharedPreferences("MyFamily_" + familyName, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("gedcomEncoding", encoding);
		editor.commit();
	}
	
	static String getGedcomEncoding(ContextWrapper context, String familyName) {
		SharedPreferences settings = context.getSharedPreferences("MyFamily_" + familyName, 0);
		// Returns "" when no encoding has been stored.
		String value = settings.getString("gedcomEncoding", "");
		return value;
	}
	
	
	static boolean isSharedFamily(ContextWrapper context, String familyName) {
		SharedPreferences settings = context.getSharedPreferences("MyFamily_" + familyName, 0);
		String value = settings.getString("shareId", "");
		// A missing or empty shareId counts as not shared, so marking a family with "" unshares
		// it.
		return !value.equals("");
	}
	
	
	static String getMyFamilyShareId(Activity activity, String myFamilyName) {
		SharedPreferences settings = activity.getSharedPreferences("MyFamily_" + myFamilyName, 0);
		return settings.getString("shareId", "");
	}
	
	
	static void markSampleFamily(ContextWrapper context, String familyName) {
		SharedPreferences settings = context.getSharedPreferences("MyFamily_" + familyName, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("sample_family", true);
		editor.commit();
	}
	
	
	static void putFamilyPref(Context context, String familyName, String pref, int setting) {
		SharedPreferences settings = context.getSharedPreferences("MyFamily_" + familyName, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(pref, setting);
		editor.commit();
	}

	static void putGlobalPref(Context context, String pref, boolean setting) {
		SharedPreferences settings = context.getSharedPreferences("FendeLix", 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(pref, setting);
		editor.commit();
	}

	static void removeGlobalPref(Context context, String pref) {
		Log.e("FendeLix", "AFFORD " + pref);
		SharedPreferences settings = context.getSharedPreferences("FendeLix", 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.remove(pref);
		editor.commit();
	}
	
	/**
	 * Returns the value written so callers can store and use it in one expression. A key must keep
	 * one type across put and get, since SharedPreferences getters throw ClassCastException on a
	 * type mismatch.
	 */
	public static int putGlobalPref(Context context, String pref, int setting) {
		SharedPreferences settings = context.getSharedPreferences("FendeLix", 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(pref, setting);
		editor.commit();
		return setting;
	}
	
	static void putGlobalPref(Context context, String pref, String setting) {
		SharedPreferences settings = context.getSharedPreferences("FendeLix", 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(pref, setting);
		editor.commit();
	}
	
	static void putFamilyPref(Context context, String familyName, String pref, boolean setting) {
		SharedPreferences settings = context.getSharedPreferences("MyFamily_" + familyName, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(pref, setting);
		editor.commit();
	}
	
	
	static void putFamilyPref(Context context, String familyName, String pref, long setting) {
		SharedPreferences settings = context.getSharedPreferences("MyFamily_" + familyName, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putLong(pref, setting);
		editor.commit();
	}
	
	static void putFamilyPref(Context context, String familyName, String pref, String setting) {
		SharedPreferences settings = context.getSharedPreferences("MyFamily_" + familyName, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(pref, setting);
		editor.commit();
	}
	
	static int getFamilyPref(Context context, String familyName, String pref, int defaultValue) {
		SharedPreferences settings = context.getSharedPreferences("MyFamily_" + familyName, 0);
		int setting = settings.getInt(pref, defaultValue);
		return setting;
	}
	
	static long getFamilyPref(Context context, String familyName, String pref, long defaultValue) {
		SharedPreferences settings = context.getSharedPreferences("MyFamily_" + familyName, 0);
		long setting = settings.getLong(pref, defaultValue);
		return setting;
	}
	
	static String getFamilyPref(Context context, String familyName, String pref, String defaultValue) {
		SharedPreferences settings = context.getSharedPreferences("MyFamily_" + familyName, 0);
		String setting = settings.getString(pref, defaultValue);
		return setting;
	}
	
	public static int getGlobalPref(Context context, String pref, int defaultValue) {
		SharedPreferences settings = context.getSharedPreferences("FendeLix", 0);
		int setting = settings.getInt(pref, defaultValue);
		return setting;
	}
	
	
	public static String getGlobalPref(Context context, String pref, String defaultValue) {
		SharedPreferences settings = context.getSharedPreferences("FendeLix", 0);
		String setting = settings.getString(pref, defaultValue);
		return setting;
	}
	
	static float getGlobalPref(Context context, String pref, float defaultValue) {
		SharedPreferences settings = context.getSharedPreferences("FendeLix", 0);
		float setting = settings.getFloat(pref, defaultValue);
		return setting;
	}

	public static boolean getGlobalPref(Context context, String pref, boolean defaultValue) {
		SharedPreferences settings = context.getSharedPreferences("FendeLix", 0);
		boolean setting = settings.getBoolean(pref, defaultValue);
		return setting;
	}

	
	static boolean isSampleFamily(Context context, String familyName) {
		SharedPreferences settings = context.getSharedPreferences("MyFamily_" + familyName, 0);
		boolean setting = settings.getBoolean("sample_family", false);
		return setting;
	}
	
	
	static boolean isFamilyRemindersEnabled(Context context, String familyName) {
		SharedPreferences settings = context.getSharedPreferences("MyFamily_" + familyName, 0);
		// With no stored choice, reminders are on for ordinary families and off for the sample
		// family.
		boolean setting = settings.getBoolean("reminders_enabled", !isSampleFamily(context, familyName));
		return setting;
	}

	
	/**
	 * Returns true as soon as any family listed by getMyFamilies has reminders on, whether stored
	 * or by default.
	 */
	static boolean isFamilyRemindersEnabledFound(Context context) {
		List<String> familyNames = getMyFamilies(context);
		for (String familyName : familyNames) {
			if(isFamilyRemindersEnabled(context, familyName)) {
				return true;
			}
		}
		return false;
	}
	
	
	/**
	 * Despite its name, this overload writes the reminders flag rather than reading it.
	 */
	static void isFamilyRemindersEnabled(Context context, String familyName, boolean setting) {
		SharedPreferences settings = context.getSharedPreferences("MyFamily_" + familyName, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("reminders_enabled", setting);
		editor.commit();
	}
	

	static void putFamilyDateFormat(Context context, String format) {
		// The context must be an Activity whose intent carries "FamilyName". A null name builds
		// the file name "MyFamily_null".
		String familyName = ((Activity)context).getIntent().getStringExtra("FamilyName");
		putFamilyPref(context, familyName, "date_format", format);
	}
	

	public static String loadFamilyDateFormat(Activity activity) {
		return loadFamilyDateFormat(activity, activity.getIntent().getStringExtra("FamilyName"));
	}

	public static String loadFamilyDateFormat(Context context, String familyName) {
		// An unset format defaults to the month-name-second sequence.
		String sequence = getFamilyPref(context, familyName, "date_format", "date_format_month_name_second");
		// A language-tagged format only holds while the device language matches its tag. For
		// example, "date_format_month_name_first_lang_de" on an "en" device falls back to
		// "date_format_month_name_first".
		if(sequence.startsWith("date_format_month_name_first_lang_")) {
			String LANG_KEY = context.getResources().getConfiguration().locale.getLanguage();
			if(!sequence.equalsIgnoreCase("date_format_month_name_first_lang_" + LANG_KEY)) { // check if language is same
				return "date_format_month_name_first";
			}
		}
		if(sequence.startsWith("date_format_month_name_second_lang_")) {
			String LANG_KEY = context.getResources().getConfiguration().locale.getLanguage();
			if(!sequence.equalsIgnoreCase("date_format_month_name_second_lang_" + LANG_KEY)) { // check if language is same
				sequence = "date_format_month_name_second";
			}
		}
		return sequence;
	}

	
	static int shareTreeCheck(ContextWrapper context, String familyName) {
		SharedPreferences settings = context.getSharedPreferences("MyFamily_" + familyName, 0);
		int tries = settings.getInt("share_member_tree", 0);
		return tries;
	}

	static int shareTreeIncrement(ContextWrapper context, String familyName) {
		SharedPreferences settings = context.getSharedPreferences("MyFamily_" + familyName, 0);
		SharedPreferences.Editor editor = settings.edit();
		// The count starts from 0 when unset, so the first call stores and returns 1.
		int tries = settings.getInt("share_member_tree", 0);
		tries++;
		editor.putInt("share_member_tree", tries);
		editor.commit();
		return tries;
	}
	
	
	static int saveExportsLargeCheck(ContextWrapper context, String familyName) {
		SharedPreferences settings = context.getSharedPreferences("MyFamily_" + familyName, 0);
		int tries = settings.getInt("exports_large", 0);
		return tries;
	}

	
	static int saveExportsLargeIncrement (ContextWrapper context, String familyName) {
		SharedPreferences settings = context.getSharedPreferences("MyFamily_" + familyName, 0);
		SharedPreferences.Editor editor = settings.edit();
		int tries = settings.getInt("exports_large", 0);
		tries++;
		editor.putInt("exports_large", tries);
		editor.commit();
		return tries;
	}
	
	
	static int loadCalendarBrowseCount(ContextWrapper context) {
		// This needs an Activity context and reads the family name from its intent, like the other
		// counter helpers below.
		String familyName = ((Activity)context).getIntent().getStringExtra("FamilyName");
		SharedPreferences settings = context.getSharedPreferences("MyFamily_" + familyName, 0);
		int tries = settings.getInt("calendar_browse_count", 0);
		return tries;
	}


	static int loadLogShareCount(ContextWrapper context) {
		String familyName = ((Activity)context).getIntent().getStringExtra("FamilyName");
		SharedPreferences settings = context.getSharedPreferences("MyFamily_" + familyName, 0);
		int tries = settings.getInt("log_share_count", 0);
		return tries;
	}

	
	static int loadLogDoCount(ContextWrapper context) {
		String familyName = ((Activity)context).getIntent().getStringExtra("FamilyName");
		SharedPreferences settings = context.getSharedPreferences("MyFamily_" + familyName, 0);
		int tries = settings.getInt("log_do_count", 0);
		return tries;
	}

	
	static int incrementCalendarBrowseCount(ContextWrapper context) {
		String familyName = ((Activity)context).getIntent().getStringExtra("FamilyName");
		SharedPreferences settings = context.getSharedPreferences("MyFamily_" + familyName, 0);
		SharedPreferences.Editor editor = settings.edit();
		int tries = settings.getInt("calendar_browse_count", 0);
		tries++;
		editor.putInt("calendar_browse_count", tries);
		editor.commit();
		return tries;
	}


	static int incrementLogShareCount(ContextWrapper context) {
		String familyName = ((Activity)context).getIntent().getStringExtra("FamilyName");
		SharedPreferences settings = context.getSharedPreferences("MyFamily_" + familyName, 0);
		SharedPreferences.Editor editor = settings.edit();
		int tries = settings.getInt("log_share_count", 0);
		tries++;
		editor.putInt("log_share_count", tries);
		editor.commit();
		return tries;
	}


	static int incrementLogDoCount(ContextWrapper context) {
		String familyName = ((Activity)context).getIntent().getStringExtra("FamilyName");
		SharedPreferences settings = context.getSharedPreferences("MyFamily_" + familyName, 0);
		SharedPreferences.Editor editor = settings.edit();
		int tries = settings.getInt("log_do_count", 0);
		tries++;
		editor.putInt("log_do_count", tries);
		editor.commit();
		return tries;
	}


	static boolean checkCalendarBrowse(ContextWrapper context) {
		
		if(isPaidVersion(context)) {
			return true;
		}
		// This check only reads the count and does not bump it. Browsing stays allowed while the
		// count is 55 or less.
		return (loadCalendarBrowseCount(context) <= 55);
	}

	
	static boolean checkAddMemberPhoto(Activity context) {

		if(!isPaidVersion(context)) {
			
			FamilyDbSource dbManager = new FamilyDbSource(context, context.getIntent().getStringExtra("FamilyName"));
			dbManager.open();
			List<String> memberObjectsId = dbManager.getMemberObjectsId(context.getIntent().getStringExtra("memberIndex"));
			dbManager.close();
			// A member who already has two or more objects is refused in the free version. The
			// database is closed before the promotion is shown.
			if(memberObjectsId.size() >= 2) {
				promoteAddMemberPhoto(context);
				return false;
			}
		}
		
		return true;
	}

	
	static boolean checkPromoteLogShare(ContextWrapper context) {
		
		if(!isPaidVersion(context)) {

			// The limit is checked before counting, so counts 0 through 15 let the action through
			// and bump the count. At 16 the promotion shows and the count stops growing.
			if(loadLogShareCount(context) > 15) {
				logSharePromotion((Activity) context);
				return false;
			}
			else {
				incrementLogShareCount(context);
			}
		}
		
		return true;
	}
	
	static boolean checkPromoteLogDo(ContextWrapper context) {
		
		if(!isPaidVersion(context)) {

			if(loadLogDoCount(context) > 15) {
				logDoPromotion((Activity) context);
				return false;
			}
			else {
				incrementLogDoCount(context);
			}
		}
		
		return true;
	}

	static boolean checkPromoteLogDetails(ContextWrapper context) {
		
		if(!isPaidVersion(context)) {
			// This check only reads the two counters and never bumps them. It blocks only once
			// both log share and log do have passed 15.
			if(loadLogDoCount(context) > 15 && loadLogShareCount(context) > 15) {
				logDetailsPromotion((Activity) context);
				return false;
			}
		}
		
		return true;
	}

	
	static boolean toggleGraphControlsVisibility(ContextWrapper context) {
		
		SharedPreferences settings = context.getSharedPreferences("FendeLix", 0);
		SharedPreferences.Editor editor = settings.edit();
		boolean visibility = false;
		// The stored value is the inverse of the current one. Since the default is true, the first
		// toggle stores false.
		if(!loadGraphControlsVisibility(context)) {
			visibility = true;
		}
		editor.putBoolean("graph_controls_visibility", visibility);
		editor.commit();
		return visibility;
	}
	
	
	static boolean toggleGraphShowSpouses(ContextWrapper context) {
		
		SharedPreferences settings = context.getSharedPreferences("FendeLix", 0);
		SharedPreferences.Editor editor = settings.edit();
		boolean spouses = false;
		// Spouses are shown by default, so the first toggle stores false.
		if(!loadGraphShowSpouses(context)) {
			spouses = true;
		}
		editor.putBoolean("graph_show_spouses", spouses);
		editor.commit();
		return spouses;
	}
	

	static void setSettingReport(Context context, boolean setting) {
		
		Utilities.putGlobalPref(context, "import_report", setting);
	}
	
	
	static boolean toggleImportReport(ContextWrapper context) {
		
		SharedPreferences settings = context.getSharedPreferences("FendeLix", 0);
		SharedPreferences.Editor editor = settings.edit();
		boolean value = false;
		// The import report is off by default, so the first toggle stores true.
		if(!loadImportReport(context)) {
			value = true;
		}
		editor.putBoolean("import_report", value);
		editor.commit();
		return value;
	}

	
	static void incrementGraphScaleRatio(ContextWrapper context) {
		
		SharedPreferences settings = context.getSharedPreferences("FendeLix", 0);
		SharedPreferences.Editor editor = settings.edit();
		// Steps of 0.25 are capped at 3.0, e.g. 2.9 + 0.25 = 3.15 is stored as 3.0.
		float value = Math.min(loadGraphScaleRatio(context) + 0.25F, 3.0F);
		editor.putFloat("graph_scale_ratio", value);
		editor.commit();
	}

	
	static void deincrementGraphScaleRatio(ContextWrapper context) {
		
		SharedPreferences settings = context.getSharedPreferences("FendeLix", 0);
		SharedPreferences.Editor editor = settings.edit();
		float value = loadGraphScaleRatio(context);
		value -= 0.25F;
		// The ratio never goes below 0.25.
		value = Math.max(value, 0.25F);
		editor.putFloat("graph_scale_ratio", value);
		editor.commit();
	}

	
	static void resetGraphScaleRatio(ContextWrapper context) {
		
		SharedPreferences settings = context.getSharedPreferences("FendeLix", 0);
		SharedPreferences.Editor editor = settings.edit();
		float value = 1.0F;
		editor.putFloat("graph_scale_ratio", value);
		editor.commit();
	}

	
	public static float factorGraphScaleRatio(ContextWrapper context, float factor, boolean view) {
		
		SharedPreferences settings = context.getSharedPreferences("FendeLix", 0);
		float value = loadGraphScaleRatio(context);
		// Result is clamped to 0.25..3.0, e.g. 2.0 * 2.0 = 4.0 gives 3.0. When view is true the
		// value is only returned as a preview and is not saved.
		value *= factor;
		value = Math.max(0.25F, Math.min(3.0F, value));
		if(!view) {
			SharedPreferences.Editor editor = settings.edit();
			editor.putFloat("graph_scale_ratio", value);
			editor.commit();
		}
		return value;
	}

	
	static void saveCalendarFilteroutPassedAwayMembers(ContextWrapper context, boolean filterout) {
		
		SharedPreferences settings = context.getSharedPreferences("FendeLix", 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("calendar_filterout_passed_away", filterout);
		editor.commit();
	}

	
	static void saveCalendarFilteroutDivorcedSpouses(ContextWrapper context, boolean filterout) {
		
		SharedPreferences settings = context.getSharedPreferences("FendeLix", 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("calendar_filterout_divorced", filterout);
		editor.commit();
	}

	
	static void saveCalendarEvents(ContextWrapper context, List<String> events) {
		
		SharedPreferences settings = context.getSharedPreferences("FendeLix", 0);
		SharedPreferences.Editor editor = settings.edit();
		// The events are stored as one ";"-joined string, so an empty list is stored as "".
		editor.putString("calendar_events", listToString(events));
		editor.commit();
	}

	
	static boolean loadCalendarFilteroutPassedAwayMembers(ContextWrapper context) {
		// Passed-away members are filtered out unless this is set to false.
		return Utilities.getGlobalPref(context, "calendar_filterout_passed_away", true);
	}

	
	static boolean loadCalendarFilteroutDivorcedSpouses(ContextWrapper context) {
		// Divorced spouses are filtered out unless this is set to false.
		return Utilities.getGlobalPref(context, "calendar_filterout_divorced", true);
	}
	

	static boolean loadGraphControlsVisibility(ContextWrapper context) {
		return Utilities.getGlobalPref(context, "graph_controls_visibility", true);
	}
	

	static boolean loadGraphShowSpouses(ContextWrapper context) {
		return Utilities.getGlobalPref(context, "graph_show_spouses", true);
	}
	

	static boolean loadImportReport(ContextWrapper context) {
		return Utilities.getGlobalPref(context, "import_report", false);
	}
		
	
	static float loadGraphScaleRatio(ContextWrapper context) {
		return Utilities.getGlobalPref(context, "graph_scale_ratio", 1.0F);
	}

	
	// landscape and portrait keep separate settings for generations, font size and dates:

	static String getAttrGraphSettingGenerations(ContextWrapper context) {
		// Portrait and landscape append their own suffix. Any other orientation, such as
		// undefined, uses the bare key.
		String string = "graph_setting_generations";
		switch (context.getResources().getConfiguration().orientation) {
			case Configuration.ORIENTATION_PORTRAIT:
				string = "graph_setting_generations_port";
				break;
			case Configuration.ORIENTATION_LANDSCAPE:
				string = "graph_setting_generations_land";
				break;
			case Configuration.ORIENTATION_UNDEFINED:  // undefined no different
				break;
		}
		return string;
	}
	
	
	static String getAttrGraphSettingFont(ContextWrapper context) {
		String string = "graph_setting_font";
		switch (context.getResources().getConfiguration().orientation) {
			case Configuration.ORIENTATION_PORTRAIT:
				string = "graph_setting_font_port";
				break;
			case Configuration.ORIENTATION_LANDSCAPE:
				string = "graph_setting_font_land";
				break;
			case Configuration.ORIENTATION_UNDEFINED:  // undefined no different
				break;
		}
		return string;
	}
	
	
	static String getAttrGraphSettingShowDates(ContextWrapper context) {
		String string = "graph_setting_show_dates";
		switch (context.getResources().getConfiguration().orientation) {
			case Configuration.ORIENTATION_PORTRAIT:
				string = "graph_setting_show_dates_port";
				break;
			case Configuration.ORIENTATION_LANDSCAPE:
				string = "graph_setting_show_dates_land";
				break;
			case Configuration.ORIENTATION_UNDEFINED:  // undefined no different
				break;
		}
		return string;
	}

	
	static boolean isFoundGraphSettingGenerations(ContextWrapper context) {
		return isGlobalPrefFound(context, getAttrGraphSettingGenerations(context));
	}

	
	static boolean isFoundGraphSettingFont(ContextWrapper context) {
		return isGlobalPrefFound(context, getAttrGraphSettingFont(context));
	}
	
	
	static int loadGraphSettingGenerations(ContextWrapper context) {
		// The default of -1 is clamped, so an unset value reads as 2. Use
		// isFoundGraphSettingGenerations to tell "unset" from a stored 2.
		int value = Utilities.getGlobalPref(context, getAttrGraphSettingGenerations(context), -1);
		if(value < 2) {
			value = 2;
		}
		return value;
	}
	
	
	static int loadGraphSettingFont(ContextWrapper context) {
		// An unset or smaller value reads as 8, so a stored font below 8 is never returned.
		int value = Utilities.getGlobalPref(context, getAttrGraphSettingFont(context), -1);
		if(value < 8) {
			value = 8;
		}
		return value;
	}
	

	static boolean getGraphSettingVisibility(ContextWrapper context) {
		return Utilities.getGlobalPref(context, "graph_settings_visibility", false);
	}
	
	
	static int loadGraphSettingScroll(ContextWrapper context) {
		return Utilities.getGlobalPref(context, "graph_settings_scroll", 0);
	}
	
	
	static void toggleGraphSettingVisibility(ContextWrapper context) {
		Utilities.putGlobalPref(context, "graph_settings_visibility", !getGraphSettingVisibility(context));
	}
	

	static boolean getMembersSelectFilter(ContextWrapper context) {
		return Utilities.getGlobalPref(context, "members_select_filter", false);
	}
	
	
	static void toggleMembersSelectFilter(ContextWrapper context) {
		Utilities.putGlobalPref(context, "members_select_filter", !getMembersSelectFilter(context));
	}
	

	static void putGraphSettingScroll(ContextWrapper context, int x) {
		Utilities.putGlobalPref(context, "graph_settings_scroll", x);
	}
	
	
	static boolean isGlobalPrefFound(ContextWrapper context, String perf) {
		SharedPreferences settings = context.getSharedPreferences("FendeLix", 0);
		return settings.contains(perf);
	}
	
	
	static boolean isFoundGraphSettingShowDates(ContextWrapper context) {
		Log.e("FendeLix", "AFFORD " + getAttrGraphSettingShowDates(context));
		return isGlobalPrefFound(context, getAttrGraphSettingShowDates(context));
	}
	
	
	static Boolean loadGraphSettingShowDates(ContextWrapper context) {
		// Autoboxed from the primitive getter, so this never returns null.
		return Utilities.getGlobalPref(context, getAttrGraphSettingShowDates(context), false);
	}
	

	static void setGraphSettingGenerations(ContextWrapper context, int value) {
		// Values below 2 are stored as 2, which matches the floor in loadGraphSettingGenerations.
		Utilities.putGlobalPref(context, getAttrGraphSettingGenerations(context), value < 2 ? 2 : value);
	}


	static void setGraphSettingFont(ContextWrapper context, int value) {
		// This is stored unclamped, but loadGraphSettingFont raises anything below 8 on read.
		Utilities.putGlobalPref(context, getAttrGraphSettingFont(context), value);
	}
	
	
	static void setGraphSettingShowDates(ContextWrapper context, boolean value) {
		Utilities.putGlobalPref(context, getAttrGraphSettingShowDates(context), value);
	}

	
	static void removeGraphSettings(ContextWrapper context) {
		// Only the keys for the current orientation are removed. The other orientation keeps its
		// settings.
		Utilities.removeGlobalPref(context, getAttrGraphSettingGenerations(context));
		Utilities.removeGlobalPref(context, getAttrGraphSettingShowDates(context));
		Utilities.removeGlobalPref(context, getAttrGraphSettingFont(context));
	}


	static int incrementGraphSettingGenerations(ContextWrapper context) {
		
		SharedPreferences settings = context.getSharedPreferences("FendeLix", 0);
		SharedPreferences.Editor editor = settings.edit();
		// This starts from the clamped value, so with nothing stored the first increment stores 3.
		int value = loadGraphSettingGenerations(context);
		value++;
		editor.putInt(getAttrGraphSettingGenerations(context), value);
		editor.commit();
		return value;
	}

	
	static int decrementGraphSettingGenerations(ContextWrapper context) {
		
		SharedPreferences settings = context.getSharedPreferences("FendeLix", 0);
		SharedPreferences.Editor editor = settings.edit();
		// This starts from the clamped value, so with nothing stored the first decrement stores 1.
		// Reading it back still gives 2.
		int value = loadGraphSettingGenerations(context);
		value--;
		editor.putInt(getAttrGraphSettingGenerations(context), value);
		editor.commit();
		return value;
	}

	
}
