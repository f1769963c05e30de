/*
 * Adds a language chooser to the app's activities on top of FacebookActivity. For
 * DIALOG_ID_LANGUAGE, onCreateDialog builds an icon menu of four languages. A choice is saved as a
 * locale code under "localeLang" in the private "FendeLix" preferences. FendeLix.updateLanguage is
 * then called with a new Configuration, and Utilities.rewindToFamilies runs so the activities are
 * recreated. Any other dialog id goes to the superclass.
 */
package com.fendelix.free;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.fendelix.core.FacebookActivity;

public class BaseActivity extends FacebookActivity {
	public static final int DIALOG_ID_LANGUAGE 		= 1024;
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		if (id == DIALOG_ID_LANGUAGE) {
    		Resources resources = getResources();
    		IconContextMenu iconContextMenu = new IconContextMenu(this, id);
			iconContextMenu.addItem(resources,
									resources.getString(R.string.automatic),
									R.drawable.tree_add,
									0);
			iconContextMenu.addItem(resources,
									resources.getString(R.string.english),
									R.drawable.tree_file,
									1);
			iconContextMenu.addItem(resources,
									resources.getString(R.string.german),
									R.drawable.tree_download,
									2);
			iconContextMenu.addItem(resources,
									resources.getString(R.string.dutch),
									R.drawable.tree_download,
									3);
			iconContextMenu.setOnClickListener(new IconContextMenu.IconContextMenuOnClickListener() {
				public void onClick(int menuId) {
					// Menu ids map as 0 to "", 1 to "en", 2 to "de" and 3 to "nl"; the automatic
					// choice stores an empty string, and an id outside 0 to 3 keeps the "en"
					// default.
					String localStr = "en";
					switch (menuId) {
					case 0: localStr = ""; break;
					case 1: localStr = "en"; break;
					case 2: localStr = "de"; break;
					case 3: localStr = "nl"; break;
					}
					// set the selected language to the preferences
					SharedPreferences settings = BaseActivity.this.getSharedPreferences(
																						"FendeLix",
																						Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();
					editor.putString("localeLang", localStr);
					// commit writes synchronously, so the new value is stored before the language
					// update and the rewind below run.
					editor.commit();
					
					// force the update of the locale
					FendeLix.updateLanguage(BaseActivity.this, new Configuration());
					
					// To force the restart of all activities
					Utilities.rewindToFamilies(BaseActivity.this);
				}
			});
			dialog = iconContextMenu.createMenu("");
		} else {
			dialog = super.onCreateDialog(id);
		}

		return dialog;
	}
}
