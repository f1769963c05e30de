/*
 * Shows family members' events month by month: a looping ViewPager of month labels picks a month,
 * and the list below shows members whose selected event types fall in that month. Each month
 * number from 1 to 12 also serves as a loader id. onCreateLoader builds a MyAsyncTaskLoader that
 * queries the family database off the UI thread, and onLoadFinished swaps the cursor into mAdapter
 * and posts it to LoadHandler, which hides the progress bar and shows a hint when the month has no
 * rows. Option dialogs change event types, filters, sort order, reminders and date format, then
 * call refresh() to reload. CheckDatesFormatTask scans stored dates on a worker thread and asks,
 * one date at a time through a one-slot BlockingQueue, whether to rewrite each date in the chosen
 * format.
 */
package com.fendelix.free;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fendelix.core.CustomDatePickerView;
import com.fendelix.core.ImageViewRoundedCorner;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Acts as its own LoaderManager callbacks; the loader ids are the month numbers passed to
 * updateList, and each id keeps its own loader and cached cursor.
 */
public class CalendarActivity extends FragmentActivity implements LoaderManager.LoaderCallbacks<Cursor> {
	/**
	 * Fourteen page labels: December, January through December, then January again. The two outer
	 * copies let the pager wrap around, so positions 1 to 12 equal month numbers.
	 */
	String [] months = null;
	/**
	 * Loaders whose query has not finished yet; onDestroy checks this list to decide whether the
	 * database can close now. Any check-then-act on it must hold its lock, as onDestroy and
	 * loadInBackground do.
	 */
	List<AsyncTaskLoader> runningLoaders = Collections.synchronizedList(new ArrayList<AsyncTaskLoader>());
	/**
	 * Set by onDestroy while loaders are still running; the last loader to finish then closes the
	 * database instead.
	 */
	boolean pleaseCloseDb = false;
	/**
	 * Month ids whose result LoadHandler has received. updateList reuses the loader's cached
	 * cursor for these and forces a fresh query for any other month; refresh() clears the set so
	 * every month reloads on its next visit.
	 */
	private Set<Integer> loadedMonths = new HashSet<Integer>();
	/**
	 * True from onPause until the end of the next onResume; together with loadInProgress it tells
	 * onResume that a load was interrupted by the pause.
	 */
	boolean activityPaused = false;
	/**
	 * Set when updateList starts a load and cleared by LoadHandler once the shown month's result
	 * arrives.
	 */
	boolean loadInProgress = false;
	/**
	 * One-slot hand-off from the answer dialog on the UI thread to CheckDatesFormatTask, which
	 * blocks in take() until a 1 (update) or a 0 (keep) arrives.
	 */
	BlockingQueue<Integer> queue = new ArrayBlockingQueue<Integer>(1);
	/**
	 * Apply-to-all checkbox of the most recent date prompt; the button listener reads its state
	 * when a button is pressed.
	 */
	CheckBox cbApply = null;
	/**
	 * Once true, CheckDatesFormatTask stops prompting and applies updateChangeResponse to every
	 * remaining mismatched date.
	 */
	boolean updateApplyToAll = false;
	/**
	 * The last prompt's answer, true for Yes. With updateApplyToAll set, Yes updates all remaining
	 * dates and No ends the scan.
	 */
	boolean updateChangeResponse = false;
	
	@Override
	protected void onPause() {
		Log.e("FendeLix", "BirthdaysActivity::onPause");

		CustomActivity.onPauseCustom(this);

		super.onPause();

		// Set after the framework pause so the next onResume can tell a return from the background
		// apart from the first resume after onCreate.
		activityPaused = true;
	}

	/**
	 * Snapshots of the Utilities change counters taken by levelsUpToDate, -1 before the first
	 * snapshot. onResume compares them with the current counters to learn what changed while the
	 * activity was away.
	 */
	private int levelMemberPhotoChange = -1;
	private int levelMemberNotesChange = -1;
	private int levelMembersChange = -1;
	private int levelNamesFormatList = -1;

	/**
	 * Copies the current counters, so later resumes react only to changes made after this point.
	 */
	private void levelsUpToDate() {
		levelMemberPhotoChange = Utilities.getLevelMemberPhotoChange(this);
		levelMemberNotesChange = Utilities.getLevelMemberNotesChange(this);
		levelMembersChange = Utilities.getLevelMembersChange(this);
		levelNamesFormatList = Utilities.getLevelNamesFormatList(this);
	}
	
	@Override
	protected void onResume() {
		Log.e("FendeLix", "BirthdaysActivity::onResume");

		CustomActivity.onResumeCustom(this);

		super.onResume();
		
		// Member or notes changes can alter which rows belong to the month, so every loader has to
		// query again through refresh().
		if (levelMemberNotesChange < Utilities.getLevelMemberNotesChange(this) ||
			levelMembersChange < Utilities.getLevelMembersChange(this)) {
			Log.e("FendeLix", "Loader Restart!!!!! ");
			refresh();
		}
		else if (levelMemberPhotoChange < Utilities.getLevelMemberPhotoChange(this) ||
				 levelNamesFormatList < Utilities.getLevelNamesFormatList(this)) {
			ListView lv = (ListView) findViewById(R.id.list);					
			lv.invalidateViews();
		}
		else if (activityPaused &&
				 loadInProgress) {
			Log.e("FendeLix", "Resume list!!!!! ");
			updateList(monthLast);
		}

		// Taken after reacting, so the same change does not trigger again on the next resume.
		levelsUpToDate();

		activityPaused = false;
	}
	
	private static String lookupMonthKeyByIndex(int month) {
		String monthKey = "Jan";
		
		if (month == 1) monthKey = "Jan";
		else if (month == 2) monthKey = "Feb";
		else if (month == 3) monthKey = "Mar";
		else if (month == 4) monthKey = "Apr";
		else if (month == 5) monthKey = "May";
		else if (month == 6) monthKey = "Jun";
		else if (month == 7) monthKey = "Jul";
		else if (month == 8) monthKey = "Aug";
		else if (month == 9) monthKey = "Sep";
		else if (month == 10) monthKey = "Oct";
		else if (month == 11) monthKey = "Nov";
		else if (month == 12) monthKey = "Dec";		
		
		return monthKey;
	}
	
	/**
	 * Shows the progress bar, clears the list and asks the loader with this month's id for a
	 * cursor; the result arrives later in onLoadFinished and LoadHandler. monthLast is set here so
	 * those callbacks can skip results for months the user has already left.
	 */
	private void updateList(int month) {
		// Initialize the ListView with the cursor.

		ListView lv = (ListView) findViewById(R.id.list);
		// Detaching the adapter keeps the previous month's rows off screen while the new month
		// loads.
		lv.setAdapter(null);

		ProgressBar pb = (ProgressBar) findViewById(R.id.progress);
		pb.setVisibility(View.VISIBLE);

		TextView tv = (TextView) findViewById(R.id.empty_text);
		tv.setVisibility(View.GONE);

		loadInProgress = true;
		monthLast = month;

		LoaderManager lm = getSupportLoaderManager();
		if (lm != null) {
			// A month is first-time when no result for it has reached LoadHandler since the last
			// refresh().
			boolean isFirstTime = !loadedMonths.contains(monthLast);
			Loader<Cursor> loader = lm.getLoader(monthLast);
			// When no loader exists, initLoader creates one through onCreateLoader. For a month
			// already loaded, it reuses the loader, which hands its cached cursor back to
			// onLoadFinished without querying.
			if (loader == null ||
				!isFirstTime) {
				// 1. Create (initLoader) a new loader, if necessary.
				loader = lm.initLoader(monthLast, null, mCallbacks);
			}
			
			// MyAsyncTaskLoader does not override onStartLoading, so no query runs until
			// forceLoad. Example: after refresh() the loader for month 3 still exists, but 3 is no
			// longer in loadedMonths, so initLoader is skipped and forceLoad reruns the query with
			// the new settings.
			if (isFirstTime) {
				// 2. Force the new loader to load data, if exists but wasn't started yet or possibly inactive.
				loader.forceLoad();				
			}
		}
	}

	/**
	 * Rereads the chosen event types and forgets which months are loaded, so the shown month, and
	 * every month visited later, runs a fresh query.
	 */
	private void refresh() {
		eventsSelected = Utilities.loadCalendarEvents(this);
		loadedMonths.clear();

		updateList(monthLast);
	}
	
