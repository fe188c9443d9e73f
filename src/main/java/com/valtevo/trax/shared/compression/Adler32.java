/*
 * Computes an Adler-32 checksum over a byte range, continuing from a previous value: a running
 * byte sum and a running sum of those sums, each reduced modulo BASE and packed into one long.
 */
package com.valtevo.trax.shared.compression;

class Adler32 {
	// largest prime smaller than 65536
	// must be less than 65536!
	private static final int BASE = 65521;

	// NMAX is the largest n such that 255n(n+1)/2 + (n+1)(BASE-1) <= 2^32-1
	private static final int NMAX = 5552;

	/**
	 * A null buffer returns 1, the Adler-32 starting value. From adler 1, bytes 97, 98, 99 give a
	 * = 295 and b = 98 + 196 + 295 = 589, so the result is 589 << 16 | 295.
	 */
	long adler32(long adler, byte buf[], int index, int len) {
		if (buf == null) {
			return 1L;
		}

		long a0 = ((long) adler) & 0xffff;
		long b0 = (((long) adler) >> 16) & 0xffff;

		while (len > 0) {
			// Each chunk is at most NMAX bytes, so both sums stay within the bound stated above
			// before the modulo reduces them.
			int k = len < NMAX ? len : NMAX;
			len -= k;
			while (k >= 16) {
				a0 += (buf[index++] & 0xff);
				b0 += a0;
				a0 += (buf[index++] & 0xff);
				b0 += a0;
				a0 += (buf[index++] & 0xff);
				b0 += a0;
				a0 += (buf[index++] & 0xff);
				b0 += a0;
				a0 += (buf[index++] & 0xff);
				b0 += a0;
				a0 += (buf[index++] & 0xff);
				b0 += a0;
				a0 += (buf[index++] & 0xff);
				b0 += a0;
				a0 += (buf[index++] & 0xff);
				b0 += a0;
				a0 += (buf[index++] & 0xff);
				b0 += a0;
				a0 += (buf[index++] & 0xff);
				b0 += a0;
				a0 += (buf[index++] & 0xff);
				b0 += a0;
				a0 += (buf[index++] & 0xff);
				b0 += a0;
				a0 += (buf[index++] & 0xff);
				b0 += a0;
				a0 += (buf[index++] & 0xff);
				b0 += a0;
				a0 += (buf[index++] & 0xff);
				b0 += a0;
				a0 += (buf[index++] & 0xff);
				b0 += a0;
				k -= 16;
			}
			if (k != 0) {
				do {
					a0 += (buf[index++] & 0xff);
					b0 += a0;
				}
				while (--k != 0);
			}
			a0 %= BASE;
			b0 %= BASE;
		}

		return ((b0 << 16) | a0);
	}
}
