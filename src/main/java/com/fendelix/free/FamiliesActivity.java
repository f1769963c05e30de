/*
 * Lists the user's family trees and handles what the user does with them from one screen:
 * creating, importing, renaming, removing, exporting and sharing families, downloading a sample
 * family, choosing the default page, Facebook login and a Bluetooth receive mode. onCreate starts
 * a worker thread that loads the family names and, when there are none, scans storage for GEDCOM
 * files. That thread posts to a main-thread Handler, which offers the sample, builds the list, and
 * then auto-imports a file or opens a family named by the intent. The static
 * lastSelectedMyFamilyPos ties the per-family menu, its click handlers and the file-selection
 * result to one row of myFamilies.
 */
package com.fendelix.free;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Session;
import com.fendelix.core.SharedFamiliesActivity;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.TimeUnit;

public class FamiliesActivity extends BaseActivity {
	/**
	 * Request code for a file-selection result; onActivityResult then gives the family at
	 * lastSelectedMyFamilyPos the chosen file through Utilities.updateFamilySource.
	 */
	public static final int ACTIVITY_RESULT_ID_SELECT_FILE = 5;
	/**
	 * Dialog ids are single bits so onCreateDialog can test the family bits with a mask: 1 and 2
	 * select the per-family menu, while 4 and 8 share no bit with them and reach the options and
	 * default-page branches.
	 */
	private static final int DIALOG_ID_DEFAULT_PAGE = 8;
	private static final int DIALOG_ID_FAMILY_NORMAL = 2;
	private static final int DIALOG_ID_FAMILY_SHARED = 1;
	private static final int DIALOG_ID_OPTIONS = 4;
	/**
	 * Default-page item ids; saveSettingDefaultPage maps 14, 15, 16 and 17 to the stored strings
	 * members, bookmarks, calendar and gallery.
	 */
	static final int DIALOG_ITEM_ID_BOOKMARKS = 15;
	static final int DIALOG_ITEM_ID_CALENDAR = 16;
	private static final int DIALOG_ITEM_ID_DEFAULT_PAGE = 14;
	/**
	 * These ids share values with the default-page ids, which works because each IconContextMenu
	 * gets its own listener and only reports its own items.
	 */
	private static final int DIALOG_ITEM_ID_FACEBOOK = 16;
	private static final int DIALOG_ITEM_ID_FACEBOOK_LOGOUT = 17;
	private static final int DIALOG_ITEM_ID_FAMILY_IMPORT = 11;
	private static final int DIALOG_ITEM_ID_FAMILY_NEW = 10;
	private static final int DIALOG_ITEM_ID_FAMILY_RECEIVE_BLUETOOTH = 15;
	private static final int DIALOG_ITEM_ID_FAMILY_SAMPLE = 12;
	static final int DIALOG_ITEM_ID_GALLERY = 17;
	static final int DIALOG_ITEM_ID_MEMBERS = 14;
	private static final int DIALOG_ITEM_ID_SHARED_FAMILIES = 13;
	/**
	 * Tags carried in Message.obj: the scan thread posts the first as a bare String, while the
	 * sample flow posts the second as the first element of a Pair, and the onCreate handlers cast
	 * to match.
	 */
	static final String MESSAGE_FAMILIES_SCAN_DONE = "FamiliesScanDone";
	static final String MESSAGE_SAMPLE_DOWNLOAD_DONE = "SampleDownloadDone";
    /**
     * Local name the downloaded sample GEDCOM is saved under inside the temporary sample folder.
     */
    final String SAMPLE_FILE_NAME = "kennedy (sample).ged";

	/**
	 * Set once completeUI has built the list, or when the user accepts the GEDCOM scan offer;
	 * onResume refreshes only after that, so the first refresh comes from the startup flow.
	 */
	boolean isFullyCreated = false;
    List<String> scanGedcomFilesx = null;
    /**
     * Family names in list order; row positions, lastSelectedMyFamilyPos and the adapter all index
     * into it. refresh and prepareUI replace the whole list rather than updating it.
     */
    List<String> myFamilies = new ArrayList<String>();
	List<Member> members;										
	/**
	 * Static, so it outlives a recreated activity; -1 means no row has been chosen, and
	 * onCreateDialog then builds no family menu.
	 */
	private static int lastSelectedMyFamilyPos = -1;		// Keep when the options dialog is requested
	/**
	 * Set by the startup scan only when no family exists; when true, the step after the sample
	 * offer proposes importing the found files instead of opening the new-family dialog.
	 */
	boolean aGedcomFileFound = false;

	/**
	 * Per-family menu item ids. Only open, rename, export and remove are added to that menu,
	 * though its listener has cases for the others.
	 */
	private final int MENU_ITEM_ID_FAMILY_OPEN = 1;
	private final int MENU_ITEM_ID_FAMILY_RENAME = 2;
	private final int MENU_ITEM_ID_FAMILY_EXPORT = 3;
	private final int MENU_ITEM_ID_FAMILY_REMOVE = 4;
	private final int MENU_ITEM_ID_FAMILY_SHARE = 5;
	private final int MENU_ITEM_ID_FAMILY_SHARE_INFO = 6;
	private final int MENU_ITEM_ID_FAMILY_SYNC = 7;
	private final int MENU_ITEM_ID_FAMILY_MERGE = 100;
	private final int MENU_ITEM_ID_FAMILY_SHARE_BLUETOOTH = 101;
	private final int MENU_ITEM_ID_FAMILY_SHARE_FB = 102;
	/**
	 * Request codes checked in onActivityResult; the Bluetooth and Facebook share items pass 2 and
	 * 3 as literals.
	 */
	private final int ACTIVITY_RESULT_ID_GEDCOM_EXPORT = 1;
	private final int ACTIVITY_RESULT_ID_SHARE_BLUETOOTH = 2;
	private final int ACTIVITY_RESULT_ID_SHARE_FAMILY = 3;
	private final int ACTIVITY_RESULT_ID_SHARED_FAMILY = 4;

	/**
	 * Shows the empty text and hint only while myFamilies is empty, so it must run after
	 * myFamilies has been reloaded.
	 */
	private void updateEmptyText() {
        final TextView emptyText = (TextView)findViewById(R.id.empty_text);
        final TextView hintText = (TextView)findViewById(R.id.hint_text);
        if (myFamilies.isEmpty()) {
        	emptyText.setVisibility(View.VISIBLE);
            hintText.setVisibility(View.VISIBLE);
        } else {
        	emptyText.setVisibility(View.GONE);
            hintText.setVisibility(View.GONE);
        }
	}

	/**
	 * Rebuilds the list from scratch: hides the startup wait text and spinner, reloads the family
	 * names and installs a new adapter. Callers use it after any change to the families on disk or
	 * to their preferences.
	 */
	private void refresh() {
		Log.e("FendeLix", "FamiliesActivity::refresh lang=" + getBaseContext().getResources().getConfiguration().locale.getLanguage() + " test Members=" + getString(R.string.members));
        TextView waitText = (TextView)findViewById(R.id.wait_text);
        waitText.setVisibility(View.GONE);
        final ProgressBar pb = (ProgressBar) findViewById(R.id.progress);
		pb.setVisibility(View.GONE);
        
    	myFamilies = Utilities.getMyFamilies(this);
        final ListView myFamiliesListView = (ListView) findViewById(R.id.listview_families);
        // The localized words for members and photos are passed in so each row's subtitle can read
        // like "12 members, 3 photos".
        final ArrayAdapter<String> arrayAdapter = new customAdapter(FamiliesActivity.this, (List<String>) myFamilies, getString(R.string.members), getString(R.string.photos));
		myFamiliesListView.setAdapter(arrayAdapter);
		updateEmptyText();
	}
    
	/**
	 * Asks the server to create a shared family by requesting a URL that carries the name as a
	 * query parameter, then uploads each file directly inside the family's folder under the files
	 * directory. It returns false only when that first request fails; the upload results are not
	 * checked.
	 */
	private boolean shareMyFamilyOld(String familyName) {
	    String UrlPath = "http://treeappxxx.example/Scripts/newSharedFamily.php?familyName=" + familyName;

	    try {
			URL UrlToConnect = new URL(UrlPath);
			// The response body is never read; the call only checks that the request can be made.
			UrlToConnect.openStream(); // throws an IOException
		} catch (MalformedURLException e) {
			return false;
		} catch (IOException e) {
			return false;
		}
		  
		File root = new File(getFilesDir().getAbsoluteFile() + "/" + familyName);
	    // listFiles returns null when the folder does not exist, and then nothing is uploaded.
	    if (root.listFiles() != null) {
	    	for (File file : root.listFiles()) {
	    		uploadMyFamilyFile(familyName, file.getAbsolutePath());
	    	}
	    }
	    return true;
	}

    /**
     * Refreshes on each return to the screen so that imports, renames and removals made elsewhere
     * show up, but only after startup has built the list.
     */
    @Override
    protected void onResume() {
        Log.e("FendeLix", "FamiliesActivity::onResume isFullyCreated=" + isFullyCreated);
        if (isFullyCreated)
        	refresh();
        
    	super.onResume();
    }
       
    /**
     * Shows a text-entry dialog prefilled with the suggested name, with the cursor at its end.
     * clickOK receives the dialog and has to find the input by R.id.etRenameInput, as both callers
     * do; Cancel only closes the dialog.
     */
    private void familyNameDialog(String familyNameSuggested, DialogInterface.OnClickListener clickOK) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
		RelativeLayout renameLayout = new RelativeLayout(this);
		
