/*
 * Feeds an ExpandableListView from a list of ThemeGroup objects: each group row is a checked text
 * header with the group name, ticked while expanded, and each child row shows one Theme's name,
 * description and preview image. Children are found by position in the group's name list and then
 * looked up in its theme map. All ids are 0 and hasStableIds reports false.
 */
package com.jalteren.liquidlight.core.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalteren.liquidlight.R;
import com.jalteren.liquidlight.core.Theme;

import java.util.ArrayList;

public class ThemeAdapter extends BaseExpandableListAdapter {
	private final Context context;
	/**
	 * Raw list whose elements are cast to ThemeGroup, so it must hold only ThemeGroup objects.
	 */
	private final ArrayList groups;

	public ThemeAdapter(Context context, ArrayList groups) {
		this.context = context;
		this.groups = groups;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		ThemeGroup tg = (ThemeGroup) getGroup(groupPosition);
		// Position picks a name from themeNames, and the name picks the Theme; for names [A, B],
		// child 1 returns the theme stored under "B".
		return tg.themes.get(tg.themeNames.get(childPosition));
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Every child and group id is 0, which is why hasStableIds returns false.
		return 0;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
			View convertView, ViewGroup parent) {

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		Theme t = (Theme) getChild(groupPosition, childPosition);

		// A new row is inflated on each call and the passed convertView is not reused.
		convertView = inflater.inflate(R.layout.theme_list_item, parent, false);

		TextView themeName = convertView.findViewById(R.id.themeName);
		TextView themeDescription = convertView.findViewById(R.id.themeDescription);
		ImageView themeImage = convertView.findViewById(R.id.themeImage);

		themeDescription.setText(t.description);
		themeName.setText(t.name);
		// The preview id is resolved with the theme's own Resources, not with this adapter's
		// context.
		themeImage.setBackground(t.resources.getDrawable(t.previewImage));

		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		ThemeGroup tg = (ThemeGroup) getGroup(groupPosition);
		return tg.themeNames.size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groups.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return groups.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return 0;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
			ViewGroup parent) {

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		if (convertView == null) {
			// A recycled view is reused when one is passed; the layout's root must be a
			// CheckedTextView for the casts below.
			convertView = inflater.inflate(R.layout.theme_listrow_group, null);
		}
		ThemeGroup group = (ThemeGroup) getGroup(groupPosition);
		((CheckedTextView) convertView).setText(group.name);
		((CheckedTextView) convertView).setChecked(isExpanded);
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

}
