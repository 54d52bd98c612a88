package com.pelvevik.yoga.view.util;

import android.graphics.Bitmap;
import android.graphics.NinePatch;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Builds a NinePatch from a plain bitmap. The arguments are the sizes, in pixels, of the fixed
 * border on each edge; what lies between them stretches.
 */
public class NinePatchBitmapFactory {
	private static final int NO_COLOR = 0x00000001;

	public static NinePatch createNinePatch(Bitmap bitmap, int top, int left, int bottom, int right, String srcName) {
		// A serialized Res_png_9patch: two x divs, two y divs and nine regions, in native order.
		ByteBuffer chunk = ByteBuffer.allocate(32 + 4 * 4 + 9 * 4).order(ByteOrder.nativeOrder());
		chunk.put((byte) 0);
		chunk.put((byte) 2);
		chunk.put((byte) 2);
		chunk.put((byte) 9);
		chunk.putInt(0);
		chunk.putInt(0);
		chunk.putInt(0);
		chunk.putInt(0);
		chunk.putInt(0);
		chunk.putInt(0);
		chunk.putInt(0);
		chunk.putInt(left);
		chunk.putInt(bitmap.getWidth() - right);
		chunk.putInt(top);
		chunk.putInt(bitmap.getHeight() - bottom);
		for (int i = 0; i < 9; i++) {
			chunk.putInt(NO_COLOR);
		}

		return new NinePatch(bitmap, chunk.array(), srcName);
	}
}
