/*
 * Shows family members from a database query built from intent extras, lets the user narrow the
 * list by name, and returns the tapped member's id to the caller. onCreate opens the database,
 * wires the filter icon and calls init. init runs the query on a worker thread while holding the
 * dbManager lock, then posts the cursor to a main-thread handler, which calls initComplete to
 * build the adapter. The destroyed flag and the same lock keep onDestroy from closing the database
 * during a query and keep a late cursor from being used. onStart reloads the list when global
 * photo or notes change counters have moved past the stored ones.
 */
package com.fendelix.free;

import android.app.Dialog;
import android.app.ListActivity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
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
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fendelix.core.ImageViewRoundedCorner;

public class MembersSelectActivity extends ListActivity
{
	/**
	 * Alpha values on the 0-255 scale used by setAlpha; 80 dims the search icon when the list is
	 * empty and the filter icon when the filter preference is on.
	 */
	final int ALPHA_VISIBLE = 255;
	final int ALPHA_INVISIBLE = 80;
	
	/**
	 * Opened in onCreate and closed in onDestroy; it also serves as the lock that keeps the worker
	 * thread's query and the close apart.
	 */
	FamilyDbSource dbManager = null;
	
	/**
	 * The cursor the activity owns; after text filtering the adapter may hold a different cursor,
	 * so closeCursors closes both.
	 */
	Cursor cursor = null;
		
	String familyPath = "";
	
	MyResourceCursorAdapter myResourceCursorAdapter = null;
	
	/**
	 * Written on the main thread and read by the worker thread and the handler, hence volatile.
	 */
	private volatile boolean destroyed = false;
	
	private static final int ACTIVITY_RESULT_ID_EDIT_INFO = 1;
	private static final int ACTIVITY_RESULT_ID_ADD_MEMBER = 2;
	
	/**
	 * Snapshots of the global change counters; onStart refreshes when either global value is
	 * higher, e.g. stored 3 and global 4 triggers a refresh and stores 4.
	 */
	private int levelMemberPhotoChange = 0;
	private int levelMemberNotesChange = 0;
	static String lastSelectedMemberPos = null;
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
	    // The search key toggles the soft keyboard and is still passed on to the superclass.
	    if (event.getKeyCode() == KeyEvent.KEYCODE_SEARCH)
	    {  
	        InputMethodManager inputMgr = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	        inputMgr.toggleSoftInput(0, 0);
	    }
	        
