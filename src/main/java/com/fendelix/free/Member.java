/*
 * Models one family-tree member, built from parsed genealogy lines and from the family database.
 * Static helpers pull values out of LineInfo lists: the first line of a type, date and
 * continuation text, and a usable image path. Relatives are loaded on demand through
 * FamilyDbSource and cached on the instance behind a flag, so the first answer, even null, is kept
 * for the object's lifetime. Most relative getters take an optional source; when it is null they
 * open one named by the activity intent's "FamilyName" extra and close it afterwards, so the
 * context must then be an Activity.
 */
package com.fendelix.free;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Pair;

import com.fendelix.free.GedcomFileParser.LineInfo;
import com.fendelix.free.GedcomFileParser.LineType;

import java.util.ArrayList;
import java.util.List;

/*
 * A single member of the family tree
 */
public class Member
{
	/**
	 * Key passed to every database query for this member's relatives.
	 */
	String id;
	/**
	 * Written only by setFather, setMother and setSpouse; the relative getters read the
	 * database-backed caches below, not these fields.
	 */
	Member father;
	Member mother;
	Member spouse;
	
	/**
	 * Each flag marks its cache as loaded; once true, the getter returns the cache even when it
	 * holds null, so a missing relative is not queried again.
	 */
	boolean fatherCached = false;
	boolean motherCached = false;
	boolean childrenCached = false;
	boolean siblingsCached = false;
	boolean spousesCached = false;
	boolean spousesChildrenCached = false;
	boolean spousesChildrenListCached = false;
	
	Member fatherCache = null;
	Member motherCache = null;
	List<Member> childrenCache = null;
	List<Member> siblingsCache = null;
	/**
	 * Filled by getSpouses; getSpousesChildrenMust runs the same query but keeps its own flag and
	 * cache.
	 */
	List<Member> spousesCache = null;
	List<Member> spousesChildrenCache = null;
	List<Pair<Member, List<Member>>> spousesChildrenListCache = null;
	
	String birthDate;
	String deathDate;
	
	List<String> objects = new ArrayList<String>();
	/**
	 * File name relative to the family folder; empty means no photo, and the photo methods check
	 * that first.
	 */
	String profilePhoto = "";
	
	/**
	 * Raw NAME text from setFirstName, used by toString; firstName is set by the constructor
	 * instead.
	 */
	String firstNameEx = "";
	String firstName = "";

	Sex sex = Sex.SEX_UNKNOWN;
	
	List<Family> families = new ArrayList<Family>();
	
	/*
	 * Index inside a list
	 */
	int arrayIndex;
	
	/*
	 * These Enum values are used to hold sexes in a general way ( M, F, U )
	 */
	enum Sex
	{
		SEX_MALE("M"), 
		SEX_FEMALE("F"), 
		SEX_UNKNOWN("U");
		
		private String code;
		
		Sex(String code)
		{
			this.code = code;
		}
				
		public String getCode()
		{
			return code;
		}
	}
	
	/**
	 * Removes every slash, so "John /Smith/" becomes "John Smith"; a null name throws a
	 * NullPointerException.
	 */
	public Member(String name)
	{
		super();
		
		this.firstName = name.replaceAll("/", "");
	}

	/**
	 * Linear scan that returns only the first line of the given type, or null when none matches.
	 */
	public static LineInfo getInfo(List<LineInfo> lines, LineType lineType)
	{
		for (LineInfo line : lines)
		{
			if (line.getLineType() == lineType)
				return line;
		}
		return null;
	}

	/**
	 * Only DATE, CONT and CONC lines yield their text; any other type gives "", which
	 * parseItemWithString skips.
	 */
	public static String getInfoString(LineInfo line)
	{
		String result;
		switch(line.getLineType()) {
			case LINE_INFO_DATE:
				result = line.getInfo();
				break;
			case LINE_INFO_CONT:
				result = line.getInfo();
				break;
			case LINE_INFO_CONC:
				result = line.getInfo();
				break;
			default:
				result = "";
				break;
		}
		return result;
	}
	
	/**
	 * Joins with newlines and no trailing one; ["a", "b"] gives "a\nb", and an empty list gives
	 * "".
	 */
	public static String listToString(List<String> list)
	{
		String r = "";
		boolean firstLine = true;
		for (String string : list)
		{
			if (firstLine == false)
				r += "\n";
			r += string;
			firstLine = false;
		}
		return r;
	}

