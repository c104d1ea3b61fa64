/*
 * Handles a tap on a theme row: it finds the Theme through the adapter and passes its name to the
 * picker, which saves it and closes the dialog.
 */
package com.jalteren.liquidlight.core.ui;

import android.view.View;
import android.widget.ExpandableListView;

import com.jalteren.liquidlight.core.Theme;

class ThemeClickListener implements ExpandableListView.OnChildClickListener {
	final ThemePicker picker;
	private final ThemeAdapter adapter;

	ThemeClickListener(ThemePicker themePicker, ThemeAdapter adapter) {
		this.picker = themePicker;
		this.adapter = adapter;
	}

	@Override
	public boolean onChildClick(ExpandableListView parent,
			View v,
			int groupPosition,
			int childPosition,
			long id) {

		Theme selectedTheme = (Theme) adapter.getChild(groupPosition, childPosition);
		picker.setSelectedTheme(selectedTheme.name);
		// Returning false reports the click as not consumed, so the list still runs its own click
		// handling.
		return false;
	}
}
