/*
 * Sends and receives raw bytes over a plain TCP connection to a fixed host and port, with timeouts
 * in milliseconds. connect() opens a socket channel in non-blocking mode so that a selector can
 * limit the attempt to connectTimeout. It then puts the channel back in blocking mode and keeps
 * its socket's streams for send(), recv() and recvNonBlocking(). disconnect() clears the channel
 * and the streams, and connect() must run again after it.
 */
package com.pax.commonlib.comm;

import com.pax.commonlib.log.AppDebug;
import com.pax.commonlib.utils.CommonUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

import org.apache.http.conn.util.InetAddressUtils;

public class CommTcp implements IComm {
	private static final String TAG = "CommTcp";
	private static final int RECV_BUF_SIZE = 1024 * 100;

	private SocketChannel client;
	private InputStream inputStream;
	private OutputStream outputStream;
	private String host;
	private int port;
	private int connectTimeout;
	private int transTimeout;
	private boolean isConnected;
	private volatile boolean cancelRecvFlag;
	private byte[] recvBuffer = new byte[RECV_BUF_SIZE];

	/**
	 * Constructor
	 * 
	 * @param host
	 *            host domain or ip address
	 * @param port
	 *            host port
	 * @param conTimeout
	 *            connect timeout in millisecond
	 * @param transTimeout
	 *            transmit timeout in millisecond
	 */
	public CommTcp(String host, int port, int conTimeout, int transTimeout) {

		this.host = CommonUtils.formatIpAddress(host);
		this.port = port;
		this.connectTimeout = conTimeout;
		this.transTimeout = transTimeout;
	}

	@Override
	public int getConnectTimeout() {
		return this.connectTimeout;
	}

	@Override
	public void setConnectTimeout(int timeout) {
		this.connectTimeout = timeout;
	}

	@Override
	public int getTransTimeout() {
		return this.transTimeout;
	}

	@Override
	public void setTransTimeout(int timeout) {
		this.transTimeout = timeout;
	}

	@Override
	public void connect() throws CommException {
		Selector selector = null;
		try {

			InetAddress netAddr = null;

			if (InetAddressUtils.isIPv4Address(this.host)) {
				netAddr = InetAddress.getByAddress(this.host, CommonUtils.ipv4String2ByteArray(this.host));
			} else {
				netAddr = InetAddress.getByName(this.host);
			}

			SocketAddress svrAddr = new InetSocketAddress(netAddr, this.port);

			this.client = SocketChannel.open();
			this.client.configureBlocking(false);
			selector = Selector.open();
			SelectionKey key = this.client.register(selector, SelectionKey.OP_CONNECT);
			this.client.connect(svrAddr);

			// Waits at most connectTimeout ms for the connect event. Zero ready channels means the
			// attempt timed out, which fails with code -131073. A connectTimeout of 0 makes
			// select() wait without limit.
			int readyChannels = selector.select(this.connectTimeout);
			if (readyChannels == 0) {
				AppDebug.w(TAG, "no channel ready!");
				throw new IOException("No channel ready!");
			}

			if (key.isConnectable()) {
				// finishConnect() throws if the connection was refused; false means the connection
				// is still pending.
				if (!this.client.finishConnect()) {
					AppDebug.w(TAG, "not connected!");
					throw new IOException("Not connected!");
				}

				// The key is cancelled before the channel goes back to blocking mode below, which
				// a channel with a live selection key rejects.
				key.cancel();

				// While the channel is still non-blocking, any bytes already received are read
				// into garbageBuffer and dropped, 1024 at a time, until a read finds nothing.
				// Field initialisers run before the constructor, so the buffer already exists
				// here.
				while (client.read(garbageBuffer) > 0) {
					garbageBuffer.clear();

				}
				// The socket streams taken below throw in non-blocking mode, so blocking mode is
				// restored first.
				client.configureBlocking(true);

			} else {
				AppDebug.e(TAG, "not connectable!");
				throw new IOException("Not connectable!");
			}

			this.outputStream = this.client.socket().getOutputStream();
			this.inputStream = this.client.socket().getInputStream();
			this.isConnected = true;

			AppDebug.i(TAG, "tcp connected!");
		} catch (Exception e) {
			e.printStackTrace();
			// the channel of a failed connect is closed, so no socket is left open
			try {
				if (this.client != null) {
					this.client.close();
				}
			} catch (IOException ignored) {
			}
			throw new CommException(-131073);
		} finally {
			// The selector is closed after a success and after a failure alike.
			try {
				if (selector != null) {
					selector.close();
				}
			} catch (IOException ignored) {
			}
		}

	}

