/*
 * Runs a worker thread that connects to a gateway over TCP, writes queued messages and reads
 * length-prefixed replies into a receive queue. The host and the ports are picked at construction
 * from an index returned by Utils.getDeviceInfo(35), and initSocket advances through the PORT
 * slots when a connect fails. StartThread launches run, which connects once and then loops: it
 * sends the head of sendVec, tries to read one message, notifies the callback when one arrives,
 * and after a timeout since the last send either reconnects or reports SocketErro(-2). Callers
 * enqueue with SendMsg and drain results through GetRecVec, so both vectors are used from more
 * than one thread.
 */
package com.xm.version;

import com.xm.utils.Utils;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Vector;

public class SocketClient implements Runnable {
	/**
	 * Header size in bytes; the header holds the total message length and byte2int reads exactly
	 * this many bytes.
	 */
	private static final int int_length = 4;
	/**
	 * In seconds; used both as the connect timeout and as the reply timeout in run.
	 */
	private int m_nSocketTimeOut = 15;
	private int[] ports = { 443, 443, 20012, 20000, 20000, 20000, 20000 };
	private int[] PORT = new int[] { 0, 0, 0 };

	private Vector<Nets> sendVec;
	private Vector<Nets> recVec;
	private static String dns;
	
	private String[] hosts = new String[] { "203.0.113.9", "gateway.example",
			"203.0.113.186",
			"192.168.7.120",
			"192.168.7.172",
			"192.168.7.218",
			"192.168.7.150"
	};
    private int m_nPortIndex = 0;
	private Socket socket = null;
	// 是否连接到网关
	private boolean m_bIsConnect = false;
	/**
	 * run reconnects while m_nPortIndex < m_nConnect_Num - 1, so the index reaches at most 2, the
	 * last PORT slot.
	 */
	private int m_nConnect_Num = 3;
	// 最后一次请求时间
	private long m_lSendTimes = 0;

	// 接收流
	private InputStream in = null;
	// 写出流
	private OutputStream out = null;
	/* 标识线程生命周期的标识 */
	private volatile boolean isRun = false;
	/* 线程对象 */
	Thread mThread;

	CheckVersionCallBack m_CallBack = null;

	public SocketClient(CheckVersionCallBack callBack) {
		m_CallBack = callBack;
		init();
	}

	/**
	 * 初始化成员变量
	 */
	private void init() {
		// The parsed index must lie in 0..6 for hosts and ports; otherwise the constructor throws
		// NumberFormatException or ArrayIndexOutOfBoundsException.
		dns = hosts[Integer.parseInt(Utils.getDeviceInfo(35))];
		// All three PORT slots receive the same ports entry, so retrying at a higher m_nPortIndex
		// reconnects to the same port.
		PORT[0] = ports[Integer.parseInt(Utils.getDeviceInfo(35))];
		PORT[1] = ports[Integer.parseInt(Utils.getDeviceInfo(35))];
		PORT[2] = ports[Integer.parseInt(Utils.getDeviceInfo(35))];
		/* 创建对象 */
		sendVec = new Vector<Nets>();
		recVec = new Vector<Nets>();
	}

	/**
	 * 初始化Socket连接
	 */
	private void initSocket() {
		try {
			InetAddress ipv4Address = InetAddress.getByName(dns);
			if (null != ipv4Address) {
				String ip_str = ipv4Address.getHostAddress();
				if (null != ip_str && !"".equals(ip_str)) {
					System.out.println("wg ip = " + ip_str + " and port = "
							+ PORT[m_nPortIndex]);
					// Closes the previous socket before replacing it, so a reconnect does not
					// leave the old connection open.
					if (socket != null) socket.close();
					socket = new Socket();
					socket.connect(new InetSocketAddress(ip_str,
							PORT[m_nPortIndex]), m_nSocketTimeOut * 1000);// 15秒超时
					in = socket.getInputStream();
					out = socket.getOutputStream();
				} else {
					System.out.println("My Erro : wg dns parser erro");
				}
			} else {
				System.out.println("My Erro : wg dns ipv4Address2 parser erro");
			}
		} catch (IOException ex) {
			m_bIsConnect = false;
			ex.printStackTrace();
			System.out.println("login exception" + ex.getMessage());
		}
		// If connect threw, socket is the new unconnected Socket, so this takes the false branch.
		if (socket != null && socket.isConnected()) {
			m_bIsConnect = true;
			System.out.println("socket is connect true");
			if (!socket.isOutputShutdown()) {
			}

		} else {
			m_bIsConnect = false;
			System.out.println("socket is connect false");
		}
		/**
		 * 网络重连 如果连接失败，更换端口重新连接
		 */
		if (!m_bIsConnect && m_nPortIndex < 2) {
			// Each recursive call moves to the next PORT slot; starting from index 0 this gives at
			// most three attempts.
			m_nPortIndex++;
			initSocket();
		}
	}

	/**
	 * 开启线程
	 */
	public void StartThread() {
		isRun = true;
		mThread = new Thread(this);
		mThread.start();
		System.out.println("Socket Thread is start");
	}

	/**
	 * 停止线程
	 */
	public void StopThread() {
		// Only clears the flag; run leaves its loop at the next check and the socket stays open.
		isRun = false;
	}

