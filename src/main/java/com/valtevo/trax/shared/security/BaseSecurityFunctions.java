/*
 * Computes SHA-1 in plain Java, with longs holding unsigned 32-bit words, and builds signatures on
 * it: SHA-1 of the username, password and nonce bytes joined in that order, or of the username,
 * the SHA-1 of the credentials, the password and the nonce. Hex helpers convert nonces and digests
 * between byte arrays and text. The test4Authenticity methods recompute a signature and compare it
 * with byteArrEquals. One shared instance is handed out by getInstance.
 */
package com.valtevo.trax.shared.security;

import com.valtevo.trax.shared.threadpool.ReusableObjects;

public class BaseSecurityFunctions implements IBaseSecurityFunctionsProvider {
	private static IBaseSecurityFunctionsProvider instance = null;

	/**
	 * Creates the instance on the first call and returns that same one afterwards; the private
	 * constructor leaves this as the only way to get one.
	 */
	public static IBaseSecurityFunctionsProvider getInstance() {
		if (instance == null)
			instance = new BaseSecurityFunctions();
		return instance;
	}

	private BaseSecurityFunctions() {
	};

	// SHA-1 computed with longs holding unsigned 32 bit words
	public byte[] sha1Hash(byte[] message) {
		// Values above Integer.MAX_VALUE need long literals since Java ints are signed.
		long h0 = 1732584193;
		long h1 = 4023233417L;
		long h2 = 2562383102L;
		long h3 = 271733878;
		long h4 = 3285377520L;

		int messageLength = message.length;
		long messageBitLength = messageLength * 8;
		int i, j, delta;

		// padded length in bytes: message, 0x80 marker and 64 bit length
		delta = (int) ((((1 + messageBitLength + 64) / 512) + 1) * 64);
		// Worked sizes from the formula above: an empty or 55-byte message pads to 64 bytes, while
		// 56 bytes (448 + 65 > 512 bits) needs 128. Shorts hold each byte as 0..255 and start at
		// zero, which supplies the zero padding.
		short[] largerMessage = new short[delta];
		for (i = 0; i < messageLength; i++) {
			// map signed bytes to 0..255
			if (message[i] >= 0)
				largerMessage[i] = (short) message[i];
			else
				largerMessage[i] = (short) (message[i] + 256);
		}

		// The array is always more than eight bytes longer than the message, so this index exists
		// and stays clear of the length field.
		largerMessage[messageLength] = 128;

		// message length in bits, big endian at the end of the padding
		largerMessage[delta - 1] = (short) ((messageBitLength & 0x000000ffL));
		// The low 32 bits of the bit length fill the last four bytes, most significant first; the
		// bytes before them stay zero.
		largerMessage[delta - 2] = (short) ((messageBitLength & 0x0000ff00L) >> 8);
		largerMessage[delta - 3] = (short) ((messageBitLength & 0x00ff0000L) >> 16);
		largerMessage[delta - 4] = (short) ((messageBitLength & 0xff000000L) >> 24);

		// The first 16 words come from the current block and the rest are derived from them; the
		// array is reused for every block.
		long w[] = new long[80];
		long a, b, c, d, e;
		// Each pass consumes one 64-byte block and folds it into h0..h4.
		for (j = 0; j < delta; j += 64) { // 512/8
			for (i = j; i < j + 64; i += 4) {
				// here the &0xffffffffL shouldn't make a difference but it
				// avoids propagating of the sign bit
				w[(i - j) / 4] = (((long) largerMessage[i]) << 24) & 0xffffffffL | (((long) largerMessage[i + 1]) << 16)
						& 0xffffffffL | ((long) largerMessage[i + 2] << 8) & 0xffffffffL | ((long) largerMessage[i + 3] & 0xffffffffL);
			}

			for (i = 16; i < 80; i++)
				// % 4294967296L keeps the value within 32 bits
				w[i] = roll(1, w[i - 3] ^ w[i - 8] ^ w[i - 14] ^ w[i - 16]) % 4294967296L;

			// These are working copies: the round loop shuffles them, and at the end of the block
			// they are added back into the state.
			a = h0;
			b = h1;
			c = h2;
			d = h3;
			e = h4;
			long f, k, temp; // here also % to make 32bit numbers
			for (i = 0; i < 80; i++) {
				if (i < 20) {
					// Here 0xffffffffffffffffL ^ b is NOT b, which has its upper 32 bits set; the
					// & with d clears them because d stays below 2^32.
					f = (b & c) ^ ((0xffffffffffffffffL ^ b) & d);
					k = 0x5a827999L;
				} else if (i < 40) {
					f = b ^ c ^ d;
					k = 0x6ed9eba1L;
				} else if (i < 60) {
					f = (b & c) | (b & d) | (c & d);
					k = 0x8f1bbcdcL;
				} else {
					f = b ^ c ^ d;
					k = 0xca62c1d6L;
				}

				// The sum of five values below 2^32 stays far inside the long range, so one
				// reduction afterwards is enough.
				temp = (roll(5, a) + f + e + k + w[i]) % 4294967296L;
				e = d;
				d = c;
				c = roll(30, b);
				b = a;
				a = temp;
			}

			h0 = (h0 + a) % 4294967296L;
			h1 = (h1 + b) % 4294967296L;
			h2 = (h2 + c) % 4294967296L;
			h3 = (h3 + d) % 4294967296L;
			h4 = (h4 + e) % 4294967296L;
		}

		// The five state words are written big-endian, h0 first, giving the 20-byte digest.
		byte returnVal[] = new byte[20];
		returnVal[0] = (byte) ((h0 & 0xff000000L) >> 24);
		returnVal[1] = (byte) ((h0 & 0x00ff0000L) >> 16);
		returnVal[2] = (byte) ((h0 & 0x0000ff00L) >> 8);
		returnVal[3] = (byte) (h0 & 0x000000ffL);
		returnVal[4] = (byte) ((h1 & 0xff000000L) >> 24);
		returnVal[5] = (byte) ((h1 & 0x00ff0000L) >> 16);
		returnVal[6] = (byte) ((h1 & 0x0000ff00L) >> 8);
		returnVal[7] = (byte) (h1 & 0x000000ffL);
		returnVal[8] = (byte) ((h2 & 0xff000000L) >> 24);
		returnVal[9] = (byte) ((h2 & 0x00ff0000L) >> 16);
		returnVal[10] = (byte) ((h2 & 0x0000ff00L) >> 8);
		returnVal[11] = (byte) (h2 & 0x000000ffL);
		returnVal[12] = (byte) ((h3 & 0xff000000L) >> 24);
		returnVal[13] = (byte) ((h3 & 0x00ff0000L) >> 16);
		returnVal[14] = (byte) ((h3 & 0x0000ff00L) >> 8);
		returnVal[15] = (byte) (h3 & 0x000000ffL);
		returnVal[16] = (byte) ((h4 & 0xff000000L) >> 24);
		returnVal[17] = (byte) ((h4 & 0x00ff0000L) >> 16);
		returnVal[18] = (byte) ((h4 & 0x0000ff00L) >> 8);
		returnVal[19] = (byte) (h4 & 0x000000ffL);

		return returnVal;
	}

