/*
 * Draws a square compass face split into eight 45-degree wedges around the user's position. Each
 * wedge grows with the star rating of the nearby street corners whose bearing falls in it, and one
 * wedge at a time can be highlighted with an arrow, its name and a distance. Location fixes feed
 * getList, which asks DataQueryBot for data with this view as the callback. onNewData then
 * rebuilds wedgeInfo, keeps or picks the highlight, and starts a reverse-geocode thread whose text
 * comes back through addressHandler. onDraw reads wedgeInfo and the compass heading on every
 * frame, so setCompass must run before the first draw.
 */
package com.belravik.view.compass;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belravik.Belravik;
import com.belravik.R;
import com.belravik.data.BelravikData;
import com.belravik.data.BelravikDataListener;
import com.belravik.data.Data;
import com.belravik.data.DataQueryBot;
import com.ralralio.api.MacrosenseApi;
import com.ralralio.api.location.LocationService;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as its own location and data listener: fixes arrive through onLocationChanged and point
 * lists through onNewData, and both paths write myLocation, which onDraw and the wedge builder
 * read.
 */
public class CompassView extends View implements LocationListener, BelravikDataListener {
	float centerX;
	float centerY;
	private int viewWidth;
	private int viewHeight;
	/**
	 * Rating images indexed by star count minus one, filled by setStarViewer; onDraw reads
	 * stars[stars-1] for the highlighted wedge, so ratings are expected to lie in 1..10.
	 */
	Bitmap[] stars;
	/**
	 * Unit label appended to distances and accuracies; setCompass replaces "m" with "feet" because
	 * useFeet is constant true, matching the feet conversion in getDistance and getAccuracy.
	 */
	String whichMeasure = "m"; 
	Bitmap compassOverlay; 
	final static boolean useFeet = true;
	String YOUR_LOCATION = "Your Location: ";
	boolean dataLoaded = false;

	/**
	 * Reverse-geocode results shared by every AddressThread: checkCache searches it by exact
	 * coordinates and setAddress pushes new entries.
	 */
	Stack<RevGeo> revGeoCache = new Stack<RevGeo>();
	public Compass compass; 	

	protected boolean showMapCenter = false;
	/**
	 * Pixel margins around the circle; setCompass adds 50 to both buffers when showTextOnArc is
	 * set, and onDraw subtracts them from the view side to get the circle diameter.
	 */
	int VERTICAL_OFFSET = 20; 
	int VERTICAL_BUFFER = 20; 
	int HORIZONTAL_BUFFER = 50; 
	int ARROW_SIZE = 20; 
	int ARROW_TEXT_BUFFER = 5;

	/**
	 * Eight slices of 360/8 = 45 degrees; slice w is drawn from canvas angle 270 + 45*w, so index
	 * 0 starts straight up and indices run clockwise, the same order getSliceID uses for bearings.
	 */
	int NUMBER_OF_SLICES = 8;	
	int SLICE_SIZE = 360/NUMBER_OF_SLICES;; 
	
	boolean showTextOnArc = true;


	/**
	 * Negated compass heading from the last onDraw; the canvas is rotated by it so wedges line up
	 * with real bearings, and selectSliceByDegree subtracts it to turn a screen angle back into a
	 * slice.
	 */
	float myCompassValue; 

	/**
	 * One entry per slice, indexed as getSliceID returns; allocated empty in setCompass and
	 * replaced wholesale in onNewData, so entries stay null until the first data arrives.
	 */
	private CompassCornerInfo[] wedgeInfo;	

	private TextView textView;		
	private TextView locationTextView;			
	private ImageView imageView;		

	LocationService lo;

	RectF oval; 



	public CompassView(Context context) {
		super(context);

	}

	public CompassView(Context context, AttributeSet set) {
		super(context, set);

	} 


	public void setTextView(TextView t) {
		textView = t;
	}

	public void setLocationTextView(TextView t) {
		locationTextView = t;
	}	

	/**
	 * Loads the placeholder and the ten rating images; it must run before a highlighted wedge is
	 * drawn, since onDraw indexes stars and sets empty on the image view.
	 */
	public void setStarViewer(ImageView t) { 
		imageView = t;	
		empty = BitmapFactory.decodeResource(getResources(), R.drawable.empty); 
		stars = new Bitmap[10];

		Bitmap m_Bitmap;
		m_Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.star0); 
		stars[0] = m_Bitmap;

