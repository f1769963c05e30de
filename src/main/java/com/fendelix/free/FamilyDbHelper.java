/*
 * Opens one SQLite database per family and brings its schema up to the current shape. A new file
 * gets all six tables straight from the CREATE constants in onCreate. An older file goes to
 * onUpgrade, which calls migrate once per version step, so each migrateFrom method runs against
 * the columns the previous step left. Several steps reshape data as they go: they split
 * newline-joined text into separate columns or info rows and rewrite history attribute names. The
 * steps that remove columns rebuild the table through dropColumn, which reads the live column list
 * via getTableColumns.
 */
package com.fendelix.free;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The inherited helper compares the version stored in the file with DATABASE_VERSION when the
 * database is opened, and calls onCreate for a missing file or onUpgrade when the stored version
 * is lower.
 */
public class FamilyDbHelper extends SQLiteOpenHelper {
	
	/**
	 * Version written into a new file and the target of every upgrade; raising it needs a matching
	 * migrateFrom step and a case in migrate, and the CREATE constants must describe the same
	 * schema the last step produces.
	 */
	private static final int DATABASE_VERSION = 7;
	
	//tables:
	
    public static final String TABLE_INDIVIDUALS = "individuals";
    /**
     * Version-7 shape of individuals used by onCreate; migrateFrom_6_To_7 rebuilds the table with
     * this same column list, so a change here must be matched there.
     */
    public static final String TABLE_INDIVIDUALS_CREATE = "CREATE TABLE " +
    													TABLE_INDIVIDUALS +
    													"( _id text primary key" +
    													", name text not null" +
    													", gender integer" +
    													", birth text" +
    													", death text" +
    													", photos text" +
    													", objects TEXT" +
    													", father text" +
    													", mother text" +
												    	")";

    /**
     * The composite key allows one row per parent pair, with children kept as a single text
     * column; info rows for a family use "father;mother" as their member id.
     */
    public static final String TABLE_FAMILIES = "families";
    public static final String TABLE_FAMILIES_CREATE = 	"CREATE TABLE " +
    													TABLE_FAMILIES +
    													"( father text" +
    													", mother text" +
    													", children text" +
    													", primary key (father, mother)" +
    													");";
    
    /**
     * There is no key column, so nothing stops duplicate rows.
     */
    public static final String TABLE_NOTES = "notes";
    public static final String TABLE_NOTES_CREATE = 	"CREATE TABLE " +
    													TABLE_NOTES +
    													"( info TEXT" +
    													", note TEXT" +
    													", type TEXT" +
    													")";
    
    public static final String TABLE_OBJECTS = "objects";
    /**
     * Used by both onCreate and migrateFrom_4_To_5, so a file upgraded from version 4 and a fresh
     * one get the same objects table.
     */
    public static final String TABLE_OBJECTS_CREATE = 	"CREATE TABLE " +
			TABLE_OBJECTS +
			"( _id TEXT PRIMARY KEY" +
			", member TEXT" +
			", file TEXT" +
			", title TEXT" +
			")";
    
    public static final String TABLE_HISTORY = "history";
	/**
	 * Also reused by migrateFrom_5_To_6. Because _id is an INTEGER PRIMARY KEY, an insert that
	 * leaves it out gets the next rowid, which the buried-log split in migrateFrom_6_To_7 relies
	 * on. From version 7 the attribute column holds info type codes as text, optionally followed
	 * by ";date" or ";place".
	 */
	public static final String TABLE_HISTORY_CREATE = 	"CREATE TABLE " +
   												TABLE_HISTORY +
   												"( _id INTEGER PRIMARY KEY" +
   												", type INTEGER" +
   												", memberId TEXT" +
   												", memberName TEXT" +
   												", attribute TEXT" +
   												", valueOld TEXT" +
   												", valueNew TEXT" +
   												", extra TEXT" +
   												", date DATETIME" +
   												", parentId INTEGER" +
   												", done INTEGER" +
   												", visible INTEGER" +
   												")";
	
	public static final String TABLE_INFO = "info";
	/**
	 * Also reused by migrateFrom_6_To_7. Each row is one fact: type holds a VALUE_INFO_TYPE_ code,
	 * info, date, place and note carry its text, and memberId is a member _id or "father;mother"
	 * for a family.
	 */
	public static final String TABLE_INFO_CREATE = 	"CREATE TABLE " +
													TABLE_INFO +
													"(_id INTEGER PRIMARY KEY" +
													", type INTEGER" +
													", memberId TEXT" +
													", info TEXT" +
													", date TEXT" +
													", place TEXT" +
													", note TEXT" +
													")";

    //columns:
    
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_GENDER = "gender";
    public static final String COLUMN_BIRTH_DATE = "birth";
    public static final String COLUMN_DEATH_DATE = "death";
    public static final String COLUMN_FATHER = "father";
    public static final String COLUMN_MOTHER = "mother";
    public static final String COLUMN_CHILDREN = "children";
    public static final String COLUMN_IMAGES = "photos";
    /**
     * From version 5, photos holds the photo file name and objects holds the id of the matching
     * objects row.
     */
    public static final String COLUMN_INDIVIDUALS_OBJECTS = "objects";
    
    public static final String COLUMN_NOTE_TEXT = "note";
    public static final String COLUMN_TYPE = "type";
    public static final String NOTES_TYPE_REFERENCE = "REF";
    
    /**
     * The same "_id" text as COLUMN_ID, kept as a separate name for the objects table.
     */
    public static final String COLUMN_OBJECTS_ID = "_id";
    public static final String COLUMN_OBJECTS_MEMBER_ID = "member";
    public static final String COLUMN_OBJECTS_FILE = "file";
    public static final String COLUMN_OBJECTS_TITLE = "title";
    
    public static final String COLUMN_HISTORY_ID = "_id";
    public static final String COLUMN_HISTORY_TYPE = "type";
    public static final String COLUMN_HISTORY_MEMBER_ID = "memberId";
    public static final String COLUMN_HISTORY_MEMBER_NAME = "memberName";
    public static final String COLUMN_HISTORY_ATTRIBUTE = "attribute";
    public static final String COLUMN_HISTORY_VALUE_OLD = "valueOld";
    public static final String COLUMN_HISTORY_VALUE_NEW = "valueNew";
    public static final String COLUMN_HISTORY_EXTRA = "extra";
    public static final String COLUMN_HISTORY_DATE = "date";
    public static final String COLUMN_HISTORY_PARENT_ID = "parentId";
    public static final String COLUMN_HISTORY_DONE = "done";
    public static final String COLUMN_HISTORY_VISIBLE = "visible";
    
    /**
     * COLUMN_INFO and COLUMN_INFO_INFO are the same "info" string, which is also the name of the
     * first column of notes.
     */
    public static final String COLUMN_INFO = "info";
    public static final String COLUMN_INFO_ID = "_id";
    public static final String COLUMN_INFO_TYPE = "type";
    public static final String COLUMN_INFO_MEMBER_ID = "memberId";
    public static final String COLUMN_INFO_INFO = "info";
    public static final String COLUMN_INFO_DATE = "date";
    public static final String COLUMN_INFO_PLACE = "place";
    public static final String COLUMN_INFO_NOTE = "note";
    
