/*
 * Applies the language stored under "localeLang" in the "FendeLix" preferences to the app's
 * resources, both at startup and after each configuration change, so that choice overrides the
 * device language.
 */
package com.fendelix.free;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.Log;

import java.util.Locale;

public class FendeLix extends Application {
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Log.e("FendeLix","FendeLix::onConfigurationChanged");
		// A configuration change can bring back the system locale, so the stored language is
		// applied again.
		updateLanguage(this,newConfig);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		Log.e("FendeLix","FendeLix::onCreate");
		
		updateLanguage(this,getBaseContext().getResources().getConfiguration());
		getResources().updateConfiguration(getBaseContext().getResources().getConfiguration(), getBaseContext().getResources().getDisplayMetrics());
	}
	
	// update application language
	public static void updateLanguage(Context context,Configuration config) {
		String lang = context.getSharedPreferences("FendeLix",MODE_PRIVATE).getString("localeLang", "");
		Log.e("FendeLix","Language: -> " + lang);
		
		Locale locale;
		// An empty stored value means no language was chosen, and the system locale is used
		// instead.
		if (lang.equals(""))
			locale = Resources.getSystem().getConfiguration().locale;
		else
			locale = new Locale(lang);
		Locale.setDefault(locale);
		Configuration superConfig = new Configuration(config);
		superConfig.locale = locale;
		((ContextWrapper)context).getBaseContext().getResources().updateConfiguration(superConfig, ((ContextWrapper)context).getBaseContext().getResources().getDisplayMetrics());
	};
}
