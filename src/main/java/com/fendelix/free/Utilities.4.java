package com.fendelix.free;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.util.Pair;
import android.util.TypedValue;
import android.widget.Toast;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

public class Utilities
{
	/**
	 * The level counters live in the shared "FendeLix" preferences. Each increment is a read
	 * followed by a commit, so two concurrent increments can lose one.
	 */
	static int incrementLevelNamesFormatTree(ContextWrapper context)
	{
		return putGlobalPref(context, "level_names_format_tree", getGlobalPref(context, "level_names_format_tree", 0) + 1);
	}
	
	static int incrementLevelMemberNotesChange(ContextWrapper context)
	{
		SharedPreferences settings = context.getSharedPreferences("FendeLix", 0);
		SharedPreferences.Editor editor = settings.edit();
		
		int index = settings.getInt("level_member_notes_change", 0);
		index++;
		
		editor.putInt("level_member_notes_change", index);
		editor.commit();
		
		return index;
	}
	
	static int incrementNewMembersCount(ContextWrapper context)
	{
		// The counter is kept per family, in the preferences named after the FamilyName extra of
		// the launching activity.
		SharedPreferences settings = context.getSharedPreferences("MyFamily_" + (((Activity)context).getIntent().getStringExtra("FamilyName")), 0);
		SharedPreferences.Editor editor = settings.edit();
		
		int index = settings.getInt("new_members_count", 0);
		
		// A stored count of 0 means the counter has not been seeded for this family yet, so it is
		// recovered from the highest numbered id already in the table.
		if (index == 0)
		{
			// Underscore is a LIKE wildcard, so the prefix is escaped to "GTGIID\_" and matched
			// literally with ESCAPE '\'.
			String idPrefixNormalized = "GTGIID_".replaceAll("_", "\\_");
			
			FamilyDbSource dbManager = new FamilyDbSource(context, ((Activity)context).getIntent().getStringExtra("FamilyName"));
			dbManager.open();
			
			Cursor maxLenCursor = dbManager.database.rawQuery("SELECT MAX(LENGTH(_id)) AS maxIdLen FROM individuals WHERE _id LIKE '" + idPrefixNormalized + "%' ESCAPE '\\'", null);
			maxLenCursor.moveToFirst();
			
			if (maxLenCursor.isAfterLast() == false)
			{
				int max = maxLenCursor.getInt(0);
				
				String newMatch = idPrefixNormalized;
				
				// One single-character wildcard is added per digit of the longest id, so only ids
				// of maximum length match. Among ids of equal length, text order equals numeric
				// order. For example, with GTGIID_9 and GTGIID_12, the maximum length is 9, two
				// wildcards are added, and "_id DESC" picks GTGIID_12.
				for (int i = 0; i < max - "GTGIID_".length(); i++)
					newMatch += "_";
				
				Cursor maxNumberCursor = dbManager.database.query("individuals", new String[] {"_id"}, "_id LIKE '" + newMatch + "' ESCAPE '\\'", null, null, null, "_id DESC", "1");
				
				maxNumberCursor.moveToFirst();
				
				if (maxNumberCursor.isAfterLast() == false)
				{
					String maxIdStr = maxNumberCursor.getString(0);
					index = Integer.parseInt(maxIdStr.substring("GTGIID_".length()));
				}
				
				maxNumberCursor.close();
			}
			
			maxLenCursor.close();

			dbManager.close();
		}
		
		// If no existing id matched, index is still 0 here and numbering starts at 1.
		index++;
		
		editor.putInt("new_members_count", index);
		editor.commit();
		
		return index;
	}
	
	static int getLevelMemberPhotoChange(ContextWrapper context)
	{
		SharedPreferences settings = context.getSharedPreferences("FendeLix", 0);
		int index = settings.getInt("level_member_photo_change", 0);
		return index;
	}
	
