/*
 * Pairs a group name with its theme map and a list of that map's keys taken once at construction,
 * in the map's key order, so positions can be mapped back to themes.
 */
package com.jalteren.liquidlight.core.ui;

import java.util.ArrayList;
import java.util.TreeMap;

public class ThemeGroup {
	public String name;
	public final ArrayList themeNames;
	public final TreeMap themes;

	public ThemeGroup(String name, TreeMap themes) {
		this.name = name;
		this.themes = themes;
		themeNames = new ArrayList(this.themes.keySet());
	}
}
