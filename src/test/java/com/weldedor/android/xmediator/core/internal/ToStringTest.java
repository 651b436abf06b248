/*
 * Pins the exact toString text of CacheStats and BackoffPolicy.Enabled: the float prints as 2.0,
 * and Enabled appears without its outer class name.
 */
package com.weldedor.android.xmediator.core.internal;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ToStringTest {
	@Test
	public void valueTypesEndTheirTextWithTheLastField() {
		assertEquals("CacheStats(adCount=3)", new CacheStats(3).toString());
		assertEquals("Enabled(initialDelay=1, multiplier=2.0, maxDelay=30)", new BackoffPolicy.Enabled(1, 2.0f, 30).toString());
	}
}
