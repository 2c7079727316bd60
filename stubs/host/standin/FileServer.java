// Stand-in for the download server: it serves the files of one folder over HTTP on a loopback
// port, and answers a Range request ("bytes=N-") with 206 and the rest of the file.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;

public class FileServer implements Closeable {
	private final HttpServer server;
	private final File folder;

	public FileServer(File folder, int port) throws IOException {
		this.folder = folder;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::serve);
		server.start();
	}

	/** The URL of a file in the folder. */
	public String url(String name) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
	}

	private void serve(HttpExchange exchange) throws IOException {
		File file = new File(folder, exchange.getRequestURI().getPath());
		String range = exchange.getRequestHeaders().getFirst("Range");
		System.out.println("files: GET " + exchange.getRequestURI() + (range == null ? "" : " " + range));
		if (!file.isFile()) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		long length = file.length();
		// Only the start of the range is read, so an end such as bytes=0-9 is ignored and the rest
		// of the file is sent, whereas an HTTP server honours that end.
		long start = range == null ? 0 : Long.parseLong(range.replaceAll("bytes=(\\d+)-.*", "$1"));
		if (start >= length && range != null) {
			exchange.getResponseHeaders().add("Content-Range", "bytes */" + length);
			exchange.sendResponseHeaders(416, -1);
			exchange.close();
			return;
		}
		if (range != null) {
			exchange.getResponseHeaders().add("Content-Range", "bytes " + start + "-" + (length - 1) + "/" + length);
		}
		exchange.sendResponseHeaders(range == null ? 200 : 206, length - start);
		try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = exchange.getResponseBody()) {
			in.seek(start);
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
		}
	}

	@Override
	public void close() {
		server.stop(0);
	}
}
