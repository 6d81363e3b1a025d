/*
 * Shows a map that asks for ride data around either the device's location or a point the user has
 * dragged to, and draws the results as markers, info bubbles and overlays. Location fixes go from
 * onLocationChanged through setMostRecentLocation into updateLookupLocation, which centers the map
 * and asks DataQueryBot for data. The reply comes back through onNewData, which splits it into
 * main markers, group rides, the top cab and the top car service, and draw then paints them.
 * dispatchTouchEvent turns taps and drags into selection, zooming and new lookups, and sends
 * CabMapEvent codes to listeners added with addListener. The host calls onResume, onPause and
 * onStop in step with its lifecycle, and it must call setSharedPreferencesManager first, because
 * the preference fallback and the save in onPause depend on it. A shake shows a flashlight view
 * and plays a sound, and the map draws nothing while that view is shown.
 */
package com.belravik.view.maps;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.belravik.Belravik;
import com.belravik.BelravikConstants;
import com.belravik.R;
import com.belravik.SharedPreferencesManager;
import com.belravik.data.BelravikData;
import com.belravik.data.BelravikDataListener;
import com.belravik.data.CarServiceData;
import com.belravik.data.Data;
import com.belravik.data.DataQueryBot;
import com.belravik.spatiotemporal.AccelerometerEar;
import com.belravik.spatiotemporal.AccelerometerReader;
import com.belravik.view.DrawableProvider;
import com.belravik.view.FlashlightView;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.ralralio.api.MacrosenseApi;
import com.ralralio.api.MacrosenseDataListener;
import com.ralralio.api.location.LocationService;
import com.ralralio.api.location.LocationServicesDisabledException;
import com.ralralio.api.requests.ResponseReport;
import com.ralralio.api.requests.data.SurveyQuestionData;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Map view showing cab and car service data around the user's location
 * or the map center the user dragged to.
 */
public class CabMapView extends MapView implements LocationListener, BelravikDataListener, MacrosenseDataListener, AccelerometerEar{

    /**
     * Accuracy in meters of the last accepted fix inside NYC, or -10012 after a fix outside NYC
     * was replaced by a fallback; it stays at -1 until the first fix arrives. The field is static,
     * so every instance and outside reader share one value.
     */
    public static float currentAccuracy = -1;
    /**
     * Point the map shows when it is not following the device, with its time set to when that
     * point was chosen; it is null while the map follows the device. The field is static and
     * shared.
     */
    public static Location dragCenter = null;
	private AccelerometerReader acc;
	/**
	 * Listeners receive each event synchronously, in the order they were added.
	 */
	private ArrayList<CabMapListener> observer = new ArrayList<CabMapListener>(1);
	private MapController mapController;
	/**
	 * True once a drag or tap has moved the map center at least minDataDistance from the last data
	 * center. It stops fixes from re-centering the map and is cleared only by followUserLocation.
	 */
	private boolean isUserDraggingMap = false;
	/**
	 * Last accepted fix, or the fallback that replaced a fix outside NYC; followUserLocation and
	 * reloadLookupLocation look up data for it.
	 */
	private Location mostRecentLocation = null;
	/**
	 * Last location sent to DataQueryBot, whatever its source; onPause saves it to preferences.
	 */
	private Location lastShownMapLocation = null;
	private List<Data> mostRecentData = null;
	private List<Data> mostRecentGroupRideData = null;
	private BelravikData topCab = null;
	private CarServiceData topCarservice = null;
	private boolean flashing = false;
	/**
	 * Starts high so the first network fixes are accepted before any GPS fix has been seen.
	 */
	private int subsequentNonGpsLocationFixes = 10000;
	private int screenDensity = 0;
	private LocationService locationService;
	private ArrayList<CabMapNotificationBox> notificationBoxes = new ArrayList<CabMapNotificationBox>();
	  
	/**
	 * When above zero, every data request uses this time instead of the location's time, and a
	 * notice with that time is shown.
	 */
	private long userDefinedTimeStamp = 0;
	
	private View flashlight;
		
	private Drawable surveyReminder = null;
	private String surveyQuestionUri = null;
	/**
	 * Long.MAX_VALUE keeps the survey popup hidden; draw shows it once the current time reaches
	 * this value.
	 */
	private long startShowingSurveyPopUpAt = Long.MAX_VALUE;
	private Drawable surveyReminderBuddy = null;
	/**
	 * Lets the out-of-NYC toast appear only once until a fix inside NYC sets it back to true.
	 */
	private boolean showOutOfNYMessage = true;
	private Context myContext;
	
	private SharedPreferencesManager sharedPreferencesManager = null;
	
