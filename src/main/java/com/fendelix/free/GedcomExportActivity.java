/*
 * Shows a form for exporting a family tree as a GEDCOM file and hands the user's choices back to
 * the calling activity as result extras. When the activity is created, the form rows are added one
 * after another into a single container, prefilled with a dated file name, the external storage
 * root and the stored encoding for the tree. The OK button resolves the target folder, creates it
 * if needed (asking first only for the save method), then packs every field into the result intent
 * and finishes. A folder browser shares the screen with the form and is toggled by visibility.
 * mPath holds the folder being browsed and mFileList its sorted entries, which list clicks index
 * into, so the two must always be refreshed together with the list adapter.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

public class GedcomExportActivity extends Activity
{
	/**
	 * Tag for every Log call in this activity.
	 */
	final private static String TAG = "FendeLix";
	/**
	 * Charset display names built once per instance. The spinner is filled from an in-order copy
	 * of this list, so a spinner position maps straight back to an entry here, without the default
	 * marker that is added only to the copy.
	 */
	final List<String> charsetsMaster = Utilities.getCharsetDisplays(true);
	
	/**
	 * Folder path row, assigned by initMemberPageNotes and hidden or shown when the export method
	 * changes.
	 */
	View vGedcomFilePath = null;
	View vPhotosRelativePath = null;
	
	/**
	 * Ids that onCreateDialog switches on.
	 */
	private static final int DIALOG_LOAD_FILE = 1000;
	private static final int DIALOG_LOAD_FILE_PRO = 1001;
	private static final int DIALOG_LOAD_FILE_PRO_2 = 1002;

	private static final String FTYPE = ".txt";    
	/**
	 * Folder the browser currently shows. It is replaced by the up, home and list clicks and by
	 * startFoldersBrowser.
	 */
	private File mPath = new File(Environment.getExternalStorageDirectory().toString());

	/**
	 * Entry name picked in the plain file picker dialog, relative to mPath.
	 */
	private String mChosenFile;

	/**
	 * Sorted entry names of mPath, filled by loadFileList. List item positions index into this
	 * array, so it has to match the adapter that is showing.
	 */
	private String[] mFileList;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	 
		// onCreateCustom sets the layout and header. When it reports failure, init is skipped and
		// no buttons are wired.
		boolean fine = CustomActivity.onCreateCustom(this, R.layout.gedcom_export, "", R.drawable.tree_file, getIntent().getStringExtra("FamilyName"));
		if (!fine) return;
	 
		init();
	}

	@Override
	protected void onPause()
	{
		CustomActivity.onPauseCustom(this);
		super.onPause();
	}

	@Override
	protected void onResume()
	{
		CustomActivity.onResumeCustom(this);
		super.onResume();
	}

	/**
	 * Picks the export folder. When radio0 (the send method) is checked, the default export
	 * directory is used; otherwise it is the text typed in the folder field, which may name a
	 * folder that does not exist yet.
	 */
	String getGedcomFilePath()
	{
		LinearLayout memberInfosLayout = (LinearLayout)findViewById(R.id.RelativeLayout3);
		RadioGroup rg = (RadioGroup) memberInfosLayout.findViewById(R.id.radioGroup1);
		
		int selection = rg.getCheckedRadioButtonId();
		String filePath = (selection != R.id.radio0) ?
				((EditText)memberInfosLayout.findViewById(R.id.etFolder)).getText().toString() :
				Utilities.getExportDirectory();  
		return filePath;
		
	}
	
	/**
	 * Copies every form value into the result intent. "export" carries the checked radio button id
	 * itself, not 0 or 1, so the caller has to compare it against R.id.radio0 and R.id.radio1.
	 */
	void dismiss(String filePath)
	{
		Intent intent = new Intent();

		LinearLayout memberInfosLayout = (LinearLayout)findViewById(R.id.RelativeLayout3);

		RadioGroup rg = (RadioGroup) memberInfosLayout.findViewById(R.id.radioGroup1);
		
		int export = rg.getCheckedRadioButtonId(); 
		intent.putExtra("export", export);
		intent.putExtra("fileName", ((EditText)memberInfosLayout.findViewById(R.id.etFile)).getText().toString());
		intent.putExtra("filePath", filePath);
		intent.putExtra("note", ((EditText)memberInfosLayout.findViewById(R.id.etNote)).getText().toString());
		intent.putExtra("FamilyName", getIntent().getStringExtra("FamilyName"));
		Spinner spinner = (Spinner)memberInfosLayout.findViewById(R.id.spCharset);
		// Reads the master list so the " (default)" suffix shown in the spinner never reaches the
		// caller; both lists share the same order.
		String encoding = charsetsMaster.get(spinner.getSelectedItemPosition());
		intent.putExtra("encoding", encoding);
		// The photos flag comes from the CheckBox that addViewOption gave the id cbPhotos.
		intent.putExtra(Constants.INTENT_NAME_PHOTOS_EXPORT_FLAG, ((CheckBox)memberInfosLayout.findViewById(R.id.cbPhotos)).isChecked());

		// The result is set before finish so the caller receives these extras.
		setResult(Activity.RESULT_OK, intent);
		finish();

	}

	void init()
	{
		TextView tv = (TextView)findViewById(R.id.id_label_profile_name);
		tv.setText(getIntent().getStringExtra("FamilyName"));

		// The form rows have to exist before any lookup below or in the button handlers.
		initMemberPageNotes(getIntent().getStringExtra("FamilyName"));
		LinearLayout memberInfosLayout = (LinearLayout)findViewById(R.id.RelativeLayout3);

		Button bOK = (Button)findViewById(R.id.button1);
		bOK.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				LinearLayout memberInfosLayout = (LinearLayout)findViewById(R.id.RelativeLayout3);
				
				// Action 1 makes checkFolderGo end in dismiss once the folder exists.
				RadioGroup rg = (RadioGroup) memberInfosLayout.findViewById(R.id.radioGroup1);
				
				// Only the "save" method asks before creating a missing folder
				checkFolderGo(getGedcomFilePath(), rg.getCheckedRadioButtonId() != R.id.radio0, 1);
			}
		});

		Button bCan = (Button)findViewById(R.id.button2);
		bCan.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// 0 is the value of RESULT_CANCELED, so the caller sees a cancel with no extras.
				setResult(0);
				finish();				
			}
		});

		// Choose copies the folder shown in the browser header into the folder field, then returns
		// to the form.
		Button bChoose = (Button)findViewById(R.id.button_folder_choose);
		bChoose.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				TextView tvFolder = (TextView)findViewById(R.id.text_folder);
				EditText etText = (EditText)((LinearLayout)vGedcomFilePath.findViewById(R.id.row_layout)).findViewById(R.id.etFolder);
				etText.setText(tvFolder.getText());

				switchViews(true);
			}
		});
		
		// Cancel returns to the form and leaves the folder field unchanged.
		Button bChooseFolderCancel = (Button)findViewById(R.id.button_folder_cancel);
		bChooseFolderCancel.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				switchViews(true);				
			}
		});

	}

	/**
	 * Inflates a two-radio row and labels radio0 and radio1 from the first two options. Any
	 * further options are ignored, and missing ones keep the layout's labels. The group is
	 * returned so the caller can listen for changes.
	 */
	private RadioGroup addViewOptions(boolean firstInfo, String title, ArrayList<String> options)
	{
		View v = getLayoutInflater().inflate(R.layout.options_two_edit, null);

		TextView tvMemberInfo = (TextView)v.findViewById(R.id.member_info_header);			
		tvMemberInfo.setText(title);
		
		if (options.size() > 0)
	    {
		    	RadioButton rb = (RadioButton)v.findViewById(R.id.radio0);
		    	rb.setText(options.get(0));
	    }

		if (options.size() > 1)
	    {
		    	RadioButton rb = (RadioButton)v.findViewById(R.id.radio1);
		    	rb.setText(options.get(1));
	    }
		
		LinearLayout memberInfosLayout = (LinearLayout)findViewById(R.id.RelativeLayout3);
		
		// Only the first row drops its header's top margin, so the form starts flush with its
		// container.
		if (firstInfo)
		{
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams( ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			params.topMargin = 0;
			tvMemberInfo.setLayoutParams(params); 
		}

		
		memberInfosLayout.addView(v);
		return ((RadioGroup)v.findViewById(R.id.radioGroup1));
	}

	/**
	 * Creates mPath if it is missing, then lists its directories and names containing ".txt",
	 * sorted case-insensitively. A SecurityException from mkdirs is only logged, and the existence
	 * check below decides the result.
	 */
	private void loadFileList()
	{
		try
		{
			this.mPath.mkdirs();
		}
		catch (SecurityException e)
		{
			Log.e(TAG, "unable to write on the sd card " + e.toString());
		}
		if (this.mPath.exists())
		{
			FilenameFilter filter = new FilenameFilter()
			{
				public boolean accept(File dir, String filename)
				{
					File sel = new File(dir, filename);
					// The match is on "contains", so for example notes.txt.bak is listed as well.
					boolean endsWith = (filename.contains(".txt")) || (sel.isDirectory());
					return endsWith;
				}
			};

			// File.list returns null when the folder cannot be read, and then mFileList stays
			// null.
			this.mFileList = this.mPath.list(filter);
			
			if (this.mFileList != null)
			{
				// The names are sorted in a copy and written back into the same array, which fits
				// because the length is unchanged.
				List<String> filelist = new ArrayList<String>(Arrays.asList(this.mFileList));
				Collections.sort(filelist, String.CASE_INSENSITIVE_ORDER);
				filelist.toArray(this.mFileList);
			}
		}
		else
		{
			// A missing folder gives an empty list instead of null.
			this.mFileList = new String[0];
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	   
	    switch(id)
	   {
	    case DIALOG_LOAD_FILE:
	      builder.setTitle(this.mPath.toString());
	      // With no list loaded yet, the dialog shows only the folder title.
	      if (this.mFileList == null)
	      {
	        Log.e(TAG, "Showing file picker before loading the file list");
	        dialog = builder.create();
	        return dialog;
	      }
	      builder.setItems(this.mFileList, new DialogInterface.OnClickListener()
	    {
	        @Override
	        public void onClick(DialogInterface dialog, int which)
	        {
	          // Stores only the entry name; joining it with mPath is left to whoever reads
	          // mChosenFile.
	          mChosenFile = mFileList[which];
	        }
	      });
	     
	      // show() both displays the dialog and returns it, and the returned dialog is then given
	      // back to the framework.
	      dialog = builder.show();
	      break;

	    case DIALOG_LOAD_FILE_PRO:
	      builder.setTitle("Folders Browser");
	      LayoutInflater factory = LayoutInflater.from(this);

	        final View view = factory.inflate(R.layout.folder_browser, null);

	        // Layouts properties
	        Button buttonUp = (Button)view.findViewById(R.id.buttonUp);
	        final TextView tvFolder = (TextView)view.findViewById(R.id.textviewFolder);
	        final ListView lv = (ListView)view.findViewById(R.id.list);

	        buttonUp.setOnClickListener(new View.OnClickListener()
	        {
	          public void onClick(View paramAnonymousView)
	          {
	            mPath = mPath.getParentFile();
	            updateFolder();
	          }
	        });

	        // The list has to be loaded before its names are copied into the adapter.
	        loadFileList();

	        ArrayList<String> additems = new ArrayList<String>();
		    for(String fileName : mFileList)
	        {
	          additems.add(fileName);
	        }

	        ArrayAdapter<String> arrayAdapter = new customAdapter(additems);
	        lv.setAdapter(arrayAdapter);
	        
	        lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
	          {
		          public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		         {
			         // Descends into the clicked entry. The position is valid only because the
			         // adapter was built from this same mFileList.
			         mPath = new File(mPath, mFileList[position]);
			         tvFolder.setText(mPath.toString());
			         loadFileList();
			     
			         ArrayList<String> additems = new ArrayList<String>();
			         for(String file : mFileList)
			            additems.add(file);
		     
			         ArrayAdapter<String> arrayAdapter = new customAdapter(additems);
			         lv.setAdapter(arrayAdapter);
			     
			     }
	          });
	        
	        // Set size for ListView
	        Configuration config = getResources().getConfiguration();		
	    	// The minimum list height is scaled from the display height, for example 1000 px gives
	    	// 950 in portrait and 650 in landscape.
	    	double ratio = (config.orientation == Configuration.ORIENTATION_PORTRAIT) ? 0.95 : 0.65;
	    	int width = (int) (ratio * this.getWindowManager().getDefaultDisplay().getHeight()); 
		        
	        ViewGroup.LayoutParams params_list = lv.getLayoutParams();

	        lv.setMinimumHeight(width);
	        lv.setLayoutParams(params_list);
	        lv.requestLayout();

	        
	        builder.setView(view);
	        builder.setPositiveButton(getResources().getString(R.string.choose), new DialogInterface.OnClickListener()
	        {
	          public void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt)
	          {
	        	    // Copies the path label from this dialog's view into the form's folder field.
	        	    TextView tvFolder = (TextView)((AlertDialog)paramAnonymousDialogInterface).findViewById(R.id.textviewFolder);
	        	    EditText etText = (EditText)((LinearLayout)vGedcomFilePath.findViewById(R.id.row_layout)).findViewById(R.id.etFolder);
	        	    etText.setText(tvFolder.getText());	        	
	          }
	        });   
	        builder.setNegativeButton(getResources().getString(R.string.cancel), null);
	        dialog = builder.show();
	      break;
	     // Builds a bare dialog with no title showing the browser layout; none of its buttons or
	     // list are wired here.
	     case DIALOG_LOAD_FILE_PRO_2:
	    loadFileList();
        Context context = getApplicationContext();
        dialog = new Dialog(this);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.folder_browser);
	      
	      break;
	    }
	    return dialog;
	  }

	  /**
	   * List adapter for browser rows that shows only the last path segment of each name.
	   */
	  private class customAdapter extends ArrayAdapter<String>
	  {
	    List<String> scanGedcomFiles;
	    public View v;
	    public customAdapter(List<String> scanGedcomFiles)
	    {
	      super(GedcomExportActivity.this.getApplicationContext(), R.layout.family_files_item, scanGedcomFiles);
	      this.scanGedcomFiles = scanGedcomFiles;
	    }

	    public View getView(int pos, View convertView, ViewGroup parent)
	    {
	       // A recycled row is reused; inflation happens only when there is none.
	       v = convertView;
	        if (v == null)
	        {
	            LayoutInflater vi = (LayoutInflater)GedcomExportActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            v = vi.inflate(R.layout.folder_item, null);            
	        }
	        
	        String itemSelected = scanGedcomFiles.get(pos);

	        // Show only the last path segment
	        int len = itemSelected.lastIndexOf('/');
	        // For example "/sdcard/trees" shows as "trees". A slash at index 0, as in "/x", is
	        // kept, because len must be greater than 0.
	        if (len > 0) itemSelected = itemSelected.substring(len + 1);
	               
	        TextView tvFolder = (TextView)v.findViewById(R.id.family_file_text);
	        tvFolder.setText(itemSelected);
	        
	        return v;

	    }
	  }  
	  
	  /**
	   * Alert dialog that shows a given view with no title and a transparent window background.
	   */
	  public class CustomDialog extends AlertDialog
	  {

	      public CustomDialog(Context context, View view)
	      {
	          super(context);
	          requestWindowFeature(Window.FEATURE_NO_TITLE);
	          setContentView(view);
	          getWindow().getDecorView().setBackgroundResource(android.R.color.transparent);
	      }
	  }

	  /**
	   * Refreshes the browser header and list from mPath. A new adapter is built on every call, so
	   * list positions stay in step with the freshly loaded mFileList, and a null list gives an
	   * empty adapter.
	   */
	  private void updateFolder()
	  {
		  TextView tvFolder = (TextView)findViewById(R.id.text_folder);
		  ListView lv = (ListView)findViewById(R.id.list);
		 
	      tvFolder.setText(mPath.toString());
	     
	      loadFileList();
	      ArrayList<String> additems = new ArrayList<String>();
	      if (mFileList != null)
	      {
		      for(String file : mFileList)
		          additems.add(file);
	      }
	     
	      ArrayAdapter<String> arrayAdapter = new customAdapter(additems);
	      lv.setAdapter(arrayAdapter);
	  }

	  // Toggles between the export form and the folder browser
	  private void switchViews(boolean bShowMain)
	  {
		    // INVISIBLE rather than GONE, so the layout that is hidden keeps its space while the
		    // other one shows.
		    int visibilityMain = bShowMain ? View.VISIBLE: View.INVISIBLE;
		    int visibilitySub = bShowMain ? View.INVISIBLE: View.VISIBLE;
		  
	    RelativeLayout rl = (RelativeLayout)findViewById(R.id.layout_main);
		rl.setVisibility(visibilityMain);
		

	    RelativeLayout ll = (RelativeLayout)findViewById(R.id.layout_folders_browsers);
		ll.setVisibility(visibilitySub);

	
	}

	  /**
	   * Shows the browser first, then lists initialFolder.
	   */
	  private void startFoldersBrowser(File initialFolder)
	  {
		  switchViews(false);
		  mPath = initialFolder;
		  updateFolder();
	}
	  
	  // action 1: finish with the chosen path, action 2: open the folder browser
	  private void checkFolderGo(final String filePath, boolean ask, final int action)
	  {
		  // For a missing folder with ask set, only the Yes button creates it, and No does
		  // nothing. Without ask, the folder is created at once. A failed mkdirs shows a toast and
		  // leaves the form open. An existing folder goes straight to the action, and any action
		  // other than 1 or 2 does nothing.
		  final File initialPathFile = new File(filePath);
		  
	      if (!initialPathFile.exists())
	      {
	    	  if (ask)
	    	  {
		    	  DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
		    	  {
		    	      @Override
		    	      public void onClick(DialogInterface dialog, int which)
		    	      {
		    	          switch (which)
		    	          {
		    	          case DialogInterface.BUTTON_POSITIVE:
		    	              // Yes button clicked
		    	        	  boolean succeed = initialPathFile.mkdirs();

				    	      if (succeed)
				    	      {
				    	        if (action == 1)
				    	        {
				    	        	dismiss(filePath);
				    	        }
					    		else if (action == 2)
					    		{
					    			startFoldersBrowser(initialPathFile);
					    		}
				    	      }
				    	      else
				    	      {
				    	    	  // A duration of 1 is the value of Toast.LENGTH_LONG.
				    	    	  Toast.makeText(GedcomExportActivity.this, getString(R.string.specified_folder_cannot_be_created),1).show();
				    	      }	    	            
		    	            break;

		    	          default:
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
		      }
		      else
		      {
		      	boolean succeed = initialPathFile.mkdirs();
		    	
		    	  if (succeed)
		    	  {
		            if (action == 1)
		            {
		              dismiss(filePath);
		            }
		    		else if (action == 2)
		    		{
		    			startFoldersBrowser(initialPathFile);
		    		}
		    	  }
		    	  else
		    	  {
		              Toast.makeText(this, getString(R.string.specified_folder_cannot_be_created),1).show();
		          }
		      }
      }
      else
      {
	      if (action == 1)
	      {
	        dismiss(filePath);
	      }
	      else if (action == 2)
	      {
	          startFoldersBrowser(initialPathFile);
	      }
	  }
  }
	  
  /**
   * Browsing always asks before creating the typed folder, whatever export method is checked.
   */
  private void startFoldersBrowserCheck(String initialPath)
  {
	  checkFolderGo(initialPath, true, 2);
  }

	/**
	 * send set to true hides the path row with GONE, freeing its space, since the send method uses
	 * the default export directory.
	 */
	private void updateMemberPageNotes(boolean send)
	{
			int visibility = send ? View.GONE : View.VISIBLE;
			vGedcomFilePath.setVisibility(visibility);
	}
	
	/**
	 * Builds the folder path row and also wires the up, home and list listeners of the browser
	 * layout. Another call would replace those listeners. With emailAddress false, as
	 * initMemberPageNotes passes, the row starts GONE until the method listener shows it.
	 */
	private View addViewPath(int id, String title, String current, boolean firstInfo, boolean emailAddress)
	{
		View v = getLayoutInflater().inflate(R.layout.path_edit, null);

		TextView tvMemberInfo = (TextView)v.findViewById(R.id.member_info_header);			
		tvMemberInfo.setText(title);
		EditText etMemberInfo = (EditText)v.findViewById(R.id.member_info_text);
		if (current != null)
			etMemberInfo.setText(current);
		else
			etMemberInfo.setText("");
		// Replacing the id lets later lookups by the caller's id, such as R.id.etFolder, find this
		// field.
		etMemberInfo.setId(id);
		etMemberInfo.setSingleLine(true);
		final EditText text = etMemberInfo;
		
		RelativeLayout ll = (RelativeLayout)findViewById(R.id.layout_folders_browsers);

		Button bUp = (Button)ll.findViewById(R.id.buttonUp);
		Button bHome = (Button)ll.findViewById(R.id.buttonHome);
		ListView lv = (ListView)ll.findViewById(R.id.list);
		
	    bUp.setOnClickListener(new View.OnClickListener()
	    {
	        public void onClick(View paramAnonymousView)
	        {
	            File upFile = mPath.getParentFile();
	            // The root folder has no parent, so getParentFile returns null and the browser
	            // stays where it is.
	            if (upFile != null) {
		              mPath = upFile;
		              updateFolder();
	            }
	        }

	      });
	    
	    bHome.setOnClickListener(new View.OnClickListener()
	    {
	        public void onClick(View paramAnonymousView)
	        {
	        	// Home jumps back to the external storage root.
	        	mPath = Environment.getExternalStorageDirectory();
	        	updateFolder();
	        }

	      });
	    
		  lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
		  {
		        
		        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		        {
			        // The position indexes mFileList, which matches the list because updateFolder
			        // rebuilds both together.
			        mPath = new File(mPath, mFileList[position]);
			       
			        updateFolder();
			  }
		});
		   		
		ImageButton browse = (ImageButton)v.findViewById(R.id.buttonBrowse);
		browse.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// The browser starts from whatever is typed in the folder field, after
				// checkFolderGo has made sure that folder exists.
				startFoldersBrowserCheck(text.getText().toString());
			}
		});

		
		LinearLayout memberInfosLayout = (LinearLayout)findViewById(R.id.RelativeLayout3);
		
		if (firstInfo)
		{
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams( ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			params.topMargin = 0;
			tvMemberInfo.setLayoutParams(params); 
		}

		if (!emailAddress)
			v.setVisibility(View.GONE);

		memberInfosLayout.addView(v);
		return v;
	}
	
	/**
	 * Adds a labelled spinner over array_spinner, gives it the caller's id and preselects
	 * selectedItemIndex.
	 */
	private View addViewCombo(int id, String title, String[] array_spinner, int selectedItemIndex)
	{
		View v = getLayoutInflater().inflate(R.layout.info_edit_combo, null);

		TextView tvMemberInfo = (TextView)v.findViewById(R.id.member_info_header);			

		tvMemberInfo.setText(title);
		
	    Spinner spinner = (Spinner) v.findViewById(R.id.member_info_text);
	    ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, array_spinner);
	    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    spinner.setAdapter(adapter);
	    spinner.setId(id);
	    spinner.setSelection(selectedItemIndex);
		
		LinearLayout memberInfosLayout = (LinearLayout)findViewById(R.id.RelativeLayout3);
		memberInfosLayout.addView(v);
		
		return v;
	}



	
	/**
	 * Adds a labelled CheckBox row whose text is current, or empty when current is null.
	 */
	private View addViewOption(int id, String title, String current, boolean firstInfo)
	{
		View v = getLayoutInflater().inflate(R.layout.info_edit_option, null);

		TextView tvMemberInfo = (TextView)v.findViewById(R.id.info_header);			
		tvMemberInfo.setText(title);
		// The id and text are set on a CheckBox; dismiss() reads it as R.id.cbPhotos.
		CheckBox etMemberInfo = (CheckBox)v.findViewById(R.id.info_option);
		if (current != null)
			etMemberInfo.setText(current);
		else
			etMemberInfo.setText("");
		etMemberInfo.setId(id);
		
		LinearLayout memberInfosLayout = (LinearLayout)findViewById(R.id.RelativeLayout3);
		
		if (firstInfo)
		{
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams( ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			params.topMargin = 0;
			tvMemberInfo.setLayoutParams(params); 
		}

		
		memberInfosLayout.addView(v);
		
		return v;
	}

	
	
	/**
	 * Adds a labelled text field with the caller's id. The flags control word capitalisation,
	 * whether the row starts visible and whether the field is single-line.
	 */
	private View addView(int id, String title, String current, boolean firstInfo, boolean initialCaps, boolean visible, boolean singleLine)
	{
		View v = getLayoutInflater().inflate(R.layout.member_info_edit, null);

		TextView tvMemberInfo = (TextView)v.findViewById(R.id.member_info_header);			
		tvMemberInfo.setText(title);
		EditText etMemberInfo = (EditText)v.findViewById(R.id.member_info_text);
		if (current != null)
			etMemberInfo.setText(current);
		else
			etMemberInfo.setText("");
		etMemberInfo.setId(id);
		etMemberInfo.setSingleLine(singleLine);
		
		if (initialCaps)
		{
			// Capitalises the first letter of each word as the user types.
			etMemberInfo.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
		}
		
		LinearLayout memberInfosLayout = (LinearLayout)findViewById(R.id.RelativeLayout3);
		
		if (firstInfo)
		{
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams( ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			params.topMargin = 0;
			tvMemberInfo.setLayoutParams(params); 
		}

		if (!visible)
			v.setVisibility(View.GONE);

		memberInfosLayout.addView(v);
		
		return v;
	}

	/**
	 * Adds the form rows in display order. The default file name has spaces replaced by
	 * underscores plus the year and a zero-padded month and day; for example "My Tree" with month
	 * index 2 and day 5 gives "My_Tree_YYYY_03_05.ged".
	 */
	private void initMemberPageNotes(String familyNameOrg)
	{
		Calendar calendar = Calendar.getInstance();		
		
		String familyName = familyNameOrg.replace(" ", "_");

		// Calendar.MONTH counts from 0, hence the +1, and %02d pads single digits, so 3 becomes
		// "03".
		String familyNameDate = familyName + "_" + calendar.get(Calendar.YEAR) + "_" + String.format("%02d",(calendar.get(Calendar.MONTH) + 1)) + 
				"_" + String.format("%02d",(calendar.get(Calendar.DAY_OF_MONTH)));
		String gedcomFileName = familyNameDate + ".ged";

		// The folder field is prefilled with the external storage root.
		String gedcomFilePath = Environment.getExternalStorageDirectory().getAbsolutePath();
		ArrayList<String> options = new ArrayList<String>();
		options.add(getResources().getString(R.string.send_method));
		options.add(getString(R.string.save_method));
		RadioGroup rGroup = this.addViewOptions(true, getResources().getString(R.string.export_method), options);
		rGroup.setFocusableInTouchMode(true);

		rGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
		{
			public void onCheckedChanged(RadioGroup group, int checkedId)
			{
				// Checking radio0 (send) hides the path row, and any other choice shows it again.
				GedcomExportActivity.this.updateMemberPageNotes(checkedId == R.id.radio0);
			}
		});

		addView(R.id.etFile, getString(R.string.gedcom_file_name), gedcomFileName, false, false, true, true);
		vGedcomFilePath = addViewPath(R.id.etFolder, getString(R.string.gedcom_file_location), gedcomFilePath, false, false);
		addViewOption(R.id.cbPhotos, getString(R.string.photos), getString(R.string.export_photos), false);

		addView(R.id.etNote, getString(R.string.gedcom_note), getString(R.string.created_by_fendelix), false, false, true, false);
		
		String defaultStr = " (" + getString(R.string.defaultx) + ")"; 
		// An empty array passed to toArray makes it allocate a new array of the right size.
		String[] charsetsPro = {};
		List<String> charsetsCopy = new ArrayList<String>(charsetsMaster);
		
		int iDefault = getCharsetIndexByEncoding(charsetsCopy.toArray(charsetsPro), Utilities.getGedcomEncoding(this, familyNameOrg));
		
		// Only the copy gets the default marker. When the stored encoding is not found, no entry
		// is marked.
		if (iDefault >= 0) charsetsCopy.set(iDefault, charsetsCopy.get(iDefault) + defaultStr);
		addViewCombo(R.id.spCharset, getString(R.string.character_set), charsetsCopy.toArray(charsetsPro), iDefault);
	}

	/**
	 * Maps an encoding to its display name and returns the index of the first case-insensitive
	 * match in charsets, or -1 when none matches. For example, a target of "b" in ["A", "B"]
	 * returns 1.
	 */
	static int getCharsetIndexByEncoding(String[] charsets, String encoding)
	{
		int iRet = 0;		
		String charsetTarget = Utilities.getCharsetDisplayByCharset(encoding);
		
		for (String charset : charsets)
		{
			if (charset.equalsIgnoreCase(charsetTarget)) return iRet;
			iRet++;
		}
		return -1;
	}

	/**
	 * While the browser is showing, Back returns to the form instead of leaving the activity.
	 */
	@Override
	public void onBackPressed()
	{
		RelativeLayout rl = (RelativeLayout)findViewById(R.id.layout_folders_browsers);
		if (rl.getVisibility() == View.VISIBLE)
		{
		    switchViews(true);
			return;
		}
		super.onBackPressed();
	}
	
}
