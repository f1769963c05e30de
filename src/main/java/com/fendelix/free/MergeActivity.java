/*
 * Lists history entries read from a database opened under the family name prefixed with two
 * underscores, and on Merge replays them. onCreate opens that database and onResume calls update,
 * which starts a single loader and wires the Merge and Cancel buttons. The loader reads history on
 * a background thread while holding the dbManager lock that onDestroy also takes before closing.
 * onLoadFinished swaps the cursor into the adapter and posts it to a handler that attaches the
 * adapter, hides progress and sets the empty note and Merge button. merge opens a separate
 * connection, clears every entry's 'do' flag, then hands the entries to HistoryActivity.doCursor.
 */
package com.fendelix.free;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

public class MergeActivity extends FragmentActivity implements LoaderManager.LoaderCallbacks<Cursor>
{
	FamilyDbSource dbManager = null;
	
	/**
	 * Set to this in onCreate and passed to initLoader.
	 */
	private LoaderManager.LoaderCallbacks<Cursor> mCallbacks;
		
	/**
	 * Starts without a cursor; rows appear once onLoadFinished swaps in the loaded cursor.
	 */
	CursorAdapter mAdapter = new CursorAdapter(this, null, 0) 
	{
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent)
        {
        	LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        	View view = inflater.inflate(R.layout.history_select_item, parent, false);
			return view;	
        }
        
