/*
 * Lists family trees shared with the signed-in Facebook user and shared by that user, and returns
 * the one picked for download to the calling activity. onCreate builds the layout and the list
 * adapter, then either starts a Facebook login or loads the list directly. After a login, the
 * inherited session handling runs call(), which loads the list. Loading runs the server queries on
 * a worker thread into the sharedFamilies list, which the adapter also reads, and a Handler then
 * refreshes the UI. Pressing download sets RESULT_OK with the family's ids and name; removing a
 * family reloads the whole list.
 */
package com.fendelix.core;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Session;
import com.fendelix.free.CustomActivity;
import com.fendelix.free.IconContextMenu;
import com.fendelix.free.R;
import com.fendelix.free.Utilities;
import com.fendelix.free.Utilities.ServerFamily;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Activity that displays the user's shared families.
 *
 */
public class SharedFamiliesActivity extends FacebookActivity {

	/** Menu ID's. **/
	private static final int DIALOG_ITEM_SHOW_PROFILE = 1;
	private static final int DIALOG_ITEM_SHOW_TREE = 2;
	private static final int DIALOG_ITEM_REMOVE_BOOKMARK = 3;

	private static final int DIALOG_ID_OPTIONS_MENU = 2;

	static int lastSelectedBookmarkPos;

	/** Request code for the Facebook add member activity. **/
	private final int FACEBOOK_ADD_MEMBER = 100;

	/** Whether the Facebook authentication in in progres. **/
	private boolean facebookAutehnticationInProgress = true;

	/** The list of shared families. **/
	List<ServerFamily> sharedFamilies = new ArrayList<Utilities.ServerFamily>();

	/** The ID of the context menu. **/
	private final int CONTEXT_MENU_ID = 1;

	/** The list adapter. **/
	private ArrayAdapter<Utilities.ServerFamily> bookmarksListAdapter = null;

	/** The family path. **/
	String familyPath = "";

	@Override
	protected void onPause() {
		Log.e("FendeLix", "FacebookFriendsActivity::onPause");
		CustomActivity.onPauseCustom(this);
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// With no authentication under way, leaving the screen ends the activity as cancelled with
		// no result data.
		if (!facebookAutehnticationInProgress) {
			finishHim(false, null);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = Utilities.onOptionsItemSelected(this, item.getItemId());
		return ret;
	}

	@Override
	protected void onResume() {
		CustomActivity.onResumeCustom(this);
		super.onResume();
	}

	private void updateEmptyText() {
		findViewById(R.id.empty_text).setVisibility(sharedFamilies.isEmpty() ? View.VISIBLE : View.GONE);
	}

	private void init() {

		// Created with no looper argument, so it binds to the thread running init; msg.obj is
		// shown as the removed family's name before the list reloads.
		final Handler doneHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Report the removal and reload the list.
				Toast.makeText(SharedFamiliesActivity.this, "Shared family '" + 
						msg.obj + "' removed successfully!", Toast.LENGTH_LONG).show();
				refresh();
			}
		};

		ListView bookemarksListView = (ListView) findViewById(R.id.bookmarksx_listview);
		if (bookemarksListView != null) {
			// The adapter wraps sharedFamilies itself, so rows added by loadSharedFamilies appear
			// once updateUI calls notifyDataSetChanged.
			bookmarksListAdapter = new ArrayAdapter<Utilities.ServerFamily>(this, R.layout.shared_family_item_pro, sharedFamilies) {
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					View v;
					// A row is inflated only when no recycled view is offered; otherwise the old
					// row is rebound with this position's data.
					if (convertView == null) {
						LayoutInflater inflater = getLayoutInflater();
						v = inflater.inflate(R.layout.shared_family_item_pro, null);
					} else {
						v = convertView;
					}
					final ServerFamily sharedFamily = sharedFamilies.get(position);
					if (sharedFamily != null) {
						TextView tv = (TextView) v.findViewById(R.id.family_name);
						tv.setText(sharedFamily.getFamilyName());

						TextView birthText = (TextView) v.findViewById(R.id.family_brief);
						birthText.setText(sharedFamily.getFamilyMembers() + " Members");

						TextView tvMessage = (TextView) v.findViewById(R.id.message);
						tvMessage.setText("\"" + sharedFamily.getMessage() + "\"");
						// The quoted message is hidden when empty, so no bare pair of quotes is
						// shown.
						tvMessage.setVisibility(Utilities.isEmpty(sharedFamily.getMessage())? View.GONE : View.VISIBLE);

						TextView tvSharedBy = (TextView) v.findViewById(R.id.shared_by);
						tvSharedBy.setText("Shared by: " + sharedFamily.getFromFirstName() + " " + sharedFamily.getFromLastName());

						TextView tvSharedByDate = (TextView) v.findViewById(R.id.shared_by_date);
						// The share timestamp is shown as day, abbreviated month and four-digit
						// year, in brackets.
						tvSharedByDate.setText("(" + Utilities.formatTimestamp(sharedFamily.getDateShare(), "dd MMM yyyy") + ") ");

						// Set the remove family button.
						ImageView ivRemove = (ImageView) v.findViewById(R.id.remove_image_view);
						// doneHandler is passed along so that a message it receives shows the
						// removal toast and reloads the list.
						ivRemove.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Remove the family from the server.
								Utilities.serverRemoveFamilyProgress(SharedFamiliesActivity.this, sharedFamily, doneHandler);
							}
						});
						
