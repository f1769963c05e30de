/*
 * Sets up a shared custom title bar and a collapsible bar of navigation links for any activity,
 * and builds a language-choice dialog. Host activities call the static onCreateCustom while
 * creating themselves: it installs the title layout, styles it, and wires each link icon to start
 * another screen with the current family name. Whether the links bar is open, and how far it is
 * scrolled, live in GlobalDataState, so the state carries from one activity to the next.
 * onPauseCustom saves the scroll offset and updateLinksBar applies both values to the current
 * views. The language dialog saves the chosen language code under "localeLang" in the "FendeLix"
 * preferences, applies it, and returns to the families screen.
 */
package com.fendelix.free;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.view.Window;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CustomActivity extends Activity
{
    /**
     * Dialog id a host passes to onCreateDialogCustom to get the language menu; any other id gives
     * null.
     */
    public final static int DIALOG_ID_LANGUAGE = 1024;

    /**
     * Language codes stored under "localeLang" and compared with the device locale's language to
     * mark the default entry.
     */
    final static String LANG_CODE_DUTCH = "nl";
    final static String LANG_CODE_ENGLISH = "en";
    final static String LANG_CODE_GERMAN = "de";
    final static String LANG_CODE_SPANISH = "es";
    final static String LANG_CODE_FRENCH = "fr";
    final static String LANG_CODE_ITALIAN = "it";
    final static String LANG_CODE_ARABIC = "ar";
    final static String LANG_CODE_TURKISH = "tr";
    final static String LANG_CODE_RUSSIAN = "ru";
    final static String LANG_CODE_POLISH = "pl";

    /**
     * Menu item ids for the language dialog. They are not in the order of the codes above (English
     * 1, German 2, Dutch 3), and the switch in the click listener maps these same numbers back to
     * codes, so both places must change together. 0 stands for automatic, which stores an empty
     * code.
     */
    final static int MENU_ITEM_LANG_AUTO = 0;
    final static int MENU_ITEM_LANG_DUTCH = 3;
    final static int MENU_ITEM_LANG_ENGLISH = 1;
    final static int MENU_ITEM_LANG_GERMAN = 2;
    final static int MENU_ITEM_LANG_SPANISH = 4;
    final static int MENU_ITEM_LANG_FRENCH = 5;
    final static int MENU_ITEM_LANG_ITALIAN = 6;
    final static int MENU_ITEM_LANG_ARABIC = 7;
    final static int MENU_ITEM_LANG_TURKISH = 8;
    final static int MENU_ITEM_LANG_RUSSIAN = 9;
    final static int MENU_ITEM_LANG_POLISH = 10;

    /**
     * Applies the shared GlobalDataState to the current activity. The links layout is shown when
     * the bar is down and hidden otherwise, the arrow points up while the bar is open, and the
     * saved horizontal offset is restored. Each view is looked up by id and skipped when absent,
     * so layouts without a links bar still work.
     */
    @SuppressWarnings("deprecation")
    private static void updateLinksBar(final Activity activity)
    {
        final RelativeLayout linksLayout = (RelativeLayout) (activity.findViewById(R.id.links_layout));
        if (linksLayout != null)
        {
            linksLayout.setVisibility(GlobalDataState.isLinksBarDown ? View.VISIBLE : View.GONE);
        }

        final ImageView pushImage = (ImageView) (activity.findViewById(R.id.activity_title_down));
        if (pushImage != null)
        {
            pushImage.setImageResource(GlobalDataState.isLinksBarDown ? R.drawable.arrow_up_green_2p2 : R.drawable.arrow_down_green_2p2);
        }

        final HorizontalScrollView linksScroll = (HorizontalScrollView) (activity.findViewById(R.id.links_scroll));
        if (linksScroll != null)
        {
            // Restore the saved scroll position once the bar has been laid out
            linksScroll.post(new Runnable()
            {
                @Override
                public void run()
                {
                    linksScroll.scrollTo(GlobalDataState.linksBarScrollPositionX, 0);
                    Log.e("FendeLix", "Links bar scrolled!!");
                }
            });
        }
    }

    /**
     * Copies the links bar's current horizontal offset into GlobalDataState, so the next
     * activity's updateLinksBar can open the bar at the same place. The host must call this from
     * its own onPause for the offset to be kept.
     */
    public static void onPauseCustom(Activity activity)
    {
        final HorizontalScrollView linksScroll = (HorizontalScrollView) (activity.findViewById(R.id.links_scroll));
        if (linksScroll != null)
        {
            GlobalDataState.linksBarScrollPositionX = linksScroll.getScrollX();
        }
    }

    public static void onResumeCustom(final Activity activity)
    {
    }

    /**
     * Overload for screens without a page-options dialog; the -1 makes the options icon dimmed and
     * leaves it without a click listener.
     */
    public static boolean onCreateCustom(final Activity activityF, int layoutID, String activityName, final int titleImageID, final String familyName)
    {
        return onCreateCustom(activityF, layoutID, activityName, titleImageID, familyName, -1);
    }

    /**
     * Must run before the activity has any content, because requestWindowFeature has to come
     * before setContentView. A layoutID of 0 skips setContentView. The method always returns true.
     */
    @SuppressWarnings("deprecation")
    public static boolean onCreateCustom(final Activity activity, int layoutID, String activityName, final int titleImageID, final String familyName,
            final int pageOptionsDialogID)
    {
        // Returns false when the window cannot take a custom title; then the title layout is not
        // installed and the title views below may not be found.
        boolean customTitleSupported = activity.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

        if (layoutID != 0)
        {
            activity.setContentView(layoutID);
        }
        if (customTitleSupported)
        {
            activity.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.activity_title);
        }

        TextView myTitleText = (TextView) activity.findViewById(R.id.activity_title_label);

        if (myTitleText != null)
        {
            // Loads the font from the app's assets on every call.
            Typeface tf = Typeface.createFromAsset(activity.getAssets(), "fonts/Arial Rounded Bold.ttf");
            myTitleText.setTypeface(tf);
            // An empty activityName falls back to the family name. For example, "" with family
            // "Smith" shows "Smith", and the check further down then sees the two names as equal
            // and keeps the arrow visible.
            if (activityName.length() == 0)
            {
                activityName = familyName;
            }
            myTitleText.setText(activityName);
        }

        LinearLayout links = (LinearLayout) activity.findViewById(R.id.links_linearlayout);
        if (links != null)
        {
            // Every child of the links row is cast to ImageView and given alpha 208 of 255; a
            // child of any other type would throw ClassCastException here.
            for (int x = 0; x < links.getChildCount(); x++)
            {
                View view = links.getChildAt(x);
                view = (ImageView) view;
                ((ImageView) view).setAlpha(208);
            }
        }

        ImageView appIcon = (ImageView) activity.findViewById(R.id.activity_title_icon);
        // Alpha 128 of 255 draws the icon at about half opacity.
        appIcon.setAlpha(128);

        ImageView separator1 = (ImageView) activity.findViewById(R.id.separator_view);
        if (separator1 != null)
        {
            separator1.setAlpha(128);
        }

        ImageView separator2 = (ImageView) activity.findViewById(R.id.separator_view_2);
        if (separator2 != null)
        {
            separator2.setAlpha(128);
        }

        ImageView myTitleImg = (ImageView) activity.findViewById(R.id.title_options);
        if (myTitleImg != null)
        {
            if (pageOptionsDialogID != -1)
            {
                myTitleImg.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Removing the dialog first drops the cached instance, so the activity's
                        // onCreateDialog builds it again and shows current state each time.
                        activity.removeDialog(pageOptionsDialogID);
                        activity.showDialog(pageOptionsDialogID);
                    }
                });
            }
            else
            {
                // Alpha 64 dims the icon to show it has no action.
                myTitleImg.setAlpha(64);
            }
        }

        ImageView myTitleDown = (ImageView) activity.findViewById(R.id.activity_title_down);
        if (myTitleDown != null)
        {
            // A title that differs from the family name marks a sub-page. There the arrow is
            // hidden and separator_view is removed, but the arrow still gets the click listener
            // below.
            if ((activityName != null) && (!activityName.equals(familyName)))
            {
                myTitleDown.setMaxWidth(5);
                myTitleDown.setVisibility(View.INVISIBLE);
                separator1.setVisibility(View.GONE);
            }

            myTitleDown.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    RelativeLayout linksLayout = (RelativeLayout) (activity.findViewById(R.id.links_layout));
                    if (linksLayout != null)
                    {
                        // Toggle: a hidden bar becomes "down" (shown) and a shown bar becomes
                        // "up". The flag is written first because updateLinksBar reads it, and it
                        // then carries over to later activities.
                        GlobalDataState.isLinksBarDown = linksLayout.getVisibility() == View.GONE;
                        updateLinksBar(activity);
                    }
                }
            });
        }

        // Applies the stored bar state when the activity is created, so the bar opens or stays
        // closed as it was on the previous screen.
        updateLinksBar(activity);

        ImageView linkFamiliesImage = (ImageView) activity.findViewById(R.id.link_families_image);
        if (linkFamiliesImage != null)
        {
            linkFamiliesImage.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // SINGLE_TOP together with CLEAR_TOP brings an existing FamiliesActivity to
                    // the front and finishes the activities above it, instead of stacking a new
                    // copy.
                    Intent intent = new Intent(activity, FamiliesActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    activity.startActivity(intent);
                }
            });

        }

        ImageView linkMembersImage = (ImageView) activity.findViewById(R.id.link_members_image);
        if (linkMembersImage != null)
        {
            linkMembersImage.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The other links start a new instance of their screen on each tap and pass
                    // the family name as the "FamilyName" extra.
                    Intent intent = new Intent(activity, MembersActivity.class);
                    intent.putExtra("FamilyName", familyName);
                    activity.startActivity(intent);
                }
            });

        }
        ImageView linkBookmarksImage = (ImageView) activity.findViewById(R.id.link_bookmarks_image);
        if (linkBookmarksImage != null)
        {
            linkBookmarksImage.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Intent intent = new Intent(activity, BookmarksActivity.class);
                    intent.putExtra("FamilyName", familyName);
                    activity.startActivity(intent);
                }
            });

        }
        ImageView linkGraphImage = (ImageView) activity.findViewById(R.id.link_graph_image);
        if (linkGraphImage != null)
        {
            linkGraphImage.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Passes on the current intent's "memberIndex" extra. On GraphActivity itself,
                    // or when the extra is missing, an empty id is passed instead.
                    String memberId =  "";
                    if ( (!activity.getClass().equals(GraphActivity.class)) &&
                         (activity.getIntent().hasExtra("memberIndex")) )
                    {
                        memberId =  activity.getIntent().getStringExtra("memberIndex");
                    }

                    Utilities.gotoGraphActivity(activity, memberId);
                }
            });

        }
        ImageView linkCalendarImage = (ImageView) activity.findViewById(R.id.link_calendar_image);
        if (linkCalendarImage != null)
        {
            linkCalendarImage.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Intent intent = new Intent(activity, CalendarActivity.class);
                    intent.putExtra("FamilyName", familyName);
                    activity.startActivity(intent);
                }
            });

        }

        ImageView linkGalleryImage = (ImageView) activity.findViewById(R.id.link_gallery_image);
        if (linkGalleryImage != null)
        {
            linkGalleryImage.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Intent intent = new Intent(activity, GalleryActivity.class);
                    intent.putExtra("FamilyName", familyName);
                    activity.startActivity(intent);
                }
            });

        }

        ImageView linkLogImage = (ImageView) activity.findViewById(R.id.link_log_image);
        if (linkLogImage != null)
        {
            linkLogImage.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Intent intent = new Intent(activity, HistoryActivity.class);
                    intent.putExtra("FamilyName", familyName);
                    activity.startActivity(intent);
                }
            });

        }

        ImageView linkFamilyImage = (ImageView) activity.findViewById(R.id.link_family_info_image);
        if (linkFamilyImage != null)
        {
            linkFamilyImage.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Intent intent = new Intent(activity, FamilyActivity.class);
                    intent.putExtra("FamilyName", familyName);
                    activity.startActivity(intent);
                }
            });

        }

        return true;
    }

    /**
     * Instance variant that calls super.onCreate itself, so a subclass calls this in place of
     * super.onCreate. It sets up only the title layout and its text, without fonts, alphas or link
     * wiring.
     */
    public void onCreateCustom(Bundle savedInstanceState, int layoutID, String activityName, final int titleImageID)
    {
        super.onCreate(savedInstanceState);

        boolean customTitleSupported = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(layoutID);
        if (customTitleSupported)
        {
            getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.activity_title);
        }

        TextView myTitleText = (TextView) findViewById(R.id.activity_title_label);
        if (myTitleText != null)
        {
            myTitleText.setText(activityName);
        }

        ImageView myTitleImg = (ImageView) findViewById(R.id.title_options);
    }

    /**
     * Maps a localized language name back to its code and menu id by comparing it,
     * case-insensitively, with the same string resources used to build the menu. A name that
     * matches none gives ("", 0), the same code and id as the automatic entry.
     */
    private static Pair<String, Integer> getLanguageDetials(Activity activity, String lang)
    {
        if (lang.equalsIgnoreCase(activity.getString(R.string.dutch)))
        {
            return new Pair<String, Integer>(LANG_CODE_DUTCH, MENU_ITEM_LANG_DUTCH);
        }
        else if (lang.equalsIgnoreCase(activity.getString(R.string.english)))
        {
            return new Pair<String, Integer>(LANG_CODE_ENGLISH, MENU_ITEM_LANG_ENGLISH);
        }
        else if (lang.equalsIgnoreCase(activity.getString(R.string.german)))
        {
            return new Pair<String, Integer>(LANG_CODE_GERMAN, MENU_ITEM_LANG_GERMAN);
        }
        else if (lang.equalsIgnoreCase(activity.getString(R.string.spanish)))
        {
            return new Pair<String, Integer>(LANG_CODE_SPANISH, MENU_ITEM_LANG_SPANISH);
        }
        else if (lang.equalsIgnoreCase(activity.getString(R.string.french)))
        {
            return new Pair<String, Integer>(LANG_CODE_FRENCH, MENU_ITEM_LANG_FRENCH);
        }
        else if (lang.equalsIgnoreCase(activity.getString(R.string.italian)))
        {
            return new Pair<String, Integer>(LANG_CODE_ITALIAN, MENU_ITEM_LANG_ITALIAN);
        }
        else if (lang.equalsIgnoreCase(activity.getString(R.string.arabic)))
        {
            return new Pair<String, Integer>(LANG_CODE_ARABIC, MENU_ITEM_LANG_ARABIC);
        }
        else if (lang.equalsIgnoreCase(activity.getString(R.string.turkish)))
        {
            return new Pair<String, Integer>(LANG_CODE_TURKISH, MENU_ITEM_LANG_TURKISH);
        }
        else if (lang.equalsIgnoreCase(activity.getString(R.string.russian)))
        {
            return new Pair<String, Integer>(LANG_CODE_RUSSIAN, MENU_ITEM_LANG_RUSSIAN);
        }
        else if (lang.equalsIgnoreCase(activity.getString(R.string.polish)))
        {
            return new Pair<String, Integer>(LANG_CODE_POLISH, MENU_ITEM_LANG_POLISH);
        }
        return new Pair<String, Integer>("", 0);
    }

    /**
     * Builds the language menu for DIALOG_ID_LANGUAGE and returns null for any other id, so the
     * host can handle its own dialog ids.
     */
    public static Dialog onCreateDialogCustom(final Activity activity, int id)
    {
        Dialog dialog = null;
        if (id == DIALOG_ID_LANGUAGE)
        {
            final Resources resources = activity.getResources();
            // Mode 0 is MODE_PRIVATE; the file name and key must match the ones the click listener
            // writes.
            final SharedPreferences settings = activity.getSharedPreferences("FendeLix", 0);
            // An empty or missing value means automatic, that is, follow the device language.
            String lang = settings.getString("localeLang", "");
            String defaultStr = " (" + resources.getString(R.string.defaultx) + ")";
            // Resources.getSystem() gives the device configuration rather than the app's
            // overridden one, so the default mark follows the device language even after a
            // language has been chosen.
            String langDefault = Resources.getSystem().getConfiguration().locale.getLanguage();

            IconContextMenu iconContextMenu = new IconContextMenu(activity, id);
            // The automatic entry always comes first and shows the selected icon only when no
            // language is stored. It is the only item given the extra true argument.
            iconContextMenu.addItem(resources, resources.getString(R.string.automatic), (lang.equals("")) ? R.drawable.selected : R.drawable.empty,
                    MENU_ITEM_LANG_AUTO, true);
            List<String> langs = new ArrayList<String>();
            langs.add(resources.getString(R.string.dutch));
            langs.add(resources.getString(R.string.english));
            langs.add(resources.getString(R.string.german));
            langs.add(resources.getString(R.string.spanish));
            langs.add(resources.getString(R.string.french));
            langs.add(resources.getString(R.string.italian));
            langs.add(resources.getString(R.string.arabic));
            langs.add(resources.getString(R.string.turkish));
            langs.add(resources.getString(R.string.russian));
            langs.add(resources.getString(R.string.polish));
            // Sorts by display name in the current UI language, so the order of items changes with
            // the language. This is why each item's id comes from getLanguageDetials rather than
            // from its position in the list.
            Collections.sort(langs);
            for (String aLang : langs)
            {
                final Pair<String, Integer> info = getLanguageDetials(activity, aLang);
                // Example: device language "de" and stored "fr". The German entry gets the "
                // (default)" suffix with the empty icon, and the French entry gets the selected
                // icon.
                iconContextMenu.addItem(resources, aLang + ((langDefault.equals(info.first)) ? defaultStr : ""), (lang.equals(info.first)) ? R.drawable.selected
                        : R.drawable.empty, info.second);
            }

            iconContextMenu.setOnClickListener(new IconContextMenu.IconContextMenuOnClickListener()
            {
                @Override
                public void onClick(int menuId)
                {
                    // An id outside 0 to 10 falls to the default branch and keeps English.
                    String localStr = LANG_CODE_ENGLISH;
                    switch (menuId)
                    {
                    case 0:
                        localStr = "";
                        break;
                    case 1:
                        localStr = LANG_CODE_ENGLISH;
                        break;
                    case 2:
                        localStr = LANG_CODE_GERMAN;
                        break;
                    case 3:
                        localStr = LANG_CODE_DUTCH;
                        break;
                    case 4:
                        localStr = LANG_CODE_SPANISH;
                        break;
                    case 5:
                        localStr = LANG_CODE_FRENCH;
                        break;
                    case 6:
                        localStr = LANG_CODE_ITALIAN;
                        break;
                    case 7:
                        localStr = LANG_CODE_ARABIC;
                        break;
                    case 8:
                        localStr = LANG_CODE_TURKISH;
                        break;
                    case 9:
                        localStr = LANG_CODE_RUSSIAN;
                        break;
                    case 10:
                        localStr = LANG_CODE_POLISH;
                        break;
                    default:
                        break;
                    }

                    SharedPreferences settings = activity.getSharedPreferences("FendeLix", 0);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putString("localeLang", localStr);

                    // Commit the edits!
                    editor.commit();

                    Configuration config = activity.getBaseContext().getResources().getConfiguration();
                    // Applies the stored choice to the activity's configuration.
                    FendeLix.updateLanguage(activity, config);

                    // Returns to the families screen after the language change.
                    Utilities.rewindToFamilies(activity);
                }
            });
            // Builds the dialog with an empty title.
            dialog = iconContextMenu.createMenu("");
        }
        return dialog;
    }
}
