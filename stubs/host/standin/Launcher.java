// The start command's entry (README): it starts the gateway, file and billing stand-ins and
// launches MainActivity, as Android's launcher would, under Robolectric. Options:
//   -Dgateway.apk / -Dgateway.so / -Dgateway.res = version:must|recommend[:url]  (what is newer)
//   -Dgateway.maintenance=true  (the gateway answers 114)
//   -Dfiles=folder  (what the file server serves on 127.0.0.1:18080; default target/files)
package standin;

import com.xm.texasholdem.loading.MainActivity;
import com.xm.texasholdem.mibox.XMTexas;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Launcher {
	public static final int FILE_PORT = 18080;

	@Test
	public void start() throws Exception {
		try (Gateway gateway = new Gateway(Gateway.Offer.parse(System.getProperty("gateway.apk")),
				Gateway.Offer.parse(System.getProperty("gateway.so")),
				Gateway.Offer.parse(System.getProperty("gateway.res")),
				Boolean.getBoolean("gateway.maintenance"));
				FileServer files = new FileServer(new File(System.getProperty("files", "target/files")), FILE_PORT);
				BillingServer billing = new BillingServer()) {
			Host host = new Host();
			host.start(MainActivity.class);
			boolean settled = host.runUntil(() -> host.isUp(XMTexas.class) || host.dialog() != null
					|| !host.others.isEmpty(), 120000);
			System.out.println(host.isUp(XMTexas.class) ? "host: XMTexas is up"
					: host.dialog() != null ? "host: a dialog waits for an answer"
					: settled ? "host: the installer is open" : "host: nothing settled in 120 s");
		}
	}
}
