/*
 * Checks Encryption's byte-reversed AES against a known test vector and checks that a login proof
 * made for one password verifies with that password but not another. hex parses two digits per
 * byte, reversed flips the byte order, and padded zero-fills a string to 16 bytes.
 */
package com.e3.ble.encryption;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class EncryptionTest {
	private static byte[] hex(String s) {
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		}
		return b;
	}

	private static byte[] reversed(byte[] b) {
		byte[] r = new byte[b.length];
		for (int i = 0; i < b.length; i++) {
			r[i] = b[b.length - 1 - i];
		}
		return r;
	}

	private static byte[] padded(String s) {
		return Arrays.copyOf(s.getBytes(), 16);
	}

	@Test
	public void aesMatchesFips197ReadLeastSignificantByteFirst() {
		byte[] result = new byte[17];
		// aes_att_network_info is the public way to reach the private aes: result[0] gets the cmd
		// byte and result[1..16] the block, both inputs reversed first to match the least
		// significant byte first order.
		Encryption.aes_att_network_info(result, (byte) 0x04, reversed(hex("00112233445566778899aabbccddeeff")),
				reversed(hex("000102030405060708090a0b0c0d0e0f")));
		assertArrayEquals(hex("69c4e0d86a7b0430d8cdb78070b4c55a"), reversed(Arrays.copyOfRange(result, 1, 17)));
	}

	@Test
	public void loginReplyIsCheckedAgainstNameAndPassword() {
		byte[] reply = new byte[17];
		byte[] rands = new byte[8];
		// The randm array comes back holding the fresh random bytes, and reply[1..16] holds random
		// then proof, the same layout aes_att_er checks.
		Encryption.aes_att_command(reply, (byte) 0x0d, padded("mesh"), padded("123"), rands);
		byte[] proof = Arrays.copyOfRange(reply, 1, 17);
		assertFalse(Encryption.aes_att_er(padded("mesh"), padded("123"), proof, new byte[64]));
		// With password 124 the expected proof differs, so the check reports failure.
		assertTrue(Encryption.aes_att_er(padded("mesh"), padded("124"), proof, new byte[64]));
	}
}
