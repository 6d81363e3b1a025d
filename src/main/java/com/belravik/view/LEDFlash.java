package com.belravik.view;

import android.hardware.Camera;

/**
 * The camera's LED as a torch. FlashlightView switches it with every frame, from onDraw, so
 * enable throws no checked exception.
 */
public class LEDFlash {
	private final Camera camera;

	public LEDFlash() {
		camera = Camera.open();
	}

	public void enable(boolean on) {
		Camera.Parameters parameters = camera.getParameters();
		parameters.setFlashMode(on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
		camera.setParameters(parameters);
	}
}