	    return super.onKeyDown(keyCode, event);
	}
	
	@Override
    protected void onPause() 
	{
        Log.e("FendeLix", "MembersActivity::onPause");
        CustomActivity.onPauseCustom(this);
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        Log.e("FendeLix", "MembersActivity::onResume");
        CustomActivity.onResumeCustom(this);        
        super.onResume();
    }
    
    @Override
    protected void onDestroy() 
    {
        Log.e("FendeLix", "MembersActivity::onDestroy");

        // Set first so a handler message still queued closes its cursor instead of installing it,
        // and a worker thread not yet inside the lock skips its query.
        destroyed = true;

        // The cursors are closed before the database they were read from.
        closeCursors();
        
        // Taking the lock waits for any running worker query to finish before the database closes.
        if (dbManager != null)
        	synchronized (dbManager)
        	{
        		dbManager.close();
        	}
        
        super.onDestroy();
    }
    
    @Override
    protected void onRestart() 
    {
        Log.e("FendeLix", "MembersActivity::onRestart");
        super.onRestart();
    }
    
    @Override
    protected void onStop()
    {
        Log.e("FendeLix", "MembersActivity::onStop");
        super.onStop();
    }

	@Override
	protected void onStart()
	{          
        
        super.onStart();
		        
        int gLevelMemberPhotoChange = Utilities.getLevelMemberPhotoChange(this);
        int gLevelMemberNotesChange = Utilities.getLevelMemberNotesChange(this);
        // Snapshots taken in onCreate equal the global values on first start, so the first onStart
        // does not refresh.
        if ((this.levelMemberPhotoChange < gLevelMemberPhotoChange) || (this.levelMemberNotesChange < gLevelMemberNotesChange))
        {
        	this.levelMemberPhotoChange = gLevelMemberPhotoChange;
        	this.levelMemberNotesChange = gLevelMemberNotesChange;
        	Log.e("FendeLix", "Members update!!");
        	refresh();
        }
        
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) 
	{
		// The item is the adapter's cursor moved to the tapped row, so cursorToMember reads that
		// row.
		Object obj = l.getItemAtPosition(position);
		Cursor cursor = (Cursor)obj;
		Member member = FamilyDbSource.cursorToMember(cursor);

        // The extra carries the member's database id, not the list position.
        setResult(RESULT_OK, new Intent().putExtra("memberSelectedIndex", member.getId()));
        finish();
		
	} // onListItemClick()
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{        
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.common, menu);
	    return true;
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) 
	{        
		// The shared handler's return value tells the framework whether the item was consumed.
		boolean done = Utilities.onOptionsItemSelected(this, item.getItemId());
		return done;
    }
	
	/**
	 * Cached in each row view's tag so findViewById runs only the first time a view is bound.
	 */
	static class ViewHolder 
	{
		TextView tv = null;
		TextView birthText = null;
		ImageView iv = null;
	}
    
	class MyResourceCursorAdapter extends CursorAdapter implements Filterable 
	{
		/**
		 * The layout argument is not used; newView always inflates members_item.
		 */
		public MyResourceCursorAdapter(Context context, int layout, Cursor cursor)
		{
            super(context, cursor, 0);
        }

		@Override
        public void bindView(View view, Context context, Cursor cursor)
        {
			TextView tv = null;  
			TextView birthText = null;      
	        ImageView iv = null;
	        
	        // Hidden on every bind because row views are recycled.
	        ImageView ivOptions = (ImageView)view.findViewById(R.id.options_image);
	        ivOptions.setVisibility(View.GONE);
	        
	        if (view.getTag() == null)
	        {
				tv = (TextView)view.findViewById(R.id.label);
				birthText = (TextView)view.findViewById(R.id.birth_text);		        
		        iv = (ImageView)view.findViewById(R.id.icon);
		        
		        ViewHolder h = new ViewHolder();
		        h.tv = tv;
		        h.birthText = birthText;		        
		        h.iv = iv;
		        
		        view.setTag(h);		        
	        }
	        else
	        {	        	
	    		ViewHolder h = (ViewHolder)view.getTag();
    			tv = h.tv;
    			birthText = h.birthText;			        			
		        iv = h.iv;
	        }
	        
	        Member member = FamilyDbSource.cursorToMember(cursor);
	        // Name, birth text and photo are filled from the member, with familyPath used to
	        // locate the photo.
	        Utilities.fillMemberLayout(MembersSelectActivity.this, member, familyPath, tv, birthText, (ImageViewRoundedCorner)iv);
	        
		}

		@Override
		public Cursor runQueryOnBackgroundThread(CharSequence constraint) 
		{
			Cursor cursor = null;
			 
			// A FilterQueryProvider, when set, takes precedence; otherwise the base query is
			// extended with a name match.
			if (getFilterQueryProvider() != null) 
			{
				cursor = getFilterQueryProvider().runQuery(constraint);
			}
			else
			{		
				String query = getQuery();
				
				// Add LIKE part (single quotes escaped for the SQL literal)
				query += " AND name LIKE \'%" + constraint.toString().replace("'", "''") + "%\'";
				    
				cursor = dbManager.runQuery(query);			
			}
			 
			return cursor;
		}
		  
		@Override
		public void changeCursor(Cursor cursor)
		{
			// While the adapter still holds the activity's own cursor, swapCursor replaces it
			// without closing it, so the field stays open for closeCursors and refresh; earlier
			// filter results are closed by super.changeCursor.
			if (getCursor() == MembersSelectActivity.this.cursor) 
			{
				swapCursor(cursor);
			}
			else
			{
				super.changeCursor(cursor);
			}
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent)
		{
			LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.members_item, parent, false);
			return view;		
		}
		
	} // MyResourceCursorAdapter()
	
	public void initComplete()
	{		
		// Remove Progress Bar
		ProgressBar pb = (ProgressBar) findViewById(R.id.progress);
		if (pb != null)
			pb.setVisibility(View.GONE);
			
		TextView tv = (TextView)findViewById(R.id.empty_text);
		// The empty note is shown only when the query returned no rows.
		if (tv != null)
			tv.setVisibility((cursor.getCount() == 0)? View.VISIBLE : View.GONE);
		
		// A new adapter is built on each completed load; the handler has already closed the
		// previous cursors.
		myResourceCursorAdapter = new MyResourceCursorAdapter(this, R.layout.members_item, cursor); 
		setListAdapter(myResourceCursorAdapter);
		ListView lv = getListView();
		lv.setTextFilterEnabled(true);
		setDefaultKeyMode(DEFAULT_KEYS_SEARCH_LOCAL);
                        
        // With no rows, search is disabled and dimmed.
        boolean empty = (cursor.getCount() > 0)? false : true; 
                        
        // Search
        ImageView ivSearch = (ImageView)findViewById(R.id.search_image);
        ivSearch.setVisibility(View.VISIBLE);
        ivSearch.setEnabled((empty == true)? false : true);
        ivSearch.setAlpha((empty == true)? ALPHA_INVISIBLE : ALPHA_VISIBLE);
        ivSearch.setOnClickListener(new View.OnClickListener()
        	{
				@Override
				public void onClick(View arg0)
				{
					startSearchMode();					
				}
        	}
        ); 
                
        Intent intent = getIntent();
    	// When started with ACTION_SEARCH, the query extra filters the list through the adapter's
    	// filter.
    	if (Intent.ACTION_SEARCH.equals(intent.getAction())) 
    	{
    		String query = intent.getStringExtra(SearchManager.QUERY);
    		Toast.makeText(this, "onCreate: XXX!", Toast.LENGTH_LONG).show();
    		
    		if (query != null)
    		{
    			Toast.makeText(this, "onCreate: " + query + "!", Toast.LENGTH_LONG).show();
    			setTitle("FendeLix - All Members (" + query + ")");
    			((Filterable)getListAdapter()).getFilter().filter(query);
    		}
    	}
        	
	} // initComplete()
	
	void startSearchMode()
	{
		
        InputMethodManager inputMgr = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMgr.toggleSoftInput(0, 0);
	} // startSearchMode()
	
	public void init()
	{
		// Title
        TextView tvTitle = (TextView)findViewById(R.id.title_label);
        tvTitle.setText(getIntent().getStringExtra("title"));		        
		
        // Filter
        ImageView ivFilter = (ImageView)findViewById(R.id.filter_image);
        // The filter icon appears only if a queryFilter extra was supplied, and is dimmed while
        // the filter preference is on.
        ivFilter.setVisibility(getIntent().hasExtra("queryFilter")? View.VISIBLE : View.GONE);
        ivFilter.setAlpha(Utilities.getMembersSelectFilter(this) == true? ALPHA_INVISIBLE : ALPHA_VISIBLE);
                        
        familyPath = Utilities.getFamilyPath(this, getIntent().getStringExtra("FamilyName"));

        // Show Progress Bar...
		ProgressBar pb = (ProgressBar)findViewById(R.id.progress);
		if (pb != null)
			pb.setVisibility(View.VISIBLE);
			
		// Created on the main thread inside init, so handleMessage runs there; init runs from
		// onCreate and from each filter click.
		final Handler progressHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				Cursor newCursor = (Cursor)msg.obj;
				// After destroy nothing owns this cursor, so it is closed here.
				if (destroyed)
				{
					newCursor.close();
					return;
				}
				// Closes the cursors of a previous load, e.g. after a filter toggle, before the
				// new one replaces them.
				closeCursors();
				cursor = newCursor;
				initComplete();
			}
			
		};
		            
		Thread thread = new Thread(new Runnable()
		{
			@Override
			public void run() 
			{
				String query = getQuery();
				Cursor newCursor;
				synchronized (dbManager)
				{
					// onDestroy sets the flag before taking the same lock, so either this query
					// finishes before the close or it is skipped.
					if (destroyed)
						return;
					newCursor = dbManager.runQuery(query);
		            newCursor.getCount(); // forces the query to run on this thread
				}
				// The new cursor travels with the message and is assigned to the field before
				// initComplete runs.
				progressHandler.sendMessage(progressHandler.obtainMessage(0, newCursor));
			}
			
		});
        
		thread.start();        		
		
	} // init()

	/**
	 * Builds the selection from querySelection; with the filter preference on and a queryFilter
	 * extra, e.g. "a" and "b" give "a AND b".
	 */
	String getQuery()
	{
		String query = getIntent().getStringExtra("querySelection");
        
        if ((Utilities.getMembersSelectFilter(this) == true) && (getIntent().hasExtra("queryFilter")))        	
        	query += " AND " + getIntent().getStringExtra("queryFilter");
        
        return query;
    } // getQuery()
	
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
    	Log.e("FendeLix", "MembersSelectActivity::onCreate");

        super.onCreate(savedInstanceState);
        
        // Taken before init so the first onStart sees no change.
        levelMemberPhotoChange = Utilities.getLevelMemberPhotoChange(this);
        levelMemberNotesChange = Utilities.getLevelMemberNotesChange(this);

        // When setup reports failure, init is not called and the list stays unloaded.
        boolean fine = CustomActivity.onCreateCustom(this, R.layout.members_select, "", R.drawable.all_members, getIntent().getStringExtra("FamilyName"));
        
        // Database
		dbManager = new FamilyDbSource(this, getIntent().getStringExtra("FamilyName"));
		dbManager.open();
        
        ImageView ivFilter = (ImageView)findViewById(R.id.filter_image);
        ivFilter.setOnClickListener(new View.OnClickListener()
    		{
				@Override
				public void onClick(View arg0) 
				{
					// Flips the stored preference, then init reloads the list with the new query
					// on the worker thread.
					Utilities.toggleMembersSelectFilter(MembersSelectActivity.this);
					init();
				}
    		}
		);               
        
        if (fine == true)
        	init();
        
    } // onCreate()
    
    @Override
    protected Dialog onCreateDialog(int id)
    {
    	// Custom dialogs are tried first; the superclass handles ids they do not know.
    	Dialog dialog = CustomActivity.onCreateDialogCustom(this, id);
    	if (dialog == null)
    		dialog = super.onCreateDialog(id);
    	return dialog;    	
    } // onCreateDialog()
       		    
    /**
     * Re-runs the query on the main thread and swaps it in; the cursor swapCursor returns is
     * closed only if it differs from the old field, so a shared cursor is closed once.
     */
    private void refresh()
    {
    	Cursor old = cursor;
    	cursor = dbManager.runQuery(getQuery());
    	Cursor swapped = myResourceCursorAdapter.swapCursor(cursor);
    	if (swapped != null && swapped != old)
    		swapped.close();
    	if (old != null)
    		old.close();
	} // refresh()
    
    /**
     * The adapter's cursor is closed only when it differs from the field, so the same cursor is
     * never closed twice.
     */
    private void closeCursors()
    {
    	if (myResourceCursorAdapter != null && myResourceCursorAdapter.getCursor() != null && myResourceCursorAdapter.getCursor() != cursor)
    		myResourceCursorAdapter.getCursor().close();
    	if (cursor != null)
    		cursor.close();
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) 
    {  
    	// Only a successful edit-info result reloads the list; other request codes change nothing.
    	if (resultCode == RESULT_OK)
    	{
    	    switch(requestCode) 
    	    {     	       	    	       		
    	    	case ACTIVITY_RESULT_ID_EDIT_INFO:
    	    		refresh();
        	    	break;
    	    }
    	}
    	
    } // onActivityResult()
}