    //values:
    
    public static final int VALUE_HISTORY_TYPE_MEMBER_ADD = 1;
    public static final int VALUE_HISTORY_TYPE_MEMBER_REMOVE = 2;
    public static final int VALUE_HISTORY_TYPE_MEMBER_EDIT = 3;
    /**
     * Each code must stay distinct, but the numbering does not follow the list order: CHILD_REMOVE
     * is 4 and CHILD_ADD is 5, so compare against the constants rather than ranges.
     */
    public static final int VALUE_HISTORY_TYPE_CHILD_ADD = 5;
    public static final int VALUE_HISTORY_TYPE_CHILD_REMOVE = 4;
    public static final int VALUE_HISTORY_TYPE_SPOUSE_REMOVED = 6;
    public static final int VALUE_HISTORY_TYPE_FATHER_REMOVED = 7;
    public static final int VALUE_HISTORY_TYPE_MOTHER_REMOVED = 8;
    public static final int VALUE_HISTORY_TYPE_WIFE_REMOVED = 9;
    public static final int VALUE_HISTORY_TYPE_HUSBAND_REMOVED = 10;
    public static final int VALUE_HISTORY_TYPE_HUSBAND_ADDED 	= 11;
    public static final int VALUE_HISTORY_TYPE_WIFE_ADDED 		= 12;
    public static final int VALUE_HISTORY_TYPE_FATHER_ADDED 	= 13;
    public static final int VALUE_HISTORY_TYPE_MOTHER_ADDED 	= 14;
    public static final int VALUE_HISTORY_TYPE_SIBLING_ADDED 	= 15;
    public static final int VALUE_HISTORY_TYPE_SIBLING_REMOVED 	= 16;
    public static final int VALUE_HISTORY_TYPE_CHILD_MOVED 		= 17;
    public static final int VALUE_HISTORY_TYPE_SIBLING_MOVED 	= 18;
    
    /**
     * These codes are written into info.type by migrateFrom_6_To_7 and, as decimal text, into
     * history.attribute (birth date becomes "60;date"), so changing a value changes the meaning of
     * rows already stored. Most are steps of ten; PHONE 193 and EMAIL 196 sit between RESIDENCE
     * 190 and EDUCATION 200, and NAME 40 is below GENDER 50.
     */
    public static final int VALUE_INFO_TYPE_GENDER 			= 50;
    public static final int VALUE_INFO_TYPE_NAME				= 40;
    public static final int VALUE_INFO_TYPE_BIRTH 			= 60;
    public static final int VALUE_INFO_TYPE_DEATH 			= 70;
    public static final int VALUE_INFO_TYPE_BURIED 			= 80;
    public static final int VALUE_INFO_TYPE_RELIGION 		= 90;
    public static final int VALUE_INFO_TYPE_CHRIS 			= 100;
    public static final int VALUE_INFO_TYPE_BAPTISM 			= 110;
    public static final int VALUE_INFO_TYPE_BLESSING 		= 120;
    public static final int VALUE_INFO_TYPE_ENDOWMENT 		= 130;
    public static final int VALUE_INFO_TYPE_SEALING 			= 140;
    public static final int VALUE_INFO_TYPE_BAR_MITZ 		= 150;
    public static final int VALUE_INFO_TYPE_BAT_MITZ 		= 160;
    public static final int VALUE_INFO_TYPE_TITLE 			= 170;
    public static final int VALUE_INFO_TYPE_NATIONALITY 		= 180;
    public static final int VALUE_INFO_TYPE_RESIDENCE 		= 190;
    public static final int VALUE_INFO_TYPE_EMAIL 			= 196;
    public static final int VALUE_INFO_TYPE_PHONE 			= 193;
    public static final int VALUE_INFO_TYPE_EDUCATION 		= 200;
    public static final int VALUE_INFO_TYPE_GRADUATION 		= 210;
    public static final int VALUE_INFO_TYPE_OCCUPATION 		= 220;
    public static final int VALUE_INFO_TYPE_RETIREMENT 		= 230;
    public static final int VALUE_INFO_TYPE_EVENT 			= 240;
    public static final int VALUE_INFO_TYPE_NOTE 			= 250;
    public static final int VALUE_INFO_TYPE_ENGAGEMENT 		= 260;
    public static final int VALUE_INFO_TYPE_MARRIAGE			= 270;
    public static final int VALUE_INFO_TYPE_DIVORCE 			= 280;
    public static final int VALUE_INFO_TYPE_CENSUS 			= 290;
    public static final int VALUE_INFO_TYPE_PROPERTY 		= 300;
    public static final int VALUE_INFO_TYPE_FACEBOOK			= 310;
    
    //-----

    private Context context = null;
    /**
     * Both fields come from the constructor. familyName is read again only by migrateFrom_4_To_5
     * to find the photo folder, and context serves that call and the progress dialog in onUpgrade.
     */
    private String familyName = "";
    
	/**
	 * The file name is the family name plus ".db", so "tree" opens tree.db and each family has its
	 * own database; the null argument selects the default cursor factory.
	 */
	public FamilyDbHelper(Context context, String familyName) {
		super(context, familyName + ".db", null, DATABASE_VERSION);
		this.context = context;
		this.familyName = familyName;
    }

	@Override
	public void onCreate(SQLiteDatabase database) {
		// Creates all six tables in their version-7 form in one go; no migrateFrom step runs for a
		// new file, so these definitions alone decide its schema.
		database.execSQL(TABLE_INDIVIDUALS_CREATE);
        database.execSQL(TABLE_FAMILIES_CREATE);
        database.execSQL(TABLE_NOTES_CREATE);
        database.execSQL(TABLE_OBJECTS_CREATE);
        database.execSQL(TABLE_HISTORY_CREATE);
        database.execSQL(TABLE_INFO_CREATE);
	}
	
	// ---- ---- ----
	
	public static void createTable(SQLiteDatabase database, String CreateTable) {
		// Runs whatever statement it is given; nothing limits it to CREATE TABLE.
		database.execSQL(CreateTable);
	}
	
    // ---- ---- ---- ---- ---- ----
    
    /*
     * ver	change
     * =======================================================================================
     * 1	initial version
     * -------------	
     * 2	+notes, +address
			ALTER TABLE indi ADD COLUMN address TEXT;
			CREATE TABLE notes (info TEXT, note TEXT, type TEXT);
     * -------------
     * 3	+details
			ALTER TABLE families ADD COLUMN details TEXT;
     * -------------
     * 4	birth & death - split to date + ‘\n’ + place 
     * -------------	
     * 5	photos -> objects, +photo title
     * -------------
     * 6	+history table
     * -------------
     * 7	+info table
     */
    