	/**
	 * 断开SOCKET连接
	 */
	public void CloseSocket() {
		try {
			// Throws NullPointerException if run has not yet created a socket.
			socket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 向网关服务器发送消息
	 */
	public void SendMsg(byte[] sendBytes, int length) {
		Nets tempNets = new Nets();
		tempNets.data = sendBytes;
		tempNets.length = length;
		// Vector.add is synchronized, so other threads can enqueue while run consumes the queue.
		sendVec.add(tempNets);
	}

	public void ShowDialog(String msg) {
	}

	@Override
	public void run() {
		System.out.println("Socket Thread is run");
		initSocket();
		// On a failed first connect the callback gets -1 and isRun is cleared, so the loop body
		// never runs with a null socket.
		if (!m_bIsConnect) {
			m_CallBack.SocketErro(-1);
			isRun = false;
		}
		try {
			while (isRun) {
				if (!socket.isClosed() && socket.isConnected()) {
					if (!socket.isOutputShutdown()) {
						SendMessage();
					}
					if (!socket.isInputShutdown()) {
						boolean rec = ReceivClientMsg();

						if (rec) {
							if (m_CallBack != null) {
								m_CallBack.ReceivDataFinishCallBack();
							}
						} else {
							// 检测距最后一次请求是否超时
							long time_now = System.currentTimeMillis();
							// m_lSendTimes starts at 0, so before anything is sent this is true at
							// once; after a send it fires 15000 ms later with no complete reply.
							if ((time_now - m_lSendTimes) > (m_nSocketTimeOut * 1000)) {
								// 判断是否重连
								if (m_nPortIndex < m_nConnect_Num - 1) {
									// Moves to the next PORT slot and reconnects; once index 2 is
									// reached the error -2 is reported instead.
									m_nPortIndex++;
									initSocket();
								} else {
									m_CallBack.SocketErro(-2);
									isRun = false;
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 接收网关服务器发送消息
	 */
	private boolean ReceivClientMsg() {
		int head_length = 0;
		int data_length = 0;

		try {

			// Returns at once when nothing is buffered, so the loop can keep sending without
			// blocking on read.
			if (in.available() <= 0)
				return false;

			byte[] head = new byte[int_length];
			// 首先读取头
			head_length = in.read(head);

			// 如果未读取全,循环继续读取
			while (head_length < int_length) {
				// read may return fewer bytes than asked; this loops until all 4 header bytes
				// arrive, and -1 becomes an EOFException caught below.
				int tempLength_data = in.read(head, head_length,
						int_length - head_length);
				if (tempLength_data < 0) throw new EOFException();
				head_length += tempLength_data;
			}
			System.out.println("head_length = " + head_length);

			if (head_length != int_length) {
				System.out.println("My Erro : dispath header lenght is erro."
						+ " length = " + head_length);
				return false;
			}

			// The header holds the total length including itself; for example bytes 00 00 00 10
			// give 16, leaving a 12-byte body.
			data_length = byte2int(head);
			System.out.println("all message length = " + data_length);

			if (data_length <= int_length) {
				System.out.println("My Erro : data content  is erro.");
				return false;
			}

			Nets tempNets = new Nets();
			// The message is copied element by element into the Nets data array, so it must fit in
			// that array.
			if (tempNets.data == null || data_length > tempNets.data.length) {
				System.out.println("My Erro : data content  is erro."
						+ " length = " + data_length);
				return false;
			}

			byte[] data = new byte[data_length];
			// 数组前四位补上头
			System.arraycopy(head, 0, data, 0, int_length);

			int j = 0;
			// j counts body bytes read so far; each read fills from offset j + 4 up to
			// data_length.
			while (j < (data_length - int_length)) {
				int temp = in.read(data, j + int_length, data_length
						- (j + int_length));
				if (temp < 0) throw new EOFException();
				j += temp;
			}
			System.out.println("ReceivClientMsg msg content count = " + j);

			tempNets.length = data_length;
			for (int s = 0; s < data_length; s++) {
				tempNets.data[s] = data[s];
			}
			recVec.add(tempNets);

			System.out.println("ReceivClientMsg msg complete");

		} catch (Exception e) {
			// Any failure, including end of stream, is reported to run as "no message".
			System.out.println("My Erro : data read  erro.");
			e.printStackTrace();
			return false;
		}

		return true;
	}

	private void SendMessage() {
		if (!sendVec.isEmpty()) {
			System.out.println("sendVec is not Empty, send msg now");
			// Only the head of the queue is handled per loop pass.
			Nets tempNets = sendVec.firstElement();
			if (tempNets != null) {
				System.out.println("tempNets is not null");
				int length = tempNets.length;
				byte[] tempBytes = tempNets.data;
				System.out.println("tempNets is not null");
				if (socket.isConnected() && !socket.isOutputShutdown()) {
					System.out.println("Send data now length = " + length);
					byte[] sendChars = new byte[length];
					String hexs = "";
					// Copies the first length bytes and builds a hex dump with 16 bytes per line.
					for (int i = 0; i < length; i++) {
						sendChars[i] = tempBytes[i];
						String hex = Integer.toHexString(sendChars[i] & 0xFF);
						if (hex.length() == 1) {
							hex = '0' + hex;
						}
						hexs += hex + " ";
						if (i % 16 == 15) {
							hexs += "\n";
						}
					}
					System.out.print("data : " + hexs);
					try {
						out.write(sendChars, 0, length);
						out.flush();
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Removed even if the write threw, so a failed message is not sent again.
					sendVec.removeElement(tempNets);
					// Restarts the reply timeout checked in run.
					m_lSendTimes = System.currentTimeMillis();
				}
			}
		}
	}

	public Vector<Nets> GetRecVec() {
		return recVec;
	}

	/**
	 * Big-endian decoding of the first four bytes; for example {0x00,0x00,0x01,0x02} gives 258.
	 */
	public static int byte2int(byte[] b) {
		final int mask = 0xFF;
		int n = 0;
		for (int i = 0; i < int_length; i++) {
			n <<= 8;
			n |= b[i] & mask;
		}
		return n;
	}

}
