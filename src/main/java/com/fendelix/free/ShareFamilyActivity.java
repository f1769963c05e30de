/*
 * Lets the user pick recipients and write a note, then returns them to the calling activity as a
 * share request for a family. onCreate sets up the screen through CustomActivity and, only if that
 * succeeds, init builds the recipients panel and note field and wires the buttons. Tapping the add
 * image starts a picker with a request code; onActivityResult appends each returned id and name to
 * recipientsFbInfos, and updateRecipients rebuilds the rows from that list. The Share button packs
 * the note, family name and recipient ids into the result and finishes. The folder-browsing code
 * shares mPath and mFileList, which loadFileList refreshes and the browser views display.
 */
package com.fendelix.free;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.text.InputType;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ShareFamilyActivity extends Activity {
    /**
     * Request code sent with the picker in initMemberPageNotes and checked in onActivityResult to
     * tell its results apart.
     */
    static final int ACTIVITY_RESULT_ID_FACEBOOK_SELECT = 100;
    /**
     * Ids handled by onCreateDialog: a plain file list, a folder browser inside an AlertDialog,
     * and an untitled dialog holding the folder_browser layout.
     */
    private static final int DIALOG_LOAD_FILE = 1000;
    private static final int DIALOG_LOAD_FILE_PRO = 1001;
    private static final int DIALOG_LOAD_FILE_PRO_2 = 1002;
    /**
     * Entries of mPath kept by loadFileList's filter, in sorted order. It is null until the first
     * load, and null again if listing the folder fails.
     */
    private String[] mFileList;
    /**
     * The folder currently browsed. It starts at the external storage root and changes with the Up
     * button, with list clicks and with startFoldersBrowser.
     */
    private File mPath = new File(Environment.getExternalStorageDirectory().toString());
    private String mChosenFile;
    /**
     * Matched with contains rather than endsWith, so any name holding ".txt" anywhere is listed.
     */
    private static final String FTYPE = ".txt";
    private static final String TAG = "FendeLix";
    /**
     * Each pair holds a recipient id first and a display name second, in the order they were
     * added. Duplicates are not filtered.
     */
    List<Pair<String, String>> recipientsFbInfos = new ArrayList<Pair<String, String>>();
    
    /**
     * Ids given to the EditTexts built by addView, so they can be found again with findViewById.
     * Recipient rows are numbered from VIEW_ID_COMPRESS + 1 to stay clear of them.
     */
    final static int VIEW_ID_GEDCOM_FILE_NAME = 1;
    final static int VIEW_ID_GEDCOM_FILE_PATH = 2;
    final static int VIEW_ID_PHOTOS_RELATIVE_PATH = 3;
    final static int VIEW_ID_GEDCOM_NOTE = 4;
    final static int VIEW_ID_PHOTOS = 5;
    final static int VIEW_ID_COMPRESS = 6;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean fine;
        
        // init runs only when the shared setup reports success. Otherwise the screen is left
        // without listeners.
        fine = CustomActivity.onCreateCustom(this, R.layout.gedcom_export, "", R.drawable.tree_file, getIntent().getStringExtra("FamilyName"));
        if (fine) {
            init();
        }
    }
    
    @Override
    protected void onPause() {
        CustomActivity.onPauseCustom(this);
        super.onPause();
    }

    @Override
    protected void onResume() {
        CustomActivity.onResumeCustom(this);
        super.onResume();
    }
    
    /**
     * With radio0 checked, the default export directory is used. Any other choice takes the text
     * typed in the field with id VIEW_ID_GEDCOM_FILE_PATH.
     */
    String getGedcomFilePath() {
        String filePath;
        LinearLayout memberInfosLayout = (LinearLayout)findViewById(R.id.RelativeLayout3);
        
        RadioGroup rgOpts = (RadioGroup)memberInfosLayout.findViewById(R.id.radioGroup1);
        int selected = rgOpts.getCheckedRadioButtonId();  
        if (selected != R.id.radio0) {
            filePath = ((EditText)memberInfosLayout.findViewById(VIEW_ID_GEDCOM_FILE_PATH)).getText().toString();
        } else {
            filePath = Utilities.getExportDirectory();
        }
        
        return filePath;
    }
    
    
    /**
     * The path is not used: the result is RESULT_OK with an empty intent. This is reached from
     * checkFolderGo with action 1.
     */
    void dismiss(String gedcomFilePath) {
        Intent intent = new Intent();
        setResult(Activity.RESULT_OK, intent);
        finish();
    }
    
    

    /**
     * Wires the buttons: Share calls the no-argument dismiss, Cancel returns RESULT_CANCELED, and
     * the folder cancel button goes back to the main view.
     */
    void init() { 
        TextView tv = (TextView) findViewById(R.id.id_label_profile_name);
        tv.setText(getIntent().getStringExtra("FamilyName"));

        // Adds the recipients panel and the note field to RelativeLayout3, which lets dismiss
        // later find the note by its id.
        initMemberPageNotes(getIntent().getStringExtra("FamilyName"));
        
        LinearLayout mainLayout = (LinearLayout) findViewById(R.id.RelativeLayout3);

        final Button btnOk = (Button) findViewById(R.id.button1);
        btnOk.setText(getString(R.string.share));
        btnOk.setOnClickListener(new View.OnClickListener() {

            public void onClick(View arg0) { 
                // Resolves to the private no-argument dismiss, which sends the note and
                // recipients, not to dismiss(String).
                dismiss();
            }
        });

        Button btnCancel = (Button) findViewById(R.id.button2);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) { 
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });
        
        Button btnFolderCancel = (Button) findViewById(R.id.button_folder_cancel);
        btnFolderCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) { 
                switchViews(true);
            }
        });        
    }
    
    
    /**
     * Builds the RESULT_OK intent with the extras note, FamilyName and fb_user_id. fb_user_id
     * holds the recipient ids in the order they were added, and is an empty list when no one was
     * picked.
     */
    private void dismiss() {
        String note;
        
        // Prepare result data  
        Intent intent = new Intent();
        LinearLayout memberInfosLayout = (LinearLayout)findViewById(R.id.RelativeLayout3);        
        // Note
        note = ((EditText)memberInfosLayout.findViewById(VIEW_ID_GEDCOM_NOTE)).getText().toString();
        intent.putExtra("note", note);
        intent.putExtra("FamilyName", getIntent().getStringExtra("FamilyName"));
        
        ArrayList<String> fbIds = new ArrayList<String>();
        ArrayList<String> fbNames = new ArrayList<String>();
        for (Pair<String, String> recipient : recipientsFbInfos) {
            fbIds.add(recipient.first);
            fbNames.add(recipient.second);
        }
        intent.putStringArrayListExtra("fb_user_id", fbIds);
        
        setResult(Activity.RESULT_OK, intent);
        finish();
    }


    /**
     * Creates mPath if needed, then lists it. A SecurityException from mkdirs is only logged, and
     * the exists check decides the outcome; a missing folder gives an empty array.
     */
    private void loadFileList() {
       try {
          mPath.mkdirs();
       } catch(SecurityException e) {
          Log.e(TAG, "unable to write on the sd card " + e.toString());
       }
       if(mPath.exists()) {
          FilenameFilter filter = new FilenameFilter() {

             public boolean accept(File dir, String filename) {
                 File sel = new File(dir, filename);
                 // Directories are kept so the user can descend into them.
                 return filename.contains(FTYPE) || sel.isDirectory();
             }
          };
          
          // File.list returns null when mPath is not a readable directory, for example after a
          // file entry was clicked, and mFileList is then null.
          mFileList = mPath.list(filter);
          if (mFileList != null) {
              // Sort file names
              List<String> mFileListSorted = new ArrayList<String>(Arrays.asList(mFileList));
              Collections.sort(mFileListSorted, String.CASE_INSENSITIVE_ORDER);
              mFileListSorted.toArray(mFileList);
          }
       } else {
          mFileList= new String[0];
       }
    }

    
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        switch(id) {
        case DIALOG_LOAD_FILE:
           builder.setTitle(mPath.toString());
           // Without a loaded list, an empty titled dialog is returned instead of passing null to
           // setItems.
           if(mFileList == null) {
              Log.e(TAG, "Showing file picker before loading the file list");
              dialog = builder.create();
              return dialog;
           }
           
           builder.setItems(mFileList, new DialogInterface.OnClickListener() { 
              public void onClick(DialogInterface dialog, int which) {
                 // Only records the clicked name; the dialog closes on selection.
                 mChosenFile = mFileList[which];
              }
           });
           dialog = builder.show();
        break;
        case DIALOG_LOAD_FILE_PRO:
                builder.setTitle("Folders Browser");
                LayoutInflater factory = LayoutInflater.from(this);
                final View yourCustomView = factory.inflate(R.layout.folder_browser, null);
                Button bUp = (Button) yourCustomView.findViewById(R.id.buttonUp);
                final TextView tvFolder = (TextView) yourCustomView.findViewById(R.id.textviewFolder);
                final ListView lv = (ListView) yourCustomView.findViewById(R.id.list);
                bUp.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Moves one level up, then updateFolder refreshes the activity's
                        // text_folder and list views.
                        mPath = mPath.getParentFile();
                        updateFolder();
                    }
                });
                
                loadFileList();
                ArrayList<String> objects = new ArrayList<String>();
                for (String x: mFileList) {
                    objects.add(x);
                }
                ArrayAdapter<String> arrayAdapter = new customAdapter(objects);
                lv.setAdapter(arrayAdapter);
                
                lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                        // Descends by appending the clicked entry to mPath. When that entry is a
                        // file, the listing returns null and the list shows empty.
                        mPath = new File(mPath, mFileList[arg2]);
                        tvFolder.setText(mPath.toString());
                        
                        loadFileList();
                        ArrayList<String> objects = new ArrayList<String>();
                        if (mFileList != null) {
                            for (String x: mFileList) {
                                objects.add(x);
                            }
                        }
                        ArrayAdapter<String> arrayAdapter = new customAdapter(objects);
                        lv.setAdapter(arrayAdapter);
                    }
                });

                int orientation = getResources().getConfiguration().orientation;
                // The list takes 95% of the display height in portrait and 65% otherwise. A
                // display 800 pixels high gives 760 in portrait and 520 in landscape.
                double multiplier = (orientation == Configuration.ORIENTATION_PORTRAIT) ? .95 : .65;
                final int newListViewHeight = (int)(multiplier * getWindowManager().getDefaultDisplay().getHeight());

                ViewGroup.LayoutParams lp = lv.getLayoutParams();
                // Only the minimum height changes. The unchanged params are set back and a layout
                // is requested so the new minimum takes effect.
                lv.setMinimumHeight(newListViewHeight);
                lv.setLayoutParams(lp);
                lv.requestLayout();
                
                dialog = builder.show();
            break;
        case DIALOG_LOAD_FILE_PRO_2:
           loadFileList();
           getApplicationContext();
           dialog = new Dialog(this);

           // Dialog requires the no-title feature to be requested before setContentView.
           dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
           dialog.setContentView(R.layout.folder_browser);
           break;
        }
        return dialog;
     }

    
     /**
      * Shows mPath in text_folder and refills the list from a fresh load. A null listing gives an
      * empty adapter.
      */
     private void updateFolder() {
         final TextView tvFolder = (TextView) findViewById(R.id.text_folder);
         final ListView lv = (ListView) findViewById(R.id.list);
         tvFolder.setText(mPath.toString());
         loadFileList();
         
         ArrayList<String> objects = new ArrayList<String>();
         if (mFileList != null) {
             for (String x: mFileList) {
                 objects.add(x);
             }
         }
         ArrayAdapter<String> arrayAdapter = new customAdapter(objects);
         lv.setAdapter(arrayAdapter); 
     }

     
     /**
      * true shows the main layout and hides the browser; false does the reverse. INVISIBLE keeps
      * each hidden layout's space in the parent.
      */
     private void switchViews(boolean mainView) {
         int mainViewVisibility;
         int foldersBrowserVisibility;
         
         if (mainView) {
             mainViewVisibility = View.VISIBLE;
             foldersBrowserVisibility = View.INVISIBLE;
         } else {
             mainViewVisibility = View.INVISIBLE;
             foldersBrowserVisibility = View.VISIBLE;             
         }
         RelativeLayout rl = (RelativeLayout)findViewById(R.id.layout_main);
         rl.setVisibility(mainViewVisibility);
         RelativeLayout ll = (RelativeLayout)findViewById(R.id.layout_folders_browsers);
         ll.setVisibility(foldersBrowserVisibility);
     }
     
     
     /**
      * The browser is shown first, then mPath is set and its list refreshed.
      */
     private void startFoldersBrowser(File initialPathFile) {
         switchViews(false);
         mPath = initialPathFile;
         updateFolder();
     }
     
     
    /**
     * Action 1 finishes through dismiss(filePath) and action 2 opens the browser at filePath;
     * other values do nothing. A missing folder is created first: after a Yes/No dialog when
     * promptUser is true, or silently otherwise. If mkdirs returns false, a toast is shown and
     * neither action runs. Choosing No does nothing.
     */
    private void checkFolderGo(final String filePath, boolean promptUser, final int action) {
        final File initialPathFile = new File(filePath);
        if (!initialPathFile.exists()) {
            if (promptUser) {
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() { 
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        boolean created;
                        
                        switch (which){
                        case DialogInterface.BUTTON_POSITIVE:
                            //Yes
                            created = initialPathFile.mkdirs();
                            if (created) {
                                if (action == 1) {
                                    dismiss(filePath);
                                } else if (action == 2) {
                                    startFoldersBrowser(initialPathFile);
                                }
                            } else {
                                Toast.makeText(ShareFamilyActivity.this, getString(R.string.specified_folder_cannot_be_created), Toast.LENGTH_LONG).show();
                            }
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            //No
                            break;
                        }
                    } 
                 }; 
                 
                AlertDialog.Builder builder = new AlertDialog.Builder(this); 
                builder.setTitle(getResources().getString(R.string.gedcom_file_location)); 
                builder.setMessage(getString(R.string.specified_folder_is_not_found)); 
                builder.setPositiveButton(getResources().getString(R.string.yes), dialogClickListener); 
                builder.setNegativeButton(getResources().getString(R.string.no), dialogClickListener); 
                builder.show(); 
            } else {
            	boolean created;
                created = initialPathFile.mkdirs();
                if (created) {
                    if (action == 1) {
                        dismiss(filePath);
                    } else if (action == 2) {
                        startFoldersBrowser(initialPathFile);
                    }
                } else {
                    Toast.makeText(this, getString(R.string.specified_folder_cannot_be_created), Toast.LENGTH_LONG).show();
                }
            }
        } else {
            if (action == 1) {
                dismiss(filePath);
            } else if (action == 2) {
                startFoldersBrowser(initialPathFile);
            }
        }
    }
    
    
    /**
     * Inflates one labeled edit row, gives its EditText the requested id so it can be found later,
     * and appends the row to RelativeLayout3 in call order. A null text becomes empty, and the
     * hint gets a leading space. autoCaps switches the input to capitalized words. compressed
     * replaces the header's layout params with RelativeLayout params whose top margin is 0. A row
     * that is not visible is set to GONE and takes no space.
     */
    private View addView (int viewId, String title, String text, boolean compressed, boolean autoCaps, boolean visible, boolean singleLine, String infoText) {
        LayoutInflater inflater = getLayoutInflater();
        View v = inflater.inflate(R.layout.member_info_edit, null);
        TextView tvHeader = ((TextView)v.findViewById(R.id.member_info_header));
        tvHeader.setText(title);
        EditText etInfo = (EditText)v.findViewById(R.id.member_info_text);
        if (text != null) {
            etInfo.setText(text);
        } else {
            etInfo.setText("");
        }
        if (infoText != null) {
            etInfo.setHint(" " + infoText);
        }
        // Custom view props here
        etInfo.setId(viewId);
        etInfo.setSingleLine(singleLine);
        if (autoCaps) {
            etInfo.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        }

        LinearLayout memberInfosLayout = (LinearLayout)findViewById(R.id.RelativeLayout3);
      
        if (compressed) {
            // Create custom layout params
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); 
            layoutParams.topMargin = 0;
            tvHeader.setLayoutParams(layoutParams);
        }
        
        if (!visible) {
            v.setVisibility(View.GONE);
        }
        memberInfosLayout.addView(v);
        
        return v;
    }
    
    
    /**
     * Rebuilds the rows from scratch each time, with row ids numbered in list order from just
     * above the field ids.
     */
    private void updateRecipients() {
        RelativeLayout rl;
        TextView tv;
        int i;
        
        LinearLayout ll = (LinearLayout) findViewById(R.id.rl_list);
        // Cleared first so each call shows the list once. Three recipients get row ids 7, 8 and 9.
        ll.removeAllViews();
        
        i = VIEW_ID_COMPRESS + 1;
        for (Pair<String, String> recipientsFbInfo : recipientsFbInfos) {
            rl = (RelativeLayout) getLayoutInflater().inflate(R.layout.info_edit_recipient, null);
            rl.setId(i++);
            tv = (TextView) rl.findViewById(R.id.text);
            // Only the display name is shown; the id stays in the list for dismiss.
            tv.setText(recipientsFbInfo.second);
            ll.addView(rl);
        }
    }
    
    
    /**
     * The recipients panel is added before the note field, so the note sits below it.
     */
    private void initMemberPageNotes(String familyNameOrg) {
        View v = getLayoutInflater().inflate(R.layout.info_edit_recipients, null);
        LinearLayout memberInfosLayout = (LinearLayout)findViewById(R.id.RelativeLayout3);
        memberInfosLayout.addView(v);
        
        ImageView iv = (ImageView) v.findViewById(R.id.image_add);
        iv.setOnClickListener(new ImageView.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The chosen person comes back through onActivityResult under this request code.
                Utilities.optionImportFacebook(ShareFamilyActivity.this, "", ACTIVITY_RESULT_ID_FACEBOOK_SELECT, Member.Sex.SEX_UNKNOWN, true);
            }
        });
        
        // Show recipients
        updateRecipients();
        
        addView(VIEW_ID_GEDCOM_NOTE, "Message", "", false,
                false, true, false, "Note to recipients (optional).");
    }
    
    
    /**
     * Finds the position of an encoding among display names. The encoding is first turned into its
     * display form, then compared ignoring case, and the index of the first match is returned, or
     * -1 when nothing matches. With charsets {UTF-8, ISO-8859-1} and a display form of iso-8859-1,
     * the result is 1.
     */
    static int getCharsetIndexByEncoding(String[] charsets, String encoding) {
        int index;
        int i;
        
        index = -1;
        i = 0;
        String charsetTarget = Utilities.getCharsetDisplayByCharset(encoding);
        for (String charset : charsets) {
            if (charset.equalsIgnoreCase(charsetTarget)) {
                index = i;
                break;                
            }
            i++;
        }
        
        return index;
    }
    
    
    /**
     * While the folder browser is showing, Back returns to the main view instead of leaving the
     * activity.
     */
    @Override
    public void onBackPressed() {
        RelativeLayout rl = (RelativeLayout)findViewById(R.id.layout_folders_browsers);
        if (rl.getVisibility() == View.VISIBLE) {
            switchViews(true);
        } else {
            super.onBackPressed();
        }
    }
    
    
    private void newRecipientAddedFb(Intent data) {
        // Missing extras become null in the pair, and the rows are rebuilt right after.
        recipientsFbInfos.add(new Pair<String, String> (data.getStringExtra("fb_user_id"), data.getStringExtra("user_name")));
        updateRecipients();
    }
    
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Canceled or failed pickers are ignored, and data is read only for the picker's request
        // code.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == ACTIVITY_RESULT_ID_FACEBOOK_SELECT) {
                newRecipientAddedFb(data);
            }
        }
    }


    /**
     * Adapter for folder listings that shows the text after each entry's last slash.
     */
    private class customAdapter extends ArrayAdapter<String>{
        List<String> scanGedcomFiles;
        public View v;
        
        public customAdapter(List<String> scanGedcomFiles) {
            super(getApplicationContext(), R.layout.family_files_item, scanGedcomFiles);
            
            this.scanGedcomFiles = scanGedcomFiles;
        }
        
        
        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            // A recycled row is reused; a new folder_item row is inflated only when none is given.
            v = convertView;
            
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = (View) (vi.inflate(R.layout.folder_item, null));
            }
            
            String file = scanGedcomFiles.get(pos);
            int slashPos = file.lastIndexOf('/');
            String fileName = file;
            // A name whose only slash is at index 0 is kept whole, while a/b.txt shows as b.txt.
            if (slashPos > 0) {
                fileName = file.substring(slashPos + 1);
            }
            TextView tvText = (TextView)v.findViewById(R.id.family_file_text);
            tvText.setText(fileName);
            
            return v;
        }
    }
    
    
    /**
     * An AlertDialog with no title and a transparent background that shows the given view.
     * requestWindowFeature has to come before setContentView, and the order here keeps that.
     */
    public class CustomDialog extends AlertDialog {

        public CustomDialog(Context context , View view) {   
          super(context);
          requestWindowFeature(Window.FEATURE_NO_TITLE);
          setContentView(view);
          getWindow().getDecorView().setBackgroundResource(android.R.color.transparent);
        }
      
      }
    
}
