/*
 * Drives the storage list that BorActivity starts for a result, using Robolectric and the
 * StartedApp helper. One test swaps in an application whose data manager reads a two-card fstab
 * and mount table made under the cache directory. The other tests keep the default application to
 * reach the no-storage, cannot-create and back-press paths. Each test checks what the list hands
 * back to BorActivity: a result code, a started message screen, a shown dialog or an exit code.
 */
package cz.talriria.android.aponialib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.os.Environment;
import android.widget.ListView;

import cz.talriria.android.aponialib.data.DataManager;
import cz.talriria.android.aponialib.data.ProcMountsReader;
import cz.talriria.android.aponialib.data.mmc;
import cz.talriria.bor3.BorActivity;
import cz.talriria.bor3.BorApplication;
import cz.talriria.bor3.data.BorDataManager;
import es.elrenor.truck.bor1.es.R;
import cz.talriria.bor3.StartedApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;

@RunWith(RobolectricTestRunner.class)
public class MmcListActivityTest {

	/** The app on a device whose vold.fstab names two mounted cards. */
	public static class TwoCardsApplication extends BorApplication {
		@Override
		protected DataManager createDataManager() {
			// The two card directories are made under the cache directory, so the paths named in
			// the tables below exist on the test's file system.
			final File cards = new File(getCacheDir(), "mnt");
			new File(cards, "sdcard").mkdirs();
			new File(cards, "extSdCard").mkdirs();
			return new BorDataManager(getText(R.string.default_dir), null, this) {
				@Override
				protected File getVoldConfigurationFile() {
					// The fstab is rewritten each time the manager asks for it, so it always holds
					// both dev_mount lines with absolute card paths.
					File fstab = new File(cards, "vold.fstab");
					write(fstab, "dev_mount sdcard " + cards + "/sdcard auto /devices\n"
							+ "dev_mount extSdCard " + cards + "/extSdCard auto /devices\n");
					return fstab;
				}

				@Override
				protected ProcMountsReader getProcMountsReader() {
					// Mount table in the /proc/mounts layout (device, mount point, type, options,
					// two numbers). Both fstab cards appear here as mounted, so both should be
					// listed.
					return new ProcMountsReader(new StringReader("/dev/block/vold/179:1 " + cards + "/sdcard vfat rw 0 0\n"
							+ "/dev/block/vold/179:9 " + cards + "/extSdCard vfat rw 0 0\n"));
				}
			};
		}
	}

	@Test
	@Config(application = TwoCardsApplication.class)
	public void severalStoragesAreListedAndTheChosenOneConfirmed() throws Exception {
		Activity bor = Robolectric.buildActivity(BorActivity.class).setup().get();
		Activity list = StartedApp.runForResult(bor);
		ListView view = ((ListActivity) list).getListView();
		assertEquals(2, view.getAdapter().getCount());

		// Clicking a card opens a confirmation dialog. The negative button declines it, so the
		// list stays open for a second choice.
		shadowOf(view).performItemClick(0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// The item is read before its click so that its name and path can be compared with the
		// confirmation message and the final data directory.
		mmc chosen = (mmc) view.getAdapter().getItem(1);
		shadowOf(view).performItemClick(1);
		assertEquals(list.getString(R.string.mmcSelect, chosen.getName()),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		StartedApp.idle();

		assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
		// Once the list's result is passed back to BorActivity, the data directory is expected to
		// be a fixed-name folder on the chosen card, and the main view to exist.
		StartedApp.finishForResult(bor, list);
		assertEquals(new File(chosen.getPath(), "ElreNor Truck Navigation"),
				MainApplication.getInstance().getDataManager().getDefaultDataDirectory());
		assertNotNull(MainApplication.getInstance().getView());
	}

	@Test
	public void noStorageIsAnErrorMessage() throws Exception {
		StartedApp app = new StartedApp();
		// Every external files directory is marked removed, leaving no storage. The list is then
		// expected to finish at once while BorActivity starts MessageBoxActivity for a result.
		for (File card : app.app.getExternalFilesDirs("")) {
			ShadowEnvironment.setExternalStorageState(card, Environment.MEDIA_REMOVED);
		}
		Activity bor = Robolectric.buildActivity(BorActivity.class).setup().get();
		Activity list = StartedApp.runForResult(bor);

		assertTrue(list.isFinishing());
		assertEquals(MessageBoxActivity.class.getName(),
				shadowOf(bor).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	@Test
	public void aDirectoryThatCannotBeMadeIsAnErrorDialog() throws Exception {
		StartedApp app = new StartedApp();
		// A plain file takes the data directory's path, so the directory cannot be made there. The
		// list stays open behind an error dialog.
		assertTrue(app.dataDirectory().createNewFile());
		app.controller = Robolectric.buildActivity(BorActivity.class).setup();
		Activity list = StartedApp.runForResult(app.controller.get());

		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertFalse(list.isFinishing());
	}

	@Test
	public void backCancelsAndQuits() throws Exception {
		StartedApp app = new StartedApp();
		app.controller = Robolectric.buildActivity(BorActivity.class).setup();
		final Activity list = StartedApp.runForResult(app.controller.get());

		// Back sets RESULT_CANCELED, and handing that result to BorActivity is expected to exit
		// with MESSAGE_BOX_QUIT.
		list.onBackPressed();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(list).getResultCode());
		final Activity bor = app.controller.get();
		assertEquals(MainApplication.MESSAGE_BOX_QUIT, StartedApp.exitCodeOf(new Runnable() {
			@Override
			public void run() {
				StartedApp.finishForResult(bor, list);
			}
		}));
	}

	/**
	 * IOException is wrapped in an unchecked exception, so the overriding getVoldConfigurationFile
	 * above can call this without a throws clause.
	 */
	static void write(File file, String text) {
		try {
			FileWriter writer = new FileWriter(file);
			writer.write(text);
			writer.close();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