	/**
	 * Rotates a 32-bit value held in a long left by digits bits; toRoll must be below 2^32.
	 * Example: roll(1, 0x80000000) shifts the top bit up to 0x100000000, which the mask clears,
	 * while the right shift by 31 brings it back as 1.
	 */
	private long roll(int digits, long toRoll) {
		return ((toRoll << digits) & 0xffffffffL) | ((toRoll >> (32 - digits)) & 0xffffffffL);
	}

	/**
	 * String.getBytes() uses the platform default charset, so signer and checker must share it;
	 * the fields are joined with no separators.
	 */
	public byte[] makeSignature(String username, String password, byte[] nonce) {
		return sha1Hash(concatenate(username.getBytes(), password.getBytes(), nonce));
	}

	public byte[] makeSignature(String username, String password, String nonce) {
		return makeSignature(username, password, hexStrToByteArr(nonce));
	}

	/**
	 * The 20-byte digest of the credentials sits between the username and the password, and then
	 * the whole is hashed again.
	 */
	public byte[] makeSignatureFromUserCredentials(String username, String credentials, String password, byte[] nonce) {
		return sha1Hash(concatenate(username.getBytes(), sha1Hash(credentials.getBytes()), password.getBytes(), nonce));
	}

	/**
	 * Copies the four arrays one after another into a new array sized to their total; the order
	 * matters because the result is hashed.
	 */
	private byte[] concatenate(byte[] whatToConcatenateA, byte[] whatToConcatenateB, byte[] whatToConcatenateC, byte[] whatToConcatenateD) {
		int i = 0, j = 0;
		byte temp[] = new byte[whatToConcatenateA.length + whatToConcatenateB.length + whatToConcatenateC.length + whatToConcatenateD.length];
		while (j < whatToConcatenateA.length) {
			temp[i] = whatToConcatenateA[j];
			j++;
			i++;
		}

		j = 0;
		while (j < whatToConcatenateB.length) {
			temp[i] = whatToConcatenateB[j];
			j++;
			i++;
		}

		j = 0;
		while (j < whatToConcatenateC.length) {
			temp[i] = whatToConcatenateC[j];
			j++;
			i++;
		}

		j = 0;
		while (j < whatToConcatenateD.length) {
			temp[i] = whatToConcatenateD[j];
			j++;
			i++;
		}
		return temp;
	}

