package com.fendelix.free;
import android.app.Activity;
import android.app.ProgressDialog;
import android.database.Cursor;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.Pair;
import android.view.WindowManager;
import android.widget.Toast;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utilities {

  // Extracts "[lat,long]" coordinates from a place; optionally converts N/S/E/W notation to signed values
  public static Pair<String, String> extractMap(String place, boolean convertToGoogle) {
    // "0" means no coordinate. isMap treats a value of exactly "0" on either axis as no map at
    // all.
    String latitude = "0";
    String longitude = "0";
    Log.e("FendeLix", "###" + place);
    // The greedy prefix makes the group start at the last '[' that still has a comma and a closing
    // ']' after it, so "Paris [48.8N,2.3E]" yields "[48.8N,2.3E]".
    Pattern pattern = Pattern.compile(".*(\\[.*,.*\\]).*");
    Matcher matcher = pattern.matcher(place);
    if (matcher.find()) {
      String map = matcher.group(1);
      Log.e("FendeLix", "!!!" + map);
      int comma = map.indexOf(",");
      // Requires at least one character between '[' and the comma and between the comma and ']'.
      // For "[1,2]" (length 5), the comma sits at 2, which is within the range 2 to 2; "[,2]" is
      // rejected and keeps the "0" defaults.
      if (comma >= 2 && comma <= map.length() - 3) {
        latitude = map.substring(1, comma).trim();
        longitude = map.substring(comma + 1, map.length() - 1).trim();
        if (convertToGoogle) {
          // Expects the hemisphere as a prefix: "S33.9" becomes "-33.9" and "N48.8" becomes
          // "48.8". A suffix letter such as "33.9S" turns into "33.9-".
          latitude = latitude.replace("N", "").replace("n", "").replace('S', '-').replace('s', '-');
          longitude = longitude.replace("E", "").replace("e", "").replace("W", "-").replace("w", "-");
        }
      }
      Log.e("FendeLix", "lat:" + latitude + ", long:" + longitude);
    }
    return new Pair<String, String>(latitude, longitude);
  }

  public static String extractMapInverse(String place) {
    // Greedy, so everything from the first '[' to the last ']' around a comma is removed along
    // with any text in between.
    String placeNet = place.replaceAll("\\[.*,.*\\]", "");
    return placeNet.trim();
  }

  public static boolean isMap(Pair<String, String> map) {
    return !map.first.equals("0") && !map.second.equals("0");
  }

  static String exportGedcomPlace(int level, String place) throws IOException {
    String placeGed = "";
    String s = acceptNull(place);
    Pair<String, String> placeMap = extractMap(s, false);
    // A null or empty place gives no lines, so nothing is emitted unless a map was found.
    String[] placeSubs = split(extractMapInverse(s), "\\n");
    if (placeSubs.length >= 1)
      placeGed = level + " PLAC " + placeSubs[0] + "\r\n";
    if (isMap(placeMap)) {
      placeGed += (level + 1) + " MAP\r\n";
      placeGed += (level + 2) + " LATI " + placeMap.first + "\r\n";
      placeGed += (level + 2) + " LONG " + placeMap.second + "\r\n";
    }
    if (placeSubs.length >= 2) {
      // ADDR always needs a value, so an empty second line is written as "_".
      placeGed += level + " ADDR " + (!isEmpty(placeSubs[1]) ? placeSubs[1] : "_") + "\r\n";
      // Lines at index 2 to 4 (at most three) become CONT continuations.
      for (int i = 2; i < placeSubs.length && i <= 4; i++)
        placeGed += (level + 1) + " CONT " + placeSubs[i] + "\r\n";
      // ADR1 to ADR3 read indices 4 to 6, and each is written only when the array is longer than
      // that index plus one.
      if (placeSubs.length > 5)
        placeGed += (level + 1) + " ADR1 " + placeSubs[4] + "\r\n";
      if (placeSubs.length > 6)
        placeGed += (level + 1) + " ADR2 " + placeSubs[5] + "\r\n";
      if (placeSubs.length > 7)
        placeGed += (level + 1) + " ADR3 " + placeSubs[6] + "\r\n";
    }
    return placeGed;
  }

  static void exportGedcomWriteInfo(Cursor infoCursor, OutputStreamWriter writer) throws IOException {
    int type = infoCursor.getInt(infoCursor.getColumnIndex("type"));
    // Types 250 and 190 have their own writers. Every other type shares the generic tag, date,
    // place and note layout below.
    if (type == 250) {
      exportGedcomWriteInfoNote(infoCursor, writer);
    } else if (type == 190) {
      exportGedcomWriteInfoResidence(infoCursor, writer);
    } else {
      String info = infoCursor.getString(infoCursor.getColumnIndex("info"));
      String date = infoCursor.getString(infoCursor.getColumnIndex("date"));
      String place = infoCursor.getString(infoCursor.getColumnIndex("place"));
      String note = infoCursor.getString(infoCursor.getColumnIndex("note"));
      // The tag line is written even when info is empty, leaving a trailing space.
      String ged = "1 " + getInfoGedcomTag(type) + " ";
      if (!isEmpty(info))
        ged += info;
      ged += "\r\n";
      if (!isEmpty(date))
        ged += "2 DATE " + date + "\r\n";
      ged += exportGedcomPlace(2, place);
      if (!isEmpty(note))
        ged += exportGedcomNote(2, note);
      writer.write(ged);
    }
  }

  static String[] split(String str, String del) {
    // Returns an empty array instead of [""] for null or empty input, so callers can rely on
    // length checks.
    return !isEmpty(str) ? str.split(del) : new String[0];
  }

  static List<String> getCharsetDisplaysBasic() {
    List<String> charsets = new ArrayList<String>();
    charsets.add("ASCII");
    charsets.add("ANSEL");
    return charsets;
  }

  static List<String> getCharsetDisplays(boolean includeBasic) {
    List<String> charsets = new ArrayList<String>();
    if (includeBasic)
      charsets.addAll(getCharsetDisplaysBasic());
    charsets.add("Unicode (UTF-8)");
    charsets.add("Unicode (UTF-16)");
    charsets.add("Unicode (UTF-16 LE)");
    charsets.add("Unicode (UTF-16 BE)");
    charsets.add("Western Europe (ISO-8859-1)");
    charsets.add("Central Europe (ISO-8859-2)");
    charsets.add("South Europe (ISO-8859-3)");
    charsets.add("Baltic (ISO-8859-4)");
    charsets.add("Cyrillic (ISO-8859-5)");
    charsets.add("Arabic (ISO-8859-6)");
    charsets.add("Greek (ISO-8859-7)");
    charsets.add("Hebrew (ISO-8859-8)");
    charsets.add("Turkish (ISO-8859-9)");
    charsets.add("Latin 9 (ISO-8859-15)");
    charsets.add("Central Europe (Windows 1250)");
    charsets.add("Cyrillic (Windows 1251)");
    charsets.add("Western Europe (Windows 1252)");
    charsets.add("Greek (Windows 1253)");
    charsets.add("Turkish (Windows 1254)");
    charsets.add("Hebrew (Windows 1255)");
    charsets.add("Arabic (Windows 1256)");
    charsets.add("Baltic Rim (Windows 1257)");
    charsets.add("Vietnam (Windows 1258)");
    // The list is sorted after adding, so insertion order has no effect and the basic entries are
    // mixed in alphabetically.
    Collections.sort(charsets);
    return charsets;
  }

  /**
   * Matching is case-insensitive. Any unlisted charset is shown as "ANSEL".
   */
  static String getCharsetDisplayByCharset(String charset) {
    return
      charset.equalsIgnoreCase("UTF-8") ? "Unicode (UTF-8)" :
      charset.equalsIgnoreCase("UTF-16") ? "Unicode (UTF-16)" :
      charset.equalsIgnoreCase("UTF-16LE") ? "Unicode (UTF-16 LE)" :
      charset.equalsIgnoreCase("UTF-16BE") ? "Unicode (UTF-16 BE)" :
      charset.equalsIgnoreCase("ISO-8859-1") ? "Western Europe (ISO-8859-1)" :
      charset.equalsIgnoreCase("ISO-8859-2") ? "Central Europe (ISO-8859-2)" :
      charset.equalsIgnoreCase("ISO-8859-3") ? "South Europe (ISO-8859-3)" :
      charset.equalsIgnoreCase("ISO-8859-4") ? "Baltic (ISO-8859-4)" :
      charset.equalsIgnoreCase("ISO-8859-5") ? "Cyrillic (ISO-8859-5)" :
      charset.equalsIgnoreCase("ISO-8859-6") ? "Arabic (ISO-8859-6)" :
      charset.equalsIgnoreCase("ISO-8859-7") ? "Greek (ISO-8859-7)" :
      charset.equalsIgnoreCase("ISO-8859-8") ? "Hebrew (ISO-8859-8)" :
      charset.equalsIgnoreCase("ISO-8859-9") ? "Turkish (ISO-8859-9)" :
      charset.equalsIgnoreCase("ISO-8859-15") ? "Latin 9 (ISO-8859-15)" :
      charset.equalsIgnoreCase("windows-1250") ? "Central Europe (Windows 1250)" :
      charset.equalsIgnoreCase("windows-1251") ? "Cyrillic (Windows 1251)" :
      charset.equalsIgnoreCase("windows-1252") ? "Western Europe (Windows 1252)" :
      charset.equalsIgnoreCase("windows-1253") ? "Greek (Windows 1253)" :
      charset.equalsIgnoreCase("windows-1254") ? "Turkish (Windows 1254)" :
      charset.equalsIgnoreCase("windows-1255") ? "Hebrew (Windows 1255)" :
      charset.equalsIgnoreCase("windows-1256") ? "Arabic (Windows 1256)" :
      charset.equalsIgnoreCase("windows-1257") ? "Baltic Rim (Windows 1257)" :
      charset.equalsIgnoreCase("windows-1258") ? "Vietnam (Windows 1258)" :
      "ANSEL";
  }

  /**
   * Gives the GEDCOM CHAR header value. All three UTF-16 variants map to "UNICODE", and every ISO
   * and Windows display maps to "ANSEL".
   */
  static String getCharsetGedcomByCharsetDisplay(String display) {
    return
      display.equalsIgnoreCase("ASCII") ? "ASCII" :
      display.equalsIgnoreCase("Unicode (UTF-8)") ? "UTF-8" :
      display.equalsIgnoreCase("Unicode (UTF-16)") ? "UNICODE":
      display.equalsIgnoreCase("Unicode (UTF-16 LE)") ? "UNICODE" :
      display.equalsIgnoreCase("Unicode (UTF-16 BE)") ? "UNICODE" :
      "ANSEL";
  }

  /**
   * "ASCII" maps to "", which makes the export open the writer with the platform default charset.
   * Unrecognised displays, including "ANSEL", map to "windows-1252".
   */
  static String getCharsetByCharsetDisplay(String display) {
    return
      display.equalsIgnoreCase("ASCII") ? "" :
      display.equalsIgnoreCase("Unicode (UTF-8)") ? "UTF-8" :
      display.equalsIgnoreCase("Unicode (UTF-16)") ? "UTF-16":
      display.equalsIgnoreCase("Unicode (UTF-16 LE)") ? "UTF-16LE" :
      display.equalsIgnoreCase("Unicode (UTF-16 BE)") ? "UTF-16BE" :
      display.equalsIgnoreCase("Western Europe (ISO-8859-1)") ? "ISO-8859-1" :
      display.equalsIgnoreCase("Central Europe (ISO-8859-2)") ? "ISO-8859-2" :
      display.equalsIgnoreCase("South Europe (ISO-8859-3)") ? "ISO-8859-3" :
      display.equalsIgnoreCase("Baltic (ISO-8859-4)") ? "ISO-8859-4" :
      display.equalsIgnoreCase("Cyrillic (ISO-8859-5)") ? "ISO-8859-5" :
      display.equalsIgnoreCase("Arabic (ISO-8859-6)") ? "ISO-8859-6" :
      display.equalsIgnoreCase("Greek (ISO-8859-7)") ? "ISO-8859-7" :
      display.equalsIgnoreCase("Hebrew (ISO-8859-8)") ? "ISO-8859-8" :
      display.equalsIgnoreCase("Turkish (ISO-8859-9)") ? "ISO-8859-9" :
      display.equalsIgnoreCase("Latin 9 (ISO-8859-15)") ? "ISO-8859-15" :
      display.equalsIgnoreCase("Central Europe (Windows 1250)") ? "windows-1250" :
      display.equalsIgnoreCase("Cyrillic (Windows 1251)") ? "windows-1251" :
      display.equalsIgnoreCase("Western Europe (Windows 1252)") ? "windows-1252" :
      display.equalsIgnoreCase("Greek (Windows 1253)") ? "windows-1253" :
      display.equalsIgnoreCase("Turkish (Windows 1254)") ? "windows-1254" :
      display.equalsIgnoreCase("Hebrew (Windows 1255)") ? "windows-1255" :
      display.equalsIgnoreCase("Arabic (Windows 1256)") ? "windows-1256" :
      display.equalsIgnoreCase("Baltic Rim (Windows 1257)") ? "windows-1257" :
      display.equalsIgnoreCase("Vietnam (Windows 1258)") ? "windows-1258" :
      "windows-1252";
  }

  static String fixFamilyName(String name) {
    // Ensures the result contains no '/'.
    return name.replace('/', '_');
  }

  static void progressDialogSetProgressNumberFormat(ProgressDialog progress) {
    // setProgressNumberFormat exists only from API 11. Passing null hides the "current/max" text
    // and leaves only the percentage.
    if (Build.VERSION.SDK_INT >= 11)
      progress.setProgressNumberFormat(null);
  }

  static void exportGedcomProgress(final Activity activity, final Handler mHandler, final String familyName, final String fileName, final String filePath, final String note, final String encodingDisplay, final boolean exportPhotos) {

    // Counted before the file is opened, so a failed creation still increments the counter.
    saveExportsLargeIncrement(activity, familyName);

    File file = new File(filePath,fileName);
    final FileOutputStream fOut;
    try
    {
      // On failure the method returns before any dialog or thread exists, so nothing needs to be
      // undone.
      fOut = new FileOutputStream(file);
    }
    catch (FileNotFoundException e)
    {
      Toast.makeText(activity, activity.getString(R.string.gedcom_file_can_not_be_created), Toast.LENGTH_LONG).show();
      return;
    }

    final ProgressDialog progress = new ProgressDialog(activity);
    // Not cancelable, and the screen is kept on, because the worker thread cannot be stopped
    // midway.
    progress.setCancelable(false);
    progress.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    progress.setMessage(activity.getString(R.string.exporting_family, familyName));
    progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    progress.setProgress(0);
    progress.setMax(100);

    progressDialogSetProgressNumberFormat(progress);
    
    progress.show();

		// Created on the calling thread, so dialog updates run there while the worker only posts
		// messages. arg1 13 marks a progress update.
		final Handler progressHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.arg1 == 13)
					progress.setProgress(msg.arg2);
			}
		};

    new Thread(new Runnable()
    {
      public void run()
      {
        try
        {
          // A message is sent only when the percentage rises, so at most 100 are posted.
          int progressRatioLast = 0;

          int progressCurrent = 0;
          int progressRatioCurrent = 0;

          String encoding = Utilities.getCharsetByCharsetDisplay(encodingDisplay);
          String encodingGedcom = Utilities.getCharsetGedcomByCharsetDisplay(encodingDisplay);
          OutputStreamWriter writer;
          if (isEmpty(encoding)) {
            writer = new OutputStreamWriter(fOut);
          } else {
            writer = new OutputStreamWriter(fOut, encoding);
          }
          exportGedcomHeader(activity, writer, fileName, note, encodingGedcom);

          FamilyDbSource db = new FamilyDbSource(activity, familyName);
          db.open();

          // Members and families share one scale. If both counts are zero, neither loop runs and
          // no division by zero happens.
          int progressMax = (int)(db.getAllMembersCount() + db.getAllFamiliesCount());

          Cursor allMembers = db.getAllMembers();
          allMembers.moveToFirst();

          while (!allMembers.isAfterLast()) {
            progressCurrent++;
            // Example: record 3 of 7 gives (3 / 7.0 × 100) truncated to 42.
            progressRatioCurrent = (int)((float)progressCurrent / progressMax * 100);
            if (progressRatioCurrent > 100)
              progressRatioCurrent = 100;
            if (progressRatioCurrent > progressRatioLast) {
              progressRatioLast = progressRatioCurrent;
              if (progressHandler != null) {
                Message msg = new Message();
                msg.arg1 = 13;
                msg.arg2 = progressRatioCurrent;
                progressHandler.sendMessage(msg);
              }
            }
            Member member = FamilyDbSource.cursorToMember(allMembers);
            writer.write("0 @" + member.getId() + "@ INDI\r\n");
            // Moves a leading slash-delimited surname after the given name: "/Smith/ John" becomes
            // "John /Smith/".
            writer.write("1 NAME " + member.firstNameEx.replaceFirst("(/.*/)\\s(.*)", "$2 $1")+"\r\n");
            writer.write("1 SEX " + member.getSex().getCode() + "\r\n");

            Cursor memberInfos = db.getMemberInfos(member.id);
            memberInfos.moveToFirst();
            while(!memberInfos.isAfterLast())
            {
              exportGedcomWriteInfo(memberInfos, writer);
              memberInfos.moveToNext();
            }
            memberInfos.close();

            // Write Photo refs
            if (exportPhotos) {
              String profilePhoto = member.getProfilePhoto();
              if (!Utilities.isEmpty(profilePhoto)) {
                writer.write("1 OBJE\r\n");
                writer.write("2 FILE " + profilePhoto + "\r\n");
              }
              Cursor photos = db.getMemberObjects(member.getId());
              photos.moveToFirst();
              while (!photos.isAfterLast()) {
                String currentPhoto = photos.getString(photos.getColumnIndex("file"));
                // The profile photo was already written above, so it is skipped here to avoid a
                // duplicate OBJE.
                if (!currentPhoto.equals(profilePhoto)) {
                  writer.write("1 OBJE\r\n");
                  writer.write("2 FILE " + currentPhoto + "\r\n");
                }
                photos.moveToNext();
              }
              photos.close();
            }

            Member father = member.getFather(activity, db);
            Member mother = member.getMother(activity, db);
            if (father != null || mother != null) {
              // Uses the same id scheme as the FAM records written later, so this reference
              // resolves to one of them.
              writer.write("1 FAMC @" + makeFamilyId(father, mother) + "@\r\n");
            }
            List<Member> spouses = member.getSpouses(db);
            for (Member spouse: spouses) {
              String husband;
              String wife;
              // A male member is the husband. For any other sex the member is the wife and the
              // spouse takes the other role.
              if (member.getSex().equals(Member.Sex.SEX_MALE)) {
                husband = member.getId();
              } else {
                husband = spouse.getId();
              }
              if (!member.getSex().equals(Member.Sex.SEX_MALE)) {
                wife = member.getId();
              } else {
                wife = spouse.getId();
              }
              writer.write("1 FAMS @" + makeFamilyId(husband, wife) + "@\r\n");
            }

            allMembers.moveToNext();
          }

          Cursor allFamilies = db.getAllFamilies();
          allFamilies.moveToFirst();
            while (!allFamilies.isAfterLast()) {
            progressCurrent++;
            progressRatioCurrent = (int)((float)progressCurrent / progressMax * 100);
            if (progressRatioCurrent > 100)
              progressRatioCurrent = 100;
            if (progressRatioCurrent > progressRatioLast) {
              progressRatioLast = progressRatioCurrent;
              if (progressHandler != null) {
                Message msg = new Message();
                msg.arg1 = 13;
                msg.arg2 = progressRatioCurrent;
                progressHandler.sendMessage(msg);
              }
            }
            String fatherId = allFamilies.getString(allFamilies.getColumnIndex("father"));
            String motherId = allFamilies.getString(allFamilies.getColumnIndex("mother"));
            String childId = null;

            // Must match the ids built for FAMC and FAMS above. A missing parent becomes "UN".
            writer.write("0 @" + makeFamilyId(fatherId, motherId) + "@ FAM\r\n");
            // Blank ids are skipped so no empty pointer is written.
            if (fatherId.trim().length() > 0)
              writer.write("1 HUSB @" + fatherId + "@" + "\r\n");
            if (motherId.trim().length() > 0)
              writer.write("1 WIFE @" + motherId + "@" + "\r\n");
            String listChildrenIds = allFamilies.getString(allFamilies.getColumnIndex("children"));
            List<String> listChildren= stringToList(listChildrenIds);
            for (String listChild: listChildren) {
              if (listChild.trim().length() > 0) {
                childId = listChild;
                writer.write("1 CHIL @" + childId + "@" + "\r\n");
              }
            }

            {
              Cursor cursorFamilyInfos = db.getFamilyInfos(true, fatherId, motherId);
              cursorFamilyInfos.moveToFirst();
              while(!cursorFamilyInfos.isAfterLast())
              {
                exportGedcomWriteInfo(cursorFamilyInfos, writer);
                cursorFamilyInfos.moveToNext();
              }
              cursorFamilyInfos.close();
            }

            allFamilies.moveToNext();
          }
          allFamilies.close();

          // TRLR must be the last record. The writer is closed before objects are copied, so the
          // GEDCOM file is complete even if a copy fails.
          writer.write("0 TRLR\r\n");
          writer.flush();
          writer.close();

          List<String> exportedFiles = new ArrayList<String>();
          if (exportPhotos) {
            // Add objects
            Cursor cursorObjects = db.getAllObjects();
            cursorObjects.moveToFirst();
            while(!cursorObjects.isAfterLast())
            {
              // Objects are copied from the family folder into the export folder, keeping their
              // stored relative name.
              String objectFilePath = getFamilyPathFile(activity, familyName) + "/" + cursorObjects.getString(cursorObjects.getColumnIndex("file"));
              String objectFilePAthTarget = filePath + "/" + cursorObjects.getString(cursorObjects.getColumnIndex("file"));
              copyFilePro(objectFilePath, objectFilePAthTarget);
              exportedFiles.add(objectFilePAthTarget);
              cursorObjects.moveToNext();
            }
          }
          db.close();

          // Stores the export time only after the file and the copies succeed.
          String dateNow = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
          Utilities.putFamilyPref(activity, familyName, "family_export_date", dateNow);
          progress.dismiss();
          if (mHandler != null) {
            Message msg = new Message();
            // 14 signals success, and obj carries the list of copied object paths (empty when
            // photos are not exported).
            msg.arg1 = 14;
            msg.obj = exportedFiles;
            mHandler.sendMessage(msg);
          }
        }
        catch (IOException e)
        {
          progress.dismiss();
          if (mHandler != null) {
            Message msg = new Message();
            // 18 signals an I/O failure during writing or copying.
            msg.arg1 = 18;
            mHandler.sendMessage(msg);
          }
        }
      }
    }).start();
  }

  private static String makeFamilyId(Member father, Member mother) {
    return makeFamilyId(father != null ? father.getId() : "", mother != null ? mother.getId() : "");
  }

  private static String makeFamilyId(String father, String mother) {
    // Example: ("I1", "") gives "I1_GTG_UN". Both sides are always present, so ids never start or
    // end with the separator.
    String id = "";
    if (father != null && father.length() > 0)
      id += father;
    else
      id += "UN";
    id += "_GTG_";
    if (mother != null && mother.length() > 0)
      id += mother;
    else
      id += "UN";

    return id;
  }

  public static void cleanupExports() {
    cleanupFiles(Constants.APP_FOLDER_EXPORTS);
  }

  public static void cleanupAll() {
    cleanupExports();
  }

  // Removes export directories older than three hours
  public static void cleanupFiles(String path) {
    File exports = new File(path);
    // listFiles returns null when the path is not a directory or cannot be read.
    if (exports.exists() && exports.listFiles() != null) {
      File[] files = exports.listFiles();
      for (File file : files) {
        // 10800000 ms is 3 hours. Only directories are removed, and loose files are kept
        // regardless of age.
        if ((System.currentTimeMillis() - file.lastModified()) > 10800000L && file.isDirectory()) {
          removeDirectory(file);
        }
      }
    }
  }

  public static String acceptNull(String str) {
    return str == null ? "" : str;
  }

  public static boolean isEmpty(String str) {
    // Only null or zero length count as empty. Whitespace-only strings do not.
    return str == null || str.length() <= 0;
  }

  public static String getExportDirectory(String prefix) {
    // Example: prefix "d" gives "<exports>/d" followed by the current millisecond count, so two
    // calls within the same millisecond collide.
    return Constants.APP_FOLDER_EXPORTS + "/" + prefix + String.valueOf(System.currentTimeMillis());
  }

  public static String getExportDirectory() {
    return getExportDirectory("d");
  }

  public static List<FamilyShared> loadSharedFamilies(Activity activity) {
    return loadSharedFamilies(activity, "");
  }

}
