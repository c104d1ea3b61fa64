/*
 * Mutable three-component float vector used for positions and directions. Setters and normalize
 * change it in place, cross returns a new vector, and toFloatBuffer copies it into a native buffer
 * for GL uniforms.
 */
package com.jalteren.liquidlight.core.graphics;

import java.nio.FloatBuffer;

public final class Vector3 {
	private float x;
	private float y;
	private float z;

	public Vector3() {
		x = 0.0f;
		y = 0.0f;
		z =  0.0f;
	}
	
	public Vector3(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}
	
	public float getX() {
		return x;
	}
	
	public void setXYZ(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}
	
	public void copyFrom(Vector3 v) {
		this.x = v.getX();
		this.y = v.getY();
		this.z = v.getZ();
	}
	
	public float getY() {
		return y;
	}
	
	public float dot(Vector3 v) {
		return x * v.getX() + y * v.getY() + z * v.getZ();
	}
	
	public float getZ() {
		return z;
	}
	
	public Vector3 cross(Vector3 v) {
		float rx = v.getX();
		float ry = v.getY();
		float rz = v.getZ();
		
		// Standard right-handed cross product; for example, (1,0,0) × (0,1,0) gives (0,0,1).
		float newX = y * rz - z * ry;
		float newY = z * rx - x * rz;
		float newZ = x * ry - y * rx;
		return new Vector3(newX, newY, newZ);
	}
	
	public float length() {
		return (float) Math.sqrt(x*x + y*y + z*z);
	}
	
	/**
	 * Scales the vector in place to unit length, e.g. (3,0,4) has length 5 and becomes
	 * (0.6,0,0.8); a zero vector turns into NaN components.
	 */
	public void normalize() {
		float l = length();
		x /= l;
		y /= l;
		z /= l;
	}
	
	public FloatBuffer toFloatBuffer() {
		// A new buffer is allocated on every call, so later changes to this vector do not reach
		// it.
		return BufferUtils.toFloatBuffer(new float[] {x, y, z});
	}
}
