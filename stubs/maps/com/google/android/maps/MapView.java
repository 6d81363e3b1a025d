/*
 * Stand-in for Google Maps API v1's MapView (com.google.android.maps), which no registry serves:
 * a plain view group on a plain background, with no tiles. It keeps a centre and a zoom level,
 * places points by Web Mercator (256 px tiles), pans when dragged and, with built-in zoom controls
 * on, shows zoom buttons at its bottom from the first touch on. Robolectric empties Android's
 * ZoomButtonsController, so the buttons are a plain ZoomControls.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ZoomControls;

public class MapView extends ViewGroup {
	private static final int MIN_ZOOM = 1;
	private static final int MAX_ZOOM = 21;

	private GeoPoint center = new GeoPoint(0, 0);
	private int zoom = MIN_ZOOM;
	private boolean builtInZoomControls = false;
	private float lastX;
	private float lastY;
	private MapController controller;
	private ZoomControls zoomControls;
	private final ZoomButtons zoomButtons = new ZoomButtons();

	private final Projection projection = new Projection() {
		public Point toPixels(GeoPoint in, Point out) {
			if (out == null) {
				out = new Point();
			}
			double size = worldSize();
			out.x = (int) Math.round((x(in) - x(center)) * size + getWidth() / 2.0);
			out.y = (int) Math.round((y(in) - y(center)) * size + getHeight() / 2.0);
			return out;
		}
	};

	public MapView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public MapView(Context context, String apiKey) {
		super(context);
		init();
	}

	private void init() {
		setBackgroundColor(0xFFE8E4D8);
		controller = new MapController(this);
		zoomControls = new ZoomControls(getContext());
		zoomControls.setOnZoomInClickListener(new OnClickListener() {
			public void onClick(View v) {
				setZoom(zoom + 1);
			}
		});
		zoomControls.setOnZoomOutClickListener(new OnClickListener() {
			public void onClick(View v) {
				setZoom(zoom - 1);
			}
		});
	}

	/** Holds the zoom buttons, as Google Maps' ZoomButtonsController does. */
	public class ZoomButtons {
		public View getZoomControls() {
			return zoomControls;
		}
	}

	public MapController getController() {
		return controller;
	}

	public void setBuiltInZoomControls(boolean on) {
		builtInZoomControls = on;
	}

	public ZoomButtons getZoomButtonsController() {
		return zoomButtons;
	}

	public GeoPoint getMapCenter() {
		return center;
	}

	public int getZoomLevel() {
		return zoom;
	}

	public Projection getProjection() {
		return projection;
	}

	/** There are no tiles to load. */
	public void preLoad() {
	}

	int setZoom(int zoomLevel) {
		zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoomLevel));
		invalidate();
		return zoom;
	}

	void setCenter(GeoPoint point) {
		center = point;
		invalidate();
	}

	/** A drag moves the centre against the finger. */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (builtInZoomControls && zoomControls.getParent() == null) {
				addView(zoomControls);
			}
		} else {
			double size = worldSize();
			double cx = x(center) - (event.getX() - lastX) / size;
			double cy = y(center) - (event.getY() - lastY) / size;
			double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * cy))));
			setCenter(new GeoPoint((int) (lat * 1e6), (int) ((cx * 360 - 180) * 1e6)));
		}
		lastX = event.getX();
		lastY = event.getY();
		return true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		measureChildren(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.AT_MOST),
				MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.AT_MOST));
	}

	/** The zoom buttons sit at the bottom centre. */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int w = zoomControls.getMeasuredWidth();
		int h = zoomControls.getMeasuredHeight();
		zoomControls.layout((r - l - w) / 2, b - t - h, (r - l + w) / 2, b - t);
	}

	private double worldSize() {
		return 256.0 * (1 << zoom);
	}

	/** Web Mercator, as a fraction of the world's width: 0 at 180 W, 1 at 180 E. */
	private static double x(GeoPoint p) {
		return (p.getLongitudeE6() / 1e6 + 180) / 360;
	}

	/** Web Mercator, as a fraction of the world's height: 0 at the top, 0.5 at the equator. */
	private static double y(GeoPoint p) {
		double sin = Math.sin(Math.toRadians(p.getLatitudeE6() / 1e6));
		return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
	}
}