	@Override
	public ConnectStatus getConnectStatus() {

		if (this.isConnected) {
			return ConnectStatus.CONNECTED;
		} else {
			return ConnectStatus.DISCONNECTED;
		}

	}

	@Override
	public void disconnect() throws CommException {
		try {
			AppDebug.i(TAG, "closing...");

			if (this.isConnected) {

				// Both directions are shut down before close(), so the peer sees end of stream.
				this.client.socket().shutdownInput();
				this.client.socket().shutdownOutput();
				this.client.close();
				AppDebug.i(TAG, "ip client closed");
			}

		} catch (Exception e) {
			e.printStackTrace();
			throw new CommException(-131076);
		} finally {
			this.client = null;
			this.inputStream = null;
			this.outputStream = null;
			this.isConnected = false;

			AppDebug.i(TAG, "close finally");
		}

	}

	@Override
	public void send(byte[] data) throws CommException {
		try {
			this.outputStream.write(data);

		} catch (Exception e) {
			e.printStackTrace();
			throw new CommException(-131074);
		}

	}

	@Override
	public byte[] recv(int expLen) throws CommException {
		if (expLen == 0) {
			return new byte[0];
		}

		byte[] buf = new byte[expLen];
		try {
			int cLen;
			int totalLen = 0;

			// recv() and recvNonBlocking() share this socket and each sets its own timeout, so the
			// 1 ms from recvNonBlocking() doesn't carry over into this call.
			if (this.client != null) {
				this.client.socket().setSoTimeout(this.transTimeout);
			}

			this.cancelRecvFlag = false;
			while (totalLen < expLen) {
				if (this.cancelRecvFlag) {
					AppDebug.w(TAG, "recv cancelled! currently recved "
							+ totalLen);
					throw new CommException(-131079);
				}

				try {
					cLen = this.inputStream.read(buf, totalLen, expLen - totalLen);
				} catch (java.net.SocketTimeoutException timeout) {
					cLen = 0;
				}
				// Example with expLen 8: reads of 3 and then 5 return all 8 bytes; 3 and then end
				// of stream return 3; end of stream before any byte fails with -131075.
				if (cLen < 0) {
					if (totalLen > 0) {
						break;
					} else {
						throw new IOException("Conntection reset");
					}
				}
				if (cLen == 0) {// timeout
					AppDebug.w(TAG, "tcp recv timed out!");
					break;
				}

				totalLen += cLen;
				AppDebug.d(TAG, "recved " + cLen + ", total " + totalLen);
			}

			byte[] ret = new byte[totalLen];
			System.arraycopy(buf, 0, ret, 0, totalLen);
			return ret;

		} catch (CommException ce) {
			ce.printStackTrace();
			if (ce.getExceptionCode() == -131079) {
				throw ce;
			} else {
				throw new CommException(-131075);
			}

		} catch (Exception e) {
			e.printStackTrace();
			throw new CommException(-131075);
		}
	}

	/**
	 * Synchronized because every call reads into the shared recvBuffer before copying out.
	 */
	@Override
	public synchronized byte[] recvNonBlocking() throws CommException {

		try {
			if (this.client != null) {
				this.client.socket().setSoTimeout(1); // in block.
			}

			byte[] ret = new byte[0];
			// One read returns whatever has arrived, up to 102400 bytes; a 1 ms timeout or end of
			// stream gives an empty array.
			int bytesRead = this.inputStream.read(this.recvBuffer);
			if (bytesRead > 0) {
				ret = new byte[bytesRead];
				System.arraycopy(this.recvBuffer, 0, ret, 0, bytesRead);
			}

			return ret;

		} catch (java.net.SocketTimeoutException sote) {
			return new byte[0];
		} catch (Exception e) {
			e.printStackTrace();
			throw new CommException(-131075);
		}
	}

	private ByteBuffer garbageBuffer = ByteBuffer.allocate(1024);

	@Override
	public void reset() {
		try {
			// Bytes that are already waiting are drained without blocking, then blocking mode is
			// restored for the streams. Before connect() or after disconnect() the channel is
			// null, and the exception that follows is only printed.
			client.configureBlocking(false);
			while (client.read(garbageBuffer) > 0) {
				garbageBuffer.clear();

			}
			client.configureBlocking(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void cancelRecv() {
		this.cancelRecvFlag = true;
	}

}
