/*
 * Shows a family tree rooted at one member, as ancestors or as descendants, and lets the user
 * zoom, change display settings, edit relatives and export the tree as an image. init() builds a
 * new tree view on a worker thread with its own database connection, then attaches it on the UI
 * thread, while refreshInProgress and refreshAgain keep at most one build running and one queued.
 * onResume compares change counters stored through Utilities with the snapshot taken at the last
 * build, and either rebuilds or only re-applies scale and control visibility. Icon-menu dialogs
 * share the static selectedMember and lastSelectedMenuId, and their relation IDs come back as
 * request codes in onActivityResult. Export draws the current view into a bitmap on the UI thread
 * while a worker waits on a latch, then saves it as PNG and offers it to a viewer.
 */
package com.fendelix.free;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.Pair;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

public class GraphActivity extends Activity
{	
	// Menu item editing ID constants
	private static final int ACTIVITY_RESULT_ID_EDIT_INFO = 1;
	
	// Dialog ID constants
    private static final int DIALOG_ID_PARENTS = 1;
    /**
     * The add and remove variants build the same member menu and differ only in the bookmark
     * entry; showOptionsDialog picks one by whether the member is already bookmarked.
     */
    private static final int DIALOG_ID_OPTIONS_ADD = 2;
    private static final int DIALOG_ID_OPTIONS_REMOVE = 3;
    private static final int DIALOG_ID_OPTIONS_MENU = 4;
    
    // Dialog item ID constants
    private static final int DIALOG_ITEM_ID_SHOW_PROFILE = 1;
    private static final int DIALOG_ITEM_ID_SHOW_TREE = 2;
    private static final int DIALOG_ITEM_ID_BOOKMARK_ADD = 3;
    private static final int DIALOG_ITEM_ID_BOOKMARK_REMOVE = 4;
    private static final int DIALOG_ITEM_ID_EDIT_INFO = 5;
    private static final int DIALOG_ITEM_ID_REMOVE_MEMBER = 6;
    private static final int DIALOG_ITEM_ID_ADD_RELATIVE = 7;
    
    // Additional dialogs ID constants
    private static final int DIALOG_ID_ADD_RELATIVE_MAX = 8;
    /**
     * MAX offers both parents, FATHER or MOTHER offers only that missing parent, and MIN offers
     * neither; addRelative picks one from which parents the member already has.
     */
    private static final int DIALOG_ID_ADD_RELATIVE_MIN = 9;
    private static final int DIALOG_ID_ADD_RELATIVE_FATHER = 10;
    private static final int DIALOG_ID_ADD_RELATIVE_MOTHER = 11;
    private static final int DIALOG_ID_ADD_METHOD = 12;
    
    // Additional dialogs items ID constants
    private static final int DIALOG_MENU_ID_METHOD_ADD = 13;
    private static final int DIALOG_MENU_ID_METHOD_SELECT = 14;
    /**
     * The relation IDs 15 to 19 are also request codes for startActivityForResult and
     * addMemberInput, so onActivityResult can tell which relation a picked member is for; none of
     * them equals ACTIVITY_RESULT_ID_EDIT_INFO.
     */
    private static final int DIALOG_MENU_ID_ADD_FATHER = 15;
    private static final int DIALOG_MENU_ID_ADD_MOTHER = 16;
    private static final int DIALOG_MENU_ID_ADD_SIBLING = 17;
    private static final int DIALOG_MENU_ID_ADD_SPOUSE = 18;
    private static final int DIALOG_MENU_ID_ADD_CHOLD = 19;
    private static final int DIALOG_MENU_ID_METHOD_IMPORT = 20;
    /**
     * Grouped with the menu item IDs but used as a dialog ID: optionNamesFormat receives it and
     * onCreateDialog builds the names format dialog for it.
     */
    private static final int DIALOG_ID_NAMES_FORMAT = 21;
    
	// Members && dialogs context
	public static List<Member> lastParents=new ArrayList<Member>();
	/**
	 * Set by showOptionsDialog and read at click time by every member dialog and by
	 * onActivityResult. Being static, it survives a recreated activity; it stays null until a
	 * member's options are first opened, which onCreateDialog checks.
	 */
	private static Member selectedMember = null;
	
	// Additional dialog parameters
	private static int lastSelectedMenuId = -1;
	
	/**
	 * Both detectors stay null until init builds a tree view; dispatchTouchEvent only tests
	 * gestureDetector before using both, so they must be assigned together.
	 */
	private ScaleGestureDetector scaleGestureDetector=null;
	private GestureDetector gestureDetector=null;
	
	private float mx, my;
    
	/**
	 * Read once in onCreate: true builds the ancestors view, false the descendants view. Switching
	 * direction restarts the activity through gotoGraphActivity rather than rebuilding in place.
	 */
	boolean isGraphAsc;
	
	CountDownTimerII timer=null;
	
	/**
	 * Set when a build starts and cleared in initComplete on the UI thread. refreshAgain records
	 * that init was called during the build, so exactly one more build follows however many calls
	 * came in.
	 */
	boolean refreshInProgress=false;
	boolean refreshAgain=false;
	
	/**
	 * Snapshot of the Utilities change counters at the last build. Starting at -1 means any stored
	 * counter of 0 or more looks newer on the first onResume, which is how the first tree is
	 * built, since onCreate does not call init.
	 */
	private int levelMemberPhotoChange=-1;
	private int levelMemberNotesChange=-1;
	private int levelNamesFormatTree=-1;
	private int levelMemberHierarchyChange=-1;
	private int levelMembersChange=-1;
	/**
	 * Scale and controls visibility as last applied; onResume compares them with the stored values
	 * to catch changes made while the activity was paused.
	 */
	private float lastScale=-1;
	private boolean lastControlsVisibility=true;
	
    /**
     * Copy of the view's up members taken when the parents dialog is requested; that dialog's item
     * IDs are 1-based positions into this list.
     */
    public List<Member> parents=new ArrayList<Member>();
	
    @Override
    protected void onPause()
    {
        CustomActivity.onPauseCustom(this);   
        // Saves the settings bar's horizontal scroll so updateSettingsVisibility(true) can restore
        // it on the next resume.
        HorizontalScrollView settingScroll=(HorizontalScrollView) findViewById(R.id.settings_view);
        if(settingScroll != null)
        	Utilities.putGraphSettingScroll(this,settingScroll.getScrollX());
        
        super.onPause();
    }
    
    @Override
    protected void onDestroy()
    {
    	// An export still showing its progress dialog is abandoned here: the dialog is dismissed
    	// and progressBar cleared, so the worker thread finds it null and sends no result message.
    	if(progressBar!=null && progressBar.isShowing())
    	{
    		progressBar.dismiss();
    		progressBar=null;
    		Toast.makeText(this, this.getString(R.string.member_tree_export_cancelled), Toast.LENGTH_LONG).show();
    	}
    	super.onDestroy();
    }
    
    @Override
    protected void onResume()
    {
    	Log.e("FendeLix", "Graph::onResume");
        CustomActivity.onResumeCustom(this);    
        
        super.onResume();
        
        // Passing true also restores the saved scroll offset of the settings bar.
        updateSettingsVisibility(true);
	    // Any counter past its snapshot needs a full rebuild; for example, a hierarchy counter
	    // stored as 3 against a snapshot of 2 after a relative was added elsewhere. Otherwise only
	    // the cheaper scale and controls updates are applied.
	    if(levelMemberPhotoChange<Utilities.getLevelMemberPhotoChange(this)
	    		|| levelMemberNotesChange<Utilities.getLevelMemberNotesChange(this)
	    		|| levelMemberHierarchyChange<Utilities.getLevelMemberHierarchyChange(this)
	    		|| levelMembersChange<Utilities.getLevelMembersChange(this)
	    		|| levelNamesFormatTree<Utilities.getLevelNamesFormatTree(this))
       {
    	   Log.e("FendeLix", "Graph view update!!");
    	   	initFull();
       }
    	else
    	    {
    		// An exact float comparison is enough because lastScale holds a value loaded earlier
    		// from the same stored setting.
    		if(lastScale!=Utilities.loadGraphScaleRatio(this))
    			onScaleChange(true);

    		if(lastControlsVisibility!=Utilities.loadGraphControlsVisibility(this))
   			 	updateControlsVisibility();
    	    }
    }
    
