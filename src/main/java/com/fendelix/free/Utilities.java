package com.fendelix.free;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.util.Log;
import java.util.ArrayList;
import java.util.List;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Pair;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import com.fendelix.core.ImageViewRoundedCorner;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.provider.MediaStore;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import android.content.pm.PackageInfo;
import android.util.TypedValue;
import java.io.OutputStreamWriter;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
import android.os.Build;
import android.view.WindowManager;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.io.DataOutputStream;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ForegroundColorSpan;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Comparator;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.graphics.Paint;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import java.text.ParseException;
import org.json.JSONObject;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.res.Resources;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.PropertiesCredentials;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBMapper;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBQueryExpression;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.PaginatedQueryList;
import com.amazonaws.mobileconnectors.s3.transfermanager.Download;
import com.amazonaws.mobileconnectors.s3.transfermanager.TransferManager;
import com.amazonaws.mobileconnectors.s3.transfermanager.TransferProgress;
import com.amazonaws.mobileconnectors.s3.transfermanager.Upload;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.dynamodbv2.model.PutItemRequest;
import com.amazonaws.services.dynamodbv2.model.PutItemResult;
import com.amazonaws.services.s3.AmazonS3Client;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBAttribute;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBHashKey;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBIndexHashKey;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBRangeKey;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBTable;

/*
 * Static helpers for reading and writing shared preferences, family date formats, usage counters,
 * promotion checks and graph settings.
 */
public class Utilities {

	/**
	 * The extension is held without a leading dot, matching what getFileExtention returns, e.g.
	 * "ged" for "tree.ged".
	 */
	final static String GEDCOM_EXTENSION = "ged";
	
	
	
