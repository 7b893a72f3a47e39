/*
 * Holds one command/response exchange: the constructors and setters fill the header bytes CLA,
 * INS, P1 and P2, the length fields and the request data, and packReqBytes or packReqString turns
 * them into the outgoing frame. setRspData later stores the reply, and getRspData and getStatus
 * split it into payload and the trailing two-byte status. Request and response live in the same
 * object, so equals, hashCode and clone all cover both halves.
 */
package com.pax.commonlib.dataformat;

import com.pax.commonlib.convert.Convert;

import java.util.Arrays;

public class Apdu implements Cloneable {
	private static final String TAG = Apdu.class.getSimpleName();

	public Apdu() {
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// Object.clone copies fields shallowly, so the clone shares the reqdata and rspData arrays
		// with this object; setReqData and setRspData replace those references rather than writing
		// into the shared arrays.
		return super.clone();
	}

	@Override
	public int hashCode() {
		// Mixes every field that equals compares, so equal objects hash alike; the response bytes
		// and status count too, so the same command before and after a reply is stored is not
		// equal to itself.
		final int prime = 31;
		int result = 1;
		result = prime * result + CLA;
		result = prime * result + INS;
		result = prime * result + Lc;
		result = prime * result + Le;
		result = prime * result + P1;
		result = prime * result + P2;
		result = prime * result + Arrays.hashCode(reqdata);
		result = prime * result + Arrays.hashCode(rspData);
		result = prime * result + status;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Apdu other = (Apdu) obj;
		if (CLA != other.CLA)
			return false;
		if (INS != other.INS)
			return false;
		if (Lc != other.Lc)
			return false;
		if (Le != other.Le)
			return false;
		if (P1 != other.P1)
			return false;
		if (P2 != other.P2)
			return false;
		if (!Arrays.equals(reqdata, other.reqdata))
			return false;
		if (!Arrays.equals(rspData, other.rspData))
			return false;
		if (status != other.status)
			return false;
		return true;
	}

	/**
	 * Lc is taken as given and not checked against Data.length; packReqBytes copies Lc bytes from
	 * Data, so Lc must not exceed the array length or System.arraycopy throws.
	 */
	public Apdu(byte CLA, byte INS, byte P1, byte P2, short Lc, byte[] Data,
			short Le) {
		super();
		this.CLA = CLA;
		this.INS = INS;
		this.P1 = P1;
		this.P2 = P2;
		this.Le = Le;
		this.Lc = Lc;
		this.reqdata = Data;
	}

	public Apdu(byte CLA, byte INS, byte P1, byte P2, short Lc, byte[] Data) {
		super();
		this.CLA = CLA;
		this.INS = INS;
		this.P1 = P1;
		this.P2 = P2;
		this.Lc = Lc;
		this.reqdata = Data;
		// Le defaults to -1 here and in the other short constructors, and packReqBytes writes it
		// unchanged into the last two bytes of the frame.
		this.Le = -1;
	}

	public Apdu(byte CLA, byte INS, byte P1, byte P2, byte[] Data) {
		super();
		this.CLA = CLA;
		this.INS = INS;
		this.P1 = P1;
		this.P2 = P2;
		
		// With null Data, reqdata stays null and Lc is 0, so packing takes the eight-byte branch
		// without data.
		if (Data != null){
			this.Lc = Data.length;
			this.reqdata = Data;
		}else{
			this.Lc = 0;
		}
		
		this.Le = -1;
	}

	public Apdu(byte CLA, byte INS) {
		super();
		this.CLA = CLA;
		this.INS = INS;
		this.P1 = 0;
		this.P2 = 0;
		this.Lc = 0;
		this.reqdata = null;
		this.Le = -1;
	}

	public void setP1(byte p1) {
		P1 = p1;
	}

	public byte getP1() {
		return P1;
	}

	public void setP2(byte p2) {
		P2 = p2;
	}

	public byte getP2() {
		return P2;
	}

	/**
	 * Changes only the length field; setReqData keeps Lc and the data in step, this does not.
	 */
	public void setLc(short lc) {
		Lc = lc;
	}

