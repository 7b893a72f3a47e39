package com.pax.commonlib.comm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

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

    @Before
    public void setUp() throws Exception {
        if (keyStore == null) {
            keyStore = new File(folder.getRoot(), "server.p12");
            certificate = new File(folder.getRoot(), "server.pem");
            keytool("-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048",
                    "-validity", "2", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1",
                    "-storetype", "PKCS12", "-keystore", keyStore.getPath(), "-storepass", "secret");
            keytool("-exportcert", "-rfc", "-alias", "server", "-keystore", keyStore.getPath(),
                    "-storepass", "secret", "-file", certificate.getPath());
        }
        KeyStore ks = KeyStore.getInstance("PKCS12", "SUN");
        try (InputStream in = new FileInputStream(keyStore)) {
            ks.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(ks, PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
        context.init(kmf.getKeyManagers(), null, null);
        server = (SSLServerSocket) context.getServerSocketFactory().createServerSocket(0, 1, InetAddress.getLoopbackAddress());
        echo = new Thread(() -> {
            try (Socket peer = server.accept()) {
                byte[] got = new byte[4];
                new DataInputStream(peer.getInputStream()).readFully(got);
                peer.getOutputStream().write(got);
                peer.getOutputStream().flush();
            } catch (Exception handshakeRefused) {
                // the client without the certificate ends the handshake
            }
        });
        echo.start();
    }

    @After
    public void tearDown() throws Exception {
        server.close();
        echo.join();
    }

    @Test
    public void roundTripTrustingTheGivenCertificate() throws Exception {
        CommSSLTcp comm;
        try (InputStream cert = new FileInputStream(certificate)) {
            comm = new CommSSLTcp(RuntimeEnvironment.getApplication(), cert, "127.0.0.1", server.getLocalPort(), 3000, 3000);
        }
        comm.connect();
        comm.send(new byte[]{1, 2, 3, 4});
        assertArrayEquals(new byte[]{1, 2, 3, 4}, comm.recv(4));
        comm.disconnect();
        assertEquals(IComm.ConnectStatus.DISCONNECTED, comm.getConnectStatus());
    }

    @Test
    public void platformTrustRefusesASelfSignedServer() throws Exception {
        CommSSLTcp comm = new CommSSLTcp(RuntimeEnvironment.getApplication(), null, "127.0.0.1", server.getLocalPort(), 3000, 3000);
        comm.connect();
        try {
            comm.send(new byte[]{1, 2, 3, 4});
            fail("handshake with an untrusted server succeeded");
        } catch (CommException e) {
            assertEquals(-131074, e.getExceptionCode());
        }
    }
}