    /**
     * Called at the start of init, before the database is read, so a change stored while a build
     * is running still looks newer on the next resume and triggers another build.
     */
    private void levelsUpToDate()
    {
		levelMemberPhotoChange=Utilities.getLevelMemberPhotoChange(this);
		levelMemberNotesChange=Utilities.getLevelMemberNotesChange(this);
		levelMemberHierarchyChange=Utilities.getLevelMemberHierarchyChange(this);
		levelMembersChange=Utilities.getLevelMembersChange(this);
		levelNamesFormatTree=Utilities.getLevelNamesFormatTree(this);
    }
    
	/**
	 * The view is not refreshed here because init attaches a fresh view; onScaleChange(false) only
	 * records the scale and sets the zoom button alpha.
	 */
	void initFull()
	{
		init();
     	updateControlsVisibility();
		onScaleChange(false);
	}
	
	/**
	 * Runs on the UI thread through init's handler at the end of every build, with or without a
	 * root. It hides the spinner, shows the empty text when view is null, and starts the one
	 * queued rebuild if init was called meanwhile.
	 */
	private void initComplete()
	{
		ProgressBar pb = (ProgressBar)findViewById(R.id.progress);
    	pb.setVisibility(View.GONE);
    	
    	updateEmptyText();
    	
		refreshInProgress=false;
		if(refreshAgain)
		{
			refreshAgain=false;
			init();
		}
	}
    
    /**
     * Opens its own database connection for the family named in the intent. With a memberIndex
     * extra, that member is the root and a missing member finishes the activity; without one, the
     * family's first member is used and null is accepted, which leaves the empty text showing.
     * finish only schedules the close, so callers still get null and must handle it.
     */
    private Member getRootMember()
    {
    	boolean acceptNoRoot=true;
    	FamilyDbSource dbManager = new FamilyDbSource(this, getIntent().getStringExtra("FamilyName"));
    	dbManager.open(); 
    	String memberId=getIntent().getStringExtra("memberIndex");
    	Member root=null;
    	if(!Utilities.isEmpty(memberId))
    	{
    		acceptNoRoot=false;
    		root=dbManager.getMember(memberId);
    	}
    	else
    		root=dbManager.getFirstMember();
    	
    	dbManager.close();
    	
    	// acceptNoRoot is false only when a specific member was requested.
    	if(root==null && !acceptNoRoot)
    		this.finish();

    	return root;
    }
    
    /**
     * The current tree view, null when there is no root or while init is starting a build; zoom,
     * export, tap and parents dialog code all test it before use.
     */
    View view=null;
    
    private void updateEmptyText()
    {
    	TextView tv=(TextView) findViewById(R.id.empty_text);
    	if(tv!=null)
    		tv.setVisibility(view==null ? View.VISIBLE : View.GONE);
    }
	
	public boolean canZoom()
	{
		return view!=null;		
	}
	
	/**
	 * Zoom in is allowed only below 3.0, zoom out only above 0.25, and fit only when the scale is
	 * not already 1; for example, at scale 3.0 zoom in is refused and its button dims.
	 */
	private boolean canZoomIn(float scale)
	{
		return canZoom() && scale<3.0f;
	}
	
	private boolean canZoomFit(float scale)
	{
		return canZoom() && scale!=1;
	}
	
	private boolean canZoomOut(float scale)
	{
		return canZoom() && scale>0.25f;
	}
	
	/**
	 * Buttons are dimmed to alpha 40 instead of disabled, and their click handlers re-check the
	 * same limits before acting.
	 */
	void updateControlsAbility(float scale)
	{
        ImageView btnIn = (ImageView)findViewById(R.id.buttonIn);
        btnIn.setAlpha(canZoomIn(scale) ? 128 : 40);
        ImageView btnFit = (ImageView)findViewById(R.id.buttonFit);
        btnFit.setAlpha(canZoomFit(scale) ? 128 : 40);
        ImageView btnOut = (ImageView)findViewById(R.id.buttonOut);
        btnOut.setAlpha(canZoomOut(scale) ? 128 : 40);		
	}
    
    /**
     * Requests a new layout as well as a redraw so both the view's size and its drawing follow the
     * new scale.
     */
    void refresh()
    {
    	if(view==null)
    		return;
    	view.requestLayout();
    	view.invalidate();
    }
    
