/*
 * Checks how DataManager finds external storage cards and data directories on a fake device built
 * under the cache directory. The device helper overrides every source the manager reads here: the
 * vold.fstab and vold.conf paths, the /proc/mounts text, the default external storage directory
 * and the context's external files directories. Each test writes these files and makes its data
 * folders before building the manager. The exception is the last test, which adds a folder
 * afterwards and calls refresh.
 */
package cz.talriria.android.aponialib.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DataManagerTest {

	/**
	 * Root of the fake device. mkdirs below returns the directory whether or not it already
	 * existed.
	 */
	private final File mDevice = mkdirs(new File(RuntimeEnvironment.getApplication().getCacheDir(), "device"));

	/** A DataManager on a device whose files the test makes. */
	private DataManager device(final String procMounts, final File... externalFilesDirs) {
		// Only getExternalFilesDirs is overridden, and it returns the given array. Passing no
		// directories gives an empty array.
		Context context = new ContextWrapper(RuntimeEnvironment.getApplication()) {
			@Override
			public File[] getExternalFilesDirs(String type) {
				return externalFilesDirs;
			}
		};
		// Truck Data is the data folder name searched on each card, and Old Data is the legacy
		// one. The first test expects the match to ignore case.
		return new DataManager("Truck Data", "Old Data", context) {
			@Override
			protected File getVoldConfigurationFile() {
				return new File(mDevice, "vold.fstab");
			}

			@Override
			protected File getVoldFormerConfigurationFile() {
				return new File(mDevice, "vold.conf");
			}

			@Override
			protected ProcMountsReader getProcMountsReader() {
				return new ProcMountsReader(new StringReader(procMounts));
			}

			@Override
			protected File getDefaultExternalStorageDirectory() {
				return new File(mDevice, "sdcard");
			}
		};
	}

	@Test
	public void voldCardsThatAreMountedAndDataDirectoriesFoundInThem() throws Exception {
		// Only sdcard and extSdCard are in the mount table below, so only they should be listed.
		// The comment, blank line, bare dev_mount, usb_mount and unplugged lines must not add
		// cards.
		write("vold.fstab", "# vold configuration\n\ndev_mount sdcard " + mDevice + "/sdcard auto /devices/sdhci.1\n"
				+ "dev_mount\n" + "usb_mount usb " + mDevice + "/usb auto\n"
				+ "dev_asec_mount extSdCard " + mDevice + "/extSdCard auto /devices/sdhci.2\n"
				+ "dev_mount unplugged " + mDevice + "/unplugged auto\n");
		// The sdcard data folder already holds a non-empty .permissiontest directory, which must
		// survive the scan. Both data folders are expected to count, with the one on extSdCard as
		// the default.
		File readOnly = mkdirs(new File(mDevice, "sdcard/Truck Data"));
		mkdirs(new File(readOnly, ".permissiontest/kept"));
		File writable = mkdirs(new File(mDevice, "extSdCard/truck data"));
		File legacy = mkdirs(new File(mDevice, "sdcard/Old Data"));

		DataManager manager = device("# mounts\n\n/dev/block/vold/179:1 " + mDevice + "/sdcard vfat rw 0 0\n"
				+ "/dev/block/vold/179:9 " + mDevice + "/extSdCard vfat rw 0 0\n");

		Map<String, String> cards = new HashMap<String, String>();
		for (mmc card : manager.getExternalStoragePaths()) {
			cards.put(card.getPath(), card.getName());
		}
		assertEquals(2, cards.size());
		assertEquals("sdcard", cards.get(mDevice + "/sdcard"));
		assertEquals("extSdCard", cards.get(mDevice + "/extSdCard"));
		assertEquals(2, manager.getDataDirectoryCount());
		assertEquals(writable, manager.getDefaultDataDirectory());
		assertEquals(legacy.getPath(), manager.getLegacyDataDirectoryPath());
		assertTrue(new File(readOnly, ".permissiontest").exists());
	}

	@Test
	public void formerVoldConfigurationNamesCardsByTheirPath() throws Exception {
		write("vold.conf", "volume_sdcard {\n    mount_point " + mDevice + "/sdcard\n}\n");
		mkdirs(new File(mDevice, "sdcard"));

		// A vold.conf volume has no label, so the card is named by its mount point. There is no
		// data folder on it, so the default is null.
		DataManager manager = device(mDevice + "/sdcard " + mDevice + "/sdcard vfat rw 0 0\n");

		mmc card = manager.getExternalStoragePaths().iterator().next();
		assertEquals(mDevice + "/sdcard", card.getName());
		assertEquals(1, manager.getExternalStoragePaths().size());
		assertNull(manager.getDefaultDataDirectory());
	}

	@Test
	public void externalFilesDirectoriesAreLabelledWithoutTheirCommonPartAndRefreshFindsNewData() throws Exception {
		// These paths are shaped like app-specific directories. Each card is labelled with what
		// remains after the part they share, Android/data/app/files, is cut from the end.
		File internal = mkdirs(new File(mDevice, "emulated/0/Android/data/app/files"));
		File card = mkdirs(new File(mDevice, "1234-ABCD/Android/data/app/files"));
		// Both are marked mounted so that Environment reports them as available.
		ShadowEnvironment.setExternalStorageState(internal, Environment.MEDIA_MOUNTED);
		ShadowEnvironment.setExternalStorageState(card, Environment.MEDIA_MOUNTED);

		// The empty mount table leaves the external files directories as the only source of cards.
		DataManager manager = device("", internal, card);
		Map<String, String> cards = new HashMap<String, String>();
		for (mmc each : manager.getExternalStoragePaths()) {
			cards.put(each.getPath(), each.getName());
		}
		assertEquals(mDevice + "/emulated/0", cards.get(internal.getPath()));
		assertEquals(mDevice + "/1234-ABCD", cards.get(card.getPath()));
		assertNull(manager.getDefaultDataDirectory());

		File data = mkdirs(new File(card, "Truck Data"));
		// refresh rescans the cards, so a folder made after construction becomes the default.
		manager.refresh();
		assertEquals(data, manager.getDefaultDataDirectory());
	}

	private void write(String name, String text) throws IOException {
		FileWriter writer = new FileWriter(new File(mDevice, name));
		writer.write(text);
		writer.close();
	}

	/**
	 * The result of mkdirs is ignored, so an existing directory is accepted.
	 */
	private static File mkdirs(File directory) {
		directory.mkdirs();
		return directory;
	}
}
