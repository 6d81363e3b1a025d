package com.belravik.view.maps;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Draws a vertical list of text lines centred horizontally over a grey-to-black background. Each
 * line has its own Paint, looked up by the line's text, so equal strings share one Paint.
 */
public class CabMapNotificationBox extends Drawable {

	private ArrayList<String> content = new ArrayList<String>();
	private HashMap<String, Paint> paints = new HashMap<String, Paint>();
	private int alpha = 255;
	private boolean needsInit = true;
	
	private static final float textPadding = 20.0F;
	
	@Override
	public void draw(Canvas canvas) {
		
		final Rect bounds = this.getBounds();
		
		final Rect textBounds = new Rect();
		
		// addText already runs init. This covers the first draw, when no text has been added yet.
		if(needsInit)
			init();
		
		final Paint paint = new Paint(); 
		paint.setColor(Color.argb(alpha, 0, 0, 0)); 
		
		// Set for the gradient
		final Shader shader = new LinearGradient(bounds.left, bounds.bottom, bounds.left, bounds.top + (bounds.bottom - bounds.top) / 4, 0xFF666666, 0xFF000000, Shader.TileMode.CLAMP);
		paint.setShader(shader);
		
		canvas.drawRect(bounds.left, bounds.top + 2, bounds.right, bounds.bottom, paint);
		float textPos = bounds.top;
		
		final int len = this.content.size();
		
		for(int i=0; i < len; ++i) {
			
			final String current = this.content.get(i);
			final Paint paint1 = this.paints.get(current);
			
			paint1.getTextBounds(current, 0, current.length(), textBounds);	
			// Each line moves down by its ascent plus textPadding. init sums the same terms to
			// size the box, so the two must stay in step.
			textPos += Math.abs(textBounds.top) + textPadding;
			
			canvas.drawText(current, bounds.left + (bounds.right - bounds.left) / 2 - (textBounds.right - textBounds.left)/2,
					textPos,
					paint1);
		}	
	}

	public void addText(final String text, final Paint paint) {
		
		this.content.add(text);
		// If a text is already present, put replaces its Paint, so every copy of that line draws
		// with the newest Paint.
		this.paints.put(text, paint);
		// init re-fits every line, not just the new one. Lines that already fit come back
		// unchanged.
		init();
	}
	
	private void init() {
		
		final ArrayList<String> content = this.content;
		final HashMap<String, Paint> paints = this.paints;
		final Rect bounds = this.getBounds();
		final float boxHeight = bounds.height();
		
		float tempBoxHeight = textPadding;
		
		final Rect textBounds = new Rect();
		ArrayList<String> contentBuffer = new ArrayList<String>();
		HashMap<String, Paint> paintsBuffer = new HashMap<String, Paint>();
		int i;
		
		/*
		 * If some of the text needs to be split into lines,
		 * we use this.fitText to do the work.
		 */
		final int len = content.size();
		
		for(i=0; i < len; ++i) {
			String current = content.get(i);
			final Paint paint = paints.get(current);
			
			final ArrayList<String> splittedText = this.fitText(current, paint);
			final int textLen = splittedText.size();
			
			
			for(int j=0; j < textLen; ++j) {
				
				final String t = splittedText.get(j);
				contentBuffer.add(t);
				paintsBuffer.put(t, paint);
			}
		}
		
		content.clear();
		content.addAll(contentBuffer);
		paints.clear();
		paints.putAll(paintsBuffer);
		
		for(i=0;i < content.size(); ++i) {
			String current = content.get(i);
			final Paint paint = paints.get(current);
			
			paint.getTextBounds(current, 0, current.length(), textBounds);
			
			tempBoxHeight += Math.abs(textBounds.top) + textPadding;
		}
		
		// Only the top moves; the bottom edge stays fixed. The top is raised until the box holds the
		// summed height. Example: top 100, bottom 150, sum 80 gives top 70, height 80.
		if(tempBoxHeight > boxHeight) {
			
			/*
			 * If the notification contains more text than
			 * currently is drawn, dynamically enlarge the
			 * bounds.
			 */
			final Rect bounds1 = new Rect(bounds.left, (int)(bounds.bottom - tempBoxHeight), bounds.right, bounds.bottom);
			this.setBounds(bounds1);
		}
		
		this.content = content;
		this.paints = paints;
		needsInit = false;
	}
	
	private ArrayList<String> fitText(String text, Paint paint) {
		
		/*
		 * Separates the text into individual strings
		 * that can be fitted into the allowed width.
		 * It simply puts those strings into an array and
		 * returns it.
		 * If the whole text fits into this.getBounds(), 
		 * this will only contain the text parameter 
		 * in its array.
		 */
		
		final Rect bounds = this.getBounds();
		final ArrayList<String> okText = new ArrayList<String>();
		
		if(bounds != null) {
			
			final float boxWidth = bounds.width();
			final Rect textBounds = new Rect();
			
			paint.getTextBounds(text, 0, text.length(), textBounds);
			
			// Uses the right edge of the measured text plus textPadding on both sides. For
			// example, text ending at 200 needs a box 240 wide.
			final float width = textBounds.right + 2.0F * textPadding;
		
			if(width <= boxWidth) {
				
				okText.add(text);
			} else {
				
				int lastBreak = 0, lastWhiteSpace = 0;
								
				for(int i=0; i < text.length(); ++i) {
					
					if(text.charAt(i) == ' ')
						lastWhiteSpace = i;
					
					// Once the text since the last break overflows, the line is cut at the most
					// recent space. The next line starts just after that space. A word with no
					// space since the last break stays whole, even if wider than the box.
					if(paint.measureText(text, lastBreak, i+1) + 2.0F * textPadding > boxWidth && lastWhiteSpace > lastBreak) {
						
						final String newText = text.substring(lastBreak, lastWhiteSpace);
						okText.add(newText);
						
						// Set lastBreak to position after the white space
						lastBreak = ++lastWhiteSpace;
						
					}
					if(i == text.length()-1) {
						
						// End of text: the rest after the last break is the last line
						final String newText = text.substring(lastBreak, text.length());
						okText.add(newText);
					}		
				}
			}
			
		} else
			okText.add(text);
		
		return okText;
	}

	@Override
	public int getOpacity() {
		return PixelFormat.UNKNOWN;
	}

	@Override
	public void setAlpha(final int alpha) {
		// Only the background paint's colour uses this alpha. The text paints passed to addText
		// keep their own.
		this.alpha = alpha;
		
	}

	@Override
	public void setColorFilter(final ColorFilter cF) {
		
	}
}
