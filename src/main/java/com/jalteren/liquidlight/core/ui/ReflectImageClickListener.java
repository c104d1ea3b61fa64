package com.jalteren.liquidlight.core.ui;

import android.content.Intent;
import android.preference.Preference;
import android.provider.MediaStore;

/**
 * Asks the gallery for the custom reflection image; SettingsFragment.onActivityResult takes the
 * result under request code 1.
 */
class ReflectImageClickListener implements Preference.OnPreferenceClickListener {
	private final SettingsFragment fragment;

	ReflectImageClickListener(SettingsFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		fragment.startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 1);
		return true;
	}
}
