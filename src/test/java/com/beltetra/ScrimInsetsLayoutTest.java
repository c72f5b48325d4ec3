/*
 * Checks that ScrimInsetsFrameLayout hands the insets given to fitSystemWindows to its callback
 * unchanged. It also checks that the layout paints its insetForeground colour only over the four
 * edge bands those insets mark, by drawing a 100 by 100 layout into a bitmap and sampling pixels.
 */
package com.beltetra;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScrimInsetsLayoutTest {

	@Test
	public void insetsAreReportedAndScrimCoversOnlyTheInsetBands() {
		AttributeSet attributes = Robolectric.buildAttributeSet()
				.addAttribute(R.attr.insetForeground, "#ffff0000")
				.build();
		ScrimInsetsFrameLayout layout = new ScrimInsetsFrameLayout(RuntimeEnvironment.getApplication(), attributes);
		final Rect[] reported = new Rect[1];
		layout.setOnInsetsCallback(insets -> reported[0] = insets);

		layout.fitSystemWindows(new Rect(5, 10, 15, 20));
		layout.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
		layout.layout(0, 0, 100, 100);
		Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		layout.draw(new Canvas(bitmap));

		assertEquals(new Rect(5, 10, 15, 20), reported[0]);
		// With left 5, top 10, right 15 and bottom 20, the bands are rows 0 to 9 and 80 to 99 and
		// columns 0 to 4 and 85 to 99. Each sample lies in one band, and the centre lies in none.
		assertEquals(Color.RED, bitmap.getPixel(50, 5));   // top band
		assertEquals(Color.RED, bitmap.getPixel(50, 85));  // bottom band
		assertEquals(Color.RED, bitmap.getPixel(2, 50));   // left band
		assertEquals(Color.RED, bitmap.getPixel(90, 50));  // right band
		assertEquals(0, bitmap.getPixel(50, 50));          // content stays clear
	}
}
