/*
 * Holds an item of type 3, built from the service's name and info fields. Its bubble shows the
 * name above the info text, and its marker is the group ride drawable from the shared provider.
 */
package com.belravik.data;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import com.belravik.R;
import com.belravik.view.DrawableProvider;

/**
 * A shared ride that riders can join; its marker hangs above its point.
 */
public class GroupRideData extends Data {
	private final String name;
	private final String info;

	public GroupRideData(String id, String name, String info, double lat, double lon) {
		super(id, lat, lon);
		this.name = name;
		this.info = info;
	}

	@Override
	public int getType() {
		return 3;
	}

	@Override
	public Drawable getIcon(Resources resources) {
		return DrawableProvider.getInstance().getDrawable(resources, R.drawable.groupride);
	}

	@Override
	public String getInfo() {
		return name;
	}

	@Override
	public String getSubInfo() {
		return info;
	}
}
