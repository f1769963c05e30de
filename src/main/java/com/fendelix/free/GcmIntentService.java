package com.fendelix.free;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import com.fendelix.core.GcmBroadcastReceiver;
import com.google.android.gms.gcm.GoogleCloudMessaging;

/**
 * Handles GCM messages and shows a notification for shared families. */
public class GcmIntentService extends IntentService {

	/**
	 * Default constructor */
	public GcmIntentService() {
		super("GcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		// The getMessageType() intent parameter must be the intent you received
		// in your BroadcastReceiver.
		String messageType = gcm.getMessageType(intent);

		// Empty extras skip all handling, but the wake lock below is still released.
		if (!extras.isEmpty() ) { // has effect of unparcelling Bundle
			/*
			 * Filter messages based on message type. Since it is likely that
			 * GCM will be extended in the future with new message types, just
			 * ignore any message types you're not interested in, or that you
			 * don't recognize.
			 */
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
				Log.e("FendeLix", "Send error: " + extras.toString());
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
				Log.e("FendeLix", "Deleted messages on server: " + extras.toString());
				/**
				 * If it's a regular GCM message, do some work. */
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                Log.e("FendeLix", "Completed work @ " + SystemClock.elapsedRealtime());
                
				String toFbUserId = extras.getString("to_user_id");
				// A notification is shown only when the addressed user is logged in on this
				// device.
				if (Utilities.isFacebookLogedin(this, Utilities.fbIdFromUserId(toFbUserId))) {
					String familyName = extras.getString("family_name");
					String familyShareId = extras.getString("family_share_id");
					// Without a share id no notification is shown, since the forwarded intent
					// needs it to open the family.
					if (!Utilities.isEmpty(familyShareId)) {
						sendNotification(
							"Shared Family (" + familyName + ")",
							extras.getString("from_first_name") + " shared '" + familyName + "' family with you!", 
							familyShareId, familyName);
					}
				}

                Log.e("FendeLix", "Received: " + extras.toString());
            }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

	private void sendNotification(String shortTitle, String shortText, String familyShareId, String familyName) {
				
        // Extras don't count when Android compares intents, so each family gets a distinct action
        // to keep intents for different families from comparing equal.
        Intent toForward = new Intent(this, ForwardActivity.class);
        // Some preparatory work.
        toForward.putExtra("source", "sourceSharedFamilies");
        toForward.putExtra("familyShareId", familyShareId);
        toForward.putExtra("FamilyName", familyName);
        // Distinct action per shared family
        toForward.setAction("ACTION:" + familyShareId);
        
        // Using the share id's hash means a repeat share of the same family replaces its earlier
        // notification; two different ids can still collide.
        Utilities.showNotification(
            this, // context
            familyShareId.hashCode(), // notificationId
            shortTitle, // shortTitle
            shortText, // shortText
            shortText, // longtTxt
            toForward);
    }
}
