package com.jalteren.liquidlight.core.ui;

import android.content.Intent;
import android.preference.Preference;
import android.provider.MediaStore;

/**
 * Asks the gallery for the custom refraction image; SettingsFragment.onActivityResult takes the
 * result under request code 2.
 */
class RefractImageClickListener implements Preference.OnPreferenceClickListener {
	private final SettingsFragment fragment;

	RefractImageClickListener(SettingsFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		fragment.startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 2);
		return true;
	}
}
