package com.jalteren.liquidlight.core;

/**
 * A point in world space.
 */
public class Position2 {
    public float x;
    public float y;
    public float z;

    public Position2(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /**
     * Takes the first three values, so a homogeneous point (x, y, z, w) drops its w.
     */
    public Position2(float[] position) {
        this(position[0], position[1], position[2]);
    }
}