	static int getLevelMembersChange(ContextWrapper context)
	{
		SharedPreferences settings = context.getSharedPreferences("FendeLix", 0);
		int index = settings.getInt("level_members_change", 0);
		return index;
	}
	
	static int getLevelMemberHierarchyChange(ContextWrapper context)
	{
		SharedPreferences settings = context.getSharedPreferences("FendeLix", 0);
		int index = settings.getInt("level_member_hierarchy_change", 0);
		return index;
	}
	
	static int getLevelNamesFormatChange(ContextWrapper context)
	{
		return getGlobalPref(context, "level_names_format_profile", 0);
	}
	
	static int getLevelNamesFormatList(ContextWrapper context)
	{
		return getGlobalPref(context, "level_names_format_list", 0);
	}
	
	static int getLevelNamesFormatTree(ContextWrapper context)
	{
		return getGlobalPref(context, "level_names_format_tree", 0);
	}
	
	static int getLevelMemberNotesChange(ContextWrapper context)
	{
		SharedPreferences settings = context.getSharedPreferences("FendeLix", 0);
		int index = settings.getInt("level_member_notes_change", 0);
		return index;
	}
	
	static void changeFamilyPhotosCount(Context context, String familyName, int delta)
	{
		SharedPreferences settings = context.getSharedPreferences("MyFamily_" + familyName, 0);
		int photosCount = settings.getInt("photosCount", 0);
		
		SharedPreferences.Editor editor = settings.edit();
		// delta may be negative, and no lower bound is applied to the count.
		editor.putInt("photosCount", photosCount + delta);
		editor.commit();
	}
	
	static void setFamilyPhotosCount(Context context, int count)
	{
		SharedPreferences settings = context.getSharedPreferences("MyFamily_" + (((Activity)context).getIntent().getStringExtra("FamilyName")), 0);
		
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("photosCount", count);
		editor.commit();
	}
	
	static int dpToPixel(ContextWrapper context, int dp)
	{
		// Adding 0.5 rounds to the nearest pixel. For example, 3 dp at density 1.5 gives 4.5 +
		// 0.5, which becomes 5.
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}
	
	static int dpToPixelPro(ContextWrapper context, int dip)
	{
		// applyDimension is truncated by the cast, so 3 dp at density 1.5 gives 4, not 5.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, context.getResources().getDisplayMetrics());
	}
	
	static int calculateMembersCount(Context context)
	{
		FamilyDbSource dbManager = new FamilyDbSource(context, ((Activity)context).getIntent().getStringExtra("FamilyName"));
		dbManager.open();
		
		Cursor allMembers = dbManager.database.rawQuery("SELECT COUNT(*) FROM individuals", null);
		allMembers.moveToFirst();
		
		int membersCount = allMembers.getInt(0);
		
		allMembers.close();
		
		dbManager.close();
		
		return membersCount;
	}
	
	static void updateFamilyMembersCount(Context context, String familyName)
	{
		int membersCount = calculateMembersCount(context);
		
		SharedPreferences settings = context.getSharedPreferences("MyFamily_" + familyName, 0);
		
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("membersCount", membersCount);
		editor.commit();
	}
	
	static boolean isPackageInstalled(String packagename, Context context)
	{
	    PackageManager pm = context.getPackageManager();
	    try
	    {
	        pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
	        return true;
	    }
	    catch (PackageManager.NameNotFoundException e)
	    {
	        return false;
	    }
	}
	
	static void shareFbFamily(Context context, String familyName, int requestCode)
	{
		Intent intent = new Intent(context, ShareFamilyActivity.class);
		intent.putExtra("FamilyName", familyName);
		((Activity)context).startActivityForResult(intent, requestCode);
	}
	
