/*
 * Checks how GooglePlayResourceWizard and RSEngineActivity find resource files. Each test first
 * writes expansion files, asset packages and stale folders into Robolectric's external storage.
 * The test then asserts which resource containers reach the engine, as recorded by
 * ShadowNativeInterface, and which files end up unpacked or erased. The client field turns every
 * wizard callback into a short string in events. prepare runs PrepareResources and pumps the main
 * looper until the last event is a success or a failure, so the assertions after it see the
 * finished run.
 */
package com.lanmenix.GooglePlayInterface;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.os.Environment;
import android.os.Looper;

import com.google.android.vending.expansion.downloader.DownloaderService;
import com.lanmenix.RSEngine.RSEngineActivity;
import com.lanmenix.RSEngine.RSEngineSurface;
import com.lanmenix.RSEngineJavaBridge.IResourceWizardClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import nativeengine.ShadowNativeInterface;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayResourceWizardTest {
	/**
	 * Every test path is resolved against this root, so "obb/<package>/..." and
	 * "data/<package>/..." sit in the Android/obb and Android/data folders that the wizard reads
	 * and writes.
	 */
	private final String ext = Environment.getExternalStorageDirectory() + "/Android/";
	/**
	 * Synchronized because prepare reads the list while the test thread sleeps, and wizard
	 * callbacks may add to it from another thread in the meantime.
	 */
	private final List<String> events = Collections.synchronizedList(new ArrayList<String>());

	/**
	 * Keeps only the archive name of an unpack and the index of a package, so assertions can
	 * compare the order of steps without file names or progress values.
	 */
	private final IResourceWizardClient client = new IResourceWizardClient() {
		public void OnResourceWizardStart() { events.add("start"); }
		public void OnResourceWizardSuccess() { events.add("success"); }
		public void OnResourceWizardFail(String message) { events.add("fail " + message); }
		public void DisplayUnpackingProgress(String archive, String file, float progress) { events.add("unpack " + archive); }
		public void DisplayErasingProgress(String directory) { events.add("erase " + directory); }
		public void StoreResourcePackageInfo(int index, String name, int offset, int size) { events.add("pack " + index); }
	};

	// Archive entries stored uncompressed, so an archive can also be an asset of an apk
	private static String zip(String... nameAndText) throws IOException {
		// The archive comes back as an ISO-8859-1 string, which maps each byte to one char. It
		// therefore survives write unchanged and can itself be the text of an entry in another
		// zip, as in archivesUnpackedOnceAfterErasing.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ZipOutputStream z = new ZipOutputStream(out)) {
			// Arguments come in name, text pairs: index i is the entry name and i + 1 its content.
			for (int i = 0; i < nameAndText.length; i += 2) {
				byte[] data = nameAndText[i + 1].getBytes(StandardCharsets.ISO_8859_1);
				CRC32 crc = new CRC32();
				crc.update(data);
				ZipEntry e = new ZipEntry(nameAndText[i]);
				// A STORED entry must have its size and CRC set before putNextEntry, or
				// ZipOutputStream rejects it.
				e.setMethod(ZipEntry.STORED);
				e.setSize(data.length);
				e.setCrc(crc.getValue());
				z.putNextEntry(e);
				z.write(data);
			}
		}
		return out.toString(StandardCharsets.ISO_8859_1);
	}

	/**
	 * Creates missing parent folders first and writes the text byte for byte, so zip strings from
	 * zip() land on disk intact.
	 */
	private File write(String path, String text) throws IOException {
		File f = new File(ext + path);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.ISO_8859_1));
		return f;
	}

	private String read(String path) throws IOException {
		return new String(Files.readAllBytes(new File(ext + path).toPath()), StandardCharsets.ISO_8859_1);
	}

	/**
	 * Clears events so the assertions see only this run. The loop reads the last event at once, so
	 * PrepareResources must have recorded at least one event before it returns. The wait lasts up
	 * to 2000 rounds of a looper idle plus 10 ms, about 20 s, and a timeout is not itself an
	 * error.
	 */
	private void prepare(GooglePlayResourceWizard w) throws InterruptedException {
		events.clear();
		w.PrepareResources();
		// The pattern matches exactly "success", or "fail" followed by any message.
		for (int i = 0; i < 2000 && !events.get(events.size() - 1).matches("success|fail.*"); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	@Test
	public void expansionFilePresent_containersReachEngineAndGameViewShows() throws Exception {
		ShadowNativeInterface.clear();
		File obb = write("obb/com.lanmenix.RSUtils/main.37.com.lanmenix.RSUtils.obb", "resource pack");
		RSEngineActivity a = Robolectric.buildActivity(RSEngineActivity.class).setup().get();
		assertSame(a.getGameView(), shadowOf(a).getContentView());

		((RSEngineSurface) a.getGameView()).getRender().onSurfaceCreated(null, null);
		assertEquals("[nativeAddResourceContainer(index=-1, containerFileName=null, startOffset=0, size=0), "
				+ "nativeAddResourceContainer(index=0, containerFileName=" + obb + ", startOffset=0, size=13)]",
				ShadowNativeInterface.await("nativeAddResourceContainer", 2, 0).toString());
	}

	@Test
	public void builtInResourcePackReachesEngineAsRangeOfPackage() throws Exception {
		File obb = write("obb/com.lanmenix.RSUtils/main.37.com.lanmenix.RSUtils.obb", "resource pack");
		// The asset is stored uncompressed, so openFd can give its offset inside the apk. The
		// engine is told the package path, that offset and size 16, the length of "packed
		// resources", instead of an unpacked copy.
		write("assets.apk", zip("assets/pack.bin", "packed resources"));
		RSEngineActivity a = Robolectric.buildActivity(RSEngineActivity.class).setup().get();
		a.getAssets().addAssetPath(ext + "assets.apk");
		AssetFileDescriptor asset = a.getAssets().openFd("pack.bin");
		GooglePlayResourceWizard w = new GooglePlayResourceWizard(DownloaderService.class);
		// The activity serves as both context and client, so StoreResourcePackageInfo calls go to
		// it.
		w.init(a, a);
		w.AddDownloadableXAPK(true, 37, -1, true);
		w.AddBuiltInResourceArchive("pack.bin", true);
		w.PrepareResources();
		shadowOf(Looper.getMainLooper()).idle();

		// Cleared after preparing, so only the containers that onSurfaceCreated passes on are
		// compared, in index order.
		ShadowNativeInterface.clear();
		((RSEngineSurface) a.getGameView()).getRender().onSurfaceCreated(null, null);
		assertEquals("[nativeAddResourceContainer(index=-1, containerFileName=null, startOffset=0, size=0), "
				+ "nativeAddResourceContainer(index=0, containerFileName=" + obb + ", startOffset=0, size=13), "
				+ "nativeAddResourceContainer(index=1, containerFileName=" + a.getPackageResourcePath()
				+ ", startOffset=" + asset.getStartOffset() + ", size=16)]",
				ShadowNativeInterface.await("nativeAddResourceContainer", 3, 0).toString());
	}

	@Test
	public void expansionFileAbsent_downloaderRefusalReachesUser() {
		// No obb file is written here. Setting up the activity starts DownloaderService, and the
		// test expects the failure toast and expects the game view not to replace the content
		// view.
		RSEngineActivity a = Robolectric.buildActivity(RSEngineActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(DownloaderService.class.getName(), shadowOf(a).getNextStartedService().getComponent().getClassName());
		assertEquals("Download has failed", ShadowToast.getTextOfLatestToast());
		assertNotSame(a.getGameView(), shadowOf(a).getContentView());
	}

	@Test
	public void archivesUnpackedOnceAfterErasing() throws Exception {
		Activity act = Robolectric.buildActivity(Activity.class).setup().get();
		// The asset pack.zip is itself a zip holding b.txt, so unpacking it must write b.txt into
		// the data folder.
		write("assets.apk", zip("assets/pack.zip", zip("b.txt", "B")));
		act.getAssets().addAssetPath(ext + "assets.apk");
		write("obb/com.lanmenix.RSUtils/data.zip", zip("d/a.txt", "A"));
		// A file two levels down in "old" checks that erasing removes the whole folder and not
		// only empty ones.
		write("data/com.lanmenix.RSUtils/old/sub/x.txt", "x");
		GooglePlayResourceWizard w = new GooglePlayResourceWizard(DownloaderService.class);
		w.init(act, client);
		w.AddDirectoryToErase("old");
		w.AddBuiltInResourceArchive("pack.zip", false);
		w.AddExtensionResourceArchive("data.zip", false);

		prepare(w);
		assertEquals("success", events.get(events.size() - 1));
		// The erase must be reported before any archive is unpacked.
		assertTrue(events.indexOf("erase old") < events.indexOf("unpack pack.zip"));
		assertFalse(new File(ext + "data/com.lanmenix.RSUtils/old").exists());
		assertEquals("B", read("data/com.lanmenix.RSUtils/b.txt"));
		assertEquals("A", read("data/com.lanmenix.RSUtils/d/a.txt"));
		// These marker files, one per archive and named by source (apk or obb), are what the
		// second run finds.
		assertTrue(new File(ext + "data/com.lanmenix.RSUtils/unpacked-apk-pack.zip").exists());
		assertTrue(new File(ext + "data/com.lanmenix.RSUtils/unpacked-obb-data.zip").exists());

		// The second run reports only start and success: no erase and no unpack, because the
		// markers show the work is done.
		prepare(w);
		assertEquals(Arrays.asList("start", "success"), events);
	}

	@Test
	public void entryOutsideTargetFails() throws Exception {
		Activity act = Robolectric.buildActivity(Activity.class).setup().get();
		// The entry name "../evil.txt" would resolve to Android/data/evil.txt, outside the package
		// data folder. The run must fail with the archive named and must not create that file.
		write("obb/com.lanmenix.RSUtils/bad.zip", zip("../evil.txt", "E"));
		GooglePlayResourceWizard w = new GooglePlayResourceWizard(DownloaderService.class);
		w.init(act, client);
		w.AddExtensionResourceArchive("bad.zip", false);

		prepare(w);
		assertTrue(events.get(events.size() - 1).startsWith("fail Failed to unpack: bad.zip"));
		assertFalse(new File(ext + "data/evil.txt").exists());
	}
}
