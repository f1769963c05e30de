/*
 * Calls Utilities.remindersToggle on any received broadcast, passing an empty string, the current
 * isFamilyRemindersEnabledFound result and true.
 */
package com.fendelix.free;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Utilities.remindersToggle(context, "", Utilities.isFamilyRemindersEnabledFound(context), true);
	}
}
