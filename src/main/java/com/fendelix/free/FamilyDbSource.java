/*
 * Reads and writes one SQLite family-tree database: individuals, families, per-member info
 * records, notes, media objects and a history log, all through the single SQLiteDatabase handle
 * that open() sets. A family is a row keyed by a father/mother id pair whose children column holds
 * a ';'-joined id list, with the empty string standing for a missing parent. Most family edits
 * therefore read that list with getFamilyChildrenString, rewrite it, and then update, insert or
 * delete the row. Mutating methods can also log history as one top-level row (parentId 0) plus
 * child rows pointing at its id. Couple infos store "husbandId;wifeId" in memberId, and birth and
 * death infos are mirrored onto the individual's own columns.
 */
package com.fendelix.free;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.util.Log;
import android.util.Pair;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Every method reads the database field directly, so open() must have run before any query or
 * update here.
 */
public class FamilyDbSource {

    /**
     * Built in the constructor; close() closes this helper rather than the database field itself.
     */
    public FamilyDbHelper dbHelper;
    /**
     * Null until open() runs; only getMembersByEventMonthIII checks it before use (isOpen, not
     * null), so every other method needs a prior open().
     */
    public SQLiteDatabase database;

    /**
     * Omits parentId and visible, so history cursors built from this array never return those two
     * columns even though the selections filter on them.
     */
    public static final String[] HISTORY_COLUMNS_ALL = {
            "_id",
            "type",
            "memberId",
            "memberName",
            "attribute",
            "valueOld",
            "valueNew",
            "date",
            "done",
            "extra"
    };

    /**
     * These are exactly the six columns cursorToMember reads, so a cursor passed there must have
     * been queried with this array (objects, father and mother are left out).
     */
    private final String[] INDIVIDUALS_COLUMNS_ALL = {
            "_id",
            "name",
            "gender",
            "birth",
            "death",
            "photos",
    };

    /**
     * Used only by getAllFamilies; the families table has no _id, so the pair (father, mother) is
     * the row identity.
     */
    private final String[] allColumnsFamilies = {
            "father",
            "mother",
            "children"
    };

    /**
     * Full info row as read by the info lookups; the date column here is what replicateInfo
     * mirrors for birth and death.
     */
    private final String[] INFO_COLUMNS_ALL = {
            "_id",
            "type",
            "memberId",
            "info",
            "date",
            "place",
            "note"
    };

    /**
     * Only builds the helper; no connection exists until open() is called.
     */
    public FamilyDbSource(Context context, String databaseDefaultName) {
        dbHelper = new FamilyDbHelper(context, databaseDefaultName);
    }

    /**
     * Closes any handle still open from an earlier call before asking the helper for a writable
     * one, so repeated open() calls leave one live handle in the field.
     */
    public void open() throws SQLException {
        if (database != null && database.isOpen())
            database.close();
        database = dbHelper.getWritableDatabase();
    }

    public void close() {
        dbHelper.close();
    }

    /**
     * Returns the child rows of one history entry; there is no visible filter, so children of
     * hidden entries are returned too.
     */
    public Cursor getHistorySubs(int historyParentId) {
        String selection = "parentId = " + historyParentId;
        return database.query("history", HISTORY_COLUMNS_ALL, selection, null, null, null, null);
    }

    /**
     * Formats the date of the newest top-level history row, or returns "" when the table has no
     * such row.
     */
    public String getHistoryLastItemDate() {
        String dateTxtFormatted = "";
        String selection = "parentId = 0";
        // Ordering by _id descending with limit "1" picks the most recently inserted top-level
        // row, whether visible or hidden by clearHistory.
        Cursor c = database.query("history", HISTORY_COLUMNS_ALL, selection, null, null, null, "_id DESC", "1");
        c.moveToFirst();
        // The input pattern matches the one insertHistoryPro writes, e.g. "2020-03-05 14:02:11"
        // becomes "05 Mar 2020" in an English locale.
        if (!c.isAfterLast())
            dateTxtFormatted = Utilities.formatDate(c.getString(c.getColumnIndex("date")), "yyyy-MM-dd HH:mm:ss", "dd MMM yyyy");
        c.close();
        return dateTxtFormatted;
    }

    /**
     * Only visible top-level entries, newest first; children are fetched separately via
     * getHistorySubs or joined in getHistoryInfo.
     */
    public Cursor getHistory() {
        String selection = "parentId = 0 AND visible = 1";
        return database.query("history", HISTORY_COLUMNS_ALL, selection, null, null, null, "_id DESC");
    }

    /**
     * The type is concatenated as a number while the member name is bound as an argument, so the
     * name is matched exactly, not as a pattern.
     */
    public Cursor searchHistory(int typeFilter, String query) {
        String selectionSearch = "parentId = 0 AND visible = 1 AND type = " + typeFilter + " AND memberName = ?";
        return database.query("history", HISTORY_COLUMNS_ALL, selectionSearch, new String[]{query}, null, null, "_id DESC");
    }

    /**
     * Renames the memberId of every history row belonging to a type-1 entry to "GTGIID_" plus a
     * running counter taken from the family preferences.
     */
    public void historyUnique(Activity context, String dbName) {
        List<String> memberIds = new ArrayList<>();
        String selection = "type = 1";
        // Newest first, so the most recent type-1 member gets the lowest number in the renaming
        // loop.
        Cursor c = database.query("history", HISTORY_COLUMNS_ALL, selection, null, null, null, "_id DESC");
        c.moveToFirst();
        while (!c.isAfterLast()) {
            memberIds.add(c.getString(c.getColumnIndex("memberId")));
            c.moveToNext();
        }
        c.close();
        int newMembersCount = 0;
        // The counter is reset to 0 and the intent extra set before incrementNewMembersCount runs,
        // so that helper works on this family's preference; nothing is touched when no type-1 row
        // exists.
        if (memberIds.size() > 0) {
            Utilities.putFamilyPref(context, dbName, "new_members_count", 0);
            context.getIntent().putExtra("FamilyName", dbName);
            newMembersCount = Utilities.incrementNewMembersCount(context);
        }
        // Example: ids [X, Y] with a starting counter of 4 become GTGIID_4 and GTGIID_5.
        for (String memberId : memberIds) {
            String memberIdUpdated = "GTGIID_";
            memberIdUpdated += String.valueOf(newMembersCount);
            ContentValues values = new ContentValues();
            values.put("memberId", memberIdUpdated);
            // The WHERE matches memberId across all history types, so child rows and other entries
            // of the same member are renamed along with the type-1 row.
            database.update("history", values, "memberId = ?", selectionArgs(memberId));
            newMembersCount++;
        }
    }

    /**
     * Flips the done flag of every history row: 0 becomes 1 and any non-zero value becomes 0.
     */
    public void historyInverse() {
        String selection = "";
        // An empty selection applies no WHERE clause, so the cursor walks the whole table.
        Cursor c = database.query("history", HISTORY_COLUMNS_ALL, selection, null, null, null, "_id DESC");
        c.moveToFirst();
        while (!c.isAfterLast()) {
            int done = c.getInt(c.getColumnIndex("done"));
            ContentValues values = new ContentValues();
            values.put("done", done == 0 ? 1 : 0);
            database.update("history", values, "_id = '" + c.getInt(c.getColumnIndex("_id")) + "'", new String[]{});
            c.moveToNext();
        }
        c.close();
    }

    /**
     * Returns one row per visible top-level history entry with an extra "info" column summarising
     * its visible children.
     */
    public Cursor getHistoryInfo(Activity context) {
        String TABLE_HISTORY_2 = "h";
        String TABLE_HISTORY_1 = "hm";
        String COLUMNSUP_HISTORY_VALUE_NEW_NORM = "valueNewNorm";
        String COLUMNSUP_HISTORY_INFO = "info";

        // Separator placed between a child's _id and its value inside each concatenated item.
        String SEP = ";#;";

        // Parent side of the join: visible top-level rows only.
        String queryHistory = "SELECT * FROM history WHERE parentId = " + 0 + " AND " + "visible" + " = 1";

        // Gender changes (attribute 50) are shown as localized text instead of 0/1
        String queryHistoryNorm =
                "SELECT *, _id || \"" + SEP + "\" || " +
                        "CASE" + " WHEN attribute = '50' AND valueNew = '0'" + " THEN '" + context.getString(R.string.male) + "'" + " WHEN attribute = '50' AND valueNew = '1'" + " THEN '" + context.getString(R.string.female) + "'" + " ELSE valueNew END AS '" + COLUMNSUP_HISTORY_VALUE_NEW_NORM + "' " +
                        "FROM history WHERE parentId != " + 0 + " AND " + "visible" + " = 1";

        // LEFT JOIN keeps parents without children (their info is NULL); GROUP_CONCAT joins
        // children as "<id>;#;<value>" items separated by ", ", e.g. "12;#;<male text>,
        // 13;#;Anna".
        Cursor c = database.rawQuery(
                "SELECT " + TABLE_HISTORY_1 + ".*, GROUP_CONCAT(" + TABLE_HISTORY_2 + "." + COLUMNSUP_HISTORY_VALUE_NEW_NORM + ", \", \") AS " + COLUMNSUP_HISTORY_INFO + " FROM (" + queryHistory + ") AS " + TABLE_HISTORY_1 + " LEFT JOIN (" + queryHistoryNorm + ") AS " + TABLE_HISTORY_2 + " ON " + TABLE_HISTORY_2 + ".parentId = " + TABLE_HISTORY_1 + "._id GROUP BY " + TABLE_HISTORY_1 + "._id HAVING " + TABLE_HISTORY_1 + ".parentId = 0" + " ORDER BY _id DESC",
                null);
        return c;
    }

    /**
     * Appends "column LIKE 'pattern'" to an OR list; example: ("date", "5-3", "") gives "date LIKE
     * '5-3'", and a second call adds " OR date LIKE '...'".
     */
    private String addQueryLikeClause(String columnName, String likePatter, String query) {
        String queryNew = query;
        // The " OR " joiner is only added when something is already in the list, so the first
        // clause has no leading operator.
        if (!Utilities.isEmpty(queryNew))
            queryNew += " OR ";
        queryNew += columnName + " LIKE '" + likePatter + "'";
        return queryNew;
    }