	/**
	 * Builds the month pager and the list and arrow listeners, then selects the current month's
	 * page, which starts the first load. It must run after dbManager, mCallbacks and loadHandler
	 * are set, because that page selection reaches updateList and the loaders.
	 */
	private void init() {

		final ViewPager g = (ViewPager) findViewById(R.id.gallery);

		months = new String[]{
				getString(R.string.december),
				getString(R.string.january),
				getString(R.string.february),
				getString(R.string.march),
				getString(R.string.april),
				getString(R.string.may),
				getString(R.string.june),
				getString(R.string.july),
				getString(R.string.august),
				getString(R.string.september),
				getString(R.string.october),
				getString(R.string.november),
				getString(R.string.december),
				getString(R.string.january),
			    };

		PagerAdapter adapter = new PagerAdapter() {

			@Override
			public int getCount() {
				return months.length;
			}

			@Override
			public void destroyItem(ViewGroup collection, int position, Object object) {
				collection.removeView((View) object);
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}
			
			@Override
			public Object instantiateItem(ViewGroup collection, int position) {
				View row = getLayoutInflater().inflate(R.layout.month_item, null);

				String month = months[position];

				TextView tv = (TextView) row.findViewById(R.id.label);
				tv.setText(month);

				// Calendar.MONTH is zero-based, so adding 1 gives the page position of the current
				// month. The wrap pages 0 and 13 never get the note, because the sum is always 1
				// to 12.
				if (Calendar.getInstance().get(Calendar.MONTH) + 1 == position) {
					TextView tvNote = (TextView) row.findViewById(R.id.note);
					tvNote.setVisibility(View.VISIBLE);
				}
				
				// isViewFromObject compares identity, so the object returned must be this very row
				// that was added to the pager.
				collection.addView(row, 0);

				return row;
			}
		};

		g.setAdapter(adapter);
		g.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				
				// Slide months loop!
				 
				Log.e("FendeLix", "onPageSelected!");
				
				// With 14 pages, landing on page 0 jumps without animation to page 12 (December),
				// and landing on page 13 jumps to page 1 (January), so the months loop. The jump
				// calls onPageSelected again with the real month.
				int pageCount = g.getAdapter().getCount(); 
				
				if (position == 0) {
					g.setCurrentItem(pageCount - 2, false);
				}
				else if (position == pageCount - 1) {
					g.setCurrentItem(1, false);
				}
				else if (monthLast != position) {
					int monthCurrent = Calendar.getInstance().get(Calendar.MONTH) + 1;
					
	    			// When browsing is not allowed, any page other than the current month is
	    			// undone and a promotion is shown instead. Otherwise the month loads, and
	    			// moving away from the current month is counted.
	    			if (!allowNavigation &&
	    				monthCurrent != position) {
	    				g.setCurrentItem(Calendar.getInstance().get(Calendar.MONTH) + 1, false);
	    				Utilities.calendarBrowsePromotion(CalendarActivity.this);
	    			}
	    			else {
						updateList(position);
	    				
	    				if (monthCurrent != position) {
		    				Utilities.incrementCalendarBrowseCount(CalendarActivity.this);
	    				}
	    			}
				}					
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}
			
			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});

		// Loaded before the page change below, because the loader started by that change reads
		// this list.
		eventsSelected = Utilities.loadCalendarEvents(this);
		// The listener is already attached and monthLast is still -1, so selecting this page runs
		// onPageSelected and loads the current month.
		g.setCurrentItem(Calendar.getInstance().get(Calendar.MONTH) + 1);

		final ListView lv = (ListView) findViewById(R.id.list);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Rows are positions in mAdapter's cursor; each row is turned into a Member only
				// to read its id for the profile screen.
				Object itemAtPosition = lv.getItemAtPosition(position);
				Member member = FamilyDbSource.cursorToMember((Cursor) itemAtPosition);

				Utilities.gotoProfileActivity(CalendarActivity.this, member.getId(), true);
			}
		});

		ImageView ivLeft = (ImageView) findViewById(R.id.left_arrow);
		ivLeft.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// From January (1) this selects page 0, which onPageSelected turns into December.
				// Likewise, the right arrow from December selects page 13 and ends on January.
				g.setCurrentItem(monthLast - 1, true);
			}
		});

		ImageView ivRight = (ImageView) findViewById(R.id.right_arrow);
		ivRight.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				g.setCurrentItem(monthLast + 1, true);
			}
		});
	}
	
	/**
	 * Set to this activity in onCreate; updateList passes it to initLoader.
	 */
	private LoaderManager.LoaderCallbacks<Cursor> mCallbacks;

	/**
	 * Binds the shown month's cursor rows into member rows. Its cursor is swapped in by
	 * onLoadFinished and set to null by onLoaderReset.
	 */
	android.support.v4.widget.CursorAdapter mAdapter = new android.support.v4.widget.CursorAdapter(this, null, 0) {  
		@Override  
		public View newView(Context context, Cursor cursor, ViewGroup parent) {   
			final LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
			final View view = inflater.inflate(R.layout.members_item_extra, parent, false);  
			return view;  
		}  

		@Override  
		public void bindView(View view, Context context, Cursor cursor) {
			TextView tv;
			TextView birthText;
			ImageView iv;
			ImageView ivExtra1;
			ImageView ivExtra2;
			ImageView ivExtra3;
			ImageView ivExtra4;
			
			// On the first bind of a row view, finds its views once and caches them in a
			// ViewHolderExtra tag, so later binds of the reused view skip findViewById.
			if (view.getTag() == null) {
				tv = (TextView) view.findViewById(R.id.label);
				birthText = (TextView) view.findViewById(R.id.birth_text);
				iv = (ImageView) view.findViewById(R.id.icon);
				ivExtra1 = (ImageView) view.findViewById(R.id.extra);
				ivExtra2 = (ImageView) view.findViewById(R.id.extra2);
				ivExtra3 = (ImageView) view.findViewById(R.id.extra3);
				ivExtra4 = (ImageView) view.findViewById(R.id.extra4);

				// coding by performance
				MembersActivity.ViewHolderExtra h = new MembersActivity.ViewHolderExtra();
				
				h.tv = tv;
				h.birthText = birthText;
				h.iv = iv;
				h.ivExtra1 = ivExtra1;
				h.ivExtra2 = ivExtra2;
				h.ivExtra3 = ivExtra3;
				h.ivExtra4 = ivExtra4;
				
				view.setTag(h);
			}
			else {
				MembersActivity.ViewHolderExtra h = (MembersActivity.ViewHolderExtra) view.getTag();
				tv=h.tv;
				birthText=h.birthText;
				iv=h.iv;
				ivExtra1=h.ivExtra1;
				ivExtra2=h.ivExtra2;
				ivExtra3=h.ivExtra3;
				ivExtra4=h.ivExtra4;
			}

			// The row's date column, read at most once and only when eventsSelected is non-empty,
			// becomes the extra text that fillMemberLayout shows with the member.
			String customLine = "";
			for (Integer type : eventsSelected) {
				String date = Utilities.acceptNull(cursor.getString(cursor.getColumnIndex("date")));
				
				if (!Utilities.isEmpty(date)) {
					if (!Utilities.isEmpty(customLine)) {
						customLine = customLine + ", ";
					}
					customLine += date;
				}
				break;
			}

			Utilities.fillMemberLayout(CalendarActivity.this,
					   				   FamilyDbSource.cursorToMember(cursor),
		               				   familyPath, tv,
									   birthText,
									   (ImageViewRoundedCorner) iv,
									   false,
									   false,
									   customLine);

			// Only while the shown month is the current month: rows whose date falls on today get
			// the highlighted background and all others the plain one. Both branches set a
			// background because list row views are reused.
			if (monthLast == Calendar.getInstance().get(Calendar.MONTH) + 1) {
				RelativeLayout parent = (RelativeLayout) tv.getParent();
				if (parent != null) {
					String reDate = "";

					String format = Utilities.loadFamilyDateFormat(CalendarActivity.this);

					// Numeric formats match today's day with an optional leading zero. Example for
					// 5 March (Calendar.MONTH 2, day 5) with month first: .*(^|\D)0?3-0?5($|\D).*
					// matches 03-05-1950 and 3-5-1950 but not 03-15-1950.
					if (format.equalsIgnoreCase("date_format_month_number_first") ||
						format.equalsIgnoreCase("date_format_month_number_second")) {
						int day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
						int month = Calendar.getInstance().get(Calendar.MONTH);
						String day2Digits = day + "";					

						day2Digits = day2Digits.length() == 1 ? "0?" + day2Digits : day2Digits;

						if (format.equalsIgnoreCase("date_format_month_number_first")) {
							reDate = ".*(^|\\D)"
								     + (month < 10 ? "0?" : "") + monthLast
								     + "-"
								     + day2Digits
								     + "($|\\D)"
								     + ".*";
						}
						else {
							reDate = ".*(^|\\D)"
								     + day2Digits
								     + "-"
								     + (month < 10 ? "0?" : "") + monthLast
								     + ".*";
						}
					} else {
						// Name formats match the month short name, lower-cased in the UI locale
						// like the stored date below, against today's day. The third argument is
						// true for the two format keys without a language suffix. With short name
						// S and day 5, month-first gives .*S\D*0?5.* and day-first gives
						// .*(^|\D)0?5\D*S.*.
						String month3Letters = Utilities.getMonthShortName(CalendarActivity.this, monthLast, format.equalsIgnoreCase("date_format_month_name_first") || format.equalsIgnoreCase("date_format_month_name_second")).toLowerCase(getResources().getConfiguration().locale); 

						String day2Digits = Calendar.getInstance().get(Calendar.DAY_OF_MONTH) + "";
						day2Digits = day2Digits.length() == 1 ? "0?" + day2Digits : day2Digits;

						if (format.equalsIgnoreCase("date_format_month_name_first") ||
							format.equalsIgnoreCase("date_format_month_name_first_lang_" + getLangKey())) {
							reDate = ".*" + month3Letters
								     + "\\D*"
								     + day2Digits
								     + ".*";
						}
						else {
							reDate = ".*(^|\\D)" + day2Digits
								     + "\\D*"
								     + month3Letters
								     + ".*";
						}	
					}

					String date = Utilities.acceptNull(cursor.getString(cursor.getColumnIndex("date")));
					// String.matches needs the whole string to match, which is why every pattern
					// starts and ends with .*.
					boolean withinSameDate = date.toLowerCase(getResources().getConfiguration().locale).matches(reDate);
					if (withinSameDate) {
						parent.setBackgroundResource(R.xml.selector_nice);
					}
					else {
						parent.setBackgroundResource(R.xml.selector_white);
					}
				}
			}

			ImageView ivTmp;
			
			// Events
			ImageView [] extras = {ivExtra1, ivExtra2, ivExtra3, ivExtra4};
			int x = 1;

			int i = eventsSelected.size() - 1;
			if (i >= 0) {
				Integer type = eventsSelected.get(i);
				
				String date = Utilities.acceptNull(cursor.getString(cursor.getColumnIndex("date")));				
				if (!Utilities.isEmpty(date)) {
					int resource = R.drawable.empty;
					int fileType = cursor.getInt(cursor.getColumnIndex("type"));
					if (fileType == 270) {
						resource = R.drawable.heart;
					}
					else if (fileType == 260) {
						resource = R.drawable.ring;
					}				
					else if (fileType == 70) {
						resource = R.drawable.death;
					}
					else if (fileType == 60) {
						resource = R.drawable.ballons;
					}
					
					ivTmp = null;
					if (x == 1) ivTmp = ivExtra1;
					else if (x == 2) ivTmp = ivExtra2;
					else if (x == 3) ivTmp = ivExtra3;
					else if (x == 4) ivTmp = ivExtra4;
					
					ivTmp.setImageResource(resource);
					ivTmp.setVisibility(View.VISIBLE);
					
					x++;
				}
			}
			
			// - Clear unused events
			for (i = x; i <= extras.length; i++) {
				ivTmp = null;
				if (x == 1) ivTmp = ivExtra1;
				else if (x == 2) ivTmp = ivExtra2;
				else if (x == 3) ivTmp = ivExtra3;
				else if (x == 4) ivTmp = ivExtra4;

				ivTmp.setImageResource(R.drawable.empty);
				ivTmp.setVisibility(View.GONE);
			}
		}
	};

	/**
	 * Opened in onCreate and shared with the loaders and CheckDatesFormatTask; closed in onDestroy
	 * or by the last running loader.
	 */
	FamilyDbSource dbManager = null;
	Cursor c = null;
	/**
	 * Month (1 to 12) of the page on screen, or -1 before the first selection. It doubles as the
	 * id of the loader whose results are shown.
	 */
	int monthLast = -1;
	/**
	 * Event type codes the list shows; the loader passes this list to the query. init and refresh
	 * replace it with Utilities.loadCalendarEvents.
	 */
	List<Integer> eventsSelected = new ArrayList<Integer>();
	/**
	 * All event codes the events dialog offers, index-aligned with eventsSupportedLabels.
	 */
	List<Integer> eventsSupported = new ArrayList<Integer>();
	List<String> eventsSupportedLabels = new ArrayList<String>();
	/**
	 * Comes from Utilities.checkCalendarBrowse in onCreate; when false, onPageSelected keeps the
	 * pager on the current month.
	 */
	boolean allowNavigation = true;

	/**
	 * Fills in the supported codes 60, 70, 260 and 270 and one label for each, in the same order.
	 * The events dialog relies on that order when it indexes both lists with one index.
	 */
	void initEvents() {
		eventsSelected.add(60);
		eventsSelected.add(270);
		
		eventsSupported.add(60);
		eventsSupported.add(70);
		eventsSupported.add(260);
		eventsSupported.add(270);

		for (Integer eventSupported : eventsSupported) {
			eventsSupportedLabels.add(Utilities.getMemberInfoLabel(this, eventSupported));	
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Order matters here: the change levels are saved first, and the database, familyPath,
		// loadHandler and mCallbacks all exist before init() triggers the first load.
		Log.e("FendeLix", "BirthdaysActivity::onCreate");

		super.onCreate(savedInstanceState);

		CustomActivity.onCreateCustom(this, R.layout.birthdays, "", R.drawable.calendar_xx, getIntent().getStringExtra("FamilyName"),
									  1);
		
		levelsUpToDate();

		initEvents();
		
		allowNavigation = Utilities.checkCalendarBrowse(this);

		// Opens the family named by the FamilyName extra; this one instance serves every loader
		// and the date scan.
		if (dbManager == null) {
			dbManager = new FamilyDbSource(this, getIntent().getStringExtra("FamilyName"));
			dbManager.open();
		}
		
		familyPath = Utilities.getFamilyPath(this, getIntent().getStringExtra("FamilyName"));
		loadHandler = new LoadHandler(this);
		mCallbacks = this;

		init();

		// Runs only on a fresh start, so a recreated activity does not open the member's profile a
		// second time.
		if (savedInstanceState == null) {
			if (getIntent().hasExtra("memberIndex")) {
				Utilities.gotoProfileActivity(this, getIntent().getStringExtra("memberIndex"), true);
			}
		}
	}

    /**
     * removeDialog drops the cached dialog, so showDialog calls onCreateDialog again and the
     * dialog reflects current settings. The option methods below follow the same pattern.
     */
    void optionEvents() {
    	removeDialog(DIALOG_ID_EVENTS_SELECT);
    	showDialog(DIALOG_ID_EVENTS_SELECT);
    }

	private void optionRemindersx() {
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 1);		
		calendar.set(Calendar.SECOND, 0);

		Intent intent = new Intent(this, RemindersService.class);
		intent.putExtra("EX", "3");
		PendingIntent pintent = PendingIntent.getService(this, 0, intent, 0);

		AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), 3 /* 3 minutes */ * 60 * 1000 /* 60x sec, with 1000 ms*/, pintent);
	}

	private void optionReminders() {
		removeDialog(DIALOG_ID_REMINDERS_OPTIONS);
		showDialog(DIALOG_ID_REMINDERS_OPTIONS);
	}

    void optionFilter() {
    	removeDialog(DIALOG_ID_FILTER_OPTIONS);
    	showDialog(DIALOG_ID_FILTER_OPTIONS);
    }
	
    void optionSort() {
    	removeDialog(DIALOG_ID_SORT_OPTIONS);
    	showDialog(DIALOG_ID_SORT_OPTIONS);
    }

    void optionDateFormat() {
    	removeDialog(DIALOG_ID_DATE_FORMAT);
    	showDialog(DIALOG_ID_DATE_FORMAT);
    }

    /**
     * Builds the reminders label from the family's current setting: the reminders string with the
     * on or off string in parentheses. Both the options dialog and the action menu use it.
     */
    private String getStringReminders() {
    	return getString(R.string.reminders) + " (" + (Utilities.isFamilyRemindersEnabled(CalendarActivity.this, getIntent().getStringExtra("FamilyName")) ? getString(R.string.on) : getString(R.string.off)) + ")";
    }
    
    /**
     * Dialog ids for showDialog; onCreateDialog passes ids not listed here to
     * CustomActivity.onCreateDialogCustom and then to the framework.
     */
    final int DIALOG_ID_OPTIONS = 1;
    final int DIALOG_ID_EVENTS_SELECT = 2;
    final int DIALOG_ID_SORT_OPTIONS = 3;
    final int DIALOG_ID_FILTER_OPTIONS = 4;
    final int DIALOG_ID_REMINDERS_OPTIONS = 5;
    final int DIALOG_ID_NAMES_FORMAT = 6;
	final int DIALOG_ID_DATE_FORMAT = 7;

	
    /**
     * Language code of the current locale, used as the suffix of language-specific format keys
     * such as date_format_month_name_first_lang_ followed by this code.
     */
    String getLangKey() {
    	return getBaseContext().getResources().getConfiguration().locale.getLanguage();
    }

    /**
     * Builds a fresh dialog for the id each time it is shown, because every option method removes
     * the old one first.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
    	Dialog dialog = null;

    	if (id == DIALOG_ID_OPTIONS) {
    		Resources resources = getResources();

    		// The last addItem argument is the id handed to onClick, so display order and ids
    		// differ: events 1, sort 2, filter 3, reminders 4, names format 5, date format 6.
    		final IconContextMenu iconContextMenu = new IconContextMenu(this, id);  
            iconContextMenu.addItem(resources, getString(R.string.events), R.drawable.events, 1);  
            iconContextMenu.addItem(resources, getString(R.string.filter), R.drawable.filter, 3);  
            iconContextMenu.addItem(resources, getString(R.string.sort), R.drawable.sort, 2);  
            iconContextMenu.addItem(resources, getStringReminders(), R.drawable.alarm, 4);  
            iconContextMenu.addItem(resources, getString(R.string.date_format), R.drawable.calendar_edit, 6);
            iconContextMenu.addItem(resources, getString(R.string.names_format_list), R.drawable.card, 5);
            iconContextMenu.setOnClickListener(new IconContextMenu.IconContextMenuOnClickListener() {  
                public void onClick(int menuId) {  
                	switch (menuId) {
                	case 3:
                		optionFilter();
                		break;
                	case 2:
                		optionSort();
                		break;
                	case 1:
                		optionEvents();
                		break;
                	case 4:
                		// Reminders
                		optionReminders();
                		break;
                	case 5:
                		Utilities.optionNamesFormat(CalendarActivity.this, DIALOG_ID_NAMES_FORMAT);
                		break;
                	case 6:
                		optionDateFormat();
                		break;
                	}
                }  
            });  
            
            dialog = iconContextMenu.createMenu("");
    	}
    	else if (id == DIALOG_ID_EVENTS_SELECT) {
    		// Reread so the checkboxes show the saved selection.
    		eventsSelected = Utilities.loadCalendarEvents(this);
    		
    		// items[i] tracks whether eventsSupported[i] is checked; the listener edits it in
    		// place and the OK handler reads it.
    		final boolean [] items = new boolean[eventsSupported.size()];
    		for (int i = 0; i < items.length; i++) {
    			items[i] = eventsSelected.contains(eventsSupported.get(i));
    		}

    		String[] itemsLabels = new String[eventsSupportedLabels.size()];
    		eventsSupportedLabels.toArray(itemsLabels);

    		DialogInterface.OnMultiChoiceClickListener listener = new DialogInterface.OnMultiChoiceClickListener() {
    			public void onClick(DialogInterface dialog, int whichButton, boolean isChecked) {
    				items[whichButton] = isChecked;

    	    		// Disables OK while nothing is checked, so at least one event type is always
    	    		// saved.
    	    		boolean somethingSelected = false;
    	    		for (boolean item : items) {
    	    			if (item) {
    	    				somethingSelected = true;
    	    				break;
    	    			}
    	    		}

    	    		((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(somethingSelected);
    			}
    		};

    		dialog = new AlertDialog.Builder(this)
    		.setTitle(getString(R.string.events))
    		.setMultiChoiceItems(itemsLabels, items, listener)
    		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {					
    			@Override
    			public void onClick(DialogInterface dialog, int whichButton) {

    				// Turns each checked code into its attribute name (60 birth, 70 death, 260
    				// engagement, 270 marriage) in eventsSupported order before saving. refresh()
    				// then reloads eventsSelected from what was saved.
    				List<String> attributes = new ArrayList<String>();

    				for (int i = 0; i < items.length; i++) {
    					if (!items[i]) {
    						continue;
    					}

    					Integer eventSupported = eventsSupported.get(i);
    					String attribute = "";
    					
    					if (eventSupported == 60) {
    						attribute = "birth";
    					}					
    					else if (eventSupported == 70) {
    						attribute = "death";	
    					}					
    					else if (eventSupported == 260) {
    						attribute = "engagement";	
    					}				
    					else if (eventSupported == 270) {
    						attribute = "marriage";	
    					}
    					
    					attributes.add(attribute);
    				}
    				
    				Utilities.saveCalendarEvents(CalendarActivity.this,
    										     attributes);
    				refresh();
    			}
    		})
    		.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {					
    			@Override
    			public void onClick(DialogInterface dialog, int whichButton) {
    				
    			}
    		}).create();
    	}
    	else if (id == DIALOG_ID_SORT_OPTIONS) {
    		Resources resources = getResources();

    		// Reads calendar_sort, where 0 means event date and 1 means member name, to mark the
    		// current choice.
    		int sort = Utilities.getGlobalPref(this,
    										   "calendar_sort",
    										   0);

    		final IconContextMenu iconContextMenu = new IconContextMenu(this, id);  
            iconContextMenu.addItem(resources, getString(R.string.event_date), sort == 0 ? R.drawable.selected : R.drawable.empty, 1);  
            iconContextMenu.addItem(resources, getString(R.string.member_name), sort == 1 ? R.drawable.selected : R.drawable.empty, 2);  
            iconContextMenu.setOnClickListener(new IconContextMenu.IconContextMenuOnClickListener() {  
                public void onClick(int menuId) {
            		// Id 1 (event date) stores 0 and id 2 stores 1. MyAsyncTaskLoader reads the
            		// same key from the FendeLix preferences and sorts by date when it is 0.
            		SharedPreferences settings = getSharedPreferences("FendeLix", MODE_PRIVATE);
            		SharedPreferences.Editor editor = settings.edit();
           			editor.putInt("calendar_sort", menuId == 1 ? 0 : 1);
           			editor.commit();

            		refresh();
                }  
            });  
            
            dialog = iconContextMenu.createMenu("");
    	}
    	else if (id == DIALOG_ID_DATE_FORMAT) {
    		Resources resources = getResources();

    		// Samples use day 28, year 1864 and the month on screen, so each entry shows how a
    		// stored date would look.
    		String format = Utilities.loadFamilyDateFormat(this);
    		String monthShortName = Utilities.getMonthShortName(this, monthLast, true);

    		final IconContextMenu iconContextMenu = new IconContextMenu(this, id);  

            // Id 100 starts a scan of existing dates without changing the format.
            iconContextMenu.addItem(resources, getString(R.string.check_dates), R.drawable.calendar_check, 100, true);  

            iconContextMenu.addItem(resources, "28 " + monthShortName + " 1864", format.equalsIgnoreCase("date_format_month_name_second") ? R.drawable.selected : R.drawable.empty, 1);  
            iconContextMenu.addItem(resources, monthShortName + " 28 1864", format.equalsIgnoreCase("date_format_month_name_first") ? R.drawable.selected : R.drawable.empty, 2);

            String langKey = getBaseContext().getResources().getConfiguration().locale.getLanguage(); 
            
            // The language-specific entries, ids 5 and 6, are offered only when the locale's
            // language is not en.
            if (!langKey.equalsIgnoreCase("en")) {
                String monthShortNameFr = Utilities.getMonthShortName(this, monthLast, false);

                iconContextMenu.addItem(resources, "28 " + monthShortNameFr + " 1864 (" + Utilities.getLanguageName(this, langKey) + ")", format.equalsIgnoreCase("date_format_month_name_second_lang_" + langKey) ? R.drawable.selected : R.drawable.empty, 5);
                iconContextMenu.addItem(resources, monthShortNameFr + " 28 1864 (" + Utilities.getLanguageName(this, langKey) + ")", format.equalsIgnoreCase("date_format_month_name_first_lang_" + langKey) ? R.drawable.selected : R.drawable.empty, 6);            	
            }
            
            // Numeric samples pad the month to two digits; for month 3 they read 28-03-1864 (id 3)
            // and 03-28-1864 (id 4).
            iconContextMenu.addItem(resources,
            						"28-" + (monthLast < 10 ? "0" : "") + monthLast + "-" + "1864",
            						format.equalsIgnoreCase("date_format_month_number_second") ? R.drawable.selected : R.drawable.empty, 3);
            iconContextMenu.addItem(resources,
            						(monthLast < 10 ? "0" : "") + monthLast + "-" + "28" + "-" + "1864",
            						format.equalsIgnoreCase("date_format_month_number_first") ? R.drawable.selected : R.drawable.empty, 4);

            iconContextMenu.setOnClickListener(new IconContextMenu.IconContextMenuOnClickListener() {  
                public void onClick(int menuId) {

                	if (menuId == 100) {
                		optionsDateFormatUpdate();
                	}
                	else {
                		// Maps ids 1 to 6 to format keys; the initial value covers any other id.
                		String format = "date_format_month_name_second";
                		
                		if (menuId == 2) { format = "date_format_month_name_first"; }
                		else if (menuId == 1) { format = "date_format_month_name_second"; }
                		else if (menuId == 6) { format = "date_format_month_name_first_lang_" + getLangKey(); }
                		else if (menuId == 5) { format = "date_format_month_name_second_lang_" + getLangKey(); }
                		else if (menuId == 4) { format = "date_format_month_number_first"; }
                		else if (menuId == 3) { format = "date_format_month_number_second"; }

                		Utilities.putFamilyDateFormat(CalendarActivity.this, format);

                		// Asks whether to rewrite stored dates only when the database has info
                		// dates; Yes starts the scan.
                		if (dbManager.isInfoDateFound()) {
                		    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                		        @Override
                		        public void onClick(DialogInterface dialog, int which) {
                		            switch (which) {
                		            case DialogInterface.BUTTON_POSITIVE:
                		                optionsDateFormatUpdate();
                		            	break;

                		            case DialogInterface.BUTTON_NEGATIVE:
                		                //No button clicked
                		                break;
                		            default:
                		            }
                		        }
                		    };

                		    AlertDialog.Builder builder;
                		    builder = new AlertDialog.Builder(CalendarActivity.this);
                		    builder.setTitle(getString(R.string.date_format));
                		    builder.setMessage("Check current dates for the new format?");
                		    builder.setPositiveButton(getString(R.string.yes), dialogClickListener);
                		    builder.setNegativeButton(getString(R.string.no), dialogClickListener);
                		    builder.show();
                		}
                	}

                	// Runs for every choice, including id 100, so the list is redrawn with the new
                	// format's highlight patterns.
                	refresh();
                }  
            });  
            
            dialog = iconContextMenu.createMenu("");
    	}
    	else if (id == DIALOG_ID_REMINDERS_OPTIONS) {
    		Resources resources = getResources();

    		boolean remind = Utilities.isFamilyRemindersEnabled(this, getIntent().getStringExtra("FamilyName"));
    		
    		final IconContextMenu iconContextMenu = new IconContextMenu(this, id);
            iconContextMenu.addItem(resources, getString(R.string.reminders_on), remind ? R.drawable.selected : R.drawable.empty, 1);  
            iconContextMenu.addItem(resources, getString(R.string.off), !remind ? R.drawable.selected : R.drawable.empty, 2);  
            iconContextMenu.setOnClickListener(new IconContextMenu.IconContextMenuOnClickListener() {  
                public void onClick(int menuId) {
                	
                	// Id 1 turns reminders on for this family and id 2 turns them off.
                	optionRemindersValue(menuId == 1 ? true : false);
                }  
            });  
            
            dialog = iconContextMenu.createMenu("");
    	}
    	else if (id == DIALOG_ID_FILTER_OPTIONS) {
    		boolean filteroutPassedAwayMembers = Utilities.loadCalendarFilteroutPassedAwayMembers(this);
    		boolean filteroutDivorcedSpouses = Utilities.loadCalendarFilteroutDivorcedSpouses(this);
    		
    		boolean [] setting = new boolean[eventsSupported.size()];
    		for (int i = 0; i < setting.length; i++) {
    			setting[i] = eventsSelected.contains(eventsSupported.get(i));
    		}
    		// Each checkbox writes into items in place. OK saves both flags and refreshes; Cancel
    		// leaves the saved flags unchanged.
    		final boolean [] items = new boolean[2];
    		items[0] = filteroutPassedAwayMembers;
    		items[1] = filteroutDivorcedSpouses;
    		
    		String[] itemsLabels = new String[2];
    		itemsLabels[0] = getString(R.string.filter_passed_away_members);
    		itemsLabels[1] = getString(R.string.filter_divorced_couples);
    		
    		DialogInterface.OnMultiChoiceClickListener listener = new DialogInterface.OnMultiChoiceClickListener() {
    			public void onClick(DialogInterface dialog, int whichButton, boolean isChecked) {
    				items[whichButton] = isChecked;

    	    		((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
    			}
    		};

    		dialog = new AlertDialog.Builder(this)
    		.setMultiChoiceItems(itemsLabels, items, listener)
    		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {					
    			@Override
    			public void onClick(DialogInterface dialog, int whichButton) {
    				
    				Utilities.saveCalendarFilteroutPassedAwayMembers(CalendarActivity.this, items[0]);
    				Utilities.saveCalendarFilteroutDivorcedSpouses(CalendarActivity.this, items[1]);
    				refresh();
    			}
    		})
    		.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {					
    			@Override
    			public void onClick(DialogInterface dialog, int whichButton) {
    				
    			}
    		}).create();
    	}
    	else if (id == DIALOG_ID_NAMES_FORMAT) {
    		dialog = Utilities.createNamesFormatDialog(this, DIALOG_ID_NAMES_FORMAT, "names_format_list");
    	}
    	else {
    		// Ids this activity does not own are built by CustomActivity; a null result falls back
    		// to the framework.
    		dialog = CustomActivity.onCreateDialogCustom(this, id);
    		if (dialog == null) {
    			dialog = super.onCreateDialog(id);
    		}
    	}
    	
    	return dialog;
    }

	/**
	 * Walks every stored info date on a worker thread and finds dates that do not read in the
	 * chosen format. It builds each one in that format and, unless apply-to-all is set, waits on
	 * the queue given to execute for the answer from a dialog raised in onProgressUpdate. Progress
	 * goes out as one Integer, a prompt as two Strings, and the end as one empty String.
	 */
	class CheckDatesFormatTask extends AsyncTask<BlockingQueue<Integer>, Object, String> {
		/**
		 * Stays true while no date needs a rewrite; at the end it triggers the all-correct toast.
		 */
		boolean allClear = true;
		/**
		 * Set once the user accepts any rewrite, so the list is refreshed at the end.
		 */
		boolean updateDateChanged = false;
		final ProgressDialog progress = new ProgressDialog(CalendarActivity.this);

		/**
		 * Runs on the caller's thread, which must be the UI thread because it shows the progress
		 * dialog. It also clears the answers left over from an earlier scan.
		 */
		public CheckDatesFormatTask() {
			updateApplyToAll = false;
			updateChangeResponse = false;
			
	        progress.setCancelable(false);
	        progress.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

	        progress.setMessage(getString(R.string.checking_dates_format));
	        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progress.setProgress(0);
	        progress.setMax(100);
	        progress.show();						
		}

		@Override
		protected String doInBackground(BlockingQueue<Integer> ... params) {
			int progressCurrent = 0;
			int progressRatioLast = 0;
			String dateFormat = Utilities.loadFamilyDateFormat(CalendarActivity.this);
			// Dates are visited in cursor order; apply-to-all with No can end the loop early.
			Cursor c = dbManager.getAllInfoDates();
			c.moveToFirst();
			while(!c.isAfterLast()) {
				progressCurrent++;
				// Percent done, published only when it changes. Example with 3 dates: 1/3 rounds
				// to 33, 2/3 to 67 and 3/3 to 100.
				int progressRatioCurrent = Math.round(((float) progressCurrent / (float) c.getCount()) * 100.0f);
				if (progressRatioCurrent > 100) {
					progressRatioCurrent = 100;
				}
				Log.e("FendeLix", "PER " + progressRatioCurrent);
				if (progressRatioCurrent != progressRatioLast) {
					publishProgress(progressRatioCurrent);
				}
				progressRatioLast = progressRatioCurrent;

				String dateCurrentOrg = c.getString(c.getColumnIndex("date"));

				// Lower-cased in the UI locale so month names compare without regard to case.
				String dateCurrent = dateCurrentOrg.toLowerCase(getResources().getConfiguration().locale);
		    		
				String dateNew = "";

				CustomDatePickerView.DateInfo dateInfoCurrent = new CustomDatePickerView.DateInfo();

				CustomDatePickerView.detectDateYear(CalendarActivity.this, dateCurrent);

				// For name formats, a date counts as in format when the detector for the chosen
				// order matches it with a day or a year. If only the opposite-order detector does
				// so, the date is reset to a fresh DateInfo; otherwise the first result is kept.
				// The matched() test below decides whether the date gets rebuilt.
				if (dateFormat.equalsIgnoreCase("date_format_month_name_first") ||
					dateFormat.equalsIgnoreCase("date_format_month_name_first_lang_" + getLangKey())) {

					CustomDatePickerView.DateInfo dateInfoMonthNameFirst = CustomDatePickerView.detectDateMonthNameFirst(CalendarActivity.this,
																				dateCurrent,
																				dateFormat.equalsIgnoreCase("date_format_month_name_first"),
																				dateFormat.equalsIgnoreCase("date_format_month_name_first_lang_" + getLangKey()));
					boolean matched = dateInfoMonthNameFirst.matched();
					if (matched &&
						(dateInfoMonthNameFirst.day != -1 ||
	  					 dateInfoMonthNameFirst.year != -1)) {

						dateInfoCurrent = dateInfoMonthNameFirst;
						matched = true;
					}
					else {
						CustomDatePickerView.DateInfo dateInfoMonthNameLast = CustomDatePickerView.detectDateMonthNameLast(CalendarActivity.this,
																													   	dateCurrent,
																													   	dateFormat.equalsIgnoreCase("date_format_month_name_first"),
																													   	dateFormat.equalsIgnoreCase("date_format_month_name_first_lang_" + getLangKey()));
						matched = dateInfoMonthNameLast.matched();
						if (matched &&
							(dateInfoMonthNameLast.day != -1 ||
	  					     dateInfoMonthNameLast.year != -1)) {

							dateInfoCurrent = new CustomDatePickerView.DateInfo();
						}
						else {
							dateInfoCurrent = dateInfoMonthNameFirst;
						}
					}						
				}
				else if (dateFormat.equalsIgnoreCase("date_format_month_name_second") ||
						 dateFormat.equalsIgnoreCase("date_format_month_name_second_lang_" + getLangKey())) {

					CustomDatePickerView.DateInfo dateInfoMonthNameLast = CustomDatePickerView.detectDateMonthNameLast(CalendarActivity.this,
																														dateCurrent,
																														dateFormat.equalsIgnoreCase("date_format_month_name_second"),
																														dateFormat.equalsIgnoreCase("date_format_month_name_second_lang_" + getLangKey()));
					if (dateInfoMonthNameLast.matched() &&
						(dateInfoMonthNameLast.day != -1 ||
						 dateInfoMonthNameLast.year != -1)) {

						dateInfoCurrent = dateInfoMonthNameLast;
					}
					else {
						CustomDatePickerView.DateInfo dateInfoMonthNameFirst = CustomDatePickerView.detectDateMonthNameFirst(CalendarActivity.this,
									   																							dateCurrent,
									   																							dateFormat.equalsIgnoreCase("date_format_month_name_second"),
									   																							dateFormat.equalsIgnoreCase("date_format_month_name_second_lang_" + getLangKey()));
						
						if (dateInfoMonthNameFirst.matched() &&
							(dateInfoMonthNameFirst.day != -1 ||
							 dateInfoMonthNameFirst.year != -1)) {

							dateInfoCurrent = new CustomDatePickerView.DateInfo();
						}
						else {
							dateInfoCurrent = dateInfoMonthNameLast;
						}
					}						
				}
				else if (dateFormat.equalsIgnoreCase("date_format_month_number_first")) {
					dateInfoCurrent = CustomDatePickerView.detectDateMonthNumberFirst(CalendarActivity.this,
																			  		  dateCurrent);
				}
				else if (dateFormat.equalsIgnoreCase("date_format_month_number_second")) {
					dateInfoCurrent = CustomDatePickerView.detectDateMonthNumberLast(CalendarActivity.this,
																			     	 dateCurrent);
				}					
				
				// Dates not in the chosen format are parsed without a format. A date where a day
				// or a month is found is rebuilt in the chosen format; anything else is left
				// alone.
				boolean matchedCurrent = dateInfoCurrent.matched();
				if (!matchedCurrent) {
			    	CustomDatePickerView.DateInfo dateInfo = CustomDatePickerView.detectDate(CalendarActivity.this, dateCurrent);
			    	
			    	boolean matched = dateInfo.matched();
			    	if (matched &&
			    		(dateInfo.day != -1 ||
			    		 dateInfo.month != -1)) {

			    		allClear = false;

			    		if (dateFormat.equalsIgnoreCase("date_format_month_name_first")) {
			    			// Picks the builder by format key. The numeric month-first format uses
			    			// CustomDatePickerView's builder, with flags saying which parts are
			    			// present.
			    			dateNew = buildDateMonthNameFirst(CalendarActivity.this, dateInfo.day, dateInfo.month, dateInfo.year, true);
			    		}
			    		else if (dateFormat.equalsIgnoreCase("date_format_month_name_second")) {
			    			dateNew = buildDateMonthNameLast(CalendarActivity.this, dateInfo.day, dateInfo.month, dateInfo.year, true);
			    		}
			    		else if (dateFormat.equalsIgnoreCase("date_format_month_name_first_lang_" + getLangKey())) {
			    			dateNew = buildDateMonthNameFirst(CalendarActivity.this, dateInfo.day, dateInfo.month, dateInfo.year, false);
			    		}
			    		else if (dateFormat.equalsIgnoreCase("date_format_month_name_second_lang_" + getLangKey())) {
			    			dateNew = buildDateMonthNameLast(CalendarActivity.this, dateInfo.day, dateInfo.month, dateInfo.year, false);
			    		}						    				
			    		else if (dateFormat.equalsIgnoreCase("date_format_month_number_first")) {
			    			dateNew = CustomDatePickerView.buildDateMonthNumberFirstCore(dateInfo.day, dateInfo.month, dateInfo.year,
			    												     dateInfo.day != -1,
			    												     dateInfo.month != -1,
			    												     dateInfo.year != -1);
			    		}						    				
			    		else if (dateFormat.equalsIgnoreCase("date_format_month_number_second")) {
			    			dateNew = buildDateMonthNumberLast(CalendarActivity.this, dateInfo.day, dateInfo.month, dateInfo.year);
			    		}
			    		
			    		// Stays 0 (keep) when apply-to-all is on, so only the saved answer
			    		// decides.
			    		Integer userInput = new Integer(0);

			    		// If user choosed update all, go through all without any user input interaction! 
			    		if (!updateApplyToAll) {
				    		BlockingQueue<Integer> queue = params[0];
				    		// Hands the before and after strings to onProgressUpdate, which shows
				    		// the prompt. take() then blocks this thread until a button or a
				    		// cancel puts 1 or 0.
				    		publishProgress(dateCurrentOrg, dateNew);
					        try {
								userInput = queue.take();
							} catch (InterruptedException e) {
								e.printStackTrace();
							}			    			
			    		}
			    		
			    		// Writes the rebuilt date when the user said Yes to this date, or earlier
			    		// chose Yes with apply-to-all. The other columns are passed back as read.
			    		boolean doUpdate = updateApplyToAll && updateChangeResponse;
			    		if (userInput == 1 || doUpdate) {				    			
			    			dbManager.updateInfo(c.getInt(c.getColumnIndex("_id")),
			    								 c.getString(c.getColumnIndex("info")),
			    								 dateNew,
			    								 c.getString(c.getColumnIndex("place")),
			    								 c.getString(c.getColumnIndex("note")),
			    								 c.getString(c.getColumnIndex("memberId")),
			    								 true,
			    								 -1L);
			    		}
			    		
			    		// Apply-to-all with No ends the scan; the cursor is still closed after the
			    		// loop.
			    		if (updateApplyToAll && !updateChangeResponse) {
			    			break;
			    		}
			    	}
				}
				
				c.moveToNext();
			}
			c.close();

			progress.dismiss();

			// Flag for onProgressUpdate() - last update!
			publishProgress(new String(""));

			return "";
		}
		
		@Override
		protected void onProgressUpdate(Object ... values) {
			// Dispatches on the number of values: one Integer is a progress percent, one
			// non-Integer is the end signal, and two values form a before-and-after prompt.
			if (values.length == 1) {
				Object obj = values[0];

				if (obj.getClass() == Integer.class) {
					progress.setProgress((Integer) obj);
				}
				else {
					// At the end: shows a toast when no date needed a rewrite, and reloads the
					// list if any date was rewritten.
					if (allClear) {
						Toast.makeText(CalendarActivity.this, getString(R.string.all_dates_correct_format), Toast.LENGTH_LONG).show();
					}
					if (updateDateChanged) {
						refresh();
					}					
				}
			}
			else if (values.length == 2) {
		    	// Records the answer before putting into the queue, so the flags are already set
		    	// when the worker reads them after take().
		    	DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
		    	    @Override
		    	    public void onClick(DialogInterface dialog, int which) {
		    			// cbApply is the checkbox of this same dialog, created just below, before
		    			// show().
		    			updateApplyToAll = cbApply.isChecked();
		    			updateChangeResponse = (which == DialogInterface.BUTTON_POSITIVE);
		    			updateDateChanged = updateDateChanged || (which == DialogInterface.BUTTON_POSITIVE);

		    	        switch (which){
		    	        case DialogInterface.BUTTON_POSITIVE:
		    	        	try {
								queue.put(1);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
		    	            break;

		    	        case DialogInterface.BUTTON_NEGATIVE:
		    	            //No button clicked
		    	        	try {
								queue.put(0);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
		    	            break;
		    	        default:
		    	        }
		    	    }
		    	};

		    	AlertDialog.Builder builder;
		    	builder = new AlertDialog.Builder(CalendarActivity.this);
		    	builder.setTitle(getString(R.string.date_format));
		    	builder.setMessage(getString(R.string.update_date_as) + "\n\n" + values[0] + "  (" + getString(R.string.before) + ")\n" + values[1] + "  (" + getString(R.string.after) + ")");

	    		// Adds the apply-to-all checkbox under the message. A new checkbox is made for
	    		// each prompt and stored in cbApply for the button listener.
	    		RelativeLayout rlApply = new RelativeLayout(CalendarActivity.this);
	    		rlApply.setPadding(20, 0, 0, 0);
	    		cbApply = new CheckBox(CalendarActivity.this);
	    		cbApply.setText(getString(R.string.apply_to_all));
	    		cbApply.setTextColor(Color.WHITE);
	    		rlApply.addView(cbApply);
	    		
		    	builder.setView(rlApply);

		    	builder.setPositiveButton(getString(R.string.yes), dialogClickListener);
		    	builder.setNegativeButton(getString(R.string.no), dialogClickListener);
		    	// Back or a tap outside answers No, so the waiting worker goes on.
		    	builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
		    	    @Override
		    	    public void onCancel(DialogInterface dialog) {
		    	    	try {
		    	    		queue.put(0);
		    	    	} catch (InterruptedException e) {
		    	    		e.printStackTrace();
		    	    	}
		    	    }
		    	});
		    	
		    	builder.show();
			}
		}
	}
	
	/**
	 * Starts a scan using the activity's one-slot queue, so the dialog listeners and the worker
	 * share the same object.
	 */
	void loopOverDates() {
		CheckDatesFormatTask checkDatesFormatTask = new CheckDatesFormatTask();
		checkDatesFormatTask.execute(queue);
	}
	
	/**
	 * Entry point used by the date format dialog and its follow-up question.
	 */
	void optionsDateFormatUpdate() {
		loopOverDates();
	}
	
	void optionsDateFormatUpdatexx() {
		String dateFormat = "";
		
		boolean en = dateFormat.equalsIgnoreCase("date_format_month_name_first") ||
				 	 dateFormat.equalsIgnoreCase("date_format_month_name_second");
		
		String monthKeys = "";
		for (int i = 1; i <= 12; i++) {
			monthKeys = monthKeys + (i > 1 ? "|" : "") + Utilities.getMonthShortName(this, i, en).toLowerCase(getResources().getConfiguration().locale);
		}

		Pattern pattern = Pattern.compile(".*(" + monthKeys + ").*");
		
		Cursor c = dbManager.getAllInfoDates();
		c.moveToFirst();
		while(!c.isAfterLast()) {
			String dateCurrentOrg = c.getString(c.getColumnIndex("date"));

			String dateCurrent = dateCurrentOrg.toLowerCase(getResources().getConfiguration().locale);
				
			String dateNew = "";

			Matcher matcher = pattern.matcher(dateCurrent);
			boolean matched = matcher.find();

			if (!matched) {
				for (int i = 1; i <= 12; i++) {
					String inverseMonthKey = Utilities.getMonthShortName(this, i, !en).toLowerCase(getResources().getConfiguration().locale);

					boolean found = dateCurrent.contains(inverseMonthKey);
					if (found) {
						int x = dateCurrent.indexOf(inverseMonthKey);

						dateNew = dateCurrentOrg.replace(dateCurrentOrg.substring(x, x + inverseMonthKey.length()), Utilities.getMonthShortName(this, i, en));
						break;
					}
				}
			}
			
			Toast.makeText(this, "Current:   " + dateCurrentOrg + " (" + (matched ? "OK" : "Ohh") + ")" + (Utilities.isEmpty(dateNew) ? "" : "\n New:     " + dateNew), Toast.LENGTH_LONG).show();
			c.moveToNext();
		}
	}
	
	/**
	 * Joins month short name, day and year with single spaces, leaving out any part that is -1.
	 * Example for short name S: day 28, month 3, year 1864 gives S 28 1864, and with day -1 it
	 * gives S 1864.
	 */
	String buildDateMonthNameFirst(Activity context, int day, int month, int year, boolean english) {
		String date = "";
		
		if (month != -1) {
			date = date + Utilities.getMonthShortName(context, month, english);
		}
		if (day != -1) {
			date += (Utilities.isEmpty(date) ? "" : " ") + Integer.toString(day);
		}
		if (year != -1) {
			date += (Utilities.isEmpty(date) ? "" : " ") + Integer.toString(year);
		}
		
		return date;
	}

	/**
	 * Joins day, month short name and year with single spaces, skipping parts that are -1. For
	 * short name S: day 28, month 3, year 1864 gives 28 S 1864.
	 */
	String buildDateMonthNameLast(Activity context, int day, int month, int year, boolean english) {
		String date = "";
		
		if (day != -1) {
			date = date + Integer.toString(day);
		}
		if (month != -1) {
			date += (Utilities.isEmpty(date) ? "" : " ") + Utilities.getMonthShortName(context, month, english);
		}
		if (year != -1) {
			date += (Utilities.isEmpty(date) ? "" : " ") + Integer.toString(year);
		}
		
		return date;		
	}
	
	/**
	 * Left-pads with one zero below 10: 7 gives 07 and 12 gives 12. Callers pass only parts that
	 * are not -1.
	 */
	String buildDateTwoDigits(int number) {
		String str = Integer.toString(number);
		
		if (number < 10) {
			str = "0" + str;
		}
		
		return str;
	}

	String buildDateMonthNumberFirst(Activity context, int day, int month, int year) {
		String date = "";
		
		if (month != -1) {
			date += (Utilities.isEmpty(date) ? "" : "-") + buildDateTwoDigits(month);
		}
		if (day != -1) {
			date = date + buildDateTwoDigits(day);
		}
		if (year != -1) {
			date += (Utilities.isEmpty(date) ? "" : "-") + Integer.toString(year);
		}
		
		return date;
	}

	/**
	 * Joins day, month and year with hyphens, padding day and month. Day 5, month 3, year 1864
	 * gives 05-03-1864; with day -1 it gives 03-1864.
	 */
	String buildDateMonthNumberLast(Activity context, int day, int month, int year) {
		String date = "";
		
		if (day != -1) {
			date = date + buildDateTwoDigits(day);
		}
		if (month != -1) {
			date += (Utilities.isEmpty(date) ? "" : "-") + buildDateTwoDigits(month);
		}
		if (year != -1) {
			date += (Utilities.isEmpty(date) ? "" : "-") + Integer.toString(year);
		}
		
		return date;
	}
	
    /**
     * Inflates the calendar menu and then the shared common menu into the same Menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.calendar, menu);
		menuInflater.inflate(R.menu.common, menu);

		return true;    	
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Relies on the reminders item sitting at index 3 of the combined menu, and refreshes its
        // on or off title each time the menu opens.
        MenuItem item = menu.getItem(3);
        if (item != null) {
        	item.setTitle(getStringReminders());
        }
        
        return super.onPrepareOptionsMenu(menu);
    }
	
    /**
     * Passes the family from the FamilyName extra and the chosen state to
     * Utilities.remindersToggle.
     */
    private void optionRemindersValue(boolean on) {
    	String familyName = getIntent().getStringExtra("FamilyName");

    	Utilities.remindersToggle(this, familyName, on, false); 
    }
    
    @Override    
    public boolean onOptionsItemSelected(MenuItem item) {
    	// Utilities handles the shared items first; the cases below cover this screen's own items
    	// and mark them handled.
    	boolean done = Utilities.onOptionsItemSelected(this, item.getItemId());
    	
    	switch (item.getItemId()) {
    	case R.id.names_format_list_menuitem:
    		Utilities.optionNamesFormat(CalendarActivity.this, DIALOG_ID_NAMES_FORMAT);
    		done = true;
    		break;
    	case R.id.events_item:
    		optionEvents();
    		done = true;
    		break;
    	case R.id.filter_item:
    		optionFilter();
    		done = true;
    		break;
    	case R.id.sort_item:
    		optionSort();
    		done = true;
    		break;
    	case R.id.reminders_item:
    		optionReminders();
    		done = true;
    		break;
    	case R.id.date_format_item:
    		optionDateFormat();
    		done = true;
    		break;
    	}
    	
    	return done;
    }    
	
	/**
	 * Created in onCreate; receives every load result posted by onLoadFinished.
	 */
	Handler loadHandler = null;
	/**
	 * Family folder from Utilities.getFamilyPath, passed to fillMemberLayout for each row.
	 */
	String familyPath = "";
	
	/**
	 * Static with a WeakReference, so a pending message does not keep a finished activity alive;
	 * once the reference is cleared, messages are dropped.
	 */
	static class LoadHandler extends Handler { 
		  private final WeakReference<CalendarActivity> activityRef; 
		  
		  LoadHandler(CalendarActivity parent) { 
		    activityRef = new WeakReference<CalendarActivity>(parent);
		  } 

		  @Override
		  public void handleMessage(android.os.Message msg) { 
			  CalendarActivity activity = activityRef.get();

			  Log.e("FendeLix", "Handle message '" + msg.arg1 + "'");

			  if (activity != null) {
		        	Log.e("FendeLix", "Done!!!!! ");
		        	
		        	int loadedMonth = msg.arg1;
		        	// Every delivered month is marked loaded, even one the user has already left,
		        	// so a later visit reuses its cursor instead of querying again.
		        	activity.loadedMonths.add(loadedMonth);

		        	// Results for months no longer on screen change nothing visible.
		        	if (loadedMonth == activity.monthLast) {
						ProgressBar pb = (ProgressBar) activity.findViewById(R.id.progress);
						pb.setVisibility(View.GONE);

						activity.loadInProgress = false;

						ListView lv = (ListView) activity.findViewById(R.id.list);
						lv.setAdapter(activity.mAdapter);

						Cursor c = (Cursor) msg.obj;
						TextView tv = (TextView) activity.findViewById(R.id.empty_text);
						// A null cursor from a failed query is handled like an empty one. The hint
						// adds a filtered note when either filter is on, and then lists the
						// selected event labels in brackets, separated by commas.
						if (c == null ||
							c.getCount() <= 0) {
							String hint = activity.getString(R.string.no_events_found);
							
							if (Utilities.loadCalendarFilteroutPassedAwayMembers(activity) ||
								Utilities.loadCalendarFilteroutDivorcedSpouses(activity)) {
				    			hint = hint + " (" + activity.getString(R.string.filtered) + ")";
							}
				    		
							hint = hint + "\n\n[";
							String events = "";
							for (Integer eventSelected : activity.eventsSelected) {
								if (!Utilities.isEmpty(events)) {
									events = events + ", ";
								}
								events = events + Utilities.getMemberInfoLabel(activity, eventSelected);		    			
							}
							
							hint = hint + events + "]";
							tv.setText(hint);
						}
						
						tv.setVisibility(c == null ||
										 c.getCount() <= 0 ? View.VISIBLE : View.GONE);
		        	}
			  }
		  } 
	} 
	
    @Override
    protected void onDestroy() {
		Log.e("FendeLix", "CalendarActivity::onDestroy");

        // The check and the flag happen under the list's lock. A loader finishing at the same
        // moment therefore either sees pleaseCloseDb or has already left the list, and the
        // database is closed exactly once.
        synchronized (runningLoaders) {
        if (runningLoaders.isEmpty()) {
        	if (dbManager != null) {
        		dbManager.close();
        	}
			Log.e("FendeLix", "CalendarActivity - Database closed!");
        }
        else {
        	pleaseCloseDb = true;
        }
        }

		super.onDestroy();
    }
	
    /**
     * Called by initLoader for a new month id (arg0). The loader is listed as running at once, so
     * onDestroy will not close the database while it works.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int arg0, Bundle arg1) {
    	Log.e("FendeLix", "onCreateLoader!!");

    	int iff = arg0;
    	MyAsyncTaskLoader loader = new MyAsyncTaskLoader(iff, this, dbManager);
    	runningLoaders.add(loader);
        return loader;
    }

    @Override
    public void onLoadFinished(final Loader<Cursor> loader, Cursor data) {
    	Log.e("FendeLix", "onLoadFinished!! " + loader.getId());

        // Swap the new cursor in.  (The framework will take care of closing the
        // old cursor once we return.)
        if (loader.getId() == monthLast) {
        	mAdapter.swapCursor(data);
        }

        // Every result is posted, even for months not on screen. LoadHandler marks the month
        // loaded and, for the shown month, attaches mAdapter and sets up the empty hint.
        Message msg = new Message();
        msg.obj = data;
        msg.arg1 = loader.getId();
        loadHandler.sendMessage(msg);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // This is called when the last Cursor provided to onLoadFinished()
        // above is about to be closed.  We need to make sure we are no
        // longer using it.
        mAdapter.swapCursor(null);
    }    
    
    /**
     * Queries one month's members in the background. It holds the activity weakly and reads its
     * live settings (eventsSelected, filters, sort) when the query runs, so a forced reload picks
     * up changes made since the last one.
     */
    static class MyAsyncTaskLoader extends AsyncTaskLoader<Cursor> {
    	int iff = -1;
    	FamilyDbSource dbManager = null;
    	private final WeakReference<CalendarActivity> activityRef;

    	  public MyAsyncTaskLoader(int index, Context context, FamilyDbSource manager) {
    	    super(context); 	    
    	    iff = index;
    	    activityRef = new WeakReference<CalendarActivity>((CalendarActivity) context);
    	    
    	    dbManager = manager;
    	  }  

    	  @Override  
    	  protected void onForceLoad() {
    		CalendarActivity activity = activityRef.get();
    		if (activity != null) {
    			synchronized (activity.runningLoaders) {
    				if (!activity.runningLoaders.contains(this)) {
    					activity.runningLoaders.add(this);
    				}
    			}
    		}
    		super.onForceLoad();
    	  }

    	  @Override
    	  public Cursor loadInBackground() {
    		CalendarActivity activity = activityRef.get();
    		if (activity == null) {
    			Log.e("FendeLix", "GOT IT!!");
    		}	
    		else {
	    		int month = iff;

    			SharedPreferences settings = activity.getSharedPreferences("FendeLix", Context.MODE_PRIVATE);
    			// 0 means sort by event date and is passed to the query as true.
    			int sort = settings.getInt("calendar_sort",
    									   0);

	    		Cursor c = null;
    			// A failed query is logged and yields a null cursor, which LoadHandler shows as no
    			// events.
    			try {
    				c = activity.dbManager.getMembersByEventMonthIII(activity,
    															 activity.getIntent().getStringExtra("FamilyName"),
    															 -1,
    															 month,
    															 activity.eventsSelected,
    															 sort == 0 ? true : false,
    															 Utilities.loadCalendarFilteroutPassedAwayMembers(activity),
    															 Utilities.loadCalendarFilteroutDivorcedSpouses(activity));
    			} catch (Exception e) {
    				Log.e("FendeLix", "Ohhh.. something went wrong with Calendary query :(");
    			}
	    		
	    		if (c == null) {
	    			Log.e("FendeLix", "CURSOR is NULL!!");
	    		}

	    		if (c != null) {
	    			// For cursors that fill on first access, counting makes the query run here on
	    			// the loader thread rather than later on the UI thread.
	    			c.getCount();
	    		}
	    		
				// Leaves runningLoaders after the query. If it is the last loader and onDestroy
				// has already asked, it closes the database.
				synchronized (activity.runningLoaders) {
	    			activity.runningLoaders.remove(this);

					if (activity.runningLoaders.isEmpty()) {
						Log.e("FendeLix", "CalendarActivity - I am the last one!");
						
						if (activity.pleaseCloseDb) {
				        	if (dbManager != null) {
				        		dbManager.close();
				        	}
							Log.e("FendeLix", "CalendarActivity - Database closed!");
						}
					}
					else {
						Log.e("FendeLix", "CalendarActivity - There are loaders " + activity.runningLoaders.size() + "!");
					}
				}
				
	    		return c;
    		}
    		
    		// With the activity gone, nothing is queried and no cursor is returned.
    		return null;
    	  }
    	}
    
}