	public CabMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        myContext = context;
        init();
    }
	
	public CabMapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        myContext = context;
        init();
    }
	
	public CabMapView(Context context, String apiKey) {
		super(context, apiKey);
		myContext = context;
		init();
	}

	/**
	 * Every constructor calls this once, after super has built the map view.
	 */
	private void init() {
		this.mapController = this.getController();
		this.setBuiltInZoomControls(true);
		this.preLoad();
		
		// The answer arrives later through onMacrosenseData, which stores the survey URI.
		MacrosenseApi.getInstance().getSurveyQuestion(this);
		
		// Eight seconds after construction (1 * 8 * 1000 ms), the popup is timed only if a survey
		// URI has already arrived. A URI that arrives later leaves startShowingSurveyPopUpAt at
		// Long.MAX_VALUE. The repaint covers only the bottom half of the view, where the popup
		// sits.
		Handler h = new Handler() {
			public void handleMessage(Message msg) {
				if (surveyQuestionUri != null) {
					startShowingSurveyPopUpAt = System.currentTimeMillis();					
					invalidate(0, getHeight() / 2, getWidth(), getHeight());
				}
			}
		};
		h.sendMessageDelayed(new Message(), 1 * 8 * 1000);
	}
	
	
	public void setZoomlevel(int zoomlevel) {
		this.mapController.setZoom(zoomlevel);
	}
	
	public void setScreenDensity(int density) {
		screenDensity = density;
	}
	
    public void onStart() {
    }
    
	public void onRestart() {
		
	}
	
	/**
	 * Picks a start location from the location service, then from saved preferences, then from
	 * BelravikConstants.defaultLocation. It passes false, so the start point is treated as a
	 * chosen point: dragCenter is set and no out-of-NYC toast appears.
	 */
	public void onResume() throws NullPointerException, SecurityException, LocationServicesDisabledException {
		Location thisMostRecentLocation = null;
		if (this.locationService != null) {
			
			try {
				// When location services are off, the toast is shown and the method still asks the
				// service for its latest fix.
				this.locationService.addListener(this);
			} catch (LocationServicesDisabledException e) {
				Toast.makeText(this.myContext, "Please enable the location services of your device to enable BelraVik to help you find a cab.", Toast.LENGTH_LONG).show();
			}
			thisMostRecentLocation = this.locationService.getMostRecentLocation();
		} 
		if (thisMostRecentLocation == null) {
			// Needs setSharedPreferencesManager to have been called, because the manager is used
			// without a null check.
			thisMostRecentLocation = getLocationFromPreferences();
		}
		if (thisMostRecentLocation == null) {
			thisMostRecentLocation = BelravikConstants.defaultLocation;
		}
		updateLookupLocation(thisMostRecentLocation, false);

		// Registers for shake callbacks; onAccelUp then starts the flashlight and the whistle.
		acc = AccelerometerReader.getInstance(this.myContext);
		acc.addAccelerometerEar(this);
	}
	
	/**
	 * Undoes onResume's registrations and frees the media player. It saves the last shown
	 * location, or the current map center if nothing has been shown yet.
	 */
	public void onPause() {
		if (locationService != null) {
			locationService.removeListener(this);
		}
		if (acc != null) {
			acc.removeAccelerometerEar(this);
		}
		// The next shake makes a new player.
		if (mp != null) {
			mp.release();
			mp = null;
		}
		this.storeLocationToPreferences(lastShownMapLocation);
	}
	
	/**
	 * Kills and drops the location service, so a later onResume skips it unless setLocationService
	 * is called again.
	 */
	public void onStop() {		
   		if (locationService != null) {
			locationService.kill(false);
			locationService = null;
 		}
	}
	
	/**
	 * A null argument is ignored, so this cannot clear the service; only onStop does that.
	 */
	public void setLocationService(LocationService lo) {
	    if (lo != null)
			locationService = lo;
	}

    
    public void addListener(CabMapListener listener) {
        if (listener != null)
            observer.add(listener);
    }
    
    public void setSharedPreferencesManager(SharedPreferencesManager manager) {
    	sharedPreferencesManager = manager;
    }
    
    /**
     * Returns false for null, or if the listener was never added.
     */
    public boolean removeListener(CabMapListener listener) {
        return listener != null ? observer.remove(listener) : false;
    }
	
    private void kickListeners(CabMapListener.CabMapEvent event) {
        for (CabMapListener o : observer)
            o.onCabMapEvent(event);     
    }
    
    /**
     * Does nothing unless the user had dragged the map. If no fix has been accepted yet,
     * mostRecentLocation is null and the second call ignores it, so only the dragging flag
     * changes.
     */
    public void followUserLocation() {
    	if (isUserDraggingMap) {
    		isUserDraggingMap = false;
    		updateLookupLocation(mostRecentLocation, true);
    	}
    }
    
    /**
     * A null location is ignored. Otherwise it shows the out-of-NYC toast at most once, only for a
     * device fix while the map is not dragged, and passes the fields on.
     */
    private void updateLookupLocation(Location location, boolean isThisDevicesLocation) {
    	if (location != null) {
        	if (isThisDevicesLocation && !isUserDraggingMap && !Belravik.isInNYC(location) && showOutOfNYMessage) {
        		Toast.makeText(this.getContext(), "You are outside of New York City.\nShowing you the default location.", Toast.LENGTH_LONG).show();
            	this.showOutOfNYMessage = false;
            }
        	updateLookupLocation(location.getLatitude(), location.getLongitude(), location.getAccuracy(), location.getTime(), isThisDevicesLocation);
    	}
    }
    
    /**
     * Sends the data request and pans the map. It records the point as lastShownMapLocation, and
     * also as dragCenter when the point is not the device's own.
     */
    private void updateLookupLocation(double lat, double lon, float accuracy, long timestamp, boolean isThisDevicesLocation) {	
    	// A user time stamp replaces the location's time and adds a one-pixel-high notice box at
    	// the bottom edge, for example "Showing cabs for Fri 5 pm". With no time stamp, all boxes
    	// are cleared, including the radar notice that onLocationChanged adds.
    	if (this.userDefinedTimeStamp > 0) {
    		timestamp = userDefinedTimeStamp;
    		
    		CabMapNotificationBox notificationBox = new CabMapNotificationBox();
    		notificationBox.setBounds(0, this.getHeight() - 1, this.getWidth(), this.getHeight());
    		
    		Paint paint = new Paint();
    		paint.setTextSize(20);
    		paint.setColor(Color.argb(255, 255, 255, 200));
    		paint.setAntiAlias(true);
    		
    		Calendar cal = Calendar.getInstance();
    		cal.setTimeInMillis(timestamp);
    		notificationBox.addText("Showing cabs for " + this.getUserTime(cal), paint);
    		
    		this.notificationBoxes.add(notificationBox);
    		this.invalidate(notificationBox.getBounds());
    		
    	} else {
    		this.notificationBoxes.clear();
    		this.invalidate();
    	}
    	

    	
    	// Always asks for the location's own coordinates, even when a user time stamp is set; the
    	// reply arrives in onNewData.
    	DataQueryBot.getInstance().requestData(this, MacrosenseApi.getInstance().getUserIdentifier(), lat, lon, accuracy, timestamp, isThisDevicesLocation, Belravik.alwaysShowCarService);
    	
    	// Converts degrees to microdegrees by truncation, for example 40.758896 becomes 40758896
    	// and -73.98513 becomes -73985130.
    	GeoPoint geoPoint = new GeoPoint((int) (lat * 1000000), (int) ( lon * 1000000));     
    	mapController.animateTo(geoPoint);
    	
    	Location location = new Location("Default");
    	location.setLatitude(lat);
    	location.setLongitude(lon);
    	location.setAccuracy(accuracy);
    	// Keeps the request time here; for a chosen point the next branch changes it on this same
    	// object.
    	location.setTime(timestamp);
    	lastShownMapLocation = location;
    	// lastShownMapLocation and dragCenter refer to the same object, so setting the time to now
    	// also changes the time that onPause saves.
    	if (!isThisDevicesLocation) {
    		location.setTime(new Date().getTime());
    		dragCenter = location;
    	} else {
    		// The map follows the device again, so the radar shows the device's fix.
    		dragCenter = null;
    	}
    }

    /** Requests data again, for the map center if the user dragged the map,
     * otherwise for the device's most recent location.
     */
    public void reloadLookupLocation() {
    	// A dragged map reloads its center with accuracy 0 and the current time. Otherwise it
    	// reloads the device's latest fix, which does nothing if no fix exists yet.
    	if (isUserDraggingMap) {
    		GeoPoint mapCenter = this.getMapCenter();
    		updateLookupLocation(mapCenter.getLatitudeE6() /1000000.0, mapCenter.getLongitudeE6() /1000000.0, 0f, System.currentTimeMillis(), false);
    	} else {
    		updateLookupLocation(this.mostRecentLocation, true);
    	}
    }
    
    @Override
    /**
     * Receives data objects from the DataQueryBot, sorts out the top cab, the top car service
     * and the group rides, and redraws the map.
     */
    public void onNewData(List<Data> data) {
    	// Counts type 1 entries; a null or empty list leaves every field unchanged but still gives
    	// the low-activity toast and event 8 below.
    	int cabDataCount = 0;
    	if (data != null && data.size() > 0) {
    		// Group rides go to a new list. mostRecentData keeps the caller's list itself, with
    		// the group rides taken out of it.
    		List<Data> mostRecentGroupRideData = new ArrayList<Data>();
    		
    		int len = data.size();

    		Data hoverData = this.hoverData;
    		BelravikData topCab = null;
    		CarServiceData topCarservice = null;


	   		// When more than one entry has the same type, the last one in list order becomes
	   		// topCab or topCarservice, since each match overwrites the previous one.
	   		for (int i = 0; i < len; i++) {
	   			Data current = data.get(i);
	   			// hack: if they are equal then set and then reinsert
	   			if (hoverData != null && current.equals(hoverData)) {
	   				hoverData = current;
	   			}
	   			// Type 1 entries are cast to BelravikData and type 2 entries to CarServiceData, so
	   			// those types must hold those classes.
	   			if (current.getType() == 1) {
	   				cabDataCount++;
	   				topCab = (BelravikData)current;
	   			} else if (current.getType() == 2) {
	   				topCarservice = (CarServiceData)current;
	   			} else if (current.getType() == 3) {
	   				// group rides are kept in their own list
	   				data.remove(i);
	   				// After a removal the next element has moved to index i, so i and len are
	   				// lowered to visit it. For example, with [cab, ride, car], the ride at 1 is
	   				// removed, i becomes 0 and len 2, and the car at index 1 is checked next.
	   				i--;
	   				len--;
	   				mostRecentGroupRideData.add(current);
	   			}
	   		}
	   		// If no new entry equaled the selected one, the old selected object is appended, so
	   		// its bubble stays on the map with the new data.
	   		if (hoverData != null && hoverData == this.hoverData) {
				data.add(hoverData);
			}
			this.hoverData = hoverData;
	   		this.topCab = topCab;
	   		this.topCarservice = topCarservice;
	   		

	   		this.mostRecentData = data;
	   		// A reply without group rides keeps the earlier group ride markers on the map.
	   		if (mostRecentGroupRideData.size() > 0) {
	   			this.mostRecentGroupRideData = mostRecentGroupRideData;
	   		}
	   		
	   		this.invalidate();
    	}
   		// Event 8 carries time 0 and no payload.
   		if (cabDataCount == 0) {
   			Toast.makeText(this.getContext(), "Low cab activity for this location.\nDrag the map to view other locations.", Toast.LENGTH_SHORT).show();
   			kickListeners(new CabMapListener.CabMapEvent(8, 0, null));
   		}
    }
    
    /**
     * One third of the smaller view side, set on the first touch; for a 480x800 view it is 160 px.
     */
    private int minDataDistance = -1;
    /**
     * Microdegree center of the last data request made by touch, set from the map center on the
     * first ACTION_DOWN.
     */
    private int dataLatE6 = -1;
    private int dataLonE6 = -1;
    /**
     * Zoom controls area in view coordinates, measured once the controls are first visible and
     * then kept. Until then, taps select nothing and do not double-tap zoom.
     */
    private Rect zoomControlsArea = null;
    /**
     * Where the current gesture's ACTION_DOWN happened; ACTION_UP uses it to tell a tap from a
     * drag.
     */
    private int prevX = Integer.MIN_VALUE;
    private int prevY = Integer.MIN_VALUE;
    /**
     * Event time of the previous ACTION_DOWN, used for double-tap zoom.
     */
    private long prevTime = 0;
    /**
     * Data item whose info bubble is shown; draw paints its bubble and taps change it.
     */
    private Data hoverData = null;
    private Drawable belraVik = null;
    /**
     * Screen bounds of the ringed top car service from the last draw, or null if none was drawn.
     * Taps inside it jump to that car service.
     */
    private Rect specialTopCarservice = null;
    
    /** Handles touches: a quick second tap zooms in, a tap selects data or the survey
	 * reminder, and a drag far enough from the last data center reloads data for the map center.
	 */
    public boolean dispatchTouchEvent(MotionEvent event) {
    	// Wall-clock time of this event; a drag reload uses it as the request time.
    	long timestamp = System.currentTimeMillis();

    	int x = (int)event.getX();
    	int y = (int)event.getY();
    	// Computed once; a later change in view size does not update it.
    	if (minDataDistance < 0) {
    		minDataDistance = (Math.min(this.getHeight(), this.getWidth()) / 3);
    	}
    	Rect zoomControlsArea = this.zoomControlsArea;
    	View zoomController = this.getZoomButtonsController().getZoomControls();
    	// Shifts the controls' global rectangle by the vertical gap between the controls' screen
    	// position and this view's screen position, and caches the result.
    	if (zoomControlsArea == null && zoomController.getVisibility() == VISIBLE) {
    		zoomControlsArea = new Rect();
    		
    		zoomController.getGlobalVisibleRect(zoomControlsArea, new Point(0,0));
    		int voffset = 0;
    		int[] location = new int[2];
    		zoomController.getLocationOnScreen(location);
    		voffset += location[1];
    		this.getLocationOnScreen(location);
    		voffset -= location[1];
    		zoomControlsArea.top += voffset;
    		zoomControlsArea.bottom += voffset;
    		this.zoomControlsArea = zoomControlsArea;
    	}

    	
    	if (event.getAction() == MotionEvent.ACTION_DOWN){
    		this.prevX = x;
			this.prevY = y;
			// Runs only while both values are still at their -1 start.
			if (dataLonE6 < 0 && dataLatE6 < 0) {
				GeoPoint gpt = this.getMapCenter();
				this.dataLatE6 = gpt.getLatitudeE6();
				this.dataLonE6= gpt.getLongitudeE6();
			}
			
			long time = event.getEventTime();
			
    		// A second ACTION_DOWN within 500 ms of the previous one zooms in, unless it lands on
    		// the zoom controls. Every ACTION_DOWN becomes the new reference time.
    		if (prevTime > 0 && (time - prevTime) < 500) {
    			if (zoomControlsArea != null && !zoomControlsArea.contains((int) event.getX(), (int) event.getY())) {
    				mapController.zoomIn();
    			}
    		}
			prevTime = time;
    	}
    	// Runs on every release, whether the gesture was a tap or a drag.
    	if (event.getAction() == MotionEvent.ACTION_UP){
	    	GeoPoint mapCenter = getMapCenter();
	    	Point currentCenter = getProjection().toPixels((mapCenter), null);
	    	
	    	GeoPoint dataCenterGeo = new GeoPoint(dataLatE6, dataLonE6);
	    	Point dataCenter = getProjection().toPixels((dataCenterGeo), null);
	    	
	    	//test if center has changed enough for update...
	    	int deltaX = Math.abs(dataCenter.x - currentCenter.x);
	    	int deltaY = Math.abs(dataCenter.y - currentCenter.y);
	    	// Pixel distance from the last data center to the current map center, for example
	    	// deltas of 96 and 128 give 160, which reaches the threshold of a 480x800 view.
	    	int distance = (int) Math.sqrt(deltaX*deltaX + deltaY*deltaY);
	
    		deltaX = Math.abs(prevX - x);
    		deltaY = Math.abs(prevY - y);
    		
    		// Finger travel since ACTION_DOWN; under 10 px counts as a tap.
    		int persistentDistance = (int) Math.sqrt(deltaX*deltaX + deltaY*deltaY);
    		
    		if (persistentDistance < 10 && zoomControlsArea != null && !zoomControlsArea.contains((int) event.getX(), (int) event.getY())) {	
	    		// Tapping the survey bubble sends event 64 with the survey URI and hides the
	    		// popup, by setting its start time back to Long.MAX_VALUE.
	    		if(this.surveyReminder != null){
		    		Rect bounds = this.surveyReminder.getBounds();
		    		if(bounds.contains(x, y) && surveyQuestionUri != null) {
		    			
		    			kickListeners(new CabMapListener.CabMapEvent(64, System.currentTimeMillis(), surveyQuestionUri));
		    			
		    			this.startShowingSurveyPopUpAt = Long.MAX_VALUE;
		    		}
	    		}
	    		// Only set when draw ringed a top car service, so topCarservice is not null here.
	    		Rect bounds = this.specialTopCarservice;
	    		if (bounds != null && bounds.contains(x, y)) {
	    			GeoPoint geoPointTopCarService = this.topCarservice.getGeoPoint();
	    			
	    			mapController.animateTo(geoPointTopCarService);
	    			mapCenter = geoPointTopCarService;
	    			Point carPointXY = this.getProjection().toPixels(geoPointTopCarService, null);
	    			// Forcing the distance to the threshold makes the reload below fire, for the car
	    			// service's point, which is now the map centre. Replacing
	    			// the tap point with the car's pixel position lets the hover lookup pick that
	    			// car service.
	    			distance = this.minDataDistance;
	    			x = carPointXY.x;
	    			y = carPointXY.y;
	    		}
	    		
	    		// Checks whether the tap hit the current bubble before the selection is replaced.
	    		Data currentDisplayedHoverData = this.hoverData;

	    		// check main ride data before group ride data
	    		Data newHoverData = getDataHover(this.mostRecentData, x, y);   		
	    		if (newHoverData == null) {
	    			newHoverData = getDataHover(this.mostRecentGroupRideData, x, y);
	    		}
	    		// The bubble is rebuilt only for types 1 and 2, so a group ride bubble never
	    		// catches a tap and a tap on it picks anew.
	    		if (currentDisplayedHoverData != null) {
	    			MapInfoBubble bubble = null;
		    		switch (currentDisplayedHoverData.getType()) {
		    		case 1:
		    			bubble = new CabInfoBubble();
		    			break;
		    		case 2:
		    			bubble = new CarServiceInfoBubble();
		    			break;
		    		}

		    		if (bubble != null) {
			    		bubble.setDataObject(currentDisplayedHoverData);
						bubble.setParentWidth(this.getWidth());
						bubble.setDisplayDensity(this.screenDensity);
						Point bubblePoint = getProjection().toPixels(currentDisplayedHoverData.getGeoPoint(), null);
						bubble.setBounds(bubblePoint.x, bubblePoint.y, bubblePoint.x, bubblePoint.y);
						bubble.calcBubbleBounds(currentDisplayedHoverData, bubblePoint, currentDisplayedHoverData.getInfo(), currentDisplayedHoverData.getSubInfo());
						// A tap inside the current bubble keeps the selection. For a car service
						// it also sends event 32 with the id and phone joined by a tab.
						if (bubble.isHoverClickable(x, y)) {
							Log.d("com.belravik", "click " + currentDisplayedHoverData.getType());
							switch (currentDisplayedHoverData.getType()) {
								case 2:

									CarServiceData carService = (CarServiceData)currentDisplayedHoverData;
									kickListeners(new CabMapListener.CabMapEvent(32, 0, carService.getId() + "\t" + carService.getPhone()));
			
									break;
							}
							newHoverData = currentDisplayedHoverData; 
						}
		    		}
	    		}
	    		
	    		
	    		
	    		
	    		// A tap that hits neither a marker nor the bubble clears the selection.
	    		if (newHoverData != null) {
	    			this.hoverData = newHoverData;
	    		} else {
	    			this.hoverData = null;
	    		}
	    			
    		}
    		
    		// Runs for taps as well as drags: any release with the center moved far enough reloads
    		// data for the new center and makes that center the new reference.
    		if (distance >= minDataDistance) {
    			isUserDraggingMap = true;
    			
   				updateLookupLocation(mapCenter.getLatitudeE6()/ 1000000.0, mapCenter.getLongitudeE6()/1000000.0, 0f, timestamp, false);
   				dataLatE6 = mapCenter.getLatitudeE6();
   				dataLonE6 = mapCenter.getLongitudeE6();

    		}
    	}
    	
    	// The map still gets every event, so panning and zooming work, and true always claims the
    	// gesture.
    	super.dispatchTouchEvent(event);
    	return true;
    }
   
    /**
     * Returns the first entry in list order whose hit box holds the point, or null for a null list
     * or no hit. Each hit box reaches a full icon width and height on every side of the point, so
     * a 20x30 icon hits within a 40x60 box.
     */
    private Data getDataHover(List<Data> data, int x, int y) {
    	if (data != null) {
			int len = data.size();
	  		Point iconMeasure = new Point();
	       	for (int i = 0; i < len; i++) {
	       		Data current = data.get(i); 
	       		this.getProjection().toPixels(current.getGeoPoint(), iconMeasure);
	       		Drawable icon = current.getIcon(this.getResources());
	       		int width = icon.getIntrinsicWidth();
	       		int height = icon.getIntrinsicHeight();
	       		// The icon from getIcon must not be null, because its size is read here.
	       		Rect bounds = new Rect(iconMeasure.x - width, iconMeasure.y - height, iconMeasure.x + width, iconMeasure.y + height);
	
	       		if (bounds.contains(x, y)) {
	       			return current;
	       		}
	       	}	
    	}
    	return null;
    }
 
    /** Draws the user's location with its accuracy circle, the group rides, the data markers,
	 * the hover bubble, the survey reminder, the top bar with the logo and the notification boxes.
	 */
    public void draw(Canvas canvas) {
		// While the flashlight is shown, nothing is drawn, not even the map tiles.
		if(!flashing) {

			super.draw(canvas);
			// Height in pixels of the dark top bar; markers clamped to the screen stay below it.
			final int topBarHeight = 31;
			final int mapWidth = getWidth();
			Paint paint = new Paint();
			
			// Paints the device marker and an accuracy circle for mostRecentLocation, which after
			// a fix outside NYC is the fallback location.
			Location l = mostRecentLocation;
			if (l != null) {
				GeoPoint geopoint = new GeoPoint((int) (l.getLatitude() * 1000000),(int) (l.getLongitude() * 1000000));
				Point userPoint = getProjection().toPixels((geopoint), null);
				// Meters are turned into degrees of longitude at 111000 m per degree times the
				// cosine of the latitude, and the radius is the pixel length of that span. For
				// example, 50 m at 40.76° gives about 0.0006°.
				double tmplong = l.getAccuracy() / (111000.0F * Math.cos(Math.toRadians(l.getLatitude()))) + l.getLongitude();
				GeoPoint onrad = new GeoPoint((int) (l.getLatitude() * 1000000), (int) (tmplong * 1000000));
				Point onrads = getProjection().toPixels((onrad), null);
				// The radius is the horizontal pixel gap between the user's point and a point
				// shifted east by the accuracy.
				int accuracyRadius = Math.abs(userPoint.x - onrads.x);

				// Each frame fetches the animation and starts it again.
				AnimationDrawable mark = (AnimationDrawable) getResources().getDrawable(R.anim.mylocation);
				int hwidth = mark.getIntrinsicWidth() / 2;
				int hheight = mark.getIntrinsicHeight() / 2;
				mark.setBounds(userPoint.x - hwidth, userPoint.y - hheight,
						userPoint.x + hwidth, userPoint.y + hheight);
				
				mark.start();
				mark.draw(canvas);

				paint = new Paint();
				paint.setColor(Color.argb(22, 3, 3, 101));
				paint.setStyle(Paint.Style.FILL);

				// A faint fill at alpha 22 and then an opaque outline in the same color.
				canvas.drawCircle(userPoint.x, userPoint.y, accuracyRadius, paint);

				paint.setStyle(Paint.Style.STROKE);
				paint.setAlpha(255);
				canvas.drawCircle(userPoint.x, userPoint.y, accuracyRadius, paint);

			}
			// Group ride icons are drawn first, so other markers paint over them. Each icon sits
			// with its bottom edge on the point.
			List<Data> group = this.mostRecentGroupRideData;
			if (group != null) {
				int len = group.size();
	        	for (int i = 0; i < len; i++) {
	        		Data current = group.get(i);
	        		Point onMap = getProjection().toPixels((current.getGeoPoint()), null);
	        		Drawable img = current.getIcon(getResources());
	        		int w = img.getIntrinsicWidth();
	        		int h = img.getIntrinsicHeight() ;
	        		// Places the icon with its bottom centered on the point, for example a 20x30
	        		// icon at (100,200) gets bounds (90,170,110,200).
	        		img.setBounds(onMap.x - w/2, onMap.y - h, onMap.x + w/2, onMap.y);
            		img.draw(canvas);
	        	}
			}
			
			BelravikData topCab = this.topCab;
			CarServiceData topCarservice = this.topCarservice;
			Rect specialBounds = null;
			
			List<Data> currentMapData;
			// Above zoom level 15 every data marker is drawn; at 15 or below, only the top cab and
			// the top car service are drawn.
			if (this.getZoomLevel() > 15) {
				currentMapData = this.mostRecentData;
			} else {
				currentMapData = new ArrayList<Data>(2);
				
				if (topCab != null) {
					currentMapData.add(topCab);
				}
				if (topCarservice != null) {
					currentMapData.add(topCarservice);
				}
				if (currentMapData.size() == 0) {
					currentMapData = null;
				}
			}
			
        	if (currentMapData != null) {
        		
        		int len = currentMapData.size();
        		Data current;
        		Point onMap;
	        	for (int i = 0; i < len; i++) {
	        		current = currentMapData.get(i);
	        		onMap = getProjection().toPixels((current.getGeoPoint()), null);
	        		
	        		Drawable img = current.getIcon(getResources());
	        		int w = img.getIntrinsicWidth();
	        		int h = img.getIntrinsicHeight() ;
	        		img.setBounds(onMap.x - w/2, onMap.y - h/2, onMap.x + w/2, onMap.y + h/2);
            		img.draw(canvas);
            		// When there is no top cab, the top car service also gets a ring and a second
            		// icon, pulled back on screen if its point is off screen.
            		if (topCarservice == current && topCab == null) {
            			final int mapHeight = getHeight();
            			final int minOffset = 12;
            			// An off-screen point is pinned 12 px inside the edge, for example x=-50
            			// with w=30 becomes 42, and y is kept below the top bar.
            			if (onMap.x < 0) {
            				onMap.x = w + minOffset;
            			} else if (onMap.x > mapWidth) {
            				onMap.x = mapWidth - w - minOffset;
            			}
            			if (onMap.y < topBarHeight) {
            				onMap.y = topBarHeight + minOffset + h;
            			} else if (onMap.y > mapHeight) {
            				onMap.y = mapHeight - h - minOffset;
            			}
            			
            			paint.setColor(Color.argb(64, 33, 33, 33));
        				paint.setStyle(Paint.Style.FILL);
        				canvas.drawCircle(onMap.x , onMap.y, (int)(w/1.5), paint);
        				paint.setColor(Color.argb(128, 33, 33, 33));
        				paint.setStyle(Paint.Style.STROKE);
        				canvas.drawCircle(onMap.x , onMap.y, (int)(w/1.5), paint);
        				
        				// Saved so a tap on the ring jumps to this car service; draws without the
        				// ring leave it null.
        				specialBounds = new Rect(onMap.x - w/2, onMap.y - h/2, onMap.x + w/2, onMap.y + h/2);
        				img.setBounds(specialBounds);
        				img.draw(canvas);
            		}

		        }
	        	// Only drawn when currentMapData is not null, so at a low zoom with no top items
	        	// the selection is not shown.
	        	current = hoverData;
	        	if (current != null) {
	        		int type = current.getType();
	        		Point pointOnMap = this.getProjection().toPixels(current.getGeoPoint(), null);
	        		MapInfoBubble bubble = null;
	        		switch (type) {
	        		case 1:
	        			bubble = new CabInfoBubble();
	        			break;
	        		case 2:
	        			bubble = new CarServiceInfoBubble();
	        			break;
	        		case 3:
	        			bubble = new GroupRideInfoBubble();
	        			// Group ride bubbles are raised by half the icon height, since those icons
	        			// stand above their point.
	        			pointOnMap.y -= current.getIcon(this.getResources()).getIntrinsicHeight()/2;
	        			break;
	        		}
	
	        		if (bubble != null) {
	        			bubble.setDataObject(current);
	        			bubble.setParentWidth(mapWidth);
	        			bubble.setDisplayDensity(this.screenDensity);
	        			bubble.setBounds(pointOnMap.x, pointOnMap.y, pointOnMap.x, pointOnMap.y);
	        			if (canvas != null) {
	        				bubble.draw(canvas);
	        			}
	        		}
	        	} 
        	}    	
	        // Replaced every frame, so taps match what was painted last.
	        this.specialTopCarservice = specialBounds;
	
	        // The popup shows once its start time has passed and a survey URI is known.
	        if (this.startShowingSurveyPopUpAt <= System.currentTimeMillis() && this.surveyQuestionUri != null) {
	        	final int mapHeight = this.getHeight();
		        int yOffset = -10;
		        Drawable surveyBuddy = this.surveyReminderBuddy;
		        // The person icon is made first, from three quarters of its width left of 0 to one
		        // quarter right. Its height raises yOffset, for example -10 + 100 = 90.
		        if (surveyBuddy == null) {
		        	
		        	surveyBuddy = DrawableProvider.getInstance().getDrawable(this.getResources(),R.drawable.survey_hail);
					int widthQuarter = surveyBuddy.getIntrinsicWidth() / 4;
					int height = surveyBuddy.getIntrinsicHeight();
					surveyBuddy.setBounds(-widthQuarter * 3, mapHeight - height, widthQuarter , mapHeight);
					this.surveyReminderBuddy = surveyBuddy;
					yOffset += height;
		        }
		        
		        Drawable surveyBubble = this.surveyReminder;
		        // The speech bubble is centered horizontally with its bottom yOffset above the
		        // view bottom. The person icon is then moved right by the bubble's left edge.
		        if (surveyBubble == null) {
		        	
			        surveyBubble = DrawableProvider.getInstance().getDrawable(this.getResources(),R.drawable.survey_bubble);
					int width = surveyBubble.getIntrinsicWidth();
					int height = surveyBubble.getIntrinsicHeight();
					surveyBubble.setBounds(mapWidth / 2 - width / 2, mapHeight - ( yOffset + height), mapWidth / 2 + width / 2, mapHeight - yOffset);
					Rect buddyBounds = surveyBuddy.getBounds();
					int buddyLeftOffset = mapWidth / 2 - width / 2;
					surveyBuddy.setBounds(buddyBounds.left + buddyLeftOffset, buddyBounds.top, buddyBounds.right + buddyLeftOffset, buddyBounds.bottom);

					this.surveyReminder = surveyBubble;
		        }

		        // In the frame that creates both icons, the bottom still equals mapHeight -
		        // yOffset, so the bubble moves up by the zoom controls' height, for example 48 px.
		        // In later frames yOffset stays -10, so the bubble does not move again.
		        Rect zoomControlsArea = this.zoomControlsArea;
		        Rect bubbleBounds = surveyBubble.getBounds();
		        int leftOffset = bubbleBounds.left;
		        // Once the zoom controls are known, the bubble moves up by their height.
		        if (zoomControlsArea != null && bubbleBounds.bottom == mapHeight - yOffset) {
		        	surveyBubble.setBounds(bubbleBounds.left, bubbleBounds.top + zoomControlsArea.top - zoomControlsArea.bottom, bubbleBounds.right, bubbleBounds.bottom + zoomControlsArea.top - zoomControlsArea.bottom);
		        }
		        surveyBubble.draw(canvas);
		        surveyBuddy = this.surveyReminderBuddy;
		        if (surveyBuddy == null) {
		        	
		        	surveyBuddy = DrawableProvider.getInstance().getDrawable(this.getResources(),R.drawable.survey_hail);
					final int widthQuarter = surveyBuddy.getIntrinsicWidth() / 4;
					
					int height = surveyBuddy.getIntrinsicHeight();

					surveyBuddy.setBounds(leftOffset - widthQuarter * 3, mapHeight - height, leftOffset + widthQuarter , mapHeight);
					this.surveyReminderBuddy = surveyBuddy;
		        }
		        surveyBuddy.draw(canvas);
	        }

	        // Alpha 140 black bar over the top 31 px; the logo is centered in it vertically, for
	        // example a 21 px logo gets topOffset 5.
	        paint = new Paint();
			paint.setColor(Color.argb(140, 0, 0, 0));
			canvas.drawRect(0, 0, mapWidth, topBarHeight, paint);
	        
			Drawable logo = this.belraVik;
			if (logo == null) {
		        logo = DrawableProvider.getInstance().getDrawable(this.getResources(), R.drawable.belravik_transparent);
				int width = logo.getIntrinsicWidth();
				int height = logo.getIntrinsicHeight();
				int topOffset = (topBarHeight - height) / 2;
				logo.setBounds(mapWidth / 2 - width / 2, topOffset, mapWidth / 2 + width / 2, topOffset + height);
		
				this.belraVik = logo;
			}
			logo.draw(canvas);	
			
			// Notice boxes are drawn last, over everything else.
			ArrayList<CabMapNotificationBox> boxes = this.notificationBoxes;
			if (boxes != null) {
				int len = boxes.size();
				for (int i = 0; i < len; i++) {
					CabMapNotificationBox box = boxes.get(i);
					box.draw(canvas);
				}
				
			}
		}
    }
    
    /** Called every time the location changes. 
	 */
	@Override
	public void onLocationChanged(Location location) {
		if (location != null) {

			// A GPS fix resets the count. After it, the next two network fixes (counts 1 and 2)
			// are dropped, and later ones are accepted only while the last GPS status reported
			// fewer than 4 satellites.
			if (location.getProvider().equals(LocationManager.GPS_PROVIDER)) {
				subsequentNonGpsLocationFixes = 0;
			} else {
				//network fix
				subsequentNonGpsLocationFixes++;
				if ((subsequentNonGpsLocationFixes < 3 || numSatellites >= 4)) {
					/* Not good enough to trust, ignore this if there is a good GPS */
					location = null;
				}
			}
			if (location != null) {
				// A fix outside NYC sends event 4 but still goes on to setMostRecentLocation,
				// which replaces it with a fallback.
				boolean inNyc = Belravik.isInNYC(location);
				if (!inNyc) {
					kickListeners(new CabMapListener.CabMapEvent(4, 0, null));
				} else {
					CabMapView.currentAccuracy = location.getAccuracy();
					// Fixes within 50 m add a notice without repainting. When
					// setMostRecentLocation then requests data with no user time stamp, the boxes
					// are cleared again.
					if (location.getAccuracy() <= 50.0f) {
						CabMapNotificationBox notificationBox = new CabMapNotificationBox();
				    		notificationBox.setBounds(0, this.getHeight() - 1, this.getWidth(), this.getHeight());
				    		
				    		Paint paint = new Paint();
				    		paint.setTextSize(20);
				    		paint.setAntiAlias(true);
				    		paint.setColor(Color.argb(255, 255, 255, 255));
				    		notificationBox.addText("Radar view is available", paint);
				    		
				    		this.notificationBoxes.add(notificationBox);
					}
					// Re-arms the out-of-NYC toast for the next time the device leaves NYC.
					this.showOutOfNYMessage = true;
				}
				setMostRecentLocation(location);
			}
			
		}
	}
	
	/**
	 * Ignores null fixes and fixes older than the stored one. While the map is dragged, the fix is
	 * only uploaded. Otherwise a fix inside NYC drives a new lookup, and a fix outside NYC is
	 * swapped for the saved location inside NYC or the default.
	 */
	private void setMostRecentLocation(Location location) {
		if (location != null && (mostRecentLocation == null || mostRecentLocation.getTime() <= location.getTime())) {
			if (isUserDraggingMap) {
				MacrosenseApi.getInstance().uploadLocation(location);
			} else {
				boolean inNYC = Belravik.isInNYC(location);
				if (!inNYC) {
					
					// Uses preferences, so the preferences manager must be set.
					location = getLocationFromPreferences();
					if (location == null || !Belravik.isInNYC(location)) {
						location = BelravikConstants.defaultLocation;
					}
					
					// Marks the shown location as a fallback and not a real device fix; the
					// following lookup is a chosen point, so dragCenter is set.
					currentAccuracy = -10012.0f;
					this.updateLookupLocation(location, false);
					MacrosenseApi.getInstance().uploadLocation(location);
				} else {
					this.updateLookupLocation(location, true);
				}
			}
			// Stores the fallback, not the real fix, when the device is outside NYC; the next time
			// check then compares against the fallback's time.
			mostRecentLocation = location;
		}
		
	}

	/**
	 * Satellite count from the last GPS status update; Bundle.getInt gives 0 when the extra is
	 * missing.
	 */
	private int numSatellites = 0;
	@Override
	public void onProviderDisabled(String provider) {
		// With GPS off, network fixes count as trusted again, unless the last satellite count was
		// still 4 or more.
		subsequentNonGpsLocationFixes = 1000;
	}

	@Override
	public void onProviderEnabled(String provider) {
		
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		// Status updates from other providers leave the count unchanged.
		if (provider.equals(LocationManager.GPS_PROVIDER)) { 
			numSatellites = extras.getInt("satellites");
		}
	}

	@Override
	public void onAccelDown() {

	}
   
   /**
    * Created on the first shake and released in onPause.
    */
   private MediaPlayer mp;
	   
   /**
    * Sets flashing, which blanks the map in draw until killFlashlight resets it. It plays the
    * whistle unless it is already playing.
    */
   public void onAccelUp() {
	   
	    if (flashlight != null) {
	    	flashing = true;
	    	flashlight.setVisibility(View.VISIBLE);
	    	((FlashlightView)flashlight).start();
	    }
	    
	    if (mp == null) {
	    	mp = MediaPlayer.create(myContext, R.raw.whistle);
	    }
	    if (!mp.isPlaying()) {
	    	mp.start();
	    }
	   
   }
   
   /**
    * Tapping the shown flashlight view hides it again.
    */
   private OnClickListener mapClickWhistleListener = new OnClickListener() {
       
       public void onClick(View v) {
    	   if (flashlight != null) {
    		   killFlashlight();
    	   }
       }
   };
   
   /**
    * The view must not be null, because a click listener is set on it at once.
    */
   public void setFlashlight(View f) {
	  this.flashlight = f;
      flashlight.setOnClickListener(this.mapClickWhistleListener);
   }
    
   /**
    * Always clears flashing. It returns true only if a visible flashlight was hidden.
    */
   public boolean killFlashlight() {	
	   	flashing = false;
	   	boolean r = false;
 	   if (this.flashlight != null && flashlight.getVisibility() == View.VISIBLE) {
	        flashlight.setVisibility(View.GONE);    	
	        ((FlashlightView)flashlight).end();
 	   	    r = true;
 	   }
	   return r;
   }
   
  
 	
	/**
	 * Any value above zero switches the lookups to that time, and 0 goes back to live times.
	 * Clearing the current list also empties the list that was last passed to onNewData, before
	 * the reload asks again.
	 */
	public void setUserDefinedTimeStamp(long userDefinedTimeStamp) {
		this.userDefinedTimeStamp = userDefinedTimeStamp;
		if ( mostRecentData != null) {
			mostRecentData.clear();
		} 
		reloadLookupLocation();
		
	}
	
	public long getUserDefinedTimeStamp() {
		return this.userDefinedTimeStamp;
	}
	
	
	/**
	 * Formats a day and a 12-hour clock hour, for example Friday 17:40 gives "Fri 5 pm", 0:15
	 * gives "Sun 12 am" on a Sunday, and 12:00 gives "12 pm".
	 */
	private  String getUserTime(Calendar c) {
	    	StringBuffer b = new StringBuffer();
		    int d = c.get(Calendar.DAY_OF_WEEK);
		    switch (d) {
		    case Calendar.SUNDAY :
		    	b.append("Sun ");
		    	break;
		    case Calendar.MONDAY :
		    	b.append("Mon ");
		    	break;
		    case Calendar.TUESDAY :
		    	b.append("Tue ");
		    	break;
		    case Calendar.WEDNESDAY :
		    	b.append("Wed ");
		    	break;
		    case Calendar.THURSDAY :
		    	b.append("Thurs ");
		    	break;
		    case Calendar.FRIDAY :
		    	b.append("Fri ");
		    	break;
		    case Calendar.SATURDAY :
		    	b.append("Sat ");
		    	break;
		    }
		    int h = c.get(Calendar.HOUR_OF_DAY);
		    int hx = h % 12;
		    if (hx == 0) {
		    	hx = 12;
		    }
		    b.append(hx);
		    if (h  >= 12) {
		    	b.append(" pm");
		    } else {
		    	b.append(" am");
		    }
		    
		    return b.toString();
	    }
	
	 @Override
	 public void onMacrosenseData(ResponseReport report) {
		 // Only reports of type 2, read as SurveyQuestionData, are used, and only their first URI
		 // is kept.
		 if (report.getData().getType() == 2) {
			 SurveyQuestionData questions = ((SurveyQuestionData)report.getData());
			 if (questions.getData() != null && questions.getData().size() > 0) {
				 this.surveyQuestionUri = questions.getData().get(0);
				 
				 
			 }
		 }
		 
	 }
	

	
	/**
	 * Integer.MAX_VALUE marks a missing saved location, so null is returned if either coordinate
	 * is missing. A missing accuracy reads as -1 and a missing time as now.
	 */
	private Location getLocationFromPreferences() {
		Location locationFromPreferences = null;
		SharedPreferences preferences = sharedPreferencesManager.openSharedPreferences();
		int latE6 = preferences.getInt("lastlocation_latE6", Integer.MAX_VALUE);
		int lonE6 = preferences.getInt("lastlocation_lonE6", Integer.MAX_VALUE);
		float accuracy = preferences.getFloat("lastlocation_accuracy", -1);
		long time = preferences.getLong("lastlocation_time", System.currentTimeMillis());
		
		if (latE6 != Integer.MAX_VALUE && lonE6 != Integer.MAX_VALUE) {
			locationFromPreferences = new Location("sharedpreferences");
			locationFromPreferences.setLatitude(latE6 / 1e6);
			locationFromPreferences.setLongitude(lonE6 / 1e6);
			locationFromPreferences.setAccuracy(accuracy);
			locationFromPreferences.setTime(time);
		}			 
		return locationFromPreferences;
	}
	
	/**
	 * A null location is replaced by the map center, with accuracy 501 and the current time.
	 */
	private void storeLocationToPreferences(Location location) {
		
		if (location == null) {
			GeoPoint mapCenter = this.getMapCenter();
			location = new Location("storeme");
			location.setLatitude(mapCenter.getLatitudeE6() / 1e6);
			location.setLongitude(mapCenter.getLongitudeE6()/ 1e6);
			location.setAccuracy(501);
			location.setTime(System.currentTimeMillis());
		}
		
		SharedPreferences.Editor editor = sharedPreferencesManager.openSharedPreferencesEditor();
		// Coordinates are stored as truncated microdegrees, the same scale
		// getLocationFromPreferences divides by 1e6.
		editor.putInt("lastlocation_latE6", (int)(location.getLatitude() * 1e6));
		editor.putInt("lastlocation_lonE6", (int)(location.getLongitude()* 1e6));
		editor.putFloat("lastlocation_accuracy", location.getAccuracy());
		editor.putLong("lastlocation_time", location.getTime());
		// commit writes synchronously, so the location is on disk when onPause returns.
		editor.commit();
	}

}
