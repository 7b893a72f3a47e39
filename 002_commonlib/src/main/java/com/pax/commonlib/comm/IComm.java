/*
 * Declares the contract of a byte link: set the timeouts, connect, then send and receive arrays
 * and finally disconnect, with every I/O step reporting failure as a CommException that carries a
 * code.
 */
package com.pax.commonlib.comm;

/**
 * A communication link: open it, exchange bytes, close it. Timeouts are in milliseconds.
 */
public interface IComm {

	enum ConnectStatus {
		CONNECTED,
		DISCONNECTED
	}

	int getConnectTimeout();

	void setConnectTimeout(int timeout);

	int getTransTimeout();

	void setTransTimeout(int timeout);

	void connect() throws CommException;

	ConnectStatus getConnectStatus();

	void disconnect() throws CommException;

	void send(byte[] data) throws CommException;

	/* up to expLen bytes, fewer when the transfer timeout passes first */
	byte[] recv(int expLen) throws CommException;

	/* what has arrived, without waiting; an empty array when nothing has */
	byte[] recvNonBlocking() throws CommException;

	/* throws away what is pending */
	void reset();

	void cancelRecv();
}
