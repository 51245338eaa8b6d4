/*
 * Checks how BorActivity brings the app up on an emulated phone with an SD card. The first run
 * picks the data directory on external storage and extracts the mandatory files. A run whose
 * mandatory.version matches getFileVersion goes straight to the engine, and a failed extraction
 * leaves an error flag and a dialog. Tests that start the app a second time destroy the activity
 * and refresh the data manager before loading or launching again.
 */
package cz.talriria.bor3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void firstRunChoosesTheStorageAndStartsTheEngine() throws Exception {
		StartedApp started = StartedApp.start();

		assertTrue(started.dataDirectory().isDirectory());
		assertEquals(started.dataDirectory(), started.app.getDataManager().getDefaultDataDirectory());
		assertTrue(started.app.isStarted());
		assertTrue("the engine reported it is initialized", started.app.isInitialized());
		assertEquals(started.app.getView(), started.activity.getWindow().getDecorView().findFocus());

		File data = started.dataDirectory();
		// Each file must match its .lzma asset byte for byte, both under mandatory and at the top
		// of the data directory.
		for (String name : new String[] { "fonts/default.ttf", "skins/mandatory.skin", "loc/en.mo" }) {
			byte[] asset = started.app.getAssets().open(name + ".lzma").readAllBytes();
			assertArrayEquals(name, asset, Files.readAllBytes(new File(data, "mandatory/" + name).toPath()));
			assertArrayEquals(name, asset, Files.readAllBytes(new File(data, name).toPath()));
		}
		assertEquals(started.app.getFileVersion(), read(new File(data, "mandatory/mandatory.version")));
		// asset.version only has to start with the file version; anything after it is not checked.
		assertTrue(read(new File(data, "asset.version")).startsWith(started.app.getFileVersion()));
	}

	@Test
	public void nextRunGoesStraightToTheEngine() throws Exception {
		StartedApp app = new StartedApp();
		assertTrue(new File(app.dataDirectory(), "mandatory").mkdirs());
		// A mandatory.version equal to getFileVersion marks the data as current, so launch starts
		// no storage choice for a result.
		write(new File(app.dataDirectory(), "mandatory/mandatory.version"), app.app.getFileVersion());
		File kept = new File(app.app.getFilesDir(), "last-route.dat");
		write(kept, "route");

		app.launch();
		assertNull(shadowOf(app.activity).peekNextStartedActivityForResult());
		app.createSurface();
		assertTrue(app.app.isInitialized());
		assertTrue("the mandatory data are up to date, so the files directory is kept", kept.exists());
	}

	@Test
	public void anEmptyVersionFileIsOutOfDateAndAFailedExtractionIsAnError() throws Exception {
		StartedApp app = new StartedApp();
		File mandatory = new File(app.dataDirectory(), "mandatory");
		assertTrue(mandatory.mkdirs());
		// An empty version file counts as out of date: launch extracts again without an error and
		// writes the current version.
		write(new File(mandatory, "mandatory.version"), "");
		app.launch();
		assertFalse(app.app.getMandatoryCopyError());
		assertEquals(app.app.getFileVersion(), read(new File(mandatory, "mandatory.version")));

		// the next version's start cannot write one of its files
		app.controller.destroy();
		app.app.getDataManager().refresh();
		write(new File(mandatory, "mandatory.version"), "5.0.52");
		// A directory where fonts/default.ttf must go makes writing that file fail.
		assertTrue(new File(mandatory, "fonts/default.ttf").delete() && new File(mandatory, "fonts/default.ttf").mkdir());
		app.launch();
		assertTrue(app.app.getMandatoryCopyError());
		// When the copy fails, the version file keeps its old contents and an error dialog shows.
		assertEquals("5.0.52", read(new File(mandatory, "mandatory.version")));
		assertTrue(StartedApp.awaitDialog().isShowing());
	}

	@Test
	public void coldStartFromALinkHandsTheLinkToTheEngine() throws Exception {
		StartedApp app = new StartedApp();
		assertTrue(app.dataDirectory().mkdirs());

		app.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:40.4168,-3.7038"))).createSurface();
		assertTrue(StartedApp.printed().contains("engine: natNewIntent geo:40.4168,-3.7038\n"));
	}

	@Test
	public void createAppFilesDirectoriesOnlyPreparesTheDirectories() throws Exception {
		StartedApp app = new StartedApp();
		assertTrue(app.dataDirectory().mkdirs());

		// Built directly instead of through launch; with this extra the start only loads the data
		// manager, leaving no view and the engine not started.
		Robolectric.buildActivity(BorActivity.class, new Intent().putExtra("CreateAppFilesDirectories", true)).setup();

		assertTrue(app.app.getDataManager().isLoaded());
		assertNull(app.app.getView());
		assertFalse(app.app.isStarted());
	}

	@Test
	public void oldLicenceFileMovesIntoTheDataDirectoryUnlessOneIsThere() throws Exception {
		StartedApp app = new StartedApp();
		assertTrue(app.dataDirectory().mkdirs());
		File old = new File(app.app.getFilesDir(), "bor.dat");
		write(old, "old licence");

		app.launch();
		// Launch moves bor.dat from the files directory into the data directory.
		assertFalse(old.exists());
		assertEquals("old licence", new String(Files.readAllBytes(new File(app.dataDirectory(), "bor.dat").toPath())));

		write(old, "older licence");
		app.app.getDataManager().refresh();
		app.app.getDataManager().load();
		// With bor.dat already in the data directory, loading again leaves both files as they are.
		assertTrue(old.exists());
		assertEquals("old licence", new String(Files.readAllBytes(new File(app.dataDirectory(), "bor.dat").toPath())));
	}

	private static String read(File file) throws Exception {
		// Uses the platform's default charset, as the FileWriter in write does.
		return new String(Files.readAllBytes(file.toPath()));
	}

	private static void write(File file, String text) throws Exception {
		FileWriter writer = new FileWriter(file);
		writer.write(text);
		writer.close();
	}
}
