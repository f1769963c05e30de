/*
 * Creates a new family member or edits an existing one on a two-page screen that a ViewFlipper
 * switches between. The main page is one LinearLayout holding a name row, a gender radio group and
 * one info block per stored or newly added info row; each block has up to four inputs (info text,
 * date, place and note). The second page picks extra info types from two tabbed multiple-choice
 * lists, and the checked types are appended to the main page as empty blocks. Pressing OK reads
 * every block's tag and text and writes the member and its infos through FamilyDbSource. Intent
 * extras drive everything: "FamilyName" selects the database, "memberIndex" marks an edit of an
 * existing member, and "photo", "gender", "first_name", "last_name", "fb_user_id" and "forward"
 * prefill a new member or decide where to go after it is created.
 */
package com.fendelix.free;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Pair;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.fendelix.core.CustomDatePickerView;
import com.fendelix.core.ImageViewRoundedCorner;

import java.util.ArrayList;
import java.util.List;

public class ProfileEditActivity extends Activity
{
	static final int VIEW_COMMON_COUNT = 2;
	/**
	 * Fixed view ids given to the given-name and family-name EditTexts by addViewName, so
	 * onResume, getEditedName and updateMemberNameTitle can find them with findViewById.
	 * findViewById returns the first match, so another view with the same id in the hierarchy
	 * would be found instead.
	 */
	static final int VIEW_ID_NAME_GIVEN = 8;
	static final int VIEW_ID_NAME_FAMILY = 9;
	/**
	 * Types of the member's stored info rows, collected in init after the blocks are built. They
	 * are passed to both FieldsArrayAdapters, so types for which isMemberInfoUnique holds and
	 * which already exist are not offered again in the picker.
	 */
	List<Integer> memberInfosTypes = new ArrayList<Integer>();
	/**
	 * Stays false until the first onResume has finished. This lets onResume force focus and the
	 * soft keyboard onto an empty given-name field only on the first showing, and not on later
	 * resumes.
	 */
	boolean fullyCreated = false;
	/**
	 * Replaced by every addViewInfo call, so it holds the picker created for the most recently
	 * added info block.
	 */
	CustomDatePickerView dvCustomDatePicker = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
	    super.onCreate(savedInstanceState);
	    
	    // Sets up the profile_edit layout with the notes_edit icon and the family name. When it
	    // reports failure, init is skipped and none of the page content is built.
	    final boolean fine = CustomActivity.onCreateCustom(this, R.layout.profile_edit, "", R.drawable.notes_edit,	getIntent().getStringExtra("FamilyName"));
	    if (fine == false)
	    	return;
	    
