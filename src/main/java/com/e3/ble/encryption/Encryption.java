package com.e3.ble.encryption;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The mesh login and packet cryptography. AES is AES-128 on one block, with key, block and result taken
 * least significant byte first; inputs shorter than 16 bytes are zero-padded.
 */
public class Encryption {
	private static final SecureRandom random = new SecureRandom();

	public static void memset(byte[] dst, int value, int len) {
		for (int i = 0; i < len; i++) {
			dst[i] = (byte) value;
		}
	}

	public static void memcpy(byte[] dst, byte[] src, int len) {
		System.arraycopy(src, 0, dst, 0, len);
	}

	/**
	 * Both arrays are reversed so that the cipher sees big-endian blocks. Bytes past the 16th are
	 * dropped, and short inputs get zeros at the most significant end.
	 */
	private static byte[] aes(byte[] key, byte[] data) {
		byte[] k = new byte[16];
		byte[] d = new byte[16];
		for (int i = 0; i < 16; i++) {
			k[15 - i] = i < key.length ? key[i] : 0;
			d[15 - i] = i < data.length ? data[i] : 0;
		}
		try {
			// AES/ECB/NoPadding is required on every Java platform, so the checked exception is
			// rethrown unchecked.
			Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, "AES"));
			byte[] r = cipher.doFinal(d);
			byte[] result = new byte[16];
			for (int i = 0; i < 16; i++) {
				result[i] = r[15 - i];
			}
			return result;
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Both arrays need at least 16 bytes, or this throws; names and passwords are passed padded to
	 * 16.
	 */
	private static byte[] xor(byte[] a, byte[] b) {
		byte[] r = new byte[16];
		for (int i = 0; i < 16; i++) {
			r[i] = (byte) (a[i] ^ b[i]);
		}
		return r;
	}

	/** Login request: cmd, fresh randm[8], first 8 bytes of AES(randm, name xor pass) */
	public static void aes_att_command(byte[] packet, byte cmd, byte[] name, byte[] pass, byte[] randm) {
		// randm is overwritten in place, and the caller needs these bytes again for the session
		// key.
		random.nextBytes(randm);
		// The packet needs at least 17 bytes: cmd, 8 random bytes and 8 proof bytes.
		packet[0] = cmd;
		System.arraycopy(randm, 0, packet, 1, 8);
		System.arraycopy(aes(randm, xor(name, pass)), 0, packet, 9, 8);
	}

	/** cmd followed by AES(sk, data) */
	public static void aes_att_network_info(byte[] result, byte cmd, byte[] data, byte[] sk) {
		result[0] = cmd;
		System.arraycopy(aes(sk, data), 0, result, 1, 16);
	}

	/**
	 * Checks the light's login reply rands[8] proof[8]; the expected proof goes to dat.
	 * @return true when the reply fails the check
	 */
	public static boolean aes_att_er(byte[] name, byte[] pass, byte[] reply, byte[] dat) {
		// A short reply, such as a one-byte refusal, counts as a failed check.
		if (reply.length < 16) {
			return true;
		}
		// The key is the light's rands, the first 8 bytes of the reply; dat needs room for 8.
		System.arraycopy(aes(Arrays.copyOf(reply, 8), xor(name, pass)), 0, dat, 0, 8);
		for (int i = 0; i < 8; i++) {
			if (dat[i] != reply[8 + i]) {
				return true;
			}
		}
		return false;
	}

	/** sk = AES(name xor pass, randm rands) */
	public static void aes_att_get_sk(byte[] name, byte[] pass, byte[] randm, byte[] rands, byte[] sk) {
		byte[] r = new byte[16];
		// The order is randm then rands, and the light must build the same block.
		System.arraycopy(randm, 0, r, 0, 8);
		System.arraycopy(rands, 0, r, 8, 8);
		memcpy(sk, aes(xor(name, pass), r), 16);
	}

	/** ltk = data xor AES(name xor pass, randm) */
	public static void aes_att_get_ltk(byte[] name, byte[] pass, byte[] randm, byte[] data, byte[] ltk) {
		memcpy(ltk, xor(data, aes(xor(name, pass), randm)), 16);
	}

	// AES(sk, 0x00 iv 0...): the key stream a packet's data is xored with
	private static byte[] keyStream(byte[] sk, byte[] iv) {
		byte[] block = new byte[16];
		System.arraycopy(iv, 0, block, 1, 8);
		return aes(sk, block);
	}

	/** Command: MIC of the len bytes from [3 + mic_len] into [3..], then those bytes encrypted */
	public static void aes_att_encryption_packet(byte[] sk, byte[] iv, byte[] in, byte mic_len, byte[] out, byte len) {
		byte[] block = new byte[16];
		System.arraycopy(iv, 0, block, 0, 8);
		// The MIC block is iv then len, while the key stream block puts a zero byte before iv.
		block[8] = len;
		byte[] t = aes(sk, block);
		// len may be at most 16 because t has 16 bytes; a 20-byte command with mic_len 2 gives len
		// 15.
		for (int i = 0; i < len; i++) {
			t[i] ^= in[3 + mic_len + i];
		}
		// Only the first mic_len bytes of the second AES are kept, at out[3..].
		System.arraycopy(aes(sk, t), 0, out, 3, mic_len);
		byte[] e = keyStream(sk, iv);
		for (int i = 0; i < len; i++) {
			out[3 + mic_len + i] = (byte) (in[3 + mic_len + i] ^ e[i]);
		}
	}

	/** Notification: the len bytes from [5 + mic_len] decrypted; the MIC is not checked */
	public static void aes_att_decryption_packet(byte[] sk, byte[] iv, byte[] in, byte mic_len, byte[] out, byte len) {
		// The payload starts two bytes later than in a command: 3 sequence bytes, 2 source bytes,
		// then the MIC.
		byte[] e = keyStream(sk, iv);
		for (int i = 0; i < len; i++) {
			out[5 + mic_len + i] = (byte) (in[5 + mic_len + i] ^ e[i]);
		}
	}
}
