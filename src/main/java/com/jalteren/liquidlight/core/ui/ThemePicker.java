/*
 * Shows a dialog with every theme from Theme.getThemeGroups in an expandable list, one group per
 * key in sorted order with all groups expanded. Picking a theme saves its name and dismisses the
 * dialog at once; the positive button is removed, so a tap on a theme is the way to choose. The
 * list is rebuilt each time the dialog view is created.
 */
package com.jalteren.liquidlight.core.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ExpandableListView;

import com.jalteren.liquidlight.core.Theme;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeMap;

public class ThemePicker extends DialogPreference {

	private ArrayList<ThemeGroup> groups;
	/**
	 * Last theme name handed to setSelectedTheme; starts as null.
	 */
	private String selectedTheme;

	public void setSelectedTheme(String selectedTheme) {
		// A change listener is asked first and may refuse the new theme.
		if (callChangeListener(selectedTheme) && shouldPersist()) {
			persistString(selectedTheme);
		}
		if (selectedTheme != this.selectedTheme) {
			this.selectedTheme = selectedTheme;
			notifyChanged();
		}
		// getDialog is only non-null while the dialog is shown, as it is when a theme row is
		// tapped; dismissing without a button press closes the dialog with a negative result.
		getDialog().dismiss();

	}

	public ThemePicker(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ThemePicker(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected View onCreateDialogView() {

		ExpandableListView elv = new ExpandableListView(getContext());

		// groups is rebuilt each time the dialog view is created, so themes added since the last
		// opening are included.
		groups = new ArrayList<ThemeGroup>();
		// TreeMap keys come back sorted, so groups appear in name order, and within each group
		// themes follow their map's key order.
		final TreeMap<String, TreeMap<String, Theme>> tm = Theme.getThemeGroups(getContext());
		final Iterator<String> it = tm.keySet().iterator();
		while (it.hasNext()) {
			String group = it.next();
			groups.add(new ThemeGroup(group, tm.get(group)));
		}

		final ThemeAdapter elva = new ThemeAdapter(getContext(), groups);
		elv.setAdapter(elva);
		// Every group is expanded so all themes are visible at once.
		for (int i = 0; i < elva.getGroupCount(); i++) {
			elv.expandGroup(i);
		}
		elv.setOnChildClickListener(new ThemeClickListener(this, elva));

		return elv;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		// A positive result asks the change listener a second time before saving again through
		// setSelectedTheme.
		if (positiveResult) {
			if (callChangeListener(selectedTheme)) {
				setSelectedTheme(selectedTheme);
			}
		}
		super.onDialogClosed(positiveResult);
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		super.onPrepareDialogBuilder(builder);
		// A null label removes the positive button from the dialog.
		builder.setPositiveButton(null, null);
	}

}