	/**
	 * Reads the stored scale instead of taking one as a parameter, so every caller must store the
	 * new scale through Utilities first. updateView false skips the redraw when a new view is
	 * being attached anyway.
	 */
	void onScaleChange(boolean updateView)
	{
		if(updateView)
			refresh();

		float scale=Utilities.loadGraphScaleRatio(this);
		lastScale=scale;
		updateControlsAbility(scale);
	}
	
	
    /**
     * Each call builds a new view object; the previous one is dropped from the layout and from the
     * view field before the new one is read from the database.
     */
    public void init()
    {
    	// A call during a running build is only recorded; initComplete runs it after the current
    	// build ends.
    	if(refreshInProgress)
    	{
    		refreshAgain=true;
    		return;
    	}
    	else
    		refreshInProgress=true;

    	levelsUpToDate();
    	
    	// The old tree is removed at once so the spinner shows over an empty area while the new
    	// tree builds.
    	final RelativeLayout layout= (RelativeLayout) findViewById(R.id.RelativeLayout1);
		layout.removeAllViews();
		
    	final ProgressBar pb = (ProgressBar)findViewById(R.id.progress);
    	pb.setVisibility(View.VISIBLE);
    	
    	// Created on the UI thread, so handleMessage and therefore initComplete run there even
    	// though the worker sends the message.
    	final Handler progressHandler = new Handler()
    	{
        	@Override
        	public void handleMessage(Message msg)
        	{   		
        		initComplete();
        	}    	    	
    	};
    	
    	// Cleared before the root is looked up, so when no root exists the field stays null and
    	// initComplete shows the empty text.
    	view=null;
    	
    	// getRootMember may call finish; the null branch still sends the message so the spinner is
    	// hidden.
    	Member root=getRootMember();
    	if(root==null)
    		progressHandler.sendMessage(new Message());
    	else
    		{
		    	// Both view types are driven through GraphViewClass below; only the constructor
		    	// differs.
		    	if(isGraphAsc)
		    		view = new GraphViewAscen(this, root, null);
		    		else
		    			view = new GraphViewDescen(this, root, null);
		    	
		    		// Captured so the attach step can tell whether this build's view is still the
		    		// current one.
		    		final View builtView=view;
		    		// The worker opens a separate connection and runs init and then
		    		// algorithmSeparateGenerations on the view before it is attached or drawn.
		    		new Thread(new Runnable()
				    	{
				    			public void run()
				    			{
				    		    	FamilyDbSource dbManager = new FamilyDbSource(GraphActivity.this, getIntent().getStringExtra("FamilyName"));
				    		    	dbManager.open();
				    		    	
				        			((GraphViewClass)view).init(dbManager);
				        			((GraphViewClass)view).algorithmSeparateGenerations(dbManager);

				        			dbManager.close();
				        			
				        			// The completion message is queued before the attach runnable,
				        			// so initComplete can run first and start a queued rebuild
				        			// that replaces view; the check in the attach runnable then
				        			// drops this build's view.
				        			progressHandler.sendMessage(new Message());

				        			done=true;
				        			
				                    runOnUiThread(new Runnable() 
				                    {
				                        public void run() 
				                        {
				                			// A later rebuild may have replaced view by now; only
				                			// the view built here is attached.
				                			if(view!=builtView)
				                				return;
				                			// Removing first prevents addView from failing when
				                			// the view already has this layout as parent.
				                			layout.removeView(view);
				        					layout.addView(view);

				                    		view.requestLayout();
				                        	view.invalidate();
				                        	
				                        	// The settings widgets are updated again once the view
				                        	// is attached, with the values stored at that point.
				                        	updateSettingGenerations();
				                			updateSettingShowDates();
				                			updateSettingFont();
				                        }
				                    }); 				                    
				    			}
				    	}).start();
		    		
		    		view.setClickable(true);
		    		
		    		// New detectors are made for each build; dispatchTouchEvent starts routing
		    		// touches to them as soon as gestureDetector is set.
		    		scaleGestureDetector=new ScaleGestureDetector(this, new MyScaleGestureListener());
		    		gestureDetector=new GestureDetector(this, new MyGestureListener());
		    		
		            // Listeners are set again on every build; setOnClickListener replaces the
		            // previous listener, so they do not pile up.
		            ImageView btnIn = (ImageView)findViewById(R.id.buttonIn);
		            btnIn.setOnClickListener(new View.OnClickListener() 
		    		{
		    			@Override
		    			public void onClick(View v) 
		    			{
		    				// The limit is checked against the stored scale at click time, not the
		    				// scale the button was dimmed for.
		    				if(canZoomIn(Utilities.loadGraphScaleRatio(GraphActivity.this)))
		    				{
		    					Utilities.incrementGraphScaleRatio(GraphActivity.this);
		    					onScaleChange(true);
		    				}
		    			}
		    		});
		    		
		            ImageView btnOut = (ImageView)findViewById(R.id.buttonOut);
		            btnOut.setOnClickListener(new View.OnClickListener() 
		    		{
		    			@Override
		    			public void onClick(View v) 
		    			{
		    				if(canZoomOut(Utilities.loadGraphScaleRatio(GraphActivity.this)))
		    				{
		    					Utilities.deincrementGraphScaleRatio(GraphActivity.this);
		    					onScaleChange(true);
		    				}
		    			}
		    		});

		            ImageView btnFit = (ImageView)findViewById(R.id.buttonFit);
		            btnFit.setOnClickListener(new View.OnClickListener() 
		    		{
		    			@Override
		    			public void onClick(View v) 
		    			{
		    				if(canZoomFit(Utilities.loadGraphScaleRatio(GraphActivity.this)))
		    				{
		    					Utilities.resetGraphScaleRatio(GraphActivity.this);
		    					onScaleChange(true);
		    				}
		    			}
		    		});
		    		
		    		// Orientations other than portrait and landscape leave the label's text
		    		// unchanged.
		    		TextView tvOrientation = (TextView)findViewById(R.id.settings_orientation_text);
		    		int orientation=this.getResources().getConfiguration().orientation;
		    		if (orientation==Configuration.ORIENTATION_PORTRAIT)
		    			tvOrientation.setText(this.getString(R.string.portrait));
		    		else
		    			if(orientation==Configuration.ORIENTATION_LANDSCAPE)
			    			tvOrientation.setText(this.getString(R.string.landscape));

		    		updateSettingGenerations();
		    		updateSettingShowDates();
		    		updateSettingFont();
		            
		            // Each accepted generation or font change stores the new value, updates its
		            // label and button alpha, and rebuilds the tree through init.
		            ImageView btnGenerationPlus = (ImageView)findViewById(R.id.generations_plus);
		            btnGenerationPlus.setOnClickListener(new View.OnClickListener()
		            	{								
							@Override
							public void onClick(View v)
							{
								if(canSettingGenerationsPlus())
								{
									Utilities.incrementGraphSettingGenerations(GraphActivity.this);
									updateSettingGenerations();
									init();
								}						
							}
						});
		            
		            ImageView btnGenerationMinus = (ImageView)findViewById(R.id.generations_minus);
		            btnGenerationMinus.setOnClickListener(new View.OnClickListener()
		            	{								
							@Override
							public void onClick(View v)
							{
								if(canSettingGenerationsMinus())
								{
									Utilities.decrementGraphSettingGenerations(GraphActivity.this);
									updateSettingGenerations();
									init();
								}
							}
						});


		            ImageView btnFontPlus = (ImageView)findViewById(R.id.font_plus);
		            btnFontPlus.setOnClickListener(new View.OnClickListener()
		            	{								
							@Override
							public void onClick(View v)
							{
								if(canSettingFontPlus())
								{
									Utilities.incrementGraphSettingFont(GraphActivity.this);
									updateSettingFont();
									init();
								}						
							}
						});
		            
		            ImageView btnFontMinus = (ImageView)findViewById(R.id.font_minus);
		            btnFontMinus.setOnClickListener(new View.OnClickListener()
		            	{								
							@Override
							public void onClick(View v)
							{
								if(canSettingFontMinus())
								{
									Utilities.decrementGraphSettingFont(GraphActivity.this);
									updateSettingFont();
									init();
								}
							}
						});

		            // The checkbox's new state is written straight to storage;
		            // updateSettingShowDates only reads it back into the checkbox.
		            final CheckBox cbDates=(CheckBox) findViewById(R.id.dates_checkbox);
		            cbDates.setOnClickListener(new View.OnClickListener()
		            	{
							@Override
							public void onClick(View v)
							{
								Utilities.setGraphSettingShowDates(GraphActivity.this, cbDates.isChecked());
								init();
							}
						});
		            
		            // After the stored settings are removed, any value left unset shows as "--" in
		            // its label and disables its plus and minus buttons, until a value is stored
		            // again.
		            Button btnDefaults=(Button)findViewById(R.id.restore_defaults_button);
		            btnDefaults.setOnClickListener(new View.OnClickListener()
	            	{
						@Override
						public void onClick(View view)
						{
							Utilities.removeGraphSettings(GraphActivity.this);
							init();
						}
					});
		    	}
    }
    
    /**
     * The orientation label and the settings bar share one stored visibility flag.
     */
    private void updateSettingsVisibility(boolean scroll)
    {
		TextView tvOrientation = (TextView)findViewById(R.id.settings_orientation_text);
        tvOrientation.setVisibility(Utilities.getGraphSettingVisibility(this) ? View.VISIBLE : View.GONE);
        
		HorizontalScrollView view = (HorizontalScrollView)findViewById(R.id.settings_view);
		view.setVisibility(Utilities.getGraphSettingVisibility(this) ? View.VISIBLE : View.GONE);
		
		if(scroll)
		{
			// The saved offset is applied in a posted runnable so it runs after the bar has been
			// laid out and has content width to scroll.
			final HorizontalScrollView svSetting=(HorizontalScrollView) findViewById(R.id.settings_view);
			if(svSetting!=null)
			{
				svSetting.post(new Runnable()
				{
				    @Override
				    public void run()
				    {
				    	svSetting.scrollTo(Utilities.loadGraphSettingScroll(GraphActivity.this), 0);
				    }
				});
			}
		}
    }
    
	/**
	 * Generations stay within 2 to 10 and font size within 8 to 30. Each bound applies only when a
	 * value is stored, so with no stored value both buttons of that setting are refused; for
	 * example, at 10 generations plus is refused, and at 9 it is allowed.
	 */
	private boolean canSettingGenerationsPlus()
	{
		return Utilities.isFoundGraphSettingGenerations(this) && Utilities.loadGraphSettingGenerations(GraphActivity.this)<10;
	}
	
	private boolean canSettingGenerationsMinus()
	{
		return Utilities.isFoundGraphSettingGenerations(this) && Utilities.loadGraphSettingGenerations(GraphActivity.this)>2;
	}
	
	private boolean canSettingFontPlus()
	{
		return Utilities.isFoundGraphSettingFont(this) && Utilities.loadGraphSettingFont(GraphActivity.this)<30;
	}
	
	private boolean canSettingFontMinus()
	{
		return Utilities.isFoundGraphSettingFont(this) && Utilities.loadGraphSettingFont(GraphActivity.this)>8;
	}
	
	/**
	 * Enabled buttons get alpha 255 and refused ones alpha 80; the label shows "--" when no value
	 * is stored.
	 */
	private void updateSettingGenerations()
	{
		TextView tvGenerations=(TextView) findViewById(R.id.generations_text);			
		if(Utilities.isFoundGraphSettingGenerations(this))
			tvGenerations.setText(Integer.toString(Utilities.loadGraphSettingGenerations(GraphActivity.this)));
		else
			tvGenerations.setText("--");
		
        ImageView ivGenerationsPlus = (ImageView)findViewById(R.id.generations_plus);
        ivGenerationsPlus.setAlpha(canSettingGenerationsPlus() ? 255 : 80);
        ImageView ivGenerationsMinus = (ImageView)findViewById(R.id.generations_minus);
        ivGenerationsMinus.setAlpha(canSettingGenerationsMinus() ? 255 : 80);
	}
	
