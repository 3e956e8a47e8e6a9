/*
 * Stand-in for TLVDer, not that library: a BER-TLV reader written from the calls that clm-cryptolib
 * makes.
 */
package net.ss3t.javacard;

import java.util.Arrays;

public class TLVDer {

	public enum Status {
		/** A whole TLV was read. */
		OK,
		/** The offset is at or past the end of the data. */
		END,
		/** There is no data. */
		NO_DATA,
		/** The TLV is cut or its length cannot be read. */
		INVALID
	}

	public int tag;
	/** The value of the TLV. */
	public byte[] data;
	/** The offset just past this TLV. */
	public int currentOffset;
	public Status status;

	private TLVDer(Status status, int offset) {
		this.status = status;
		this.currentOffset = offset;
	}

	/** Reads the TLV that starts at offset; a status other than OK comes with tag 0 and no data. */
	public static TLVDer getNext(byte[] data, int offset) {
		if (data == null) {
			return new TLVDer(Status.NO_DATA, offset);
		}
		if (offset >= data.length) {
			return new TLVDer(Status.END, offset);
		}
		int i = offset;
		int tag = data[i++] & 0xFF;
		if ((tag & 0x1F) == 0x1F) {
			// multi-byte tag: each following byte with bit 8 set announces one more
			do {
				if (i >= data.length) {
					return new TLVDer(Status.INVALID, offset);
				}
				tag = (tag << 8) | (data[i] & 0xFF);
			} while ((data[i++] & 0x80) != 0);
		}
		if (i >= data.length) {
			return new TLVDer(Status.INVALID, offset);
		}
		int length = data[i++] & 0xFF;
		if (length > 0x7F) {
			// long form: the low bits count the length bytes; 0x80 (indefinite) is not read
			int count = length & 0x7F;
			if (count == 0 || count > 3 || i + count > data.length) {
				return new TLVDer(Status.INVALID, offset);
			}
			length = 0;
			while (count-- > 0) {
				length = (length << 8) | (data[i++] & 0xFF);
			}
		}
		if (i + length > data.length) {
			return new TLVDer(Status.INVALID, offset);
		}
		TLVDer tlv = new TLVDer(Status.OK, i + length);
		tlv.tag = tag;
		tlv.data = Arrays.copyOfRange(data, i, i + length);
		return tlv;
	}
}