	/**
	 * Joins with ';' and adds no trailing separator, so ["I1","I2"] gives "I1;I2" and an empty
	 * list gives "". An element that itself contains ';', or is empty, does not survive a round
	 * trip through stringToList, because that method splits on ';' and drops empty pieces.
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
	 * Inverse of listToString. Null yields an empty list and empty pieces are skipped, so
	 * "I1;;I2;" gives [I1, I2]. The result is a fresh ArrayList that the caller may modify, which
	 * addBookmark, removeBookmark and removeMemberObject rely on when they add or remove ids
	 * before writing the list back.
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
	
	/**
	 * A non-empty share id marks the family as shared. unshareFamily passes "" to clear the mark,
	 * after which isSharedFamily reports false.
	 */
	static void markSharedFamily(ContextWrapper context, String familyName, String shareId) {
		// Each family keeps its own preferences file, "MyFamily_" plus the name. Global settings
		// live in "FendeLix".
		SharedPreferences settings = context.getSharedPreferences("MyFamily_" + familyName, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("shareId", shareId);
		editor.commit();
	}
	
	/**
	 * Stores the encoding name that the GEDCOM parser reports; importFamily records it after each
	 * parse. getGedcomEncoding returns "" when nothing was stored.
	 */
	static void setGedcomEncoding(ContextWrapper context, String familyName, String encoding) {
		SharedPreferences settings = context.getSharedPreferences("MyFamily_" + familyName, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("gedcomEncoding", encoding);
		editor.commit();
	}
	
	static String getGedcomEncoding(ContextWrapper context, String familyName) {
		SharedPreferences settings = context.getSharedPreferences("MyFamily_" + familyName, 0);
		String value = settings.getString("gedcomEncoding", "");
		return value;
	}
	
	
	/**
	 * A family counts as shared exactly when its stored shareId is non-empty; a missing key reads
	 * as "" and therefore as not shared.
	 */
	static boolean isSharedFamily(ContextWrapper context, String familyName) {
		SharedPreferences settings = context.getSharedPreferences("MyFamily_" + familyName, 0);
		String value = settings.getString("shareId", "");
		return !value.equals("");
	}
	
	
	/**
	 * Reads the same key that isSharedFamily tests and returns the id itself, or "" when the
	 * family is not shared.
	 */
	static String getMyFamilyShareId(Activity activity, String myFamilyName) {
		SharedPreferences settings = activity.getSharedPreferences("MyFamily_" + myFamilyName, 0);
		return settings.getString("shareId", "");
	}
	
	
	/**
	 * Once set, the flag changes defaults elsewhere: isFamilyRemindersEnabled defaults to off for
	 * sample families, and the graph, bookmark and family-count limits of the free build skip
	 * them.
	 */
	static void markSampleFamily(ContextWrapper context, String familyName) {
		SharedPreferences settings = context.getSharedPreferences("MyFamily_" + familyName, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("sample_family", true);
		editor.commit();
	}
	
	
	/**
	 * Every putFamilyPref and getFamilyPref overload opens the per-family file "MyFamily_" +
	 * familyName and, for writes, uses commit, which writes synchronously before returning. A null
	 * familyName yields the file "MyFamily_null".
	 */
	static void putFamilyPref(Context context, String familyName, String pref, int setting) {
		SharedPreferences settings = context.getSharedPreferences("MyFamily_" + familyName, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(pref, setting);
		editor.commit();
	}

	/**
	 * The putGlobalPref and getGlobalPref overloads work on the single global preferences file
	 * that all families share. SharedPreferences throws ClassCastException when a key is read with
	 * a getter of a different type than it was written with, so each key must keep one type.
	 */
	static void putGlobalPref(Context context, String pref, boolean setting) {
		SharedPreferences settings = context.getSharedPreferences("FendeLix", 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(pref, setting);
		editor.commit();
	}

	/**
	 * Removing a key that is absent has no effect; removeGraphSettings relies on this to drop the
	 * orientation-specific keys whether or not they were ever written. The log line is emitted at
	 * error level on every call.
	 */
	static void removeGlobalPref(Context context, String pref) {
		Log.e("FendeLix", "AFFORD " + pref);
		SharedPreferences settings = context.getSharedPreferences("FendeLix", 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.remove(pref);
		editor.commit();
	}
	
	/**
	 * Returns the value it stored, so a counter can be bumped in one expression, as the
	 * incrementLevelNamesFormat methods do with a get plus one.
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
	
	/**
	 * defaultValue is returned when the key is absent from the family file.
	 */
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

	
	/**
	 * Defaults to false, so a family counts as a sample only after markSampleFamily has run for
	 * it.
	 */
	static boolean isSampleFamily(Context context, String familyName) {
		SharedPreferences settings = context.getSharedPreferences("MyFamily_" + familyName, 0);
		boolean setting = settings.getBoolean("sample_family", false);
		return setting;
	}
	
	
	/**
	 * When the flag was never written, the default is the inverse of the sample flag: ordinary
	 * families start with reminders on and sample families with reminders off.
	 */
	static boolean isFamilyRemindersEnabled(Context context, String familyName) {
		SharedPreferences settings = context.getSharedPreferences("MyFamily_" + familyName, 0);
		boolean setting = settings.getBoolean("reminders_enabled", !isSampleFamily(context, familyName));
		return setting;
	}

	
	/**
	 * Scans every family directory returned by getMyFamilies and stops at the first one with
	 * reminders enabled. remindersToggle calls this to decide whether the shared alarm may be
	 * cancelled.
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
	 * Setter overload that shares its name with the query above; remindersToggle calls it before
	 * it reschedules or cancels the alarm.
	 */
	static void isFamilyRemindersEnabled(Context context, String familyName, boolean setting) {
		SharedPreferences settings = context.getSharedPreferences("MyFamily_" + familyName, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("reminders_enabled", setting);
		editor.commit();
	}
	

	/**
	 * The context must be an Activity whose intent carries the "FamilyName" extra; any other
	 * context fails the cast.
	 */
	static void putFamilyDateFormat(Context context, String format) {
		String familyName = ((Activity)context).getIntent().getStringExtra("FamilyName");
		putFamilyPref(context, familyName, "date_format", format);
	}
	

	public static String loadFamilyDateFormat(Activity activity) {
		return loadFamilyDateFormat(activity, activity.getIntent().getStringExtra("FamilyName"));
	}

	/**
	 * A format key may carry a language suffix, e.g. "date_format_month_name_first_lang_de". Such
	 * a key is honoured only while the device language matches; otherwise the base key without
	 * suffix is returned. With locale "fr", the example becomes "date_format_month_name_first".
	 * When nothing is stored the result is "date_format_month_name_second".
	 */
	public static String loadFamilyDateFormat(Context context, String familyName) {
		String sequence = getFamilyPref(context, familyName, "date_format", "date_format_month_name_second");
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

	
	/**
	 * Reads the counter that shareTreeIncrement bumps; it is 0 until the first increment.
	 */
	static int shareTreeCheck(ContextWrapper context, String familyName) {
		SharedPreferences settings = context.getSharedPreferences("MyFamily_" + familyName, 0);
		int tries = settings.getInt("share_member_tree", 0);
		return tries;
	}

	/**
	 * Reads, adds one and commits: starting from 0, the first call stores and returns 1. Two
	 * concurrent callers can both read the same value and store the same result.
	 */
	static int shareTreeIncrement(ContextWrapper context, String familyName) {
		SharedPreferences settings = context.getSharedPreferences("MyFamily_" + familyName, 0);
		SharedPreferences.Editor editor = settings.edit();
		int tries = settings.getInt("share_member_tree", 0);
		tries++;
		editor.putInt("share_member_tree", tries);
		editor.commit();
		return tries;
	}
	
	
	/**
	 * Number of exports started for this family. exportGedcomProgress bumps it at the start of
	 * every export, and exportGedcomFile refuses a large family's export in the free build once it
	 * reaches 3.
	 */
	static int saveExportsLargeCheck(ContextWrapper context, String familyName) {
		SharedPreferences settings = context.getSharedPreferences("MyFamily_" + familyName, 0);
		int tries = settings.getInt("exports_large", 0);
		return tries;
	}

	
	/**
	 * Same read-increment-commit pattern as shareTreeIncrement, on the "exports_large" key.
	 */
	static int saveExportsLargeIncrement (ContextWrapper context, String familyName) {
		SharedPreferences settings = context.getSharedPreferences("MyFamily_" + familyName, 0);
		SharedPreferences.Editor editor = settings.edit();
		int tries = settings.getInt("exports_large", 0);
		tries++;
		editor.putInt("exports_large", tries);
		editor.commit();
		return tries;
	}
	
	
	/**
	 * The load and increment counter methods below take the family from the activity intent's
	 * "FamilyName" extra, so they need an Activity even though the parameter type is
	 * ContextWrapper.
	 */
	static int loadCalendarBrowseCount(ContextWrapper context) {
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

	
	/**
	 * Returns the new count; checkCalendarBrowse compares the stored count with 55.
	 */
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


	/**
	 * Paid builds pass unconditionally. Free builds pass while the stored count is at most 55.
	 * This check only reads the counter; the count advances through incrementCalendarBrowseCount.
	 */
	static boolean checkCalendarBrowse(ContextWrapper context) {
		
		if(isPaidVersion(context)) {
			return true;
		}
		return (loadCalendarBrowseCount(context) <= 55);
	}

	
	/**
	 * Free builds allow at most two photo objects per member. When two or more are already linked
	 * to the intent's "memberIndex", the promotion is shown and false is returned. The database is
	 * opened and closed around this single lookup.
	 */
	static boolean checkAddMemberPhoto(Activity context) {

		if(!isPaidVersion(context)) {
			
			FamilyDbSource dbManager = new FamilyDbSource(context, context.getIntent().getStringExtra("FamilyName"));
			dbManager.open();
			List<String> memberObjectsId = dbManager.getMemberObjectsId(context.getIntent().getStringExtra("memberIndex"));
			dbManager.close();
			if(memberObjectsId.size() >= 2) {
				promoteAddMemberPhoto(context);
				return false;
			}
		}
		
		return true;
	}

	
	/**
	 * In free builds the action is allowed while the counter is 15 or less, and the counter is
	 * bumped each time, so counts 0 through 15 give 16 allowed uses. From count 16 on, the
	 * promotion is shown and false is returned without a further bump. Paid builds never touch the
	 * counter.
	 */
	static boolean checkPromoteLogShare(ContextWrapper context) {
		
		if(!isPaidVersion(context)) {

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
	
	/**
	 * Same gate as checkPromoteLogShare, applied to the undo/redo counter "log_do_count": 16
	 * allowed uses, then the promotion.
	 */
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

	/**
	 * Bumps no counter. It refuses only after both the share counter and the undo/redo counter
	 * have passed 15, so exhausting just one of them still allows viewing details.
	 */
	static boolean checkPromoteLogDetails(ContextWrapper context) {
		
		if(!isPaidVersion(context)) {
			if(loadLogDoCount(context) > 15 && loadLogShareCount(context) > 15) {
				logDetailsPromotion((Activity) context);
				return false;
			}
		}
		
		return true;
	}

	
	/**
	 * Flips the stored flag. loadGraphControlsVisibility defaults to true, so the first toggle
	 * stores and returns false.
	 */
	static boolean toggleGraphControlsVisibility(ContextWrapper context) {
		
		SharedPreferences settings = context.getSharedPreferences("FendeLix", 0);
		SharedPreferences.Editor editor = settings.edit();
		boolean visibility = false;
		if(!loadGraphControlsVisibility(context)) {
			visibility = true;
		}
		editor.putBoolean("graph_controls_visibility", visibility);
		editor.commit();
		return visibility;
	}
	
	
	/**
	 * Same toggle on "graph_show_spouses", which also defaults to true, so the first call hides
	 * spouses.
	 */
	static boolean toggleGraphShowSpouses(ContextWrapper context) {
		
		SharedPreferences settings = context.getSharedPreferences("FendeLix", 0);
		SharedPreferences.Editor editor = settings.edit();
		boolean spouses = false;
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
	
	
	/**
	 * Toggles "import_report", whose default is false, so the first call turns reports on.
	 * importGedcom reads it through loadImportReport to decide whether to write a report log.
	 */
	static boolean toggleImportReport(ContextWrapper context) {
		
		SharedPreferences settings = context.getSharedPreferences("FendeLix", 0);
		SharedPreferences.Editor editor = settings.edit();
		boolean value = false;
		if(!loadImportReport(context)) {
			value = true;
		}
		editor.putBoolean("import_report", value);
		editor.commit();
		return value;
	}

	
	/**
	 * Steps the zoom up by 0.25 and caps it at 3.0, so a stored 2.9 becomes 3.0 rather than 3.15.
	 */
	static void incrementGraphScaleRatio(ContextWrapper context) {
		
		SharedPreferences settings = context.getSharedPreferences("FendeLix", 0);
		SharedPreferences.Editor editor = settings.edit();
		float value = Math.min(loadGraphScaleRatio(context) + 0.25F, 3.0F);
		editor.putFloat("graph_scale_ratio", value);
		editor.commit();
	}

	
	/**
	 * Steps down by 0.25 with a floor of 0.25, so repeated calls from 1.0 give 0.75, 0.5, 0.25 and
	 * then 0.25 again.
	 */
	static void deincrementGraphScaleRatio(ContextWrapper context) {
		
		SharedPreferences settings = context.getSharedPreferences("FendeLix", 0);
		SharedPreferences.Editor editor = settings.edit();
		float value = loadGraphScaleRatio(context);
		value -= 0.25F;
		value = Math.max(value, 0.25F);
		editor.putFloat("graph_scale_ratio", value);
		editor.commit();
	}

	
	/**
	 * Restores the 1.0 that loadGraphScaleRatio also returns when nothing is stored.
	 */
	static void resetGraphScaleRatio(ContextWrapper context) {
		
		SharedPreferences settings = context.getSharedPreferences("FendeLix", 0);
		SharedPreferences.Editor editor = settings.edit();
		float value = 1.0F;
		editor.putFloat("graph_scale_ratio", value);
		editor.commit();
	}

	
	/**
	 * Multiplies the stored ratio, not a running value, and clamps the result to [0.25, 3.0]: a
	 * stored 2.5 with factor 1.5 gives 3.75, which is clamped to 3.0. With view true the result is
	 * only returned, so every preview call starts from the same stored ratio; with view false it
	 * is persisted as well.
	 */
	public static float factorGraphScaleRatio(ContextWrapper context, float factor, boolean view) {
		
		SharedPreferences settings = context.getSharedPreferences("FendeLix", 0);
		float value = loadGraphScaleRatio(context);
		value *= factor;
		value = Math.max(0.25F, Math.min(3.0F, value));
		if(!view) {
			SharedPreferences.Editor editor = settings.edit();
			editor.putFloat("graph_scale_ratio", value);
			editor.commit();
		}
		return value;
	}

	
	/**
	 * Written to the global file, so the filter applies to the calendar of every family.
	 */
	static void saveCalendarFilteroutPassedAwayMembers(ContextWrapper context, boolean filterout) {
		
		SharedPreferences settings = context.getSharedPreferences("FendeLix", 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("calendar_filterout_passed_away", filterout);
		editor.commit();
	}

	
	/**
	 * Global like the passed-away filter; loadCalendarFilteroutDivorcedSpouses reads it with a
	 * default of true.
	 */
	static void saveCalendarFilteroutDivorcedSpouses(ContextWrapper context, boolean filterout) {
		
		SharedPreferences settings = context.getSharedPreferences("FendeLix", 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("calendar_filterout_divorced", filterout);
		editor.commit();
	}

	
	/**
	 * Stored as a ';'-joined list of event names; loadCalendarEvents turns the names back into
	 * event type codes.
	 */
	static void saveCalendarEvents(ContextWrapper context, List<String> events) {
		
		SharedPreferences settings = context.getSharedPreferences("FendeLix", 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("calendar_events", listToString(events));
		editor.commit();
	}

	
	/**
	 * Defaults to true, so passed-away members are filtered out until the user turns this off.
	 */
	static boolean loadCalendarFilteroutPassedAwayMembers(ContextWrapper context) {
		return Utilities.getGlobalPref(context, "calendar_filterout_passed_away", true);
	}

	
	static boolean loadCalendarFilteroutDivorcedSpouses(ContextWrapper context) {
		return Utilities.getGlobalPref(context, "calendar_filterout_divorced", true);
	}
	

	static boolean loadGraphControlsVisibility(ContextWrapper context) {
		return Utilities.getGlobalPref(context, "graph_controls_visibility", true);
	}
	

	static boolean loadGraphShowSpouses(ContextWrapper context) {
		return Utilities.getGlobalPref(context, "graph_show_spouses", true);
	}
	

	/**
	 * Defaults to false, so import reports stay off until toggled.
	 */
	static boolean loadImportReport(ContextWrapper context) {
		return Utilities.getGlobalPref(context, "import_report", false);
	}
		
	
	static float loadGraphScaleRatio(ContextWrapper context) {
		return Utilities.getGlobalPref(context, "graph_scale_ratio", 1.0F);
	}

	
	// landscape and portrait keep separate settings for generations, font size and dates:

	static String getAttrGraphSettingGenerations(ContextWrapper context) {
		// Orientation decides the key: portrait appends "_port", landscape appends "_land", and an
		// undefined orientation keeps the unsuffixed key. getAttrGraphSettingFont and
		// getAttrGraphSettingShowDates follow the same scheme, so values saved in one orientation
		// do not appear in the other.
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

	
	/**
	 * True only if a value was written under the current orientation's key.
	 * loadGraphSettingGenerations cannot report "unset" because it clamps its -1 default up to 2.
	 */
	static boolean isFoundGraphSettingGenerations(ContextWrapper context) {
		return isGlobalPrefFound(context, getAttrGraphSettingGenerations(context));
	}

	
	static boolean isFoundGraphSettingFont(ContextWrapper context) {
		return isGlobalPrefFound(context, getAttrGraphSettingFont(context));
	}
	
	
	/**
	 * The -1 default and any stored value below 2 both read as 2, so at least two generations are
	 * shown.
	 */
	static int loadGraphSettingGenerations(ContextWrapper context) {
		int value = Utilities.getGlobalPref(context, getAttrGraphSettingGenerations(context), -1);
		if(value < 2) {
			value = 2;
		}
		return value;
	}
	
	
	/**
	 * Missing values and values below 8 both read as 8.
	 */
	static int loadGraphSettingFont(ContextWrapper context) {
		int value = Utilities.getGlobalPref(context, getAttrGraphSettingFont(context), -1);
		if(value < 8) {
			value = 8;
		}
		return value;
	}
	

	static boolean getGraphSettingVisibility(ContextWrapper context) {
		return Utilities.getGlobalPref(context, "graph_settings_visibility", false);
	}
	
	
	/**
	 * 0 until putGraphSettingScroll has saved a position.
	 */
	static int loadGraphSettingScroll(ContextWrapper context) {
		return Utilities.getGlobalPref(context, "graph_settings_scroll", 0);
	}
	
	
	/**
	 * Read-then-write toggle of a flag that defaults to false.
	 */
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
	
	
	/**
	 * Tests presence only, so a stored false or 0 still counts as found.
	 */
	static boolean isGlobalPrefFound(ContextWrapper context, String perf) {
		SharedPreferences settings = context.getSharedPreferences("FendeLix", 0);
		return settings.contains(perf);
	}
	
	
	/**
	 * Logs the key at error level before testing whether it is present.
	 */
	static boolean isFoundGraphSettingShowDates(ContextWrapper context) {
		Log.e("FendeLix", "AFFORD " + getAttrGraphSettingShowDates(context));
		return isGlobalPrefFound(context, getAttrGraphSettingShowDates(context));
	}
	
	
	/**
	 * Returns a boxed Boolean; the default false applies when no value exists for the current
	 * orientation.
	 */
	static Boolean loadGraphSettingShowDates(ContextWrapper context) {
		return Utilities.getGlobalPref(context, getAttrGraphSettingShowDates(context), false);
	}
	

	/**
	 * Clamps to at least 2 on write, matching the clamp applied on read.
	 */
	static void setGraphSettingGenerations(ContextWrapper context, int value) {
		Utilities.putGlobalPref(context, getAttrGraphSettingGenerations(context), value < 2 ? 2 : value);
	}


	/**
	 * Not clamped on write; loadGraphSettingFont raises anything below 8 back to 8 on read.
	 */
	static void setGraphSettingFont(ContextWrapper context, int value) {
		Utilities.putGlobalPref(context, getAttrGraphSettingFont(context), value);
	}
	
	
	static void setGraphSettingShowDates(ContextWrapper context, boolean value) {
		Utilities.putGlobalPref(context, getAttrGraphSettingShowDates(context), value);
	}

	
	/**
	 * Removes only the three keys of the current orientation. The other orientation's values and
	 * the unsuffixed keys remain.
	 */
	static void removeGraphSettings(ContextWrapper context) {
		Utilities.removeGlobalPref(context, getAttrGraphSettingGenerations(context));
		Utilities.removeGlobalPref(context, getAttrGraphSettingShowDates(context));
		Utilities.removeGlobalPref(context, getAttrGraphSettingFont(context));
	}


	/**
	 * Starts from the clamped value, so an unset key, read as 2, is stored as 3. No upper limit is
	 * applied.
	 */
	static int incrementGraphSettingGenerations(ContextWrapper context) {
		
		SharedPreferences settings = context.getSharedPreferences("FendeLix", 0);
		SharedPreferences.Editor editor = settings.edit();
		int value = loadGraphSettingGenerations(context);
		value++;
		editor.putInt(getAttrGraphSettingGenerations(context), value);
		editor.commit();
		return value;
	}

	
	/**
	 * Starts from the clamped value and subtracts one, so a stored 2 is written as 1; the next
	 * load still reads 2 because of the clamp.
	 */
	static int decrementGraphSettingGenerations(ContextWrapper context) {
		
		SharedPreferences settings = context.getSharedPreferences("FendeLix", 0);
		SharedPreferences.Editor editor = settings.edit();
		int value = loadGraphSettingGenerations(context);
		value--;
		editor.putInt(getAttrGraphSettingGenerations(context), value);
		editor.commit();
		return value;
	}

	
	//----------------------------------------------------------------------------------------------------
	/**
	 * increment the graph_settings_font initial value
	 * @param context: the Activity to use the storage of
	 * @return the new font value
	 */
	static int incrementGraphSettingFont(ContextWrapper context)
	{
		// Starts from the clamped font, so an unset key, read as 8, is stored as 9.
		SharedPreferences settings = context.getSharedPreferences("FendeLix", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		int currentFont = loadGraphSettingFont(context);
		int newFont = currentFont + 1; 
		editor.putInt(getAttrGraphSettingFont(context), newFont);
		editor.commit(); // Confirm edits!
		return newFont;
	}
	/**
	 * decrement the graph_settings_font initial value
	 * @param context: the Activity to use the storage of
	 * @return the new font value
	 */
	static int decrementGraphSettingFont(ContextWrapper context)
	{
		// A font of 8 is stored as 7, but loadGraphSettingFont reads it back as 8.
		SharedPreferences settings = context.getSharedPreferences("FendeLix", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		int currentFont = loadGraphSettingFont(context);
		int newFont = currentFont - 1; 
		editor.putInt(getAttrGraphSettingFont(context), newFont);
		editor.commit(); // Confirm edits!
		return newFont;
	}
	//----------------------------------------------------------------------------------------------------
	static List<Integer> loadCalendarEvents(ContextWrapper context)
	{
		// The default list of birth, engagement and marriage is used only when nothing was saved
		// under "calendar_events".
		SharedPreferences settings = context.getSharedPreferences("FendeLix", Activity.MODE_PRIVATE);
		List<String> defaultEvents=new ArrayList<String>();
		defaultEvents.add("birth");
		defaultEvents.add("engagement");
		defaultEvents.add("marriage");
		String setting = settings.getString("calendar_events", Utilities.listToString(defaultEvents));	
		List<String> items=Utilities.stringToList(setting);
		List<Integer> eventsSelected = new ArrayList<Integer>();
		// Map the stored event names to their event type codes
		for (String item : items)
		{
			// Names compare case-insensitively and unknown names are dropped. The codes match the
			// cases of getInfoGedcomTag: 60 is exported as BIRT, 70 as DEAT, 260 as ENGA and 270
			// as MARR.
			if (item.equalsIgnoreCase("birth"))
				eventsSelected.add(Integer.valueOf(60));
			else if (item.equalsIgnoreCase("death"))
				eventsSelected.add(Integer.valueOf(70));
			else if (item.equalsIgnoreCase("engagement"))
				eventsSelected.add(Integer.valueOf(260));
			else if (item.equalsIgnoreCase("marriage"))
				eventsSelected.add(Integer.valueOf(270));
		}
		return eventsSelected;
	}

	/**
	 * Uses a different default from loadCalendarEvents, only "birth". The pair tells whether the
	 * names "birth" and "death" are present, compared case-sensitively.
	 */
	static Pair<Boolean, Boolean> loadCalendarEventsx(ContextWrapper context)
	{
		SharedPreferences settings = context.getSharedPreferences("FendeLix", Activity.MODE_PRIVATE);
		String setting = settings.getString("calendar_events", "birth");	
		List<String> items=Utilities.stringToList(setting);
		return new Pair<Boolean, Boolean> (items.contains("birth"), items.contains("death"));
	}
	//----------------------------------------------------------------------------------------------------
	static int saveGraphViewsIncrement(ContextWrapper context)
	{
		// Counts graph openings in the global file, so the total is shared across families.
		// gotoGraphActivity bumps it only in free builds for non-sample families.
		SharedPreferences settings = context.getSharedPreferences("FendeLix", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		int graphViews = settings.getInt("graph_views", 0)+1;
		editor.putInt("graph_views", graphViews);
		editor.commit(); // Confirm edits!
		return graphViews;
	}
	//----------------------------------------------------------------------------------------------------
	static boolean isGraphAscen(ContextWrapper context)
	{
		// false until toggleGraphAscen or the setter overload stores true.
		SharedPreferences settings = context.getSharedPreferences("FendeLix", Activity.MODE_PRIVATE);
		boolean ascen = settings.getBoolean("graph_ancestor", false);
		return ascen;
	}
	/**
	 * Flips the flag and returns the new value.
	 */
	static boolean toggleGraphAscen(ContextWrapper context)
	{
		SharedPreferences settings = context.getSharedPreferences("FendeLix", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		boolean ascen = settings.getBoolean("graph_ancestor", false);
		editor.putBoolean("graph_ancestor", !ascen);
		editor.commit(); // Confirm edits!
		return (!ascen);
	}

	/**
	 * Setter overload that shares its name with the query above.
	 */
	static void isGraphAscen(ContextWrapper context, boolean ascen)
	{
		SharedPreferences settings = context.getSharedPreferences("FendeLix", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("graph_ancestor", ascen);
		editor.commit(); // Confirm edits!
	}
	//----------------------------------------------------------------------------------------------------
	public static void addBookmark(ContextWrapper context, String memberIndex)
	{
		// Bookmarks are a ';'-joined member list in the per-family file of the intent's family. No
		// duplicate check is made, so adding the same id twice stores it twice; removeBookmark's
		// List.remove then removes only one occurrence.
		SharedPreferences settings = context.getSharedPreferences("MyFamily_"+((Activity) context).getIntent().getStringExtra("FamilyName"), Activity.MODE_PRIVATE);
		String stored = settings.getString("bookmarks", "");
		List<String> books=Utilities.stringToList(stored);
		books.add(memberIndex);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("bookmarks", Utilities.listToString(books));
		editor.commit(); // Confirm edits!
	}
	//----------------------------------------------------------------------------------------------------
	public static void removeBookmark(ContextWrapper context, String memberIndex, boolean showMessage)
	{
		// List.remove on a String removes the first matching occurrence only. The toast needs a
		// UI-thread context.
		SharedPreferences settings = context.getSharedPreferences("MyFamily_"+((Activity) context).getIntent().getStringExtra("FamilyName"), Activity.MODE_PRIVATE);
		String stored = settings.getString("bookmarks", "");
		List<String> books=Utilities.stringToList(stored);
		books.remove(memberIndex);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("bookmarks", Utilities.listToString(books));
		editor.commit(); // Confirm edits!
		if (showMessage)
			Toast.makeText(context, context.getString(R.string.bookmark_removed), Toast.LENGTH_LONG).show();
	}
	//----------------------------------------------------------------------------------------------------
	public static void removeAllBookmarks(ContextWrapper context)
	{
		// Writes an empty string instead of removing the key; loadBookmarks reads both cases as an
		// empty list.
		SharedPreferences settings = context.getSharedPreferences("MyFamily_"+((Activity) context).getIntent().getStringExtra("FamilyName"), Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("bookmarks", "");
		editor.commit(); // Confirm edits!
	}
	//---------------------------------------------------------------------------------------
	public static List<String> loadBookmarks(Context activity)
	{
		// Needs an Activity context for the "FamilyName" extra even though the parameter type is
		// Context.
		SharedPreferences settings = activity.getSharedPreferences("MyFamily_"+((Activity) activity).getIntent ().getStringExtra("FamilyName"), Activity.MODE_PRIVATE);
		String stored = settings.getString("bookmarks", "");
		return Utilities.stringToList(stored);
	}
	//---------------------------------------------------------------------------------------
	static String getFileExtention(File file)
	{
	    // Returns the text after the last dot, without the dot: "tree.ged" gives "ged". A trailing
	    // dot ("tree.") or no dot at all gives "".
	    String fileName = file.getName();
	    String fileExtention = "";
	    int dotPos = fileName.lastIndexOf('.');
	    if (dotPos != -1 && fileName.length()>dotPos+1)
	    	fileExtention = fileName.substring(dotPos + 1);
	    return fileExtention;
	}
	
	/**
	 * Strips from the last dot, but only when that dot is not the first character, so ".ged" stays
	 * ".ged" and "a.b.jpg" becomes "a.b".
	 */
	static String getFileNoExtention(String fileName)
	{
	    int dotPos = fileName.lastIndexOf('.');
	    String fileNoExtention = fileName;
	    if (dotPos > 0)
	    	fileNoExtention = fileName.substring(0, dotPos);
	    return fileNoExtention;
	}
	
	static String getFamilyPath(Activity activity)
	{
		// Takes the family from the launching intent.
		return getFamilyPath(activity, activity.getIntent().getStringExtra("FamilyName"));
	}
	/**
	 * Family data lives in a directory named after the family inside the app's internal files
	 * directory; getMyFamilies lists families by enumerating those directories.
	 */
	static String getFamilyPath(Context context, String familyName)
	{
		return getFamilyPathFile(context, familyName).getAbsolutePath();
	}
	static File getFamilyPathFile(Context context, String familyName)
	{
		// The path is built by concatenation with '/', so a family name containing '/' would point
		// into a subdirectory; fixFamilyName replaces that character.
		return new File(context.getFilesDir().getAbsolutePath()+"/"+familyName);
	}
	//----------------------------------------------------------------------------------------------------
	public static String getStringDate(String string)
	{
		if (string==null)
			return "";
		if (string.length()==0)
			return "";
		int eolIndex = string.indexOf((char)10);
		if (eolIndex==-1)
			eolIndex = string.length();
		return string.substring(0, eolIndex);
	}
	//----------------------------------------------------------------------------------------------------
	public static String getDateYear(String date)
	{
		// The greedy leading group makes the last run of three or four digits win: "12 MAR 1901"
		// gives "1901" and "ABT 850" gives "850". When no such run exists the pattern does not
		// match and the input comes back unchanged, e.g. "UNKNOWN". A null date throws.
		return date.replaceFirst("(.*)(^|\\D)([0-9]{3,4})(\\D|$)(.*)", "$3");
	}
	//----------------------------------------------------------------------------------------------------
	public static String getStringYear(String string)
	{
   		String date = getStringDate(string);
   		if (date==null) return ""; 
		return getDateYear (date);
	}
	//----------------------------------------------------------------------------------------------------
	public static String getMemberBirthDeathSummaryShort(Member member)
	{
		// The birth date is reduced to its year only when a death year is found: birth "3 MAY
		// 1890" with death "1950" gives "1890 - 1950", and a missing birth year shows as "...".
		// Without a death date, the full birth date text is returned, not just its year.
		String strBirthDeath;
		String deathYear = getDateYear(member.deathDate);
		if (isEmpty(deathYear)==false)
		{
			String birthYear = getDateYear(member.birthDate); 
			if (isEmpty(birthYear))
				birthYear = "...";
			strBirthDeath = birthYear + " - " + deathYear; 
		}
		else
		{
			strBirthDeath = member.birthDate; 
		}
		return strBirthDeath;
	}
	//----------------------------------------------------------------------------------------------------
	public static void fillMemberLayout(Context context, Member member, String familyPath, TextView textViewName, TextView textViewDate, ImageViewRoundedCorner imageViewPhoto)
	{
		fillMemberLayout(context, member, familyPath, textViewName, textViewDate, imageViewPhoto, true, true, "");
	}
	//----------------------------------------------------------------------------------------------------
	public static void fillMemberLayout(Context context, Member member, String familyPath, TextView textViewName, TextView textViewDate, ImageViewRoundedCorner imageViewPhoto, boolean showBirthYear, boolean showDeathYear, String defaultDesc)
	{
		// The date line is built from the dates that are present and allowed. Birth "1900" with
		// death "1950" gives "1900 - 1950", a death without a birth gives "... - 1950", and with
		// showBirthYear false only the death date appears, without a dash. defaultDesc is shown
		// when no date qualifies, and the view is hidden when the text is empty.
		textViewName.setText(Utilities.formatNameList(context, member.firstNameEx));
		
		String infoBirthDeath = defaultDesc;
		if(Utilities.isEmpty(member.birthDate)==false&&showBirthYear)
			infoBirthDeath = member.birthDate;
		if(Utilities.isEmpty(member.deathDate)==false&&showDeathYear)
		{
			if (infoBirthDeath.length()==0 && showBirthYear)
				infoBirthDeath = "...";
			if (showBirthYear)
				infoBirthDeath += " - ";
			infoBirthDeath += member.deathDate;
		}
		textViewDate.setText(infoBirthDeath);
		textViewDate.setTextColor(Color.DKGRAY);
		textViewDate.setVisibility(infoBirthDeath.length()!=0 ? View.VISIBLE : View.GONE);
		
		//Set Photo
		int photoDipWidth = 40, photoDipHeight = 45, photoPadding=3 ;
		// SEX_UNKNOWN is the fallback sex, which matters only when member is null.
		Utilities.setPhoto(imageViewPhoto, member, familyPath, photoDipWidth, photoDipHeight, photoPadding, Member.Sex.SEX_UNKNOWN);
	}
	//----------------------------------------------------------------------------------------------------
	public static void setPhoto(ImageViewRoundedCorner photoView, Member member, String familyPath, int dpWidth, int dpHeight, int defaultPhotoPadding, Member.Sex defaultSex) {
		// dp sizes are converted with the display density and truncated: 40 dp at density 1.5 is
		// 60 px.
		final float scale = photoView.getResources().getDisplayMetrics().density;
		int pixelsW = (int) (dpWidth * scale);
		int pixelsH = (int) (dpHeight * scale);
		int padding = (int) (defaultPhotoPadding * scale);
		Bitmap photo = null;
		if (member!=null)
		{
			//Check if member has photo
			photo = member.getPhotoBitmap(familyPath, pixelsW, pixelsH);
		}
		if (photo != null)
		{ //Set member photo
			photoView.setRounded(true);
			photoView.setScaleType(ImageView.ScaleType.CENTER);
			photoView.setPadding(0, 0, 0, 0);
			// smaller is false, so the scale is chosen to cover the whole box and the CENTER scale
			// type crops the overflow. A 400x300 photo for a 40x45 px box becomes 60x45.
			photo=Utilities.smartScaledBitmap(photo, true, pixelsW, pixelsH, false);
			photoView.setImageBitmap(photo);
		}
		else 
		{//Set default photo
			// Without a photo, the default icon is padded and fitted. Female members get the
			// female drawable; every other sex, including unknown, gets the generic member
			// drawable.
			photoView.setRounded(false);
			photoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			photoView.setPadding(padding, padding, padding, padding);
			final boolean isFamale;
			if (member!=null)
				isFamale=(member.getSex() == Member.Sex.SEX_FEMALE);
			else
				isFamale=(defaultSex == Member.Sex.SEX_FEMALE);
			if (isFamale)
				photoView.setImageResource(R.drawable.female);
			else
				photoView.setImageResource(R.drawable.member);
		}
	}
	//----------------------------------------------------------------------------------------------------
	static void getFullVersion(Activity activity)
	{
        // Opens the paid app's store listing through whatever handles ACTION_VIEW. Unlike chooser,
        // nothing here checks that a handler exists.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.fendelix.app"));
        activity.startActivity(browserIntent);
	}
	//----------------------------------------------------------------------------------------------------
	public static void chooser(Activity activity, Intent intent, String chooserTitle)
	{
		// Queries the package manager first so that startActivity is not called when no app can
		// handle the intent, which would throw ActivityNotFoundException.
		if (!activity.getPackageManager().queryIntentActivities (intent,0).isEmpty())
			activity.startActivity(Intent.createChooser(intent, chooserTitle));
		else
			Toast.makeText(activity, "No app to complete this action!", Toast.LENGTH_LONG).show();
	}
	public static void shareApp(Activity activity)
	{
		// Shares a fixed promotional text that contains this package's own store id, through the
		// chooser.
		Intent browserIntent = new Intent(Intent.ACTION_SEND);
        browserIntent.setType("text/plain");
        browserIntent.putExtra(Intent.EXTRA_TEXT, "I use #FendeLix Android app. It allows you to view and build your family tree while you are on the go!\n\nhttps://play.google.com/store/apps/details?id="+activity.getPackageName());
        chooser (activity, browserIntent, activity.getString(R.string.share_app));
	}
	public static void rateApp(Activity activity)
	{
		// Uses the market scheme with this package's own name, so the free and paid builds each
		// open their own listing.
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+activity.getPackageName()));
        chooser (activity, browserIntent, activity.getString(R.string.rate_app));
	}
	/**
	 * Unknown ids fall through the switch, and the method returns true for them just as for
	 * handled ones. The language item opens dialog id 1024 through the activity's managed dialogs.
	 */
	public static boolean onOptionsItemSelected(final Activity activity, int optionID) 
	{
        switch (optionID) 
        {
        case R.id.lang_item:
        	activity.showDialog(1024);
        	break;
        case R.id.buy_item:
        {
        	Utilities.getFullVersion(activity);
        } break;
        case R.id.help_item:
        {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.genealogy-help.example/help.htm"));
            activity.startActivity(browserIntent);
        } break;
        case R.id.share_app_item:
        {
        	shareApp(activity);
        } break;
        case R.id.rate_app_item:
        {
        	rateApp(activity);
        } break;
        case R.id.about_item:
        {
            Intent intent = new Intent(activity, AboutActivity.class);
            activity.startActivity(intent);
        } break;
    	}
        return true;
	}
//----------------------------------------------------------------------------------------------------
	public static void gotoGraphActivity(Activity activity, String memberIndex)
	{
		// Free builds on non-sample families count every attempt. From the 300th attempt on, the
		// promotion is shown and navigation is cancelled, so 299 openings are allowed. The counter
		// still rises on refused attempts.
		boolean cancel=false;
		if (Utilities.isPaidVersion(activity)==false && Utilities.isSampleFamily(activity, activity.getIntent().getStringExtra("FamilyName"))==false)
		{
			int views = Utilities.saveGraphViewsIncrement(activity);
			if (views >= 300)
			{
				Utilities.promoteFullVersion(activity, activity.getString(R.string.msg_free_version_tree_navigation)+activity.getString(R.string.msg_get_full_version));
				cancel=true;
			}
		}
		if (!cancel)
		{
		// The target member and the current family are passed as extras, so GraphActivity's own
		// intent carries "FamilyName" for the helpers above.
		Intent intent = new Intent(activity, GraphActivity.class);
		intent.putExtra("FamilyName", activity.getIntent().getStringExtra("FamilyName"));	
		intent.putExtra("memberIndex", memberIndex);
		activity.startActivity(intent);
		}
	}
//----------------------------------------------------------------------------------------------------
	public static void gotoPageCalendar(Activity activity, String familyName, String memberIndex)
	{
		Intent intent = new Intent(activity, CalendarActivity.class);
		intent.putExtra("FamilyName", familyName);	
		// The member extra is left out when the index is empty.
		if (Utilities.isEmpty(memberIndex)==false)
			intent.putExtra("memberIndex", memberIndex);	
		activity.startActivity(intent);
	}
//----------------------------------------------------------------------------------------------------
	public static void gotoMembersPage(Activity activity, String familyName)
	{
		Intent intent = new Intent(activity, MembersActivity.class);
		intent.putExtra("FamilyName", familyName);
		activity.startActivity(intent);
	}
//----------------------------------------------------------------------------------------------------
	public static void gotoProfileActivity(Activity activity, String memberIndex)
	{
		gotoProfileActivity(activity, memberIndex, false);
	}
//----------------------------------------------------------------------------------------------------
	public static void gotoProfileActivity(Activity activity, String memberIndex, boolean forwardToInfo)
	{
        // forwardToInfo is added only when true, so receivers see a missing extra rather than
        // false.
        Intent intent = new Intent(activity, ProfileActivity.class);
        intent.putExtra("FamilyName", activity.getIntent().getStringExtra("FamilyName"));
        intent.putExtra("memberIndex", memberIndex);
        if (forwardToInfo)
        	intent.putExtra("forwardToInfo", true);
        activity.startActivity(intent);
	}
//----------------------------------------------------------------------------------------------------
	public static void gotoSharedFamilyAcitvity(Activity activity, String familyId, String familyName)
	{
		Intent intent = new Intent(activity, FamilySharedActivity.class);
		intent.putExtra("FamilyName", familyName);
		intent.putExtra("familyShareId", familyId);
		activity.startActivity(intent);
	}
	//----------------------------------------------------------------------------------------------------
	 static void promoteFullVersion(final Activity activity, String msg)
	{
		    // Positive opens the store page; negative only closes the dialog.
		    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
		        @Override
		        public void onClick(DialogInterface dialog, int which) {
		            switch (which){
		            case DialogInterface.BUTTON_POSITIVE:
		            	Utilities.getFullVersion(activity);
		                break;

		            case DialogInterface.BUTTON_NEGATIVE:
		                break;
		            }
		        }
		    };

	        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
	        builder.setTitle(activity.getString(R.string.free_version));
	        builder.setMessage(msg);
	        builder.setPositiveButton(activity.getString(R.string.yes), dialogClickListener);
	        builder.setNegativeButton(activity.getString(R.string.no), dialogClickListener);
	        builder.show();
	}
	//---------------------------------------------------------------------------------------
	static void calendarBrowsePromotion(Activity activity)
	{
		// Every promotion helper below appends the localized "get full version" text to a fixed
		// message and goes through promoteFullVersion.
		promoteFullVersion(activity, "You are using the free version of FendeLix app. Unlimited calendar browsing is allowed for the full version but limited browsing is allowed for the free version.\n\n"+activity.getString(R.string.msg_get_full_version));
	}
	static void logSharePromotion(Activity activity)
	{
		promoteFullVersion(activity, "You are using the free version of FendeLix app. Unlimited log share operation is allowed for the full version but it is limited for the free version.\n\n"+activity.getString(R.string.msg_get_full_version));
	}
	static void promoteAddMemberPhoto(final Activity activity)
	{
		promoteFullVersion(activity, "You are using the free version of FendeLix app. Unlimited member photos are allowed for the full version but only 2 photos per member are allowed for the free version.\n\n"+activity.getString(R.string.msg_get_full_version));
	}
	static void logDoPromotion(Activity activity)
	{
		promoteFullVersion(activity, "You are using the free version of FendeLix app. Unlimited log undo/redo operation is allowed for the full version but it is limited for the free version.\n\n"+activity.getString(R.string.msg_get_full_version));
	}
	static void logDetailsPromotion(Activity activity)
	{
		promoteFullVersion(activity, "You are using the free version of FendeLix app. Unlimited log details can be viewed for the full version but it is limited for the free version.\n\n"+activity.getString(R.string.msg_get_full_version));
	}
	public static void addBookmarkPaid(Activity activity, String memberIndex)
	{

		// Free builds on non-sample families may hold a single bookmark. With one already stored,
		// the promotion is shown and nothing is added.
		if (Utilities.isPaidVersion(activity)==false && 
		(Utilities.isSampleFamily(activity, activity.getIntent().getStringExtra("FamilyName"))==false)
		&& Utilities.loadBookmarks(activity).size()>=1)
		{
			promoteFullVersion(activity, activity.getString(R.string.msg_free_version_bookmarks, 1)+activity.getString(R.string.msg_get_full_version));
		}
		else
		{
			Utilities.addBookmark(activity, memberIndex);
			Toast.makeText(activity, activity.getString(R.string.bookmark_added), Toast.LENGTH_LONG).show();
		}
	}
	public static boolean checkBookmark(Context context, String memberIndex) 
	{
		// Exact string match against the stored list of the intent's family.
		List<String> bookmarks=Utilities.loadBookmarks(context);
		return (bookmarks.contains(memberIndex));
	}

	public static String normalizeUrl(String givenUrl) 
	{
		// Encodes spaces only; other characters pass through unchanged.
		return givenUrl.replaceAll (" ", "%20");
	}
	
	public static String urlArgsCommon(Activity activity)
	{
		// Falls back to -1 when the package info cannot be read, so the server sees
		// clientVersion=-1.
		int versionCode = -1;
		try {
			versionCode = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {}
		// Query-string fragment shared by the share-server requests; it carries the client
		// platform and the version code.
		return "pass=YOUR_PASSWORD&clientSystem=Android&clientVersion="+Integer.toString(versionCode);
	}
	
	public static void rewindToFamilies(Activity fromActivity)
	{
		rewindToFamilies(fromActivity, "");
	}
	public static void rewindToFamilies(Activity fromActivity, String selectedFamilyName)
	{
        // The FamilyName extra is added only when a non-empty name is given.
        Intent intent = new Intent(fromActivity, FamiliesActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		if  (Utilities.isEmpty(selectedFamilyName)==false)
			intent.putExtra("FamilyName", selectedFamilyName);
        fromActivity.startActivity(intent);
	}
	
	/**
	 * Counts the families that are not samples: for ["Sample", "Smith", "Jones"] with only
	 * "Sample" marked, the result is 2.
	 */
	private static int getUserFamiliesCount(Activity activity, List<String>myFamilies)
	{
		int x=0;
        for (String familyName: myFamilies)
        {
        	if (isSampleFamily(activity, familyName))
        		continue;
        	++x;
        }
        return x;
	}
	
	/**
	 * Free builds may own a single non-sample family. When one already exists, the promotion is
	 * shown and false is returned.
	 */
	static boolean checkFamilies(Activity activity, List<String> myFamilies)
	{
		boolean okay = true;
		if (Utilities.isPaidVersion(activity)==false)
		{
			if (getUserFamiliesCount(activity, myFamilies)>=1)
			{
				Utilities.promoteFullVersion(activity, activity.getString(R.string.msg_free_version_families, 1)+activity.getString(R.string.msg_get_full_version));
				okay=false;
			}
		}
		return okay;
	}
	// Function to download a file from web server.
	public static boolean downloadFileProgress(final Activity activity, final String fileOnServer, final String fileOnDisk, final Handler handler, ProgressDialog progressBarObj, String progressMessage)
	{
		// Show progress dialog.
		final ProgressDialog progressBar;
		// A supplied dialog is reused as is, with only its message replaced; otherwise a new one
		// is configured and shown here. The download runs on a new thread and the method returns
		// true immediately, without waiting for the result.
		if (progressBarObj==null)
			progressBar= new ProgressDialog(activity);
		else
			progressBar = progressBarObj;
		final String PROGRESS_MESSAGE = progressMessage+"\n\n";
		progressBar.setMessage(PROGRESS_MESSAGE);
		if (progressBarObj==null)
		{
			progressBar.setCancelable(false);
			progressBar.setIndeterminate(true);
			progressBar.show();
		}
        // Initiate handler for progress dialog.
        final Handler progressHandler = new Handler()
        {
            // The Handler is bound to the calling thread's Looper, so this method must be called
            // on the UI thread. The worker posts percentage strings that are shown under the fixed
            // message.
            @Override
            public void handleMessage(Message msg) {
                progressBar.setMessage(PROGRESS_MESSAGE+(String)msg.obj);
            }
        };
        // Create and start download thread.
        new Thread(new Runnable() {
            public void run() {
                // The result of downloadFile is not checked, so the caller's handler gets its
                // message, with obj set to fileOnDisk and arg1 set to 100, whatever the outcome.
                Utilities.downloadFile(activity, fileOnServer, fileOnDisk, progressHandler);
                progressBar.dismiss();
                if (handler!=null)
                {
	        		Message msg = new Message();
	        		msg.obj = fileOnDisk; //The filename
	        		msg.arg1 = 100; //100%
	        		handler.sendMessage(msg);
                }
            }
        }).start();

		return true;
	}
	
	public static boolean downloadFile(Activity activity, String fileOnServer, String fileOnDisk, Handler progressHandler) {
		try {
    		// Spaces in the address are encoded before the URL is parsed.
    		String fileUrl = normalizeUrl(fileOnServer);
			URL url = new URL(fileUrl);
			File file = new File(fileOnDisk);
			
	        long startTime = System.currentTimeMillis();
	        Log.d("ImageManager", "download begining");
	        Log.d("ImageManager", "download url:" + url);
	        Log.d("ImageManager", "downloaded file name:" + fileOnDisk);

            /* Open a connection to that URL. */
			URLConnection ucon = url.openConnection();
			
			/* Get Size */
			int contentLength = ucon.getContentLength();
			Log.e("FendeLix", "downloadFile:: contentLenght="+contentLength);
			// The size label switches to MB once the KB figure reaches four digits: 2,500,000
			// bytes is 2441 KB, so it shows "2MB". An unknown length of -1 gives "0KB", and the
			// percentage text below stays empty.
			String size = Integer.toString( (int) (contentLength/1024.0F) );
			String sizeUnit = "KB";
			if (size.length()>3)
			{
				size = Integer.toString( (int) (contentLength/1048576.0F) );
				sizeUnit = "MB";
			}
			
            /* Define InputStreams to read from the URLConnection. */
            InputStream is = ucon.getInputStream();
            BufferedInputStream bis = new BufferedInputStream(is);
            FileOutputStream writer = null;
            try {

            /*
             * Read bytes to the Buffer until there is nothing more to read(-1).
             */
            int current = 0;
            int total = 0;
            // Copies in 100-byte chunks and sends one progress message per chunk.
            byte[] buffer = new byte[100];
            	writer = new FileOutputStream(file);
            while ((current = bis.read(buffer, 0, buffer.length)) != -1) {
                    writer.write(buffer, 0, current);
                    total += current;
            		if (progressHandler!=null)
            		{
	            		Message msg = new Message();
	            		// Percentage of the bytes received so far: 512,000 of 2,048,000 bytes
	            		// gives 25. When the server sent no length, the message text is empty.
	            		msg.obj = contentLength>0?"" + (int)( (float)total/contentLength* 100)+"%        ("+activity.getString(R.string.size)+": "+size+sizeUnit+")":""; 
	            		progressHandler.sendMessage(msg);
            		}
            	}
            } finally {
            	// The nested finally closes the input stream even when closing the file writer
            	// throws.
            	try {
            		if (writer != null)
            			writer.close();
            	} finally {
            		bis.close();
            	}
            }

	        Log.d("ImageManager", "download ready in"
	                + ((System.currentTimeMillis() - startTime) / 1000)
	                + " sec");

			return true;

		} catch (FileNotFoundException e) {
			 // Both failures only log and fall through to return false; a partly written file
			 // stays on disk.
			 Log.d("ImageManager", "Error: " + e);
		} catch (IOException e) {
			 Log.d("ImageManager", "Error: " + e);
		}
		return false;
		
	}

    /**
     * Creates missing parents first by recursion, then the directory itself. Returns true when the
     * directory already existed, otherwise the result of the final mkdir.
     */
    public static boolean createDirectory(File file)
    {
        if ((file == null) || (file.exists()))
            return true;

        createDirectory(file.getParentFile());

        return file.mkdir();
    }

    /**
     * Derives the family name from the GEDCOM file name: "/sdcard/smith.ged" gives a new directory
     * "Smith" under the app files and the pair ("Smith", "/sdcard"). The creation time, source
     * path and source modification time are stored in the family preferences, where the sync
     * methods later read them. A file name without an extension, or starting with a dot, leaves
     * the family name empty.
     */
    public static Pair<String, String> createFamily(Activity activity, final String gedcomFilePath)
    {
        int slashPos = gedcomFilePath.lastIndexOf('/');
        String filePath = "";
        if (slashPos > 0)
            filePath = gedcomFilePath.substring(0, slashPos);

        String fileName = Utilities.getFileNameFreeDelimeter(gedcomFilePath);
        int dotPos = fileName.lastIndexOf('.');
        String familyName = "";
        if (dotPos > 0)
        {
            familyName = fileName.substring(0, dotPos);
            // Upper-cases only the first letter; the rest keeps its case.
            familyName = familyName.substring(0, 1).toUpperCase() + familyName.substring(1, dotPos);
            familyName = findUniqueFamilyName(activity, familyName, true);
        }

        File newFilesDir = getFamilyPathFile(activity, familyName);
        // The directory is created before any preference is written, so getMyFamilies lists the
        // new family from this point on.
        createDirectory(newFilesDir);

        String dateNow = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        putFamilyPref(activity, familyName, "family_create_date", dateNow);
        putFamilyPref(activity, familyName, "family_source_path", gedcomFilePath);
        File fileGedcom = new File(gedcomFilePath);
        long timestamp = fileGedcom.lastModified();
        // Modification time of the source file; syncFamilyGedcomOrg compares it with the file's
        // current time to detect outside edits.
        putFamilyPref(activity, familyName, "family_source_timestamp", timestamp);

        return new Pair<>(familyName, filePath);
    }

    /**
     * Appends suffixes until a free directory name is found: when "Smith" is taken the result is
     * "Smith II", then "Smith III", "Smith IIII" and so on. If canonicalizing the path throws
     * IOException, the name is returned unchecked.
     */
    private static String findUniqueFamilyName(Activity activity, String familyName, boolean addSpace)
    {
        File filesDir = activity.getFilesDir();
        try {
            File file = new File(filesDir.getCanonicalPath() + '/' + familyName);
            if (file.exists())
            {
                String newFamilyName = familyName + ((addSpace) ? " I" : "") + "I";
                return findUniqueFamilyName(activity, newFamilyName, false);
            }
            else
                return familyName;
        } catch (IOException e) {}

        return familyName;
    }

    /**
     * Copies until end of stream in 1 KB chunks. Neither stream is closed here; the caller owns
     * both.
     */
    static void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    /**
     * Returns true only if the copy finished and the output closed without error; any failure,
     * including a missing source, gives false. The destination file is opened before the source.
     */
    static boolean copyFilePro(String sourceFileName, String destFileName)
    {
        InputStream in = null;
        OutputStream out = null;
        boolean res = false;

        try
        {
            out = new FileOutputStream(new File(destFileName));
            in = new FileInputStream(sourceFileName);
            copyFile(in, out);
            out.close();
            res = true;
        }
        catch (FileNotFoundException fnfe1)
        {
        }
        catch (IOException e)
        {
        }
        finally
        {
            try { if (in != null) in.close(); } catch (IOException ignore) {}
            try { if (out != null) out.close(); } catch (IOException ignore) {}
        }

        return res;
    }

    /**
     * Deletes files, recurses into subdirectories and finally removes the directory itself. A null
     * listing, as for a missing path, skips straight to the final delete.
     */
    static void removeDirectory(File dirPath)
    {
        if (dirPath.listFiles() != null) {
            for (File file : dirPath.listFiles()) {
                if (file.isFile())
                    file.delete();
                else
                    removeDirectory(file);
            }
        }

        dirPath.delete();
    }

    /**
     * Asks a server script for the files under relativeDir and keeps only the lines between
     * "---BEGIN---" and "---END---". Each failure returns what was collected so far, usually an
     * empty list.
     */
    static List<String> listFiles(final String relativeDir)
    {
        List<String> files = new ArrayList<String>();
        DataInputStream dis = null;

        URL theURL;
        try {
            String urlStr = "http://www.tree-share.example/scripts/listFiles.php?path=../sharedFamilies/" + relativeDir;
            // Spaces become %20 before the URL is parsed.
            urlStr = urlStr.replaceAll(" ", "%20");
            theURL = new URL(urlStr);
        } catch (MalformedURLException ex) {
            return files;
        }

        HttpURLConnection conn;
        try {
            conn = (HttpURLConnection) theURL.openConnection();
        } catch (IOException e) {
            return files;
        }
        conn.setDoInput(true);
        conn.setDoOutput(true);
        conn.setUseCaches(false);

        try
        {
            dis = new DataInputStream(conn.getInputStream());
            StringBuilder response = new StringBuilder();
            try {
                String readLine;
                boolean readFileName = false;
                while (((readLine = dis.readLine()) != null)) {
                    response.append(readLine).append('\n');
                    if (readLine.equalsIgnoreCase("---END---"))
                        break;
                    if (readFileName)
                        files.add(readLine);
                    if (readLine.equalsIgnoreCase("---BEGIN---"))
                        readFileName = true;
                }
            } catch (IOException ex1) {
                return files;
            }
        }
        catch (IOException iox)
        {
            return files;
        }
        finally
        {
            if (dis != null)
            {
                try {
                    dis.close();
                } catch (IOException x) {
                    return files;
                }
            }
        }

        return files;
    }

    /**
     * The paid build is recognized only by its package name; the free-build gates above all go
     * through this check.
     */
    static boolean isPaidVersion(Context context)
    {
        return context.getPackageName().equals("com.fendelix.app");
    }

    /**
     * Renames three things for a family: its files directory, its database file "<name>.db", and
     * its preferences file, the last by copying every entry and then clearing the old file.
     * Nothing happens when the two names are equal. The context must be an Activity because of the
     * cast in the first step.
     */
    static void renameMyFamily(Context context, String familyNameOld, String familyNameNew)
    {
        if (!familyNameOld.equals(familyNameNew)) {
            // rename directory
            File familyDirPath = getFamilyPathFile((Activity) context, familyNameOld);
            File familyDirPathNew = new File(familyDirPath.getParent(), familyNameNew);
            familyDirPath.renameTo(familyDirPathNew);

            // rename database
            File databasePath = context.getDatabasePath(familyNameOld + ".db");
            File databasePathNew = new File(databasePath.getParent(), familyNameNew + ".db");
            databasePath.renameTo(databasePathNew);

            // rename preferences
            SharedPreferences settingsOld = context.getSharedPreferences("MyFamily_" + familyNameOld, 0);
            SharedPreferences settingsNew = context.getSharedPreferences("MyFamily_" + familyNameNew, 0);

            SharedPreferences.Editor editorNew = settingsNew.edit();
            Map<String, ?> all = settingsOld.getAll();
            for (Map.Entry<String, ?> x : all.entrySet())
            {
                // Values are copied by exact boxed type; string sets and any other type are not
                // carried over to the new file.
                if (x.getValue().getClass().equals(Boolean.class))
                    editorNew.putBoolean(x.getKey(), (Boolean) x.getValue());
                else if (x.getValue().getClass().equals(Float.class))
                    editorNew.putFloat(x.getKey(), (Float) x.getValue());
                else if (x.getValue().getClass().equals(Integer.class))
                    editorNew.putInt(x.getKey(), (Integer) x.getValue());
                else if (x.getValue().getClass().equals(Long.class))
                    editorNew.putLong(x.getKey(), (Long) x.getValue());
                else if (x.getValue().getClass().equals(String.class))
                    editorNew.putString(x.getKey(), (String) x.getValue());
            }
            editorNew.commit();

            SharedPreferences.Editor editorOld = settingsOld.edit();
            editorOld.clear();
            editorOld.commit();
        }
    }

    /**
     * Inserts "_<counter>" before the extension until the name is free: with "photo.jpg" and
     * "photo_1.jpg" present, the result is photo_2.jpg. Counter 0 tries the name unchanged. The
     * counter is always applied to the original fileName, so suffixes do not pile up.
     */
    static File getUniqueFile(String pathName, String fileName, int counter)
    {
        String newFileName = fileName;

        if (counter > 0) {
            int dotIndex = fileName.lastIndexOf('.');
            String fileNameMain = "";
            if (dotIndex >= 1)
                fileNameMain = fileName.substring(0, dotIndex);
            String fileNameExt = "";
            if (dotIndex >= 0)
                fileNameExt = fileName.substring(dotIndex);
            newFileName = fileNameMain + '_' + Integer.toString(counter) + fileNameExt;
        }

        File file = new File(pathName + "/" + newFileName);
        if (file.exists())
            file = getUniqueFile(pathName, fileName, counter + 1);

        return file;
    }

    /**
     * Re-encodes instead of copying bytes: the photo is decoded at about one megapixel with EXIF
     * rotation by smartBitmapPro and written as a quality-100 JPEG under a unique ".jpg" name in
     * the family directory. Returns (false, null) when the file is not a decodable image and
     * (false, file) when writing fails. importPhotosPro passes silent true because it runs on a
     * worker thread, where toasts cannot be shown.
     */
    static Pair<Boolean, File> copyPhoto(Context context, String familyName, String photoFilePath, boolean silent)
    {
        Pair pair;

        if (!isPhotoFound(photoFilePath))
        {
            if (!silent)
                Toast.makeText(context, context.getString(R.string.unrecognized_photo_file), Toast.LENGTH_LONG).show();
            pair = new Pair(false, null);
        }
        else {
            File photoFileUnique = null;
            try {
                Bitmap bitmap = smartBitmapPro(photoFilePath, -1, -1);
                String photoFileName = getFileNoExtention(getFileNameOnDisk(photoFilePath)) + ".jpg";
                photoFileUnique = getUniqueFile(getFamilyPathFile(context, familyName).getCanonicalPath(), photoFileName, 0);

                FileOutputStream destination = new FileOutputStream(photoFileUnique);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, destination);
                destination.close();
            } catch (Exception e) {
                if (!silent)
                    Toast.makeText(context, context.getString(R.string.photo_file_can_not_be_copied), Toast.LENGTH_LONG).show();
                return new Pair(false, photoFileUnique);
            }
            pair = new Pair(true, photoFileUnique);
        }

        return pair;
    }

    /**
     * Returns "" when the copy fails, otherwise the new object id, e.g. "GTGOID_I12_1" for the
     * first photo of member I12. The object row and the member's object list are updated through
     * the same open database, and the family photo counter rises by one.
     */
    static String addMemberPhoto(Context context, String familyName, String memberId, String photoFilePath)
    {
        String objectId;
        Pair<Boolean, File> copiedInfo = copyPhoto(context, familyName, photoFilePath, false);

        if (!copiedInfo.first) {
            objectId = "";
        }
        else {
            FamilyDbSource dbManager = new FamilyDbSource(context, familyName);
            dbManager.open();
            // Tries suffixes 1, 2, 3 and so on until the objects table has no row with that id.
            objectId = Utilities.proposeObjectIdUnique(dbManager, memberId);
            String name = "";
            if (copiedInfo.second != null)
                name = copiedInfo.second.getName();
            dbManager.insertObject(objectId, name, memberId);
            dbManager.addMemberObject(memberId, name, objectId);
            dbManager.close();

            Utilities.changeFamilyPhotosCount(context, familyName, +1);
        }

        return objectId;
    }

    static void deleteFile(String filePath)
    {
        File file = new File(filePath);
        file.delete();
    }

    /**
     * Asks the media provider for the DATA column, a file path, of the URI. managedQuery needs an
     * Activity context. Returns null when the provider gives no cursor.
     */
    public static String resolveUriMedia(Context context, Uri uriImage)
    {
        String photoFilePath = null;

        String[] projection = { MediaStore.Images.Media.DATA };

        Cursor cursor = ((Activity)context).managedQuery(uriImage, projection, null, null, null);

        // Check if it's null (no file).
        if (cursor != null) {

            // Get column for the _data.
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);

            // Move to the first item.
            cursor.moveToFirst();

            // Get the file path for _data.
            photoFilePath = cursor.getString(column_index);
        }

        return photoFilePath;
    }

    /**
     * Finds a readable file path for a picked item: the media DATA path when media is true, else
     * the URI's path. When that path does not exist on disk, the content is streamed into the
     * downloads folder as fileNameTmp and the flag in the pair is set to true, marking the file as
     * a temporary copy. A null URI gives ("", false); when the copy fails, the unreadable path
     * comes back with false.
     */
    public static Pair<String, Boolean> resolveIntentFilePathName(Context context, Intent data, String fileNameTmp, boolean media)
    {
        boolean delete = false;
        String photoFilePath = "";
        Uri dataUri = data.getData();
        Pair pair;

        if (dataUri == null)
            pair = new Pair(photoFilePath, delete);
        else {
            if (media)
                photoFilePath = resolveUriMedia(context, dataUri);

            if (Utilities.isEmpty(photoFilePath))
                photoFilePath = dataUri.getPath();

            File file = new File(photoFilePath);
            // test file availability
            if (!file.exists()) {
                try {

                    InputStream ins = context.getContentResolver().openInputStream(data.getData());
                    try {

                    // The temporary copy takes fileNameTmp as given, so an existing file of that
                    // name is overwritten.
                    String fileOnDisk = Utilities.prepareDirDownloads() + "/" + fileNameTmp;
                    FileOutputStream destination = new FileOutputStream(new File(fileOnDisk));
                    try {

                    copyFile(ins, destination);
                    } finally {
                        destination.close();
                    }
                    photoFilePath = fileOnDisk;
                    delete = true;
                    } finally {
                        if (ins != null)
                            ins.close();
                    }
                } catch (FileNotFoundException fnfe1) {
                    fnfe1.toString();
                } catch (IOException e) {
                    e.toString();
                }
            }

            pair = new Pair(photoFilePath, delete);
        }

        return pair;
    }

    /**
     * Folder paths hang off Constants.APP_FOLDER, and each call creates the directories when they
     * are missing.
     */
    static String prepareDirDownloads()
    {
        String pathDownloads = Constants.APP_FOLDER + "/downloads";
        createDirectory(new File(pathDownloads));

        return pathDownloads;
    }

    static String prepareDirFiles()
    {
        String pathFiles = Constants.APP_FOLDER + "/files";
        createDirectory(new File(pathFiles));

        return pathFiles;
    }

    /**
     * photoFileName is relative to the family directory; delete failures and path errors are
     * ignored.
     */
    static void deleteMemberPhoto(Context context, String familyName, String photoFileName)
    {
        String photoFilePath;
        try {
            photoFilePath = getFamilyPathFile((Activity) context, familyName).getCanonicalPath() + '/' + photoFileName;
            File photoFile = new File(photoFilePath);
            photoFile.delete();
        } catch (IOException e) {
        }
    }

    /**
     * Finds the object whose file is the member's profile photo and removes it through
     * removeMemberObject, which also picks the next profile photo.
     */
    static void removeMemberProfilePhoto(Context context, String familyName, String memberId)
    {
        FamilyDbSource dbManager = new FamilyDbSource(context, familyName);
        dbManager.open();
        String profileFile = dbManager.getMemberPhoto(memberId);
        String objectId = dbManager.getObjectByMemberFile(memberId, profileFile);
        dbManager.close();

        removeMemberObject(context, familyName, memberId, objectId);
    }

    /**
     * Removes one object: its file is deleted, the member row gets the shortened object list and
     * possibly a new profile photo, the object row is dropped, and the photo counter goes down by
     * one.
     */
    static void removeMemberObject(Context context, String familyName, String memberId, String objectId)
    {
        FamilyDbSource dbManager = new FamilyDbSource(context, familyName);
        dbManager.open();

        // compute objectsId
        List<String> objectsId = dbManager.getMemberObjectsId(memberId);
        objectsId.remove(objectId);

        // file to remove
        String objectFile = dbManager.getObjectFile(objectId);
        Utilities.deleteMemberPhoto(context, familyName, objectFile);

        // compute profile file (could be equal to file to remove?)
        String profileFile = dbManager.getMemberPhoto(memberId);
        // When the removed file was the profile photo, the first remaining object takes over: with
        // objects [O1, O2] and O1's file as profile, removing O1 makes O2's file the profile. With
        // no objects left the profile becomes "".
        if (profileFile.equals(objectFile)) {
            profileFile = "";
            if (!objectsId.isEmpty()) {
                profileFile = dbManager.getObjectFile(objectsId.get(0));
            }
        }

        // update member data and remove object
        dbManager.updateMemberPhoto(memberId, true, profileFile, Utilities.listToString(objectsId));
        dbManager.removeObject(objectId);
        dbManager.close();

        Utilities.changeFamilyPhotosCount(context, familyName, -1);
    }

    /**
     * Iterates a snapshot of the member's ids; each removeMemberObject opens its own database
     * handle while this one stays open.
     */
    static void removeMemberObjects(Context context, String familyName, String memberId)
    {
        FamilyDbSource dbManager = new FamilyDbSource(context, familyName);
        dbManager.open();
        List<String> objectsId = dbManager.getMemberObjectsId(memberId);
        for (String objectId : objectsId)
        {
            removeMemberObject(context, familyName, memberId, objectId);
        }
        dbManager.close();
    }

    /**
     * Takes the part after the last '/' or '\', so both Unix and Windows paths from a GEDCOM work:
     * "C:\pics\a.jpg" gives "a.jpg". A path that ends in a separator comes back whole.
     */
    static String getFileNameFreeDelimeter(String filePath)
    {
        String fileName = filePath;

        int slashForwardPos = filePath.lastIndexOf('/');
        int slashBackwardPos = filePath.lastIndexOf('\\');
        if (slashForwardPos < slashBackwardPos)
            slashForwardPos = slashBackwardPos;
        if ((slashForwardPos >= 0) && (slashForwardPos < filePath.length() - 1))
            fileName = filePath.substring(slashForwardPos + 1);

        return fileName;
    }

    static String getFileNameOnDisk(String filePath)
    {
        File file = new File(filePath);
        return file.getName();
    }

    /**
     * Largest power of two that keeps both halved dimensions above the request: a 4000x3000 image
     * requested at 1000x750 gives 2, because 2000/2 is not above 1000. Images already within the
     * request get 1.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            // Calculate ratios of height and width to requested height and width
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * Decodes a file with downsampling and EXIF rotation. With both limits non-positive, the
     * target is about 1,048,576 pixels at the source aspect: 4000x3000 gives 1182x887, then sample
     * size 2, so the decoded bitmap is 2000x1500. With one limit non-positive, it is derived from
     * the other at the same aspect. Returns null when the bounds pass finds no image.
     */
    static Bitmap smartBitmapPro(String bitmapFilePath, int maxWidth, int maxHeight)
    {
        Bitmap b = null;

        // Read only
        BitmapFactory.Options optCheck = new BitmapFactory.Options();
        // This first pass only fills outWidth and outHeight; no pixels are allocated.
        optCheck.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(bitmapFilePath, optCheck);

        if ((optCheck.outHeight > 0) && (optCheck.outWidth > 0)) {

            if ((maxHeight <= 0) && (maxWidth <= 0))
            {
                int INITIAL_IMAGE_AREA = 1024 * 1024; // pixels

                float aspectRatio = (float)optCheck.outWidth / (float)optCheck.outHeight;
                maxWidth = (int) Math.sqrt(INITIAL_IMAGE_AREA * aspectRatio);
                maxHeight = (int) ((float)INITIAL_IMAGE_AREA / maxWidth);
            }
            // Example: a 4000x3000 source with maxWidth 400 gives maxHeight 300.
            if (maxHeight <= 0)
                maxHeight = (int)((float)optCheck.outHeight / ((float)optCheck.outWidth / (float)maxWidth));
            else if (maxWidth <= 0)
                maxWidth = (int)((float)optCheck.outWidth / ((float)optCheck.outHeight / (float)maxHeight));

            optCheck.inSampleSize = calculateInSampleSize(optCheck, maxWidth, maxHeight);
            optCheck.inJustDecodeBounds = false;
            b  = BitmapFactory.decodeFile(bitmapFilePath, optCheck);

            // rotate the bitmap according to its EXIF orientation
            try {
                // Rotation errors are swallowed and leave the unrotated bitmap.
                ExifInterface exif = new ExifInterface(bitmapFilePath);
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                float rotate = 0;
                if (orientation == ExifInterface.ORIENTATION_ROTATE_90)
                    rotate = 90;
                else if (orientation == ExifInterface.ORIENTATION_ROTATE_180)
                    rotate = 180;
                else if (orientation == ExifInterface.ORIENTATION_ROTATE_270)
                    rotate = 270;

                if (rotate != 0) {
                    Matrix matrix = new Matrix();
                    matrix.postRotate(rotate);
                    b = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);
                }
            } catch (Exception e) {
            }
        }

        return b;
    }

    /**
     * Two-limit overload that fits the bitmap inside the box (smaller is true).
     */
    static Bitmap smartScaledBitmap(Bitmap b, final boolean recycle, int maxWidth, int maxHeight) {
        return smartScaledBitmap(b, recycle, maxWidth, maxHeight, true);
    }

    /**
     * Uses one scale factor for both axes. With smaller true it takes the larger ratio, so the
     * result fits inside the box; with false it takes the smaller ratio, so the result covers the
     * box. A limit of 0 means unbounded (10000). For 400x300 into 40x45, true gives 40x30 and
     * false gives 60x45. The source is recycled when recycle is true and a new bitmap was made.
     */
    static Bitmap smartScaledBitmap(Bitmap b, final boolean recycle, int maxWidth, int maxHeight, boolean smaller)
    {
        if (b == null)
            return b;

        // With both limits non-positive the bitmap is returned untouched.
        if ((maxWidth <= 0) && (maxHeight <= 0))
            return b;

        int oldSize = b.getRowBytes() * b.getHeight();
        int w = b.getWidth();
        int h = b.getHeight();

        if (maxWidth == 0)
            maxWidth = 10000;
        if (maxHeight == 0)
            maxHeight = 10000;

        float scaleH = (float)h / (float)maxHeight;
        float scaleW = (float)w / (float)maxWidth;
        float scale = scaleW;

        if ((smaller && scaleW < scaleH) || (!smaller && scaleW > scaleH))
            scale = scaleH;
        // compute scale
        int w2 = (int)((float)w / scale);
        int h2 = (int)((float)h / scale);
        // limit to obtain a reasonable bitmap size
        int MAX = Math.max(maxWidth, maxHeight) * 3;
        if (w2 > MAX) {
            Log.e("FendeLix", "Oh yes!! w" + w2);
            h2 = (int) ((float) h2 / ((float) w2 / (float) MAX));
            w2 = MAX;
        }
        if (h2 > MAX) {
            Log.e("FendeLix", "Oh yes!! h" + h2);
            w2 = (int) ((float) w2 / ((float) h2 / (float) MAX));
            h2 = MAX;
        }

        if ((w2 > 0) && (h2 > 0))
        {
            Bitmap bNew = Bitmap.createScaledBitmap(b, w2, h2, true);
            int smallerSize = bNew.getRowBytes() * bNew.getHeight();

            if (recycle && (b != null) && (b != bNew))
                b.recycle();
            b = bNew;
        }

        return b;
    }

    /**
     * Joins the path with '/' and delegates to isPhotoFound.
     */
    static boolean isFamilyPhotoFound(final String familyPath, final String photoFileName)
    {
        return isPhotoFound(familyPath + '/' + photoFileName);
    }

    /**
     * Decodes bounds only: true when the file decodes to positive dimensions, false for missing or
     * non-image files.
     */
    static boolean isPhotoFound(final String photoFilePath)
    {
        // Read only
        BitmapFactory.Options optCheck = new BitmapFactory.Options();
        optCheck.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(photoFilePath, optCheck);

        return ((optCheck.outHeight > 0) && (optCheck.outWidth > 0));
    }

    /**
     * Resets the four change levels to 0; loadFamily calls this when a family is opened. The
     * names-format levels are not reset.
     */
    static void initLevels(ContextWrapper context)
    {
        initLevelMemberPhotoChange(context);
        initLevelMemberNotesChange(context);
        initLevelMemberHierarchyChange(context);
        initLevelMembersChange(context);
    }

    static void initLevelMemberPhotoChange(ContextWrapper context)
    {
        SharedPreferences settings = context.getSharedPreferences("FendeLix", 0);
        SharedPreferences.Editor editor = settings.edit();

        editor.putInt("level_member_photo_change", 0);
        editor.commit();
    }

    static void initLevelMembersChange(ContextWrapper context)
    {
        SharedPreferences settings = context.getSharedPreferences("FendeLix", 0);
        SharedPreferences.Editor editor = settings.edit();

        editor.putInt("level_members_change", 0);
        editor.commit();
    }

    static void initLevelMemberHierarchyChange(ContextWrapper context)
    {
        SharedPreferences settings = context.getSharedPreferences("FendeLix", 0);
        SharedPreferences.Editor editor = settings.edit();

        editor.putInt("level_member_hierarchy_change", 0);
        editor.commit();
    }

    static void initLevelMemberNotesChange(ContextWrapper context)
    {
        SharedPreferences settings = context.getSharedPreferences("FendeLix", 0);
        SharedPreferences.Editor editor = settings.edit();

        editor.putInt("level_member_notes_change", 0);
        editor.commit();
    }

    /**
     * Each change level rises by one per change and the new value is returned; the matching
     * getLevel method reads it back.
     */
    static int incrementLevelMemberPhotoChange(ContextWrapper context)
    {
        SharedPreferences settings = context.getSharedPreferences("FendeLix", 0);
        SharedPreferences.Editor editor = settings.edit();
        int index = settings.getInt("level_member_photo_change", 0);

        index ++;
        editor.putInt("level_member_photo_change", index);
        editor.commit();

        return index;
    }

    static int incrementLevelMembersChange(ContextWrapper context)
    {
        SharedPreferences settings = context.getSharedPreferences("FendeLix", 0);
        SharedPreferences.Editor editor = settings.edit();
        int index = settings.getInt("level_members_change", 0);

        index ++;
        editor.putInt("level_members_change", index);
        editor.commit();

        return index;
    }

    static int incrementLevelMemberHierarchyChange(ContextWrapper context)
    {
        SharedPreferences settings = context.getSharedPreferences("FendeLix", 0);
        SharedPreferences.Editor editor = settings.edit();
        int index = settings.getInt("level_member_hierarchy_change", 0);

        index ++;
        editor.putInt("level_member_hierarchy_change", index);
        editor.commit();

        return index;
    }

    /**
     * Bumped when the profile names format changes; getLevelNamesFormatChange reads it back.
     */
    static int incrementLevelNamesFormatProfile(ContextWrapper context)
    {
        return putGlobalPref(context, "level_names_format_profile", Utilities.getGlobalPref(context, "level_names_format_profile", 0) + 1);
    }

    static int incrementLevelNamesFormatList(ContextWrapper context)
    {
        return putGlobalPref(context, "level_names_format_list", Utilities.getGlobalPref(context, "level_names_format_list", 0) + 1);
    }
	/**
	 * The level counters live in the shared "FendeLix" preferences. Each increment is a read
	 * followed by a commit, so two concurrent increments can lose one.
	 */
	static int incrementLevelNamesFormatTree(ContextWrapper context)
	{
		return putGlobalPref(context, "level_names_format_tree", getGlobalPref(context, "level_names_format_tree", 0) + 1);
	}
	
	static int incrementLevelMemberNotesChange(ContextWrapper context)
	{
		SharedPreferences settings = context.getSharedPreferences("FendeLix", 0);
		SharedPreferences.Editor editor = settings.edit();
		
		int index = settings.getInt("level_member_notes_change", 0);
		index++;
		
		editor.putInt("level_member_notes_change", index);
		editor.commit();
		
		return index;
	}
	
	/**
	 * Returns the next number for new member ids "GTGIID_<n>". The counter is cached in the family
	 * preferences; while it is 0, the database is scanned for the highest existing number first,
	 * so ids imported from a GEDCOM are not reused.
	 */
	static int incrementNewMembersCount(ContextWrapper context)
	{
		SharedPreferences settings = context.getSharedPreferences("MyFamily_" + (((Activity)context).getIntent().getStringExtra("FamilyName")), 0);
		SharedPreferences.Editor editor = settings.edit();
		
		int index = settings.getInt("new_members_count", 0);
		
		if (index == 0)
		{
			String idPrefixNormalized = "GTGIID_".replaceAll("_", "\\_");
			
			FamilyDbSource dbManager = new FamilyDbSource(context, ((Activity)context).getIntent().getStringExtra("FamilyName"));
			dbManager.open();
			
			// Finds the longest matching id first, because string ordering alone would rank
			// "GTGIID_9" above "GTGIID_12".
			Cursor maxLenCursor = dbManager.database.rawQuery("SELECT MAX(LENGTH(_id)) AS maxIdLen FROM individuals WHERE _id LIKE '" + idPrefixNormalized + "%' ESCAPE '\\'", null);
			maxLenCursor.moveToFirst();
			
			if (maxLenCursor.isAfterLast() == false)
			{
				int max = maxLenCursor.getInt(0);
				
				String newMatch = idPrefixNormalized;
				
				// One '_' wildcard per remaining character restricts the next query to ids of that
				// maximum length, where descending string order equals numeric order. With
				// GTGIID_9 and GTGIID_12 present, length 9 selects GTGIID_12, so the counter
				// becomes 12 and the new id number is 13.
				for (int i = 0; i < max - "GTGIID_".length(); i++)
					newMatch += "_";
				
				Cursor maxNumberCursor = dbManager.database.query("individuals", new String[] {"_id"}, "_id LIKE '" + newMatch + "' ESCAPE '\\'", null, null, null, "_id DESC", "1");
				
				maxNumberCursor.moveToFirst();
				
				if (maxNumberCursor.isAfterLast() == false)
				{
					String maxIdStr = maxNumberCursor.getString(0);
					// The part after the prefix is parsed as an int.
					index = Integer.parseInt(maxIdStr.substring("GTGIID_".length()));
				}
				
				maxNumberCursor.close();
			}
			
			maxLenCursor.close();

			dbManager.close();
		}
		
		// The counter is stored after the increment, so later calls skip the database scan.
		index++;
		
		editor.putInt("new_members_count", index);
		editor.commit();
		
		return index;
	}
	
	static int getLevelMemberPhotoChange(ContextWrapper context)
	{
		SharedPreferences settings = context.getSharedPreferences("FendeLix", 0);
		int index = settings.getInt("level_member_photo_change", 0);
		return index;
	}
	
	static int getLevelMembersChange(ContextWrapper context)
	{
		SharedPreferences settings = context.getSharedPreferences("FendeLix", 0);
		int index = settings.getInt("level_members_change", 0);
		return index;
	}
	
	static int getLevelMemberHierarchyChange(ContextWrapper context)
	{
		SharedPreferences settings = context.getSharedPreferences("FendeLix", 0);
		int index = settings.getInt("level_member_hierarchy_change", 0);
		return index;
	}
	
	static int getLevelNamesFormatChange(ContextWrapper context)
	{
		return getGlobalPref(context, "level_names_format_profile", 0);
	}
	
	static int getLevelNamesFormatList(ContextWrapper context)
	{
		return getGlobalPref(context, "level_names_format_list", 0);
	}
	
	static int getLevelNamesFormatTree(ContextWrapper context)
	{
		return getGlobalPref(context, "level_names_format_tree", 0);
	}
	
	static int getLevelMemberNotesChange(ContextWrapper context)
	{
		SharedPreferences settings = context.getSharedPreferences("FendeLix", 0);
		int index = settings.getInt("level_member_notes_change", 0);
		return index;
	}
	
	/**
	 * Adds delta to "photosCount", which starts from 0 when the key is missing.
	 */
	static void changeFamilyPhotosCount(Context context, String familyName, int delta)
	{
		SharedPreferences settings = context.getSharedPreferences("MyFamily_" + familyName, 0);
		int photosCount = settings.getInt("photosCount", 0);
		
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("photosCount", photosCount + delta);
		editor.commit();
	}
	
	/**
	 * Overwrites the count of the intent's family.
	 */
	static void setFamilyPhotosCount(Context context, int count)
	{
		SharedPreferences settings = context.getSharedPreferences("MyFamily_" + (((Activity)context).getIntent().getStringExtra("FamilyName")), 0);
		
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("photosCount", count);
		editor.commit();
	}
	
	/**
	 * Rounds half up: 10 dp at density 1.5 gives 15, and 3 dp at density 1.5 gives 5 (4.5 + 0.5).
	 */
	static int dpToPixel(ContextWrapper context, int dp)
	{
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}
	
	/**
	 * Unlike dpToPixel, this truncates: 3 dp at density 1.5 gives 4.
	 */
	static int dpToPixelPro(ContextWrapper context, int dip)
	{
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, context.getResources().getDisplayMetrics());
	}
	
	/**
	 * Counts every row of the individuals table of the intent's family.
	 */
	static int calculateMembersCount(Context context)
	{
		FamilyDbSource dbManager = new FamilyDbSource(context, ((Activity)context).getIntent().getStringExtra("FamilyName"));
		dbManager.open();
		
		Cursor allMembers = dbManager.database.rawQuery("SELECT COUNT(*) FROM individuals", null);
		allMembers.moveToFirst();
		
		int membersCount = allMembers.getInt(0);
		
		allMembers.close();
		
		dbManager.close();
		
		return membersCount;
	}
	
	/**
	 * The count is taken from the intent's family but stored under familyName, so both must name
	 * the same family.
	 */
	static void updateFamilyMembersCount(Context context, String familyName)
	{
		int membersCount = calculateMembersCount(context);
		
		SharedPreferences settings = context.getSharedPreferences("MyFamily_" + familyName, 0);
		
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("membersCount", membersCount);
		editor.commit();
	}
	
	/**
	 * Any installed package with this name counts, whatever its version.
	 */
	static boolean isPackageInstalled(String packagename, Context context)
	{
	    PackageManager pm = context.getPackageManager();
	    try
	    {
	        pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
	        return true;
	    }
	    catch (PackageManager.NameNotFoundException e)
	    {
	        return false;
	    }
	}
	
	/**
	 * The result comes back through the activity's onActivityResult with requestCode.
	 */
	static void shareFbFamily(Context context, String familyName, int requestCode)
	{
		Intent intent = new Intent(context, ShareFamilyActivity.class);
		intent.putExtra("FamilyName", familyName);
		((Activity)context).startActivityForResult(intent, requestCode);
	}
	
	static void exportGedcomFile(Context context, String familyName, int requestCode)
	{
		// Only the free build with a family of more than 200 members is limited. Once the check
		// count reaches 3, export is refused unless com.fendelix.app is installed.
		if (isPaidVersion(context) == false)
		{
			if (isLargeFamily((Activity)context, familyName) == true)
			{
				int saveExportsLargeCheck = saveExportsLargeCheck((ContextWrapper)context, familyName);
				
				if (saveExportsLargeCheck >= 3 && isPackageInstalled("com.fendelix.app", context) == false)
				{
					promoteFullVersion((Activity)context, context.getString(R.string.msg_free_version_export,  Integer.valueOf(200)) + context.getString(R.string.msg_get_full_version));
					
					return;
				}
			}
		}
		
		Intent intent = new Intent(context, GedcomExportActivity.class);
		intent.putExtra("FamilyName", familyName);
		((Activity)context).startActivityForResult(intent, requestCode);
	}
	
	/**
	 * Opens the profile editor for an existing member with "forward" set to false.
	 */
	static void editMemberNotes(Context context, String memberId, int requestCode)
	{
		Intent intent = new Intent(context, ProfileEditActivity.class);
		intent.putExtra("FamilyName", ((Activity)context).getIntent().getStringExtra("FamilyName"));
		intent.putExtra("memberIndex", memberId);
		intent.putExtra("forward", false);
		((Activity)context).startActivityForResult(intent, requestCode);
	}
	
	/**
	 * The member's sex decides the roles: a male member becomes the father and the spouse the
	 * mother, and a female member the reverse. A member of unknown sex matches neither test, so
	 * spouseId fills both roles.
	 */
	static void addMemberSpouse(Context context, final String memberId, final String spouseId)
	{
		FamilyDbSource dbManager = new FamilyDbSource(context, ((Activity)context).getIntent().getStringExtra("FamilyName"));
		dbManager.open();
		
		Member member = dbManager.getMember(memberId);
		
		String fatherId = member.getSex().equals(Member.Sex.SEX_MALE) ? memberId : spouseId;
		String motherId = member.getSex().equals(Member.Sex.SEX_FEMALE) ? memberId : spouseId;
		
		dbManager.insertFamily(fatherId, motherId, new ArrayList<String>(), "", true);
		
		dbManager.close();
		
		incrementLevelMemberHierarchyChange((ContextWrapper)context);
	}
	
	/**
	 * The gender may change only when the database finds no spouse link on the given side.
	 */
	static boolean isMemberGenderChangeable(Context context, final String memberId, boolean female)
	{
		FamilyDbSource dbManager = new FamilyDbSource(context, ((Activity)context).getIntent().getStringExtra("FamilyName"));
		dbManager.open();
		
		boolean spouseFound = dbManager.isMemberSpouseFound(memberId, female);
		
		dbManager.close();
		
		return !spouseFound;
	}
	
	/**
	 * Proposes GTGOID_<member>_1, _2 and so on, and returns the first id not yet in the objects
	 * table.
	 */
	static String proposeObjectIdUnique(FamilyDbSource dbManager, String memberId)
	{
		String newId;
		int count = 1;
		
		for (newId = proposeObjectId(memberId, count); dbManager.isObjectFound(newId); newId = proposeObjectId(memberId, count))
		{
			count++;
		}
		
		return newId;
	}
	
	static String proposeObjectId(String memberId, int index)
	{
		return "GTGOID_" + memberId + "_" + Integer.toString(index);
	}
	
	/**
	 * Any stored value except "given family" counts as family-name-first, including the default
	 * "family, given" and "FAMILY given".
	 */
	public static boolean isFamilyNameFirstList(Context context)
	{
		String value = getGlobalPref(context, "names_format_list", "family, given");
		return !value.equals("given family");
	}
	
	/**
	 * Ids take the form "GTGIID_<n>" with n from incrementNewMembersCount, e.g. "GTGIID_13".
	 */
	static String createUniqueId(ContextWrapper context)
	{
		String newId = "GTGIID_";
		newId += incrementNewMembersCount(context);
		return newId;
	}
	
	/**
	 * Creates a member row with a fresh id and refreshes the stored member count. The pair holds
	 * the new id and the history row id cast to int. The context must be an Activity for the
	 * intent and the toast.
	 */
	static Pair<String, Integer> addMemberNew(Context context, String id8, boolean flag, boolean addToHistory)
	{
		String newId = "GTGIID_";
		newId += incrementNewMembersCount((ContextWrapper)context);
		
		FamilyDbSource dbManager = new FamilyDbSource(context, ((Activity)context).getIntent().getStringExtra("FamilyName"));
		dbManager.open();
		long logParentId = dbManager.insertMemberNew(newId, id8, flag, "", new ArrayList<String>(), addToHistory, isFamilyNameFirstList(context));
		dbManager.close();
		
		// The count is recomputed from the table rather than incremented.
		updateFamilyMembersCount(context, ((Activity)context).getIntent().getStringExtra("FamilyName"));
		
		Toast.makeText(context, context.getString(R.string.new_member_added), Toast.LENGTH_LONG).show();
		
		Pair<String, Integer> result = new Pair<String, Integer>(newId, (int)logParentId);
		return result;
	}
	
	/**
	 * Opens the editor for a new member. requestCode -1 means a plain start with "forward" true;
	 * any other code starts for a result with "forward" false. Empty strings are not added as
	 * extras, and "gender" is sent only when genderFixed. The members level is bumped before the
	 * editor returns.
	 */
	static void addMemberInput(Context context, int requestCode, boolean genderFixed, boolean genderFemale, String first_name, String last_name, String photo, String fbUserId)
	{
		Intent intent = new Intent(context, ProfileEditActivity.class);
		intent.putExtra("FamilyName", ((Activity)context).getIntent().getStringExtra("FamilyName"));
		intent.putExtra("forward", requestCode == -1);
		
		if (isEmpty(first_name) == false)
			intent.putExtra("first_name", first_name);
		
		if (isEmpty(last_name) == false)
			intent.putExtra("last_name", last_name);
		
		if (isEmpty(photo) == false)
			intent.putExtra("photo", photo);
		
		if (isEmpty(fbUserId) == false)
			intent.putExtra("fb_user_id", fbUserId);
		
		if (genderFixed)
			intent.putExtra("gender", genderFemale);
		
		if (requestCode != -1)
			((Activity)context).startActivityForResult(intent, requestCode);
		else
			context.startActivity(intent);
		
		incrementLevelMembersChange((ContextWrapper)context);
	}
	
	/**
	 * Sets the member's parent, adds the member as a child of the parent pair, then bumps the
	 * hierarchy level.
	 */
	static void addMemberParents(Context context, boolean addFather, String memberId, String parentId, String parentOtherId, boolean addToHistory)
	{
		FamilyDbSource dbManager = new FamilyDbSource(context, ((Activity)context).getIntent().getStringExtra("FamilyName"));
		dbManager.open();
		
		dbManager.updateMemberParent(addFather, memberId, parentId, addToHistory);
		
		dbManager.addChild(addFather, parentId, parentOtherId, memberId, "", false);
		
		dbManager.close();
		
		incrementLevelMemberHierarchyChange((ContextWrapper)context);
	}
	
	/**
	 * Bumps the notes level as well as the hierarchy level.
	 */
	static void removeFamily(Context context, boolean isFatherFirst, String parentId, String parentOtherId)
	{
		FamilyDbSource dbManager = new FamilyDbSource(context, ((Activity)context).getIntent().getStringExtra("FamilyName"));
		dbManager.open();
		
		dbManager.removeFamily(isFatherFirst, parentId, parentOtherId, true);
		
		dbManager.close();
		
		incrementLevelMemberHierarchyChange((ContextWrapper)context);
		incrementLevelMemberNotesChange((ContextWrapper)context);
	}
	
	static void removeChild(Context context, String childId, String siblingId)
	{
		FamilyDbSource dbManager = new FamilyDbSource(context, ((Activity)context).getIntent().getStringExtra("FamilyName"));
		dbManager.open();
		
		dbManager.removeChild(childId, siblingId, true);
		
		dbManager.close();
		
		incrementLevelMemberHierarchyChange((ContextWrapper)context);
	}
	
	/**
	 * Loads the member and delegates; the outer handle stays open while the inner call opens its
	 * own.
	 */
	static void removeParent(Context context, boolean isParentFather, String memberId, boolean addToHistory)
	{
		FamilyDbSource dbManager = new FamilyDbSource(context, ((Activity)context).getIntent().getStringExtra("FamilyName"));
		dbManager.open();
		
		Member member = dbManager.getMember(memberId);
		removeParent(context, isParentFather, member, addToHistory);
		
		dbManager.close();
	}
	
	/**
	 * Detaches the member from its current parents and re-adds it as a child of the remaining
	 * parent alone, with the removed side left empty. With addToHistory, a history row for the
	 * removed parent is written first (type 7 when removing the father, 8 for the mother), and a
	 * type 4 row for the member is chained to it.
	 */
	static void removeParent(Context context, boolean isParentFather, Member member, boolean addToHistory)
	{
		String memberId = member.getId();
		Member otherParent = isParentFather ? member.getMother(context) : member.getFather(context);
		String otherParentId = otherParent != null ? otherParent.getId() : "";
		
		FamilyDbSource dbManager = new FamilyDbSource(context, ((Activity)context).getIntent().getStringExtra("FamilyName"));
		dbManager.open();
		
		if (addToHistory)
		{
			Member parent = !isParentFather ? member.getMother(context) : member.getFather(context);
			String parentId = "";
			
			if (parent != null)
			{
				parentId = parent.id;
			}
			
			long mainId = dbManager.insertHistory(isParentFather ? 7 : 8, parentId, dbManager.getMemberName(parentId), "", "", "", 0);
			dbManager.insertHistory(4, member.id, member.firstNameEx, "", "", "", mainId);
		}
		
		dbManager.removeChild(memberId, "", false);
		
		dbManager.addChild(isParentFather, "", otherParentId, memberId, "", false);
		
		dbManager.close();
		
		incrementLevelMemberHierarchyChange((ContextWrapper)context);
	}
	
	/**
	 * Asks for confirmation. Only the positive button removes the member, after which the optional
	 * handler receives an empty message.
	 */
	static void removeMember(final Context context, final String memberId, final Handler removeHandler)
	{
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
				case DialogInterface.BUTTON_POSITIVE:
					FamilyDbSource dbManager = new FamilyDbSource(context, ((Activity)context).getIntent().getStringExtra("FamilyName"));
					dbManager.open();
					
					removeMemberCore(context, dbManager, memberId, true, false);
					
					dbManager.close();
					
					if (removeHandler != null)
						removeHandler.sendMessage(new Message());
					
					break;
				}
			}
		};
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(context.getResources().getString(R.string.remove));
		builder.setMessage(context.getResources().getString(R.string.msg_remove_member));
		builder.setPositiveButton(context.getResources().getString(R.string.yes), dialogClickListener);
		builder.setNegativeButton(context.getResources().getString(R.string.no), dialogClickListener);
		builder.show();
	}
	
	/**
	 * Order matters: the member's photos and bookmark are removed while the member still exists,
	 * then the row goes, then the stored count and the hierarchy and members levels are updated.
	 * silent suppresses only the final toast.
	 */
	static void removeMemberCore(Context context, FamilyDbSource dbManager, String memberId, boolean addToHistory, boolean silent)
	{
		dbManager.getMember(memberId);
		
		removeMemberObjects(context, ((Activity)context).getIntent().getStringExtra("FamilyName"), memberId);
		
		if (checkBookmark(context, memberId))
			removeBookmark((ContextWrapper)context, memberId, false);
		
		dbManager.removeMember(memberId, addToHistory);
		
		updateFamilyMembersCount(context, ((Activity)context).getIntent().getStringExtra("FamilyName"));
		
		incrementLevelMemberHierarchyChange((ContextWrapper)context);
		incrementLevelMembersChange((ContextWrapper)context);
		
		if (!silent)
			Toast.makeText(context, context.getResources().getString(R.string.member_removed), Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Adds linesCount newlines only when the old text is non-empty: appendLine("a", "b", 2) gives
	 * "a\n\nb" and appendLine("", "b", 1) gives "b". Nulls count as "". An empty line is skipped
	 * unless allowEmptyLines is true.
	 */
	static String appendLineFull(String old, String line, int linesCount, boolean allowEmptyLines)
	{
		String olds, news;
		
		if (old != null)
			olds = old;
		else
			olds = "";
		
		if (line != null)
			news = line;
		else
			news = "";
		
		if (!allowEmptyLines && isEmpty(news))
			return olds;
		
		if (olds.length() > 0)
		{
			for (int i = 0 ; i < linesCount ; i++)
				olds += "\n";
		}
		
		olds += news;
		
		return olds;
	}
	
	static String appendLine(String old, String line, int linesCount)
	{
		return appendLineFull(old, line, linesCount, false);
	}
	
	/**
	 * Ends the line with CRLF and swallows write errors, so the fixed header lines cannot fail the
	 * export.
	 */
	static void writeLine(OutputStreamWriter writer, String line)
	{
		try
		{
			writer.write(line + "\r\n");
		}
		catch (IOException e)
		{
		}
	}
	
	/**
	 * Writes a GEDCOM 5.5.1 header: the source with the version from the package info (or
	 * "unknown"), the character set name, today's date as day, English month abbreviation and
	 * year, the file name, and the note as NOTE/CONT lines. Unlike writeLine, the final note write
	 * passes IOException on.
	 */
	static void exportGedcomHeader(Activity activity, OutputStreamWriter writer, String fileName, String note, String encodingGedcom) throws IOException
	{
		String versionName = new String("unknown");
		
		try
		{
			PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
			versionName = packageInfo.versionName;
		}
		catch (PackageManager.NameNotFoundException exc)
		{
		}
		
		Calendar c = Calendar.getInstance(); 
		SimpleDateFormat df = new SimpleDateFormat("dd MMM yyyy", Locale.US);
		String dateFormatted = df.format(c.getTime());
		
		Utilities.writeLine(writer, "0 HEAD");
		Utilities.writeLine(writer, "1 SOUR FendeLix");
		Utilities.writeLine(writer, "2 NAME " + activity.getResources().getString(R.string.app_name));
		Utilities.writeLine(writer, "2 VERS " + versionName);
		Utilities.writeLine(writer, "2 CORP FendeLix Inc.");
		Utilities.writeLine(writer, "1 GEDC");
		Utilities.writeLine(writer, "2 VERS 5.5.1");
		Utilities.writeLine(writer, "2 FORM LINEAGE-LINKED");
		Utilities.writeLine(writer, "1 CHAR " + encodingGedcom);
		Utilities.writeLine(writer, "1 DATE " + dateFormatted);
		Utilities.writeLine(writer, "1 FILE " + fileName);
		
		writer.write(exportGedcomNote(1, note));
	}
	
	/**
	 * Splits on newlines: note "a\nb" at level 1 gives "1 NOTE a" and then "2 CONT b", each ending
	 * in CRLF. An empty note still yields one empty "1 NOTE" line.
	 */
	static String exportGedcomNote(int level, String note)
	{
		String[] notes = note.split("\\n");
		return exportGedcomNotes(level, new ArrayList<String>(Arrays.asList(notes)));
	}
	
	/**
	 * Paragraphs separated by a blank line keep the gap through an empty CONT: "a\n\nb" at level 1
	 * gives "1 NOTE a", "2 CONT " and "2 CONT b".
	 */
	static String exportGedcomWriteNoteNewLines(int level, String note)
	{
		String noteWrite = "";
		boolean firstWritten = false;
		String notes[] = note.split("\\n\\n");
		
		for (String aNote : notes)
		{
			if (firstWritten)
				noteWrite += (level+1) + " CONT \r\n";
			
			String aNoteNotes[] = aNote.split("\\n");
			noteWrite += exportGedcomWriteNotesCore(level, new ArrayList<String>(Arrays.asList(aNoteNotes)), firstWritten);
			
			firstWritten = true;
		}
		
		return noteWrite;
	}
	
	/**
	 * The first line becomes "level NOTE" and every later line "level+1 CONT". With
	 * firstWrittenFlag true, all lines become CONT, which exportGedcomWriteNoteNewLines uses for
	 * every paragraph after the first.
	 */
	static String exportGedcomWriteNotesCore(int level, ArrayList<String> notes, boolean firstWrittenFlag)
	{
		String noteWrite = "";
		boolean firstWritten = firstWrittenFlag;
		
		for (String note : notes)
		{
			if (!firstWritten)
				noteWrite = level + " NOTE ";
			else
				noteWrite += (level+1) + " CONT ";
			
			noteWrite += note + "\r\n";
			firstWritten = true;
		}
		
		return noteWrite;
	}
	
	static String exportGedcomNotes(int level, ArrayList<String> notes)
	{
		return exportGedcomWriteNotesCore(level, notes, false);
	}
	
	/**
	 * Large means more than 200 members, so 200 itself is not large.
	 */
	static boolean isLargeFamily(Activity activity, String familyName)
	{
		boolean check;
		FamilyDbSource db = new FamilyDbSource(activity, familyName);
		db.open();
		check = db.getAllMembersCount() > 200;
		db.close();
		return check;
	}
	
	/**
	 * Maps info type codes to GEDCOM tags. Unknown codes give "", which produces a line with an
	 * empty tag in exportGedcomWriteInfo.
	 */
	static String getInfoGedcomTag(int type)
	{
		String tag = "";
		
		switch (type)
		{
		case 60:
			tag = "BIRT";
			break;
			
		case 70:
			tag = "DEAT";
			break;
			
		case 80:
			tag = "BURI";
			break;
			
		case 90:
			tag = "RELI";
			break;
			
		case 100:
			tag = "CHRA";
			break;
			
		case 110:
			tag = "BAPM";
			break;
			
		case 120:
			tag = "BLES";
			break;
			
		case 130:
			tag = "ENDL";
			break;
			
		case 140:
			tag = "SLGC";
			break;
			
		case 150:
			tag = "BARM";
			break;
			
		case 160:
			tag = "BASM";
			break;
			
		case 170:
			tag = "TITL";
			break;
			
		case 180:
			tag = "NATI";
			break;
			
		case 190:
			tag = "RESI";
			break;
			
		case 193:
			tag = "PHON";
			break;
			
		case 196:
			tag = "EMAIL";
			break;
			
		case 200:
			tag = "EDUC";
			break;
			
		case 210:
			tag = "GRAD";
			break;
			
		case 220:
			tag = "OCCU";
			break;
			
		case 230:
			tag = "RETI";
			break;
			
		case 240:
			tag = "EVEN";
			break;
			
		case 250:
			tag = "NOTE";
			break;
			
		case 260:
			tag = "ENGA";
			break;
			
		case 270:
			tag = "MARR";
			break;
			
		case 280:
			tag = "DIV";
			break;
			
		case 290:
			tag = "CENS";
			break;
			
		case 300:
			tag = "PROP";
			break;
			
		case 310:
			tag = "_FACEBOOK";
			break;
		}
		
		return tag;
	}
	
	/**
	 * For type 250 rows the info text itself becomes the NOTE.
	 */
	static void exportGedcomWriteInfoNote(Cursor infoCursor, OutputStreamWriter writer) throws IOException
	{
		String info = infoCursor.getString(infoCursor.getColumnIndex("info"));
		String ged = exportGedcomNote(1, info);
		writer.write(ged);
	}
	
	/**
	 * Wraps the row in a RESI record: a type 190 address is written as a place with PLAC and ADDR
	 * lines, followed by optional DATE and NOTE at level 2. exportGedcomWriteInfo routes only type
	 * 190 here; phone and e-mail rows take its generic branch, which writes the PHON or EMAIL tag
	 * from getInfoGedcomTag.
	 */
	static void exportGedcomWriteInfoResidence(Cursor infoCursor, OutputStreamWriter writer) throws IOException
	{
		int type = infoCursor.getInt(infoCursor.getColumnIndex("type"));
		String info = infoCursor.getString(infoCursor.getColumnIndex("info"));
		String date = infoCursor.getString(infoCursor.getColumnIndex("date"));
		String note = infoCursor.getString(infoCursor.getColumnIndex("note"));
		
		String ged = "1 RESI\r\n";
		
		// residence, phone and e-mail items are all written under a RESI record
		if (type == 190)
		{
			ged += exportGedcomPlace(2, info);
		}
		else if (type == 193)
		{
			ged += "2 PHON " + info + "\r\n";
		}
		else if (type == 196)
		{
			ged += "2 EMAIL " + info + "\r\n";
		}
		
		if (isEmpty(date) == false)
		{
			ged += "2 DATE " + date + "\r\n";
		}
		
		if (isEmpty(note) == false)
		{
			ged += exportGedcomNote(2, note);
		}
		
		writer.write(ged);
	}
	

  // Extracts "[lat,long]" coordinates from a place; optionally converts N/S/E/W notation to signed values
  public static Pair<String, String> extractMap(String place, boolean convertToGoogle) {
    // "0" stands for a missing coordinate, and isMap tests for it.
    String latitude = "0";
    String longitude = "0";
    Log.e("FendeLix", "###" + place);
    Pattern pattern = Pattern.compile(".*(\\[.*,.*\\]).*");
    Matcher matcher = pattern.matcher(place);
    if (matcher.find()) {
      String map = matcher.group(1);
      Log.e("FendeLix", "!!!" + map);
      int comma = map.indexOf(",");
      // The comma must leave at least one character on each side inside the brackets. "[N48.85,
      // E2.35]" splits into "N48.85" and "E2.35"; with conversion they become "48.85" and "2.35",
      // and "S33.9" becomes "-33.9". A place without brackets keeps ("0", "0").
      if (comma >= 2 && comma <= map.length() - 3) {
        latitude = map.substring(1, comma).trim();
        longitude = map.substring(comma + 1, map.length() - 1).trim();
        if (convertToGoogle) {
          latitude = latitude.replace("N", "").replace("n", "").replace('S', '-').replace('s', '-');
          longitude = longitude.replace("E", "").replace("e", "").replace("W", "-").replace("w", "-");
        }
      }
      Log.e("FendeLix", "lat:" + latitude + ", long:" + longitude);
    }
    return new Pair<String, String>(latitude, longitude);
  }

  /**
   * Removes the bracketed coordinates and trims: "Paris [N48.85, E2.35]" gives "Paris".
   */
  public static String extractMapInverse(String place) {
    String placeNet = place.replaceAll("\\[.*,.*\\]", "");
    return placeNet.trim();
  }

  /**
   * Both coordinates must differ from the literal "0"; a place whose latitude or longitude is
   * written as "0" counts as having no map.
   */
  public static boolean isMap(Pair<String, String> map) {
    return !map.first.equals("0") && !map.second.equals("0");
  }

  static String exportGedcomPlace(int level, String place) throws IOException {
    String placeGed = "";
    String s = acceptNull(place);
    Pair<String, String> placeMap = extractMap(s, false);
    String[] placeSubs = split(extractMapInverse(s), "\\n");
    if (placeSubs.length >= 1)
      placeGed = level + " PLAC " + placeSubs[0] + "\r\n";
    if (isMap(placeMap)) {
      placeGed += (level + 1) + " MAP\r\n";
      placeGed += (level + 2) + " LATI " + placeMap.first + "\r\n";
      placeGed += (level + 2) + " LONG " + placeMap.second + "\r\n";
    }
    if (placeSubs.length >= 2) {
      placeGed += level + " ADDR " + (!isEmpty(placeSubs[1]) ? placeSubs[1] : "_") + "\r\n";
      for (int i = 2; i < placeSubs.length && i <= 4; i++)
        placeGed += (level + 1) + " CONT " + placeSubs[i] + "\r\n";
      if (placeSubs.length > 5)
        placeGed += (level + 1) + " ADR1 " + placeSubs[4] + "\r\n";
      if (placeSubs.length > 6)
        placeGed += (level + 1) + " ADR2 " + placeSubs[5] + "\r\n";
      if (placeSubs.length > 7)
        placeGed += (level + 1) + " ADR3 " + placeSubs[6] + "\r\n";
    }
    return placeGed;
  }

  /**
   * Notes and residences have their own writers. Every other type writes "1 TAG info" and then
   * DATE, the place lines and NOTE at level 2, skipping empty parts. The place block is always
   * attempted, and an empty place writes nothing.
   */
  static void exportGedcomWriteInfo(Cursor infoCursor, OutputStreamWriter writer) throws IOException {
    int type = infoCursor.getInt(infoCursor.getColumnIndex("type"));
    if (type == 250) {
      exportGedcomWriteInfoNote(infoCursor, writer);
    } else if (type == 190) {
      exportGedcomWriteInfoResidence(infoCursor, writer);
    } else {
      String info = infoCursor.getString(infoCursor.getColumnIndex("info"));
      String date = infoCursor.getString(infoCursor.getColumnIndex("date"));
      String place = infoCursor.getString(infoCursor.getColumnIndex("place"));
      String note = infoCursor.getString(infoCursor.getColumnIndex("note"));
      String ged = "1 " + getInfoGedcomTag(type) + " ";
      if (!isEmpty(info))
        ged += info;
      ged += "\r\n";
      if (!isEmpty(date))
        ged += "2 DATE " + date + "\r\n";
      ged += exportGedcomPlace(2, place);
      if (!isEmpty(note))
        ged += exportGedcomNote(2, note);
      writer.write(ged);
    }
  }

  /**
   * An empty or null string gives an empty array instead of [""].
   */
  static String[] split(String str, String del) {
    return !isEmpty(str) ? str.split(del) : new String[0];
  }

  /**
   * Labels for the 7-bit ASCII and ANSEL encodings, offered only where includeBasic asks for them.
   */
  static List<String> getCharsetDisplaysBasic() {
    List<String> charsets = new ArrayList<String>();
    charsets.add("ASCII");
    charsets.add("ANSEL");
    return charsets;
  }

  /**
   * Returned sorted by display name, so ASCII and ANSEL, when included, sort in among the others.
   */
  static List<String> getCharsetDisplays(boolean includeBasic) {
    List<String> charsets = new ArrayList<String>();
    if (includeBasic)
      charsets.addAll(getCharsetDisplaysBasic());
    charsets.add("Unicode (UTF-8)");
    charsets.add("Unicode (UTF-16)");
    charsets.add("Unicode (UTF-16 LE)");
    charsets.add("Unicode (UTF-16 BE)");
    charsets.add("Western Europe (ISO-8859-1)");
    charsets.add("Central Europe (ISO-8859-2)");
    charsets.add("South Europe (ISO-8859-3)");
    charsets.add("Baltic (ISO-8859-4)");
    charsets.add("Cyrillic (ISO-8859-5)");
    charsets.add("Arabic (ISO-8859-6)");
    charsets.add("Greek (ISO-8859-7)");
    charsets.add("Hebrew (ISO-8859-8)");
    charsets.add("Turkish (ISO-8859-9)");
    charsets.add("Latin 9 (ISO-8859-15)");
    charsets.add("Central Europe (Windows 1250)");
    charsets.add("Cyrillic (Windows 1251)");
    charsets.add("Western Europe (Windows 1252)");
    charsets.add("Greek (Windows 1253)");
    charsets.add("Turkish (Windows 1254)");
    charsets.add("Hebrew (Windows 1255)");
    charsets.add("Arabic (Windows 1256)");
    charsets.add("Baltic Rim (Windows 1257)");
    charsets.add("Vietnam (Windows 1258)");
    Collections.sort(charsets);
    return charsets;
  }

  /**
   * Maps a Java charset name back to its display label, case-insensitively. Anything unlisted,
   * including "ASCII", maps to "ANSEL".
   */
  static String getCharsetDisplayByCharset(String charset) {
    return
      charset.equalsIgnoreCase("UTF-8") ? "Unicode (UTF-8)" :
      charset.equalsIgnoreCase("UTF-16") ? "Unicode (UTF-16)" :
      charset.equalsIgnoreCase("UTF-16LE") ? "Unicode (UTF-16 LE)" :
      charset.equalsIgnoreCase("UTF-16BE") ? "Unicode (UTF-16 BE)" :
      charset.equalsIgnoreCase("ISO-8859-1") ? "Western Europe (ISO-8859-1)" :
      charset.equalsIgnoreCase("ISO-8859-2") ? "Central Europe (ISO-8859-2)" :
      charset.equalsIgnoreCase("ISO-8859-3") ? "South Europe (ISO-8859-3)" :
      charset.equalsIgnoreCase("ISO-8859-4") ? "Baltic (ISO-8859-4)" :
      charset.equalsIgnoreCase("ISO-8859-5") ? "Cyrillic (ISO-8859-5)" :
      charset.equalsIgnoreCase("ISO-8859-6") ? "Arabic (ISO-8859-6)" :
      charset.equalsIgnoreCase("ISO-8859-7") ? "Greek (ISO-8859-7)" :
      charset.equalsIgnoreCase("ISO-8859-8") ? "Hebrew (ISO-8859-8)" :
      charset.equalsIgnoreCase("ISO-8859-9") ? "Turkish (ISO-8859-9)" :
      charset.equalsIgnoreCase("ISO-8859-15") ? "Latin 9 (ISO-8859-15)" :
      charset.equalsIgnoreCase("windows-1250") ? "Central Europe (Windows 1250)" :
      charset.equalsIgnoreCase("windows-1251") ? "Cyrillic (Windows 1251)" :
      charset.equalsIgnoreCase("windows-1252") ? "Western Europe (Windows 1252)" :
      charset.equalsIgnoreCase("windows-1253") ? "Greek (Windows 1253)" :
      charset.equalsIgnoreCase("windows-1254") ? "Turkish (Windows 1254)" :
      charset.equalsIgnoreCase("windows-1255") ? "Hebrew (Windows 1255)" :
      charset.equalsIgnoreCase("windows-1256") ? "Arabic (Windows 1256)" :
      charset.equalsIgnoreCase("windows-1257") ? "Baltic Rim (Windows 1257)" :
      charset.equalsIgnoreCase("windows-1258") ? "Vietnam (Windows 1258)" :
      "ANSEL";
  }

  /**
   * The value written after "1 CHAR". Only ASCII, UTF-8 and the UTF-16 variants get their own
   * names, all UTF-16 variants sharing "UNICODE"; ISO and Windows code pages, and an empty label,
   * fall through to "ANSEL".
   */
  static String getCharsetGedcomByCharsetDisplay(String display) {
    return
      display.equalsIgnoreCase("ASCII") ? "ASCII" :
      display.equalsIgnoreCase("Unicode (UTF-8)") ? "UTF-8" :
      display.equalsIgnoreCase("Unicode (UTF-16)") ? "UNICODE":
      display.equalsIgnoreCase("Unicode (UTF-16 LE)") ? "UNICODE" :
      display.equalsIgnoreCase("Unicode (UTF-16 BE)") ? "UNICODE" :
      "ANSEL";
  }

  /**
   * The Java charset used for writing. ASCII maps to "", which exportGedcomProgress treats as the
   * platform default writer; unknown labels, including "", fall back to windows-1252.
   */
  static String getCharsetByCharsetDisplay(String display) {
    return
      display.equalsIgnoreCase("ASCII") ? "" :
      display.equalsIgnoreCase("Unicode (UTF-8)") ? "UTF-8" :
      display.equalsIgnoreCase("Unicode (UTF-16)") ? "UTF-16":
      display.equalsIgnoreCase("Unicode (UTF-16 LE)") ? "UTF-16LE" :
      display.equalsIgnoreCase("Unicode (UTF-16 BE)") ? "UTF-16BE" :
      display.equalsIgnoreCase("Western Europe (ISO-8859-1)") ? "ISO-8859-1" :
      display.equalsIgnoreCase("Central Europe (ISO-8859-2)") ? "ISO-8859-2" :
      display.equalsIgnoreCase("South Europe (ISO-8859-3)") ? "ISO-8859-3" :
      display.equalsIgnoreCase("Baltic (ISO-8859-4)") ? "ISO-8859-4" :
      display.equalsIgnoreCase("Cyrillic (ISO-8859-5)") ? "ISO-8859-5" :
      display.equalsIgnoreCase("Arabic (ISO-8859-6)") ? "ISO-8859-6" :
      display.equalsIgnoreCase("Greek (ISO-8859-7)") ? "ISO-8859-7" :
      display.equalsIgnoreCase("Hebrew (ISO-8859-8)") ? "ISO-8859-8" :
      display.equalsIgnoreCase("Turkish (ISO-8859-9)") ? "ISO-8859-9" :
      display.equalsIgnoreCase("Latin 9 (ISO-8859-15)") ? "ISO-8859-15" :
      display.equalsIgnoreCase("Central Europe (Windows 1250)") ? "windows-1250" :
      display.equalsIgnoreCase("Cyrillic (Windows 1251)") ? "windows-1251" :
      display.equalsIgnoreCase("Western Europe (Windows 1252)") ? "windows-1252" :
      display.equalsIgnoreCase("Greek (Windows 1253)") ? "windows-1253" :
      display.equalsIgnoreCase("Turkish (Windows 1254)") ? "windows-1254" :
      display.equalsIgnoreCase("Hebrew (Windows 1255)") ? "windows-1255" :
      display.equalsIgnoreCase("Arabic (Windows 1256)") ? "windows-1256" :
      display.equalsIgnoreCase("Baltic Rim (Windows 1257)") ? "windows-1257" :
      display.equalsIgnoreCase("Vietnam (Windows 1258)") ? "windows-1258" :
      "windows-1252";
  }

  /**
   * Family names are directory names, so a '/' would create a subdirectory; it becomes '_'.
   */
  static String fixFamilyName(String name) {
    return name.replace('/', '_');
  }

  /**
   * setProgressNumberFormat exists from API 11; null hides the "n/max" text under the bar.
   */
  static void progressDialogSetProgressNumberFormat(ProgressDialog progress) {
    if (Build.VERSION.SDK_INT >= 11)
      progress.setProgressNumberFormat(null);
  }

  /**
   * Writes a GEDCOM export on a worker thread: the header, one INDI record per member with infos,
   * photo references and FAMC/FAMS links, one FAM record per family, then the trailer, and
   * optionally copies the photo files beside it. The caller's handler gets arg1 14 with the list
   * of copied photo paths on success, or arg1 18 after an IOException. Must be called on the UI
   * thread, which creates the dialog and the progress handler.
   */
  static void exportGedcomProgress(final Activity activity, final Handler mHandler, final String familyName, final String fileName, final String filePath, final String note, final String encodingDisplay, final boolean exportPhotos) {

    // Counted at the start, so exports that later fail also count toward the free-build limit in
    // exportGedcomFile.
    saveExportsLargeIncrement(activity, familyName);

    File file = new File(filePath,fileName);
    final FileOutputStream fOut;
    // A file that cannot be created ends the call with a toast before any dialog or thread starts.
    try
    {
      fOut = new FileOutputStream(file);
    }
    catch (FileNotFoundException e)
    {
      Toast.makeText(activity, activity.getString(R.string.gedcom_file_can_not_be_created), Toast.LENGTH_LONG).show();
      return;
    }

    final ProgressDialog progress = new ProgressDialog(activity);
    progress.setCancelable(false);
    progress.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    progress.setMessage(activity.getString(R.string.exporting_family, familyName));
    progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    progress.setProgress(0);
    progress.setMax(100);

    progressDialogSetProgressNumberFormat(progress);
    
    progress.show();

		final Handler progressHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Only arg1 13 moves the bar; arg2 carries the percent.
				if (msg.arg1 == 13)
					progress.setProgress(msg.arg2);
			}
		};

    new Thread(new Runnable()
    {
      public void run()
      {
        OutputStreamWriter writer = null;
        FamilyDbSource db = null;
        Cursor allMembers = null, memberInfos = null, photos = null, allFamilies = null, cursorFamilyInfos = null;
        try
        {
          int progressRatioLast = 0;

          int progressCurrent = 0;
          int progressRatioCurrent = 0;

          String encoding = Utilities.getCharsetByCharsetDisplay(encodingDisplay);
          String encodingGedcom = Utilities.getCharsetGedcomByCharsetDisplay(encodingDisplay);
          // The writer takes over fOut, and closing the writer closes it.
          if (isEmpty(encoding)) {
            writer = new OutputStreamWriter(fOut);
          } else {
            writer = new OutputStreamWriter(fOut, encoding);
          }
          exportGedcomHeader(activity, writer, fileName, note, encodingGedcom);

          db = new FamilyDbSource(activity, familyName);
          db.open();

          // Members and families share one scale: with 150 members and 50 families each record
          // adds 0.5%, and a message is posted only when the integer percent grows.
          int progressMax = (int)(db.getAllMembersCount() + db.getAllFamiliesCount());

          allMembers = db.getAllMembers();
          allMembers.moveToFirst();

          while (!allMembers.isAfterLast()) {
            progressCurrent++;
            progressRatioCurrent = (int)((float)progressCurrent / progressMax * 100);
            if (progressRatioCurrent > 100)
              progressRatioCurrent = 100;
            if (progressRatioCurrent > progressRatioLast) {
              progressRatioLast = progressRatioCurrent;
              if (progressHandler != null) {
                Message msg = new Message();
                msg.arg1 = 13;
                msg.arg2 = progressRatioCurrent;
                progressHandler.sendMessage(msg);
              }
            }
            Member member = FamilyDbSource.cursorToMember(allMembers);
            writer.write("0 @" + member.getId() + "@ INDI\r\n");
            // Moves the slashed surname after the given names: "/Smith/ John" becomes "John
            // /Smith/". Names that do not match the pattern are written as stored.
            writer.write("1 NAME " + member.firstNameEx.replaceFirst("(/.*/)\\s(.*)", "$2 $1")+"\r\n");
            writer.write("1 SEX " + member.getSex().getCode() + "\r\n");

            memberInfos = db.getMemberInfos(member.id);
            memberInfos.moveToFirst();
            while(!memberInfos.isAfterLast())
            {
              exportGedcomWriteInfo(memberInfos, writer);
              memberInfos.moveToNext();
            }
            memberInfos.close();

            // Write Photo refs
            if (exportPhotos) {
              // The profile photo is written first as its own OBJE, and the object loop skips the
              // same file so it is not listed twice.
              String profilePhoto = member.getProfilePhoto();
              if (!Utilities.isEmpty(profilePhoto)) {
                writer.write("1 OBJE\r\n");
                writer.write("2 FILE " + profilePhoto + "\r\n");
              }
              photos = db.getMemberObjects(member.getId());
              photos.moveToFirst();
              while (!photos.isAfterLast()) {
                String currentPhoto = photos.getString(photos.getColumnIndex("file"));
                if (!currentPhoto.equals(profilePhoto)) {
                  writer.write("1 OBJE\r\n");
                  writer.write("2 FILE " + currentPhoto + "\r\n");
                }
                photos.moveToNext();
              }
              photos.close();
            }

            Member father = member.getFather(activity, db);
            Member mother = member.getMother(activity, db);
            if (father != null || mother != null) {
              // Family ids are built from the parents' ids, so this FAMC link matches the FAM
              // record written later for the same pair: father I1 with no mother gives
              // "I1_GTG_UN".
              writer.write("1 FAMC @" + makeFamilyId(father, mother) + "@\r\n");
            }
            List<Member> spouses = member.getSpouses(db);
            for (Member spouse: spouses) {
              String husband;
              String wife;
              // A male member is the husband side and any other member the wife side, which
              // mirrors the ids built for FAM records from the father and mother columns.
              if (member.getSex().equals(Member.Sex.SEX_MALE)) {
                husband = member.getId();
              } else {
                husband = spouse.getId();
              }
              if (!member.getSex().equals(Member.Sex.SEX_MALE)) {
                wife = member.getId();
              } else {
                wife = spouse.getId();
              }
              writer.write("1 FAMS @" + makeFamilyId(husband, wife) + "@\r\n");
            }

            allMembers.moveToNext();
          }

          allFamilies = db.getAllFamilies();
          allFamilies.moveToFirst();
            while (!allFamilies.isAfterLast()) {
            progressCurrent++;
            progressRatioCurrent = (int)((float)progressCurrent / progressMax * 100);
            if (progressRatioCurrent > 100)
              progressRatioCurrent = 100;
            if (progressRatioCurrent > progressRatioLast) {
              progressRatioLast = progressRatioCurrent;
              if (progressHandler != null) {
                Message msg = new Message();
                msg.arg1 = 13;
                msg.arg2 = progressRatioCurrent;
                progressHandler.sendMessage(msg);
              }
            }
            // Parent columns may be blank; only non-blank ones produce HUSB and WIFE lines, while
            // the id still uses "UN" for a blank side.
            String fatherId = allFamilies.getString(allFamilies.getColumnIndex("father"));
            String motherId = allFamilies.getString(allFamilies.getColumnIndex("mother"));
            String childId = null;

            writer.write("0 @" + makeFamilyId(fatherId, motherId) + "@ FAM\r\n");
            if (fatherId.trim().length() > 0)
              writer.write("1 HUSB @" + fatherId + "@" + "\r\n");
            if (motherId.trim().length() > 0)
              writer.write("1 WIFE @" + motherId + "@" + "\r\n");
            String listChildrenIds = allFamilies.getString(allFamilies.getColumnIndex("children"));
            List<String> listChildren= stringToList(listChildrenIds);
            for (String listChild: listChildren) {
              if (listChild.trim().length() > 0) {
                childId = listChild;
                writer.write("1 CHIL @" + childId + "@" + "\r\n");
              }
            }

            {
              cursorFamilyInfos = db.getFamilyInfos(true, fatherId, motherId);
              cursorFamilyInfos.moveToFirst();
              while(!cursorFamilyInfos.isAfterLast())
              {
                exportGedcomWriteInfo(cursorFamilyInfos, writer);
                cursorFamilyInfos.moveToNext();
              }
              cursorFamilyInfos.close();
            }

            allFamilies.moveToNext();
          }
          allFamilies.close();

          // The trailer ends the GEDCOM text; flushing before close pushes buffered characters
          // through the encoder into fOut.
          writer.write("0 TRLR\r\n");
          writer.flush();
          writer.close();

          // Photo files are copied by name from the family directory into the export directory,
          // and each target path is listed whether or not its copy succeeded.
          List<String> exportedFiles = new ArrayList<String>();
          if (exportPhotos) {
            // Add objects
            Cursor cursorObjects = db.getAllObjects();
            cursorObjects.moveToFirst();
            while(!cursorObjects.isAfterLast())
            {
              String objectFilePath = getFamilyPathFile(activity, familyName) + "/" + cursorObjects.getString(cursorObjects.getColumnIndex("file"));
              String objectFilePAthTarget = filePath + "/" + cursorObjects.getString(cursorObjects.getColumnIndex("file"));
              copyFilePro(objectFilePath, objectFilePAthTarget);
              exportedFiles.add(objectFilePAthTarget);
              cursorObjects.moveToNext();
            }
          }
          // The database stays open through the photo copy because the objects cursor comes from
          // it.
          db.close();

          // The export time is recorded in the family preferences before the dialog is dismissed.
          String dateNow = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
          Utilities.putFamilyPref(activity, familyName, "family_export_date", dateNow);
          progress.dismiss();
          if (mHandler != null) {
            Message msg = new Message();
            msg.arg1 = 14;
            msg.obj = exportedFiles;
            mHandler.sendMessage(msg);
          }
        }
        catch (IOException e)
        {
          // Every cursor, the database and both streams are closed here; closeCursor skips cursors
          // that were never opened or are already closed.
          closeCursor(cursorFamilyInfos);
          closeCursor(allFamilies);
          closeCursor(photos);
          closeCursor(memberInfos);
          closeCursor(allMembers);
          if (db != null)
            db.close();
          try {
            if (writer != null)
              writer.close();
          } catch (IOException x) {
          }
          try {
            fOut.close();
          } catch (IOException x) {
          }
          progress.dismiss();
          if (mHandler != null) {
            Message msg = new Message();
            msg.arg1 = 18;
            mHandler.sendMessage(msg);
          }
        }
      }
    }).start();
  }

  /**
   * Null-tolerant close that can be repeated without effect.
   */
  private static void closeCursor(Cursor cursor) {
    if (cursor != null && !cursor.isClosed())
      cursor.close();
  }

  private static String makeFamilyId(Member father, Member mother) {
    return makeFamilyId(father != null ? father.getId() : "", mother != null ? mother.getId() : "");
  }

  /**
   * Joins the father and mother ids with "_GTG_", using "UN" for a missing side: ("I1", "I2")
   * gives "I1_GTG_I2" and ("", "I2") gives "UN_GTG_I2".
   */
  private static String makeFamilyId(String father, String mother) {
    String id = "";
    if (father != null && father.length() > 0)
      id += father;
    else
      id += "UN";
    id += "_GTG_";
    if (mother != null && mother.length() > 0)
      id += mother;
    else
      id += "UN";

    return id;
  }

  /**
   * Clears old export directories under the exports folder; cleanupFiles sets the age rule.
   */
  public static void cleanupExports() {
    cleanupFiles(Constants.APP_FOLDER_EXPORTS);
  }

  public static void cleanupAll() {
    cleanupExports();
  }

  // Removes export directories older than three hours
  public static void cleanupFiles(String path) {
    File exports = new File(path);
    if (exports.exists() && exports.listFiles() != null) {
      File[] files = exports.listFiles();
      for (File file : files) {
        // Only directories are removed, so loose files in the folder stay whatever their age.
        // 10800000 ms is 3 × 60 × 60 × 1000.
        if ((System.currentTimeMillis() - file.lastModified()) > 10800000L && file.isDirectory()) {
          removeDirectory(file);
        }
      }
    }
  }

  /**
   * Null becomes ""; any other string is returned as is.
   */
  public static String acceptNull(String str) {
    return str == null ? "" : str;
  }

  /**
   * Null and "" count as empty; whitespace does not.
   */
  public static boolean isEmpty(String str) {
    return str == null || str.length() <= 0;
  }

  /**
   * Each call yields a new directory name from the prefix and the current time in milliseconds;
   * the directory itself is not created here.
   */
  public static String getExportDirectory(String prefix) {
    return Constants.APP_FOLDER_EXPORTS + "/" + prefix + String.valueOf(System.currentTimeMillis());
  }

  public static String getExportDirectory() {
    return getExportDirectory("d");
  }

  /**
   * "" means no family filter.
   */
  public static List<FamilyShared> loadSharedFamilies(Activity activity) {
    return loadSharedFamilies(activity, "");
  }


	/**
	 * Sends the unshare request, then clears the share mark on every local family that carries
	 * this share id. The server reply is not inspected, so the result is (true, "") in every case.
	 */
	public static Pair<Boolean, String> unshareFamily( Activity activity, String familyShareId ) {
		
	    String urlArgs = urlArgsCommon( activity );
	    
	    urlArgs += "&familyId=" + familyShareId;
		
	 	webSendReceive( "http://treeshare.example/scripts/unshareFamily.php?" + urlArgs );
	 	// remove share info on local db
	 	List<String> families = Utilities.getMyFamilies( activity );
	 	for( String familyName : families ) {
	 		boolean isShared = Utilities.isSharedFamily( activity, familyName );
	 		if ( isShared ) {
	 			String familyId = Utilities.getMyFamilyShareId( activity, familyName );
	 			if ( familyShareId.equals( familyId ) ) {
	 				Utilities.markSharedFamily( activity, familyName, "" );
	 			}
	 		}
	 	}		
	 	return new Pair<Boolean, String>( true, "" );
	}
	
	/**
	 * Each returned line of the form "id;;name;;count" becomes one entry, and lines with fewer
	 * than three parts are skipped. A non-empty share id narrows the request to that family.
	 */
	public static List<FamilyShared> loadSharedFamilies( Activity activity, String familyShareId ) {
		
		List<FamilyShared> sharedFamilies = new ArrayList<FamilyShared>();
		
	    String urlArgs = urlArgsCommon( activity );
		
	    if( !Utilities.isEmpty( familyShareId ) )
	    	urlArgs += "&familyId=" + familyShareId;
	    
	 	List<String> outLines = webSendReceive( "http://treeshare.example/scripts/listSharedFamilies.php?" + urlArgs );
	 	for( String line : outLines ) {
	 		FamilyShared family = parseFamilySharedLine( line );
	 		if ( family != null )
	 			sharedFamilies.add( family );
	 	}
		
	 	return sharedFamilies;
	}
	
	/**
	 * "f1;;Smith;;40" gives id "f1", name "Smith" and 40 members. A non-numeric count throws
	 * NumberFormatException.
	 */
	private static FamilyShared parseFamilySharedLine( String line ) {

		FamilyShared newFamily = null;
		
		String[] parts = line.split( ";;" );
		if ( parts.length >= 3 ) {
			newFamily = new FamilyShared();
			newFamily.id = parts[ 0 ];
			newFamily.name = parts[ 1 ];
			newFamily.membersCount = Integer.parseInt( parts[ 2 ] );
		}
		
		return newFamily;
	}
	
	/**
	 * An unparsable address or a failed connection yields an empty list; otherwise the result is
	 * the lines between the server's begin and end markers.
	 */
	private static List<String> webSendReceive( String addressWithArgs ) {
		
		List<String> response = new ArrayList<String>();
		
		HttpURLConnection conn = Utilities.sendClientRequest( addressWithArgs );
		if( conn == null )
			return response;
		
		List<String> outLines = Utilities.readServerResponse( conn );
		
		return outLines;
	}
	
	/**
	 * Streams the file as a single multipart/form-data part named "uploadedfile" into the request
	 * body of conn. Returns null on any IO failure, including failures while closing; otherwise
	 * returns the same connection, whose response the caller still has to read.
	 */
	public static HttpURLConnection postFile( String filePathAndName, HttpURLConnection conn ) {
		
	    String lineEnd = "\r\n";
	    String twoHyphens = "--";
	    String boundary =  "AaB03x87yxdkjnxvi7";
	    
	    FileInputStream fileInputStream = null;
	    DataOutputStream dos = null;
	    try {

	    	fileInputStream = new FileInputStream( new File( filePathAndName ) );
	    	
	    	conn.setRequestMethod( "POST" );
	    	conn.setRequestProperty( "Content-Type", "multipart/form-data;boundary=" + boundary );
	    	
	    	dos = new DataOutputStream( conn.getOutputStream() );
	    	
	    	dos.writeBytes( twoHyphens + boundary + lineEnd );
	    	dos.writeBytes( "Content-Disposition: form-data; name=\"uploadedfile\";" +
	    					" filename=\"" + filePathAndName + "\"" + lineEnd );
	    	dos.writeBytes( "Content-Type: text/xml" + lineEnd );
	    	dos.writeBytes( lineEnd );
	    	
	    	// The buffer is the file size capped at 20480 bytes.
	    	int maxBufferSize = 5 * 4096;
	    	File file = new File( filePathAndName );
	    	int bytesAvailable = (int) file.length();
	    	// at least one byte, so that reading an empty file still reaches the end of stream
	    	byte[] buffer = new byte[ Math.max( 1, Math.min( bytesAvailable, maxBufferSize ) ) ];

	    	int bytesRead;
	    	while( ( bytesRead = fileInputStream.read( buffer ) ) != -1 )
	    		dos.write( buffer, 0, bytesRead );
	    	
	    	dos.writeBytes( lineEnd );
	    	dos.writeBytes(  twoHyphens + boundary + twoHyphens + lineEnd );

	    	dos.flush();
	    	
	    } catch( IOException ignore ) {

	    	return null;
	    
	    } finally {
	    	
	    	try {
				if( fileInputStream != null )
					fileInputStream.close();
				if( dos != null )
					dos.close();
			} catch( IOException ignore ) {
				
		    	return null;
			}
	    }
	    
	    return conn;
	}

	/**
	 * Returns an unconnected connection set for input, output and no caching; the request is sent
	 * when the caller first reads or writes. Returns null on a malformed URL or when opening
	 * fails.
	 */
	public static HttpURLConnection sendClientRequest( String myURL ) {

		URL url = null;
		try {
			url = new URL( myURL );
		} catch( MalformedURLException e1 ) {

			return null;
		}

		HttpURLConnection conn = null;
		try {

			conn = (HttpURLConnection) url.openConnection();

		} catch( IOException e ) {

			return null;
		}
		conn.setDoInput( true );
		conn.setDoOutput( true );
		conn.setUseCaches( false );

		return conn;
	}

	/**
	 * Reads the body line by line but keeps only the lines between "---BEGIN---" and "---END---",
	 * both markers excluded, and stops at the end marker. IO errors return what was collected so
	 * far.
	 */
	public static List<String> readServerResponse( HttpURLConnection conn ) {

		List<String> outLines = new ArrayList<String>();

		DataInputStream dis = null;
		try {

			dis = new DataInputStream( conn.getInputStream() );
			String str;

			StringBuilder sb = new StringBuilder();

			// only the lines between the begin and end markers are returned
			boolean startLogging = false;
			while( ( str = dis.readLine() ) != null ) {

				sb.append( str ).append( '\n' );
				if( str.equalsIgnoreCase( "---END---" ) )
					break;
				if( startLogging ) {
					outLines.add( str );
				}

				if( str.equalsIgnoreCase( "---BEGIN---" ) ) {
					startLogging = true;
				}
			}

		} catch( IOException ioex ) {

		} finally {

			if( dis != null ) {
				try {
					dis.close();
				} catch( IOException ignore ) {
					return outLines;
				}
			}
		}

		return outLines;
	}
	
	/**
	 * A family exists when a directory of that name is in the internal files directory; an
	 * unreadable files directory gives false.
	 */
	public static boolean isFamilyFound( ContextWrapper cw, String familyName ) {
 		
		boolean found = false;
		File filesDir = cw.getFilesDir();
		if( filesDir == null || filesDir.listFiles() == null )
			return false;
 		
		File family = new File( filesDir, familyName );
		if ( family.exists() && family.isDirectory() )
			found = true;

		return found;
	}	

	/**
	 * Every subdirectory name of the files directory is a family name. Plain files are ignored,
	 * and the order is whatever the file system returns.
	 */
	public static List<String> getMyFamilies( Context cw ) {
		
		List<String> families = new ArrayList<String>();
		File filesDir = cw.getFilesDir();
		if( filesDir == null || filesDir.listFiles() == null )
			return families;
 		
		for( File fileF : filesDir.listFiles() ) {

			if ( fileF.isDirectory() )
				families.add( fileF.getName() );
		}
		
		return families;
	}
	/**
	 * Downloads the shared GEDCOM into downloads/<family>/<family>.ged on the calling thread, then
	 * imports it and marks the resulting family with the share id. The import continues in the
	 * background, but importGedcom returns the name at once because createFamily runs
	 * synchronously, so the mark is set before the import finishes. Nothing happens when the
	 * directory cannot be created or the download fails.
	 */
	public static void addSharedFamilyHM( final Activity activity, final String familyShareId, final String familyName ) {
		
    	// prepare source directory
    	String dirDownloads = Utilities.prepareDirDownloads();
    	String srcDir = dirDownloads + "/" + familyName;
    	String srcFile = srcDir + "/" + familyName + ".ged";
    	boolean created = Utilities.createDirectory( new File( srcDir ) );
    	if ( !created ) {
    		
    		return;
    	}
    	
    	boolean downloadOk = Utilities.downloadFile( activity,
				"http://www.treeshare.example/sharedFamilies/f_" + familyShareId + "/family.ged", srcFile, null );
		if ( downloadOk ) {

			Handler hFamilyAdded = new Handler() {

				@Override
				public void handleMessage( Message msg ) {

					Utilities.rewindToFamilies( activity );
					Toast.makeText( activity, "Shared Family Added!", Toast.LENGTH_LONG ).show();
				}
			};

			// import
			String newFamilyName = importGedcom( activity, srcFile, false, false, false, hFamilyAdded, false, false, true );
			// set familyShareId
			Utilities.markSharedFamily( activity, newFamilyName, familyShareId );
		}
	}
	
	private static void mergeMemberField( FamilyDbSource dbBase, FamilyDbSource dbA, FamilyDbSource dbB, String memberId ) {
		
	}
	
	private static String resolveMemberFieldString( Cursor memberBase, Cursor memberA, Cursor memberB, String fieldName ) {
		
		String ret = null;
		
		String memberAName = memberA.getString( memberA.getColumnIndex( fieldName ) );
		String memberBName = memberB.getString( memberB.getColumnIndex( fieldName ) );
		
		if ( memberA.equals( memberBName ) ) {
			
			ret = memberAName;
		} else {
			
			String memberBaseName = memberBase.getString( memberB.getColumnIndex( fieldName ) );
			if ( memberAName.equals( memberBaseName ) )
				ret = memberBName;
			else 
				ret = memberAName;
		}
		
		return ret;
	}
	
	private static void mergeMember( FamilyDbSource dbBase, FamilyDbSource dbA, FamilyDbSource dbB, String memberId ) {
		
		Cursor memberA = dbA.getMemberCursor( memberId );
		Cursor memberB = dbB.getMemberCursor( memberId );
		Cursor memberBase = dbBase.getMemberCursor( memberId );
		Utilities.resolveMemberFieldString( memberBase, memberA, memberB, "name" );
	}
	
	/**
	 * Looks at the first history row of the member: true when its type is anything but 2, false
	 * when that type is 2 or when the member has no history.
	 */
	private static boolean isFamilyMemberAdded( FamilyDbSource db, String memberId ) {
		
		Cursor whichMember = db.database.query( "history", FamilyDbSource.HISTORY_COLUMNS_ALL,
				"memberId = ?", new String[] { memberId }, null, null, null, "1" );
		whichMember.moveToFirst();
		if ( !whichMember.isAfterLast() ) {
			
			int committed = whichMember.getInt( whichMember.getColumnIndex( "type" ) );
			whichMember.close();
			if ( committed != 2 )
				return true;
		} else {
			whichMember.close();
			return false;
		}
				
		return false;
	}
	
	/**
	 * Reconciles database A with database B in place and changes both. Members of A missing from B
	 * are deleted from A unless A's history marks them as added; members present in both are
	 * deleted from B; whatever remains in B is then inserted into A with its id and name only.
	 */
	public static void mergeFamilies( Activity activity, String familyName, String familyA, String familyB ) {
		
		FamilyDbSource dbA = new FamilyDbSource( activity, familyA );
		FamilyDbSource dbB = new FamilyDbSource( activity, familyB );
		
		dbA.open();
		dbB.open();
		
		Cursor membersA = dbA.getAllMembers();
		membersA.moveToFirst();
		while ( !membersA.isAfterLast() ) {
			
			String memberId = membersA.getString( membersA.getColumnIndex( "_id" ) );
			
			Cursor memberB = dbB.getMemberCursor( memberId );
			memberB.moveToFirst();			
			if ( memberB.isAfterLast() ) {
				// member isnt in B, if added, leave; 
				// if deleted, get out
				boolean isAdded = isFamilyMemberAdded( dbA, memberId );
				if ( isAdded == false ) {
					
					dbA.removeMember( memberId, false );
				}
			} 
			else {
				// remove from B so that at the end there will only be news in B
				dbB.removeMemberOnly( memberId );
			}
			
			memberB.close();
			membersA.moveToNext();
		}
		membersA.close();
		
		// B may contain news
		Cursor membersB = dbB.getAllMembers();
		membersB.moveToFirst();
		while ( !membersB.isAfterLast() ) {
			
			String memberId = membersB.getString( membersB.getColumnIndex( "_id" ) );
			String memberName = membersB.getString( membersB.getColumnIndex( "name" ) );
			
			dbA.insertMemberNew( memberId, memberName, false, "", new ArrayList<>(), false, isFamilyNameFirstList( activity ) );
			membersB.moveToNext();
		}
		membersB.close();
		
		dbA.close();
		dbB.close();
	}
	
	/**
	 * Re-imports the family from its recorded source GEDCOM into the same family name and toasts
	 * on arg1 12. The source directory is passed on so photos are looked up beside the GEDCOM.
	 */
	public static void mergeFamily( final Activity call, String familyName ) {
		
		final Activity activity = call;
		Handler mHandler = new Handler() {

			@Override
			public void handleMessage( Message msg ) {

				if( msg.arg1 == 12 ) {

					Toast.makeText( activity, "Family Sync'ed", Toast.LENGTH_LONG ).show();
				}
			}
		};
		
		String gedcomFilePath = getFamilyPref( call, familyName, "family_source_path", "" );
		String filePath = "";
		int pos = gedcomFilePath.lastIndexOf( '/' );
		if( pos > 0 && pos < gedcomFilePath.length() ) {

			filePath = gedcomFilePath.substring( 0, pos );
		}
		importMyFamilyProgress( call, mHandler, familyName, filePath, gedcomFilePath, getFamilyPathFile( call, familyName ), true, null );
	}

	/**
	 * Returns a cursor positioned on the chosen row, or after the last row when no member has that
	 * exact name; the caller owns the cursor and must close it.
	 */
	private static Cursor searchMember( FamilyDbSource dbManager, String name, String birthDate, String deathDate ) {

		/**
		 * members sharing the same name are told apart by birth and death dates
		 */
		Cursor membersLFB = dbManager.getMembersByExactName( name );
		// Ties are broken only when there are several candidates: first a row whose birth and
		// death both match case-insensitively, with null read as "", then a row matching either
		// date, and otherwise the first row. With a single candidate no dates are checked.
		if( membersLFB.getCount() > 1 ) {

			membersLFB.moveToFirst();
			while( !membersLFB.isAfterLast() ) {

				String birthDateLFB = acceptNull( membersLFB.getString( membersLFB.getColumnIndex( "birth" ) ) );
				String deathDateLFB = acceptNull( membersLFB.getString( membersLFB.getColumnIndex( "death" ) ) );
				if( birthDateLFB.equalsIgnoreCase( acceptNull( birthDate ) ) && deathDateLFB.equalsIgnoreCase( acceptNull( deathDate ) ) ) {

					return membersLFB;
				}

				membersLFB.moveToNext();
			}

			membersLFB.moveToFirst();
			while( !membersLFB.isAfterLast() ) {

				String birthDateLFB = acceptNull( membersLFB.getString( membersLFB.getColumnIndex( "birth" ) ) );
				String deathDateLFB = acceptNull( membersLFB.getString( membersLFB.getColumnIndex( "death" ) ) );
				if( birthDateLFB.equalsIgnoreCase( acceptNull( birthDate ) ) || deathDateLFB.equalsIgnoreCase( acceptNull( deathDate ) ) ) {

					return membersLFB;
				}

				membersLFB.moveToNext();
			}
		}
		membersLFB.moveToFirst();

		return membersLFB;
	}

	/**
	 * For each info type present in the new member but absent from the old member, history type 3
	 * rows are added under the old member's id: one parent row, then child rows for each non-empty
	 * info, date, place and note, with attributes "<type>;", "<type>;date" and so on. Types
	 * present on both sides are not compared by value.
	 */
	private static void syncFamilyGedcomUpdateOldMemberInfos( FamilyDbSource dbManagerOld,
			FamilyDbSource dbManagerNew, Cursor memberNew, String memberIdOld, String memberNameOld ) {
		
		Cursor memberInfosOld = dbManagerOld.getMemberInfos( memberIdOld );
		Cursor memberInfosNew = dbManagerNew.getMemberInfos( memberNew.getString( memberNew.getColumnIndex( "_id" ) ) );
		memberInfosNew.moveToFirst();
		while ( !memberInfosNew.isAfterLast() ) {
				
			boolean found = false;
			memberInfosOld.moveToFirst();
			while ( !memberInfosOld.isAfterLast() ) {
				
				int typeN = memberInfosOld.getInt( memberInfosOld.getColumnIndex( "type" ) );
				int typeO = memberInfosNew.getInt( memberInfosNew.getColumnIndex( "type" ) );
				if ( typeN == typeO ) {

					found = true;
					break;
				}
				memberInfosOld.moveToNext();
			}
			if ( !found ) {

				String memberName = memberNew.getString( memberNew.getColumnIndex( "name" ) );
				String infoN = memberInfosNew.getString( memberInfosNew.getColumnIndex( "info" ) );
				String dateN = memberInfosNew.getString( memberInfosNew.getColumnIndex( "date" ) );
				String placeN = memberInfosNew.getString( memberInfosNew.getColumnIndex( "place" ) );
				String noteN = memberInfosNew.getString( memberInfosNew.getColumnIndex( "note" ) );
				int typeN = memberInfosNew.getInt( memberInfosNew.getColumnIndex( "type" ) );
				String newMemberInfoType = Integer.toString( typeN ) + ";";
				long id = dbManagerNew.insertHistory( 3, memberIdOld,
						memberNew.getString( memberNew.getColumnIndex( "name" ) ) , "", "", "", 0L );
				if ( !Utilities.isEmpty( infoN ) )
					dbManagerNew.insertHistoryPro( 3, memberIdOld, memberName,
								newMemberInfoType, "", infoN, Integer.toString( -1 ), id );
				if ( !Utilities.isEmpty( dateN ) )
					dbManagerNew.insertHistoryPro( 3, memberIdOld, memberName,
						newMemberInfoType + "date", "", dateN, Integer.toString( -1 ), id );
				if ( !Utilities.isEmpty( placeN ) )
					dbManagerNew.insertHistoryPro( 3, memberIdOld, memberName,
						newMemberInfoType + "place", "", placeN, Integer.toString( -1 ), id );
				if ( !Utilities.isEmpty( noteN ) )
					dbManagerNew.insertHistoryPro( 3, memberIdOld, memberName,
						newMemberInfoType + "note", "", noteN, Integer.toString( -1 ), id );
			}
			memberInfosNew.moveToNext();
		}

		memberInfosNew.close();
		memberInfosOld.close();
	}

	/**
	 * Resolves a member id for the sync: first by name and dates in the old database, then, when
	 * absent there or when no old database is given, by name among history type 1 rows in the new
	 * database, which syncFamilyGedcomCheckNewMembers writes for members that get fresh ids.
	 * Returns null when neither lookup finds one.
	 */
	private static Member syncFamilyGedcomSearchMember( FamilyDbSource dbManagerOld, FamilyDbSource dbManagerNew,
			String childFirstNameEx, String childBirthDate, String childDeathDate ) {
		
		Member member = null;
		
		// search member
		Cursor membersLFB = null;
		if ( dbManagerOld != null )
			membersLFB = searchMember( dbManagerOld, childFirstNameEx, childBirthDate, childDeathDate );
		if ( membersLFB == null || membersLFB.isAfterLast() ) {
		
			// A member built from history carries only its name and id.
			Cursor added = dbManagerNew.searchHistory( 1, childFirstNameEx );
			added.moveToFirst();
			if ( !added.isAfterLast() ) {
				
				member = new Member( childFirstNameEx );
				member.firstNameEx = childFirstNameEx;
				member.id = added.getString( added.getColumnIndex( "memberId" ) );
			}
			added.close();
		} else {
		
			member = FamilyDbSource.cursorToMember( membersLFB );
		}
		if ( membersLFB != null )
			membersLFB.close();
	
		return member;
	}

	/**
	 * New children are matched to old ones by name, case-insensitively. For each unmatched child
	 * whose id can be resolved, a history type 5 row is written, and the given father and mother
	 * are chained to it as type 7 and type 8 rows when their ids are non-empty.
	 */
	private static void syncFamilyGedcomUpdateOldMemberChildren( FamilyDbSource dbManagerOld,
			FamilyDbSource dbManagerNew, List<Member> childrenOld, List<Member> childrenNew,
			String fatherId, String fatherName, String motherId, String motherName ) {

		for ( Member childN : childrenNew ) {
			
			boolean childLocalFound = false;
			for ( Member childO : childrenOld ) {
				
				if ( childO.firstNameEx.equalsIgnoreCase( childN.firstNameEx ) ) {
				
					childLocalFound = true;
					break;
				}
			}
			if ( !childLocalFound ) {
				
				Member mExt = syncFamilyGedcomSearchMember( dbManagerOld, dbManagerNew, childN.firstNameEx,
						childN.birthDate, childN.deathDate );
				if ( mExt != null ) {

					// add relation to child
					long id = dbManagerNew.insertHistory( 5, 
							mExt.id, mExt.firstNameEx, "", "", "", 0L );
					if ( !Utilities.isEmpty( fatherId ) ) {

						dbManagerNew.insertHistory( 7,
								fatherId, fatherName, "", "", "", id );
					}
					if ( !Utilities.isEmpty( motherId ) ) {
						
						dbManagerNew.insertHistory( 8,
								motherId, motherName, "", "", "", id );
					}
				}
			}
		}
	}


    private static void syncFamilyGedcomUpdateOldMemberSpouses(FamilyDbSource dbManagerOld, FamilyDbSource dbManagerNew,
            Cursor memberOld, Cursor memberNew, String memberIdOld, String memberNameOld
    ) {
        // Gender 1 members take the mother role in the ids below and every other member the father
        // role. For each spouse union in the new data, the old data is checked for the same spouse
        // by name, or, for a union without a spouse, for any spouse-less union; the children are
        // then compared.
        int memberGenderOld = memberOld.getInt(memberOld.getColumnIndex("gender"));
        List<Pair<Member, List<Member>>> spousesOld = dbManagerOld.getMemberSpousesChildren(memberIdOld, memberGenderOld == 1);
        String memberIdNew = memberNew.getString(memberNew.getColumnIndex("_id"));
        List<Pair<Member, List<Member>>> spousesNewTemp = dbManagerNew.getMemberSpousesChildren(
                memberIdNew, memberNew.getInt(memberNew.getColumnIndex("gender")) == 1
        );
        // For gender 1 only the first union without a spouse is taken over
        List<Pair<Member, List<Member>>> spousesNew = new ArrayList<>();
        if (memberGenderOld == 1) {
          for (Pair<Member, List<Member>> spouseNewPair : spousesNewTemp) {
              if (spouseNewPair.first == null) {
                  spousesNew.add(spouseNewPair);
                  break;
              }
          }
        } else spousesNew.addAll(spousesNewTemp);
        for (Pair<Member, List<Member>> spouseNewPair : spousesNew) {
            Member spouseNew = spouseNewPair.first;
            boolean spouseFoundOld = false;
            Member spouseOld = null;
            if (spouseNew != null) {
                spouseOld = syncFamilyGedcomSearchMember(dbManagerOld, dbManagerNew,
                        spouseNew.firstNameEx, spouseNew.birthDate, spouseNew.deathDate);
                for (Pair<Member, List<Member>> spouseOldPair : spousesOld) {
                    Member spouseOldSearch = spouseOldPair.first;
                    if (spouseOldSearch == null) continue;
                    if (acceptNull(spouseOldSearch.firstNameEx).equals(acceptNull(spouseNew.firstNameEx))) {
                        spouseFoundOld = true;
                        break;
                    }
                }
            } else {
                for (Pair<Member, List<Member>> spouseOldPair : spousesOld) {
                    Member spouseOldSearch = spouseOldPair.first;
                    if (spouseOldSearch == null) {
                        spouseFoundOld = true;
                        break;
                    }
                }
            }
            List<Member> childrenNew = spouseNewPair.second;
            List<Member> childrenOld = new ArrayList<>();
            String fatherId = ""; String fatherName = "";
            String motherId = ""; String motherName = "";
            if (memberGenderOld != 1) {
                fatherId = memberIdOld;
                fatherName = memberNameOld;
            } else {
                motherId = memberIdOld;
                motherName = memberNameOld;
            }
            if (spouseOld != null) {
                motherId = spouseOld.id;
                motherName = spouseOld.firstNameEx;
            }
            // A spouse the old data does not link gets a type 12 row for motherId with a type 11
            // row for fatherId chained to it; a spouse whose id cannot be resolved adds nothing.
            // For a known union, the old children are loaded so only new ones are recorded.
            if (!spouseFoundOld) {
                if (spouseOld != null) {
                    long mainId = dbManagerNew.insertHistory(
                            12,
                            motherId, motherName, "", "", "", 0L);
                    dbManagerNew.insertHistory(
                            11,
                            fatherId, fatherName, "", "", "", mainId);
                }
            } else {
                childrenOld = dbManagerOld.getMemberSpouseChildren(fatherId, false, motherId);
            }
            syncFamilyGedcomUpdateOldMemberChildren(
                    dbManagerOld, dbManagerNew,
                    childrenOld, childrenNew,
                    fatherId, fatherName, motherId, motherName
            );
        }
    }


    /**
     * Second pass: each old member found by name and dates in the new import has its infos and
     * spouses compared. Progress continues from progressInitial so the two passes fill one bar.
     */
    private static void syncFamilyGedcomCheckOldMembers(
            FamilyDbSource dbManagerOld, FamilyDbSource dbManagerNew,
            Handler progressHandler, long progressTotal, long progressInitial
    ) {
        int progressPerLast = 0;
        long progressCurrent = progressInitial;
        // CHECK FOR MEMBER CHANGES
        Cursor memberOld = dbManagerOld.getAllMembers();
        memberOld.moveToFirst();
        while (!memberOld.isAfterLast()) {
            progressCurrent ++;
            progressPerLast = progressHandlerMessage(progressHandler, progressTotal, progressCurrent, progressPerLast);
            String memberIdOld = memberOld.getString(memberOld.getColumnIndex("_id"));
            String memberNameOld = memberOld.getString(memberOld.getColumnIndex("name"));
            ////////////////////////////////////////////////////// MEMBER INFOS /////////////////////////////////////////////////
            Cursor memberNew = searchMember(
                    dbManagerNew,
                    memberOld.getString(memberOld.getColumnIndex("name")),
                    memberOld.getString(memberOld.getColumnIndex("birth")),
                    memberOld.getString(memberOld.getColumnIndex("death"))
            );
            if (!memberNew.isAfterLast()) {
                syncFamilyGedcomUpdateOldMemberInfos(dbManagerOld, dbManagerNew, memberNew, memberIdOld, memberNameOld);
                syncFamilyGedcomUpdateOldMemberSpouses(dbManagerOld, dbManagerNew, memberOld, memberNew, memberIdOld, memberNameOld);
            }
            memberNew.close();
            memberOld.moveToNext();
        }
        memberOld.close();
    }


    /**
     * First pass: new members without an old match get a fresh "GTGIID_" id and history rows,
     * namely a type 1 row, a type 3 gender row with attribute 50 and value "1" for gender 1 or "0"
     * otherwise, then their infos. Couples are then checked for new links. This pass must run
     * before syncFamilyGedcomCheckOldMembers, because later lookups find these members through
     * their type 1 rows.
     */
    private static void syncFamilyGedcomCheckNewMembers(
            Activity activity, FamilyDbSource dbManagerOld, FamilyDbSource dbManagerNew, Handler progressHandler, long progressTotal
    ) {
        int progressPerLast = 0;
        long progressCurrent = 0;
        // CHECK FOR NEW MEMBERS
        Cursor memberNew = dbManagerNew.getAllMembers();
        memberNew.moveToFirst();
        while (!memberNew.isAfterLast()) {
            progressCurrent ++;
            progressPerLast = progressHandlerMessage(progressHandler, progressTotal, progressCurrent, progressPerLast);
            String memberId = memberNew.getString(memberNew.getColumnIndex("_id"));
            Cursor memberOld = searchMember(
                    dbManagerOld,
                    memberNew.getString(memberNew.getColumnIndex("name")),
                    memberNew.getString(memberNew.getColumnIndex("birth")),
                    memberNew.getString(memberNew.getColumnIndex("death"))
            );
            if (memberOld.isAfterLast()) {
                // The fresh id comes from the counter of the family named in the activity's
                // intent, so that intent must carry the FamilyName extra.
                String memberIdNewUnique = createUniqueId(activity);
                long parent = dbManagerNew.insertHistory(
                        1,
                        memberIdNewUnique, memberNew.getString(memberNew.getColumnIndex("name")),
                        "", "", "", 0
                );
                dbManagerNew.insertHistory(
                        3,
                        memberIdNewUnique, memberNew.getString(memberNew.getColumnIndex("name")),
                        Integer.toString(50),
                        "",
                        memberNew.getInt(memberNew.getColumnIndex("gender")) == 1 ? "1" : "0",
                        parent
                );
                ////////////////////////////////////////////////////// MEMBER INFOS /////////////////////////////////////////////////
                Cursor memberInfosNew = dbManagerNew.getMemberInfos(memberId);
                memberInfosNew.moveToFirst();
                while (!memberInfosNew.isAfterLast()) {
                    String[] split = memberId.split(";");
                    if (split.length >= 2) {
                        String memberRegistryPart = split[0];
                    }
                    String memberName = memberNew.getString(memberNew.getColumnIndex("name"));
                    int type = memberInfosNew.getInt(memberInfosNew.getColumnIndex("type"));
                    String attribute = Integer.toString(type) + ";";
                    long logParent = parent;
                    String info = memberInfosNew.getString(memberInfosNew.getColumnIndex("info"));
                    String date = memberInfosNew.getString(memberInfosNew.getColumnIndex("date"));
                    String place = memberInfosNew.getString(memberInfosNew.getColumnIndex("place"));
                    String note = memberInfosNew.getString(memberInfosNew.getColumnIndex("note"));
                    int memberRegistryId = -1;
                    String referenceId = Integer.toString(memberRegistryId);
                    if (!isEmpty(info)) {
                        dbManagerNew.insertHistoryPro(
                                3, memberIdNewUnique, memberName,
                                attribute, "", info, referenceId, logParent
                        );
                    }
                    if (!isEmpty(date)) {
                        dbManagerNew.insertHistoryPro(
                                3, memberIdNewUnique, memberName,
                                attribute + "date", "", date, referenceId, logParent
                        );
                    }
                    if (!isEmpty(place)) {
                        dbManagerNew.insertHistoryPro(
                                3, memberIdNewUnique, memberName,
                                attribute + "place", "", place, referenceId, logParent
                        );
                    }
                    if (!isEmpty(note)) {
                        dbManagerNew.insertHistoryPro(
                                3, memberIdNewUnique, memberName,
                                attribute + "note", "", note, referenceId, logParent
                        );
                    }
                    memberInfosNew.moveToNext();
                }
                memberInfosNew.close();
            }
            memberOld.close();
            memberNew.moveToNext();
        }
        memberNew.close();
        Cursor coupleNew = dbManagerNew.getAllFamilies();
        coupleNew.moveToFirst();
        while (!coupleNew.isAfterLast()) {
            Cursor fatherNew = dbManagerNew.getMemberCursor(
                    coupleNew.getString(coupleNew.getColumnIndex("father"))
            );
            fatherNew.moveToFirst();
            Cursor motherNew = dbManagerNew.getMemberCursor(
                    coupleNew.getString(coupleNew.getColumnIndex("mother"))
            );
            motherNew.moveToFirst();
            Cursor fatherOld = null;
            if (!fatherNew.isAfterLast()) {
                fatherOld = searchMember(
                        dbManagerOld,
                        fatherNew.getString(fatherNew.getColumnIndex("name")),
                        fatherNew.getString(fatherNew.getColumnIndex("birth")),
                        fatherNew.getString(fatherNew.getColumnIndex("death"))
                );
            }
            Cursor motherOld = null;
            if (!motherNew.isAfterLast()) {
                motherOld = searchMember(
                        dbManagerOld,
                        motherNew.getString(motherNew.getColumnIndex("name")),
                        motherNew.getString(motherNew.getColumnIndex("birth")),
                        motherNew.getString(motherNew.getColumnIndex("death"))
                );
            }
            // A couple is recorded when neither parent exists in the old data, or when one parent
            // is missing in the new couple row. Couples whose parents are both already known are
            // left to the old-member pass.
            if ((fatherOld != null && fatherOld.isAfterLast() && motherOld != null && motherOld.isAfterLast())
                || fatherNew.isAfterLast()
                || motherNew.isAfterLast()
            ) {
                Member father = null;
                if (!fatherNew.isAfterLast()) {
                    // With null as the old database, the lookup uses only type 1 history rows,
                    // that is, members added in this sync.
                    father = syncFamilyGedcomSearchMember(
                            null, dbManagerNew,
                            fatherNew.getString(fatherNew.getColumnIndex("name")),
                            fatherNew.getString(fatherNew.getColumnIndex("birth")),
                            fatherNew.getString(fatherNew.getColumnIndex("death"))
                    );
                }
                Member member = null;
                if (!motherNew.isAfterLast()) {
                    member = syncFamilyGedcomSearchMember(
                            null, dbManagerNew,
                            motherNew.getString(motherNew.getColumnIndex("name")),
                            motherNew.getString(motherNew.getColumnIndex("birth")),
                            motherNew.getString(motherNew.getColumnIndex("death"))
                    );
                }
                // The couple link is written only when both parents resolve; children are linked
                // to whichever parents did resolve.
                if (father != null && member != null) {
                    long mainId = dbManagerNew.insertHistory(
                            12,
                            member.id, member.firstNameEx, "", "", "", 0L);
                    dbManagerNew.insertHistory(
                            11,
                            father.id, father.firstNameEx, "", "", "", mainId);
                }
                if (father != null || member != null) {
                    Pair<Boolean, String> childrenData = dbManagerNew.getFamilyChildrenString(true,
                            coupleNew.getString(coupleNew.getColumnIndex("father")),
                            coupleNew.getString(coupleNew.getColumnIndex("mother"))
                    );
                    String children = childrenData.second;
                    List<String> childrenList = stringToList(children);
                    for (String child : childrenList) {
                        Cursor childNew = dbManagerNew.getMemberCursor(child);
                        childNew.moveToFirst();
                        Member childFound = syncFamilyGedcomSearchMember(dbManagerOld, dbManagerNew,
                                childNew.getString(childNew.getColumnIndex("name")),
                                childNew.getString(childNew.getColumnIndex("birth")),
                                childNew.getString(childNew.getColumnIndex("death"))
                        );
                        long mainIdChild;
                        mainIdChild = dbManagerNew.insertHistory(
                                5,
                                childFound.id, childFound.firstNameEx, "", "", "", 0L);
                        // Link the child to its parents
                        if (father != null) {
                            if (!isEmpty(father.id)) {
                                dbManagerNew.insertHistory(
                                        7,
                                        father.id, father.firstNameEx, "", "", "", mainIdChild);
                            }
                        }
                        if (member != null) {
                            if (!isEmpty(member.id)) {
                                dbManagerNew.insertHistory(
                                        8,
                                        member.id, member.firstNameEx, "", "", "", mainIdChild);
                            }
                        }
                        childNew.close();
                    }
                }
            }
            fatherNew.close();
            motherNew.close();
            if (fatherOld != null) fatherOld.close();
            if (motherOld != null) motherOld.close();
            coupleNew.moveToNext();
        }
        coupleNew.close();
    }


    /**
     * Runs the comparison on a worker thread behind a progress dialog. The dialog and handler are
     * created here, so this must be called on the UI thread.
     */
    public static void syncFamilyGedcomMoreProgress(final Activity activity, final String familyName) {
        final ProgressDialog progress = new ProgressDialog(activity);
        progress.setCancelable(false);
        progress.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        progress.setMessage("Checking for changes...");
        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progress.setProgress(0);
        progress.setMax(100);
        progressDialogSetProgressNumberFormat(progress);
        progress.show();
        final Handler progressHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                progress.setProgress(msg.arg2);
            }
        };
        new Thread(new Runnable() {
            public void run() {
                syncFamilyGedcomMore(activity, familyName, progress, progressHandler);
            }
        }).start();
    }

    /**
     * Posts a percent only when it grows: 45 of 200 gives 23 (22.5 rounded up), posted if the last
     * value sent was below 23. Returns the current percent, which the callers pass back as
     * progressPerLast.
     */
    public static int progressHandlerMessage(Handler progressHandler,
            long progressTotal, long progressCurrent, int progressPerLast
    ) {
        int progressPerCurrent = Math.round(((float)progressCurrent / (float)progressTotal) * 100);
        if (progressPerCurrent > 100) progressPerCurrent = 100;
        if (progressPerCurrent > progressPerLast) {
            // Post message to main thread
            if (progressHandler != null) {
                Message msg = new Message();
                msg.arg1 = 0;
                msg.arg2 = progressPerCurrent;
                progressHandler.sendMessage(msg);
            }
        }
        return progressPerCurrent;
    }

    /**
     * Compares the family with its fresh import stored under "__" + name and writes the
     * differences as history rows into the "__" database, then opens MergeActivity for the family
     * with request code 12. It runs on the worker thread started by syncFamilyGedcomMoreProgress.
     */
    public static void syncFamilyGedcomMore(
            final Activity activity, final String familyName,
            final ProgressDialog progress, final Handler progressHandler) {
        FamilyDbSource dbManagerNew = new FamilyDbSource(activity, "__" + familyName);
        FamilyDbSource dbManagerOld = new FamilyDbSource(activity, familyName);
        dbManagerNew.open();
        dbManagerOld.open();
        // The total spans both passes: the new-member pass counts from 0, and the old-member pass
        // continues from the new count.
        long progressTotalSubNew = dbManagerNew.getAllMembersCount();
        long progressTotal = progressTotalSubNew + dbManagerOld.getAllMembersCount();
        syncFamilyGedcomCheckNewMembers(activity, dbManagerOld, dbManagerNew, progressHandler, progressTotal);
        syncFamilyGedcomCheckOldMembers(dbManagerOld, dbManagerNew, progressHandler, progressTotal, progressTotalSubNew);
        dbManagerNew.close();
        dbManagerOld.close();
        progress.dismiss();
        Intent intent = new Intent(activity, MergeActivity.class);
        intent.putExtra("FamilyName", familyName);
        activity.startActivityForResult(intent, 12);
    }


    /**
     * Uses the source path saved at import; an empty path fails the existence check and shows a
     * dialog.
     */
    public static void syncFamilyGedcom(Activity activity, String familyName) {
        String gedcomFilePath = getFamilyPref(
                activity, familyName, "family_source_path", "");
        syncFamilyGedcomByPath(activity, familyName, gedcomFilePath);
    }


    /**
     * Offers to pick a different source through FamiliesScanActivity with request code 5.
     */
    static public void syncFamilyGedcomPathDetails(final Activity activity, final String gedcomFilePath) {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(activity, FamiliesScanActivity.class);
                        activity.startActivityForResult(intent, 5);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        break;
                }
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Family Update");
        builder.setMessage(
                "Source GEDCOM file is not found!" + "\n\n"
                +"File: " + gedcomFilePath
        );
        builder.setPositiveButton("Change Source", dialogClickListener);
        builder.setNegativeButton(activity.getString(R.string.ok), dialogClickListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Returns true when the file exists. Otherwise it shows a dialog whose details button leads to
     * syncFamilyGedcomPathDetails, and returns false without waiting for the user.
     */
    static public boolean syncFamilyGedcomByPathCheck(final Activity activity, final String gedcomFilePath) {
        boolean result = false;
        File file = new File(gedcomFilePath);
        if (file.exists()) {
            result = true;
        } else {
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which){
                        case DialogInterface.BUTTON_POSITIVE:
                            syncFamilyGedcomPathDetails(activity, gedcomFilePath);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            break;
                    }
                }
            };
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("Family Update");
            builder.setMessage("Source GEDCOM file is not found!");
            builder.setPositiveButton(activity.getString(R.string.show_details), dialogClickListener);
            builder.setNegativeButton(activity.getString(R.string.ok), dialogClickListener);
            AlertDialog dialog = builder.create();
            dialog.show();
        }
        return result;
    }


    /**
     * The activity must be a FamiliesActivity, because any previous "__" copy of the family is
     * removed through it before re-importing. The import goes into "__" + name and skips photos;
     * when it reports arg1 12, the comparison starts.
     */
    public static void syncFamilyGedcomByPath(final Activity activity, final String familyName, final String gedcomFilePath) {
        if (!syncFamilyGedcomByPathCheck(activity, gedcomFilePath)) {
            return;
        }
        String filePath = "";
        int slashPos = gedcomFilePath.lastIndexOf('/');
        if (slashPos > 0) filePath = gedcomFilePath.substring(0, slashPos);
        Handler mHandler = new Handler() {
            public void handleMessage(Message msg) {
                if (msg.arg1 == 12) {
                    syncFamilyGedcomMoreProgress(activity, familyName);
                }
            }
        };
        ((FamiliesActivity)activity).removeMyFamily("__" + familyName);
        importMyFamilyProgress(activity, mHandler,
                "__" + familyName, filePath, gedcomFilePath, getFamilyPathFile(activity, familyName), true, null
        );
    }


    /**
     * Two-way sync with the source file. When the file has not changed since the stored timestamp
     * and the family has no history, it stops with a toast. Otherwise the family is backed up and
     * re-imported from the file, the stored history is replayed onto it, the result is exported
     * back to the source file, and finally the history is cleared and the new timestamp stored.
     */
    public static void syncFamilyGedcomOrg(final Activity activity, final String familyName) {
        String gedcomFilePath = getFamilyPref(activity, familyName, "family_source_path", "");
        String filePath = "";
        String fileName = gedcomFilePath;
        int slashPos = gedcomFilePath.lastIndexOf('/');
        if (slashPos > 0) {
            filePath = gedcomFilePath.substring(0, slashPos);
            if (slashPos+1 < gedcomFilePath.length())
                fileName = gedcomFilePath.substring(slashPos+1);
        }
        // Modification times are in milliseconds; a missing file reports 0, which counts as
        // unchanged.
        long tsOld = getFamilyPref(activity, familyName, "family_source_timestamp", 0L);
        long tsNew = new File(gedcomFilePath).lastModified();
        if (tsNew <= tsOld) {
            FamilyDbSource dbManager = new FamilyDbSource(activity, familyName);
            dbManager.open();
            Cursor c = dbManager.getHistory();
            c.moveToFirst();
            if (c.isAfterLast()) {
                c.close();
                dbManager.close();
                Toast.makeText(
                        activity, activity.getString(R.string.no_edits_to_sync),
                        Toast.LENGTH_LONG
                ).show();
                return;
            }
            c.close();
            dbManager.close();
        }
        final String filePathF = filePath;
        final String fileNameF = fileName;
        Handler mHandler = new Handler() {
            public void handleMessage(Message msg) {
                if (msg.arg1 == 12) {
                    FamilyDbSource dbManager = new FamilyDbSource(activity, familyName);
                    dbManager.open();
                    // The history is reversed and deduplicated before HistoryActivity.doCursor
                    // replays it.
                    dbManager.historyInverse();
                    dbManager.historyUnique(activity, familyName);
                    Cursor c = dbManager.getHistory();
                    c.moveToFirst();
                    if (!c.isAfterLast()) HistoryActivity.doCursor(activity, null, c, false, false, true);
                    c.close();
                    dbManager.close();
                    Handler hFinish = new Handler() {
                        public void handleMessage(Message msg) {
                            FamilyDbSource dbManager = new FamilyDbSource(activity, familyName);
                            dbManager.open();
                            dbManager.clearHistory();
                            dbManager.close();
                            File fileGedcom = new File(gedcomFilePath);
                            long timestamp = fileGedcom.lastModified();
                            putFamilyPref(activity, familyName, "family_source_timestamp", timestamp);
                            Toast.makeText(
                                    activity,
                                    activity.getString(R.string.family_synced, familyName),
                                    Toast.LENGTH_LONG
                            ).show();
                        }
                    };
                    // Writes back to the source directory and file name with photos. The empty
                    // encoding label maps to windows-1252 for writing and to ANSEL in the header.
                    exportGedcomProgress(activity, hFinish, familyName, fileNameF, filePathF, "Synced by FendeLix app.", "", true);
                }
            }
        };
        FamilyDbSource dbManager = new FamilyDbSource(activity, familyName);
        dbManager.open();
        // The backup is taken before the import overwrites the family.
        dbManager.backupFamily();
        dbManager.close();
        importMyFamilyProgress(activity, mHandler, familyName, filePath, gedcomFilePath, getFamilyPathFile(activity, familyName), true, null);
    }


    /**
     * Like syncFamilyGedcomOrg but without the change check and without writing back: back up,
     * re-import, replay history, then toast.
     */
    public static void syncFamilyPro(final Activity activity, final String familyName) {
        Handler mHandler = new Handler() {
            public void handleMessage(Message msg) {
                if (msg.arg1 == 12) {
                    FamilyDbSource dbManager = new FamilyDbSource(activity, familyName);
                    dbManager.open();
                    dbManager.historyInverse();
                    Cursor c = dbManager.getHistory();
                    c.moveToFirst();
                    if (!c.isAfterLast()) HistoryActivity.doCursor(activity, null, c, false, false, true);
                    c.close();
                    dbManager.close();
                    Toast.makeText(activity, "Family '" + familyName + "' Sync'ed", Toast.LENGTH_LONG).show();
                }
            }
        };
        FamilyDbSource dbManager = new FamilyDbSource(activity, familyName);
        dbManager.open();
        dbManager.backupFamily();
        dbManager.close();
        String gedcomFilePath = getFamilyPref(activity, familyName, "family_source_path", "");
        String filePath = "";
        int slashPos = gedcomFilePath.lastIndexOf('/');
        if (slashPos > 0) filePath = gedcomFilePath.substring(0, slashPos);
        importMyFamilyProgress(activity, mHandler, familyName, filePath, gedcomFilePath, getFamilyPathFile(activity, familyName), true, null);
    }


    public static void syncFamily(final Activity activity, final String familyName) {
        final String[] importedFamilyName = new String[1];
        Handler hFamilyAdded = new Handler() {
            public void handleMessage(Message msg) {
                // The handler reads the name of the imported family, as returned by importGedcom,
                // and merges it into familyName.
                String newFamilyName = importedFamilyName[0];
                mergeFamilies(activity, "", familyName, newFamilyName);
                rewindToFamilies(activity);
                Toast.makeText(activity, "Shared Family Added!", Toast.LENGTH_LONG).show();
            }
        };
        importedFamilyName[0] = importGedcom(activity, "/mnt/sdcard/test.ged",false,false,false, hFamilyAdded, false, false, true);
    }

	/**
	 * Downloads into downloads/tmp/tmp.ged on the calling thread and imports it as a new family.
	 * Nothing happens when the folder cannot be created or the download fails.
	 */
	public static void syncSharedFamily(final Activity activity, String familyId, String familyName){
		String localFamilyPath = prepareDirDownloads()+"/tmp";
		String localFamilyPathName = localFamilyPath+"/tmp.ged";
		boolean created = createDirectory(new File(localFamilyPath));
		if(created){
			boolean downloaded = downloadFile(activity,
					"http://www.appmaker.example/sharedFamilies/f_"+familyId+"/family.ged", localFamilyPathName, null);
			if(downloaded){
				Handler familyAddedHandler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						rewindToFamilies(activity);
						Toast.makeText(activity, "Shared Family Added!", Toast.LENGTH_LONG).show();
					}
				};
				importGedcom(activity, localFamilyPathName, false, false, false, familyAddedHandler, false, false, true);
			}
		}
	}

	/**
	 * Reads the file with the platform default charset in blocks of 1000 characters. A missing or
	 * unreadable file gives "" or whatever was read before the error.
	 */
	static String readWholeFile(File fileObject){
		String familyGedcomAtAndroidStr = "";
		try {

			FileInputStream fileInStream = new FileInputStream (fileObject);
			InputStreamReader inStreamReader = new InputStreamReader(fileInStream);
			BufferedReader bufReader = new BufferedReader(inStreamReader);//specify the buffer size for speed
			int charsProcessedNum = 0;
			char []buffer = new char[1000];
			charsProcessedNum = bufReader.read(buffer); // read block
            while (charsProcessedNum != -1) {
            	familyGedcomAtAndroidStr += new String(buffer, 0, charsProcessedNum);
				charsProcessedNum = bufReader.read(buffer);// read next block
            }

            bufReader.close();
			inStreamReader.close();
	        fileInStream.close();
	    }catch(FileNotFoundException e){
	        e.printStackTrace();
	    }catch(IOException ioe){
	        ioe.printStackTrace();
	    }
		
		return familyGedcomAtAndroidStr;		
	}
	
	/**
	 * Loads the report text off the UI thread, then shows it in a dialog. The e-mail button
	 * signals completeHandler with what 1 and the OK button with what 0.
	 */
	static void importGedcomReportDetails(final Activity activity, final File file, final Handler completeHandler){
		
		Handler doneHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.arg1 == 19){
					
					DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
					    @Override
					    public void onClick(DialogInterface dialog, int which) {
					        switch (which){
					        case DialogInterface.BUTTON_POSITIVE:
					        	List <String>attachments = new ArrayList<String>();
					            attachments.add(file.getAbsolutePath());
					    		email(activity, activity.getString(R.string.email_report_details), "FendeLix - GEDCOM Import Report", //subject
					    			"Attached import detailed report.", "support@appmaker.example", attachments);
					    		if(completeHandler != null) completeHandler.sendEmptyMessage(1);					    		
					            break;

					        case DialogInterface.BUTTON_NEGATIVE:
								if(completeHandler != null) completeHandler.sendEmptyMessage(0);
					            break;
					        }
					    }
					};
					
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		    		builder.setTitle(activity.getString(R.string.report_details));
		    		builder.setMessage((String)msg.obj);
		    		builder.setPositiveButton(activity.getString(R.string.email_support), dialogClickListener);
		    		builder.setNegativeButton(activity.getString(R.string.ok), dialogClickListener);
		    		builder.show();
									
				}
			}		
		};
	
	
		readWholeFileProgress(activity, file, doneHandler);
		
	}

	/**
	 * The text is posted as arg1 19 with the content in obj; doneHandler must run on the UI thread
	 * because it builds a dialog.
	 */
	static void readWholeFileProgress(final Activity activity, final File file, final Handler doneHandler){
		final ProgressDialog progressBar = new ProgressDialog(activity);
		progressBar.setCancelable(false);
		String PROGRESS_MESSAGE = activity.getString(R.string.loading)+"\n";
		progressBar.setMessage(PROGRESS_MESSAGE);
		
		progressBar.setIndeterminate(true);
		progressBar.show();
		
		new Thread(new Runnable(){
            public void run()
			{	

            	final String familyGedcomAtAndroidStr = readWholeFile(file);
				
				progressBar.dismiss();
				
				if(doneHandler != null){
					Message msg = new Message();
					msg.arg1 = 19;
					msg.obj = familyGedcomAtAndroidStr;
					doneHandler.sendMessage(msg);
				}
				
			}
		}).start();		
	}
	
	/**
	 * Both buttons only close the dialog.
	 */
	static void importGedcomReportSupportConfirm(final Activity activity){
		
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
			        switch (which){
			        case DialogInterface.BUTTON_POSITIVE:
			        case DialogInterface.BUTTON_NEGATIVE:
			        }
		    }
		};
		
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(activity.getString(R.string.report));
		builder.setMessage(activity.getString(R.string.show_report_details));
		builder.setPositiveButton(activity.getString(R.string.yes), dialogClickListener);
		builder.setNegativeButton(activity.getString(R.string.no), dialogClickListener);
		builder.show();
		
	}
	
	/**
	 * Thin alias for the summary dialog.
	 */
	static void importGedcomReport(final Activity activity, final File file, final int photosTotal, final int photosImported, final Handler doneHandler){
		importGedcomReportSummary(activity, file, photosTotal, photosImported, doneHandler);
	}
	/**
	 * Shows how many of the referenced documents were imported. With no documents at all, the
	 * details button is disabled; that button exists only once the dialog is shown, hence the show
	 * listener.
	 */
	static void importGedcomReportSummary(final Activity activity, final File file, final int photosTotal, final int photosImported, final Handler doneHandler){
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		        switch (which){
		        case DialogInterface.BUTTON_POSITIVE:
		            importGedcomReportDetails(activity, file, doneHandler);
		            break;

		        case DialogInterface.BUTTON_NEGATIVE:
					if(doneHandler != null) doneHandler.sendEmptyMessage(0);
		            break;
		        }
		    }
		};
		
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(activity.getString(R.string.report_summary));
		builder.setMessage(activity.getString(R.string.documents_are_imported, photosImported, photosTotal));
		builder.setPositiveButton(activity.getString(R.string.show_details), dialogClickListener);
		builder.setNegativeButton(activity.getString(R.string.ok), dialogClickListener);
		
		AlertDialog dialog = builder.create();		
		if(photosTotal <= 0){//no report, no details to show
			 dialog.setOnShowListener(new DialogInterface.OnShowListener() {
					@Override
					public void onShow(DialogInterface dialog) {
						((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
					}
				});			
		}		
		dialog.show();
	}
	
	
	static void email(Activity activity, String chooserTitle, String subject, String body, String to, List <String>attachments) {
	    Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE );

	    emailIntent.setType("text/plain");
	    emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
	    if(!isEmpty(to)) emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{to});
	    emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);
	    ArrayList<Uri> uris = new ArrayList<Uri>();
	    for (String file : attachments) {
	        uris.add(Uri.parse("file://" + file));
	    }
	    emailIntent.putParcelableArrayListExtra(android.content.Intent.EXTRA_STREAM, uris);

