package com.pax.commonlib.comm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

@RunWith(RobolectricTestRunner.class)
public class CommSSLTcpTest {
    @ClassRule
    public static final TemporaryFolder folder = new TemporaryFolder();
    private static final char[] PASSWORD = "secret".toCharArray();
    private static File keyStore;
    private static File certificate;
    private static File otherKeyStore;
    private static File otherCertificate;
    private SSLServerSocket server;
    private Thread echo;

    private static void keytool(String... args) throws Exception {
        String[] command = new String[args.length + 1];
        command[0] = System.getProperty("java.home") + "/bin/keytool";
        System.arraycopy(args, 0, command, 1, args.length);
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        p.getInputStream().readAllBytes();
        assertEquals(0, p.waitFor());
    }

    private static void makeCertificate(File store, File cert, String name, String san) throws Exception {
        keytool("-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048",
                "-validity", "2", "-dname", "CN=" + name, "-ext", "san=" + san,
                "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "secret");
        keytool("-exportcert", "-rfc", "-alias", "server", "-keystore", store.getPath(),
                "-storepass", "secret", "-file", cert.getPath());
    }

    @Before
    public void setUp() throws Exception {
        // On the JVM the platform's default host check refuses every host; Android's checks the
        // certificate's names, as httpclient's does.
        HttpsURLConnection.setDefaultHostnameVerifier(new DefaultHostnameVerifier());
        if (keyStore == null) {
            keyStore = new File(folder.getRoot(), "server.p12");
            certificate = new File(folder.getRoot(), "server.pem");
            makeCertificate(keyStore, certificate, "127.0.0.1", "ip:127.0.0.1");
            otherKeyStore = new File(folder.getRoot(), "other.p12");
            otherCertificate = new File(folder.getRoot(), "other.pem");
            makeCertificate(otherKeyStore, otherCertificate, "elsewhere.test", "dns:elsewhere.test");
        }
        startServer(keyStore);
    }

    private void startServer(File store) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12", "SUN");
        try (InputStream in = new FileInputStream(store)) {
            ks.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(ks, PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
        context.init(kmf.getKeyManagers(), null, null);
        server = (SSLServerSocket) context.getServerSocketFactory().createServerSocket(0, 1, InetAddress.getLoopbackAddress());
        echo = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket peer = server.accept()) {
                    peer.setSoTimeout(5000);
                    byte[] got = new byte[4];
                    new DataInputStream(peer.getInputStream()).readFully(got);
                    peer.getOutputStream().write(got);
                    peer.getOutputStream().flush();
                } catch (Exception handshakeRefused) {
                    // the client that refuses the certificate ends the handshake
                }
            }
        });
        echo.start();
    }

    @After
    public void tearDown() throws Exception {
        server.close();
        echo.join();
    }

    private static CommSSLTcp trusting(File cert, int port) throws Exception {
        try (InputStream in = cert == null ? null : new FileInputStream(cert)) {
            return new CommSSLTcp(RuntimeEnvironment.getApplication(), in, "127.0.0.1", port, 3000, 3000);
        }
    }

    private static void assertConnectRefused(CommSSLTcp comm) {
        try {
            comm.connect();
            fail("handshake with an untrusted server succeeded");
        } catch (CommException e) {
            assertEquals(-131073, e.getExceptionCode());
        }
    }

    @Test
    public void roundTripTrustingTheGivenCertificateAgainAfterDisconnect() throws Exception {
        CommSSLTcp comm = trusting(certificate, server.getLocalPort());
        for (int i = 0; i < 2; i++) {
            comm.connect();
            comm.send(new byte[]{1, 2, 3, (byte) i});
            assertArrayEquals(new byte[]{1, 2, 3, (byte) i}, comm.recv(4));
            comm.disconnect();
            assertEquals(IComm.ConnectStatus.DISCONNECTED, comm.getConnectStatus());
        }
        comm.connect();
        comm.send(new byte[]{0, 0, 9, 9});
        comm.reset();
        assertArrayEquals(new byte[0], comm.recvNonBlocking());
        comm.disconnect();
    }

    @Test
    public void platformTrustRefusesASelfSignedServer() throws Exception {
        assertConnectRefused(trusting(null, server.getLocalPort()));
    }

    @Test
    public void refusesATrustedCertificateIssuedForAnotherHost() throws Exception {
        tearDown();
        startServer(otherKeyStore);
        assertConnectRefused(trusting(otherCertificate, server.getLocalPort()));
    }
}
