/*
 * Builds the options dialog as an AlertDialog over a list adapter that reads the added items in
 * insertion order, so row position i always shows the i-th addItem call. Each row's adapter id is
 * that item's action id. Both a click and a cancel go through close, which asks the activity to
 * dismiss its managed dialog with the stored id and falls back to dismissing the dialog directly.
 * After closing on a click, the optional listener receives the clicked item's action id.
 */
package com.fendelix.free;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The options dialog of every screen: a list of rows with an icon and a title. A click reports the
 * action id given to addItem (not the row position) and dismisses the dialog by its id, so the
 * activity can show it again with showDialog(id).
 */
public class IconContextMenu {

	/**
	 * Receives the actionId passed to addItem, not the row position; two items added with the same
	 * actionId report the same value.
	 */
	public interface IconContextMenuOnClickListener {
		void onClick(int menuId);
	}

	private static class Item {
		final CharSequence title;
		final int iconResId;
		final int actionId;
		/**
		 * When true, the row is drawn bold; otherwise the typeface is explicitly reset to normal,
		 * so a reused row does not keep an earlier bold style.
		 */
		final boolean emphasized;

		Item(CharSequence title, int iconResId, int actionId, boolean emphasized) {
			this.title = title;
			this.iconResId = iconResId;
			this.actionId = actionId;
			this.emphasized = emphasized;
		}
	}

	private final Activity activity;
	private final int dialogId;
	private final List<Item> items = new ArrayList<Item>();
	/**
	 * May stay null; a click then only closes the dialog.
	 */
	private IconContextMenuOnClickListener listener;

	public IconContextMenu(Activity activity, int dialogId) {
		this.activity = activity;
		this.dialogId = dialogId;
	}

	public void addItem(Resources res, CharSequence title, int iconResId, int actionId) {
		addItem(res, title, iconResId, actionId, false);
	}

	/** An emphasized item (a special first entry above a list of choices) is shown in bold. */
	public void addItem(Resources res, CharSequence title, int iconResId, int actionId, boolean emphasized) {
		items.add(new Item(title, iconResId, actionId, emphasized));
	}

	public void setOnClickListener(IconContextMenuOnClickListener listener) {
		this.listener = listener;
	}

	public Dialog createMenu(String title) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		// A null or empty title leaves the dialog without a title bar.
		if (title != null && title.length() > 0) {
			builder.setTitle(title);
		}
		builder.setAdapter(new BaseAdapter() {
			@Override
			public int getCount() {
				return items.size();
			}

			@Override
			public Object getItem(int position) {
				return items.get(position);
			}

			@Override
			public long getItemId(int position) {
				// Returning the action id makes performItemClick(row, i, getItemId(i)) carry the
				// same value that the click listener later reports.
				return items.get(position).actionId;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Only a TextView can be reused; anything else, including null, gets a new row.
				TextView row = (convertView instanceof TextView) ? (TextView) convertView : new TextView(activity);
				Item item = items.get(position);
				// Converts 10 dp to pixels, e.g. density 2.0 gives 20 px, used for the padding and
				// the gap between icon and text.
				int pad = (int) (10 * activity.getResources().getDisplayMetrics().density);
				row.setPadding(pad, pad, pad, pad);
				row.setGravity(Gravity.CENTER_VERTICAL);
				row.setCompoundDrawablePadding(pad);
				row.setTextSize(18);
				row.setText(item.title);
				row.setTypeface(null, item.emphasized ? Typeface.BOLD : Typeface.NORMAL);
				// Puts the icon on the left; 0 means no drawable on the other three sides.
				row.setCompoundDrawablesWithIntrinsicBounds(item.iconResId, 0, 0, 0);
				return row;
			}
		}, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The dialog is closed before the listener runs, so a dialog the listener opens is
				// not closed afterwards.
				close(dialog);
				if (listener != null) {
					listener.onClick(items.get(which).actionId);
				}
			}
		});
		// Back or a touch outside also goes through close, so the activity's record of the managed
		// dialog is cleared as well.
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				close(dialog);
			}
		});
		return builder.create();
	}

	/**
	 * Activity.dismissDialog throws IllegalArgumentException when no dialog with that id was shown
	 * through showDialog; the dialog is then dismissed directly.
	 */
	private void close(DialogInterface dialog) {
		try {
			activity.dismissDialog(dialogId);
		} catch (IllegalArgumentException notManaged) {
			dialog.dismiss();
		}
	}
}