	private void updateSettingFont()
	{
		TextView tvFont=(TextView) findViewById(R.id.font_text);			
		if(Utilities.isFoundGraphSettingFont(this))
			tvFont.setText(Integer.toString(Utilities.loadGraphSettingFont(GraphActivity.this)));
		else
			tvFont.setText("--");
		
        ImageView ivFontPlus = (ImageView)findViewById(R.id.font_plus);
        ivFontPlus.setAlpha(canSettingFontPlus() ? 255 : 80);
        ImageView ivFontMinus = (ImageView)findViewById(R.id.font_minus);
        ivFontMinus.setAlpha(canSettingFontMinus() ? 255 : 80);
	}
	
	/**
	 * An unset value shows as unchecked.
	 */
	private void updateSettingShowDates()
	{
        final CheckBox cbDates=(CheckBox) findViewById(R.id.dates_checkbox);
		if(Utilities.isFoundGraphSettingShowDates(this))
			cbDates.setChecked(Utilities.loadGraphSettingShowDates(GraphActivity.this));
		else
			cbDates.setChecked(false);
	}
    
    /**
     * The tree is not built here: onResume finds the counters newer than their -1 snapshot and
     * calls initFull.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
    	Log.e("FendeLix", "GraphActivity:onCreate");
        super.onCreate(savedInstanceState);
        
        CustomActivity.onCreateCustom
        (
        	  this, 
        	  R.layout.graph,
        	  "",
        	  R.drawable.graph_new,
        	  getIntent().getStringExtra("FamilyName"),
        	  4
        );
        
        isGraphAsc=Utilities.isGraphAscen(this);
        
		// The separators are drawn faintly at alpha 32.
		ImageView separator1=(ImageView) findViewById(R.id.setting_separator_view_1);
		separator1.setAlpha(32);
		ImageView separator2=(ImageView) findViewById(R.id.setting_separator_view_2);
		separator2.setAlpha(32);
		ImageView separator3=(ImageView) findViewById(R.id.setting_separator_view_3);
		separator3.setAlpha(32);
		
		Log.e("FendeLix", "GraphActivity:onCreateDone!");
    }
    
    private void initMotionHistory()
    {
        mx=-1;
        my=-1;
    }
    
    /**
     * showDialog builds each dialog ID once and then reuses it, so the member is kept in
     * selectedMember and read at click time instead of being captured in the dialog. A bookmarked
     * member gets the remove variant.
     */
    public void showOptionsDialog(Member member)
    {
    	selectedMember=member;
    	showDialog(Utilities.checkBookmark(this, member.getId())?DIALOG_ID_OPTIONS_REMOVE:DIALOG_ID_OPTIONS_ADD);  		
    }
    
    /**
     * parents is refreshed on each call, while the dialog's labels come from getUpMembers when the
     * dialog is first created; a click maps its 1-based item ID into parents.
     */
    public void showParentsDialog(List<Member> members)
    {
    	parents=new ArrayList<Member>( ((GraphView)view).getUpMembers() );
		showDialog(DIALOG_ID_PARENTS);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
    	MenuInflater menuInflater = getMenuInflater();
    	menuInflater.inflate(R.menu.graph, menu);
        menuInflater.inflate(R.menu.common, menu);
        return true;    	
    }
    
	/**
	 * Utilities handles the common menu items first; its result stands for any ID not matched in
	 * the switch below.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean done=Utilities.onOptionsItemSelected(this, item.getItemId());
		switch (item.getItemId())
		{
		// Stores the flipped direction and starts the activity again on the same member index,
		// because isGraphAsc is read only in onCreate.
		case R.id.switch_graph_item:
				Utilities.isGraphAscen(this, !isGraphAsc);
				Utilities.gotoGraphActivity(this, getIntent().getStringExtra("memberIndex"));
				done=true;
				break;
		case R.id.share_item:
				shareProgress();
				done=true;
				break;
		case R.id.controls_item:
				optionToggleControls();
				done=true;
				break;
		case R.id.toggle_spouses_item:
				optionToggleSpouses();
				done=true;
				break;
		case R.id.toggle_display_settings:
				optionToggleDisplaySettings();
				done=true;
				break;
		case R.id.names_format_tree:
				Utilities.optionNamesFormat(GraphActivity.this, DIALOG_ID_NAMES_FORMAT);
				done=true;
				break;
		}
		return done;
	}

	/**
	 * Opens the saved PNG through a file URI in a chooser; when no app can be started, a message
	 * is shown instead of the exception reaching the caller.
	 */
	private void view(String savedFile)
	{
		Intent sendIntent = new Intent(Intent.ACTION_VIEW);
		Uri uri = Uri.parse("file://"+savedFile);
		sendIntent.setDataAndType(uri, "image/*");
		Intent chooser=Intent.createChooser(sendIntent, this.getString(R.string.view_member_tree));
		
		try
		{
			startActivity(chooser);
		}
		catch (Exception e)
		{
			Toast.makeText(this, this.getString(R.string.no_app_to_view_member_tree), Toast.LENGTH_LONG).show();
		}
	}
	
	private void share(String savedFile)
	{
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("image/*");
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, "'"+getIntent().getStringExtra("FamilyName")+"' Family");
		Member rootMember=getRootMember();
		String memberName;
		if(rootMember!=null)
			memberName=Utilities.formatNameProfile(GraphActivity.this, rootMember.firstNameEx);
		else
			memberName="Member";
		
		String text="View of '"+memberName+"' "+(!isGraphAsc ?	getString(R.string.descendants_tree).toLowerCase() :
																getString(R.string.ancestors_tree).toLowerCase())+".";
		
