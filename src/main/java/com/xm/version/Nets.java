package com.xm.version;

/**
 * One gateway message: its bytes and their length. A new Nets holds a buffer large enough for
 * any gateway reply, which SocketClient copies the reply into.
 */
public class Nets {
	public byte[] data = new byte[8192];
	public int length = 0;
}