	public void setReqData(byte[] data) {
		if (data != null) {
			reqdata = data;
			Lc = (short) reqdata.length;
		} else {
			reqdata = null;
			Lc = 0;
		}
	}

	public void setLe(short le) {
		Le = le;
	}

	public byte getCla() {
		return CLA;
	}

	public byte getIns() {
		return INS;
	}

	private byte CLA = 0x00;
	private byte INS = 0x00;
	private byte P1 = 0x00;
	private byte P2 = 0x00;
	/**
	 * Lc is an int while the constructors and setLc take a short; it is cast back to short when
	 * packed.
	 */
	private int Lc = 0;
	private byte[] reqdata = null;
	private short Le = -1;
	private byte[] rspData = null;
	private short status = 0;

	
	public byte[] packReqBytes(){
		// Frame layout is header, 2-byte Lc, data, 2-byte Le; for example Lc = 3 gives 11 bytes:
		// 0-3 header, 4-5 Lc, 6-8 data, 9-10 Le.
		if(Lc > 0 && reqdata != null){
			byte[] request = new byte[6 + Lc + 2];
			
			request[0] = CLA;
			request[1] = INS;
			request[2] = P1;
			request[3] = P2;
			
			Convert.short2ByteArray((short) Lc, request, 4);
			
			System.arraycopy(reqdata, 0,  request, 6, Lc);
			
			Convert.short2ByteArray(Le, request, 6 + Lc);
			
			return request;
		}
		else{
			byte[] request = new byte[4 + 4];
			
			request[0] = CLA;
			request[1] = INS;
			request[2] = P1;
			request[3] = P2;
			
			// Resets the field itself, so a positive Lc set without data is lost after the first
			// packing.
			Lc = 0;
			
			Convert.short2ByteArray((short) Lc, request, 4);
			
			Convert.short2ByteArray(Le, request, 6);

			return request;
		}		
		
	}
	
	/**
	 * pack the apdu data(CLA+INS+P1+P2+Lc+Le) to transfer,bcd format
	 */
	public String packReqString(){

        // The whole frame, including the Lc and Le fields, is handed to Convert.bcd2Str.
        byte[] data = packReqBytes();

		return Convert.bcd2Str(data);
	}
	
	/**
	 * set the response data from PICC.
	 * @param dataAndStatus This parameter MUST include the status(RC) field
	 * 			  , that is to say, it contain the last two bytes, the RC field
	 */
	public void setRspData(byte[] dataAndStatus){
		// Cleared first so that null or too-short input leaves no stale reply; status is not reset
		// and keeps its previous value in that case.
		rspData = null;
		
		if(dataAndStatus != null && dataAndStatus.length >= 2){
			rspData = new byte[dataAndStatus.length];
			
			// The reply is copied into a new array, so later changes to the caller's array do not
			// alter the stored response.
			System.arraycopy(dataAndStatus, 0, rspData, 0, dataAndStatus.length);			
			
			// The last two bytes are the status; for a 5-byte reply they are read from offset 3.
			status = Convert.byteArray2Short(dataAndStatus, dataAndStatus.length - 2);
		}
	}	
	
	public byte[] getRspData(){
		if(rspData == null || rspData.length < 2)
			return null;
		else{
			byte[] val = null;
			
			// A reply of exactly two bytes holds only the status, so null is returned rather than
			// an empty array; a 5-byte reply yields its first 3 bytes.
			if(rspData.length > 2){
				val = new byte[rspData.length - 2];
				System.arraycopy(rspData, 0, val, 0, rspData.length - 2);
			}
			
			return val;
		}
	}
	
	public short getStatus(){
		return status;
	}
	
	public String getStatusString(){
		byte[] statusCode = new byte[2];
		// The status is written into a two-byte buffer so it can go through the same conversion as
		// a packed frame.
		Convert.short2ByteArray(status, statusCode, 0);
		
		return Convert.bcd2Str(statusCode);
	}
}
