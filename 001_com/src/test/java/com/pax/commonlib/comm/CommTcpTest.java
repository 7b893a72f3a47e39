package com.pax.commonlib.comm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.sun.management.UnixOperatingSystemMXBean;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class CommTcpTest {
    private ServerSocket server;

    @Before
    public void setUp() throws Exception {
        server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    }

    @After
    public void tearDown() throws Exception {
        server.close();
    }

    private static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    @Test
    public void roundTripWithAZeroPaddedAddress() throws Exception {
        CommTcp comm = new CommTcp(" 127.000.000.001 ", server.getLocalPort(), 2000, 2000);
        comm.connect();
        assertEquals(IComm.ConnectStatus.CONNECTED, comm.getConnectStatus());
        try (Socket peer = server.accept()) {
            comm.send(ascii("hello"));
            byte[] got = new byte[5];
            new DataInputStream(peer.getInputStream()).readFully(got);
            assertArrayEquals(ascii("hello"), got);

            OutputStream out = peer.getOutputStream();
            out.write(ascii("abc"));
            out.flush();
            Thread late = new Thread(() -> {
                try {
                    Thread.sleep(100);
                    out.write(ascii("defg"));
                    out.flush();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            late.start();
            assertArrayEquals(ascii("abcdefg"), comm.recv(7));
            late.join();

            assertArrayEquals(new byte[0], comm.recvNonBlocking());
            out.write(ascii("xy"));
            out.flush();
            byte[] now = new byte[0];
            for (int i = 0; i < 200 && now.length == 0; i++) {
                now = comm.recvNonBlocking();
            }
            assertArrayEquals(ascii("xy"), now);
        }
        comm.disconnect();
        assertEquals(IComm.ConnectStatus.DISCONNECTED, comm.getConnectStatus());
    }

    @Test
    public void connectToAClosedPortFails() throws Exception {
        int port = server.getLocalPort();
        server.close();
        try {
            new CommTcp("127.0.0.1", port, 1000, 1000).connect();
            fail("connected to a closed port");
        } catch (CommException e) {
            assertEquals(-131073, e.getExceptionCode());
        }
    }

    @Test
    public void connectsLeaveNoDescriptorsOpen() throws Exception {
        UnixOperatingSystemMXBean os = (UnixOperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
        int port = server.getLocalPort();
        long before = os.getOpenFileDescriptorCount();
        for (int i = 0; i < 20; i++) {
            CommTcp comm = new CommTcp("127.0.0.1", port, 1000, 1000);
            comm.connect();
            server.accept().close();
            comm.disconnect();
        }
        server.close();
        for (int i = 0; i < 20; i++) {
            try {
                new CommTcp("127.0.0.1", port, 1000, 1000).connect();
                fail("connected to a closed port");
            } catch (CommException e) {
                assertEquals(-131073, e.getExceptionCode());
            }
        }
        assertTrue(os.getOpenFileDescriptorCount() - before < 10);
    }
}
