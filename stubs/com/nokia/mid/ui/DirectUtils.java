/*
 * Stand-in for the Nokia UI API's com.nokia.mid.ui.DirectUtils, which the phone supplies. Its
 * DirectGraphics turns 4444 ARGB pixels into 8888 and draws them with Graphics.drawRGB, only the
 * part inside the clip, which the game keeps on the screen: the emulator's drawRGB refuses
 * regions that leave it.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils
{
	public static DirectGraphics getDirectGraphics(final Graphics g)
	{
		return new DirectGraphics()
		{
			// manipulation and format are ignored, unlike the phone: no flips, rotations or other
			// formats.
			public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format)
			{
				int left = Math.max(x, g.getClipX()), top = Math.max(y, g.getClipY());
				int right = Math.min(x + width, g.getClipX() + g.getClipWidth());
				int bottom = Math.min(y + height, g.getClipY() + g.getClipHeight());
				if (right <= left || bottom <= top)
					return;
				int w = right - left;
				int[] argb = new int[w * (bottom - top)];
				for (int row = top; row < bottom; row++)
				{
					int from = offset + (row - y) * scanlength + (left - x);
					for (int col = 0; col < w; col++)
					{
						int p = pixels[from + col];
						int a = (p >> 12) & 0xF, r = (p >> 8) & 0xF, gr = (p >> 4) & 0xF, b = p & 0xF;
						if (!transparency)
							a = 0xF;
						argb[(row - top) * w + col] = (a * 17) << 24 | (r * 17) << 16 | (gr * 17) << 8 | b * 17;
					}
				}
				g.drawRGB(argb, 0, w, left, top, w, bottom - top, true);
			}
		};
	}
}
