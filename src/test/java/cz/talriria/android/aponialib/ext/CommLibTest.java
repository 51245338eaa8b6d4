/*
 * Drives one CommLib through a session another app would run: initialise, hand over two waypoints
 * and read them back, then register a listener and quit, expecting exactly one exit event and the
 * application no longer reported as running.
 */
package cz.talriria.android.aponialib.ext;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class CommLibTest {

	@Test
	public void anotherAppDrivesTheNavigation() {
		// Final so that the anonymous listener below can append to it.
		final List<String> events = new ArrayList<String>();
		CommLib lib = new CommLib();

		assertEquals(0, lib.initialise("/sdcard/ElreNor Truck Navigation", 800, 480, 160, 0));
		assertTrue(CommLib.isApplicationRunning());
		assertEquals(0, lib.navigate(new long[] { -370412, -361000 }, new long[] { 4041678, 4050000 },
				new Object[] { "Depot", "Customer" }, 2, false));
		// The arrays are sized from getWayPointsCount, so getWayPoints fills them exactly and
		// returns how many it wrote.
		long[] x = new long[lib.getWayPointsCount()];
		long[] y = new long[x.length];
		Object[] info = new Object[x.length];
		assertEquals(2, lib.getWayPoints(x, y, info));
		assertArrayEquals(new long[] { -370412, -361000 }, x);
		assertArrayEquals(new long[] { 4041678, 4050000 }, y);
		assertArrayEquals(new Object[] { "Depot", "Customer" }, info);

		lib.registerCallback(new CommLib.BorListener() {
			@Override
			public void onBorEvent(int type, String description) {
				events.add(type + " " + description);
			}
		});
		lib.quitBeOnRoad(0);
		assertEquals("[1 EVENT_EXIT]", events.toString());
		assertFalse(CommLib.isApplicationRunning());
		lib.unregisterCallbacksAll();
	}
}