						// Set the download button.
						Button bDownload = (Button) v.findViewById(R.id.download_button);
						bDownload.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// The caller receives the share id, family id and family name as
								// extras with RESULT_OK, and finishing hands control straight
								// back.
								Intent intent = new Intent();
								intent.putExtra("familyShareId", sharedFamily.getFamilyShareId());
								intent.putExtra("FamilyName", sharedFamily.getFamilyName());
								intent.putExtra("familyId", sharedFamily.getFamilyId());
								setResult(RESULT_OK, intent);
								finish();
							};
						});
						
					}
					return v;
				}
			};
			bookemarksListView.setAdapter(bookmarksListAdapter);
			bookemarksListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					optionDefault(sharedFamilies.get(position));
				}
			});
		}
	}
	
	/**
	 * User clicked on the body of the list record.
	 * 
	 * @param sharedFamily
	 * The selected shared family.
	 */
	private void optionDefault(ServerFamily sharedFamily) {
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// super runs first so the Facebook helper also sees every result.
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case FACEBOOK_ADD_MEMBER: {
			// The add-member result is passed straight through: RESULT_OK stays OK, any other code
			// becomes RESULT_CANCELED, and the data is forwarded.
			finishHim(resultCode == RESULT_OK, data);
			break;
		}
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.e("FendeLix", "FacebookFriendsActivity::onCreate");
		super.onCreate(savedInstanceState);

		boolean ret = CustomActivity.onCreateCustom(this, R.layout.shared_families_activity_pro, getString(R.string.shared_families), R.drawable.bookmark_icon, "", -1);
		// init runs only when the custom layout setup reports success; otherwise the list gets no
		// adapter.
		if (ret) {
			init();
		}

		// A nonzero pref means a login flow is already under way, so loading waits for that flow
		// to reach call().
		if (Utilities.getGlobalPref(this, "facebook_login_progress", 0) == 0) {
			// Check the Sesssion.
			Session session = Session.getActiveSession();
			Log.e("FendeLix", "SESSION: isOpened(" + session.isOpened() + ") isClosed(" + session.isClosed() + ") STATE=" + session.getState().toString());
			// A closed session or a failed local login check sends the user through login, with
			// the base class progress dialog handed over.
			if (!session.isOpened() || !Utilities.isFacebookLogedin(this)) {
				Utilities.facebookLogin(this, progressBar);
			} else {
				loadSharedFamilies();
			}
		}

	}

	/**
	 * Load the shared families list.
	 */
	private void loadSharedFamilies() {

		// The spinner is shown and the list hidden before the list is cleared, so the emptied list
		// is never drawn.
		updateUI(true);
		sharedFamilies.clear();
	    
		findViewById(R.id.progress).setVisibility(View.VISIBLE);
		findViewById(R.id.loading).setVisibility(View.VISIBLE);

		// Bound to the thread that runs this method, so updateUI(false) runs there rather than on
		// the worker thread.
		final Handler doneHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Show the loaded list.
				updateUI(false);
			}
		};
		
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				// Received shares are added first, keyed by the user id derived from the stored
				// Facebook id, whose default is "0".
				sharedFamilies.addAll(Utilities.serverGetFamiliesByTo(SharedFamiliesActivity.this, Utilities.userIdFromFbId(
						Utilities.getGlobalPref(SharedFamiliesActivity.this, "facebook_me_id", "0"))));
				// Add all the families that the user share to facebook friends.
				List<ServerFamily> sentFamilies = Utilities.serverGetFamiliesByFrom(SharedFamiliesActivity.this, 
						Utilities.userIdFromFbId(
								Utilities.getGlobalPref(SharedFamiliesActivity.this, "facebook_me_id", "0")));
				// A sent share is skipped when an entry with the same share id and recipient is
				// already present. For example, one family sent to two friends gives two rows with
				// different toUserId values.
				for (ServerFamily sentFamily : sentFamilies) {
					if (findServerFamily(sentFamily.getFamilyShareId(), sentFamily.getToUserId()) == null) {
						sharedFamilies.add(sentFamily);
					}
				}
				// Sort the families by date (newest first).
				Collections.sort(sharedFamilies, new ShareDateComparator());
				// The empty message only signals that loading is complete.
				doneHandler.sendEmptyMessage(0);
			}
		};
		new Thread(runnable).start();
	}

	/**
	 * Find a family in the internal structure.
	 * @return the family reference, <code>null</code> if not found.
	 */
	private ServerFamily findServerFamily(String familyShareId, String toUserId) {
		// Linear scan in which both ids must match, so one share id can appear once per recipient.
		for (ServerFamily serverFamily : sharedFamilies) {
			if (serverFamily.getFamilyShareId().equals(familyShareId) && serverFamily.getToUserId().equals(toUserId)) {
				return serverFamily;
			}
		}
		return null;
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		// Id 1 builds an icon menu with profile, tree and remove-bookmark items; any other id goes
		// to CustomActivity first, then to the platform default.
		if (id == CONTEXT_MENU_ID) {
			final Resources res = getResources();
			IconContextMenu menu = new IconContextMenu(this, CONTEXT_MENU_ID);
			menu.addItem(res, getString(R.string.show_profile), R.drawable.profile, DIALOG_ITEM_SHOW_PROFILE);
			menu.addItem(res, getString(R.string.show_tree), R.drawable.graph_new, DIALOG_ITEM_SHOW_TREE);
			menu.addItem(res, getString(R.string.remove_bookmark), R.drawable.bookmark_remove, DIALOG_ITEM_REMOVE_BOOKMARK);
			menu.setOnClickListener(new IconContextMenu.IconContextMenuOnClickListener() {
				@Override
				public void onClick(int menuId) {
					switch (menuId) {
					default:
						break;
					}
					
				}
			});
			dialog = menu.createMenu("");
		} else {
			dialog = CustomActivity.onCreateDialogCustom(this, id);
			if (dialog == null) {
				dialog = super.onCreateDialog(id);
			}
		}
		return dialog;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		int inflate_id = R.menu.common;
		getMenuInflater().inflate(inflate_id, menu);
		return true;
	}
	
	private void refresh() {
		loadSharedFamilies();
	}

	/**
	 * Enable/disable UI elements according to the loading state.
	 * @param isLoading boolean indicating whether the UI must be on a loading state.
	 */
	private void updateUI(boolean isLoading) {
		findViewById(R.id.progress).setVisibility(isLoading ? View.VISIBLE : View.GONE);
		findViewById(R.id.loading).setVisibility(isLoading ? View.VISIBLE : View.GONE);
		ListView bookmarksListView = (ListView) findViewById(R.id.bookmarksx_listview);
		bookmarksListView.setVisibility(isLoading ? View.GONE : View.VISIBLE);
		// The views and adapter are refreshed only when there are rows to show.
		if (!sharedFamilies.isEmpty()) {
			bookmarksListView.invalidateViews();
			bookmarksListView.postInvalidate();
			bookmarksListAdapter.notifyDataSetChanged();
		}
		// The empty text shows only when loading is finished and no family was found.
		findViewById(R.id.empty_text).setVisibility(isLoading || !sharedFamilies.isEmpty() ? View.GONE : View.VISIBLE);
	}

	/**
	 * Finalisation procedure of this activity.
	 * @param ok whether the activity finishes with RESULT_OK.
	 * @param intent the result data, may be <code>null</code>.
	 */
	private void finishHim(boolean ok, Intent intent) {
		Log.e("FendeLix", "finishHim!!!");
		// true maps to RESULT_OK and false to RESULT_CANCELED; the data intent is attached only
		// when one is given.
		int resultCode = ok ? RESULT_OK : RESULT_CANCELED;
		if (intent == null) {
			setResult(resultCode);
		} else {
			setResult(resultCode, intent);
		}
		finish();
	}

	/**
	 * This is the callback for the super class.
	 */
	@Override
	public String call() throws Exception {
		// After a login attempt, the list loads if the user is logged in; otherwise only the
		// loading state ends, so the empty text can show.
		if (Utilities.isFacebookLogedin(this)) {
			loadSharedFamilies();
		} else {
			updateUI(false);
		}
		return null;
	}
	
	/**
	 * Sorts by getDateShare, newest first: with dates 100 for f1 and 200 for f2, compare returns
	 * 1, so f2 goes first, and equal dates return 0.
	 */
	class ShareDateComparator implements Comparator<ServerFamily> {
	    @Override
	    public int compare(ServerFamily f1, ServerFamily f2) {
	        // Compare without subtracting, so large time gaps cannot overflow the int result.
	        return f2.getDateShare() > f1.getDateShare() ? 1 : (f2.getDateShare() < f1.getDateShare() ? -1 : 0);
	    }
	}
	
}
