package com.belravik.view.maps;

/**
 * Receives CabMapView's events: 4 a fix outside the city, 8 low cab activity, 32 a car service's
 * phone icon tapped (text "id\tphone"), 64 the survey reminder tapped (text the survey URI).
 */
public interface CabMapListener {
	public void onCabMapEvent(CabMapEvent event);

	public static class CabMapEvent {
		private final int type;
		private final long time;
		private final String text;

		public CabMapEvent(int type, long time, String text) {
			this.type = type;
			this.time = time;
			this.text = text;
		}

		public int getType() {
			return type;
		}

		public long getTime() {
			return time;
		}

		public String getText() {
			return text;
		}
	}
}
