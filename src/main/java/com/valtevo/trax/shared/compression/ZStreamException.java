/*
 * Checked IOException subtype with an optional detail message and no added state.
 */
package com.valtevo.trax.shared.compression;

import java.io.IOException;

public class ZStreamException extends IOException {
	public ZStreamException() {
		super();
	}

	public ZStreamException(String s) {
		super(s);
	}
}
