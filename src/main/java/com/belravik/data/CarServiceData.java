package com.belravik.data;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import com.belravik.R;
import com.belravik.view.DrawableProvider;

/**
 * A car service to call; its bubble shows a phone icon.
 */
public class CarServiceData extends Data {
	private final String name;
	private final String phone;

	public CarServiceData(String id, String name, String phone, double lat, double lon) {
		super(id, lat, lon);
		this.name = name;
		this.phone = phone;
	}

	@Override
	public int getType() {
		return 2;
	}

	public String getPhone() {
		return phone;
	}

	/** Loads the phone icon too, which the bubble asks for with null resources. */
	@Override
	public Drawable getIcon(Resources resources) {
		getPhoneIcon(resources);
		return DrawableProvider.getInstance().getDrawable(resources, R.drawable.carservice);
	}

	public Drawable getPhoneIcon(Resources resources) {
		return DrawableProvider.getInstance().getDrawable(resources, R.drawable.phone);
	}

	@Override
	public String getInfo() {
		return name;
	}

	@Override
	public String getSubInfo() {
		return phone;
	}
}
