/*
 * Builds a pickable list of Facebook people for the current family: the signed-in user from stored
 * preferences, relatives from "me/family" and friends from "me/friends", merged by id into the
 * shared friends list that backs the list adapter. loadFacebookFriends chains the two asynchronous
 * Graph requests, then marks people already linked in the family database on a background task
 * before sorting and refreshing. A tapped row goes through optionDefault, which uses the launching
 * intent's extras to add a new member, link an existing one or hand the chosen id back to the
 * caller, with finishHim setting the result and closing. facebookAutehnticationInProgress stops
 * onStop from closing the activity while a login, Graph request or member-input screen is pending.
 */
package com.fendelix.free;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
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
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphObject;
import com.fendelix.core.FacebookActivity;
import com.fendelix.core.ImageViewRoundedCorner;
import com.fendelix.free.Member.Sex;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookFriendsActivity extends FacebookActivity {

	/**
	 * Request code for the member-input screen started from the download handler; onActivityResult
	 * matches it to close this activity with that screen's outcome.
	 */
	private final int REQUEST_CODE_FACEBOOK_ADD_MEMBER = 100;
	/**
	 * True while a Facebook step or the member-input screen is pending; while it is false, onStop
	 * finishes the activity as cancelled.
	 */
	private boolean facebookAutehnticationInProgress = true;
	/**
	 * Backs bookmarksListAdapter directly, so loads clear and refill this same list in place;
	 * getFriendById searches it by id to merge relatives, friends and database links.
	 */
	List<FacebookFriend> friends = new ArrayList<FacebookFriend>();
	private final int CONTEXT_MENU_ID = 1;
	private final static int DIALOG_ITEM_SHOW_PROFILE = 1;
	private final static int DIALOG_ITEM_SHOW_TREE = 2;
	private final static int DIALOG_ITEM_REMOVE_BOOKMARK = 3;
	private final static int DIALOG_ID_OPTIONS_MENU = 2;
	static int lastSelectedBookmarkPos = 0;
	private ArrayAdapter<FacebookFriend> bookmarksListAdapter = null;
	/**
	 * Filled in init from the "FamilyName" intent extra.
	 */
	String familyPath = "";

    /**
     * Lowercases the input, then uppercases the first letter at the start and after any
     * whitespace, period or apostrophe; other characters, such as a hyphen, do not start a new
     * word. Example: "o'neil jr." gives "O'Neil Jr.", "HALF-BROTHER" gives "Half-brother", and
     * "2nd cousin" gives "2Nd Cousin" because a digit is not a letter. The argument must be
     * non-null.
     */
    public static String capitalizeString(String string) {
      char[] chars = string.toLowerCase().toCharArray();
      boolean found = false;
      for (int i = 0; i < chars.length; i++) {
        if (!found && Character.isLetter(chars[i])) {
          chars[i] = Character.toUpperCase(chars[i]);
          found = true;
        } else if (Character.isWhitespace(chars[i]) || chars[i]=='.' || chars[i]=='\'') { // You can add other chars here
          found = false;
        }
      }
      return String.valueOf(chars);
    }
    

    /**
     * Adds the signed-in user from stored preferences, using "Unknown" for any missing value,
     * builds the Graph picture URL from the stored id, and marks the entry as an app friend.
     */
    private void addFriendsMyself() {
		FacebookFriend friend = null;
		friend = new FacebookFriend();
		friend.id = Utilities.getGlobalPref(this, "facebook_me_id", "Unknown");
		friend.gender = Utilities.getGlobalPref(this, "facebook_me_gender", "Unknown");
		friend.name_first = Utilities.getGlobalPref(this, "facebook_me_name_first", "Unknown");
		friend.name_last = Utilities.getGlobalPref(this, "facebook_me_name_last", "Unknown");
		friend.relation = getString(R.string.myself);
		friend.photoUrl = "https://graph.facebook.com/" + Utilities.getGlobalPref(this, "facebook_me_id", "Unknown") + "/picture";
		friend.appFriend = true;
		friends.add(friend);
    }
    
	/**
	 * Turns each element of the "me/family" "data" array into a new entry; absent or null fields
	 * keep the constructor defaults, and the relationship is capitalized, e.g. "brother" becomes
	 * "Brother". A missing "id" throws JSONException, which ends the loop but keeps the entries
	 * already added. A response without a graph object only shows a toast.
	 */
	private void addFriendsRelatives(Response response) {
		JSONObject obj = null;
		GraphObject go = null;
		try
		{
			if (response != null)
				go = response.getGraphObject();
			if (go != null)
				obj = go.getInnerJSONObject();
			if (response != null && go != null && obj != null)
			{
				Log.e("FACEBOOK", "response: " + obj.toString());
				JSONArray array = obj.getJSONArray("data");
				for (int x = 0; x < array.length(); x++) 
			    {
			        Object o = array.get(x);
			        FacebookFriend friend = null;
			        JSONObject jobj = (JSONObject) o;
			        friend = new FacebookFriend();
			        friend.id = jobj.getString("id");
			        if (!jobj.isNull("first_name"))
			        	friend.name_first = jobj.getString("first_name");
			        if (!jobj.isNull("last_name"))
			        	friend.name_last = jobj.getString("last_name");
			        if (!jobj.isNull("gender"))
			        	friend.gender = jobj.getString("gender");
			        if (!jobj.isNull("birthday"))
			        	friend.birthday = jobj.getString("birthday");
			        if (!jobj.isNull("email"))
			        	friend.email = jobj.getString("email");
			        if (!jobj.isNull("relationship"))
			        	friend.relation = capitalizeString(jobj.getString("relationship"));
			        if (!jobj.isNull("picture"))
			        	friend.photoUrl = jobj.getJSONObject("picture").getJSONObject("data").getString("url");
				    friends.add(friend);
			        Log.e("FACEBOOK", "NAME: " + friend.name_first);
			    }
			}
			else
				Toast.makeText(this, getString(R.string.fb_relatives_error), Toast.LENGTH_LONG).show();
			
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
		catch (Exception e) {
		}

	}
    
	/**
	 * Merges "me/friends" into the list: if an id already exists (self or a relative), that entry
	 * is only flagged appFriend; otherwise a new app-friend entry is added. The photo URL for new
	 * entries is built from the id, not read from the response.
	 */
	private void addFriendsAppFriends(Response response2) {
		JSONObject obj = null;
		GraphObject go = null;
		try
		{
			if (response2 != null)
				go = response2.getGraphObject();
			if (go != null)
				obj = go.getInnerJSONObject();
			if (response2 != null && go != null && obj != null)
			{
				Log.e("FendeLix", "FACEBOOK ME/FRIENDS response: " + obj.toString());
				JSONArray array = obj.getJSONArray("data");
				boolean found = false;
				for (int x = 0; x < array.length(); x++) 
			    {
			        Object o = array.get(x);
			        JSONObject jobj = (JSONObject) o;
			        // "id" is required here; a missing value throws and ends the merge, keeping
			        // earlier entries.
			        String id = jobj.getString("id");
			        FacebookFriend friend = getFriendById(id);
			        found = false;
			        if (friend != null)
			        {
			        	found = true;
			        	friend.appFriend = true;
			        }
			        if (!found)
					{
						FacebookFriend newfriend = new FacebookFriend();
				        if (!jobj.isNull("id"))
				        	newfriend.id = jobj.getString("id");
				        if (!jobj.isNull("gender"))
				        	newfriend.gender = jobj.getString("gender");
				        if (!jobj.isNull("first_name"))
				        	newfriend.name_first = jobj.getString("first_name");
				        if (!jobj.isNull("last_name"))
				        	newfriend.name_last = jobj.getString("last_name");
				        if (!jobj.isNull("id"))
				        	newfriend.photoUrl = "https://graph.facebook.com/" + jobj.getString("id") + "/picture";
				        newfriend.appFriend = true;
				        
				        friends.add(newfriend);
					}
			    }
			}
			else
				Toast.makeText(this, getString(R.string.fb_friends_error), Toast.LENGTH_LONG).show();
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
		catch (Exception e) {
			Log.e("FendeLix", e.toString());
		}
	}
	
	
	/**
	 * Resets the list to just the user, then requests family and, in that callback, friends, so
	 * relatives are always added before the friends merge. A missing permission only shows a
	 * toast; the request is still sent.
	 */
	private void loadFacebookFriends() {
		Log.e("FendeLix", "loadFacebookFriends");
		facebookAutehnticationInProgress = true;
		// Clearing rather than replacing keeps the adapter bound to the same list.
		friends.clear();
		addFriendsMyself();
		final Session session = Session.getActiveSession();
		if (!session.getPermissions().contains("user_relationships"))
		{
			Toast.makeText(this, getString(R.string.fb_relationships_permission_error), Toast.LENGTH_LONG).show();
		}
		Bundle params = new Bundle();
		params.putString("fields", "id,last_name,first_name,picture,gender,relationship");
		Request request = new Request(session, "me/family", params, null, new Request.Callback() {
			@Override
			public void onCompleted(Response response) {
				addFriendsRelatives(response);
				if (!session.getPermissions().contains("user_friends"))
				{
					Toast.makeText(FacebookFriendsActivity.this, getString(R.string.fb_friends_permission_error), Toast.LENGTH_LONG).show();
				}
				Bundle params = new Bundle();
				params.putString("fields", "id,last_name,first_name,picture,gender");
				Request request2 = new Request(session, "me/friends", params, null, new Request.Callback() {
					@Override
					public void onCompleted(Response response2) {
						// Cleared as soon as the second response arrives, so from here onStop may
						// close the activity.
						facebookAutehnticationInProgress = false;
						addFriendsAppFriends(response2);
						// Reads linked Facebook ids off the UI thread; sorting and refresh run
						// afterwards in onPostExecute on the UI thread, so the alreadyLinked flags
						// are set before rows are redrawn.
						AsyncTask<Integer, Process, Cursor> task = new AsyncTask<Integer, Process, Cursor>() {
							@Override
							protected void onPostExecute(Cursor result) {
								super.onPostExecute(result);
								Collections.sort(friends, new NamesComparator());
								refresh();
							}																
							@Override
							protected Cursor doInBackground(Integer... arg0) {
								FamilyDbSource dbManager = new FamilyDbSource(FacebookFriendsActivity.this, getIntent().getStringExtra("FamilyName"));
								dbManager.open();
								Cursor cursor = dbManager.getAllFacebookIds();
								// On an empty cursor moveToFirst leaves isAfterLast true, so the
								// loop body never runs.
								cursor.moveToFirst();
								FacebookFriend friendCur = null;
								while (!cursor.isAfterLast()) {
									// Each row's "info" value is matched against entry ids;
									// unmatched ids are ignored.
									String fid = cursor.getString(cursor.getColumnIndex("info"));
									friendCur = getFriendById(fid);
									if (friendCur != null)
										friendCur.alreadyLinked = true;
							        cursor.moveToNext();
								}
								cursor.close();
								dbManager.close();
								return null;
							}
						};
						// The argument is unused by doInBackground.
						task.execute((Integer)null);
					}
				});
				request2.executeAsync();
			}
		});
		request.executeAsync();
	}
	
	/**
	 * Linear search returning the first entry whose id equals the argument, or null; a null
	 * argument never matches, since equals(null) is false.
	 */
	FacebookFriend getFriendById(String id)
	{
		FacebookFriend fr = null;
		for (Iterator<FacebookFriend> iterator = friends.iterator(); iterator.hasNext();) {
			fr = iterator.next();
			if (fr.id.equals(id))
				return fr;
		}
		return null;
	}
		

	/**
	 * Overriden to accomodate with custom settings
	 */
	@Override
	protected void onPause() {
		Log.e("FendeLix", "FacebookFriendsActivity::onPause");
		CustomActivity.onPauseCustom(this);
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Leaving the screen while nothing is pending finishes it with a cancelled result.
		if (!facebookAutehnticationInProgress)
			finishHim(false, null);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem aItem) {
		boolean result = false;
		// Menu handling is delegated to Utilities; the switch adds no cases of its own.
		result = Utilities.onOptionsItemSelected(this, aItem.getItemId());
		switch (aItem.getItemId()) {
		default:
			break;
		}
		return result;
	}
	
	@Override
	protected void onResume() {
		CustomActivity.onResumeCustom(this);
		super.onResume();
	}

    private void updateEmptyText() {
    	View textEmpty = findViewById(R.id.empty_text);
        // The empty text is visible only when the list has no entries.
        textEmpty.setVisibility(friends.isEmpty()?View.VISIBLE:View.GONE);
    }
    
    
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
	    super.onActivityResult(requestCode, resultCode, data);
	    switch (requestCode)
	    {
	    	// Only the add-member request is handled; RESULT_OK and its data are passed on to this
	    	// activity's caller.
	    	case REQUEST_CODE_FACEBOOK_ADD_MEMBER: finishHim((resultCode == RESULT_OK), data); break;
	    }
    }

	/**
	 * With a bitmap the view is rounded, centered and unpadded; with null it shows the default
	 * resource fit-to-center with 3dp padding, e.g. 6px at density 2.0.
	 */
	private void setMemberPhoto(ImageViewRoundedCorner bmImage, Bitmap b, int defaultResource) 
	{
		if (b != null)
		{
			bmImage.setRounded(true);
			bmImage.setScaleType(ScaleType.CENTER);
    		bmImage.setPadding(0, 0, 0, 0);
			bmImage.setImageBitmap(b);
		}
		else
		{
			float scale = bmImage.getResources().getDisplayMetrics().density;
			   int px_2 = (int) (3 * scale);
			   bmImage.setRounded(false);
	    		bmImage.setScaleType(ScaleType.FIT_CENTER);
	    		bmImage.setPadding(px_2, px_2, px_2, px_2);
				bmImage.setImageResource(defaultResource);
		}
	}

	/**
	 * Binds the custom row adapter and click handler to friends only when the layout contains the
	 * list view.
	 */
	private void init() 
	{
		familyPath = Utilities.getFamilyPath(this, getIntent().getStringExtra("FamilyName"));
		ListView membersListView = (ListView)findViewById(R.id.bookmarksx_listview);
		if (membersListView != null)
		{
			bookmarksListAdapter = new ArrayAdapter<FacebookFriend>(this, R.layout.members_item_extra, friends){
		  		  
		  		  @Override
		  		  public View getView(final int position, View convertView, ViewGroup parent) {
		  			// Recycled rows are reused; each getView call starts a fresh photo download
		  			// for the row.
		  			View view = convertView;
		  			if (view == null) {
		  				LayoutInflater inflater = getLayoutInflater();
		  				view = inflater.inflate(R.layout.members_item_extra, null);
		  			}
					final FacebookFriend friend = (FacebookFriend) friends.get(position);
					if (friend != null) {
						final TextView tv = (TextView)view.findViewById(R.id.label);
						final TextView tvBirth = (TextView)view.findViewById(R.id.birth_text);
						tvBirth.setText(friend.relation);
						ImageView iv = (ImageView)view.findViewById(R.id.icon);
						tv.setText(friend.name_last + ", " + friend.name_first);
						// The placeholder goes in first so a recycled row does not keep the
						// previous person's photo while the download runs.
						setMemberPhoto((ImageViewRoundedCorner)iv, null, R.drawable.all_members);
						new DownloadImageTask((ImageViewRoundedCorner)iv, friend.alreadyLinked)
							.execute(new String[] { friend.photoUrl });
						ImageView iv_extra1 = (ImageView)view.findViewById(R.id.extra);
						// The app badge is shown only for people flagged as app friends.
						if (friend.appFriend)
						{
							iv_extra1.setImageResource(R.drawable.icon);
							iv_extra1.setVisibility(View.VISIBLE);
						}
						else
						{
							iv_extra1.setImageResource(R.drawable.empty);
							iv_extra1.setVisibility(View.GONE);							
						}
						// Dimmed to 60 of 255 (about 24% opacity) until the download finishes;
						// DownloadImageTask then restores 255 unless the person is already linked.
						iv.setAlpha(60);
						// Already-linked people get grey text and a dimmed badge; optionDefault
						// refuses to select them.
						if (friend.alreadyLinked)
						{
							tv.setTextColor(Color.LTGRAY);
							tvBirth.setTextColor(Color.LTGRAY);
							iv_extra1.setAlpha(60);
						}
						else
						{
							tv.setTextColor(Color.BLACK);
							tvBirth.setTextColor(Color.DKGRAY);
							iv_extra1.setAlpha(255);
						}
					}     		        	    
					return view;    
		  		  }
		  		 
		  	  };

		  	  membersListView.setAdapter(bookmarksListAdapter);		  	  
	  	  	  membersListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		  		  @Override
		  		  public void onItemClick(AdapterView<?> list, View view, int position, long id) {
		  			  optionDefault(friends.get(position));
		  		  };
		  	  });

		}
	}

	/**
	 * Linked people only get a toast. In "select_mode" the Facebook id and "first last" name go
	 * back to the caller; otherwise an empty "memberIndex" extra means add a new member and a
	 * present one means link that member.
	 */
	private void optionDefault(FacebookFriend friend) {
		if (friend.alreadyLinked)
		{
			Toast.makeText(this, getString(R.string.member_already_linked_fb), Toast.LENGTH_LONG).show();			
		}
		else
		{
			if (!getIntent().getBooleanExtra("select_mode", false))
			{		
				String memberId = getIntent().getStringExtra("memberIndex");
				if (Utilities.isEmpty(memberId))
					optionDefaultMemberAdd(friend);
				else
					optionDefaultMemberLink(friend, memberId);
			}
			else
			{
				Intent intent = new Intent();
				intent.putExtra("fb_user_id", friend.id);
				intent.putExtra("user_name", friend.name_first + " " + friend.name_last);
				finishHim(true, intent);
			}
		}
	}

	/**
	 * Stores an info record of type 310 pairing memberId with the Facebook id, then finishes with
	 * RESULT_OK.
	 */
	private void optionDefaultMemberLink(FacebookFriend friend, String memberId) {
		FamilyDbSource dbManager = new FamilyDbSource(this, getIntent().getStringExtra("FamilyName"));
		dbManager.open();
		dbManager.insertInfo(-1, 310, memberId, friend.id, "","","",true, -1); 
		dbManager.close();
		finishHim(true, null);
	}

	/**
	 * Returns picture.data.url from the response, or "" when it is absent or cannot be parsed; ""
	 * makes the caller skip the download. A response without a graph object also shows a toast.
	 */
	private String retrieveMemberPhoto(Response response2) {
		JSONObject obj = null;
		GraphObject go = null;
		
		String photoUrl = "";
		if (response2 != null)
			go = response2.getGraphObject();
		if (go != null)
			obj = go.getInnerJSONObject();
		if (response2 != null && go != null && obj != null)
		{
			Log.e("FACEBOOK", "response: " + obj.toString());
			try
			{
				photoUrl = obj.getJSONObject("picture").getJSONObject("data").getString("url");
			}
			catch (JSONException e) {
			}
			catch (Exception e) {
			}
		}
		else
			Toast.makeText(this, getString(R.string.member_photo_retrieval_error), Toast.LENGTH_LONG).show();
		return photoUrl;
	}
	
	/**
	 * Fetches and decodes one image URL off the UI thread; any failure yields a null bitmap, which
	 * setMemberPhoto turns into the placeholder.
	 */
	private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
		ImageViewRoundedCorner bmImage;
		boolean dimmed = false;
		public DownloadImageTask(ImageViewRoundedCorner bmImage, boolean dimmed) {
			this.bmImage = bmImage;
			this.dimmed = dimmed;
		}

		protected Bitmap doInBackground(String... urls) {
			String urldisplay = urls[0];
			Bitmap mIcon11 = null;
			try {
				InputStream in = new URL(urldisplay).openStream();
				mIcon11 = BitmapFactory.decodeStream(in);
				in.close();
			} catch (Exception e) {
				Log.e("Error", e.getMessage());
				e.printStackTrace();
			}
			return mIcon11;
		}

		/**
		 * Scales to 40x45 dp, e.g. 60x67 px at density 1.5 because the int cast truncates 67.5,
		 * then applies the linked dimming.
		 */
		protected void onPostExecute(Bitmap result) {
			float scale = bmImage.getResources().getDisplayMetrics().density;
			int WIDTH = (int) (40 * scale);
			int HEIGHT = (int) (45 * scale);
			Bitmap b = Utilities.smartScaledBitmap(result, true, WIDTH, HEIGHT, false);
			setMemberPhoto(bmImage, b, R.drawable.all_members);
			if (dimmed)
				bmImage.setAlpha(60);
			else
				bmImage.setAlpha(255);
		}
	}



	/**
	 * Gender comes from the boolean "gender" extra when present (true means female). Otherwise, if
	 * Facebook gave a gender, "female" in any case maps to female and any other non-empty value to
	 * male; with neither source it stays unknown.
	 */
	private void optionDefaultMemberAdd(final FacebookFriend friend) {
		Sex gender;
		if (getIntent().hasExtra("gender"))
		{
			if (getIntent().getBooleanExtra("gender", false))
				gender = Sex.SEX_FEMALE;
			else
				gender = Sex.SEX_MALE;
		}
		else 
			gender = Sex.SEX_UNKNOWN;
		if (gender.equals(Sex.SEX_UNKNOWN) && !Utilities.isEmpty(friend.gender))
		{
			if (friend.gender.equalsIgnoreCase("female"))
				gender = Sex.SEX_FEMALE; 
			else
				gender = Sex.SEX_MALE; 
		}
		final Sex genderF = gender; 
		// Set before the request so leaving during the photo lookup does not close the activity.
		facebookAutehnticationInProgress = true;
		final ProgressDialog progressBar = new ProgressDialog(this);
		// Not cancelable, so the user waits for the lookup and download to end.
		progressBar.setCancelable(false);
		progressBar.setMessage(getString(R.string.retrieving_photo) + "\n\n");
		progressBar.setIndeterminate(true);
	    progressBar.show();
		Bundle params = new Bundle();
		params.putString("fields","gender,picture.type(large)");
		
		Request request = new Request(Session.getActiveSession(), friend.id, params, null, new Request.Callback() {
			@Override
			public void onCompleted(Response response2) {
				// Cleared on response; set again in the handler just before the member-input
				// screen opens.
				facebookAutehnticationInProgress = false;
				// RETRIEVE PHOTO
				String photoOnServer = retrieveMemberPhoto(response2);
				// Local target file named after the Facebook id.
				String photoOnDisk = Utilities.prepareDirFiles() + "/" + friend.id + ".xxx";
				
				// Runs after the download completes or, when there is no photo, immediately;
				// msg.obj carries the local path, and the empty message gives null, so the member
				// screen opens without a photo. Its result returns through onActivityResult.
				Handler downloadHandler = new Handler() {
					@Override
					public void handleMessage(Message msg) 
					{
						facebookAutehnticationInProgress = true;
						boolean hasGender = !genderF.equals(Member.Sex.SEX_UNKNOWN);
						boolean genderFemale = genderF.equals(Member.Sex.SEX_FEMALE);
						Utilities.addMemberInput(FacebookFriendsActivity.this, REQUEST_CODE_FACEBOOK_ADD_MEMBER, hasGender, genderFemale, friend.name_first, friend.name_last, (String)msg.obj, friend.id);
					}
				};
				
				// Downloads only when a URL was found; otherwise dismisses the progress dialog and
				// fires the handler directly.
				if (!Utilities.isEmpty(photoOnServer))
					Utilities.downloadFileProgress(FacebookFriendsActivity.this, photoOnServer, photoOnDisk, downloadHandler, progressBar, getString(R.string.downloading_photo));
				else
				{
					progressBar.dismiss();
					downloadHandler.sendEmptyMessage(0);
				}
			}
		});
		request.executeAsync();
	}
	
	/**
	 * Loads only when the "facebook_login_progress" preference is 0; a closed session or a failed
	 * login check starts the login instead of loading.
	 */
	@Override
    protected void onCreate(Bundle savedInstanceState) 
	{
    	Log.e("FendeLix", "FacebookFriendsActivity::onCreate");
        super.onCreate(savedInstanceState);

		boolean fine = CustomActivity.onCreateCustom(this, R.layout.facebook_friends, "", R.drawable.bookmark_icon, getIntent().getStringExtra("FamilyName"), -1);
		if (fine)
			init();

		if (Utilities.getGlobalPref(this, "facebook_login_progress", 0) == 0)
		{
			Session session = Session.getActiveSession();
			Log.e("FendeLix", "SESSION: isOpened(" + session.isOpened() +") isClosed(" + session.isClosed() + ") STATE=" + session.getState().toString());
			
			if (!session.isOpened() || !Utilities.isFacebookLogedin(this))
			{
				Utilities.facebookLogin(this, progressBar);
			}
			else
				loadFacebookFriends();
		}
    }

	/**
	 * Builds the icon menu for CONTEXT_MENU_ID; any other id goes to CustomActivity, then to the
	 * superclass if that returns null.
	 */
	@Override
    protected Dialog onCreateDialog(int id) 
	{
		Dialog dialog = null;
		
		Resources resources = getResources();

		IconContextMenu iconMenu = null;
		switch (id) {
		case CONTEXT_MENU_ID: iconMenu = new IconContextMenu(this, CONTEXT_MENU_ID);
			iconMenu.addItem(resources, getString(R.string.show_profile), R.drawable.profile, DIALOG_ITEM_SHOW_PROFILE);
			iconMenu.addItem(resources, getString(R.string.show_tree), R.drawable.graph_new, DIALOG_ITEM_SHOW_TREE);
			iconMenu.addItem(resources, getString(R.string.remove_bookmark), R.drawable.bookmark_remove, DIALOG_ITEM_REMOVE_BOOKMARK);
			iconMenu.setOnClickListener(iconContextMenuClickListener);
			dialog = iconMenu.createMenu("");
			break;
		default:
			dialog = CustomActivity.onCreateDialogCustom(this, id);
			if (dialog == null)
		        dialog = super.onCreateDialog(id);
			break;
		}		
		
		return dialog;
	}

	IconContextMenu.IconContextMenuOnClickListener iconContextMenuClickListener = new IconContextMenu.IconContextMenuOnClickListener() {
		@Override
		public void onClick(int menuId) 
		{
			switch (menuId)	
			{	

			}
		}
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.common, menu);
		return true;
	}
	

	/**
	 * Orders by last name, then first name, both ignoring case, e.g. "Smith, Anna" before "smith,
	 * bob"; the "Unknown" default sorts among names starting with U.
	 */
	class NamesComparator implements Comparator<FacebookFriend> {
		public int compare(FacebookFriend f1, FacebookFriend f2) {
			int result = 0;
			result = f1.name_last.compareToIgnoreCase(f2.name_last);
			if (result == 0)
				result = f1.name_first.compareToIgnoreCase(f2.name_first);
			return result;
		}
	}
	
	/**
	 * Hides the loading views; the list is shown and redrawn only when it has entries, and the
	 * empty text is updated either way.
	 */
	private void refresh() 
	{
		findViewById(R.id.progress).setVisibility(View.GONE);
		findViewById(R.id.loading).setVisibility(View.GONE);
		if (!friends.isEmpty())
		{
			findViewById(R.id.title_label).setVisibility(View.VISIBLE);
			ListView membersListView = (ListView)findViewById(R.id.bookmarksx_listview);
			membersListView.setVisibility(View.VISIBLE);
			membersListView.invalidateViews();
			membersListView.postInvalidate();
			bookmarksListAdapter.notifyDataSetChanged();
		}
		updateEmptyText();
	}
    
    /**
     * Status 0 equals RESULT_CANCELED; data, when given, is returned with the result.
     */
    private void finishHim(boolean ok, Intent data)
	{
		Log.e("FendeLix", "finishHim!!!");
		int status = 0;
		if (ok)
			status = RESULT_OK;
		if (data == null)
			setResult(status);
		else
			setResult(status, data);

		finish();
	}


	/**
	 * Reloads the list when the Facebook login check passes; otherwise only refreshes the current
	 * view.
	 */
	@Override
	public String call() throws Exception 
	{
		if (Utilities.isFacebookLogedin(this))			
			loadFacebookFriends();
		else
			refresh();
		return null;
	}	
	
	/**
	 * Every field starts non-null, so the name defaults show as "Unknown, Unknown" and id
	 * comparisons in getFriendById never see a null id.
	 */
	class FacebookFriend
	{
		FacebookFriend()
		{
			name_first = "Unknown";
			name_last = "Unknown";
			photoUrl = "";
			id = "";
			gender = "";
			birthday = "";
			email = "";
			relation = "";
			appFriend = false;
			alreadyLinked = false;
		}
		String name_first;
		String name_last;
		String photoUrl;
		String id;
		String gender;
		String birthday;
		String email;
		String relation;
		boolean appFriend;
		boolean alreadyLinked;
	}
}
