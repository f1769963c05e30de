/*
 * Shows every stored photo object of one family in a horizontal Gallery, with the selected photo's
 * member name above it. init() opens a FamilyDbSource for the family named in the intent and calls
 * refresh(). refresh() queries all objects on a worker thread under dbLock and posts the cursor to
 * DoneHandler, which installs the cursor adapter and its click and selection listeners. onResume
 * compares the change levels saved by refresh() with the current ones. A photo or member change
 * reloads everything, while a notes change only redraws the name. onDestroy sets dbClosed under
 * the same lock before closing the database, so a late worker thread does not query a closed
 * source.
 */
package com.fendelix.free;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.CursorAdapter;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

public class GalleryActivity extends Activity {

    /**
     * Change counters captured by levelsUpToDate() at the last refresh; onResume treats a higher
     * current value as a pending update.
     */
    private int levelMemberPhotoChange = 0;
    private int levelMemberNotesChange = 0;
    private int levelMembersChange = 0;
    
    FamilyDbSource dbManager = null;
    /**
     * Guards dbManager and dbClosed between the worker thread in refresh() and onDestroy().
     */
    private final Object dbLock = new Object();
    private boolean dbClosed = false;
    /**
     * Created in init() on the UI thread, so its handleMessage runs there and may touch views.
     */
    Handler loadHandler = null;
    /**
     * A single params object is shared by every item view that newView creates.
     */
    final Gallery.LayoutParams layoutParams = new Gallery.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
    TextView tvMemberName = null;
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.common, menu);
		return true;
	}
	
	/**
	 * Called when the menu icon is pressed (the first icon = "menu" icon)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {

		boolean done = Utilities.onOptionsItemSelected(this, menuItem.getItemId());
		return done;
	}

    @Override 
	protected void onCreate(Bundle savedInstanceState)  {
		super.onCreate(savedInstanceState);
		// The family name is passed as the final argument, and the title string is empty.
		CustomActivity.onCreateCustom(this, R.layout.gallery, "", R.drawable.photo, 
		        getIntent().getStringExtra("FamilyName"));
		init();
	}
    
    @Override
    protected void onPause() {
        CustomActivity.onPauseCustom(this);
        super.onPause();
    }

    public void refresh() {
        // Snapshots the levels before loading, so changes made while the load runs still count as
        // newer on the next resume.
        levelsUpToDate();
        findViewById(R.id.progress).setVisibility(View.VISIBLE);
        Gallery gallery = (Gallery) findViewById(R.id.gallery);
        // A null-cursor adapter empties the gallery while loading; its file column index stays -1.
        gallery.setAdapter(new PhotosCursorAdapter(this, null, 0));
        tvMemberName.setText("");
        TextView empty_text = (TextView) findViewById(R.id.empty_text);
        empty_text.setVisibility(View.GONE);
        
        new Thread(new Runnable() {
            public void run() {
                final Cursor c;
                int photosCount;
                synchronized (dbLock) {
                    // If the activity was destroyed first, the thread returns without posting, so
                    // no handler call is made on a closed database.
                    if (dbClosed) {
                        return;
                    }
                    c = dbManager.getAllObjects();
                    // Registering the cursor lets the activity manage its lifecycle.
                    startManagingCursor(c);
                    photosCount = c.getCount();
                }
                // The count is stored outside the lock, because it needs only the value already
                // read.
                Utilities.setFamilyPhotosCount(GalleryActivity.this, photosCount);
                Message msg = new Message();
                msg.obj = c;
                // The cursor travels to the UI thread in msg.obj, and DoneHandler reads it from
                // there.
                loadHandler.sendMessage(msg);
            }
        }).start();
    }
    
    /**
     * Builds one ImageView per cursor row and fills it with the row's photo file, scaled to fit
     * the screen.
     */
    class PhotosCursorAdapter extends CursorAdapter {
        final float displayScale = getResources().getDisplayMetrics().density;
        /**
         * Set only when the adapter gets a real cursor; it is read by bindView when reading the
         * file name.
         */
        int objectsFileColumnIndex = -1;

        public PhotosCursorAdapter(Context context, Cursor c, int flags) {
            super(context, c, flags);
            if (c != null) {
                objectsFileColumnIndex = c.getColumnIndex("file");
            }
        }

        // Blank view used as place-holder in wanted image size
        @Override
        public View newView(Context arg0, Cursor arg1, ViewGroup parent) {
            Log.e("FendeLix", "GalleryActivity::newView");
            // Views are built with mContext, the context that CursorAdapter keeps.
            ImageView imageView = new ImageView(mContext);
            imageView.setLayoutParams(layoutParams);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setBackgroundResource(R.layout.rounded_corners_try1);
            imageView.forceLayout();
            return imageView;
        }
        
        // Populates the view with the photo of the current cursor row
        @Override
        public void bindView(View view, Context arg1, Cursor cursor) {
            Log.e("FendeLix", "GalleryActivity::bindView");
            if (cursor != null) {
                int requiredWidth = 0;
                int requiredHeight = 0;
                // Derive the wanted size from the display size
                // <hack>
                if (requiredWidth == 0 && requiredHeight == 0) {
                    requiredWidth = getWindowManager().getDefaultDisplay().getWidth();
                    if (requiredWidth != 0) {
                        // Insets are converted from dp to pixels and rounded to nearest; at
                        // density 1.5 a 480 px wide display gives 480-60=420, then -12 and -105
                        // below give 303.
                        requiredWidth -= (int) (40 * displayScale + 0.5f);
                    }
                    // Height follows the same rule; for example 800 px at density 1.5 gives
                    // 800-326=474, then 462 after the 8 dp cut.
                    requiredHeight = getWindowManager().getDefaultDisplay().getHeight();
                    if (requiredHeight != 0) {
                        requiredHeight -= (int) (217 * displayScale + 0.5f);
                    }
                }
                // </hack>
                if (requiredWidth != 0) {
                    requiredWidth -= (int) (8 * displayScale + 0.5f);
                }
                if (requiredHeight != 0) {
                    requiredHeight -= (int) (8 * displayScale + 0.5f);
                }
                if (requiredWidth != 0) {
                    requiredWidth -= (int) (70 * displayScale + 0.5f);
                }
                
                Log.e("FendeLix", ">>> Width=" + requiredWidth + ", Height=" + requiredHeight);
                
                // Load the photo file and scale it to the wanted size
                String filePathName = Utilities.getFamilyPath(GalleryActivity.this) + "/" 
                        + cursor.getString(objectsFileColumnIndex);
                // The photo is decoded near the target size first, and then scaled to it.
                Bitmap photo3 = Utilities.smartBitmapPro(filePathName, requiredWidth, requiredHeight);
                photo3 = Utilities.smartScaledBitmap(photo3, true, requiredWidth, requiredHeight);
                ((ImageView) view).setImageBitmap(photo3);
            }
        }
    }
    
    class PhotoInfo {
        String memberName;
        String memberId;
        String filePath;
    }

    private void updateMemberName(Cursor c) {
        String name = "";
        // A null cursor gives an empty name, which covers the case where the gallery has no
        // selection.
        if (c != null) {
            name = c.getString(c.getColumnIndex("name"));
            name = Utilities.formatNameProfile(this, name);
        }
        tvMemberName.setText(name);
    }
    
    class DoneHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            final Cursor c = (Cursor) msg.obj;
            View progress = findViewById(R.id.progress);
            progress.setVisibility(View.GONE);
            TextView empty_text = (TextView) findViewById(R.id.empty_text);
            // The empty-state text appears only when the query returned zero rows.
            empty_text.setVisibility(c.getCount() > 0 ? View.GONE : View.VISIBLE);
            
            Gallery gallery = (Gallery) findViewById(R.id.gallery);
            gallery.setAdapter(new PhotosCursorAdapter(GalleryActivity.this, c, 0));
            gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                
                @Override
                public void onItemClick(AdapterView parent, View v, int position, long id) {
                    // The listeners move the shared cursor to the tapped position and then read
                    // the "member" column of that row.
                    c.moveToPosition(position);
                    String memberId = (c.getString(c.getColumnIndex("member")));
                    Utilities.gotoProfileActivity(GalleryActivity.this, memberId);
                }
            });
            
            // Selection callbacks also fire during a fling, so the name keeps up with the photo
            // under the selector.
            gallery.setCallbackDuringFling(true);
            gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                    c.moveToPosition(arg2);
                    updateMemberName(c);
                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) {
                    tvMemberName.setText("");
                }
            });
            // Scrolls the gallery back to its start after the adapter is replaced.
            gallery.scrollTo(0, 0);
        }
    }

    public void init() {
        loadHandler = new DoneHandler();
        // The database is opened only once, so later refreshes reuse the same source.
        if (dbManager == null) {
            dbManager = new FamilyDbSource(GalleryActivity.this, getIntent().getStringExtra("FamilyName"));
            dbManager.open();
        }
        // This must be set before refresh(), which clears the name text right away.
        tvMemberName = (TextView) findViewById(R.id.name_text); 
        
        refresh();
    }
    
    private void levelsUpToDate() {
        levelMemberPhotoChange = Utilities.getLevelMemberPhotoChange(this);
        levelMemberNotesChange = Utilities.getLevelMemberNotesChange(this);
        levelMembersChange = Utilities.getLevelMembersChange(this);
    }
    
    @Override
    protected void onResume() {
        CustomActivity.onResumeCustom(this);
        super.onResume();
        
        // Watch out from change that should trigger view update.
        if (levelMemberPhotoChange < Utilities.getLevelMemberPhotoChange(this) || 
            levelMembersChange < Utilities.getLevelMembersChange(this)) {
            // A photo or membership change may add, remove or reorder rows, so the whole gallery
            // is reloaded.
            Log.e("FendeLix", "Gallery view update!!");
            refresh();
        } else if (levelMemberNotesChange < Utilities.getLevelMemberNotesChange(this)) {
            Log.e("FendeLix", "Gallery view update!!");
            Gallery gallery = (Gallery) findViewById(R.id.gallery);
            // A notes change leaves the rows in place; only the selected row's name is
            // reformatted.
            Cursor c = (Cursor) gallery.getSelectedItem();
            updateMemberName(c);
        }
     }
    
	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog ids are resolved by the shared custom factory first, with the platform default as
		// the fallback.
		Dialog dialog = CustomActivity.onCreateDialogCustom(this, id);
		if (dialog == null) {
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}
	
    @Override
    protected void onDestroy() {
        Log.e("FendeLix", "MembersActivity::onDestroy");
        // dbClosed is set while holding the lock, so a worker either finished its query before
        // this close or sees the flag and stops.
        synchronized (dbLock) {
            dbClosed = true;
            if (dbManager != null) {
                dbManager.close();
            }
        }
        super.onDestroy();
    }

}
