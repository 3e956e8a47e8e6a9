/*
 * Checks that BytesMapper turns card byte arrays into hex, text and integers, and that null or
 * empty input gives null rather than an exception.
 */
package com.raltafen.clm.cryptolib.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class BytesMapperTest {

	@Test
	void convertsCardBytes() throws Exception {
		assertEquals("2025a0ff", BytesMapper.toHex(new byte[] { 0x20, 0x25, (byte) 0xA0, (byte) 0xFF }));
		// The bytes 0x0A and 0xC3 are left out of the text, so only A and B remain.
		assertEquals("AB", BytesMapper.toString(new byte[] { 0x41, 0x0A, (byte) 0xC3, 0x42 }));
		assertEquals(-1, BytesMapper.toInteger(new byte[] { (byte) 0xFF, 0x01 }));
		// 0x15 gives its decimal value, 21, as a string.
		assertEquals("21", BytesMapper.toIntegerString(new byte[] { 0x15 }));
	}

	@Test
	void missingBytesGiveNull() throws Exception {
		assertNull(BytesMapper.toHex(null));
		assertNull(BytesMapper.toString(null));
		// An empty array gives null here, just as null does for the other conversions.
		assertNull(BytesMapper.toInteger(new byte[0]));
		assertNull(BytesMapper.toIntegerString(null));
	}
}