        @Override
        public void bindView(View view, Context context, Cursor cursor)
        {
        	int position = cursor.getPosition();        	
        	
        	TextView tvLabel = null;
        	TextView tvLabelSub = null;
        	ImageView ivType = null;
        	
        	// Child views are cached in the tag so later binds of a recycled view skip the
        	// lookups.
        	if (view.getTag() == null)
	        {
    			tvLabel = (TextView)view.findViewById(R.id.label);
    			tvLabelSub = (TextView)view.findViewById(R.id.label_sub);
	        			
    			TextView tvExtra = (TextView)view.findViewById(R.id.extra);
    			ivType = (ImageView)view.findViewById(R.id.type);		    			
    			
    			ViewHolderHistoryItem h = new ViewHolderHistoryItem();
    			h.tvLabel = tvLabel;
    			h.tvLabelSub = tvLabelSub;
    			h.ivType = ivType;					
		        
		        view.setTag(h);
    		}
	        else
	        {
	        	ViewHolderHistoryItem h = (ViewHolderHistoryItem)view.getTag();
	        			        	
	        	tvLabel = h.tvLabel; 
	        	tvLabelSub = h.tvLabelSub;
	        	ivType = h.ivType;	        			        
	        }
        	
        	fillHistoryItem(cursor, ivType, tvLabel, tvLabelSub);        	
        }
    };
    
    /**
     * Runs on the main thread; the adapter is attached to the list only here, after the first
     * load.
     */
    Handler loadFinishedHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// Remove Progress Bar
    		ProgressBar pb = (ProgressBar) findViewById(R.id.progress);
    		pb.setVisibility(View.GONE);
    		
    		ListView lv = (ListView) findViewById(R.id.list);
    		lv.setAdapter(mAdapter); // Uses CursorAdapter
    		
			// The cursor is null when the loader's query threw.
			updateNoUpdatesNote((Cursor) msg.obj);    		    					
		}
	};	
	
    @Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		CustomActivity.onCreateCustom(this, R.layout.merge, "", R.drawable.calendar_xx, getIntent().getStringExtra("FamilyName"), -1);
		
		mCallbacks = this;
		
		// Header		
		TextView tvHeader = (TextView)findViewById(R.id.header);
		tvHeader.setText(getIntent().getStringExtra("FamilyName"));
		
		TextView tvSource = (TextView)findViewById(R.id.source_text);
		// Shows the stored family_source_path preference, or an empty string.
		tvSource.setText(Utilities.getFamilyPref(this, getIntent().getStringExtra("FamilyName"), "family_source_path", ""));
		
		dbManager = new FamilyDbSource(this, "__" + getIntent().getStringExtra("FamilyName"));
		dbManager.open();				
	    
	} // onCreate()
		
	@Override
    protected void onResume()
	{
        CustomActivity.onResumeCustom(this);
        super.onResume();
        
        // Runs on every resume, but updateList starts the loader only once.
        update();        
	}
	
	@Override
    protected void onDestroy()
	{
		// The loader may still be reading it; its query and count run under the same lock.
		synchronized (dbManager)
		{
			dbManager.close();
		}
		super.onDestroy();
	}
	
	void fillHistoryItem(Cursor cursor, ImageView ivType, TextView tvLabel, TextView tvLabelSub)
	{
		// The type column picks the icon and sub-label; only types 3 and 1 append the decoded info
		// column.
		int type = cursor.getInt(cursor.getColumnIndex("type"));
		String typeName = HistoryActivity.getTypeName(this, type);
		
		// History entry types
		switch (type)
		{
			// Cases are grouped by the icon they set; several groups produce identical output.
			case 3:
				ivType.setImageResource(R.drawable.log_edit_2);
				tvLabelSub.setText(typeName + " - " + HistoryActivity.decode(cursor.getString(cursor.getColumnIndex("info"))));
				break;
			case 1:
				ivType.setImageResource(R.drawable.log_member_add);
				tvLabelSub.setText(typeName + " - " + HistoryActivity.decode(cursor.getString(cursor.getColumnIndex("info"))));
				break;
			case 2:
				ivType.setImageResource(R.drawable.log_member_remove);
				tvLabelSub.setText(typeName);
				break;				
			case 5:
			case 13:
			case 14:
			case 15:
				ivType.setImageResource(R.drawable.log_relative_add);
				tvLabelSub.setText(typeName);
				break;
			case 11:
			case 12:
				ivType.setImageResource(R.drawable.log_relative_add);
				tvLabelSub.setText(typeName);
				break;
			case 9:
			case 10:
				ivType.setImageResource(R.drawable.log_relative_remove);
				tvLabelSub.setText(typeName);				
				break;
			case 4:
			case 7:
			case 8:
			case 16:
				ivType.setImageResource(R.drawable.log_relative_remove);
				tvLabelSub.setText(typeName);
				break;
				
			case 17:
			case 18:
				ivType.setImageResource(R.drawable.log_relative_moved);
				tvLabelSub.setText(typeName);
				break;
				
			default:
				ivType.setImageResource(R.drawable.log);
				tvLabelSub.setText(typeName);				
				break;
		}
		
		String memberName = cursor.getString(cursor.getColumnIndex("memberName"));
		// The member name column is formatted by formatNameList before display.
		tvLabel.setText(Utilities.formatNameList(this, memberName));		
	}
	
	private void merge()
	{
    	// A second connection to the same database, opened and closed within this method on the
    	// main thread.
    	FamilyDbSource dbManagerNew = new FamilyDbSource(this, "__" + getIntent().getStringExtra("FamilyName"));
    	dbManagerNew.open();
    	
    	// Remove 'do' information..
        Cursor log = dbManagerNew.getHistoryInfo(this);
        // Clears the 'do' flag on every entry by _id so the replay starts with none marked.
        log.moveToFirst();
        while (!log.isAfterLast())
    	{				        	     	
        	int id = log.getInt(log.getColumnIndex("_id"));
        	dbManagerNew.setHistoryDo(id, false);
        	
        	log.moveToNext();
    	}				    	
    	log.close();
    	
        // Re-read after the updates so the cursor reflects the cleared flags; doCursor runs only
        // when at least one entry exists.
        log = dbManagerNew.getHistoryInfo(this);
        log.moveToFirst();
        if (!log.isAfterLast())
    	{
        	HistoryActivity.doCursor(this, dbManagerNew, log, false, false, true);        	        
    	}
        
        log.close();
        
        dbManagerNew.close();
        
	} // merge()
	
	private void update()
	{
		updateList();
		
        // Merge button
		Button btnMerge = (Button)findViewById(R.id.merge_button);
		btnMerge.setOnClickListener(new View.OnClickListener()
    		{
				@Override
				public void onClick(View arg0)
				{
					merge();
	        		// RESULT_OK tells the caller a merge ran; Cancel finishes with the default
	        		// result.
	        		setResult(RESULT_OK, null);
	        		finish();
				}
    		}
		);
		
        // Cancel button
		Button btnCancel = (Button)findViewById(R.id.cancel_button);
		btnCancel.setOnClickListener(new View.OnClickListener()
    		{
				@Override
				public void onClick(View arg0)
				{
					finish();
				}
    		}
		);		
        
	} // update()
	
	private void updateList()
	{
		LoaderManager lm = getSupportLoaderManager();        
        if (lm != null)
        {
		    // Loader id 0 is started only if absent; forceLoad is needed because this loader does
		    // not override onStartLoading.
		    Loader<Cursor> loader = lm.getLoader(0);
		    if (loader == null)
		    	lm.initLoader(0, null, mCallbacks).forceLoad();
        }

	} // updateList()
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args)
	{
		// Only one loader is used, so the ID is ignored.
		MyAsyncTaskLoader loader  = new MyAsyncTaskLoader(this, dbManager);
		return loader;    
	}
	
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) 
	{
		// Swap the new cursor in.
		mAdapter.swapCursor(data);
		
		// The UI work is posted so it runs after this callback returns.
		Message msg = new Message();
		msg.obj = data;
		loadFinishedHandler.sendMessage(msg);
	}
	
	@Override
	public void onLoaderReset(Loader<Cursor> loader) 
	{
		// This is called when the last Cursor provided to onLoadFinished()
	    // above is no longer needed.  We stop using it and close it here,
	    // as the loader does not.
		mAdapter.changeCursor(null);
	}

	/**
	 * Example: a null or empty cursor shows the empty note and disables Merge; any rows hide the
	 * note and enable it.
	 */
	private void updateNoUpdatesNote(Cursor cursor)
	{
		TextView tv = (TextView)findViewById(R.id.empty_text);
		if (tv != null)
			tv.setVisibility((cursor == null || cursor.getCount() == 0)? View.VISIBLE : View.GONE);
				
		Button btnMerge = (Button)findViewById(R.id.merge_button);
		if (btnMerge != null)
		{
			btnMerge.setEnabled((cursor != null && cursor.getCount() > 0)? true : false);
		}
	} // updateNoUpdatesNote()

    static class ViewHolderHistoryItem 
	{
		TextView tvLabel = null;
		TextView tvLabelSub = null;
		ImageView ivType = null;
	}
    
	/**
	 * Static, so it holds only the context activity and the shared dbManager passed in.
	 */
	static class MyAsyncTaskLoader extends AsyncTaskLoader<Cursor>
	{
		FamilyDbSource dbManager = null;
		Activity activity = null;
				
		public MyAsyncTaskLoader(Context context, FamilyDbSource dbManagerX)
		{
            super(context);
            dbManager = dbManagerX;
            
            // The context must be an Activity, since getHistoryInfo is given one.
            activity = (Activity)context;
        }

        @Override
        public Cursor loadInBackground() 
        {
        	Cursor c = null;
        	// Shares the lock with onDestroy so the database is not closed mid-query; a failed
        	// query is logged and null returned.
        	synchronized (dbManager)
        	{
	        	try
	        	{
		            c = dbManager.getHistoryInfo(activity);
	        	}
	        	catch (Exception e)
	        	{
	        		Log.e("FendeLix", "Ohhh.. something went wrong with merge page query :(");
	        	}
	        	// getCount makes the query execute here, on the background thread and inside the
	        	// lock.
	        	if (c != null)
	        		c.getCount();
        	}
            return c;            
        }		
	}
	
}