    /**
     * Finds infos of the given types whose date text falls on the given day and month (day 0 means
     * the whole month), matched by LIKE patterns chosen from the family's date format, then joins
     * each match to its individual or individuals.
     */
    public Cursor getMembersByEventMonthIII(Context activity, String dbName, int day, int month, List<Integer> infoTypes, boolean sortByDate, boolean filteroutPassedAway, boolean filteroutDivorced) {
        String dateFormat = Utilities.loadFamilyDateFormat(activity, dbName);
        String LANG_KEY = activity.getResources().getConfiguration().locale.getLanguage();

        // Example: types [60, 70] produce "type = 60 OR type = 70".
        String queryInfoType = "";
        for (Integer infoType : infoTypes) {
            if (!Utilities.isEmpty(queryInfoType))
                queryInfoType += " OR ";
            queryInfoType += "type = " + infoType.toString();
        }

        String queryDate = "";
        // Day-first numeric dates: for day 5, month 3 the patterns are "5-3-____", "5-03-____",
        // "5-3", "5-03" and the same four with "05"; each "_" matches one character, so "____"
        // stands for a four-character year.
        if (dateFormat.equalsIgnoreCase("date_format_month_number_second")) {
            if (day > 0) {
                queryDate = addQueryLikeClause("date", String.valueOf(day) + "-" + String.valueOf(month) + "-____", queryDate);
                if (month < 10)
                    queryDate = addQueryLikeClause("date", String.valueOf(day) + "-0" + String.valueOf(month) + "-____", queryDate);
                queryDate = addQueryLikeClause("date", String.valueOf(day) + "-" + String.valueOf(month), queryDate);
                if (month < 10)
                    queryDate = addQueryLikeClause("date", String.valueOf(day) + "-0" + String.valueOf(month), queryDate);
                if (day < 10) {
                    queryDate = addQueryLikeClause("date", "0" + String.valueOf(day) + "-" + String.valueOf(month) + "-____", queryDate);
                    if (month < 10)
                        queryDate = addQueryLikeClause("date", "0" + String.valueOf(day) + "-0" + String.valueOf(month) + "-____", queryDate);
                    queryDate = addQueryLikeClause("date", "0" + String.valueOf(day) + "-" + String.valueOf(month), queryDate);
                    if (month < 10)
                        queryDate = addQueryLikeClause("date", "0" + String.valueOf(day) + "-0" + String.valueOf(month), queryDate);
                }
            } else {
                // Whole month, day-first numeric: month 3 yields "3-____" and "03-____" for
                // month-year dates, "%-3-____"/"%-03-____" for full dates and "%_-3"/"%_-03" for
                // day-month dates without a year.
                queryDate = addQueryLikeClause("date", String.valueOf(month) + "-____", queryDate);
                if (month < 10)
                    queryDate = addQueryLikeClause("date", "0" + String.valueOf(month) + "-____", queryDate);
                queryDate = addQueryLikeClause("date", "%-" + String.valueOf(month) + "-____", queryDate);
                if (month < 10)
                    queryDate = addQueryLikeClause("date", "%-0" + String.valueOf(month) + "-____", queryDate);
                queryDate = addQueryLikeClause("date", "%_-" + String.valueOf(month), queryDate);
                if (month < 10)
                    queryDate = addQueryLikeClause("date", "%_-0" + String.valueOf(month), queryDate);
            }
        } else if (dateFormat.equalsIgnoreCase("date_format_month_number_first")) {
            // Month-first numeric: for month 3, day 5 the patterns cover "3-5", "3-05", "03-5" and
            // "03-05", each with and without a trailing "-%" year part.
            if (day > 0) {
                queryDate = addQueryLikeClause("date", String.valueOf(month) + "-" + String.valueOf(day) + "-%", queryDate);
                queryDate = addQueryLikeClause("date", String.valueOf(month) + "-" + String.valueOf(day), queryDate);
                if (day < 10) {
                    queryDate = addQueryLikeClause("date", String.valueOf(month) + "-0" + String.valueOf(day) + "-%", queryDate);
                    queryDate = addQueryLikeClause("date", String.valueOf(month) + "-0" + String.valueOf(day), queryDate);
                }
                if (month < 10) {
                    queryDate = addQueryLikeClause("date", "0" + String.valueOf(month) + "-" + String.valueOf(day) + "-%", queryDate);
                    queryDate = addQueryLikeClause("date", "0" + String.valueOf(month) + "-" + String.valueOf(day), queryDate);
                    if (day < 10) {
                        queryDate = addQueryLikeClause("date", "0" + String.valueOf(month) + "-0" + String.valueOf(day) + "-%", queryDate);
                        queryDate = addQueryLikeClause("date", "0" + String.valueOf(month) + "-0" + String.valueOf(day), queryDate);
                    }
                }
            } else {
                // Whole month, month-first: "_%" requires at least one day character after the
                // month, so "3-_%-____" matches "3-12-1990" but not a bare "3-1990".
                queryDate = "date LIKE '" + String.valueOf(month) + "-_%-____'";
                if (month < 10)
                    queryDate += " OR date LIKE '" + "0" + String.valueOf(month) + "-_%-____'";
                queryDate += " OR date LIKE '" + String.valueOf(month) + "-_%'";
                if (month < 10)
                    queryDate += " OR date LIKE '" + "0" + String.valueOf(month) + "-_%'";
            }
        } else {
            // True only when the format is a month-name variant tagged with the current UI
            // language; its negation is passed to getMonthShortName, so tagged formats ask that
            // helper for a different month text.
            boolean taggedMonth = dateFormat.equals("date_format_month_name_second_lang_" + LANG_KEY) || dateFormat.equals("date_format_month_name_first_lang_" + LANG_KEY);
            String monthText = Utilities.getMonthShortName(activity, month, !taggedMonth);
            if (day > 0) {
                // Month-name-first with a day: month 3, day 5 gives patterns like "<month>% 5 %"
                // and "<month>% 5", plus "05" variants, so a year may or may not follow the day.
                if (dateFormat.equalsIgnoreCase("date_format_month_name_first") || dateFormat.equalsIgnoreCase("date_format_month_name_first_lang_" + LANG_KEY)) {
                    queryDate = addQueryLikeClause("date", monthText + "% " + String.valueOf(day) + " %", queryDate);
                    if (day < 10)
                        queryDate = addQueryLikeClause("date", monthText + "% 0" + String.valueOf(day) + " %", queryDate);
                    queryDate = addQueryLikeClause("date", monthText + "% " + String.valueOf(day), queryDate);
                    if (day < 10)
                        queryDate = addQueryLikeClause("date", monthText + "% 0" + String.valueOf(day), queryDate);
                } else {
                    // Day-first month names: "5 <month>%" and, for single-digit days, "05
                    // <month>%".
                    queryDate = addQueryLikeClause("date", String.valueOf(day) + " " + monthText + "%", queryDate);
                    if (day < 10)
                        queryDate = addQueryLikeClause("date", ("0" + String.valueOf(day) + " " + monthText + "%"), queryDate);
                }
            } else {
                // Whole month with month names: any date containing the month text anywhere.
                queryDate = addQueryLikeClause("date", "%" + monthText + "%", queryDate);
            }
        }
        // Couple infos store "husbandId;wifeId" as memberId, split it into both ids
        String queryInfo = "SELECT info._id AS infoId, info.memberId, info.type, info.date, (CASE WHEN RTRIM(RTRIM(memberId, 'ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz1234567890_'), ';') = '' THEN NULL ELSE RTRIM(RTRIM(memberId, 'ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz1234567890_'), ';')" + "END) AS memberIdSplit1, " + "(CASE WHEN LTRIM(LTRIM(memberId, 'ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz1234567890_'), ';') = '' THEN NULL ELSE LTRIM(LTRIM(memberId, 'ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz1234567890_'), ';')" + "END) AS memberIdSplit2 " + "FROM info WHERE (" + queryInfoType + ") AND (" + queryDate + ")";
        // Keeps type-70 rows, and any other row only when its member has no type-70 or type-80
        // info; COALESCE tests the first spouse of a couple row and the memberId itself otherwise.
        if (filteroutPassedAway)
            queryInfo = "SELECT * FROM (" + queryInfo + ") AS infoCore WHERE (infoCore.type = " + 70 + ") OR (NOT EXISTS (SELECT * FROM info AS infoEx WHERE (infoEx.type = " + 70 + " OR " + "infoEx.type = " + 80 + ") AND (COALESCE(infoCore.memberIdSplit1, infoCore.memberIdSplit2, infoCore.memberId) = infoEx.memberId)))";
        // Rows of type 260 or 270 are dropped when an info of type 280 exists with the identical
        // memberId string; all other types pass through untouched.
        if (filteroutDivorced)
            queryInfo = "SELECT * FROM (" + queryInfo + ") AS infoCoreCore WHERE (infoCoreCore.type != " + 260 + " AND infoCoreCore.type != " + 270 + ") OR (NOT EXISTS (SELECT * FROM info AS infoEx WHERE (infoEx.type = " + 280 + ") AND (infoCoreCore.memberId = infoEx.memberId)))";

        // dateDay is the alias created by queryColumnSort below, so date sorting and that column
        // must be enabled together.
        String queryOrderBy = "dateDay";
        if (!sortByDate)
            queryOrderBy = "name";

        // Strips what precedes the day number: leading letters and "_" for month-name-first dates,
        // leading digits for month-number-first ones; day-first formats already start with the
        // day.
        String queryDay = "";
        if (dateFormat.equalsIgnoreCase("date_format_month_name_first") || dateFormat.equalsIgnoreCase("date_format_month_name_first_lang_" + LANG_KEY)
                )
            queryDay = "LTRIM(date, '" + "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz" + "_" + "')";
        else if (dateFormat.equalsIgnoreCase("date_format_month_number_first"))
            queryDay = "LTRIM(date, '" + "1234567890" + "')";
        else
            queryDay = "date";
        // ABS turns the trimmed text into a numeric key: "5 Mar 1990" sorts as 5, and
        // month-number-first "3-5-1990", trimmed to "-5-1990", also sorts as 5 because ABS removes
        // the sign.
        String queryColumnSort = ", ABS(" + queryDay + ") AS " + "dateDay";
        if (!sortByDate)
            queryColumnSort = "";

        String queryInfoSelectedName = "infoSelected";
        String queryIndividualsName = "individuals";

        // The OR join gives a couple info two result rows, one per spouse, while a plain info
        // joins only through memberId since its split columns are NULL.
        String query =
                "SELECT " + queryInfoSelectedName + ".*, " + queryIndividualsName + ".*" + queryColumnSort +
                        " FROM (" + queryInfo + ") AS " + queryInfoSelectedName +
                        " JOIN " + queryIndividualsName +
                        " ON (" + queryInfoSelectedName + "." + "memberId" + " = " + queryIndividualsName + "." + "_id" + " OR " + queryInfoSelectedName + "." + "memberIdSplit1" + " = " + queryIndividualsName + "." + "_id" + " OR " + queryInfoSelectedName + "." + "memberIdSplit2" + " = " + queryIndividualsName + "." + "_id" + ")" +
                        " ORDER BY " + queryOrderBy;
        // Returns null instead of a cursor when the handle is closed, so callers must handle null.
        Cursor cur = database.isOpen() ? database.rawQuery(query, null) : null;
        return cur;
    }

