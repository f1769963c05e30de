/*
 * Shows one family member's profile as three pages in a ViewFlipper: relatives, dated information,
 * and photos. The member id and family name come from the launching intent, and most steps open a
 * short-lived FamilyDbSource for that family, read rows and rebuild views. Edits made elsewhere
 * are picked up in onResume by comparing the change counters kept in Utilities with snapshots held
 * in this activity. Relative and option actions store the chosen id or menu id in fields before
 * showing a managed dialog, and the dialog's click listener reads those fields later. Picker
 * results come back through onActivityResult, keyed by request codes.
 */
package com.fendelix.free;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.Pair;
import android.view.Display;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.fendelix.core.CustomDatePickerView;
import com.fendelix.core.ImageViewRoundedCorner;
import com.fendelix.free.Member.Sex;

import java.util.ArrayList;
import java.util.List;

public class ProfileActivity extends Activity
{
	/**
	 * The member being shown; onResume replaces it with a fresh load and finishes the activity
	 * when no row is found.
	 */
	private Member member = null;
	/**
	 * Row id of the member's info of type 310, or -1 when none was seen during the last notes
	 * build; it decides whether the menus offer link or unlink.
	 */
	int facebookInfoId = -1;
	
	/**
	 * Snapshots of the global change counters from the last time each part of the screen was
	 * rebuilt; a part is rebuilt when Utilities reports a higher value.
	 */
	private int levelMemberPhotoChange = 0;
	private int levelMemberNotesChange = 0;
	private int levelMemberHierarchyChange = 0;
	private int levelNamesFormatChange = 0;

	/**
	 * Child positions inside the ViewFlipper; slideToPage and the photo actions compare
	 * getDisplayedChild() against these.
	 */
	private static final int PAGE_INDEX_RELATIVES    = 0;
	private static final int PAGE_INDEX_INFORMATION  = 1;
	private static final int PAGE_INDEX_PHOTOS       = 2;
		
	/**
	 * Fling limits in pixels and pixels per second: a swipe must move at least 120 horizontally,
	 * drift no more than 250 vertically and move faster than 200 per second.
	 */
	private static final int SWIPE_MIN_DISTANCE = 120;
	private static final int SWIPE_MAX_OFF_PATH = 250;
	private static final int SWIPE_THRESHOLD_VELOCITY = 200;
	
	/**
	 * Request codes for startActivityForResult; their values 1 to 4 do not clash with the
	 * add-relative menu ids (10, 11, 12, 15, 16), which are also used as request codes by the
	 * member picker.
	 */
	private static final int ACTIVITY_RESULT_ID_PHOTO_ADD = 1;
	private static final int ACTIVITY_RESULT_ID_PHOTO_CHANGE = 2;
	private static final int ACTIVITY_RESULT_ID_EDIT_INFO = 3;
	private static final int ACTIVITY_RESULT_ID_FACEBOOK_LINK = 4;
	
	private View mainview;
	private GestureDetector gestureDetector;
	private ViewFlipper vf;
	float displayScale;
	int dp_3;
	int dp_5;
	
	/**
	 * Selection state written by the options* helpers just before a dialog is shown and read by
	 * that dialog's listener; lastSelectedMemberIndex is the 1-based row position within its
	 * section.
	 */
	private String selectedMemberId = "";
	private int lastSelectedMemberIndex = 0;
	private int lastSelectedMenuId = -1;
	private String lastSelectedObjectId = "";

	/**
	 * Ids for managed dialogs handled in onCreateDialog; DIALOG_MENU_ID_* values are menu item ids
	 * inside those dialogs and belong to a separate number space, so DIALOG_ID_OPTIONS sharing 16
	 * with DIALOG_MENU_ID_ADD_MOTHER causes no clash.
	 */
	private static final int DIALOG_ID_FATHER = 27;
	private static final int DIALOG_ID_MOTHER = 29;
	private static final int DIALOG_ID_ADD_RELATIVE_MAX	= 31;
	private static final int DIALOG_ID_ADD_RELATIVE_MIN	= 32;
	private static final int DIALOG_ID_ADD_RELATIVE_FATHER = 33;
	private static final int DIALOG_ID_ADD_RELATIVE_MOTHER = 34;	
	private static final int DIALOG_ID_ADD_METHOD	= 22;
	private static final int DIALOG_ID_SIBLING = 23;
	private static final int DIALOG_ID_SPOUSE = 24;
	private static final int DIALOG_ID_CHILD = 20;
	private static final int DIALOG_MENU_ID_ADD_FATHER = 15;
	private static final int DIALOG_MENU_ID_ADD_MOTHER = 16;
	private static final int DIALOG_MENU_ID_REMOVE_MEMBER = 35;	
	private static final int DIALOG_MENU_ID_FACEBOOK = 37;	
	private static final int DIALOG_MENU_ID_METHOD_IMPORT = 38;
	private static final int DIALOG_MENU_ID_NAMES_FORMAT = 39;
	private static final int DIALOG_ID_NAMES_FORMAT = 40;
	private static final int DIALOG_MENU_ID_MOVE = 41;
	private static final int DIALOG_ID_MOVE_SIBLINGS = 42;
	private static final int DIALOG_MENU_ID_MOVE_UP = 43;
	private static final int DIALOG_MENU_ID_MOVE_DOWN = 44;
	private static final int DIALOG_ID_MOVE_CHILDREN = 45;
	
	private static final int DIALOG_ID_OPTIONS_BOOKADD= 0x1;
	private static final int DIALOG_ID_OPTIONS_BOOKREMOVE= 0x2;
	private static final int DIALOG_ID_OPTIONS_PHOTOADD = 0x4;
	private static final int DIALOG_ID_OPTIONS_PHOTOREMOVE = 0x8;
	
	private static final int DIALOG_MENU_ID_ADD_RELATIVE = 9;
	private static final int DIALOG_MENU_ID_ADD_SIBLING = 10;
	private static final int DIALOG_MENU_ID_ADD_SPOUSE = 11;
	private static final int DIALOG_MENU_ID_ADD_CHOLD = 12;
	private static final int DIALOG_MENU_ID_METHOD_ADD = 13;
	private static final int DIALOG_MENU_ID_METHOD_SELECT = 14;
	private static final int DIALOG_ID_OPTIONS = 16;
	
	
	private static final int DIALOG_MENU_ID_SHOW_TREE = 1;
	private static final int DIALOG_MENU_ID_BOOKMARK_ADD = 2;
	private static final int DIALOG_MENU_ID_BOOKMARK_REMOVE= 3;

	private static final int DIALOG_MENU_ID_PHOTO_ADD = 4;
	private static final int DIALOG_MENU_ID_PHOTO_REMOVE = 5;
	private static final int DIALOG_MENU_ID_PHOTO_CHANGE = 6;
	
	private static final int DIALOG_MENU_ID_EDIT_INFO = 7;
	
	private static final int DIALOG_MENU_ID_REMOVE_CHILD = 8;
	private static final int DIALOG_MENU_ID_REMOVE_SIBLING = 17;
	private static final int DIALOG_MENU_ID_REMOVE_SPOUSE = 25;
	private static final int DIALOG_MENU_ID_REMOVE_PARENT = 28;
	
	private static final int DIALOG_MENU_ID_SHOW_PROFILE = 26;
		
	/**
	 * Rows drawn in the siblings and children sections by the last rebuild; the move dialogs use
	 * them to decide whether moving up or down is possible.
	 */
	private int countSiblings = 0;
	private int countChildren = 0;
	
	/**
	 * Slides the incoming page in from one full parent width to the right over 400 ms with
	 * accelerating speed; it is paired with outToLeftAnimation for forward moves.
	 */
	public static Animation inFromRightAnimation() 
	{
		Animation inFromRight = new TranslateAnimation(
		        Animation.RELATIVE_TO_PARENT,  +1.0f, Animation.RELATIVE_TO_PARENT,  0.0f,
		        Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   0.0f
		);
		inFromRight.setDuration(400);
		inFromRight.setInterpolator(new AccelerateInterpolator());
		return inFromRight;
	}
	
	/**
	 * Moves the outgoing page one parent width to the left, matching inFromRightAnimation so the
	 * two pages travel together.
	 */
	public static Animation outToLeftAnimation()
	{
		   Animation outtoLeft = new TranslateAnimation(
		           Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,  -1.0f,
		           Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,  0.0f
		   );
		   outtoLeft.setDuration(400);
		   outtoLeft.setInterpolator(new AccelerateInterpolator());
		   return outtoLeft;
	}
	
	/**
	 * Backward pair: the new page enters from the left while outToRightAnimation pushes the old
	 * one out to the right.
	 */
	public static Animation inFromLeftAnimation()
	{
		Animation inFromLeft = new TranslateAnimation(
		        Animation.RELATIVE_TO_PARENT,  -1.0f, Animation.RELATIVE_TO_PARENT,  0.0f,
		        Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   0.0f
		);
		inFromLeft.setDuration(400);
		inFromLeft.setInterpolator(new AccelerateInterpolator());
		return inFromLeft;
	}
	
	public static Animation outToRightAnimation()
	{
		Animation outtoRight = new TranslateAnimation(
		        Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,  +1.0f,
		        Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,  0.0f
		);
		outtoRight.setDuration(400);
		outtoRight.setInterpolator(new AccelerateInterpolator());
		return outtoRight;
	}
	
	@Override
	protected void onPause() 
	{
		 // The shared CustomActivity hook runs before the platform's onPause.
		 CustomActivity.onPauseCustom(this);
		 super.onPause();		
	}
	
	@Override
	protected void onResume()
	{
		 CustomActivity.onResumeCustom(this);		 
		 super.onResume();
		 
		 // Reloads the member from the database so changes saved by other screens are shown.
		 member = getMember();

		 if (member == null)
			 this.finish();
		 else
		 {
			 // Each part is refreshed only when its global counter has grown since this activity
			 // last rebuilt it, so an unchanged profile costs one member query.
			 if (this.levelMemberPhotoChange < Utilities.getLevelMemberPhotoChange(this))
				 updatePhoto(false);
			 
			 if (levelNamesFormatChange < Utilities.getLevelNamesFormatChange(this))
				 initMemberName(member);
			 
			 if (this.levelMemberNotesChange < Utilities.getLevelMemberNotesChange(this))
				 updateNotes();
			 
			 // Relatives show formatted names, so a change of name format also forces a rebuild.
			 // onCreate takes no hierarchy snapshot, so the first resume rebuilds relatives
			 // whenever the stored counter is above zero.
			 if (this.levelMemberHierarchyChange < Utilities.getLevelMemberHierarchyChange(this) || levelNamesFormatChange < Utilities.getLevelNamesFormatChange(this))
				 updateHierarchy(member);
			 
			 // The names-format snapshot is written only after both checks above have read the old
			 // value; updating it earlier would skip the hierarchy rebuild.
			 levelNamesFormatChange = Utilities.getLevelNamesFormatChange(this);
		 }
	}
	
	@Override
    protected void onSaveInstanceState(Bundle outState) 
	{
		 // Puts a marker int under the key "abc" before the superclass adds the view state.
		 outState.putInt("abc", 1);
		 super.onSaveInstanceState(outState);
    }
	

