/*
 * Shows the preference screen from the XML resource and keeps the summary of four string
 * preferences set to a base text followed by the current value. The two custom image entries start
 * pickers through click listeners; their results come back with request code 2 for refraction and
 * 1 for reflection, and each picked image is scaled, saved as a private PNG file, and its file
 * name stored in the matching preference. Each preference change refreshes that entry's summary
 * and deletes the surface cache file, and a theme change also deletes both custom textures and
 * empties both image preferences. The change listener is only registered between onResume and
 * onPause.
 */
package com.jalteren.liquidlight.core.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.widget.Toast;

import com.jalteren.liquidlight.R;
import com.jalteren.liquidlight.core.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Iterator;

public class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
	private final String tag = "SettingsFragment";
	/**
	 * Maps a preference key to its base summary text; filled in onCreate, and only these keys get
	 * a built summary.
	 */
	private Hashtable<String, String> summaries;

	private String buildSummary(String key) {
		// String.valueOf turns a missing key into the text "null" instead of throwing; a base of
		// "Theme:" with the value "Blue" gives "Theme: Blue", and an unset value leaves a trailing
		// space.
		StringBuilder sbSummary = new StringBuilder(String.valueOf(summaries.get(key)));
		sbSummary.append(" ");
		// getString throws ClassCastException for a value that is not a String, so every key in
		// summaries must hold a string preference.
		String currentStringPref = getPreferenceManager().getSharedPreferences().getString(key, "");

		sbSummary.append(currentStringPref);
		return sbSummary.toString();
	}

	private void deleteCustomTextures() {
		// These names must match the file names that onActivityResult passes to
		// handleImageSelection.
		getActivity().getFileStreamPath("liquidlight_custom_texture_refract.png").delete();
		getActivity().getFileStreamPath("liquidlight_custom_texture_reflect.png").delete();
	}

	private void handleImageSelection(Intent data, String filename, int preferenceKeyId) {
		Uri uri = data.getData();
		if (null == uri) {
			Toast.makeText(getActivity().getBaseContext(), getActivity().getResources().getString(R.string.image_selection_path_error), Toast.LENGTH_LONG).show();
			return;
		}

		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
		SharedPreferences.Editor spEditor = sharedPrefs.edit();

		// Get image path, load up bitmap
		String filePath = getPathFromUri(uri);
		BitmapFactory.Options bfo = new BitmapFactory.Options();
		// inScaled false keeps the file's pixel size instead of scaling it for screen density, and
		// ARGB_8888 keeps full colour and alpha.
		bfo.inScaled = false;
		bfo.inJustDecodeBounds = false;
		bfo.inPreferredConfig = Bitmap.Config.ARGB_8888;
		bfo.inDither = true;
		Bitmap bitmap = BitmapFactory.decodeFile(filePath, bfo);
		if (null == bitmap) {
			Toast.makeText(getActivity().getBaseContext(),
					getActivity().getResources().getString(R.string.image_selection_load_error),
					Toast.LENGTH_LONG).show();
			return;
		}

		// Scale image to desired size, and compress into output stream
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		try {
			// The image is stretched to 512 by 512 whatever its aspect ratio; PNG is lossless, so
			// the quality value of 40 has no effect.
			Bitmap.createScaledBitmap(bitmap, 512, 512,
					true).compress(Bitmap.CompressFormat.PNG, 40, stream);

			// Save out as internal file; the file is closed even when the write fails
			try (FileOutputStream fos = getActivity().openFileOutput(filename, Context.MODE_PRIVATE)) {
				fos.write(stream.toByteArray());
			}
			stream.close();
		} catch (IOException e) {
			e.printStackTrace();
			Toast.makeText(getActivity().getBaseContext(),
					getActivity().getResources().getString(R.string.image_selection_save_error),
					Toast.LENGTH_LONG).show();
			// On a save failure the preference is left unchanged.
			return;
		}
		Toast.makeText(getActivity().getBaseContext(),
				getActivity().getResources().getString(R.string.image_selection_success),
				Toast.LENGTH_LONG).show();

		// Get actual image filename only
		String filename_only = filePath.substring(filePath.lastIndexOf("/") + 1);

		// Set that preference so that it shows
		spEditor.putString(getResources().getString(preferenceKeyId), filename_only);
		// commit writes synchronously, so the summary built just below already reads the new
		// value.
		spEditor.commit();
		// The result arrives before onResume, while the listener is unregistered, so the change
		// is handed on here.
		onSharedPreferenceChanged(sharedPrefs, getResources().getString(preferenceKeyId));
	}

	private void updateSummaries() {

		Iterator<String> it = summaries.keySet().iterator();

		// iterate the summary strings and update them all
		while (it.hasNext()) {
			String key = it.next();

			Logger.info(tag, "Getting preference key: " + key + "...");
			// A key with no matching preference is logged and the loop goes on with the others.
			Preference p = findPreference(key);
			Logger.info(tag, "Setting summary for key...");

			if (p != null) {
				String text = buildSummary(key);
				p.setSummary(text);
			} else {
				Logger.error(tag, "Preference for key: " + key + " was not found!");
			}
		}
	}

	/**
	 * Reads the file path from the DATA column of the first row returned for the URI. Returns null
	 * when the provider gives no cursor, no such column or no row.
	 */
	public String getPathFromUri(Uri uri) {
		String[] projection = { MediaStore.Images.Media.DATA };
		// Only the DATA column is requested; the cursor is closed in the finally block whether or
		// not a row was read.
		Cursor cursor = getActivity().getContentResolver().query(uri, projection, null, null, null);
		if (cursor == null) {
			return null;
		}
		String s = null;
		try {
			int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
			if (column_index >= 0 && cursor.moveToFirst()) {
				s = cursor.getString(column_index);
			}
		} finally {
			cursor.close();
		}
		return s;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Selected refraction image
		if (2 == requestCode) {
			// A cancelled picker returns here and changes nothing.
			if (Activity.RESULT_OK != resultCode) {
				return;
			}
			handleImageSelection(data, "liquidlight_custom_texture_refract.png",
					R.string.settings_key_custom_image_refract);
		}

		// Selected reflection image
		else if (1 == requestCode) {
			if (Activity.RESULT_OK != resultCode) {
				return;
			}
			handleImageSelection(data, "liquidlight_custom_texture_reflect.png",
					R.string.settings_key_custom_image_reflect);

		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// always call super
		super.onCreate(savedInstanceState);
		Resources res = getResources();

		// Load the preferences from an XML res... this gives us the defaults
		// too!
		Logger.info(tag, "Adding preferences from resource file...");
		addPreferencesFromResource(R.xml.preferences);

		// set default values if not already set
		if (getActivity() != null) {
			Logger.info(tag, "Setting default parameter values...");
			// With false, defaults are written only for preferences that have no value yet.
			PreferenceManager.setDefaultValues(getActivity(), R.xml.preferences, false);
		}

		// create the hashtable for the default summary strings
		Logger.info(tag, "Building hashtable of dynamic preference summaries...");
		// summaries must be filled before updateSummaries and before any change callback, since
		// both read it.
		summaries = new Hashtable<String, String>();
		summaries.put(res.getString(R.string.settings_key_surface_scaling),
				res.getString(R.string.settings_summary_surface_scaling));
		summaries.put(res.getString(R.string.settings_key_custom_image_refract),
				res.getString(R.string.settings_summary_custom_image_refract));
		summaries.put(res.getString(R.string.settings_key_custom_image_reflect),
				res.getString(R.string.settings_summary_custom_image_reflect));
		summaries.put(res.getString(R.string.settings_key_theme),
				res.getString(R.string.settings_summary_theme));

		// set the default summary text
		Logger.info(tag, "Setting default summary strings...");
		updateSummaries();
		Logger.info(tag, "...done");

		// Start intent for selection of refraction image
		Preference customSelectionDialogBtn = getPreferenceManager()
				.findPreference(res.getString(R.string.settings_key_custom_image_refract));
		if (customSelectionDialogBtn != null) {
			// The listener gets this fragment, so the picker's result is delivered to
			// onActivityResult here.
			customSelectionDialogBtn.setOnPreferenceClickListener(new RefractImageClickListener(this));
		}

		// Start intent for selection of reflection image
		Preference customSelectionDialogReflectBtn = getPreferenceManager()
				.findPreference(res.getString(R.string.settings_key_custom_image_reflect));
		if (customSelectionDialogReflectBtn != null) {
			customSelectionDialogReflectBtn.setOnPreferenceClickListener(new ReflectImageClickListener(this));
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		Logger.debug(tag, "onPause()");
		// stop listening for preference changes
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		Logger.debug(tag, "onResume()");
		// Paired with the unregister in onPause, so changes made while the screen is hidden are
		// not reported here.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

		// Only keys in summaries get their summary rebuilt; the steps below run for every key.
		if (summaries.containsKey(key)) {
			Logger.debug(tag, "Setting the preference summary for " + key);
			Preference p = findPreference(key);
			if (p != null) {
				p.setSummary(buildSummary(key));
			}
		}

		// grab a handle to the cache file
		File f = getActivity().getApplicationContext().getFileStreamPath("liquidlight_surface.cache");
		// Any preference change, in summaries or not, deletes the cache file, so no frames made
		// with old settings are reused.
		if (f.exists()) {
			Logger.debug(tag, "Deleting the animation cache due to preference change");
			f.delete();
		}

		Logger.debug(tag, "onSharedPreferenceChanged( " + key + ")");

		Resources res = getActivity().getApplicationContext().getResources();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
		// Compared without regard to case; the other steps below run only for the theme key.
		if (key.equalsIgnoreCase(res.getString(R.string.settings_key_theme))) {
			deleteCustomTextures();
			// Each commit can call this method again for an image key, which refreshes its summary
			// and deletes the cache; the theme branch is not taken again, so this does not loop.
			prefs.edit()
					.putString(res.getString(R.string.settings_key_custom_image_reflect), "")
					.commit();
			prefs.edit()
					.putString(res.getString(R.string.settings_key_custom_image_refract), "")
					.commit();
		}
	}
}
