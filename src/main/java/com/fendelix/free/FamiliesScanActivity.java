/*
 * Lists GEDCOM (.ged) files found by recursively scanning /mnt on a worker thread, then shows them
 * sorted by file name or by folder; tapping one either imports it or returns its path to the
 * calling activity. onCreate starts reloadGedcomFiles, whose thread runs prepareUI to fill
 * scanGedcomFiles and post a "text" message; the GUI-thread handler then calls completeUI, which
 * wires the list click and calls refreshGedcomList to sort and attach a customAdapter. The sort
 * choice ("gedcomSearch": 0 by name, 1 by path) and the import charset ("importEncoding", empty
 * meaning automatic) live in the "FendeLix" preferences and are shared by the menus, dialogs and
 * refresh path. Option dialogs are IconContextMenu instances built in onCreateDialog and keyed by
 * the DIALOG_ID constants.
 */
package com.fendelix.free;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.Pair;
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
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.http.util.ByteArrayBuffer;

public class FamiliesScanActivity extends Activity {
	private static final int DIALOG_ID_OPTIONS_MENU = 1;
	private static final int DIALOG_ID_SORT = 2;
	private static final int DIALOG_ID_CHARSET = 10;
	private static final int MENU_ITEM_ID_CHARSET_AUTO = 0;
	private static final int MENU_ITEM_ID_CHARSET_LIST_START = 1;
	private static final int DIALOG_ID_OPTION_REPORT = 11;
    /**
     * Row adapter that splits each entry at its last '/' into a name line and a path line.
     */
    private class customAdapter extends ArrayAdapter<String> {

		public customAdapter(List<String> files) {
			super(FamiliesScanActivity.this.getApplicationContext(), R.layout.family_files_item, files);
			scanGedcomFiles = files;
		}

		List<String> scanGedcomFiles;

		@Override
		public View getView(int pos, View c, ViewGroup p) {
			// Reuses the recycled row when the list supplies one and inflates a new row only
			// otherwise.
			v = c;
			if (v == null) {
		        LayoutInflater vi = (LayoutInflater)FamiliesScanActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		        v = vi.inflate(R.layout.family_files_item, null);
			}
			
			String file = scanGedcomFiles.get(pos);
			String filePath;
			String fileName;
			int slashPos = file.lastIndexOf('/');
			// A slash at index 0 or no slash at all counts as having no folder, so the whole
			// string becomes the name and the path line reads "Online".
			if (slashPos > 0) {
				fileName = file.substring(slashPos + 1);
				filePath = file.substring(0, slashPos);
			} else {
				fileName = file;
				filePath = "Online";
			}
			TextView tvText = (TextView) v.findViewById(R.id.family_file_text);
			tvText.setText(fileName);
			TextView tvPath = (TextView) v.findViewById(R.id.family_file_path);
			tvPath.setText(filePath);
			
			return v;
		}

		public View v;
	}
	
    /**
     * Orders entries case-insensitively by one key and breaks ties with the other. With
     * sortyByFileName true, "/mnt/b/x.ged" sorts before "/mnt/a/y.ged" because "x" < "y"; with it
     * false the folder part becomes the primary key, so "/mnt/a" puts the second entry first.
     */
    class FilePathNameComparator implements Comparator<String> {
        boolean sortyByFileName = true;

    	public FilePathNameComparator(boolean sortyByFileName) {
    		super();
    		this.sortyByFileName = sortyByFileName;
    	}

