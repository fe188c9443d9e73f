/*
 * Holds the preview-code servlet path and its two parameter names, nested in a class whose private
 * constructor blocks instances.
 */
package com.valtevo.me.shared.constants;

public class PreviewKeyConstants {
	
	// The ServletPath
	public static final String ADD_PATH  = "previewcode/add.json";
	
	// All Servlet parameters
	public final static class ServletParameter {
		public static final String NAME = "name";
		public static final String CODE = "code";
		
		private ServletParameter() {}
	}
}
