package com.fendelix.free;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.util.Pair;
import android.view.WindowManager;
import android.widget.Toast;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class Utilities {

    private static void syncFamilyGedcomUpdateOldMemberSpouses(FamilyDbSource dbManagerOld, FamilyDbSource dbManagerNew,
            Cursor memberOld, Cursor memberNew, String memberIdOld, String memberNameOld
    ) {
        int memberGenderOld = memberOld.getInt(memberOld.getColumnIndex("gender"));
        // The second argument is true when the member's gender is 1, and the same flag is used for
        // the new member.
        List<Pair<Member, List<Member>>> spousesOld = dbManagerOld.getMemberSpousesChildren(memberIdOld, memberGenderOld == 1);
        String memberIdNew = memberNew.getString(memberNew.getColumnIndex("_id"));
        List<Pair<Member, List<Member>>> spousesNewTemp = dbManagerNew.getMemberSpousesChildren(
                memberIdNew, memberNew.getInt(memberNew.getColumnIndex("gender")) == 1
        );
        // For gender 1 only the first union without a spouse is taken over
        List<Pair<Member, List<Member>>> spousesNew = new ArrayList<>();
        if (memberGenderOld == 1) {
          for (Pair<Member, List<Member>> spouseNewPair : spousesNewTemp) {
              if (spouseNewPair.first == null) {
                  spousesNew.add(spouseNewPair);
                  break;
              }
          }
        } else spousesNew.addAll(spousesNewTemp);
        for (Pair<Member, List<Member>> spouseNewPair : spousesNew) {
            Member spouseNew = spouseNewPair.first;
            boolean spouseFoundOld = false;
            Member spouseOld = null;
            if (spouseNew != null) {
                spouseOld = syncFamilyGedcomSearchMember(dbManagerOld, dbManagerNew,
                        spouseNew.firstNameEx, spouseNew.birthDate, spouseNew.deathDate);
                for (Pair<Member, List<Member>> spouseOldPair : spousesOld) {
                    Member spouseOldSearch = spouseOldPair.first;
                    if (spouseOldSearch == null) continue;
                    // Old and new spouses are paired by first name alone here; birth and death
                    // dates play no part in this check.
                    if (acceptNull(spouseOldSearch.firstNameEx).equals(acceptNull(spouseNew.firstNameEx))) {
                        spouseFoundOld = true;
                        break;
                    }
                }
            } else {
                for (Pair<Member, List<Member>> spouseOldPair : spousesOld) {
                    Member spouseOldSearch = spouseOldPair.first;
                    // A spouseless union in the new tree matches any spouseless union in the old
                    // one.
                    if (spouseOldSearch == null) {
                        spouseFoundOld = true;
                        break;
                    }
                }
            }
            List<Member> childrenNew = spouseNewPair.second;
            List<Member> childrenOld = new ArrayList<>();
            String fatherId = ""; String fatherName = "";
            String motherId = ""; String motherName = "";
            if (memberGenderOld != 1) {
                fatherId = memberIdOld;
                fatherName = memberNameOld;
            } else {
                motherId = memberIdOld;
                motherName = memberNameOld;
            }
            // spouseOld can only be set when the member's gender is not 1, because for gender 1
            // only the spouseless union is kept above. So it fills the mother slot opposite the
            // father set from the member.
            if (spouseOld != null) {
                motherId = spouseOld.id;
                motherName = spouseOld.firstNameEx;
            }
            // If the spouse has no union with this member in the old tree but exists there, a
            // couple entry is logged: 12 first, then 11 parented to its returned id. childrenOld
            // stays empty, so every child of this union is handed on as new.
            if (!spouseFoundOld) {
                if (spouseOld != null) {
                    long mainId = dbManagerNew.insertHistory(
                            12,
                            motherId, motherName, "", "", "", 0L);
                    dbManagerNew.insertHistory(
                            11,
                            fatherId, fatherName, "", "", "", mainId);
                }
            } else {
                // When the union already exists, only its old children are compared, keyed by the
                // father and mother ids chosen above.
                childrenOld = dbManagerOld.getMemberSpouseChildren(fatherId, false, motherId);
            }
            syncFamilyGedcomUpdateOldMemberChildren(
                    dbManagerOld, dbManagerNew,
                    childrenOld, childrenNew,
                    fatherId, fatherName, motherId, motherName
            );
        }
    }


    private static void syncFamilyGedcomCheckOldMembers(
            FamilyDbSource dbManagerOld, FamilyDbSource dbManagerNew,
            Handler progressHandler, long progressTotal, long progressInitial
    ) {
        int progressPerLast = 0;
        // Continues the shared progress count from where the new-member pass ended.
        long progressCurrent = progressInitial;
        // CHECK FOR MEMBER CHANGES
        Cursor memberOld = dbManagerOld.getAllMembers();
        memberOld.moveToFirst();
        while (!memberOld.isAfterLast()) {
            progressCurrent ++;
            progressPerLast = progressHandlerMessage(progressHandler, progressTotal, progressCurrent, progressPerLast);
            String memberIdOld = memberOld.getString(memberOld.getColumnIndex("_id"));
            String memberNameOld = memberOld.getString(memberOld.getColumnIndex("name"));
            ////////////////////////////////////////////////////// MEMBER INFOS /////////////////////////////////////////////////
            Cursor memberNew = searchMember(
                    dbManagerNew,
                    memberOld.getString(memberOld.getColumnIndex("name")),
                    memberOld.getString(memberOld.getColumnIndex("birth")),
                    memberOld.getString(memberOld.getColumnIndex("death"))
            );
            // Only old members with a counterpart in the new import have their infos and spouses
            // compared. Unmatched ones are left alone.
            if (!memberNew.isAfterLast()) {
                syncFamilyGedcomUpdateOldMemberInfos(dbManagerOld, dbManagerNew, memberNew, memberIdOld, memberNameOld);
                syncFamilyGedcomUpdateOldMemberSpouses(dbManagerOld, dbManagerNew, memberOld, memberNew, memberIdOld, memberNameOld);
            }
            memberNew.close();
            memberOld.moveToNext();
        }
        memberOld.close();
    }


    private static void syncFamilyGedcomCheckNewMembers(
            Activity activity, FamilyDbSource dbManagerOld, FamilyDbSource dbManagerNew, Handler progressHandler, long progressTotal
    ) {
        int progressPerLast = 0;
        long progressCurrent = 0;
        // CHECK FOR NEW MEMBERS
        Cursor memberNew = dbManagerNew.getAllMembers();
        memberNew.moveToFirst();
        while (!memberNew.isAfterLast()) {
            progressCurrent ++;
            progressPerLast = progressHandlerMessage(progressHandler, progressTotal, progressCurrent, progressPerLast);
            String memberId = memberNew.getString(memberNew.getColumnIndex("_id"));
            Cursor memberOld = searchMember(
                    dbManagerOld,
                    memberNew.getString(memberNew.getColumnIndex("name")),
                    memberNew.getString(memberNew.getColumnIndex("birth")),
                    memberNew.getString(memberNew.getColumnIndex("death"))
            );
            // No match in the old tree means the member is new. It gets a fresh unique id and is
            // logged as 1, then 3 parented to it.
            if (memberOld.isAfterLast()) {
                String memberIdNewUnique = createUniqueId(activity);
                long parent = dbManagerNew.insertHistory(
                        1,
                        memberIdNewUnique, memberNew.getString(memberNew.getColumnIndex("name")),
                        "", "", "", 0
                );
                dbManagerNew.insertHistory(
                        3,
                        memberIdNewUnique, memberNew.getString(memberNew.getColumnIndex("name")),
                        Integer.toString(50),
                        "",
                        memberNew.getInt(memberNew.getColumnIndex("gender")) == 1 ? "1" : "0",
                        parent
                );
                ////////////////////////////////////////////////////// MEMBER INFOS /////////////////////////////////////////////////
                Cursor memberInfosNew = dbManagerNew.getMemberInfos(memberId);
                memberInfosNew.moveToFirst();
                while (!memberInfosNew.isAfterLast()) {
                    String[] split = memberId.split(";");
                    if (split.length >= 2) {
                        String memberRegistryPart = split[0];
                    }
                    String memberName = memberNew.getString(memberNew.getColumnIndex("name"));
                    int type = memberInfosNew.getInt(memberInfosNew.getColumnIndex("type"));
                    // The attribute key is the info type plus ";"; for type 4 the rows use "4;",
                    // "4;date", "4;place" and "4;note".
                    String attribute = Integer.toString(type) + ";";
                    long logParent = parent;
                    String info = memberInfosNew.getString(memberInfosNew.getColumnIndex("info"));
                    String date = memberInfosNew.getString(memberInfosNew.getColumnIndex("date"));
                    String place = memberInfosNew.getString(memberInfosNew.getColumnIndex("place"));
                    String note = memberInfosNew.getString(memberInfosNew.getColumnIndex("note"));
                    // The reference id is always "-1" here.
                    int memberRegistryId = -1;
                    String referenceId = Integer.toString(memberRegistryId);
                    // Each non-empty field becomes its own history row, all parented to the add
                    // entry of this member. Empty fields log nothing.
                    if (!isEmpty(info)) {
                        dbManagerNew.insertHistoryPro(
                                3, memberIdNewUnique, memberName,
                                attribute, "", info, referenceId, logParent
                        );
                    }
                    if (!isEmpty(date)) {
                        dbManagerNew.insertHistoryPro(
                                3, memberIdNewUnique, memberName,
                                attribute + "date", "", date, referenceId, logParent
                        );
                    }
                    if (!isEmpty(place)) {
                        dbManagerNew.insertHistoryPro(
                                3, memberIdNewUnique, memberName,
                                attribute + "place", "", place, referenceId, logParent
                        );
                    }
                    if (!isEmpty(note)) {
                        dbManagerNew.insertHistoryPro(
                                3, memberIdNewUnique, memberName,
                                attribute + "note", "", note, referenceId, logParent
                        );
                    }
                    memberInfosNew.moveToNext();
                }
                memberInfosNew.close();
            }
            memberOld.close();
            memberNew.moveToNext();
        }
        memberNew.close();
        // Second pass over the new families, after all new members have been logged.
        Cursor coupleNew = dbManagerNew.getAllFamilies();
        coupleNew.moveToFirst();
        while (!coupleNew.isAfterLast()) {
            Cursor fatherNew = dbManagerNew.getMemberCursor(
                    coupleNew.getString(coupleNew.getColumnIndex("father"))
            );
            fatherNew.moveToFirst();
            Cursor motherNew = dbManagerNew.getMemberCursor(
                    coupleNew.getString(coupleNew.getColumnIndex("mother"))
            );
            motherNew.moveToFirst();
            Cursor fatherOld = null;
            if (!fatherNew.isAfterLast()) {
                fatherOld = searchMember(
                        dbManagerOld,
                        fatherNew.getString(fatherNew.getColumnIndex("name")),
                        fatherNew.getString(fatherNew.getColumnIndex("birth")),
                        fatherNew.getString(fatherNew.getColumnIndex("death"))
                );
            }
            Cursor motherOld = null;
            if (!motherNew.isAfterLast()) {
                motherOld = searchMember(
                        dbManagerOld,
                        motherNew.getString(motherNew.getColumnIndex("name")),
                        motherNew.getString(motherNew.getColumnIndex("birth")),
                        motherNew.getString(motherNew.getColumnIndex("death"))
                );
            }
            // A family is taken over when both parents are unknown in the old tree, or when either
            // parent is absent in the new one. A couple that is new while one parent already
            // exists in the old tree falls through here.
            if ((fatherOld != null && fatherOld.isAfterLast() && motherOld != null && motherOld.isAfterLast())
                || fatherNew.isAfterLast()
                || motherNew.isAfterLast()
            ) {
                Member father = null;
                if (!fatherNew.isAfterLast()) {
                    father = syncFamilyGedcomSearchMember(
                            null, dbManagerNew,
                            fatherNew.getString(fatherNew.getColumnIndex("name")),
                            fatherNew.getString(fatherNew.getColumnIndex("birth")),
                            fatherNew.getString(fatherNew.getColumnIndex("death"))
                    );
                }
                Member member = null;
                if (!motherNew.isAfterLast()) {
                    member = syncFamilyGedcomSearchMember(
                            null, dbManagerNew,
                            motherNew.getString(motherNew.getColumnIndex("name")),
                            motherNew.getString(motherNew.getColumnIndex("birth")),
                            motherNew.getString(motherNew.getColumnIndex("death"))
                    );
                }
                // The couple entry needs both parents. Children below are still linked when only
                // one parent was found.
                if (father != null && member != null) {
                    long mainId = dbManagerNew.insertHistory(
                            12,
                            member.id, member.firstNameEx, "", "", "", 0L);
                    dbManagerNew.insertHistory(
                            11,
                            father.id, father.firstNameEx, "", "", "", mainId);
                }
                if (father != null || member != null) {
                    Pair<Boolean, String> childrenData = dbManagerNew.getFamilyChildrenString(true,
                            coupleNew.getString(coupleNew.getColumnIndex("father")),
                            coupleNew.getString(coupleNew.getColumnIndex("mother"))
                    );
                    String children = childrenData.second;
                    List<String> childrenList = stringToList(children);
                    for (String child : childrenList) {
                        Cursor childNew = dbManagerNew.getMemberCursor(child);
                        childNew.moveToFirst();
                        Member childFound = syncFamilyGedcomSearchMember(dbManagerOld, dbManagerNew,
                                childNew.getString(childNew.getColumnIndex("name")),
                                childNew.getString(childNew.getColumnIndex("birth")),
                                childNew.getString(childNew.getColumnIndex("death"))
                        );
                        long mainIdChild;
                        // Each child gets its own entry 5, and the parent links 7 and 8 hang under
                        // its id so they replay together.
                        mainIdChild = dbManagerNew.insertHistory(
                                5,
                                childFound.id, childFound.firstNameEx, "", "", "", 0L);
                        // Link the child to its parents
                        if (father != null) {
                            // Parents with an empty id are not linked.
                            if (!isEmpty(father.id)) {
                                dbManagerNew.insertHistory(
                                        7,
                                        father.id, father.firstNameEx, "", "", "", mainIdChild);
                            }
                        }
                        if (member != null) {
                            if (!isEmpty(member.id)) {
                                dbManagerNew.insertHistory(
                                        8,
                                        member.id, member.firstNameEx, "", "", "", mainIdChild);
                            }
                        }
                        childNew.close();
                    }
                }
            }
            fatherNew.close();
            motherNew.close();
            // The old cursors stay null when the matching new parent row is missing, hence the
            // guards.
            if (fatherOld != null) fatherOld.close();
            if (motherOld != null) motherOld.close();
            coupleNew.moveToNext();
        }
        coupleNew.close();
    }


    public static void syncFamilyGedcomMoreProgress(final Activity activity, final String familyName) {
        final ProgressDialog progress = new ProgressDialog(activity);
        // The dialog cannot be cancelled and keeps the screen on while the comparison runs. Max
        // 100 matches the percent values sent by progressHandlerMessage.
        progress.setCancelable(false);
        progress.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        progress.setMessage("Checking for changes...");
        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progress.setProgress(0);
        progress.setMax(100);
        progressDialogSetProgressNumberFormat(progress);
        progress.show();
        // A Handler built with no Looper binds to the calling thread, so it must be created on the
        // UI thread. That is the only place setProgress is called; the comparison itself runs on
        // the worker thread below.
        final Handler progressHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                progress.setProgress(msg.arg2);
            }
        };
        new Thread(new Runnable() {
            public void run() {
                syncFamilyGedcomMore(activity, familyName, progress, progressHandler);
            }
        }).start();
    }

    public static int progressHandlerMessage(Handler progressHandler,
            long progressTotal, long progressCurrent, int progressPerLast
    ) {
        // Worked numbers: current 37 of total 200 gives 18.5, which Math.round makes 19. A zero
        // total divides to Infinity and is clamped to 100 below.
        int progressPerCurrent = Math.round(((float)progressCurrent / (float)progressTotal) * 100);
        if (progressPerCurrent > 100) progressPerCurrent = 100;
        // A message goes out only when the rounded percent rises, so at most about 100 UI updates
        // are posted however many members there are.
        if (progressPerCurrent > progressPerLast) {
            // Post message to main thread
            if (progressHandler != null) {
                Message msg = new Message();
                msg.arg1 = 0;
                msg.arg2 = progressPerCurrent;
                progressHandler.sendMessage(msg);
            }
        }
        // Returns the current percent even when nothing was sent; callers must feed it back as
        // progressPerLast.
        return progressPerCurrent;
    }

    public static void syncFamilyGedcomMore(
            final Activity activity, final String familyName,
            final ProgressDialog progress, final Handler progressHandler) {
        // The "__" tree is the freshly imported copy of the source file. The tree without the
        // prefix is the one being kept.
        FamilyDbSource dbManagerNew = new FamilyDbSource(activity, "__" + familyName);
        FamilyDbSource dbManagerOld = new FamilyDbSource(activity, familyName);
        dbManagerNew.open();
        dbManagerOld.open();
        // One bar spans both passes: the new-member pass runs 0..newCount and the old-member pass
        // continues from newCount. Example: 120 new and 80 old members give a total of 200, and
        // the second pass starts at 60%.
        long progressTotalSubNew = dbManagerNew.getAllMembersCount();
        long progressTotal = progressTotalSubNew + dbManagerOld.getAllMembersCount();
        // New members are checked before old ones. Together with progressInitial this keeps the
        // bar rising monotonically.
        syncFamilyGedcomCheckNewMembers(activity, dbManagerOld, dbManagerNew, progressHandler, progressTotal);
        syncFamilyGedcomCheckOldMembers(dbManagerOld, dbManagerNew, progressHandler, progressTotal, progressTotalSubNew);
        dbManagerNew.close();
        dbManagerOld.close();
        progress.dismiss();
        Intent intent = new Intent(activity, MergeActivity.class);
        intent.putExtra("FamilyName", familyName);
        // Request code 12 hands the staged comparison on to MergeActivity.
        activity.startActivityForResult(intent, 12);
    }


    public static void syncFamilyGedcom(Activity activity, String familyName) {
        String gedcomFilePath = getFamilyPref(
                activity, familyName, "family_source_path", "");
        syncFamilyGedcomByPath(activity, familyName, gedcomFilePath);
    }


    static public void syncFamilyGedcomPathDetails(final Activity activity, final String gedcomFilePath) {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(activity, FamiliesScanActivity.class);
                        // Request code 5 lets the caller pick a different source file.
                        activity.startActivityForResult(intent, 5);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        break;
                }
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Family Update");
        builder.setMessage(
                "Source GEDCOM file is not found!" + "\n\n"
                +"File: " + gedcomFilePath
        );
        builder.setPositiveButton("Change Source", dialogClickListener);
        builder.setNegativeButton(activity.getString(R.string.ok), dialogClickListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Returns false at once when the file is missing. The dialog is only shown, and its buttons
     * act later, so callers must stop on false.
     */
    static public boolean syncFamilyGedcomByPathCheck(final Activity activity, final String gedcomFilePath) {
        boolean result = false;
        File file = new File(gedcomFilePath);
        if (file.exists()) {
            result = true;
        } else {
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which){
                        case DialogInterface.BUTTON_POSITIVE:
                            // "Show details" opens a second dialog that repeats the path and
                            // offers a new source.
                            syncFamilyGedcomPathDetails(activity, gedcomFilePath);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            break;
                    }
                }
            };
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("Family Update");
            builder.setMessage("Source GEDCOM file is not found!");
            builder.setPositiveButton(activity.getString(R.string.show_details), dialogClickListener);
            builder.setNegativeButton(activity.getString(R.string.ok), dialogClickListener);
            AlertDialog dialog = builder.create();
            dialog.show();
        }
        return result;
    }


    public static void syncFamilyGedcomByPath(final Activity activity, final String familyName, final String gedcomFilePath) {
        if (!syncFamilyGedcomByPathCheck(activity, gedcomFilePath)) {
            return;
        }
        String filePath = "";
        int slashPos = gedcomFilePath.lastIndexOf('/');
        // With slashPos > 0, a path whose only slash is at index 0 leaves filePath empty.
        if (slashPos > 0) filePath = gedcomFilePath.substring(0, slashPos);
        Handler mHandler = new Handler() {
            public void handleMessage(Message msg) {
                // arg1 12 is taken as the signal that the import has finished; only then is the
                // staged tree compared.
                if (msg.arg1 == 12) {
                    syncFamilyGedcomMoreProgress(activity, familyName);
                }
            }
        };
        ((FamiliesActivity)activity).removeMyFamily("__" + familyName);
        // The source is imported into the "__" staging tree, which is removed just before, rather
        // than into the family itself.
        importMyFamilyProgress(activity, mHandler,
                "__" + familyName, filePath, gedcomFilePath, getFamilyPathFile(activity, familyName), true, null
        );
    }


    public static void syncFamilyGedcomOrg(final Activity activity, final String familyName) {
        String gedcomFilePath = getFamilyPref(activity, familyName, "family_source_path", "");
        String filePath = "";
        String fileName = gedcomFilePath;
        int slashPos = gedcomFilePath.lastIndexOf('/');
        if (slashPos > 0) {
            filePath = gedcomFilePath.substring(0, slashPos);
            // A trailing slash leaves fileName as the whole path. Example: "/sdcard/a/b.ged" gives
            // filePath "/sdcard/a" and fileName "b.ged".
            if (slashPos+1 < gedcomFilePath.length())
                fileName = gedcomFilePath.substring(slashPos+1);
        }
        long tsOld = getFamilyPref(activity, familyName, "family_source_timestamp", 0L);
        // File.lastModified returns 0 for a missing file, so a missing source counts as unchanged.
        long tsNew = new File(gedcomFilePath).lastModified();
        // If the source is not newer than the last sync and there is no local history, there is
        // nothing to push, and the method stops with a toast.
        if (tsNew <= tsOld) {
            FamilyDbSource dbManager = new FamilyDbSource(activity, familyName);
            dbManager.open();
            Cursor c = dbManager.getHistory();
            c.moveToFirst();
            if (c.isAfterLast()) {
                c.close();
                dbManager.close();
                Toast.makeText(
                        activity, activity.getString(R.string.no_edits_to_sync),
                        Toast.LENGTH_LONG
                ).show();
                return;
            }
            c.close();
            dbManager.close();
        }
        final String filePathF = filePath;
        final String fileNameF = fileName;
        Handler mHandler = new Handler() {
            public void handleMessage(Message msg) {
                if (msg.arg1 == 12) {
                    FamilyDbSource dbManager = new FamilyDbSource(activity, familyName);
                    dbManager.open();
                    // After the re-import, the local history is reversed, deduplicated and
                    // replayed onto the fresh data before exporting.
                    dbManager.historyInverse();
                    dbManager.historyUnique(activity, familyName);
                    Cursor c = dbManager.getHistory();
                    c.moveToFirst();
                    if (!c.isAfterLast()) HistoryActivity.doCursor(activity, null, c, false, false, true);
                    c.close();
                    dbManager.close();
                    Handler hFinish = new Handler() {
                        public void handleMessage(Message msg) {
                            FamilyDbSource dbManager = new FamilyDbSource(activity, familyName);
                            dbManager.open();
                            // History is cleared only after the export finishes. The new file time
                            // is stored so the next run sees the source as unchanged.
                            dbManager.clearHistory();
                            dbManager.close();
                            File fileGedcom = new File(gedcomFilePath);
                            long timestamp = fileGedcom.lastModified();
                            putFamilyPref(activity, familyName, "family_source_timestamp", timestamp);
                            Toast.makeText(
                                    activity,
                                    activity.getString(R.string.family_synced, familyName),
                                    Toast.LENGTH_LONG
                            ).show();
                        }
                    };
                    // Writes the merged tree back over the source file name in its folder.
                    exportGedcomProgress(activity, hFinish, familyName, fileNameF, filePathF, "Synced by FendeLix app.", "", true);
                }
            }
        };
        FamilyDbSource dbManager = new FamilyDbSource(activity, familyName);
        dbManager.open();
        // A backup is taken before the import replaces the family's data.
        dbManager.backupFamily();
        dbManager.close();
        importMyFamilyProgress(activity, mHandler, familyName, filePath, gedcomFilePath, getFamilyPathFile(activity, familyName), true, null);
    }


    public static void syncFamilyPro(final Activity activity, final String familyName) {
        Handler mHandler = new Handler() {
            public void handleMessage(Message msg) {
                if (msg.arg1 == 12) {
                    FamilyDbSource dbManager = new FamilyDbSource(activity, familyName);
                    dbManager.open();
                    // Unlike syncFamilyGedcomOrg, the history is neither deduplicated nor exported
                    // back here.
                    dbManager.historyInverse();
                    Cursor c = dbManager.getHistory();
                    c.moveToFirst();
                    if (!c.isAfterLast()) HistoryActivity.doCursor(activity, null, c, false, false, true);
                    c.close();
                    dbManager.close();
                    Toast.makeText(activity, "Family '" + familyName + "' Sync'ed", Toast.LENGTH_LONG).show();
                }
            }
        };
        FamilyDbSource dbManager = new FamilyDbSource(activity, familyName);
        dbManager.open();
        dbManager.backupFamily();
        dbManager.close();
        String gedcomFilePath = getFamilyPref(activity, familyName, "family_source_path", "");
        String filePath = "";
        int slashPos = gedcomFilePath.lastIndexOf('/');
        if (slashPos > 0) filePath = gedcomFilePath.substring(0, slashPos);
        importMyFamilyProgress(activity, mHandler, familyName, filePath, gedcomFilePath, getFamilyPathFile(activity, familyName), true, null);
    }


    public static void syncFamily(final Activity activity, final String familyName) {
        Handler hFamilyAdded = new Handler() {
            public void handleMessage(Message msg) {
                // The handler receives the name of the imported family in msg.obj and merges it
                // into familyName.
                String newFamilyName = (String)msg.obj;
                mergeFamilies(activity, "", familyName, newFamilyName);
                rewindToFamilies(activity);
                Toast.makeText(activity, "Shared Family Added!", Toast.LENGTH_LONG).show();
            }
        };
        importGedcom(activity, "/mnt/sdcard/test.ged",false,false,false, hFamilyAdded, false, false, true);
    }
}
