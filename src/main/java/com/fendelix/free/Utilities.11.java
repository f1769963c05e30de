package com.fendelix.free;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.Pair;
import android.widget.Toast;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBAttribute;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBHashKey;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBIndexHashKey;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBRangeKey;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBTable;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Utilities {
	public static void registerDeviceId(final Context context) {
		// gcm.register does network I/O and blocks, so it runs off the caller's thread.
		new Thread(new Runnable() {
			public void run() {
				String sender_id = "YOUR_GCM_SENDER_ID";
				GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
				String reg_id = "";
				try {
					reg_id = gcm.register(sender_id);
					Log.e("FendeLix","REG ID: " + reg_id);
				} catch (IOException e) {
					e.printStackTrace();
					Log.e("FendeLix","REG ERR: " + e.toString());
				}


				// put the reg id on the server;
				if(isFacebookLogedin(context) && !isEmpty(reg_id) && !reg_id.equals(getGlobalPref(context, "last_reg_device_id",""))){
					boolean done = Utilities.serverAddUserRecord( context, reg_id);
					if(done) {
						Utilities.putGlobalPref(context, "last_reg_device_id", reg_id );
					}

					Log.e("FendeLix", "Tried to put registeratio ID on server '" + reg_id + "'." );

				}

			}
		}).start();
	}

	/**
	 * Moves the child motherFatherId by relativePos among its parents' ordered children and
	 * records history. If the target slot holds memberId, it steps one past it. Example: [A,B,C],
	 * move A by +1 with memberId B gives index 2 and the result [B,C,A]. Returns false, with
	 * nothing written, when the target is out of range.
	 */
	public static boolean moveChild(Activity context, String motherFatherId, String memberId, int relativePos) {
		boolean done = false;

		Intent i = context.getIntent();
		String dbName = i.getStringExtra("FamilyName");

		FamilyDbSource dbManager = new FamilyDbSource(context, dbName);
		dbManager.open();


		Pair<String, String> parents = dbManager.getMemberParents(motherFatherId);
		Pair<Boolean, String> childrenRes = dbManager.getFamilyChildrenString(true,
				(String) parents.first, (String) parents.second);
		String childrenOld = childrenRes.second;
		List<String> children = stringToList(childrenOld);
		int indexOld = children.indexOf(motherFatherId);
		int indexNew = indexOld + relativePos;

		// Skip over memberId so the moved child ends up on the far side of it, not just swapped
		// with it.
		if (indexNew >= 0 && indexNew <= children.size()-1) {
			if (children.get(indexNew).equals(memberId)) {
				if (relativePos < 0)
					indexNew--;
				else
					indexNew++;
			}
		}


		// Checked against the size before removal. After the remove, the list is one shorter, so
		// index size-1 becomes a valid append position for add().
		if (indexNew >= 0 && indexNew <= children.size()-1) {
			children.remove(motherFatherId);
			children.add(indexNew, motherFatherId);
			String childrenNew = Utilities.listToString(children);
			String fatherId = (String) parents.first;
			String motherId = (String) parents.second;


			dbManager.updateFamilyChildren(fatherId, motherId, childrenNew);

			// history types: 17 = moved to top, 18 = moved child, 7 = father's children changed, 8 = mother's children changed
			int type_id = isEmpty(memberId) ? 17 : 18;
			// The returned id is passed to the father and mother entries as their parent record,
			// linking all three to this move.
			long mainId = dbManager.insertHistory(type_id, motherFatherId, dbManager.getMemberName(motherFatherId),
					"", childrenOld, childrenNew, 0);
			if (!isEmpty(fatherId)) {
				dbManager.insertHistory(7, fatherId,
						dbManager.getMemberName(fatherId), "",	"", "", mainId);
			}
			if (!isEmpty(motherId)) {
				dbManager.insertHistory(8, motherId,
						dbManager.getMemberName(motherId), "", "", "", mainId);
			}


			done = true;
		}

		dbManager.close();
		return done;
	}


	/**
	 * Unknown codes fall back to English.
	 */
	public static String getLanguageName(Context context, String lang) {
		if (lang.equalsIgnoreCase("en")) {
			return context.getString(R.string.english);
		} else if (lang.equalsIgnoreCase("de")) {
			return context.getString(R.string.german);
		} else if (lang.equalsIgnoreCase("nl")) {
			return context.getString(R.string.dutch);
		}  else if (lang.equalsIgnoreCase("es")) {
			return context.getString(R.string.spanish);
		}  else if (lang.equalsIgnoreCase("fr")) {
			return context.getString(R.string.french);
		}  else if (lang.equalsIgnoreCase("it")) {
			return context.getString(R.string.italian);
		}  else if (lang.equalsIgnoreCase("ar")) {
			return context.getString(R.string.arabic);
		}  else if (lang.equalsIgnoreCase("tr")) {
			return context.getString(R.string.turkish);
		}  else if (lang.equalsIgnoreCase("ru")) {
			return context.getString(R.string.russian);
		}  else if (lang.equalsIgnoreCase("pl")) {
			return context.getString(R.string.polish);
		}  else {
			return context.getString(R.string.english);
		}
	}

	public static String getMonthShortName(Context context, int month, boolean english) {
		String monthShort = getMonthName(context, month, english);

		int shortNameLen = getMonthShortNameLen(context, month, english);
		if (monthShort.length() > shortNameLen) {
			monthShort = monthShort.substring(0, shortNameLen);
		}

		return monthShort;
	}

	/**
	 * Returns how many leading characters of the month name form its short name. 100 exceeds any
	 * month name, so the full name is kept. Example: default 3 turns "January" into "Jan". The
	 * English form always uses 3.
	 */
	static int getMonthShortNameLen(Context context, int month, boolean english) {
		if (!english) {
			Resources res = context.getResources();
			Configuration conf = res.getConfiguration();
			String lang = conf.locale.getLanguage();
			if (lang.equalsIgnoreCase("fr")) {
				if (month == 6 || month == 7) {
					return 4;
				}
			} else if (lang.equalsIgnoreCase("ar")) {
				return 100;
			} else if (lang.equalsIgnoreCase("de")) {
				if (month == 3 || month == 6 || month == 7 || month == 9) {
					return 4;
				}
			} else if (lang.equalsIgnoreCase("es")) {
				if (month == 1 || month == 3 || month == 5 || month == 8) {
					return 100;
				} else if (month == 9) {
					return 4;
				}
			} else if (lang.equalsIgnoreCase("nl")) {
				if (month == 3 || month == 6 || month == 7) {
					return 100;
				} else if (month == 9) {
					return 4;
				}
			} else if (lang.equalsIgnoreCase("it")) {
				if (month == 6 || month == 7) {
					return 100;
				} else if (month == 8) {
					return 2;
				} else if (month == 2) {
					return 5;
				} else if (month == 1 || month == 5 || month == 9) {
					return 4;
				}
			} else if (lang.equalsIgnoreCase("tr")) {
				return 100;
			}
		}
		return 3;
	}


	/**
	 * Matches case-insensitively against English short names first, then the device-locale short
	 * names. Returns 1..12, or -1 for empty or unmatched input.
	 */
	public static int getMonthIndex(Context context, String monthName) {
		if (!isEmpty(monthName)) {
			for (int i = 1; i <= 12; i++) {
				if (monthName.equalsIgnoreCase(getMonthShortName(context, i, true))) {
					return i;
				} else if (monthName.equalsIgnoreCase(getMonthShortName(context, i, false))) {
					return i;	
				}
			}
			return -1;
		} else {
			return -1;
		}
	}

	/**
	 * Months outside 1..12 fall back to January.
	 */
	public static String getMonthName(Context context, int month, boolean english) {
		String monthShort = "";

		switch (month) {
		case 1:
			monthShort = english ? "January" : context.getString(R.string.january);;
			break;
		case 2:
			monthShort = english ? "February" : context.getString(R.string.february);
			break;
		case 3:
			monthShort = english ? "March" : context.getString(R.string.march);
			break;	
		case 4:
			monthShort = english ? "April" : context.getString(R.string.april);
			break;
		case 5:
			monthShort = english ? "May" : context.getString(R.string.may);
			break;
		case 6:
			monthShort = english ? "June" : context.getString(R.string.june);
			break;
		case 7:
			monthShort = english ? "July" : context.getString(R.string.july);
			break;
		case 8:
			monthShort = english ? "August" : context.getString(R.string.august);
			break;
		case 9:
			monthShort = english ? "September" : context.getString(R.string.september);
			break;
		case 10:
			monthShort = english ? "October" : context.getString(R.string.october);
			break;
		case 11:
			monthShort = english ? "November" : context.getString(R.string.november);
			break;
		case 12:
			monthShort = english ? "December" : context.getString(R.string.december);
			break;
		default:
			monthShort = english ? "January" : context.getString(R.string.january);;;
		}
		return monthShort;
	}



	private static List<String> getSharedFamiliesById(Activity activity, String family_id){
		List<String> familyNames = new ArrayList<String>();
		List<String> familyNamesAll = Utilities.getMyFamilies(activity);
		for(String familyNameAll: familyNamesAll){
			String family_id_all = getFamilyId(activity,familyNameAll);
			if(family_id_all.equals(family_id)){
				familyNames.add(familyNameAll);
			}
		}
		return familyNames;
	}

	/**
	 * Does nothing when familyShareId is empty. The no-argument Handler binds to the calling
	 * thread's Looper, so this must be called from a thread that has one.
	 */
	public static void addSharedFamily(final Activity activity, final String familyName, final String family_id, final String familyShareId){

		if(!isEmpty(familyShareId)){
			Handler doneHandlerDownload = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					// msg.obj carries the downloaded file path. If no local family has this id,
					// the file is imported as a new family tagged with it. Otherwise it is synced
					// into the first local family with that id.
					List<String> particFamilyNames = Utilities.getSharedFamiliesById( activity, family_id);
					if(particFamilyNames.isEmpty()) {
						Utilities.importGedcom(activity, (String) msg.obj, true, true, false, null, false, false, false);
						Utilities.putFamilyPref(activity, familyName, "id", family_id);
					}else{
						Utilities.syncFamilyGedcomByPath(activity, particFamilyNames.get(0), (String) msg.obj);
					}
				}
			};

			Utilities.serverDownloadFileProgress(activity,familyName,familyShareId, doneHandlerDownload);
		}

	}

	public static void updateFamilySource(Activity activity, String familyName, String familySouceDirFilePath) {
		Utilities.putFamilyPref(activity, familyName, "family_source_path", familySouceDirFilePath);
		Toast.makeText(activity, "Source File Changed!", Toast.LENGTH_LONG).show();
	}

	/**
	 * Splits a name written as "Given /Family/ Suffix". Example: "John /Smith/ Jr" gives ("John
	 * Jr", "Smith"). With no closing slash, "John /Smith" gives ("John", "Smith"). A slash only as
	 * the last character is ignored, so "John/" stays the whole given name.
	 */
	public static Pair<String, String> extractNameGivenFamily(String name) {
		int slashIndexF = name.indexOf("/");
		if (slashIndexF >= name.length()-1) {
			slashIndexF = -1;
		}
		int slashIndexL = -1;
		if (slashIndexF > -1) {
			slashIndexL = name.indexOf("/", slashIndexF+1);
			// With no closing slash, the family name runs to the end of the string.
			if (slashIndexL <= -1) {
				slashIndexL = name.length();
			}
		}

		String nameGiven1 = (slashIndexF > -1 ? name.substring(0, slashIndexF) : name).trim();
		String nameGiven2 = (slashIndexL > -1 && slashIndexL < name.length() ? name.substring(slashIndexL+1)  : "").trim();
		// The space is added only when both parts are non-empty, so no stray space appears.
		String nameGiven = nameGiven1+(isEmpty(nameGiven1) || isEmpty(nameGiven2) ? "" : " ")+nameGiven2;
		String nameFamily = (slashIndexF > -1 ? name.substring(slashIndexF+1, slashIndexL) : "").trim();

		return new Pair<>(nameGiven, nameFamily);
	}

	/**
	 * Share record keyed by family_share_id plus to_user_id as range key. The from_user and
	 * to_user global secondary indexes allow lookups by sender and by recipient.
	 */
	@DynamoDBTable(tableName = "fendelix_families_t1")
	public static class ServerFamily {
		private long dateShare;
		private String familyId;
		private int familyMembers;
		private String familyName;
		private String familyShareId;
		private String fromFirstName;
		private String fromLastName;
		private String fromUserId;
		private String message;
		private String toUserId;

		@DynamoDBHashKey(attributeName = "family_share_id")
		public String getFamilyShareId() {
			return familyShareId;
		}

		public void setFamilyShareId(String familyShareId) {
			this.familyShareId = familyShareId;
		}

		@DynamoDBAttribute(attributeName = "family_name")
		public String getFamilyName() {
			return familyName;
		}

		public void setFamilyName(String familyName) {
			this.familyName = familyName;
		}

		@DynamoDBAttribute(attributeName = "family_id")
		public String getFamilyId() {
			return familyId;
		}

		public void setFamilyId(String familyId) {
			this.familyId = familyId;
		}

		@DynamoDBAttribute(attributeName = "family_members")
		public int getFamilyMembers() {
			return familyMembers;
		}

		public void setFamilyMembers(int familyMembers) {
			this.familyMembers = familyMembers;
		}

		@DynamoDBAttribute(attributeName = "message")
		public String getMessage() {
			return message;
		}

		public void setMessage(String message) {
			this.message = message;
		}

		@DynamoDBAttribute(attributeName = "from_user_id")
		@DynamoDBIndexHashKey(globalSecondaryIndexName = "from_user")
		public String getFromUserId() {
			return fromUserId;
		}

		public void setFromUserId(String fromUserId) {
			this.fromUserId = fromUserId;
		}

		@DynamoDBAttribute(attributeName = "from_first_name")
		public String getFromFirstName() {
			return fromFirstName;
		}

		public void setFromFirstName(String fromFirstName) {
			this.fromFirstName = fromFirstName;
		}

		@DynamoDBAttribute(attributeName = "from_last_name")
		public String getFromLastName() {
			return fromLastName;
		}

		public void setFromLastName(String fromLastName) {
			this.fromLastName = fromLastName;
		}

		@DynamoDBIndexHashKey(globalSecondaryIndexName = "to_user")
		@DynamoDBRangeKey(attributeName = "to_user_id")
		public String getToUserId() {
			return toUserId;
		}

		public void setToUserId(String toUserId) {
			this.toUserId = toUserId;
		}

		@DynamoDBAttribute(attributeName = "date_share")
		public long getDateShare() {
			return dateShare;
		}

		public void setDateShare(long dateShare) {
			this.dateShare = dateShare;
		}
	}

	/**
	 * One row per user, keyed by user_id.
	 */
	@DynamoDBTable(tableName = "fendelix_users")
	public static class User {
		private String androidDeviceId;
		private String email;
		private String firstName;
		private String lastName;
		private String userId;

		@DynamoDBHashKey(attributeName = "user_id")
		public String getUserId() {
			return userId;
		}

		public void setUserId(String userId) {
			this.userId = userId;
		}

		@DynamoDBAttribute(attributeName = "first_name")
		public String getFirstName() {
			return firstName;
		}

		public void setFirstName(String firstName) {
			this.firstName = firstName;
		}

		@DynamoDBAttribute(attributeName = "last_name")
		public String getLastName() {
			return lastName;
		}

		public void setLastName(String lastName) {
			this.lastName = lastName;
		}

		@DynamoDBAttribute(attributeName = "android_device_id")
		public String getAndroidDeviceId() {
			return androidDeviceId;
		}

		public void setAndroidDeviceId(String androidDeviceId) {
			this.androidDeviceId = androidDeviceId;
		}

		@DynamoDBAttribute(attributeName = "email")
		public String getEmail() {
			return email;
		}

		public void setEmail(String email) {
			this.email = email;
		}
	}
}
