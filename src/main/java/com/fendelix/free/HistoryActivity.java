/*
 * Shows a family's change log and lets the user undo, redo, inspect and share its entries. On each
 * resume a background thread queries the history from FamilyDbSource and passes the cursor through
 * a Handler to the UI thread, which builds a CursorAdapter whose rows show an icon, labels, a
 * relative date and a grey style for entries that are not done. The static doCursor applies an
 * entry, together with the contiguous entries it depends on, by dispatching on the entry type to
 * the doCursor helpers. Each helper rewrites the family tables from the entry's sub-rows and then
 * flips the entry's done flag. Detail and share text is built from the parent row plus its
 * sub-rows by logParentToString, logsToString and logToString.
 */
package com.fendelix.free;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Every database access opens a new FamilyDbSource for the family named by the intent extra
 * "FamilyName" and closes it in the same method.
 */
public class HistoryActivity extends Activity {
	
	/**
	 * Dialog ids passed to showDialog, and the ids of items inside those dialogs;
	 * DIALOG_ITEM_ID_SHARE is used in both the context menu and the options menu.
	 */
	static final int DIALOG_ID_CONTEXT = 1;
	static final int DIALOG_ID_OPTIONS = 2;
	static final int DIALOG_ITEM_ID_SHOW_DETAILS = 1;
	static final int DIALOG_ITEM_ID_SHARE = 2;
	static final int DIALOG_ITEM_ID_DO = 3;
	static final int DIALOG_ITEM_ID_CLEAR_ALL = 4;

	/**
	 * Row chosen through options(); read later by onCreateDialog and by the context menu's click
	 * handler, so it must be set before DIALOG_ID_CONTEXT is shown.
	 */
	Cursor selectedCursor = null;
	/**
	 * Replaced on every refresh(); the loader thread in updateList posts its cursor to whichever
	 * handler is current when it finishes.
	 */
	Handler listLoadHandler = null;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		Log.e("FendeLix", "HistoryActivity::onCreate");
		
		super.onCreate(savedInstanceState);
		
    	CustomActivity.onCreateCustom(this, R.layout.history, "", R.drawable.log_xx, getIntent().getStringExtra("FamilyName"), 2);
		
