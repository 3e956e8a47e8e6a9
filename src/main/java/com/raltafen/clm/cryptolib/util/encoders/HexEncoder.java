package com.raltafen.clm.cryptolib.util.encoders;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Hexadecimal encoder: two lower-case digits per byte, so {0x20, 0xAB} gives "20ab".
 */
public class HexEncoder {

	private static final char[] DIGITS = "0123456789abcdef".toCharArray();

	public void encode(byte[] data, int off, int length, OutputStream out) throws IOException {
		for (int i = off; i < off + length; i++) {
			out.write(DIGITS[(data[i] >> 4) & 0x0F]);
			out.write(DIGITS[data[i] & 0x0F]);
		}
	}
}
