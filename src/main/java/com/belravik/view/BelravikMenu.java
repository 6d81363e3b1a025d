/*
 * Builds the options menu for whichever view is showing. The map view gets a toggle item plus
 * location and time items, and the compass view gets a toggle back to the map. Every view gets
 * settings, share and about items. The map's toggle stays greyed out unless the compass is forced
 * on or the map's current accuracy passes the checks below.
 */
package com.belravik.view;

import android.view.Menu;
import android.view.MenuItem;

import com.belravik.Belravik;
import com.belravik.R;
import com.belravik.view.maps.CabMapView;

public class BelravikMenu {
	public static final int DIALOG_TIMESELECT = 0;	
	/**
	 * Item ids are consecutive offsets from Menu.FIRST. Both toggle items use ITEM_TOGGLEVIEW, so
	 * one handler serves both "Radar" and "Map".
	 */
	public static final int ITEM_MYLOCATION = Menu.FIRST;
	public static final int ITEM_TOGGLEVIEW = Menu.FIRST + 1;
	public static final int ITEM_TIMESELECT = Menu.FIRST + 2;
	public static final int ITEM_ABOUT = Menu.FIRST + 3;
	public static final int ITEM_PREFS = Menu.FIRST + 4;
	public static final int ITEM_EXIT = Menu.FIRST + 5;
	public static final int ITEM_TELL_FRIEND = Menu.FIRST + 6;
	
	private static final String LABEL_MYLOCATION = "My Location";
	private static final String LABEL_TIMESELECT = "Change Time";
	private static final String LABEL_ABOUT = "About";
	private static final String LABEL_PREFS = "Settings";
	private static final String LABEL_TELL_FRIEND = "Tell A Friend";
	
	public static boolean createOptionsMenu(Menu menu, int whichView) {
		if ( whichView == R.id.cabmapview) {
			MenuItem mi = menu.add(Menu.NONE, ITEM_TOGGLEVIEW, Menu.NONE, "Radar");
			mi.setIcon(android.R.drawable.ic_menu_compass);
			// The toggle starts disabled: an accuracy of 30 enables it, while 80 or 0 leave it off
			// unless the value is exactly -10012.0F.
			mi.setEnabled(false);
			if (!Belravik.alwaysShowCompass) {
				if (CabMapView.currentAccuracy > 0) {
					if (CabMapView.currentAccuracy < 50) mi.setEnabled(true);	
				}
				else if (CabMapView.currentAccuracy == -10012.0F) {
					mi.setEnabled(true);
				}
			}
			else {
				mi.setEnabled(true);
			}
			menu.add(Menu.NONE, ITEM_MYLOCATION, Menu.NONE, LABEL_MYLOCATION).setIcon(android.R.drawable.ic_menu_mylocation);
			menu.add(Menu.NONE, ITEM_TIMESELECT, Menu.NONE, LABEL_TIMESELECT).setIcon(android.R.drawable.ic_menu_my_calendar);
		}
		else if ( whichView == R.id.compassview) {
			menu.add(Menu.NONE, ITEM_TOGGLEVIEW, Menu.NONE, "Map").setIcon(android.R.drawable.ic_menu_mapmode);
		}
		{
			menu.add(Menu.NONE, ITEM_PREFS, Menu.NONE, LABEL_PREFS).setIcon(android.R.drawable.ic_menu_preferences);
			menu.add(Menu.NONE, ITEM_TELL_FRIEND, Menu.NONE, LABEL_TELL_FRIEND).setIcon(android.R.drawable.ic_menu_share);
			menu.add(Menu.NONE, ITEM_ABOUT, Menu.NONE, LABEL_ABOUT).setIcon(android.R.drawable.ic_menu_agenda);
		}
		
		// Returning true lets the menu be shown.
		return true;
	}
}
