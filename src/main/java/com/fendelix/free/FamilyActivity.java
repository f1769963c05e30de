package com.fendelix.free;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

public class FamilyActivity extends Activity {

	/**
	 * Depth cap for the ancestor walk; since the walk starts at depth 1, the longest chain it can
	 * count is 69 generations, which is why 69 or more is shown with a "+".
	 */
	final int MAX_GENERATIONS_COUNT = 70;

	/**
	 * Change levels seen at the last init; onStart compares them with the stored levels to notice
	 * edits made on other screens.
	 */
	private int levelMemberHierarchyChange = 0;
	private int levelMembersChange = 0;
	
	/**
	 * Parts of the General text kept so updateGeneral can be run again from onActivityResult: the
	 * creation line, the modified and exported lines, and the source description.
	 */
	String generalPre = "";
	String generalPost = "";
	String generalSource = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// init customizations
		boolean fine = CustomActivity.onCreateCustom(this, R.layout.family, "", R.drawable.family_info,getIntent().getStringExtra("FamilyName"));
		// When the shared setup reports failure, init is skipped and the screen is left unfilled.
		if (!fine)
			return;
		
		init();
	}
	
	/**
	 * onStart also runs right after onCreate, but init has just stored the current levels, so the
	 * screen is rebuilt only when the user comes back after members or their hierarchy changed.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		// if there is any change initialize again
		if (levelMemberHierarchyChange < Utilities.getLevelMemberHierarchyChange(this) ||
			levelMembersChange < Utilities.getLevelMembersChange(this)) 
		{
			init();
		}
	}
	
	private void levelsUpToDate() {
		// update change levels
		levelMemberHierarchyChange = Utilities.getLevelMemberHierarchyChange(this);
		levelMembersChange = Utilities.getLevelMembersChange(this);
	}
	
	/**
	 * Counts individuals whose gender column is 0, which initComplete reports as males; it opens
	 * and closes its own database connection and runs on the calling UI thread.
	 */
	private int calculateMembersMaleCount() {
		// open DB
		FamilyDbSource dbManager = new FamilyDbSource(this,getIntent().getStringExtra("FamilyName"));
		dbManager.open();

        // read members
        Cursor cursor = dbManager.database.query("individuals", null, "gender = 0", null, null, null, null);
        
        int length = cursor.getCount();
        
        cursor.close();
		
		// close DB
		dbManager.close();
		
		return length;
	}
	
	/**
	 * Returns how many generations lie from personCode up to its most distant recorded ancestor,
	 * counting the person as one, and whether a parent loop was met. members caches finished
	 * results and marks a person still being worked out with -1, so each person is queried once
	 * and meeting a marker reveals a loop. Example: child C with father F (no parents) and mother
	 * M, whose mother G has none, gives F=1, G=1, M=2, C=1+max(1,2)=3.
	 */
	private Pair<Integer,Boolean> calculateGenerationsCount(Map<String,Integer> members, String personCode, FamilyDbSource dbManager, int stopstack) {
		
		// check stack
		if (stopstack >= MAX_GENERATIONS_COUNT)
			return new Pair<Integer,Boolean>(0,false);
		
		// check personCode
		if (personCode == null || personCode.equals(""))
			return new Pair<Integer,Boolean>(0,false);
		
		// is it in memory?
		Integer memberGeneration = members.get(personCode);
		if (memberGeneration != null) {
			
			// still being calculated: it's recursive
			if (memberGeneration == -1) {
				// A -1 marker means the person is their own ancestor; counting it as one
				// generation stops the cycle. If A's father is B and B's father is A: A is marked,
				// B is marked, A is met again giving (1,true), so B=2 and A=3, both flagged.
				return new Pair<Integer,Boolean>(1,true);
			}
			else {
				return new Pair<Integer,Boolean>(memberGeneration,false);
			}
		}
		
		// put in memory
		members.put(personCode, -1);
		
		// get parents from DB
		int generation = 1;
		boolean recursion = false;
		boolean memberHasParents = false;
		String fatherPerson = "";
		String motherPerson = "";
		Cursor cursor = dbManager.database.query("individuals", new String[]{"_id","father","mother"}, "_id = ?", new String[]{personCode}, null, null, null);
		cursor.moveToFirst();
		// A person without a row keeps generation 1; a null or empty father or mother returns 0
		// for that side, so only the other side counts.
		if(!cursor.isAfterLast()) {
			memberHasParents = true;
			fatherPerson = cursor.getString(1);
			motherPerson = cursor.getString(2);
		}
		cursor.close();
		
		if (memberHasParents) {
			// get father generation
			Pair<Integer,Boolean> generationFather = calculateGenerationsCount(members,fatherPerson,dbManager,stopstack + 1);
			
			// get mother generation
			Pair<Integer,Boolean> generationMother = calculateGenerationsCount(members,motherPerson,dbManager,stopstack + 1);
			
			// add current generation
			generation = 1 + generationFather.first;
			
			// check mother generation
			if (generationMother.first > generationFather.first)
				generation = 1 + generationMother.first;
			
			// check for recursion
			if (recursion || generationFather.second || generationMother.second) {
				recursion = true;
			}
		}
		
		// save to memory
		members.put(personCode, generation);
		
		// By now the -1 marker has been replaced by the result, so other descendants sharing this
		// ancestor reuse it.
		return new Pair<Integer,Boolean>(generation, recursion);
	}
	
	/**
	 * Starts the walk from every individual, sharing one cache map so ancestors already done are
	 * not queried again, and returns the largest count with the OR of all loop flags. It runs on
	 * init's worker thread with its own database connection.
	 */
	private Pair<Integer,Boolean> calculateGenerationsCount() {
		// open DB
		FamilyDbSource dbManager = new FamilyDbSource(this,getIntent().getStringExtra("FamilyName"));
		dbManager.open();
		
		int maxGeneration = 0;
		boolean recursion = false;
		
		// cache it in memory
		// member --> calculated generation
		Map<String,Integer> members = new HashMap<String, Integer>();
		
		// read members
		Cursor cursor = dbManager.database.query("individuals", new String[]{"_id","father","mother"}, null, null, null, null, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
        	String personCode = cursor.getString(0);
        	
        	// get generation count
        	Pair<Integer,Boolean> memberGeneration = calculateGenerationsCount(members, personCode, dbManager, 1);
        	if (memberGeneration.first > maxGeneration)
        		maxGeneration = memberGeneration.first;
        	if (recursion || memberGeneration.second)
        		recursion = true;
        	
        	cursor.moveToNext();
        }
		cursor.close();
		
		// close DB
		dbManager.close();
		
		return new Pair<Integer,Boolean>(maxGeneration,recursion);
	}
	
	/**
	 * Fills text with pre, an optional source line and post, all as one clickable span. With
	 * okShowDetails false, taps do nothing. Otherwise the first tap redraws the text with details
	 * true, showing the source with a "Change Source" label, and a tap on the expanded text opens
	 * FamiliesScanActivity with request code 5, handled in onActivityResult. Because every value
	 * is passed in, the click handler can rebuild the text by calling this method again.
	 */
	static void updateGeneral(final Activity activity,final TextView text,final boolean details,final String pre,final String post,final String source,final boolean okShowDetails) {

		// build text
		String all = pre;
		all += "\n";
		if (details)
			all += source + " Change Source\n";
		all += post;
		SpannableString ss = new SpannableString(all);
		ClickableSpan clickableSpan = new ClickableSpan() {
		     final public void onClick(View textView) {
		    	 if (!okShowDetails)
		    		 return;
		    	 if (!details) {
		    		 updateGeneral(activity,text,true,pre,post,source,okShowDetails);
		    	 }
		    	 else {
					 // show source selection dialog
					 Intent intent = new Intent(activity, FamiliesScanActivity.class);
					 activity.startActivityForResult(intent, 5);
		    	 }
		     }
		     @Override
		     public void updateDrawState(TextPaint ds) {                 
		    	 super.updateDrawState(ds);
		         // Removing the underline, together with the transparent highlight set below,
		         // keeps the clickable text looking like plain text.
		         ds.setUnderlineText(false);
		     }
		};
		// The span covers the whole string, so a tap anywhere on it reaches onClick.
		ss.setSpan(clickableSpan, 0, all.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
		text.setText(ss);
		// LinkMovementMethod is what delivers taps to the ClickableSpan.
		text.setMovementMethod(LinkMovementMethod.getInstance());
		text.setHighlightColor(Color.TRANSPARENT);
	}
	
	/**
	 * Returns the stored source path followed by its timestamp in "dd MMM yyyy" form inside
	 * parentheses; a zero timestamp leaves empty parentheses, and with no path the result is
	 * empty.
	 */
	String getSource() {
    	// get source
    	String all = "";
    	String sourcePath = Utilities.getFamilyPref(this, getIntent().getStringExtra("FamilyName"), "family_source_path", "");
        if (!Utilities.isEmpty(sourcePath)) {
        	all = sourcePath; 
        	
        	// get source timestamp
        	long timestamp = Utilities.getFamilyPref(this, getIntent().getStringExtra("FamilyName"), "family_source_timestamp", (long)0);
        	
        	// build string
        	String timestampTxt = "";
        	if (timestamp != 0)
        		timestampTxt = Utilities.formatTimestamp(timestamp, "dd MMM yyyy");
        	all += " (" + timestampTxt + ')';
        }
        return all;
	}
	
	public void initComplete(int generationsCount, boolean generationsRecursion) {
		
    	// hide progress
        ProgressBar pb = (ProgressBar) findViewById(R.id.progress);
        if (pb != null)
        	pb.setVisibility(ProgressBar.GONE);
		
		// get the location where member infos are added
		LinearLayout memberInfosLayout = (LinearLayout) findViewById(R.id.family_scroll_layout);
		memberInfosLayout.removeAllViews();
		
		boolean firstSection = true;
		
		// general details
		String general = "";
		generalPre = "";
		generalPost = "";
		generalSource = "";
		String create = "";
		int createTypeTxt = R.string.imported_on;
		// Create type 1 means imported, 2 downloaded and 0 created; any other value, including the
		// -1 default, keeps the imported wording.
		int createType = Utilities.getFamilyPref(this, getIntent().getStringExtra("FamilyName"), "family_create_type", -1);
		if (createType == 1) {
			createTypeTxt = R.string.imported_on;
		}
		else if (createType == 2) {
			createTypeTxt = R.string.downloaded_on;
		}
		else if (createType == 0) {
			createTypeTxt = R.string.created_on;
		}
    	String createDateTxt = Utilities.formatDate(Utilities.getFamilyPref(this,getIntent().getStringExtra("FamilyName"), "family_create_date", ""), "yyyy-MM-dd HH:mm:ss", "dd MMM yyyy");
        if (!Utilities.isEmpty(createDateTxt)) {
        	create += getString(createTypeTxt,createDateTxt);
        	// generalPre holds only the creation line; general gathers every line only to decide
        	// whether the section is shown.
        	general = Utilities.appendLine(general,create,1);
        	generalPre = general;
        	generalSource = getSource();
        }
        FamilyDbSource dbManager = new FamilyDbSource(this,getIntent().getStringExtra("FamilyName"));
		dbManager.open();
        // The date of the last history entry serves as the modification date and is shown without
        // reformatting.
        String modifyDate = dbManager.getHistoryLastItemDate();
		dbManager.close();
        if (!Utilities.isEmpty(modifyDate)) {
        	String modify = getString(R.string.modified_on,modifyDate);
        	// generalPost collects the modification and export lines that updateGeneral places
        	// after the source line.
        	generalPost += modify;
        	general = Utilities.appendLine(general,modify,1);
        }
    	String exportDate = Utilities.formatDate(Utilities.getFamilyPref(this,getIntent().getStringExtra("FamilyName"), "family_export_date", ""), "yyyy-MM-dd HH:mm:ss", "dd MMM yyyy");
        if (!Utilities.isEmpty(exportDate)) {
        	String export = getString(R.string.exported_to_gedcom_on,exportDate);
        	generalPost = Utilities.appendLine(generalPost,export,1);
        	general = Utilities.appendLine(general,export,1);
        }
		if (!Utilities.isEmpty(general)) {
			LayoutInflater li = getLayoutInflater();
			View v = li.inflate(R.layout.member_info, null);
			TextView header = (TextView)v.findViewById(R.id.member_info_header);
			header.setText(getString(R.string.general));
			// adjust first header
            if (firstSection) {
            	firstSection = false;
            	// Only the first section shown gets a zero top margin; later headers keep the
            	// layout's margin.
            	RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
            	layoutParams.topMargin = 0;
            	header.setLayoutParams(layoutParams);
            }
            TextView text = (TextView)v.findViewById(R.id.member_info_text);
            // Source editing is turned off for downloaded families (create type 2).
            updateGeneral(this, text,false,generalPre,generalPost,generalSource,createType != 2);
            memberInfosLayout.addView(v);
		}

    	// members
		LayoutInflater li = getLayoutInflater();
		View v = li.inflate(R.layout.member_info, null);
		TextView header = (TextView)v.findViewById(R.id.member_info_header);
		header.setText(getResources().getString(R.string.members));
		// adjust first header
        if (firstSection) {
        	// Members is the first section only when no General section was added.
        	RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
        	layoutParams.topMargin = 0;
        	header.setLayoutParams(layoutParams);
        }
        TextView text = (TextView)v.findViewById(R.id.member_info_text);
        String statistics = "";
        // Females are derived as total minus gender-0 rows, so any non-zero gender counts as
        // female; for example, 10 members with 4 males show "10 (4 males, 6 females)".
        int membersCount = Utilities.calculateMembersCount(this);
        int maleCount = calculateMembersMaleCount();
        statistics += membersCount;
        statistics += " (" + maleCount + ' ' + getResources().getString(R.string.males);
        statistics += ", " + (membersCount - maleCount ) + ' ' + getResources().getString(R.string.females) + ")\n";
        // A count of 69 or more, the most the depth cap allows, gets a "+" because the real depth
        // may be larger.
        statistics += generationsCount + (generationsCount >= MAX_GENERATIONS_COUNT - 1 ? "+" : "") + ' ' + getResources().getString(R.string.generations);
        if (generationsRecursion)
        	statistics += " (loop detected!)";
        text.setText(statistics);
        memberInfosLayout.addView(v);

		// copyright info
		String copyright = GlobalData.gedcomFileInfo.getCopyright();
		if (copyright.length() != 0) {
			li = getLayoutInflater();
			v = li.inflate(R.layout.member_info, null);
			TextView header1 = (TextView)v.findViewById(R.id.member_info_header);
			header1.setText(getString(R.string.copyright));
			TextView text1 = (TextView)v.findViewById(R.id.member_info_text);
			text1.setText(copyright.toString());
			memberInfosLayout.addView(v);
		}
   	 
		// Language info
		String lang = GlobalData.gedcomFileInfo.getLanguage();
		if (lang.length() != 0) {
			li = getLayoutInflater();
			v = li.inflate(R.layout.member_info, null);
			TextView header3 = (TextView)v.findViewById(R.id.member_info_header);
			header3.setText(getString(R.string.language));
			TextView text2 = (TextView)v.findViewById(R.id.member_info_text);
			text2.setText(lang.toString());
			memberInfosLayout.addView(v);
		}
   	 
		// note info
		String note = GlobalData.gedcomFileInfo.getNote();
		if (note.length() != 0) {
			li = getLayoutInflater();
			v = li.inflate(R.layout.member_info, null);
			TextView header2 = (TextView)v.findViewById(R.id.member_info_header);
			header2.setText(getString(R.string.note));
			TextView text2 = (TextView)v.findViewById(R.id.member_info_text);
			text2.setText(note.toString());
			memberInfosLayout.addView(v);
		}
	}
	
	/**
	 * Stores the current change levels first, then starts the calculation. It must be called on
	 * the UI thread: the Handler is created without a Looper argument, so it binds to the calling
	 * thread and runs initComplete there.
	 */
	public void init() {
		// up to date
        levelsUpToDate();
		
		// show family name
		TextView familyNameText = (TextView) findViewById(R.id.family_name_text);
		familyNameText.setText("'" + getIntent().getStringExtra("FamilyName") + "' " + getResources().getString(R.string.family));
	    
    	// show progress
        ProgressBar pb = (ProgressBar) findViewById(R.id.progress);
        if (pb != null)
        	pb.setVisibility(ProgressBar.VISIBLE);
        
        // handler
		final Handler progressHandler = new Handler() {
			@Override
		    public void handleMessage(Message msg) {
		    	// arg2 carries the loop flag as 1 or 0, since Message only has int arguments.
		    	initComplete(msg.arg1,msg.arg2 == 1);
		    }
		};
		
		// background thread
        new Thread(new Runnable() {
			 
           	@Override
           	public void run() {

           		// calculate data
           		Pair<Integer,Boolean> calculateGenerationsCount = calculateGenerationsCount();
           		
                // send message
                Message x = new Message();
                x.arg1 = calculateGenerationsCount.first;
                x.arg2 = calculateGenerationsCount.second ? 1 : 0;
                // The result goes through the handler because views may only be changed on the UI
                // thread.
                progressHandler.sendMessage(x);
              }

       }).start();
        
	}
	
	@Override
	protected void onPause() {
		CustomActivity.onPauseCustom(this);
		super.onPause();
	}
		 
	@Override
	protected void onResume() {
		CustomActivity.onResumeCustom(this);
		super.onResume();
	}
	 
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.common, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Menu items are handled by the shared helper; items it does not handle report false.
		boolean done = Utilities.onOptionsItemSelected(this,item.getItemId());
		if (done) return true;
		return false;
	}
	 
	@Override
	 protected Dialog onCreateDialog(int id) {
		 
		 // Shared dialogs are tried first; ids they do not know fall back to the platform.
		 Dialog dialog = CustomActivity.onCreateDialogCustom(this, id);

		 if (dialog == null)
			 dialog = super.onCreateDialog(id);
		 
		 return dialog;
	 }
	 
	 @Override
	 public void onActivityResult(int requestCode, int resultCode, Intent data) {

		 // Code 5 is the source picker started from updateGeneral; the chosen path is stored as
		 // the family source and the General text is redrawn expanded with the new source.
		 if (resultCode == RESULT_OK && requestCode == 5) {
				
				// get result
				String selectedFile = data.getStringExtra("filePathName");
				String familyName = getIntent().getStringExtra("FamilyName");
				Utilities.updateFamilySource(this,familyName,selectedFile);
				
				// update UI
				TextView text = (TextView)findViewById(R.id.member_info_text);
		        updateGeneral(this,text,true,generalPre,generalPost,getSource(),true);
			}
	 }
	 
}