	@Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) 
	{
	      Log.e("FendeLix", "onRestoreInstanceState");
	      super.onRestoreInstanceState(savedInstanceState);
    }	
	
	/**
	 * Sets the small header avatar: a 40x45 dp scaled photo with rounded corners when the member
	 * has one, otherwise a padded gender placeholder. Tapping it slides to the photos page.
	 */
	private void initMemberPhotoIconPro(Member member)
	{
		ImageViewRoundedCorner iv = (ImageViewRoundedCorner)findViewById(R.id.icon);
		Bitmap memberPhotoBitmap = null;

		final int WIDTH = 40;
		final int HEIGHT = 45; 
		
		float displayScale = getResources().getDisplayMetrics().density;
		// dp values become pixels through the display density; at density 2.0 the avatar is 80x90
		// px and dp_2 is 4 px.
		final int width = (int)(WIDTH * displayScale);
		final int height = (int)(HEIGHT * displayScale);
		final int dp_2 = (int)(2*displayScale);
		

		if (member != null)
			memberPhotoBitmap = member.getPhotoBitmap(Utilities.getFamilyPath(this), width, height);
		
		if (memberPhotoBitmap != null)
		{
			// Photos fill the view edge to edge with rounded corners; placeholders below get 2 dp
			// padding and FIT_CENTER so the drawable keeps its proportions.
			iv.setRounded(true);
			iv.setScaleType(ScaleType.CENTER);	
			iv.setPadding(0, 0, 0, 0);
			iv.setImageBitmap(Utilities.smartScaledBitmap(memberPhotoBitmap, true, width, height,false));
		}
		else
		{
			iv.setRounded(false);
			iv.setScaleType(ScaleType.FIT_CENTER);	
			iv.setPadding(dp_2, dp_2, dp_2, dp_2);
			if (member.getSex() == Sex.SEX_FEMALE)
				iv.setImageResource(R.drawable.female);
			else
				iv.setImageResource(R.drawable.member);
		}
		
		iv.setOnClickListener(new  OnClickListener() 
		{
            public void onClick(View v) 
            {
            	slideToPage(2);
            }
		});
	 }
	
	
	/**
	 * Draws the father row and then the mother row, showing "[ unknown ]" for a missing parent.
	 * Existing parents get show/remove options, and missing ones offer the add-method dialog.
	 * Returns true when at least one parent exists. A caller may pass an open dbManager to share;
	 * with null this method opens and closes its own.
	 */
	private boolean initMemberParents(final Member member,FamilyDbSource dbManager)
	{
		final boolean reusedDbManager = dbManager != null;
		if (!reusedDbManager)
		{
 			dbManager = new FamilyDbSource(this, getIntent().getStringExtra("FamilyName"));
			dbManager.open();
		}
 
		final Member father = member.getFather(this,dbManager);

		RelativeLayout parentsLayout = (RelativeLayout)findViewById(R.id.layout_parents);
		// The section is cleared first because this method is called again after parents are added
		// or removed.
		parentsLayout.removeAllViews();
		
		// The father gets view index 1 and id 1 with a male placeholder; the mother's row (index
		// 2, id 2) is then placed below it by setRelativeLayout.
		RelativeLayout rlRelative = setRelativeLayout(parentsLayout,father,1,"parent_",1,Sex.SEX_MALE);
		if (father != null)
		{
			rlRelative.setOnLongClickListener(new OnLongClickListener()
			{
				public boolean onLongClick(View v) 
				{
					optionsFather(father.getId());
					// Returning false leaves the long press unconsumed.
					return false;
				}
			});
			
			ImageView ivOptions = (ImageView)rlRelative.findViewById(R.id.options_image);
			ivOptions.setOnClickListener(new OnClickListener() 
			{
				  public void onClick(View arg0) 
				  {
					  optionsFather(father.getId());
			      }
			}   
			);
		}
		else
		{
			rlRelative.setOnLongClickListener(new OnLongClickListener()
			{
				public boolean onLongClick(View v) 
				{
					// With no father yet, the menu id is stored so the add-method dialog knows the
					// new member must be male and which request code to use.
					optionsAdd(DIALOG_MENU_ID_ADD_FATHER);
					return false;
				}
			});
			
			ImageView ivOptions = (ImageView)rlRelative.findViewById(R.id.options_image);
			ivOptions.setOnClickListener(new OnClickListener() 
			{
				  public void onClick(View arg0) 
				  {
					  optionsAdd(DIALOG_MENU_ID_ADD_FATHER);
			      }
			}   
			);
		}

		final Member mother = member.getMother(this,dbManager);
		
		RelativeLayout rlRelativeMother = setRelativeLayout(parentsLayout,mother,2,"parent_",2,Sex.SEX_FEMALE);

		if (mother != null)
		{
			rlRelativeMother.setOnLongClickListener(new OnLongClickListener()
			{
				public boolean onLongClick(View v) 
				{
					optionsMother(mother.getId());
					return false;
				}
			});

			ImageView ivOptions = (ImageView)rlRelativeMother.findViewById(R.id.options_image);
			ivOptions.setOnClickListener(new OnClickListener() 
			{
				  public void onClick(View arg0) 
				  {
					  optionsMother(mother.getId());
			      }
			}   
			);
		}
		else
		{
			rlRelativeMother.setOnLongClickListener(new OnLongClickListener()
			{
				public boolean onLongClick(View v) 
				{
					optionsAdd(DIALOG_MENU_ID_ADD_MOTHER);
					return false;
				}
			});
			
			ImageView ivOptions = (ImageView)rlRelativeMother.findViewById(R.id.options_image);
			ivOptions.setOnClickListener(new OnClickListener() 
			{
				  public void onClick(View arg0) 
				  {
					  optionsAdd(DIALOG_MENU_ID_ADD_MOTHER);
			      }
			}   
			);
		}
		
		// A manager passed in by the caller stays open for the caller to close.
		if (!reusedDbManager)
			dbManager.close();	
		
		return !(father == null && mother == null);
	}
	
	/**
	 * Inflates one relative row holding the name, a 30x30 photo, the options icon and a click that
	 * opens that relative's profile, then appends it to the container. Rows after the first are
	 * placed BELOW the previous row. viewIndex is 1-based, so the previous row sits at child
	 * position viewIndex-2; for example the third sibling (index 3) goes below child 1. The given
	 * id only needs to be unique inside this container, which is why each section can start
	 * numbering at 1.
	 */
	private RelativeLayout setRelativeLayout(RelativeLayout parent,final Member child,int viewIndex,String viewTagPrefix,int viewLastId,Sex defaultGender)
	{
		
		RelativeLayout rlRelative = (RelativeLayout)getLayoutInflater().inflate(R.layout.relative_item, null);
		TextView ntv = (TextView)rlRelative.findViewById(R.id.label);
		ntv.setText( ((child != null)?  Utilities.formatNameProfile(this, child.firstNameEx) : "[ "+getString(R.string.unknown)+" ]"));
		rlRelative.setTag(viewTagPrefix+viewIndex);
		rlRelative.setId(viewLastId);
		RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		if (viewIndex > 1)
		{
			RelativeLayout previousChild = (RelativeLayout)parent.getChildAt(viewIndex - 2);
			int previousChildId = previousChild.getId();
			relativeParams.addRule(RelativeLayout.BELOW,previousChildId);
		}
		
		// Padding is read before setBackgroundResource and written back afterwards, because
		// setting a background drawable can replace the layout's padding with the drawable's own.
		int bottom = rlRelative.getPaddingBottom();
		int top    = rlRelative.getPaddingTop();
		int right  = rlRelative.getPaddingRight();
		int left   = rlRelative.getPaddingLeft();
		
		rlRelative.setBackgroundResource(android.R.drawable.list_selector_background);
		
		rlRelative.setPadding(left,top,right,bottom);
		rlRelative.setLayoutParams(relativeParams);
		
		// Unknown relatives get no click target because there is no profile to open.
		if (child != null)
			rlRelative.setOnClickListener(new OnClickListener()
			{
	            public void onClick(View v) 
	            {
	            	Utilities.gotoProfileActivity(ProfileActivity.this, child.getId());
	            }
	        });
		
		Utilities.setPhoto((ImageViewRoundedCorner)rlRelative.findViewById(R.id.icon),child,Utilities.getFamilyPath(this),30,30,0,defaultGender);
		
		parent.addView(rlRelative);
		
		return rlRelative;
	}	
	
	/**
	 * Rebuilds the siblings section from member.getSiblings, skipping the entry that is the member
	 * object itself, and numbering the remaining rows from 1. The count of drawn rows is stored in
	 * countSiblings for the move dialog. The section and its label are hidden when the list is
	 * empty.
	 */
	private boolean initMemberSiblings(final Member member,FamilyDbSource dbManager,int lastId)
	{
		final boolean reusedDbManager = dbManager != null;
		if (!reusedDbManager)
		{
 			dbManager = new FamilyDbSource(this, getIntent().getStringExtra("FamilyName"));
			dbManager.open();
		}
		
		RelativeLayout siblingsContainer = (RelativeLayout)findViewById(R.id.layout_siblings);		
		siblingsContainer.removeAllViews();
		
		int i = 0;
		List<Member> siblings = new ArrayList<Member>();

		siblings = member.getSiblings(this,dbManager);
		
		for(final Member child : siblings)
		{
			
			// This is a reference comparison, so the member is skipped only when getSiblings
			// returns this very object.
			if (child == member)
				continue;
			i++;			
			// i changes as the loop runs, so a final copy is taken for the listeners; each row
			// keeps its own 1-based position.
			final int iSnap= i;
			
			RelativeLayout rlRelative = setRelativeLayout(siblingsContainer,child,i,"sibling_",lastId,Sex.SEX_UNKNOWN);
			
			// lastId goes up once per row, so the rows in this container get ids lastId, lastId+1,
			// and so on, which the BELOW rules resolve against.
			lastId++;

			rlRelative.setOnLongClickListener(new OnLongClickListener()
			{
				public boolean onLongClick(View v) 
				{
					optionsSibling(child.getId(),iSnap);
					return false;
				}
			});
			
			
			ImageView ivOptions = (ImageView)rlRelative.findViewById(R.id.options_image);
			ivOptions.setOnClickListener(new OnClickListener() 
			{
				  public void onClick(View arg0) 
				  {
					  optionsSibling(child.getId(),iSnap);
			      }
			}   
			);

		}
		this.countSiblings = i;
		
		TextView siblingsLabel = (TextView)findViewById(R.id.id_label_siblings);
		
		RelativeLayout siblingsLayout = (RelativeLayout)findViewById(R.id.layout_siblings);		
		
		if (siblings.size() < 1)
		 {
			siblingsLabel.setVisibility(View.GONE);
			siblingsLayout.setVisibility(View.GONE);
		 }
		 else
		 {
			siblingsLabel.setVisibility(View.VISIBLE);
			siblingsLayout.setVisibility(View.VISIBLE);
		 }		
		
		if (!reusedDbManager)
			dbManager.close();
		
		return siblings.size() > 0;	
	}	
	
	
	/**
	 * Stores which relation is being added (father, mother, sibling, spouse or child) before
	 * showing the add-method dialog, whose listener reads it.
	 */
	private void optionsAdd(int menuId)
	{
		this.lastSelectedMenuId = menuId;
		showDialog(DIALOG_ID_ADD_METHOD);		
	}
	
	private void optionsMother(String relativeId)
	{
		this.selectedMemberId = relativeId;
		showDialog(DIALOG_ID_MOTHER);		
	}
	
	private void optionsFather(String relativeId)
	{
		this.selectedMemberId = relativeId;
		showDialog(DIALOG_ID_FATHER);		
	}
	
	/**
	 * removeDialog runs before showDialog so the cached dialog is rebuilt, because its "move" item
	 * depends on the current countSiblings.
	 */
	private void optionsSibling(String relativeId,int index)
	{
		this.selectedMemberId = relativeId;
		this.lastSelectedMemberIndex = index;
		removeDialog(DIALOG_ID_SIBLING);
		showDialog(DIALOG_ID_SIBLING);	
	}
	
	/**
	 * Same pattern as the siblings section, for every spouse returned by getSpouses; each row gets
	 * show-profile and remove options, and the section is hidden when there are no spouses.
	 */
	private boolean initMemberSpouse(final Member member,FamilyDbSource dbManager,int lastId)
	{
		final boolean reusedDbManager = dbManager != null;
		if (!reusedDbManager)
		{
 			dbManager = new FamilyDbSource(this, getIntent().getStringExtra("FamilyName"));
			dbManager.open();
		}
		
		RelativeLayout spousesLayout = (RelativeLayout)findViewById(R.id.layout_spouses);		
		spousesLayout.removeAllViews();
		
		int i = 0;

		for (final Member zSpouse : member.getSpouses(dbManager))
		{

			i++;
			
			RelativeLayout rlRelative = setRelativeLayout(spousesLayout,zSpouse,i,"spouse_",lastId,Sex.SEX_UNKNOWN);
						
			lastId++;
			rlRelative.setOnLongClickListener(new OnLongClickListener()
			{
				public boolean onLongClick(View v) 
				{
					optionsSpouse(zSpouse.getId());
					return false;
				}
			});
			
			ImageView ivOptions = (ImageView)rlRelative.findViewById(R.id.options_image);
			ivOptions.setOnClickListener(new OnClickListener() 
			{
				  public void onClick(View arg0) 
				  {
					  optionsSpouse(zSpouse.getId());
			      }
			}   
			);

		}

		TextView spouseLabel = (TextView)findViewById(R.id.id_label_spouse);
		if (i == 0)
		{
			spouseLabel.setVisibility(View.GONE);
			spousesLayout.setVisibility(View.GONE);
		}
		else
		{
			spouseLabel.setVisibility(View.VISIBLE);
			spousesLayout.setVisibility(View.VISIBLE);
		}		
		
		if (!reusedDbManager)
			dbManager.close();
		
		return i > 0;
	}
	
	private void optionsSpouse(String relativeId)
	{
		this.selectedMemberId = relativeId;
		showDialog(DIALOG_ID_SPOUSE);	
	}
	
	
	/**
	 * The child dialog is also rebuilt each time because its move item depends on countChildren.
	 */
	private void optionsChild(String relativeId,int index)
	{
		this.selectedMemberId = relativeId;
		this.lastSelectedMemberIndex = index;
		removeDialog(DIALOG_ID_CHILD);
		showDialog(DIALOG_ID_CHILD);		
	}
	
	/**
	 * Rebuilds the children section in the order returned by getChildren and keeps the row count
	 * in countChildren. That order is the one the move up/down options change.
	 */
	private boolean initMemberChildren(final Member member,FamilyDbSource dbManager,int lastId)
	{
		final boolean reusedDbManager = dbManager != null;
		if (!reusedDbManager)
		{
 			dbManager = new FamilyDbSource(this, getIntent().getStringExtra("FamilyName"));
			dbManager.open();
		}
		
		RelativeLayout childrenLayout = (RelativeLayout)findViewById(R.id.layout_children);		
		childrenLayout.removeAllViews();
		
		int i = 0;
		for(final Member child : member.getChildren(this,dbManager))
		{

			i++;

			final int iSnap =i;
			
			RelativeLayout rlRelative = setRelativeLayout(childrenLayout,child,i,"child_",lastId,Sex.SEX_UNKNOWN);
			
			lastId++;

			rlRelative.setOnLongClickListener(new OnLongClickListener()
			{
				public boolean onLongClick(View v) 
				{
					optionsChild(child.getId(),iSnap);
					return false;
				}
			});
			
			
			ImageView ivOptions = (ImageView)rlRelative.findViewById(R.id.options_image);
			ivOptions.setOnClickListener(new OnClickListener() 
			{
				  public void onClick(View arg0) 
				  {
					  optionsChild(child.getId(),iSnap);
			      }
			}   
			);

		}

		
		this.countChildren = i;
		
		TextView childrenLabel = (TextView)findViewById(R.id.id_label_children);
		RelativeLayout childLayout = (RelativeLayout)findViewById(R.id.layout_children);
		if (i == 0)
		{
			childrenLabel.setVisibility(View.GONE);
			childLayout.setVisibility(View.GONE);
		}
		else
		{
			childrenLabel.setVisibility(View.VISIBLE);
			childLayout.setVisibility(View.VISIBLE);
		}
		
		if (!reusedDbManager)
			dbManager.close();
		
		return i > 0;
	}
	
	/**
	 * Inflates one info row (header and text) and inserts it at child position pos. When a
	 * listener or an icon resource (>= 0) is supplied, the action layout with a tappable image is
	 * used; with null and -1 the plain layout is used. The first row gets a 5 dp top margin on its
	 * header.
	 */
	private View addView(LinearLayout memberInfosLayout, String title, String infoText,boolean firstInfo,OnClickListener onClickListener,int resourceId,int pos)
	{
		boolean layoutComplex = onClickListener != null || resourceId >= 0;
		LayoutInflater inflater = (LayoutInflater)getLayoutInflater();
		View v=inflater.inflate(!layoutComplex?R.layout.member_info:R.layout.member_info_view_action, null);
		TextView header=(TextView)v.findViewById(R.id.member_info_header);
		header.setText(title);
		TextView text=(TextView)v.findViewById(R.id.member_info_text);
		text.setText(infoText);
		
		if (firstInfo)
		{
			// RelativeLayout params are used here because the header sits inside a RelativeLayout
			// in the inflated row.
			RelativeLayout.LayoutParams  layoutParams = new RelativeLayout.LayoutParams(
	                ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	
					float displayScale = getResources().getDisplayMetrics().density;
			
			layoutParams.topMargin = (int)(5*displayScale);
			header.setLayoutParams(layoutParams);
		}

		if (layoutComplex)
		{
			ImageView iv=(ImageView)v.findViewById(R.id.action_image);
			if (onClickListener != null)
	    		iv.setOnClickListener(onClickListener);
			if (resourceId >= 0)
				iv.setImageResource(resourceId);
		}
		
		memberInfosLayout.addView(v,pos);
		return v;
		
	}
	
	/**
	 * Returns the index at which newInfo (date text, info type) should be inserted so that
	 * addedInfos stays ordered: undated entries come first and are sorted by type, then dated
	 * entries by year, month and day. A new entry goes before the first entry it precedes, so ties
	 * land after existing equal entries. Example: existing years [1950, 1980]; a new 1970 entry
	 * stops at 1980 and returns 1. A new undated entry of type 3 before an undated type 5 entry
	 * returns 0.
	 */
	static int findInfoPosition(Activity activity, ArrayList<Pair<String,Integer>>  addedInfos,Pair<String,Integer>  newInfo)
	{
		String newDate = newInfo.first;
		int    newType = newInfo.second;
		
		CustomDatePickerView.DateInfo newDateInfo;
		// An empty date is never parsed; the default DateInfo stands for "no date", which the loop
		// detects by year == -1.
		if (!Utilities.isEmpty(newDate))
			newDateInfo = CustomDatePickerView.detectDate(activity,newDate);
		else
		 	newDateInfo = new CustomDatePickerView.DateInfo();


		for (int i = 0;i<addedInfos.size();i++)
		{
			String currDate = addedInfos.get(i).first;
			int    currType = addedInfos.get(i).second;

			CustomDatePickerView.DateInfo currDateInfo;
			if (!Utilities.isEmpty(currDate))
				currDateInfo = CustomDatePickerView.detectDate(activity,currDate);
			else
				currDateInfo = new CustomDatePickerView.DateInfo();		
			
			// An undated new entry can only go in front of another undated entry of a higher type;
			// otherwise it moves past it, and past every dated entry.
			if (newDateInfo.year == -1) // empty date
			{
				if (currDateInfo.year == -1)
				{
					if (newType < currType)
						return i;
				}	
				
				continue;
			}
			
			// A dated new entry goes in front of the first undated entry, which cannot happen in a
			// list kept in this order unless undated entries sit at the front.
			if (currDateInfo.year == -1)
				return i;
			
			if (newDateInfo.year < currDateInfo.year)
				return i;	

			if (newDateInfo.year == currDateInfo.year)
			{
				if (newDateInfo.month < currDateInfo.month)
					return i;

				if (newDateInfo.month == currDateInfo.month)
				{
					if (newDateInfo.day < currDateInfo.day)
						return i;					
				}
			}	
		}
		
		// When nothing later precedes the new entry, it is appended at the end.
		return addedInfos.size();
	}
	
	/**
	 * Builds the map button for a place string: an icon id and a click listener that opens a geo
	 * URI in the maps app package named in the intent. When that app cannot resolve the intent, it
	 * returns (-1, null), so addView falls back to the plain row layout.
	 */
	private Pair<Integer,OnClickListener> adjustPlaceMapButton(String place)
	{
		OnClickListener onClickListener = null;
		int resourceId = -1;
		Pair<String, String> map = Utilities.extractMap(place, true);
		String query;
		// Without extracted coordinates the search text is the place itself, with its newlines
		// turned into ", " so it reads as one query line.
		if (!Utilities.isMap(map))
		{
			 query = Utilities.extractMapInverse(place).replace("\n", ", ");
		}
		else
			query = map.first + "," + map.second;
		
		Uri uri = Uri.parse("geo:"+map.first+","+map.second+ "?q=" + query);
		final Intent intent = new Intent(Intent.ACTION_VIEW, uri);				
		intent.setPackage("com.google.android.apps.maps");
		// resolveActivity checks that an activity can handle the intent before a button is
		// offered, so a tap never starts an intent that nothing can receive.
		if (intent.resolveActivity(getPackageManager()) != null)
		{
			resourceId = R.drawable.logo_maps_96px_clr;
			onClickListener = new OnClickListener()
			{
				  public void onClick(View arg0) 
				  {
					  ProfileActivity.this.startActivity(intent);
			      }
			};
		}	

		return new Pair<Integer, View.OnClickListener>(resourceId, onClickListener);
	}
	
	/**
	 * Fills the information page from two sources: the member's own info rows, and the family info
	 * rows shared with each spouse, which are labelled with the spouse's name. Every row is placed
	 * with findInfoPosition, and addedInfos mirrors the views one to one, so the returned index is
	 * also a valid LinearLayout position. It also records facebookInfoId and dims the arrows that
	 * lead to this page when nothing was found. The caller owns dbManager.
	 */
	private boolean initMemberPageNotes(Member member,FamilyDbSource dbManager)
	{
		boolean memberNotesFound = false;
		boolean firstInfo = true;
		
		LinearLayout memberInfosLayout  = (LinearLayout)findViewById(R.id.RelativeLayout3);
		memberInfosLayout.removeAllViews();		
		ArrayList<Pair<String,Integer>>  addedInfos = new ArrayList<Pair<String, Integer>>();
		
		Cursor cursor = dbManager.getMemberInfosSortedByLogic(member.getId());
		
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) 
		{
			OnClickListener onClickListener = null;
			int resourceId = -1;
			
			// Any row at all counts as found, and that controls the empty text and arrow opacity
			// below.
			memberNotesFound = true;

			final int infoType = cursor.getInt(cursor.getColumnIndex("type"));
			String infoText = Utilities.getMemberInfoTxt(this,cursor);
			String place = Utilities.getMemberInfoPlace(cursor);
			
			// 310: Facebook link info
			if (infoType == 310)
			{
					final String infoInfo = cursor.getString(cursor.getColumnIndex("info"));
					
					// The row id is kept so the menu can later unlink by clearing this row.
					facebookInfoId = cursor.getInt(cursor.getColumnIndex("_id"));
					
					resourceId = R.drawable.fb_f_logo__blue_80;
					
					onClickListener = new OnClickListener() 
					{
						  public void onClick(View arg0) 
						  {
							    // The stored info value is appended to the profile URL, so the
							    // button opens that account in a browser or app that handles the
							    // URL.
							    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.facebook.com/app_scoped_user_id/"+infoInfo));
						    	ProfileActivity.this.startActivity(browserIntent);
						  }
					};
			}
			else		
			if (!Utilities.isEmpty(place))
			{
				Pair<Integer,OnClickListener> placeMapButton = adjustPlaceMapButton(place);
				resourceId = placeMapButton.first;
				onClickListener = placeMapButton.second;
			}
			
			// The date and type used for ordering are read straight from the cursor columns.
			Pair<String,Integer>  newInfo =  new Pair<String, Integer>(cursor.getString(cursor.getColumnIndex("date")),cursor.getInt(cursor.getColumnIndex("type")));
			int pos =  findInfoPosition(this, addedInfos,newInfo);
			addedInfos.add(pos,newInfo);

			addView(memberInfosLayout,Utilities.getMemberInfoLabel(this,infoType),infoText,firstInfo,onClickListener,resourceId,pos);
			
			firstInfo = false;

			cursor.moveToNext();
		}
		
		cursor.close();		
		
		for (final Member zSpouse : member.getSpouses(dbManager))
		{
			Sex sex = member.getSex();
			// The family query takes whether this member is the male side, so the member and
			// spouse ids can be matched to the right columns.
			Cursor familyInfos = dbManager.getFamilyInfosSortedByLogic(sex.equals(Sex.SEX_MALE), member.getId(), zSpouse.getId());
			
			familyInfos.moveToFirst();
			while (!familyInfos.isAfterLast()) 
			{
				memberNotesFound = true;
				
				OnClickListener onClickListener = null;
				int resourceId = -1;
				String place = Utilities.getMemberInfoPlace(familyInfos);
				if (!Utilities.isEmpty(place))
				{
					Pair<Integer,OnClickListener> placeMapButton = adjustPlaceMapButton(place);
					resourceId = placeMapButton.first;
					onClickListener = placeMapButton.second;
				}
				
				Pair<String,Integer>  newInfo =  new Pair<String, Integer>(familyInfos.getString(familyInfos.getColumnIndex("date")),familyInfos.getInt(familyInfos.getColumnIndex("type")));
				int pos = findInfoPosition(this,addedInfos,newInfo);
				addedInfos.add(pos,newInfo);

				addView(memberInfosLayout,Utilities.getMemberInfoLabel(this,familyInfos.getInt(familyInfos.getColumnIndex("type")))+ " ("+Utilities.formatNameProfile(this, zSpouse.firstNameEx)+")",Utilities.getMemberInfoTxt(this,familyInfos),firstInfo,onClickListener,resourceId,pos);
				
				firstInfo = false;
				
				familyInfos.moveToNext();
			}
			
			familyInfos.close();			
		}

		TextView tvEmptyInfo = (TextView)findViewById(R.id.empty_info);
		if (tvEmptyInfo != null)
			tvEmptyInfo.setVisibility(memberNotesFound?View.GONE:View.VISIBLE);
		
		ImageView ivHierarchyNotes = (ImageView)findViewById(R.id.hierarchy_notes_imageview);		
		ImageView ivNotesNotes = (ImageView)findViewById(R.id.notes_notes_imageview);		
		ImageView ivPhotoNotes = (ImageView)findViewById(R.id.photo_notes_imageview);
	
		// Alpha 255 shows the arrows fully; 40 leaves them faint, a hint that the target page is
		// empty. They still receive taps.
		int alpha = memberNotesFound?255:40;
		ivHierarchyNotes.setAlpha(alpha);
		ivHierarchyNotes.invalidate();
		ivNotesNotes.setAlpha(alpha);
		ivNotesNotes.invalidate();
		ivPhotoNotes.setAlpha(alpha);
		ivPhotoNotes.invalidate();
		
		return memberNotesFound;
	}
	
	/**
	 * Builds a 50x50 dp rounded thumbnail for one photo object. Tapping it shows that photo in the
	 * large view, records it as the selected object and plays the shake animation as feedback.
	 */
	private View initMemberPagePhotoListImage(String objectId,final String objectFile)
	{
		float displayScale = getResources().getDisplayMetrics().density;
		final int width = (int)(50*displayScale);
		final int height = (int)(50*displayScale);
		final int dp_2 = (int)(2*displayScale);

		LinearLayout viewParent  = new LinearLayout(this);
		LinearLayout.LayoutParams paramsRect = new LinearLayout.LayoutParams(width, height);
	  	
		viewParent.setLayoutParams(paramsRect);
		viewParent.setGravity(Gravity.CENTER);
		viewParent.setBackgroundResource(R.layout.rounded_corners_try1);

		ImageView imagePhoto =  new ImageViewRoundedCorner(this);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
		params.rightMargin = dp_2;
		params.leftMargin = dp_2;
		imagePhoto.setScaleType(ScaleType.CENTER);
		imagePhoto.setLayoutParams(params);
		// The file is decoded near the target size and then scaled to exactly width x height,
		// which keeps memory low for many thumbnails.
		imagePhoto.setImageBitmap(Utilities.smartScaledBitmap(Utilities.smartBitmapPro(Utilities.getFamilyPath(this)+ "/"+ objectFile, width, height), true, width, height, false));
		
		imagePhoto.setOnClickListener(new  OnClickListener()
		{
			public void onClick(View arg0) 
			{
				showPhoto(objectId,objectFile);
				Animation shake = AnimationUtils.loadAnimation(ProfileActivity.this, R.anim.shake);
	            arg0.startAnimation(shake);
			}
		});
		
		return imagePhoto;
	}
	
	/**
	 * lastSelectedObjectId is set before the large view is drawn; the remove and change photo
	 * actions act on whatever it holds.
	 */
	private boolean showPhoto(String objectId,String objectFile)
	{
		this.lastSelectedObjectId = objectId;
		return initMemberPagePhotoCurrent(objectFile);
	}
	
	/**
	 * Rebuilds the horizontal thumbnail strip from the member's object ids. The selection is
	 * cleared first, and the strip is shown only when there are two or more photos, since a single
	 * photo is already the large view.
	 */
	private void initMemberPagePhotoList(Member member)
	{
		lastSelectedObjectId = "";
		HorizontalScrollView photosHScroll  = (HorizontalScrollView)findViewById(R.id.photos_scroll);
		LinearLayout photosHScrollLayout    = (LinearLayout)findViewById(R.id.photos_scroll_layout);
		photosHScrollLayout.removeAllViews();
		
		FamilyDbSource dbManager = new FamilyDbSource(this, getIntent().getStringExtra("FamilyName"));
		dbManager.open();

		List<String> objectsId = dbManager.getMemberObjectsId(member.id);
		photosHScroll.setVisibility(objectsId.size() > 1 ?View.VISIBLE:View.GONE);
		for(final String objectId:objectsId)
		{
				String objectFile = dbManager.getObjectFile(objectId);
				photosHScrollLayout.addView(initMemberPagePhotoListImage(objectId,objectFile));
		}
		
		dbManager.close();
	}
	
	
	/**
	 * Shows objectFile in the large photo view, scaled to the screen width minus a 29 dp margin,
	 * and hides it in favour of the empty text when decoding returns null. Example: a 720 px wide
	 * screen at density 2.0 gives 720 - (int)(58.5) = 662 px. The height argument -1 leaves height
	 * to the aspect ratio.
	 */
	private boolean initMemberPagePhotoCurrent(String objectFile)
	{
		boolean memberPhotoFound = true;
		ImageView jpgView = (ImageView) findViewById(R.id.profile_full_photo);

		Display display = getWindowManager().getDefaultDisplay(); 
		int width = display.getWidth();
		float displayScale = getResources().getDisplayMetrics().density;
		width = width - (int)( 29*displayScale + 0.5f);
		
		Bitmap memberBitmap = Utilities.smartBitmapPro(Utilities.getFamilyPath(this) + "/"+objectFile, width,-1);
		
		jpgView.setImageBitmap(Utilities.smartScaledBitmap(memberBitmap, true, width, 0));
		// The check uses the decoded bitmap, so an empty file name or an unreadable file both
		// count as no photo.
		memberPhotoFound = memberBitmap != null;

		jpgView.setVisibility(memberPhotoFound?View.VISIBLE:View.GONE);		

		TextView tvEmptyPhoto = (TextView)findViewById(R.id.empty_photo);
		if (tvEmptyPhoto != null)
			tvEmptyPhoto.setVisibility(!memberPhotoFound?View.VISIBLE:View.GONE);
		
		return memberPhotoFound;	
	}
	
	/**
	 * Rebuilds the photo page and picks the large photo: with selectLast, the last object id in
	 * the member's list; otherwise the member's profile photo file and its object id. When neither
	 * is present, both strings stay empty and the empty text is shown. Returns whether a photo is
	 * displayed.
	 */
	private boolean initMemberPagePhoto(Member member, boolean selectLast)
	{
		initMemberPagePhotoList(member);
		
		String objectId = "";
		String objectFile = "";		
		
		FamilyDbSource dbManager = new FamilyDbSource(this, getIntent().getStringExtra("FamilyName"));
		dbManager.open();
		
		if (selectLast)
		{
			List<String> objectsIds = dbManager.getMemberObjectsId(member.id);
			if (objectsIds.size() >= 1)
			{
				objectId = objectsIds.get(objectsIds.size() - 1);
				objectFile = dbManager.getObjectFile(objectId);
			}	
		}
		else	
		{
			if (!Utilities.isEmpty(member.profilePhoto))
			{
				objectFile = member.profilePhoto;
				objectId = dbManager.getObjectByMemberFile(member.id,objectFile);
			}
		}

		dbManager.close();
		
		return showPhoto(objectId,objectFile);	
	}
	
	
	/**
	 * Shows or hides the parents block and the empty-relatives text together, and dims the arrows
	 * that lead to the relatives page when there is nothing to show.
	 */
	private void updateMemberRelativesNote(boolean	show)
	{
		TextView parentsLabel   = (TextView)findViewById(R.id.id_label_parents);
		RelativeLayout rlParents      = (RelativeLayout)findViewById(R.id.layout_parents);	
		
		parentsLabel.setVisibility(show?View.VISIBLE:View.GONE);
		rlParents.setVisibility(show?View.VISIBLE:View.GONE);
		
		TextView tvEmptyHier = (TextView)findViewById(R.id.empty_hierarchy);
		tvEmptyHier.setVisibility(!show?View.VISIBLE:View.GONE);
		
		ImageView ivHierarchyNotes = (ImageView)findViewById(R.id.hierarchy_hierarchy_imageview);		
		ImageView ivNotesNotes = (ImageView)findViewById(R.id.notes_hierarchy_imageview);		
		ImageView ivPhotoNotes = (ImageView)findViewById(R.id.photo_hierarchy_imageview);
	
		int alpha = show?255:40;
		ivHierarchyNotes.setAlpha(alpha);
		ivHierarchyNotes.invalidate();
		ivNotesNotes.setAlpha(alpha);
		ivNotesNotes.invalidate();
		ivPhotoNotes.setAlpha(alpha);
		ivPhotoNotes.invalidate();		
	}
	
	
	/**
	 * Rebuilds all four relative sections with one shared database manager and shows the empty
	 * text only if every section is empty. Each init call is the left operand of its ||, so it
	 * always runs and a found relative never skips a later section. Every section starts its view
	 * ids at 1, which works because the ids are only resolved inside their own container.
	 */
	private void initMemberPageHierarchy(Member member,FamilyDbSource dbManager)
	{
		final boolean reusedDbManager = dbManager != null;
		if (!reusedDbManager)
		{
 			dbManager = new FamilyDbSource(this, getIntent().getStringExtra("FamilyName"));
			dbManager.open();
		}
		
		boolean hierarchyFound = false;
		int lastId = 1;
		if (initMemberParents(member,dbManager) || hierarchyFound)
				hierarchyFound = true;
		else
				hierarchyFound = false;
		
		if (initMemberSiblings(member,dbManager,lastId) || hierarchyFound)
			hierarchyFound = true;
		else
			hierarchyFound = false;
		
		if (initMemberSpouse(member,dbManager,lastId) || hierarchyFound)
			hierarchyFound = true;
		else
			hierarchyFound = false;
		
		if (initMemberChildren(member,dbManager,lastId) || hierarchyFound)
			hierarchyFound = true;
		else
			hierarchyFound = false;
		
		
		updateMemberRelativesNote(hierarchyFound);
		
		if (!reusedDbManager)
			dbManager.close();
	}
	
	/**
	 * Loads the member from a database opened just for this read, so every call sees the latest
	 * stored data; it returns null when the row is missing.
	 */
	private Member getMember()
	{
 		FamilyDbSource dbManager = new FamilyDbSource(this, getIntent().getStringExtra("FamilyName"));
		dbManager.open();
		Member member = dbManager.getMember(getIntent().getStringExtra("memberIndex"));
		dbManager.close();	
		return member;
	}
	
	/**
	 * Snapshots the photo counter first so onResume does not repeat this work, then refreshes the
	 * header avatar, the photo page and the opacity of the arrows that lead to the photos page.
	 */
	private void updatePhoto(boolean selectLast)
	{
		levelMemberPhotoChange = Utilities.getLevelMemberPhotoChange(this);
		Member member = getMember();

		initMemberPhotoIconPro(member);
		
		boolean memberPhotoFound = initMemberPagePhoto(member, selectLast);
		
		
		ImageView ivHierarchyPhoto  = (ImageView)findViewById(R.id.hierarchy_photo_imageview);		
		ImageView ivNotesPhoto      = (ImageView)findViewById(R.id.notes_photo_imageview);		
		ImageView ivPhotoPhoto      = (ImageView)findViewById(R.id.photo_photo_imageview);
	
		int alpha = memberPhotoFound?255:40;
		ivHierarchyPhoto.setAlpha(alpha);
		ivHierarchyPhoto.invalidate();
		ivNotesPhoto.setAlpha(alpha);
		ivNotesPhoto.invalidate();
		ivPhotoPhoto.setAlpha(alpha);
		ivPhotoPhoto.invalidate();
	}
	
	private void initMemberName(Member member)
	{
		TextView tv=(TextView)findViewById(R.id.id_label_profile_name);
		tv.setText(Utilities.formatNameProfile(this, member.firstNameEx));
	}
	
	/**
	 * Builds the whole screen once after the layout is set: loads the member, fills all three
	 * pages, wires the arrow icons on each page to move the flipper, and attaches the swipe
	 * detector to the root layout. The arrow listeners read the flipper field when tapped, so
	 * assigning it later in this method works.
	 */
	public void init()
	{
		displayScale = getResources().getDisplayMetrics().density;
		// Rounded dp-to-pixel values; at density 1.5, dp_3 is (int)(4.5 + 0.5) = 5 px.
		dp_3 = (int)(3*displayScale + 0.5f);
		dp_5 = (int)(5*displayScale + 0.5f);
		
		
		FamilyDbSource dbManager = new FamilyDbSource(this, getIntent().getStringExtra("FamilyName"));
		dbManager.open();		
		member = dbManager.getMember(getIntent().getStringExtra("memberIndex"));
		boolean memberPhotoFound = false;
 		// With no member, the pages stay empty but the navigation is still wired; onResume then
 		// finishes the activity.
 		if (member != null)
		{
			initMemberPhotoIconPro(this.member);
			initMemberName(this.member);	
			initMemberPageHierarchy(this.member,dbManager);	
			initMemberPageNotes(this.member,dbManager);
			
			memberPhotoFound = initMemberPagePhoto(this.member, false);
		}
		
		ImageView ivHierarchyNotes = (ImageView)findViewById(R.id.hierarchy_notes_imageview);
		ivHierarchyNotes.setOnClickListener(new View.OnClickListener() 
        {
			public void onClick(View v) 
            {
				// Forward moves enter from the right and showNext; backward moves enter from the
				// left and showPrevious. The flipper wraps around at either end.
				vf.setInAnimation(inFromRightAnimation());
				vf.setOutAnimation(outToLeftAnimation());
				vf.showNext();
            }
		});
        
		ImageView ivHierarchyPhoto = (ImageView)findViewById(R.id.hierarchy_photo_imageview);
		ivHierarchyPhoto.setOnClickListener(new View.OnClickListener() 
        {
			public void onClick(View v) 
            {
				vf.setInAnimation(inFromLeftAnimation());
				vf.setOutAnimation(outToRightAnimation());
				vf.showPrevious();
            }
		});        
		
		ImageView ivNotesPhoto  = (ImageView)findViewById(R.id.notes_photo_imageview);
		ivNotesPhoto.setOnClickListener(new View.OnClickListener() 
        {
			public void onClick(View v) 
            {
				vf.setInAnimation(inFromRightAnimation());
				vf.setOutAnimation(outToLeftAnimation());
				vf.showNext();
            }
		});        	
		

		
		
		ImageView ivNotesHierarchy = (ImageView)findViewById(R.id.notes_hierarchy_imageview);
		ivNotesHierarchy.setOnClickListener(new View.OnClickListener() 
        {
			public void onClick(View v) 
            {
				vf.setInAnimation(inFromLeftAnimation());
				vf.setOutAnimation(outToRightAnimation());
				vf.showPrevious();
            }
		});        
		
		ImageView ivPhotoHiearachy = (ImageView)findViewById(R.id.photo_hierarchy_imageview);
		ivPhotoHiearachy.setOnClickListener(new View.OnClickListener() 
        {
			public void onClick(View v) 
            {
				vf.setInAnimation(inFromRightAnimation());
				vf.setOutAnimation(outToLeftAnimation());
				vf.showNext();
            }
		});
	
		
		ImageView ivPhotoNotes      = (ImageView)findViewById(R.id.photo_notes_imageview);
		ivPhotoNotes.setOnClickListener(new View.OnClickListener() 
        {
			public void onClick(View v) 
            {
				vf.setInAnimation(inFromLeftAnimation());
				vf.setOutAnimation(outToRightAnimation());
				vf.showPrevious();
            }
		});        	
		
        // init never calls updatePhoto, so the photo arrows are dimmed here instead.
        if (!memberPhotoFound)
        {
        	ivHierarchyPhoto.setAlpha(40);
    		ivHierarchyPhoto.invalidate();
    		ivNotesPhoto.setAlpha(40);
    		ivNotesPhoto.invalidate();
    		
    		ImageView ivPhotoPhoto =	(ImageView)findViewById(R.id.photo_photo_imageview);
    		ivPhotoPhoto.setAlpha(40);
    		ivPhotoPhoto.invalidate(); 
        }
		
		gestureDetector = new GestureDetector(new MyGestureDetector());
		mainview = findViewById(R.id.RelativeLayout1);			 
		
		vf = (ViewFlipper)findViewById(R.id.viewflipper);
		// A launcher can ask to open directly on the information page; this happens without
		// animation.
		if (getIntent().getBooleanExtra("forwardToInfo", false))
			vf.showNext();

		mainview.setOnTouchListener(new OnTouchListener()
		{
		     public boolean onTouch(View v, MotionEvent event)
		     {
		          // Every touch on the root layout goes to the detector, which consumes it because
		          // onDown returns true.
		          return gestureDetector.onTouchEvent(event);
		     }
		});	
		
		dbManager.close();		
	}	
	
	
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{ 
		Log.e("FendeLix","onCreate");
		// Counters are captured before the views are built so that onResume only refreshes parts
		// changed after this point.
		levelMemberPhotoChange = Utilities.getLevelMemberPhotoChange(this);
		levelMemberNotesChange = Utilities.getLevelMemberNotesChange(this);
		levelNamesFormatChange = Utilities.getLevelNamesFormatChange(this);
		
		super.onCreate(savedInstanceState);

		// The shared helper sets the content layout and header; when it reports failure, init is
		// skipped and the views are not built.
		boolean fine = CustomActivity.onCreateCustom(this,R.layout.profile_pro, "", R.drawable.profile,getIntent().getStringExtra("FamilyName"),DIALOG_ID_OPTIONS);
		if (fine)
			this.init();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
	    menuInflater.inflate(R.menu.profile, menu);
	    menuInflater.inflate(R.menu.common, menu);
	    return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// The bookmark and link items are found by position (1 and 5) in the combined inflated
		// menus, so reordering the menu resources changes which items get these titles and icons.
		MenuItem itemBookmark =  menu.getItem(1);
	    
		if (itemBookmark != null)
		{
			String title = getResources().getString(R.string.add_bookmark);
			int icon = R.drawable.bookmark_add_icon;
			if (Utilities.checkBookmark(this, member.getId()))
			{
				title = getString(R.string.remove_bookmark);
				icon = R.drawable.bookmark_remove; 
			}
			itemBookmark.setTitle(title);
			itemBookmark.setIcon(icon);
		}
		
		MenuItem itemFacebook =  menu.getItem(5);
		if (itemFacebook != null)
		{
			itemFacebook.setTitle(facebookInfoId == -1? getString(R.string.link_fb) : getString(R.string.unlink_fb));
			itemFacebook.setIcon(facebookInfoId == -1? R.drawable.fb_f_logo__blue_link : R.drawable.fb_f_logo__blue_unlink);
		}
	    
	    return super.onPrepareOptionsMenu(menu);		
	}
	
	
	@Override
	protected void onStart() 
	{
	    super.onStart();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		// Shared items are handled by Utilities first; the switch then handles this screen's items
		// and sets done for them. The link item leaves done as returned by Utilities.
		boolean done = Utilities.onOptionsItemSelected(this, item.getItemId());
		
	    // Handle item selection
	    switch (item.getItemId()) 
	    {
	        case R.id.graph_item:
	        	Utilities.gotoGraphActivity(this, member.getId());
	        	done = true;
	        	break;
	        case R.id.bookmarks_item:
				if (!Utilities.checkBookmark(this,member.getId()))
				{
					Utilities.addBookmarkPaid(this,member.getId());
				}
				else
				{
					Utilities.removeBookmark(this,member.getId(),true);
				}
	        	done = true;
	            break;
	        case R.id.notes_item:
	        	Utilities.editMemberNotes(this,getIntent().getStringExtra("memberIndex"),3);
	        	done = true;
	            break;
	        case R.id.photo_item:
	        	optionAddPhoto();
	        	done = true;
	            break;
	        case R.id.item_add_relative:
	        	optionAddRelative();
	        	done = true;
	            break;
	        case R.id.item_facebook_link: 
	        	optionFacebook();
	            break;
	        case R.id.item_remove_member:
	        	optionRemoveMember();
	        	done = true;
	            break;
	        case (R.id.names_format_profile_menuitem):
	        	Utilities.optionNamesFormat(this, DIALOG_ID_NAMES_FORMAT);
	        	done = true;
	        	break;
	        default:
	    }
	    return done;
	}
	
	/**
	 * Gender that a new relative must have for the chosen relation: male for a father, female for
	 * a mother, and the opposite of the member for a spouse (a male member needs a female spouse,
	 * any other member a male one); siblings and children are unrestricted.
	 */
	private Sex getRequiredGender(int menuId)
	{
		return menuId == DIALOG_MENU_ID_ADD_FATHER?Sex.SEX_MALE:
			   menuId == DIALOG_MENU_ID_ADD_MOTHER?Sex.SEX_FEMALE:
			   menuId == DIALOG_MENU_ID_ADD_SPOUSE?(member.getSex().equals(Sex.SEX_MALE)?Sex.SEX_FEMALE:Sex.SEX_MALE):Sex.SEX_UNKNOWN;
	}
	
	/**
	 * Builds every dialog of this screen as an IconContextMenu. Dialogs that depend on current
	 * counts or selection are removed by their callers before being shown again, so they are
	 * rebuilt here; the others are created once and cached by the platform. Their listeners read
	 * the fields at click time, so stored selections stay current. Unknown ids go to
	 * CustomActivity and then to the superclass.
	 */
	@Override
    protected Dialog onCreateDialog(final int dialogId)  
    {
 		Dialog dialog;
		if (dialogId == DIALOG_ID_ADD_METHOD)
		{
			Resources resources = this.getResources();
			IconContextMenu iconContextMenu = new IconContextMenu(this, dialogId);
			iconContextMenu.addItem(resources, getString(R.string.add_member), R.drawable.all_members_add, DIALOG_MENU_ID_METHOD_ADD);
			iconContextMenu.addItem(resources, getString(R.string.select_member), R.drawable.all_members_sub , DIALOG_MENU_ID_METHOD_SELECT);
			iconContextMenu.addItem(resources, getString(R.string.import_member_fb), R.drawable.fb_f_logo__blue_import  , DIALOG_MENU_ID_METHOD_IMPORT);  
			iconContextMenu.setOnClickListener(new IconContextMenu.IconContextMenuOnClickListener() 
			{	
				public void onClick(int menuId) 
				{

					switch(menuId)
					{
						case DIALOG_MENU_ID_METHOD_IMPORT: 
								
								// Import takes the stored relation as its request code and the
								// gender that relation requires.
								Utilities.optionImportFacebook(ProfileActivity.this, "", lastSelectedMenuId, getRequiredGender(lastSelectedMenuId), false);
							break;
						case (DIALOG_MENU_ID_METHOD_ADD):
						{
							// Prefills for the new-member form: a father gets the member's family
							// name and male gender, a mother gets female gender, a sibling gets
							// the family name, a spouse gets the gender opposite to the member,
							// and a child inherits the family name only from a male member.
							boolean genderFixed = false;
							boolean genderFemale = false;
							String nameFamily = "";
							
							if (lastSelectedMenuId == DIALOG_MENU_ID_ADD_FATHER)
							{
								genderFixed = true;
								genderFemale = false;
								nameFamily = Utilities.extractNameGivenFamily(member.firstNameEx).second;
							}
							else
							if (lastSelectedMenuId == DIALOG_MENU_ID_ADD_MOTHER)
							{
								genderFixed = true;
								genderFemale = true;
							}		
							else
							if (lastSelectedMenuId == DIALOG_MENU_ID_ADD_SIBLING)
							{
								nameFamily = Utilities.extractNameGivenFamily(member.firstNameEx).second;
							}
							else
							if (lastSelectedMenuId == DIALOG_MENU_ID_ADD_SPOUSE)
							{
								genderFixed = true;
								genderFemale = member.getSex() == Sex.SEX_MALE?true:false;
							}
							else
							if (lastSelectedMenuId == DIALOG_MENU_ID_ADD_CHOLD)
							{
								if (member.getSex() == Sex.SEX_MALE)
									nameFamily = Utilities.extractNameGivenFamily(member.firstNameEx).second;
							}
							
							
							Utilities.addMemberInput(ProfileActivity.this, 
								lastSelectedMenuId, 
								genderFixed, 
								genderFemale, 
								"", 
								nameFamily, 
								"", "");
							break;
						}
						
						case (DIALOG_MENU_ID_METHOD_SELECT):
						{
							Intent intent = new Intent(ProfileActivity.this,MembersSelectActivity.class);
							intent.putExtra("FamilyName", getIntent().getStringExtra("FamilyName"));
							if (lastSelectedMenuId == DIALOG_MENU_ID_ADD_FATHER)
							{
								intent.putExtra("title", getString(R.string.select_father)+":");
								// The picker query text excludes the current member by id and, for
								// parents and spouses, limits gender; 0 is used for the father and
								// 1 for the mother.
								intent.putExtra("querySelection","_id != '" + getIntent().getStringExtra("memberIndex") + "'");
								intent.putExtra("queryFilter","gender = " + "0");
							}
							else
							if (lastSelectedMenuId  == DIALOG_MENU_ID_ADD_MOTHER)
							{
								intent.putExtra("title", getString(R.string.select_mother)+":");
								intent.putExtra("querySelection","_id != '" + getIntent().getStringExtra("memberIndex") + "'");
								intent.putExtra("queryFilter","gender = " + "1");
							}
							else
							if (lastSelectedMenuId == DIALOG_MENU_ID_ADD_SIBLING)
							{
								intent.putExtra("title", getString(R.string.select_sibling)+":");
								intent.putExtra("querySelection","_id != '" + getIntent().getStringExtra("memberIndex") + "'");								
							}
							else
							if (lastSelectedMenuId == DIALOG_MENU_ID_ADD_SPOUSE)
							{
								intent.putExtra("title", getString(R.string.select_spouse)+":");
								intent.putExtra("querySelection","_id != '" + getIntent().getStringExtra("memberIndex") + "'");								
								intent.putExtra("queryFilter","gender = " + (member.getSex().equals(Sex.SEX_MALE)?"1":"0"));
							}
							else
							if (lastSelectedMenuId == DIALOG_MENU_ID_ADD_CHOLD)
							{
								intent.putExtra("title", getString(R.string.select_child)+":");
								intent.putExtra("querySelection","_id != '" + getIntent().getStringExtra("memberIndex") + "'");
							}

							// The relation's menu id is used as the request code, so
							// onActivityResult knows which link to create from the chosen member.
							startActivityForResult(intent, lastSelectedMenuId);
							break;
						}
					}
				}
	        });
			dialog = iconContextMenu.createMenu("");
		}
		else
		if ((dialogId == DIALOG_ID_ADD_RELATIVE_MAX) ||
			(dialogId == DIALOG_ID_ADD_RELATIVE_MIN) ||
			(dialogId == DIALOG_ID_ADD_RELATIVE_FATHER) ||
			(dialogId == DIALOG_ID_ADD_RELATIVE_MOTHER))
		{
			Resources resources = this.getResources();
			IconContextMenu iconContextMenu = new IconContextMenu(this, dialogId);
			
			// MAX offers both parents, FATHER or MOTHER only the missing one, and MIN neither;
			// sibling, spouse and child are always offered.
			if ((dialogId == DIALOG_ID_ADD_RELATIVE_MAX) || (dialogId == DIALOG_ID_ADD_RELATIVE_FATHER))
				iconContextMenu.addItem(resources, resources.getString(R.string.add_father), R.drawable.parents_add  , DIALOG_MENU_ID_ADD_FATHER);
			if ((dialogId == DIALOG_ID_ADD_RELATIVE_MAX) || (dialogId == DIALOG_ID_ADD_RELATIVE_MOTHER))
				iconContextMenu.addItem(resources, resources.getString(R.string.add_mother), R.drawable.parents_add  , DIALOG_MENU_ID_ADD_MOTHER);
			iconContextMenu.addItem(resources, resources.getString(R.string.add_sibling), R.drawable.parents_add  , DIALOG_MENU_ID_ADD_SIBLING);
			iconContextMenu.addItem(resources, resources.getString(R.string.add_spouse), R.drawable.parents_add  , DIALOG_MENU_ID_ADD_SPOUSE);
			iconContextMenu.addItem(resources, resources.getString(R.string.add_child), R.drawable.parents_add  , DIALOG_MENU_ID_ADD_CHOLD);
			iconContextMenu.setOnClickListener(new IconContextMenu.IconContextMenuOnClickListener() 
			{	
				public void onClick(int menuId) 
				{
					lastSelectedMenuId = menuId;
					
					// A sibling is linked through a shared parent, so without a father or mother a
					// message is shown instead of the add-method dialog.
					if (menuId == DIALOG_MENU_ID_ADD_SIBLING)
					{
						if ((member.getFather(ProfileActivity.this) == null) &&
						 	(member.getMother(ProfileActivity.this) == null))
						{
							AlertDialog.Builder myadd=new AlertDialog.Builder(ProfileActivity.this);
							myadd.setTitle(getResources().getString(R.string.add_sibling));

							myadd.setMessage(ProfileActivity.this.getString(R.string.member_must_has));
							myadd.setNegativeButton(ProfileActivity.this.getString(R.string.close), null);   
							myadd.show();
						}
						else
							showDialog(DIALOG_ID_ADD_METHOD);
					}					
					else
						showDialog(DIALOG_ID_ADD_METHOD);
				}
	        });
			dialog = iconContextMenu.createMenu("");
		}
		else
		if ((dialogId == DIALOG_ID_MOVE_SIBLINGS) ||
			(dialogId == DIALOG_ID_MOVE_CHILDREN))
		{
			Resources resources = this.getResources();
			IconContextMenu iconContextMenu = new IconContextMenu(this, dialogId);
			// Up is offered only below the first row and down only above the last; with 3 children
			// and row 3 selected, only up appears.
			if (lastSelectedMemberIndex > 1)
				iconContextMenu.addItem(resources,  getString(R.string.move_up), R.drawable.relatives_move_up, DIALOG_MENU_ID_MOVE_UP);
			if (lastSelectedMemberIndex < (dialogId == DIALOG_ID_MOVE_SIBLINGS? this.countSiblings:this.countChildren))				
				iconContextMenu.addItem(resources,  getString(R.string.move_down), R.drawable.relatives_move_down, DIALOG_MENU_ID_MOVE_DOWN);
			
			iconContextMenu.setOnClickListener(new IconContextMenu.IconContextMenuOnClickListener() 
			{		
				public void onClick(int menuId) 
				{
					// Up becomes -1 and down +1; the siblings variant also passes the member id,
					// while the children variant passes an empty string.
					final int relativePos = menuId == DIALOG_MENU_ID_MOVE_UP?-1:menuId == DIALOG_MENU_ID_MOVE_DOWN?1:0;
					boolean moved = Utilities.moveChild(ProfileActivity.this,selectedMemberId,dialogId == DIALOG_ID_MOVE_SIBLINGS?member.id:"",relativePos);
					if (moved)
					{
						if (dialogId == DIALOG_ID_MOVE_SIBLINGS)
						{
							// The member's cached list is marked stale before the section is
							// rebuilt, otherwise the old order would be drawn again.
							member.siblingsCached = false;
							initMemberSiblings(member,null,1);
						}
						else
						{
							member.childrenCached = false;							
							initMemberChildren(member,null,1);
						}
						Toast.makeText(ProfileActivity.this, getString(R.string.moved), Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(ProfileActivity.this, getString(R.string.move_error), Toast.LENGTH_LONG).show();						
						
				}
	        });
			dialog = iconContextMenu.createMenu("");
		}		
		else
		if (dialogId == DIALOG_ID_SIBLING)
		{
			Resources resources = this.getResources();
			IconContextMenu iconContextMenu = new IconContextMenu(this, dialogId);
			iconContextMenu.addItem(resources,  getString(R.string.show_profile), R.drawable.profile, DIALOG_MENU_ID_SHOW_PROFILE);
			// Moving only makes sense with two or more siblings.
			if (countSiblings > 1)
				iconContextMenu.addItem(resources,  getString(R.string.move_sibling), R.drawable.relatives_move, DIALOG_MENU_ID_MOVE);
			iconContextMenu.addItem(resources,  getString(R.string.remove_sibling), R.drawable.parents_remove  , DIALOG_MENU_ID_REMOVE_SIBLING); 
					iconContextMenu.setOnClickListener(new IconContextMenu.IconContextMenuOnClickListener() 
					{		
								
						public void onClick(int menuId) 
						{
							switch(menuId)
							{
								case DIALOG_MENU_ID_REMOVE_SIBLING:
									// The sibling is unlinked with the member id passed along, and
									// then the sibling list and the overall empty state are
									// refreshed.
									Utilities.removeChild(ProfileActivity.this, selectedMemberId,member.id);
									member.siblingsCached = false;
									initMemberSiblings(member,null,1);
									updateMemberRelativesGeneral(member);
									break;
							    case DIALOG_MENU_ID_SHOW_PROFILE:
							    	Utilities.gotoProfileActivity(ProfileActivity.this, selectedMemberId);
							    	break;     	
								case DIALOG_MENU_ID_MOVE:
									removeDialog(DIALOG_ID_MOVE_SIBLINGS);
									showDialog(DIALOG_ID_MOVE_SIBLINGS);
									break;
							}
						}
			         });
			dialog = iconContextMenu.createMenu("");			
		}
		else
		if (dialogId == DIALOG_ID_CHILD)
		{
			Resources resources = this.getResources();
			IconContextMenu iconContextMenu = new IconContextMenu(this, dialogId);
			iconContextMenu.addItem(resources,  getString(R.string.show_profile), R.drawable.profile, DIALOG_MENU_ID_SHOW_PROFILE);
			if (this.countChildren > 1)
				iconContextMenu.addItem(resources,  getString(R.string.move_child), R.drawable.relatives_move, DIALOG_MENU_ID_MOVE);
			iconContextMenu.addItem(resources,  getString(R.string.remove_child), R.drawable.parents_remove  ,DIALOG_MENU_ID_REMOVE_CHILD);  
					iconContextMenu.setOnClickListener(new IconContextMenu.IconContextMenuOnClickListener() 
					{		
								
						public void onClick(int menuId) 
						{
							switch(menuId)
							{
							case DIALOG_MENU_ID_MOVE:
								removeDialog(DIALOG_ID_MOVE_CHILDREN);
								showDialog(DIALOG_ID_MOVE_CHILDREN);
								break;								
								case DIALOG_MENU_ID_REMOVE_CHILD:
									Utilities.removeChild(ProfileActivity.this, selectedMemberId,"");
									member.childrenCached = false;
									initMemberChildren(member,null,1);
									updateMemberRelativesGeneral(member);
									break;
							    case DIALOG_MENU_ID_SHOW_PROFILE:
							    	Utilities.gotoProfileActivity(ProfileActivity.this, selectedMemberId);
							    	break;     	
							}
						}
			         });
			dialog = iconContextMenu.createMenu("");
		}		
		else
		if (dialogId == DIALOG_ID_SPOUSE)
		{
			Resources resources = this.getResources();
			IconContextMenu iconContextMenu = new IconContextMenu(this, dialogId);
			iconContextMenu.addItem(resources,  getString(R.string.show_profile), R.drawable.profile, DIALOG_MENU_ID_SHOW_PROFILE);
			iconContextMenu.addItem(resources,  getString(R.string.remove_spouse), R.drawable.parents_remove  , DIALOG_MENU_ID_REMOVE_SPOUSE); 
					iconContextMenu.setOnClickListener(new IconContextMenu.IconContextMenuOnClickListener() 
					{		
								
						public void onClick(int menuId) 
						{
							switch(menuId)
							{
								case DIALOG_MENU_ID_REMOVE_SPOUSE:
									// Removing a spouse also drops the family records shared with
									// them, so the notes page is rebuilt as well.
									Utilities.removeFamily(ProfileActivity.this,member.getSex().equals(Sex.SEX_MALE),member.getId(),selectedMemberId);
									member.spousesCached = false;
									initMemberSpouse(member,null,1);
									updateMemberRelativesGeneral(member);
									updateNotes();
									break;
							    case DIALOG_MENU_ID_SHOW_PROFILE:
							    	Utilities.gotoProfileActivity(ProfileActivity.this, selectedMemberId);
							    	break;     	
							}
						}
			         });
			dialog = iconContextMenu.createMenu("");
		}		 
		else
		if ((dialogId == DIALOG_ID_FATHER) ||
			(dialogId == DIALOG_ID_MOTHER))
		{
			Resources resources = this.getResources();
			IconContextMenu iconContextMenu = new IconContextMenu(this, dialogId);
			
			iconContextMenu.addItem(resources,  getString(R.string.show_profile), R.drawable.profile, DIALOG_MENU_ID_SHOW_PROFILE);
			iconContextMenu.addItem(resources,  getString(dialogId == DIALOG_ID_FATHER ? R.string.remove_father: R.string.remove_mother), R.drawable.parents_remove  , DIALOG_MENU_ID_REMOVE_PARENT); 

			// The dialog id is copied into a final local because the listener needs to know which
			// parent it removes.
			final int idAccess = dialogId;
					iconContextMenu.setOnClickListener(new IconContextMenu.IconContextMenuOnClickListener() 
					{		
								
						public void onClick(int menuId) 
						{
							switch(menuId)
							{
								case DIALOG_MENU_ID_REMOVE_PARENT:
									Utilities.removeParent(ProfileActivity.this, idAccess == DIALOG_ID_FATHER, member, true);								
									if (idAccess == DIALOG_ID_FATHER)
										member.fatherCached = false;
									else
										member.motherCached = false;
									// Siblings come through the parents, so their cache is cleared
									// and that section is redrawn together with the parents.
									member.siblingsCached = false;
									initMemberParents(member,null);
									initMemberSiblings(member,null,1);
									updateMemberRelativesGeneral(member);
									break;
							    case DIALOG_MENU_ID_SHOW_PROFILE:
							    	Utilities.gotoProfileActivity(ProfileActivity.this, selectedMemberId);
							    	break;     	
							}
						}
			         });
			dialog = iconContextMenu.createMenu("");
		}			
		else
		if (dialogId == DIALOG_ID_NAMES_FORMAT)
		{
			dialog = Utilities.createNamesFormatDialog(this, DIALOG_ID_NAMES_FORMAT, "names_format_profile");
		}
		else
		if (dialogId == DIALOG_ID_OPTIONS)
		{
			Resources resources = this.getResources();
			IconContextMenu iconContextMenu = new IconContextMenu(this, dialogId);

			// This loads a fresh member for the menu contents, hiding the field of the same name;
			// the listener below reads this local copy.
			Member member = getMember();
			iconContextMenu.addItem(resources, resources.getString(R.string.show_tree), R.drawable.graph_new , DIALOG_MENU_ID_SHOW_TREE);
			
			boolean noBookmark = !Utilities.checkBookmark(this, getIntent().getStringExtra("memberIndex")); 
			if (noBookmark)
				iconContextMenu.addItem(resources,  getString(R.string.add_bookmark), R.drawable.bookmark_add_icon, DIALOG_MENU_ID_BOOKMARK_ADD); 
			else		
				iconContextMenu.addItem(resources,  getString(R.string.remove_bookmark), R.drawable.bookmark_remove, DIALOG_MENU_ID_BOOKMARK_REMOVE);

			iconContextMenu.addItem(resources,  getString(R.string.edit_information), R.drawable.notes_edit, DIALOG_MENU_ID_EDIT_INFO);
			
			iconContextMenu.addItem(resources,  (facebookInfoId == -1? getString(R.string.link_fb) : getString(R.string.unlink_fb)), (facebookInfoId == -1? R.drawable.fb_f_logo__blue_link : R.drawable.fb_f_logo__blue_unlink), DIALOG_MENU_ID_FACEBOOK);
			iconContextMenu.addItem(resources,  getString(R.string.add_photo), R.drawable.photo_add, DIALOG_MENU_ID_PHOTO_ADD);
			
			boolean photoFound = member.isPhotoFound(Utilities.getFamilyPath(this));
			if (photoFound)
				iconContextMenu.addItem(resources,  getString(R.string.remove_photo), R.drawable.photo_remove, DIALOG_MENU_ID_PHOTO_REMOVE);
			
			HorizontalScrollView photosHScroll  = (HorizontalScrollView)findViewById(R.id.photos_scroll);
			
			// "Change photo" needs a photo, the thumbnail strip on screen (two or more photos) and
			// the flipper on the photos page, so that a thumbnail can have been chosen.
			boolean chancgeProfile = photoFound && photosHScroll.getVisibility() == View.VISIBLE && (vf.getDisplayedChild() == 2);
			if (chancgeProfile)
				iconContextMenu.addItem(resources,  getString(R.string.change_photo), R.drawable.photo_change, DIALOG_MENU_ID_PHOTO_CHANGE);
			
			iconContextMenu.addItem(resources,  getString(R.string.add_relative), R.drawable.parents_add, DIALOG_MENU_ID_ADD_RELATIVE);
			iconContextMenu.addItem(resources,  getString(R.string.remove_member), R.drawable.all_members_remove, DIALOG_MENU_ID_REMOVE_MEMBER);
			iconContextMenu.addItem(resources,  getString(R.string.names_format_profile), R.drawable.card, DIALOG_MENU_ID_NAMES_FORMAT);			
			
			iconContextMenu.setOnClickListener(new IconContextMenu.IconContextMenuOnClickListener() 
			{		
				
				public void onClick(int menuId) 
				{
					switch(menuId)
					{
						case DIALOG_MENU_ID_FACEBOOK:
							optionFacebook();
							break;
						case DIALOG_MENU_ID_ADD_RELATIVE:
							optionAddRelative();
							break;
					  	case DIALOG_MENU_ID_PHOTO_ADD:
					  		optionAddPhoto();
					  		break;
					  	case DIALOG_MENU_ID_PHOTO_REMOVE:
					  		optionRemovePhoto();
					  		break;
						case DIALOG_MENU_ID_REMOVE_MEMBER:
							optionRemoveMember();
							break;
						case DIALOG_MENU_ID_PHOTO_CHANGE:
							optionChangeProfilePhoto();
							break;
					    case DIALOG_MENU_ID_EDIT_INFO:
							Utilities.editMemberNotes(ProfileActivity.this,getIntent().getStringExtra("memberIndex"),3);
							break;
			
						case DIALOG_MENU_ID_BOOKMARK_REMOVE:
							Utilities.removeBookmark(ProfileActivity.this,member.getId(),true);
							break;
						case DIALOG_MENU_ID_NAMES_FORMAT:
							Utilities.optionNamesFormat(ProfileActivity.this, DIALOG_ID_NAMES_FORMAT);
							break;
						case DIALOG_MENU_ID_SHOW_TREE:
							Utilities.gotoGraphActivity(ProfileActivity.this,member.getId());
							break;
						case DIALOG_MENU_ID_BOOKMARK_ADD:
							Utilities.addBookmarkPaid(ProfileActivity.this,member.getId());
							break;
					}
				}
	        });
			dialog = iconContextMenu.createMenu("");
		}
		else
			{dialog = CustomActivity.onCreateDialogCustom(this,dialogId);
			if (dialog == null)
				dialog = super.onCreateDialog(dialogId);
		}	
		return dialog;
    }
	
	
	

	/**
	 * Makes the selected thumbnail's file the member's profile photo, unless it already is. On a
	 * change it bumps the photo counter and refreshes; either way a toast reports the outcome.
	 */
	private void optionChangeProfilePhoto()
	{
	   Member member = getMember();		
	   FamilyDbSource dbManager = new FamilyDbSource(this, getIntent().getStringExtra("FamilyName"));
	   dbManager.open();
	   
	   boolean changed = false;
	   if (!Utilities.isEmpty(lastSelectedObjectId))
	   {
		   String objectFile = dbManager.getObjectFile(lastSelectedObjectId); 
		   String profileFile= member.getPhotoFile(Utilities.getFamilyPath(this));
		   
		   if (!objectFile.equals(profileFile))
		   {
			   dbManager.updateMemberPhoto(getIntent().getStringExtra("memberIndex"), objectFile);
			   Utilities.incrementLevelMemberPhotoChange(this);
			   updatePhoto(false);
			   changed = true;
		   }
	   }
	   
	   if (changed)
		   Toast.makeText(this, getString(R.string.profile_photo_changed), Toast.LENGTH_LONG).show();			   
	   else
		   Toast.makeText(this, getString(R.string.photo_is_already_set), Toast.LENGTH_LONG).show();
	   
	   dbManager.close();
	}
	
	 private void optionRemoveMember()
	 {
		 // The handler finishes this screen once removal reports back, since the profile no longer
		 // exists.
		 Handler removeHandler  = new Handler() { @Override public void handleMessage(Message msg) {ProfileActivity.this.finish();} };
		 Utilities.removeMember(this,getIntent().getStringExtra("memberIndex"),removeHandler);
	 } 	
	 
	/**
	 * Chooses the add-relative menu variant from the missing parents: both missing gives MAX, only
	 * the father missing gives FATHER, only the mother missing gives MOTHER, and both present
	 * gives MIN. The second else belongs to the father check, so the mother test runs only when
	 * the father exists.
	 */
	private void optionAddRelative()
	{
		int dialogID = DIALOG_ID_ADD_RELATIVE_MIN;
		
		if ((member.getFather(this) == null) &&
		    (member.getMother(this) == null))
		  dialogID = DIALOG_ID_ADD_RELATIVE_MAX;
		else 
			if (member.getFather(this) == null)
				dialogID = DIALOG_ID_ADD_RELATIVE_FATHER;
		else 
			if (member.getMother(this) == null)
				dialogID = DIALOG_ID_ADD_RELATIVE_MOTHER;
		
		showDialog(dialogID);
	}	
	
	/**
	 * Relatives are considered present if any relation exists; the result shows or hides the
	 * parents block and the empty text.
	 */
	private void updateMemberRelativesGeneral(Member member) 
	{
		updateMemberRelativesNote(member.getFather(this) != null ||
				  member.getMother(this) != null || 
				  member.getSiblings(this).size() > 0 ||
				  member.getSpouse(this) != null ||
				  member.getChildren(this).size() > 0);
	}
			
	/**
	 * Asks for confirmation and then removes a photo. The profile photo is removed when no
	 * thumbnail is selected or the flipper is not on the photos page; otherwise only the selected
	 * object is removed. Afterwards the selection is cleared and the photo counter is bumped
	 * before the views refresh.
	 */
	private void optionRemovePhoto()
	{
	     DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() 
	     {
	         @Override
	         public void onClick(DialogInterface dialog, int which) 
	         {
	             switch (which)
	             {
	                 case (DialogInterface.BUTTON_POSITIVE):
	                	 
	                	 	boolean profilePhoto = Utilities.isEmpty(lastSelectedObjectId) || ProfileActivity.this.vf.getDisplayedChild() != PAGE_INDEX_PHOTOS;

	                	 	if (profilePhoto)
	                	 		Utilities.removeMemberProfilePhoto(ProfileActivity.this, getIntent().getStringExtra("FamilyName"), getIntent().getStringExtra("memberIndex"));
	                	 	else
	                	 		Utilities.removeMemberObject(ProfileActivity.this, getIntent().getStringExtra("FamilyName"), getIntent().getStringExtra("memberIndex"), lastSelectedObjectId);
	                	 	
	                 		lastSelectedObjectId = "";
	                 	 	Utilities.incrementLevelMemberPhotoChange(ProfileActivity.this);
	                 	 	updatePhoto(false);
	                     break;
	                 case (DialogInterface.BUTTON_NEGATIVE):
	                     break;
	             }
	         }
	     };

	     AlertDialog.Builder builder = new AlertDialog.Builder(this);
	     builder.setTitle(getString(R.string.remove));
	     builder.setMessage(getString(R.string.remove_member_photo));
	     builder.setPositiveButton(getString(R.string.yes), dialogClickListener);
	     builder.setNegativeButton(getString(R.string.no), dialogClickListener);
	     builder.show();		
	}
	
	/**
	 * Opens the system content chooser for any image once Utilities allows another photo; the
	 * result arrives in onActivityResult as ACTIVITY_RESULT_ID_PHOTO_ADD.
	 */
	private void optionAddPhoto()
	{
		if (Utilities.checkAddMemberPhoto(this))
		{
			Intent intent = new Intent();
			intent.setType("image/*");
			intent.setAction(Intent.ACTION_GET_CONTENT);
			this.startActivityForResult(Intent.createChooser(intent, getString(R.string.select_member_photo)), ACTIVITY_RESULT_ID_PHOTO_ADD);
		}
	}
	
	/**
	 * After the import, the photo page shows the last object in the member's list and the flipper
	 * moves there.
	 */
	private void optionAddPhotoComplete(int requestCode,Intent data)
	{
		processPhoto(requestCode, data);
		
	    updatePhoto(true);
	    slideToPage(PAGE_INDEX_PHOTOS);
	}	
	
	
	/**
	 * Moves the flipper to page in one animated step: forward if page follows the current page
	 * (after 2 comes 0), otherwise backward. Example: from page 0 to page 2, nextPage is 1, so the
	 * move is backward and showPrevious wraps around to page 2. The three-page layout means any
	 * target is at most one step away.
	 */
	private void slideToPage(int page)
	{
	    int displayedPage = vf.getDisplayedChild();
	    if (displayedPage != page)
	    {
	    	int nextPage = displayedPage+1;
	    	if (nextPage > PAGE_INDEX_PHOTOS)
	    		nextPage = PAGE_INDEX_RELATIVES;
	    	boolean direction = page == nextPage;
	    	
	    	if (direction)
	    	{
	    		vf.setInAnimation(inFromRightAnimation());
	    		vf.setOutAnimation(outToLeftAnimation());
	    		vf.showNext();
	    	}
	    	else
	    	{
	    		vf.setInAnimation(inFromLeftAnimation());
	    		vf.setOutAnimation(outToRightAnimation());
	    		vf.showPrevious();
	    	}
	    }
	}
	
	private void changeMemberPhoto()
	{
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		this.startActivityForResult(Intent.createChooser(intent, getString(R.string.select_member_photo)), ACTIVITY_RESULT_ID_PHOTO_CHANGE);
	}
	 

	/**
	 * Copies the picked image into the family as a new object of this member and bumps the photo
	 * counter; an empty path only shows a toast. When the resolver marks the file as removable, it
	 * is deleted afterwards whether or not the import ran.
	 */
	private String processPhoto(int requestCode,Intent data)
	{	
		String objectId = "";
        Pair<String,Boolean> pair  = Utilities.resolveIntentFilePathName(this, data,"photo.xxx",true);
        String photoFilePath = pair.first;
        boolean delete = pair.second;
        
        if (Utilities.isEmpty(photoFilePath))
        {
    		Toast.makeText(ProfileActivity.this, getString(R.string.no_photo_selected), Toast.LENGTH_LONG).show();
        }
        else
        {
        	objectId = Utilities.addMemberPhoto(this, getIntent().getStringExtra("FamilyName"), getIntent().getStringExtra("memberIndex"), photoFilePath);
     		Utilities.incrementLevelMemberPhotoChange(ProfileActivity.this);
        }
 
		if (delete)
			Utilities.deleteFile(photoFilePath);	
		
		return objectId;
	} 
	
	/**
	 * The counter is snapshotted before the rebuild, and null lets the rebuild open its own
	 * database.
	 */
	private void updateHierarchy(Member member)
	{
		levelMemberHierarchyChange = Utilities.getLevelMemberHierarchyChange(this);
		initMemberPageHierarchy(member,null);	
	}
	
	/**
	 * facebookInfoId is reset first so that it stays -1 unless the rebuild finds the type 310 row
	 * again. The name and avatar are refreshed too, since an edit may change them.
	 */
	private void updateNotes()
	{
		facebookInfoId = -1;
		levelMemberNotesChange = Utilities.getLevelMemberNotesChange(this);
		FamilyDbSource dbManager = new FamilyDbSource(this,getIntent().getStringExtra("FamilyName"));
		dbManager.open();
		Member member = dbManager.getMember(getIntent().getStringExtra("memberIndex"));
		initMemberPageNotes(member, dbManager);
		initMemberName(member);
		initMemberPhotoIconPro(member);
		
		dbManager.close();		
	}
	
	/**
	 * Links the chosen member as a spouse, then clears the spouse cache so the section reads the
	 * new link.
	 */
	private void addSpouse(String spouseId)
	{
		Utilities.addMemberSpouse(this,member.getId(),spouseId);
		member.spousesCached = false;
		initMemberSpouse(member, null,1);
	}
	
	private void addSibling(String siblingId)
	{
		FamilyDbSource dbManager = new FamilyDbSource(this,getIntent().getStringExtra("FamilyName"));
		dbManager.open();

		// The new sibling is attached as a child of the member's father if known, else of the
		// mother; the caller only reaches here after checking that one parent exists.
		Member parent = member.getFather(this) != null? member.getFather(this):member.getMother(this);
		Member father = member.getFather(this) == null? member.getFather(this):member.getMother(this);
		String spouseId = father != null? father.getId():"";

		// The member's id is passed along, and the final true is a flag to the database layer;
		// after that the sibling cache is cleared and the hierarchy counter bumped so other
		// screens refresh.
		dbManager.addChild(parent.getSex().equals(Sex.SEX_MALE), parent.getId(),spouseId, siblingId, member.id,true);  
		member.siblingsCached = false;
		initMemberSiblings(member,dbManager,1);
		Utilities.incrementLevelMemberHierarchyChange(this);
		dbManager.close();		
	}
	
	private void addChild(String childId)
	{
		FamilyDbSource dbManager = new FamilyDbSource(this,getIntent().getStringExtra("FamilyName"));
		dbManager.open();

		String spouseId = "";
		// The new child is paired with a spouse only when the member has exactly one; with none or
		// several, the spouse id stays empty.
		List<Member> spouses =  member.getSpouses(dbManager);
		if (spouses.size() == 1)
			spouseId = spouses.get(0).getId();

		dbManager.addChild(member.getSex().equals(Sex.SEX_MALE), member.getId(),spouseId, childId, "",true);  									
		member.childrenCached = false;
		initMemberChildren(member, dbManager,1);
		Utilities.incrementLevelMemberHierarchyChange(this);	
		
		dbManager.close();
	}
	
	private void addParent(boolean asFather,String parentId)
	{
		String parentOtherId = "";	
		// The existing other parent is passed along so the new parent is linked alongside them.
		Member parent = asFather?member.getMother(this):member.getFather(this);
		if (parent != null)
			parentOtherId = parent.getId();
		Utilities.addMemberParents(this, asFather, member.getId(), parentId, parentOtherId,true);
		if (asFather) 
			member.fatherCached = false;
		else
			member.motherCached = false;
		member.siblingsCached = false;
		initMemberParents(member, null);
		initMemberSiblings(member,null,1); 
	}	
	
	
	private void facebookLinked(boolean linked)
	{
		updateNotes();
		Toast.makeText(this, linked ?getString(R.string.fb_linked):getString(R.string.fb_unlinked), Toast.LENGTH_LONG).show();
	}	
	
	/**
	 * Only successful results are handled; cancelled pickers change nothing. Photo codes, the edit
	 * code and the link code are this activity's own, while parent, child, sibling and spouse
	 * codes are the relation menu ids passed to the member picker, which returns the chosen id
	 * under "memberSelectedIndex".
	 */
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)  
    {
    	if (resultCode == Activity.RESULT_OK)
    	{
    		if ((requestCode == ACTIVITY_RESULT_ID_PHOTO_ADD) || 
    			(requestCode == ACTIVITY_RESULT_ID_PHOTO_CHANGE))
    			optionAddPhotoComplete(requestCode,data);
    		else 
    		if (requestCode == ACTIVITY_RESULT_ID_EDIT_INFO)
    			updateNotes();
    		else
    		if (requestCode == DIALOG_MENU_ID_ADD_FATHER || 	
        		requestCode == DIALOG_MENU_ID_ADD_MOTHER)
    			addParent(requestCode == DIALOG_MENU_ID_ADD_FATHER,data.getStringExtra("memberSelectedIndex"));
    		else
    		if (requestCode == DIALOG_MENU_ID_ADD_CHOLD)
    			addChild(data.getStringExtra("memberSelectedIndex"));	
    		else
    		if (requestCode == DIALOG_MENU_ID_ADD_SIBLING)
    			addSibling(data.getStringExtra("memberSelectedIndex"));
    		else
    		if (requestCode == DIALOG_MENU_ID_ADD_SPOUSE)
    			addSpouse(data.getStringExtra("memberSelectedIndex"));
    		else
    		if (requestCode == ACTIVITY_RESULT_ID_FACEBOOK_LINK)
    			facebookLinked(true);
    	}
    }	
	
	/**
	 * Turns horizontal flings on the root layout into page moves: a right-to-left fling moves
	 * forward and a left-to-right fling moves back. A fling that drifts more than 250 px
	 * vertically is ignored. Returning false from onFling leaves the event unconsumed.
	 */
	class MyGestureDetector extends SimpleOnGestureListener 
	{
	     @Override
	     public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
	     {
	         if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
	             return false;
	         // right to left swipe
	         if(e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) 
	         {
	        		vf.setInAnimation(inFromRightAnimation());
	        		vf.setOutAnimation(outToLeftAnimation());
	        		vf.showNext();
	        	} 
	         else if  (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) 
	        	{
		            vf.setInAnimation(inFromLeftAnimation());
		            vf.setOutAnimation(outToRightAnimation());
		            vf.showPrevious();
	            }
	         return false;
	     }
	     
	     // It is necessary to return true from onDown for the onFling event to register
	     @Override
	     public boolean onDown(MotionEvent e) 
	     {
	         return true;
	     }
	 }
	
	/**
	 * Links when no type 310 info is known; otherwise clears that info row's fields through
	 * updateInfo and reports the unlink, which also rebuilds the notes so facebookInfoId returns
	 * to -1.
	 */
	void optionFacebook()
	{
		if (facebookInfoId == -1)
			 Utilities.optionImportFacebook(this, getIntent().getStringExtra("memberIndex"), ACTIVITY_RESULT_ID_FACEBOOK_LINK, Sex.SEX_UNKNOWN, false);
		else
		{
			FamilyDbSource dbManager = new FamilyDbSource(this,getIntent().getStringExtra("FamilyName"));
			dbManager.open();
			dbManager.updateInfo(facebookInfoId,"","","","",getIntent().getStringExtra("memberIndex"), true, -1L);
			dbManager.close();
			facebookLinked(false);
		}
	}   		
}
