/*
 * Acts as a relay: it builds an intent for FamiliesActivity, copies onto it the extras or data
 * that describe why the app was opened, starts it and finishes itself. init() creates the target
 * intent with task flags, and adjustTargetIntent() picks a helper from the "source" extra. The
 * helpers copy extras for reminders or shared-family notifications, or parse a VIEW intent into
 * either a deep link, a remote file to download or a local file path. The action and launcher
 * category are set only after the helpers have run.
 */
package com.fendelix.free;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

/*
 * Class:       ForwardActivity
 * Purpose:     Forwards to FamiliesActivity, passing along the data of the
 *              intent that started this activity.
 */
public class ForwardActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e("FendeLix", "ForwardActivity::onCreate");
        init();
    }

    // /////////////////////////////////////////////////////////////////////////////
    // Initialization step 1 of 2
    // /////////////////////////////////////////////////////////////////////////////
    private void adjustTargetIntent(Intent intentTarget) {
        // We come here on cold start.
        // Intent could be null in case that we a getting here following "App Info" action.
        Intent i = this.getIntent();
        if (i != null) {
            String source = Utilities.acceptNull(i.getStringExtra("source"));
            
            // The reminders check and the following if/else are separate tests, so any source
            // other than "sourceSharedFamilies" also goes through adjustTargetIntentImporter,
            // including "sourceReminders".
            if (source.equals("sourceReminders")) {
            	adjustTargetIntentReminders(intentTarget);
            } 
            if (source.equals("sourceSharedFamilies")) {
            	adjustTargetIntentSharedFamilies(intentTarget);
            } else {
            	adjustTargetIntentImporter(intentTarget);
            }
        }
    }
    
    // /////////////////////////////////////////////////////////////////////////////
    // Initialization step 1 of 3
    // /////////////////////////////////////////////////////////////////////////////
    private void adjustTargetIntentSharedFamilies(Intent intentTarget) {
        
        // myself - Check for valid use
        Intent i = this.getIntent();
        if (i != null) {
        	
        	// Only the share id is copied; the family name is not set on the target intent here.
        	if (i.hasExtra("familyShareId")) {
        		// This sharedfamilies was provided by GCM push notification
        		intentTarget.putExtra("familyShareId", i.getStringExtra("familyShareId"));
        	}
        }
    }

    // /////////////////////////////////////////////////////////////////////////////
    // Initialization step 1 of 3
    // /////////////////////////////////////////////////////////////////////////////
    private void adjustTargetIntentReminders(Intent intentTarget) {
        
        // myself - Check for valid use
        Intent i = this.getIntent();
        if (i != null) {
        	
        	// Each extra is copied only when present, so absent keys stay absent on the target
        	// instead of being set to null.
        	if (i.hasExtra("FamilyName")) {
        		intentTarget.putExtra("FamilyName", i.getStringExtra("FamilyName"));
        	}
        	if (i.hasExtra("forwardToPage")) {
        		intentTarget.putExtra("forwardToPage", i.getStringExtra("forwardToPage"));
        	}
        	if (i.hasExtra("memberIndex")) {
        		intentTarget.putExtra("memberIndex", i.getStringExtra("memberIndex"));
        	}
        }
    }
    
    // /////////////////////////////////////////////////////////////////////////////
    // Initialization step 1 of 3
    // /////////////////////////////////////////////////////////////////////////////
    private void adjustTargetIntentImporter(Intent intentTarget) {
        // Unless a VIEW intent sets them, the target gets fileDownload false and an empty
        // filePathName.
        String filePath = "";
        // We come here on cold start.
        // Intent could be null in case that we a getting here following "App Info" action.
        boolean fileDownload = false;
        Intent i = this.getIntent();
        if (i != null) {
            // Assume app is started at COLD start using OpenFile
            if (i.getAction() != null && i.getAction().equals(android.content.Intent.ACTION_VIEW)) {
                // Make sure IMPORTER is NOT in progress
                if (!Utilities.checkFlag(this, 1048576)) {
                	
                    // Check if the host is the application's own site
                    if (i.getData().getScheme() != null && 
                    	i.getData().getScheme().equalsIgnoreCase("http")) {
                    	
                    	if (i.getData().getHost() != null && 
                    		i.getData().getHost().equalsIgnoreCase("www.tree-app.example")) {
                    		
                            // Deep link parsing: for a data string such as
                            // "...?fname=Smith&mid=12", the text after the first '?' is split on
                            // '&' and each pair on '=', giving FamilyName "Smith" and memberIndex
                            // "12" after urlToText.
                            String queryUri = i.getDataString();
                            String fname = "";
                            String mid = "";
                            String[] uriParts = queryUri.split("\\?");
                            if (uriParts.length >= 2) {
                                String[] queryParts = uriParts[1].split("&");
                                for (String queryPart : queryParts) {
                                    String [] parts = queryPart.split("=");
                                    // Pairs without '=' are skipped, and a repeated key keeps its
                                    // last value.
                                    if (parts.length >= 2) {
                                        String part0 = parts[0];
                                        String part1 = Utilities.urlToText(parts[1]);
                                        if (part0.equalsIgnoreCase("fname")) {
                                            fname = part1;
                                        } else if (part0.equalsIgnoreCase("mid")) {
                                            mid = part1;
                                        }
                                    }
                                }
                                
                                // The calendar page is always requested for a deep link, and a
                                // missing fname or mid is sent as an empty string.
                                intentTarget.putExtra("FamilyName", fname);
                                intentTarget.putExtra("forwardToPage", "pageCalendar");
                                intentTarget.putExtra("memberIndex", mid);
                            }
                                
                            // Returning here skips the fileDownload and filePathName extras, even
                            // when the link had no '?' and nothing was added.
                            return;
                    	}
                    	
                        // Any other http URL is treated as a remote file and passed as the whole
                        // data string, to be downloaded.
                        fileDownload = true;
                        filePath = i.getDataString();
                    } else {
                    	// Non-http schemes pass only the URI path, which is taken as a local file
                    	// path.
                    	filePath = i.getData().getPath();
                    }
                }
            }
        
            Log.e("FendeLix", "familyPath='" + filePath + "'");
        
            intentTarget.putExtra("fileDownload", fileDownload);
            intentTarget.putExtra("filePathName", filePath);
        }
    }
    
    // /////////////////////////////////////////////////////////////////////////////
    // Initialization step 2 of 2
    // /////////////////////////////////////////////////////////////////////////////
    public void init() {
        // FLAG_ACTIVITY_CLEAR_TOP removes any activities above an existing FamiliesActivity, so
        // the user lands on that screen.
        Intent superIntent = new Intent(this, FamiliesActivity.class);
        // setFlags replaces whatever flags were there, so the task flags must be added after it
        // with addFlags.
        superIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	
        superIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // 0x10000000
        superIntent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED); // 0x00200000
        
        // Extras are added before the action and category are set, and adjustTargetIntent does not
        // change either of them.
        adjustTargetIntent(superIntent);
        superIntent.setAction(Intent.ACTION_MAIN);
        superIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        
        startActivity(superIntent);
        // Finishing right after startActivity keeps this relay out of the back stack.
        finish();
    }

    // /////////////////////////////////////////////////////////////////////////////
    // Resume
    // /////////////////////////////////////////////////////////////////////////////
    @Override
    protected void onResume() {
        super.onResume();
        // Because init() finishes the activity during onCreate, this log marks an unexpected
        // resume.
        Log.e("FendeLix", "ForwardActivity::onResume?!?!");
    }

}