    void migrateFrom_1_To_2(SQLiteDatabase database, boolean isUndo) {
    	// isUndo picks the direction: false moves forward one version and true reverts the same
    	// step, the pattern every migrateFrom method follows.
    	if (!isUndo) {
    		// ALTER TABLE ADD COLUMN leaves every existing row with a NULL address.
    		database.execSQL("ALTER TABLE " + TABLE_INDIVIDUALS + " ADD COLUMN address TEXT");
            database.execSQL("CREATE TABLE " + TABLE_NOTES + " (info TEXT, note TEXT, type TEXT)");
    	} else {
            //indi: 
    		
   			String createTableCmd = "create table " + TABLE_INDIVIDUALS + " (" +
   										"_id text primary key" +
   										", name text not null" +
   										", gender integer" +
   										", birth text" +
   										", death text" +
   										", buried text" +
   										", religion text" +
   										", education  text" +
   										", occupation text" +
   										", note text" +
   										", photos text" +
   										", father text" +
   										", mother text" +
   										")";
			
			// dropColumn copies every column that still exists, so this version-1 definition must
			// list all the other columns the table holds at version 2, or the copy fails on an
			// unknown column.
			String[] colsToRemove = {"address"};
			dropColumn(database, createTableCmd, TABLE_INDIVIDUALS, colsToRemove);
    		
    		//notes:
            database.execSQL("DROP TABLE " + TABLE_NOTES);
    	}
	}
    
    void migrateFrom_2_To_3(SQLiteDatabase database, boolean isUndo) {
    	if (!isUndo) {
            database.execSQL("ALTER TABLE " + TABLE_FAMILIES + " ADD COLUMN details TEXT");
    	} else {
    		String createTableCmd = "CREATE TABLE " + TABLE_FAMILIES +
    									" ( father text" +
    									", mother text" +
    									", children text" +
    									", primary key (father, mother)" +
    									")";
			// The version-2 families shape; copying father, mother and children keeps the
			// composite key values intact.
			String[] colsToRemove = {"details"};
			dropColumn(database, createTableCmd, TABLE_FAMILIES, colsToRemove);
    	}
    }
    
    void migrateFrom_3_To_4(SQLiteDatabase database, boolean isUndo) {
    	if (!isUndo) {
    		//indi
    		database.execSQL("ALTER TABLE " + TABLE_INDIVIDUALS + " ADD COLUMN birthPlace TEXT");
    		// The new columns start as NULL; the loop below fills them from the text split off
    		// birth and death.
    		database.execSQL("ALTER TABLE " + TABLE_INDIVIDUALS + " ADD COLUMN deathPlace TEXT");
    		
    		// Only members with text in birth or death are read; ifnull turns NULL into '', so
    		// both NULL and empty values are filtered out in SQL.
    		Cursor cursor = database.query(TABLE_INDIVIDUALS,
				    						new String[] {COLUMN_ID, COLUMN_BIRTH_DATE, COLUMN_DEATH_DATE },
				    						"ifnull(" + COLUMN_BIRTH_DATE + ", '') <> '' OR ifnull(" + COLUMN_DEATH_DATE + ", '') <> ''",
				    						null, null, null, null);
    		
    		// On an empty result moveToFirst leaves the cursor after the last row, so the loop
    		// body never runs.
    		cursor.moveToFirst();
    		while (!cursor.isAfterLast()) {
    			String birth = cursor.getString(1);
    			if (Utilities.isEmpty(birth) == false) {
	    			String birthDate = "";
	    			String birthPlace = "";
	    			
	    			// "1900\nParis" gives date "1900" and place "Paris"; "1900" alone gives an
	    			// empty place, and lines past the second are not kept. Java's split drops
	    			// trailing empty strings, so "1900\n" also yields one element.
	    			String arr[] = birth.split("\\n");
	    			
	    			if (arr.length > 0)
	    				birthDate = arr[0];
	    				
	    			if (arr.length > 1)
	    				birthPlace = arr[1];

	    			
	    			ContentValues values = new ContentValues();
	        		values.put(COLUMN_BIRTH_DATE, birthDate);
	        		values.put("birthPlace", birthPlace);
	        		// Rewrites birth to the date part alone, with the place in its own column; the
	        		// _id is quoted into the where clause, and the empty array supplies no
	        		// arguments.
	        		database.update(TABLE_INDIVIDUALS, values, COLUMN_ID + " = '" + cursor.getString(0) + "'", new String[]{});
    			}
    			
    			// Death is handled independently, so a member with both values is updated twice
    			// and one with only a death value still gets a deathPlace.
    			String death = cursor.getString(2);
    			if (Utilities.isEmpty(death) == false) {
	    			String deathDate = "";
	    			String deathPlace = "";
	    			
	    			String arr[] = death.split("\\n");
	    			
	    			if (arr.length > 0)
	    				deathDate = arr[0];
	    			
	    			if (arr.length > 1)
	    				deathPlace = arr[1];
	    			
	    			ContentValues values = new ContentValues();
	        		values.put(COLUMN_DEATH_DATE, deathDate);
	        		values.put("deathPlace", deathPlace);
	        		database.update(TABLE_INDIVIDUALS, values, COLUMN_ID + " = '" + cursor.getString(0) + "'", new String[]{});
    			}
    			
    			cursor.moveToNext();
    		}
    		
    		// Closed before the method returns, because onUpgrade starts the next step straight
    		// away.
    		cursor.close();
    	} else {
    		// The version-3 shape of individuals; undo removes only the two place columns, and
    		// birth and death keep the date part the forward step left in them.
    		String createTableCmd = "CREATE TABLE " + TABLE_INDIVIDUALS +
    									" ( _id text primary key" +
    									", address text" +
    									", name text not null" +
    									", gender integer" +
    									", birth text" +
    									", death text" +
    									", buried text" +
    									", religion text" +
    									", education  text" +
    									", occupation text" +
    									", note text" +
    									", photos text" +
    									", father text" +
    									", mother text" +
    									")";		
			String[] colsToRemove = {"birthPlace", "deathPlace"};
			dropColumn(database, createTableCmd, TABLE_INDIVIDUALS, colsToRemove);
    	}
    }
    