	static void exportGedcomFile(Context context, String familyName, int requestCode)
	{
		// Only the free build with a family of more than 200 members is limited. Once the check
		// count reaches 3, export is refused unless com.fendelix.app is installed.
		if (isPaidVersion(context) == false)
		{
			if (isLargeFamily((Activity)context, familyName) == true)
			{
				int saveExportsLargeCheck = saveExportsLargeCheck((ContextWrapper)context, familyName);
				
				if (saveExportsLargeCheck >= 3 && isPackageInstalled("com.fendelix.app", context) == false)
				{
					// The 200 in the message matches the threshold used in isLargeFamily.
					promoteFullVersion((Activity)context, context.getString(R.string.msg_free_version_export,  Integer.valueOf(200)) + context.getString(R.string.msg_get_full_version));
					
					return;
				}
			}
		}
		
		Intent intent = new Intent(context, GedcomExportActivity.class);
		intent.putExtra("FamilyName", familyName);
		((Activity)context).startActivityForResult(intent, requestCode);
	}
	
	static void editMemberNotes(Context context, String memberId, int requestCode)
	{
		Intent intent = new Intent(context, ProfileEditActivity.class);
		intent.putExtra("FamilyName", ((Activity)context).getIntent().getStringExtra("FamilyName"));
		intent.putExtra("memberIndex", memberId);
		intent.putExtra("forward", false);
		((Activity)context).startActivityForResult(intent, requestCode);
	}
	
	static void addMemberSpouse(Context context, final String memberId, final String spouseId)
	{
		FamilyDbSource dbManager = new FamilyDbSource(context, ((Activity)context).getIntent().getStringExtra("FamilyName"));
		dbManager.open();
		
		Member member = dbManager.getMember(memberId);
		
		// The member fills the slot matching its own sex, and the spouse fills the other slot.
		String fatherId = member.getSex().equals(Member.Sex.SEX_MALE) ? memberId : spouseId;
		String motherId = member.getSex().equals(Member.Sex.SEX_FEMALE) ? memberId : spouseId;
		
		dbManager.insertFamily(fatherId, motherId, new ArrayList<String>(), "", true);
		
		dbManager.close();
		
		incrementLevelMemberHierarchyChange((ContextWrapper)context);
	}
	
	static boolean isMemberGenderChangeable(Context context, final String memberId, boolean female)
	{
		FamilyDbSource dbManager = new FamilyDbSource(context, ((Activity)context).getIntent().getStringExtra("FamilyName"));
		dbManager.open();
		
		boolean spouseFound = dbManager.isMemberSpouseFound(memberId, female);
		
		dbManager.close();
		
		// Gender may change only when no spouse of the given gender is linked.
		return !spouseFound;
	}
	
	static String proposeObjectIdUnique(FamilyDbSource dbManager, String memberId)
	{
		String newId;
		int count = 1;
		
		// Suffixes are tried from 1 upward until one is not found, e.g. GTGOID_GTGIID_5_1, then
		// GTGOID_GTGIID_5_2.
		for (newId = proposeObjectId(memberId, count); dbManager.isObjectFound(newId); newId = proposeObjectId(memberId, count))
		{
			count++;
		}
		
		return newId;
	}
	
	static String proposeObjectId(String memberId, int index)
	{
		return "GTGOID_" + memberId + "_" + Integer.toString(index);
	}
	
	public static boolean isFamilyNameFirstList(Context context)
	{
		String value = getGlobalPref(context, "names_format_list", "family, given");
		// Any stored value other than exactly "given family", including the default, means family
		// name first.
		return !value.equals("given family");
	}
	
	static String createUniqueId(ContextWrapper context)
	{
		String newId = "GTGIID_";
		newId += incrementNewMembersCount(context);
		return newId;
	}
	
