/*
 * Remembers, per hint type, whether a hint was shown, as booleans in the private "hints"
 * preferences; an unset type reads as not displayed.
 */
package com.quarolin.lite.manager;

import android.content.Context;
import android.content.SharedPreferences;

public class HintManager {
	
	public static final String PREF_HINT_GALLERY_LONGTAP="hint_gallery_longtap";

	private SharedPreferences prefs;
	public HintManager(Context context){
		prefs = context.getSharedPreferences("hints", Context.MODE_PRIVATE);
	}
	public void setDisplayed(String type, boolean val){
		prefs.edit().putBoolean(type, val).commit();
	}
	public boolean wasDisplayed(String type){
		return prefs.getBoolean(type, false);
	}
}