    /**
     * Finds infos of the given types whose date contains monthFull anywhere, joined to the
     * individual or individuals they belong to.
     */
    public Cursor getMembersByEventMonthII(String monthFull, List<Integer> infoTypes) {
        String queryInfoType = "";
        for (Integer infoType : infoTypes) {
            if (!Utilities.isEmpty(queryInfoType))
                queryInfoType += " OR ";
            queryInfoType += "type = " + infoType.toString();
        }

        // Splitting trims only characters from the set 'IDGTG_1234567890', and there is no NULL
        // conversion, so a single-member id yields empty split columns.
        String queryInfo =
                "SELECT *, " +
                        "RTRIM(RTRIM(memberId, 'IDGTG_1234567890'), ';') AS memberIdSplit1, " +
                        "LTRIM(LTRIM(memberId, 'IDGTG_1234567890'), ';') AS memberIdSplit2 " +
                        "FROM info WHERE (" + queryInfoType + ") AND (date LIKE '%" + monthFull + "%')";
        Cursor cur = database.rawQuery(queryInfo, null);
        cur.moveToFirst();
        while (!cur.isAfterLast()) {
            String date = cur.getString(cur.getColumnIndex("date"));
            String memberIdSplit1 = cur.getString(cur.getColumnIndex("memberIdSplit1"));
            String memberIdSplit2 = cur.getString(cur.getColumnIndex("memberIdSplit2"));
            cur.moveToNext();
        }
        cur.close();

        // Same join as getMembersByEventMonthIII, without sorting: one output row per matching
        // individual.
        String query =
                "SELECT infoSelected.*, individuals.* " +
                        "FROM (" + queryInfo + ") AS infoSelected " +
                        "JOIN individuals ON (infoSelected.memberId = individuals._id OR infoSelected.memberIdSplit1 = individuals._id OR infoSelected.memberIdSplit2 = individuals._id)";
        Cursor result = database.rawQuery(query, null);
        return result;
    }

    /**
     * Single-split variant: only the part before ';' is extracted, so a couple info joins through
     * its first id.
     */
    public Cursor getMembersByEventMonth(String monthShort, List<Integer> infoTypes) {
        String queryInfoType = "";
        for (Integer infoType : infoTypes) {
            if (!Utilities.isEmpty(queryInfoType))
                queryInfoType += " OR ";
            queryInfoType += "type = " + infoType.toString();
        }

        // Example: "I1;I2" trimmed of the trailing "I2", then the ';', gives memberIdSplit "I1".
        String queryInfo =
                "SELECT *, " +
                        "RTRIM(RTRIM(memberId, 'ID1234567890'), ';') AS memberIdSplit " +
                        "FROM info WHERE (" + queryInfoType + ") AND (date LIKE '%" + monthShort + "%')";
        Cursor cur = database.rawQuery(queryInfo, null);
        cur.moveToFirst();
        while (!cur.isAfterLast()) {
            String date = cur.getString(cur.getColumnIndex("date"));
            String memberIdSplit1 = cur.getString(cur.getColumnIndex("memberIdSplit"));
            cur.moveToNext();
        }
        cur.close();

        String query =
                "SELECT infoSelected.*, individuals.* " +
                        "FROM (" + queryInfo + ") AS infoSelected " +
                        "JOIN individuals ON (infoSelected.memberId = individuals._id OR infoSelected.memberIdSplit = individuals._id)";
        Cursor result = database.rawQuery(query, null);
        return result;
    }

    /**
     * Lists individuals whose birth and/or death text contains monthIn, sorted by name.
     */
    public Cursor getMemberByBirthMonth(String monthIn, boolean matchBirth, boolean matchDeath) {
        String selectionSearch = "";
        if (matchBirth)
            selectionSearch += "(birth LIKE '%" + monthIn + "%')";
        if (matchDeath) {
            if (selectionSearch.length() > 0)
                selectionSearch += " OR ";
            selectionSearch += "(death LIKE '%" + monthIn + "%')";
        }
        // With both flags false the selection stays empty, so no WHERE clause is applied and every
        // individual is returned.
        return database.query("individuals", INDIVIDUALS_COLUMNS_ALL, selectionSearch, null, null, null, "name");
    }

    /**
     * Every info row with a non-empty date, regardless of type or member.
     */
    public Cursor getAllInfoDates() {
        return database.query("info", INFO_COLUMNS_ALL, "date IS NOT NULL AND date != ''", null, null, null, null);
    }

    /**
     * Sets the done flag on one entry and on all of its child rows, so an entry and its details
     * always switch together.
     */
    public void setHistoryDo(int id, boolean done) {
        ContentValues values = new ContentValues();
        values.put("done", done ? 1 : 0);
        database.update("history", values, "_id = '" + id + "'", new String[]{});
        database.update("history", values, "parentId = " + "'" + id + "'", new String[]{});
    }

    /**
     * Deletes rows with done = 0 first, then hides all remaining rows; hidden rows still count for
     * getHistoryLastItemDate and getHistorySubs.
     */
    public void clearHistory() {
        removeHistoryUndo();
        ContentValues values = new ContentValues();
        values.put("visible", 0);
        database.update("history", values, null, new String[]{});
    }

    /**
     * Called before each history insert and by clearHistory: rows with done = 0 are discarded
     * permanently.
     */
    private void removeHistoryUndo() {
        database.delete("history", "done = 0", null);
    }

    /**
     * True when an info row with this _id exists.
     */
    public boolean isInfoFound(int id) {
        Cursor cur = getMemberInfo(id);
        cur.moveToFirst();
        boolean infoFound = !cur.isAfterLast();
        cur.close();
        return infoFound;
    }

    /**
     * Inserts one info row and optionally logs it; returns the history parent id (passed in,
     * created here, or -1), not the new info row id.
     */
    public long insertInfo(
            long idPreset,
            int type, String memberId, String info, String date, String place, String note, boolean addToHistory, long historyParentId) {
        long infoAddedId = -1;
        // An info with all four text fields empty is never stored, and -1 is returned even if a
        // parent id was supplied.
        if (Utilities.isEmpty(info) && Utilities.isEmpty(date) && Utilities.isEmpty(place) && Utilities.isEmpty(note))
            return -1;
        ContentValues values = new ContentValues();
        // -1 means let SQLite assign the INTEGER PRIMARY KEY; any other value forces that id.
        if (idPreset != -1)
            values.put("_id", idPreset);
        values.put("type", type);
        values.put("memberId", memberId);
        values.put("info", info);
        values.put("date", date);
        values.put("place", place);
        values.put("note", note);
        infoAddedId = database.insert("info", null, values);
        // Runs even when the insert failed; for couple ids the mirror update matches no
        // individual.
        replicateInfo(memberId, type, date);
        if (addToHistory) {
            // Couple infos use "husbandId;wifeId", the name is taken from the first one
            String memberIdResolved = memberId;
            // Only the name lookup uses the first id; the history rows keep the full
            // "husband;wife" memberId.
            String[] split = memberId.split(";");
            if (split.length >= 2)
                memberIdResolved = split[0];
            String memberName = getMemberName(memberIdResolved);
            String attribute = Integer.toString(type) + ";";
            // A parent entry is created only when the caller did not pass one, so several infos
            // can be grouped under one caller-created entry.
            if (historyParentId == -1)
                historyParentId = insertHistory(3, memberId, memberName, "", "", "", 0);
            // One child row per non-empty field, attribute "<type>;" plus a suffix, e.g.
            // "60;date"; extra carries the new info id as text.
            if (!Utilities.isEmpty(info))
                insertHistoryPro(3, memberId, memberName, attribute, "", info, Integer.toString((int) infoAddedId), historyParentId);
            if (!Utilities.isEmpty(date))
                insertHistoryPro(3, memberId, memberName, attribute + "date", "", date, Integer.toString((int) infoAddedId), historyParentId);
            if (!Utilities.isEmpty(place))
                insertHistoryPro(3, memberId, memberName, attribute + "place", "", place, Integer.toString((int) infoAddedId), historyParentId);
            if (!Utilities.isEmpty(note))
                insertHistoryPro(3, memberId, memberName, attribute + "note", "", note, Integer.toString((int) infoAddedId), historyParentId);
        }
        return historyParentId;
    }

    /**
     * Builds the couple key, e.g. "F1" and "M2" become memberId "F1;M2", with an empty info text.
     */
    public long insertFamilyInfo(int type, String husbandId, String wifeId, String date, String place, String note, boolean addToHistory, long historyParentId) {
        return insertInfo(-1, type, husbandId + ";" + wifeId, "", date, place, note, addToHistory, historyParentId);
    }

    /**
     * Writes one history row marked done and visible; the returned row id is what callers pass as
     * parentId for child rows.
     */
    public long insertHistoryPro(int historyType, String memberId, String memberName, String attribute, String oldValue, String newValue, String extra, long parentId) {
        // Every new history row first deletes all rows whose done flag is 0, so those rows are
        // lost as soon as anything new is logged.
        removeHistoryUndo();
        ContentValues values = new ContentValues();
        values.put("type", historyType);
        values.put("memberId", memberId);
        values.put("memberName", memberName);
        // The stored timestamp format is the one getHistoryLastItemDate parses back.
        String currentDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        values.put("date", currentDate);
        values.put("attribute", attribute);
        values.put("valueOld", oldValue);
        values.put("valueNew", newValue);
        values.put("parentId", parentId);
        values.put("done", 1);
        values.put("visible", 1);
        values.put("extra", extra);
        return database.insert("history", null, values);
    }

    /**
     * Same as insertHistoryPro with an empty extra.
     */
    public long insertHistory(int historyType, String memberId, String memberName, String attribute, String oldValue, String newValue, long parentId) {
        return insertHistoryPro(historyType, memberId, memberName, attribute, oldValue, newValue, "", parentId);
    }

    /**
     * Creates a families row for the parent pair with the children joined by ';', e.g. ["C1","C2"]
     * becomes "C1;C2".
     */
    public void insertFamily(String fatherId, String motherId, List<String> childrenIdsList, String comment, boolean addToHistory) {
        String childrenIds = "";
        for (String childId : childrenIdsList) {
            if (childrenIds.length() != 0)
                childrenIds += ";";
            childrenIds += childId;
        }

        ContentValues values = new ContentValues();
        values.put("father", fatherId);
        values.put("mother", motherId);
        values.put("children", childrenIds);
        // The table's primary key is (father, mother), so inserting an existing pair fails;
        // SQLiteDatabase.insert reports that by returning -1 rather than throwing.
        database.insert("families", null, values);

        // History is written only for two-parent families, as a type-11 parent for the father and
        // a type-12 child for the mother.
        if (addToHistory && !Utilities.isEmpty(fatherId) && !Utilities.isEmpty(motherId)) {
            long historyParentId = insertHistory(11, fatherId, getMemberName(fatherId), "", "", "", 0);
            insertHistory(12, motherId, getMemberName(motherId), "", "", "", historyParentId);
        }
    }

    /**
     * The individual's own father/mother columns are separate from the families table, and callers
     * keep both in step.
     */
    public void updateMemberParents(String memberId, String fatherId, String motherId) {
        ContentValues values = new ContentValues();
        values.put("father", fatherId);
        values.put("mother", motherId);
        database.update("individuals", values, "_id = ?", selectionArgs(memberId));
    }

