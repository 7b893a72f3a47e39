package com.tortebex.easylink.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;

import com.pax.commonlib.TestSupport;
import com.pax.commonlib.comm.CommTcp;
import com.pax.mpos.proto.baifutong.api.BaiFuTong;
import com.tortebex.easylink.device.DeviceInfo;
import com.tortebex.easylink.manager.IPCManager;
import com.tortebex.easylink.protocol.Cmd;
import com.tortebex.easylink.protocol.DataFormat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import stubs.android.EasyLinkServiceStandIn;

@RunWith(RobolectricTestRunner.class)
public class CmdUtilsTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TestSupport.resetSingleton(IPCManager.class);
    }

    @Test
    public void connectFormatCarriesTheConnectCommand() {
        Cmd connect = Cmd.getCmdTable().get(Cmd.Command.CMD_COMM_CONNECT);
        DataFormat format = CmdUtils.getConnectFormat();
        assertEquals(connect.getTYPE(), format.getType());
        assertEquals(connect.getCODE(), format.getCode());
        assertArrayEquals(new byte[]{connect.getTYPE(), connect.getCODE()}, format.pack());
    }

    @Test
    public void tcpDeviceExchangesThroughBaiFuTong() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Thread terminal = new Thread(() -> {
                try (Socket peer = server.accept()) {
                    DataInputStream in = new DataInputStream(peer.getInputStream());
                    byte[] request = new byte[in.readUnsignedShort()];
                    in.readFully(request);
                    in.readByte();
                    byte[] answer = {request[0], (byte) (request[1] | 0x80), 0x00};
                    peer.getOutputStream().write(CommonUtils.getLrcData(answer));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            terminal.start();
            CommTcp link = new CommTcp(" localhost ", server.getLocalPort(), 2000, 2000);
            link.connect();
            DataFormat request = CmdUtils.getConnectFormat();
            DataFormat reply = CmdUtils.dataSendAndReceive(app, new BaiFuTong(link),
                    new DeviceInfo(DeviceInfo.CommType.TCP), request, 2000);
            terminal.join();
            assertEquals(request.getType(), reply.getType());
            assertEquals((byte) (request.getCode() | 0x80), reply.getCode());
            assertArrayEquals(new byte[]{0x00}, reply.getData());
        }
    }

    private DataFormat[] sendOverIpc(DataFormat request, int timeout) throws Exception {
        DataFormat[] reply = new DataFormat[1];
        Thread caller = new Thread(() -> reply[0] = CmdUtils.dataSendAndReceive(app, null,
                new DeviceInfo(DeviceInfo.CommType.IPC), request, timeout));
        caller.start();
        TestSupport.idleUntil(() -> !caller.isAlive());
        return reply;
    }

    @Test
    public void ipcDeviceExchangesThroughTheTerminalService() throws Exception {
        DataFormat request = new DataFormat((byte) 0x02, (byte) 0x05, new byte[]{1, 2});
        assertNull(sendOverIpc(request, 100)[0]);

        TestSupport.resetSingleton(IPCManager.class);
        CommonUtilsTest.offerService(IPCManager.ACTION, "com.terminal", "com.terminal.EasyLinkService");
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName("com.terminal", "com.terminal.EasyLinkService"), new EasyLinkServiceStandIn());
        DataFormat reply = sendOverIpc(request, 2000)[0];
        assertArrayEquals(request.pack(), reply.pack());
    }

    @Test
    public void nullDeviceSendsNothing() {
        assertNull(CmdUtils.dataSendAndReceive(app, null, null, CmdUtils.getConnectFormat(), 100));
    }
}
