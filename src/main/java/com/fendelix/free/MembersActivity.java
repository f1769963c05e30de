/*
 * Shows every member of one family as a list backed by a database cursor, from which the user can
 * open a profile, open a per-member options dialog, or filter the rows by typed search text.
 * onCreate builds the screen through CustomActivity and then calls init, which creates the adapter
 * and opens the database; onResume compares stored change levels with the global ones from
 * Utilities and calls refresh when any has risen. refresh locks and dims the list, loads a sorted
 * cursor on a worker thread and posts it to a Handler, which stores it in the cursor field and
 * calls refreshComplete to put it in the adapter and unlock the list. The activity's monitor and
 * the destroyed flag keep onDestroy from closing cursors and the database while the worker is
 * querying.
 */
package com.fendelix.free;

import android.app.Activity;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CursorAdapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fendelix.core.ImageViewRoundedCorner;

public class MembersActivity extends ListActivity {

	/**
	 * Opened in init; used by the worker thread in refresh and by filter queries, and closed last
	 * in onDestroy.
	 */
	FamilyDbSource dbManager = null;
	/**
	 * Latest full sorted member list; null until the first refresh posts one, so
	 * updateNoMembersNote and refreshComplete must only run after that.
	 */
	Cursor cursor = null;
	String familyPath = "";
	/**
	 * True from refresh until refreshComplete; while set, clicks and options are ignored and
	 * bindView draws rows grey.
	 */
	boolean lockMembersList = false;
	MyResourceCursorAdapter myResourceCursorAdapter = null;
	/**
	 * Written under the activity's lock in onDestroy and read by the loader thread under that lock
	 * and by the UI-thread handler.
	 */
	private boolean destroyed = false;
	
	/**
	 * Dialog ids 1, 2, 3 and 4 share the switch in onCreateDialog, so each must stay distinct.
	 */
	private static final int ACTIVITY_RESULT_ID_EDIT_INFO = 1;
	private static final int ACTIVITY_RESULT_ID_ADD_MEMBER = 2;
	private static final int DIALOG_OPTIONS_ADD_ID = 1;
	private static final int DIALOG_OPTIONS_REMOVE_ID = 2;
	private static final int DIALOG_ID_NAMES_FORMAT = 4;
	
	private static final int OPTIONS_MENU_ID = 3;
	
	/**
	 * Entry ids given to IconContextMenu.addItem and passed back to the click listeners in
	 * onCreateDialog.
	 */
	static final int DIALOG_ITEM_SHOW_PROFILE = 1;
	static final int DIALOG_ITEM_SHOW_TREE = 2;
	static final int DIALOG_ITEM_BOOKMARK_ADD = 3;
	static final int DIALOG_ITEM_BOOKMARK_REMOVE = 4;
	static final int DIALOG_ITEM_EDIT_INFO = 5;
	static final int DIALOG_ITEM_ID_REMOVE_MEMBER = 6;
	static final int DIALOG_ITEM_ID_ADD_MEMBER = 11;
	static final int DIALOG_ITEM_ID_HISTORY = 13;
	static final int DIALOG_ITEM_ID_IMPORT_FACEBOOK = 14;
	static final int DIALOG_ITEM_ID_NAMES_FORMAT = 15;
	static final int DIALOG_ITEM_ID_SEARCH_MEMBERS = 10;
	
	/**
	 * Change levels seen at the last reload; -1 makes the first onResume reload whenever a global
	 * level is 0 or more.
	 */
	private int levelMemberPhotoChange = -1;
	private int levelMemberNotesChange = -1;
	private int levelMembersChange = -1;
	private int levelNamesFormatList = -1;

    /**
     * Id of the member whose options were last opened; the dialog listeners read it at click time
     * because a dialog built once in onCreateDialog is reused for later members.
     */
    static String lastSelectedMemberPos;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// The search key shows or hides the soft keyboard so the user can type into the list's
    	// text filter; the key still goes on to default handling.
    	if (event.getKeyCode() == KeyEvent.KEYCODE_SEARCH) {
	    	InputMethodManager inputMgr = (InputMethodManager) this.getSystemService(
	    			Context.INPUT_METHOD_SERVICE);
	    	inputMgr.toggleSoftInput(0, 0);
    	}

