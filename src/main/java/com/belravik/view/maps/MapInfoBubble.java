/*
 * Lays out a map info bubble drawable around an anchor point, using the data object, a parent
 * width and a display density. calcBubbleBounds caches half the data icon's height. calcBubbleSize
 * then measures the two text lines, centres the box above the anchor and stores the text heights.
 * calcBubblePosition moves the box inside the parent width or flips it below the icon, storing the
 * result and which side it is on. Subclasses call calcBubbleBounds from draw and may override
 * calcBubbleSize to enlarge the box; text sizes are static, so setDisplayDensity changes them for
 * every bubble.
 */
package com.belravik.view.maps;

import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

import com.belravik.data.Data;

public abstract class MapInfoBubble extends Drawable {
	
	/**
	 * Set through setDataObject. Layout and drawing read its icon and texts.
	 */
	protected Data data = null;
	private RectF bubbleBounds = null;
	protected boolean isBubbleOnTop = false;
	/**
	 * Integer.MAX_VALUE acts as no limit: text is not shortened and the right-edge shift does not
	 * trigger.
	 */
	protected int parentWidth = Integer.MAX_VALUE;

	protected static final float minDeltaToBorder = 24.0F;
	protected static final float textOffset = 12.0F;
	/**
	 * These sizes are static, so they are shared by all bubbles and replaced by setDisplayDensity.
	 */
	protected static float textSizeBIG = 24.0F;
	protected static float textSizeNORMAL = 16.0F;
	/**
	 * Set by calcBubbleSize and read by subclass draw code to place the text baselines.
	 */
	protected float boldTextHeight;
	protected float smallTextHeight;
	/**
	 * Half the data icon's intrinsic height, loaded once. Zero means not loaded, and a missing
	 * icon leaves it at 0.
	 */
	protected float cabIconHeight_Half = 0.0F;
	
	public void setDataObject(final Data data) {
		
		this.data = data;
	}
	
	public void setDisplayDensity(final int density) {
		
		// Medium and high density get their own sizes, and any other density, higher or lower,
		// gets the smallest pair, 18 and 14.
		switch(density) {
		case DisplayMetrics.DENSITY_MEDIUM:
			textSizeBIG = 20.0F;
			textSizeNORMAL = 15.0F;
			break;
		case DisplayMetrics.DENSITY_HIGH:
			textSizeBIG = 24.0F;
			textSizeNORMAL = 18.0F;
			break;
		default:
			textSizeBIG = 18.0F;
			textSizeNORMAL = 14.0F;
			break;
		}
	}
	
	public abstract boolean isHoverClickable(final int x, final int y);
	
	public void setParentWidth(final int width) {
		
		this.parentWidth = width;
	}
	
	/**
	 * Returns the last bounds stored by calcBubblePosition, or null before the first layout.
	 */
	public RectF getBubbleBounds() {
		
		return bubbleBounds;
	}

	@Override
	public int getOpacity() {
		return PixelFormat.UNKNOWN;
	}

	@Override
	public void setAlpha(final int alpha) {
		
	}

	@Override
	public void setColorFilter(final ColorFilter cf) {
		
	}
	
	protected RectF calcBubbleBounds(final Data current, final Point position, final String infoText, final String subInfoText) {
		
		if(this.cabIconHeight_Half <= 0.0F) {
			final Drawable d = current.getIcon(null);
			
			if(d != null) {	
				this.cabIconHeight_Half = d.getIntrinsicHeight() / 2.0F;
			}
		}
		
		// The order matters: calcBubbleSize uses cabIconHeight_Half set above, and
		// calcBubblePosition moves the box that has just been sized.
		final RectF bubbleSize = this.calcBubbleSize(position, infoText, subInfoText);
		final RectF bubbleBounds = this.calcBubblePosition(bubbleSize, position);
		
		return bubbleBounds;
	}
	
