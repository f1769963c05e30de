package com.fendelix.free;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.Pair;
import android.widget.Toast;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class Utilities {
	
	/**
	 * Returns null when the log file cannot be opened. Otherwise it returns the file, its stream
	 * and a writer that already holds item 0 with the version and date. An existing log for the
	 * same family name is overwritten.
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
	 * A null writer makes this a no-op. Output is "[id] name", then one "# key:\tvalue" line per
	 * detail, then a blank line. Write errors are printed, not thrown.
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
	 * Writes closing item 1 before flushing. Both arguments must be non-null.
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
	 * Copies each member's document files into app storage and rewrites the member rows. Returns
	 * (documents seen, documents copied). Documents that cannot be copied are deleted from the
	 * database and from the member's object list.
	 */
	public static Pair<Integer, Integer> importPhotosPro(String filePath, File newFilesDir, Context activity, String familyName, Handler progressHandler, OutputStreamWriter reportWriter) {
		String store = GlobalData.familyPath;
		// Object paths are resolved against GlobalData.familyPath, so it points at the import
		// folder during the loop and is restored at the end.
		GlobalData.familyPath = filePath;
		int photosTotal = 0;
		int photosCount = 0;
		FamilyDbSource dbManager = new FamilyDbSource(activity, familyName);
		dbManager.open();
		Cursor cursorMembers = dbManager.getMembersObjects();
		float progressFull = cursorMembers.getCount();
		int progressLast = 0;
		float progressActual=0;
		// Progress messages are sent only for five or more members and only when a handler is
		// given.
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
			// Empty ids are counted in photosTotal but are never copied, reported or removed.
			for(String objectId : objectsIds) {
				photosTotal++;
				List<Pair<String,String>> details = new ArrayList<Pair<String,String>>();
				if (reportWriter!=null) {
					details.add(new Pair<String, String>("DOCUMENT ID", objectId));
					details.add(new Pair<String, String>("MEMBER ID", memberId));
					details.add(new Pair<String, String>("FILE", Utilities.getFileNameFreeDelimeter(dbManager.getObjectFile(objectId))));
				}
				if (!Utilities.isEmpty(objectId)) {
					String file = Utilities.getFileNameFreeDelimeter(dbManager.getObjectFile(objectId));
					String sourceFile = GlobalData.familyPath + "/" + file;
					// Files resolving outside the family folder are not copied and are treated as
					// failed imports.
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
						// The first document copied for a member becomes that member's photo.
						if (Utilities.isEmpty(photoFileName)) {
							photoFileName = name;
						}
		    		} else {
		    			// The removal edits only the copy, so the loop over objectsIds is not
		    			// disturbed.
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
		// Runs after every member has been rewritten, so objects dropped from all member lists are
		// cleaned up.
		dbManager.removeObjectsOrphan();
		dbManager.close();
		GlobalData.familyPath = store;
		SharedPreferences settings = activity.getSharedPreferences("MyFamily_" + familyName, 0);
		SharedPreferences.Editor editor = settings.edit();
		// Stores only the successful copies, not photosTotal.
		editor.putInt("photosCount", photosCount);
		editor.commit();
		return new Pair<Integer, Integer>(photosTotal, photosCount);
	}

	/**
	 * Canonical paths resolve ".." segments and symbolic links, so a stored file name that climbs
	 * out of the family folder fails this check. Any IOException also counts as outside.
	 */
	private static boolean isInsideFolder(File folder, File file) {
		try {
			String folderPath = folder.getCanonicalPath();
			// The trailing separator stops a sibling folder sharing the prefix from matching, e.g.
			// "/data/fam" against "/data/family/x.jpg".
			if (!folderPath.endsWith(File.separator)) {
				folderPath += File.separator;
			}
			return file.getCanonicalPath().startsWith(folderPath);
		} catch (IOException e) {
			return false;
		}
	}

	public static void importFamily(Context activity, String familyfilePath, String familyName, Handler progressBarHandler, String encoding, boolean encodingSpecified) {
		GlobalData.init();
		GlobalData.familyDbSource = new FamilyDbSource(activity, familyName);
		GlobalData.familyDbSource.open();

		Pair<Integer, String> parseResult = GedcomFileParser.parseFile(familyfilePath, encoding, progressBarHandler, encodingSpecified, Utilities.isFamilyNameFirstList(activity));
		// parseResult holds (member count, encoding used). The encoding is saved per family.
		setGedcomEncoding((ContextWrapper) activity, familyName, parseResult.second);

		SharedPreferences settings = activity.getSharedPreferences("MyFamily_" + familyName, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("membersCount", parseResult.first);
		editor.commit();

		// Later photo imports resolve relative file names against the folder that holds the GEDCOM
		// file.
		GlobalData.familyPath = new File(familyfilePath).getParent();
		GlobalData.familyName = familyName;
		
		GlobalData.familyDbSource.close();
		System.gc();
	}

	/**
	 * When forward is true, activity must be an Activity because of the casts below.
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

	public static String getMemberInfoInfo(Activity activity, Cursor c) {
		 int infoType = c.getInt(c.getColumnIndex("type"));
		 String s;
		 // For type 70 a text is shown only when date, place and note are all empty. Otherwise
		 // those fields carry the information and this part stays empty.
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

	public static String getMemberInfoTxt(Activity activity, Cursor c) {
		String txt = Utilities.appendLineFull("", "", 1, true);
		txt = Utilities.appendLine(txt, Utilities.getMemberInfoInfo(activity, c), 1);
		txt = Utilities.appendLine(txt, c.getString(c.getColumnIndex("date")), 1);
		txt = Utilities.appendLine(txt, c.getString(c.getColumnIndex("place")), 1);
		 return Utilities.appendLine(txt, c.getString(c.getColumnIndex("note")), 1);
	}

	/**
	 * Type 190 keeps its place in "info" rather than "place".
	 */
	public static String getMemberInfoPlace(Cursor c) {
		return c.getInt(c.getColumnIndex("type")) == 190 ? 
				c.getString(c.getColumnIndex("info")) :
				c.getString(c.getColumnIndex("place"));
	}

	public static void remindersToggle(Context activity, String familyName, boolean on, boolean silent) {
		// With an empty family name only the shared alarm is changed.
		if (!isEmpty(familyName))
			isFamilyRemindersEnabled(activity, familyName, on);

		Intent intent = new Intent(activity, RemindersService.class);
		// Every family uses the same request code and intent, so there is one shared alarm, not
		// one alarm per family.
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
			// The first run is at the next 11:00 local time and then repeats every 24*60*60*1000 =
			// 86,400,000 ms.
			alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), (24*60*60*1000), pintent);
		} else {
			// The shared alarm is cancelled only when isFamilyRemindersEnabledFound returns false,
			// so turning one family off does not stop reminders for the others.
			if (!isFamilyRemindersEnabledFound(activity)) {
				Log.e("FendeLix", "Alarm cancelled!!");
				alarmManager.cancel(pintent);
			}
		}
		if (!silent)
			Toast.makeText(activity, activity.getString(on ? R.string.reminders_enabled_for_family : R.string.reminders_disabled_for_family, familyName), Toast.LENGTH_LONG).show();
	}
	
	public static String formatTimestamp(long timestamp, String formatNew) {
		Date date = new Date (timestamp);
		Calendar calDate = Calendar.getInstance();
		calDate.setTime(date);
		SimpleDateFormat sdf2 = new SimpleDateFormat(formatNew);
		String dateTxtFormatted = sdf2.format(date);
		return dateTxtFormatted;
	}

	/**
	 * Both formats use Locale.US, so month and day names do not depend on the device language.
	 * Unparseable input returns "".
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
	 * Strips leading whitespace only. An all-whitespace string gives "".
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
	 * Only spaces are encoded. urlToText reverses it, which also turns a literal "%20" in the
	 * original text into a space.
	 */
	public static String toUrl(String text) {
		return text.replace(" ", "%20");		
	}
	
	public static String urlToText(String url) {
		return url.replace("%20", " ");		
	}
	
	/**
	 * The string is scanned with "..." put in front so each measurement includes the room the
	 * ellipsis will take. Example: "abcdef" where only 7 characters fit: i=8 measures "...abcde"
	 * and overflows, then i becomes 8-4=4 and the result is "abcd...", which is 7 characters.
	 */
	public static String cutLargestString(String stringFull, Paint paint, int width) {
		int i;
		int postFixLen = "...".length(); 
		String string = "..." + stringFull;
		for(i = postFixLen; i <= string.length(); i++) {
		    float widthActual = paint.measureText(string,0,i);
		    if (widthActual>width) {
		        // Subtracts the three ellipsis characters plus the one character that caused the
		        // overflow.
		        i-=(postFixLen+1);
		        break;
		    }
		}		
		// If nothing overflowed, the loop leaves i at stringFull.length()+4, so the text is
		// returned unchanged. A width too small for even one character gives "".
		if (i <= stringFull.length()) {
			stringFull = i <= 0 ? "" : stringFull.substring(0,i) + "...";
		}
		return stringFull;
	}

	
	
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
	 * A stored non-empty Facebook name is the login marker.
	 */
	public static boolean isFacebookLogedin(Context context) {
		return !isEmpty(getGlobalPref(context, "facebook_me_name", ""));
	}
	
	public static boolean isFacebookLogedin(Context context, String fbId) {
		return isFacebookLogedin(context) && getGlobalPref(context, "facebook_me_id", "").equals(fbId);
	}
	
	public static boolean isFacebookSupported() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
	}
	
	public static boolean retrieveFacebookUser(Context context, GraphUser user, com.facebook.Response response) {
		if (user != null) {
			Log.e("FendeLix", "FACEBOOK " + response.toString());
			JSONObject graphResponse = response.getGraphObject().getInnerJSONObject();
			// Preferences are written only when the response carries an id, so an empty response
			// leaves the previous login in place.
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
	
	public static void facebookLogin(final Activity activity, final ProgressDialog progressBar) {
		if (checkFacebookSupported(activity)) {
			// The flag is set before the session is opened. The status callback below only logs,
			// so completion is not handled here.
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

	public static boolean isMemberInfoEditable(int infoType) {
		return infoType != 310;
	}
	
	public static void importFacebook(Activity activity, String memberId, int resultsId, Member.Sex gender, boolean selectMode) {
		Intent intent = new Intent(activity, FacebookFriendsActivity.class);
		intent.putExtra("FamilyName", activity.getIntent().getStringExtra("FamilyName"));
		if (!isEmpty(memberId))
			intent.putExtra("memberIndex", memberId);
		// The extra is omitted for unknown sex. true means female, false means male.
		if (!gender.equals(Member.Sex.SEX_UNKNOWN)) {
			intent.putExtra("gender", gender.equals(Member.Sex.SEX_FEMALE));
		}
		intent.putExtra("select_mode", selectMode);
		// -1 means no result is expected back.
		if (resultsId == -1) {
    		activity.startActivity(intent);
    	} else {
    		activity.startActivityForResult(intent, resultsId);
    	}
	}
	
	public static void optionImportFacebook(final Activity activity, final String memberId, final int resultsId, final Member.Sex gender, final boolean selectMode) {
		if (checkFacebookSupported(activity)) {
		    // Users who are not logged in are asked first. "No" does nothing.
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

	public static void shareFamily(final Context context, final ArrayList<String> toFbIds, final String familyName, final String message) {
    	final Handler mHandlerUpload = new Handler() {
        	public void handleMessage(Message msg) {
				Toast.makeText(context, "Family is shared successfuly!", Toast.LENGTH_LONG).show();
            }
        };           		
		Handler mHandler = new Handler() {
        	public void handleMessage(Message msg) {
            	// The export reports through msg.arg1. Code 14 starts the upload and code 18 shows
            	// an export error. Any other code is ignored.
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
            			// Taken once, so the uploaded file and every shared record for this share
            			// carry the same timestamp.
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
		// The export writes "<familyName with spaces as underscores>.ged" into external storage.
		// The upload thread rebuilds this exact path, so both places must change together.
		exportGedcomProgress((Activity) context, mHandler, familyName, familyName.replace(" ", "_") + ".ged", android.os.Environment.getExternalStorageDirectory().getAbsolutePath(), "Shared family.", "", false);
	}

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
    			// One server record per recipient. A notification goes out only when that
    			// recipient's record was added.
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
    			// The success toast goes through doneHandler so it runs on the handler's thread,
    			// not on this worker thread.
    			doneHandler.sendEmptyMessage(0);
    		}
		}).start();
	}
}