    void migrateFrom_4_To_5(SQLiteDatabase database, boolean isUndo) {
    	if (!isUndo) {
            // Uses the current objects definition, so this table matches TABLE_OBJECTS_CREATE.
            database.execSQL(TABLE_OBJECTS_CREATE);
    		database.execSQL("ALTER TABLE " + TABLE_INDIVIDUALS + " ADD COLUMN objects TEXT");
    		
    		// The folder for this family's photos, derived by Utilities from context and
    		// familyName; this is why the helper keeps both.
    		String familyPath = Utilities.getFamilyPath(context, familyName);
    		
    		// Only members whose photos value is neither NULL nor empty are visited.
    		Cursor cursor = database.query(TABLE_INDIVIDUALS,
					    						new String[] {COLUMN_ID, COLUMN_IMAGES },
					    						COLUMN_IMAGES + " IS NOT NULL AND " + COLUMN_IMAGES + " != ''",
					    						null, null, null, null);
    		
    		cursor.moveToFirst();
    		while (cursor.isAfterLast() == false) {
    			// The stored photos value passes through Utilities.getFileNameFreeDelimeter; the
    			// result is both the file that is checked and the name written back.
    			String image = Utilities.getFileNameFreeDelimeter(cursor.getString(1));
    			
    			// A photo becomes an objects row only when Utilities finds the file in the family
    			// folder; otherwise the else branch clears photos.
    			if (Utilities.isFamilyPhotoFound(familyPath, image) == true) {
	    			// One object per member, so the suffix is always 1: member "I7" gets
	    			// "OID_I7_1".
	    			String objectId = "OID_" + cursor.getString(0) + "_" + 1;

	    			ContentValues values = new ContentValues();
	        		values.put(COLUMN_OBJECTS_ID, objectId);
	        		values.put(COLUMN_OBJECTS_FILE, image);
	        		values.put(COLUMN_OBJECTS_MEMBER_ID, cursor.getString(0));
	        		// title is not set, so it stays NULL.
	        		database.insert(TABLE_OBJECTS, null, values);
	        		
	        		ContentValues values2 = new ContentValues();
	        		values2.put(COLUMN_INDIVIDUALS_OBJECTS, objectId);
	        		values2.put(COLUMN_IMAGES, image);
	        		// Links the member to the new object and stores the processed file name back
	        		// in photos.
	        		database.update(TABLE_INDIVIDUALS, values2, COLUMN_ID + " = '" + cursor.getString(0) + "'", new String[]{});
	        		
    			} else {	        		
        			//remove photos from individuals
        			ContentValues values = new ContentValues();
	        		// Clears photos to an empty string rather than NULL; the query above treats
	        		// both as having no photo.
	        		values.put(COLUMN_IMAGES, "");
	        		database.update(TABLE_INDIVIDUALS, values, COLUMN_ID + " = '" + cursor.getString(0) + "'", new String[]{});
    			}
    			
    			cursor.moveToNext();
    		}
    		
    		cursor.close();
    		
    	} else {
    		
    		// Undo drops objects first, then rebuilds individuals in its version-4 shape without
    		// the objects column; photos keeps the file name the forward step wrote.
    		database.execSQL("DROP TABLE " + TABLE_OBJECTS);
    		
    		String createTableCmd = "CREATE TABLE " + TABLE_INDIVIDUALS +
    									"( _id text primary key" +
    									", name text not null" +
    									", gender integer" +
    									", birth text" +
    									", birthPlace text" +
    									", death text" +
    									", deathPlace text" +
    									", buried text" +
    									", religion text" +
    									", address text" +
    									", education text" +
    									", occupation text" +
    									", note text" +
    									", photos text" +
    									", father text" +
    									", mother text" +
    									")";
			
			// This definition must list every column that remains at version 5 apart from objects,
			// for the same reason as in the earlier undo steps.
			String[] colsToRemove = {"objects"};
			dropColumn(database, createTableCmd, TABLE_INDIVIDUALS, colsToRemove);
    		
    	}
    }
    
    void migrateFrom_5_To_6(SQLiteDatabase database, boolean isUndo) {
    	if (!isUndo) {
    		
    		// Version 6 only adds the history table; existing rows are untouched.
    		database.execSQL(TABLE_HISTORY_CREATE);
    		
    	} else {
    		
    		database.execSQL("DROP TABLE " + TABLE_HISTORY);
    		
    	}
    }
    
