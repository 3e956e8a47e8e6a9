package com.raltafen.clm.cryptolib.util;

import com.raltafen.clm.cryptolib.CryptoLibException;
import com.raltafen.clm.cryptolib.util.encoders.HexEncoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class BytesMapper {


	/** Cryptolib technical error */
	public static final String CRYPTO_LIB_TECHNICAL = "CRYPTO_LIB_TECHNICAL";


	public static String toIntegerString(final byte[] bytes) {
		final Integer integer = toInteger(bytes);
		// Null or empty input gives null, not an empty string.
		return integer != null ? Integer.toString(integer) : null;
	}

	/**
	 * Converte a chain of bytes to a chain of characters
	 * @param bytes to be converted
	 * @return string
	 */
	public static String toString(final byte[] bytes) {
		if (bytes == null) {
			return null;
		}

		final StringBuilder result = new StringBuilder();
		for(int i=0; i!=bytes.length; i++) {
			// Only printable ASCII 0x20 to 0x7E is kept, and every other byte is dropped. Bytes
			// above 0x7F are dropped too because byte is signed, so {0x41, 0x0A, 0x42} gives "AB".
			if((bytes[i]>=0x20)&&(bytes[i]<=0x7E)) {
				result.append((char)bytes[i]);
			}
		}
		return result.toString();
	}

	/** Returns the first byte as a signed integer, or null when there is none */
	public static Integer toInteger(final byte[] bytes) {
		if (bytes != null && bytes.length>0) {
			// Sign-extended and the remaining bytes ignored: {0xFF, 0x01} gives -1.
			return (int) bytes[0];
		} else{
			return null;
		}
	}

	/**
	 * Converte a chain of bytes to a hexa chain of characters 
	 * @param bytes to be converted
	 * @return string
	 */
	public static String toHex(final byte[] bytes) throws CryptoLibException {
		if (bytes == null) {
			return null;
		}

		try {
			final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			new HexEncoder().encode(bytes, 0, bytes.length, outputStream);
			return outputStream.toString();
		} catch(final IOException e) {
			throw new CryptoLibException(CRYPTO_LIB_TECHNICAL, e, e.getMessage());
		}
	}

}
