// Stand-in for the game's gateway: it answers the version check on 127.0.0.1:443, where
// SocketClient connects for gateway.example (string server_id 1, stubs/hosts). The message
// layout is the one stubs/native/CheckVersion.c writes and reads.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class Gateway implements Closeable {
	public static final int PORT = 443;
	public static final int HAVE_TO_UPGRADE = 90;
	public static final int RECOMMEND_TO_UPGRADE = 89;
	public static final int GW_NOTIFY_MSG = 114;

	/** The latest version of one part, whether it must be taken, and where to download it. */
	public static class Offer {
		final int version;
		final boolean must;
		final String url;

		public Offer(int version, boolean must, String url) {
			this.version = version;
			this.must = must;
			this.url = url == null ? "" : url;
		}

		/** "version:must|recommend[:url]", or null for an empty text. */
		public static Offer parse(String text) {
			if (text == null || text.isEmpty()) {
				return null;
			}
			String[] parts = text.split(":", 3);
			return new Offer(Integer.parseInt(parts[0]), parts.length > 1 && parts[1].equals("must"),
					parts.length > 2 ? parts[2] : "");
		}
	}

	private final Offer[] offers;
	private final boolean maintenance;
	private final ServerSocket server = new ServerSocket();
	private final Thread thread;

	/** Offers apk, so and res (each may be null: nothing newer); maintenance answers 114. */
	public Gateway(Offer apk, Offer so, Offer res, boolean maintenance) throws IOException {
		this.offers = new Offer[] { apk, so, res };
		this.maintenance = maintenance;
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress("127.0.0.1", PORT));
		thread = new Thread(this::serve, "gateway");
		thread.setDaemon(true);
		thread.start();
	}

	private void serve() {
		while (!server.isClosed()) {
			try (Socket socket = server.accept()) {
				answer(socket);
			} catch (IOException e) {
				if (!server.isClosed()) {
					System.out.println("gateway: " + e);
				}
			}
		}
	}

	private void answer(Socket socket) throws IOException {
		DataInputStream in = new DataInputStream(socket.getInputStream());
		in.readInt();
		int[] current = { in.readInt(), in.readInt(), in.readInt() };
		byte[] channel = new byte[in.readUnsignedShort()];
		in.readFully(channel);
		System.out.println("gateway: request apk=" + current[0] + " so=" + current[1] + " res=" + current[2]
				+ " channel=" + new String(channel, StandardCharsets.UTF_8));

		ByteArrayOutputStream body = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(body);
		out.writeInt(maintenance ? GW_NOTIFY_MSG : 0);
		StringBuilder said = new StringBuilder("gateway: answer " + (maintenance ? GW_NOTIFY_MSG : 0));
		for (int part = 0; part < 3; part++) {
			Offer offer = offers[part];
			boolean newer = !maintenance && offer != null && offer.version > current[part];
			int check = newer ? (offer.must ? HAVE_TO_UPGRADE : RECOMMEND_TO_UPGRADE) : 0;
			byte[] url = (newer ? offer.url : "").getBytes(StandardCharsets.UTF_8);
			out.writeInt(check);
			out.writeInt(newer ? offer.version : current[part]);
			out.writeShort(url.length);
			out.write(url);
			said.append(' ').append(check);
		}
		System.out.println(said);
		DataOutputStream reply = new DataOutputStream(socket.getOutputStream());
		reply.writeInt(4 + body.size());
		body.writeTo(reply);
		reply.flush();
		// Keeps the connection until the client has read the reply and closed its side.
		in.read();
	}

	@Override
	public void close() throws IOException {
		server.close();
		// The port is free only once the thread has left accept().
		try {
			thread.join(1000);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
