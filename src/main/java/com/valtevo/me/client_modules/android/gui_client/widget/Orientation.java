/*
 * Two widget layout orientations whose lowercase names ("horz", "vert") serve as their string
 * form.
 */
package com.valtevo.me.client_modules.android.gui_client.widget;

public enum Orientation
{
	HORZ,
	VERT;

	public String toString()
	{
		return super.toString().toLowerCase();
	}

	public static Orientation fromString(String in)
	{
		// Only an exact match of "vert" gives VERT; any other text, including "VERT", gives HORZ,
		// and a null input throws.
		return in.equals(Orientation.VERT.toString()) ? Orientation.VERT : Orientation.HORZ;
	}
}
