/*
 * Sends and receives raw bytes over one TLS client socket to a fixed host and port, with timeouts
 * in milliseconds. The constructor builds a socket factory that trusts either one supplied X.509
 * certificate or the platform defaults. connect() opens the socket, checks the server certificate
 * against the host name and keeps the socket's streams for send(), recv(), recvNonBlocking() and
 * reset(). After disconnect() or a failed connect() the socket is dropped, so connect() must run
 * again before more I/O.
 */
package com.pax.commonlib.comm;

import android.content.Context;

import com.pax.commonlib.log.AppDebug;
import com.pax.commonlib.utils.CommonUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.conn.util.InetAddressUtils;

/**
 * SSL的通讯处理，通用。 (SSL communication handling, general purpose.)
 */
public class CommSSLTcp implements IComm {
	private static final String TAG = "CommSSLTcp";
	/**
	 * recvNonBlocking() reads into this buffer, so one call returns at most 1024 * 100 = 102400
	 * bytes.
	 */
	private static final int RECV_BUFF_SIZE = 1024 * 100;

	private SSLSocketFactory sslSocketFactory;
	private SSLSocket sslSocket = null;
	private InputStream inputStream;
	private OutputStream outputStream;
	private String host;
	private int port;
	private int connectTimeout;
	private int transTimeout;
	/**
	 * Only connect() sets this and only disconnect() clears it, so a failed send or recv leaves
	 * getConnectStatus() reporting CONNECTED.
	 */
	private boolean isConnected;
	/**
	 * cancelRecv() writes this flag and the loop in recv() reads it; volatile makes a write from
	 * another thread visible to that loop.
	 */
	private volatile boolean cancelRecvFlag;
	private byte[] recvBuffer = new byte[RECV_BUFF_SIZE];

	/**
	 * Constructor
	 * 
	 * @param context
	 *            Context
	 * @param cert
	 *            ssl cert input
	 * @param host
	 *            host domain or ip address
	 * @param port
	 *            host port
	 * @param conTimeout
	 *            connect timeout in millisecond
	 * @param transTimeout
	 *            transmit timeout in millisecond
	 */
	public CommSSLTcp(Context context, InputStream cert, String host, int port, int conTimeout, int transTimeout) {

		// The SSL socket is created here, unconnected, and is only connected later in connect(),
		// which also makes a new one after a disconnect.
		SSLInit(context, cert);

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

		try {
			// disconnect and a failed connect drop the socket; a new one is made from the factory
			if (sslSocket == null) {
				sslSocket = (SSLSocket) sslSocketFactory.createSocket();
			}

			InetAddress netAddr = null;

			if (InetAddressUtils.isIPv4Address(this.host)) {
				// An IPv4 literal becomes an address built from its own bytes, with no name
				// lookup; any other host goes through getByName.
				netAddr = InetAddress.getByAddress(this.host, CommonUtils.ipv4String2ByteArray(this.host));
			} else {
				netAddr = InetAddress.getByName(this.host);
			}

			SocketAddress svrAddr = new InetSocketAddress(netAddr, this.port);

			// The connect timeout is also set as the read timeout, so the handshake started by
			// getSession() below can't block without limit.
			sslSocket.setSoTimeout(this.connectTimeout);
			sslSocket.connect(svrAddr, this.connectTimeout);
			// An SSLSocket checks no host name by itself: the handshake runs here, and the
			// certificate must be issued for the host.
			if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(this.host, sslSocket.getSession())) {
				throw new SSLPeerUnverifiedException("certificate not valid for " + this.host);
			}
			
			this.outputStream = sslSocket.getOutputStream();
			this.inputStream = sslSocket.getInputStream();

			this.isConnected = true;

			AppDebug.i(TAG, "ssl connected!");

		} catch (Exception e) {
			// Any failure, such as an unknown host, a refused connection, a timeout or a host name
			// mismatch, closes and drops the socket and is reported as code -131073; the cause is
			// only printed.
			e.printStackTrace();
			try {
				if (sslSocket != null) {
					sslSocket.close();
				}
			} catch (IOException ignored) {
			}
			sslSocket = null;
			throw new CommException(-131073);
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

			// When not connected nothing is closed. The finally block clears the state even if
			// close() throws, so connect() can start afresh.
			if (this.isConnected) {

				sslSocket.close();

				AppDebug.i(TAG, "ssl client closed");
			}

		} catch (Exception e) {
			e.printStackTrace();
			throw new CommException(-131076);
		} finally {
			sslSocket = null;
			inputStream = null;
			outputStream = null;
			this.isConnected = false;

			AppDebug.i(TAG, "ssl close finally");
		}

	}

	@Override
	public void send(byte[] data) throws CommException {

		try {
			// Until connect() succeeds the stream is null, and the call fails with code -131074.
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

			if (this.sslSocket != null) {
				sslSocket.setSoTimeout(this.transTimeout);
			}

			// The flag is cleared on entry, so a cancelRecv() made before this call has no effect.
			// It is checked only between reads, so a read that is already blocked ends first by
			// data, end of stream or transTimeout.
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
				// Example with expLen 10: reads of 4 and then -1 return those 4 bytes; -1 on the
				// first read fails with -131075; 4 bytes and then a timeout return 4 bytes; a
				// timeout on the first read returns an empty array, not an error.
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
			// The cancel code passes through unchanged so a caller can tell a cancel from a read
			// failure.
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
			if (sslSocket != null) {
				// This 1 ms timeout stays on the socket until recv() or connect() sets another
				// one.
				sslSocket.setSoTimeout(1); // in block.
			}

			byte[] ret = new byte[0];
			// A timeout and end of stream (-1) both give an empty array, so an empty result
			// doesn't tell which one happened.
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

	@Override
	public void reset() {
		try {
			// Pending bytes are discarded. The loop ends at end of stream or on a timeout; read()
			// returns a 0x00 byte as 0, so that byte is discarded too.
			while (inputStream != null && inputStream.read() >= 0) {
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void cancelRecv() {
		this.cancelRecvFlag = true;
	}

	/**
	 * 初始化
	 */
	private void SSLInit(Context context, InputStream cert) {

		sslSocketFactory = getSSLSocketFactory(cert);

		try {
			sslSocket = (SSLSocket) sslSocketFactory.createSocket();


		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * @return socket factory
	 */
	private SSLSocketFactory getSSLSocketFactory(InputStream cert) {

		try {
			SSLContext sslContext = SSLContext.getInstance("TLS");
			if (cert == null) {
				// no certificate given: use the platform's default trust store
				sslContext.init(null, null, null);
			} else {
				// An empty in-memory PKCS12 store from the Bouncy Castle provider gets the given
				// certificate as its only trusted entry, under the alias "trust", so only server
				// chains that lead to it are accepted.
				KeyStore ksKeys = KeyStore.getInstance("PKCS12", "BC");
				ksKeys.load(null, null);
				CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
				X509Certificate cacert = (X509Certificate) certificateFactory.generateCertificate(cert);
				KeyStore.TrustedCertificateEntry trustedEntry = new KeyStore.TrustedCertificateEntry(cacert);
				ksKeys.setEntry("trust", trustedEntry, null);
				TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509");
				tmf.init(ksKeys);
				sslContext.init(null, tmf.getTrustManagers(), null);
			}
			
			return sslContext.getSocketFactory();
		} catch (Exception e) {
			// Any failure, such as an unreadable certificate or a missing provider, is printed and
			// null is returned instead of a factory.
			e.printStackTrace();
		}

		return null;

	}

}
