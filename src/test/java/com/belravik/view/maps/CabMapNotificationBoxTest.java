/*
 * Checks, with native text metrics, how CabMapNotificationBox breaks added text into lines at
 * spaces. A word wider than the box stays whole on its own line, and the box raises its top to fit
 * all lines while its bottom stays put.
 */
package com.belravik.view.maps;

import static org.junit.Assert.*;

import android.graphics.Paint;
import android.graphics.Rect;

import com.belravik.TestSupport;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Real text metrics, so the box measures as on a device. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CabMapNotificationBoxTest {
	@Test
	public void aNotificationBoxWrapsAtSpacesKeepsEveryWordAndGrowsUpToFit() throws Exception {
		Paint paint = new Paint();
		paint.setTextSize(20);
		// The last letter of the first text makes its line overflow.
		CabMapNotificationBox box = new CabMapNotificationBox();
		// The box starts 1 px tall with its bottom at 700, so all of its growth must show as a
		// smaller top.
		box.setBounds(0, 699, (int) paint.measureText("Showing cabs for Tue") + 41, 700);
		box.addText("Showing cabs for Tues", paint);
		box.addText("Supercalifragilisticexpialidocious", paint);
		List<String> lines = TestSupport.field(box, "content");
		assertEquals(List.of("Showing cabs for", "Tues", "Supercalifragilisticexpialidocious"), lines);
		// The expected height is 20, plus, for each line, the height above its baseline and 20
		// more.
		float height = 20;
		Rect text = new Rect();
		for (String line : lines) {
			paint.getTextBounds(line, 0, line.length(), text);
			height += Math.abs(text.top) + 20;
		}
		assertEquals(new Rect(0, 700 - (int) height, box.getBounds().right, 700), box.getBounds());
	}
}
