package cz.talriria.bor3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void firstRunChoosesTheStorageAndStartsTheEngine() throws Exception {
		StartedApp started = StartedApp.start();

		assertTrue(started.app.getDataManager().getDefaultDataDirectory().isDirectory());
		assertTrue(started.app.isStarted());
		assertTrue("the engine reported it is initialized", started.app.isInitialized());
		assertEquals(started.app.getView(), started.activity.getWindow().getDecorView().findFocus());
	}
}
