package com.jalteren.liquidlight.core.ui;

import android.app.Activity;
import android.os.Bundle;

/**
 * The wallpaper's settings screen, opened by the wallpaper chooser.
 */
public class SettingsActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
	}
}
