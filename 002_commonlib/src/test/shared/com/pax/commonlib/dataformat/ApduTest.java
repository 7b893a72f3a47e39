/*
 * Checks how Apdu packs a command into bytes and hex, and how it splits a response into data and a
 * two-byte status word.
 */
package com.pax.commonlib.dataformat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ApduTest {

    @Test
    public void commandWithDataPacksHeaderLcDataLe() {
        Apdu apdu = new Apdu((byte) 0x00, (byte) 0xA4, (byte) 0x04, (byte) 0x00,
                new byte[]{0x01, 0x02, 0x03});
        apdu.setLe((short) 0x0100);
        // The packed form is the header, Lc as two bytes (00 03), the data, then Le as two
        // big-endian bytes (01 00).
        assertArrayEquals(new byte[]{0x00, (byte) 0xA4, 0x04, 0x00, 0x00, 0x03, 0x01, 0x02, 0x03, 0x01, 0x00},
                apdu.packReqBytes());
        assertEquals("00A4040000030102030100", apdu.packReqString());
    }

    @Test
    public void commandWithoutDataPacksToEightBytes() {
        Apdu apdu = new Apdu((byte) 0x80, (byte) 0xCA);
        apdu.setLc((short) 5);
        // The test expects Lc to pack as 0000 when there is no data, whatever was set, and an
        // unset Le to pack as FFFF: 8 bytes in all.
        assertEquals("80CA00000000FFFF", apdu.packReqString());
    }

    @Test
    public void responseSplitsIntoDataAndStatus() {
        Apdu apdu = new Apdu();
        // The last two bytes form the status word, 9000 here, and the bytes before them are the
        // data.
        apdu.setRspData(new byte[]{0x11, 0x22, (byte) 0x90, 0x00});
        assertArrayEquals(new byte[]{0x11, 0x22}, apdu.getRspData());
        assertEquals("9000", apdu.getStatusString());

        apdu.setRspData(new byte[]{0x6A, (byte) 0x82});
        // A response holding only a status word leaves the data null rather than empty, and 6A 82
        // reads as the short 0x6A82.
        assertNull(apdu.getRspData());
        assertEquals((short) 0x6A82, apdu.getStatus());
    }
}