	    activity.startActivity(Intent.createChooser(emailIntent, chooserTitle));
	}
	
	
	/**
	 * True only when every bit of flag is set in the launching intent's flags.
	 */
	static boolean checkFlag(Activity activity, int flag)
	{
	    return ((activity.getIntent().getFlags() & flag) == flag);
	}
	
	/**
	 * "default_page" selects bookmarks, calendar or gallery, case-insensitively; any other value,
	 * including the default "members", opens MembersActivity. FKf is passed on as the FamilyName
	 * extra.
	 */
	static void gotoFamilyDefaultPage(Activity activity, String FKf){
		SharedPreferences settingsCurrent = activity.getSharedPreferences("FendeLix", Context.MODE_PRIVATE);
		String defaultPage = settingsCurrent.getString("default_page", "members");
		
		Class<?> targetActivity = MembersActivity.class;
		
		if(defaultPage.equalsIgnoreCase("bookmarks")) targetActivity = BookmarksActivity.class;
		else if(defaultPage.equalsIgnoreCase("calendar")) targetActivity = CalendarActivity.class;
		else if(defaultPage.equalsIgnoreCase("gallery")) targetActivity = GalleryActivity.class;
		
		Intent intent = new Intent(activity, targetActivity);
		intent.putExtra("FamilyName", FKf);
		activity.startActivity(intent);
	}
	
	/**
	 * Makes the same choice as gotoFamilyDefaultPage and returns the matching icon.
	 */
	static int getFamilyDefaultPageDrawable(Activity activity){
		SharedPreferences settingsCurrent = activity.getSharedPreferences("FendeLix", Context.MODE_PRIVATE);
		String defaultPage = settingsCurrent.getString("default_page", "members");
		
		int drawable = R.drawable.all_members;
		
		if(defaultPage.equalsIgnoreCase("bookmarks")) drawable = R.drawable.bookmark_icon;
		else if(defaultPage.equalsIgnoreCase("calendar")) drawable = R.drawable.calendar_xx;
		else if(defaultPage.equalsIgnoreCase("gallery")) drawable = R.drawable.photo;
		
		return drawable;
	}
	
	/**
	 * Labels use the same info codes as getInfoGedcomTag, plus 50 for gender; unknown codes get
	 * "Info".
	 */
	static String getMemberInfoLabel(Activity activity, int menuItemID) {
		String infoName = "Info";
		
		switch (menuItemID) {
		case 50:
			infoName = activity.getString(R.string.gender);
			break; 
		case 310:
			infoName = "Facebook"; 
			break; 
		case 60:
			infoName = activity.getString(R.string.birth);
			break; 
		case 100:
			infoName = activity.getString(R.string.christening);
			break;
		case 110:
			infoName = activity.getString(R.string.baptism);
			break;
		case 120:
			infoName = activity.getString(R.string.blessing);
			break;
		case 130:
			infoName = activity.getString(R.string.endowment);
			break;
		case 140:
			infoName = activity.getString(R.string.sealing);
			break;			
		case 150:
			infoName = activity.getString(R.string.bar_mitzvah);
			break;
		case 160:
			infoName = activity.getString(R.string.bat_mitzvah);
			break;			                
		case 90:
			infoName = activity.getString(R.string.religion);
			break; 
		case 170:
			infoName = activity.getString(R.string.title);
			break; 
		case 70:
			infoName = activity.getString(R.string.death);
			break;
		case 80:
			infoName = activity.getString(R.string.buried);
			break;
		case 180:
			infoName = activity.getString(R.string.nationality);
			break;
		case 190:
			infoName = activity.getString(R.string.address);
			break;
		case 193:
			infoName = activity.getString(R.string.phone);
			break;
		case 196:
			infoName = activity.getString(R.string.email);
			break;
		case 200:
			infoName = activity.getString(R.string.education);
			break;							
		case 210:
			infoName = activity.getString(R.string.graduation);
			break;
		case 220:
			infoName = activity.getString(R.string.occupation);
			break;
		case 230:
			infoName = activity.getString(R.string.retirement);
			break;
		case 240:
			infoName = activity.getString(R.string.information);
			break;
		case 250:
			infoName = activity.getString(R.string.note);
			break;
		case 260:
			infoName = activity.getString(R.string.engagement);
			break;									
		case 270:
			infoName = activity.getString(R.string.marriage);
			break;
		case 280:
			infoName = activity.getString(R.string.divorce);
			break;
		case 290:
			infoName = activity.getString(R.string.census);
			break;
		case 300:
			infoName = activity.getString(R.string.property);
			break;
		}
		
		return infoName;
		
	}
	
	/**
	 * Sorts in place by localized label and returns the same list.
	 */
	static List <Integer> sortMemberInfos(List <Integer> infos, final Activity activity) {
		Collections.sort(infos, new Comparator<Integer>() {
			@Override
			public int compare(Integer object1, Integer object2) {
				return getMemberInfoLabel(activity, object1).compareTo(getMemberInfoLabel(activity, object2));
			}
		});
		return infos;
	}
	
	/**
	 * Types 90, 193, 196, 250 and 310 take no date; every other code, including unknown ones,
	 * does.
	 */
	static boolean isMemberInfoRequireDate(int info){
		switch (info) {
		case 90:
		case 193:
		case 196:
		case 250:
		case 310:
			return false;
		default:
			return true;		
		}
	}
	
	/**
	 * Title, nationality and address also take no place; for an address the info text holds the
	 * place, as getMemberInfoPlace shows.
	 */
	static boolean isMemberInfoRequirePlace(int info){
		switch (info) {
		case 90:
		case 170:
		case 180:
		case 190:
		case 193:
		case 196:
		case 250:
		case 310:
			return false;
		default:
			return true;		
		}
	}
	
	/**
	 * The event-like codes listed first need no info text; every other code, including unknown
	 * ones, does.
	 */
	static boolean isMemberInfoRequireInfo(int info, boolean whenShown){
		switch (info) {
		case 60:
		case 80:
		case 100:
		case 110:
		case 120:
		case 130:
		case 140:
		case 150:
		case 160:
		case 210:
		case 230:
		case 240:
		case 260:
		case 270:
		case 280:
		case 290:
			return false;
		case 70:
			// death needs no info only where it is shown
			return !whenShown;
			
		default:
			return true;
		
		}		
		
	}
	

	/**
	 * Reads only the first row; an empty cursor gives null.
	 */
	static Event convertToEvent (Cursor queryResultCursor){
		queryResultCursor.moveToFirst();
		if ( queryResultCursor.isAfterLast() == true) {
			return null;
		}
		Event event = new Event();
		event.info = queryResultCursor.getString(queryResultCursor.getColumnIndex("info"));
		event.date = queryResultCursor.getString(queryResultCursor.getColumnIndex("date"));
		event.place = queryResultCursor.getString(queryResultCursor.getColumnIndex("place"));
		event.note = queryResultCursor.getString(queryResultCursor.getColumnIndex("note"));
		return event;
	}
	
	/**
	 * Any failure, including null or non-numeric text, yields the default: "12" gives 12 and "x"
	 * gives defaultValue.
	 */
	static public int stringToInt(String str, int defaultValue){
		try
        {
			return Integer.valueOf(str);
        }
        catch(Exception Ex)
        {
        	return defaultValue;
        }
	}
	
	/**
	 * Overload that activates reminders after every import.
	 */
	static String importGedcom(Activity activity, String gedcomPathName, boolean deleteGedcom, boolean forward,
			boolean forwardToDefaultPage, Handler mainHandler, boolean skipEncodingPref, boolean finishPage,
			boolean disableReport){
		return importGedcom(activity, gedcomPathName, deleteGedcom, forward, forwardToDefaultPage, mainHandler,
				skipEncodingPref, finishPage, true, disableReport);
	}
	
	/**
	 * Creates the family directory synchronously and returns its name at once, while parsing
	 * continues on a worker thread. On completion (arg1 12) it optionally deletes the source file,
	 * switches reminders on, forwards the message to mainHandler, closes and shows the report if
	 * one was written, and finally navigates or finishes the page.
	 */
	static String importGedcom(final Activity activity, final String gedcomPathName, final boolean deleteGedcom, final boolean forward,
			boolean forwardToDefaultPage, final Handler mainHandler, boolean skipEncodingPref, final boolean finishPage,
			final boolean activateRemindersService, boolean disableReport){
		Pair<String, String> createdFamily = createFamily(activity, gedcomPathName);
		final String familyName = createdFamily.first;
		String filePath = createdFamily.second;
		File newFilesDir = getFamilyPathFile(activity, familyName);
		
		// A report is written only when the caller allows it and the setting is on; reportCreate
		// may still return null, which leaves no report.
		boolean report = !disableReport && loadImportReport(activity);
		final Pair<Pair<File, FileOutputStream>, OutputStreamWriter> reportPair = report ? reportCreate(activity, familyName) : null;
		final OutputStreamWriter reportWriter = (reportPair != null) ? reportPair.second : null;
		
		Handler importDoneHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.arg1 == 12){
					if(deleteGedcom) deleteFile(gedcomPathName);
					if(activateRemindersService) remindersToggle(activity, "", true, true);
					if(mainHandler != null){
						Message mainHandlerMsg = new Message();
						mainHandlerMsg.arg1 = 12;
						mainHandlerMsg.obj = msg.obj;
						mainHandler.sendMessage(mainHandlerMsg);
					}
					
					Handler completeHandler = new Handler() {
						@Override
						public void handleMessage(Message completeMsg) {
							// what == 1 means the report was sent by e-mail
							if(forward && completeMsg.what != 1) gotoMembersPage(activity, familyName);
							if(finishPage) activity.finish();
							super.handleMessage(completeMsg);
						}
					};
					
					if(reportWriter != null){
						reportClose(reportPair.first.second, reportWriter);
						@SuppressWarnings("unchecked")
						Pair<Integer, Integer> photosRes = (Pair<Integer, Integer>) msg.obj;
						importGedcomReport(activity, reportPair.first.first, photosRes.first, photosRes.second, completeHandler);
					}
					else{
						completeHandler.sendEmptyMessage(0);
					}
				}
			}
		};
		
		importMyFamilyProgress(activity, importDoneHandler, familyName, filePath, gedcomPathName, newFilesDir, skipEncodingPref, reportWriter);
		return familyName;
	}
	
	/**
	 * Same final step as the completion handler in importGedcom, for callers that have no report.
	 */
	static void importGedcomComplete(Activity activity, String familyName, boolean forward, boolean finishPage){
		if(forward) gotoMembersPage(activity, familyName);
		if(finishPage) activity.finish();
	}
	
	/**
	 * Starts the import on a worker thread and reports to mHandler with arg1 12 and a (documents
	 * referenced, documents copied) pair; the dialog and handler need the UI thread. Names
	 * starting with "__" are temporary sync copies: they get a generic message and skip the photo
	 * import, so their pair is (0, 0).
	 */
	public static void importMyFamilyProgress(final Context activity, final Handler mHandler, final String familyName, final String filePath,
			final String gedcomFilePathName, final File newFilesDir, boolean skipEncodingPref, final OutputStreamWriter reportWriter){
		final boolean specialFamilyName = familyName.length() > 2 & familyName.startsWith("__");
		String progressMainMessage;
		if(!specialFamilyName) progressMainMessage = activity.getString(R.string.adding_a_family, familyName);
		else progressMainMessage = "Loading new family...";
		
		final ProgressDialog progress = new ProgressDialog(activity);
		progress.setCancelable(false);
		progress.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		progress.setMessage(progressMainMessage);
		progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progress.setProgress(0);
		progress.setMax(100);
		progressDialogSetProgressNumberFormat(progress);
		progress.show();
		
		// pad the step messages with invisible text so the dialog keeps the width of the main message
		TextPaint paint = new TextView(activity).getPaint();
		float lengthProgressMain = paint.measureText(progressMainMessage);
		
		String progressFamilyMessage = activity.getString(R.string.linking_family_members)+"....";
		// The transparent span starts at the fourth dot and covers the "ff" padding, so three dots
		// stay visible while each step message is at least as wide as the first message.
		int progressFamilyMessageLen = progressFamilyMessage.length() - 1;
		while(paint.measureText(progressFamilyMessage) < lengthProgressMain) progressFamilyMessage += "ff";
		
		String progressNotesMessage = activity.getString(R.string.resolving_notes)+"....";
		int progressNotesMessageLen = progressNotesMessage.length() - 1;
		while(paint.measureText(progressNotesMessage) < lengthProgressMain) progressNotesMessage += "ff";
		
		String progressPhotosMessage = activity.getString(R.string.importing_photos)+"....";
		int progressPhotosMessageLen = progressPhotosMessage.length() - 1;
		while(paint.measureText(progressPhotosMessage) < lengthProgressMain) progressPhotosMessage += "ff";
		
		final SpannableString progressFamilyMessageSs = new SpannableString(progressFamilyMessage);
		progressFamilyMessageSs.setSpan(new ForegroundColorSpan(Color.TRANSPARENT), progressFamilyMessageLen, progressFamilyMessage.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		final SpannableString progressNotesMessageSs = new SpannableString(progressNotesMessage);
		progressNotesMessageSs.setSpan(new ForegroundColorSpan(Color.TRANSPARENT), progressNotesMessageLen, progressNotesMessage.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		final SpannableString progressPhotosMessageSs = new SpannableString(progressPhotosMessage);
		progressPhotosMessageSs.setSpan(new ForegroundColorSpan(Color.TRANSPARENT), progressPhotosMessageLen, progressPhotosMessage.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		final Handler progressHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// arg1 13 only moves the bar; 15, 16 and 17 also switch to the linking, notes and
				// photos step messages.
				if(msg.arg1 == 13){
					progress.setProgress(msg.arg2);
				}
				else if(msg.arg1 == 15){
					progress.setMessage(progressFamilyMessageSs);
					progress.setSecondaryProgress(100);
					progress.setProgress(msg.arg2);
				}
				else if(msg.arg1 == 16){
					progress.setMessage(progressNotesMessageSs);
					progress.setSecondaryProgress(100);
					progress.setProgress(msg.arg2);
				}
				else if(msg.arg1 == 17){
					progress.setMessage(progressPhotosMessageSs);
					progress.setSecondaryProgress(100);
					progress.setProgress(msg.arg2);
				}
			}
		};
		
		SharedPreferences settingsGlobal = activity.getSharedPreferences("FendeLix", Context.MODE_PRIVATE);
		// The saved import encoding wins unless skipped. Without one, the charset is detected from
		// the file, and encodingSpecified tells the parser whether the user chose it.
		String encodingPref = skipEncodingPref ? "" : settingsGlobal.getString("importEncoding", "");
		final String encoding = encodingPref.equalsIgnoreCase("") ? GedcomFileParser.detectChartset(gedcomFilePathName) : encodingPref;
		final boolean encodingSpecified = !encodingPref.equalsIgnoreCase("");
		if(encodingSpecified){
			Toast.makeText(activity, activity.getString(R.string.character_set)+": '"+getCharsetDisplayByCharset(encodingPref)+"'.", Toast.LENGTH_LONG).show();
		}
		
		new Thread(new Runnable(){
			public void run()
			{
				importFamily(activity, gedcomFilePathName, familyName, progressHandler, encoding, encodingSpecified);
				// Called with forward false, so this only resets the change levels for the new
				// family.
				loadFamily(activity, familyName, false, Constants.PAGE.PAGE_DEFAULT, "");
				Pair<Integer, Integer> photosRes = new Pair<Integer, Integer>(0, 0);
				if(!specialFamilyName){
					photosRes = importPhotosPro(filePath, newFilesDir, activity, familyName, progressHandler, reportWriter);
				}
				progress.dismiss();
				
				if(mHandler != null){
					Message msg = new Message();
					msg.arg1 = 12;
					msg.obj = photosRes;
					mHandler.sendMessage(msg);
				}
			}
		}).start();
	}
	
	/**
	 * "??" when the package info cannot be read.
	 */
	static String getAppVersion(Activity activity){
		String app_ver = "??";
		try {
		    app_ver = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		    e.printStackTrace();
		}
		return app_ver;
	}
	
	
	/**
	 * Creates a log file in a new "l"-prefixed export directory and writes item 0 with the app
	 * version and report time. Returns the file with its stream and writer, or null after a toast
	 * when the file cannot be opened.
	 */
	static Pair<Pair<File, FileOutputStream>, OutputStreamWriter> reportCreate(Activity activity, String familyName) {
		String reportPath = Utilities.getExportDirectory("l");
		File reportPathFile = new File(reportPath);
		reportPathFile.mkdirs();
		File file = new File(reportPathFile, "gedcom_import_" + familyName + ".log");
		FileOutputStream fOut;
		try {
			fOut = new FileOutputStream(file);
		} catch (FileNotFoundException e) {
			Toast.makeText(activity, "Report file can not be created!", Toast.LENGTH_LONG).show();
			return null;
		}
		OutputStreamWriter writer = new OutputStreamWriter(fOut);
		List<Pair<String, String>> details = new ArrayList<Pair<String,String>>();
		details.add(new Pair<String, String>("APP VERSION", Utilities.getAppVersion(activity)));
		details.add(new Pair<String, String>("REPORT DATE", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())));
		reportItem(writer, 0, details);
		return new Pair<Pair<File,FileOutputStream>, OutputStreamWriter>(new Pair<File, FileOutputStream>(file,fOut), writer);
	}

	/**
	 * Each item is "[id] name" followed by "# key:\tvalue" lines and a blank line, e.g. "#
	 * FILE:\ta.jpg". Errors are printed and skipped, and a null writer writes nothing.
	 */
	static void reportItem(OutputStreamWriter writer, int reportItemId, List<Pair<String, String>> details) {
		if (writer != null) {
			try {
				writer.write("[" + reportItemId +"] " + Report.getMessageName(reportItemId) + "\n");
				for (Pair<String, String> detail: details) {
					writer.write("# " + detail.first + ":\t" + detail.second + "\n");
				}
				writer.write("\n");
			} catch (IOException e) {
				e.printStackTrace();
			}					
		}
	}

	/**
	 * Writes closing item 1, then flushes and closes the writer and the stream.
	 */
	static void reportClose(FileOutputStream fout, OutputStreamWriter writer) {
		try {
			reportItem(writer, 1, new ArrayList<Pair<String,String>>());
			writer.flush();
			writer.close();
			fout.close();
		} catch (IOException e) {
			e.printStackTrace();
		}					
	}
	
	/**
	 * Copies each member's referenced documents from the GEDCOM's folder into the family
	 * directory. Copied objects get their new file name, and the first one becomes the member's
	 * profile photo; objects that fail are removed from the member and the database.
	 * GlobalData.familyPath is swapped for the duration and restored. The stored photosCount
	 * becomes the number copied, and the pair returned is (referenced, copied).
	 */
	public static Pair<Integer, Integer> importPhotosPro(String filePath, File newFilesDir, Context activity, String familyName, Handler progressHandler, OutputStreamWriter reportWriter) {
		String store = GlobalData.familyPath;
		GlobalData.familyPath = filePath;
		int photosTotal = 0;
		int photosCount = 0;
		FamilyDbSource dbManager = new FamilyDbSource(activity, familyName);
		dbManager.open();
		Cursor cursorMembers = dbManager.getMembersObjects();
		float progressFull = cursorMembers.getCount();
		int progressLast = 0;
		float progressActual=0;
		// Progress is sent only for five or more members, and only with a handler.
		boolean reportProgress = progressFull >= 5 && progressHandler != null;
		for(cursorMembers.moveToFirst(); !cursorMembers.isAfterLast(); cursorMembers.moveToNext()) {
			if (reportProgress) {
				progressActual++;
				progressLast = GedcomFileParser.updateProgress(progressFull, progressActual, progressLast, progressHandler, 17);
			}
			String memberId = cursorMembers.getString(cursorMembers.getColumnIndex("_id"));
			List<String> objectsIds = Utilities.stringToList(cursorMembers.getString(cursorMembers.getColumnIndex("objects")));
			List<String> objectsIdsNew = new ArrayList<String>(objectsIds); 
			
			String photoFileName = "";
			for(String objectId : objectsIds) {
				photosTotal++;
				List<Pair<String,String>> details = new ArrayList<Pair<String,String>>();
				if (reportWriter!=null) {
					details.add(new Pair<String, String>("DOCUMENT ID", objectId));
					details.add(new Pair<String, String>("MEMBER ID", memberId));
					details.add(new Pair<String, String>("FILE", Utilities.getFileNameFreeDelimeter(dbManager.getObjectFile(objectId))));
				}
				if (!Utilities.isEmpty(objectId)) {
					// Only the file name is kept from the path stored in the GEDCOM and looked up
					// beside it: "C:\pics\a.jpg" is read from "<gedcom folder>/a.jpg".
					String file = Utilities.getFileNameFreeDelimeter(dbManager.getObjectFile(objectId));
					String sourceFile = GlobalData.familyPath + "/" + file;
					// A name that resolves outside the GEDCOM folder, such as "../x.jpg", is not
					// copied and counts as failed.
					Pair<Boolean, File> copiedInfo = isInsideFolder(new File(GlobalData.familyPath + "/"), new File(sourceFile))
							? copyPhoto(activity, familyName, sourceFile, true)
							: new Pair<Boolean, File>(false, null);
					if (reportWriter!=null) {
						details.add(new Pair<String, String>("FILE SOURCE", sourceFile));
						details.add(new Pair<String, String>("FILE TARGET", copiedInfo.second != null ? copiedInfo.second.getAbsolutePath() : "<NONE>"));
					}
					if (copiedInfo.first) {
		    			photosCount++;
						String name = copiedInfo.second != null ? copiedInfo.second.getName() : "";
						dbManager.updateObjectFileMember(objectId, name, memberId);
						if (Utilities.isEmpty(photoFileName)) {
							photoFileName = name;
						}
		    		} else {
		    			objectsIdsNew.remove(objectId);
		    			dbManager.removeObject(objectId);
		    		}
		    		if (reportWriter!=null) {
		    			details.add(new Pair<String, String>("IMPORTED", (copiedInfo.first ? "YES" : "NO")));
	    				Utilities.reportItem(reportWriter, 10, details);	    				
	    			}
				}
			}
			dbManager.updateMemberPhoto(memberId, true, photoFileName, Utilities.listToString(objectsIdsNew));			
		}
		cursorMembers.close();
		// Objects that no member references any more are dropped after the loop.
		dbManager.removeObjectsOrphan();
		dbManager.close();
		GlobalData.familyPath = store;
		SharedPreferences settings = activity.getSharedPreferences("MyFamily_" + familyName, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("photosCount", photosCount);
		editor.commit();
		return new Pair<Integer, Integer>(photosTotal, photosCount);
	}

	/**
	 * Compares canonical paths, with symbolic links and ".." resolved, against the folder path
	 * ending in a separator, so "/a/bc" is not inside "/a/b". Canonicalization errors count as
	 * outside.
	 */
	private static boolean isInsideFolder(File folder, File file) {
		try {
			String folderPath = folder.getCanonicalPath();
			if (!folderPath.endsWith(File.separator)) {
				folderPath += File.separator;
			}
			return file.getCanonicalPath().startsWith(folderPath);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Parses the GEDCOM into the family database through the shared GlobalData state, then stores
	 * the encoding the parser reports and the member count in the family preferences.
	 * GlobalData.familyPath is left pointing at the GEDCOM's folder.
	 */
	public static void importFamily(Context activity, String familyfilePath, String familyName, Handler progressBarHandler, String encoding, boolean encodingSpecified) {
		GlobalData.init();
		GlobalData.familyDbSource = new FamilyDbSource(activity, familyName);
		GlobalData.familyDbSource.open();

		Pair<Integer, String> parseResult = GedcomFileParser.parseFile(familyfilePath, encoding, progressBarHandler, encodingSpecified, Utilities.isFamilyNameFirstList(activity));
		// The cast needs a ContextWrapper, which every Activity is.
		setGedcomEncoding((ContextWrapper) activity, familyName, parseResult.second);

		SharedPreferences settings = activity.getSharedPreferences("MyFamily_" + familyName, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("membersCount", parseResult.first);
		editor.commit();

		GlobalData.familyPath = new File(familyfilePath).getParent();
		GlobalData.familyName = familyName;
		
		GlobalData.familyDbSource.close();
		System.gc();
	}

	/**
	 * Resets the change levels on every call. Navigation happens only when forward is true: to the
	 * default page, to the calendar for memberId, or to the members list.
	 */
	public static void loadFamily(Context activity, String familyName, boolean forward, Constants.PAGE forwardToPage, String memberId) {
		initLevels((ContextWrapper) activity);
		if (forward) {
			if (forwardToPage == Constants.PAGE.PAGE_DEFAULT) {
				gotoFamilyDefaultPage((Activity) activity, familyName);
			} else if (forwardToPage == Constants.PAGE.PAGE_CALENDAR) {
				Utilities.gotoPageCalendar((Activity) activity, familyName, memberId);
			} else {
				gotoMembersPage((Activity) activity, familyName);
			}
		}
	}

	/**
	 * A death row with no date, place or note shows the "passed away" text, and any other death
	 * row an empty info; type 310 shows "linked"; every other type shows its info column.
	 */
	public static String getMemberInfoInfo(Activity activity, Cursor c) {
		 int infoType = c.getInt(c.getColumnIndex("type"));
		 String s;
		 if (infoType == 70) {
			 boolean nothingThere = Utilities.isEmpty(c.getString(c.getColumnIndex("date"))) && 
					 Utilities.isEmpty(c.getString(c.getColumnIndex("place"))) && 
					 Utilities.isEmpty(c.getString(c.getColumnIndex("note")));
			 s = nothingThere ? activity.getString(R.string.passed_away) : "";
		} else if (infoType == 310) {
			s = activity.getString(R.string.linked);
		} else {
			s = c.getString(c.getColumnIndex("info"));
		}
		 return s;
	}

	/**
	 * Joins the non-empty info, date, place and note with single newlines: info "Doctor" with
	 * place "Paris" gives "Doctor\nParis".
	 */
	public static String getMemberInfoTxt(Activity activity, Cursor c) {
		String txt = Utilities.appendLineFull("", "", 1, true);
		txt = Utilities.appendLine(txt, Utilities.getMemberInfoInfo(activity, c), 1);
		txt = Utilities.appendLine(txt, c.getString(c.getColumnIndex("date")), 1);
		txt = Utilities.appendLine(txt, c.getString(c.getColumnIndex("place")), 1);
		 return Utilities.appendLine(txt, c.getString(c.getColumnIndex("note")), 1);
	}

	/**
	 * Address rows (type 190) keep the place in their info column.
	 */
	public static String getMemberInfoPlace(Cursor c) {
		return c.getInt(c.getColumnIndex("type")) == 190 ? 
				c.getString(c.getColumnIndex("info")) :
				c.getString(c.getColumnIndex("place"));
	}

	/**
	 * Updates the family's flag when a name is given, then reschedules or cancels one shared
	 * repeating alarm. Turning on schedules the service daily at 11:00, today if that time is
	 * still ahead, else tomorrow; turning off cancels the alarm only when no family still has
	 * reminders enabled.
	 */
	public static void remindersToggle(Context activity, String familyName, boolean on, boolean silent) {
		if (!isEmpty(familyName))
			isFamilyRemindersEnabled(activity, familyName, on);

		Intent intent = new Intent(activity, RemindersService.class);
		// The same request code 0 and intent make every call address the same PendingIntent, so
		// setRepeating replaces any previous schedule and cancel removes it.
		PendingIntent pintent = PendingIntent.getService(activity, 0, intent, 0);
		AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Activity.ALARM_SERVICE);
		if (on) {
			Calendar calendar = Calendar.getInstance();
			calendar.set(Calendar.HOUR_OF_DAY, 11);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 0);
			Calendar now = Calendar.getInstance();
			if (now.getTimeInMillis() > calendar.getTimeInMillis())
			    calendar.add(Calendar.DAY_OF_YEAR, 1);
			// INTERVAL_DAY
			Log.e("FendeLix", "Alarm started!!");
			// 24*60*60*1000 is 86,400,000 ms, one day.
			alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), (24*60*60*1000), pintent);
		} else {
			if (!isFamilyRemindersEnabledFound(activity)) {
				Log.e("FendeLix", "Alarm cancelled!!");
				alarmManager.cancel(pintent);
			}
		}
		if (!silent)
			Toast.makeText(activity, activity.getString(on ? R.string.reminders_enabled_for_family : R.string.reminders_disabled_for_family, familyName), Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Formats in the default locale and time zone.
	 */
	public static String formatTimestamp(long timestamp, String formatNew) {
		Date date = new Date (timestamp);
		Calendar calDate = Calendar.getInstance();
		calDate.setTime(date);
		SimpleDateFormat sdf2 = new SimpleDateFormat(formatNew);
		String dateTxtFormatted = sdf2.format(date);
		return dateTxtFormatted;
	}

	/**
	 * Both patterns use US English, so month names parse and print in English; unparsable text
	 * gives "".
	 */
	public static String formatDate(String dateTxt, String formatOld, String formatNew) {
		String dateTxtFormatted = "";
		try {
			SimpleDateFormat sdf = new SimpleDateFormat(formatOld, Locale.US);
			Date date = sdf.parse(dateTxt);
			Calendar calDate = Calendar.getInstance();
			calDate.setTime(date);
			SimpleDateFormat sdf2 = new SimpleDateFormat(formatNew, Locale.US);
			dateTxtFormatted = sdf2.format(date);
		} catch (ParseException e) {}
		return dateTxtFormatted;
	}
	
	/**
	 * Removes leading whitespace and leaves trailing whitespace.
	 */
	public static String ltrim(String str) {
		int len = str.length();
		int st = 0;

		while (st < len && Character.isWhitespace(str.charAt(st))) {
			st++;
		}
		return str.substring(st);
	}
	
	/**
	 * Converts spaces only, in both directions.
	 */
	public static String toUrl(String text) {
		return text.replace(" ", "%20");		
	}
	
	public static String urlToText(String url) {
		return url.replace("%20", " ");		
	}
	
	/**
	 * Measures growing prefixes of "..." plus the text, so the ellipsis width is reserved while
	 * counting. At the first prefix wider than width, four is subtracted (three dots plus the
	 * overflowing character) to get the number of text characters that fit: overflow at 9 keeps 5
	 * characters and appends "...". When nothing overflows the text is returned whole, and when
	 * not even one character fits the result is "".
	 */
	public static String cutLargestString(String stringFull, Paint paint, int width) {
		int i;
		int postFixLen = "...".length(); 
		String string = "..." + stringFull;
		for(i = postFixLen; i <= string.length(); i++) {
		    float widthActual = paint.measureText(string,0,i);
		    if (widthActual>width) {
		        i-=(postFixLen+1);
		        break;
		    }
		}		
		if (i <= stringFull.length()) {
			stringFull = i <= 0 ? "" : stringFull.substring(0,i) + "...";
		}
		return stringFull;
	}

	
	
	/**
	 * Any launch failure, not just a missing viewer, shows noappError.
	 */
	public static void viewPhoto(Activity activity, String savedFile, String chooserTitle, String noappError) {
		Intent viewIntent = new Intent("android.intent.action.VIEW");
		viewIntent.setDataAndType(Uri.parse("file://" + savedFile), "image/*");
		Intent createChooser = Intent.createChooser(viewIntent, chooserTitle);
		try {
			activity.startActivity(createChooser);
		} catch (Exception e) {
			Toast.makeText(activity, noappError, Toast.LENGTH_LONG).show();
		}
	}	

	/**
	 * True for the eleven listed event line types and false for every other type.
	 */
	public static boolean isInfoTypeEvent(GedcomFileParser.LineType type) {
		return type == GedcomFileParser.LineType.LINE_INFO_BIRTH ||
				type == GedcomFileParser.LineType.LINE_INFO_DEATH ||
				type == GedcomFileParser.LineType.LINE_INFO_BAPTISM ||
				type == GedcomFileParser.LineType.LINE_INFO_BAPTISM_LDS ||
				type == GedcomFileParser.LineType.LINE_INFO_BARM ||
				type == GedcomFileParser.LineType.LINE_INFO_BASM ||
				type == GedcomFileParser.LineType.LINE_INFO_BLESSING ||
				type == GedcomFileParser.LineType.LINE_INFO_BURIED ||
				type == GedcomFileParser.LineType.LINE_INFO_CHRIS ||
				type == GedcomFileParser.LineType.LINE_INFO_CHRIS_ADULT ||
				type == GedcomFileParser.LineType.LINE_INFO_EVENT;
	}

	/**
	 * Login is inferred from a stored profile name, not from a live session.
	 */
	public static boolean isFacebookLogedin(Context context) {
		return !isEmpty(getGlobalPref(context, "facebook_me_name", ""));
	}
	
	/**
	 * Also requires the stored id to equal fbId.
	 */
	public static boolean isFacebookLogedin(Context context, String fbId) {
		return isFacebookLogedin(context) && getGlobalPref(context, "facebook_me_id", "").equals(fbId);
	}
	
	/**
	 * Requires Gingerbread or later.
	 */
	public static boolean isFacebookSupported() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
	}
	
	/**
	 * Stores the id, e-mail, name, gender and first and last names from the graph response when it
	 * has an id; otherwise nothing is stored and false is returned.
	 */
	public static boolean retrieveFacebookUser(Context context, GraphUser user, com.facebook.Response response) {
		if (user != null) {
			Log.e("FendeLix", "FACEBOOK " + response.toString());
			JSONObject graphResponse = response.getGraphObject().getInnerJSONObject();
			if (!isEmpty(graphResponse.optString("id"))) {
				putGlobalPref(context, "facebook_me_email", graphResponse.optString("email"));
				putGlobalPref(context, "facebook_me_id", graphResponse.optString("id"));
				putGlobalPref(context, "facebook_me_name", graphResponse.optString("name"));
				putGlobalPref(context, "facebook_me_gender", graphResponse.optString("gender"));
				putGlobalPref(context, "facebook_me_name_first", graphResponse.optString("first_name"));
				putGlobalPref(context, "facebook_me_name_last", graphResponse.optString("last_name"));
				Toast.makeText(context, context.getString(R.string.logged_in_fb, getGlobalPref(context, "facebook_me_name", "Unknown")), Toast.LENGTH_LONG).show();
				return true;
			}
		}
		return false;
	}

	/**
	 * Shows an explanatory dialog when the platform version is too old.
	 */
	public static boolean checkFacebookSupported(Context context) {
		boolean supported = isFacebookSupported();
		if (!supported) {
			AlertDialog.Builder error = new AlertDialog.Builder(context);
			error.setTitle("Facebook");
			error.setMessage("Facebook functionality is not supported by this Android version!");
			error.setNegativeButton(context.getString(R.string.close), null);
			error.show();
		}
		return supported;
	}
	
	/**
	 * Marks login as in progress in the global preferences, shows the caller's dialog and opens
	 * the session on a background thread. The status callback only logs.
	 */
	public static void facebookLogin(final Activity activity, final ProgressDialog progressBar) {
		if (checkFacebookSupported(activity)) {
			putGlobalPref(activity, "facebook_login_progress", 1);
			progressBar.show();
			final Session session = Session.getActiveSession();
			Log.e("FendeLix", "FACEBOOK SESSION: isOpened(" + session.isOpened() + ") isClosed(" + session.isClosed() + ")");
			new Thread(new Runnable() {
				@Override
				public void run() {		
					Session.openActiveSession(activity, true, Arrays.asList("email", "user_relationships", "user_friends"), new Session.StatusCallback() {
						@Override
						public void call(Session session, SessionState state, Exception exception) {
							Log.e("FendeLix", "FACEBOOK SESSION state=" + state.toString() 
									+ ", exception=" + (exception != null ? exception.toString() : "none")
									+ " [Utilities::facebookLogin]");
						}
					});
				}
			}).start();
		}
	}

	/**
	 * Only type 310 rows are read-only.
	 */
	public static boolean isMemberInfoEditable(int infoType) {
		return infoType != 310;
	}
	
	/**
	 * Gender is passed only when known; a resultsId of -1 starts the activity without expecting a
	 * result.
	 */
	public static void importFacebook(Activity activity, String memberId, int resultsId, Member.Sex gender, boolean selectMode) {
		Intent intent = new Intent(activity, FacebookFriendsActivity.class);
		intent.putExtra("FamilyName", activity.getIntent().getStringExtra("FamilyName"));
		if (!isEmpty(memberId))
			intent.putExtra("memberIndex", memberId);
		if (!gender.equals(Member.Sex.SEX_UNKNOWN)) {
			intent.putExtra("gender", gender.equals(Member.Sex.SEX_FEMALE));
		}
		intent.putExtra("select_mode", selectMode);
		if (resultsId == -1) {
    		activity.startActivity(intent);
    	} else {
    		activity.startActivityForResult(intent, resultsId);
    	}
	}
	
	/**
	 * When not logged in, the user is asked first, and "yes" calls importFacebook exactly as the
	 * logged-in branch does.
	 */
	public static void optionImportFacebook(final Activity activity, final String memberId, final int resultsId, final Member.Sex gender, final boolean selectMode) {
		if (checkFacebookSupported(activity)) {
		    if (!isFacebookLogedin(activity)) {
		    	DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which){
						case DialogInterface.BUTTON_POSITIVE:
							importFacebook(activity, memberId, resultsId, gender, selectMode);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							break;
						}
					}
				};
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle(activity.getString(R.string.fb));
				builder.setMessage(activity.getString(R.string.login_to_fb));
				builder.setPositiveButton(activity.getString(R.string.yes), dialogClickListener);
				builder.setNegativeButton(activity.getString(R.string.no), dialogClickListener);
				builder.show();
		    } else {
		    	importFacebook(activity, memberId, resultsId, gender, selectMode);
		    }
		}
	}

	/**
	 * Exports the family to external storage as "<name with underscores>.ged" without photos. On
	 * success (arg1 14) it uploads the file with a progress bar, and when the upload is done it
	 * adds a share record per recipient; arg1 18 shows the export error.
	 */
	public static void shareFamily(final Context context, final ArrayList<String> toFbIds, final String familyName, final String message) {
    	final Handler mHandlerUpload = new Handler() {
        	public void handleMessage(Message msg) {
				Toast.makeText(context, "Family is shared successfuly!", Toast.LENGTH_LONG).show();
            }
        };           		
		Handler mHandler = new Handler() {
        	public void handleMessage(Message msg) {
            	switch (msg.arg1) {
            		case 14:
            			final ProgressDialog progressBar = new ProgressDialog(context);
            			progressBar.setMessage("Uploading '" + familyName + "' family...");
            			progressBar.setCancelable(false);
            			progressBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            			progressBar.setProgress(0);
            			progressBar.setMax(100);
            			progressBar.show();
            			final Handler progressHandlerUpload = new Handler() {
                        	public void handleMessage(Message msg) {
                        		progressBar.setProgress(msg.what);
                        	}
            			};
            			// The same timestamp names the upload key and the share records, so both
            			// refer to the share id "<family id>_<time>".
            			final long dateShare = System.currentTimeMillis();
            			final Handler doneHandlerUpload = new Handler() {
                        	public void handleMessage(Message msg) {
                        		serverAddSharedFamilyRecords(context, familyName, toFbIds, dateShare, message);
                        	}
            			};
            			new Thread(new Runnable() {
            				@Override
            				public void run() {		
	            				serverUploadFile(progressBar, context, familyName,
	            						new File(android.os.Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + familyName.replace(" ", "_") + ".ged"),
	            						dateShare, doneHandlerUpload, progressHandlerUpload);
            				}            				
            			}).start();   
                		break;
            		case 18:
            			Toast.makeText(context, context.getString(R.string.create_gedcom_error), Toast.LENGTH_LONG).show();
                		break;
                	default:
                        break;
            	}
            }
        };    	
		// The export goes to the external storage root with the note "Shared family." and the
		// default encoding label.
		exportGedcomProgress((Activity) context, mHandler, familyName, familyName.replace(" ", "_") + ".ged", android.os.Environment.getExternalStorageDirectory().getAbsolutePath(), "Shared family.", "", false);
	}

	/**
	 * For each recipient a share record is saved and, when that succeeds, a notification is sent
	 * to the recipient's stored device id. All of this runs on one worker thread behind an
	 * indeterminate dialog.
	 */
	private static void serverAddSharedFamilyRecords(final Context context, final String familyName, final ArrayList<String> toFbIds, final long dateShare, final String message) {
		final Handler doneHandler = new Handler() {
        	public void handleMessage(Message msg) {
				Toast.makeText(context, "Family is shared successfuly!", Toast.LENGTH_LONG).show();
            }
        };           		      
		final ProgressDialog progressBar = new ProgressDialog(context);
		progressBar.setMessage("Sharing '" + familyName + "' family...");
		progressBar.setCancelable(false);
		progressBar.setIndeterminate(true);
		progressBar.show();
		new Thread(new Runnable() {
    		@Override
    		public void run() {	
    			String fromFbId = getGlobalPref(context, "facebook_me_id", "0"); 
    			String fromFbFirstName = getGlobalPref(context, "facebook_me_name_first", ""); 
    			String fromFbLastName = getGlobalPref(context, "facebook_me_name_last", ""); 
    			for (String toFbId : toFbIds) {
    				boolean serverRecordAdded = serverAddSharedFamilyRecord(context, 
							userIdFromFbId(fromFbId), fromFbFirstName, fromFbLastName, 
							userIdFromFbId(toFbId), familyName, dateShare, message);				
    				if (serverRecordAdded) {
    					String toUserId = userIdFromFbId(toFbId);
    					String toDeviceId = serverGetAndroidDeviceId(context, toUserId);
    					sendDeviceNotification(context, toDeviceId, "new_shared_family", 
    							Utilities.getGlobalPref(context, "facebook_me_name_first", "Friend"), 
    							familyName, dateShare, toUserId);
    				}
    			}
    			progressBar.dismiss();
    			doneHandler.sendEmptyMessage(0);
    		}
		}).start();
	}
    /**
     * Downloads the shared GEDCOM into the downloads folder with progress and posts the local path
     * in obj when the transfer is done. The target file must stay inside the downloads folder;
     * otherwise IllegalArgumentException is thrown before anything starts.
     */
    public static void serverDownloadFileProgress(final Context context, final String familyName, 
    		final String familyShareId, final Handler doneHandlerDownload) {
    	final String downloadsDir = Utilities.prepareDirDownloads();
    	final String downloadedFilePath = downloadsDir + "/" + familyName + ".ged";
    	checkInsideDir(downloadsDir, downloadedFilePath);
    	final ProgressDialog progressBar = new ProgressDialog(context);
        progressBar.setMessage("Downloading '" + familyName + "' family...");
        progressBar.setCancelable(false);
        progressBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressBar.setProgress(0);
        progressBar.setMax(100);
		progressDialogSetProgressNumberFormat(progressBar);
        progressBar.show();
        
    	final Handler progressHandlerDownload = new Handler() { 
    	     @Override 
    	     public void handleMessage(Message msg) { 
    	    	 progressBar.setProgress(msg.what); 
    	     } 
    	};
    	
    	final TransferManager transferManager = new TransferManager(Utilities.createCredentials(context.getClass()));
    	final Download download = transferManager.download("your-s3-bucket", 
    			"families/" + familyShareId + "/" + familyName.replace(" ", "_") + ".ged", new File(downloadedFilePath));
    	
    	new Thread(new Runnable() { 
     	    public void run() {
    	        int perIntLast = 0;
    	    	// Polls the transfer in a tight loop and posts a percent only when it grows; the
    	    	// completion message follows as soon as isDone is true, whatever the outcome.
    	    	while (!download.isDone()) { 
    	    	    TransferProgress transferred = download.getProgress(); 
    	    	    double per = transferred.getPercentTransferred();
    	    	    int perInt = (int)per;  
     	    	    if (perInt > perIntLast) {       	  
     	    	    	perIntLast = perInt;
     	    	        progressHandlerDownload.sendEmptyMessage(perInt);
     	    	    } 

    	    	} 
    	    	progressBar.dismiss();  
    	    	  	
    	    	Message msg = new Message();
    	    	msg.obj = downloadedFilePath;
    	        doneHandlerDownload.sendMessage(msg);  
     	    }
    	}).start();
	}
   
    /**
     * Throws unless the canonical path starts with the canonical directory followed by a
     * separator, so a family name such as "../x" is rejected.
     */
    private static void checkInsideDir(String dir, String path) {
    	try {
    		String basePath = new File(dir + "/").getCanonicalPath();
    		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
    		if (!new File(path).getCanonicalPath().startsWith(prefix))
    			throw new IllegalArgumentException("Invalid file name: " + path);
    	} catch (IOException e) {
    		throw new IllegalArgumentException("Invalid file name: " + path, e);
    	}
    }

    /**
     * Object keys follow families/<share id>/<family name with underscores>.ged, the same layout
     * the upload and download use.
     */
    public static void serverRemoveFamilyFile(Context context, String shareId, 
			String familyName) {
		AmazonS3Client s3 = new AmazonS3Client(Utilities.createCredentials(context.getClass()));
		s3.deleteObject("your-s3-bucket", "families/" + shareId + "/" + 
				familyName.replace(" ", "_") + ".ged");
	}
	
	private static void serverUploadFile(final ProgressDialog progressBar, 
    		final Context context, final String familyName, 
    		final File file, final long dateShare,
    		final Handler doneHandlerUpload, 
    		final Handler progressHandlerUpload) {

    	    	
    	final TransferManager transferManager = new TransferManager(Utilities.createCredentials(context.getClass()));
    	final Upload upload = transferManager.upload("your-s3-bucket", 
    			"families/" + getFamilyShareId(context, familyName, dateShare) + "/" + file.getName(), file); 
    	
    	new Thread(new Runnable() { 
     	    public void run() {
    	        int perIntLast = 0;
    	    	while (!upload.isDone()) { 
    	    	    TransferProgress transferred = upload.getProgress(); 
    	    	    double per = transferred.getPercentTransferred();
    	    	    int perInt = (int)per;  
     	    	    if (perInt > perIntLast) {       	  
     	    	    	perIntLast = perInt;
     	    	    	progressHandlerUpload.sendEmptyMessage(perInt);
     	    	    } 

    	    	} 
    	    	
    	    	progressBar.dismiss();  
    	        doneHandlerUpload.sendEmptyMessage(0);  
     	    }
    	}).start();
	}
    
	/**
	 * Writes one item to the given table in the fixed region. Errors are logged, and true is
	 * returned in every case.
	 */
	private static boolean serverAddRecord(final Class<? extends Context> c, 
			final String table, final Map<String, AttributeValue> item) {
		InputStream is = null;
		AWSCredentials credentials = null;
		is = c.getResourceAsStream("AwsCredentials.properties");
		try {
			credentials = new PropertiesCredentials(is);
		} catch (IOException e) {
			e.printStackTrace();
		}

		
        AmazonDynamoDBClient ddbClient = new AmazonDynamoDBClient(credentials);
        ddbClient.setRegion(Region.getRegion(Regions.US_WEST_2));
        try {
            PutItemRequest itemRequest = new PutItemRequest()
				.withTableName(table)
				.withItem(item);
            try{
            	PutItemResult putItem = ddbClient.putItem(itemRequest);
            	String x = putItem.toString();
            	Log.e("FendeLix", "ADD ITEM DYMANO RESULT: " + x);
            } catch (Exception e) {
            	Log.e("FendeLix", e.getMessage());
            }
        } catch (AmazonServiceException ase) {
            System.err.println("Failed to create item in " + table + " " + ase);
        }
        return true;
	}
	
	/**
	 * Queries the mapped table with only the recipient id set on the hash-key object; the result
	 * is the mapper's lazily loaded list, returned as is.
	 */
	public static List<ServerFamily>  serverGetFamiliesByTo(Context context, String toId) {
		List<ServerFamily> result;
		
		AmazonDynamoDBClient ddbClient = new AmazonDynamoDBClient(Utilities.createCredentials(context.getClass()));
        ddbClient.setRegion(Region.getRegion(Regions.US_WEST_2));
        DynamoDBMapper mapper = new DynamoDBMapper(ddbClient);
        
        ServerFamily family = new ServerFamily();
        family.setToUserId(toId);
        Class<ServerFamily> 
		c = ServerFamily.class;
        DynamoDBQueryExpression<ServerFamily> 
		queryExpression = new DynamoDBQueryExpression<ServerFamily>()
			.withHashKeyValues(family).withConsistentRead(false);
 
        result = mapper.query(c, queryExpression);
        
		List<ServerFamily> ret;

		ret = result;
		return ret;
	}
	
	public static List<ServerFamily>  serverGetFamiliesByFrom(Context context, String fromId) {
		List<ServerFamily> result;
		
		AmazonDynamoDBClient ddbClient = new AmazonDynamoDBClient(Utilities.createCredentials(context.getClass()));
        ddbClient.setRegion(Region.getRegion(Regions.US_WEST_2));
        DynamoDBMapper mapper = new DynamoDBMapper(ddbClient);
        
        ServerFamily family = new ServerFamily();
        family.setFromUserId(fromId);
        Class<ServerFamily> 
		c = ServerFamily.class;
        DynamoDBQueryExpression<ServerFamily> 
		queryExpression = new DynamoDBQueryExpression<ServerFamily>()
			.withHashKeyValues(family).withConsistentRead(false);
 
        result = mapper.query(c, queryExpression);
        
		List<ServerFamily> ret;

		ret = result;
		return ret;
	}
	
	/**
	 * Returns the first user with that id, or null.
	 */
	private static User serverGetUserRecord(Context context, String userId) {
		AmazonDynamoDBClient ddbClient = new AmazonDynamoDBClient(createCredentials(context.getClass()));
        ddbClient.setRegion(Region.getRegion(Regions.US_WEST_2));
        DynamoDBMapper mapper = new DynamoDBMapper(ddbClient);
        
        User user = new User();
        user.setUserId(userId);
        Class<User> 
		c = User.class;
        DynamoDBQueryExpression<User> 
		queryExpression = new DynamoDBQueryExpression<User>()
			.withHashKeyValues(user).withConsistentRead(false);
 
        PaginatedQueryList<User> result = mapper.query(c, queryExpression);
        
		User ret = null;
		if (result.size() > 0)
			ret = result.get(0);
		return ret;
	}
	
	/**
	 * Server user ids are the Facebook id with the prefix "fb:", so "123" gives "fb:123".
	 */
	public static String userIdFromFbId(String fbId) {
		return "fb:" + fbId;
	}
	
	/**
	 * Inverse of userIdFromFbId; gives "" when the prefix is missing or nothing follows it.
	 */
	public static String fbIdFromUserId(String userId) {
		String ret ="";
		if (!isEmpty(userId) && userId.length() > "fb:".length() && userId.startsWith("fb:"))
				ret = userId.substring("fb:".length());  
		return ret;
	}
	
	/**
	 * Saves the current login's profile with the device id; any exception gives false.
	 */
	public static boolean serverAddUserRecord(final Context context, String androidDeviceId) {
		User user = new User();
		user.setUserId(userIdFromFbId(getGlobalPref(context, "facebook_me_id", "0")));
		user.setFirstName(getGlobalPref(context, "facebook_me_name_first", ""));
		user.setLastName(getGlobalPref(context, "facebook_me_name_last", ""));
		user.setEmail(getGlobalPref(context, "facebook_me_email", ""));
		user.setAndroidDeviceId(androidDeviceId);
		
		boolean ret = true;
		
		try{
			AmazonDynamoDBClient ddbClient = new AmazonDynamoDBClient(Utilities.createCredentials(context.getClass()));
	        ddbClient.setRegion(Region.getRegion(Regions.US_WEST_2));
	        DynamoDBMapper mapper = new DynamoDBMapper(ddbClient);
	        
			mapper.save(user);
			
		} catch (Exception e) {
			ret = false;
		}
		return ret;
	}
	
	/**
	 * Reads the properties resource relative to the context's class and returns null when the
	 * stream cannot be read.
	 */
	private static AWSCredentials createCredentials(final Class<? extends Context> c) {
		InputStream is = null;
		AWSCredentials credentials = null;
		is = c.getResourceAsStream("AwsCredentials.properties");
		try {
			credentials = new PropertiesCredentials(is);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return credentials;
	}
	
	/**
	 * Assigns a family id of "f" plus the current time in milliseconds on first use and keeps it
	 * in the family preferences, so later calls return the same id. Lookups on families without an
	 * id therefore create one.
	 */
	private static String getFamilyId(Context context, String familyName) {
	    String id = Utilities.getFamilyPref(context, familyName, "id", "");
	    if (Utilities.isEmpty(id)) {
	    	id = "f" + String.valueOf(System.currentTimeMillis());
	    	Utilities.putFamilyPref(context, familyName, "id", id);
	    }
	    return id;  
	}
	
	/**
	 * The share id is "<family id>_<dateShare>", the same prefix serverUploadFile uses for its
	 * key; the member count comes from the stored "membersCount".
	 */
	private static boolean serverAddSharedFamilyRecord(Context context, 
			String fromId, String fromFirstName, String fromLastName,
			String toId, String familyName, long dateShare, String message) {
		
		//initializing object to be saved
		ServerFamily family = new ServerFamily();
		family.setFamilyShareId(getFamilyId(context, familyName) + "_" + String.valueOf(dateShare));
		family.setFamilyId(getFamilyId(context, familyName));
		family.setFamilyMembers(getFamilyPref(context, familyName, "membersCount", 0));
		family.setFamilyName(familyName);
		family.setFromUserId(fromId);
		family.setFromFirstName(fromFirstName);
		family.setFromLastName(fromLastName);
		family.setToUserId(toId);
		family.setDateShare(dateShare);
		family.setMessage(message);
		
		//Saving object
		AmazonDynamoDBClient ddbClient = new AmazonDynamoDBClient(Utilities.createCredentials(context.getClass()));
		ddbClient.setRegion(Region.getRegion(Regions.US_WEST_2));
		DynamoDBMapper mapper = new DynamoDBMapper(ddbClient);
		        
		mapper.save(family);
		return true;
	}

	/**
	 * Deletes the stored file, then the share record, on a worker thread, and posts the family
	 * name in obj.
	 */
	public static void serverRemoveFamilyProgress(final Context context, final ServerFamily family,
			final Handler doneHandler) {
		final ProgressDialog progressBar = new ProgressDialog(context);
        progressBar.setMessage("Removing '" + family.getFamilyName() + "' shared family...");
        progressBar.setCancelable(false);
        progressBar.setIndeterminate(true);
        progressBar.show();
        
    	
    	new Thread(new Runnable() { 
     	    public void run() {
    	        serverRemoveFamilyFile(context, family.getFamilyShareId(), 
    	    			family.getFamilyName());
    	        serverRemoveSharedFamilyRecord(context, family);
    	    	progressBar.dismiss();  
    	    	  	
    	    	Message msg = new Message();
    	    	msg.obj = family.getFamilyName();
    	        doneHandler.sendMessage(msg);  
     	    }
    	}).start();
		
	}

	private static boolean serverRemoveSharedFamilyRecord(Context context, ServerFamily family) {
		//Deleting object
		AmazonDynamoDBClient ddbClient = new AmazonDynamoDBClient(Utilities.createCredentials(context.getClass()));
		ddbClient.setRegion(Region.getRegion(Regions.US_WEST_2));
		DynamoDBMapper mapper = new DynamoDBMapper(ddbClient);
		        
		mapper.delete(family);
		return true;
	}
	
	 /**
	  * Gives "" when the user record is missing.
	  */
	 private static String serverGetAndroidDeviceId(Context context, String userId) {
		 String ret = "";
		 User user = serverGetUserRecord(context, userId);
		 if (user != null)
			 ret = user.getAndroidDeviceId();
		 return ret;
	 }
	 
	private static String getFamilyShareId(Context context, String familyName, long dateShare) {
		return getFamilyId(context, familyName) + "_" 
				+ String.valueOf(dateShare);
	}
	
    /**
     * Notifies through an HTTP script; the parameters are inserted unencoded, apart from spaces.
     */
    private static void sendDeviceNotification(Context context, String deviceId, String messageId,
    		String sender, String familyName, long dateShare, String toUserId) {
    	String url = normalizeUrl("http://app-server.example/scripts/gcm/gcm_send_message.php?to_device_id=" + deviceId + 
    			"&family_share_id=" + getFamilyShareId(context, familyName, dateShare) + 
    			"&family_id=" + getFamilyId(context, familyName) + 
    			"&family_name=" + familyName + 
    			"&from_first_name=" + sender + 
    			"&to_user_id=" + toUserId);
    	HttpURLConnection conn = sendClientRequest(url);
    	readServerResponse(conn);
    }

    /**
     * Sends an upstream message carrying the family name under the key "price"; send errors are
     * logged.
     */
    private static void sendDeviceNotificationPro(Context context, String deviceId, String messageId,
    		String sender, String familyName) {
    	GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
    	Bundle data = new Bundle();
    	data.putString("price", familyName);
    	try {
			gcm.send(deviceId, messageId, data);
		} catch (IOException e) {
			Log.e("FendeLix", "GCM SEND ERROR " + e.toString());
		}
    }
    
    /**
     * Shows the library's recovery dialog with request code 30 when the error is user-recoverable,
     * and returns false whenever the services are unavailable.
     */
    private static boolean checkPlayServices(Context context) {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, (Activity)context,
                        30).show();
            } else {
                Log.i("FendeLix", "This device is not supported.");
            }
            return false;
        }
        return true;
    }
    
    /**
     * The notification cancels itself when tapped and plays the default notification sound. The
     * pending intent uses request code 0 with FLAG_UPDATE_CURRENT, so this intent's extras replace
     * those of an earlier pending intent for the same target.
     */
    public static void showNotification(Context context, int id, String title, String text,
    		String ticker, Intent intent) {
    	Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
    	PendingIntent viewPendingIntent =
                PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    	
		NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.notify)
                        .setContentTitle(title)
                        .setContentText(text)
                        .setContentIntent(viewPendingIntent)
                        .setAutoCancel(true)
                        .setSound(alarmSound)
                        .setTicker(ticker);
                         
    	
    	NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    	
    	// id allows the notification to be updated later on.
        notificationManager.notify(id, notificationBuilder.build());
    }
    
    /**
     * Recreates the activity; below API 11 it restarts the activity with the same intent and no
     * transition animations.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static void recreateActivity(Activity activity) {
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {            
    		activity.recreate();
    	}
    	else {
    		Intent intent = activity.getIntent();
    		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    		activity.finish();
    		activity.overridePendingTransition(0, 0);

    		activity.startActivity(intent);
    		activity.overridePendingTransition(0, 0);
    	}
	}

    /**
     * Bumps the level for the changed format, stores the chosen format string and recreates the
     * activity afterwards. For the list format, every family database is rewritten on a worker
     * thread first, with each family's name shown; for the other formats, a thread posts to the
     * handler right away.
     */
    private static void createNamesFormatDialogAction(final Activity context, int menuId, 
    		final String settingName, int MENU_ITEM_ID_FAMILY_COMMA_GIVEN,
    		int MENU_ITEM_ID_FAMILY_CAPITAL_GIVEN) {
    	if (settingName.equals("names_format_profile"))
    			incrementLevelNamesFormatProfile(context);
		else if (settingName.equals("names_format_tree"))
    			incrementLevelNamesFormatTree(context);
    	else if (settingName.equals("names_format_list"))
			incrementLevelNamesFormatList(context);
    	String value = "given family";
    	// Menu id 2 selects "family, given", 3 selects "FAMILY given", and any other id "given
    	// family".
    	if (menuId == MENU_ITEM_ID_FAMILY_COMMA_GIVEN)
    		value = "family, given";
    	else if (menuId == MENU_ITEM_ID_FAMILY_CAPITAL_GIVEN)
    		value = "FAMILY given";
    	Utilities.putGlobalPref(context, settingName, value);
    	final Handler doneHandler = new Handler() { 
    	     @Override 
    	     public void handleMessage(Message msg) { 
    	    	 Utilities.recreateActivity(context);
    	     } 
    	};
    	if (settingName.equals("names_format_list")) {
    		final ProgressDialog progress = new ProgressDialog(context);
    		progress.setCancelable(false);
    		progress.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    		progress.setMessage("\n\nUpdating members names...");
    		progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    		progress.setProgress(0);
    		progress.setMax(100);
    		progressDialogSetProgressNumberFormat(progress);
    		progress.show();
        	
        	final Handler progressHandler = new Handler() { 
       	     @Override 
       	     public void handleMessage(Message msg) { 
       	    	 progress.setMessage("'" + msg.obj + "' Family" + "\n\nUpdating members names...");
       	     } 
        	};
        	final String valueF = value;
        	new Thread(new Runnable() { 
         	    public void run() {
        	    	List<String> families = Utilities.getMyFamilies(context);
        	    	for (String family: families) {
        	    		Message msg = new Message();
        	    		msg.obj = family;
        	    		progressHandler.sendMessage(msg);
        	    		FamilyDbSource dbManager = new FamilyDbSource(context, family);
        	    		dbManager.open();
        	    		dbManager.updateMembersNames(!valueF.equals("given family"), progress);
        	    		dbManager.close();

        	    	}
        	    	
        	    	progress.dismiss();  
        	        doneHandler.sendEmptyMessage(0);
         	    }
        	}).start();
    	} else {
    		new Thread(new Runnable() { 
         	    public void run() {
        	        doneHandler.sendEmptyMessage(0);
         	    }
        	}).start();
    	}
    }
    
    /**
     * Builds a three-item menu that marks the current format. The list format defaults to "family,
     * given" and the others to "given family". Changing the list format asks for confirmation
     * first because it rewrites names in every family.
     */
    public static Dialog createNamesFormatDialog(final Activity context, int dialogId, 
    		final String settingName) {
    	final int MENU_ITEM_ID_FAMILY_COMMA_GIVEN = 2;
    	final int MENU_ITEM_ID_FAMILY_CAPITAL_GIVEN = 3;

        Resources resources = context.getResources(); 
        String formatDefault = "given family";
        if (settingName.equals("names_format_list"))
    		formatDefault = "family, given";
        String format = Utilities.getGlobalPref(context, settingName, formatDefault);
        IconContextMenu iconContextMenu = new IconContextMenu(context, dialogId);
        iconContextMenu.addItem(resources, "[" + context.getString(R.string.given_name) + "] [" +  
        		context.getString(R.string.family_name) + "]", 
        		format.equals("given family") ? 
        				R.drawable.selected : R.drawable.empty, 1);
        iconContextMenu.addItem(resources, "[" + context.getString(R.string.family_name) + "], [" + 
        		context.getString(R.string.given_name) + "]", 
        		format.equals("family, given") ? 
        				R.drawable.selected : R.drawable.empty, MENU_ITEM_ID_FAMILY_COMMA_GIVEN);
        iconContextMenu.addItem(resources, "[" + 
        		context.getString(R.string.family_name).toUpperCase() + "] [" + 
        		context.getString(R.string.given_name) + "]", 
        			format.equals("FAMILY given") ?  
                    	R.drawable.selected : R.drawable.empty, MENU_ITEM_ID_FAMILY_CAPITAL_GIVEN);
        
        iconContextMenu.setOnClickListener(new IconContextMenu.IconContextMenuOnClickListener() {			
			@Override
			public void onClick(final int menuId) {
				if (settingName.equals("names_format_list")) {
					final int menuIdF = menuId;
					DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
					    @Override
					    public void onClick(DialogInterface dialog, int which) {
					        switch (which){
					        case DialogInterface.BUTTON_POSITIVE:
					        	Utilities.createNamesFormatDialogAction(context, menuIdF, settingName, 
			        					MENU_ITEM_ID_FAMILY_COMMA_GIVEN, MENU_ITEM_ID_FAMILY_CAPITAL_GIVEN);
					            break;
					        }
					    }
					};
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setTitle("Names Format");
					builder.setMessage("Members names will be updated for all families. " +
							"This may take sometime.\n\nContinue?");
				builder.setPositiveButton(context.getString(R.string.yes), dialogClickListener);
					builder.setNegativeButton(context.getString(R.string.no), dialogClickListener);
					builder.show();
				} else {
					Utilities.createNamesFormatDialogAction(context, menuId, settingName, 
        					MENU_ITEM_ID_FAMILY_COMMA_GIVEN, MENU_ITEM_ID_FAMILY_CAPITAL_GIVEN);
				}
			}
		});
        
        return iconContextMenu.createMenu("");
    }
    
    /**
     * Removing the dialog first forces the managed dialog to be rebuilt, so the current selection
     * is marked.
     */
    public static void optionNamesFormat(Activity context, int dialogId) {
    	context.removeDialog(dialogId);
    	context.showDialog(dialogId);
    }
    
    /**
     * Upper-cases the slashed surname and drops the slashes: "John /Smith/" gives "John SMITH".
     */
    public static String formatNameFamilyCapitalGiven(String name) {
    	String s = acceptNull(name);

    	Pattern pattern = Pattern.compile("/(.*)/");
		Matcher matcher = pattern.matcher(s);
		if (matcher.find()) {
			s = s.replaceFirst("/.*/", matcher.group(1).toUpperCase()).trim();
		}
    	
    	return s;
    }
    
    /**
     * Names are stored with the surname in slashes. "John /Smith/" gives "John Smith" for "given
     * family", "Smith, John" for "family, given" and "SMITH John" for "FAMILY given"; for the last
     * two the surname is moved to the front first. An unknown format only moves the surname.
     */
    static String formatName(String name, String format) {
    	String s = acceptNull(name);
    	s = moveFamilyName(s, !format.equals("given family"));
    		
    	if (format.equals("given family"))
			s = s.replaceFirst("/(.*)/", "$1").trim();
    	else if (format.equals("family, given")) 
			s = s.replaceFirst("/(.*)/", "$1,").trim();
    	else if (format.equals("FAMILY given")) 
    		s = formatNameFamilyCapitalGiven(s);
    	
    	return s;    	
    } 
			
    static	String formatNameList(Context context, String name) {
    	return formatName(name, 
    			getGlobalPref(context, "names_format_list", "family, given"));
	}
	
    static String formatNameProfile(Context context, String name) {
    	return formatName(name, 
    			getGlobalPref(context, "names_format_profile", "given family"));
	}
		
	static String formatNameTree(Context context, String name) {
	        return formatName(name, 
	        		getGlobalPref(context, "names_format_tree", "given family"));
	}
	
	/**
	 * Moves the slashed surname to the end or the front: "/Smith/ John" with false gives "John
	 * /Smith/", and "John /Smith/" with true gives "/Smith/ John". Names already in place, or
	 * without slashes, are returned trimmed.
	 */
	public static String moveFamilyName(String name, boolean familyNameFirst) {
    	String s = name.trim();
    	String nameNew;
		if (!familyNameFirst)
			nameNew = s.replaceFirst("/(.*)/(.+)", "$2 /$1/").trim();
		else 
			nameNew = s.replaceFirst("(.+)/(.*)/", "/$2/ $1").trim();
		return nameNew;
    }
    
    /**
     * True only when logged in and either a new app version started or no registration id was ever
     * stored.
     */
    public static boolean registerDeviceIdTrial(Context context, 
    		boolean newAppVersion) {
    	return isFacebookLogedin(context) && (newAppVersion || isEmpty(getGlobalPref(context, "last_reg_device_id", "")));
    }

	/**
	 * Registers with the messaging service on a worker thread and uploads the id only when it
	 * differs from the last stored one. The id is stored only after the upload succeeds, so a
	 * failed upload is attempted again on the next call.
	 */
	public static void registerDeviceId(final Context context) {
		new Thread(new Runnable() {
			public void run() {
				String sender_id = "YOUR_GCM_SENDER_ID";
				GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
				String reg_id = "";
				try {
					reg_id = gcm.register(sender_id);
					Log.e("FendeLix","REG ID: " + reg_id);
				} catch (IOException e) {
					e.printStackTrace();
					Log.e("FendeLix","REG ERR: " + e.toString());
				}


				// put the reg id on the server;
				if(isFacebookLogedin(context) && !isEmpty(reg_id) && !reg_id.equals(getGlobalPref(context, "last_reg_device_id",""))){
					boolean done = Utilities.serverAddUserRecord( context, reg_id);
					if(done) {
						Utilities.putGlobalPref(context, "last_reg_device_id", reg_id );
					}

					Log.e("FendeLix", "Tried to put registeratio ID on server '" + reg_id + "'." );

				}

			}
		}).start();
	}

	/**
	 * Reorders a child within its parents' children list by relativePos. When the target slot
	 * holds memberId, the move skips one slot further: with children [A, B, C], moving C by -1
	 * with memberId B lands at index 0, giving [C, A, B]. Out-of-range targets change nothing and
	 * return false; otherwise the new order is saved and history rows record the old and new
	 * lists.
	 */
	public static boolean moveChild(Activity context, String motherFatherId, String memberId, int relativePos) {
		boolean done = false;

		Intent i = context.getIntent();
		String dbName = i.getStringExtra("FamilyName");

		FamilyDbSource dbManager = new FamilyDbSource(context, dbName);
		dbManager.open();


		// The parents are looked up for the moved member, passed as motherFatherId, so the list
		// edited is that of its own parent pair.
		Pair<String, String> parents = dbManager.getMemberParents(motherFatherId);
		Pair<Boolean, String> childrenRes = dbManager.getFamilyChildrenString(true,
				(String) parents.first, (String) parents.second);
		String childrenOld = childrenRes.second;
		List<String> children = stringToList(childrenOld);
		int indexOld = children.indexOf(motherFatherId);
		int indexNew = indexOld + relativePos;

		if (indexNew >= 0 && indexNew <= children.size()-1) {
			if (children.get(indexNew).equals(memberId)) {
				if (relativePos < 0)
					indexNew--;
				else
					indexNew++;
			}
		}


		// The final position is rechecked after the skip, so a skip past either end cancels the
		// move.
		if (indexNew >= 0 && indexNew <= children.size()-1) {
			children.remove(motherFatherId);
			children.add(indexNew, motherFatherId);
			String childrenNew = Utilities.listToString(children);
			String fatherId = (String) parents.first;
			String motherId = (String) parents.second;


			dbManager.updateFamilyChildren(fatherId, motherId, childrenNew);

			// history types: 17 = moved to top, 18 = moved child, 7 = father's children changed, 8 = mother's children changed
			int type_id = isEmpty(memberId) ? 17 : 18;
			long mainId = dbManager.insertHistory(type_id, motherFatherId, dbManager.getMemberName(motherFatherId),
					"", childrenOld, childrenNew, 0);
			if (!isEmpty(fatherId)) {
				dbManager.insertHistory(7, fatherId,
						dbManager.getMemberName(fatherId), "",	"", "", mainId);
			}
			if (!isEmpty(motherId)) {
				dbManager.insertHistory(8, motherId,
						dbManager.getMemberName(motherId), "", "", "", mainId);
			}


			done = true;
		}

		dbManager.close();
		return done;
	}


	/**
	 * Unknown codes fall back to English.
	 */
	public static String getLanguageName(Context context, String lang) {
		if (lang.equalsIgnoreCase("en")) {
			return context.getString(R.string.english);
		} else if (lang.equalsIgnoreCase("de")) {
			return context.getString(R.string.german);
		} else if (lang.equalsIgnoreCase("nl")) {
			return context.getString(R.string.dutch);
		}  else if (lang.equalsIgnoreCase("es")) {
			return context.getString(R.string.spanish);
		}  else if (lang.equalsIgnoreCase("fr")) {
			return context.getString(R.string.french);
		}  else if (lang.equalsIgnoreCase("it")) {
			return context.getString(R.string.italian);
		}  else if (lang.equalsIgnoreCase("ar")) {
			return context.getString(R.string.arabic);
		}  else if (lang.equalsIgnoreCase("tr")) {
			return context.getString(R.string.turkish);
		}  else if (lang.equalsIgnoreCase("ru")) {
			return context.getString(R.string.russian);
		}  else if (lang.equalsIgnoreCase("pl")) {
			return context.getString(R.string.polish);
		}  else {
			return context.getString(R.string.english);
		}
	}

	/**
	 * Truncates the month name to a language-specific length, 3 by default; a length of 100 keeps
	 * the whole name.
	 */
	public static String getMonthShortName(Context context, int month, boolean english) {
		String monthShort = getMonthName(context, month, english);

		int shortNameLen = getMonthShortNameLen(context, month, english);
		if (monthShort.length() > shortNameLen) {
			monthShort = monthShort.substring(0, shortNameLen);
		}

		return monthShort;
	}

	/**
	 * Exceptions to the three-letter rule depend on the device language: for "de", months 3, 6, 7
	 * and 9 keep 4 letters, while "tr" and "ar" keep whole names. English names always use 3
	 * letters.
	 */
	static int getMonthShortNameLen(Context context, int month, boolean english) {
		if (!english) {
			Resources res = context.getResources();
			Configuration conf = res.getConfiguration();
			String lang = conf.locale.getLanguage();
			if (lang.equalsIgnoreCase("fr")) {
				if (month == 6 || month == 7) {
					return 4;
				}
			} else if (lang.equalsIgnoreCase("ar")) {
				return 100;
			} else if (lang.equalsIgnoreCase("de")) {
				if (month == 3 || month == 6 || month == 7 || month == 9) {
					return 4;
				}
			} else if (lang.equalsIgnoreCase("es")) {
				if (month == 1 || month == 3 || month == 5 || month == 8) {
					return 100;
				} else if (month == 9) {
					return 4;
				}
			} else if (lang.equalsIgnoreCase("nl")) {
				if (month == 3 || month == 6 || month == 7) {
					return 100;
				} else if (month == 9) {
					return 4;
				}
			} else if (lang.equalsIgnoreCase("it")) {
				if (month == 6 || month == 7) {
					return 100;
				} else if (month == 8) {
					return 2;
				} else if (month == 2) {
					return 5;
				} else if (month == 1 || month == 5 || month == 9) {
					return 4;
				}
			} else if (lang.equalsIgnoreCase("tr")) {
				return 100;
			}
		}
		return 3;
	}


	/**
	 * Compares English three-letter names first, then localized short names, case-insensitively:
	 * "mar" gives 3. Empty or unknown names give -1.
	 */
	public static int getMonthIndex(Context context, String monthName) {
		if (!isEmpty(monthName)) {
			for (int i = 1; i <= 12; i++) {
				if (monthName.equalsIgnoreCase(getMonthShortName(context, i, true))) {
					return i;
				} else if (monthName.equalsIgnoreCase(getMonthShortName(context, i, false))) {
					return i;	
				}
			}
			return -1;
		} else {
			return -1;
		}
	}

	/**
	 * Out-of-range months fall back to January.
	 */
	public static String getMonthName(Context context, int month, boolean english) {
		String monthShort = "";

		switch (month) {
		case 1:
			monthShort = english ? "January" : context.getString(R.string.january);;
			break;
		case 2:
			monthShort = english ? "February" : context.getString(R.string.february);
			break;
		case 3:
			monthShort = english ? "March" : context.getString(R.string.march);
			break;	
		case 4:
			monthShort = english ? "April" : context.getString(R.string.april);
			break;
		case 5:
			monthShort = english ? "May" : context.getString(R.string.may);
			break;
		case 6:
			monthShort = english ? "June" : context.getString(R.string.june);
			break;
		case 7:
			monthShort = english ? "July" : context.getString(R.string.july);
			break;
		case 8:
			monthShort = english ? "August" : context.getString(R.string.august);
			break;
		case 9:
			monthShort = english ? "September" : context.getString(R.string.september);
			break;
		case 10:
			monthShort = english ? "October" : context.getString(R.string.october);
			break;
		case 11:
			monthShort = english ? "November" : context.getString(R.string.november);
			break;
		case 12:
			monthShort = english ? "December" : context.getString(R.string.december);
			break;
		default:
			monthShort = english ? "January" : context.getString(R.string.january);;;
		}
		return monthShort;
	}



	/**
	 * Returns the local families whose id equals family_id. getFamilyId creates ids on demand, so
	 * this call assigns ids to families that had none.
	 */
	private static List<String> getSharedFamiliesById(Activity activity, String family_id){
		List<String> familyNames = new ArrayList<String>();
		List<String> familyNamesAll = Utilities.getMyFamilies(activity);
		for(String familyNameAll: familyNamesAll){
			String family_id_all = getFamilyId(activity,familyNameAll);
			if(family_id_all.equals(family_id)){
				familyNames.add(familyNameAll);
			}
		}
		return familyNames;
	}

	/**
	 * Downloads the shared file, then either imports it as a new family tagged with family_id, or,
	 * when a local family already has that id, syncs the first such family from the downloaded
	 * file. An empty share id does nothing.
	 */
	public static void addSharedFamily(final Activity activity, final String familyName, final String family_id, final String familyShareId){

		if(!isEmpty(familyShareId)){
			Handler doneHandlerDownload = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					List<String> particFamilyNames = Utilities.getSharedFamiliesById( activity, family_id);
					if(particFamilyNames.isEmpty()) {
						String familyCreated = Utilities.importGedcom(activity, (String) msg.obj, true, true, false, null, false, false, false);
						Utilities.putFamilyPref(activity, familyCreated, "id", family_id);
					}else{
						Utilities.syncFamilyGedcomByPath(activity, particFamilyNames.get(0), (String) msg.obj);
					}
				}
			};

			Utilities.serverDownloadFileProgress(activity,familyName,familyShareId, doneHandlerDownload);
		}

	}

	/**
	 * Only the stored path changes; the next sync reads the new file.
	 */
	public static void updateFamilySource(Activity activity, String familyName, String familySouceDirFilePath) {
		Utilities.putFamilyPref(activity, familyName, "family_source_path", familySouceDirFilePath);
		Toast.makeText(activity, "Source File Changed!", Toast.LENGTH_LONG).show();
	}

	/**
	 * Splits a GEDCOM-style name: "John /Smith/ Jr" gives given name "John Jr" and family name
	 * "Smith". A name without slashes is all given name, a missing closing slash makes the rest
	 * the family name, and a slash as the last character is ignored.
	 */
	public static Pair<String, String> extractNameGivenFamily(String name) {
		int slashIndexF = name.indexOf("/");
		if (slashIndexF >= name.length()-1) {
			slashIndexF = -1;
		}
		int slashIndexL = -1;
		if (slashIndexF > -1) {
			slashIndexL = name.indexOf("/", slashIndexF+1);
			if (slashIndexL <= -1) {
				slashIndexL = name.length();
			}
		}

		String nameGiven1 = (slashIndexF > -1 ? name.substring(0, slashIndexF) : name).trim();
		String nameGiven2 = (slashIndexL > -1 && slashIndexL < name.length() ? name.substring(slashIndexL+1)  : "").trim();
		String nameGiven = nameGiven1+(isEmpty(nameGiven1) || isEmpty(nameGiven2) ? "" : " ")+nameGiven2;
		String nameFamily = (slashIndexF > -1 ? name.substring(slashIndexF+1, slashIndexL) : "").trim();

		return new Pair<>(nameGiven, nameFamily);
	}

	/**
	 * Share record mapped to DynamoDB: hash key family_share_id with to_user_id as range key, plus
	 * secondary indexes on the sender and recipient ids. serverGetFamiliesByTo and
	 * serverGetFamiliesByFrom fill only the recipient or the sender id when querying.
	 */
	@DynamoDBTable(tableName = "fendelix_families_t1")
	public static class ServerFamily {
		private long dateShare;
		private String familyId;
		private int familyMembers;
		private String familyName;
		private String familyShareId;
		private String fromFirstName;
		private String fromLastName;
		private String fromUserId;
		private String message;
		private String toUserId;

		@DynamoDBHashKey(attributeName = "family_share_id")
		public String getFamilyShareId() {
			return familyShareId;
		}

		public void setFamilyShareId(String familyShareId) {
			this.familyShareId = familyShareId;
		}

		@DynamoDBAttribute(attributeName = "family_name")
		public String getFamilyName() {
			return familyName;
		}

		public void setFamilyName(String familyName) {
			this.familyName = familyName;
		}

		@DynamoDBAttribute(attributeName = "family_id")
		public String getFamilyId() {
			return familyId;
		}

		public void setFamilyId(String familyId) {
			this.familyId = familyId;
		}

		@DynamoDBAttribute(attributeName = "family_members")
		public int getFamilyMembers() {
			return familyMembers;
		}

		public void setFamilyMembers(int familyMembers) {
			this.familyMembers = familyMembers;
		}

		@DynamoDBAttribute(attributeName = "message")
		public String getMessage() {
			return message;
		}

		public void setMessage(String message) {
			this.message = message;
		}

		@DynamoDBAttribute(attributeName = "from_user_id")
		@DynamoDBIndexHashKey(globalSecondaryIndexName = "from_user")
		public String getFromUserId() {
			return fromUserId;
		}

		public void setFromUserId(String fromUserId) {
			this.fromUserId = fromUserId;
		}

		@DynamoDBAttribute(attributeName = "from_first_name")
		public String getFromFirstName() {
			return fromFirstName;
		}

		public void setFromFirstName(String fromFirstName) {
			this.fromFirstName = fromFirstName;
		}

		@DynamoDBAttribute(attributeName = "from_last_name")
		public String getFromLastName() {
			return fromLastName;
		}

		public void setFromLastName(String fromLastName) {
			this.fromLastName = fromLastName;
		}

		@DynamoDBIndexHashKey(globalSecondaryIndexName = "to_user")
		@DynamoDBRangeKey(attributeName = "to_user_id")
		public String getToUserId() {
			return toUserId;
		}

		public void setToUserId(String toUserId) {
			this.toUserId = toUserId;
		}

		@DynamoDBAttribute(attributeName = "date_share")
		public long getDateShare() {
			return dateShare;
		}

		public void setDateShare(long dateShare) {
			this.dateShare = dateShare;
		}
	}

	/**
	 * User record keyed by user_id ("fb:" plus the Facebook id), holding the device id that share
	 * notifications are sent to.
	 */
	@DynamoDBTable(tableName = "fendelix_users")
	public static class User {
		private String androidDeviceId;
		private String email;
		private String firstName;
		private String lastName;
		private String userId;

		@DynamoDBHashKey(attributeName = "user_id")
		public String getUserId() {
			return userId;
		}

		public void setUserId(String userId) {
			this.userId = userId;
		}

		@DynamoDBAttribute(attributeName = "first_name")
		public String getFirstName() {
			return firstName;
		}

		public void setFirstName(String firstName) {
			this.firstName = firstName;
		}

		@DynamoDBAttribute(attributeName = "last_name")
		public String getLastName() {
			return lastName;
		}

		public void setLastName(String lastName) {
			this.lastName = lastName;
		}

		@DynamoDBAttribute(attributeName = "android_device_id")
		public String getAndroidDeviceId() {
			return androidDeviceId;
		}

		public void setAndroidDeviceId(String androidDeviceId) {
			this.androidDeviceId = androidDeviceId;
		}

		@DynamoDBAttribute(attributeName = "email")
		public String getEmail() {
			return email;
		}

		public void setEmail(String email) {
			this.email = email;
		}
	}
}