    /**
     * Appends a child to the family of the two parents (creating it if absent), points the child
     * at both parents and optionally logs the change.
     */
    public void addChild(boolean parentIsFather, String parentId, String parentOtherId, String childAddedId, String siblingId, boolean addToHistory) {

        // parentId and parentOtherId are swapped into father/mother order by parentIsFather, so
        // callers may pass either parent first.
        Pair<Boolean, String> result = getFamilyChildrenString(parentIsFather, parentId, parentOtherId);
        String fatherId = (parentIsFather) ? parentId : parentOtherId;
        String motherId = (parentIsFather) ? parentOtherId : parentId;
        String children = result.second;

        String separator = "";
        if (children.length() > 0)
            separator = ";";
        // Example: existing "C1;C2" plus "C3" gives "C1;C2;C3"; an empty list gives just "C3".
        children += separator + childAddedId;
        // first is false when no row exists for the pair, so a new family is inserted, otherwise
        // the children column is rewritten.
        if (!result.first) {
            List<String> childrenIds = Utilities.stringToList(children);
            insertFamily(fatherId, motherId, childrenIds, "", addToHistory);
        } else
            updateFamilyChildren(fatherId, motherId, children);

        updateMemberParents(childAddedId, fatherId, motherId);

        // With both parents known, the child is dropped from each parent's single-parent family,
        // so it is not listed twice.
        if (fatherId.length() > 0 && motherId.length() > 0) {
            removeFamilyChild(fatherId, "", childAddedId);
            removeFamilyChild("", motherId, childAddedId);
        }

        if (addToHistory) {
            // The child entry is type 5, or 15 when a sibling is given; each parent and the
            // sibling become child rows of it.
            long historyParentId = insertHistory(Utilities.isEmpty(siblingId) ? 5 : 15, childAddedId, getMemberName(childAddedId), "", "", "", 0);
            if (!Utilities.isEmpty(fatherId))
                insertHistory(7, fatherId, getMemberName(fatherId), "", "", "", historyParentId);
            if (!Utilities.isEmpty(motherId))
                insertHistory(8, motherId, getMemberName(motherId), "", "", "", historyParentId);
            if (!Utilities.isEmpty(siblingId))
                insertHistory(15, siblingId, getMemberName(siblingId), "", "", "", historyParentId);
        }
    }

    /**
     * Rewrites a family's children, except that a single-parent family left with no children is
     * deleted instead, e.g. ("F1", "", "") removes the row ("F1","").
     */
    public void updateFamilyChildren(String fatherId, String motherId, String children) {
        if (children.length() > 0 || (fatherId.length() > 0 && motherId.length() > 0)) {
            ContentValues values = new ContentValues();
            values.put("children", children);
            database.update("families", values, "father = ? AND mother = ?", selectionArgs(fatherId, motherId));
        } else
            database.delete("families", "father = ? AND mother = ?", selectionArgs(fatherId, motherId));
    }

    /**
     * Rebuilds the children list without childId (compared ignoring case) and stores it via
     * updateFamilyChildren, which may delete an emptied single-parent row.
     */
    public void removeFamilyChild(String fatherId, String motherId, String childId) {
        Pair<Boolean, String> result = getFamilyChildrenString(true, fatherId, motherId);
        String children = result.second;
        String childrenOfChild = "";
        List<String> childrenIds = Utilities.stringToList(children);
        for (String familyChildId : childrenIds) {
            if (!familyChildId.equalsIgnoreCase(childId)) {
                String separator = "";
                if (childrenOfChild.length() > 0)
                    separator = ";";
                childrenOfChild = childrenOfChild + separator + familyChildId;
            }
        }
        updateFamilyChildren(fatherId, motherId, childrenOfChild);
    }

    /**
     * Dissolves the couple of idMember and idSpouse: their children lose the spouse as a parent
     * and are kept under idMember alone, the couple's infos are removed, and each step is
     * optionally logged.
     */
    public void removeFamily(boolean fatherFirst, String idMember, String idSpouse, boolean addToHistory) {
        long historyChildId = -1;
        Pair<Boolean, String> result = getFamilyChildrenString(fatherFirst, idMember, idSpouse);
        String children = result.second;
        List<String> childrenIds = Utilities.stringToList(children);
        for (String childId : childrenIds) {
            // Clears the spouse's column on each child: with fatherFirst the mother is cleared,
            // otherwise the father.
            updateMemberParent(!fatherFirst, childId, "", false);
            if (addToHistory) {
                if (historyChildId == -1) {
                    int historyType = (!fatherFirst) ? 7 : 8;
                    historyChildId = insertHistory(historyType, idSpouse, getMemberName(idSpouse), "", "", "", 0);
                }
                insertHistory(4, childId, getMemberName(childId), "", "", "", historyChildId);
            }
        }
        String father = fatherFirst ? idMember : idSpouse;
        String mother = !fatherFirst ? idMember : idSpouse;
        // A childless couple row is simply deleted.
        if (childrenIds.size() == 0)
            database.delete("families", "father = ? AND mother = ?", selectionArgs(father, mother));
        else {
            // If idMember has no single-parent row yet, the couple row is reused by blanking the
            // spouse side, turning it into that single-parent family.
            if (!isFamilyFound(fatherFirst, idMember, "")) {
                ContentValues values = new ContentValues();
                values.put(fatherFirst ? "mother" : "father", "");
                database.update("families", values, "father = ? AND mother = ?", selectionArgs(father, mother));
            } else {
                // Otherwise the couple's children are appended to the existing single-parent list
                // and the couple row is deleted, keeping one row per parent pair.
                Pair<Boolean, String> resultSelf = getFamilyChildrenString(fatherFirst, idMember, "");
                List<String> childrenNew = Utilities.stringToList(resultSelf.second);
                childrenNew.addAll(childrenIds);
                updateFamilyChildren(fatherFirst ? father : "", !fatherFirst ? mother : "", Utilities.listToString(childrenNew));
                database.delete("families", "father = ? AND mother = ?", selectionArgs(father, mother));
            }
        }
        long historyParentId = -1;
        if (addToHistory) {
            historyParentId = insertHistory(!fatherFirst ? 10 : 9, idSpouse, getMemberName(idSpouse), "", "", "", 0);
            insertHistory(!fatherFirst ? 9 : 10, idMember, getMemberName(idMember), "", "", "", historyParentId);
        }
        // Runs after the family rows change, with the type-9/10 entry as history parent when
        // logging is on, otherwise -1.
        removeFamilyInfos(fatherFirst, idMember, idSpouse, addToHistory, historyParentId);
    }

    /**
     * Deletes each couple info by calling updateInfo with all fields empty, which routes to
     * removeInfo and logs the old values when asked.
     */
    private void removeFamilyInfos(boolean fatherFirst, String spouseMain, String spouseOther, boolean addToHistory, long historyParent) {
        Cursor infos = getFamilyInfos(fatherFirst, spouseMain, spouseOther);
        infos.moveToFirst();
        while (!infos.isAfterLast()) {
            updateInfo(infos.getInt(infos.getColumnIndex("_id")), "", "", "", "", infos.getString(infos.getColumnIndex("memberId")), addToHistory, historyParent);
            infos.moveToNext();
        }
        infos.close();
    }

    /**
     * Detaches a child from its current parents: removes it from their family's list and blanks
     * both parent columns on the child.
     */
    public void removeChild(String childId, String siblingId, boolean addToHistory) {
        String fatherId = "";
        String motherId = "";
        Member father = getMemberFather(childId);
        Member mother = getMemberMother(childId);
        // A parent missing from individuals stays as "", so removeFamilyChild then looks up a
        // family with that side empty.
        if (father != null)
            fatherId = father.getId();
        if (mother != null)
            motherId = mother.getId();
        removeFamilyChild(fatherId, motherId, childId);
        updateMemberParents(childId, "", "");
        if (addToHistory) {
            long historyParentId = insertHistory(Utilities.isEmpty(siblingId) ? 4 : 16, childId, getMemberName(childId), "", "", "", 0);
            if (father != null)
                insertHistory(7, fatherId, father.firstNameEx, "", "", "", historyParentId);
            if (mother != null)
                insertHistory(8, motherId, mother.firstNameEx, "", "", "", historyParentId);
            if (!Utilities.isEmpty(siblingId))
                insertHistory(16, siblingId, getMemberName(siblingId), "", "", "", historyParentId);
        }
    }

    /**
     * Adds children to memberId's single-parent family, merging into the existing list or
     * inserting a new row without history.
     */
    public void addMemberChildrenOrphan(boolean fatherFirst, String memberId, List<String> childrens) {
        if (childrens.size() > 0) {
            String father = fatherFirst ? memberId : "";
            String mother = !fatherFirst ? memberId : "";
            Cursor c = database.query("families", new String[]{"children"}, "father = ? AND mother = ?", selectionArgs(father, mother), null, null, null);
            c.moveToFirst();
            if (!c.isAfterLast()) {
                List<String> childrenOld = Utilities.stringToList(c.getString(c.getColumnIndex("children")));
                childrenOld.addAll(childrens);
                updateFamilyChildren(father, mother, Utilities.listToString(childrenOld));
            } else
                insertFamily(father, mother, childrens, "", false);
            c.close();
        }
    }

