package com.jalteren.liquidlight.core.graphics;

/**
 * The plane a*x + b*y + c*z + d = 0, held as the normal (a, b, c) and the distance d.
 */
public class Plane {
	private final Vector3 normal = new Vector3();
	private float distance;

	public Plane(float a, float b, float c, float d) {
		set(a, b, c, d);
	}

	public void set(float a, float b, float c, float d) {
		normal.setXYZ(a, b, c);
		distance = d;
	}

	/**
	 * Divides all four terms by the length of the normal, so normal.dot(p) + distance is the
	 * signed distance of p from the plane.
	 */
	public void normalize() {
		float length = normal.length();
		normal.setXYZ(normal.getX() / length, normal.getY() / length, normal.getZ() / length);
		distance /= length;
	}

	public Vector3 getNormal() {
		return normal;
	}

	public float getDistance() {
		return distance;
	}
}