    	public int compare(String object1, String object2) {
    		String fileName1 = object1;
    		String filePath1 = "";

    		String fileName2 = object2;
    		String filePath2 = "";

    		int slashPos = object1.lastIndexOf('/');
    		if (slashPos > 0) {
        		if (sortyByFileName) {
        			fileName1 = object1.substring(slashPos + 1);
        			filePath1 = object1.substring(0, slashPos);
        		} else {
        			fileName1 = object1.substring(0, slashPos);
        			filePath1 = object1.substring(slashPos + 1);
        		}
    		} else {
    			fileName1 = object1;
    			filePath1 = "";
    		}
    		
    		slashPos = object2.lastIndexOf('/');
    		if (slashPos > 0) {
        		if (sortyByFileName) {
        			fileName2 = object2.substring(slashPos + 1);
        			filePath2 = object2.substring(0, slashPos);
        		} else {
        			fileName2 = object2.substring(0, slashPos);
        			filePath2 = object2.substring(slashPos + 1);
        		}
    		} else {
    			fileName2 = object2;
    			filePath2 = "";
    		}

    		if (fileName1.equalsIgnoreCase(fileName2)) {
    			return filePath1.compareToIgnoreCase(filePath2);
    		} else {
    			return fileName1.compareToIgnoreCase(fileName2);
    		}
    	}
    }

	List<String> scanGedcomFiles = new ArrayList<String>();
	boolean searchDone = false;

	public void DownloadFromUrl(String imageURL, String fileName) {
	    try {
	        URL url = new URL(imageURL);
	        File file = new File(fileName);
	    
	        long startTime = System.currentTimeMillis();
	        Log.d("ImageManager", "download begining");
	        Log.d("ImageManager", "download url:" + url);
	        Log.d("ImageManager", "downloaded file name:" + fileName);
	        /* Open a connection to that URL. */
	        URLConnection ucon = url.openConnection();
	    
	        /*
	         * Define InputStreams to read from the URLConnection.
	         */
	        InputStream is = ucon.getInputStream();
	        BufferedInputStream bis = new BufferedInputStream(is);
	    
	        /*
	         * Read bytes to the Buffer until there is nothing more to read(-1).
	         */
	        ByteArrayBuffer baf = new ByteArrayBuffer(50);
	        int current = 0;
	        try {
	            while ((current = bis.read()) != -1) {
	                baf.append((byte) current);
	            }
	        } finally {
	            bis.close();
	        }
	    
	        /* Write the bytes read to the file. */
	        FileOutputStream fos = new FileOutputStream(file);
	        fos.write(baf.toByteArray());
	        fos.close();
	        Log.d("ImageManager", "download ready in"
	                    + ((System.currentTimeMillis() - startTime) / 1000)
	                    + " sec");
	    
	    } catch (IOException e) {
	        Log.d("ImageManager", "Error: " + e);
	    }   
	}

	/**
	 * Shows the empty-list message and hint only when the list is empty and forceHide is false;
	 * forceHide keeps them hidden while a scan is still running.
	 */
	private void updateEmptyText(List<String> scanGedcomFiles, boolean forceHide) {
		TextView emptyText = (TextView) findViewById(R.id.empty_text);
		TextView hintText = (TextView) findViewById(R.id.hint_text);		
		if (!forceHide && scanGedcomFiles.isEmpty()) {
			emptyText.setVisibility(View.VISIBLE);
			hintText.setVisibility(View.VISIBLE);
		} else {
			emptyText.setVisibility(View.GONE);
			hintText.setVisibility(View.GONE);			
		}
	}
	
	/**
	 * Sorts scanGedcomFiles in place, so the adapter must be rebuilt or notified afterwards to
	 * show the new order.
	 */
	private void sort(boolean byFileName) {
		Collections.sort(scanGedcomFiles, new FilePathNameComparator(byFileName));
	}
	
	private void charsetOperation() {
		// The dialog is removed before being shown so onCreateDialog rebuilds it and the check
		// mark matches the current stored encoding instead of a cached copy.
		removeDialog(DIALOG_ID_CHARSET);
		showDialog(DIALOG_ID_CHARSET);
	}

	private void sortOperation() {
		final SharedPreferences settings = getSharedPreferences("FendeLix", 0);
		int sort = settings.getInt("gedcomSearch", 0);
			
		// Opens dialog id 2 or 3 depending on the stored sort; because Android caches dialogs per
		// id, each sort state gets its own dialog whose check mark was built for that state.
		showDialog(DIALOG_ID_SORT + sort);
	}

