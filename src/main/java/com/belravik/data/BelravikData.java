/*
 * Holds one corner from the data service's answer. The base class keeps the id and coordinates,
 * and this class adds the corner name and score. Its bubble shows the name over a score line.
 */
package com.belravik.data;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import com.belravik.R;
import com.belravik.view.DrawableProvider;

/**
 * A street corner and its score, 0 to 100, for hailing a cab at the asked hour.
 */
public class BelravikData extends Data {
	private final String streetCorner;
	private final int score;

	public BelravikData(String id, String streetCorner, double lat, double lon, int score) {
		super(id, lat, lon);
		this.streetCorner = streetCorner;
		this.score = score;
	}

	@Override
	public int getType() {
		// Matches the case in DataQueryBot.parse that builds this class; equals compares it along
		// with the id.
		return 1;
	}

	public String getStreetCorner() {
		return streetCorner;
	}

	public int getScore() {
		return score;
	}

	@Override
	public Drawable getIcon(Resources resources) {
		return DrawableProvider.getInstance().getDrawable(resources, R.drawable.cab);
	}

	@Override
	public String getInfo() {
		return streetCorner;
	}

	@Override
	public String getSubInfo() {
		// A score of 73 reads "Cab score 73 of 100 at this hour".
		return "Cab score " + score + " of 100 at this hour";
	}
}
