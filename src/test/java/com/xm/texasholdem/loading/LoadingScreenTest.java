/*
 * Checks how the first screens react to each gateway answer: nothing newer, maintenance, no
 * gateway, and a required or recommended APK with or without a download URL, on Wi-Fi or mobile.
 * It also covers the back-key quit prompts and the maintenance screen. Each test starts
 * MainActivity through Host, then waits for dialogs or activities and presses dialog buttons.
 * Offers that point at a missing file make a started download fail quickly, so the failure dialog
 * shows that the download path was taken.
 */
package com.xm.texasholdem.loading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.xm.AppCase;
import com.xm.texasholdem.mibox.XMTexas;
import com.xm.texasholdem.shafa.R;

import java.net.ServerSocket;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import standin.Gateway.Offer;

public class LoadingScreenTest extends AppCase {

	/** Presses a dialog's button and lets the app handle it, as the button's click is posted. */
	private void press(AlertDialog dialog, int which) {
		// The click handling is posted to the main looper, so idling the looper runs it before the
		// test goes on.
		dialog.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A URL on the file server that has nothing there, so a started download fails at once. */
	private String missingFile() throws Exception {
		return files().url("missing.apk");
	}

	@Test
	public void nothingNewerOpensTheGameAndFinishesTheLoadingScreen() throws Exception {
		gateway(null, null, null, false);
		MainActivity main = (MainActivity) host.start(MainActivity.class);
		// Before the gateway answers, the URL label shows the plain loading text.
		assertEquals(app.getString(R.string.str_loading), ((TextView) main.findViewById(R.id.textViewURL)).getText().toString());
		runUntil(() -> host.isUp(XMTexas.class));
		assertTrue(printed().contains("libcocos2dcpp: message type=18 content=0"));
		runUntil(main::isFinishing);
	}

	@Test
	public void maintenanceShowsTheMaintenanceDialog() throws Exception {
		gateway(null, null, null, true);
		host.start(MainActivity.class);
		dialogSays(R.string.str_tip, R.string.str_maintain1, android.R.string.ok);
	}

	/** Presses and releases the back key, as the device hands it to the activity. */
	private void back(Activity activity) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void noGatewayShowsTheNetworkErrorAndEndsTheSocketThread() throws Exception {
		// No gateway is started in this test, so the socket cannot connect.
		MainActivity main = (MainActivity) host.start(MainActivity.class);
		try {
			dialogSays(R.string.str_error, R.string.str_net_error, android.R.string.ok);
			// mThread is read by reflection to confirm the socket thread ends by itself after the
			// error; the finally block stops it in case it did not.
			Thread socketThread = ReflectionHelpers.getField(main.pXmSocket, "mThread");
			runUntil(() -> !socketThread.isAlive());
		} finally {
			main.pXmSocket.StopThread();
		}
	}

	@Test
	public void requiredApkWithUrlDownloadsOnWifiAndAsksFirstOffWifi() throws Exception {
		String url = missingFile();
		gateway(new Offer(2, true, url), null, null, false);
		network(ConnectivityManager.TYPE_WIFI);
		host.start(MainActivity.class);
		runUntil(() -> host.isUp(LogoXMActivity.class));
		dialogSays(R.string.str_new_version_title, R.string.str_download_fail);

		// A new Host starts the app again, now off Wi-Fi: the required APK must be confirmed
		// before the loading screen opens.
		host = new standin.Host();
		network(ConnectivityManager.TYPE_MOBILE);
		host.start(MainActivity.class);
		AlertDialog prompt = dialogSays(R.string.str_new_version_title, R.string.str_wifi_download,
				android.R.string.yes, android.R.string.no);
		assertFalse(host.isUp(LogoXMActivity.class));
		press(prompt, AlertDialog.BUTTON_POSITIVE);
		runUntil(() -> host.isUp(LogoXMActivity.class));
	}

	@Test
	public void requiredApkWithoutUrlPointsToTheStore() throws Exception {
		// An empty URL leaves only the store, so the dialog points there with a single button.
		gateway(new Offer(2, true, ""), null, null, false);
		host.start(MainActivity.class);
		dialogSays(R.string.str_new_version_title, R.string.str_new_apk_in_store, R.string.str_download_in_app_store);
	}

	@Test
	public void recommendedApkOffersDownloadOrContinue() throws Exception {
		gateway(new Offer(2, false, missingFile()), null, null, false);
		network(ConnectivityManager.TYPE_WIFI);
		host.start(MainActivity.class);
		press(dialogSays(R.string.str_new_version_title, R.string.str_new_apk_for_chose,
				R.string.str_download, R.string.str_continue), AlertDialog.BUTTON_POSITIVE);
		runUntil(() -> host.isUp(LogoXMActivity.class));
		dialogSays(R.string.str_new_version_title, R.string.str_download_fail);

		// On a second start, Continue skips the APK and goes straight to the game without opening
		// the loading screen.
		host = new standin.Host();
		host.start(MainActivity.class);
		runUntil(() -> host.dialog() != null);
		press(host.dialog(), AlertDialog.BUTTON_NEGATIVE);
		runUntil(() -> host.isUp(XMTexas.class));
		assertFalse(host.isUp(LogoXMActivity.class));
	}

	@Test
	public void decliningARecommendedApkOffWifiGoesOnWithoutIt() throws Exception {
		gateway(new Offer(2, false, missingFile()), null, null, false);
		network(ConnectivityManager.TYPE_MOBILE);
		host.start(MainActivity.class);
		runUntil(() -> host.dialog() != null);
		// Choosing download off Wi-Fi brings a second prompt, and declining that one still goes on
		// to the game.
		press(host.dialog(), AlertDialog.BUTTON_POSITIVE);
		AlertDialog prompt = dialogSays(R.string.str_new_version_title, R.string.str_wifi_download);
		press(prompt, AlertDialog.BUTTON_NEGATIVE);
		runUntil(() -> host.isUp(XMTexas.class));
	}

	@Test
	public void recommendedApkInTheStoreCanBeSkipped() throws Exception {
		gateway(new Offer(2, false, ""), null, null, false);
		host.start(MainActivity.class);
		press(dialogSays(R.string.str_new_version_title, R.string.str_new_apk_in_store_for_chose,
				R.string.str_download_in_app_store, R.string.str_continue), AlertDialog.BUTTON_NEGATIVE);
		runUntil(() -> host.isUp(XMTexas.class));
	}

	@Test
	public void backAsksBeforeQuittingAndCancelKeepsTheScreen() throws Exception {
		MainActivity main = (MainActivity) host.start(MainActivity.class);
		// Stopping the socket thread first leaves the back key's quit prompt as the only dialog.
		main.pXmSocket.StopThread();
		back(main);
		press(dialogSays(R.string.str_tip, R.string.str_exit_tip1, android.R.string.ok, android.R.string.cancel),
				AlertDialog.BUTTON_NEGATIVE);
		assertFalse(main.isFinishing());

		// The never-answering socket keeps the resource download pending, so the loading screen
		// stays up for the back key; its quit prompt has a different message from MainActivity's.
		try (ServerSocket silent = new ServerSocket(0)) {
			host = new standin.Host();
			gateway(null, null, new Offer(2, false, "http://127.0.0.1:" + silent.getLocalPort() + "/res.zip"), false);
			host.start(MainActivity.class);
			runUntil(() -> host.isUp(LogoXMActivity.class));
			Activity logo = LogoXMActivity.me;
			back(logo);
			press(dialogSays(R.string.str_tip, R.string.str_exit_tip, android.R.string.ok, android.R.string.cancel),
					AlertDialog.BUTTON_NEGATIVE);
			assertFalse(logo.isFinishing());
		}
	}

	@Test
	public void showMaintainOpensTheMaintenanceScreenAndExitFinishesIt() throws Exception {
		MainActivity main = (MainActivity) host.start(MainActivity.class);
		main.pXmSocket.StopThread();
		// showMaintain opens MaintainActivity, which stores itself in me in onCreate;
		// finishActivitis must then finish it through that static.
		LoadingManager.showMaintain(main, MaintainActivity.class);
		runUntil(() -> host.isUp(MaintainActivity.class));
		assertNotNull(MaintainActivity.me);
		assertEquals(app.getString(R.string.str_maintain),
				((TextView) ((ViewGroup) MaintainActivity.me.findViewById(android.R.id.content)).getChildAt(0)).getText().toString());
		LoadingManager.finishActivitis();
		assertTrue(MaintainActivity.me.isFinishing());
	}
}