		shareIntent.putExtra(Intent.EXTRA_TEXT, text);
		shareIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.parse("file://"+savedFile));
		
		Intent sendIntent = new Intent(Intent.ACTION_VIEW);
		Uri uri = Uri.parse("file://"+savedFile);
		sendIntent.setDataAndType(uri, "image/*");
		
	    PackageManager pm = this.getPackageManager();
	    Set<String> shareApps = new HashSet<String>();

	    for (ResolveInfo resInfo: pm.queryIntentActivities(shareIntent, 0))
			{
				String packageName = resInfo.activityInfo.packageName;
				shareApps.add(packageName);
			}

	    List<ResolveInfo> viewResInfos = pm.queryIntentActivities(sendIntent, 0);
	    List<Intent> extraIntents = new ArrayList<Intent>();
	    for (ResolveInfo resInfo: viewResInfos)
		    {
		        String packageName = resInfo.activityInfo.packageName;
		        if(!shareApps.contains(packageName))
		        {
					Intent intent = new Intent();
					intent.setComponent(new ComponentName(packageName, resInfo.activityInfo.name));
					intent.setAction(Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.parse("file://"+savedFile), "image/*");
					extraIntents.add(intent);
		        }
		    }
	    
	    Intent chooser = Intent.createChooser(shareIntent, "Share Member Tree...");
		Intent[] array = new Intent[extraIntents.size()];
		extraIntents.toArray(array);		  
		chooser.putExtra (Intent.EXTRA_INITIAL_INTENTS, array);
	    
	    try
	    {
	    	startActivity(chooser);
	    }
	    catch (Exception e)
	    {
	    	Toast.makeText(this, "No app found to share member tree!", Toast.LENGTH_LONG).show();
	    }
	}
	
	/**
	 * Non-null only while an export runs; onDestroy and the export worker both clear it, and
	 * whichever finds it showing first decides whether a result is delivered.
	 */
	private ProgressDialog progressBar = null;
	
	private void shareProgress()
	{
		// In the free version, once the export count stored for this family reaches 20, the export
		// is refused and the full version is promoted instead.
		if(!Utilities.isPaidVersion(this) && Utilities.shareTreeCheck(this, getIntent().getStringExtra("FamilyName"))>=20)
		{
			Utilities.promoteFullVersion(this, getString(R.string.msg_free_version_export_tree)+getString(R.string.msg_get_full_version));
		}
		else
		{
			progressBar=new ProgressDialog(this);
			progressBar.setCancelable(false);
			String PROGRESS_MESSAGE=this.getString(R.string.exporting_member_tree)+"\n";
			progressBar.setMessage(PROGRESS_MESSAGE);
			progressBar.setIndeterminate(true);
			progressBar.show();

			// Codes: -1 means the bitmap could not be allocated, -2 means there was nothing to
			// draw, and 0 means drawn. An empty path with code 0 is reported as a storage failure;
			// only a successful export is counted toward the limit.
			final Handler handler = new Handler()
			{
				@Override
				public void handleMessage(Message msg)
				{
					final String savedFile=(String) msg.obj;
					int errorCode=msg.arg1;
					if(errorCode==-1)
						Toast.makeText(GraphActivity.this, GraphActivity.this.getString(R.string.tree_is_too_big), Toast.LENGTH_LONG).show();
					else
						if(errorCode==-2)
							Toast.makeText(GraphActivity.this, GraphActivity.this.getString(R.string.no_member_tree_to_export), Toast.LENGTH_LONG).show();
						else
							if(Utilities.isEmpty(savedFile))
								Toast.makeText(GraphActivity.this, GraphActivity.this.getString(R.string.member_tree_cannot_be_exported)
										+"\n"+GraphActivity.this.getString(R.string.external_storage_not_accessible), Toast.LENGTH_LONG).show();
							else
							{
								view(savedFile);
								Utilities.shareTreeIncrement(GraphActivity.this, getIntent().getStringExtra("FamilyName"));
							}
				}
			};

			new Thread(new Runnable()
				{
					public void run()
					{
			            // export waits for drawing on the UI thread, so it must run on this
			            // worker; called on the UI thread it would wait on the latch forever.
			            Pair<String, Integer> result=export();
			            String savedFile=result.first;
					    // A local copy keeps the check and the dismiss on the same dialog even if
					    // onDestroy clears the field meanwhile.
					    ProgressDialog dialog=progressBar;
					    if(dialog!=null && dialog.isShowing())
					    {
					    	dialog.dismiss();
					    	progressBar=null;
					    	
					    	Message msg = new Message();
					    	msg.obj=savedFile;
							msg.arg1=result.second;
					    	handler.sendMessage(msg);
					    }
					}
			}).start();
		}
	}
	
	/**
	 * Draws on the UI thread, which owns the view, and blocks until that is done. Exactly one
	 * result is added before countDown, so results.get(0) exists once await returns. Interruption
	 * yields an empty path with code 0, which the handler reports as a storage failure.
	 */
	private Pair<String, Integer> export()
	{
		final Member rootMember=getRootMember();
		final CountDownLatch drawn=new CountDownLatch(1);
		final List<Pair<Bitmap, Integer>> results=new ArrayList<Pair<Bitmap, Integer>>();
		
		// Scaling is switched off while drawing so the image is rendered at scale 1 and switched
		// back on afterwards; this runs on the UI thread, which owns the view.
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				GraphViewClass viewGraph=(GraphViewClass)view;
				if(viewGraph!=null)
					viewGraph.scaleDisable();
		
				results.add(createTreeBitmap(viewGraph, rootMember!=null ?	Utilities.formatNameProfile(GraphActivity.this, rootMember.firstNameEx) : GraphActivity.this.getString(R.string.member), !isGraphAsc));
		
				if(viewGraph!=null)
					viewGraph.scaleEnable();
				drawn.countDown();
			}
		});
		try
		{
			drawn.await();
		}
		catch(InterruptedException e)
		{
			return new Pair<String, Integer>("", 0);
		}
		// The bitmap is saved on the worker thread, off the UI thread.
		Pair<Bitmap, Integer> result=results.get(0);
		
        Bitmap bitmap=result.first;
        
        if(bitmap==null)
        	return new Pair<String, Integer>("", result.second);
        
        String savedFile=saveTreeBitmap(bitmap);
        
        return new Pair<String, Integer>(savedFile, result.second);
	}
	
	/**
	 * Returns -2 when there is no view or it has no size yet, -1 when the bitmap cannot be
	 * allocated, and 0 with the bitmap otherwise.
	 */
	private Pair<Bitmap, Integer> createTreeBitmap(GraphViewClass v, String memberName, boolean isDescendants)
	{
		if(view==null)
			return new Pair<Bitmap, Integer>(null, -2);
		
		float scale=Utilities.loadGraphScaleRatio(this);
		
		// Dividing the on-screen size by the stored scale gives the size at scale 1; for example,
		// a 1500 by 900 view at scale 1.5 gives a 1000 by 600 bitmap.
		int width=(int) (v.getWidth()/scale);
		int height=(int) (v.getHeight()/scale);
		
		Bitmap b;
		try
		{
			b=Bitmap.createBitmap(width , height , Bitmap.Config.ARGB_8888);
		}
		catch(OutOfMemoryError e)
		{
			// OutOfMemoryError: bitmap size exceeds VM budget
			return new Pair<Bitmap, Integer>(null, -1);
		}
		catch(IllegalArgumentException e)
		{
			// The view has not been laid out yet, so there is no tree to draw.
			return new Pair<Bitmap, Integer>(null, -2);
		}
		
		Canvas c = new Canvas(b);
		
	    // A new ARGB bitmap starts fully transparent, so it is filled with white before the tree
	    // is drawn.
	    c.drawColor(Color.WHITE); 
	    
	    v.draw(c);

	    // The header starts at 22 px bold serif, is shrunk to fit the display width, and is drawn
	    // centered with its baseline at y 27.
	    Paint paintHeader=new Paint();
	    paintHeader.setColor(Color.BLACK);
	    paintHeader.setTextSize(22);
	    paintHeader.setTypeface(Typeface.create("Serif", Typeface.DEFAULT_BOLD.getStyle()));
	    String header="'"+memberName+"' "+(isDescendants ?	getString(R.string.descendants_tree) : getString(R.string.ancestors_tree))+" ";
	    adjustPaintTextSize(header, paintHeader);
	    float headerWidth=paintHeader.measureText(header);
	    // When the bitmap is narrower than the header, the offset is negative and the header is
	    // cut off on both sides.
	    int headerOffset=(int) ((width-headerWidth)/2);
	    c.drawText(header, headerOffset, 27, paintHeader);
	    
	    Paint paint=new Paint();
	    paint.setColor(Color.BLACK);
	    paint.setTextSize(12);
	    // Two 12 px footer lines are drawn 40 and 25 px above the bottom edge, at x 10.
	    c.drawText(this.getString(R.string.created_by_fendelix), 10, height-40, paint);
	    c.drawText("www.tree-app.example", 10, height-25, paint);
	    
	    return new Pair<Bitmap, Integer>(b, 0);
	}
	
	/**
	 * Shrinks the paint in 2 px steps until the text is narrower than the display, not the bitmap.
	 * For example, 22 px text measuring 800 px on a 720 px display drops to 20 px and is measured
	 * again.
	 */
	private void adjustPaintTextSize(String text, Paint paint)
	{
		int widthScreen=this.getWindowManager().getDefaultDisplay().getWidth();
		float width=paint.measureText(text);
	    while(width>=widthScreen)
	    {
	    	paint.setTextSize(paint.getTextSize()-2);
	    	width=paint.measureText(text);
	    }		
	}
	
	/**
	 * Writes to a fixed file name in the export directory, deleting any earlier file, so each
	 * export replaces the last one. Any exception returns an empty path.
	 */
	private String /* path */ saveTreeBitmap(Bitmap finalBitmap)
	{
		File myDir = new File(Utilities.getExportDirectory("t"));
		myDir.mkdirs();
		Random generator = new Random(); 
		int n = 10000; 
		n = generator.nextInt(n); 

		String fname = "member_tree.png";
		File file = new File (myDir, fname);  		
		if (file.exists ()) file.delete (); 
		try 
		{
			FileOutputStream out = new FileOutputStream(file);
			// PNG is lossless, so the quality argument of 90 has no effect on the output.
			finalBitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
			out.flush();
			out.close();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return "";
		}
		
		return file.getAbsolutePath ();
	}
	
	/**
	 * Records the applied value so onResume can notice a later change made elsewhere.
	 */
	void updateControlsVisibility()
	{
		lastControlsVisibility=Utilities.loadGraphControlsVisibility(this);
		
		int id=lastControlsVisibility ? View.VISIBLE : View.GONE;
        ImageView btnIn = (ImageView)findViewById(R.id.buttonIn);
        btnIn.setVisibility(id);
        ImageView btnOut = (ImageView)findViewById(R.id.buttonOut);
        btnOut.setVisibility(id);
        ImageView btnFit = (ImageView)findViewById(R.id.buttonFit);
        btnFit.setVisibility(id);
	}
	
	void optionToggleDisplaySettings()
	{
		Utilities.toggleGraphSettingVisibility(this);
		updateSettingsVisibility(false);
	}
	
	void optionToggleControls()
	{
		Utilities.toggleGraphControlsVisibility(this);
		updateControlsVisibility();
	}
	
	/**
	 * Only the descendants view has a spouse option, so the ancestors view shows a message
	 * instead. The toggle changes the tree's content, so it needs a full rebuild.
	 */
	void optionToggleSpouses()
	{
		if(isGraphAsc)
			Toast.makeText(this, "This option is applicable to '"+getString(R.string.descendants_tree)+"' only!", Toast.LENGTH_LONG).show();
		else
		{
			Utilities.toggleGraphShowSpouses(this);
			initFull();
		}
	}
	
    /**
     * Father gives male and mother female; spouse gives the opposite of the selected member, where
     * any sex other than male gives male; any other ID gives unknown. selectedMember is read only
     * for spouse.
     */
    private Member.Sex getRequiredGender(int menuId)
    {
   		return (menuId==DIALOG_MENU_ID_ADD_FATHER ? Member.Sex.SEX_MALE :
   				(menuId==DIALOG_MENU_ID_ADD_MOTHER ? Member.Sex.SEX_FEMALE :
   				(menuId==DIALOG_MENU_ID_ADD_SPOUSE ? (selectedMember.getSex().equals(Member.Sex.SEX_MALE) ? Member.Sex.SEX_FEMALE : Member.Sex.SEX_MALE) :
   						Member.Sex.SEX_UNKNOWN)));
    }
    
    /**
     * Member dialogs are built once with their labels fixed then; the listeners read
     * selectedMember and lastSelectedMenuId at click time so a reused dialog acts on the current
     * member.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {	
    	Log.e("FendeLix", "onCreateDialog "+id);
    	
    	Dialog dialog=null;
    	
    	// Member dialogs need a selected member; returning null builds no dialog for that request.
    	if(selectedMember==null && (id==DIALOG_ID_OPTIONS_ADD ||
    								id==DIALOG_ID_OPTIONS_REMOVE ||
    								id==DIALOG_ID_ADD_METHOD ||
    								id==DIALOG_ID_ADD_RELATIVE_MAX ||
    								id==DIALOG_ID_ADD_RELATIVE_MIN ||
    								id==DIALOG_ID_ADD_RELATIVE_FATHER ||
    								id==DIALOG_ID_ADD_RELATIVE_MOTHER))
    	{
    		return null;
    	}
    	
    	if(view==null && id==DIALOG_ID_PARENTS)
    	{
    		return null;
    	}
    	
    	// Items are numbered from 1 in getUpMembers order, matching the positions the click reads
    	// from parents.
    	if(id==DIALOG_ID_PARENTS)
    		{
    			Resources resources = this.getResources();
    			IconContextMenu iconContextMenu = new IconContextMenu(this, id);
    			int parentPosition=0;
    			for(Member parent : ((GraphView)view).getUpMembers())
    				{
    					parentPosition++;
    					int imageResource=R.drawable.member;
    					if(parent.getSex()==Member.Sex.SEX_FEMALE)
    						imageResource=R.drawable.female;
    					iconContextMenu.addItem(resources, Utilities.formatNameTree(this, parent.firstNameEx), imageResource, parentPosition);
    				}
				iconContextMenu.setOnClickListener(new IconContextMenu.IconContextMenuOnClickListener()
					{
						public void onClick(int menuId)
						{
							// menuId - 1 turns the 1-based item ID back into a list index.
							Utilities.gotoGraphActivity(GraphActivity.this, parents.get(menuId-1).getId());
						}
					});
				dialog=iconContextMenu.createMenu("");
    		}
    	else
    	if(id==DIALOG_ID_OPTIONS_ADD || id==DIALOG_ID_OPTIONS_REMOVE)
    		{
    			// The menu is built the same way for both variants except for the bookmark entry
    			// chosen below.
    			Resources resources = this.getResources();
    			IconContextMenu iconContextMenu = new IconContextMenu(this, id);
    			iconContextMenu.addItem(resources, getString(R.string.show_profile), R.drawable.profile, DIALOG_ITEM_ID_SHOW_PROFILE);
    			iconContextMenu.addItem(resources, resources.getString(R.string.show_tree), R.drawable.graph_new, DIALOG_ITEM_ID_SHOW_TREE);
    			if(id!=DIALOG_ID_OPTIONS_REMOVE)
    				iconContextMenu.addItem(resources, resources.getString(R.string.add_bookmark), R.drawable.bookmark_add_icon, DIALOG_ITEM_ID_BOOKMARK_ADD);
    			else
    				iconContextMenu.addItem(resources, getString(R.string.remove_bookmark), R.drawable.bookmark_remove, DIALOG_ITEM_ID_BOOKMARK_REMOVE);
    			iconContextMenu.addItem(resources, resources.getString(R.string.edit_information), R.drawable.notes_edit, DIALOG_ITEM_ID_EDIT_INFO);
    			iconContextMenu.addItem(resources, resources.getString(R.string.add_relative), R.drawable.parents_add, DIALOG_ITEM_ID_ADD_RELATIVE);
    			iconContextMenu.addItem(resources, resources.getString(R.string.remove_member), R.drawable.all_members_remove, DIALOG_ITEM_ID_REMOVE_MEMBER);
    			final Activity activity=this;
    			iconContextMenu.setOnClickListener(new IconContextMenu.IconContextMenuOnClickListener()
    				{
						public void onClick(int menuId)
						{
							// Guards clicks that arrive after selectedMember was cleared or never
							// set.
							if(selectedMember!=null)
							{
								final ContextWrapper contextWrapper=activity;
					    		switch(menuId)
					    		{
					    		case DIALOG_ITEM_ID_BOOKMARK_ADD:
					    				Utilities.addBookmarkPaid(((Activity)contextWrapper), selectedMember.getId());
										break;
					    		case DIALOG_ITEM_ID_BOOKMARK_REMOVE:
					    				Utilities.removeBookmark(GraphActivity.this, selectedMember.getId(), true);
										break;
					    		case DIALOG_ITEM_ID_EDIT_INFO:
					    				Utilities.editMemberNotes(GraphActivity.this, selectedMember.getId(), ACTIVITY_RESULT_ID_EDIT_INFO);
										break;
					    		case DIALOG_ITEM_ID_SHOW_PROFILE:
				    					Utilities.gotoProfileActivity(GraphActivity.this, selectedMember.getId());
										break;
					    		case DIALOG_ITEM_ID_SHOW_TREE:
				    					Utilities.gotoGraphActivity(GraphActivity.this, selectedMember.getId());
										break;
					    		case DIALOG_ITEM_ID_REMOVE_MEMBER:
					    			// The handler is created on the UI thread here, so the rebuild
					    			// it triggers after removal runs there.
					    			Handler removeHandler = new Handler()
				                    {
							        	@Override
							        	public void handleMessage(Message msg)
							        	{   		
							        		init();
							        	}   
				                    };
				                    
				                    Utilities.removeMember(GraphActivity.this, selectedMember.getId(), removeHandler);
					    			break;
					    		case DIALOG_ITEM_ID_ADD_RELATIVE:
					    				addRelative(selectedMember);
					    				break;
					    		}
							}
						}
					});
    			dialog=iconContextMenu.createMenu("");
    		} 
    	else
    	if(id==DIALOG_ID_NAMES_FORMAT)
    	{
    		// The dialog is built by Utilities under the stored key for the tree's name format.
    		dialog=Utilities.createNamesFormatDialog(this, id, "names_format_tree");
    	}
    	else
    	if(id==DIALOG_ID_OPTIONS_MENU)
    	{
			// Labels reflect the settings when the dialog is first built; items 1 to 6 run the
			// same actions as the matching options menu entries.
			Resources resources = this.getResources();
			IconContextMenu iconContextMenu = new IconContextMenu(this, id);
			iconContextMenu.addItem(resources, isGraphAsc ? getString(R.string.descendants_tree) : getString(R.string.ancestors_tree), R.drawable.graph_new, 1);
			iconContextMenu.addItem(resources, getString(R.string.export), R.drawable.graph_new_export, 2);
			iconContextMenu.addItem(resources, getString(Utilities.loadGraphControlsVisibility(this) ? R.string.hide_onscreen_controls : R.string.show_onscreen_controls), R.drawable.zoom_in, 3);
			iconContextMenu.addItem(resources, getString(Utilities.loadGraphShowSpouses(GraphActivity.this) ? R.string.hide_spouses : R.string.show_spouses), R.drawable.parents, 4);
			iconContextMenu.addItem(resources, getString(Utilities.getGraphSettingVisibility(this) ? R.string.hide_display_settings : R.string.show_display_settings), R.drawable.adjust_green, 5);
			iconContextMenu.addItem(resources, getString(R.string.names_format_tree), R.drawable.card, 6);
			iconContextMenu.setOnClickListener(new IconContextMenu.IconContextMenuOnClickListener()
				{
					public void onClick(int menuId)
					{
			    		switch(menuId)
			    		{
			    		case 1:
		    				Utilities.isGraphAscen(GraphActivity.this, !isGraphAsc);
		    				Utilities.gotoGraphActivity(GraphActivity.this, getIntent().getStringExtra("memberIndex"));
			    			break;
			    		case 2:
							Log.e("FendeLix", ">> Menu items handler");
							shareProgress();
							break;
			    		case 3:
			    			optionToggleControls();
			    			break;
			    		case 4:
			    			optionToggleSpouses();
			    			break;
			    		case 5:
			    			optionToggleDisplaySettings();
			    			break;
			    		case 6:
			    			Utilities.optionNamesFormat(GraphActivity.this, DIALOG_ID_NAMES_FORMAT);
			    			break;
			    		}
					}
				});
			dialog=iconContextMenu.createMenu("");
    	}
    	else
    	if(id==DIALOG_ID_ADD_METHOD)
    		{
    			// lastSelectedMenuId, set by the relation menu just before this dialog opens,
    			// tells each method which relation the member is added for.
    			Resources resources = this.getResources();
    			IconContextMenu iconContextMenu = new IconContextMenu(this, id);
    			iconContextMenu.addItem(resources, getString(R.string.add_member), R.drawable.all_members_add, DIALOG_MENU_ID_METHOD_ADD);
    			iconContextMenu.addItem(resources, getString(R.string.select_member), R.drawable.all_members_sub, DIALOG_MENU_ID_METHOD_SELECT);
    			iconContextMenu.addItem(resources, getString(R.string.import_member_fb), R.drawable.fb_f_logo__blue_import, DIALOG_MENU_ID_METHOD_IMPORT);
    			iconContextMenu.setOnClickListener(new IconContextMenu.IconContextMenuOnClickListener()
	    			{
						public void onClick(int menuId)
						{
							switch(menuId)
							{
							case DIALOG_MENU_ID_METHOD_SELECT:
											Intent intent = new Intent(GraphActivity.this, MembersSelectActivity.class);
											intent.putExtra("FamilyName", getIntent().getStringExtra("FamilyName"));
											// The title, member exclusion and gender filter all
											// depend on the relation chosen; relations other than
											// those listed here leave the extras unset.
											if(lastSelectedMenuId==DIALOG_MENU_ID_ADD_FATHER)
											{
												intent.putExtra("title", getString(R.string.select_father)+":");
												// The selected member is excluded from the list;
												// the gender filter is 0 for a father and 1 for a
												// mother.
												intent.putExtra("querySelection", "_id != '"+selectedMember.getId()+"'");
												intent.putExtra("queryFilter", "gender = 0");
											}
											else
												if(lastSelectedMenuId==DIALOG_MENU_ID_ADD_MOTHER)
												{
													intent.putExtra("title", getString(R.string.select_mother)+":");
													intent.putExtra("querySelection", "_id != '"+selectedMember.getId()+"'");
													intent.putExtra("queryFilter", "gender = 1");
												}
												else
													if(lastSelectedMenuId==DIALOG_MENU_ID_ADD_SIBLING)
													{
														intent.putExtra("title", getString(R.string.select_sibling)+":");				
														intent.putExtra("querySelection", "_id != '"+selectedMember.getId()+"'");
													}
													else
														if(lastSelectedMenuId==DIALOG_MENU_ID_ADD_SPOUSE)
														{
															intent.putExtra("title", getString(R.string.select_spouse)+":");
															intent.putExtra("querySelection", "_id != '"+selectedMember.getId()+"'");
	            									 		// A male member gets candidates with gender 1,
	            									 		// anyone else gets gender 0.
	            									 		intent.putExtra("queryFilter", "gender = "+(selectedMember.getSex().equals(Member.Sex.SEX_MALE) ? "1" : "0"));
														}
														else
															if(lastSelectedMenuId==DIALOG_MENU_ID_ADD_CHOLD)
															{
																intent.putExtra("title", getString(R.string.select_child)+":");
																intent.putExtra("querySelection", "_id != '"+selectedMember.getId()+"'");
															}
											
											// The relation ID is the request code, so
											// onActivityResult knows how to link the picked
											// member.
											startActivityForResult(intent, lastSelectedMenuId);
											break;
							case DIALOG_MENU_ID_METHOD_ADD:
											// Gender is fixed for father, mother and spouse; a
											// spouse is female only when the selected member is
											// male.
											boolean genderFixed=false;
											boolean genderFemale=false;
											if(lastSelectedMenuId==DIALOG_MENU_ID_ADD_FATHER)
											{
												genderFixed=true;
												genderFemale=false;
											}
											else
												if(lastSelectedMenuId==DIALOG_MENU_ID_ADD_MOTHER)
												{
													genderFixed=true;
													genderFemale=true;
												}
												else
													if(lastSelectedMenuId==DIALOG_MENU_ID_ADD_SPOUSE)
													{
														genderFixed=true;
														genderFemale=(selectedMember.getSex()==Member.Sex.SEX_MALE);
													}
											Utilities.addMemberInput(GraphActivity.this, lastSelectedMenuId, genderFixed, genderFemale, "", "", "", "");
											break;
							case DIALOG_MENU_ID_METHOD_IMPORT:
											// The import path gets the required gender for the
											// relation from getRequiredGender.
											Utilities.optionImportFacebook(GraphActivity.this, "", lastSelectedMenuId, getRequiredGender(lastSelectedMenuId), false);
											break;
							}
						}
					}); 
    			dialog=iconContextMenu.createMenu("");
    		}
    	else
        if(id==DIALOG_ID_ADD_RELATIVE_MAX || id==DIALOG_ID_ADD_RELATIVE_MIN || id==DIALOG_ID_ADD_RELATIVE_FATHER || id==DIALOG_ID_ADD_RELATIVE_MOTHER)
        	{
        		Resources resources = this.getResources();
    			IconContextMenu iconContextMenu = new IconContextMenu(this, id);
    			// Parent entries are added only for the variants that allow them; sibling, spouse
    			// and child are always offered.
    			if(id==DIALOG_ID_ADD_RELATIVE_MAX || id==DIALOG_ID_ADD_RELATIVE_FATHER)
    				iconContextMenu.addItem(resources, getString(R.string.add_father), R.drawable.parents_add, DIALOG_MENU_ID_ADD_FATHER);
    			if(id==DIALOG_ID_ADD_RELATIVE_MAX || id==DIALOG_ID_ADD_RELATIVE_MOTHER)
    				iconContextMenu.addItem(resources, getString(R.string.add_mother), R.drawable.parents_add, DIALOG_MENU_ID_ADD_MOTHER);
    			iconContextMenu.addItem(resources, getString(R.string.add_sibling), R.drawable.parents_add, DIALOG_MENU_ID_ADD_SIBLING);
    			iconContextMenu.addItem(resources, getString(R.string.add_spouse), R.drawable.parents_add, DIALOG_MENU_ID_ADD_SPOUSE);
    			iconContextMenu.addItem(resources, getString(R.string.add_child), R.drawable.parents_add, DIALOG_MENU_ID_ADD_CHOLD);
    			
    			iconContextMenu.setOnClickListener(new IconContextMenu.IconContextMenuOnClickListener()
					{
						public void onClick(int menuId)
						{
							// Stored before anything else so the method dialog and the result
							// handling know the relation.
							lastSelectedMenuId=menuId;
							// A sibling is linked through a parent, so a member with neither
							// parent gets an error dialog instead of the method menu.
							if(menuId==DIALOG_MENU_ID_ADD_SIBLING && selectedMember.getFather(GraphActivity.this)==null && selectedMember.getMother(GraphActivity.this)==null)
							{
								AlertDialog.Builder error=new AlertDialog.Builder(GraphActivity.this);
								
							    error.setTitle(getString(R.string.add_sibling));
							    error.setMessage(getString(R.string.member_must_has)); 
							    
								error.setNegativeButton(getString(R.string.close), null);
								error.show();								
							}
							else
								showDialog(DIALOG_ID_ADD_METHOD);
						}
					});
        		
    	        dialog=iconContextMenu.createMenu("");
        	}
    	else
    	{
			// IDs not handled above go to the shared custom dialogs and then to the platform
			// default.
			dialog=CustomActivity.onCreateDialogCustom(this, id);
			if(dialog==null)
				dialog=super.onCreateDialog(id);
    	}
    	return dialog;
    }
    
    /**
     * Example: a member with only a father gets the MOTHER variant; a member with both parents
     * gets MIN, offering sibling, spouse and child.
     */
    private void addRelative(Member member)
    {
		int dialogID=DIALOG_ID_ADD_RELATIVE_MIN;
    	if(member.getFather(this)==null && member.getMother(this)==null)
    		dialogID=DIALOG_ID_ADD_RELATIVE_MAX;
    	else
    		if(member.getFather(this)==null)
    			dialogID=DIALOG_ID_ADD_RELATIVE_FATHER;
    		else
    			if(member.getMother(this)==null)
    				dialogID=DIALOG_ID_ADD_RELATIVE_MOTHER;
    	
    	showDialog(dialogID);
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
    	// Positions 0, 2, 3 and 4 are expected to be the direction, controls, spouses and settings
    	// items of R.menu.graph, which is inflated first.
    	MenuItem item=menu.getItem(0);
    	if(item!=null)
    		item.setTitle(getString(isGraphAsc ? R.string.descendants_tree : R.string.ancestors_tree));
     	item=menu.getItem(2);
    	if(item!=null)
    		item.setTitle(getString(Utilities.loadGraphControlsVisibility(this) ? R.string.hide_onscreen_controls : R.string.show_onscreen_controls));
    	item=menu.getItem(3);
    	if(item!=null)
    		item.setTitle(getString(Utilities.loadGraphShowSpouses(GraphActivity.this) ? R.string.hide_spouses : R.string.show_spouses));
    	item=menu.getItem(4);
    	if(item!=null)
    		item.setTitle(getString(Utilities.getGraphSettingVisibility(this) ? R.string.hide_display_settings : R.string.show_display_settings));
    	return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * Only RESULT_OK results count. onActivityResult runs before onResume, and addSibling and
     * addChild increment the hierarchy counter, so the following onResume rebuilds the tree.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
		if(resultCode==RESULT_OK)
			if(requestCode==ACTIVITY_RESULT_ID_EDIT_INFO)
				init();
			else
				if(requestCode==DIALOG_MENU_ID_ADD_FATHER || requestCode==DIALOG_MENU_ID_ADD_MOTHER)
					addParent(requestCode==DIALOG_MENU_ID_ADD_FATHER, data.getStringExtra("memberSelectedIndex"));
				else
					if(requestCode==DIALOG_MENU_ID_ADD_CHOLD)
						addChild(data.getStringExtra("memberSelectedIndex"));
					else
						if(requestCode==DIALOG_MENU_ID_ADD_SIBLING)
							addSibling(data.getStringExtra("memberSelectedIndex"));
						else
							if(requestCode==DIALOG_MENU_ID_ADD_SPOUSE)
								addSpouse(data.getStringExtra("memberSelectedIndex"));
    }
    
	/**
	 * Clears the member's cached spouses so they are read again.
	 */
	private void addSpouse(String spouseId)
	{
		Utilities.addMemberSpouse(this, selectedMember.getId(), spouseId);
		selectedMember.spousesCached=false;
	}
    
    /**
     * Links the sibling as a child of one of the member's parents, with the father chosen when
     * present, and clears the member's cached siblings.
     */
    private void addSibling(String siblingId)
	{
		FamilyDbSource dbManager = new FamilyDbSource(GraphActivity.this, getIntent().getStringExtra("FamilyName"));
		dbManager.open();
		
		// The parent is non-null when this path starts from the relation menu, which refuses
		// siblings for a member with no parent.
		Member parent=selectedMember.getFather(this)!=null ? selectedMember.getFather(this) : selectedMember.getMother(this);
		Member father=selectedMember.getFather(this)==null ? selectedMember.getFather(this) : selectedMember.getMother(this);
		
		dbManager.addChild
		(
			parent.getSex().equals(Member.Sex.SEX_MALE), 
			parent.getId(), 
			father!=null ? father.getId() : "", 
			siblingId, 
			selectedMember.id, 
			true
		);
		
		selectedMember.siblingsCached=false;
		Utilities.incrementLevelMemberHierarchyChange(this);
		dbManager.close();
	}
	
	/**
	 * Adds the picked member as a child of the selected member and clears the cached children.
	 */
	private void addChild(String childId)
	{
		FamilyDbSource dbManager = new FamilyDbSource(GraphActivity.this, getIntent().getStringExtra("FamilyName"));
		dbManager.open();
		
		// The second parent is filled in only when the member has exactly one spouse; with none or
		// several spouses it is left empty.
		String spouseId="";
		List<Member> spouses=selectedMember.getSpouses(dbManager);
		if(spouses.size()==1)
			spouseId=spouses.get(0).getId();
		
		dbManager.addChild
		(
			selectedMember.getSex().equals(Member.Sex.SEX_MALE), 
			selectedMember.getId(), 
			spouseId, 
			childId,
			"", 
			true
		);
		
		selectedMember.childrenCached=false;
		Utilities.incrementLevelMemberHierarchyChange(this);
		dbManager.close();
	}
    
	/**
	 * Passes the existing other parent so the new one is linked with them; for example, adding a
	 * father to a member who has a mother passes the mother's id.
	 */
	private void addParent(boolean addFather, String parentId)
	{
		String parentOtherId="";
		// Picks the parent that is not being added: the mother when a father is added, and the
		// reverse.
		Member parent=addFather ? selectedMember.getMother(this) : selectedMember.getFather(this);
		if(parent!=null)
			parentOtherId=parent.getId();
		
		Utilities.addMemberParents(this, addFather, selectedMember.getId(), parentId, parentOtherId, true);
		
		if(addFather)
			selectedMember.fatherCached=false;
		else
			selectedMember.motherCached=false;

		// Siblings depend on the parent set, which has just changed, so their cache is cleared
		// too.
		selectedMember.siblingsCached=false;
	}
	
	boolean done=false;
    
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		// The tree view only records where a touch went down; the detectors turn the gesture into
		// a pinch, a tap (interact) or a long press (longClick).
		if(gestureDetector!=null)
		{
			// Both detectors see every event before normal dispatch, so gestures work wherever the
			// touch lands and the event still reaches the views.
			scaleGestureDetector.onTouchEvent(ev);
			gestureDetector.onTouchEvent(ev);
		}
		return super.dispatchTouchEvent(ev);
	}
	
	/**
	 * Each pinch event multiplies the stored scale by the detector's factor and redraws; for
	 * example, factor 1.05 at scale 2.0 asks for 2.1.
	 */
	private class MyScaleGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener
	{
		@Override
		public boolean onScale(ScaleGestureDetector detector)
		{
			float factor=detector.getScaleFactor();
			
			Log.e("FendeLix", "!!!!!!!!! SCALE '"+detector.getScaleFactor()+"'");
			
			Utilities.factorGraphScaleRatio(GraphActivity.this, factor, false);
			onScaleChange(true);
			return true;
		}
	}
	
	private class MyGestureListener extends GestureDetector.SimpleOnGestureListener
	{
		      @Override
		      public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,float velocityY)
		      {
		    	  Log.e("FendeLix", "VVVVVVVVVVVV Velocity '"+velocityX+"', '"+velocityY+"'");
		    	  
		          return super.onFling(e1, e2, velocityX, velocityY);
		      }
		      
		      /**
		       * Returning true consumes the tap for the detector; without a view the tap is
		       * ignored.
		       */
		      @Override
		      public boolean onSingleTapUp(MotionEvent e)
		      {
		    	  if(view!=null)
		    		  ((GraphViewClass)view).interact();
		    	  return true;
		      }
		      
		      @Override
		      public void onLongPress(MotionEvent e)
		      {
		    	  // A long press without a view is ignored.
		    	  if(view!=null)
		    		  ((GraphViewClass)view).longClick();
		      }
	}

}