	static Pair<String, Integer> addMemberNew(Context context, String id8, boolean flag, boolean addToHistory)
	{
		// The counter is incremented before the insert, so a failed insert still uses up that
		// number.
		String newId = "GTGIID_";
		newId += incrementNewMembersCount((ContextWrapper)context);
		
		FamilyDbSource dbManager = new FamilyDbSource(context, ((Activity)context).getIntent().getStringExtra("FamilyName"));
		dbManager.open();
		long logParentId = dbManager.insertMemberNew(newId, id8, flag, "", new ArrayList<String>(), addToHistory, isFamilyNameFirstList(context));
		dbManager.close();
		
		updateFamilyMembersCount(context, ((Activity)context).getIntent().getStringExtra("FamilyName"));
		
		Toast.makeText(context, context.getString(R.string.new_member_added), Toast.LENGTH_LONG).show();
		
		// The log id returned by the insert is narrowed from long to int.
		Pair<String, Integer> result = new Pair<String, Integer>(newId, (int)logParentId);
		return result;
	}
	
	static void addMemberInput(Context context, int requestCode, boolean genderFixed, boolean genderFemale, String first_name, String last_name, String photo, String fbUserId)
	{
		Intent intent = new Intent(context, ProfileEditActivity.class);
		intent.putExtra("FamilyName", ((Activity)context).getIntent().getStringExtra("FamilyName"));
		// A requestCode of -1 means no result is expected. The activity is then started plainly,
		// with forward set to true.
		intent.putExtra("forward", requestCode == -1);
		
		if (isEmpty(first_name) == false)
			intent.putExtra("first_name", first_name);
		
		if (isEmpty(last_name) == false)
			intent.putExtra("last_name", last_name);
		
		if (isEmpty(photo) == false)
			intent.putExtra("photo", photo);
		
		if (isEmpty(fbUserId) == false)
			intent.putExtra("fb_user_id", fbUserId);
		
		if (genderFixed)
			intent.putExtra("gender", genderFemale);
		
		if (requestCode != -1)
			((Activity)context).startActivityForResult(intent, requestCode);
		else
			context.startActivity(intent);
		
		// This counter is raised as soon as the editor is launched, whether or not a member is
		// finally saved.
		incrementLevelMembersChange((ContextWrapper)context);
	}
	
	static void addMemberParents(Context context, boolean addFather, String memberId, String parentId, String parentOtherId, boolean addToHistory)
	{
		FamilyDbSource dbManager = new FamilyDbSource(context, ((Activity)context).getIntent().getStringExtra("FamilyName"));
		dbManager.open();
		
		dbManager.updateMemberParent(addFather, memberId, parentId, addToHistory);
		
		dbManager.addChild(addFather, parentId, parentOtherId, memberId, "", false);
		
		dbManager.close();
		
		incrementLevelMemberHierarchyChange((ContextWrapper)context);
	}
	
	static void removeFamily(Context context, boolean isFatherFirst, String parentId, String parentOtherId)
	{
		FamilyDbSource dbManager = new FamilyDbSource(context, ((Activity)context).getIntent().getStringExtra("FamilyName"));
		dbManager.open();
		
		dbManager.removeFamily(isFatherFirst, parentId, parentOtherId, true);
		
		dbManager.close();
		
		incrementLevelMemberHierarchyChange((ContextWrapper)context);
		incrementLevelMemberNotesChange((ContextWrapper)context);
	}
	
	static void removeChild(Context context, String childId, String siblingId)
	{
		FamilyDbSource dbManager = new FamilyDbSource(context, ((Activity)context).getIntent().getStringExtra("FamilyName"));
		dbManager.open();
		
		dbManager.removeChild(childId, siblingId, true);
		
		dbManager.close();
		
		incrementLevelMemberHierarchyChange((ContextWrapper)context);
	}
	
	static void removeParent(Context context, boolean isParentFather, String memberId, boolean addToHistory)
	{
		FamilyDbSource dbManager = new FamilyDbSource(context, ((Activity)context).getIntent().getStringExtra("FamilyName"));
		dbManager.open();
		
		Member member = dbManager.getMember(memberId);
		removeParent(context, isParentFather, member, addToHistory);
		
		dbManager.close();
	}
	