	/**
	 * Rescans storage: the list is emptied and shown empty with the progress indicator, then the
	 * worker thread refills it and this handler re-sorts with the stored preference.
	 */
	private void refresh() {
		// This handler is run in GUI thread
		// reloadGedcomFiles puts a message with text GUI thread
        // reloadGedcomFiles does the rest in separate thread
        Handler mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				String textTochange = (String) msg.obj;
				// Only the "text" message posted by prepareUI triggers the list rebuild.
				if (textTochange.equals("text")) {
					final SharedPreferences settings = getSharedPreferences("FendeLix", 0);
					int sort = settings.getInt("gedcomSearch", 0);
					refreshGedcomList(sort == 0, true, true);
				}
			}			
        };		
        scanGedcomFiles.clear();
		// Attaching the cleared list first makes the stale entries disappear at once while the
		// scan runs.
		refreshGedcomList(true, false, false);
		progressHideShow(true);
        reloadGedcomFiles(mHandler);
	}

	void optionReportValue(boolean on) {
		Utilities.setSettingReport(this, on);
	}

	void optionReport() {
		// Rebuilt on every open so the on/off check mark reflects the current report setting.
		removeDialog(DIALOG_ID_OPTION_REPORT);
		showDialog(DIALOG_ID_OPTION_REPORT);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		if (id == DIALOG_ID_OPTIONS_MENU) {
	    	Resources resources = getResources();
			IconContextMenu iconContextMenu = new IconContextMenu(this, id);
			
			// Item ids 1 to 4 here are matched by the switch in the click listener below.
			iconContextMenu.addItem(resources, getString(R.string.character_set), R.drawable.character_set, 1);
			// The report entry's title carries the current on/off state, computed when the dialog
			// is built.
			iconContextMenu.addItem(resources, getString(R.string.report) + " (" + getString(Utilities.loadImportReport(this) ? R.string.on : R.string.off) + ")", R.drawable.report, 2);
			iconContextMenu.addItem(resources, getString(R.string.sort), R.drawable.sort, 3);
			iconContextMenu.addItem(resources, getString(R.string.refresh), R.drawable.refresh, 4);
	    	
			iconContextMenu.setOnClickListener(new IconContextMenu.IconContextMenuOnClickListener() {
				@Override
				public void onClick(int menuId) {
					switch (menuId) {
						case 1: charsetOperation(); break;
						case 2: optionReport(); break;
						case 3: sortOperation(); break;
						case 4: refresh(); break;
					}			
				}
			});
			
			dialog = iconContextMenu.createMenu("");
		} else if ((id >= DIALOG_ID_SORT) && (id <= DIALOG_ID_SORT + 1)) {
	    	Resources resources = getResources();
			final SharedPreferences settings = getSharedPreferences("FendeLix", 0);
			int sort = settings.getInt("gedcomSearch", 0);
			IconContextMenu iconContextMenu = new IconContextMenu(this, id);
			
			iconContextMenu.addItem(resources, getString(R.string.file_name), (sort == 0 ? R.drawable.selected : R.drawable.empty), 1);
			iconContextMenu.addItem(resources, getString(R.string.file_path), (sort == 1 ? R.drawable.selected : R.drawable.empty), 2);
	    	
			iconContextMenu.setOnClickListener(new IconContextMenu.IconContextMenuOnClickListener() {
				@Override
				public void onClick(int menuId) {
					final SharedPreferences settings;
					boolean sortyByFileName;
					switch (menuId) {
					// Any unexpected id falls through to the name sort, matching the preference
					// write below where every id other than 1 stores 1.
					default:
					case 1: sortyByFileName = true; break;
				    case 2: sortyByFileName = false; break;
					}			
					// The list is re-sorted before the choice is saved, so the display changes
					// even if the commit is slow.
					refreshGedcomList(sortyByFileName, false, false);

					settings = getSharedPreferences("FendeLix", 0);
					SharedPreferences.Editor editor = settings.edit();
					editor.putInt("gedcomSearch", menuId == 1 ? 0 : 1);
					editor.commit();					
				}
			});
			
			dialog = iconContextMenu.createMenu("");
		} else if (id == DIALOG_ID_CHARSET) {
	    	Resources resources = getResources();
			final SharedPreferences settings = getSharedPreferences("FendeLix", 0);
			String encoding = settings.getString("importEncoding", "");
			IconContextMenu iconContextMenu = new IconContextMenu(this, id);

			// Automatic is item 0 and is checked when no encoding is stored; named charsets are
			// numbered from 1 in the order of getCharsetDisplays.
			iconContextMenu.addItem(resources, getString(R.string.automatic), (encoding.equalsIgnoreCase("") ? R.drawable.selected : R.drawable.empty), MENU_ITEM_ID_CHARSET_AUTO, true);

			int menuId = MENU_ITEM_ID_CHARSET_LIST_START;
			
			String charsetDisplaySelected = Utilities.getCharsetDisplayByCharset(encoding);

			final List<String> charsetDisplays = Utilities.getCharsetDisplays(false);
			
			for (String charsetDiplay: charsetDisplays) {
				iconContextMenu.addItem(resources, charsetDiplay, (charsetDisplaySelected.equalsIgnoreCase(charsetDiplay) ? R.drawable.selected : R.drawable.empty), menuId);
				menuId++;
			}
			
			// Item ids are shifted down by one to index charsetDisplays. For example, Automatic
			// (0) becomes -1 and stores an empty encoding, and item 1 becomes index 0, the first
			// charset in the list.
			iconContextMenu.setOnClickListener(new IconContextMenu.IconContextMenuOnClickListener() {
				@Override
				public void onClick(int menuId) {
					menuId--;
					
					String encoding = "";
					
					if (menuId >= 0) {
						String charsetDispaySelected = charsetDisplays.get(menuId);
						encoding = Utilities.getCharsetByCharsetDisplay(charsetDispaySelected);
					}

					final SharedPreferences settings = getSharedPreferences("FendeLix", 0);
					SharedPreferences.Editor editor = settings.edit();
					editor.putString("importEncoding", encoding);
					editor.commit();					
				}
			});

			dialog = iconContextMenu.createMenu("");
		} else if (id == DIALOG_ID_OPTION_REPORT) {
	    	Resources resources = getResources();
			boolean report = Utilities.loadImportReport(this);
			
			IconContextMenu iconContextMenu = new IconContextMenu(this, id);
			
			iconContextMenu.addItem(resources, getString(R.string.report_on), (report ? R.drawable.selected : R.drawable.empty), 1);
			iconContextMenu.addItem(resources, getString(R.string.off), (!report ? R.drawable.selected : R.drawable.empty), 2);
			
			iconContextMenu.setOnClickListener(new IconContextMenu.IconContextMenuOnClickListener() {
				@Override
				public void onClick(int menuId) {
					// Item 1 turns the report on; any other item turns it off.
					optionReportValue(menuId == 1);
				}
			});
			
			dialog = iconContextMenu.createMenu("");
		} else {
			// Ids not handled here go to the shared CustomActivity dialogs and then to the
			// platform default.
			dialog = CustomActivity.onCreateDialogCustom(this, id);
			if (dialog == null) {
				// show dialog default
				dialog = super.onCreateDialog(id);
			}			
		}
		return dialog;
	}	
	
	/**
	 * Runs on the worker thread: it replaces scanGedcomFiles with a fresh scan result, then posts
	 * a message so the UI work happens on the GUI thread.
	 */
	private void prepareUI(Handler mHandler) {
		scanGedcomFiles = scanAllGedcomFiles(false);

        Message msg = new Message();
        String textTochange = "text";
        msg.obj = textTochange;
        mHandler.sendMessage(msg);		
	}
	
	/**
	 * Copies every photo listed in the family database from filePath into newFilesDir and stores
	 * the number copied as "photosCount" in the "MyFamily_<familyName>" preferences.
	 * GlobalData.familyPath is pointed at filePath while the database is read and is put back
	 * afterwards.
	 */
	public static void importPhotos(String filePath, File newFilesDir, Context activity, String familyName) {
		String store = GlobalData.familyPath;
		
		GlobalData.familyPath = filePath;
		
		int photosCount = 0;

		FamilyDbSource dbManager = new FamilyDbSource(activity, familyName);
		dbManager.open();

		Cursor photosCursor = dbManager.getPhotos();
		photosCursor.moveToFirst();
		while (!photosCursor.isAfterLast()) {
			// Column 0 of the photos cursor holds the stored image name; null rows are skipped and
			// are not counted.
			String imageFile = photosCursor.getString(0);

			if (imageFile != null) {
				try {
					imageFile = Utilities.getFileNameFreeDelimeter(imageFile);
					File destinationFile = new File(
							newFilesDir.getCanonicalPath() + '/' + imageFile);
					// A photo is copied only if its canonical destination resolves inside
					// newFilesDir; names that resolve elsewhere are skipped without being counted.
					if (isInsideFolder(newFilesDir, destinationFile)) {
						FileInputStream source = new FileInputStream(GlobalData.familyPath + '/'+ imageFile);
						FileOutputStream destination = new FileOutputStream(destinationFile);
						try {
							Utilities.copyFile(source, destination);
						} finally {
							destination.close();
							source.close();
						}
						photosCount++;
					}
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} 
			}
			
			photosCursor.moveToNext();
		}		
		photosCursor.close();
		dbManager.close();

		GlobalData.familyPath = store;
		
		final SharedPreferences settings = activity.getSharedPreferences("MyFamily_" + familyName, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("photosCount", photosCount);				
		editor.commit();			
	}
	
	/**
	 * Appends a trailing separator before the prefix test so a sibling such as
	 * "/data/files2/a.jpg" is not taken to be inside "/data/files".
	 */
	private static boolean isInsideFolder(File folder, File file) throws IOException {
		String base = folder.getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		return file.getCanonicalPath().startsWith(base);
	}

	private void importGedcom(String filePathName, boolean delete) {
		Utilities.importGedcom(this, filePathName, delete, true, false, null, false, true, false);
	}
	 
	private void completeUI() {
		// When the activity was started without a result request, a tap imports the file directly;
		// otherwise the path is sent back as the "filePathName" extra.
		final boolean importGedcom = getCallingActivity() == null; 

        ListView scannedFilesList = (ListView) findViewById(R.id.listview_scanned_files);
        scannedFilesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
            	// arg2 is the row position, which indexes the same sorted list the adapter shows.
            	final String gedcomFilePathName = scanGedcomFiles.get(arg2);
            	if (importGedcom) {
            		importGedcom(gedcomFilePathName, false);
            	} else {
	        		final Intent data = new Intent();
	        		data.putExtra("filePathName", gedcomFilePathName);
	        		setResult(RESULT_OK, data);
	        		finish();
            	}
            }
        });
		
		final SharedPreferences settings = getSharedPreferences("FendeLix", 0);
		int sort = settings.getInt("gedcomSearch", 0);
		// The stored preference sets the initial order, and the progress indicator is hidden now
		// that scanning has finished.
		refreshGedcomList(sort == 0, true, true);
	}

	private void progressHideShow(boolean show) {
		int visibility = show ? View.VISIBLE : View.GONE;
        
    	TextView waitText = (TextView) findViewById(R.id.wait_text);
    	waitText.setVisibility(visibility);
    	
    	ProgressBar progress = (ProgressBar) findViewById(R.id.progress);
    	progress.setVisibility(visibility);
    	
    	// Passing show as forceHide keeps the empty-list message hidden while the progress
    	// indicator is visible.
    	updateEmptyText(scanGedcomFiles, show);
	}
	
	private void refreshGedcomList(boolean sortByFileName, boolean updateEmptyText, boolean progressHide) {
		if (progressHide) {
			// Hiding the progress also re-evaluates the empty message against the current list.
			progressHideShow(false);			
		}
		
		sort(sortByFileName);
		
        ListView scannedFilesList = (ListView) findViewById(R.id.listview_scanned_files);
        // A new adapter is attached on each call, so the view always reflects the list as it is
        // after sorting.
        ArrayAdapter<String> arrayAdapter = new customAdapter(scanGedcomFiles);
        scannedFilesList.setAdapter(arrayAdapter);
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // CustomActivity sets the layout, title and icon; the views looked up below come from
        // R.layout.family_files_activity.
        CustomActivity.onCreateCustom(this, R.layout.family_files_activity, getResources().getString(R.string.family_files), R.drawable.tree_file, getIntent().getStringExtra("FamilyName"), 1);
                
        ImageView ivBrowse = (ImageView) findViewById(R.id.browse_image);
        // The browse image may be absent from the layout, so the click listener is attached only
        // when the view exists.
        if (ivBrowse != null) {
	        ivBrowse.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(Intent.ACTION_GET_CONTENT); 
			        intent.setType("file/*");//all files
			        List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent, 0);
			        if (!list.isEmpty()){
			            startActivityForResult(intent, 3);
			        }
				    else {
				        Toast.makeText(FamiliesScanActivity.this, getString(R.string.no_app_to_browse_files), Toast.LENGTH_LONG).show();
				    }
				}
			});
        }
        
        // This handler is run in GUI thread
        Handler mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				String textTochange = (String) msg.obj;
				if (textTochange.equals("text")) {
					completeUI();
				}
			}			
        };

        // Scanning starts immediately, and completeUI runs only after the worker thread posts its
        // message.
        reloadGedcomFiles(mHandler);
    }

	/**
	 * Starts a new thread on every call; the handler must have been created on the GUI thread so
	 * that its messages run there.
	 */
	void reloadGedcomFiles(final Handler mHandler) {
		// This separate thread initiates and puts a message in GUI thread
		new Thread(new Runnable() {
		    public void run() { 
		    	prepareUI(mHandler);
		    }}).start();
	}
	
	/**
	 * Recursively collects the paths of files whose extension after the last dot is "ged" in any
	 * letter case, so "a.GED" matches while "ged" and "a." do not. The depth guard stops
	 * descending after 50 levels, a directory whose listing is null yields an empty list, and when
	 * stopFound is set a directory's loop ends at its first matching file.
	 */
	static List<String> scanGedcomFiles(File root, int rec, boolean stopFound) {
		List<String> filesGedcom = new ArrayList<String>();
		
		if (root == null) {
			return filesGedcom;
		}
		
		File[] listFiles = root.listFiles();
		if (listFiles == null) {
			return filesGedcom;
		}
		
		// avoid searching very deep folders
		if (rec > 50) {
			return filesGedcom;
		}
		
		for (File file: listFiles) {
			if (file == null) {
				continue;
			}
			
			if (file.isFile()){	
				String fileName = file.getName();
				int dotPos = fileName.lastIndexOf('.');
				if (dotPos != -1
				    &&
					fileName.length() > dotPos + 1
					&&
					fileName.substring(dotPos + 1).equalsIgnoreCase("ged")){
					filesGedcom.add(file.getPath());
					if (stopFound) {
						return filesGedcom;
					}
				}
			} else {
				// do not search in the exports folder
				if (!(file.getPath().equals(Constants.APP_FOLDER_EXPORTS))) {
					filesGedcom.addAll(scanGedcomFiles(file, rec + 1, stopFound));
				}
			}
		}
		
		return filesGedcom;
	}


	private static List<String> listFiles() {
		final List<String> familyFiles = new ArrayList<String>();
		URL url = null;
		try {
			url = new URL("http://files.example/uploads/list.php");
		} catch (MalformedURLException e) {
			return familyFiles;
		}
		
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) url.openConnection();
		} catch (IOException e) {
			return familyFiles;
		}
		conn.setDoInput(true);
		conn.setDoOutput(true);
		conn.setUseCaches(false);
		
		DataInputStream dis = null;
		try {
			dis = new DataInputStream(conn.getInputStream());
			StringBuilder response = new StringBuilder();
			boolean familiesBegin = false;
			while (true) {
				String line = dis.readLine();
				if (line == null) {
					break;
				}
				response.append(line).append('\n');
				if (line.equalsIgnoreCase("---END---")) {
					break;
				}
				// ignore lots of output until "---BEGIN---" string is found 
				if (familiesBegin) {
					int dotPos = line.lastIndexOf('.');
					if (dotPos != -1
					    &&
						line.length() > dotPos + 1) {
						String fileExt = line.substring(dotPos + 1);
						if (fileExt.equalsIgnoreCase("ged")){
							familyFiles.add(line);
						}
					}
				}
				if (line.equalsIgnoreCase("---BEGIN---")) {
					familiesBegin = true;
				}
			}
        } catch (IOException ex) {

        } finally {
            if (dis != null) {
                try {
					dis.close();
				} catch (IOException ex) {

				}
            }
        }
        return familyFiles;
	}
	
	static List<String> scanAllGedcomFiles(boolean stopFound) {
		List<String> filesGedcom;
		// Scanning starts at /mnt at depth 1, so the depth guard allows 50 levels below it.
		final String sdcardRoot = "/mnt";
		filesGedcom = scanGedcomFiles(new File(sdcardRoot), 1, stopFound);
		return filesGedcom;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater menuInflater = getMenuInflater();
	    menuInflater.inflate(R.menu.scan, menu);
	    menuInflater.inflate(R.menu.common, menu);
	    return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem = null;
		// Index 1 is the report entry from R.menu.scan; its title is refreshed each time the menu
		// opens so it shows the current on/off state.
		menuItem = menu.getItem(1);
		if (menuItem != null) {
			boolean report = Utilities.loadImportReport(this);
			menuItem.setTitle(getString(R.string.report)+ " (" + getString(report ? R.string.on : R.string.off) +")");
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
    	// Shared items are handled by Utilities first; the cases below cover the scan-specific
    	// items and report them as handled.
    	boolean res = Utilities.onOptionsItemSelected(this, item.getItemId());
    	switch (item.getItemId()) {
	        case R.id.item_character_set: {
	        	charsetOperation();
	            res = true;
	            break;
	        }	     
	        
	        case R.id.item_import_report: {
	        	optionReport();
	            res = true;
	            break;
	        }	
	        
	        case R.id.item_sort: {
	        	sortOperation();
	            res = true;
	            break;
	        }	     

	        case R.id.item_refresh: {
	        	refresh();
	            res = true;
	            break;
	        }	     
    	}    	
        return res;
    }	

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch(requestCode) {
			
			// Request code 3 comes from the browse picker started in onCreate.
			case 3: {
				if (resultCode == RESULT_OK) {
					final String gedcomFileName = "My Family.ged";
					
					// The picked content is resolved to a local path, using "My Family.ged" as the
					// default name, and the Boolean in the pair is passed to the import as its
					// delete flag.
					Pair<String, Boolean> pair = Utilities.resolveIntentFilePathName(this, data, gedcomFileName, false);
					String FilePath = pair.first;
					boolean delete = pair.second;
					importGedcom(FilePath, delete);
				}
			}
		}
    }
}
