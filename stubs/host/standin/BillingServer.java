// Stand-in for the Alipay payment gateway (billing): it takes the QR pre-create request that
// AlipaySubmit posts and answers in the gateway's XML, a line for each element, echoing the request's parameters.
// It answers unpaid (result_code FAIL) unless a test's own call sets it to create the QR order.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class BillingServer implements Closeable {
	/** Where AlipayConfig.gateway points in runs and tests (-Dalipay.gateway). */
	public static final int PORT = 18090;

	private final HttpServer server;
	private volatile boolean createQrOrder;

	public BillingServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
		server.createContext("/gateway.do", this::serve);
		server.start();
	}

	/** Only a test's own call makes the gateway create the QR order (result_code SUCCESS). */
	public void setCreateQrOrder(boolean create) {
		createQrOrder = create;
	}

	private void serve(HttpExchange exchange) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		try (InputStream in = exchange.getRequestBody()) {
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) {
				body.write(buffer, 0, n);
			}
		}
		Map<String, String> params = new LinkedHashMap<>();
		for (String pair : body.toString("US-ASCII").split("&")) {
			String[] kv = pair.split("=", 2);
			if (kv.length == 2) {
				params.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
			}
		}
		String tradeNo = params.getOrDefault("out_trade_no", "");
		String code = createQrOrder ? "SUCCESS" : "FAIL";
		System.out.println("billing: precreate out_trade_no=" + tradeNo + " total_fee=" + params.get("total_fee") + " -> " + code);

		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><alipay><is_success>T</is_success><request>");
		for (Map.Entry<String, String> param : params.entrySet()) {
			xml.append("<param name=\"").append(escape(param.getKey())).append("\">").append(escape(param.getValue())).append("</param>");
		}
		String picture = createQrOrder ? "http://127.0.0.1:" + PORT + "/qr/" + escape(tradeNo) : "";
		xml.append("</request><response><alipay><result_code>").append(code)
				.append("</result_code><out_trade_no>").append(escape(tradeNo))
				.append("</out_trade_no><pic_url>").append(picture.isEmpty() ? "" : picture + ".png")
				.append("</pic_url><small_pic_url>").append(picture.isEmpty() ? "" : picture + "_small.png")
				.append("</small_pic_url></alipay></response><sign_type>MD5</sign_type></alipay>");
		byte[] reply = xml.toString().replace("><", ">\n<").getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", "text/xml; charset=utf-8");
		exchange.sendResponseHeaders(200, reply.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(reply);
		}
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	@Override
	public void close() {
		server.stop(0);
	}
}