		init();
	}
    
	@Override
	protected void onPause() {
		CustomActivity.onPauseCustom(this);
		
		super.onPause();
	}

	@Override
    protected void onResume() {
		Log.e("FendeLix", "HistoryActivity::onResume");
    	
		CustomActivity.onResumeCustom(this);

		super.onResume();
		
		// Reloads the list each time the activity comes back to the foreground, so changes made
		// while it was hidden are shown.
		refresh();
	}
	
    private void init() {
	}
    
    // Strips the "<number>;#;" markers from a stored name list
    public static String decode(String text) {
    	// Removes each run of digits followed by ";#;", for example "7;#;A;#;B" becomes "A;#;B"
    	// with no further change.
    	return Utilities.acceptNull(text).replaceAll("[0-9]*;#;", "");
    }
    
    /**
     * Fills one list row from the cursor's current row; the cursor must already be positioned,
     * because only the current row's columns are read.
     */
    void fillHistoryItem(Cursor cursor, ImageView ivType, TextView tvLabel, TextView tvLabelSub, TextView tvExtra) {
		int type = cursor.getInt(cursor.getColumnIndex("type"));
		String typeName = getTypeName(this, type);
		
		// Only member-added (1) and member-edited (3) append the decoded "info" column to the
		// subtitle; every other type shows just its type name, and unknown types get the generic
		// log icon.
		switch (type) {
			case 1 :
				ivType.setImageResource(R.drawable.log_member_add);
				tvLabelSub.setText(typeName + " - " + decode(cursor.getString(cursor.getColumnIndex("info"))));
				break;
			case 2 :
				ivType.setImageResource(R.drawable.log_member_remove);
				tvLabelSub.setText(typeName);
				break;
			case 3 :
				ivType.setImageResource(R.drawable.log_edit_2);
				tvLabelSub.setText(typeName + " - " + decode(cursor.getString(cursor.getColumnIndex("info"))));
				break;
			case 5 :
			case 13 :
			case 14 :
			case 15 :
				ivType.setImageResource(R.drawable.log_relative_add);
				tvLabelSub.setText(typeName);
				break;
			case 4 :
			case 7 :
			case 8 :
			case 16 :
				ivType.setImageResource(R.drawable.log_relative_remove);
				tvLabelSub.setText(typeName);
				break;
		    case 11 :
		    case 12 :
				ivType.setImageResource(R.drawable.log_relative_add);
				tvLabelSub.setText(typeName);
				break;
			case 9 :
			case 10 :
				ivType.setImageResource(R.drawable.log_relative_remove);
				tvLabelSub.setText(typeName);
				break;
			case 17 :
			case 18 :
				ivType.setImageResource(R.drawable.log_relative_moved);
				tvLabelSub.setText(typeName);
				break;
			default :
				ivType.setImageResource(R.drawable.log);
				tvLabelSub.setText(typeName);
				break;
		}
		
		// memberName may hold several encoded names; Utilities.formatNameList turns them into
		// display text.
		String name = cursor.getString(cursor.getColumnIndex("memberName"));
		tvLabel.setText(Utilities.formatNameList(this, name));
		
		String dateTxt = cursor.getString(cursor.getColumnIndex("date"));
        // Kept when the stored date fails to parse, so the row still shows a value.
        String dateTxtFormatted = "Unknown";
        try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
			Date date = sdf.parse(dateTxt);

			Calendar calDate = Calendar.getInstance();
			calDate.setTime(date);

			Calendar calYesterday = Calendar.getInstance();
			calYesterday.add(Calendar.DATE, -1);

			Calendar calToday = Calendar.getInstance();
			
			// Compares year and day-of-year rather than millisecond ranges, so a date at any time
			// of the previous calendar day counts as yesterday; other dates show day and short
			// month, for example "05 Mar".
			if (calDate.get(Calendar.YEAR) == calYesterday.get(Calendar.YEAR) && calDate.get(Calendar.DAY_OF_YEAR) == calYesterday.get(Calendar.DAY_OF_YEAR)) {
				dateTxtFormatted = getString(R.string.yesterday);
			} else if (calDate.get(Calendar.YEAR) == calToday.get(Calendar.YEAR) && calDate.get(Calendar.DAY_OF_YEAR) == calToday.get(Calendar.DAY_OF_YEAR)) {
				dateTxtFormatted = getString(R.string.today);
			} else {
				SimpleDateFormat sdf2 = new SimpleDateFormat("dd MMM", Locale.US);
		        dateTxtFormatted = sdf2.format(date);
			}
			// Only reached after a successful parse, so "Unknown" gets no trailing space.
			dateTxtFormatted += " ";
		} catch (ParseException e) {
			Log.e("FendeLix", e.toString());
		}
        tvExtra.setText(dateTxtFormatted);

		// Entries with done != 1 (undone) are drawn light grey with a faint icon (alpha 60 of
		// 255), so undone entries stand out from applied ones.
		boolean done = cursor.getInt(cursor.getColumnIndex("done")) == 1;
		tvLabel.setTextColor(done ? Color.BLACK : Color.LTGRAY);
		tvLabelSub.setTextColor(done ? Color.BLACK : Color.LTGRAY);
		tvExtra.setTextColor(done ? Color.BLACK : Color.LTGRAY);
		ivType.setAlpha(done ? 255 : 60);
    }
	
	private void refresh() {
		// Created inside refresh(), which runs from onResume or from dialog callbacks, so it is
		// bound to the UI thread's looper and handleMessage can touch views.
		listLoadHandler = new Handler() {
			public void handleMessage(Message msg) {
				ProgressBar pb = (ProgressBar) findViewById(R.id.progress);
				pb.setVisibility(View.GONE);
				
				Cursor c = (Cursor) msg.obj;
				
				// msg.obj is the cursor loaded by updateList; the adapter reads rows from it
				// directly, so it must stay open while the list is shown.
				android.support.v4.widget.CursorAdapter adapter = new android.support.v4.widget.CursorAdapter(HistoryActivity.this, (Cursor) msg.obj, 0) {
					@Override
					public View newView(Context context, Cursor cursor, ViewGroup parent) {
						LayoutInflater inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
						View v = inflater.inflate(R.layout.history_item, parent, false);

						return v;
					}

					@Override
					public void bindView(View view, Context context, Cursor cursor) {
						// Captured now because the adapter moves the cursor while binding other
						// rows; the click later calls getItem(position) to move it back to this
						// row.
						final int position = cursor.getPosition();
						final ImageView ivOptions = (ImageView) view.findViewById(R.id.options_image);
						ivOptions.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
							options((android.database.Cursor) getItem(position));
						}});

						TextView tvLabel;
						TextView tvLabelSub;
						ImageView ivType;
						TextView tvExtra;
						// The first bind of a recycled view caches its child views in a tag, so
						// later binds skip the findViewById lookups.
						if (view.getTag() == null) {
							tvLabel = (TextView) view.findViewById(R.id.label);
							tvLabelSub = (TextView) view.findViewById(R.id.label_sub);
							ivType = (ImageView) view.findViewById(R.id.type);
							tvExtra = (TextView) view.findViewById(R.id.extra);
							
							ViewHolderHistoryItem h = new ViewHolderHistoryItem();
							h.tvLabel = tvLabel;
							h.tvLabelSub = tvLabelSub;
							h.ivType = ivType;
							h.ivExtra = tvExtra;
							view.setTag(h);
						} else {
							ViewHolderHistoryItem h = (ViewHolderHistoryItem) view.getTag();
							tvLabel = h.tvLabel;
							tvLabelSub = h.tvLabelSub;
							ivType = h.ivType;
							tvExtra = h.ivExtra;
						}

						fillHistoryItem(cursor, ivType, tvLabel, tvLabelSub, tvExtra);
					}
				};
				ListView lv = (ListView) findViewById(android.R.id.list);
				lv.setAdapter(adapter);

				// parent.getItemAtPosition returns the adapter's cursor moved to the clicked row,
				// so showDetails reads that row.
				lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						Object itemAtPosition = parent.getItemAtPosition(position);
						showDetails((android.database.Cursor) itemAtPosition);
			        }
			    });
				
				// A long press opens the same context menu as the options icon; returning true
				// consumes the event.
				lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
						Object itemAtPosition = parent.getItemAtPosition(position);
						options((android.database.Cursor) itemAtPosition);
						
						return true;
					}
				});

		        TextView tv = (TextView)findViewById(R.id.empty_text);
		        // The count comes from the cursor that was already filled on the loader thread, so
		        // this does not trigger a new query here.
		        tv.setVisibility(c.getCount() > 0 ? View.GONE : View.VISIBLE);
			}
		};
		
		updateList();
	}
	
	private void options(Cursor cursor) {
		selectedCursor = cursor;
		// Removing the cached dialog forces onCreateDialog to rebuild it, so the undo/redo label
		// matches the done flag of the row just selected.
		removeDialog(DIALOG_ID_CONTEXT);
		showDialog(DIALOG_ID_CONTEXT);
	}
	
	private void showDetails(Cursor cursor) {
		// Details are shown only when Utilities.checkPromoteLogDetails returns true.
		if (Utilities.checkPromoteLogDetails(this)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			String logDescription = logParentToString(cursor, false);
			builder.setMessage(logDescription);
			builder.show();
		}
	}
	
	/**
	 * Builds a text description of a parent log row: the formatted date and type name, a role line
	 * such as "Child: name", then one line per sub-row. With tidy set, the blank line after the
	 * header is dropped and every following line is prefixed with "- " for sharing.
	 */
	private String logParentToString(Cursor cursor, boolean tidy) {
		String result = "";

		int type = cursor.getInt(cursor.getColumnIndex("type"));
		String dateTxt = cursor.getString(cursor.getColumnIndex("date"));
        String dateTxtFormatted = "Unknown";
        try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
			Date date = sdf.parse(dateTxt);
			
			SimpleDateFormat sdf2 = new SimpleDateFormat("dd MMM yyyy HH:mm", Locale.US);
	        dateTxtFormatted = sdf2.format(date);
		} catch (ParseException e) {
		}
        result += dateTxtFormatted + " " + getTypeName(this, type);

		String name = cursor.getString(cursor.getColumnIndex("memberName"));
		name = Utilities.formatNameList(this, name);
		// In the untidy form this newline, together with the one on the next line, leaves an empty
		// line between the header and the body.
		if (!tidy) result += "\n";
		result += "\n" + getHistoryMainLabel(type) + ": " + name;
		
		// Attribute edits (sub type 3) are left out for member-removed (2), husband-removed (10)
		// and wife-removed (9) entries; every other type lists them.
		result += logsToString(cursor, !(type == 2 || type == 10 || type == 9));

		// For example "date Child added\nChild: A\nFather: B" becomes "date Child added\n- Child:
		// A\n- Father: B".
		if (tidy) result = result.replace("\n", "\n- ");

		return result;
	}
	
	/**
	 * Describes one sub-row: relationship rows give "role: family name", attribute edits give
	 * "label: new value", and any other type gives an empty string.
	 */
	private String logToString(Cursor cursorLog) {
		String result = "";
		
		int type = cursorLog.getInt(cursorLog.getColumnIndex("type"));

		if (type == 17 || type == 18
				|| type == 4 || type == 7 || type == 8 || type == 9
				|| type == 16
				|| type == 5 || type == 13 || type == 14 || type == 11 || type == 12
				|| type == 15
				|| type == 10) {
			String memberName = Member.formFamilyName(cursorLog.getString(cursorLog.getColumnIndex("memberName")));
			result = getHistoryMainLabel(cursorLog.getInt(cursorLog.getColumnIndex("type"))) + ": " + memberName;
		} else if (type == 3) {
			String attribute = cursorLog.getString(cursorLog.getColumnIndex("attribute"));
			String attributeMain = attribute;
			String[] split = attribute.split(";");
			// The attribute column holds "field;sub", and only the field part selects the
			// formatting below.
			if (split.length >= 1) attributeMain = split[0];
			
			// Edits of field 40 are not described and produce an empty string; logsToString still
			// adds a newline for them.
			if (!attributeMain.equals(Integer.toString(40))) {
				String value = cursorLog.getString(cursorLog.getColumnIndex("valueNew"));
				if (attributeMain.equals(Integer.toString(50))) {
					// For field 50 the stored value "1" reads as female and anything else as male;
					// field 310 shows only whether a value is present.
					if (!value.equals("1")) {
						value = getString(R.string.male); 
					} else {
						value = getString(R.string.female);
					}
				} else if (attributeMain.equals(Integer.toString(310))) {
					if (!Utilities.isEmpty(value))
						value = getString(R.string.linked);
					else
						value = getString(R.string.unlinked);
				}
				// An empty new value means the field was cleared, so the text reads "<erased>"
				// instead of nothing.
				if (Utilities.isEmpty(value)) {
					value = "<" + getString(R.string.erased) + ">";
				}
				String label = getAttributeLabelNew(attribute);
	
				result += label + ": " + value;
			}
		}
		
		return result;
	}
	
	/**
	 * Opens its own database connection to read the sub-rows of the parent's _id and joins their
	 * descriptions, each on a new line; returns "" when there are no sub-rows.
	 */
	private String logsToString(Cursor curosrLogParent, boolean showEdits) {
		String result = "";

		FamilyDbSource dbManager = new FamilyDbSource(this, getIntent().getStringExtra("FamilyName"));
		dbManager.open();
		
		Cursor subs = dbManager.getHistorySubs(curosrLogParent.getInt(curosrLogParent.getColumnIndex("_id")));
		subs.moveToFirst();
		while (!subs.isAfterLast()) {
			int type = subs.getInt(subs.getColumnIndex("type"));
			// With showEdits false, only type 3 rows are skipped; relationship rows are still
			// listed.
			if (showEdits || type != 3)
				result += "\n" + logToString(subs);
			
			subs.moveToNext();
		}
		subs.close();
		
		dbManager.close();
		
		return result;
	}
	
	/**
	 * Maps a relationship entry type to the role word for the person named on that row; any type
	 * not listed, including 1, 2 and 3, falls back to "member".
	 */
	private String getHistoryMainLabel(int type) {
		int id = R.string.member;
		switch (type) {
			case 5 :
			case 17 :
			case 4 :
			case 18 :
				id = R.string.child;
				break;
			case 13 :
			case 7 :
				id = R.string.father;
				break;
			case 12 :
			case 9 :
				id = R.string.wife;
				break;
			case 10 :
			case 11 :
				id = R.string.husband;
				break;
			case 14 :
			case 8 :
				id = R.string.mother;
				break;
			case 15 :
			case 16 :
				id = R.string.sibling;
				break;
		}
		return getString(id);
	}
	
	/**
	 * Static so other activities can label history types; the result for each type is a localized
	 * string.
	 */
	public static String getTypeName(Activity activity, int type) {
		// Returned as is for types without a case (for example 6), and this default is not
		// localized.
		String result = "Change";
		
		switch (type) {
			case 1 :
				result = activity.getString(R.string.member_added);
				break;
			case 2 :
				result = activity.getString(R.string.member_removed_only);
				break;
			case 3 :
				result = activity.getString(R.string.member_edited);
				break;
			case 5 :
				result = activity.getString(R.string.child_added);
				break;
			case 17 :
				result = activity.getString(R.string.child_moved);
				break;
			case 4 :
				result = activity.getString(R.string.child_removed);
				break;
			case 13 :
				result = activity.getString(R.string.father_added);
				break;
			case 7 :
				result = activity.getString(R.string.father_removed);
				break;
			case 9 :
				result = activity.getString(R.string.wife_removed);
				break;
			case 11 :
				result = activity.getString(R.string.husband_added);
				break;
			case 10 :
				result = activity.getString(R.string.husband_removed);
				break;
			case 12 :
				result = activity.getString(R.string.wife_added);
				break;
			case 14 :
				result = activity.getString(R.string.mother_added);
				break;
			case 8 :
				result = activity.getString(R.string.mother_removed);
				break;
			case 15 :
				result = activity.getString(R.string.sibling_added);
				break;
			case 18 :
				result = activity.getString(R.string.sibling_moved);
				break;
			case 16 :
				result = activity.getString(R.string.sibling_removed);
				break;
		}
		
		return result;
	}
	
	/**
	 * Turns "field;sub" into a label: the field number goes through Utilities.getMemberInfoLabel,
	 * and a known sub-key (date, place, note) is replaced by its lowercase localized word. For
	 * example "60;date" becomes the label for 60 followed by " (date)"; any other sub-key is shown
	 * verbatim in parentheses. The field part must parse as an integer, or Integer.valueOf throws.
	 */
	private String getAttributeLabelNew(String attribute) {
		String attributeMain = "Attribute";
		String attributeSub = "";
		
		String[] split = attribute.split(";");
		if (split.length >= 1)
			attributeMain = Utilities.getMemberInfoLabel(this, Integer.valueOf(split[0]));
		if (split.length >= 2)
			attributeSub = split[1];

		if (attributeSub.equals("date"))
			attributeSub = getString(R.string.date).toLowerCase();
		else if (attributeSub.equals("place"))
			attributeSub = getString(R.string.place).toLowerCase();
		else if (attributeSub.equals("note"))
			attributeSub = getString(R.string.note).toLowerCase();
		
		return attributeMain + (attributeSub.length() > 0 ? " (" + attributeSub + ")" : "");
	}
	
	/**
	 * Applies or reverts an edit entry (type 3) by replaying its sub-rows, then flips the entry's
	 * done flag. The history reads and the flag write go through dbManagerNew when the caller
	 * supplies it, otherwise through a connection opened here.
	 */
	private static boolean doCursorMemberEditPro(Activity activity, FamilyDbSource dbManagerNew, Cursor cursor, boolean addToLog) {
		FamilyDbSource dbManager = new FamilyDbSource(activity, activity.getIntent().getStringExtra("FamilyName"));
		dbManager.open();
		// The connection opened above exists only as this fallback and is closed at the end.
		if (dbManagerNew == null) dbManagerNew = dbManager;

		boolean done = cursor.getInt(cursor.getColumnIndex("done")) == 1;
		int historyId = cursor.getInt(cursor.getColumnIndex("_id"));

		Cursor subs = dbManagerNew.getHistorySubs(historyId);
		doCursorMemberEdits(activity, subs, done, addToLog);
		subs.close();

		Utilities.incrementLevelMemberNotesChange(activity);

		// The flag is flipped after the edits have been written, so done=1 becomes 0 (undone) and
		// 0 becomes 1.
		dbManagerNew.setHistoryDo(historyId, !done);
		
		dbManager.close();

		return true;
	}
	
	/**
	 * Replays the attribute edits (type 3) in a sub-row cursor onto the member tables, ignoring
	 * other rows. With done=true it writes valueOld (undo), otherwise valueNew (redo). Name and
	 * gender fields are written at once, while event fields are collected per info record and
	 * written after the scan. Closes subs before returning.
	 */
	private static void doCursorMemberEdits(Activity activity, Cursor subs, boolean done, boolean addToLog) {
		int proposedUnknownId = -1;
		boolean updateNotes = false;
		
		Map<Integer, EventMore> eventsMore = new TreeMap<Integer, EventMore>();

		FamilyDbSource dbManager = new FamilyDbSource(activity, activity.getIntent().getStringExtra("FamilyName"));
		dbManager.open();
		
		// Rewinds first, because callers may pass a cursor they have already iterated to the end.
		subs.moveToFirst();
		while (!subs.isAfterLast()) {
			int type = subs.getInt(subs.getColumnIndex("type"));

			if (type != 3) {
				subs.moveToNext();
			} else {
				updateNotes = true;
				
				String memberId = subs.getString(subs.getColumnIndex("memberId"));
				String memberName = subs.getString(subs.getColumnIndex("memberName"));
				String attribute = subs.getString(subs.getColumnIndex("attribute"));
				// An entry that is currently done is being undone, so the old value is restored;
				// otherwise the new value is applied again.
				String value = subs.getString(subs.getColumnIndex(done ? "valueOld" : "valueNew"));

				String[] split = attribute.split(";");
				// Uses -1 when the field part is not a number, so such rows fall into the event
				// branch with type -1.
				int fieldType = split.length >= 1
						? Utilities.stringToInt(split[0], -1)
						: -1;

				// Fields 40 and 50 are written straight to the member row; for 50 the value "1" is
				// passed as a true flag.
				if (fieldType == 40) {
					dbManager.updateMemberNew(memberId, true, value, false, false, !addToLog);
				} else if (fieldType == 50) {
					dbManager.updateMemberNew(memberId, false, memberName, true, value.equals("1"), !addToLog);
				} else {
					String fieldTypeSub = split.length >= 2 ? split[1] : "";

					String extra = subs.getString(subs.getColumnIndex("extra"));
					int infoId = -1;
					// The "extra" column carries the id of the info record that was edited; when
					// it is empty, the record is matched below by type.
					if (!Utilities.isEmpty(extra))
						infoId = Integer.valueOf(subs.getString(subs.getColumnIndex("extra")));
					
					EventMore eventMore = null;
					if (infoId == -1) {
						// Without a stored info id, reuse a pending event of the same type or assign a temporary negative id
						boolean found = false;
						for (Map.Entry<Integer, EventMore> entry : eventsMore.entrySet()) {
							EventMore anEventMore = entry.getValue();
				        	if (anEventMore.event.type == fieldType) {
				        		infoId = entry.getKey();
				        		eventMore = anEventMore;
				        		found = true;
				        		break;
				        	}
						}
						// Temporary keys count down from -1 (-1, -2, ...) so they never clash with
						// real ids; for example two rows "60;date" and "60;place" without extra
						// both land on key -1, because the second row finds the pending event of
						// type 60.
						if (!found) {
							infoId = proposedUnknownId;
							proposedUnknownId--;
						}
					} else {
						eventMore = eventsMore.get(infoId);
					}
					// The first row for a key seeds the event from the stored info record, or from
					// a blank Event when there is none, so sub-fields not in the log keep their
					// stored values.
					if (eventMore == null) {
						eventMore = new EventMore();
						Cursor memberInfo = dbManager.getMemberInfo(infoId);
						eventMore.event = Utilities.convertToEvent(memberInfo);
						if (eventMore.event == null) eventMore.event = new Event();
						eventMore.memberId = memberId;
						eventsMore.put(infoId, eventMore);
					}
					// Each row sets exactly one of info, date, place or note; an empty or "info"
					// sub-key targets info, and unrecognised sub-keys change nothing but the type.
					eventMore.event.type = fieldType;
					if (fieldTypeSub.equalsIgnoreCase("info") || fieldTypeSub.equals("")) {
						eventMore.event.info = value;
					} else if (fieldTypeSub.equalsIgnoreCase("date")) {
						eventMore.event.date = value;
					} else if (fieldTypeSub.equalsIgnoreCase("place")) {
						eventMore.event.place = value;
					} else if (fieldTypeSub.equalsIgnoreCase("note")) {
						eventMore.event.note = value;
					}
				}
				
				subs.moveToNext();
			}
		}
		subs.close();
		
		// The TreeMap iterates keys in ascending order, so temporary negative keys are handled
		// before real ids.
		for (Map.Entry<Integer, EventMore> entry : eventsMore.entrySet()) {
			EventMore event = entry.getValue();
        	boolean empty = Utilities.isEmpty(event.event.info) && Utilities.isEmpty(event.event.date) && Utilities.isEmpty(event.event.place) && Utilities.isEmpty(event.event.note);
        	
        	Integer eventId = entry.getKey();
			// A temporary key is swapped for the member's existing info id of that type, if the
			// database has one.
			if (eventId <= -1)
				eventId = dbManager.getMemberInfoIdByType(event.memberId, event.event.type);
        	
        	// An event whose four fields are all empty after replay is deleted; otherwise it is
        	// updated when the id exists and inserted when it does not.
        	if (!empty) {
				if (dbManager.isInfoFound(eventId)) {
					dbManager.updateInfo(eventId, event.event.info, event.event.date, event.event.place, event.event.note, event.memberId, addToLog, -1);
				} else {
					dbManager.insertInfo(eventId, event.event.type, event.memberId, event.event.info, event.event.date, event.event.place, event.event.note, addToLog, -1);
				}
        	} else {
				dbManager.removeInfo(eventId);
			}
		}
		
		if (updateNotes) {
			Utilities.incrementLevelMemberNotesChange(activity);
		}

		dbManager.close();
	}
	
	/**
	 * Adds or removes marriage links for a spouse entry: wife=true for wife entries (12, 9),
	 * removed=true for removal entries (10, 9). After the links it replays any attribute edits in
	 * the same sub-rows and flips the done flag.
	 */
	private static boolean doCursorSpouseExistence(Activity activity, FamilyDbSource dbManagerNew, Cursor cursor, boolean wife, boolean removed, boolean addToLog) {
		boolean done = cursor.getInt(cursor.getColumnIndex("done")) == 1;
		
		String memberId = cursor.getString(cursor.getColumnIndex("memberId"));
		int historyId = cursor.getInt(cursor.getColumnIndex("_id"));

		FamilyDbSource dbManager = new FamilyDbSource(activity, activity.getIntent().getStringExtra("FamilyName"));
		if (dbManagerNew == null) dbManagerNew = dbManager;
		dbManager.open();

		Cursor subs = dbManagerNew.getHistorySubs(historyId);
		subs.moveToFirst();
		while (!subs.isAfterLast()) {
			int type = subs.getInt(subs.getColumnIndex("type"));
			
			if (type == 12 || type == 10 || type == 9 || type == 11) {
				String spouseId = subs.getString(subs.getColumnIndex("memberId"));
				// done == removed covers two cases: undoing a removal (done, removed) and redoing
				// an addition (not done, not removed), and both need the link to exist again. The
				// other two cases remove it.
				if (done == removed) {
					// The first argument is the husband and the second the wife, so the roles swap
					// with the wife flag; valueOld supplies the stored family data for
					// re-creation.
					dbManager.insertFamily(wife ? spouseId : memberId, wife ? memberId : spouseId, new ArrayList<>(), subs.getString(subs.getColumnIndex("valueOld")), addToLog);
				} else {
					dbManager.removeFamily(!wife, memberId, spouseId, false);
				}
			}
			
			subs.moveToNext();
		}

		// subs has already been walked to the end; doCursorMemberEdits rewinds it and also closes
		// it.
		doCursorMemberEdits(activity, subs, done, addToLog);
		
		subs.close();

		Utilities.incrementLevelMemberHierarchyChange(activity);
		
		dbManagerNew.setHistoryDo(historyId, !done);

		dbManager.close();

		return true;
	}
	
	/**
	 * Adds or removes one parent link for every child listed in the sub-rows: mother=true for
	 * mother entries (14, 8), removed=true for removal entries (7, 8). Unlike its siblings it
	 * always reads history through its own connection.
	 */
	private static boolean doCursorParentExistence(Activity activity, Cursor cursor, boolean mother, boolean removed) {
		boolean done = cursor.getInt(cursor.getColumnIndex("done")) == 1;
		
		String memberId = cursor.getString(cursor.getColumnIndex("memberId"));
		int historyId = cursor.getInt(cursor.getColumnIndex("_id"));
		FamilyDbSource dbManager = new FamilyDbSource(activity, activity.getIntent().getStringExtra("FamilyName"));
		dbManager.open();
		
		Cursor subs = dbManager.getHistorySubs(historyId);
		subs.moveToFirst();
		while (!subs.isAfterLast()) {
			String childId = subs.getString(subs.getColumnIndex("memberId"));
			String parentOtherId = "";

			Member parentOther = null;
			if (mother) {
				parentOther = dbManager.getMemberFather(childId);
			} else {
				parentOther = dbManager.getMemberMother(childId);
			}
			// The child's other parent is looked up first, so re-adding one parent keeps the
			// existing other parent; "" means none.
			if (parentOther != null) parentOtherId = parentOther.id;

			// As in the spouse case, done == removed means the link must be restored; !mother
			// turns the flag into Utilities' father flag.
			if (done == removed) {
				Utilities.addMemberParents(activity, !mother, childId, memberId, parentOtherId, false);
			} else {
				Utilities.removeParent(activity, !mother, childId, false);
			}
			
			subs.moveToNext();
		}
		subs.close();

		Utilities.incrementLevelMemberHierarchyChange(activity);
		
		dbManager.setHistoryDo(historyId, !done);

		dbManager.close();

		return true;
	}
	
	/**
	 * Applies a child or sibling move (17, 18) by rewriting the children list of the couple found
	 * in the sub-rows.
	 */
	private static boolean doCursorChildMove(Activity activity, Cursor cursor) {
		int historyId = cursor.getInt(cursor.getColumnIndex("_id"));
		boolean done = cursor.getInt(cursor.getColumnIndex("done")) == 1;
		// The whole ordered list is stored in both states, so undo writes valueOld and redo writes
		// valueNew without any per-child steps.
		String children = cursor.getString(cursor.getColumnIndex(done ? "valueOld" : "valueNew"));

		FamilyDbSource dbManager = new FamilyDbSource(activity, activity.getIntent().getStringExtra("FamilyName"));
		dbManager.open();
		
		String fatherId = "";
		String motherId = "";

		Cursor subs = dbManager.getHistorySubs(historyId);
		subs.moveToFirst();
		while (!subs.isAfterLast()) {
			int type = subs.getInt(subs.getColumnIndex("type"));
			String parentId = subs.getString(subs.getColumnIndex("memberId"));

			if (type == 7) fatherId = parentId;
			else if (type == 8) motherId = parentId;
			
			subs.moveToNext();
		}
		subs.close();
		
		// The father and mother ids come from sub-rows of type 7 and 8; a parent missing from the
		// sub-rows stays "".
		dbManager.updateFamilyChildren(fatherId, motherId, children);

		dbManager.setHistoryDo(historyId, !done);

		dbManager.close();

		Utilities.incrementLevelMemberHierarchyChange(activity);

		return true;
	}
	
	/**
	 * Adds or removes the member as a child, for child entries (5, 4) and sibling entries (15, 16)
	 * alike; removed=true for the removal types.
	 */
	private static boolean doCursorChildExistence(Activity activity, FamilyDbSource dbManagerNew, Cursor cursor, boolean removed, boolean addToLog) {
		boolean done = cursor.getInt(cursor.getColumnIndex("done")) == 1;
		
		String memberId = cursor.getString(cursor.getColumnIndex("memberId"));
		int historyId = cursor.getInt(cursor.getColumnIndex("_id"));
		FamilyDbSource dbManager = new FamilyDbSource(activity, activity.getIntent().getStringExtra("FamilyName"));
		if (dbManagerNew == null) dbManagerNew = dbManager;
		dbManager.open();
		
		// The child is re-attached to the parents recorded in the sub-rows only when it has to
		// exist again; removal needs just the member id.
		if (done == removed) {
			String fatherId = "";
			String motherId = "";

			Cursor subs = dbManagerNew.getHistorySubs(historyId);
			subs.moveToFirst();
			while (!subs.isAfterLast()) {
				int type = subs.getInt(subs.getColumnIndex("type"));
				String parentId = subs.getString(subs.getColumnIndex("memberId"));
	
				if (type == 7) fatherId = parentId;
				else if (type == 8) motherId = parentId;
				
				subs.moveToNext();
			}
			subs.close();
			
			dbManager.addChild(true, fatherId, motherId, memberId, "", addToLog);
		} else {
			dbManager.removeChild(memberId, "", addToLog);
		}

		Utilities.incrementLevelMemberHierarchyChange(activity);
		
		dbManagerNew.setHistoryDo(historyId, !done);
		
		dbManager.close();
		
		return true;
	}

	/**
	 * Creates or deletes the member itself for member-added (1) and member-removed (2) entries,
	 * then refreshes the family's member count.
	 */
	private static boolean doCursorMemberExistence(Activity activity, FamilyDbSource dbManagerNew, Cursor cursor, boolean removed, boolean addToLog) {
		boolean done = cursor.getInt(cursor.getColumnIndex("done")) == 1;
		
		String memberId = cursor.getString(cursor.getColumnIndex("memberId"));
		int historyId = cursor.getInt(cursor.getColumnIndex("_id"));
		FamilyDbSource dbManager = new FamilyDbSource(activity, activity.getIntent().getStringExtra("FamilyName"));
		if (dbManagerNew == null) dbManagerNew = dbManager;
		dbManager.open();

		// When the member is re-created, the insert starts from just the name, and the sub-row
		// edits are replayed to restore its fields.
		if (done == removed) {
			String name = cursor.getString(cursor.getColumnIndex("memberName"));

			dbManager.insertMemberNew(memberId, name, false, "", new ArrayList<>(), addToLog, Utilities.isFamilyNameFirstList(activity));
			
			Cursor subs = dbManagerNew.getHistorySubs(historyId);
			doCursorMemberEdits(activity, subs, done, addToLog);
			subs.close();
		} else {
			// Removal goes through Utilities.removeMemberCore with the connection opened here, not
			// dbManagerNew.
			Utilities.removeMemberCore(activity, dbManager, memberId, false, true);
		}
		Utilities.updateFamilyMembersCount(activity, activity.getIntent().getStringExtra("FamilyName"));

		Utilities.incrementLevelMemberNotesChange(activity);

		dbManagerNew.setHistoryDo(historyId, !done);

		dbManager.close();

		return true;
	}
    
	// Undoes or redoes the log entry at the cursor together with the neighbouring entries it depends on;
	// returns the number of those extra entries
	public static int doCursor(Activity activity, FamilyDbSource dbManagerNew, Cursor cursor, boolean preview, boolean inverse, boolean addToLog) {
		int position = cursor.getPosition();
		
		// With inverse set, a row counts as done when its flag is 0 instead of 1, which swaps the
		// direction taken below.
		boolean done = cursor.getInt(cursor.getColumnIndex("done")) == (inverse ? 0 : 1);
		
		// Undo walks back to the first row of the unbroken run of done rows that ends at this one;
		// redo walks forward to the last row of the unbroken run of undone rows that starts here.
		// For example, with flags [1,1,1,0,0], undo at 2 starts from row 0 and redo at 3 starts
		// from row 4.
		if (done) {
			cursor.moveToPrevious();
			while (!cursor.isBeforeFirst() && cursor.getInt(cursor.getColumnIndex("done")) != 0) {
				cursor.moveToPrevious();
			}
			cursor.moveToNext();
		} else {
			cursor.moveToNext();
			while (!cursor.isAfterLast() && cursor.getInt(cursor.getColumnIndex("done")) != 1) {
				cursor.moveToNext();
			}
			cursor.moveToPrevious();
		}																		

		// Counts the other rows that must be handled along with this one; in the example above
		// undo at 2 gives 2 and redo at 3 gives 1.
		int countExtra = done
				? position - cursor.getPosition()
				: cursor.getPosition() - position;
		
		// A preview returns the count without changes only when extra rows are involved; with a
		// count of 0 it applies the single entry straight away.
		if (preview && countExtra > 0) {
			// Do nothing
		} else {
			// Undo applies from the run's first row down to this row, and redo applies from the
			// run's last row back up to it, so entries are handled one after another in cursor
			// order toward the selected row.
			while (done && cursor.getPosition() <= position || !done && cursor.getPosition() >= position) {
				int type = cursor.getInt(cursor.getColumnIndex("type"));

				boolean success = true;
				switch (type) {
					case 5 :
						success = doCursorChildExistence(activity, dbManagerNew, cursor, false, addToLog);
						break;
					case 17 :
					case 18 :
						success = doCursorChildMove(activity, cursor);
						break;
					case 4 :
						success = doCursorChildExistence(activity, dbManagerNew, cursor, true, addToLog);
						break;
					case 13 :
						success = doCursorParentExistence(activity, cursor, false, false);
						break;
					case 7 :
						success = doCursorParentExistence(activity, cursor, false, true);
						break;
					case 1 :
						success = doCursorMemberExistence(activity, dbManagerNew, cursor, false, addToLog);
						break;
					case 3 :
						success = doCursorMemberEditPro(activity, dbManagerNew, cursor, addToLog);
						break;
					case 2 :
						success = doCursorMemberExistence(activity, dbManagerNew, cursor, true, addToLog);
						break;
					case 14 :
						success = doCursorParentExistence(activity, cursor, true, false);
						break;
					case 8 :
						success = doCursorParentExistence(activity, cursor, true, true);
						break;
					case 15 :
						success = doCursorChildExistence(activity, dbManagerNew, cursor, false, addToLog);
						break;
					case 16 :
						success = doCursorChildExistence(activity, dbManagerNew, cursor, true, addToLog);
						break;
					case 11 :
						success = doCursorSpouseExistence(activity, dbManagerNew, cursor, false, false, addToLog);
						break;
					case 10 :
						success = doCursorSpouseExistence(activity, dbManagerNew, cursor, false, true, addToLog);
						break;
					case 12 :
						success = doCursorSpouseExistence(activity, dbManagerNew, cursor, true, false, addToLog);
						break;
					case 9 :
						success = doCursorSpouseExistence(activity, dbManagerNew, cursor, true, true, addToLog);
						break;
				}

				if (!success) break;
				
				if (done) cursor.moveToNext(); else cursor.moveToPrevious();
			}
		}
		
		// Restores the caller's cursor position, since the adapter and selectedCursor share this
		// cursor.
		cursor.moveToPosition(position);
		
		return countExtra;
	}
	
	/**
	 * Loads the history off the UI thread; the cursor is handed to listLoadHandler, which builds
	 * the adapter.
	 */
	private void updateList() {
		Thread listLoadThread = new Thread(new Runnable() {
			public void run() {
				FamilyDbSource dbManager = new FamilyDbSource(HistoryActivity.this, getIntent().getStringExtra("FamilyName"));
				dbManager.open();

				Cursor c = dbManager.getHistoryInfo(HistoryActivity.this);
				// Handing the cursor to the activity lets the activity manage it with its
				// lifecycle.
				startManagingCursor(c);
				
				// Fill the cursor while still on the background thread
				c.getCount();

				// The connection is closed only after the cursor has been filled by the count
				// above.
				dbManager.close();
				
				Message msg = new Message();
				msg.obj = c;
				// Reads listLoadHandler when the query finishes, so a later refresh() that
				// replaced the handler receives this result.
				listLoadHandler.sendMessage(msg);
			}
		});
		listLoadThread.start();
	}
	
	/**
	 * The single entry is shared in the tidy form, with bullet-prefixed lines.
	 */
	void shareLogItem(Cursor cursor) {
		if (Utilities.checkPromoteLogShare(this)) {
			share(logParentToString(cursor, true));
		}
	}
	
	/**
	 * Asks for confirmation; only the positive button deletes the history and reloads the list,
	 * and the negative button just closes the dialog.
	 */
	void clearAllLogItems() {
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) {
			switch (which) {
				case DialogInterface.BUTTON_POSITIVE :
					FamilyDbSource dbManager = new FamilyDbSource(HistoryActivity.this, getIntent().getStringExtra("FamilyName"));
					dbManager.open();
					dbManager.clearHistory();
					dbManager.close();

					refresh();
					
					break;

				case DialogInterface.BUTTON_NEGATIVE :
					break;
			}
		}};
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder
				.setTitle(getString(R.string.clear_log))
				.setMessage(getString(R.string.clear_all_log_items))
				.setPositiveButton(getResources().getString(R.string.yes), dialogClickListener)
				.setNegativeButton(getResources().getString(R.string.no), dialogClickListener)
				.show();
	}
	
	/**
	 * Uses getHistory rather than the list query and joins every entry's tidy text, separated by
	 * two blank lines.
	 */
	void shareAllLogItems() {
		if (Utilities.checkPromoteLogShare(this)) {
			String strToShare = "";
			
			FamilyDbSource dbManager = new FamilyDbSource(this, getIntent().getStringExtra("FamilyName"));
			dbManager.open();
			
			Cursor c = dbManager.getHistory();
			c.moveToFirst();
			while (!c.isAfterLast()) {
				strToShare += logParentToString(c, true) + "\n\n\n";
				
				c.moveToNext();
			}
			c.close();
			
			dbManager.close();
			
			share(strToShare);
		}
	}
	
	/**
	 * Sends the text through a text/plain ACTION_SEND chooser, with the family name in the subject
	 * and in a header line above the body.
	 */
	void share(String strToShare) {
		String familyName = getIntent().getStringExtra("FamilyName");
		String message = getString(R.string.change_log_for_family, familyName) + "\n\n" + strToShare;

		Intent emailIntent = new android.content.Intent(android.content.Intent.ACTION_SEND);
		emailIntent.setType("text/plain");
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.family_change_log, familyName));
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
		startActivity(Intent.createChooser(emailIntent, getString(R.string.share_log)));
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.log, menu);
		menuInflater.inflate(R.menu.common, menu);

		return true;
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// Shared items are handled by Utilities first; the two log items below override the result
    	// to true.
    	boolean done = Utilities.onOptionsItemSelected(this, item.getItemId());
    	
        switch (item.getItemId()) {
	        case R.id.share_all_item :
	        	shareAllLogItems();
	            done = true;
	            break;
	        case R.id.clear_all_item :
	        	clearAllLogItems();
	            done = true;
	            break;
        }
        
        return done;
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		// With no selected row the context dialog is not built and null is returned.
		if (selectedCursor == null && id == DIALOG_ID_CONTEXT) {
		} else if (id == DIALOG_ID_CONTEXT) {
			Resources resources = getResources();
			IconContextMenu iconContextMenu = new IconContextMenu(this, id);
			iconContextMenu.addItem(resources, getString(R.string.show_details), R.drawable.log_info, DIALOG_ITEM_ID_SHOW_DETAILS);
			// The second item reads "undo" for an applied entry (done == 1) and "redo" for any
			// other flag value; options() removes the dialog each time so this is re-evaluated.
			int done = selectedCursor.getInt(selectedCursor.getColumnIndex("done"));
			iconContextMenu.addItem(resources, done == 1 ? getString(R.string.undo) : getString(R.string.redo), done == 1 ? R.drawable.log_undo : R.drawable.log_redo, DIALOG_ITEM_ID_DO);
			iconContextMenu.addItem(resources, getString(R.string.share), R.drawable.log_share, DIALOG_ITEM_ID_SHARE);

			iconContextMenu.setOnClickListener(new IconContextMenu.IconContextMenuOnClickListener() { public void onClick(int menuId) {
				switch (menuId) {
					case DIALOG_ITEM_ID_SHOW_DETAILS :
						showDetails(selectedCursor);
						break;
					case DIALOG_ITEM_ID_DO :
						doLogItem(selectedCursor);
						break;
					case DIALOG_ITEM_ID_SHARE :
						shareLogItem(selectedCursor);
						break;
				}
			}});
			dialog = iconContextMenu.createMenu("");
		} else if (id == DIALOG_ID_OPTIONS) {
			Resources resources = getResources();
			IconContextMenu iconContextMenu = new IconContextMenu(this, id);
			iconContextMenu.addItem(resources, getString(R.string.share_all), R.drawable.log_share, DIALOG_ITEM_ID_SHARE);
			iconContextMenu.addItem(resources, getString(R.string.clear_all), R.drawable.log_remove, DIALOG_ITEM_ID_CLEAR_ALL);

			iconContextMenu.setOnClickListener(new IconContextMenu.IconContextMenuOnClickListener() { public void onClick(int menuId) {
				switch (menuId) {
					case DIALOG_ITEM_ID_SHARE:
						shareAllLogItems();
						break;
					case DIALOG_ITEM_ID_CLEAR_ALL:
						clearAllLogItems();
						break;
				}
			}});
			dialog = iconContextMenu.createMenu("");
		} else {
			// Dialog ids not handled here go to CustomActivity, and then to the platform default
			// when that returns null.
			dialog = CustomActivity.onCreateDialogCustom(this, id);
			if (dialog == null) dialog = super.onCreateDialog(id);
		}

		return dialog;
	}
	
	/**
	 * Undoes or redoes the chosen entry, asking for confirmation only when other entries would be
	 * affected too.
	 */
	private void doLogItem(final Cursor cursor) {
		if (Utilities.checkPromoteLogDo(this)) {
			final boolean done = cursor.getInt(cursor.getColumnIndex("done")) == 1;

			// A preview call: when no other entries are involved, this call has already applied
			// the entry and returned 0.
			int countExtra = HistoryActivity.doCursor(this, null, cursor, true, false, false);
			// The message gives the operation and the number of extra entries; confirming repeats
			// the call without preview.
			if (countExtra > 0) {
				DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) {
					switch (which) {
						case DialogInterface.BUTTON_POSITIVE :
							HistoryActivity.doCursor(HistoryActivity.this, null, cursor, false, false, false);

							refresh();
							
							break;

						case DialogInterface.BUTTON_NEGATIVE :
							break;
					}
				}};
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder
					.setTitle(getString(done ? R.string.undo : R.string.redo))
					.setMessage(getString(R.string.the_do_operation_will, getString(done ? R.string.undo : R.string.redo), countExtra) + "\n\n" + getString(R.string.continuee))
					.setPositiveButton(getResources().getString(R.string.yes), dialogClickListener)
					.setNegativeButton(getResources().getString(R.string.no), dialogClickListener)
					.show();
			} else {
				// The entry was applied by the preview call above, so only the list needs
				// reloading.
				refresh();
			}
		}
	}
	
	/**
	 * Child views of one history row, cached in the row view's tag by bindView; ivExtra holds the
	 * date TextView.
	 */
	static class ViewHolderHistoryItem {
		TextView tvLabel = null;
		TextView tvLabelSub = null;
		ImageView ivType = null;
		TextView ivExtra = null;
	}
}