        return super.onKeyDown(keyCode, event);
    }

 	@Override
	protected void onPause() {
		Log.e("FendeLix", "MembersActivity::onPause");
		CustomActivity.onPauseCustom(this);
		super.onPause();
	}
 	
 	@Override
	protected void onResume() {
		Log.e("FendeLix", "MembersActivity::onResume");
		CustomActivity.onResumeCustom(this);
		super.onResume();
		
		// Any global level above the stored one means profiles, notes, members or name format
		// changed elsewhere, so the snapshot is updated and the list reloaded.
		int gLevelMemberPhotoChange = Utilities.getLevelMemberPhotoChange(this);
		int gLevelMemberNotesChange = Utilities.getLevelMemberNotesChange(this);
		int gLevelMembersChange = Utilities.getLevelMembersChange(this);
		
		if (levelMemberPhotoChange < gLevelMemberPhotoChange
				|| levelMemberNotesChange < gLevelMemberNotesChange
				|| levelMembersChange < gLevelMembersChange
				|| levelNamesFormatList < Utilities.getLevelNamesFormatList(this)) {
			levelsUpToDate();
			
			Log.e("FendeLix", "Members update!!");
			refresh();
		}
	}
 	
 	@Override
     protected void onDestroy() {
 		Log.e("FendeLix", "MembersActivity::onDestroy");
 		
 		// Holding this lock makes onDestroy wait while the loader thread is querying, and a loader
 		// that starts later sees destroyed and returns.
 		synchronized (this) {
 			destroyed = true;
 			// The cursors are closed before the database they came from.
 			if (myResourceCursorAdapter != null && myResourceCursorAdapter.getCursor() != null
 					&& myResourceCursorAdapter.getCursor() != cursor) {
 				myResourceCursorAdapter.getCursor().close();
 			}
 			if (cursor != null) {
 				cursor.close();
 			}
 			
 			if (dbManager != null) {
 				dbManager.close();
 			}
 		}

     	super.onDestroy();
 	}
 	
 	@Override
    protected void onRestart() {
    	Log.e("FendeLix", "MembersActivity::onRestart");
		super.onRestart();
	}
 	
 	@Override
 	protected void onStop() {
 		Log.e("FendeLix", "MembersActivity::onStop");
 		super.onStop();
 	}
 	
 	@Override
 	protected void onStart() {
 		super.onStart();
 	}
 	
    protected void onListItemClick(ListView l, View v, int position, long id) {
		// The item at the position is the adapter's cursor moved to that row, which cursorToMember
		// reads.
		if (!lockMembersList) {
	        Object item = l.getItemAtPosition(position);
	        Cursor cursor = (Cursor)item;
	        Member member = FamilyDbSource.cursorToMember(cursor);
	        
	        Utilities.gotoProfileActivity(this, member.getId());
		}
    }
    
    @Override

    public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater menuInflater = getMenuInflater();
	    menuInflater.inflate(R.menu.members, menu);
	    menuInflater.inflate(R.menu.common, menu);
	    
	    return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// Utilities handles the shared menu ids first; the switch adds this screen's items, and
    	// the import item leaves the result Utilities returned.
    	boolean done = Utilities.onOptionsItemSelected(this, item.getItemId());
    	
        /* Handle item selection */
        switch (item.getItemId()) {
        case R.id.names_format_list_menuitem:
            Utilities.optionNamesFormat(this, DIALOG_ID_NAMES_FORMAT);
            done = true;
            break;
        case R.id.add_menuitem:
        	addMember();
        	done = true;
            break;
        case R.id.import_facebook_menuitem:
        	Utilities.optionImportFacebook(this, "", -1, Member.Sex.SEX_UNKNOWN, false);
        	break;
        default:
            break;
        }
        
        return done;
    }
    
	private void updateNoMembersNote() {
		TextView tv = (TextView)findViewById(R.id.empty_text);
		
		if (tv != null) {
			// The empty-list note shows only when the loaded cursor has no rows.
			tv.setVisibility(cursor.getCount() == 0 ? View.VISIBLE : View.GONE);
		}
	}
	
	/**
	 * Runs on the UI thread from refresh's handler after the cursor field holds the new list.
	 */
	public void refreshComplete() {
		ProgressBar pb = (ProgressBar)findViewById(R.id.progress);
		if (pb != null) {
			pb.setVisibility(ProgressBar.GONE);
		}

		updateNoMembersNote();
		
		ImageView ivSearch = (ImageView)findViewById(R.id.search_image);
		ivSearch.setVisibility(View.VISIBLE);
		// With no members the search icon is disabled and drawn at alpha 80 of 255.
		ivSearch.setEnabled(cursor.getCount() > 0);
		ivSearch.setAlpha(cursor.getCount() > 0 ? 255 : 80);
		
		if (myResourceCursorAdapter != null) {
			// swapCursor hands back the previous cursor without closing it, so it is closed here
			// unless it already is.
			Cursor old = myResourceCursorAdapter.swapCursor(cursor);
			if (old != null && !old.isClosed()) {
				old.close();
			}
			// A search query filters the loaded list here; filtered in init, this swap undid it.
			String query = getIntent().getStringExtra(SearchManager.QUERY);
			if (Intent.ACTION_SEARCH.equals(getIntent().getAction()) && query != null)
				myResourceCursorAdapter.getFilter().filter(query);
		}
		
		lockMembersList = false;
	}
	
	/**
	 * Takes the adapter cursor at the chosen row; a bookmarked member gets dialog 2 with a
	 * remove-bookmark entry, others dialog 1 with add-bookmark.
	 */
	private void options(Cursor cursor) {
		if (!lockMembersList) {
			Member item = FamilyDbSource.cursorToMember(cursor);
	        
	    	lastSelectedMemberPos = item.getId();
	    	
	        showDialog(Utilities.checkBookmark(this, item.getId())
	        		? DIALOG_OPTIONS_REMOVE_ID : DIALOG_OPTIONS_ADD_ID);
		}
	}
	
	public void init() {
		// The cursor field is still null here, so the list starts empty until refresh swaps a
		// cursor in.
		myResourceCursorAdapter = new MyResourceCursorAdapter(this, R.layout.members_item, cursor);		
		setListAdapter(myResourceCursorAdapter);
		
		dbManager = new FamilyDbSource(this, getIntent()
				.getStringExtra("FamilyName"));
		dbManager.open();
		familyPath = Utilities.getFamilyPath(this, getIntent()
				.getStringExtra("FamilyName"));

		// Typed keys go to the adapter's filter, which runs runQueryOnBackgroundThread; keys the
		// list does not take start a local search.
		getListView().setTextFilterEnabled(true);
 	    setDefaultKeyMode(DEFAULT_KEYS_SEARCH_LOCAL);
	    getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				options((Cursor)MembersActivity.this.getListAdapter().getItem(position));
				return true;
			}
	    });
	    
	    ImageView ivSearch = (ImageView)findViewById(R.id.search_image);
	    ivSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startSearchMode();
			}
	    });
	    
        //Get and process search query here
        final Intent intent = getIntent();
        // A search relaunch shows the query in the title; the filtering itself happens in
        // refreshComplete once the list is loaded.
        if(Intent.ACTION_SEARCH.equals(intent.getAction())) {
           final String query = intent.getStringExtra(SearchManager.QUERY);
           Toast.makeText(this, "onCreate: XXX!", Toast.LENGTH_LONG).show();
           if (query != null) {
        	   Toast.makeText(this, "onCreate: " + query + "!", Toast.LENGTH_LONG).show();
        	   
        	   setTitle("FendeLix - All Members (" + query + ")");
           }
        }
	}
	
	/**
	 * Records the current global levels so onResume only reloads after a later change.
	 */
	private void levelsUpToDate() {
		levelMemberPhotoChange = Utilities.getLevelMemberPhotoChange(this);
		levelMemberNotesChange = Utilities.getLevelMemberNotesChange(this);
		levelMembersChange = Utilities.getLevelMembersChange(this);
		levelNamesFormatList = Utilities.getLevelNamesFormatList(this);
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		Log.e("FendeLix", "MembersActivity::onCreate");
		// A search started here hands this screen's extras on as its app data.
		Bundle appData = getIntent().getBundleExtra(SearchManager.APP_DATA);
		if (appData != null) {
			// This runs before super.onCreate and CustomActivity, so extras such as FamilyName are
			// in the intent when they are read.
			getIntent().putExtras(appData);
		}
		super.onCreate(savedInstanceState); 
		
		boolean fine = CustomActivity.onCreateCustom(this, R.layout.my_list_activity,
				"", R.drawable.all_members, getIntent()
						.getStringExtra("FamilyName"), 3);
		
		// init, and with it the database, is set up only when CustomActivity reports the screen
		// was built.
		if (fine) {
			init();
		}
 	 }
	
	@Override
    protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		
		// The activity creates each dialog id once and reuses it; ids not handled here go to
		// CustomActivity, then to the framework.
		switch(id) {
		case DIALOG_OPTIONS_ADD_ID:
		case DIALOG_OPTIONS_REMOVE_ID:
 	        Resources res = getResources();
		        
		    IconContextMenu iconMenu = new IconContextMenu(this, id);
		    iconMenu.addItem(res, getString(R.string.show_profile), R.drawable.profile, DIALOG_ITEM_SHOW_PROFILE);
 	        iconMenu.addItem(res, res.getString(R.string.show_tree), R.drawable.graph_new, DIALOG_ITEM_SHOW_TREE);
 	        // Both member dialogs share every entry except the bookmark one, chosen by which id
 	        // options passed.
 	        if (id != DIALOG_OPTIONS_REMOVE_ID) {
 	        	iconMenu.addItem(res, res.getString(R.string.add_bookmark), R.drawable.bookmark_add_icon, DIALOG_ITEM_BOOKMARK_ADD);
 	        } else {
 	        	iconMenu.addItem(res, getString(R.string.remove_bookmark), R.drawable.bookmark_remove, DIALOG_ITEM_BOOKMARK_REMOVE);	
 	        }
 	        iconMenu.addItem(res, res.getString(R.string.edit_information), R.drawable.notes_edit, DIALOG_ITEM_EDIT_INFO);
 	        iconMenu.addItem(res, res.getString(R.string.remove_member), R.drawable.all_members_remove, DIALOG_ITEM_ID_REMOVE_MEMBER);
 	        
 	       final Activity activity = this;
	        iconMenu.setOnClickListener(new IconContextMenu.IconContextMenuOnClickListener() {
	        	@Override
	        	public void onClick(int menuId) {
	        		switch (menuId) {
	        		case DIALOG_ITEM_SHOW_PROFILE:
	        			Utilities.gotoProfileActivity(activity,
	        					lastSelectedMemberPos);
	        			break;
	        		case DIALOG_ITEM_SHOW_TREE:
	        			Utilities.gotoGraphActivity(activity,
	        					lastSelectedMemberPos);
	           			break;
	        		case DIALOG_ITEM_BOOKMARK_ADD:
	        			Utilities.addBookmarkPaid(activity, lastSelectedMemberPos);
		     			break;
	        		case DIALOG_ITEM_BOOKMARK_REMOVE:
	        			Utilities.removeBookmark(activity, lastSelectedMemberPos, true);
	           			break;
	        		case DIALOG_ITEM_EDIT_INFO:
	        			Utilities.editMemberNotes(MembersActivity.this, lastSelectedMemberPos,
	        					ACTIVITY_RESULT_ID_EDIT_INFO);
	        			break;
	        		case DIALOG_ITEM_ID_REMOVE_MEMBER:
	    	 	        // Created on the UI thread, so refresh runs there once removeMember sends
	    	 	        // a message.
	    	 	        final Handler removeHandler = new Handler() {
	    	 	            @Override
	    	 	             public void handleMessage(Message m) {
	    	 	            	refresh();
	    	 	            }
	    	 	        };

	        			Utilities.removeMember(MembersActivity.this, lastSelectedMemberPos, removeHandler);
	        			break;
	        		}
	        	}
	        });
		        
		    dialog = iconMenu.createMenu("");
		    break;
		case OPTIONS_MENU_ID:
 	        res = getResources();
		        
		    iconMenu = new IconContextMenu(this, id);
		    iconMenu.addItem(res, getString(R.string.add_member), R.drawable.all_members_add, DIALOG_ITEM_ID_ADD_MEMBER);
		    iconMenu.addItem(res, getString(R.string.import_member_fb), R.drawable.fb_f_logo__blue_import, DIALOG_ITEM_ID_IMPORT_FACEBOOK);
		    iconMenu.addItem(res, getString(R.string.names_format_list), R.drawable.card, DIALOG_ITEM_ID_NAMES_FORMAT);
		        
	        iconMenu.setOnClickListener(new IconContextMenu.IconContextMenuOnClickListener() {
	        	@Override
	        	public void onClick(int menuId) {
	      			switch (menuId) {
		        		case DIALOG_ITEM_ID_ADD_MEMBER:
		        			addMember();
		        			break;
		        		case DIALOG_ITEM_ID_IMPORT_FACEBOOK:
		        			Utilities.optionImportFacebook(MembersActivity.this, "", -1, Member.Sex.SEX_UNKNOWN, false);
		        			break;
		        		case DIALOG_ITEM_ID_NAMES_FORMAT:
	        				Utilities.optionNamesFormat(MembersActivity.this, DIALOG_ID_NAMES_FORMAT);
	           				break;
	        		}
	        	}
	        });
		        
		    dialog = iconMenu.createMenu("");
		    break;
		case DIALOG_ID_NAMES_FORMAT:
			// Dialog 4 is built by Utilities and opened from both the menu and the add dialog
			// through optionNamesFormat.
			dialog = Utilities.createNamesFormatDialog(this, DIALOG_ID_NAMES_FORMAT, "names_format_list");
			break;
		default:
			dialog = CustomActivity.onCreateDialogCustom(this, id);
			if (dialog == null) {
				dialog = super.onCreateDialog(id);
			}
			break;
		}

        return dialog;
	}
	
    @Override
    public void startSearch(String initialQuery, boolean selectInitialQuery, Bundle appSearchData, boolean globalSearch) {
    	// The caller's app data is replaced with this intent's extras; onCreate of the result
    	// screen merges them back, keeping the family.
    	super.startSearch(initialQuery, selectInitialQuery, getIntent().getExtras(), globalSearch);
    }
    
    void startSearchMode() {
    	InputMethodManager inputMgr = (InputMethodManager) this.getSystemService(
    			Context.INPUT_METHOD_SERVICE);
    	inputMgr.toggleSoftInput(0, 0);
    }
    
    void addMember() {
		// Opens the new-member input with empty defaults.
		Utilities.addMemberInput(this, -1, false, false, "", "", "", "");
    }
    
    private void refresh() {
    	// Locks the list and hides search until refreshComplete undoes both.
    	lockMembersList = true;
    	((ImageView)findViewById(R.id.search_image)).setVisibility(View.GONE);
    	// Rebinds visible rows so bindView draws them in the locked grey style.
    	getListView().invalidateViews();
    	
            ProgressBar pb = (ProgressBar)findViewById(R.id.progress);
            if (pb != null) {
                pb.setVisibility(ProgressBar.VISIBLE);
            }

            // Created on the UI thread, so the loaded cursor is stored and bound there, not on the
            // worker.
            final Handler progressHandler = new Handler() {
                @Override
                 public void handleMessage(Message m) {
                	Cursor loaded = (Cursor) m.obj;
                	// After onDestroy nothing else will close the loaded cursor, so it is closed
                	// and dropped.
                	if (destroyed) {
                		loaded.close();
                		return;
                	}
                	Cursor previous = cursor;
                	cursor = loaded;
                	refreshComplete();
                	// The old list is closed only after refreshComplete has swapped the new one
                	// into the adapter.
                	if (previous != null && !previous.isClosed()) {
                		previous.close();
                	}
                }
            };
 	        new Thread(new Runnable() {
  	              public void run() {
 	            	Log.e("FendeLix", "Load all members...");
    				// The new cursor goes to the UI thread in the message, which puts it in the
    				// field and hands it to the adapter in refreshComplete.
    				synchronized (MembersActivity.this) {
    					// onDestroy may already have closed dbManager.
    					if (destroyed) {
    						return;
    					}
    					Cursor loaded = dbManager.getAllMembersSorted();
    					// Run the query here, off the UI thread
    					loaded.getCount();
    					// The message is sent while the lock is held, so onDestroy cannot close
    					// the database mid-query.
    					progressHandler.sendMessage(progressHandler.obtainMessage(0, loaded));
    				}
  	              }
  	         }).start();
  	}
 
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {	
	}
	
    /**
     * Row adapter that draws members, reuses row views and runs name searches for the list's text
     * filter.
     */
    class MyResourceCursorAdapter extends CursorAdapter implements Filterable {

        public MyResourceCursorAdapter(Context context, int layout, Cursor c) {
            // Flags 0 register no content observer and no auto-requery; new data arrives only
            // through refresh or the filter.
            super(context, c, 0);
        }

        @Override
        public void bindView(View view, Context context, Cursor curs) {
        	// The row position is captured so the options icon fetches the row's cursor from the
        	// adapter at click time.
        	final int positionF = curs.getPosition();
        	
        	ImageView ivOptions = (ImageView)view.findViewById(R.id.options_image);;
			ivOptions.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					options((Cursor)MembersActivity.this.getListAdapter().getItem(positionF));
				}
        	});
			
        	TextView tvName, tvBirthDeath;
        	ImageView ivPhoto;
        	
        	// A freshly inflated row has no tag; its child views are looked up once and kept in a
        	// ViewHolder for later binds.
        	if (view.getTag() == null) {
	        	tvName = (TextView)view.findViewById(R.id.label);
	        	tvBirthDeath = (TextView)view.findViewById(R.id.birth_text);
	        	ivPhoto = (ImageView)view.findViewById(R.id.icon);
	        	
	        	ViewHolder h = new ViewHolder();
            	h.tvName = tvName;
            	h.tvBirthDeath = tvBirthDeath;
            	h.ivPhoto = ivPhoto;

	            view.setTag(h);
        	} else {
        		ViewHolder h = (ViewHolder)view.getTag();
            	tvName = h.tvName;
            	tvBirthDeath = h.tvBirthDeath;
            	ivPhoto = h.ivPhoto;
        	}
       		        		    	        		        		
        	Member member = FamilyDbSource.cursorToMember(curs);
        	
        	Utilities.fillMemberLayout(MembersActivity.this, member, familyPath, tvName, tvBirthDeath, (ImageViewRoundedCorner)ivPhoto);
                		
        	// Rows bound during a reload are greyed and their photo faded to alpha 60.
        	if (lockMembersList) {
        		tvName.setTextColor(Color.LTGRAY);
        		tvBirthDeath.setTextColor(Color.LTGRAY);
        		ivPhoto.setAlpha(60);
        	} else {
        		tvName.setTextColor(Color.BLACK);
        		tvBirthDeath.setTextColor(Color.DKGRAY);
        		ivPhoto.setAlpha(255);
        	}
        }

        @Override
        public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
     	   Cursor res;
     	   
     	   // Without a query provider the constraint is turned into a pattern: "Smith, John" loses
     	   // its first comma to become "Smith  John", splits into "Smith", "" and "John", and
     	   // joins with % into "Smith%%John".
     	   if(getFilterQueryProvider() != null) {
     		   res = getFilterQueryProvider().runQuery(constraint);
     	   }
     	   else {
     		   String query = constraint.toString().replaceFirst(",", " ");
     	 	   String[] words = query.split(" ");;
     	 	   String querySmart = "";
     	 	   for (String word : words) {
     	 		   if (querySmart.length() > 0) {
     	 			   querySmart += "%";
     	 		   }
     	 		   querySmart += word;
     	 	   }
     	 	   
     	 	  res = dbManager.getMembers(querySmart);
     	   }
           return res;
       }
        
        @Override
        public void changeCursor(Cursor cursor) {
        	// The filter delivers results through changeCursor, which closes the old cursor; when
        	// that is the activity's full list it is swapped instead so the field stays open.
        	if (getCursor() == MembersActivity.this.cursor) {
        		swapCursor(cursor);
        	} else {
        		super.changeCursor(cursor);
        	}
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
          	LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
          	// The layout constructor argument is not kept; every row uses members_item.
          	View v = inflater.inflate(R.layout.members_item, parent, false);
          	
           	return v;
        }	
   }
    
    static class ViewHolderExtra
    {
        TextView tv = null;
        TextView birthText = null;
        ImageView iv = null;
        ImageView ivExtra1 = null;
        ImageView ivExtra2 = null;
        ImageView ivExtra3 = null;
        ImageView ivExtra4 = null;
    }

	/**
	 * Stored as each row's tag so bindView looks up child views only once per inflated row.
	 */
	static class ViewHolder
    {
		TextView tvName = null;
		TextView tvBirthDeath = null;
	    ImageView ivPhoto = null;
	}	
}