    void migrateFrom_6_To_7(SQLiteDatabase database, boolean isUndo) {
    	if (!isUndo) {
    		
    		//create table
    		database.execSQL(TABLE_INFO_CREATE);
    		
    		//birth & death & buried & religion & address & education & occupation & note
    		String condition = "";
    		// Builds an OR of has-text tests over the ten legacy columns so that members with
    		// nothing to move are not read; each test needs both IS NOT NULL and != '' because a
    		// comparison with NULL is never true in SQL.
    		condition += "(" + COLUMN_BIRTH_DATE + " IS NOT NULL AND " + COLUMN_BIRTH_DATE + " !='') OR";
    		condition += " (birthPlace IS NOT NULL AND birthPlace !='') OR";
    		condition += " (" + COLUMN_DEATH_DATE + " IS NOT NULL AND " + COLUMN_DEATH_DATE + " !='') OR";
    		condition += " (deathPlace IS NOT NULL AND deathPlace !='') OR";
    		condition += " (buried IS NOT NULL AND buried !='') OR";
    		condition += " (religion IS NOT NULL AND religion !='') OR";
    		condition += " (address IS NOT NULL AND address !='') OR";
    		condition += " (education IS NOT NULL AND education !='') OR";
    		condition += " (occupation IS NOT NULL AND occupation !='') OR";
    		condition += " (note IS NOT NULL AND note !='')";
    		
    		// The legacy columns are named as plain strings because no constants exist for them;
    		// values are read through getColumnIndex, so the order of this list does not matter.
    		Cursor cursor = database.query(TABLE_INDIVIDUALS,
					new String[] {COLUMN_ID, COLUMN_BIRTH_DATE, "birthPlace", COLUMN_DEATH_DATE, "deathPlace", "buried", "religion", 
    								"address", "education", "occupation", "note" },
					condition,
					null, null, null, null);
			
			cursor.moveToFirst();
			while (cursor.isAfterLast() == false) {
				
				String memberId = cursor.getString(cursor.getColumnIndex(COLUMN_ID));
				
				//birth
				String birth = cursor.getString(cursor.getColumnIndex(COLUMN_BIRTH_DATE));
				String birthPlace = cursor.getString(cursor.getColumnIndex("birthPlace"));
				// One type-60 info row holds both parts and is written when either the date or the
				// place has text.
				if (!Utilities.isEmpty(birth) || !Utilities.isEmpty(birthPlace)) {
					
					ContentValues values = new ContentValues();
					values.put(COLUMN_INFO_TYPE, VALUE_INFO_TYPE_BIRTH);
					values.put(COLUMN_INFO_MEMBER_ID, memberId);
					values.put(COLUMN_INFO_INFO, "");
					// Both values go through Utilities.acceptNull because either may be NULL when
					// only the other one matched.
					values.put(COLUMN_INFO_DATE, Utilities.acceptNull(birth));
					values.put(COLUMN_INFO_PLACE, Utilities.acceptNull(birthPlace));
					values.put(COLUMN_INFO_NOTE, "");
					database.insert(TABLE_INFO, null, values);
				}
				
				//death
				String death = cursor.getString(cursor.getColumnIndex(COLUMN_DEATH_DATE));
				String deathPlace = cursor.getString(cursor.getColumnIndex("deathPlace"));
				// The same rule applies to death, giving type 70.
				if (!Utilities.isEmpty(death) || !Utilities.isEmpty(deathPlace)) {
					
					ContentValues values = new ContentValues();
					values.put(COLUMN_INFO_TYPE, VALUE_INFO_TYPE_DEATH);
					values.put(COLUMN_INFO_MEMBER_ID, memberId);
					values.put(COLUMN_INFO_INFO, "");
					values.put(COLUMN_INFO_DATE, Utilities.acceptNull(death));
					values.put(COLUMN_INFO_PLACE, Utilities.acceptNull(deathPlace));
					values.put(COLUMN_INFO_NOTE, "");
					database.insert(TABLE_INFO, null, values);
				}
				
				//buried
				String buried = cursor.getString(cursor.getColumnIndex("buried"));
				// At version 6 buried was still one newline-joined value, so it is split the way
				// migrateFrom_3_To_4 split birth: "1950\nHill" gives date "1950" and place "Hill".
				if (!Utilities.isEmpty(buried)) {
					
					String buriedDate = "";
	    			String buriedPlace = "";
	    			
	    			String arr[] = buried.split("\\n");
	    			
	    			if (arr.length > 0)
	    				buriedDate = arr[0];
	    				
	    			if (arr.length > 1)
	    				buriedPlace = arr[1];
    			
	    			ContentValues values = new ContentValues();
					values.put(COLUMN_INFO_TYPE, VALUE_INFO_TYPE_BURIED);
					values.put(COLUMN_INFO_MEMBER_ID, memberId);
					values.put(COLUMN_INFO_INFO, "");
					values.put(COLUMN_INFO_DATE, buriedDate);
					values.put(COLUMN_INFO_PLACE, buriedPlace);
					values.put(COLUMN_INFO_NOTE, "");
					database.insert(TABLE_INFO, null, values);
				}
				
				//religion
				String religion = cursor.getString(cursor.getColumnIndex("religion"));
				// Religion can hold several entries separated by a blank line, and each block
				// becomes its own info row; "Jewish\n\n[ Bar Mitzvah ]\n1963" gives two blocks.
				String[] arrReligion = Utilities.acceptNull(religion).split("\\n\\n");
				for (String s : arrReligion) {
					if (!Utilities.isEmpty(s)) {
						
						String[] arrInfo = s.split("\n");
						// A block made only of newline characters splits to an empty array, and
						// this guard keeps arrInfo[0] from being read in that case.
						if (arrInfo.length > 0) {
							
							//get info (s[0])
							int type = VALUE_INFO_TYPE_RELIGION;
							String info = "";
							String note = "";
							// A first line that exactly equals one of these labels selects that
							// label's code; any other text keeps type 90.
							if (arrInfo[0].equals("[ Christening ]"))
								type = VALUE_INFO_TYPE_CHRIS;
							else if (arrInfo[0].equals("[ Baptism ]")) 
								type = VALUE_INFO_TYPE_BAPTISM;
							else if (arrInfo[0].equals("[ Blessing ]")) 
								type = VALUE_INFO_TYPE_BLESSING;
							else if (arrInfo[0].equals("[ Endowment ]")) 
								type = VALUE_INFO_TYPE_ENDOWMENT;
							else if (arrInfo[0].equals("[ Sealing ]")) 
								type = VALUE_INFO_TYPE_SEALING;
							else if (arrInfo[0].equals("[ Bar Mitzvah ]")) 
								type = VALUE_INFO_TYPE_BAR_MITZ;
							else if (arrInfo[0].equals("[ Bat Mitzvah ]")) 
								type = VALUE_INFO_TYPE_BAT_MITZ;
								
							// Only an unlabeled block keeps its first line as info. "Jewish" gives
							// type 90 with info "Jewish", while "[ Bar Mitzvah ]\n1963" gives type
							// 150, empty info and a note built from "1963".
							if (type == VALUE_INFO_TYPE_RELIGION) {
								info = arrInfo[0];
							}
							
    						//other lines as note
    						for (int i = 1; i < arrInfo.length; i++)
    							note = Utilities.appendLine(note, arrInfo[i], 1);
    						
    						//insert
    						ContentValues values = new ContentValues();
    						values.put(COLUMN_INFO_TYPE, type);
    						values.put(COLUMN_INFO_MEMBER_ID, memberId);
    						values.put(COLUMN_INFO_INFO, info);
    						// Date and place stay empty for these rows; any date inside the block
    						// survives only in note.
    						values.put(COLUMN_INFO_DATE, "");
    						values.put(COLUMN_INFO_PLACE, "");
    						values.put(COLUMN_INFO_NOTE, note);
    						database.insert(TABLE_INFO, null, values);
						}
					}
				}
				
				//address
				String address = cursor.getString(cursor.getColumnIndex("address"));
				// The whole address text becomes the info of one residence row (type 190), without
				// splitting.
				if (!Utilities.isEmpty(address)) {
					
					ContentValues values = new ContentValues();
					values.put(COLUMN_INFO_TYPE, VALUE_INFO_TYPE_RESIDENCE);
					values.put(COLUMN_INFO_MEMBER_ID, memberId);
					values.put(COLUMN_INFO_INFO, address);
					values.put(COLUMN_INFO_DATE, "");
					values.put(COLUMN_INFO_PLACE, "");
					values.put(COLUMN_INFO_NOTE, "");
					database.insert(TABLE_INFO, null, values);
				}
				
				//education
				String education = cursor.getString(cursor.getColumnIndex("education"));
				// Blocks follow the religion rule without labels: the first line is info and later
				// lines go to note, so "BSc\nCity College\n1980" gives info "BSc" and a note from
				// the other two lines.
				String[] arrEducation = Utilities.acceptNull(education).split("\\n\\n");
				for (String s : arrEducation) {
					if (!Utilities.isEmpty(s)) {
						
						String[] info = s.split("\\n");
						String infoName = "";
						String infoNote = "";
						// A block of only newlines splits to an empty array, which leaves infoName
						// empty but still writes a row.
						if (info.length > 0)
							infoName = info[0];
						
						//other lines as note
						for (int i = 1; i < info.length; i++)
							infoNote = Utilities.appendLine(infoNote, info[i], 1);
						
						//insert
						ContentValues values = new ContentValues();
						values.put(COLUMN_INFO_TYPE, VALUE_INFO_TYPE_EDUCATION);
						values.put(COLUMN_INFO_MEMBER_ID, memberId);
						values.put(COLUMN_INFO_INFO, infoName);
						values.put(COLUMN_INFO_DATE, "");
						values.put(COLUMN_INFO_PLACE, "");
						values.put(COLUMN_INFO_NOTE, infoNote);
						database.insert(TABLE_INFO, null, values);
					}
				}
				
				//occupation
				String occupation = cursor.getString(cursor.getColumnIndex("occupation"));
				// Occupation uses the same handling as education, with type 220.
				String[] arrOccupation = Utilities.acceptNull(occupation).split("\\n\\n");
				for (String s : arrOccupation) {
					if (!Utilities.isEmpty(s)) {
						
						String[] info = s.split("\\n");
						String infoName = "";
						String infoNote = "";
						if (info.length > 0)
							infoName = info[0];
						
						//other lines as note
						for (int i = 1; i < info.length; i++)
							infoNote = Utilities.appendLine(infoNote, info[i], 1);
						
						//insert
						ContentValues values = new ContentValues();
						values.put(COLUMN_INFO_TYPE, VALUE_INFO_TYPE_OCCUPATION);
						values.put(COLUMN_INFO_MEMBER_ID, memberId);
						values.put(COLUMN_INFO_INFO, infoName);
						values.put(COLUMN_INFO_DATE, "");
						values.put(COLUMN_INFO_PLACE, "");
						values.put(COLUMN_INFO_NOTE, infoNote);
						database.insert(TABLE_INFO, null, values);
					}
				}
				
				//note
				String note = cursor.getString(cursor.getColumnIndex("note"));
				// The whole note becomes the info text of one type-250 row, and the row's own note
				// stays empty.
				if (!Utilities.isEmpty(note)) {
					
					ContentValues values = new ContentValues();
					values.put(COLUMN_INFO_TYPE, VALUE_INFO_TYPE_NOTE);
					values.put(COLUMN_INFO_MEMBER_ID, memberId);
					values.put(COLUMN_INFO_INFO, note);
					values.put(COLUMN_INFO_DATE, "");
					values.put(COLUMN_INFO_PLACE, "");
					values.put(COLUMN_INFO_NOTE, "");
					database.insert(TABLE_INFO, null, values);
				}
				
				//go to next one
				cursor.moveToNext();
			}
			
			// Must be closed before the rebuild below renames individuals away from under this
			// query.
			cursor.close();
			
			//remove columns...
    		String createTableCmd = "CREATE TABLE " + TABLE_INDIVIDUALS +
    									" ( _id text primary key" +
    									", name text not null" +
    									", gender integer" +
    									", birth text" +
    									", death text" +
    									", photos text" +
    									", objects TEXT" +
    									", father text" +
    									", mother text" +
    									")";
			// The eight legacy columns now live in info rows, and the definition above is the same
			// version-7 shape as TABLE_INDIVIDUALS_CREATE.
			String[] colsToRemove = {"birthPlace", "deathPlace", "buried", "religion", "address", "education", "occupation", "note"};
			dropColumn(database, createTableCmd, TABLE_INDIVIDUALS, colsToRemove);

			//families details
    		Cursor c = database.query(TABLE_FAMILIES,
									new String[] { "father", "mother", "details" },
									"details IS NOT NULL AND details != ''",
									null, null, null, null);

    		// Reads families with details text; each blank-line block becomes one info row.
    		c.moveToFirst();
    		while (c.isAfterLast() == false) {

    			String details = c.getString(c.getColumnIndex("details"));
    			String[] sDetails = details.split("\\n\\n");
    			for (String s : sDetails) {

    				int type = -1;
    				String date = "";
    				String place = "";
    				String note = "";
    				String[] sIndi = s.split("\\n");
    				// The first line decides the type: "[ Marriage ]" gives 270, "[ Divorce ]"
    				// gives 280, and anything else leaves -1.
    				if (sIndi.length > 0 && sIndi[0].equals("[ Marriage ]"))
						type = VALUE_INFO_TYPE_MARRIAGE;
    				else if (sIndi.length > 0 && sIndi[0].equals("[ Divorce ]"))
    					type = VALUE_INFO_TYPE_DIVORCE;

    				// An unlabeled block is stored as a whole in the note of a marriage row, with
    				// no date or place split out.
    				if (type == -1) {
    					
    					type = VALUE_INFO_TYPE_MARRIAGE;
    					note = s;
    					
					} else {
						
						if (sIndi.length > 1)
							date = sIndi[1];
						
						if (sIndi.length > 2)
							place = sIndi[2];
						
						for (int i = 3; i < sIndi.length; i++) {
							if (!Utilities.isEmpty(note))
								note += "\n";
							note += sIndi[i]; 
						}
					}
    				
    				//store
					ContentValues values = new ContentValues();
					values.put(COLUMN_INFO_TYPE, type);
					// Father "I1" and mother "I2" give member id "I1;I2".
					values.put(COLUMN_INFO_MEMBER_ID, c.getString(c.getColumnIndex("father")) + ";" + c.getString(c.getColumnIndex("mother")));
					values.put(COLUMN_INFO_INFO, "");
					values.put(COLUMN_INFO_DATE, date);
					values.put(COLUMN_INFO_PLACE, place);
					values.put(COLUMN_INFO_NOTE, note);
					database.insert(TABLE_INFO, null, values);
    			}
    			
    			//go to next one
    			c.moveToNext();
    		}

    		c.close();

			//remove details
    		createTableCmd = "CREATE TABLE " + TABLE_FAMILIES +
								" ( father text" +
								", mother text" +
								", children text" +
								", primary key (father, mother)" +
								");";
			colsToRemove = new String[]{"details"};
			// details is removed only after all of it has been copied into info rows and the
			// cursor is closed.
			dropColumn(database, createTableCmd, TABLE_FAMILIES, colsToRemove);
			
			//update gender logs:
			//GENDER
			ContentValues contentValuesGender = new ContentValues();
			// Legacy attribute names are replaced by the info type code as text, so 'GENDER'
			// becomes "50"; rows with any other attribute are left as they are.
			contentValuesGender.put(COLUMN_HISTORY_ATTRIBUTE, String.valueOf(VALUE_INFO_TYPE_GENDER));
			database.update(TABLE_HISTORY, contentValuesGender, COLUMN_HISTORY_ATTRIBUTE + " = 'GENDER'", null);

			//update name logs:
			//NAME
			ContentValues contentValuesName = new ContentValues();
			contentValuesName.put(COLUMN_HISTORY_ATTRIBUTE, String.valueOf(VALUE_INFO_TYPE_NAME));
			database.update(TABLE_HISTORY, contentValuesName, COLUMN_HISTORY_ATTRIBUTE + " = 'NAME'", null);

			//BIRTH_DATE
			ContentValues contentValuesBirth = new ContentValues();
			// Split fields get a suffix, so 'BIRTH_DATE' becomes "60;date" and 'BIRTH_PLACE'
			// becomes "60;place", and one code covers both parts of an event.
			contentValuesBirth.put(COLUMN_HISTORY_ATTRIBUTE, VALUE_INFO_TYPE_BIRTH + ";date");
			database.update(TABLE_HISTORY, contentValuesBirth, COLUMN_HISTORY_ATTRIBUTE + " = 'BIRTH_DATE'", null);

			//BIRTH_PLACE
			ContentValues contentValuesBirthPlace = new ContentValues();
			contentValuesBirthPlace.put(COLUMN_HISTORY_ATTRIBUTE, VALUE_INFO_TYPE_BIRTH + ";place");
			database.update(TABLE_HISTORY, contentValuesBirthPlace, COLUMN_HISTORY_ATTRIBUTE + " = 'BIRTH_PLACE'", null);

			//DEATH_DATE
			ContentValues contentValuesDeath = new ContentValues();
			contentValuesDeath.put(COLUMN_HISTORY_ATTRIBUTE, VALUE_INFO_TYPE_DEATH + ";date");
			database.update(TABLE_HISTORY, contentValuesDeath, COLUMN_HISTORY_ATTRIBUTE + " = 'DEATH_DATE'", null);

			//DEATH_PLACE
			ContentValues contentValuesDeathPlace = new ContentValues();
			contentValuesDeathPlace.put(COLUMN_HISTORY_ATTRIBUTE, VALUE_INFO_TYPE_DEATH + ";place");
			database.update(TABLE_HISTORY, contentValuesDeathPlace, COLUMN_HISTORY_ATTRIBUTE + " = 'DEATH_PLACE'", null);

			//BURIED -> buried date log & buried place log
			//----------
			Cursor cursorBurried = database.query(TABLE_HISTORY,
					new String[]{COLUMN_HISTORY_ID, COLUMN_HISTORY_TYPE, COLUMN_HISTORY_MEMBER_ID,
								COLUMN_HISTORY_MEMBER_NAME, COLUMN_HISTORY_ATTRIBUTE, COLUMN_HISTORY_VALUE_OLD,
								COLUMN_HISTORY_VALUE_NEW, COLUMN_HISTORY_EXTRA, COLUMN_HISTORY_DATE,
								COLUMN_HISTORY_PARENT_ID, COLUMN_HISTORY_DONE, COLUMN_HISTORY_VISIBLE},
					COLUMN_HISTORY_ATTRIBUTE + " = 'BURIED'",
					null, null, null, null);

			// Each 'BURIED' log held newline-joined date and place in both its old and new values,
			// so it is replaced by up to two logs, one for the date and one for the place.
			cursorBurried.moveToFirst();
			while (!cursorBurried.isAfterLast()) {

				//get both date and place from both new & old:
				String old = cursorBurried.getString(cursorBurried.getColumnIndex(COLUMN_HISTORY_VALUE_OLD));
				String young = cursorBurried.getString(cursorBurried.getColumnIndex(COLUMN_HISTORY_VALUE_NEW));

				String oldDate = "";
    			String oldPlace = "";
    			// The split is the same first-line, second-line rule: old "1950\nHill" and new
    			// "1951\nHill" give a date log from "1950" to "1951" and a place log from "Hill"
    			// to "Hill".
    			String arrOld[] = old.split("\\n");
    			if (arrOld.length > 0)
    				oldDate = arrOld[0];
    			if (arrOld.length > 1)
    				oldPlace = arrOld[1];

    			String youngDate = "";
    			String youngPlace = "";
    			String arrYoung[] = young.split("\\n");
    			if (arrYoung.length > 0)
    				youngDate = arrYoung[0];
    			if (arrYoung.length > 1)
    				youngPlace = arrYoung[1];

    			//--
    			
    			//BURIED_DATE
    			if (!(Utilities.isEmpty(oldDate) && Utilities.isEmpty(youngDate))) {
    				
    				// A date log is written only when the old or new date has text. Every other
    				// column is copied from the original row, and _id is left out so SQLite
    				// assigns a fresh one.
    				ContentValues values = new ContentValues();
    				values.put(COLUMN_HISTORY_TYPE, cursorBurried.getInt(cursorBurried.getColumnIndex(COLUMN_HISTORY_TYPE)));
					values.put(COLUMN_HISTORY_MEMBER_ID, cursorBurried.getString(cursorBurried.getColumnIndex(COLUMN_HISTORY_MEMBER_ID)));
					values.put(COLUMN_HISTORY_MEMBER_NAME, cursorBurried.getString(cursorBurried.getColumnIndex(COLUMN_HISTORY_MEMBER_NAME)));
					values.put(COLUMN_HISTORY_ATTRIBUTE, VALUE_INFO_TYPE_BURIED + ";date");
					values.put(COLUMN_HISTORY_VALUE_OLD, oldDate);
					values.put(COLUMN_HISTORY_VALUE_NEW, youngDate);
					values.put(COLUMN_HISTORY_EXTRA, cursorBurried.getString(cursorBurried.getColumnIndex(COLUMN_HISTORY_EXTRA)));
					values.put(COLUMN_HISTORY_DATE, cursorBurried.getString(cursorBurried.getColumnIndex(COLUMN_HISTORY_DATE)));
					values.put(COLUMN_HISTORY_PARENT_ID, cursorBurried.getInt(cursorBurried.getColumnIndex(COLUMN_HISTORY_PARENT_ID)));
					values.put(COLUMN_HISTORY_DONE, cursorBurried.getInt(cursorBurried.getColumnIndex(COLUMN_HISTORY_DONE)));
					values.put(COLUMN_HISTORY_VISIBLE, cursorBurried.getInt(cursorBurried.getColumnIndex(COLUMN_HISTORY_VISIBLE)));
					database.insert(TABLE_HISTORY, null, values);
    			}
    			
    			//BURIED_PLACE
    			if (!(Utilities.isEmpty(oldPlace) && Utilities.isEmpty(youngPlace))) {
    				
    				// The place part is handled the same way under attribute "80;place".
    				ContentValues values = new ContentValues();
    				values.put(COLUMN_HISTORY_TYPE, cursorBurried.getInt(cursorBurried.getColumnIndex(COLUMN_HISTORY_TYPE)));
					values.put(COLUMN_HISTORY_MEMBER_ID, cursorBurried.getString(cursorBurried.getColumnIndex(COLUMN_HISTORY_MEMBER_ID)));
					values.put(COLUMN_HISTORY_MEMBER_NAME, cursorBurried.getString(cursorBurried.getColumnIndex(COLUMN_HISTORY_MEMBER_NAME)));
					values.put(COLUMN_HISTORY_ATTRIBUTE, VALUE_INFO_TYPE_BURIED + ";place");
					values.put(COLUMN_HISTORY_VALUE_OLD, oldPlace);
					values.put(COLUMN_HISTORY_VALUE_NEW, youngPlace);
					values.put(COLUMN_HISTORY_EXTRA, cursorBurried.getString(cursorBurried.getColumnIndex(COLUMN_HISTORY_EXTRA)));
					values.put(COLUMN_HISTORY_DATE, cursorBurried.getString(cursorBurried.getColumnIndex(COLUMN_HISTORY_DATE)));
					values.put(COLUMN_HISTORY_PARENT_ID, cursorBurried.getInt(cursorBurried.getColumnIndex(COLUMN_HISTORY_PARENT_ID)));
					values.put(COLUMN_HISTORY_DONE, cursorBurried.getInt(cursorBurried.getColumnIndex(COLUMN_HISTORY_DONE)));
					values.put(COLUMN_HISTORY_VISIBLE, cursorBurried.getInt(cursorBurried.getColumnIndex(COLUMN_HISTORY_VISIBLE)));
					database.insert(TABLE_HISTORY, null, values);
    			}

				//remove burried
    			database.delete(TABLE_HISTORY, "_id = " + cursorBurried.getInt(cursorBurried.getColumnIndex(COLUMN_HISTORY_ID)), null);

				//-- go to next one
    			cursorBurried.moveToNext();
			}
			
			// Each 'BURIED' log was deleted by its _id after its replacements were inserted; those
			// carry "80;date" or "80;place", so they never match this query's filter.
			cursorBurried.close();

			//RELIGION
			ContentValues contentValuesReligion = new ContentValues();
			// Religion, address, education, occupation and note logs take the plain code of their
			// new info type; for example 'ADDRESS' becomes "190", matching the residence rows made
			// above.
			contentValuesReligion.put(COLUMN_HISTORY_ATTRIBUTE, String.valueOf(VALUE_INFO_TYPE_RELIGION));
			database.update(TABLE_HISTORY, contentValuesReligion, COLUMN_HISTORY_ATTRIBUTE + " = 'RELIGION'", null);

			//ADDRESS
			ContentValues contentValuesAddress = new ContentValues();
			contentValuesAddress.put(COLUMN_HISTORY_ATTRIBUTE, String.valueOf(VALUE_INFO_TYPE_RESIDENCE));
			database.update(TABLE_HISTORY, contentValuesAddress, COLUMN_HISTORY_ATTRIBUTE + " = 'ADDRESS'", null);

			//EDUCATION
			ContentValues contentValuesEducation = new ContentValues();
			contentValuesEducation.put(COLUMN_HISTORY_ATTRIBUTE, String.valueOf(VALUE_INFO_TYPE_EDUCATION));
			database.update(TABLE_HISTORY, contentValuesEducation, COLUMN_HISTORY_ATTRIBUTE + " = 'EDUCATION'", null);

			//OCCUPATION
			ContentValues contentValuesOccupation = new ContentValues();
			contentValuesOccupation.put(COLUMN_HISTORY_ATTRIBUTE, String.valueOf(VALUE_INFO_TYPE_OCCUPATION));
			database.update(TABLE_HISTORY, contentValuesOccupation, COLUMN_HISTORY_ATTRIBUTE + " = 'OCCUPATION'", null);

			//NOTE
			ContentValues contentValuesNote = new ContentValues();
			contentValuesNote.put(COLUMN_HISTORY_ATTRIBUTE, String.valueOf(VALUE_INFO_TYPE_NOTE));
			database.update(TABLE_HISTORY, contentValuesNote, COLUMN_HISTORY_ATTRIBUTE + " = 'NOTE'", null);

			//remove: MARRIAGE_DETAILS
			database.delete(TABLE_HISTORY, COLUMN_HISTORY_ATTRIBUTE + " = 'MARRIAGE_DETAILS'", null);

    	} else {
    		
    		//drop table
    		database.execSQL("DROP TABLE " + TABLE_INFO);
    		
    	}
	}
    
