/*
 * Checks the manager's registration rule with an anonymous subclass and two distinct objects. The
 * first registration for an id wins and a second one for that id is refused. An unregister takes
 * effect only when it names the object that holds the id.
 */
package com.drabenex.xmediator.mediation.ironsource;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class IronSourceManagerTest {
	private final IronSourceManager<Object> manager = new IronSourceManager<Object>() {};
	private final Object first = new Object();
	private final Object second = new Object();

	@Test
	public void anInstanceIdTakesOneListenerUntilItsOwnerUnregisters() {
		assertTrue(manager.registerAdapter("id", first));
		assertFalse(manager.registerAdapter("id", second));

		manager.unregisterAdapter("id", second);
		assertSame(first, manager.getInstance("id"));

		manager.unregisterAdapter("id", first);
		assertNull(manager.getInstance("id"));
		assertTrue(manager.registerAdapter("id", second));
	}
}
