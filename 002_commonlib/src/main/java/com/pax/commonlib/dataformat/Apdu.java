/*
 * Holds one smart-card command and its reply: the four header bytes, a request data length (lc),
 * request data, an expected reply length (le, where 0xFFFF means none), the raw reply and its
 * status word. packReqBytes() lays the command out as bytes. setRspData() stores a reply whose
 * last two bytes are the status, which getRspData() and getStatus() read back separately.
 */
package com.pax.commonlib.dataformat;

import com.pax.commonlib.convert.Convert;

import java.util.Arrays;

public class Apdu implements Cloneable {
		private byte cla = 0x00;
		private byte ins = 0x00;
		private byte p1 = 0x00;
		private byte p2 = 0x00;
		private int lc = 0;
		private byte[] reqData = null;
		/**
		 * 0xFFFF is the no-Le marker, also set by every constructor that takes no le.
		 */
		private short le = (short)0xFFFF;
		/**
		 * Keeps the whole reply, the two trailing status bytes included.
		 */
		private byte[] rspData = null;// 反馈数据
		private short status = 0x0000;

		public Apdu() {

		}

		/**
		 * Shallow copy: the clone shares the reqData and rspData arrays with this object.
		 */
		@Override
		public Object clone() throws CloneNotSupportedException {
			return super.clone();
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + cla;
			result = prime * result + ins;
			result = prime * result + lc;
			result = prime * result + le;
			result = prime * result + p1;
			result = prime * result + p2;
			result = prime * result + Arrays.hashCode(reqData);
			result = prime * result + Arrays.hashCode(rspData);
			result = prime * result + status;
			return result;
		}

		/**
		 * Arrays are compared by content, so commands built from equal but separate arrays are
		 * equal.
		 */
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			Apdu other = (Apdu) obj;
			if (cla != other.cla)
				return false;
			if (ins != other.ins)
				return false;
			if (lc != other.lc)
				return false;
			if (le != other.le)
				return false;
			if (p1 != other.p1)
				return false;
			if (p2 != other.p2)
				return false;
			if (!Arrays.equals(reqData, other.reqData))
				return false;
			if (!Arrays.equals(rspData, other.rspData))
				return false;
			if (status != other.status)
				return false;
			return true;
		}

		/**
		 * lc and data are stored as given, with no check that lc matches data.length;
		 * packReqBytes() copies lc bytes from data.
		 */
		public Apdu(byte CLA, byte INS, byte p1, byte p2, short lc, byte[] data,
				short le) {
			this.cla = CLA;
			this.ins = INS;
			this.p1 = p1;
			this.p2 = p2;
			this.le = le;
			this.lc = lc;
			this.reqData = data;
		}

		public Apdu(byte CLA, byte INS, byte p1, byte p2, short lc, byte[] data) {
			this.cla = CLA;
			this.ins = INS;
			this.p1 = p1;
			this.p2 = p2;
			this.lc = lc;
			this.reqData = data;
			this.le = (short) 0xFFFF;// 如果没有Le，此值置为0xFFFF表示空
		}

		/**
		 * lc is taken from data.length; null data leaves reqData null and lc 0.
		 */
		public Apdu(byte CLA, byte INS, byte p1, byte p2, byte[] data) {
			this.cla = CLA;
			this.ins = INS;
			this.p1 = p1;
			this.p2 = p2;
			if (data != null) {
				this.lc = data.length;
				this.reqData = data;
			} else {
				this.lc = 0;
			}
			this.le = (short) 0xFFFF;
		}

		public Apdu(byte CLA, byte INS) {
			this.cla = CLA;
			this.ins = INS;
			this.p1 = 0x00;
			this.p2 = 0x00;
			this.lc = 0x00;
			this.reqData = null;
			this.le = (short) 0xFFFF;
		}
		public void setP1(byte p1) {
			this.p1 = p1;
		}

		public byte getP1() {
			return this.p1;
		}

		public void setP2(byte p2) {
			this.p2 = p2;
		}

		public byte getP2() {
			return this.p2;
		}

		/**
		 * lc must not exceed reqData's length, or the copy in packReqBytes() throws.
		 */
		public void setLc(short lc) {
			this.lc = lc;
		}
		/*
		 * if data available, lc value is given automatically;
		 * no data available, lc would be 0, and reqData = null;
		 */
		public void setReqData(byte[] data) {
			if (data != null) {
				this.reqData = data;
				this.lc = (short) this.reqData.length;
			} else {
				this.reqData = null;
				this.lc = 0;
			}
		}

		public void setLe(short le) {
			this.le = le;
		}

		public byte getCla() {
			return this.cla;
		}

		public byte getIns() {
			return this.ins;
		}
		/*
		 * Notes: certain Le is necessary for APDU command
		 */
		public byte[] packReqBytes() {
			// has request data (must have Lc, Le not necessary in APDU)
			byte[] request = null;
			// Layout is 4 header bytes, a 2-byte Lc, the data, then a 2-byte Le; with lc 3 the
			// array is 11 bytes, with Lc at 4-5, data at 6-8 and Le at 9-10.
			if (this.lc > 0 && this.reqData != null) {
				request = new byte[2 + 4 + this.lc + 2];
				request[0] = this.cla;
				request[1] = this.ins;
				request[2] = this.p1;
				request[3] = this.p2;
				Convert.short2ByteArray((short) this.lc, request, 4);
				System.arraycopy(this.reqData, 0, request, 6, this.lc);
				// le should add
				Convert.short2ByteArray(this.le, request, 6 + this.lc);
			} else {
				// Without data the command is 8 bytes and lc is reset to 0, also when lc was
				// positive but reqData was null.
				request = new byte[4 + 4];
				request[0] = this.cla;
				request[1] = this.ins;
				request[2] = this.p1;
				request[3] = this.p2;
				this.lc = 0;
				Convert.short2ByteArray((short)this.lc, request, 4);
				Convert.short2ByteArray(this.le, request, 6);
			}

			return request;
		}

		public String packReqString() {
			byte[] data = this.packReqBytes();
			return Convert.bcd2Str(data);
		}

		public void setRspData(byte[] dataAndStatus) {
			this.rspData = null;
			// A reply shorter than two bytes leaves rspData null and keeps the previous status.
			if (dataAndStatus == null || dataAndStatus.length < 2 ) {
				return;
			}
			this.rspData = new byte[dataAndStatus.length];
			System.arraycopy(dataAndStatus, 0, this.rspData, 0,
					dataAndStatus.length);
			this.status = Convert.byteArray2Short(dataAndStatus,
					dataAndStatus.length - 2);
		}
		//如果接收返回数据长度为0，此处返回null
		public byte[] getRspData() {
			// A two-byte reply holds only the status, so null is returned; a five-byte reply
			// yields its first three bytes.
			if (rspData == null || rspData.length < 2) {
				return null;
			}
			byte [] val = null;
			if (rspData.length >2) {
				val = new byte[rspData.length - 2];
				System.arraycopy(rspData, 0, val, 0, rspData.length - 2);
			}
			return val;
		}

		public short getStatus() {
			return this.status;
		}

		/**
		 * Writes status into two bytes with the same conversion packReqBytes() uses, then formats
		 * them as text.
		 */
		public String getStatusString() {
			byte [] statusCode = new byte[2];
			Convert.short2ByteArray(status, statusCode, 0);
			return Convert.bcd2Str(statusCode);
		}
	}