	private byte[] concatenate(byte[] whatToConcatenateA, byte[] whatToConcatenateB, byte[] whatToConcatenateC) {
		int i = 0, j = 0;
		byte temp[] = new byte[whatToConcatenateA.length + whatToConcatenateB.length + whatToConcatenateC.length];
		while (j < whatToConcatenateA.length) {
			temp[i] = whatToConcatenateA[j];
			j++;
			i++;
		}

		j = 0;
		while (j < whatToConcatenateB.length) {
			temp[i] = whatToConcatenateB[j];
			j++;
			i++;
		}

		j = 0;
		while (j < whatToConcatenateC.length) {
			temp[i] = whatToConcatenateC[j];
			j++;
			i++;
		}
		return temp;
	}

	/**
	 * Both String-taking overloads decode their hex input with hexStrToByteArr and pass it to the
	 * byte[] version.
	 */
	public boolean test4Authenticity(String username, String password, byte[] nonce, String hash2Test) {
		return test4Authenticity(username, password, nonce, hexStrToByteArr(hash2Test));
	}
	
	public boolean test4Authenticity(String username, String password, String nonce, String hash2Test) {
		return test4Authenticity(username, password, hexStrToByteArr(nonce), hexStrToByteArr(hash2Test));
	}

	/**
	 * Recomputes the same digest as makeSignature(username, password, nonce) and compares it;
	 * signatures from makeSignatureFromUserCredentials are not matched here.
	 */
	public boolean test4Authenticity(String username, String password, byte[] nonce, byte[] hash2Test) {
		return byteArrEquals(sha1Hash(concatenate(username.getBytes(), password.getBytes(), nonce)), hash2Test);
	}

	/**
	 * The & 0xFF turns a signed byte such as -1 into 255, so toHexString gives "ff" rather than
	 * "ffffffff"; the output is lowercase.
	 */
	public String byteArrToHexStr(byte[] nonce) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < nonce.length; i++) {
			int temp = nonce[i];
			String hex = Integer.toHexString(temp & 0xFF);
			// make sure a "f" becomes "0f" so every byte takes two characters
			if (hex.length() < 2)
				sb.append("0");
			sb.append(hex);
		}
		return sb.toString();
	}

	/**
	 * Each pair of characters becomes one byte: the high digit times 16 plus the low digit, so
	 * "80" gives 8*16 = 128, cast to -128, plus 0. Odd-length input returns
	 * ReusableObjects.byteArrayDummy without decoding.
	 */
	public byte[] hexStrToByteArr(String hex) {
		byte[] returnArr;
		if (hex.length() % 2 != 0) {
			returnArr = ReusableObjects.byteArrayDummy;
		} else {
			int hexhalf = hex.length() / 2;

			char[] hexArr = hex.toCharArray();
			returnArr = new byte[hexhalf];

			for (int i = 0; i < hexhalf; i++) {
				returnArr[i] = (byte) (Character.digit(hexArr[i * 2], 16) * 16);
				returnArr[i] += (byte) Character.digit(hexArr[i * 2 + 1], 16);
			}
		}
		return returnArr;
	}

	/**
	 * Arrays of different lengths return false at once, without looking at their contents.
	 */
	public boolean byteArrEquals(byte arrOne[], byte arrTwo[]) {
		if (arrOne.length == arrTwo.length) {
			// look at every byte so the time taken does not depend on where they differ
			int diff = 0;
			for (int i = 0; i < arrOne.length; i++) {
				diff |= arrOne[i] ^ arrTwo[i];
			}
			return diff == 0;
		}
		return false;
	}
}
