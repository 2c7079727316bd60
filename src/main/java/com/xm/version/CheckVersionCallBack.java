package com.xm.version;

public interface CheckVersionCallBack {
	/** A reply from the gateway is in SocketClient.GetRecVec(). */
	void ReceivDataFinishCallBack();

	/** -1: no connection to the gateway; -2: the gateway did not answer in time. */
	void SocketErro(int iErro);
}