    // ---- ---- ---- ---- ---- ^_^

	void migrate(SQLiteDatabase database, int oldVersion, boolean isUndo) {
		// Runs one step chosen by its starting version, so 4 runs migrateFrom_4_To_5 in the given
		// direction. Any other value, such as 0 or 7, falls to default and does nothing, so a new
		// version needs a case here as well as its method.
		switch (oldVersion) {
		case 1:
			migrateFrom_1_To_2(database, isUndo);
			break;
			
		case 2:
			migrateFrom_2_To_3(database, isUndo);
			break;
		
		case 3:
			migrateFrom_3_To_4(database, isUndo);
			break;

		case 4:
			migrateFrom_4_To_5(database, isUndo);
			break;
		
		case 5:
			migrateFrom_5_To_6(database, isUndo);
			break;
			
		case 6:
			migrateFrom_6_To_7(database, isUndo);
			break;
		
		default:
			break;
		}
	}

	@Override
	public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
		// With equal versions there is nothing to migrate, and no dialog is shown.
		if (oldVersion == newVersion)
			return;
		
		//create progress
		final ProgressDialog progressBar = new ProgressDialog(context);
		// The dialog cannot be cancelled and keeps the screen on. It is dismissed only after the
		// last step.
		progressBar.setCancelable(false);
		progressBar.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        progressBar.setMessage("Migrating family...\n");
        progressBar.setIndeterminate(true);
        progressBar.show();

