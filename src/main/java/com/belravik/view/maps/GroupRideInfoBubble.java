/*
 * Draws a map info bubble for group ride data: a translucent rounded box with a bold info line and
 * a smaller sub info line, plus an arrow from the box to the anchor point. The layout comes
 * entirely from MapInfoBubble. draw must call calcBubbleBounds before it reads boldTextHeight,
 * smallTextHeight and cabIconHeight_Half, because that call sets them. The bubble has no clickable
 * area.
 */
package com.belravik.view.maps;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.Typeface;

import com.belravik.data.Data;

public class GroupRideInfoBubble extends MapInfoBubble {

	@Override
	public void draw(final Canvas canvas) {
		
		final Data current = this.data;
		final String infoText = current.getInfo();
		final String subInfoText = current.getSubInfo();
		
		final Point position = new Point(this.getBounds().left, this.getBounds().top);
		// Sets the text heights and isBubbleOnTop read below. The box may already be shifted
		// sideways or flipped under the icon.
		final RectF bubbleBounds = this.calcBubbleBounds(current, position, infoText, subInfoText);
		final float boldTextHeight = this.boldTextHeight;
		final float smallTextHeight = this.smallTextHeight;
		final float cabIconHeight_Half = this.cabIconHeight_Half;
		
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

		// Text starts one textOffset in from the box edge, matching the padding that
		// calcBubbleSize adds. The sub info baseline sits one more textOffset plus its own height
		// below the bold baseline.
		canvas.drawText(this.fitTextIntoParent(paint, infoText), bubbleBounds.left + MapInfoBubble.textOffset, bubbleBounds.top + boldTextHeight + MapInfoBubble.textOffset, paint);
		
		/*
		 * -- Draw the sub info text --
		 */
		paint.setTextSize(textSizeNORMAL);
		paint.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
		
		canvas.drawText(this.fitTextIntoParent(paint, subInfoText), bubbleBounds.left + MapInfoBubble.textOffset, bubbleBounds.top + boldTextHeight + 2.0F * MapInfoBubble.textOffset
																	+ smallTextHeight,
						paint);
		
		/*
		 * -- Draw the little arrow --
		 */		
		final float arrowWidth = 20.0F;
		float arrowLeft = position.x - arrowWidth / 2;
		float arrowRight = arrowLeft + arrowWidth;
		float arrowBottom_Top;
	
		// Clamps the arrow base 6 px inside the box, which equals the corner radius, so the arrow
		// meets a straight edge.
		if(arrowRight > bubbleBounds.right - 6) {
			arrowRight = bubbleBounds.right - 6;
			arrowLeft = arrowRight - arrowWidth;
		} else if(arrowLeft < bubbleBounds.left + 6) {
			arrowLeft = bubbleBounds.left + 6;
			arrowRight = arrowLeft + arrowWidth;
		}
		
		final Path path = new Path();
		
		float arrowY = position.y;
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
	protected RectF calcBubbleBounds(final Data current, final Point position, final String infoText, final String subInfoText) {
	
		final RectF bubbleBounds = super.calcBubbleBounds(current, position, infoText,subInfoText);
		
		// Layout is left as the base class computes it.
		return bubbleBounds;
	}

	@Override
	public boolean isHoverClickable(final int x, final int y) {
		
		// No point in this bubble reacts to a hover click.
		return false;
	}
}