	    init();
	}
	
    @Override
    protected void onPause()
    {
        CustomActivity.onPauseCustom(this);

        super.onPause();
    }

    @Override
    protected void onResume()
    {
    	Log.e("FendeLix", "onResume..");
        CustomActivity.onResumeCustom(this);
        // The given-name field is looked up by the fixed id that addViewName assigned during init.
        final EditText etName = (EditText) findViewById(VIEW_ID_NAME_GIVEN);
        // The field is focused and the window is asked to keep the soft keyboard visible only on
        // the first resume, and only when the given name is empty. That is the case for a new
        // member without a first_name extra, or for a member stored without a given name.
        if ((!fullyCreated) && (Utilities.isEmpty(etName.getText().toString())))
        {
        	Log.e("FendeLix", "FOCUS name FIELD!!!");
            etName.setFocusable(true);
            etName.setFocusableInTouchMode(true);
            etName.requestFocus();
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
        super.onResume();
        // Set after super.onResume, so later resumes, such as coming back from another screen,
        // leave focus and the keyboard alone.
        fullyCreated = true;
    }
    
	/**
	 * Loads the edited member only when both the FamilyName and memberIndex extras exist, using
	 * memberIndex as a string id. Otherwise it returns null. Callers treat null as "new member":
	 * no photo lookup, no spouses, and an empty name to split.
	 */
	Member getMember(final FamilyDbSource dbManager)
	{
		Member member = null;
		if ((getIntent().hasExtra("FamilyName")) && (getIntent().hasExtra("memberIndex")))
		{
			final String memberId= getIntent().getStringExtra("memberIndex");
			member = dbManager.getMember(memberId);
		}		
		return member;		
	}
	
	/**
	 * Builds the main page in this order: load the member, set the photo icon and title, add the
	 * name, gender and info blocks, and collect the stored info types. It then wires the buttons
	 * and fills the picker page. The database is closed before the button and picker setup, which
	 * open their own FamilyDbSource when needed.
	 */
	void init()
	{	
		final FamilyDbSource dbManager = new FamilyDbSource(this, getIntent().getStringExtra("FamilyName"));
		dbManager.open();
		final Member member = getMember(dbManager);
		initMemberPhotoIcon(member);
		
		final TextView tv = (TextView) findViewById(R.id.id_label_profile_name);
		// The header falls back to the new_member string when there is no member to edit.
		String name = getString(R.string.new_member);
		if (member != null)
			name = Utilities.formatNameProfile(this, member.firstNameEx);
		tv.setText(name);
		
        Cursor cursorMemberInfos = null;
        // The cursor is read twice. initMemberPageNotes walks it to build the blocks, then the
        // loop below rewinds with moveToFirst to collect the types. It therefore stays open until
        // both passes are done and is closed only here.
        if (member != null)
        	cursorMemberInfos = dbManager.getMemberInfosSortedByLogic(member.getId());
        initMemberPageNotes(member, dbManager, cursorMemberInfos);
        if (cursorMemberInfos != null)
        {	
	        cursorMemberInfos.moveToFirst();
	        while (!cursorMemberInfos.isAfterLast())
	        {
	        	final int infoType = cursorMemberInfos.getInt(cursorMemberInfos.getColumnIndex("type"));
	        	memberInfosTypes.add(infoType);
	        	cursorMemberInfos.moveToNext();
	        }
	        cursorMemberInfos.close();
        }
		
		dbManager.close();
		
		final LinearLayout memberInfosLayout = (LinearLayout) findViewById(R.id.RelativeLayout3);
		final RadioGroup genderRadio = (RadioGroup) memberInfosLayout.findViewById(R.id.radioGroup1);
		final boolean nonEditableGender = false;
		if (nonEditableGender)
			genderRadio.setOnTouchListener(new View.OnTouchListener()
			{
				@Override
				public boolean onTouch(View view, MotionEvent event)
				{
					final Pair<Boolean, Boolean> gender = getGender(member);
					final boolean memberFemale = gender.second;
					Toast.makeText(ProfileEditActivity.this,
									getString(memberFemale ? R.string.msg_gender_cannot_be_changed_female 
																						: R.string.msg_gender_cannot_be_changed_male),
									Toast.LENGTH_LONG).show();
					return false;
				}
			});
		// Changing the gender only refreshes the header icon; nothing is written until OK. radio0
		// is treated as male, which matches addGenderView checking radio0 when the member is not
		// female.
		genderRadio.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId)
			{
				final FamilyDbSource dbManager = new FamilyDbSource(ProfileEditActivity.this, 
																																						getIntent().getStringExtra("FamilyName"));
				dbManager.open();
				updateMemberPhotoIcon(checkedId == R.id.radio0, dbManager);
				dbManager.close();
			}
		});
		if (nonEditableGender)
			for (int i = 0; i < genderRadio.getChildCount(); i++)
			{
				genderRadio.getChildAt(i).setEnabled(false);
				genderRadio.getChildAt(i).setFocusable(false);
				genderRadio.getChildAt(i).setFocusableInTouchMode(false);
				genderRadio.getChildAt(i).setClickable(false);
			}
		
		// Both button setups need the views built above. adjustFieldsPage receives the stored
		// types so that unique fields already present are pruned from the picker lists.
		adjustMainPageButtons();
		adjustFieldsPageButtons();
		adjustFieldsPage(memberInfosTypes);
	}
	
    /**
     * Enables the Choose button when at least one row is checked in either picker list.
     * indexOfValue(true) returns -1 when no position is stored as checked. If the all-fields list
     * already has a checked row, the second test is skipped.
     */
    private void updateAddFieldsBtn()
    {
        final ListView lv = (ListView) findViewById(R.id.list_fields);
        final ListView lvRecent = (ListView) findViewById(R.id.list_fields_recent);
        boolean enable = false;
        if ((!enable) && (lv.getCheckedItemPositions().indexOfValue(true) > (-1)))
        	enable = true;
        if ((!enable) && (lvRecent.getCheckedItemPositions().indexOfValue(true) > (-1)))
        	enable = true;
        final Button btn = (Button) findViewById(R.id.buttonChoose);
        btn.setEnabled(enable);
    }

    /**
     * Tolerates a missing EditText or missing text by returning an empty string, so the save loop
     * can read all four fields of any block.
     */
    private String getEditText(final EditText et)
    {
    	return ((et != null) && (et.getText() != null)) ? et.getText().toString() : "";
    }
    
    /**
     * Joins the two trimmed name fields into the stored form, with the family name wrapped in
     * slashes; isFamilyNameFirstList picks the order. With family-first off, given "Ann" and
     * family "Lee" give "Ann /Lee/", an empty given name gives "/Lee/", and two empty fields give
     * "". With family-first on, the same input gives "/Lee/ Ann". A space is added only between
     * two non-empty parts.
     */
    private String getEditedName(final LinearLayout memberInfosLayout)
    {
        final String nameGiven = ((EditText) memberInfosLayout.findViewById(VIEW_ID_NAME_GIVEN)).getText().toString().trim();
        final String nameFamily = ((EditText) memberInfosLayout.findViewById(VIEW_ID_NAME_FAMILY)).getText().toString().trim();
        String name = "";
		if (!Utilities.isFamilyNameFirstList(this))
		{
	    	if (!Utilities.isEmpty(nameGiven))
	    		name += nameGiven;
	    	if (!Utilities.isEmpty(nameFamily))
	    	{
	    		if (!Utilities.isEmpty(name)) 
	    			name += " ";
	    		name += "/" + nameFamily + "/";
	    	}
		}
    	else
    	{
	    	if (!Utilities.isEmpty(nameFamily))
	    		name += "/" + nameFamily + "/"; 
    		if (!Utilities.isEmpty(nameGiven))
    		{
    			if (!Utilities.isEmpty(name)) 
    				name += " ";
    			name += nameGiven;
    		}    			
    	}
    	name = name.trim();
    	return name;
    }
    
    private void adjustMainPageButtons()
    {
        final Button btnOk = (Button) findViewById(R.id.button1);
        btnOk.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
            	// Set when a gender change is refused. The member update, the info writes and
            	// finish are then all skipped, so the user stays on the page.
            	boolean mustReturn = false;
		        final LinearLayout memberInfosLayout = (LinearLayout) findViewById(R.id.RelativeLayout3);
		        final int selectedGender = ((RadioGroup) memberInfosLayout.findViewById(R.id.radioGroup1)).getCheckedRadioButtonId();
		        // No checked radio (id -1) stops the save before the database is opened. A dialog
		        // is shown and the scroll view jumps to the bottom of info_layout.
		        if (((RadioGroup) memberInfosLayout.findViewById(R.id.radioGroup1)).getCheckedRadioButtonId() == -1)
		        {
		        	final AlertDialog.Builder error = new AlertDialog.Builder(ProfileEditActivity.this);
		            error.setTitle(ProfileEditActivity.this.getString(R.string.add_member));
		            error.setMessage(ProfileEditActivity.this.getString(R.string.msg_member_gender_must_be_specified));
		            error.setNegativeButton(ProfileEditActivity.this.getString(R.string.close), null);
		            error.show();
		            
		            final ScrollView sv = (ScrollView) findViewById(R.id.scrollView2);
		            final RadioGroup group = (RadioGroup) memberInfosLayout.findViewById(R.id.radioGroup1);
		        	final RelativeLayout layout = (RelativeLayout) memberInfosLayout.findViewById(R.id.member_gender_layout);
		            sv.scrollTo(0, ((LinearLayout) memberInfosLayout.findViewById(R.id.info_layout)).getBottom());
		        	
		            return;
		        }

		        // Whether this is a create or an edit depends on the memberIndex extra alone.
		        final boolean newMember = !ProfileEditActivity.this.getIntent().hasExtra("memberIndex");
		            
		        final FamilyDbSource dbManager = new FamilyDbSource(ProfileEditActivity.this, 
																													ProfileEditActivity.this.getIntent().getStringExtra("FamilyName"));
		        dbManager.open();
		        
		        final String editedName = getEditedName(memberInfosLayout);
		        // True means female: radio1 is the female button, matching getGender and
		        // addGenderView.
		        final boolean editedSex = ((RadioGroup) memberInfosLayout.findViewById(R.id.radioGroup1)).getCheckedRadioButtonId() == R.id.radio1;
		        String memberId = null;
		        // Threaded through every write. The member update or creation gives the first
		        // value, and each updateInfo, insertInfo or insertFamilyInfo call takes the
		        // previous value and returns the next one.
		        long logParent = 0;
		        if (!newMember)
		        {
		            final Member member = getMember(dbManager);
		            memberId = member.getId();
		            // The stored and the edited gender differ. Utilities.isMemberGenderChangeable
		            // decides whether the change is allowed. If it is not, a dialog naming the
		            // current gender is shown and the database is closed here, because the close
		            // after the info loop will not run.
		            if ((member.getSex() == Member.Sex.SEX_FEMALE) != editedSex)
		            {
		            	if (!Utilities.isMemberGenderChangeable(ProfileEditActivity.this, member.getId(), member.getSex() == Member.Sex.SEX_FEMALE))
		            	{
		            		final AlertDialog.Builder error = new AlertDialog.Builder(ProfileEditActivity.this);
		                    error.setTitle(ProfileEditActivity.this.getString(R.string.edit_information));
		                    error.setMessage(ProfileEditActivity.this.getString(member.getSex() == Member.Sex.SEX_FEMALE ? R.string.msg_gender_cannot_be_changed_female : R.string.msg_gender_cannot_be_changed_male));
		                    error.setNegativeButton(ProfileEditActivity.this.getString(R.string.close), null);
		                    error.show();
		            		mustReturn = true;
		            		dbManager.close();
		            	}
		            }
		            
		            if (!mustReturn)
		            {
			            // A changed name raises the hierarchy-change level before the update. The
			            // notes-change level is raised for every accepted edit, whether or not
			            // anything changed, and RESULT_OK is set for the caller.
			            if (!member.firstNameEx.equals(editedName))
			            	Utilities.incrementLevelMemberHierarchyChange(ProfileEditActivity.this);
		            	
		                logParent = dbManager.updateMemberNew(ProfileEditActivity.this.getIntent().getStringExtra("memberIndex"),
		                														            		true, editedName, true, editedSex, false);
		                Utilities.incrementLevelMemberNotesChange(ProfileEditActivity.this);
		                ProfileEditActivity.this.setResult(Activity.RESULT_OK);
		            }
		        }
		        if (!mustReturn)
		        {
		        	if (newMember)
		            {
		        		// An empty edited name still creates a member, stored under the new_member
		        		// string. Both branches then do the same forward or result handling and
		        		// take memberId and logParent from the returned pair.
		        		if (editedName.length() > 0)
		        		{
		        			final Pair<String, Integer> newMemberId = Utilities.addMemberNew(ProfileEditActivity.this, editedName, editedSex, true);
		        			
				        	// With a true forward extra, the new member's profile screen is opened
				        	// directly. Otherwise the caller gets RESULT_OK with the new id in
				        	// memberSelectedIndex.
				        	if ((getIntent().hasExtra("forward")) && (getIntent().getBooleanExtra("forward", false)))
				        		Utilities.gotoProfileActivity(ProfileEditActivity.this, newMemberId.first);
				        	else
				        		ProfileEditActivity.this.setResult(Activity.RESULT_OK, new Intent().putExtra("memberSelectedIndex", newMemberId.first));
		        			
		            		memberId = newMemberId.first;
		            		logParent = newMemberId.second;
		                }
		                else
		                {
		                	final String memberName = getString(R.string.new_member);
		        			final Pair<String, Integer> newMemberId = Utilities.addMemberNew(ProfileEditActivity.this, memberName, editedSex, true);
		                	
				        	if ((getIntent().hasExtra("forward")) && (getIntent().getBooleanExtra("forward", false)))
				        		Utilities.gotoProfileActivity(ProfileEditActivity.this, newMemberId.first);
				        	else
				        		ProfileEditActivity.this.setResult(Activity.RESULT_OK, new Intent().putExtra("memberSelectedIndex", newMemberId.first));
		                	
		            		memberId = newMemberId.first;
		            		logParent = newMemberId.second;
		                }
		                
            			// A photo passed in the intent is handed to addMemberPhoto with the new
            			// member's id. The file named by the extra is deleted after finish below.
            			if (ProfileEditActivity.this.getIntent().hasExtra("photo"))
            			{
	            			final String sourcePhotoName = getIntent().getStringExtra("photo");
	            			final String familyPath = getIntent().getStringExtra("FamilyName");
	            			Utilities.addMemberPhoto(ProfileEditActivity.this,	familyPath, memberId, sourcePhotoName);
            			}
                	}
	
	                // Every child of the info layout is scanned, including the name and gender
	                // rows. Those rows get no InfoViewData tag from addViewName or addGenderView,
	                // so the tag check skips them.
	                for (int c = 0; c < memberInfosLayout.getChildCount(); c++)
	                {
	                    final View child = memberInfosLayout.getChildAt(c);            
	                    final String info = getEditText(((EditText) child.findViewById(R.id.info_text)));
	                    final String date = getEditText(((EditText) child.findViewById(R.id.date_text)));
	                    final String place = getEditText(((EditText) child.findViewById(R.id.place_text)));
	                    final String note = getEditText(((EditText) child.findViewById(R.id.note_text)));
	                    
	                    // empty is only consulted for new blocks. A block backed by a stored row
	                    // (viewId not -1) is updated even when all four fields were cleared.
	                    final boolean empty = Utilities.isEmpty(info) && Utilities.isEmpty(date) && Utilities.isEmpty(place) && Utilities.isEmpty(note);
	                    final InfoViewData tag = (InfoViewData) child.getTag();
	                    if (tag != null)
	                    {
		                    // viewId is the stored row's _id. It is -1 for blocks added from the
		                    // picker or from the fb_user_id extra; those are inserted.
		                    if (tag.viewId != -1)
		                    	logParent = dbManager.updateInfo(tag.viewId, info, date, place, note, memberId, true, logParent);
		                    else
		                    {
		                    	if (!empty)
		                    	{
		                    		final int type = tag.infoType;
		                    		// Couple types go to insertFamilyInfo with the member and
		                    		// tag.extra (the spouse id) ordered by gender. A male member
		                    		// (editedSex false) is passed first and the spouse second; a
		                    		// female member is passed second. Other types go to insertInfo
		                    		// with a fresh -1 id.
		                    		if (!FamilyDbSource.isCoupleInfoType(type))
		                    			logParent = dbManager.insertInfo(-1, type, memberId, info, date, place, note, true, logParent);	  
		                    		else
										logParent = dbManager.insertFamilyInfo(type, !editedSex ? memberId : tag.extra, editedSex ? memberId : tag.extra, date, place, note, true, logParent);
		                    	}
		                    }
	                    }
	                }        

	                // The database is closed and the activity finished before the photo file is
	                // deleted. By then addMemberPhoto has already run for a new member. The
	                // deletion runs whenever the extra is present, including for an edit.
	                dbManager.close();
	                ProfileEditActivity.this.finish();
	                
	        		if (getIntent().hasExtra("photo"))
	        		{
	        			final String imageFilename = getIntent().getStringExtra("photo");
	                	Utilities.deleteFile(imageFilename);		       	        			
	        		}
		        }
            }
        });

        final Button btnCancel = (Button) findViewById(R.id.button2);
        btnCancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
            	// Leaves without writing anything and reports RESULT_CANCELED.
            	ProfileEditActivity.this.setResult(Activity.RESULT_CANCELED);
                ProfileEditActivity.this.finish();
            }
        });

        // Opens the field picker. Focus is cleared and the keyboard hidden so it does not cover
        // the lists. Every row in both lists is unchecked, so the Choose button starts disabled,
        // and then the flipper moves to the picker page.
        final ImageView btnMore = (ImageView) findViewById(R.id.buttonMore);
        btnMore.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
            	final View cf = getCurrentFocus();
            	if (cf != null)
            		cf.clearFocus();
                final LinearLayout memberInfosLayout = (LinearLayout) findViewById(R.id.RelativeLayout3);
                memberInfosLayout.requestFocus();
                final InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
                final ListView lv = (ListView) findViewById(R.id.list_fields);
                for (int i = 0; i < lv.getCount(); i++)
                	lv.setItemChecked(i, false);
                final ListView lvRecent = (ListView) findViewById(R.id.list_fields_recent);
                for (int i = 0; i < lvRecent.getCount(); i++)
                	lvRecent.setItemChecked(i, false);
                updateAddFieldsBtn();
                final ViewFlipper vf = (ViewFlipper) findViewById(R.id.viewflipper);
                vf.showNext();
            }
        });
    }

    /**
     * Maps checked positions to info types through the adapter's own values list. Positions index
     * that list, so it has to match what the ListView shows; this is why removals are followed by
     * notifyDataSetChanged.
     */
    private List<Integer> getCheckedInfos(final ListView lv)
    {
    	final List<Integer> infos = new ArrayList<Integer>(); 
    	final SparseBooleanArray checkedItemPositions = lv.getCheckedItemPositions();
        for (int i = 0; i < lv.getCount(); i++)
        {
        	// Positions that were never checked read as false.
        	if (checkedItemPositions.get(i) == true) 
            {
        		final int attr = ((FieldsArrayAdapter)lv.getAdapter()).values.get(i);
            	infos.add(attr);
            }
        }
        return infos;
    }
    
    private void adjustFieldsPageButtons()
    {
        final Button btnAddFields = (Button) findViewById(R.id.buttonChoose);
        btnAddFields.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // The picker page is left first. The bottom of the current last block is then
                // recorded, so the scroll view can move to the blocks appended below it.
                backToMainPage();
                
            		int scrollTo = 0;
	            	final LinearLayout memberInfosLayout = (LinearLayout) findViewById(R.id.RelativeLayout3);
	            	final View lastChild = memberInfosLayout.getChildAt(memberInfosLayout.getChildCount() - 1);
	            	scrollTo = lastChild.getBottom();
            	
                // Checked types from both tabs are merged, recent ones first, without duplicates.
                // For example, recent [A, B] and all [B, C] give [A, B, C]. infos is the recent
                // list itself, so it grows in place.
                final List<Integer> infosAll = getCheckedInfos((ListView)findViewById(R.id.list_fields)); 
                final List<Integer> infosRecent = getCheckedInfos((ListView)findViewById(R.id.list_fields_recent)); 
                List<Integer> infos;
                infos = infosRecent;
                for (Integer info : infosAll)
                	if (!infos.contains(info))
                		infos.add(info);

                final ListView lvRecent = (ListView)findViewById(R.id.list_fields_recent);
                final ListView lvAll = (ListView)findViewById(R.id.list_fields);
                for (Integer info : infos)
                {
                	// A plain type gets one empty block. A couple type gets one block per spouse
                	// of the edited member, labelled with that spouse's name and storing the
                	// spouse id in extra. With no member, as for a new one, no couple block is
                	// added.
                	if (!FamilyDbSource.isCoupleInfoType(info))
                		ProfileEditActivity.this.addViewInfo(-1, info, Utilities.getMemberInfoLabel(ProfileEditActivity.this, info), "", "", "", "", Utilities.isMemberInfoRequireInfo(info, true), false, "");
        			else
        			{
            			final FamilyDbSource dbManager = new FamilyDbSource(ProfileEditActivity.this, 
																												ProfileEditActivity.this.getIntent().getStringExtra("FamilyName")); 
            			dbManager.open();
                		
            			final Member member = getMember(dbManager);
            			if (member != null)
        				{
	        				final List<Member> zSpouses = member.getSpouses(dbManager);
	        				for (Member zSpouse : zSpouses)
	        					ProfileEditActivity.this.addViewInfo(-1, info, Utilities.getMemberInfoLabel(ProfileEditActivity.this, info) + 
	        																				" (" + Utilities.formatNameProfile(ProfileEditActivity.this, zSpouse.firstNameEx) + ")", "", "", "", "", Utilities.isMemberInfoRequireInfo(info, true), false, 
	        																				zSpouse.id);
        				}
            			
            			dbManager.close();
        			}
                	
                	// A unique type is removed from both adapters' lists so it cannot be picked
                	// twice. info is an Integer, so remove(Object) removes by value, not by index.
                	if (isMemberInfoUnique(info))
                	{
                		((FieldsArrayAdapter) lvRecent.getAdapter()).values.remove(info);                
                		((FieldsArrayAdapter) lvAll.getAdapter()).values.remove(info);
                	}
                }
                ((BaseAdapter) lvRecent.getAdapter()).notifyDataSetChanged();
                ((BaseAdapter) lvAll.getAdapter()).notifyDataSetChanged();
	            // planScrollBy records the offset to the old last block's bottom, because the new
	            // blocks are not laid out yet. Unlike the date-picker path, doPlannedScroll is not
	            // called here.
	            final SuperScrollView sv = (SuperScrollView) findViewById(R.id.scrollView2);
	        	Log.e("FendeLix", ".... scroll: " + scrollTo);
	            sv.planScrollBy(scrollTo);
            }
        });
        
        final Button btnCancelFields = (Button) findViewById(R.id.buttonCancel);
        btnCancelFields.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                backToMainPage();
            }
        });
    }

    /**
     * The picker page follows the main page in the flipper, so showPrevious returns to the main
     * page. The Choose and Cancel buttons and the back key all use it.
     */
    void backToMainPage()
    {
        final ViewFlipper vf = (ViewFlipper) findViewById(R.id.viewflipper);
        vf.showPrevious();    	
    }
    
    /**
     * Fills both picker lists and the tab host. The all-fields list comes from getInfoTypes. The
     * recent list is getMemberInfoUsed from the family database, sorted by
     * Utilities.sortMemberInfos. Each list gets its own FieldsArrayAdapter, which prunes it in
     * place, and each row click re-evaluates the Choose button.
     */
    private void adjustFieldsPage(final List<Integer> valuesDisabled)
    {
    	List<Integer> values = getInfoTypes();
    	ArrayAdapter<Integer> adapter = new FieldsArrayAdapter(this, values, valuesDisabled);
    	final ListView lv = (ListView) findViewById(R.id.list_fields);
    	lv.setAdapter(adapter);
    	lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3)
            {
            	updateAddFieldsBtn();
            }
        });
        
    	final FamilyDbSource dbManager = new FamilyDbSource(this, getIntent().getStringExtra("FamilyName"));
    	dbManager.open();
    	values = Utilities.sortMemberInfos(dbManager.getMemberInfoUsed(), this);
    	ArrayAdapter<Integer> adapterRecent = new FieldsArrayAdapter(this, values, valuesDisabled);
    	final ListView lvRecent = (ListView) findViewById(R.id.list_fields_recent);
    	lvRecent.setAdapter(adapterRecent);
        lvRecent.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        dbManager.close();
        lvRecent.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3)
            {
            	updateAddFieldsBtn();
            }
        });
        
    	final TabHost tabs = (TabHost) findViewById(R.id.TabHost01);
    	tabs.setup();
    	final LayoutInflater li = getLayoutInflater();
    	final View vLay1 = li.inflate(R.layout.title, null);
    	final View vLay2 = li.inflate(R.layout.title, null);
    	
    	final TabHost.TabSpec spec1 = tabs.newTabSpec("tag1");
    	spec1.setContent(R.id.list_fields);
    	final TextView v1 = (TextView) vLay1.findViewById(R.id.text_title);
    	v1.setText(getString(R.string.all_fields));
    	spec1.setIndicator(vLay1);
    	TabHost.TabSpec spec2 = tabs.newTabSpec("tag2");
    	// values now refers to the already-pruned recent list. If it is empty, the recent tab
    	// shows the text_no_fields view instead of the list.
    	if (!values.isEmpty())
    		spec2.setContent(R.id.list_fields_recent);    
    	else
    	{
    		spec2.setContent(R.id.text_no_fields);
    		final View tvNoFields = findViewById(R.id.text_no_fields);
    		tvNoFields.setVisibility(View.VISIBLE);
    	}
    	final TextView v2 = (TextView) vLay2.findViewById(R.id.text_title);
    	v2.setText(getString(R.string.frequently_used));
    	v2.setTextColor(Color.BLUE);
    	spec2.setIndicator(vLay2);
        // The recent tab is added first, so it is index 0 and is shown initially; its title starts
        // blue to match. The all-fields tab is index 1.
        tabs.addTab(spec2);
    	tabs.addTab(spec1);

    	// Colours the selected tab's title blue and the other one black.
    	tabs.setOnTabChangedListener(new TabHost.OnTabChangeListener()
    	{
			@Override
			public void onTabChanged(String tabId)
			{
				if (tabId.equals("tag1"))
				{
					v1.setTextColor(Color.BLUE);
					v2.setTextColor(Color.BLACK);
				}
				else
				{
					v2.setTextColor(Color.BLUE);
					v1.setTextColor(Color.BLACK);
				}
			}
    	});
    	
    	// With no recent fields, the all-fields tab is selected. The change listener then
    	// recolours the two titles.
    	if (values.isEmpty())
    		tabs.setCurrentTab(1);
    }
    
    /**
     * Returns a new list of every selectable info type on each call, so the adapter can remove
     * entries from it freely. The order written here does not matter, because sortMemberInfos
     * reorders it.
     */
    private List<Integer> getInfoTypes()
    {
    	final List<Integer> values = new ArrayList<Integer>();
        values.add(60);
        values.add(70);
        values.add(80);
        values.add(100);
        values.add(110);
        values.add(120);
        values.add(130);
        values.add(140);
        values.add(150);
        values.add(160);
        values.add(90);
        values.add(200);
        values.add(220);
        values.add(190);
        values.add(193);
        values.add(196);
        values.add(210);
        values.add(170);
        values.add(230);
        values.add(180);
        values.add(250);
        values.add(270);
        values.add(260);
        values.add(280);
        values.add(290);
        values.add(300);
        return Utilities.sortMemberInfos(values, this); // These values are locally sorted
    }
    
    /**
     * Runs when the gender radio changes. For an existing member, a stored photo still takes
     * precedence over the gender drawable in setMemberPhotoIcon.
     */
    private void updateMemberPhotoIcon(final boolean male, final FamilyDbSource dbManager)
    {
    	final Member member = getMember(dbManager);
    	setMemberPhotoIcon(member, male ? Member.Sex.SEX_MALE : Member.Sex.SEX_FEMALE);
    }
    
    /**
     * Gender for the icon, in order of preference: the stored member's sex, then the gender extra
     * (true means female), then SEX_UNKNOWN, which shows the all_members drawable.
     */
    private Member.Sex getGenderPro(final Member member)
    {
    	Member.Sex gender = Member.Sex.SEX_UNKNOWN;
    	if (member != null)
    		gender = member.getSex();
    	else if (getIntent().hasExtra("gender"))
    		gender = (getIntent().getBooleanExtra("gender", false)) ? Member.Sex.SEX_FEMALE : Member.Sex.SEX_MALE;	
    	return gender;
    }
    
    /**
     * Same sources as getGenderPro, returned as a (known, female) pair. A new member with no
     * gender extra gives (false, false): addGenderView then leaves both radios unchecked and OK
     * insists on a choice.
     */
    private Pair<Boolean, Boolean> getGender(final Member member)
    {
		boolean genderKnown = false;
		boolean genderFemale = false;
    	if (member != null)
    	{
    		genderKnown = true;
    		genderFemale = (member.getSex() == Member.Sex.SEX_FEMALE);
    	}
    	else if (getIntent().hasExtra("gender"))
    	{
    		genderKnown = true;
    		genderFemale = getIntent().getBooleanExtra("gender", false);
    	}
    	return new Pair<Boolean, Boolean>(genderKnown, genderFemale);
    }
    
	/**
	 * Chooses the header icon: the member's stored photo, then the photo extra, then a drawable by
	 * gender. 40x45 dp is converted to pixels with the screen density; for example, density 2.0
	 * gives an 80x90 px bitmap and 4 px padding around a drawable.
	 */
	private void setMemberPhotoIcon(final Member member, final Member.Sex gender)
	{
		final ImageViewRoundedCorner iv = (ImageViewRoundedCorner) findViewById(R.id.icon);
    	Bitmap memberPhotoBitmap = null;
    	final int WIDTH = 40;
    	final int HEIGHT = 45;
    	final float displayScale = ProfileEditActivity.this.getResources().getDisplayMetrics().density;
    	final int width = (int) (WIDTH * displayScale);
    	final int height = (int) (HEIGHT * displayScale);
    	final int px_2 = (int) (2 * displayScale);
        if (member != null)
        	memberPhotoBitmap = member.getPhotoBitmap(Utilities.getFamilyPath(ProfileEditActivity.this), width, height);
        if ((memberPhotoBitmap == null) && (getIntent().hasExtra("photo")))
        	memberPhotoBitmap = Utilities.smartBitmapPro(getIntent().getStringExtra("photo"), width, height);
    	// A bitmap is drawn rounded, centred and without padding. A drawable is drawn unrounded,
    	// fitted, and with 2 dp padding on every side.
    	if (memberPhotoBitmap != null)
    	{
    		iv.setRounded(true);
    		iv.setScaleType(ImageView.ScaleType.CENTER);
        	iv.setPadding(0, 0, 0, 0);
    		iv.setImageBitmap(Utilities.smartScaledBitmap(memberPhotoBitmap, true, width, height, false));
    	}
    	else
    	{
    		iv.setRounded(false);
    		iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        	iv.setPadding(px_2, px_2, px_2, px_2);
    		if (!gender.equals(Member.Sex.SEX_UNKNOWN))
                iv.setImageResource(gender.equals(Member.Sex.SEX_FEMALE) ? R.drawable.female : R.drawable.member);
    		else
                iv.setImageResource(R.drawable.all_members);    			
    	}			
	}
	
	private void initMemberPhotoIcon(final Member member)
	{
		setMemberPhotoIcon(member, getGenderPro(member));
	}
    
    private EditText addView(final boolean firstInfo, final int id, final String title, final String current)
    {
    	return addView(firstInfo, id, title, current, false);
    }
	
    private int inferDateYear(final String date)
    {
    	if (Utilities.isEmpty(date))
    		return -1;
    	else
    	{
    		final int year = Utilities.stringToInt(Utilities.getDateYear(date), -2);
    		return year + 1;
    	}
    }
    
    /**
     * Appends at the end of the info layout by passing position -1.
     */
    private void addViewInfo(final int id, final int type, final String title, final String current, final String currentDate, final String currentPlace, final String currentNote, 
								    							final boolean isInfoRequireInfo, final boolean scrollTo, final String extra)
    {
    	addViewInfo(id, type, title, current, currentDate, currentPlace, currentNote, isInfoRequireInfo, scrollTo, extra, -1);
    }

    /**
     * Inflates one info block and fills its header, tag and up to four inputs. Which inputs are
     * visible depends on the type, through Utilities checks and isMemberInfoRequireNote. The tag
     * is what the OK handler reads to choose between updating and inserting.
     */
    private void addViewInfo(final int id, final int type, final String title, final String current, final String currentDate, final String currentPlace, final String currentNote, 
				    							final boolean isInfoRequireInfo, final boolean scrollTo, final String extra, final int pos)
    {
    	final View v = getLayoutInflater().inflate(R.layout.member_info_edit_big, null);
    	final LinearLayout memberInfosLayout = (LinearLayout) findViewById(R.id.RelativeLayout3);

    	// A non-editable type is still added, only hidden. The save loop therefore still visits it
    	// and, when it has a stored row, updates that row with the values loaded here.
    	if (!Utilities.isMemberInfoEditable(type))
    		v.setVisibility(View.GONE);
    	
        final TextView header = (TextView) v.findViewById(R.id.member_info_header);
        header.setText(title);
        final InfoViewData tag = new InfoViewData();
        tag.viewId = id;
        tag.infoType = type;
        tag.extra = extra;
        v.setTag(tag);

        // A type 70 block shows a checkbox labelled with the passed_away string. Unchecking it
        // clears all four fields; checking it puts "Y" into the info field. Typing into date,
        // place or note checks it automatically and also sets "Y".
        if (type == 70)
        {
        	final CheckBox vOption = (CheckBox) v.findViewById(R.id.info_option);
        	final EditText etInfo = (EditText) v.findViewById(R.id.info_text);
        	final EditText etDate = (EditText) v.findViewById(R.id.date_text);
        	final EditText etPlace = (EditText) v.findViewById(R.id.place_text);
        	final EditText etNote = (EditText) v.findViewById(R.id.note_text);
        	
        	if (vOption != null)
        	{
	        	vOption.setVisibility(View.VISIBLE);
	        	vOption.setText(getString(R.string.passed_away));
	        	// The box starts checked when any of the four stored values is non-empty.
	        	vOption.setChecked((!Utilities.isEmpty(current)) || (!Utilities.isEmpty(currentDate)) || (!Utilities.isEmpty(currentPlace)) || (!Utilities.isEmpty(currentNote)));
	        	vOption.setOnClickListener(new View.OnClickListener()
	        	{
					@Override
					public void onClick(View v)
					{
						if (!((CheckBox) v).isChecked())
						{
			        		if (etInfo != null)
			        			etInfo.setText("");
			        		if (etDate != null)
			        			etDate.setText("");
			        		if (etPlace != null)
			        			etPlace.setText("");
			        		if (etNote != null)
			        			etNote.setText("");
			        	}
			        	else
			        	{
			        		if (etInfo != null)
			        			etInfo.setText("Y");
			        	}
					}
	        	});
        	}
        	final TextWatcher watcher = new TextWatcher()
        	{
					@Override
					public void onTextChanged(final CharSequence s, final int start,	final int before, final int count)
					{
						if (vOption == null)
							return;
			        	// Only non-empty text reaching an unchecked box acts. Clearing a field
			        	// never unchecks the box.
			        	if ((s != null) && (s.length() > 0))
			        	{
			        		if (!vOption.isChecked())
			        		{
			        			vOption.setChecked(true);
			        			etInfo.setText("Y");
			        		}
			        	}							
					}

					@Override
					public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after)
					{
					}

					@Override
					public void afterTextChanged(final Editable s)
					{
					}
        	};
    		if (etDate != null)
    			etDate.addTextChangedListener(watcher);
    		if (etPlace != null)
    			etPlace.addTextChangedListener(watcher);
    		if (etNote != null)
    			etNote.addTextChangedListener(watcher);
        }

        // Visibility follows the caller's isInfoRequireInfo, which callers compute as
        // isMemberInfoRequireInfo(type, true). The stored text is loaded when
        // isMemberInfoRequireInfo(type, false) holds. The two flags are computed separately.
        final EditText etInfo = (EditText) v.findViewById(R.id.info_text);
        if (!isInfoRequireInfo)
            etInfo.setVisibility(View.GONE);

        if (Utilities.isMemberInfoRequireInfo(type, false))
            etInfo.setText(Utilities.acceptNull(current));

        final EditText etDate = (EditText) v.findViewById(R.id.date_text);
        // A type without a date hides both the date label row and the date input row. The picker
        // icon is wired only in the other branch.
        if (!Utilities.isMemberInfoRequireDate(type))
        {
        	final LinearLayout ly = (LinearLayout) v.findViewById(R.id.layout);
        	ly.setVisibility(View.GONE);
        	final LinearLayout lyd = (LinearLayout) v.findViewById(R.id.date_input_layout);
        	lyd.setVisibility(View.GONE);
        }
        else
        {
        	etDate.setText(Utilities.acceptNull(currentDate));
	        final ImageView ivDatePicker = (ImageView) v.findViewById(R.id.date_picker_image);
	        // Toggles the inline date picker. On opening, it scrolls so the picker ends up fully
	        // inside the scroll view.
	        ivDatePicker.setOnClickListener(new View.OnClickListener()
	        {
				@Override
				public void onClick(View view)
				{
			    	final LinearLayout lyDatePicker = (LinearLayout) v.findViewById(R.id.date_picker);
			    	final boolean originallyVisible = lyDatePicker.getVisibility() == View.VISIBLE;
			    	lyDatePicker.setVisibility(originallyVisible ? View.GONE : View.VISIBLE);
			    	if (!originallyVisible)
			    	{
				    	// Scroll so that the opened date picker becomes fully visible
			    		final SuperScrollView sv = (SuperScrollView) ProfileEditActivity.this.findViewById(R.id.scrollView2);
			    		// The scroll view's rects are taken now. The picker's rects are read in a
			    		// Runnable posted to it, so they reflect its new visible size.
			    		final Rect svRectLocal = new Rect();
			    		sv.getLocalVisibleRect(svRectLocal);
			    		final Rect svRectGlobal = new Rect();
			            sv.getGlobalVisibleRect(svRectGlobal);
			    		lyDatePicker.post(new Runnable()
			            {
			                public void run()
			                {
						    	final Rect lyRectLocal = new Rect();
								lyDatePicker.getLocalVisibleRect(lyRectLocal);
						    	final Rect lyRectGlobal = new Rect();
								lyDatePicker.getGlobalVisibleRect(lyRectGlobal);
						    	final int lyHeight = lyDatePicker.getHeight();
					    		// The part of the picker's height cut off by the viewport; 0 when
					    		// it is fully visible.
					    		final int lyHeightInvisible = lyHeight - lyRectLocal.height();
					    		// The gap between the right edges of the scroll view and the
					    		// picker. When it is at most 50 dp, the spacing below the picker
					    		// grows from 10 dp to 70 dp.
					    		final int margin = svRectGlobal.right - lyRectGlobal.right;
								final float displayScale = ProfileEditActivity.this.getResources().getDisplayMetrics().density;
					    		int extra = (int) (10 * displayScale);
					    		if (margin <= (50 * displayScale))
					    			extra += (int) (60 * displayScale);
					    		final int lyDistance = (svRectGlobal.bottom - lyRectGlobal.bottom);
					    		// At density 1, with a margin over 50: a picker height of 300 with
					    		// 200 visible gives 100 invisible and extra 10. With a viewport
					    		// top of 500 and a distance of 0, newPos is 500 + 100 + 10 - 0 =
					    		// 610, which is planned and applied at once.
					    		if ((lyHeightInvisible > 0) || (lyDistance < extra))
					    		{
						    		final int newPos = (svRectLocal.top + lyHeightInvisible + extra) - lyDistance;
						    		sv.planScrollBy(newPos);
						    		sv.doPlannedScroll();
					        	}
			            	}
			            });
			    	}
				}
	        });
        }
		// Created for every block, even when the date rows are hidden. It binds this block's
		// date_picker container to this block's date field.
		dvCustomDatePicker = new CustomDatePickerView(this, v.findViewById(R.id.date_picker), etDate);
        
        final EditText etPlace = (EditText) v.findViewById(R.id.place_text);
        // A type without a place hides both the place label row and its input.
        if (!Utilities.isMemberInfoRequirePlace(type))
        {
        	final LinearLayout lyPlace = (LinearLayout) v.findViewById(R.id.layout2);
        	lyPlace.setVisibility(View.GONE);
        	etPlace.setVisibility(View.GONE);
        }
        else
        	etPlace.setText(Utilities.acceptNull(currentPlace));
        
        final EditText etNote = (EditText) v.findViewById(R.id.note_text);
        // Hides the note row only for the type isMemberInfoRequireNote rejects; otherwise the
        // stored note is loaded.
        if (!isMemberInfoRequireNote(type))
        {
        	final LinearLayout lyNote = (LinearLayout) v.findViewById(R.id.layout3);
        	lyNote.setVisibility(View.GONE);
        	etNote.setVisibility(View.GONE);
        }
        else
        	etNote.setText(Utilities.acceptNull(currentNote));
        // pos counts children of the info layout, which begin with the name and gender rows.
        if (pos == -1)
            memberInfosLayout.addView(v);
        else
        	memberInfosLayout.addView(v, pos);
        // When set, the scroll target is the bottom of the child just before the last one
        // (getChildCount() - 2).
        if (scrollTo)
        {
        	final View neww = memberInfosLayout.getChildAt(memberInfosLayout.getChildCount() - 2);
        	final SuperScrollView sv = (SuperScrollView) findViewById(R.id.scrollView2);
        	final int xx = neww.getBottom();
        	final int yy = neww.getTop();
        	Log.e("FendeLix", "Top: " + yy + ", Bottom: " + xx + ", " + neww.getHeight());
            sv.planScrollBy(xx);
        }
    }

    @SuppressWarnings("unused")
	private void addViewDatePlace(final int idDate, final int idPlace, final String title, final String currentDate, final String currentPlace)
    {
    	final View v = getLayoutInflater().inflate(R.layout.member_birth_edit, null);
    	
        final TextView header = (TextView) v.findViewById(R.id.member_info_header);
        header.setText(title);
        
        final EditText etDate = (EditText) v.findViewById(R.id.date_text);
        if (currentDate != null)
            etDate.setText(currentDate);
        else
        	etDate.setText("");
        etDate.setId(idDate);
        
        final EditText etPlace = (EditText) v.findViewById(R.id.place_text);
        if (currentPlace != null)
        	etPlace.setText(currentPlace);
        else
        	etPlace.setText("");
        etPlace.setId(idPlace);
        
        final LinearLayout memberInfosLayout = (LinearLayout) findViewById(R.id.RelativeLayout3);
        memberInfosLayout.addView(v);
    }

    private EditText addView(final boolean firstInfo, final int id, final String title, final String current, final boolean initialCaps)
    {
    	final View v = getLayoutInflater().inflate(R.layout.member_info_edit, null);
        final TextView header = (TextView) v.findViewById(R.id.member_info_header);
        header.setText(title);
        final EditText text = (EditText) v.findViewById(R.id.member_info_text);
        if (current != null)
            text.setText(current);
        else
           text.setText("");
        text.setId(id);
        if (initialCaps)
        	text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        final LinearLayout memberInfosLayout = (LinearLayout) findViewById(R.id.RelativeLayout3);
        if (firstInfo)
        {
        	final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.topMargin = 0;
            header.setLayoutParams(layoutParams);
        }
        memberInfosLayout.addView(v);
        return text;
    }

    /**
     * Adds the two-field name row and gives the fields the fixed ids other methods look them up
     * by. initialCaps switches both to word capitalisation. firstInfo sets a 5 dp top margin on
     * the header, for example 10 px at density 2.0.
     */
    private Pair<EditText, EditText> addViewName(final boolean firstInfo, final int id, final int id2, final String title, final String text1, final String text2, final boolean initialCaps)
    {
    	final View v = getLayoutInflater().inflate(R.layout.info_edit_edits, null);
        final TextView header = (TextView) v.findViewById(R.id.member_info_header);
        header.setText(title);
        final EditText edit1 = (EditText) v.findViewById(R.id.info_edit_1);
        final EditText edit2 = (EditText) v.findViewById(R.id.info_edit_2);
        if (text1 != null)
        	edit1.setText(text1);
        else
        	edit1.setText("");
        if (text2 != null)
        	edit2.setText(text2);
        else
        	edit2.setText("");
        edit1.setId(id);
        edit2.setId(id2);
        if (initialCaps)
        {
        	edit1.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        	edit2.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        }
        final LinearLayout memberInfosLayout = (LinearLayout) findViewById(R.id.RelativeLayout3);
        if (firstInfo)
        {
        	final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        	final float displayScale = ProfileEditActivity.this.getResources().getDisplayMetrics().density;
            final int px5 = (int) (5 * displayScale);
            layoutParams.topMargin = px5;
            header.setLayoutParams(layoutParams);
        }
        memberInfosLayout.addView(v);
        return new Pair<EditText, EditText>(edit1, edit2);
    }
    
    /**
     * Adds the gender row. When known, radio0 is checked for current true and radio1 otherwise.
     * Callers pass !female, so radio1 means female.
     */
    private void addGenderView(final boolean firstInfo, final int id, final boolean known, final boolean current)
    {
    	final View v = getLayoutInflater().inflate(R.layout.member_gender_edit, null);
        final LinearLayout memberInfosLayout = (LinearLayout) findViewById(R.id.RelativeLayout3);
        memberInfosLayout.addView(v);
        if (known)
        	((RadioGroup) memberInfosLayout.findViewById(R.id.radioGroup1)).check(current ? R.id.radio0 : R.id.radio1);
    }
    
    /**
     * Refreshes the header from the live name fields, found by their fixed ids, through
     * getEditedName and formatNameProfile. An empty result shows the new_member string.
     */
    private void updateMemberNameTitle(final EditText etGivenName, final EditText etFamilyName)
    {
    	String name = Utilities.formatNameProfile(this, getEditedName((LinearLayout)findViewById(R.id.RelativeLayout3)));
		if (Utilities.isEmpty(name))
			name = getString(R.string.new_member);
    	final TextView tv = (TextView) findViewById(R.id.id_label_profile_name);
		tv.setText(name); 	        	
    }
    
    /**
     * Fills the main page in order: name row, gender row, then one block per stored info row and
     * one per couple info row with each spouse. All rows are merged into a single order by
     * ProfileActivity.findInfoPosition on (date, type) pairs.
     */
    private void initMemberPageNotes(final Member member, final FamilyDbSource dbManager, final Cursor cursorMemberInfos)
    {
		final String name = (member != null) ? (member.firstNameEx) : "";
    	// The stored name is split into given and family parts. For a new member, the empty name
    	// is split and then the first_name and last_name extras override whichever parts they
    	// supply.
    	final Pair<String, String> names = Utilities.extractNameGivenFamily(name);
		String nameGiven = names.first;
		String nameFamily = names.second;

	    if (member == null)
	    {
			if (getIntent().hasExtra("first_name"))
				nameGiven = getIntent().getStringExtra("first_name");
			if (getIntent().hasExtra("last_name"))
	            nameFamily = getIntent().getStringExtra("last_name");
	    }
	    
        final Pair<EditText, EditText> edits = addViewName(true, VIEW_ID_NAME_GIVEN, VIEW_ID_NAME_FAMILY, getResources().getString(R.string.name), nameGiven, nameFamily, true);
        final EditText etGivenName = edits.first;
        etGivenName.setHint(" " + getString(R.string.given_name));
        final EditText etFamilyName = edits.second;
        etFamilyName.setHint(" " + getString(R.string.family_name));
        etGivenName.setHintTextColor(Color.LTGRAY);
        etFamilyName.setHintTextColor(Color.LTGRAY);        
        // Only a focus request here; onResume forces the keyboard later.
        if (Utilities.isEmpty(etGivenName.getText().toString()))
        {
        	etGivenName.setFocusable(true);
        	etGivenName.setFocusableInTouchMode(true);
        	etGivenName.requestFocus();
        }
        
        // The title is set once from the prefilled fields. Both watchers below recompute it on
        // every text change.
        updateMemberNameTitle(etGivenName, etFamilyName);
        etGivenName.addTextChangedListener(new TextWatcher()
    	{

					@Override
					public void onTextChanged(final CharSequence s, final int start,	final int before, final int count)
					{
			        	updateMemberNameTitle(etGivenName, etFamilyName);
					}

					@Override
					public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after)
					{
					}

					@Override
					public void afterTextChanged(final Editable s)
					{
					}
        });
        etFamilyName.addTextChangedListener(new TextWatcher()
    	{

					@Override
					public void onTextChanged(final CharSequence s, final int start,	final int before, final int count)
					{
			        	updateMemberNameTitle(etGivenName, etFamilyName);
					}

					@Override
					public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after)
					{
					}

					@Override
					public void afterTextChanged(final Editable s)
					{
					}
        });
        
		final Pair<Boolean, Boolean> gender = getGender(member);
		// getGender returns (known, female), and !female is passed so radio0 is checked for a male
		// member.
		addGenderView(false, 10, gender.first, !gender.second);
		
		// addedInfos mirrors the info blocks already placed, so findInfoPosition can return an
		// index among them. Adding 2 skips the name and gender rows: if it returns 1, the block
		// goes in at child 3, after the name row, the gender row and the first block.
		final ArrayList<Pair<String, Integer>> addedInfos = new ArrayList<Pair<String,Integer>>();
        if (cursorMemberInfos != null)
        {
            cursorMemberInfos.moveToFirst();
            while (!cursorMemberInfos.isAfterLast())
            {
            	final int infoType = cursorMemberInfos.getInt(cursorMemberInfos.getColumnIndex("type"));
            	final Pair<String, Integer> newInfo = new Pair<String, Integer>(cursorMemberInfos.getString(cursorMemberInfos.getColumnIndex("date")), infoType);
				int pos = ProfileActivity.findInfoPosition(this, addedInfos, newInfo);
				addedInfos.add(pos, newInfo);
        		pos += 2; // name and gender views come first
                addViewInfo(cursorMemberInfos.getInt(cursorMemberInfos.getColumnIndex("_id")),
    	                		infoType,
    	                		Utilities.getMemberInfoLabel(this, cursorMemberInfos.getInt(cursorMemberInfos.getColumnIndex("type"))),
    	                		cursorMemberInfos.getString(cursorMemberInfos.getColumnIndex("info")),
    		   						cursorMemberInfos.getString(cursorMemberInfos.getColumnIndex("date")),
    									cursorMemberInfos.getString(cursorMemberInfos.getColumnIndex("place")),
    							cursorMemberInfos.getString(cursorMemberInfos.getColumnIndex("note")),
    											Utilities.isMemberInfoRequireInfo(cursorMemberInfos.getInt(cursorMemberInfos.getColumnIndex("type")), true), false, "", pos);
                cursorMemberInfos.moveToNext();
            }
        }
        
        // An fb_user_id extra adds an unsaved type 310 block prefilled with that value. On OK it
        // is inserted like any other new block, provided it is not empty.
        if (getIntent().hasExtra("fb_user_id"))
        {
        	final int info = 310;
    		addViewInfo(-1, info, Utilities.getMemberInfoLabel(ProfileEditActivity.this, info), getIntent().getStringExtra("fb_user_id"), "", "", "", 
    							Utilities.isMemberInfoRequireInfo(info, true), false, "");
        }
        
		// Couple info is loaded per spouse. getFamilyInfosSortedByLogic receives whether the
		// member is male plus both ids. Each label is suffixed with the spouse's name, the info
		// text is left empty, and extra is empty because these rows are updated by _id.
		if (member != null)
		{
			final List<Member> zSpouses = member.getSpouses(dbManager);
			for (final Member zSpouse : zSpouses)
			{
				final Cursor familyInfos = dbManager.getFamilyInfosSortedByLogic(member.getSex().equals(Member.Sex.SEX_MALE), member.getId(), zSpouse.getId());
		        familyInfos.moveToFirst();
				while (!familyInfos.isAfterLast())
	            {
					final Pair<String, Integer> newInfo = new Pair<String, Integer>(familyInfos.getString(familyInfos.getColumnIndex("date")), 
																																																familyInfos.getInt(familyInfos.getColumnIndex("type")));
					int pos = ProfileActivity.findInfoPosition(this, addedInfos, newInfo);
					addedInfos.add(pos, newInfo);
	        		pos += 2; // name and gender views come first
	                addViewInfo(familyInfos.getInt(familyInfos.getColumnIndex("_id")),
		                		familyInfos.getInt(familyInfos.getColumnIndex("type")),
		                		Utilities.getMemberInfoLabel(this, familyInfos.getInt(familyInfos.getColumnIndex("type"))) + " (" + Utilities.formatNameProfile(this, zSpouse.firstNameEx) + ")",
		                		"",
			   						familyInfos.getString(familyInfos.getColumnIndex("date")),
										familyInfos.getString(familyInfos.getColumnIndex("place")),
								familyInfos.getString(familyInfos.getColumnIndex("note")),
												Utilities.isMemberInfoRequireInfo(familyInfos.getInt(familyInfos.getColumnIndex("type")), true), false, "", pos);
	                familyInfos.moveToNext();
	            }
		        familyInfos.close();
			}
		}
    }
    
    /**
     * Only type 250 hides the note row.
     */
    boolean isMemberInfoRequireNote(final int type)
    {
        switch (type)
        {
            case 250:
                return false;
            default:
                return true;
        }
    }
    
    /**
     * Types that may appear only once per member. They are pruned from the picker lists when
     * already stored, and removed from them as soon as they are added.
     */
    private boolean isMemberInfoUnique(final int type)
    {
        return (type == 60) 
            || (type == 70) 
            || (type == 80);
    }
    
    /**
     * On the fields page, back returns to the main page instead of leaving the activity.
     */
    @Override
    public void onBackPressed()
    {
        final ViewFlipper vf = (ViewFlipper) findViewById(R.id.viewflipper);
    	final View currentView = vf.getCurrentView();
    	if (currentView.getId() == R.id.layout_fields)
    		backToMainPage();
    	else
    		super.onBackPressed();
    }
	
    /**
     * Multiple-choice adapter over info type codes. values is the very list passed in and is
     * pruned in place. Used types that are unique are removed, and 270, 280 and 260 are removed
     * unless the edited member has at least one spouse, which also covers every new member. Each
     * construction opens its own FamilyDbSource to check for spouses.
     */
    public class FieldsArrayAdapter extends ArrayAdapter<Integer>
    {
      private final Context context;
      private final List<Integer> values;

      public FieldsArrayAdapter(Context context, List<Integer> values, final List<Integer> valuesUsed)
      {
        super(context, android.R.layout.simple_list_item_multiple_choice, values);
        this.context = context;
        this.values = values;
        for (Integer valueUsed : valuesUsed)
        {
        	if (ProfileEditActivity.this.isMemberInfoUnique(valueUsed))
        		this.values.remove(valueUsed);
        }
        boolean spouseFound = false;
        final FamilyDbSource dbManager = new FamilyDbSource(ProfileEditActivity.this, getIntent().getStringExtra("FamilyName"));
        dbManager.open();
        final Member member = getMember(dbManager);
        if (member != null)
        {
        	final List<Member> zSpouses = member.getSpouses(dbManager);
    		if (zSpouses.size() > 0)
    			spouseFound = true;
        }
        dbManager.close();
        if (!spouseFound)
        {
	        this.values.remove(Integer.valueOf(270));
	        this.values.remove(Integer.valueOf(280));
	        this.values.remove(Integer.valueOf(260));
        }
      }

      /**
       * Inflates a fresh multiple-choice row and sets its text to the label of the type at this
       * position. The ListView applies the checked state to the CheckedTextView row itself.
       */
      @Override
      public View getView(int position, View convertView, ViewGroup parent)
      {
        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final CheckedTextView rowView = (CheckedTextView) inflater.inflate(android.R.layout.simple_list_item_multiple_choice, parent, false);
        final String txt = Utilities.getMemberInfoLabel(ProfileEditActivity.this, values.get(position));
        final TextView view = (TextView) rowView.findViewById(R.id.label);
        final ImageView view1 = (ImageView) rowView.findViewById(R.id.icon);
        rowView.setText(txt);
        return rowView;
      }
    }
    
    /**
     * Tag set on each info block by addViewInfo. viewId is the stored row id, or -1 for a new
     * block. infoType is the type code. extra holds the spouse id for couple blocks added from the
     * picker and is empty otherwise.
     */
    class InfoViewData
    {
    	int viewId;
        int infoType;
        String extra;
    }
}