		//--
        // Each migrate call moves one version. Upgrading 4 to 7 calls it with 4, 5 and 6,
        // i.e. 4→5, 5→6, 6→7. The steps run in ascending order because each relies on the
        // columns the previous one left.
        if (newVersion > oldVersion) {
        	for (int i = oldVersion; i < newVersion; i++)
        		migrate(db, i, false);
        } else {
        	for (int i = newVersion; i > oldVersion; i--)
        		migrate(db, i - 1, true);
        }
        
        progressBar.dismiss();
	}
	
	public List<String> getTableColumns(SQLiteDatabase db, String tableName) {
		
		ArrayList<String> columns = new ArrayList<String>();
		String cmd = "pragma table_info(" + tableName + ");";
		Cursor cur = db.rawQuery(cmd, null);
		
		while (cur.moveToNext()) {
			columns.add(cur.getString(cur.getColumnIndex("name")));
		}
		
		cur.close();

		return columns;
	}
	
	/**
	 * Keeps a copy of a table by renaming it to its name plus "_bak", dropping any older "_bak"
	 * first so the rename cannot clash; afterwards the original name no longer exists until
	 * something creates that table again.
	 */
	public static void backupTable(SQLiteDatabase db, String tableName) {
		db.execSQL("DROP TABLE IF EXISTS " + tableName + "_bak;");
		db.execSQL("ALTER TABLE " + tableName + " RENAME TO " + tableName + "_bak;");
	}
	
	/**
	 * Removes columns by rebuilding the table: it renames the table to its name plus "_old",
	 * creates it again from createTableCmd, copies the remaining columns and drops the old copy.
	 * createTableCmd must create a table of the same name containing every remaining column,
	 * because the INSERT names them. Matching uses exact string equality, and names the table
	 * lacks are ignored.
	 */
	private void dropColumn(SQLiteDatabase db, String createTableCmd, String tableName, String[] colsToRemove) {
		
		// Columns must be read before the rename, while tableName still refers to the full table.
		List<String> updatedTableColumns = getTableColumns(db, tableName);

		// Remove the columns we don't want anymore from the table's list of columns
		updatedTableColumns.removeAll(Arrays.asList(colsToRemove));

		// families at version 6 with {"details"} gives "father,mother,children"; the same text
		// serves as the target list and the SELECT list, so each value lands in the column of the
		// same name.
		String columnsSeperated = TextUtils.join(",", updatedTableColumns);

		// If a table with this "_old" name already exists, the rename fails.
		db.execSQL("ALTER TABLE " + tableName + " RENAME TO " + tableName + "_old;");

		// Creating the table on its new format (no redundant columns)
		db.execSQL(createTableCmd);

		// Populating the table with the data
		db.execSQL("INSERT INTO " + tableName + "(" + columnsSeperated + ") SELECT "
		                + columnsSeperated + " FROM " + tableName + "_old;");

		// The old copy is dropped last, so at every step the data exists in at least one of the
		// two tables.
		db.execSQL("DROP TABLE " + tableName + "_old;");
	}

}
