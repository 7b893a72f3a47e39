package com.pax.commonlib.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RingBufferTest {

    @Test
    public void readsInOrderAcrossTheWrapAndDropsTheOldestOnOverflow() {
        RingBuffer ring = new RingBuffer(4);
        ring.write(new byte[]{1, 2, 3}, 3);
        byte[] buf = new byte[4];
        assertEquals(2, ring.read(buf, 1, 2));
        assertArrayEquals(new byte[]{0, 1, 2, 0}, buf);
        ring.write(new byte[]{4, 5, 6, 7, 99}, 4);
        assertArrayEquals(new byte[]{4, 5, 6, 7}, ring.read());
        assertEquals(0, ring.read(buf, 0, 4));
        ring.write(new byte[]{8}, 1);
        ring.reset();
        assertArrayEquals(new byte[0], ring.read());
    }
}
