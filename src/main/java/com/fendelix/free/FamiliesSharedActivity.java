/*
 * Lists the families this user has shared and acts on them. onCreate sets up the screen through
 * CustomActivity and calls init, which loads the families on a worker thread into the
 * sharedFamilies field. It then posts a message to a Handler so completeUI can fill the list and
 * attach listeners on the UI thread. A tap opens the shared-family screen. A long press records
 * the row and opens a context dialog offering properties, download or remove, and removing reloads
 * the list through refresh. The static importPhotos copies a family database's photo files into a
 * directory and stores how many were copied.
 */
package com.fendelix.free;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class FamiliesSharedActivity extends Activity {
	/**
	 * Dialog ids passed to showDialog and told apart in onCreateDialog.
	 */
	private static final int DIALOG_ID_CONTEXT = 100;
	private static final int DIALOG_ID_OPTIONS = 1;
	/**
	 * Item ids given to IconContextMenu.addItem and handed back as menuId to the click listener.
	 */
	private static final int MENU_ITEM_ID_FAMILY_PROPERTIES = 3;
	private static final int MENU_ITEM_ID_FAMILY_REMOVE = 2;
	private static final int MENU_ITEM_ID_REFRESH = 1;
	private static final int MENU_ITEM_ID_FAMILY_DOWNLOAD = 4;
	/**
	 * Set by prepareUI on the worker thread and read by the adapter and listeners only after
	 * completeUI runs; list positions index straight into it.
	 */
	List<FamilyShared> sharedFamilies;
	/**
	 * Position of the last long-pressed row, -1 until one is pressed; the context menu reads the
	 * family at this index.
	 */
	private int lastSelectedMyFamilyPos = -1;

	/**
	 * Row adapter showing each family's name and member count, so a family with 12 members shows
	 * "12 Members".
	 */
	private class CustomAdapter extends ArrayAdapter<FamilyShared> {
		public View v;
		List<FamilyShared> sharedFamilies;

		public CustomAdapter(List<FamilyShared> families) {
			super(FamiliesSharedActivity.this.getApplicationContext(),
					R.layout.family_files_item, families);
			sharedFamilies = families;
		}

		public View getView(int pos, View convertView, ViewGroup parent) {
			v = convertView;

			// A recycled row is reused; a new one is inflated only when the list passes none.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.shared_family_item, null);
			}

			FamilyShared sharedFamily = sharedFamilies.get(pos);

			TextView tvText = (TextView) v.findViewById(R.id.family_file_text);

			tvText.setText(sharedFamily.name);

			TextView tvPath = (TextView) v.findViewById(R.id.family_file_path);
			tvPath.setText(Integer.toString(sharedFamily.membersCount)
					+ " Members");

			return v;
		}
	}

	/**
	 * Both the empty text and the hint are shown only when no family was loaded, and both are
	 * hidden otherwise.
	 */
	private void updateEmptyText(List<FamilyShared> scanGedcomFiles) {
		TextView emptyText = (TextView) findViewById(R.id.empty_text);
		TextView hintText = (TextView) findViewById(R.id.hint_text);

		if (scanGedcomFiles.isEmpty()) {
			emptyText.setVisibility(View.VISIBLE);
			hintText.setVisibility(View.VISIBLE);
		} else {
			emptyText.setVisibility(View.GONE);
			hintText.setVisibility(View.GONE);
		}
	}

	/**
	 * Runs on the worker thread. After loading, it posts a message whose obj is "text", the value
	 * handleMessage checks before calling completeUI.
	 */
	private void prepareUI(Handler mHandler) {
		sharedFamilies = Utilities.loadSharedFamilies(this);

		Message msg = new Message();
		String textTochange = "text";
		msg.obj = textTochange;
		mHandler.sendMessage(msg);
	}

	/**
	 * Points GlobalData.familyPath at filePath while the database named famiyFileName is read, and
	 * restores the old value afterwards. Each non-null first column from getPhotos is a path under
	 * filePath, copied into newFilesDir under the name from getFileNameFreeDelimeter. A failed
	 * copy is logged and skipped, so five photo rows with one missing file store a count of 4.
	 */
	public static void importPhotos(String filePath, File newFilesDir,
			Context context, String famiyFileName) {
		String store = GlobalData.familyPath;

		GlobalData.familyPath = filePath;
		int photosCount = 0;

		FamilyDbSource dbManager = new FamilyDbSource(context, famiyFileName);
		dbManager.open();

		Cursor photosCursor = dbManager.getPhotos();

		// On an empty cursor isAfterLast is already true, so the loop never runs and a count of 0
		// is stored.
		photosCursor.moveToFirst();
		while (photosCursor.isAfterLast() == false) {
			String imageFile = photosCursor.getString(0);

			if (imageFile != null) {
				FileOutputStream destination;

				try {
					String imageFileName = Utilities
							.getFileNameFreeDelimeter(imageFile);
					FileInputStream source = new FileInputStream(
							GlobalData.familyPath + "/" + imageFile);
					destination = new FileOutputStream(
							new File(newFilesDir.getCanonicalPath() + "/"
									+ imageFileName));
					// The finally block closes both streams whether or not the copy throws, before
					// the count is raised.
					try {
						Utilities.copyFile(source, destination);
					} finally {
						destination.close();
						source.close();
					}
					photosCount++;
				} catch (FileNotFoundException e1) {
					e1.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			photosCursor.moveToNext();
		}

		photosCursor.close();
		dbManager.close();

		// Restores the path saved on entry so later readers of GlobalData see the previous family
		// again.
		GlobalData.familyPath = store;

		// The count goes under "photosCount" in the per-family preferences file "MyFamily_" plus
		// the file name, opened with mode 0 (private).
		SharedPreferences settings = context.getSharedPreferences("MyFamily_"
				+ famiyFileName, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("photosCount", photosCount);
		editor.commit();
	}

	/**
	 * Swaps in an empty adapter and shows the wait text so old rows vanish while init reloads;
	 * completeUI later installs the new list.
	 */
	private void refresh() {
		ListView scannedFilesList = (ListView) findViewById(R.id.listview_scanned_files);
		ArrayAdapter<FamilyShared> arrayAdapter = new CustomAdapter(
				new ArrayList<FamilyShared>());
		scannedFilesList.setAdapter(arrayAdapter);
		TextView waitText = (TextView) findViewById(R.id.wait_text);
		waitText.setVisibility(View.VISIBLE);
		init();
	}

	private void completeUI() {
		TextView waitText = (TextView) findViewById(R.id.wait_text);
		waitText.setVisibility(View.GONE);

		ListView scannedFilesList = (ListView) findViewById(R.id.listview_scanned_files);
		scannedFilesList
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> arg0, View view,
							int position, long id) {
						// The adapter is built on this same list, so the clicked position matches
						// the family shown.
						FamilyShared family = sharedFamilies.get(position);
						Utilities.gotoSharedFamilyAcitvity(
								FamiliesSharedActivity.this, family.id,
								family.name);
					}
				});

		scannedFilesList
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					public boolean onItemLongClick(AdapterView<?> parent,
							View view, int position, long id) {
						// Stored before showDialog because the context menu's listener looks the
						// family up by this position when an item is chosen.
						lastSelectedMyFamilyPos = position;
						showDialog(DIALOG_ID_CONTEXT);
						return true;
					}
				});

		ArrayAdapter<FamilyShared> arrayAdapter = new CustomAdapter(
				sharedFamilies);
		scannedFilesList.setAdapter(arrayAdapter);

		updateEmptyText(sharedFamilies);

		// The options image may be absent from the title layout, hence the null check.
		ImageView pageImg = (ImageView) findViewById(R.id.title_options);
		if (pageImg != null) {
			pageImg.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					showDialog(DIALOG_ID_OPTIONS);
				}
			});
		}
	}

	private void init() {
		// A Handler built this way is bound to the looper of the thread calling init, the UI
		// thread from onCreate or a menu click. That is why completeUI runs there and not on the
		// worker.
		final Handler mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				String text = (String) msg.obj;
				if (text.equals("text")) {
					completeUI();
				}
			}
		};

		new Thread(new Runnable() {
			@Override
			public void run() {
				prepareUI(mHandler);
			}
		}).start();
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Passes the layout, title, icon and the launching intent's FamilyName extra to the shared
		// screen setup before the list is loaded.
		CustomActivity.onCreateCustom(FamiliesSharedActivity.this,
				R.layout.shared_families_activity, "Shared Families",
				R.drawable.tree_share, getIntent().getStringExtra("FamilyName"));

		init();
	}

	private static List<String> listFiles() {
		List<String> familyFiles = new ArrayList<String>();
		URL url;
		try {
			url = new URL("http://files.example/uploads/list.php");
		} catch (MalformedURLException e1) {
			return familyFiles;
		}
		HttpURLConnection urlConn;

		try {
			urlConn = (HttpURLConnection) url.openConnection();
		} catch (IOException e) {
			return familyFiles;
		}

		urlConn.setDoInput(true);
		urlConn.setDoOutput(true);
		urlConn.setUseCaches(false);
		DataInputStream dis = null;
		try {
			dis = new DataInputStream(urlConn.getInputStream());
		} catch (IOException e) {
			if (dis != null)
				try {
					dis.close();
				} catch (IOException e2) {
					return familyFiles;
				}
			return familyFiles;
		}
		String s = null;
		boolean copyOn = false;
		StringBuilder sb = new StringBuilder();
		try {
			while ((s = dis.readLine()) != null) {
				sb.append(s).append('\n');
				if (s.equalsIgnoreCase("---END---"))
					break;
				if (copyOn) {
					int extPos = s.lastIndexOf('.');
					if (extPos != -1) {
						if (s.length() > extPos + 1) {
							String fileExt = s.substring(extPos + 1);
							if (fileExt.equalsIgnoreCase("ged"))
								familyFiles.add(s);
						}
					}
				}
				if (s.equalsIgnoreCase("---BEGIN---"))
					copyOn = true;
			}
		} catch (IOException e) {
			if (dis != null)
				try {
					dis.close();
				} catch (IOException e1) {
					return familyFiles;
				}
			return familyFiles;
		}

		if (dis != null)
			try {
				dis.close();
			} catch (IOException e) {
				return familyFiles;
			}

		return familyFiles;
	}

	/**
	 * Builds the dialogs requested through showDialog. Ids other than the context and options
	 * menus go to CustomActivity.onCreateDialogCustom, and to the platform default when that
	 * returns null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		Resources res;
		IconContextMenu menu;

		// Returning null covers a context dialog requested before any row was long-pressed.
		if (lastSelectedMyFamilyPos == -1 && id == DIALOG_ID_CONTEXT)
			return null;

		if (id == DIALOG_ID_CONTEXT) {
			res = getResources();
			menu = new IconContextMenu(this, id);
			menu.addItem(res, "Share Properties", R.drawable.tree_share,
					MENU_ITEM_ID_FAMILY_PROPERTIES);
			menu.addItem(res, "Download", R.drawable.tree_download,
					MENU_ITEM_ID_FAMILY_DOWNLOAD);
			menu.addItem(res, "Remove", R.drawable.tree_delete,
					MENU_ITEM_ID_FAMILY_REMOVE);
			menu.setOnClickListener(new IconContextMenu.IconContextMenuOnClickListener() {
				public void onClick(int menuId) {
					FamilyShared familyShared;

					// The family is read when an item is clicked, using the position stored by the
					// latest long press.
					familyShared = sharedFamilies.get(lastSelectedMyFamilyPos);

					switch (menuId) {
					case MENU_ITEM_ID_FAMILY_REMOVE:
						Utilities.unshareFamily(
								FamiliesSharedActivity.this, familyShared.id);
						// Reloads after unsharing so the removed family drops out of the list.
						refresh();
						break;
					case MENU_ITEM_ID_FAMILY_PROPERTIES:
						Utilities.gotoSharedFamilyAcitvity(
								FamiliesSharedActivity.this, familyShared.id,
								familyShared.name);
						break;
					case MENU_ITEM_ID_FAMILY_DOWNLOAD:
						Utilities.addSharedFamilyHM(
								FamiliesSharedActivity.this, familyShared.id,
								familyShared.name);
						break;
					}
				}
			});
			dialog = menu.createMenu("");
		} else {
			if (id == DIALOG_ID_OPTIONS) {
				res = getResources();
				menu = new IconContextMenu(this, id);
				menu.addItem(res, "Refresh", R.drawable.refresh,
						MENU_ITEM_ID_REFRESH);
				menu.setOnClickListener(new IconContextMenu.IconContextMenuOnClickListener() {
					public void onClick(int menuId) {
					}
				});
				dialog = menu.createMenu("");
			} else {
				dialog = CustomActivity.onCreateDialogCustom(this, id);
				if (dialog == null) {
					dialog = super.onCreateDialog(id);
				}
			}
		}

		return dialog;
	}
}
