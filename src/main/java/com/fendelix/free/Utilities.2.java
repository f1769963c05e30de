package com.fendelix.free;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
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
import java.util.ArrayList;
import java.util.List;

public class Utilities 
{
	//----------------------------------------------------------------------------------------------------
	/**
	 * increment the graph_settings_font initial value
	 * @param context: the Activity to use the storage of
	 * @return the new font value
	 */
	static int incrementGraphSettingFont(ContextWrapper context)
	{
		SharedPreferences settings = context.getSharedPreferences("FendeLix", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// No bounds are applied, so repeated calls can push the stored font value arbitrarily high
		// or low.
		int currentFont = loadGraphSettingFont(context);
		int newFont = currentFont + 1; 
		editor.putInt(getAttrGraphSettingFont(context), newFont);
		// commit() writes synchronously, so the next load in this thread sees the new value.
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
		SharedPreferences settings = context.getSharedPreferences("FendeLix", Activity.MODE_PRIVATE);
		List<String> defaultEvents=new ArrayList<String>();
		defaultEvents.add("birth");
		defaultEvents.add("engagement");
		defaultEvents.add("marriage");
		// Default when nothing is stored: birth, engagement and marriage. Names are matched
		// case-insensitively below.
		String setting = settings.getString("calendar_events", Utilities.listToString(defaultEvents));	
		List<String> items=Utilities.stringToList(setting);
		List<Integer> eventsSelected = new ArrayList<Integer>();
		// Map the stored event names to their event type codes
		for (String item : items)
		{
			if (item.equalsIgnoreCase("birth"))
				eventsSelected.add(Integer.valueOf(60));
			else if (item.equalsIgnoreCase("death"))
				eventsSelected.add(Integer.valueOf(70));
			else if (item.equalsIgnoreCase("engagement"))
				eventsSelected.add(Integer.valueOf(260));
			else if (item.equalsIgnoreCase("marriage"))
				eventsSelected.add(Integer.valueOf(270));
		}
		// Unrecognised names are dropped, so the result can be shorter than the stored list and
		// can be empty.
		return eventsSelected;
	}

	static Pair<Boolean, Boolean> loadCalendarEventsx(ContextWrapper context)
	{
		SharedPreferences settings = context.getSharedPreferences("FendeLix", Activity.MODE_PRIVATE);
		// Defaults to birth only here, and contains() is case-sensitive, unlike the matching in
		// loadCalendarEvents.
		String setting = settings.getString("calendar_events", "birth");	
		List<String> items=Utilities.stringToList(setting);
		return new Pair<Boolean, Boolean> (items.contains("birth"), items.contains("death"));
	}
	//----------------------------------------------------------------------------------------------------
	static int saveGraphViewsIncrement(ContextWrapper context)
	{
		SharedPreferences settings = context.getSharedPreferences("FendeLix", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// The counter only ever grows; nothing here resets it.
		int graphViews = settings.getInt("graph_views", 0)+1;
		editor.putInt("graph_views", graphViews);
		editor.commit(); // Confirm edits!
		return graphViews;
	}
	//----------------------------------------------------------------------------------------------------
	static boolean isGraphAscen(ContextWrapper context)
	{
		SharedPreferences settings = context.getSharedPreferences("FendeLix", Activity.MODE_PRIVATE);
		boolean ascen = settings.getBoolean("graph_ancestor", false);
		return ascen;
	}
	static boolean toggleGraphAscen(ContextWrapper context)
	{
		SharedPreferences settings = context.getSharedPreferences("FendeLix", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		boolean ascen = settings.getBoolean("graph_ancestor", false);
		editor.putBoolean("graph_ancestor", !ascen);
		editor.commit(); // Confirm edits!
		// Returns the value just stored.
		return (!ascen);
	}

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
		// The context must be an Activity whose intent carries "FamilyName"; each family keeps its
		// bookmarks in its own preferences file.
		SharedPreferences settings = context.getSharedPreferences("MyFamily_"+((Activity) context).getIntent().getStringExtra("FamilyName"), Activity.MODE_PRIVATE);
		String stored = settings.getString("bookmarks", "");
		List<String> books=Utilities.stringToList(stored);
		// No duplicate check, so the same member can be stored twice.
		books.add(memberIndex);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("bookmarks", Utilities.listToString(books));
		editor.commit(); // Confirm edits!
	}
	//----------------------------------------------------------------------------------------------------
	public static void removeBookmark(ContextWrapper context, String memberIndex, boolean showMessage)
	{
		SharedPreferences settings = context.getSharedPreferences("MyFamily_"+((Activity) context).getIntent().getStringExtra("FamilyName"), Activity.MODE_PRIVATE);
		String stored = settings.getString("bookmarks", "");
		List<String> books=Utilities.stringToList(stored);
		// List.remove(Object) drops only the first matching entry, so a duplicated bookmark
		// survives one removal.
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
		SharedPreferences settings = context.getSharedPreferences("MyFamily_"+((Activity) context).getIntent().getStringExtra("FamilyName"), Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("bookmarks", "");
		editor.commit(); // Confirm edits!
	}
	//---------------------------------------------------------------------------------------
	public static List<String> loadBookmarks(Context activity)
	{
		SharedPreferences settings = activity.getSharedPreferences("MyFamily_"+((Activity) activity).getIntent ().getStringExtra("FamilyName"), Activity.MODE_PRIVATE);
		String stored = settings.getString("bookmarks", "");
		return Utilities.stringToList(stored);
	}
	//---------------------------------------------------------------------------------------
	static String getFileExtention(File file)
	{
	    String fileName = file.getName();
	    String fileExtention = "";
	    int dotPos = fileName.lastIndexOf('.');
	    // The last dot wins: "a.tar.gz" gives "gz"; a trailing dot or no dot gives "". A leading
	    // dot counts, so ".bashrc" gives "bashrc".
	    if (dotPos != -1 && fileName.length()>dotPos+1)
	    	fileExtention = fileName.substring(dotPos + 1);
	    return fileExtention;
	}
	
	static String getFileNoExtention(String fileName)
	{
	    int dotPos = fileName.lastIndexOf('.');
	    String fileNoExtention = fileName;
	    // Requires the dot past position 0, so ".bashrc" is kept whole, unlike getFileExtention;
	    // "photo.jpg" gives "photo".
	    if (dotPos > 0)
	    	fileNoExtention = fileName.substring(0, dotPos);
	    return fileNoExtention;
	}
	
	static String getFamilyPath(Activity activity)
	{
		return getFamilyPath(activity, activity.getIntent().getStringExtra("FamilyName"));
	}
	static String getFamilyPath(Context context, String familyName)
	{
		return getFamilyPathFile(context, familyName).getAbsolutePath();
	}
	static File getFamilyPathFile(Context context, String familyName)
	{
		// Each family's data lives in a folder of the same name under the app's private files
		// directory.
		return new File(context.getFilesDir().getAbsolutePath()+"/"+familyName);
	}
	//----------------------------------------------------------------------------------------------------
	public static String getStringDate(String string)
	{
		if (string==null)
			return "";
		if (string.length()==0)
			return "";
		// Only the first line is the date; anything after the first line feed is dropped. Null or
		// empty input gives "".
		int eolIndex = string.indexOf((char)10);
		if (eolIndex==-1)
			eolIndex = string.length();
		return string.substring(0, eolIndex);
	}
	//----------------------------------------------------------------------------------------------------
	public static String getDateYear(String date)
	{
		// Greedy leading group means the last 3- or 4-digit run bounded by non-digits wins, e.g.
		// "12 Mar 1901" gives "1901" and "about 850" gives "850". With no match replaceFirst
		// returns the input unchanged, so a date without such a year comes back whole. The date
		// must not be null.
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
		String strBirthDeath;
		// Because getDateYear returns unmatched text unchanged, a death date with no 3-4 digit
		// year still counts as present and is shown whole after the dash.
		String deathYear = getDateYear(member.deathDate);
		if (isEmpty(deathYear)==false)
		{
			String birthYear = getDateYear(member.birthDate); 
			if (isEmpty(birthYear))
				birthYear = "...";
			// Example: birth "3 May 1850", death "1920" gives "1850 - 1920"; with no birth year it
			// gives "... - 1920". With no death date the full birth text is shown instead.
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
		textViewName.setText(Utilities.formatNameList(context, member.firstNameEx));
		
		String infoBirthDeath = defaultDesc;
		if(Utilities.isEmpty(member.birthDate)==false&&showBirthYear)
			infoBirthDeath = member.birthDate;
		if(Utilities.isEmpty(member.deathDate)==false&&showDeathYear)
		{
			// With a death date and birth shown, an empty birth part becomes "..." so the result
			// reads "... - 1920". A non-empty defaultDesc is kept and the dash is appended to it.
			if (infoBirthDeath.length()==0 && showBirthYear)
				infoBirthDeath = "...";
			// When the birth year is hidden only the death date is shown, with no dash.
			if (showBirthYear)
				infoBirthDeath += " - ";
			infoBirthDeath += member.deathDate;
		}
		textViewDate.setText(infoBirthDeath);
		textViewDate.setTextColor(Color.DKGRAY);
		// The date line takes no space when there is nothing to show.
		textViewDate.setVisibility(infoBirthDeath.length()!=0 ? View.VISIBLE : View.GONE);
		
		//Set Photo
		int photoDipWidth = 40, photoDipHeight = 45, photoPadding=3 ;
		Utilities.setPhoto(imageViewPhoto, member, familyPath, photoDipWidth, photoDipHeight, photoPadding, Member.Sex.SEX_UNKNOWN);
	}
	//----------------------------------------------------------------------------------------------------
	public static void setPhoto(ImageViewRoundedCorner photoView, Member member, String familyPath, int dpWidth, int dpHeight, int defaultPhotoPadding, Member.Sex defaultSex) {
		final float scale = photoView.getResources().getDisplayMetrics().density;
		// dp to pixels: 40 dp at density 2.0 is 80 px. The casts truncate fractional pixels.
		int pixelsW = (int) (dpWidth * scale);
		int pixelsH = (int) (dpHeight * scale);
		int padding = (int) (defaultPhotoPadding * scale);
		Bitmap photo = null;
		if (member!=null)
		{
			//Check if member has photo
			photo = member.getPhotoBitmap(familyPath, pixelsW, pixelsH);
		}
		// A real photo is shown rounded and centred with no padding; the default drawable is
		// fitted with padding instead.
		if (photo != null)
		{ //Set member photo
			photoView.setRounded(true);
			photoView.setScaleType(ImageView.ScaleType.CENTER);
			photoView.setPadding(0, 0, 0, 0);
			photo=Utilities.smartScaledBitmap(photo, true, pixelsW, pixelsH, false);
			photoView.setImageBitmap(photo);
		}
		else 
		{//Set default photo
			photoView.setRounded(false);
			photoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			photoView.setPadding(padding, padding, padding, padding);
			final boolean isFamale;
			// With no member the caller's defaultSex picks the drawable; every sex other than
			// female gets the generic member image.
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
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.fendelix.app"));
        activity.startActivity(browserIntent);
	}
	//----------------------------------------------------------------------------------------------------
	public static void chooser(Activity activity, Intent intent, String chooserTitle)
	{
		// Checking for a handler first avoids the ActivityNotFoundException that startActivity
		// throws when no app can take the intent.
		if (!activity.getPackageManager().queryIntentActivities (intent,0).isEmpty())
			activity.startActivity(Intent.createChooser(intent, chooserTitle));
		else
			Toast.makeText(activity, "No app to complete this action!", Toast.LENGTH_LONG).show();
	}
	public static void shareApp(Activity activity)
	{
		Intent browserIntent = new Intent(Intent.ACTION_SEND);
        browserIntent.setType("text/plain");
        browserIntent.putExtra(Intent.EXTRA_TEXT, "I use #FendeLix Android app. It allows you to view and build your family tree while you are on the go!\n\nhttps://play.google.com/store/apps/details?id="+activity.getPackageName());
        chooser (activity, browserIntent, activity.getString(R.string.share_app));
	}
	public static void rateApp(Activity activity)
	{
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+activity.getPackageName()));
        chooser (activity, browserIntent, activity.getString(R.string.rate_app));
	}
	public static boolean onOptionsItemSelected(final Activity activity, int optionID) 
	{
        switch (optionID) 
        {
        case R.id.lang_item:
        	// The id is what the activity receives in onCreateDialog, so it has to match there.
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
        // Returns true for every id, including ones not handled above.
        return true;
	}
//----------------------------------------------------------------------------------------------------
	public static void gotoGraphActivity(Activity activity, String memberIndex)
	{
		boolean cancel=false;
		if (Utilities.isPaidVersion(activity)==false && Utilities.isSampleFamily(activity, activity.getIntent().getStringExtra("FamilyName"))==false)
		{
			int views = Utilities.saveGraphViewsIncrement(activity);
			// Every graph navigation in the free version on a non-sample family bumps the
			// persistent counter first, so from the 300th view on it is always blocked, and
			// blocked attempts still count.
			if (views >= 300)
			{
				Utilities.promoteFullVersion(activity, activity.getString(R.string.msg_free_version_tree_navigation)+activity.getString(R.string.msg_get_full_version));
				cancel=true;
			}
		}
		if (!cancel)
		{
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
		// The member extra is added only when an index is given, so the receiver must cope with
		// its absence.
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
		    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
		        @Override
		        public void onClick(DialogInterface dialog, int which) {
		            switch (which){
		            // Yes opens the store page; No just closes the dialog.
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

		// Free version on a non-sample family allows one bookmark; sample families and the paid
		// version have no limit. Adding does not check for duplicates.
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
		List<String> bookmarks=Utilities.loadBookmarks(context);
		return (bookmarks.contains(memberIndex));
	}

	public static String normalizeUrl(String givenUrl) 
	{
		// Only spaces are encoded; other characters pass through unchanged.
		return givenUrl.replaceAll (" ", "%20");
	}
	
	public static String urlArgsCommon(Activity activity)
	{
		// Stays -1 if the package lookup fails.
		int versionCode = -1;
		try {
			versionCode = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {}
		return "pass=YOUR_PASSWORD&clientSystem=Android&clientVersion="+Integer.toString(versionCode);
	}
	
	public static void rewindToFamilies(Activity fromActivity)
	{
		rewindToFamilies(fromActivity, "");
	}
	public static void rewindToFamilies(Activity fromActivity, String selectedFamilyName)
	{
        Intent intent = new Intent(fromActivity, FamiliesActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// An empty or null name adds no extra.
		if  (Utilities.isEmpty(selectedFamilyName)==false)
			intent.putExtra("FamilyName", selectedFamilyName);
        fromActivity.startActivity(intent);
	}
	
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
	
	static boolean checkFamilies(Activity activity, List<String> myFamilies)
	{
		boolean okay = true;
		if (Utilities.isPaidVersion(activity)==false)
		{
			// Sample families are excluded from the count, so in the free version another family
			// is allowed only while the user has none of their own.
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
		if (progressBarObj==null)
			progressBar= new ProgressDialog(activity);
		else
			progressBar = progressBarObj;
		final String PROGRESS_MESSAGE = progressMessage+"\n\n";
		progressBar.setMessage(PROGRESS_MESSAGE);
		// A dialog passed in by the caller is neither configured nor shown here; only its message
		// is updated and it is dismissed when the download ends.
		if (progressBarObj==null)
		{
			progressBar.setCancelable(false);
			progressBar.setIndeterminate(true);
			progressBar.show();
		}
        // Initiate handler for progress dialog.
        final Handler progressHandler = new Handler()
        {
            @Override
            public void handleMessage(Message msg) {
                progressBar.setMessage(PROGRESS_MESSAGE+(String)msg.obj);
            }
        };
        // Create and start download thread.
        new Thread(new Runnable() {
            public void run() {
                // The boolean result is not used, so the completion message below is sent, with
                // arg1 = 100, whether or not the download succeeded.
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

		// Always true: the download only starts here and finishes later on the worker thread;
		// completion is signalled through the handler.
		return true;
	}
	
	public static boolean downloadFile(Activity activity, String fileOnServer, String fileOnDisk, Handler progressHandler) {
		try {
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
			// Size label: 2,500,000 bytes is 2441 KB, four digits, so it switches to MB and shows
			// "2MB". Casts truncate rather than round.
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

            /*
             * Read bytes to the Buffer until there is nothing more to read(-1).
             */
            int current = 0;
            int total = 0;
            byte[] buffer = new byte[100];
            	FileOutputStream writer = new FileOutputStream(file);
            while ((current = bis.read(buffer, 0, buffer.length)) != -1) {
                    writer.write(buffer, 0, current);
                    total += current;
            		if (progressHandler!=null)
            		{
	            		Message msg = new Message();
	            		// Percent only when the server reported a length; an unknown length comes
	            		// back as -1 and the text is empty. Example: 50,000 of 200,000 bytes gives
	            		// "25%".
	            		msg.obj = contentLength>0?"" + (int)( (float)total/contentLength* 100)+"%        ("+activity.getString(R.string.size)+": "+size+sizeUnit+")":""; 
	            		progressHandler.sendMessage(msg);
            		}
            	}
            	writer.close();

	        Log.d("ImageManager", "download ready in"
	                + ((System.currentTimeMillis() - startTime) / 1000)
	                + " sec");

			return true;

		} catch (FileNotFoundException e) {
			 Log.d("ImageManager", "Error: " + e);
		} catch (IOException e) {
			 Log.d("ImageManager", "Error: " + e);
		}
		return false;
		
	}
}
