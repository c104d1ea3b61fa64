/*
 * Wraps one OpenGL buffer object, either vertex or index data, together with the target it binds
 * to. The constructor creates the GL name and fixes the target, and every later call uses that
 * target. Callers bind first, then upload data or set attribute pointers, because those GL calls
 * act on whatever buffer is currently bound.
 */
package com.jalteren.liquidlight.core.graphics;

import android.opengl.GLES20;

import java.nio.Buffer;

public class GlBuffer {
	
	private int id;
	private int target;
	
	public GlBuffer(int bufferType) {
		// Only the two GLES20 buffer targets are accepted, because bind and upload pass this value
		// straight to GL.
		if(bufferType != GLES20.GL_ELEMENT_ARRAY_BUFFER && bufferType != GLES20.GL_ARRAY_BUFFER) {
			throw new IllegalArgumentException("Supplied buffer type is invalid, use either GL_ELEMENT_ARRAY_BUFFER or GL_ARRAY_BUFFER");
		}
		
		this.target = bufferType;
		
		int err;
		int idArr[] = new int[1];
		GLES20.glGenBuffers(1, idArr, 0);
		err = GLES20.glGetError();
		if(err != GLES20.GL_NO_ERROR) {
			throw sneakyThrow(new Exception("glGenBuffers has failed with code: " + err));
		}
		
		// The generated name is stored only after the error check passes.
		id = idArr[0];
	}
	
	public void bind() {
		GLES20.glBindBuffer(target, id);
	}
	
	public void unbind() {
		GLES20.glBindBuffer(target, 0);
	}
	
	public void enableAttribArray(int arrayId) {
		GLES20.glEnableVertexAttribArray(arrayId);
	}
	
	public void disableAttribArray(int arrayId) {
		GLES20.glDisableVertexAttribArray(arrayId);
	}
	
	public void setAttribPointer(int index, int size , int type, int stride, int offset) {
		// The offset is a byte offset into the GL_ARRAY_BUFFER bound at call time, so bind() must
		// come first; values are not normalized.
		GLES20.glVertexAttribPointer(index, size, type, false, stride, offset);
	}
	
	public void uploadData(Buffer data, int length) {
		// length is in bytes and replaces the whole data store of the bound buffer.
		GLES20.glBufferData(target, length, data, GLES20.GL_STATIC_DRAW);
	}
	
	// draws from the currently bound element buffer; the data argument is not used
	public void drawElements(Buffer data, int mode, int count, int type) {
		GLES20.glDrawElements(mode, count, type, 0);
	}
	
	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
