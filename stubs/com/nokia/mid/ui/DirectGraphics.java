/*
 * Stand-in for the Nokia UI API's com.nokia.mid.ui.DirectGraphics, which the phone supplies:
 * only the pixel format and the call that the game uses.
 */
package com.nokia.mid.ui;

public interface DirectGraphics
{
	int TYPE_USHORT_4444_ARGB = 4444;

	void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format);
}
