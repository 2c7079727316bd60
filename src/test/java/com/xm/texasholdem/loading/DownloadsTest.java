/*
 * Runs the app's download paths end to end against local HTTP servers. It covers resource and
 * library zips offered through Gateway, APK downloads and their resumption, three kinds of
 * failure, the bundled resources unzipped on first start, and the order of SearchEngine's
 * callbacks. Tests start screens through Host and poll with runUntil, since downloads finish on
 * background threads. Some tests then clear LoadingManager's static context and call init again,
 * so they see what the next start of the app would see.
 */
package com.xm.texasholdem.loading;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.TextView;

import com.xm.AppCase;
import com.xm.texasholdem.mibox.XMTexas;
import com.xm.texasholdem.shafa.R;
import com.xm.utils.SaveManager;
import com.xm.utils.SearchEngine;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import standin.FileServer;
import standin.Gateway.Offer;

public class DownloadsTest extends AppCase {
	/**
	 * The version file put into each resource zip; its value matches the version 2 that each Offer
	 * names.
	 */
	private static final String RES_VERSION_2 = "<Res><ResVersion value=\"2\"/></Res>";

	/**
	 * Looks up a view on whichever LogoXMActivity instance its static me currently holds.
	 */
	private TextView text(int id) {
		return (TextView) LogoXMActivity.me.findViewById(id);
	}

	/**
	 * Each call makes a new Host and closes its servers at the end, so one test can run several
	 * failing downloads in turn, each of which must end in the download-failure dialog.
	 */
	private void downloadFails(String url) throws Exception {
		host = new standin.Host();
		gateway(null, null, new Offer(2, false, url), false);
		host.start(MainActivity.class);
		dialogSays(R.string.str_new_version_title, R.string.str_download_fail);
		closeServers();
	}