	protected RectF calcBubbleSize(final Point position, final String infoText, final String subInfoText) {
		
		/*
		 * Calculate the bubble size
		 */
		float cabIconHeight_Half = this.cabIconHeight_Half;
		
		final Paint paint = new Paint();
		
		paint.setTextSize(textSizeNORMAL);
		final Rect textBounds = new Rect();	
		
		// Texts are shortened to the parent width before they are measured, so the size matches
		// what draw prints. Heights count only the part above the baseline.
		final String s = this.fitTextIntoParent(paint, subInfoText);
		paint.getTextBounds(s, 0, s.length(), textBounds);
		final float smallTextHeight = Math.abs(textBounds.top);
		final float smallTextWidth = Math.abs(textBounds.right);
		
		paint.setTextSize(textSizeBIG);
		paint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
		paint.setAntiAlias(true);
		
		final Rect textBounds1 = new Rect();
		final String s1 = this.fitTextIntoParent(paint, infoText);
		paint.getTextBounds(s1, 0, s1.length(), textBounds1);
		final float boldTextHeight = Math.abs(textBounds1.top);
		final float boldTextWidth = Math.abs(textBounds1.right);
		
		final float textHeight = boldTextHeight + smallTextHeight + MapInfoBubble.textOffset;
		final float textWidth = Math.max(boldTextWidth, smallTextWidth);
		
		// The box is centred on the anchor x and ends minDeltaToBorder above the icon top, then
		// padded by textOffset on every side. Example: anchor (200, 300), icon half 16, text 100
		// wide and 40 high give left 138, right 262, top 208 and bottom 272.
		float left = position.x - textWidth / 2.0F;
		float right = left + textWidth;
		float bottom = position.y - cabIconHeight_Half - MapInfoBubble.minDeltaToBorder;
		float top = bottom - textHeight;
		
		left -= MapInfoBubble.textOffset;
		right += MapInfoBubble.textOffset;
		top -= MapInfoBubble.textOffset;
		bottom += MapInfoBubble.textOffset;
		
		final RectF bubbleSize = new RectF(left, top, right, bottom);
		
		this.boldTextHeight = boldTextHeight;
		this.smallTextHeight = smallTextHeight;
		
		return bubbleSize;
	}
	
	protected final String fitTextIntoParent(final Paint paint, String text) {
		
		/*
		 * Limit information strings size
		 * to parentWidth
		 */
		final int parentWidth = this.parentWidth;
		final Rect bounds = new Rect();
		
		paint.getTextBounds(text, 0, text.length(), bounds);
		float textWidth = Math.abs(bounds.right);
		
		// Each pass strips any earlier "..." and cuts 8 more characters, down to "..." alone. It
		// stops once text plus 2 × (24 + 12) = 72 px is narrower than parentWidth. With the default
		// Integer.MAX_VALUE nothing is cut.
		while(2 * ( MapInfoBubble.minDeltaToBorder + MapInfoBubble.textOffset ) + textWidth >= parentWidth && !text.equals("...")) {
			
			text = text.replace("...", "");
			text = text.substring(0, Math.max(0, text.length() - 8)) + "..." ;
			
			paint.getTextBounds(text, 0, text.length(), bounds);

			textWidth = Math.abs(bounds.right);
		}
		
		return text;
	}
	
	protected RectF calcBubblePosition(final RectF bubbleSize, final Point position) {
		
		float left = bubbleSize.left;
		float top = bubbleSize.top;
		float right = bubbleSize.right;
		float bottom = bubbleSize.bottom;
		boolean isBubbleShownOnTop = true;
	
		/*
		 * If the info bubble would span outside the
		 * screen, translate it back into the screen bounds.
		 */
		if(right + MapInfoBubble.minDeltaToBorder > this.parentWidth) {
			
			// Shifts the box left so its right edge ends 24 px from the parent edge, but not past
			// the anchor x. Example: width 480, right 500 and anchor 470 give a deltaX of 44,
			// which would put right at 456, below 470, so deltaX is cut to 30 and right lands on
			// the anchor.
			float deltaX = right - this.parentWidth + MapInfoBubble.minDeltaToBorder;
			
			if(right - deltaX <= position.x) {
				deltaX = right - position.x;
			}
			
			right -= deltaX;
			left -= deltaX;
		
		} else if(left - MapInfoBubble.minDeltaToBorder < 0.0F) {
			
			// The mirror case on the left shifts the box right until it is 24 px from 0, stopping
			// at the anchor x.
			float deltaX = MapInfoBubble.minDeltaToBorder - left;
		
			if(left + deltaX >= position.x) {
				deltaX = position.x - left;
			}
			
			left += deltaX;
			right += deltaX;
		}
		
		// Below y = 35 the bubble moves under the icon. Its width and height are kept, so a
		// subclass's taller bubble stays tall.
		if(top < 35) {
			/*
			 * The bubble would reach beyond the upper border,
			 * so it is shown below the icon instead.
			 */
			top = position.y + cabIconHeight_Half + MapInfoBubble.minDeltaToBorder;
			
			// Taking textOffset off both edges leaves the same 12 px gap to the icon as the top
			// layout, where the padding added textOffset to the bottom.
			bottom = top + bubbleSize.height() - MapInfoBubble.textOffset;
			top -= MapInfoBubble.textOffset;
			
			isBubbleShownOnTop = false;
		}
		
		final RectF bubbleBounds = new RectF(left, top, right, bottom);
		
		// Stored for getBubbleBounds and for the subclass arrow code, which reads isBubbleOnTop.
		this.bubbleBounds = bubbleBounds;	
		this.isBubbleOnTop = isBubbleShownOnTop;
		
		return bubbleBounds;
	}
}
