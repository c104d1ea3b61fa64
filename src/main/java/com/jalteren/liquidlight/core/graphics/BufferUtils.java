/*
 * Helpers that copy Java arrays into direct, native-order NIO buffers sized in bytes, so OpenGL
 * can read them, with the position rewound to the start.
 */
package com.jalteren.liquidlight.core.graphics;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public final class BufferUtils {
	public static FloatBuffer toFloatBuffer(float[] data) {
		// Float.SIZE / 8 is 4 bytes per float, so 3 floats allocate 12 bytes; native byte order
		// matches what the GL driver reads.
		FloatBuffer fb = ByteBuffer.allocateDirect(data.length * (Float.SIZE / 8))
		.order(ByteOrder.nativeOrder()).asFloatBuffer();
		// put() leaves the position at the end, so it is reset to 0 for readers to start at the
		// first element.
		fb.put(data).position(0);
		return fb;
	}
	
	public static ShortBuffer toShortBuffer(short[] data) {
		ShortBuffer fb = ByteBuffer.allocateDirect(data.length * (Short.SIZE / 8))
		.order(ByteOrder.nativeOrder()).asShortBuffer();
		fb.put(data).position(0);
		return fb;
	}
}
