package com.jalteren.liquidlight.core;

/**
 * A colour with red, green and blue in x, y and z, each from 0.0 to 1.0.
 */
public class Color3 {
    public float x;
    public float y;
    public float z;

    public Color3(float r, float g, float b) {
        x = r;
        y = g;
        z = b;
    }
}
