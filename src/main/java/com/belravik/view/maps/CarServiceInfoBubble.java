/*
 * Draws a map info bubble for car service data: a translucent rounded box with a phone icon on the
 * left, a divider, a bold info line and a smaller sub info line, plus an arrow pointing at the
 * anchor. draw first calls calcBubbleBounds, which goes through the base class to the overridden
 * calcBubbleSize to widen the box for the icon, and then records where the icon lands. The text
 * heights and the icon rectangle that draw relies on are set by that call. isHoverClickable reuses
 * the icon rectangle from the last layout, so it answers for the last drawn position.
 */
package com.belravik.view.maps;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import com.belravik.data.CarServiceData;
import com.belravik.data.Data;

public class CarServiceInfoBubble extends MapInfoBubble {
	
	/**
	 * Intrinsic phone icon size, read from the data's icon in calcBubbleSize and then cached.
	 * While either value is 0 the read is retried on each layout, and a missing icon leaves both
	 * at 0.
	 */
	private float phoneIconWidth = 0.0F;
	private float phoneIconHeight = 0.0F;
	/**
	 * Screen rectangle of the phone icon from the last calcBubbleBounds call. It is null until
	 * then, which makes isHoverClickable return false.
	 */
	private Rect phoneIconBounds = null;
	
	@Override
	public void draw(final Canvas canvas) {
		
		final Data current = this.data;
		final String infoText = current.getInfo();
		final String subInfoText = current.getSubInfo();
		
		// The drawable's left and top carry the anchor point that the bubble is laid out around
		// and the arrow points to.
		final Point position = new Point(this.getBounds().left, this.getBounds().top);
		// This must come before the reads below, since it fills boldTextHeight, smallTextHeight,
		// cabIconHeight_Half, the phone icon size and phoneIconBounds.
		final RectF bubbleBounds = this.calcBubbleBounds(current, position, infoText, subInfoText);
		final float boldTextHeight = this.boldTextHeight;
		final float smallTextHeight = this.smallTextHeight;
		final float cabIconHeight_Half = this.cabIconHeight_Half;
		final float phoneIconWidth = this.phoneIconWidth;
		
		final Paint paint = new Paint();	
		
		/*
		 * -- Draw the info bubble --
		 */
		paint.setColor(Color.argb(140, 0, 0, 0));
		canvas.drawRoundRect(bubbleBounds, 6.0F, 6.0F, paint);
		
		/*
		 * -- Draw the info text --
		 */
		paint.setTextSize(textSizeBIG);
		paint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
		paint.setAntiAlias(true);
		paint.setColor(Color.argb(255, 222, 222, 222));
		paint.setTextAlign(Paint.Align.LEFT);
		
		// Text starts one textOffset right of the divider, which sits at left + textOffset + icon
		// width + textOffset. Example: left 100 and icon width 32 put the divider at 156 and the
		// text at 168.
		final float textLeft = bubbleBounds.left + phoneIconWidth + 3.0F * MapInfoBubble.textOffset;	
		canvas.drawText(this.fitTextIntoParent(paint, infoText), textLeft, bubbleBounds.top + boldTextHeight + MapInfoBubble.textOffset, paint);
		
		/*
		 * -- Draw the sub info text --
		 */
		paint.setTextSize(textSizeNORMAL);
		paint.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
		
		canvas.drawText(this.fitTextIntoParent(paint, subInfoText), textLeft, bubbleBounds.top + boldTextHeight + 2.0F * MapInfoBubble.textOffset
																	+ smallTextHeight,
						paint);
		
		
		/*
		 * -- Draw divider --
		 */
		final int iconLeft = (int)(bubbleBounds.left + MapInfoBubble.textOffset);
		final int iconTop = (int)(bubbleBounds.top + MapInfoBubble.textOffset);
		
		paint.setColor(Color.argb(222, 22, 22, 22));
		final float textOffsetDiv2 = MapInfoBubble.textOffset / 2.0F;
		final float lineLeft = iconLeft + phoneIconWidth + MapInfoBubble.textOffset;
		
		// The divider runs from half a textOffset above the icon top to half a textOffset above
		// the bubble bottom.
		canvas.drawLine(lineLeft, iconTop - textOffsetDiv2, lineLeft, bubbleBounds.bottom - textOffsetDiv2, paint);
		
		/*
		 * -- Draw phone icon --
		 */
		final Drawable d = ((CarServiceData)this.data).getPhoneIcon(null);
		
		d.setBounds(this.phoneIconBounds);
		d.draw(canvas);
		
		/*
		 * -- Draw the little arrow --
		 */	
		final float arrowWidth = 20.0F;
		float arrowLeft = position.x - arrowWidth / 2;
		float arrowRight = arrowLeft + arrowWidth;
		float arrowBottom_Top;
	
		// Keeps the 20 px arrow base at least 6 px in from the bubble's sides, which equals the
		// corner radius, so it joins the flat edge.
		if(arrowRight > bubbleBounds.right - 6) {
			arrowRight = bubbleBounds.right - 6;
			arrowLeft = arrowRight - arrowWidth;
		} else if(arrowLeft < bubbleBounds.left + 6) {
			arrowLeft = bubbleBounds.left + 6;
			arrowRight = arrowLeft + arrowWidth;
		}
		
		final Path path = new Path();
		
		float arrowY = position.y;
		// The tip points at the anchor, moved by half the cab icon height toward the bubble, and
		// the base lies on whichever bubble edge faces the icon.
		if(this.isBubbleOnTop) {
			arrowY -= cabIconHeight_Half;
			arrowBottom_Top = bubbleBounds.bottom;
		} else {
			arrowY += cabIconHeight_Half;
			arrowBottom_Top = bubbleBounds.top;
		}
		path.moveTo(position.x, arrowY);
		path.lineTo(arrowLeft, arrowBottom_Top);
		path.lineTo(arrowRight, arrowBottom_Top);
		path.lineTo(position.x, arrowY);
		
		paint.setColor(Color.argb(140, 0, 0, 0));
		paint.setStyle(Paint.Style.FILL);
		canvas.drawPath(path, paint);		
	}
	
