/*
 * Drives the game activity XMTexas under Robolectric and judges it by what reaches the shared
 * printed output, static fields and saved data. Each test starts XMTexas through the inherited
 * host. It then feeds the game an Android broadcast, or messages through
 * Cocos2dxMessages.GetMessageFromNativeHandle, and idles the main looper before asserting. Tests
 * that wait on a download or a restart poll with runUntil instead.
 */
package com.xm.texasholdem.mibox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.view.ViewGroup;

import com.xm.AppCase;
import com.xm.texasholdem.loading.UpgradeUtils;
import com.xm.utils.ResDownloader;
import com.xm.utils.Restart;
import com.xm.utils.SaveManager;
import com.xm.utils.Utils;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxMessages;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import standin.BillingServer;

public class GameActivityTest extends AppCase {

	/**
	 * Runs the main looper's tasks that are already due, without advancing the clock, so work
	 * posted to the main thread has run before the assertions.
	 */
	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void gameSendsTheDeviceModelAndHandsMonitorValuesToUtils() throws Exception {
		Activity game = host.start(XMTexas.class);
		assertSame(Cocos2dxGLSurfaceView.getInstance(), ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0));
		assertTrue(printed().contains("libcocos2dcpp: message type=18 content=0"));

		// Level 50 on a scale of 200 must reach Utils as the percentage 50 * 100 / 200 = 25, while
		// the status passes through as it is.
		app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 50).putExtra("scale", 200).putExtra("status", 2));
		idle();
		assertEquals(25, Utils.mBatteryLevel);
		assertEquals(2, Utils.mBatteryStatus);

		game.finish();
		runUntil(() -> !host.isUp(XMTexas.class));
		// Once the game is destroyed no receiver may remain registered, so the battery receiver's
		// registration must be undone when the activity ends.
		assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());

		// Only the device model differs between the two starts, so the content of message type 18
		// follows Build.MODEL: 0 before and 1 for this model.
		ReflectionHelpers.setStaticField(Build.class, "MODEL", "MiBOX3");
		host.start(XMTexas.class);
		assertTrue(printed().contains("libcocos2dcpp: message type=18 content=1"));
	}

	@Test
	public void nativeMessagesReachTheGameAndDownloadResources() throws Exception {
		zip("game.zip", "data/ResVersion.xml", "<Res><ResVersion value=\"3\"/></Res>", "image/from_game.png", "png");
		String url = files().url("game.zip");
		host.start(XMTexas.class);
		// The test expects a download started straight from Java to be refused here; the download
		// that succeeds later is started through message 8.
		assertFalse(ResDownloader.startDownload(url));

		Cocos2dxMessages.GetMessageFromNativeHandle(0, "");
		idle();
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("XMTexasActivity");
		assertEquals("initSdk", logs.get(logs.size() - 1).msg);

		Cocos2dxMessages.GetMessageFromNativeHandle(10, "2");
		Cocos2dxMessages.GetMessageFromNativeHandle(11, "3");
		Cocos2dxMessages.GetMessageFromNativeHandle(8, url);
		// Status 3 is awaited; by then the archive's image must be unpacked under the resource
		// root, and its ResVersion value 3 must be read back.
		runUntil(() -> ResDownloader.getDownloadStatus() == 3);
		assertTrue(new File(ResDownloader.getDownloadResRoot(), "image/from_game.png").exists());
		assertEquals(3, UpgradeUtils.getResVersion());

		// Message 9 brings the download status back to 0.
		Cocos2dxMessages.GetMessageFromNativeHandle(9, "");
		idle();
		assertEquals(0, ResDownloader.getDownloadStatus());

		// A cut archive must end in status 4 rather than 3.
		cutZip("cut.zip");
		Cocos2dxMessages.GetMessageFromNativeHandle(8, files().url("cut.zip"));
		runUntil(() -> ResDownloader.getDownloadStatus() == 4);
	}

	@Test
	public void payAsksTheGatewayForAQrOrderAndHandsTheResultToTheGame() throws Exception {
		try (BillingServer billing = new BillingServer()) {
			host.start(XMTexas.class);
			// The fields are split on _$_. The fourth, 600, comes back as fee=6 (600 / 100), and
			// the fifth and sixth as goodsid and goodsnum. The gateway answers FAIL by default,
			// which gives result=2 and an empty pic.
			Cocos2dxMessages.GetMessageFromNativeHandle(5, "7_$_1001_$_ORD42_$_600_$_3_$_2_$_chips_$_1");
			idle();
			assertTrue(printed(), printed().contains("libcocos2dcpp: pay result=2 paytype=1 orderid=ORD42 pic= fee=6 goodsid=3 goodsnum=2"));

			// With the QR order created, the result is 0 and pic is the gateway's small_pic_url
			// for this order.
			billing.setCreateQrOrder(true);
			Cocos2dxMessages.GetMessageFromNativeHandle(5, "7_$_1001_$_ORD43_$_600_$_3_$_2_$_chips_$_1");
			idle();
			assertTrue(printed().contains("libcocos2dcpp: pay result=0 paytype=1 orderid=ORD43"
					+ " pic=http://127.0.0.1:" + BillingServer.PORT + "/qr/ORD43_small.png fee=6 goodsid=3 goodsnum=2"));
		}
		// With the gateway closed, the result is 2 again and fee is empty as well.
		Cocos2dxMessages.GetMessageFromNativeHandle(5, "7_$_1001_$_ORD44_$_600_$_3_$_2_$_chips_$_1");
		idle();
		assertTrue(printed().contains("libcocos2dcpp: pay result=2 paytype=1 orderid=ORD44 pic= fee= goodsid=3 goodsnum=2"));
	}

	@Test
	public void aDownloadedLibraryThatWillNotLoadIsMarkedFailedAndTheBundledOneRuns() throws Exception {
		// A library file that holds only text, with a version file saying 2, cannot load. The
		// start must therefore record SO_STATUS_LOAD_FAIL, and the game must still start, as
		// message 18 shows.
		File library = new File(UpgradeUtils.getSoLibPath());
		library.getParentFile().mkdirs();
		Files.write(library.toPath(), "not a library".getBytes("UTF-8"));
		Files.write(new File(UpgradeUtils.getSoLibVersionPath()).toPath(), "<Lib><Version value=\"2\"/></Lib>".getBytes("UTF-8"));
		host.start(XMTexas.class);
		assertEquals(UpgradeUtils.SO_STATUS_LOAD_FAIL, SaveManager.getInstance().getData("LIB_DL_LOAD_STATUS_TAG", 0));
		assertTrue(printed().contains("libcocos2dcpp: message type=18"));
	}

	@Test
	public void restartFinishesTheGameAndStartsItAgain() throws Exception {
		Activity game = host.start(XMTexas.class);
		// Restart must finish the current game at once and start a new activity for the same
		// component, which runUntil picks up as the second started activity.
		Restart.Restart();
		assertTrue(game.isFinishing());
		runUntil(() -> host.activities.size() == 2 && host.isUp(XMTexas.class));
		assertEquals(game.getIntent().getComponent(), host.activities.get(1).getIntent().getComponent());
	}
}
