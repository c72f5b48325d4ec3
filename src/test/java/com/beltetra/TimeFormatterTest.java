/*
 * Checks TimeFormatter.format, which takes milliseconds, on either side of the hour.
 */
package com.beltetra;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeFormatterTest {

	@Test
	public void formatsMinutesUnderAnHourAndHoursFromThenOn() {
		assertEquals("0:00", TimeFormatter.format(0));
		assertEquals("0:59", TimeFormatter.format(59999));
		assertEquals("10:05", TimeFormatter.format(605000));
		// 3725000 ms is 3725 s, that is 1 h, 2 min and 5 s.
		assertEquals("1:02:05", TimeFormatter.format(3725000));
	}
}