		TextView label = new TextView(this);		
		// Paddings of 3 and 10 dp, converted to pixels for the screen density.
		int px5 = Utilities.dpToPixelPro(FamiliesActivity.this, 3);
		int px15 = Utilities.dpToPixelPro(FamiliesActivity.this, 10);
		label.setPadding(px5, px15, px5, px15);
		label.setText(getResources().getString(R.string.new_family_name) + ":");
		label.setTextColor(Color.WHITE);
		label.setTextSize(17);
		label.setTag("label");
		label.setId(R.id.tvRenameLabel);
		RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		label.setLayoutParams(relativeParams);
		
		final EditText renameInput = new EditText(this);
		renameInput.setText(familyNameSuggested);
		renameInput.setSelection(familyNameSuggested.length());
		renameInput.setTag("input");
		renameInput.setId(R.id.etRenameInput);
		// Capitalizes the first letter of each word as it is typed.
		renameInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);		
				
		RelativeLayout.LayoutParams relativeParamsy = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		relativeParamsy.addRule(RelativeLayout.BELOW, R.id.tvRenameLabel);
		renameInput.setLayoutParams(relativeParamsy);
		
		renameLayout.addView(label);
		renameLayout.addView(renameInput);
		renameLayout.setPadding(px5, 0, px5, 0);

		builder.setView(renameLayout);
		builder.setPositiveButton(getResources().getString(R.string.ok), clickOK);		
		
		builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int whichButton) {
	          // Canceled.
	        }
	      });
	    	
		builder.show();
    }
        
	/**
	 * Handles results by request code. Code 10, the Bluetooth discoverability request, is checked
	 * on its own: result code 0 shows an error and any other value starts the listener. Every
	 * other code is acted on only when the result is RESULT_OK.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, final Intent dataCopy) {
		Log.e("FACEBOOK", "FamiliesActivity::onActivityResult requestCode=" + requestCode);
		super.onActivityResult(requestCode, resultCode, dataCopy);
		
		if (requestCode == 10) {
			if (resultCode == 0) {
				Toast.makeText(FamiliesActivity.this, "Receive Mode Error!", Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(FamiliesActivity.this, "Bluetooth Enabled!", Toast.LENGTH_LONG).show();
				optionReceiveFamilyBluetoothContinue();
			}
		}
		if (resultCode == RESULT_OK) {
			if (requestCode == ACTIVITY_RESULT_ID_GEDCOM_EXPORT) {
				final String familyName = dataCopy.getStringExtra("FamilyName");
	    		// Export progress reports to this main-thread handler: arg1 14 means the file was
	    		// written, and msg.obj then holds a list of extra attachment paths; arg1 18 means
	    		// the export failed.
	    		Handler mHandler = new Handler() {
	                @SuppressWarnings("unchecked")
	                @Override
	                public void handleMessage(Message msg) {
	    				if (msg.arg1 == 14) {
	    					// radio0 picks email and is also the default when the extra is
	    					// missing; any other choice only confirms that the file was saved.
	    					int exportToType = dataCopy.getIntExtra("export", R.id.radio0);
	    		    		if (exportToType == R.id.radio0) {
	    						String subject = "'" + familyName + "' " + getString(R.string.family);
	    						String text = getString(R.string.attached_the_gedcom, familyName);
	    		    	    	String title = getString(R.string.email_gedcom);
	    		    			List<String> attachments = new ArrayList<String>();
	    		    			// The GEDCOM file itself is the first attachment, built from the
	    		    			// folder and file name returned by the export screen.
	    		    			attachments.add(dataCopy.getStringExtra("filePath") + "/" + dataCopy.getStringExtra("fileName"));
	    		    			attachments.addAll((List<String>) msg.obj);
	    		    			Utilities.email(FamiliesActivity.this, title, subject, text, "", attachments);
	    		    		} else {
	    						Toast.makeText(FamiliesActivity.this, getString(R.string.gedcom_file_saved), Toast.LENGTH_LONG).show();
	    		        	}
	    				} else if (msg.arg1 == 18) {
	    					Toast.makeText(FamiliesActivity.this, getString(R.string.create_gedcom_error), Toast.LENGTH_LONG).show();
	    				}
	                }
                };
    			// photosExport defaults to true when the extra is absent.
    			Utilities.exportGedcomProgress(this, mHandler, familyName, dataCopy.getStringExtra("fileName"), dataCopy.getStringExtra("filePath"), dataCopy.getStringExtra("note"), dataCopy.getStringExtra("encoding"), dataCopy.getBooleanExtra("photosExport", true));
            } else if (requestCode == ACTIVITY_RESULT_ID_SHARE_FAMILY) {
            		Utilities.shareFamily(this, dataCopy.getStringArrayListExtra("fb_user_id"), dataCopy.getStringExtra("FamilyName"), dataCopy.getStringExtra("note"));
            } else if (requestCode == ACTIVITY_RESULT_ID_SHARED_FAMILY) {
            	Utilities.addSharedFamily(this, dataCopy.getStringExtra("FamilyName"), dataCopy.getStringExtra("familyId"), dataCopy.getStringExtra("familyShareId"));
			} else if (requestCode == 12) {
				Toast.makeText(FamiliesActivity.this, "Family Updated!", Toast.LENGTH_LONG).show();
			} else if (requestCode == ACTIVITY_RESULT_ID_SELECT_FILE) {
	    	    String filePathName = dataCopy.getStringExtra("filePathName");
	    	    // Relies on lastSelectedMyFamilyPos still pointing at the row whose options
	    	    // started the file selection.
	    	    final String familyName = myFamilies.get(lastSelectedMyFamilyPos);
	    	    Utilities.updateFamilySource(FamiliesActivity.this, familyName, filePathName);
			}
		}
	}
	       
	/**
	 * Builds managed dialogs. An id with bit 1 or 2 set gets the per-family menu, but only after a
	 * row has been chosen; otherwise null is returned. For example, options() on a shared family
	 * passes 1, and 1 & 1 is nonzero. Id 4 gives the general options menu, 8 the default-page
	 * menu, and any other id goes to CustomActivity and then to the base class.
	 */
	@Override
	protected Dialog onCreateDialog(int dialogID) {
		boolean itemsFamilyShared = (dialogID & DIALOG_ID_FAMILY_SHARED) != 0;
		boolean itemsFamilyNormal = (dialogID & DIALOG_ID_FAMILY_NORMAL) != 0;
		boolean itemsFamily = itemsFamilyNormal || itemsFamilyShared;
				
		Dialog dialog = null;
		if ((lastSelectedMyFamilyPos == -1) && itemsFamily) {
			// No family selected
		} else if (itemsFamily) {
		    Resources r = getResources();
		    // options() removes the cached dialog before showing it, so this menu is rebuilt each
		    // time a row is chosen.
		    final IconContextMenu familyOptionsMenu = new IconContextMenu(this, dialogID);
		    familyOptionsMenu.addItem(r, r.getString(R.string.open), R.drawable.tree_open, MENU_ITEM_ID_FAMILY_OPEN);
		    familyOptionsMenu.addItem(r, r.getString(R.string.rename), R.drawable.tree_rename, MENU_ITEM_ID_FAMILY_RENAME);
		    familyOptionsMenu.addItem(r, r.getString(R.string.export_gedcom), R.drawable.tree_file, MENU_ITEM_ID_FAMILY_EXPORT);
		    familyOptionsMenu.addItem(r, r.getString(R.string.remove), R.drawable.tree_delete, MENU_ITEM_ID_FAMILY_REMOVE);
		    
		    familyOptionsMenu.setOnClickListener(new IconContextMenu.IconContextMenuOnClickListener() {
		        @Override
		        public void onClick(int menuItemId) {
	    	    	// Read at click time, so each action applies to the row that last opened this
	    	    	// menu.
	    	    	String familyName = myFamilies.get(lastSelectedMyFamilyPos);
		        	
					switch (menuItemId) {
						case MENU_ITEM_ID_FAMILY_OPEN:
							Utilities.loadFamily(FamiliesActivity.this, myFamilies.get(lastSelectedMyFamilyPos), true, Constants.PAGE.PAGE_DEFAULT, "");
							break;
		            	case MENU_ITEM_ID_FAMILY_RENAME:
							familyNameDialog(myFamilies.get(lastSelectedMyFamilyPos), new DialogInterface.OnClickListener() {
						        public void onClick(DialogInterface dialog, int whichButton) {
									AlertDialog dialogX = (AlertDialog)dialog; 
							        EditText renameInput = (EditText)dialogX.findViewById(R.id.etRenameInput);
									String familyNameNew = Utilities.fixFamilyName(renameInput.getText().toString());
									String familyNameOld = myFamilies.get(lastSelectedMyFamilyPos);
									String errorMsg = new String("");
									// fixFamilyName cleans the typed text first, and an empty
									// result is rejected. A change of letter case only, such as
									// "smith" to "Smith", skips the uniqueness check, because
									// isUniqueMyFamily compares names ignoring case and would
									// match the family itself.
									if (familyNameNew.length() <= 0) 
										errorMsg = getString(R.string.no_family_name_specified);
									else if (!familyNameNew.equalsIgnoreCase(familyNameOld) && !isUniqueMyFamily(familyNameNew))
										errorMsg = getString(R.string.there_is_already_a_family);
									
									if (errorMsg.length() > 0) {
							    		AlertDialog.Builder error = new AlertDialog.Builder(FamiliesActivity.this);
							    	    error.setTitle(getString(R.string.rename_failed));
							    	    error.setMessage(errorMsg);
							    	    error.setNegativeButton(getString(R.string.close), null);
							    	    error.show();
									} else { 
										// Renames the family on disk, then reloads the list so the
										// row shows the new name.
										Utilities.renameMyFamily(FamiliesActivity.this, familyNameOld, familyNameNew);
										refresh();
									}
						        }
						      });
			    		break;
		            case MENU_ITEM_ID_FAMILY_EXPORT:
		            	Utilities.exportGedcomFile(FamiliesActivity.this, familyName, 1);
		            	break;
					case MENU_ITEM_ID_FAMILY_REMOVE: {
							// Removal asks for confirmation; only the Yes button deletes anything.
							DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
							    @Override
							    public void onClick(DialogInterface dialog, int which){
							        switch (which){
							        case DialogInterface.BUTTON_POSITIVE:
							        	// Yes button clicked
							        	removeMyFamily(myFamilies.get(lastSelectedMyFamilyPos));
							        	refresh();
							            break;
							 
							        case DialogInterface.BUTTON_NEGATIVE:
							            // No button clicked
							            break;
							        }
							    }
							};
							 
							AlertDialog.Builder builder = new AlertDialog.Builder(FamiliesActivity.this);
				    	    builder.setTitle(getResources().getString(R.string.remove));
							builder.setMessage(getResources().getString(R.string.msg_remove_whole_family));
							builder.setPositiveButton(getResources().getString(R.string.yes), dialogClickListener);
							builder.setNegativeButton(getResources().getString(R.string.no), dialogClickListener);
							builder.show();
			    		}
			    		break;
			    	// Opens the sharing details screen for this family; no result is expected
			    	// back.
			    	case MENU_ITEM_ID_FAMILY_SHARE_INFO: {
						Intent intent = new Intent(FamiliesActivity.this, FamilySharedActivity.class);
						intent.putExtra("FamilyName", familyName);
						startActivity(intent);
			    		}
			    		break;
					case MENU_ITEM_ID_FAMILY_SHARE: {
			                // Exports the family into the export directory as an ANSEL-encoded
			                // GEDCOM without photos, creating the directory when it is missing. On
			                // success (arg1 14) the file is posted to the server with the family's
			                // stored member count, and the returned id is recorded as its share
			                // id.
			                String filePath = Utilities.getExportDirectory();
			                final String fileName = familyName + ".ged";
			                final String filePathName = filePath + "/" + fileName;
	                	
	                		Handler mHandler = new Handler() {
				                @Override
				                public void handleMessage(Message msg) {
				    				if (msg.arg1 == 14) {
				    		    	    final String familyNameLocal = "MyFamily_" + familyName;
				    		    	    int membersCount = getSharedPreferences(familyNameLocal, 0).getInt("membersCount", 0);
					                	// The share id is empty unless the server replied with
					                	// exactly one line, and it is recorded even when empty.
					                	String shareId = shareMyFamily(familyName, filePathName, membersCount);
										Utilities.markSharedFamily(FamiliesActivity.this, familyName, shareId);
										refresh();
						    		    Toast.makeText(FamiliesActivity.this, "Family Shared!", Toast.LENGTH_LONG).show();
				    				}
				                }
	                		};
			                File initialPathFile = new File(filePath);
			                if(!initialPathFile.exists()){
			                	initialPathFile.mkdirs();
			                }
			                Utilities.exportGedcomProgress(FamiliesActivity.this, mHandler, familyName, fileName, filePath, "Shared family.", "ANSEL", false);
	                	}
		            	break;
	                case MENU_ITEM_ID_FAMILY_MERGE: {
	                		Utilities.syncFamilyGedcom(FamiliesActivity.this, familyName);
		            	}
	                	break;
	                case MENU_ITEM_ID_FAMILY_SHARE_BLUETOOTH: {
	                		Intent intent = new Intent(FamiliesActivity.this, FamilyShareBluetoothActivity.class);
	                		intent.putExtra("FamilyName", familyName);
	                		// Request code 2 equals ACTIVITY_RESULT_ID_SHARE_BLUETOOTH;
	                		// onActivityResult has no branch for that code.
	                		startActivityForResult(intent, 2);
	                	}
	                	break;
		            case MENU_ITEM_ID_FAMILY_SHARE_FB:
		            	// Passes 3, the value of ACTIVITY_RESULT_ID_SHARE_FAMILY; a result with
		            	// that request code is handed to Utilities.shareFamily with the selected
		            	// user ids and the note.
		            	Utilities.shareFbFamily(FamiliesActivity.this, familyName, 3);
		            	break;
    		  		default: 
    		  			break;
		        }
		    }});
		      
		    dialog = familyOptionsMenu.createMenu("");
		} else if (dialogID == DIALOG_ID_OPTIONS) {
		    Resources r = getResources();
		    final IconContextMenu myFamilyOptionsMenu = new IconContextMenu(this, dialogID);
		    myFamilyOptionsMenu.addItem(r, r.getString(R.string.new_family), R.drawable.tree_add, DIALOG_ITEM_ID_FAMILY_NEW);
		    myFamilyOptionsMenu.addItem(r, r.getString(R.string.import_gedcom_file), R.drawable.tree_file, DIALOG_ITEM_ID_FAMILY_IMPORT);
		    myFamilyOptionsMenu.addItem(r, r.getString(R.string.download_sample_family), R.drawable.tree_download, DIALOG_ITEM_ID_FAMILY_SAMPLE);
		    // The default-page icon shows the currently saved page.
		    myFamilyOptionsMenu.addItem(r, r.getString(R.string.default_page), Utilities.getFamilyDefaultPageDrawable(this), DIALOG_ITEM_ID_DEFAULT_PAGE);
		    if (Utilities.isFacebookLogedin(this))
		    	myFamilyOptionsMenu.addItem(r, getString(R.string.fb_logout, Utilities.getGlobalPref(this, "facebook_me_name", "Unknown")), R.drawable.fb_f_logo__blue_80, DIALOG_ITEM_ID_FACEBOOK_LOGOUT);
		    else
		    	myFamilyOptionsMenu.addItem(r, getString(R.string.fb_login), R.drawable.fb_f_logo__blue_80, DIALOG_ITEM_ID_FACEBOOK);
		      
		    myFamilyOptionsMenu.setOnClickListener(new IconContextMenu.IconContextMenuOnClickListener() {
		        @Override
		        public void onClick(int menuItemId) {
		        	switch (menuItemId) {
			        	case DIALOG_ITEM_ID_FAMILY_NEW:
		    				newFamily();
		        			break;
		            case DIALOG_ITEM_ID_FAMILY_IMPORT:
						addFamily();
						break;
		            case DIALOG_ITEM_ID_FAMILY_SAMPLE:
		    			// With a null handler, nothing runs after the sample import except the
		    			// list refresh.
		    			addSampleFamilyProgressEx(null);
		            	break;
		            case DIALOG_ITEM_ID_FACEBOOK:
		    			doFacebook();
		            	break;
		            case DIALOG_ITEM_ID_FACEBOOK_LOGOUT:
		    			doFacebookLogout();
		            	break;
		            case DIALOG_ITEM_ID_DEFAULT_PAGE:
		            	showDialog(DIALOG_ID_DEFAULT_PAGE);
		            	break;
		            case DIALOG_ITEM_ID_SHARED_FAMILIES: {
	    					gotoSharedFamilies();
		            	}
		            	break;
		            case DIALOG_ITEM_ID_FAMILY_RECEIVE_BLUETOOTH:
	    				optionReceiveFamilyBluetooth();
		            	break;
		            default: break;
		        }
		    }});

		    dialog = myFamilyOptionsMenu.createMenu("");
		} else if (dialogID == DIALOG_ID_DEFAULT_PAGE) {
		    Resources r = getResources();
		    final IconContextMenu familyDefaultPageMenu = new IconContextMenu(this, dialogID);
		    familyDefaultPageMenu.addItem(r, r.getString(R.string.members), R.drawable.all_members, DIALOG_ITEM_ID_MEMBERS);
		    familyDefaultPageMenu.addItem(r, r.getString(R.string.bookmarks), R.drawable.bookmark_icon, DIALOG_ITEM_ID_BOOKMARKS);
		    familyDefaultPageMenu.addItem(r, r.getString(R.string.calendar), R.drawable.calendar_xx, DIALOG_ITEM_ID_CALENDAR);
		    familyDefaultPageMenu.addItem(r, r.getString(R.string.gallery), R.drawable.photo, DIALOG_ITEM_ID_GALLERY);
		      
		    familyDefaultPageMenu.setOnClickListener(new IconContextMenu.IconContextMenuOnClickListener() {
		        @Override
		        public void onClick(int menuItemId) {
		        	// The chosen item id is saved as the default page.
		        	saveSettingDefaultPage(menuItemId);
		        }});

		    dialog = familyDefaultPageMenu.createMenu("");
		} else {
			// Ids not handled here go to CustomActivity first and then to the base Activity, which
			// returns null for ids it does not know.
			dialog = CustomActivity.onCreateDialogCustom(this, dialogID);
			if (dialog == null)
				dialog = super.onCreateDialog(dialogID);
		}

	    return dialog;
	}

	/**
	 * Opens the shared-families screen for a result; its reply carries the name and ids that
	 * onActivityResult passes to Utilities.addSharedFamily.
	 */
	private void gotoSharedFamilies() {
		Intent intent = new Intent(FamiliesActivity.this, SharedFamiliesActivity.class);
		startActivityForResult(intent, ACTIVITY_RESULT_ID_SHARED_FAMILY);
	}

    /**
     * Blanks each stored Facebook profile preference. It is called on both login and logout, so no
     * earlier profile survives either one.
     */
    private void clearFacebook() {
    	Utilities.putGlobalPref(this, "facebook_me_email", "");
    	Utilities.putGlobalPref(this, "facebook_me_id", "");
    	Utilities.putGlobalPref(this, "facebook_me_name", "");
    	Utilities.putGlobalPref(this, "facebook_me_name_first", "");
    	Utilities.putGlobalPref(this, "facebook_me_name_last", "");
    	Utilities.putGlobalPref(this, "facebook_me_gender", "");
    	Utilities.putGlobalPref(this, "last_reg_device_id", "");		// force registration
    }
	
	/**
	 * Clears the old profile before starting a new login through Utilities.
	 */
	private void performFacebookLogin() {
		Log.e("FendeLix", "FACEBOOK performFacebookLogin");
		clearFacebook();
		Utilities.facebookLogin(this, progressBar);
	}
    
    void doFacebook() {
    	performFacebookLogin();
    }

    /**
     * Closes the active Facebook session and clears its token information. When no session is
     * active, one is created for this context and made active only so that its stored token can be
     * cleared. The saved profile is wiped in both cases.
     */
    void doFacebookLogout() {
    	  Session session = Session.getActiveSession();
  	    if (session != null) {

  	        if (!session.isClosed()) {
  	            session.closeAndClearTokenInformation();
  	        }
  	    } else {

  	        session = new Session(this);
  	        Session.setActiveSession(session);

  	        session.closeAndClearTokenInformation();

  	    }
  	    clearFacebook();
  	    Toast.makeText(this, getString(R.string.logged_out_from_fb), Toast.LENGTH_LONG).show();
    }
    
    
    /**
     * Starts a background thread that opens an RFCOMM listening socket with a service record. Once
     * it is listening, the thread tells the main-thread handler to show a toast, then blocks in
     * accept and closes the listening socket when a connection arrives. An IOException while
     * opening the socket ends the thread without the toast.
     */
    void optionReceiveFamilyBluetoothContinue() {
		Handler handler = new Handler() {
		    @Override
		    public void handleMessage(Message msg) {
    		    Toast.makeText(FamiliesActivity.this, "Receive Mode Enabled!", Toast.LENGTH_LONG).show();
		    }
		};

		    final BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		    final Thread t = new Thread(new Runnable() {
		        @Override
		        public void run() {
		            // Set up the server socket and block until a connection is accepted
		            String mmSocketName="FendeLix";
		            BluetoothServerSocket mmServerSocket = null;
		            try {
		                mmServerSocket = mBluetoothAdapter
		                        .listenUsingRfcommWithServiceRecord(mmSocketName,
		                                UUID
		                                        .fromString("00001101-0000-1000-8000-00805F9B34FB"));
		                handler.sendEmptyMessage(0);      //Call Toast on UI Thread
		            } catch (IOException e) {
		                e.printStackTrace();
		            }
		            if (mmServerSocket == null)
		            	return;
		            try {
		            		while (mmServerSocket.accept() == null) {};
		            		mmServerSocket.close();
		            } catch (IOException e) {
		                // Ignored
		            }
		        }
		    });
		    t.start();
    }

    /**
     * Asks the user to make the device discoverable, and a duration of 0 requests it with no time
     * limit. The answer returns to onActivityResult under request code 10, which starts the
     * listener.
     */
    void optionReceiveFamilyBluetooth() {
		Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
		discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 0);
		startActivityForResult(discoverableIntent, 10);
    }
    
	/**
	 * Saves the chosen page under default_page in the FendeLix preferences; any id other than the
	 * four page items keeps "members".
	 */
	private void saveSettingDefaultPage(int menuItemId) {
    	  SharedPreferences settings = getSharedPreferences("FendeLix", 0);
    	  SharedPreferences.Editor editor = settings.edit();
    	  String setting = "members";
        switch (menuItemId) {  
	        case DIALOG_ITEM_ID_MEMBERS:
	        		setting = "members";
	        		break;
            case DIALOG_ITEM_ID_BOOKMARKS:
            		setting = "bookmarks";
            		break;
            case DIALOG_ITEM_ID_CALENDAR:
            		setting = "calendar";
            		break;
            case DIALOG_ITEM_ID_GALLERY:
            		setting = "gallery";
            		break;
            default: break;
        }
    	  editor.putString("default_page", setting);
    	  // commit writes the value synchronously, before the confirmation toast appears.
    	  editor.commit();
		    Toast.makeText(this, "Family default page is set!", Toast.LENGTH_LONG).show();
	}

	/**
	 * Row adapter for the family list. Each row takes its name from the activity's myFamilies by
	 * position and its counts and flags from that family's preferences.
	 */
	public class customAdapter extends ArrayAdapter<String> {
        List<String> scanGedcomFiles;
	    
        public customAdapter(Context context, List<String> files, String membersStr, String photosStr) {
            super(context, R.layout.family_item, files);           
            scanGedcomFiles = files; 
            contexttt = context;
            members = membersStr;
            photos = photosStr;
        }
        
        Context contexttt = null;
		public View v;
		String members = "";
        String photos = "";

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
	    	// Reuses the recycled row view when one is given; the field v keeps whichever row was
	    	// built last.
	    	v = convertView;
            if (v == null) {
                LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.family_item, null);
            }          
            
            String familyName = myFamilies.get(pos);
            TextView tvText = (TextView) v.findViewById(R.id.family_file_text);
            tvText.setText(familyName);
            // Counts come from the MyFamily_<name> preferences and default to 0; 12 members and 3
            // photos give a subtitle like "12 members, 3 photos" in the current language.
            SharedPreferences settings = getSharedPreferences("MyFamily_" + familyName, 0);
            int membersCount = settings.getInt("membersCount", 0);
            int photosCount = settings.getInt("photosCount", 0);
            TextView tvPath = (TextView) v.findViewById(R.id.family_file_path);
            tvPath.setText("" + membersCount + " " +  members + ", " + photosCount + " " + photos);
            ImageView ivIcon = (ImageView) v.findViewById(R.id.family_file_icon);
        	// Shared families get the shared-tree icon.
        	ivIcon.setImageResource(Utilities.isSharedFamily(FamiliesActivity.this, familyName) ? R.drawable.tree_share : R.drawable.tree);
            ImageView ivExtra1 = (ImageView) v.findViewById(R.id.extra1);
        	// The alarm icon shows only when reminders are enabled for this family.
        	boolean notify = Utilities.isFamilyRemindersEnabled(FamiliesActivity.this, familyName);
        	ivExtra1.setVisibility(notify ? View.VISIBLE : View.GONE);
        	if (notify) ivExtra1.setImageResource(R.drawable.alarm);
        	// The position is captured so the options icon opens the same menu as a long press on
        	// this row.
        	final int posF = pos;
        	ImageView ivOptions = (ImageView) v.findViewById(R.id.options_image);
        	ivOptions.setOnClickListener(new View.OnClickListener() {
    			public void onClick(View arg0) {
    				options(posF);
    			}
    		});

            return v;
        }

    }
	
	/**
	 * Deletes everything kept for a family: its folder, its MyFamily_<name> preferences and its
	 * <name>.db database. The shared database source is closed before the file is deleted.
	 * Reminders are turned off when no remaining family has them enabled, and GlobalData is then
	 * reset so no cached family state remains. Callers refresh the list afterward.
	 */
	public void removeMyFamily(String familyName) {
		Utilities.removeDirectory(Utilities.getFamilyPathFile(this, familyName));
		SharedPreferences settings = getSharedPreferences("MyFamily_" + familyName, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.clear();
		editor.commit();
		if (GlobalData.familyDbSource != null) GlobalData.familyDbSource.close();
		deleteDatabase(familyName + ".db");
		if (!Utilities.isFamilyRemindersEnabledFound(this))
			Utilities.remindersToggle(this, "", false, true);
		GlobalData.init();
	}

	/**
	 * Writes a minimal GEDCOM holding only a HEAD record with source and UTF-8 charset into the
	 * prepared directory, then imports it like any other file. family_create_type 0 is stored
	 * under the name the import returns, not the proposed one; the sample uses 2. A failed write
	 * is only logged, and the import still runs.
	 */
	private void createNewFamily(String familyNameProposed) {
		String familyFilePath = Utilities.prepareDirFiles() + "/" + familyNameProposed + ".ged";
		
		try {
			File file = new File(familyFilePath);
			file.createNewFile();
			FileOutputStream fOut = new FileOutputStream(file);
			OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);
			myOutWriter.write("0 HEAD\n");
			myOutWriter.write("1 SOUR FendeLix\n");
			myOutWriter.write("1 CHAR UTF-8\n");
			myOutWriter.flush();
			myOutWriter.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		String familyName = Utilities.importGedcom(FamiliesActivity.this, familyFilePath, true, true, false, null, true, false, true);
		Utilities.putFamilyPref(this, familyName, "family_create_type", 0);
	}
	
	/**
	 * Checks Utilities.checkFamilies first, then asks for a name prefilled with "My Family". An
	 * empty name or one already in use, compared ignoring case, shows an error; otherwise the
	 * family is created.
	 */
	private void newFamily() {
    		if (!Utilities.checkFamilies(this, myFamilies))
    			return;
    		familyNameDialog("My Family", new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int whichButton) {
					AlertDialog dialogX = (AlertDialog)dialog; 
			        EditText renameInput = (EditText)dialogX.findViewById(R.id.etRenameInput);
					String familyNameNew = Utilities.fixFamilyName(renameInput.getText().toString());
					String errorMsg = new String("");
					if (familyNameNew.length() <= 0) 
						errorMsg = getString(R.string.no_family_name_specified);
					else if (!isUniqueMyFamily(familyNameNew))
						errorMsg = getString(R.string.there_is_already_a_family);
					
					if (errorMsg.length() > 0) {
			    		AlertDialog.Builder error = new AlertDialog.Builder(FamiliesActivity.this);
			    	    error.setTitle(getString(R.string.family_addition_failed));
			    	    error.setMessage(errorMsg);
			    	    error.setNegativeButton(getString(R.string.close), null);
			    	    error.show();
					} else 
						createNewFamily(familyNameNew);
		        }});
    }
    
    /**
     * After the same checkFamilies check, opens the scan screen where GEDCOM files are picked for
     * import; onResume shows the new families on return.
     */
    private void addFamily() {
    		if (!Utilities.checkFamilies(this, myFamilies))
    			return;
		Intent intent = new Intent(FamiliesActivity.this, FamiliesScanActivity.class);
    		startActivity(intent);
    }

    /**
     * Posts the exported GEDCOM to the share endpoint, with the common URL arguments plus the
     * family name and member count. Each step runs only when the previous one produced a
     * connection. A single response line is the share id; no connection, or any other number of
     * lines, gives an empty string.
     */
    private String shareMyFamily(String familyName, String filePath, int membersCount) {
  	    String urlArgs = Utilities.urlArgsCommon(FamiliesActivity.this) + "&familyName=" + familyName + "&membersCount=" + Integer.toString(membersCount);
  	    String UrlPath = Utilities.normalizeUrl("http://treeapp.example/scripts/shareFamily.php?" + urlArgs);
    	
	    List<String> lines = new ArrayList<String>();
    	    HttpURLConnection con = Utilities.sendClientRequest(UrlPath);
        if (con!=null) con = Utilities.postFile(filePath, con);
        if (con != null) lines = Utilities.readServerResponse(con);
        return (lines.size() == 1) ? lines.get(0) : "";
	}
  
    /**
     * True unless a folder directly under the files directory has this name ignoring case, so
     * "Smith" and "SMITH" clash. Plain files are ignored, and a directory that cannot be listed
     * counts as unique.
     */
    public boolean isUniqueMyFamily(String familyNameProposed) {
    	File root = getFilesDir();

	    if (root != null && root.listFiles() != null) {
	    	for (File file : root.listFiles()) {
	    		if (file.isDirectory() && file.getName().equalsIgnoreCase(familyNameProposed))
	    			return false;
	        }
	    }
	    return true;
    }

	private String getFileExtention(String filePath) {
    	return getFileExtention(new File(filePath));
    }
    
    /**
     * Text after the last dot, or empty when there is no dot or the dot ends the name: "tree.ged"
     * gives "ged", while "tree." and "tree" give "".
     */
    private static String getFileExtention(File file) {
    	String ext = "";
        String filename = file.getName();
        int dotPos = filename.lastIndexOf('.');
        if ((dotPos != -1) && (filename.length() > (dotPos+1))) {
        	ext = filename.substring(dotPos + 1);
        }
        return ext;
    }
    
    /**
     * Builds the list, then marks the activity ready for refreshes in onResume.
     */
    private void completeUI() {
    	refresh();
        isFullyCreated = true;
    }
    
    /**
     * Runs on the startup worker thread. It loads the family names and, only when there are none,
     * scans storage for GEDCOM files to set aGedcomFileFound. It then posts
     * MESSAGE_FAMILIES_SCAN_DONE so onCreate continues on the main thread; both fields are written
     * before the message is sent.
     */
    private void prepareUI(Handler mHandler) {
		myFamilies = Utilities.getMyFamilies(this);
		if (myFamilies.isEmpty())
			aGedcomFileFound = !FamiliesScanActivity.scanAllGedcomFiles(true).isEmpty();
		
		if (mHandler != null) {
			Message msg = new Message();
			msg.obj = MESSAGE_FAMILIES_SCAN_DONE;
			mHandler.sendMessage(msg);
		}
    }

	/**
	 * Runs on a worker thread. Creates the temporary sample folder, downloads the sample GEDCOM
	 * into it, then downloads each listed photo, posting arg1 10 before each one. It returns true
	 * with the success text once the GEDCOM has arrived; a folder that cannot be created or a
	 * failed GEDCOM download returns false with a message. Photo download results are not checked.
	 */
	private Pair<Boolean, String> downloadSampleFamilyEx(Handler downloadHandler) {
		Pair<Boolean, String> downloadStatus = new Pair<Boolean, String>(false, "Error!");
		boolean downloadDirCreated = Utilities.createDirectory(new File(getSampleFilePathTarget()));
		if (!downloadDirCreated)
			downloadStatus = new Pair<Boolean, String>(false, "Temporary directory can not be created!");
		else {
			boolean sampleFamilyDownloaded = Utilities.downloadFile(this, "http://www.treeapp.example/sharedFamilies/Kennedy (sample)/Kennedy (sample).ged", getSampleFilePathFullTarget(), null);
			if (!sampleFamilyDownloaded)
				downloadStatus = new Pair<Boolean, String>(false, "Sample family can not be downloaded!\nPlease, check your internet connection.");
			else {
				// START download photos
				int counter = 1;
				List<String> photos = Utilities.listFiles("Kennedy (sample)/photos");
				for (String photo : photos) {
					Message msg = new Message();
					msg.arg1 = 10;
					// Counts from 1, so for 5 photos the messages carry (1, 5) through (5, 5).
					msg.obj = new Pair<Integer, Integer>(counter, photos.size());
					downloadHandler.sendMessage(msg);
					Utilities.downloadFile(this, "http://www.treeapp.example/sharedFamilies/Kennedy (sample)/photos/" + photo, getSampleFilePathTarget() + "/" + photo, null);
					++counter;
				}
				// END download photos
				downloadStatus = new Pair<Boolean, String>(true, getString(R.string.sample_family_downloaded));
			}
		}
		return downloadStatus;
	}
	   
    /**
     * Temporary sample folder under the downloads directory; it is removed after the import or on
     * failure.
     */
    private String getSampleFilePathTarget() {
    	return Utilities.prepareDirDownloads() + "/sample";
    }

    private String getSampleFilePathFullTarget() {
        return getSampleFilePathTarget() + "/" + SAMPLE_FILE_NAME;
    }

	/**
	 * Shows a non-cancelable progress dialog and downloads the sample on a new thread. On the main
	 * thread, arg1 10 updates the photo count, and arg1 11 carries the final status, closes the
	 * dialog and, on success, imports the sample. The import reports arg1 12 when done, which
	 * deletes the temporary folder, refreshes the list and posts MESSAGE_SAMPLE_DOWNLOAD_DONE to
	 * startHandler if there is one. On failure the folder is deleted at once and startHandler gets
	 * nothing.
	 */
	private void addSampleFamilyProgressEx(Handler startHandler) {
		final ProgressDialog progress = new ProgressDialog(FamiliesActivity.this);
		progress.setCancelable(false);
		progress.setMessage(getString(R.string.msg_downloading_sample_family) + "\n");   
	    progress.setIndeterminate(true);
		progress.show();

		Handler downloadHandler = new Handler() {
	        @Override
	        public void handleMessage(Message msg) {
	        		if (msg.arg1 == 10) {
	        			Pair<Integer, Integer> msgData = (Pair) msg.obj;
						progress.setMessage(getString(R.string.msg_downloading_sample_family) + "\n" + getString(R.string.photo) + " " + getString(R.string.x_of_y, msgData.first, msgData.second) );
	        		}
					if (msg.arg1 == 11) {
						Pair<Boolean, String> downloadStatus = (Pair) msg.obj;
						Toast.makeText(FamiliesActivity.this, downloadStatus.second, Toast.LENGTH_LONG).show();
						progress.dismiss();
						Handler additionHandler = new Handler() {
					        @Override
					        public void handleMessage(Message msg) {
					        		if (msg.arg1 == 12) {
					        			Utilities.removeDirectory(new File(getSampleFilePathTarget()));
					    				refresh();
										if (startHandler != null) {
											Message msgSampleDone = new Message();
											msgSampleDone.obj = new Pair<String, String>(MESSAGE_SAMPLE_DOWNLOAD_DONE, "");
											startHandler.sendMessage(msgSampleDone);
										}
					        		}
					            super.handleMessage(msg);
					         }
					    };
						if (downloadStatus.first) {
							// The sample is marked and given family_create_type 2 as soon as the
							// import call returns its family name.
							String familyName = Utilities.importGedcom(FamiliesActivity.this, getSampleFilePathFullTarget(), false, false, false, additionHandler, true, false, false, true);
		        			Utilities.markSampleFamily(FamiliesActivity.this, familyName);
		        			Utilities.putFamilyPref(FamiliesActivity.this, familyName, "family_create_type", 2);
						} else
							Utilities.removeDirectory(new File(getSampleFilePathTarget()));
		    		}
	            super.handleMessage(msg);
	         }
	    };
			
		new Thread(new Runnable() {
		    public void run() {
		    		Pair<Boolean, String> status = downloadSampleFamilyEx(downloadHandler);
					Message msg = new Message();
					msg.arg1 = 11;
					msg.obj = status;
					downloadHandler.sendMessage(msg);
		    }
		}).start();
    }

	/**
	 * Only when no family exists, asks whether to download the sample. Yes runs the download with
	 * mHandler, so MESSAGE_SAMPLE_DOWNLOAD_DONE follows the import; No posts that message at once,
	 * so the follow-up in onCreate runs either way. When families exist, or while the activity is
	 * finishing, nothing is shown or posted.
	 */
	private void autoAddFamilies(Handler mHandler) {
		if (myFamilies.isEmpty()) {
	         // no families added - suggest automatically to download sample family
			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
				    @Override
				    public void onClick(DialogInterface dialog, int which){
				        switch (which){
				        case DialogInterface.BUTTON_POSITIVE:
				        		dialog.cancel();
				        		addSampleFamilyProgressEx(mHandler);
				            break;
				 
				        case DialogInterface.BUTTON_NEGATIVE:
							Message msg = new Message();
							msg.obj = new Pair<String, String>(MESSAGE_SAMPLE_DOWNLOAD_DONE, "");
							mHandler.sendMessage(msg);
							break;
				        }
				    }
				};
				 
				AlertDialog.Builder builder = new AlertDialog.Builder(FamiliesActivity.this);
				builder.setTitle(getResources().getString(R.string.welcome_to_fendelix));
				builder.setMessage(getString(R.string.msg_do_you_like_to_download_sample));
				builder.setPositiveButton(getResources().getString(R.string.yes), dialogClickListener);
				builder.setNegativeButton(getResources().getString(R.string.no), dialogClickListener);
				if (!isFinishing())
					builder.show();
		}
	}
	
	// Executor that runs every task directly on the calling thread
	class MyDownloader extends AbstractExecutorService {

	    /**
	     * Lifecycle methods are stubs: the executor never reports shutdown or termination,
	     * shutdown does nothing, and shutdownNow returns null instead of a list.
	     */
	    @Override public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
	        return false;
	    }

	    @Override public boolean isShutdown() {
	        return false;
	    }

	    @Override public boolean isTerminated() {
	        return false;
	    }

	    @Override public void shutdown() {
	    }

	    @Override public List<Runnable> shutdownNow() {
	        return null;
	    }

	    @Override public void execute(Runnable command) {
	        command.run();
	    }
	}
	
	// *********************** Activity base methods - START *****************************
    @Override
    protected void onStop() {
    	super.onStop();
    }
	// *********************** Activity base methods - END *****************************
    
    private String checkFlag(int flag, String flagStr, String strIn) {
        // Appends flagStr and a newline to strIn only when every bit of flag is set in the launch
        // intent's flags.
        int flags = getIntent().getFlags();
    	  boolean bFlagSet = (flags & flag) == flag;
    	  return bFlagSet ? strIn + flagStr + "\n" : strIn; 
    }

	/**
	 * Compares the stored app_version, 28 when none is stored, with the installed versionCode.
	 * When the installed version is newer, it saves that version and runs the migrations. The
	 * return value says whether an upgrade happened, and onCreate passes it on to device
	 * registration. If the package lookup fails, the current version stays -1 and nothing runs.
	 */
	private boolean updateAppVersion() {
	    SharedPreferences settings = getSharedPreferences("FendeLix", 0);
	    int versionOld = settings.getInt("app_version", 28);
	    int versionCurrent = -1;
	    try {
	    	versionCurrent = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
	    } catch (PackageManager.NameNotFoundException e) {}
	    if (versionOld < versionCurrent) {
	    	SharedPreferences.Editor editor = settings.edit();
	    	editor.putInt("app_version", versionCurrent);
	    	editor.commit();
	    	migrateApp(versionOld, versionCurrent);
	    }
	    return (versionOld < versionCurrent);
	}
	
	private void migrateApp_28_To_29() {
		Utilities.remindersToggle(this, "", Utilities.isFamilyRemindersEnabledFound(this), true);
	}
	
	/**
	 * Walks each version from the old one up to and including the current one and runs the step
	 * for it; only 28 has a step. Going from 28 to 30 runs the 28 step once, then passes through
	 * 29 and 30.
	 */
	private void migrateApp(int versionOld, int versionCurrent) {
		while (versionOld <= versionCurrent) {
			switch (versionOld) {
				case 28:
					migrateApp_28_To_29();
					break;
			}
			++versionOld;
		}
	}
	
	/**
	 * Records the row and shows the per-family menu, with dialog id 1 for a shared family and 2
	 * otherwise. removeDialog discards the dialog cached for that id, so onCreateDialog builds it
	 * again for this row.
	 */
	private void options(int pos) {
		lastSelectedMyFamilyPos = pos;
    	int dialogId = 0;
    	String familyName = myFamilies.get(lastSelectedMyFamilyPos);
    	if (Utilities.isSharedFamily(this, familyName)) 
    		dialogId |= DIALOG_ID_FAMILY_SHARED;
    	else 
    		dialogId |= DIALOG_ID_FAMILY_NORMAL;
    	this.removeDialog(dialogId);
		this.showDialog(dialogId);
	}
	
	// *********************** Options Menu - START ************************
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Shared items are offered to Utilities first, and the local cases then set handled for
		// the items this screen owns. The Facebook item toggles login but leaves handled as
		// Utilities returned it.
		boolean handled = Utilities.onOptionsItemSelected(this, item.getItemId());
		
		switch (item.getItemId()) {
			case R.id.menuitem_new:
				newFamily();
				handled = true;
				break;
			case R.id.menuitem_import:
				addFamily();
				handled = true;
				break;
			case R.id.sample_item:
				addSampleFamilyProgressEx(null);
				handled = true;
				break;
			case R.id.item_default_page:
				showDialog(DIALOG_ID_DEFAULT_PAGE);
				handled = true;
				break;
			case R.id.item_facebook:
				if (Utilities.isFacebookLogedin(this))
					doFacebookLogout();
				else
					doFacebook();
				break;
			default:
				break;
		}
		return handled;
	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	MenuInflater inflater = getMenuInflater();
        // Screen items are inflated before the common ones, which fixes the positions
        // onPrepareOptionsMenu reads.
        inflater.inflate(R.menu.families, menu);
        inflater.inflate(R.menu.common, menu);

        return true;
    }
    // *********************** Options Menu - END ************************
    
	List<String> scanGedcomFiles(File root) {
		// Recursively collects the path of each file under root that has any extension, descending
		// into every subfolder; a null root or one that cannot be listed gives an empty list. Both
		// "a/b.ged" and "a/c.jpg" are collected, but "a/README" is not.
		List<String> filesGedcom = new ArrayList<String>();		 
	    if (root != null && root.listFiles() != null) {
	    	for (File file : root.listFiles()) {
	    		if (file.isFile()) {
	    			String ext = getFileExtention(file);
	    			if (!ext.isEmpty()) {
	    				filesGedcom.add(file.getPath());
		    		}
		        } else {
		        	List<String> filesGedcomSubTree = scanGedcomFiles(file);
		        	filesGedcom.addAll(filesGedcomSubTree);
		        }
	        }
	     }
	     return filesGedcom;
	}
	    
	/**
	 * Uploads one file as a multipart/form-data POST with a single part named uploadedfile, using
	 * the full path as the file name and text/xml as the type. Each failing step shows a toast and
	 * returns false. After the body is flushed and closed, the reply is read line by line, and
	 * true means it was read to the end.
	 */
	private boolean upload(String filePath) {
		String lineEnd = "\r\n";      
		String twoHyphens = "--";      
		String boundary = "AaB03x87yxdkjnxvi7";       
		int bytesRead, bufferSize;
		byte[] buffer;
		// Upload chunk size of 20 KB.
		int maxBufferSize = 20*1024; 
		String urlString = "http://treeappxxx.example/upload.php"; 
		DataOutputStream dos = null;
		DataInputStream dis = null;
		FileInputStream fileInputStream = null; 
		HttpURLConnection conn = null;
		
		try {
			  fileInputStream = new FileInputStream(new File(filePath)); 
			  
			  URL url;
				try {
					url = new URL(urlString);
				} catch (MalformedURLException e) {
				      Toast.makeText(this, "Upload Error (server can not be found)!", Toast.LENGTH_LONG).show();
					return false;
				}
			  // Open a HTTP connection to the URL
				try {
					conn = (HttpURLConnection) url.openConnection();
				} catch (IOException e) {
					Toast.makeText(this, "Upload Error (connection to server can not be established)!", Toast.LENGTH_LONG).show();
					return false;
				} 
			  // Allow Inputs
			  conn.setDoInput(true);
			  // Allow Outputs
			  conn.setDoOutput(true);
			  // Don't use a cached copy.
			  conn.setUseCaches(false);
			  // Use a post method.
				try {
					conn.setRequestMethod("POST");
				} catch (ProtocolException e) {
					Toast.makeText(this, "Upload Error (request method can not be set)!", Toast.LENGTH_LONG).show();
					return false;
				}
			  conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
			  try {
				dos = new DataOutputStream( conn.getOutputStream() );
			} catch (IOException e1) {
				Toast.makeText(this, "Upload Error (no output stream)!", Toast.LENGTH_LONG).show();
				return false;
			}
			try {
				dos.writeBytes(twoHyphens + boundary + lineEnd);
				dos.writeBytes("Content-Disposition: form-data; name=\"uploadedfile\"; filename=\"" + filePath + "\"" + lineEnd);
				dos.writeBytes("Content-Type: text/xml" + lineEnd);
				dos.writeBytes(lineEnd);
			} catch (IOException e1) {
				Toast.makeText(this, "Upload Error (header write problem)!", Toast.LENGTH_LONG).show();
				return false;
			}
			// create a buffer of maximum size (at least one byte, so an empty file still reaches end of stream)
			int bufferLength = (int) new File(filePath).length();
			// A 50,000-byte file gets a 20,480-byte buffer and is sent in reads of 20,480, 20,480
			// and 9,040 bytes; a 300-byte file gets a 300-byte buffer.
			bufferSize = Math.max(1, Math.min(bufferLength, maxBufferSize));      
			buffer = new byte[bufferSize];
	      
			// read file and write it into form...
			try {
				while ((bytesRead = fileInputStream.read(buffer)) != -1)  {
					// write output
					dos.write(buffer, 0, bytesRead);               
				}
			} catch (IOException e1) {
				Toast.makeText(this, "Upload Error (file write problem)!", Toast.LENGTH_LONG).show();
				return false;
			}
	      
			// send multipart form data necesssary after file data...
			try {
				dos.writeBytes(lineEnd);
				// The boundary followed by two hyphens ends the multipart body.
				dos.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
			} catch (IOException e1) {
				Toast.makeText(this, "Upload Error (footer write problem)!", Toast.LENGTH_LONG).show();
				return false;
			}
	      
			try {
				dos.flush();
			} catch (IOException e1) {
				Toast.makeText(this, "Upload Error (write problem)!", Toast.LENGTH_LONG).show();
				return false;
			}
		}
		catch (FileNotFoundException fileex) { return false; } 
		finally {
			  // Streams are closed here on every path, and a failed close also returns false.
			  if (fileInputStream != null) {
				  try {
					  fileInputStream.close();
				  } catch (IOException e) {
					  Toast.makeText(this, "Upload Error (close problem)!", Toast.LENGTH_LONG).show();
					  return false;
				  }
			  }
			  if (dos != null) {
				  try {
					  dos.close();
				  } catch (IOException e) {
					  Toast.makeText(this, "Upload Error (close problem)!", Toast.LENGTH_LONG).show();
					  return false;
				  }
			  }
		}
	      
		// Opening the input stream waits for the reply, and an HTTP error status makes it throw,
		// which returns false.
		try {
			// Responses from the server (code and message)
			dis = new DataInputStream( conn.getInputStream() );
	    } catch (IOException ioex){
	      return false;
	    }
		StringBuilder sb = new StringBuilder();
	    String line = null;
	    try {
			while((line = dis.readLine()) != null) {
			  sb.append(line).append('\n');
			}
		} catch (IOException e) {
			Toast.makeText(this, "Upload Error (read problem)!", Toast.LENGTH_LONG).show();
			return false;
		}
	    finally {
	    	if (dis!= null) {
	    		try {
					dis.close();
				} catch (IOException e) {
					Toast.makeText(this, "Upload Error (read close problem)!", Toast.LENGTH_LONG).show();
					return false;
				}
	    	}
	    }
	    return true;
	}

	// Uploads a file to the server.
	private boolean uploadMyFamilyFile(String familyName, String filePath) {
		// Same multipart upload as upload(), but sent to the shared-family endpoint with the
		// family name in the query string; a failure to open the reply prints a stack trace
		// instead of showing a toast.
		String UrlPath = "http://treeappxxx.example/Scripts/uploadSharedFamilyFile.php?familyName=" + familyName;
		String lineEnd = "\r\n";      
		String twoHyphens = "--";      
		String boundary = "AaB03x87yxdkjnxvi7";       
		int bytesRead, bufferSize;
		byte[] buffer;
		int maxBufferSize = 20*1024; 
		DataOutputStream dos = null;
		DataInputStream dis = null;
		FileInputStream fileInputStream = null; 
		HttpURLConnection conn = null;
		
		try {
			  fileInputStream = new FileInputStream(new File(filePath)); 
			  
			  URL url;
				try {
					url = new URL(UrlPath);
				} catch (MalformedURLException e) {
				      Toast.makeText(this, "Upload Error (server can not be found)!", Toast.LENGTH_LONG).show();
					return false;
				}
			  // Open a HTTP connection to the URL
				try {
					conn = (HttpURLConnection) url.openConnection();
				} catch (IOException e) {
					Toast.makeText(this, "Upload Error (connection to server can not be established)!", Toast.LENGTH_LONG).show();
					return false;
				} 
			  // Allow Inputs
			  conn.setDoInput(true);
			  // Allow Outputs
			  conn.setDoOutput(true);
			  // Don't use a cached copy.
			  conn.setUseCaches(false);
			  // Use a post method.
				try {
					conn.setRequestMethod("POST");
				} catch (ProtocolException e) {
					Toast.makeText(this, "Upload Error (request method can not be set)!", Toast.LENGTH_LONG).show();
					return false;
				}
			  conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
			  try {
				dos = new DataOutputStream( conn.getOutputStream() );
			} catch (IOException e1) {
				Toast.makeText(this, "Upload Error (no output stream)!", Toast.LENGTH_LONG).show();
				return false;
			}
			try {
				dos.writeBytes(twoHyphens + boundary + lineEnd);
				dos.writeBytes("Content-Disposition: form-data; name=\"uploadedfile\"; filename=\"" + filePath + "\"" + lineEnd);
				dos.writeBytes("Content-Type: text/xml" + lineEnd);
				dos.writeBytes(lineEnd);
			} catch (IOException e1) {
				Toast.makeText(this, "Upload Error (header write problem)!", Toast.LENGTH_LONG).show();
				return false;
			}
			// create a buffer of maximum size (at least one byte, so an empty file still reaches end of stream)
			int bufferLength = (int) new File(filePath).length();
			// Same sizing as upload(), so a file of 20 KB or less is read in a single pass.
			bufferSize = Math.max(1, Math.min(bufferLength, maxBufferSize));      
			buffer = new byte[bufferSize];
	      
			// read file and write it into form...
			try {
				while ((bytesRead = fileInputStream.read(buffer)) != -1)  {
					// write output
					dos.write(buffer, 0, bytesRead);               
				}
			} catch (IOException e1) {
				Toast.makeText(this, "Upload Error (file write problem)!", Toast.LENGTH_LONG).show();
				return false;
			}
	      
			// send multipart form data necesssary after file data...
			try {
				dos.writeBytes(lineEnd);
				dos.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
			} catch (IOException e1) {
				Toast.makeText(this, "Upload Error (footer write problem)!", Toast.LENGTH_LONG).show();
				return false;
			}
	      
			try {
				dos.flush();
			} catch (IOException e1) {
				Toast.makeText(this, "Upload Error (write problem)!", Toast.LENGTH_LONG).show();
				return false;
			}
		}
		catch (FileNotFoundException fileex) { return false; } 
		finally {
			  if (fileInputStream != null) {
				  try {
					  fileInputStream.close();
				  } catch (IOException e) {
					  Toast.makeText(this, "Upload Error (close problem)!", Toast.LENGTH_LONG).show();
					  return false;
				  }
			  }
			  if (dos != null) {
				  try {
					  dos.close();
				  } catch (IOException e) {
					  Toast.makeText(this, "Upload Error (close problem)!", Toast.LENGTH_LONG).show();
					  return false;
				  }
			  }
		}
	      
		try {
			// Responses from the server (code and message)
			dis = new DataInputStream( conn.getInputStream() );
	    } catch (IOException e){
	    	e.printStackTrace();
	    	return false;
	    }
		StringBuilder sb = new StringBuilder();
	    String line = null;
	    try {
			while((line = dis.readLine()) != null) {
			  sb.append(line).append('\n');
			}
		} catch (IOException e) {
			Toast.makeText(this, "Upload Error (read problem)!", Toast.LENGTH_LONG).show();
			return false;
		}
	    finally {
	    	if (dis!= null) {
	    		try {
					dis.close();
				} catch (IOException e) {
					Toast.makeText(this, "Upload Error (read close problem)!", Toast.LENGTH_LONG).show();
					return false;
				}
	    	}
	    }
	    return true;
	}
	
	/**
	 * Logs a Base64 SHA-1 digest of each signing certificate of the installed package, which is
	 * the key hash form the Facebook SDK expects to have registered. Lookup and digest failures
	 * are ignored.
	 */
	void checkKey() {
		try {
			PackageInfo info = getPackageManager().getPackageInfo(this.getPackageName(), PackageManager.GET_SIGNATURES);
			for (Signature signature : info.signatures) { 
			        MessageDigest md = MessageDigest.getInstance("SHA");
			        md.update(signature.toByteArray());
					Log.e("FendeLix", "FACEBOOK KeyHash: " + Base64.encodeToString(md.digest(), Base64.DEFAULT));
			}
		} catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e) {
		    
		}
	}

	/**
	 * Startup order: record the app version and run any migrations, log key hashes, register the
	 * device when Utilities says so, then set up the layout and the list listeners. Family loading
	 * runs on a worker thread whose message drives the rest, while a second thread runs
	 * Utilities.cleanupAll in parallel. A familyShareId extra opens the shared-families screen.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
		Log.e("FendeLix", "FamiliesActivity::onCreate");
    	boolean newAppVersion = updateAppVersion();
    	
    	checkKey();
    	
    	if (Utilities.registerDeviceIdTrial(this, newAppVersion))
        	Utilities.registerDeviceId(this);
    	
		// Stays false until completeUI builds the list.
		isFullyCreated = false;

        super.onCreate(savedInstanceState);
		
		CustomActivity.onCreateCustom(this, R.layout.families_activity, getString(R.string.my_families), R.drawable.trees, getIntent().getStringExtra("FamilyName"), 4);

        final ListView myFamiliesListView = (ListView) findViewById(R.id.listview_families);
        myFamiliesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		    	     // A tap opens that family at its default page.
		    	     Utilities.loadFamily(FamiliesActivity.this, myFamilies.get(position), true, Constants.PAGE.PAGE_DEFAULT, "");
        	}
       	});
        myFamiliesListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
        	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
    		// A long press opens the same per-family menu as the row's options icon; returning
    		// true consumes the press, so no tap follows.
    		options(position);
            	return true;
        	}
        });
                
        final Intent intent = getIntent();
        final Bundle savedInstanceStateF = savedInstanceState;
        // Created on the main thread, so messages posted by the scan thread are handled there.
        Handler mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
     			// After the scan: offer the sample when there are no families, build the list,
     			// then either auto-import a file from the intent or open the family the intent
     			// names.
     			if(((String)msg.obj).equals(MESSAGE_FAMILIES_SCAN_DONE)) {
 	        		Handler mHandler = new Handler() {
 	        	        @Override
 	        	        public void handleMessage(Message msg) {
 	        	        		Pair<String, String> msgObj = (Pair) msg.obj;
 	        	        		// Follow-up once the sample step ends, whether imported or
 	        	        		// declined. If GEDCOM files were found the user is asked to import
 	        	        		// them, and No falls back to a new family; otherwise the
 	        	        		// new-family dialog opens directly.
 	        	        		if(msgObj.first.equals(MESSAGE_SAMPLE_DOWNLOAD_DONE)) {
 	   					         if (aGedcomFileFound) {
 	   					        	DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
 						    			    @Override
 						    			    public void onClick(DialogInterface dialog, int which){
 						    			        switch (which){
 						    			        case DialogInterface.BUTTON_POSITIVE:
 						    			        	{
 						    			        		// Marked ready here so that returning from the scan
 						    			        		// screen refreshes the list.
 						    			        		isFullyCreated = true;
	 		    		    		    				Intent intent = new Intent(FamiliesActivity.this, FamiliesScanActivity.class);
	 		    		    		    		    	startActivity(intent);
 						    			        	}
 						    			            break;
 						    			 
 						    			        case DialogInterface.BUTTON_NEGATIVE:
 						    			        	newFamily();
 						    			            break;
 						    			        }
 						    			    }
 						    			};
 						    			 
 						    			AlertDialog.Builder builder = new AlertDialog.Builder(FamiliesActivity.this);
 	 	    	    					builder.setTitle(getString(R.string.gedcom_files));
 						    			builder.setMessage(getString(R.string.msg_there_are_gedcom));
 						    			builder.setPositiveButton(getString(R.string.yes), dialogClickListener);
 						    			builder.setNegativeButton(getString(R.string.no), dialogClickListener);
 						    			if (!isFinishing())
 						    				builder.show();
			   					    } else
			   					    	newFamily();
 	        	        		}
 	        	        }
 	        		};
						
     				autoAddFamilies(mHandler);
     				completeUI();
     				
     				// Auto-import takes priority over opening a named family; only one of the two
     				// runs.
     				if (checkGedcomFileAutoImport(savedInstanceStateF)) {
     					gedcomFileAutoImport();
     	    		// LOAD FAMILY
     	    		} else {
     		    		String familyName = intent.getStringExtra("FamilyName");
 		        		if (!Utilities.isEmpty(familyName) && Utilities.isFamilyFound(FamiliesActivity.this, familyName)) {
 		        			Constants.PAGE forwadToPage = Constants.PAGE.PAGE_DEFAULT;
 		        			// forwardToPage "pageCalendar" opens the calendar, while any other
 		        			// value or none keeps the default page; a memberIndex extra is passed
 		        			// on as the member to show.
 		        			if (intent.hasExtra("forwardToPage"))
 		        				if (intent.getStringExtra("forwardToPage").equals("pageCalendar"))
 		        					forwadToPage = Constants.PAGE.PAGE_CALENDAR;
 		        			String memberId = "";
 		        			if (intent.hasExtra("memberIndex")) {
 		        				memberId = intent.getStringExtra("memberIndex");
 		        			}
 		        			Utilities.loadFamily(FamiliesActivity.this, familyName, true, forwadToPage, memberId);
 		        		}
     	    		}
     			}			
            }
        };
        //**** start scan async ***********	
        Thread threadScan = new Thread(new Runnable() {
            public void run() {
            				prepareUI(mHandler);
        			}
        });
        // The scan runs off the main thread; the wait text stays until refresh hides it.
        threadScan.start();
        
        Thread threadCleanup = new Thread(new Runnable() {
            public void run() {
            		Utilities.cleanupAll();
        }});
        threadCleanup.start();
        
        String familyShareId = intent.getStringExtra("familyShareId");
        if (!Utilities.isEmpty(familyShareId)) {
        	gotoSharedFamilies();
        }
    }
	
	/**
	 * Imports the file named by the filePathName extra. With fileDownload true, the file is first
	 * downloaded into the downloads directory under a name derived from the URL, and the
	 * downloader hands the local path to importHandler; otherwise the path is posted directly with
	 * arg1 0. The handler passes arg1 == 100 as an import option and gives downloaded families
	 * family_create_type 2.
	 */
	void gedcomFileAutoImport() {
		final boolean download = getIntent().getBooleanExtra("fileDownload", false);
		Handler importHandler = new Handler() {
	        @Override
	        public void handleMessage(Message msg) {
	    			String familyCreated = Utilities.importGedcom(FamiliesActivity.this, (String)msg.obj, msg.arg1 == 100, true, false, null, false, false, false);
					if (download)
						Utilities.putFamilyPref(FamiliesActivity.this, familyCreated, "family_create_type", 2);
	    		}
	    };
	    String familyPath = getIntent().getStringExtra("filePathName");
	    if (download) {
	    	String fileOnDisk = Utilities.prepareDirDownloads() + "/" + Utilities.urlToText(Utilities.getFileNameFreeDelimeter(familyPath));
	    	Utilities.downloadFileProgress(this, familyPath, fileOnDisk, importHandler, null, getString(R.string.downloading_family));
	    } else {
			Message msg = new Message();
			msg.obj = familyPath;
			msg.arg1 = 0;
	    		importHandler.sendMessage(msg);
	    }
	}
	
	/**
	 * Auto-import runs only when the intent names a file, the activity was not relaunched from
	 * history, this is a fresh start rather than a restore, and checkFamilies allows another
	 * family. The history and saved-state checks keep a return from history or a restore from
	 * importing the same file again.
	 */
	boolean checkGedcomFileAutoImport(Bundle savedInstanceState) {
		return (!Utilities.isEmpty(getIntent().getStringExtra("filePathName")) && 
				 !Utilities.checkFlag(this, Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) && 
				 savedInstanceState == null &&
				 Utilities.checkFamilies(this, myFamilies));
	}
	
	/**
	 * Shows the launch intent's action, its categories, whether this is the task root, and which
	 * of the listed flags are set, in a plain dialog.
	 */
	private void debugIntent() {
		AlertDialog.Builder error = new AlertDialog.Builder(this);
	    error.setTitle("");
	    
	    String action = getIntent().getAction();
	    
		Set<String> categories = getIntent().getCategories();
		String cats = "";
		if (categories != null) {
			for (String cat : categories) {
				cats = cats + cat + "\n";
			}
		}
		
		String isTaskRoot = "isTaskRoot: " + this.isTaskRoot();
		
		String flags = "";
		flags = checkFlag(Intent.FLAG_ACTIVITY_NEW_TASK, "FLAG_ACTIVITY_NEW_TASK", flags);
		flags = checkFlag(Intent.FLAG_ACTIVITY_CLEAR_TOP, "FLAG_ACTIVITY_CLEAR_TOP", flags);
		flags = checkFlag(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET, "FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET", flags);
		flags = checkFlag(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS, "FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS", flags);
		flags = checkFlag(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY, "FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY", flags);
		flags = checkFlag(Intent.FLAG_ACTIVITY_MULTIPLE_TASK, "FLAG_ACTIVITY_MULTIPLE_TASK", flags);
		flags = checkFlag(Intent.FLAG_ACTIVITY_NO_HISTORY, "FLAG_ACTIVITY_NO_HISTORY", flags);
		flags = checkFlag(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP, "FLAG_ACTIVITY_PREVIOUS_IS_TOP", flags);
		flags = checkFlag(Intent.FLAG_ACTIVITY_SINGLE_TOP, "FLAG_ACTIVITY_SINGLE_TOP", flags);
		flags = checkFlag(Intent.FLAG_FROM_BACKGROUND, "FLAG_FROM_BACKGROUND", flags);
		flags = checkFlag(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED, "FLAG_ACTIVITY_RESET_TASK_IF_NEEDED", flags);
		flags = checkFlag(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, "FLAG_ACTIVITY_REORDER_TO_FRONT", flags);
    	
	    error.setMessage(action + "\n" +  
	    		cats + "\n" +
	    		isTaskRoot + "\n" +
	    		flags + "\n"
	    		);
	    error.setNegativeButton(getString(R.string.close), null);
	    error.show();
	}
	
	/**
	 * Updates two items by position before each display: position 3 gets the saved default-page
	 * icon and position 4 the Facebook login or logout title. These positions depend on the order
	 * of items in the families and common menu resources.
	 */
	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem itemPage = menu.getItem(3);
		if (itemPage != null) itemPage.setIcon(Utilities.getFamilyDefaultPageDrawable(this));
		
		MenuItem itemFacebook = menu.getItem(4);
		if (itemFacebook != null) itemFacebook.setTitle(Utilities.isFacebookLogedin(this) ? getString(R.string.fb_logout, Utilities.getGlobalPref(this, "facebook_me_name", "Unknown")) : getString(R.string.fb_login));
		
		return super.onPrepareOptionsMenu(menu);
	}

}
