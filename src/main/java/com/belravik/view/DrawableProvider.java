/*
 * Process-wide cache of drawables keyed by resource id and held through soft references, so the
 * garbage collector may reclaim them. A lookup returns the cached drawable while it is still
 * alive; otherwise it loads the drawable again and re-caches it.
 */
package com.belravik.view;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import java.lang.ref.SoftReference;
import java.util.HashMap;

public class DrawableProvider {
	private HashMap<Integer, SoftReference<Drawable>> preparedDrawables;
	private static final DrawableProvider instance = new DrawableProvider();
	
	private DrawableProvider() {
		preparedDrawables = new HashMap<Integer, SoftReference<Drawable>>();
	}
	
	public static DrawableProvider getInstance() {
		return instance;
	}
	
	/**
	 * With null resources, this returns the cached drawable, or null if none survives.
	 */
	public Drawable getDrawable(Resources resources, int rid) throws Resources.NotFoundException {
		Drawable result = null;
		SoftReference<Drawable> soft = preparedDrawables.get(rid);
		if ( soft != null ) {
		    result = soft.get();
		    if( result != null ) 
		    	return result;
		}

		// Drawable not in the HashMap or it was garbage collected
		if ( resources != null ) {
			result = resources.getDrawable(rid);
			soft = new SoftReference<Drawable>(result);
			preparedDrawables.put(rid, soft);
		}
		return result;
	}
}