    /**
     * Deletes an individual together with every link to it: its place in its parents' family, its
     * own single-parent family, couple families and couple infos, parent references on other
     * individuals and its own infos.
     */
    public void removeMember(String memberId, boolean addToHistory) {
        // Must be fetched before any deletion; the method dereferences member throughout, so the
        // id must exist.
        Member member = getMember(memberId);

        Member father = getMemberFather(memberId);
        Member mother = getMemberMother(memberId);
        // Looks up the parents' exact family row (either side may be ""); nothing happens in this
        // block when no such row exists.
        Pair<Boolean, String> childrenNew = getFamilyChildrenString(true, (father != null) ? father.getId() : "", (mother != null) ? mother.getId() : "");
        if (childrenNew.first) {
            long historyParentId = -1;
            String children = childrenNew.second;
            String childrenOfChild = "";
            List<String> childrenIds = Utilities.stringToList(children);
            for (String childId : childrenIds) {
                if (!childId.equalsIgnoreCase(memberId)) {
                    String separator = "";
                    if (childrenOfChild.length() > 0)
                        separator = ";";
                    childrenOfChild = childrenOfChild + separator + childId;
                }
            }
            updateFamilyChildren((father != null) ? father.getId() : "", (mother != null) ? mother.getId() : "", childrenOfChild);
            if (addToHistory) {
                if (father != null || mother != null)
                    historyParentId = insertHistory(4, member.id, member.firstNameEx, "", "", "", 0);
                if (father != null)
                    insertHistory(7, father.id, father.firstNameEx, "", "", "", historyParentId);
                if (mother != null)
                    insertHistory(8, mother.id, mother.firstNameEx, "", "", "", historyParentId);
            }
        }

        // Logged before the families rows are deleted, because getMemberChildrenIds reads those
        // rows.
        if (addToHistory) {
            long historyParentId = -1;
            List<String> children = getMemberChildrenIds(memberId, member.sex.equals(Member.Sex.SEX_FEMALE));
            for (String childId : children) {
                if (!Utilities.isEmpty(childId)) {
                    if (historyParentId == -1) {
                        int historyType = member.sex.equals(Member.Sex.SEX_MALE) ? 7 : 8;
                        historyParentId = insertHistory(historyType, member.id, member.firstNameEx, "", "", "", 0);
                    }
                    insertHistory(4, childId, getMemberName(childId), "", "", "", historyParentId);
                }
            }
        }
        // Gender decides which column the member's own single-parent row uses: male means ("id",
        // ""), otherwise ("", "id").
        String fatherId = member.getSex().equals(Member.Sex.SEX_MALE) ? memberId : "";
        String motherId = member.getSex().equals(Member.Sex.SEX_MALE) ? "" : memberId;
        database.delete("families", "father = ? AND mother = ?", selectionArgs(fatherId, motherId));

        // For each spouse, couple infos are removed and the couple's children move to the spouse's
        // single-parent family before the couple row is deleted.
        List<Member> spouses = getMemberSpouses(memberId, member.getSex().equals(Member.Sex.SEX_FEMALE), false);
        for (Member spouse : spouses) {
            long historyParentId = -1;
            if (addToHistory) {
                historyParentId = insertHistory(member.sex.equals(Member.Sex.SEX_MALE) ? 10 : 9, member.id, member.firstNameEx, "", "", "", 0);
                insertHistory(member.sex.equals(Member.Sex.SEX_MALE) ? 9 : 10, spouse.id, spouse.firstNameEx, "", "", "", historyParentId);
            }

            fatherId = member.getSex().equals(Member.Sex.SEX_MALE) ? memberId : spouse.getId();
            motherId = member.getSex().equals(Member.Sex.SEX_MALE) ? spouse.getId() : memberId;
            removeFamilyInfos(true, fatherId, motherId, addToHistory, historyParentId);

            // Read before the delete below, while the couple row still exists.
            Pair<Boolean, String> spousesChildren = getFamilyChildrenString(member.getSex().equals(Member.Sex.SEX_MALE), memberId, spouse.getId());
            addMemberChildrenOrphan(spouse.getSex().equals(Member.Sex.SEX_MALE), spouse.getId(), Utilities.stringToList(spousesChildren.second));
            database.delete("families", "father = ? AND mother= ?", selectionArgs(fatherId, motherId));
        }

        // Blanks the member's id in the father (or mother) column of every individual, so its
        // children keep no dangling reference.
        String parentName = member.getSex().equals(Member.Sex.SEX_MALE) ? "father" : "mother";
        ContentValues values = new ContentValues();
        values.put(parentName, "");
        database.update("individuals", values, parentName + " = ?", selectionArgs(memberId));

        long historyParentId = -1;
        if (addToHistory) {
            historyParentId = insertHistory(2, member.id, member.firstNameEx, "", "", "", 0);
            // Logs the gender (attribute 50) as the old value with an empty new value, recording
            // what the removal discarded.
            insertHistory(3, member.id, member.firstNameEx, Integer.toString(50), member.getSex().equals(Member.Sex.SEX_FEMALE) ? "1" : "0", "", historyParentId);
        }

        // Each info of the member is deleted through updateInfo, which also clears mirrored
        // birth/death and logs under the removal entry.
        Cursor infos = getMemberInfos(memberId);
        infos.moveToFirst();
        while (!infos.isAfterLast()) {
            int infoId = infos.getInt(infos.getColumnIndex("_id"));
            updateInfo(infoId, "", "", "", "", memberId, addToHistory, historyParentId);
            infos.moveToNext();
        }
        infos.close();
        // The individuals row goes last, after every lookup that needed it.
        database.delete("individuals", "_id = ?", selectionArgs(memberId));
    }

    /**
     * Rewrites every member name with Utilities.moveFamilyName, reporting percent progress on the
     * dialog.
     */
    public void updateMembersNames(boolean familyFirst, ProgressDialog progress) {
        int progressMax = (int) getAllMembersCount();
        int progressCurrent = 0;
        int progressRatioCurrent = 0;
        progress.setProgress(progressRatioCurrent);

        Cursor cursorIndis = getAllMembers();
        cursorIndis.moveToFirst();
        while (!cursorIndis.isAfterLast()) {
            progressCurrent++;
            // Float division avoids integer truncation: 3 of 8 gives (0.375 * 100) = 37.5, stored
            // as 37.
            progressRatioCurrent = (int) (((float) progressCurrent / progressMax) * 100);
            progress.setProgress(progressRatioCurrent);

            String memberId = cursorIndis.getString(cursorIndis.getColumnIndex("_id"));
            String name = cursorIndis.getString(cursorIndis.getColumnIndex("name"));
            String nameNew = Utilities.moveFamilyName(name, familyFirst);
            // Only names that actually change are written back.
            if (!name.equals(nameNew)) {
                ContentValues values = new ContentValues();
                values.put("name", nameNew);
                database.update("individuals", values, "_id = ?", selectionArgs(memberId));
            }
            cursorIndis.moveToNext();
        }
        cursorIndis.close();
    }

    /**
     * Deletes the individuals row only; families, infos and history are left as they are.
     */
    public void removeMemberOnly(String memberId) {
        database.delete("individuals", "_id = ?", selectionArgs(memberId));
    }

    public void removeObject(String objectId) {
        database.delete("objects", "_id = ?", selectionArgs(objectId));
    }

    /**
     * Objects inserted without a member keep a NULL member, which is why both NULL and "" count as
     * orphaned here.
     */
    public void removeObjectsOrphan() {
        database.delete("objects", "member IS NULL" + " OR " + "member = ''", new String[]{});
    }

    public void removeObjectByMember(String memberId) {
        database.delete("objects", "member = ?", selectionArgs(memberId));
    }

    /**
     * Sets one parent column on the child and optionally logs a type-13 or type-14 entry for the
     * parent with a type-5 child row for the member.
     */
    public void updateMemberParent(boolean parentIsFather, String memberId, String parentId, boolean addToHistory) {
        ContentValues values = new ContentValues();
        values.put(parentIsFather ? "father" : "mother", parentId);
        database.update("individuals", values, "_id = ?", selectionArgs(memberId));
        if (addToHistory) {
            long historyParentId = insertHistory(parentIsFather ? 13 : 14, parentId, getMemberName(parentId), "", "", "", 0);
            insertHistory(5, memberId, getMemberName(memberId), "", "", "", historyParentId);
        }
    }

