package com.renvinor.jaelani;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeFormatterTest {
	@Test
	public void formatsMillisecondsAsMinutesAndTwoDigitSeconds() {
		assertEquals("0:00", TimeFormatter.format(999));
		assertEquals("1:05", TimeFormatter.format(65500));
		assertEquals("61:40", TimeFormatter.format(3700000));
	}
}
