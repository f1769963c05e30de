package com.fendelix.free;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.WindowManager;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.PropertiesCredentials;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBMapper;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBQueryExpression;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.PaginatedQueryList;
import com.amazonaws.mobileconnectors.s3.transfermanager.Download;
import com.amazonaws.mobileconnectors.s3.transfermanager.TransferManager;
import com.amazonaws.mobileconnectors.s3.transfermanager.TransferProgress;
import com.amazonaws.mobileconnectors.s3.transfermanager.Upload;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.dynamodbv2.model.PutItemRequest;
import com.amazonaws.services.dynamodbv2.model.PutItemResult;
import com.amazonaws.services.s3.AmazonS3Client;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utilities {	
    public static void serverDownloadFileProgress(final Context context, final String familyName, 
    		final String familyShareId, final Handler doneHandlerDownload) {
    	final String downloadsDir = Utilities.prepareDirDownloads();
    	final String downloadedFilePath = downloadsDir + "/" + familyName + ".ged";
    	checkInsideDir(downloadsDir, downloadedFilePath);
    	final ProgressDialog progressBar = new ProgressDialog(context);
        progressBar.setMessage("Downloading '" + familyName + "' family...");
        progressBar.setCancelable(false);
        progressBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressBar.setProgress(0);
        progressBar.setMax(100);
		progressDialogSetProgressNumberFormat(progressBar);
        progressBar.show();
        
    	final Handler progressHandlerDownload = new Handler() { 
    	     @Override 
    	     public void handleMessage(Message msg) { 
    	    	 progressBar.setProgress(msg.what); 
    	     } 
    	};
    	
    	final TransferManager transferManager = new TransferManager(Utilities.createCredentials(context.getClass()));
    	final Download download = transferManager.download("your-s3-bucket", 
    			"families/" + familyShareId + "/" + familyName.replace(" ", "_") + ".ged", new File(downloadedFilePath));
    	
    	new Thread(new Runnable() { 
     	    public void run() {
    	        int perIntLast = 0;
    	    	while (!download.isDone()) { 
    	    	    TransferProgress transferred = download.getProgress(); 
    	    	    double per = transferred.getPercentTransferred();
    	    	    int perInt = (int)per;  
     	    	    if (perInt > perIntLast) {       	  
     	    	    	perIntLast = perInt;
     	    	        progressHandlerDownload.sendEmptyMessage(perInt);
     	    	    } 

    	    	} 
    	    	progressBar.dismiss();  
    	    	  	
    	    	Message msg = new Message();
    	    	msg.obj = downloadedFilePath;
    	        doneHandlerDownload.sendMessage(msg);  
     	    }
    	}).start();
	}
   
    private static void checkInsideDir(String dir, String path) {
    	try {
    		String basePath = new File(dir + "/").getCanonicalPath();
    		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
    		if (!new File(path).getCanonicalPath().startsWith(prefix))
    			throw new IllegalArgumentException("Invalid file name: " + path);
    	} catch (IOException e) {
    		throw new IllegalArgumentException("Invalid file name: " + path, e);
    	}
    }

    public static void serverRemoveFamilyFile(Context context, String shareId, 
			String familyName) {
		AmazonS3Client s3 = new AmazonS3Client(Utilities.createCredentials(context.getClass()));
		s3.deleteObject("your-s3-bucket", "families/" + shareId + "/" + 
				familyName.replace(" ", "_") + ".ged");
	}
	
	private static void serverUploadFile(final ProgressDialog progressBar, 
    		final Context context, final String familyName, 
    		final File file, final long dateShare,
    		final Handler doneHandlerUpload, 
    		final Handler progressHandlerUpload) {

    	    	
    	final TransferManager transferManager = new TransferManager(Utilities.createCredentials(context.getClass()));
    	final Upload upload = transferManager.upload("your-s3-bucket", 
    			"families/" + getFamilyShareId(context, familyName, dateShare) + "/" + file.getName(), file); 
    	
    	new Thread(new Runnable() { 
     	    public void run() {
    	        int perIntLast = 0;
    	    	while (!upload.isDone()) { 
    	    	    TransferProgress transferred = upload.getProgress(); 
    	    	    double per = transferred.getPercentTransferred();
    	    	    int perInt = (int)per;  
     	    	    if (perInt > perIntLast) {       	  
     	    	    	perIntLast = perInt;
     	    	    	progressHandlerUpload.sendEmptyMessage(perInt);
     	    	    } 

    	    	} 
    	    	
    	    	progressBar.dismiss();  
    	        doneHandlerUpload.sendEmptyMessage(0);  
     	    }
    	}).start();
	}
    
	private static boolean serverAddRecord(final Class<? extends Context> c, 
			final String table, final Map<String, AttributeValue> item) {
		InputStream is = null;
		AWSCredentials credentials = null;
		is = c.getResourceAsStream("AwsCredentials.properties");
		try {
			credentials = new PropertiesCredentials(is);
		} catch (IOException e) {
			e.printStackTrace();
		}

		
        AmazonDynamoDBClient ddbClient = new AmazonDynamoDBClient(credentials);
        ddbClient.setRegion(Region.getRegion(Regions.US_WEST_2));
        try {
            PutItemRequest itemRequest = new PutItemRequest()
				.withTableName(table)
				.withItem(item);
            try{
            	PutItemResult putItem = ddbClient.putItem(itemRequest);
            	String x = putItem.toString();
            	Log.e("FendeLix", "ADD ITEM DYMANO RESULT: " + x);
            } catch (Exception e) {
            	Log.e("FendeLix", e.getMessage());
            }
        } catch (AmazonServiceException ase) {
            System.err.println("Failed to create item in " + table + " " + ase);
        }
        return true;
	}
	
	public static List<ServerFamily>  serverGetFamiliesByTo(Context context, String toId) {
		List<ServerFamily> result;
		
		AmazonDynamoDBClient ddbClient = new AmazonDynamoDBClient(Utilities.createCredentials(context.getClass()));
        ddbClient.setRegion(Region.getRegion(Regions.US_WEST_2));
        DynamoDBMapper mapper = new DynamoDBMapper(ddbClient);
        
        ServerFamily family = new ServerFamily();
        family.setToUserId(toId);
        Class<ServerFamily> 
		c = ServerFamily.class;
        DynamoDBQueryExpression<ServerFamily> 
		queryExpression = new DynamoDBQueryExpression<ServerFamily>()
			.withHashKeyValues(family).withConsistentRead(false);
 
        result = mapper.query(c, queryExpression);
        
		List<ServerFamily> ret;

		ret = result;
		return ret;
	}
	
	public static List<ServerFamily>  serverGetFamiliesByFrom(Context context, String fromId) {
		List<ServerFamily> result;
		
		AmazonDynamoDBClient ddbClient = new AmazonDynamoDBClient(Utilities.createCredentials(context.getClass()));
        ddbClient.setRegion(Region.getRegion(Regions.US_WEST_2));
        DynamoDBMapper mapper = new DynamoDBMapper(ddbClient);
        
        ServerFamily family = new ServerFamily();
        family.setFromUserId(fromId);
        Class<ServerFamily> 
		c = ServerFamily.class;
        DynamoDBQueryExpression<ServerFamily> 
		queryExpression = new DynamoDBQueryExpression<ServerFamily>()
			.withHashKeyValues(family).withConsistentRead(false);
 
        result = mapper.query(c, queryExpression);
        
		List<ServerFamily> ret;

		ret = result;
		return ret;
	}
	
	private static User serverGetUserRecord(Context context, String userId) {
		AmazonDynamoDBClient ddbClient = new AmazonDynamoDBClient(createCredentials(context.getClass()));
        ddbClient.setRegion(Region.getRegion(Regions.US_WEST_2));
        DynamoDBMapper mapper = new DynamoDBMapper(ddbClient);
        
        User user = new User();
        user.setUserId(userId);
        Class<User> 
		c = User.class;
        DynamoDBQueryExpression<User> 
		queryExpression = new DynamoDBQueryExpression<User>()
			.withHashKeyValues(user).withConsistentRead(false);
 
        PaginatedQueryList<User> result = mapper.query(c, queryExpression);
        
		User ret = null;
		if (result.size() > 0)
			ret = result.get(0);
		return ret;
	}
	
	public static String userIdFromFbId(String fbId) {
		return "fb:" + fbId;
	}
	
	public static String fbIdFromUserId(String userId) {
		String ret ="";
		if (!isEmpty(userId) && userId.length() > "fb:".length() && userId.startsWith("fb:"))
				ret = userId.substring("fb:".length());  
		return ret;
	}
	
	public static boolean serverAddUserRecord(final Context context, String androidDeviceId) {
		User user = new User();
		user.setUserId(userIdFromFbId(getGlobalPref(context, "facebook_me_id", "0")));
		user.setFirstName(getGlobalPref(context, "facebook_me_name_first", ""));
		user.setLastName(getGlobalPref(context, "facebook_me_name_last", ""));
		user.setEmail(getGlobalPref(context, "facebook_me_email", ""));
		user.setAndroidDeviceId(androidDeviceId);
		
		boolean ret = true;
		
		try{
			AmazonDynamoDBClient ddbClient = new AmazonDynamoDBClient(Utilities.createCredentials(context.getClass()));
	        ddbClient.setRegion(Region.getRegion(Regions.US_WEST_2));
	        DynamoDBMapper mapper = new DynamoDBMapper(ddbClient);
	        
			mapper.save(user);
			
		} catch (Exception e) {
			ret = false;
		}
		return ret;
	}
	
	private static AWSCredentials createCredentials(final Class<? extends Context> c) {
		InputStream is = null;
		AWSCredentials credentials = null;
		is = c.getResourceAsStream("AwsCredentials.properties");
		try {
			credentials = new PropertiesCredentials(is);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return credentials;
	}
	
	private static String getFamilyId(Context context, String familyName) {
	    String id = Utilities.getFamilyPref(context, familyName, "id", "");
	    if (Utilities.isEmpty(id)) {
	    	id = "f" + String.valueOf(System.currentTimeMillis());
	    	Utilities.putFamilyPref(context, familyName, "id", id);
	    }
	    return id;  
	}
	
	private static boolean serverAddSharedFamilyRecord(Context context, 
			String fromId, String fromFirstName, String fromLastName,
			String toId, String familyName, long dateShare, String message) {
		
		//initializing object to be saved
		ServerFamily family = new ServerFamily();
		family.setFamilyShareId(getFamilyId(context, familyName) + "_" + String.valueOf(dateShare));
		family.setFamilyId(getFamilyId(context, familyName));
		family.setFamilyMembers(getFamilyPref(context, familyName, "membersCount", 0));
		family.setFamilyName(familyName);
		family.setFromUserId(fromId);
		family.setFromFirstName(fromFirstName);
		family.setFromLastName(fromLastName);
		family.setToUserId(toId);
		family.setDateShare(dateShare);
		family.setMessage(message);
		
		//Saving object
		AmazonDynamoDBClient ddbClient = new AmazonDynamoDBClient(Utilities.createCredentials(context.getClass()));
		ddbClient.setRegion(Region.getRegion(Regions.US_WEST_2));
		DynamoDBMapper mapper = new DynamoDBMapper(ddbClient);
		        
		mapper.save(family);
		return true;
	}

	public static void serverRemoveFamilyProgress(final Context context, final ServerFamily family,
			final Handler doneHandler) {
		final ProgressDialog progressBar = new ProgressDialog(context);
        progressBar.setMessage("Removing '" + family.getFamilyName() + "' shared family...");
        progressBar.setCancelable(false);
        progressBar.setIndeterminate(true);
        progressBar.show();
        
    	
    	new Thread(new Runnable() { 
     	    public void run() {
    	        serverRemoveFamilyFile(context, family.getFamilyShareId(), 
    	    			family.getFamilyName());
    	        serverRemoveSharedFamilyRecord(context, family);
    	    	progressBar.dismiss();  
    	    	  	
    	    	Message msg = new Message();
    	    	msg.obj = family.getFamilyName();
    	        doneHandler.sendMessage(msg);  
     	    }
    	}).start();
		
	}

	private static boolean serverRemoveSharedFamilyRecord(Context context, ServerFamily family) {
		//Deleting object
		AmazonDynamoDBClient ddbClient = new AmazonDynamoDBClient(Utilities.createCredentials(context.getClass()));
		ddbClient.setRegion(Region.getRegion(Regions.US_WEST_2));
		DynamoDBMapper mapper = new DynamoDBMapper(ddbClient);
		        
		mapper.delete(family);
		return true;
	}
	
	 private static String serverGetAndroidDeviceId(Context context, String userId) {
		 String ret = "";
		 User user = serverGetUserRecord(context, userId);
		 if (user != null)
			 ret = user.getAndroidDeviceId();
		 return ret;
	 }
	 
	private static String getFamilyShareId(Context context, String familyName, long dateShare) {
		return getFamilyId(context, familyName) + "_" 
				+ String.valueOf(dateShare);
	}
	
    private static void sendDeviceNotification(Context context, String deviceId, String messageId,
    		String sender, String familyName, long dateShare, String toUserId) {
    	String url = normalizeUrl("http://app-server.example/scripts/gcm/gcm_send_message.php?to_device_id=" + deviceId + 
    			"&family_share_id=" + getFamilyShareId(context, familyName, dateShare) + 
    			"&family_id=" + getFamilyId(context, familyName) + 
    			"&family_name=" + familyName + 
    			"&from_first_name=" + sender + 
    			"&to_user_id=" + toUserId);
    	HttpURLConnection conn = sendClientRequest(url);
    	readServerResponse(conn);
    }

    private static void sendDeviceNotificationPro(Context context, String deviceId, String messageId,
    		String sender, String familyName) {
    	GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
    	Bundle data = new Bundle();
    	data.putString("price", familyName);
    	try {
			gcm.send(deviceId, messageId, data);
		} catch (IOException e) {
			Log.e("FendeLix", "GCM SEND ERROR " + e.toString());
		}
    }
    
    private static boolean checkPlayServices(Context context) {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, (Activity)context,
                        30).show();
            } else {
                Log.i("FendeLix", "This device is not supported.");
            }
            return false;
        }
        return true;
    }
    
    public static void showNotification(Context context, int id, String title, String text,
    		String ticker, Intent intent) {
    	Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
    	PendingIntent viewPendingIntent =
                PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    	
		NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.notify)
                        .setContentTitle(title)
                        .setContentText(text)
                        .setContentIntent(viewPendingIntent)
                        .setAutoCancel(true)
                        .setSound(alarmSound)
                        .setTicker(ticker);
                         
    	
    	NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    	
    	// id allows the notification to be updated later on.
        notificationManager.notify(id, notificationBuilder.build());
    }
    
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static void recreateActivity(Activity activity) {
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {            
    		activity.recreate();
    	}
    	else {
    		Intent intent = activity.getIntent();
    		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    		activity.finish();
    		activity.overridePendingTransition(0, 0);

    		activity.startActivity(intent);
    		activity.overridePendingTransition(0, 0);
    	}
	}

    private static void createNamesFormatDialogAction(final Activity context, int menuId, 
    		final String settingName, int MENU_ITEM_ID_FAMILY_COMMA_GIVEN,
    		int MENU_ITEM_ID_FAMILY_CAPITAL_GIVEN) {
    	if (settingName.equals("names_format_profile"))
    			incrementLevelNamesFormatProfile(context);
		else if (settingName.equals("names_format_tree"))
    			incrementLevelNamesFormatTree(context);
    	else if (settingName.equals("names_format_list"))
			incrementLevelNamesFormatList(context);
    	String value = "given family";
    	if (menuId == MENU_ITEM_ID_FAMILY_COMMA_GIVEN)
    		value = "family, given";
    	else if (menuId == MENU_ITEM_ID_FAMILY_CAPITAL_GIVEN)
    		value = "FAMILY given";
    	Utilities.putGlobalPref(context, settingName, value);
    	final Handler doneHandler = new Handler() { 
    	     @Override 
    	     public void handleMessage(Message msg) { 
    	    	 Utilities.recreateActivity(context);
    	     } 
    	};
    	if (settingName.equals("names_format_list")) {
    		final ProgressDialog progress = new ProgressDialog(context);
    		progress.setCancelable(false);
    		progress.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    		progress.setMessage("\n\nUpdating members names...");
    		progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    		progress.setProgress(0);
    		progress.setMax(100);
    		progressDialogSetProgressNumberFormat(progress);
    		progress.show();
        	
        	final Handler progressHandler = new Handler() { 
       	     @Override 
       	     public void handleMessage(Message msg) { 
       	    	 progress.setMessage("'" + msg.obj + "' Family" + "\n\nUpdating members names...");
       	     } 
        	};
        	final String valueF = value;
        	new Thread(new Runnable() { 
         	    public void run() {
        	    	List<String> families = Utilities.getMyFamilies(context);
        	    	for (String family: families) {
        	    		Message msg = new Message();
        	    		msg.obj = family;
        	    		progressHandler.sendMessage(msg);
        	    		FamilyDbSource dbManager = new FamilyDbSource(context, family);
        	    		dbManager.open();
        	    		dbManager.updateMembersNames(!valueF.equals("given family"), progress);
        	    		dbManager.close();

        	    	}
        	    	
        	    	progress.dismiss();  
        	        doneHandler.sendEmptyMessage(0);
         	    }
        	}).start();
    	} else {
    		new Thread(new Runnable() { 
         	    public void run() {
        	        doneHandler.sendEmptyMessage(0);
         	    }
        	}).start();
    	}
    }
    
    public static Dialog createNamesFormatDialog(final Activity context, int dialogId, 
    		final String settingName) {
    	final int MENU_ITEM_ID_FAMILY_COMMA_GIVEN = 2;
    	final int MENU_ITEM_ID_FAMILY_CAPITAL_GIVEN = 3;

        Resources resources = context.getResources(); 
        String formatDefault = "given family";
        if (settingName.equals("names_format_list"))
    		formatDefault = "family, given";
        String format = Utilities.getGlobalPref(context, settingName, formatDefault);
        IconContextMenu iconContextMenu = new IconContextMenu(context, dialogId);
        iconContextMenu.addItem(resources, "[" + context.getString(R.string.given_name) + "] [" +  
        		context.getString(R.string.family_name) + "]", 
        		format.equals("given family") ? 
        				R.drawable.selected : R.drawable.empty, 1);
        iconContextMenu.addItem(resources, "[" + context.getString(R.string.family_name) + "], [" + 
        		context.getString(R.string.given_name) + "]", 
        		format.equals("family, given") ? 
        				R.drawable.selected : R.drawable.empty, MENU_ITEM_ID_FAMILY_COMMA_GIVEN);
        iconContextMenu.addItem(resources, "[" + 
        		context.getString(R.string.family_name).toUpperCase() + "] [" + 
        		context.getString(R.string.given_name) + "]", 
        			format.equals("FAMILY given") ?  
                    	R.drawable.selected : R.drawable.empty, MENU_ITEM_ID_FAMILY_CAPITAL_GIVEN);
        
        iconContextMenu.setOnClickListener(new IconContextMenu.IconContextMenuOnClickListener() {			
			@Override
			public void onClick(final int menuId) {
				if (settingName.equals("names_format_list")) {
					final int menuIdF = menuId;
					DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
					    @Override
					    public void onClick(DialogInterface dialog, int which) {
					        switch (which){
					        case DialogInterface.BUTTON_POSITIVE:
					        	Utilities.createNamesFormatDialogAction(context, menuIdF, settingName, 
			        					MENU_ITEM_ID_FAMILY_COMMA_GIVEN, MENU_ITEM_ID_FAMILY_CAPITAL_GIVEN);
					            break;
					        }
					    }
					};
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setTitle("Names Format");
					builder.setMessage("Members names will be updated for all families. " +
							"This may take sometime.\n\nContinue?");
				builder.setPositiveButton(context.getString(R.string.yes), dialogClickListener);
					builder.setNegativeButton(context.getString(R.string.no), dialogClickListener);
					builder.show();
				} else {
					Utilities.createNamesFormatDialogAction(context, menuId, settingName, 
        					MENU_ITEM_ID_FAMILY_COMMA_GIVEN, MENU_ITEM_ID_FAMILY_CAPITAL_GIVEN);
				}
			}
		});
        
        return iconContextMenu.createMenu("");
    }
    
    public static void optionNamesFormat(Activity context, int dialogId) {
    	context.removeDialog(dialogId);
    	context.showDialog(dialogId);
    }
    
    public static String formatNameFamilyCapitalGiven(String name) {
    	String s = acceptNull(name);

    	Pattern pattern = Pattern.compile("/(.*)/");
		Matcher matcher = pattern.matcher(s);
		if (matcher.find()) {
			s = s.replaceFirst("/.*/", matcher.group(1).toUpperCase()).trim();
		}
    	
    	return s;
    }
    
    static String formatName(String name, String format) {
    	String s = acceptNull(name);
    	s = moveFamilyName(s, !format.equals("given family"));
    		
    	if (format.equals("given family"))
			s = s.replaceFirst("/(.*)/", "$1").trim();
    	else if (format.equals("family, given")) 
			s = s.replaceFirst("/(.*)/", "$1,").trim();
    	else if (format.equals("FAMILY given")) 
    		s = formatNameFamilyCapitalGiven(s);
    	
    	return s;    	
    } 
			
    static	String formatNameList(Context context, String name) {
    	return formatName(name, 
    			getGlobalPref(context, "names_format_list", "family, given"));
	}
	
    static String formatNameProfile(Context context, String name) {
    	return formatName(name, 
    			getGlobalPref(context, "names_format_profile", "given family"));
	}
		
	static String formatNameTree(Context context, String name) {
	        return formatName(name, 
	        		getGlobalPref(context, "names_format_tree", "given family"));
	}
	
	public static String moveFamilyName(String name, boolean familyNameFirst) {
    	String s = name.trim();
    	String nameNew;
		if (!familyNameFirst)
			nameNew = s.replaceFirst("/(.*)/(.+)", "$2 /$1/").trim();
		else 
			nameNew = s.replaceFirst("(.+)/(.*)/", "/$2/ $1").trim();
		return nameNew;
    }
    
    public static boolean registerDeviceIdTrial(Context context, 
    		boolean newAppVersion) {
    	return isFacebookLogedin(context) && (newAppVersion || isEmpty(getGlobalPref(context, "last_reg_device_id", "")));
    }

}