		m_Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.star1); 
		stars[1] = m_Bitmap;

		m_Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.star2); 
		stars[2] = m_Bitmap;

		m_Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.star3); 
		stars[3] = m_Bitmap;

		m_Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.star4); 
		stars[4] = m_Bitmap;

		m_Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.star5); 
		stars[5] = m_Bitmap;

		m_Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.star6); 
		stars[6] = m_Bitmap;

		m_Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.star7); 
		stars[7] = m_Bitmap;

		m_Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.star8); 
		stars[8] = m_Bitmap;

		m_Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.star9); 
		stars[9] = m_Bitmap;

	}

	Bitmap empty;	

	int[] grad;

	/**
	 * Static copy of Belravik.dragCenter taken in setCompass; in showMapCenter mode
	 * onLocationChanged substitutes it for the incoming fix.
	 */
	public static Location dragCenter; 
	
	/**
	 * Allocates wedgeInfo, requests data for the compass's last known location, then sizes text
	 * and arrows by screen density; an exception is only logged, so every setup step after the
	 * failing one is skipped.
	 */
	public void setCompass(Compass _compass) {
		this.compass = _compass;	
		wedgeInfo = new CompassCornerInfo[NUMBER_OF_SLICES];

		if (useFeet) {
			whichMeasure = "feet"; 
		}	

		try {
			Location ml = compass.getLastLocation();
			if (ml != null) {
				getList(ml);
			}

			// Widens both margins so the wedge name drawn on an arc outside the highlighted wedge
			// has room inside the view.
			if (showTextOnArc) {
				HORIZONTAL_BUFFER+=50;
				VERTICAL_BUFFER+=50;
			}
			compassOverlay = BitmapFactory.decodeResource(getResources(), R.drawable.compass_overlay_sm); 


			DisplayMetrics metrics = new DisplayMetrics();
			compass.getWindowManager().getDefaultDisplay().getMetrics(metrics);
			myDensity = metrics.densityDpi;


			// High density keeps 18 px text and 20 px arrows, low density shrinks everything, and
			// every other density falls back to 12 px text and arrows with a 4 px offset.
			if (myDensity == DisplayMetrics.DENSITY_HIGH) {
				DPI_TEXT_SIZE = 18;
				ARROW_SIZE = 20;
			} else if (myDensity == DisplayMetrics.DENSITY_LOW) {
				DPI_TEXT_SIZE = 10;
				ARROW_SIZE = 8;
				VERTICAL_OFFSET = 2;
			} else { 
				DPI_TEXT_SIZE = 12;
				ARROW_SIZE = 12;
				VERTICAL_OFFSET = 4;
			}


			// Ten-step color table; onDraw takes grad[0] as the inner color of the highlighted
			// wedge's radial gradient.
			grad = new int[10];



			grad[9] = 0xFFFFC415; 
			grad[8] = 0xFFE5B013;
			grad[7] = 0xFFE5B013; 
			grad[6] = 0xFFCC9D10;
			grad[5] = 0xFFB3890E;
			grad[4] = 0xFF99760C;
			grad[3] = 0xFF80620A;
			grad[2] = 0xFF664F08;
			grad[1] = 0xFF664F08;
			grad[0] = 0xFF664F08;



			dragCenter = Belravik.dragCenter;



		} catch (Exception e) { 
			Log.e("com.belravik", this.getClass().getSimpleName(),e);
		}
	}


	@Override 
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {		
		// Forces a square by using the smaller offered size for both sides; e.g. 480 by 800 gives
		// 480 by 480, cached in viewWidth and viewHeight for onDraw.
		int minw = MeasureSpec.getSize(widthMeasureSpec);
		int minh = MeasureSpec.getSize(heightMeasureSpec);				
		int m = Math.min(minw, minh);
		setMeasuredDimension(m, m);
		viewWidth = m;
		viewHeight = m;
	}





	
	
	/**
	 * Returns feet from myLocation to lx (distanceTo gives meters, times 3.28084), or -1 when
	 * either is null or lx has the "Default" provider; callers hide the distance unless it is
	 * positive.
	 */
	private double getDistance(Location lx) {
		double dist = -1;
		if (myLocation != null && lx != null) {
			if (lx.getProvider().equals("Default")) {
				dist = -1;
			} else {
				dist = (myLocation.distanceTo(lx)*(double)3.28084f );
			}
		}
		return dist;
	}








	int myDensity = -1;
	float DPI_TEXT_SIZE = 18;
	
	/**
	 * Draws a cardinal letter centered on a 20-degree arc of the full circle at the given canvas
	 * angle; since onDraw has already rotated the canvas, the letters turn with the wedges.
	 */
	private void writeDirection(Canvas canvas, int angle, String text,int _circleSize) {
		Path parc = new Path(); 
		int mboxSize = _circleSize;			
		RectF textr = new RectF(centerX - mboxSize/2, centerY - mboxSize/2, centerX + mboxSize/2, centerY + mboxSize/2);
		parc.addArc(textr, angle-10, 20);					
		Paint apaint = new Paint();

		apaint.setTextSize(20);
		if (showMapCenter) {				
			apaint.setColor(Color.WHITE);
		} else {
			apaint.setColor(0xFFFFC415);
		}
		apaint.setTextAlign(Paint.Align.CENTER); 
		apaint.setAntiAlias(true);
		canvas.drawTextOnPath(text, parc, 0, 0, apaint);



		apaint.setTextAlign(Paint.Align.LEFT);
	}


	/**
	 * Counts onDraw calls and drives every animation: the loading pulse, the spinning arcs and
	 * which background ring is brightened.
	 */
	private int frameCounter = 0; 

	@Override
	protected void onDraw(Canvas canvas) {

		frameCounter++;
		boolean showLoading = true;
		// Loading lasts until there is both a location and one successful onNewData; onNewData
		// clears dataLoaded on failure, which brings the loading animation back.
		if (myLocation != null && dataLoaded) {
			showLoading = false;
		}


		int w = viewWidth;
		int h = viewHeight;

		// Diameter is the view side minus the larger margin; at high density with text on the arc,
		// a 480 px view gives min(480-100, 480-90) = 380.
		int circleSize = Math.min(w - HORIZONTAL_BUFFER, h - (VERTICAL_BUFFER + VERTICAL_OFFSET));



		canvas.drawColor(Color.BLACK);


		Paint apaint = new Paint();
		apaint.setStyle(Paint.Style.STROKE);
		apaint.setAntiAlias(true);
		apaint.setColor(Color.WHITE);

		float hdiff = 0;

		// hdiff is nonzero only when the width exceeds buffer plus circle; in the 480 px example
		// it stays 0 and rectX is 50, leaving 50 px on each side.
		if (viewWidth > HORIZONTAL_BUFFER + circleSize) {
			hdiff = (viewWidth - circleSize ) / 2; 
		}
		float rectX = HORIZONTAL_BUFFER/2 + hdiff;
		float rectY = VERTICAL_OFFSET + (VERTICAL_BUFFER)/2;
		float rectEndX = rectX + circleSize;
		float rectEndY = rectY + circleSize;
		centerX = rectX + circleSize/2;
		centerY = rectY + circleSize/2;

		oval = new RectF(rectX, rectY, rectEndX, rectEndY);

		myCompassValue = (compass.getCompass()) * (-1);

		float tempCircleSize = 0; 
		// Room left for wedges after reserving arrow, gap and label space on both sides; e.g.
		// 380-40-10-36 = 294, increment = 147/9, so a wedge of s stars gets diameter 147 + s*16.3
		// and 9 stars fill 294.
		tempCircleSize = circleSize - ARROW_SIZE*2 - ARROW_TEXT_BUFFER*2 - DPI_TEXT_SIZE * 2;  


		float increment = tempCircleSize/2 / 9;

		int color = 0xFF; 

		int hicolor;

		int howManyCircles; 

		if (showLoading) {
			 
			RectF minioval = new RectF(rectX + 10, rectY + 10, rectEndX-20, rectEndY-20);
			apaint.setStyle(Paint.Style.FILL);
			// alpha pulses up and down between 0 and 255
			int alpha = (frameCounter)%(255*2+1);
			// Folds the 0..510 counter into a triangle wave; e.g. frame 300 stays 300 modulo 511
			// and folds to 255-45 = 210.
			if (alpha > 255) {
				alpha = 255 - (alpha-255);
			}


			int color1 = ((alpha << 24) + 0xFF0000 + 0x00C400 + 21);
			apaint.setColor(color1);


			// Two quarter arcs turn in opposite directions, the second at twice the speed and
			// wrapped at 360.
			canvas.drawArc(minioval,(frameCounter), 90, true, apaint);

			canvas.drawArc(minioval,((frameCounter%360)*2*-1), 90, true, apaint);

			if (locationTextView != null) {
				locationTextView.setText("Finding your location");
			}


		} else {
			apaint.setStyle(Paint.Style.STROKE);
			color = 0x1EFFFFFF;
			hicolor =  0x32FFFFFF;
			howManyCircles = 10;	
			apaint.setColor(color); 
			apaint.setStrokeWidth(1);
			int mboxSize = (int) ((ARROW_SIZE*2)+tempCircleSize);	
			// Rings start at a tenth of the wedge-area radius but step by a tenth of the full
			// circle radius, so fewer than ten may fit (334 and 380 give 8); the ring numbered
			// frameCounter/18 mod 10 is drawn brighter.
			for (int rad = mboxSize/2/howManyCircles, ccount = 0; rad < mboxSize/2; rad+=(circleSize/2/howManyCircles), ccount++) {
				int highlightedRing = (frameCounter/18)%howManyCircles;
				if  (highlightedRing == ccount) {
					apaint.setColor(hicolor);
				} else {
					apaint.setColor(color);
				}
				canvas.drawCircle(centerX, centerY, rad, apaint);							
			}
		}



		
		int startd = 270;  

		float homeStart = -myCompassValue-90-SLICE_SIZE/2;
		if (homeStart < 0) { homeStart+=360; }
		float homeEnd = -myCompassValue-90+SLICE_SIZE/2;
		if (homeEnd < 0) { homeEnd+=360; }

		boolean hotSlice = false; 

		// The only result this loop leaves behind is hotSlice, true when any valid wedge is
		// highlighted; when none is, the name text is cleared and the rating image reset below.
		for (int w2 = 0; w2 < wedgeInfo.length; w2++) {
			if (wedgeInfo[w2] != null && wedgeInfo[w2].isValid()) {
				int startArc = startd%360;
				float myCenter = SLICE_SIZE/2 + startArc;
				if (homeStart>homeEnd) {
					homeStart = (360-homeStart) * -1;
				} 
				if (homeStart < 0) { 
					myCenter -=360;
				}
				if (wedgeInfo[w2].getHighlight()) {
					hotSlice = true;
				}
			}
			startd+=(SLICE_SIZE); 
		}



		if (!hotSlice) {
			if (textView != null) { 
				textView.setText("");
			} 
			if (myLocation != null && imageView != null) {
				imageView.setImageBitmap(empty);
			}
		}


		// Everything from here on is drawn in the heading-rotated frame, so slice angles stay
		// fixed at 270 + 45*w.
		canvas.rotate(myCompassValue, centerX, centerY); 
		apaint.setStyle(Paint.Style.FILL);		
		apaint.setColor(Color.YELLOW); 
		
		
		startd = 270; 
		for (int w2 = 0; w2 < wedgeInfo.length; w2++) {

			if (wedgeInfo[w2] != null && wedgeInfo[w2].isValid()) {
				float sizeIt = (wedgeInfo[w2].stars); 
				int boxSize = (int) ((tempCircleSize / 2f) + sizeIt * increment);	 
				int alpha = 255;  
				int howBrightIsTheGrey = 75; 
				// Unhighlighted wedges share one translucent fill; the highlighted wedge replaces
				// it with an opaque color and then a radial gradient shader.
				color = ((howBrightIsTheGrey << 24) + 0xFF0000 + 0x00FF00 + 0xFF);
				if (wedgeInfo[w2].getHighlight()) {
					color = ((alpha << 24) + 0xFF0000 + 0x00C400 + 21);
				}

				apaint.setColor(color);

				RectF myoval = new RectF(centerX-boxSize/2, centerY-boxSize/2, centerX+boxSize/2,centerY+boxSize/2);
				int startArc = startd%360;

				if (wedgeInfo[w2].getHighlight()) { 		
					int[] rcolors = new int[] { grad[0], 0xFFFFC415 };
					Shader rshader = new RadialGradient(centerX, centerY, myoval.width()/3f, rcolors,
							null, Shader.TileMode.CLAMP);	
					apaint.setShader(rshader);									
				}
 
				// Starting one degree late with a 44-degree sweep leaves a one-degree gap before
				// each wedge.
				canvas.drawArc(myoval,startArc + 1, SLICE_SIZE - 1, true, apaint);
				 
				if (wedgeInfo[w2].getHighlight()) { 
					// The shader has to be cleared before the arrow and label, since a set shader
					// overrides the paint color they rely on.
					apaint.setShader(null);					
					double sarc = startArc;

					// arrow pointing outwards from the highlighted wedge
					int aoffset = 4; 	
					// The triangle's base runs along the wedge's outer edge from 4 degrees before
					// its start to 4 degrees past its end; the tip sits ARROW_SIZE beyond that
					// radius at the wedge's middle angle.
					double startX = centerX+(myoval.width()/2)*Math.cos(Math.toRadians(sarc - aoffset));
					double startY = centerY+(myoval.width()/2)*Math.sin(Math.toRadians(sarc - aoffset));
					double startX1 = centerX+(myoval.width()/2 + ARROW_SIZE)*Math.cos(Math.toRadians(sarc + (SLICE_SIZE/2)));
					double startY1 = centerY+(myoval.width()/2 + ARROW_SIZE)*Math.sin(Math.toRadians(sarc + (SLICE_SIZE/2)));
					double startX2 = centerX+(myoval.width()/2)*Math.cos(Math.toRadians((sarc + aoffset+SLICE_SIZE)));
					double startY2 = centerY+(myoval.width()/2)*Math.sin(Math.toRadians((sarc + aoffset+SLICE_SIZE)));
					apaint.setColor(0xFFFFC415);
					Path path = new Path();
					path.moveTo((float)startX, (float)startY);
					path.lineTo((float)startX1, (float)startY1);
					path.lineTo((float)startX2, (float)startY2);
					path.close();
					apaint.setStyle(Paint.Style.FILL);
					canvas.drawPath(path, apaint);
					
					apaint.setStyle(Paint.Style.FILL); 	
					
					
					
					if (textView != null) { 
						// The bracketed distance appears only when getDistance is positive, so its
						// -1 for missing or default locations shows the name alone.
						double dx = getDistance(wedgeInfo[w2].location); 
						String ms = "";
						if (dx > 0) {
							ms = " [" + (int)dx + " " + whichMeasure + "]"; 
						}
						textView.setText(wedgeInfo[w2].name + ms);
					}

					if (imageView != null) {
						// Star count minus one picks the image, so this relies on the wedge's
						// stars being 1..10.
						imageView.setImageBitmap(stars[wedgeInfo[w2].stars-1]);
					}



					if (showTextOnArc) {
						// The label path is a circle a little larger than the wedge, sized from
						// wedge diameter plus arrow, gap and text size; starting one slice early
						// with a 135-degree sweep centers the name on the highlighted wedge.
						int mboxSize = ARROW_SIZE+ boxSize +ARROW_TEXT_BUFFER;				
						apaint.setTextSize(DPI_TEXT_SIZE); 
						mboxSize+=DPI_TEXT_SIZE;

						Path parc = new Path();
						RectF textr = new RectF(centerX-mboxSize/2, centerY-mboxSize/2, centerX+mboxSize/2,centerY+mboxSize/2);
						parc.addArc(textr, startArc - SLICE_SIZE, SLICE_SIZE*3);


						apaint.setColor(Color.WHITE); 
						apaint.setTextAlign(Paint.Align.CENTER);
						canvas.drawTextOnPath(wedgeInfo[w2].name, parc, 0, 0, apaint);

						apaint.setTextAlign(Paint.Align.LEFT);

					}
				} 

			}
			startd+=(SLICE_SIZE);
		}
		
		
		// Drawn last and still in the rotated frame, so the letters sit over the wedges at the
		// circle's edge; 270 is straight up in canvas angles.
		int startAngleName = 270;
		writeDirection(canvas, startAngleName, "N", circleSize);
		writeDirection(canvas, startAngleName+90, "E", circleSize);
		writeDirection(canvas, startAngleName+180, "S", circleSize);
		writeDirection(canvas, startAngleName+270, "W", circleSize);



		// Only the loading animation schedules its own next frame; otherwise the view redraws only
		// when something invalidates it.
		if (showLoading) {
			invalidate(); 
		}
	}

	int underwedgeCrust = 10;
	 
	
	/**
	 * Turns a screen angle, clockwise from up, into a slice by undoing the rotation: e.g. 100
	 * degrees with myCompassValue -30 gives dr 130 and slice 2, while 10 with 30 gives -20, then
	 * 340 and slice 7. That slice is highlighted if valid and every other valid slice cleared.
	 */
	private void selectSliceByDegree(double _degree){
		int d = (int) _degree;
		int dr = d-(int)myCompassValue;
		if (dr < 0) {
			dr = 360-Math.abs(dr);
		} else {
			dr = (dr)%360;
		}
		int slice = dr/SLICE_SIZE; 

		if (slice < 0) {
			slice = slice + NUMBER_OF_SLICES; 
		}		

		if (slice <= NUMBER_OF_SLICES && slice >= 0) {	
			if (wedgeInfo[slice] != null && wedgeInfo[slice].isValid()) {
				wedgeInfo[slice].setHighlight(true);
			}

			for (int w = 0; w < NUMBER_OF_SLICES; w++) {
				if (w != slice) {
					if (wedgeInfo[w] != null && wedgeInfo[w].isValid()) {
						wedgeInfo[w].setHighlight(false);
					}
				}
			}
		}
	}

	
	/**
	 * Lays the wedges out twice in a row so selectNextWedge wraps past the last slice; e.g. with
	 * only slices 6 and 1 valid and 6 highlighted, it clears 6 and reaches 1 in the second copy.
	 */
	protected void selectNextCorner() {	
		CompassCornerInfo[] doubled = new CompassCornerInfo[wedgeInfo.length*2];
		for (int w = 0; w < wedgeInfo.length; w++) {
			doubled[w] = wedgeInfo[w];
			doubled[wedgeInfo.length+w] = wedgeInfo[w];
		}
		selectNextWedge(doubled);
	} 
	
	/**
	 * Same wrap trick with the order reversed, so the wedge found next is the previous valid one
	 * counterclockwise.
	 */
	protected void selectPreviousCorner() {	
		CompassCornerInfo[] doubled = new CompassCornerInfo[wedgeInfo.length*2]; 
		for (int w = wedgeInfo.length-1, counter= 0; w >= 0; w--, counter++) {
			doubled[counter] = wedgeInfo[w];
			doubled[wedgeInfo.length+counter] = wedgeInfo[w];
		}
		selectNextWedge(doubled);		
	}
	
	
	/**
	 * Clears the first highlighted valid entry and highlights the next valid one after it. Both
	 * copies hold the same objects, so a lone valid wedge is cleared and then re-highlighted from
	 * the second copy, and with no highlight nothing changes.
	 */
	private void selectNextWedge(CompassCornerInfo[] info) {
		boolean selectNext = false; 
		for (int w = 0; w < info.length; w++) {			
			if (info[w] != null && info[w].isValid()) {
				if (selectNext) {
					info[w].setHighlight(true);
					return;
				} else {
					if (info[w].getHighlight()) {
						info[w].setHighlight(false);
						selectNext = true;
					}
				}
			}			
		}		
	}	


	/**
	 * Only taps inside the last drawn oval count. atan yields -90..90 and the branches extend it
	 * to a full counterclockwise angle from the right with y flipped upward; the last two steps
	 * make it clockwise from up, e.g. a tap straight right gives 0, then 360, then 90.
	 */
	protected void clickPie(float x, float y) { 
		if (oval != null && oval.contains(x, y)) {				

			
			float posx = x-centerX;
			float posy = (y-centerY)*-1;
			double rad = Math.atan(posy/posx);
			double degrees = Math.toDegrees(rad);
			if (posx < 0f && degrees < 0) {
				degrees = 90 + (90 - Math.abs(degrees));				
			} else if (posx < 0f && degrees > 0) {
				degrees = (90 + (90 - degrees)) * -1;					
			}
			if (degrees < 0) {
				degrees = 360-Math.abs(degrees);
			}


			degrees = 360-degrees;
			degrees = (90+degrees) % 360;

			selectSliceByDegree(degrees);



		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
	}	

	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}
	

	private Location myLocation;
	
	/**
	 * Accepts a fix when none is held, in map-center mode, when the held one is a "Default" or
	 * "Preloaded" placeholder, or when the new one comes from GPS; a non-GPS fix is ignored once a
	 * real fix is held.
	 */
	@Override
	public void onLocationChanged(Location location) {
		if (location != null) {
			if (myLocation == null || showMapCenter || myLocation.getProvider().equals("Default")
					|| myLocation.getProvider().equals("Preloaded") || location.getProvider().equals("gps")) {	
				if (showMapCenter && dragCenter != null) {
					location = dragCenter;
				} 
				// This stores the fix before checkNY; getList then sets myLocation to the checked
				// one unless the data request throws first.
				myLocation = location;					
				
				location = Belravik.checkNY(location);
				getList(location);			
				compass.setLastLocation(location);
			}




		}
	}


	/**
	 * Registers for updates and at once replays the service's most recent fix through
	 * onLocationChanged, so the view need not wait for the next update; failures are only logged.
	 */
	protected void setLocationService(LocationService _lo) {
		lo = _lo; 
		try {
			lo.addListener(this);
			onLocationChanged(lo.getMostRecentLocation());
		} catch (Exception e) { 
			Log.e("com.belravik", this.getClass().getSimpleName(),e);
		}
	}

	/**
	 * Provider and status changes are ignored; only onLocationChanged drives updates.
	 */
	@Override
	public void onProviderDisabled(String provider) {

	}

	@Override
	public void onProviderEnabled(String provider) {		
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) { 

	}

	/**
	 * Writes coordinates and, when the fix has accuracy, a ± figure in feet; the address lookup
	 * started by onNewData later replaces this text.
	 */
	private void showLatLon(Location l) { 
		if (locationTextView != null) {

			float lat = (float) l.getLatitude();
			float lon = (float) l.getLongitude();
			float accu = getAccuracy(l); 

			StringBuffer sb = new StringBuffer();

			sb.append(YOUR_LOCATION+"\n");
			sb.append(lat+", "+lon+"\n");
			if (accu > 0) { 
				sb.append("±" + (int) accu + " " + whichMeasure);
			} 

			locationTextView.setText(sb.toString());

		}
	}
	
	/**
	 * Bound to the looper of the thread that constructs the view, so messages posted from
	 * AddressThread are handled there and the TextView is set on that thread.
	 */
	final Handler addressHandler =  new Handler() {
		@Override
		public void handleMessage(Message msg) {  
			Bundle b = msg.getData();
			String address = b.getString("address");
			locationTextView.setText(address);
		} 
	};
	

	
	/**
	 * Each call starts its own thread sharing revGeoCache; results reach the screen only through
	 * addressHandler.
	 */
	private void getAddress(final Location myLocation) {
		AddressThread at = new AddressThread(addressHandler, myLocation, revGeoCache);
		at.start();
	}
	
	private class AddressThread extends Thread {
		Handler mh;
		Location location;
		Stack<RevGeo> cache;
		AddressThread(Handler h, Location x, Stack<RevGeo> _cache) {
			mh = h;
			location = x;
			cache = _cache;
		}
		
		/**
		 * Linear scan for an entry with exactly equal latitude and longitude and a name; any
		 * movement at all misses the cache.
		 */
		private String checkCache() {
			if (cache != null) {
				for (int w = 0; w < cache.size(); w++) {
					RevGeo rg = cache.get(w);
					if (location.getLatitude() == rg.lat && location.getLongitude() == rg.lon
							&& rg.getName() != null) {
						return rg.getName();							
					}					
				}			
			} 
			return null;
		}
		
		/**
		 * A cache hit posts at once; otherwise the address JSON is parsed, and only status code
		 * 200 with at least one Placemark yields text, cut to the part before the first comma. Any
		 * failure is only logged, leaving the coordinate text in place.
		 */
		@Override
		public void run() {			
			String address = checkCache();			
			if (address != null) { 
				setAddress(address);
				return;
			}
			if (dqb == null) {
				dqb = DataQueryBot.getInstance();
			}			
			try {
				JSONObject jObject = new JSONObject(dqb.getAddress(location));								
				if (jObject.getJSONObject("Status").getInt("code") == 200) {
					JSONArray places = jObject.getJSONArray("Placemark");
					if (places.length() > 0) {
						 
						address = ((JSONObject) places.get(0)).getString("address");	
						if (address.indexOf(",") > -1) {
							address =address.substring(0, address.indexOf(",")).trim();
						}
						setAddress(address);
					}
				}
			} catch (Exception e) { 
				Log.e("com.belravik", this.getClass().getSimpleName(),e);
			} 
		}
		
		/**
		 * Appends a provider tag for placeholder locations or the accuracy in feet for real ones,
		 * posts the text to the handler, and caches only the bare address, so the tag is rebuilt
		 * on a cache hit.
		 */
		private void setAddress(String address) {
			String message = YOUR_LOCATION+"\n"+address;	
			if (location.getProvider().equals("Default")) {
				message += "\n[default NYC location]";
			} else if (location.getProvider().equals("Preloaded")) {
				message += "\n[previous location]";
			} else {
				float accu = getAccuracy(location); 
				if (accu > 0) { 
					message += "\n±" + (int) accu + " " + whichMeasure;
				}			
			}
			
			Message msg = mh.obtainMessage();
			Bundle b = new Bundle();
			b.putString("address", message);
			msg.setData(b);
			mh.sendMessage(msg);
			
			if (cache != null) {
				RevGeo rg = new RevGeo(location.getLatitude(), location.getLongitude());
				rg.setName(address);
				cache.push(rg);
			}
		}		
	}
	
	/**
	 * Converts the fix's accuracy radius from meters to feet, or returns -1 with no fix or no
	 * accuracy; callers print it only when positive.
	 */
	private float getAccuracy(Location l) { 
		float accu = -1;
		if (l != null ) {					
			if (l.hasAccuracy()) { 
				float accuracy = l.getAccuracy();
				accu = (accuracy*3.28084f); 
			}
		} 
		return accu;
	}


	/**
	 * Fetched lazily from DataQueryBot.getInstance and shared by getList and AddressThread.
	 */
	private DataQueryBot dqb;


	/**
	 * Requests data around location with this view as callback, for the current user identifier;
	 * myLocation is set only after the request returns without throwing, and results arrive later
	 * through onNewData.
	 */
	private void getList(Location location) {		
		try {
			if (dqb == null) {
				dqb = DataQueryBot.getInstance();
			}


			dqb.requestData(this, MacrosenseApi.getInstance().getUserIdentifier(), location, true, false);
			myLocation = location;

		} catch (Exception e) {
			Log.e("com.belravik", this.getClass().getSimpleName(),e);
		}
		
	}




	/**
	 * Rebuilds all eight wedges from scratch. The highlighted wedge's best corner is remembered
	 * first, kept out of the new buckets, and handed to addSelectedCorner of whichever slice it
	 * now falls in; with no highlight, the top-rated wedge is chosen instead.
	 */
	@Override
	public void onNewData(List<Data> list) {		
		float bestScore = 0;
		BelravikData hotSlice = null;

		for (int w = 0; w < wedgeInfo.length; w++) {
			CompassCornerInfo cci = wedgeInfo[w];

			if (cci != null && cci.isValid()) {
				if (cci.getHighlight()) {
					hotSlice = cci.getBest(); 
				}
			}
		}		

		Vector[] v = new Vector[NUMBER_OF_SLICES];
		for (int w = 0; w < v.length; w++) {
			v[w] = new Vector<BelravikData>();
		}

		int len = list.size();
		List<BelravikData> cabList = new ArrayList<BelravikData>(len);
		for (int i = 0; i < len; i++) {
			Data current = list.get(i);
			// type 1 is cab corner data
			if (current.getType() == 1) { 
				cabList.add((BelravikData) current);
			}
		}	

		try {					 

			if (cabList != null) {	

				for (int w = 0; w < cabList.size(); w++) {

					BelravikData cd = cabList.get(w);


					if (cd != null) { 
						String corner = cd.getStreetCorner();
						Location loc = new Location(corner);
						loc.setLatitude(cd.getLat());
						loc.setLongitude(cd.getLon());

						// The bearing from the current position picks the slice; with myLocation
						// still null this throws, and the catch leaves dataLoaded false.
						float bearing = myLocation.bearingTo(loc);

						int sliceID = getSliceID(bearing);
						if (sliceID > -1 && sliceID < v.length) { 
							boolean skip = false; 
							if (hotSlice != null && hotSlice.equals(cd)) {
								skip = true;
							}							
							if (!skip) {
								v[sliceID].addElement(cd);
							}
						}
					}
				}		


				for (int w = 0; w < v.length; w++) {
					Vector<BelravikData> vx = v[w];
					for (int qw = 0; qw < vx.size(); qw++) {
					}
				} 
				
				for (int w = 0; w < v.length; w++) {
					wedgeInfo[w] = new CompassCornerInfo(v[w], myLocation);					
				}  
				
				// Two passes: the first finds the highest star count among valid wedges, the
				// second highlights the first wedge reaching it, e.g. stars 3, 7, 7 highlight the
				// earlier 7. With no valid wedge nothing is highlighted.
				if (hotSlice == null) {
					int numberOfValidWedges = 0;
					for (int wedgeIndex = 0; wedgeIndex < wedgeInfo.length; wedgeIndex++) {															
						if (wedgeInfo[wedgeIndex] != null && wedgeInfo[wedgeIndex].isValid()) {	
							numberOfValidWedges++;
							float mrank = wedgeInfo[wedgeIndex].stars;
							bestScore = Math.max(bestScore, mrank);
						} 
					}		 
				 
					for (int wedgeIndex = 0; wedgeIndex < wedgeInfo.length; wedgeIndex++) {
						if (wedgeInfo[wedgeIndex] != null && wedgeInfo[wedgeIndex].isValid()) {	
							float mrank = wedgeInfo[wedgeIndex].stars;
							if (mrank == bestScore) {
								wedgeInfo[wedgeIndex].setHighlight(true); 
								break; 
							}
						}
					}		 
				} else {
					Location lx = new Location(hotSlice.getStreetCorner()); 
					lx.setLatitude(hotSlice.getLat());
					lx.setLongitude(hotSlice.getLon());
					float bb = myLocation.bearingTo(lx);
					int sliceID = getSliceID(bb);
					if (sliceID > -1 && sliceID < v.length) {
						wedgeInfo[sliceID].addSelectedCorner(hotSlice);
					} 
				}
				// Reached only after a successful rebuild: coordinates are shown now, the address
				// lookup starts, and loading ends on the next onDraw.
				showLatLon(myLocation);				
				getAddress(myLocation);
				dataLoaded = true;


			} else {
				textView.setText("No cabs near this location");
			}	
				
			

		} catch (Exception e) {
			Log.e("com.belravik", this.getClass().getSimpleName(),e);
			dataLoaded = false;

		}				
	}
	
	// maps a bearing in degrees to the index of the slice containing it
	private int getSliceID(float bearing) {		
		// Bearings from bearingTo lie in -180..180 and are shifted to 0..360; ranges are open at
		// the start, so 45 goes to slice 0 and 45.5 to slice 1, while exactly 0 matches none and
		// falls back to slice 0.
		int match = 0; 
		if (bearing < 0) {
			bearing +=360; 	
		}		
		int start = 0;
		int end = SLICE_SIZE; 
		for (int w = 0; w < NUMBER_OF_SLICES; w++) {			
			if (bearing > start && bearing <= end) {
				match = w;
				break;
			}
			start = end;
			end += SLICE_SIZE;
		}
		
		return match;
	}





}
