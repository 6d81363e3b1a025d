package com.belravik.view.compass;

import android.location.Location;

import com.belravik.data.BelravikData;

import java.util.Vector;

/**
 * One radar wedge: the corners in its direction and the best of them, whose name and location it
 * shows and whose score, 0 to 100, gives its 1 to 10 stars.
 */
public class CompassCornerInfo {
	public int stars = 0;
	public String name = null;
	public Location location = null;

	private BelravikData best = null;
	private boolean highlight = false;

	public CompassCornerInfo(Vector<BelravikData> corners, Location from) {
		for (BelravikData corner : corners) {
			if (best == null || corner.getScore() > best.getScore()) {
				best = corner;
			}
		}
		if (best != null) {
			show(best);
		}
	}

	public boolean isValid() {
		return best != null;
	}

	public boolean getHighlight() {
		return highlight;
	}

	public void setHighlight(boolean highlight) {
		this.highlight = highlight;
	}

	public BelravikData getBest() {
		return best;
	}

	/** Puts back the corner that was selected before a refresh, as this wedge's shown and highlighted one. */
	public void addSelectedCorner(BelravikData corner) {
		show(corner);
		highlight = true;
	}

	private void show(BelravikData corner) {
		best = corner;
		stars = 1 + corner.getScore() * 9 / 100;
		name = corner.getStreetCorner();
		location = new Location(name);
		location.setLatitude(corner.getLat());
		location.setLongitude(corner.getLon());
	}
}