	@Override
	protected RectF calcBubbleSize(final Point position, final String infoText, final String subInfoText) {
		
		RectF bubbleSize = super.calcBubbleSize(position, infoText, subInfoText);
		
		// Type 2: car service data, which shows a phone icon
		if(this.data.getType() == 2) {
	
			float phoneIconWidth = this.phoneIconWidth;
			float phoneIconHeight = this.phoneIconHeight;
			
			// Zero means the icon size is not known yet, so the icon is fetched and measured.
			if(phoneIconWidth <= 0.0F || phoneIconHeight <= 0.0F) {
				
				final Drawable d = ((CarServiceData)this.data).getPhoneIcon(null);
				
				if(d != null) {
					phoneIconWidth = d.getIntrinsicWidth();
					phoneIconHeight = d.getIntrinsicHeight();
					
					this.phoneIconWidth = phoneIconWidth;
					this.phoneIconHeight = phoneIconHeight;
				}
			}
			
			// The bottom grows if needed so the icon fits with a textOffset above and below it,
			// and the left edge grows by the icon width plus two textOffsets. Example: a 32×32
			// icon and top 50 give a bottom of at least 106 and move the left edge 56 px.
			final float bubbleBottom = Math.max(bubbleSize.bottom, 
					(bubbleSize.top + 2.0F * MapInfoBubble.textOffset + phoneIconHeight));
			final float bubbleLeft = bubbleSize.left - phoneIconWidth - 2 * MapInfoBubble.textOffset;
			
			bubbleSize = new RectF(bubbleLeft, bubbleSize.top, bubbleSize.right, bubbleBottom);	
		}
		
		return bubbleSize;
	}
	
	@Override
	protected RectF calcBubbleBounds(final Data current, final Point position, final String infoText, final String subInfoText) {
	
		final RectF bubbleBounds = super.calcBubbleBounds(current, position, infoText,subInfoText);
		
		final int iconLeft = (int)(bubbleBounds.left + MapInfoBubble.textOffset);
		final int iconTop = (int)(bubbleBounds.top + MapInfoBubble.textOffset);
		
		// Built after super has positioned the bubble, so the icon follows any sideways shift or
		// flip below the anchor. Values are truncated to int.
		final Rect bounds = new Rect(iconLeft, iconTop, iconLeft + (int)this.phoneIconWidth, iconTop + (int)this.phoneIconHeight);
		this.phoneIconBounds = bounds;
		
		return bubbleBounds;
	}

	@Override
	public boolean isHoverClickable(final int x, final int y) {
		
		return this.phoneIconBounds != null ? this.phoneIconBounds.contains(x, y) : false;
	}
}
