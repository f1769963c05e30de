package com.fendelix.free;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ForegroundColorSpan;
import android.util.Pair;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class Utilities {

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
	
	static void importGedcomReport(final Activity activity, final File file, final int photosTotal, final int photosImported, final Handler doneHandler){
		importGedcomReportSummary(activity, file, photosTotal, photosImported, doneHandler);
	}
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
	
	
	static boolean checkFlag(Activity activity, int flag)
	{
	    return ((activity.getIntent().getFlags() & flag) == flag);
	}
	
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
	
	static int getFamilyDefaultPageDrawable(Activity activity){
		SharedPreferences settingsCurrent = activity.getSharedPreferences("FendeLix", Context.MODE_PRIVATE);
		String defaultPage = settingsCurrent.getString("default_page", "members");
		
		int drawable = R.drawable.all_members;
		
		if(defaultPage.equalsIgnoreCase("bookmarks")) drawable = R.drawable.bookmark_icon;
		else if(defaultPage.equalsIgnoreCase("calendar")) drawable = R.drawable.calendar_xx;
		else if(defaultPage.equalsIgnoreCase("gallery")) drawable = R.drawable.photo;
		
		return drawable;
	}
	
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
	
	static List <Integer> sortMemberInfos(List <Integer> infos, final Activity activity) {
		Collections.sort(infos, new Comparator<Integer>() {
			@Override
			public int compare(Integer object1, Integer object2) {
				return getMemberInfoLabel(activity, object1).compareTo(getMemberInfoLabel(activity, object2));
			}
		});
		return infos;
	}
	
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
	
	static String importGedcom(Activity activity, String gedcomPathName, boolean deleteGedcom, boolean forward,
			boolean forwardToDefaultPage, Handler mainHandler, boolean skipEncodingPref, boolean finishPage,
			boolean disableReport){
		return importGedcom(activity, gedcomPathName, deleteGedcom, forward, forwardToDefaultPage, mainHandler,
				skipEncodingPref, finishPage, true, disableReport);
	}
	
	static String importGedcom(final Activity activity, final String gedcomPathName, final boolean deleteGedcom, final boolean forward,
			boolean forwardToDefaultPage, final Handler mainHandler, boolean skipEncodingPref, final boolean finishPage,
			final boolean activateRemindersService, boolean disableReport){
		Pair<String, String> createdFamily = createFamily(activity, gedcomPathName);
		final String familyName = createdFamily.first;
		String filePath = createdFamily.second;
		File newFilesDir = getFamilyPathFile(activity, familyName);
		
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
	
	static void importGedcomComplete(Activity activity, String familyName, boolean forward, boolean finishPage){
		if(forward) gotoMembersPage(activity, familyName);
		if(finishPage) activity.finish();
	}
	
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
	
	static String getAppVersion(Activity activity){
		String app_ver = "??";
		try {
		    app_ver = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		    e.printStackTrace();
		}
		return app_ver;
	}
	
}