	static void removeParent(Context context, boolean isParentFather, Member member, boolean addToHistory)
	{
		String memberId = member.getId();
		// The other parent is read before the database is opened here, because it must be kept in
		// the rebuilt family.
		Member otherParent = isParentFather ? member.getMother(context) : member.getFather(context);
		String otherParentId = otherParent != null ? otherParent.getId() : "";
		
		FamilyDbSource dbManager = new FamilyDbSource(context, ((Activity)context).getIntent().getStringExtra("FamilyName"));
		dbManager.open();
		
		if (addToHistory)
		{
			Member parent = !isParentFather ? member.getMother(context) : member.getFather(context);
			String parentId = "";
			
			if (parent != null)
			{
				parentId = parent.id;
			}
			
			// The parent's history entry is written first, and its id links the member's entry
			// (type 4) under it.
			long mainId = dbManager.insertHistory(isParentFather ? 7 : 8, parentId, dbManager.getMemberName(parentId), "", "", "", 0);
			dbManager.insertHistory(4, member.id, member.firstNameEx, "", "", "", mainId);
		}
		
		// The member is taken out of its current family and re-added with only the other parent,
		// so the removed parent's slot becomes empty.
		dbManager.removeChild(memberId, "", false);
		
		dbManager.addChild(isParentFather, "", otherParentId, memberId, "", false);
		
		dbManager.close();
		
		incrementLevelMemberHierarchyChange((ContextWrapper)context);
	}
	
