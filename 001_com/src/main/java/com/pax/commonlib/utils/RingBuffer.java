package com.pax.commonlib.utils;

/**
 * A byte FIFO of fixed capacity, shared by one writing and one reading thread. When a write
 * would overflow, the oldest bytes give way.
 */
public class RingBuffer {
	private final byte[] buffer;
	private int head; // index of the oldest byte
	private int size;

	public RingBuffer(int capacity) {
		buffer = new byte[capacity];
	}

	public synchronized void write(byte[] data, int len) {
		for (int i = 0; i < len; i++) {
			buffer[(head + size) % buffer.length] = data[i];
			if (size < buffer.length) {
				size++;
			} else {
				head = (head + 1) % buffer.length;
			}
		}
	}

	/* copies up to len bytes into buf at off; returns how many, 0 when empty */
	public synchronized int read(byte[] buf, int off, int len) {
		int n = Math.min(len, size);
		for (int i = 0; i < n; i++) {
			buf[off + i] = buffer[(head + i) % buffer.length];
		}
		head = (head + n) % buffer.length;
		size -= n;
		return n;
	}

	/* all buffered bytes; an empty array when none */
	public synchronized byte[] read() {
		byte[] all = new byte[size];
		read(all, 0, size);
		return all;
	}

	public synchronized void reset() {
		head = 0;
		size = 0;
	}
}