    public void updateMemberName(String memberId, String name) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        database.update("individuals", values, "_id = ?", selectionArgs(memberId));
    }

    public void updateMemberGender(String memberId, boolean genderFemale) {
        ContentValues values = new ContentValues();
        // Gender is stored as 1 for female and 0 for male, the encoding cursorToMember reads back.
        values.put("gender", genderFemale ? 1 : 0);
        database.update("individuals", values, "_id = ?", selectionArgs(memberId));
    }

    /**
     * Updates name and/or gender; unless silent, compares with the stored values and logs only
     * real changes, returning the history parent id or -1.
     */
    public long updateMemberNew(String memberId, boolean changeName, String name, boolean changeGender, boolean genderFemale, boolean silent) {
        long historyParentId = -1;
        String nameOld = "";
        int genderOld = -1;
        if (!silent) {
            // Old values are read before the update, since afterwards they would already be
            // overwritten.
            Cursor c = getMemberCursor(memberId);
            c.moveToFirst();
            if (!c.isAfterLast()) {
                nameOld = c.getString(c.getColumnIndex("name"));
                genderOld = c.getInt(c.getColumnIndex("gender"));
            }
            c.close();
        }
        ContentValues values = new ContentValues();
        if (changeName) values.put("name", name);
        if (changeGender) values.put("gender", genderFemale ? 1 : 0);
        database.update("individuals", values, "_id = ?", selectionArgs(memberId));
        if (!silent) {
            // Name changes log attribute 40 and gender changes attribute 50, both under one type-3
            // parent created only when something changed.
            boolean changedName = (changeName && !nameOld.equals(name));
            boolean changedGender = (changeGender && (genderOld != (genderFemale ? 1 : 0)));
            boolean changedAny = (changedName || changedGender);
            if (changedAny)
                historyParentId = insertHistory(3, memberId, name, "", "", "", 0);
            if (changedName)
                insertHistory(3, memberId, name, Integer.toString(40), nameOld, name, historyParentId);
            if (changedGender)
                insertHistory(3, memberId, name, Integer.toString(50), (genderOld == 1) ? "1" : "0", genderFemale ? "1" : "0", historyParentId);
        }
        return historyParentId;
    }

    /**
     * These three type codes are the ones treated as couple infos.
     */
    public static boolean isCoupleInfoType(int infoType) {
        return (infoType == 270 || infoType == 280 || infoType == 260);
    }

    /**
     * Clears the mirrored birth/death column before deleting the info, so the individual does not
     * keep a stale date.
     */
    public void removeInfo(int infoId) {
        Cursor info = getMemberInfo(infoId);
        info.moveToFirst();
        if (!info.isAfterLast()) {
            String memberId = info.getString(info.getColumnIndex("memberId"));
            int infoType = info.getInt(info.getColumnIndex("type"));
            replicateInfo(memberId, infoType, "");
        }
        info.close();
        database.delete("info", "_id = '" + infoId + "'", null);
    }

    // Birth (60) and death (70) dates are also kept on the individual itself
    private void replicateInfo(String memberId, int infoType, String date) {
        // memberId is used as-is, so a couple key like "F1;M2" matches no individual and only
        // single-member infos are mirrored; an empty date clears the column.
        if (infoType == 60) {
            ContentValues valuesIndividuals = new ContentValues();
            valuesIndividuals.put("birth", date);
            database.update("individuals", valuesIndividuals, "_id = ?", selectionArgs(memberId));
        } else if (infoType == 70) {
            ContentValues valuesIndividuals = new ContentValues();
            valuesIndividuals.put("death", date);
            database.update("individuals", valuesIndividuals, "_id = ?", selectionArgs(memberId));
        }
    }

    /**
     * Replaces an info's four text fields, or deletes the info when all are empty, and logs each
     * changed field; returns the history parent id.
     */
    public long updateInfo(int infoId, String info, String date, String place, String note, String memberId, boolean addToHistory, long historyParentId) {
        int infoType = -1;
        String infoOld = "";
        String dateOld = "";
        String placeOld = "";
        String noteOld = "";
        // The old values are needed both for the type (used by replicateInfo and the attribute)
        // and for detecting changes; an unknown id leaves type -1.
        Cursor infoCur = getMemberInfo(infoId);
        infoCur.moveToFirst();
        if (!infoCur.isAfterLast()) {
            infoType = infoCur.getInt(infoCur.getColumnIndex("type"));
            infoOld = infoCur.getString(infoCur.getColumnIndex("info"));
            dateOld = infoCur.getString(infoCur.getColumnIndex("date"));
            placeOld = infoCur.getString(infoCur.getColumnIndex("place"));
            noteOld = infoCur.getString(infoCur.getColumnIndex("note"));
        }
        infoCur.close();
        // All-empty input means deletion, as removeFamilyInfos and removeMember rely on.
        if (Utilities.isEmpty(info) && Utilities.isEmpty(date) && Utilities.isEmpty(place) && Utilities.isEmpty(note))
            removeInfo(infoId);
        else {
            ContentValues values = new ContentValues();
            values.put("info", info);
            values.put("date", date);
            values.put("place", place);
            values.put("note", note);
            database.update("info", values, "_id = " + infoId, null);
        }
        // Runs after removeInfo as well, writing the empty date again; with type -1 it does
        // nothing.
        replicateInfo(memberId, infoType, date);

        if (addToHistory) {
            // Stored NULLs go through Utilities.acceptNull before comparison with the new values.
            boolean changedInfo = !Utilities.acceptNull(infoOld).equals(info);
            boolean changedDate = !Utilities.acceptNull(dateOld).equals(date);
            boolean changedPlace = !Utilities.acceptNull(placeOld).equals(place);
            boolean changedNote = !Utilities.acceptNull(noteOld).equals(note);
            boolean changedAny = (changedInfo || changedDate || changedPlace || changedNote);
            if (changedAny) {
                // Attributes follow insertInfo's scheme, e.g. type 60 with a new date gives
                // "60;date", so add and edit entries share a format.
                String attribute = Integer.toString(infoType) + ";";
                String memberName = getMemberName(memberId);
                if (historyParentId == -1)
                    historyParentId = insertHistory(3, memberId, memberName, "", "", "", 0);
                if (changedInfo)
                    insertHistoryPro(3, memberId, memberName, attribute, infoOld, info, Integer.toString(infoId), historyParentId);
                if (changedDate)
                    insertHistoryPro(3, memberId, memberName, attribute + "date", dateOld, date, Integer.toString(infoId), historyParentId);
                if (changedPlace)
                    insertHistoryPro(3, memberId, memberName, attribute + "place", placeOld, place, Integer.toString(infoId), historyParentId);
                if (changedNote)
                    insertHistoryPro(3, memberId, memberName, attribute + "note", noteOld, note, Integer.toString(infoId), historyParentId);
            }
        }
        return historyParentId;
    }

    /**
     * Reassigns an object to another member without touching the individuals objects list.
     */
    public void updateObjectMember(String objectId, String memberId) {
        ContentValues values = new ContentValues();
        values.put("member", memberId);
        database.update("objects", values, "_id = ?", selectionArgs(objectId));
    }

    public void updateObjectFileMember(String objectId, String file, String memberId) {
        ContentValues values = new ContentValues();
        values.put("file", file);
        values.put("member", memberId);
        database.update("objects", values, "_id = ?", selectionArgs(objectId));
    }

    public void updateMemberPhoto(String memberId, String photos) {
        ContentValues values = new ContentValues();
        values.put("photos", photos);
        database.update("individuals", values, "_id = ?", selectionArgs(memberId));
    }

    /**
     * Appends objectId to the member's ';'-joined objects list and sets the profile photo only
     * when this is its first object.
     */
    public void addMemberObject(String memberId, String photoAdded, String objectId) {
        List<String> objectsList = getMemberObjectsId(memberId);
        objectsList.add(objectId);
        // After the add, size 1 means the list was empty before, so photoAdded becomes the photo;
        // later objects leave it unchanged.
        updateMemberPhoto(memberId, objectsList.size() <= 1, photoAdded, Utilities.listToString(objectsList));
    }

    /**
     * objects is always rewritten; photos only when updatePhoto is true.
     */
    public void updateMemberPhoto(String memberId, boolean updatePhoto, String photo, String objectIDs) {
        ContentValues values = new ContentValues();
        if (updatePhoto)
            values.put("photos", photo);
        values.put("objects", objectIDs);
        database.update("individuals", values, "_id = ?", selectionArgs(memberId));
    }

    /**
     * Inserts a new individual with a caller-chosen id; the name is reordered first so stored and
     * logged names agree.
     */
    public long insertMemberNew(String memberId, String name, boolean gender_feminine, String photos, List<String> objectIDs, boolean addToHistory, boolean nameParentFirst) {
        name = Utilities.moveFamilyName(name, nameParentFirst);
        ContentValues values = new ContentValues();
        values.put("_id", memberId);
        values.put("name", name);
        values.put("gender", gender_feminine ? 1 : 0);
        values.put("photos", photos);
        values.put("objects", Utilities.listToString(objectIDs));
        database.insert("individuals", null, values);
        long historyParentId = -1;
        // Logs a type-1 entry with a gender child row (attribute 50, old "", new "1" or "0");
        // returns its id or -1.
        if (addToHistory) {
            historyParentId = insertHistory(1, memberId, name, "", "", "", 0);
            insertHistory(3, memberId, name, Integer.toString(50), "", gender_feminine ? "1" : "0", historyParentId);
        }
        return historyParentId;
    }

    public Cursor getMemberInfoUsedCursor() {
        // GROUP BY type yields each distinct info type once.
        return database.query("info", new String[]{"type"}, null, null, "type", null, null);
    }

    /**
     * Distinct info types in use, kept only when Utilities.isMemberInfoEditable accepts them.
     */
    public List<Integer> getMemberInfoUsed() {
        List<Integer> infos = new ArrayList<>();
        Cursor cursor = getMemberInfoUsedCursor();
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            int infoType = cursor.getInt(cursor.getColumnIndex("type"));
            if (Utilities.isMemberInfoEditable(infoType))
                infos.add(infoType);
            cursor.moveToNext();
        }
        cursor.close();
        return infos;
    }

    /**
     * The notes table reuses an info column for the reference key; linkNotesNew reads rows of type
     * 'REF'.
     */
    public void insertNote(String refNote, String text, String type) {
        ContentValues values = new ContentValues();
        values.put("info", refNote);
        values.put("note", text);
        values.put("type", type);
        database.insert("notes", null, values);
    }

    /**
     * Inserts an object with no member, leaving that column NULL.
     */
    public String insertObject(String objectId, String file) {
        return insertObject(objectId, file, "");
    }

    public String insertObject(String objectId, String file, String memberId) {
        ContentValues values = new ContentValues();
        values.put("_id", objectId);
        values.put("file", file);
        // An empty member id is not written, so the column stays NULL rather than "".
        if (!Utilities.isEmpty(memberId))
            values.put("member", memberId);
        database.insert("objects", null, values);
        return objectId;
    }

    // Replaces "@ref@" note references in infos with the referenced note text
    public void linkNotesNew(Handler progressHandler) {
        // Resolves each REF note: infos whose note, or type-250 infos whose info text, contain
        // "@<ref>@" get the whole field replaced by the note text.
        Cursor notes = database.query("notes", new String[]{"info", "note"}, "type = 'REF'", null, null, null, null);
        float progressFull = notes.getCount();
        float progressActual = 0;
        int progressLast = 0;
        // Progress is only reported for more than 100 notes and when a handler is given.
        boolean reportProgress = ((progressFull > 100.0F) && (progressHandler != null));
        notes.moveToFirst();
        while (!notes.isAfterLast()) {
            if (reportProgress) {
                progressActual++;
                // The final 4 * 4 argument is handed to GedcomFileParser.updateProgress as is; its
                // meaning lies in that method.
                progressLast = GedcomFileParser.updateProgress(progressFull, progressActual, progressLast, progressHandler, 4 * 4);
            }
            String noteInfo = notes.getString(notes.getColumnIndex("info"));
            String noteText = notes.getString(notes.getColumnIndex("note"));
            ContentValues valuesMembers = new ContentValues();
            valuesMembers.put("note", noteText);
            // The pattern wraps the reference in '@' and '%', e.g. reference N12 matches any note
            // containing "@N12@".
            database.update("info", valuesMembers, "note LIKE ?", new String[]{"%@" + noteInfo + "@%"});
            ContentValues valuesInfosNotes = new ContentValues();
            valuesInfosNotes.put("info", noteText);
            database.update("info", valuesInfosNotes, "type = " + 250 + " AND info LIKE ?", new String[]{"%@" + noteInfo + "@%"});
            notes.moveToNext();
        }
        notes.close();
        // All REF notes are deleted once every reference has been substituted.
        database.delete("notes", "type = " + "'" + "REF" + "'", null);
    }

    /**
     * Returns ("", "") when the member is absent; for a present member either value may be null
     * when the column is NULL.
     */
    public Pair<String, String> getMemberParents(String memberId) {
        String father = "";
        String mother = "";
        Cursor c = database.query("individuals", new String[]{"father", "mother"}, "_id = ?", selectionArgs(memberId), null, null, null);
        c.moveToFirst();
        if (!c.isAfterLast()) {
            father = c.getString(c.getColumnIndex("father"));
            mother = c.getString(c.getColumnIndex("mother"));
        }
        c.close();
        return new Pair<String, String>(father, mother);
    }

    /**
     * Two lookups: the father id from the member's row, then the father's full row; returns null
     * when either is missing.
     */
    public Member getMemberFather(String memberId) {
        Log.e("FendeLix", "db::getMemberFather");
        Member parent = null;
        Cursor c = database.query("individuals", new String[]{"father"}, "_id = ?", selectionArgs(memberId), null, null, null);
        c.moveToFirst();
        if (!c.isAfterLast()) {
            // A NULL father column is bound by selectionArgs as the text "null", so the second
            // lookup only finds a member with that exact id.
            Cursor c2 = database.query("individuals", INDIVIDUALS_COLUMNS_ALL, "_id = ?", selectionArgs(c.getString(0)), null, null, null);
            c2.moveToFirst();
            if (!c2.isAfterLast())
                parent = cursorToMember(c2);
            c2.close();
        }
        c.close();
        return parent;
    }

    /**
     * Returns "" when no individual has this id.
     */
    public String getMemberName(String memberId) {
        Log.e("FendeLix", "db::getMemberPhoto");
        String name = "";
        Cursor nameCursor = database.query("individuals", new String[]{"name"}, "_id = ?", selectionArgs(memberId), null, null, null);
        nameCursor.moveToFirst();
        if (!nameCursor.isAfterLast()) {
            name = nameCursor.getString(nameCursor.getColumnIndex("name"));
        }
        nameCursor.close();
        return name;
    }

    /**
     * Collects date, place and note of the first type-80 info via Utilities.appendLine; "" when
     * none exists.
     */
    public String getMemberInfoBuried(String memberId) {
        String info = "";
        Cursor c = database.query("info", INFO_COLUMNS_ALL, "memberId = ? AND type = " + 80, selectionArgs(memberId), null, null, null);
        c.moveToFirst();
        if (!c.isAfterLast()) {
            info = Utilities.appendLine(info, c.getString(c.getColumnIndex("date")), 1);
            info = Utilities.appendLine(info, c.getString(c.getColumnIndex("place")), 1);
            info = Utilities.appendLine(info, c.getString(c.getColumnIndex("note")), 1);
        }
        c.close();
        return info;
    }

    /**
     * Returns only the info text of every type-310 row.
     */
    public Cursor getAllFacebookIds() {
        return database.query("info", new String[]{"info"}, "type = " + 310, null, null, null, null);
    }

    /**
     * Returns the _id of the first info of that type for the member, or -1.
     */
    public int getMemberInfoIdByType(String memberId, int infoType) {
        int memberInfoId = -1;
        Cursor c = database.query("info", INFO_COLUMNS_ALL, "memberId = ? AND type = " + infoType, selectionArgs(memberId), null, null, null);
        c.moveToFirst();
        if (!c.isAfterLast()) {
            memberInfoId = c.getInt(c.getColumnIndex("_id"));
        }
        c.close();
        return memberInfoId;
    }

    public Cursor getMemberInfos(String memberId) {
        return database.query("info", INFO_COLUMNS_ALL, "memberId = ?", selectionArgs(memberId), null, null, null);
    }

    /**
     * Ordered by the numeric type code.
     */
    public Cursor getMemberInfosSortedByLogic(String memberId) {
        return database.query("info", INFO_COLUMNS_ALL, "memberId = ?", selectionArgs(memberId), null, null, "type");
    }

    /**
     * The couple key depends on argument order: with fatherFirst true, ("F1", "M2") gives "F1;M2";
     * removeFamily passes (member, spouse) so both of its cases yield "father;mother".
     */
    public Cursor getFamilyInfos(boolean fatherFirst, String father, String mother) {
        String memberId = fatherFirst ? father + ";" + mother : mother + ";" + father;
        return database.query("info", INFO_COLUMNS_ALL, "memberId = ?", selectionArgs(memberId), null, null, null);
    }

    public Cursor getFamilyInfosSortedByLogic(boolean fatherFirst, String father, String mother) {
        String memberId = fatherFirst ? father + ";" + mother : mother + ";" + father;
        return database.query("info", INFO_COLUMNS_ALL, "memberId = ?", selectionArgs(memberId), null, null, "type");
    }

    /**
     * The integer id is concatenated directly into the selection.
     */
    public Cursor getMemberInfo(int infoId) {
        return database.query("info", INFO_COLUMNS_ALL, "_id = " + infoId, null, null, null, null);
    }

    /**
     * Gathers every type-220 info of the member, each block started by appendLineFull and then its
     * info, date, place and note.
     */
    public String getMemberInfoOccupation(String memberId) {
        String info = "";
        Cursor c = database.query("info", INFO_COLUMNS_ALL, "memberId = ? AND type = " + 220, selectionArgs(memberId), null, null, null);
        c.moveToFirst();
        while (!c.isAfterLast()) {
            info = Utilities.appendLineFull(info, "", 1, true);
            info = Utilities.appendLine(info, c.getString(c.getColumnIndex("info")), 1);
            info = Utilities.appendLine(info, c.getString(c.getColumnIndex("date")), 1);
            info = Utilities.appendLine(info, c.getString(c.getColumnIndex("place")), 1);
            info = Utilities.appendLine(info, c.getString(c.getColumnIndex("note")), 1);
            c.moveToNext();
        }
        c.close();
        return info;
    }

    /**
     * True when an objects row with this id exists.
     */
    public boolean isObjectFound(String objectId) {
        Cursor c = database.query("objects", new String[]{"file"}, "_id = ?", selectionArgs(objectId), null, null, null);
        c.moveToFirst();
        boolean objectFound = !c.isAfterLast();
        c.close();
        return objectFound;
    }

    /**
     * Doubles single quotes so the name can sit inside a quoted SQL literal, e.g. O'Neil becomes
     * O''Neil.
     */
    private String normalizeString(String text) {
        return text.replaceAll("'", "''");
    }

    /**
     * Copies values into a String[] for binding; String.valueOf turns a null element into the text
     * "null", so bound arguments are never Java null.
     */
    private static String[] selectionArgs(String... values) {
        String[] args = new String[values.length];
        for (int i = 0; i < values.length; i++)
            args[i] = String.valueOf(values[i]);
        return args;
    }

    /**
     * Returns the id of the first object with this member and file, or "".
     */
    public String getObjectByMemberFile(String memberId, String file) {
        String objectId = "";
        Cursor c = database.query("objects", new String[]{"_id"}, "member = ? AND file = ?", selectionArgs(memberId, file), null, null, null);
        c.moveToFirst();
        if (!c.isAfterLast()) {
            objectId = c.getString(c.getColumnIndex("_id"));
        }
        c.close();
        return objectId;
    }

    public String getObjectFile(String objectId) {
        String objectFile = "";
        Cursor c = database.query("objects", new String[]{"file"}, "_id = ?", selectionArgs(objectId), null, null, null);
        c.moveToFirst();
        if (!c.isAfterLast()) {
            objectFile = c.getString(c.getColumnIndex("file"));
        }
        c.close();
        return objectFile;
    }

    public Cursor getMemberObjects(String memberId) {
        return database.query("objects", new String[]{"file"}, "member = ?", selectionArgs(memberId), null, null, null);
    }

    /**
     * Parses the individual's ';'-joined objects column; an unknown member gives an empty list.
     */
    public List<String> getMemberObjectsId(String memberId) {
        List<String> objectsIds = new ArrayList<>();
        Cursor c = database.query("individuals", new String[]{"objects"}, "_id = ?", selectionArgs(memberId), null, null, null);
        c.moveToFirst();
        if (!c.isAfterLast()) {
            String objectIds = c.getString(c.getColumnIndex("objects"));
            objectsIds = Utilities.stringToList(objectIds);
        }
        c.close();
        return objectsIds;
    }

    /**
     * Unlike the other getters, returns null rather than "" when the member is absent.
     */
    public String getMemberPhoto(String memberId) {
        Log.e("FendeLix", "db::getMemberPhoto");
        String photos = null;
        Cursor photoCursor = database.query("individuals", new String[]{"photos"}, "_id = ?", selectionArgs(memberId), null, null, null);
        photoCursor.moveToFirst();
        if (!photoCursor.isAfterLast()) {
            photos = photoCursor.getString(photoCursor.getColumnIndex("photos"));
        }
        photoCursor.close();
        return photos;
    }

    /**
     * Mirror of getMemberFather using the mother column, with the same null-to-"null" binding for
     * a NULL column.
     */
    public Member getMemberMother(String memberId) {
        Member parent = null;
        Cursor c = database.query("individuals", new String[]{"mother"}, "_id = ?", selectionArgs(memberId), null, null, null);
        c.moveToFirst();
        if (!c.isAfterLast()) {
            Cursor c2 = database.query("individuals", INDIVIDUALS_COLUMNS_ALL, "_id = ?", selectionArgs(c.getString(0)), null, null, null);
            c2.moveToFirst();
            if (!c2.isAfterLast())
                parent = cursorToMember(c2);
            c2.close();
        }
        c.close();
        return parent;
    }

    /**
     * Everyone listed in families of the member's father or mother (half-siblings included), minus
     * the member itself.
     */
    public ArrayList<Member> getMemberSibling(String memberId) {
        ArrayList<Member> siblings = new ArrayList<>();
        Cursor c = database.query("individuals", new String[]{"father", "mother"}, "_id = ?", selectionArgs(memberId), null, null, null);
        c.moveToFirst();
        if (!c.isAfterLast()) {
            // Only reached when the member exists; otherwise the list stays empty.
            siblings = getChildrenOR(c.getString(0), c.getString(1));
        }
        c.close();
        ArrayList<Member> siblingsToRemove = new ArrayList<>();
        for (Member member : siblings) {
            if (member.getId().equals(memberId)) {
                siblingsToRemove.add(member);
            }
        }
        // Matching is by id, so every entry of the member is removed.
        siblings.removeAll(siblingsToRemove);
        return siblings;
    }

    /**
     * Each family row in which the member is either parent yields the other parent's Member, when
     * that id exists in individuals.
     */
    public List<Member> getMemberSpouses(String memberId, boolean female, boolean childrenRequired) {
        List<Member> spouses = new ArrayList<>();
        String selection = "(mother = ? OR father = ?)";
        String[] result = {"father", "mother"};
        if (childrenRequired)
            selection += " AND children IS NOT NULL" + " AND children != ''";
        Cursor familiesCursor = database.query("families", result, selection, selectionArgs(memberId, memberId), null, null, null);
        familiesCursor.moveToFirst();
        while (!familiesCursor.isAfterLast()) {
            // The spouse is whichever column does not hold memberId.
            String lookupId = familiesCursor.getString(0).equals(memberId) ? familiesCursor.getString(1) : familiesCursor.getString(0);
            Cursor spouseCursor = database.query("individuals", INDIVIDUALS_COLUMNS_ALL, "_id = ?", selectionArgs(lookupId), null, null, null);
            spouseCursor.moveToFirst();
            if (!spouseCursor.isAfterLast()) {
                Member spouse = cursorToMember(spouseCursor);
                spouses.add(spouse);
            }
            spouseCursor.close();
            familiesCursor.moveToNext();
        }
        familiesCursor.close();
        return spouses;
    }

    /**
     * Tests for the exact pair in the given order; passing "" as spouseId checks for a
     * single-parent row.
     */
    public boolean isFamilyFound(boolean isFatherFirst, String memberId, String spouseId) {
        String column1 = isFatherFirst ? "father" : "mother";
        String column2 = !isFatherFirst ? "father" : "mother";
        Cursor c = database.query("families", new String[]{"children"}, column1 + " = ? AND " + column2 + " = ?", selectionArgs(memberId, spouseId), null, null, null);
        c.moveToFirst();
        boolean familyFound = !c.isAfterLast();
        c.close();
        return familyFound;
    }

    /**
     * True when the member is listed as a parent in any families row, single-parent rows included.
     */
    public boolean isMemberSpouseFound(String memberId, boolean female) {
        boolean spouseFound = false;
        String column = female ? "mother" : "father";
        Cursor c = database.query("families", new String[]{"children"}, column + " = ?", selectionArgs(memberId), null, null, null);
        c.moveToFirst();
        spouseFound = !c.isAfterLast();
        c.close();
        return spouseFound;
    }

    /**
     * Flattens the children lists of every family where the member is the father (or the mother
     * when female).
     */
    public List<String> getMemberChildrenIds(String memberId, boolean female) {
        Log.e("FendeLix", "db::getMemberChildren");
        List<String> children = new ArrayList<>();
        String column = female ? "mother" : "father";
        Cursor c = database.query("families", new String[]{"children"}, column + " = ?", selectionArgs(memberId), null, null, null);
        c.moveToFirst();
        while (!c.isAfterLast()) {
            List<String> childrenInSetIds = Utilities.stringToList(c.getString(0));
            children.addAll(childrenInSetIds);
            c.moveToNext();
        }
        c.close();
        return children;
    }

    /**
     * Ids are matched against both parent columns, so the result is the same for either value of
     * female.
     */
    public List<Member> getMemberChildren(String memberId, boolean female) {

        Log.e("FendeLix", "db::getMemberChildren");

        List<Member> children = new ArrayList<>();

        Cursor c = database.query("families",
                new String[]{"children"},
                "mother = ?" + " OR " +
                        "father = ?",
                selectionArgs(memberId, memberId), null, null, null);

        c.moveToFirst();
        while (!c.isAfterLast()) {
            List<String> childrenInSetIds = Utilities.stringToList(c.getString(0));
            for (String childId : childrenInSetIds) {
                Member child = getMember(childId);
                if (child != null) {
                    children.add(child);
                }
            }
            c.moveToNext();
        }
        c.close();

        return children;
    }

    /**
     * Finds the group for idSpouse; a null spouse stands for the group of rows whose spouse id is
     * empty.
     */
    Pair<Member, List<Member>> containsSpousesChildren(List<Pair<Member, List<Member>>> spousesChildren, String idSpouse) {
        for (Pair<Member, List<Member>> elm : spousesChildren) {
            Member spouse = elm.first;
            if ((spouse == null && Utilities.isEmpty(idSpouse)) || ((spouse != null) && (spouse.id.equals(idSpouse))))
                return elm;
        }
        return null;
    }

    public List<Pair<Member, List<Member>>> getMemberSpousesChildren(String memberId, boolean female) {
        return getMemberSpousesChildrenFilter(memberId, female, "");
    }

    /**
     * Children with one given spouse, or an empty list when no matching family exists.
     */
    public List<Member> getMemberSpouseChildren(String memberId, boolean female, String idSpouseFilter) {
        List<Pair<Member, List<Member>>> results = getMemberSpousesChildrenFilter(memberId, female, idSpouseFilter);
        return (results.size() > 0) ? results.get(0).second : new ArrayList<Member>();
    }

    /**
     * Groups the member's children by the other parent; rows with the same spouse (including the
     * no-spouse "") merge into one group.
     */
    public List<Pair<Member, List<Member>>> getMemberSpousesChildrenFilter(String memberId, boolean female, String idSpouseFilter) {

        Log.e("FendeLix", "db::getMemberChildren");

        List<Pair<Member, List<Member>>> spousesChildren = new ArrayList<>();

        String column = female ? "mother" : "father";
        Cursor c = database.query("families",
                new String[]{"children", female ? "father" : "mother"},
                column + " = ?",
                selectionArgs(memberId), null, null, null);

        c.moveToFirst();
        while (!c.isAfterLast()) {
            List<String> childrenInSetIds = Utilities.stringToList(c.getString(0));
            String idSpouse = c.getString(1);
            // An empty filter keeps every row; otherwise only the row whose spouse id equals the
            // filter.
            if (Utilities.isEmpty(idSpouseFilter) || (idSpouse.equals(idSpouseFilter))) {
                Pair<Member, List<Member>> spousesChild = containsSpousesChildren(spousesChildren, idSpouse);
                if (spousesChild == null) {
                    // An empty spouse id is kept as a null Member so single-parent children form
                    // their own group.
                    Member spouse = null;
                    if (!Utilities.isEmpty(idSpouse))
                        spouse = getMember(idSpouse);
                    spousesChild = new Pair<Member, List<Member>>(spouse, new ArrayList<Member>());
                    spousesChildren.add(spousesChild);
                }
                for (String childId : childrenInSetIds) {
                    Member child = getMember(childId);
                    if (child != null)
                        spousesChild.second.add(child);
                }
                // With a filter the first match is enough, since (father, mother) is unique.
                if (!Utilities.isEmpty(idSpouseFilter))
                    break;
            }
            c.moveToNext();
        }
        c.close();

        return spousesChildren;
    }


    /**
     * Returns (found, children) for the exact pair; children is "" when the row is absent and may
     * be null when the column is NULL.
     */
    public Pair<Boolean, String> getFamilyChildrenString(boolean fatherIsFirst, String memberId, String spouseId) {
        String father = fatherIsFirst ? memberId : spouseId;
        String mother = fatherIsFirst ? spouseId : memberId;
        Cursor c = database.query("families",
                new String[]{"children"},
                "father = ? AND mother = ?",
                selectionArgs(father, mother), null, null, null);
        c.moveToFirst();
        String children = "";
        boolean familyFound = false;
        if (!c.isAfterLast()) {
            familyFound = true;
            children = c.getString(0);
        }
        c.close();
        return new Pair<Boolean, String>(familyFound, children);
    }

    /**
     * Children of every family where idFather is the father or idMother is the mother; empty or
     * null ids are left out, and both empty gives an empty list.
     */
    public ArrayList<Member> getChildrenOR(String idFather, String idMother) {
        ArrayList<Member> children = new ArrayList<>();

        String query = "";
        List<String> queryArgs = new ArrayList<>();
        if (idFather != null && !idFather.equals("")) {
            query += "father = ?";
            queryArgs.add(idFather);
        }
        if (idMother != null && !idMother.equals("")) {
            if (query != "")
                query += " or ";
            query += "mother = ?";
            queryArgs.add(idMother);
        }

        if (!query.equals("")) {

            Cursor c = database.query("families",
                    new String[]{
                            "children"},
                    query,
                    queryArgs.toArray(new String[0]),
                    null,
                    null,
                    null);

            c.moveToFirst();
            while (!c.isAfterLast()) {
                List<String> childrenInSetIds = Utilities.stringToList(c.getString(0));
                for (String childId : childrenInSetIds) {
                    Member child = getMember(childId);
                    if (child != null) {
                        children.add(child);
                    }
                }
                c.moveToNext();
            }
            c.close();
        }
        return children;
    }

    /**
     * Individuals that have a non-empty photos value, with id and name.
     */
    Cursor getGalleryPhotos() {
        return database.query("individuals",
                new String[]{"_id", "name", "photos"},
                "photos IS NOT NULL AND photos != ''",
                null, null, null, null);
    }

    Cursor getPhotos() {
        return database.query("individuals",
                new String[]{"photos"},
                "photos IS NOT NULL AND photos != ''",
                null, null, null, null);
    }

    /**
     * Individuals that have a non-empty objects list.
     */
    Cursor getMembersObjects() {
        return database.query("individuals",
                new String[]{"_id", "objects"},
                "objects IS NOT NULL AND objects != ''",
                null, null, null, null);
    }

    /**
     * Runs a caller-built WHERE fragment against individuals, sorted by name.
     */
    Cursor runQuery(String query) {
        return database.query("individuals", INDIVIDUALS_COLUMNS_ALL,
                query, null, null, null, "name");
    }

    long getAllMembersCount() {
        return DatabaseUtils.queryNumEntries(database, "individuals");
    }

    long getAllFamiliesCount() {
        return DatabaseUtils.queryNumEntries(database, "families");
    }

    Cursor getAllMembersSorted() {
        return database.query("individuals",
                INDIVIDUALS_COLUMNS_ALL, null, null,
                null, null, "name");
    }

    Cursor getAllMembers() {
        return database.query("individuals",
                INDIVIDUALS_COLUMNS_ALL, null, null,
                null, null, null);
    }

    Cursor getAllObjects() {
        // LEFT JOIN keeps objects whose member is missing or NULL, with a NULL name.
        String query = "SELECT objects._id, objects.file, objects.member, individuals.name " +
                "FROM objects " +
                "LEFT JOIN individuals ON individuals._id = objects.member";
        Cursor result = database.rawQuery(query, null);
        return result;
    }

    Cursor getAllFamilies() {
        return database.query("families",
                allColumnsFamilies, null, null,
                null, null, null);
    }

    /**
     * Substring search: the name is bound inside "%...%", so "an" matches "Anna" and "Jan".
     */
    Cursor getMembers(String name) {
        return database.query("individuals", INDIVIDUALS_COLUMNS_ALL, "name LIKE ?", new String[]{"%" + name + "%"}, null, null, "name");
    }

    Cursor getMembersByExactName(String name) {
        // Exact match through a quoted literal, which is why the name goes through normalizeString
        // first.
        return database.query("individuals", INDIVIDUALS_COLUMNS_ALL, "name = '" + normalizeString(name) + "'", null, null, null, "name");
    }

    /**
     * Limit "1" stops at the first info with a non-empty date; true when any exists.
     */
    public boolean isInfoDateFound() {
        boolean fullDatePresent = false;
        Cursor cursor = database.query("info",
                INFO_COLUMNS_ALL,
                "date IS NOT NULL AND date != ''",
                null, null, null, null, "1");
        cursor.moveToFirst();
        fullDatePresent = !cursor.isAfterLast();
        cursor.close();
        return fullDatePresent;
    }

    /**
     * Returns whichever individuals row SQLite yields first with no ordering, or null for an empty
     * table.
     */
    public Member getFirstMember() {
        Member member = null;
        Cursor cursor = database.query("individuals",
                INDIVIDUALS_COLUMNS_ALL,
                null,
                null,
                null, null, null, "1");
        cursor.moveToFirst();
        if (!cursor.isAfterLast()) {
            member = cursorToMember(cursor);
        }
        cursor.close();
        return member;
    }

    /**
     * The caller owns the returned cursor and must close it.
     */
    public Cursor getMemberCursor(String memberId) {

        Cursor cursor = database.query("individuals",
                INDIVIDUALS_COLUMNS_ALL,
                "_id = ?",
                selectionArgs(memberId),
                null, null, null);
        return cursor;
    }

    public Member getMember(String memberId) {
        Member member = null;
        Cursor cursor = database.query("individuals",
                INDIVIDUALS_COLUMNS_ALL,
                "_id = ?",
                selectionArgs(memberId),
                null, null, null);
        cursor.moveToFirst();
        if (!cursor.isAfterLast()) {
            member = cursorToMember(cursor);
        }
        cursor.close();
        return member;
    }

    /**
     * Builds a Member from the six INDIVIDUALS_COLUMNS_ALL columns; text columns pass through
     * Utilities.acceptNull.
     */
    public static Member cursorToMember(Cursor cursor) {
        Member member = new Member("");
        member.id = Utilities.acceptNull(cursor.getString(cursor.getColumnIndex("_id")));
        member.firstNameEx = Utilities.acceptNull(cursor.getString(cursor.getColumnIndex("name")));
        // Only 1 maps to female; 0, NULL (read as 0) or any other value map to male.
        member.sex = (cursor.getInt(cursor.getColumnIndex("gender")) == 1) ? Member.Sex.SEX_FEMALE : Member.Sex.SEX_MALE;
        member.birthDate = Utilities.acceptNull(cursor.getString(cursor.getColumnIndex("birth")));
        member.deathDate = Utilities.acceptNull(cursor.getString(cursor.getColumnIndex("death")));
        member.profilePhoto = Utilities.acceptNull(cursor.getString(cursor.getColumnIndex("photos")));
        return member;
    }

    /**
     * Backs up each of the five data tables through the helper, then recreates them with the
     * schema below; history is not included.
     */
    public void backupFamily() {
        FamilyDbHelper.backupTable(database, "individuals");
        FamilyDbHelper.backupTable(database, "families");
        FamilyDbHelper.backupTable(database, "info");
        FamilyDbHelper.backupTable(database, "notes");
        FamilyDbHelper.backupTable(database, "objects");

        // father and mother are plain text ids on the individual, alongside the families table.
        String tableIndividuals =
                "CREATE TABLE individuals( _id text primary key, " +
                        "name text not null, " +
                        "gender integer, " +
                        "birth text, " +
                        "death text, " +
                        "photos text, " +
                        "objects TEXT, " +
                        "father text, " +
                        "mother text" +
                        ")";
        FamilyDbHelper.createTable(database, tableIndividuals);

        // The composite primary key allows one row per (father, mother) pair, which is why
        // single-parent families use "" and every family update selects by the pair.
        String tableFamilies = "CREATE TABLE families( father text, mother text, children text, primary key (father, mother));";
        FamilyDbHelper.createTable(database, tableFamilies);

        // INTEGER PRIMARY KEY lets SQLite assign ids when insertInfo omits _id.
        String tableInfo =
                "CREATE TABLE info(" +
                        "_id INTEGER PRIMARY KEY, " +
                        "type INTEGER, " +
                        "memberId TEXT, " +
                        "info TEXT, " +
                        "date TEXT, " +
                        "place TEXT, " +
                        "note TEXT" +
                        ")";
        FamilyDbHelper.createTable(database, tableInfo);

        String tableNotes = "CREATE TABLE notes( info TEXT, note TEXT, type TEXT)";
        FamilyDbHelper.createTable(database, tableNotes);

        // Object ids are text chosen by the caller of insertObject.
        String tableObjects = "CREATE TABLE objects( _id TEXT PRIMARY KEY, member TEXT, file TEXT, title TEXT)";
        FamilyDbHelper.createTable(database, tableObjects);
    }
}