	static void removeMember(final Context context, final String memberId, final Handler removeHandler)
	{
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// Only the positive button acts. The negative button just closes the dialog.
				switch (which)
				{
				case DialogInterface.BUTTON_POSITIVE:
					FamilyDbSource dbManager = new FamilyDbSource(context, ((Activity)context).getIntent().getStringExtra("FamilyName"));
					dbManager.open();
					
					removeMemberCore(context, dbManager, memberId, true, false);
					
					dbManager.close();
					
					// The handler is told only after the database is closed, so it sees the
					// removal.
					if (removeHandler != null)
						removeHandler.sendMessage(new Message());
					
					break;
				}
			}
		};
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(context.getResources().getString(R.string.remove));
		builder.setMessage(context.getResources().getString(R.string.msg_remove_member));
		builder.setPositiveButton(context.getResources().getString(R.string.yes), dialogClickListener);
		builder.setNegativeButton(context.getResources().getString(R.string.no), dialogClickListener);
		builder.show();
	}
	
	/**
	 * The caller owns dbManager and must have it open. Objects and any bookmark are removed before
	 * the member row, and the stored member count is recomputed afterwards.
	 */
	static void removeMemberCore(Context context, FamilyDbSource dbManager, String memberId, boolean addToHistory, boolean silent)
	{
		dbManager.getMember(memberId);
		
		removeMemberObjects(context, ((Activity)context).getIntent().getStringExtra("FamilyName"), memberId);
		
		if (checkBookmark(context, memberId))
			removeBookmark((ContextWrapper)context, memberId, false);
		
		dbManager.removeMember(memberId, addToHistory);
		
		updateFamilyMembersCount(context, ((Activity)context).getIntent().getStringExtra("FamilyName"));
		
		incrementLevelMemberHierarchyChange((ContextWrapper)context);
		incrementLevelMembersChange((ContextWrapper)context);
		
		if (!silent)
			Toast.makeText(context, context.getResources().getString(R.string.member_removed), Toast.LENGTH_LONG).show();
	}
	
	static String appendLineFull(String old, String line, int linesCount, boolean allowEmptyLines)
	{
		String olds, news;
		
		if (old != null)
			olds = old;
		else
			olds = "";
		
		if (line != null)
			news = line;
		else
			news = "";
		
		// A null line or old text counts as empty. An empty line is dropped unless allowEmptyLines
		// is set.
		if (!allowEmptyLines && isEmpty(news))
			return olds;
		
		// Separators are added only after existing text. For example, appendLine("a", "b", 2)
		// gives "a\n\nb", and appendLine("", "b", 2) gives "b".
		if (olds.length() > 0)
		{
			for (int i = 0 ; i < linesCount ; i++)
				olds += "\n";
		}
		
		olds += news;
		
		return olds;
	}
	
	static String appendLine(String old, String line, int linesCount)
	{
		return appendLineFull(old, line, linesCount, false);
	}
	
	static void writeLine(OutputStreamWriter writer, String line)
	{
		try
		{
			// GEDCOM lines are ended with CRLF. A failed write is ignored and the caller goes on.
			writer.write(line + "\r\n");
		}
		catch (IOException e)
		{
		}
	}
	
	static void exportGedcomHeader(Activity activity, OutputStreamWriter writer, String fileName, String note, String encodingGedcom) throws IOException
	{
		// The "unknown" version is kept if the package info cannot be read.
		String versionName = new String("unknown");
		
		try
		{
			PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
			versionName = packageInfo.versionName;
		}
		catch (PackageManager.NameNotFoundException exc)
		{
		}
		
		Calendar c = Calendar.getInstance(); 
		// Locale.US keeps English month abbreviations in the DATE line whatever the device locale
		// is.
		SimpleDateFormat df = new SimpleDateFormat("dd MMM yyyy", Locale.US);
		String dateFormatted = df.format(c.getTime());
		
		Utilities.writeLine(writer, "0 HEAD");
		Utilities.writeLine(writer, "1 SOUR FendeLix");
		Utilities.writeLine(writer, "2 NAME " + activity.getResources().getString(R.string.app_name));
		Utilities.writeLine(writer, "2 VERS " + versionName);
		Utilities.writeLine(writer, "2 CORP FendeLix Inc.");
		Utilities.writeLine(writer, "1 GEDC");
		Utilities.writeLine(writer, "2 VERS 5.5.1");
		Utilities.writeLine(writer, "2 FORM LINEAGE-LINKED");
		Utilities.writeLine(writer, "1 CHAR " + encodingGedcom);
		Utilities.writeLine(writer, "1 DATE " + dateFormatted);
		Utilities.writeLine(writer, "1 FILE " + fileName);
		
		// The note is written directly, so an IOException here reaches the caller, unlike with
		// writeLine.
		writer.write(exportGedcomNote(1, note));
	}
	
	static String exportGedcomNote(int level, String note)
	{
		// String.split drops trailing empty parts, and an empty note still yields one empty NOTE
		// line.
		String[] notes = note.split("\\n");
		return exportGedcomNotes(level, new ArrayList<String>(Arrays.asList(notes)));
	}
	
	static String exportGedcomWriteNoteNewLines(int level, String note)
	{
		String noteWrite = "";
		boolean firstWritten = false;
		// Paragraphs split on blank lines. Between them, an empty CONT line keeps the gap. For
		// example, "a\n\nb" gives "1 NOTE a\r\n2 CONT \r\n2 CONT b\r\n".
		String notes[] = note.split("\\n\\n");
		
		for (String aNote : notes)
		{
			if (firstWritten)
				noteWrite += (level+1) + " CONT \r\n";
			
			String aNoteNotes[] = aNote.split("\\n");
			// Every paragraph after the first continues with CONT lines instead of starting a new
			// NOTE.
			noteWrite += exportGedcomWriteNotesCore(level, new ArrayList<String>(Arrays.asList(aNoteNotes)), firstWritten);
			
			firstWritten = true;
		}
		
		return noteWrite;
	}
	
	static String exportGedcomWriteNotesCore(int level, ArrayList<String> notes, boolean firstWrittenFlag)
	{
		String noteWrite = "";
		boolean firstWritten = firstWrittenFlag;
		
		for (String note : notes)
		{
			// The first line becomes "level NOTE" and the rest become "level+1 CONT". For example,
			// level 1 with "a" and "b" gives "1 NOTE a\r\n2 CONT b\r\n". An empty list gives "".
			if (!firstWritten)
				noteWrite = level + " NOTE ";
			else
				noteWrite += (level+1) + " CONT ";
			
			noteWrite += note + "\r\n";
			firstWritten = true;
		}
		
		return noteWrite;
	}
	
	static String exportGedcomNotes(int level, ArrayList<String> notes)
	{
		return exportGedcomWriteNotesCore(level, notes, false);
	}
	
	static boolean isLargeFamily(Activity activity, String familyName)
	{
		boolean check;
		FamilyDbSource db = new FamilyDbSource(activity, familyName);
		db.open();
		// The test is strictly greater than 200, so a family of exactly 200 is not large.
		check = db.getAllMembersCount() > 200;
		db.close();
		return check;
	}
	
	static String getInfoGedcomTag(int type)
	{
		// An unknown type yields an empty tag.
		String tag = "";
		
		switch (type)
		{
		case 60:
			tag = "BIRT";
			break;
			
		case 70:
			tag = "DEAT";
			break;
			
		case 80:
			tag = "BURI";
			break;
			
		case 90:
			tag = "RELI";
			break;
			
		case 100:
			tag = "CHRA";
			break;
			
		case 110:
			tag = "BAPM";
			break;
			
		case 120:
			tag = "BLES";
			break;
			
		case 130:
			tag = "ENDL";
			break;
			
		case 140:
			tag = "SLGC";
			break;
			
		case 150:
			tag = "BARM";
			break;
			
		case 160:
			tag = "BASM";
			break;
			
		case 170:
			tag = "TITL";
			break;
			
		case 180:
			tag = "NATI";
			break;
			
		case 190:
			tag = "RESI";
			break;
			
		case 193:
			tag = "PHON";
			break;
			
		case 196:
			tag = "EMAIL";
			break;
			
		case 200:
			tag = "EDUC";
			break;
			
		case 210:
			tag = "GRAD";
			break;
			
		case 220:
			tag = "OCCU";
			break;
			
		case 230:
			tag = "RETI";
			break;
			
		case 240:
			tag = "EVEN";
			break;
			
		case 250:
			tag = "NOTE";
			break;
			
		case 260:
			tag = "ENGA";
			break;
			
		case 270:
			tag = "MARR";
			break;
			
		case 280:
			tag = "DIV";
			break;
			
		case 290:
			tag = "CENS";
			break;
			
		case 300:
			tag = "PROP";
			break;
			
		// The leading underscore marks a user-defined tag, as GEDCOM allows.
		case 310:
			tag = "_FACEBOOK";
			break;
		}
		
		return tag;
	}
	
	static void exportGedcomWriteInfoNote(Cursor infoCursor, OutputStreamWriter writer) throws IOException
	{
		String info = infoCursor.getString(infoCursor.getColumnIndex("info"));
		String ged = exportGedcomNote(1, info);
		writer.write(ged);
	}
	
	static void exportGedcomWriteInfoResidence(Cursor infoCursor, OutputStreamWriter writer) throws IOException
	{
		int type = infoCursor.getInt(infoCursor.getColumnIndex("type"));
		String info = infoCursor.getString(infoCursor.getColumnIndex("info"));
		String date = infoCursor.getString(infoCursor.getColumnIndex("date"));
		String note = infoCursor.getString(infoCursor.getColumnIndex("note"));
		
		// For types other than 190, 193 and 196, only the bare RESI line is followed by date and
		// note.
		String ged = "1 RESI\r\n";
		
		// residence, phone and e-mail items are all written under a RESI record
		if (type == 190)
		{
			ged += exportGedcomPlace(2, info);
		}
		else if (type == 193)
		{
			ged += "2 PHON " + info + "\r\n";
		}
		else if (type == 196)
		{
			ged += "2 EMAIL " + info + "\r\n";
		}
		
		// The date and note are nested one level below RESI.
		if (isEmpty(date) == false)
		{
			ged += "2 DATE " + date + "\r\n";
		}
		
		if (isEmpty(note) == false)
		{
			ged += exportGedcomNote(2, note);
		}
		
		writer.write(ged);
	}
	
}