	/** Runs an APK download as LogoXMActivity does, without its screen, and returns the installer's intent. */
	private Intent downloadApk(String url, int version) throws Exception {
		DownloadAction action = new DownloadAction();
		action.init(app, null, DownloadAction.DOWNLOAD_APK);
		action.setDownloadVersion(version);
		action.setDownloadUrl(url);
		// The result of the download itself comes back only as the installer activity being
		// started, not through this return value.
		assertTrue(action.startDownload());
		long end = System.currentTimeMillis() + 30000;
		Intent installer;
		// Polls the shadow application for up to 30 seconds, because the download and the
		// installer start happen off the test thread; on timeout null is returned.
		while ((installer = shadowOf(app).getNextStartedActivity()) == null && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		return installer;
	}

	private byte[] servedApk() throws Exception {
		// 300000 random bytes from seed 7, so the resume test can keep the first 100000 and the
		// served file is always the same.
		byte[] apk = new byte[300000];
		new Random(7).nextBytes(apk);
		Files.write(new File(served, "game.apk").toPath(), apk);
		return apk;
	}

	@Test
	public void newerResourcesAreDownloadedUnzippedAndUsedFromTheNextStart() throws Exception {
		// only_in_zip.png exists only in the zip, so finding it in the download folder later shows
		// the zip was unzipped and is used.
		zip("res.zip", "data/ResVersion.xml", RES_VERSION_2, "image/only_in_zip.png", "zip");
		gateway(null, null, new Offer(2, false, files().url("res.zip")), false);
		host.start(MainActivity.class);
		runUntil(() -> host.isUp(XMTexas.class));
		assertEquals(app.getString(R.string.str_loading) + "100%", text(R.id.text_loading).getText().toString());
		runUntil(() -> text(R.id.textView_tips).getText().toString().startsWith("Tips:"));
		// While the tips are showing, the loading animation must be running.
		assertTrue(((AnimationDrawable) ((ImageView) LogoXMActivity.me.findViewById(R.id.image_view)).getDrawable()).isRunning());
		LogoXMActivity logo = (LogoXMActivity) LogoXMActivity.me;
		runUntil(logo::isDestroyed);
		// Once the loading screen is destroyed, its tips runnable must no longer be queued on the
		// handler.
		assertFalse(logo.handler.hasCallbacks(logo.tipsRunnable));

		String root = UpgradeUtils.getDownloadResRoot();
		assertTrue(new File(root, "filedesc.txt").exists());
		// The temporary download file must be gone once its zip has been unzipped.
		assertFalse(new File(UpgradeUtils.getDownloadTempName(DownloadAction.DOWNLOAD_RES)).exists());
		set(LoadingManager.class, "m_Context", null);
		// With m_Context cleared, init acts as the next start: it must now read version 2 and
		// place the zip's image in the download folder.
		LoadingManager.init(app);
		assertEquals(2, UpgradeUtils.getResVersion());
		assertEquals(LoadingManager.FIND_IN_DOWNLOAD, LoadingManager.getFilePlace("image/only_in_zip.png"));
	}

	@Test
	public void newerSoIsUnzippedAndLoadedByTheNextGameStart() throws Exception {
		// A real native build from target/native is used, because the test checks that the
		// downloaded copy is mapped into this process.
		byte[] library = Files.readAllBytes(new File("target/native/libcocos2dcpp.so").toPath());
		zip("so.zip", "data/libcocos2dcpp.so", library, "data/LibVersion.xml", "<Lib><Version value=\"2\"/></Lib>");
		zip("res.zip", "data/ResVersion.xml", RES_VERSION_2);
		FileServer files = files();
		gateway(null, new Offer(2, true, files.url("so.zip")), new Offer(2, false, files.url("res.zip")), false);
		host.start(MainActivity.class);
		runUntil(() -> host.isUp(XMTexas.class));
		assertEquals(" 2/2", text(R.id.text_count).getText().toString());

		assertFalse(UpgradeUtils.isLoadLibInAssets());
		// /proc/self/maps lists the files mapped into this JVM; the downloaded library's canonical
		// path appearing there shows it was loaded from the download and not from the assets.
		String maps = new String(Files.readAllBytes(new File("/proc/self/maps").toPath()));
		assertTrue(maps.contains(new File(UpgradeUtils.getSoLibPath()).getCanonicalPath()));
		assertTrue(printed().contains("libcocos2dcpp: message type=18"));
	}

	@Test
	public void apkDownloadOpensTheInstallerOnTheFile() throws Exception {
		byte[] apk = servedApk();
		Intent installer = downloadApk(files().url("game.apk"), 2);
		// The installer intent must open the finished download with the APK mime type, and the
		// file must hold exactly the served bytes.
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
		assertEquals("application/vnd.android.package-archive", installer.getType());
		String path = UpgradeUtils.getDownloadTempName(DownloadAction.DOWNLOAD_APK);
		assertEquals(Uri.fromFile(new File(path)), installer.getData());
		assertArrayEquals(apk, Files.readAllBytes(new File(path).toPath()));

		// Through the loading screen, which waits for the installer without holding its thread.
		network(ConnectivityManager.TYPE_WIFI);
		gateway(new Offer(2, true, files().url("game.apk")), null, null, false);
		host.start(MainActivity.class);
		// Waits for host.others to fill, then for LogoXMActivity to log handleMessageView 3; the
		// screen must still not be finishing at that point.
		runUntil(() -> !host.others.isEmpty());
		runUntil(() -> ShadowLog.getLogsForTag("LogoXMActivity").stream().anyMatch(log -> log.msg.equals("handleMessageView 3")));
		assertFalse(LogoXMActivity.me.isFinishing());
	}

	@Test
	public void anEarlierDownloadOfTheSameVersionIsResumedWithARange() throws Exception {
		byte[] apk = servedApk();
		String path = UpgradeUtils.getDownloadTempName(DownloadAction.DOWNLOAD_APK);
		// The first 100000 bytes go into path.tmp, and the saved DownloadingVer for the APK type
		// is set to 3, the same version requested below, so the download resumes instead of
		// starting over.
		try (FileOutputStream temp = new FileOutputStream(path + ".tmp")) {
			temp.write(apk, 0, 100000);
		}
		SaveManager.getInstance().updateData("DownloadingVer" + DownloadAction.DOWNLOAD_APK, 3);
		SaveManager.getInstance().writeDataToFile();
		downloadApk(files().url("game.apk"), 3);
		// The file server prints each request together with its Range value, so this line shows
		// the request asked for bytes from 100000 on.
		assertTrue(printed().contains("files: GET /game.apk bytes=100000-"));
		assertArrayEquals(apk, Files.readAllBytes(new File(path).toPath()));
	}

	@Test
	public void aMissingFileAGoneServerOrACutZipShowsTheDownloadFailure() throws Exception {
		// Three failures in turn: a zip cut to half its length, a path the server does not have,
		// and a server closed before it is asked.
		cutZip("cut.zip");
		downloadFails(files().url("cut.zip"));
		downloadFails(files().url("missing.zip"));
		FileServer gone = files();
		String url = gone.url("res.zip");
		gone.close();
		downloadFails(url);
	}

	@Test
	public void bundledResourcesUnzipOnFirstStartAndCountOnlyWhileComplete() throws Exception {
		// No gateway runs here; init alone must unzip the bundled resources into the download root
		// without an extra assets folder level.
		LoadingManager.init(app);
		String root = UpgradeUtils.getDownloadResRoot();
		assertTrue(new File(root, "data/loadingtips.xml").exists());
		assertTrue(new File(root, "image/public/loading_bg.png").exists());
		assertFalse(new File(root, "assets").exists());
		assertEquals(1, UpgradeUtils.getDlResVersion());

		// Deleting one unzipped file drops the reported version to 0, so an incomplete unzip is
		// not counted as version 1.
		assertTrue(new File(root, "image/public/loading_bg.png").delete());
		assertEquals(0, UpgradeUtils.getDlResVersion());
	}

	@Test
	public void searchReportsEachStepAndTimesOutOnASilentServer() throws Exception {
		byte[] page = "<tips>hello</tips>".getBytes("UTF-8");
		Files.write(new File(served, "page.xml").toPath(), page);
		List<String> calls = new ArrayList<>();
		SearchEngine engine = new SearchEngine();
		engine.setSearchCallBack(new SearchEngine.SearchCallBack() {
			public void onPrepareSearch() {
				calls.add("prepare");
			}

			public void onSearchStart() {
				calls.add("start");
			}

			public void onSearching() {
				calls.add("searching");
			}

			public void onSearchStop(byte[] result, int length) {
				calls.add("stop " + new String(Arrays.copyOf(result, length)));
			}

			public void onFinishSearch(boolean success) {
				calls.add("finish " + success);
			}
		});
		// A served page must pass through each callback once, in order, with the page's bytes
		// handed to onSearchStop.
		engine.search(files().url("page.xml"));
		runUntil(() -> calls.contains("finish true"));
		assertEquals(Arrays.asList("prepare", "start", "searching", "stop <tips>hello</tips>", "finish true"), calls);

		// The socket is never accepted or answered, so with a 300 ms timeout the search must
		// finish false, be marked timed out, and never reach onSearchStart.
		try (ServerSocket silent = new ServerSocket(0)) {
			calls.clear();
			engine.setSearchTimeOut(300);
			engine.search("http://127.0.0.1:" + silent.getLocalPort() + "/page.xml");
			runUntil(() -> calls.contains("finish false"));
			assertTrue(engine.isSearchTimeOut());
			assertFalse(calls.contains("start"));
		}
	}
}
