/*
 * Lists a family's bookmarked members and offers actions on one bookmark or on all of them. On
 * each resume, setBookmarksMembers reloads the bookmark ids from Utilities, looks each one up in a
 * FamilyDbSource opened for the "FamilyName" extra, and refresh redraws the list. init, which runs
 * only when CustomActivity.onCreateCustom succeeds, binds an ArrayAdapter over the shared members
 * list. A tap opens the profile. A long tap or the options icon stores the row in
 * lastSelectedBookmarkPos and shows the context menu, whose handlers read that position. Removals
 * update storage and members in place, then call refresh.
 */
package com.fendelix.free;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fendelix.core.ImageViewRoundedCorner;

import java.util.ArrayList;
import java.util.List;

public class BookmarksActivity extends Activity {
	/**
	 * Item ids inside the per-bookmark context menu; they are compared only against menuId in its
	 * click handler.
	 */
	private static final int DIALOG_ITEM_SHOW_PROFILE 				= 1;
	private static final int DIALOG_ITEM_SHOW_TREE	 				= 2;
	private static final int DIALOG_ITEM_REMOVE_BOOKMARK 			= 3;
	/**
	 * Dialog ids for showDialog and onCreateDialog, a separate space from the item ids: 1 is
	 * CONTEXT_MENU_ID, 2 the options menu and 4 the names format dialog.
	 */
	private static final int DIALOG_ID_OPTIONS_MENU 				= 2;
	private static final int DIALOG_ID_NAMES_FORMAT					= 4;
	
	private final int CONTEXT_MENU_ID 				= 1;
	/**
	 * Static, so every instance shares it; options sets it just before showing the context menu,
	 * and the menu handler reads it at click time.
	 */
	static int lastSelectedBookmarkPos;
	/**
	 * Backs the adapter directly, so it is changed in place (clear, add, remove) and never
	 * reassigned; a new list would leave the adapter showing the old one.
	 */
	List<Member> members = new ArrayList<Member>();
	private ArrayAdapter<Member> bookmarksListAdapter = null;
	String familyPath = "";
	
