package com.fendelix.free;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

public class FamilySharedActivity extends Activity {

    // Menu items IDs
    private static final int MENU_ITEM_ID_FAMILY_REMOVE = 1;
    private static final int MENU_ITEM_ID_FAMILY_REFRESH = 2;
    private static final int MENU_ITEM_ID_FAMILY_DOWNLOAD = 3;

    // Dialog IDs
    private static final int DIALOG_ID_OPTIONS = 1;
    
    /**
     * Written by the background thread in init() before it posts its message, then read on the UI
     * thread by initComplete() and the options dialog; stays null when no share id is found or
     * nothing loads.
     */
    private FamilyShared family = null;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The custom setup returns whether it completed, and init() runs only in that case.
        boolean done = CustomActivity.onCreateCustom(this, R.layout.family_shared, getIntent()
                .getStringExtra("FamilyName"), R.drawable.tree_share, "");
        if (done) {
            init();
        }
    }
    
    @Override
	protected void onStart() {
		super.onStart();
		// onStart runs after every onCreate and on each return to the foreground, so init() runs
		// again here and the family is reloaded each time the activity becomes visible.
		init();
	}   
    
    // /////////////////////////////////////////////////////////////////////////////
    // Initialization step 2 of 2
    // /////////////////////////////////////////////////////////////////////////////
    public void initComplete(int generationsCount, boolean generationsRecursive) {
        // Runs on the UI thread through the Handler in init(), so views can be changed here.
        ProgressBar pb = (ProgressBar) findViewById(R.id.progress);
        if (pb != null) {
            pb.setVisibility(View.GONE);
        }

        // With no loaded family the list is left as it was and the title icon gets no click
        // listener, so the options dialog cannot be opened.
        if (family != null) {
            View v;
            LinearLayout memberInfosLayout = (LinearLayout) findViewById(R.id.family_scroll_layout);
            // Clearing first keeps repeated loads from onCreate and onStart from stacking
            // duplicate cards.
            memberInfosLayout.removeAllViews();
            v = getLayoutInflater().inflate(R.layout.member_info, null);
            TextView header = (TextView) v.findViewById(R.id.member_info_header);
            header.setText("Members");
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.topMargin = 0;
            header.setLayoutParams(layoutParams);
            TextView text = (TextView) v.findViewById(R.id.member_info_text);
            // Builds the count line, for example a membersCount of 12 gives "12 Members".
            String membersNote = Integer.toString(family.membersCount);
            membersNote += " Members";
            text.setText(membersNote);
            memberInfosLayout.addView(v);

            // Add the copyright information
            String copyright = GlobalData.gedcomFileInfo.getCopyright();
            if (copyright.length() != 0) {
                v = getLayoutInflater().inflate(R.layout.member_info, null);
                ((TextView) v.findViewById(R.id.member_info_header)).setText("Copyright");
                TextView text2 = (TextView) v.findViewById(R.id.member_info_text);
                text2.setText(copyright.toString());
                memberInfosLayout.addView(v);
            }

            // The listener is attached only after a successful load, so the dialog's actions
            // always have a family to work on.
            ImageView titleIcon = (ImageView) findViewById(R.id.title_options);
            if (titleIcon != null) {
                titleIcon.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        showDialog(DIALOG_ID_OPTIONS);
                    }
                });
            }
        }
    }

    // /////////////////////////////////////////////////////////////////////////////
    // Initialization steps
    // /////////////////////////////////////////////////////////////////////////////
    public void init() {
        // The same "FamilyName" extra serves as the page title and as the key used to look up the
        // user's own share id.
        final String familyName = getIntent().getStringExtra("FamilyName");

        final TextView familyNameText = (TextView) findViewById(R.id.family_name_text);
        familyNameText.setText(familyName);
        ProgressBar pb = (ProgressBar) findViewById(R.id.progress);
        if (pb != null) {
            pb.setVisibility(View.VISIBLE);
        }

        // Handlers are used to notify the UI thread when the
        // thread is done. Running Thread is not allowed to update UI elements.
        final Handler progressHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // The message is built without setting arg1 or arg2, so this call receives 0 and
                // false.
                initComplete(msg.arg1, msg.arg2 == 1);
            }
        };

        // Load the shared family in the background
        new Thread(new Runnable() {
            public void run() {
                String familyId;
                // An explicit "familyShareId" extra takes precedence; without it, the id is looked
                // up from the family name.
                if (getIntent().hasExtra("familyShareId")) {
                	familyId = getIntent().getStringExtra("familyShareId");
                } else {
                	familyId = Utilities.getMyFamilyShareId(FamilySharedActivity.this, familyName);
                }
                
                // An empty id skips loading, and a non-empty list keeps only its first entry.
                if (!Utilities.isEmpty(familyId)) {
                	List<FamilyShared> sharedFamilies = Utilities.loadSharedFamilies(FamilySharedActivity.this, familyId);
                	if (sharedFamilies.size() > 0) {
                		family = sharedFamilies.get(0);
                	}
                }
                
                // An empty message is still sent on every path, so the progress bar is always
                // hidden even when nothing loaded.
                Message msg = new Message();
                progressHandler.sendMessage(msg);
            }
        }).start();

    }

    @Override
    protected void onPause() {
        CustomActivity.onPauseCustom(this);
        super.onPause();
    }

    /**
     * Called when the activity is started.
     */
    @Override
    protected void onResume() {
        CustomActivity.onResumeCustom(this);
        super.onResume();
    }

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

        // All menu handling is delegated to the shared Utilities handler, and its result is
        // returned as the handled flag.
        boolean done = Utilities.onOptionsItemSelected(this, menuItem.getItemId());
        return done;
    }

    // /////////////////////////////////////////////////////////////////////////////
    // Create dialog
    // /////////////////////////////////////////////////////////////////////////////
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        // Only the options id builds an icon menu here; other ids fall back to the custom dialog
        // factory and then to the platform default.
        if ( id == DIALOG_ID_OPTIONS) {
            
            Resources res = getResources();
            IconContextMenu dialogIconContextMenu = new IconContextMenu(this, id);
            dialogIconContextMenu.addItem(res, "Download", R.drawable.tree_download, MENU_ITEM_ID_FAMILY_DOWNLOAD);
            dialogIconContextMenu.addItem(res, "Refresh", R.drawable.refresh, MENU_ITEM_ID_FAMILY_REFRESH);
            dialogIconContextMenu.addItem(res, "Remove", R.drawable.tree_delete, MENU_ITEM_ID_FAMILY_REMOVE);
            dialogIconContextMenu.setOnClickListener(new IconContextMenu.IconContextMenuOnClickListener() {
                public void onClick(int menuId) {
                    switch (menuId) {
                    // Removing unshares the family by its id and then returns to the families
                    // screen.
                    case MENU_ITEM_ID_FAMILY_REMOVE:
                    	Utilities.unshareFamily(FamilySharedActivity.this, family.id);
                        Utilities.rewindToFamilies(FamilySharedActivity.this);
                        break;
                    // Downloading passes both the id and the name of the loaded family.
                    case MENU_ITEM_ID_FAMILY_DOWNLOAD:
                        Utilities.addSharedFamilyHM(FamilySharedActivity.this, family.id, family.name);
                        break;
                    }
                }
            });
            
            // The menu is created with an empty title.
            dialog = dialogIconContextMenu.createMenu("");
        } else {
            dialog = CustomActivity.onCreateDialogCustom(this, id);
            if (dialog == null) {
                dialog = super.onCreateDialog(id);
            }
        }
        return dialog;
    }
    
}
