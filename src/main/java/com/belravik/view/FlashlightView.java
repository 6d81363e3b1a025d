/*
 * Full-screen strobe view: a background thread invalidates the view every 300 ms, and each redraw
 * alternates a black and a white taxi image while switching the LED off and on to match. An
 * accelerometer listener, registered from onDraw, sets a flag that turns the image upside down
 * when the first axis reading is negative. end() stops the loop, drops the sensor listener,
 * switches the LED off and uploads an event. start() can later spawn a new redraw thread.
 */
package com.belravik.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.belravik.R;
import com.ralralio.api.MacrosenseApi;

import java.util.List;

public class FlashlightView extends View implements Runnable {
	SensorManager myManager;
	int frameCounter = 0;
	Thread thread;
	/**
	 * Volatile, so the redraw thread sees the write made by end().
	 */
	volatile boolean keepGoing = true;
	public boolean running = false;
	/**
	 * Written on the sensor callback and read in onDraw.
	 */
	boolean flip = false;
	private SensorEventListener flashlightSensorListener = new SensorEventListener() {
		public void onAccuracyChanged(Sensor sensor, int accuracy) {}
		public void onSensorChanged(SensorEvent event) {
			float hereAngle = event.values[0];
			if (hereAngle < 0) {
				flip = true;
			}
			else {
				flip = false;
			}
		}
	};
	
	Rect allRect;
	int width;
	int height;
	Context context;
	LEDFlash flash;
	Bitmap white;
	Bitmap black;
	
	public FlashlightView(Context c) {
		super(c);
		context = c;
		init();
	}
	
	public FlashlightView(Context c, AttributeSet ats) {
		super(c,ats);
		context = c;
		init();
	}
	public void start() {
		keepGoing = true;
		// end() lets the redraw thread run out; the next flash starts a new one.
		if (thread != null && !thread.isAlive()) {
			thread = new Thread(this);
			thread.start();
		}
	}
	
	private void listenForFlip() {
		myManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
		List<Sensor> sensors = myManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
		if (sensors.size() > 0) {
			Sensor acc = sensors.get(0);
			myManager.registerListener(flashlightSensorListener, acc, SensorManager.SENSOR_DELAY_GAME);
		}
	}
	public void end() {
		keepGoing = false;
		if (myManager != null) {
			myManager.unregisterListener(flashlightSensorListener); 
		}
		flashlightSensorListener = null;
		myManager = null;
		try {
			flash.enable(false);
		}
		catch (Exception e) {
			Log.e("com.belravik", getClass().getSimpleName(), e);
		}

		MacrosenseApi.getInstance().uploadEventData("whistle", System.currentTimeMillis());
	}
	
	@Override protected void onMeasure(int x, int y) {
		width = MeasureSpec.getSize(x);
		height = MeasureSpec.getSize(y);
		setMeasuredDimension(width, height);
		// Rect covering the whole measured area; each frame stretches its bitmap into it.
		allRect = new Rect(0,0,width,height);
	}
	
	private void init() {
		white = BitmapFactory.decodeResource(getResources(), R.drawable.taxi_white_sm);
		black = BitmapFactory.decodeResource(getResources(), R.drawable.taxi_black_sm);
		start();
		thread = new Thread(this);
		thread.start();
		try {
			// If construction throws, flash stays null and onDraw only draws the images.
			flash = new LEDFlash();
			flash.enable(false);
		}
		catch (Exception e) {
			Log.e("com.belravik", getClass().getSimpleName(), e);
		}
	}
	protected void onDraw(Canvas c) {
		if (!running) {
			listenForFlip();
		}
		if (flip) {
			c.rotate(180f,width/2,height/2);
		}
		// Even frames are dark and odd frames lit, so at 300 ms per frame a full off-on cycle
		// takes 600 ms.
		if (frameCounter % 2 == 0) {
			c.drawBitmap(black, null, allRect, null);
			if (flash != null) flash.enable(false);
		}
		else {
			c.drawBitmap(white, null, allRect, null);
			if (flash != null) flash.enable(true);
		}
		frameCounter++;
	}
	
	public void run() {
		while (keepGoing) {
			try {
				// The loop sleeps first, so its first redraw comes about 300 ms after the thread
				// starts.
				Thread.sleep(300);
				// postInvalidate can be called off the UI thread; it schedules onDraw on the UI
				// thread.
				postInvalidate();
			}
			catch (Exception e) {
				Log.e("com.belravik", getClass().getSimpleName(), e);
			}
		}
	}
}