	/**
	 * Checks the first OBJE line only and returns the first FILE sub line whose path under
	 * GlobalData.familyPath decodes as a bitmap; null if none decodes.
	 */
	public static String getImageFile(List<LineInfo> memberInfo)
	{
		List<String> l = new ArrayList<String>();
		LineInfo o = getInfo(memberInfo, LineType.LINE_INFO_OBJECT);
		if (o != null)
		{
			Bitmap bmp;
			
			l.add(o.getInfo());
			for (LineInfo object : o.getSubLineInfos())
			{
				if (object.getLineType() == LineType.LINE_INFO_FILE)
				{
					String path = GlobalData.familyPath + "/" + object.getInfo();
					if ((bmp = BitmapFactory.decodeFile(path)) != null)
					{
						return path;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Null both when no photo name is set and when Utilities.smartBitmapPro returns null for the
	 * file.
	 */
	public Bitmap getPhotoBitmap(String familyPath, int requiredWidth, int requiredHeight)
	{
		if (Utilities.isEmpty(this.profilePhoto) == false)
		{
			Bitmap bmp;
			if ((bmp = Utilities.smartBitmapPro(familyPath + "/" + this.profilePhoto, requiredWidth, requiredHeight)) != null)
			{
				return bmp;
			}
		}
		return null;
	}

	public boolean isPhotoFound(String familyPath)
	{
		if (Utilities.isEmpty(this.profilePhoto) == false)
		{
			if (Utilities.isPhotoFound(familyPath + "/" + this.profilePhoto) == true)
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * Returns the relative name rather than the joined path, and "" when the photo is unset or not
	 * found.
	 */
	public String getPhotoFile(String familyPath)
	{
		if (Utilities.isEmpty(this.profilePhoto) == false)
		{
			if (Utilities.isPhotoFound(familyPath + "/" + this.profilePhoto) == true)
			{
				return this.profilePhoto;
			}
		}

		return "";
	}

	public String getProfilePhoto()
	{
		return this.profilePhoto;
	}

	/*
	 * this method reads the info of the first line of the given type and
	 * appends the non-empty date and continuation sub lines to it
	 */
	public static String parseItemWithString(List<LineInfo> memberInfo,
			LineType lineType)
	{
		String founded = "";

		// A matching line with null info still starts from "", so only its sub lines contribute.
		LineInfo s = getInfo(memberInfo, lineType);
		if (s != null)
		{
			if (s.getInfo() != null)
				founded = s.getInfo();
			for (LineInfo f : s.getSubLineInfos())
			{
				String c = getInfoString(f);
				if (c.length() != 0)
					founded = Utilities.appendLine(founded, c, 1);
			}
		}

		return founded;
	}

	/**
	 * Moves the slashed surname after what follows it: "/Smith/ John" gives " John Smith", trimmed
	 * to "John Smith"; text without slashes is only trimmed.
	 */
	static String formNormalName(String guineaName)
	{
		return (Utilities.acceptNull(guineaName)
				.replaceFirst("/(.*)/(.*)", "$2 $1").trim());
	}

	/**
	 * Turns the slashed surname into a comma-led prefix: "/Smith/ John" becomes "Smith, John".
	 */
	static String formFamilyName(String stringOfOneValue)
	{
		return (Utilities.acceptNull(stringOfOneValue).replaceFirst("/(.*)/", "$1,")
				.trim());
	}

	/**
	 * Without a NAME line a fixed placeholder is stored so toString still has text.
	 */
	public void setFirstName(List<LineInfo> memberInfo)
	{
		LineInfo f = getInfo(memberInfo, LineType.LINE_INFO_NAME);
		if (f != null)
			firstNameEx = Utilities.acceptNull(f.getInfo());
		else
			firstNameEx = "? unknown ?";
	}

	public String toString()
	{
		return Utilities.formatName(firstNameEx, "given family");
	}

	// getter and setter
	public int getArrayIndex()
	{
		return arrayIndex;
	}
	
	public void setArrayIndex(int arrayIndex)
	{
		this.arrayIndex = arrayIndex;
	}
	
	public String getId()
	{
		return id;
	}
	
	public void setId(String id)
	{
		this.id = id;
	}
	
	/**
	 * Passing null makes the full overload open and close its own database source.
	 */
	public Member getFather(Context context)
	{
		return getFather(context, null);
	}
	
	/**
	 * A source opened here is closed here; one supplied by the caller is left open for further
	 * queries.
	 */
	public Member getFather(Context context, FamilyDbSource dbManager)
	{
		if (fatherCached == false)
		{
			boolean dbOpen = (dbManager != null);
			if (dbOpen == false)
			{
				dbManager = new FamilyDbSource(context, ((Activity) context)
						.getIntent().getStringExtra("FamilyName"));
				dbManager.open();
			}

			Member r = dbManager.getMemberFather(this.getId());

			if (dbOpen == false)
			{
				dbManager.close();
			}
			
			fatherCache = r;
			fatherCached = true;
			
			return r;
		}
		
		return fatherCache;
	}
	
	/**
	 * Does not touch fatherCache, so getFather keeps returning the database value.
	 */
	public void setFather(Member father)
	{
		this.father = father;
	}
	
	public List<Member> getSiblings(Context context)
	{
		return getSiblings(context, null);
	}

	/**
	 * Same open, query, close and cache steps as getFather, keyed by this member's id.
	 */
	public List<Member> getSiblings(Context context, FamilyDbSource dbManager)
	{
		if (siblingsCached == false)
		{
			boolean dbOpen = (dbManager != null);
			if (dbOpen == false)
			{
				dbManager = new FamilyDbSource(context, ((Activity) context)
						.getIntent().getStringExtra("FamilyName"));
				dbManager.open();
			}

			List<Member> r = dbManager.getMemberSibling(this.getId());

			if (dbOpen == false)
			{
				dbManager.close();
			}
			
			siblingsCache = r;
			siblingsCached = true;
			
			return r;
		}
		
		return siblingsCache;
	}
	
	public Member getMother(Context context)
	{
		return getMother(context, null);
	}

	/**
	 * Same pattern as getFather, using the mother query.
	 */
	public Member getMother(Context context, FamilyDbSource dbManager)
	{
		if (motherCached == false)
		{
			boolean dbOpen = (dbManager != null);
			if (dbOpen == false)
			{
				dbManager = new FamilyDbSource(context, ((Activity) context)
						.getIntent().getStringExtra("FamilyName"));
				dbManager.open();
			}

			Member r = dbManager.getMemberMother(this.getId());

			if (dbOpen == false)
			{
				dbManager.close();
			}
			
			motherCache = r;
			motherCached = true;
			
			return r;
		}
		
		return motherCache;
	}
	
	public void setMother(Member mother)
	{
		this.mother = mother;
	}
	
	public Member getSpouse(Context context)
	{
		return getSpouse(context, null);
	}

	/**
	 * Not cached itself, but getSpouses caches the list; returns its first entry, or null when the
	 * list is empty or null.
	 */
	public Member getSpouse(Context context, FamilyDbSource dbManager)
	{
		boolean dbOpen = (dbManager != null);
		if (dbOpen == false)
		{
			dbManager = new FamilyDbSource(context, ((Activity) context)
					.getIntent().getStringExtra("FamilyName"));
			dbManager.open();
		}
		
		List<Member> spouses = getSpouses(dbManager);

		if (dbOpen == false)
		{
			dbManager.close();
		}

		return ((spouses != null && spouses.isEmpty() == false) ? spouses.get(0) : null);
	}

	/**
	 * Needs a non-null dbManager since it never opens one; the second query argument is whether
	 * this member is female.
	 */
	public List<Member> getSpousesChildrenMust(FamilyDbSource dbManager)
	{
		if (spousesChildrenCached == false)
		{
			spousesChildrenCache = dbManager.getMemberSpouses(id, sex.equals(Sex.SEX_FEMALE), false);
			
			spousesChildrenCached = true;
		}
		return spousesChildrenCache;
	}
	
	/**
	 * Needs a non-null dbManager; returns the same list reference on every later call.
	 */
	public List<Member> getSpouses(FamilyDbSource dbManager)
	{
		if (spousesCached == false)
		{
			spousesCache = dbManager.getMemberSpouses(id, sex.equals(Sex.SEX_FEMALE), false);
			
			spousesCached = true;
			
			return spousesCache;
		}
		return spousesCache;
	}
	
	public void setSpouse(Member spouse)
	{
		this.spouse = spouse;
	}
	
	/**
	 * Appends without checking for duplicates.
	 */
	public void addFamily(Family family)
	{
		this.families.add(family);
	}
	
	/**
	 * Returns the live list, so changes by the caller alter this member.
	 */
	List<Family> getFamilies()
	{
		return this.families;
	}
	
	public Sex getSex()
	{
		return sex;
	}
	
	public void setSex(Sex sex)
	{
		this.sex = sex;
	}
	
	public List<Member> getChildren(Context context)
	{
		return getChildren(context, null);
	}
	
	/**
	 * Yields pairs of spouse and that spouse's children; cached like the other relatives after the
	 * first load.
	 */
	public List<Pair<Member, List<Member>>> getMemberSpousesChildren(Context context, FamilyDbSource dbManager)
	{
		if (spousesChildrenListCached == false)
		{
			boolean dbOpen = (dbManager != null);
			if (dbOpen == false)
			{
				dbManager = new FamilyDbSource(context, ((Activity) context).getIntent().getStringExtra("FamilyName"));
				dbManager.open();
			}
	
			List<Pair<Member, List<Member>>> c = dbManager.getMemberSpousesChildren(id, sex.equals(Sex.SEX_FEMALE));
			
			if (dbOpen == false)
			{
				dbManager.close();
			}
			
			spousesChildrenListCache = c;
			
			spousesChildrenListCached = true;
		}
		return spousesChildrenListCache;
	}
	
	/**
	 * The query is keyed by id plus whether this member is female, so setSex must run before the
	 * first call to take effect.
	 */
	public List<Member> getChildren(Context context, FamilyDbSource dbManager)
	{
		if (childrenCached == false)
		{
			boolean dbOpen = (dbManager != null);
			if (dbOpen == false)
			{
				dbManager = new FamilyDbSource(context, ((Activity) context)
						.getIntent().getStringExtra("FamilyName"));
				dbManager.open();
			}

			List<Member> r = dbManager.getMemberChildren(this.getId(), sex.equals(Sex.SEX_FEMALE));

			if (dbOpen == false)
			{
				dbManager.close();
			}
			
			childrenCache = r;
			childrenCached = true;
			
			return r;
		}
		
		return childrenCache;
	}
}