	@Override
	protected void onPause() {
		CustomActivity.onPauseCustom(this);
		super.onPause();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    // Inflate the menu
		MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.bookmarks, menu);
	    inflater.inflate(R.menu.common, menu);
		return true;
	}

	/**
	 * Utilities handles the common menu items first; the two bookmark items are handled here and
	 * always report the selection as handled.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean done = Utilities.onOptionsItemSelected(this, item.getItemId());
    	
		switch (item.getItemId()) {
		case R.id.remove_item:
			removeAllBookmarks();
			done = true;
			break;
		case R.id.names_format_list_menuitem:
			Utilities.optionNamesFormat(this, DIALOG_ID_NAMES_FORMAT);
			done = true;
			break;
		}
		
		return done;
	}
	
	@Override
	protected void onResume() {
		// refresh the menu state
		CustomActivity.onResumeCustom(this);
		
		// Reloading on every resume picks up bookmarks added or removed in other screens before
		// the list is redrawn.
		setBookmarksMembers();
		refresh();
		
		super.onResume();
	}

	/**
	 * The empty-state label is visible only while members holds no entries.
	 */
	private void updateEmptyText() {
		// set the empty label
		TextView tv = (TextView) findViewById(R.id.empty_text);
		if (tv != null)
			tv.setVisibility(members.isEmpty() ? View.VISIBLE : View.GONE);
	}
	
	private void setBookmarksMembers() {
		// Cleared rather than replaced so the adapter built over this same list sees the new
		// contents.
		members.clear();
		List<String> bookmarks = Utilities.loadBookmarks(this);
		// One database connection serves the whole loop and is closed after the last lookup;
		// members keeps the stored bookmark order.
		FamilyDbSource dbManager = new FamilyDbSource(this, getIntent().getStringExtra("FamilyName"));
		dbManager.open();
		for (String bookmark : bookmarks) {
			members.add(dbManager.getMember(bookmark));
		}
		dbManager.close();	
	}

	private void init() {
		familyPath = Utilities.getFamilyPath(this, getIntent().getStringExtra("FamilyName"));
		
		// construct the listview
		ListView bookemarksListView = (ListView) findViewById(R.id.bookmarks_listview);
		if (bookemarksListView != null) {
			bookmarksListAdapter = new ArrayAdapter<Member>(this, R.layout.members_item, members) {
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					View row;
					// Reuses a recycled row when the list offers one and inflates members_item
					// only for new rows.
					if (convertView == null) {
						LayoutInflater inflater = getLayoutInflater();
						row = inflater.inflate(R.layout.members_item, null);
					} else {
						row = convertView;
					}
					Member member = members.get(position);
					// If the list holds null at this position, the row is returned as inflated or
					// recycled, without being filled.
					if (member != null) {
						// Retrieve layout elements
						TextView tv = (TextView)row.findViewById(R.id.label);
						TextView birthText = (TextView)row.findViewById(R.id.birth_text);
						ImageView iv = (ImageView) row.findViewById(R.id.icon);
						// familyPath is set in init before the adapter exists, so rows can resolve
						// member media against it.
						Utilities.fillMemberLayout(BookmarksActivity.this, member, familyPath, tv, birthText, (ImageViewRoundedCorner) iv);
						// Memorize the position for later use
						final int positionF = position;
						// the member options image
						ImageView ivOptions = (ImageView)row.findViewById(R.id.options_image);
						// The listener is set again on every bind, so a recycled row opens the
						// options for its current position, not an earlier one.
						ivOptions.setOnClickListener(new View.OnClickListener() {				
							public void onClick(View v) {
								options(positionF);
							}
						});
					}
					return(row);
				}
			};
			bookemarksListView.setAdapter(bookmarksListAdapter);			
			bookemarksListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
					// Open the profile activity for the selected family member
					Intent intent = new Intent(BookmarksActivity.this, ProfileActivity.class);
					intent.putExtra("FamilyName", getIntent().getStringExtra("FamilyName"));
					// Passes the member's id rather than the list position, so the profile does
					// not depend on the bookmark order.
					intent.putExtra("memberIndex", members.get(position).getId());
					BookmarksActivity.this.startActivity(intent);
				}
			});
			bookemarksListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
					options(position);
					// Returning true consumes the long press, so the item click does not also fire
					// and open the profile.
					return true;
				}
			});
		}
	}
	
	private void options(int position) {
		lastSelectedBookmarkPos = position;
		// The dialog for this id may be reused after the first show, which works because the
		// handler reads lastSelectedBookmarkPos when clicked instead of capturing a position.
		showDialog(CONTEXT_MENU_ID);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		boolean done = CustomActivity.onCreateCustom(this,
													 R.layout.bookmarks,
													 "",
													 R.drawable.bookmark_icon,
													 getIntent().getStringExtra("FamilyName"),
													 DIALOG_ID_OPTIONS_MENU);
		// init depends on the layout that onCreateCustom sets, so it is skipped when that call
		// returns false.
		if (done)
			init();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		if (id == CONTEXT_MENU_ID) {
    		Resources resources = getResources();
    		IconContextMenu iconContextMenu = new IconContextMenu(this, CONTEXT_MENU_ID);
			iconContextMenu.addItem(resources, getString(R.string.show_profile), R.drawable.profile, DIALOG_ITEM_SHOW_PROFILE);
			iconContextMenu.addItem(resources, getString(R.string.show_tree), R.drawable.graph_new, DIALOG_ITEM_SHOW_TREE);
			iconContextMenu.addItem(resources, getString(R.string.remove_bookmark), R.drawable.bookmark_remove, DIALOG_ITEM_REMOVE_BOOKMARK);
			final Activity activity = this;
			iconContextMenu.setOnClickListener(new IconContextMenu.IconContextMenuOnClickListener() {
				public void onClick(int menuId) {
					switch (menuId) {
					case DIALOG_ITEM_SHOW_PROFILE:
						Utilities.gotoProfileActivity(BookmarksActivity.this, members.get(lastSelectedBookmarkPos).getId());
						break;
					case DIALOG_ITEM_SHOW_TREE:
						Utilities.gotoGraphActivity(activity, members.get(lastSelectedBookmarkPos).getId());
						break;
					case DIALOG_ITEM_REMOVE_BOOKMARK:
						// Removes by member id from storage, then by position from members, so the
						// list matches without reloading from the database.
						Utilities.removeBookmark(activity, members.get(lastSelectedBookmarkPos).getId(), false);
						members.remove(lastSelectedBookmarkPos);
						refresh();
						break;
					}
				}
			});
			dialog = iconContextMenu.createMenu("");
		} else if (id == DIALOG_ID_OPTIONS_MENU) {
    		Resources resources = getResources();
    		IconContextMenu iconContextMenu = new IconContextMenu(this, id);
			iconContextMenu.addItem(resources,
									getString(R.string.remove_bookmarks),
									R.drawable.bookmark_remove_all,
									1);
			iconContextMenu.addItem(resources,
									getString(R.string.names_format_list),
									R.drawable.card,
									2);
			
			iconContextMenu.setOnClickListener(new IconContextMenu.IconContextMenuOnClickListener() {
				public void onClick(int menuId) {
					switch (menuId) {
					case 1:
						removeAllBookmarks();
						break;
					case 2:
						Utilities.optionNamesFormat(BookmarksActivity.this, DIALOG_ID_NAMES_FORMAT);
						break;
					}
				}
			});
			dialog = iconContextMenu.createMenu("");
		} else if (id == DIALOG_ID_NAMES_FORMAT) {
			dialog = Utilities.createNamesFormatDialog(this,
													   DIALOG_ID_NAMES_FORMAT,
													   "names_format_list");
		} else {		
			// Unknown ids are offered to CustomActivity first; the superclass is asked only when
			// that returns null.
			dialog = CustomActivity.onCreateDialogCustom(this, id);
			if (dialog == null)
				dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	/**
	 * Asks for confirmation first; only the positive button clears the stored bookmarks and the
	 * in-memory list, and the negative button does nothing.
	 */
	private void removeAllBookmarks() {
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which){
				case DialogInterface.BUTTON_POSITIVE:
					Utilities.removeAllBookmarks(BookmarksActivity.this);
					members.clear();
					refresh();
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					//No button clicked
					break;
				}
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.remove));
		builder.setMessage(getString(R.string.remove_all_bookmarks));
		builder.setPositiveButton(getString(R.string.yes), dialogClickListener);
		builder.setNegativeButton(getString(R.string.no), dialogClickListener).show();		
	}

	/**
	 * Redraws the visible rows and notifies the adapter, then updates the empty label to match the
	 * current member count.
	 */
	private void refresh() {
		ListView bookmarksListView = (ListView) findViewById(R.id.bookmarks_listview);
		bookmarksListView.invalidateViews();
		bookmarksListView.postInvalidate();
		bookmarksListAdapter.notifyDataSetChanged();
		updateEmptyText();
	}
}
