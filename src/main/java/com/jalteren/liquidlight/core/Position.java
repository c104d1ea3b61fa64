package com.jalteren.liquidlight.core;

/**
 * A point in world space.
 */
public class Position {
    public float x;
    public float y;
    public float z;

    public Position(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /**
     * Takes the first three values, so a homogeneous point (x, y, z, w) drops its w.
     */
    public Position(float[] position) {
        this(position[0], position[1], position[2]);
    }
}
