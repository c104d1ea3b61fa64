/*
 * Mutable rotation quaternion starting as the identity (0,0,0,1). It can be set from an axis and
 * angle, combined with another quaternion on either side, normalised, and written out as a 4x4
 * rotation matrix.
 */
package com.jalteren.liquidlight.core.graphics;

public final class Quaternion {
    private float x = 0.0f;
    private float y = 0.0f;
    private float z = 0.0f;
    private float w = 1.0f;

    /**
     * A zero-length quaternion divides by zero and yields NaN components.
     */
    public void normalize() {
        float magnitude = (float) Math.sqrt((this.x * this.x) + (this.y * this.y) + (this.z * this.z) + (this.w * this.w));

        this.x /= magnitude;
        this.y /= magnitude;
        this.z /= magnitude;
        this.w /= magnitude;
    }

    /**
     * Replaces this with this * qua (Hamilton product). The old components are saved first because
     * each new component reads all four.
     */
    public void multiply(Quaternion qua) {
        float qw = this.w;
        float qx = this.x;
        float qy = this.y;
        float qz = this.z;
        this.w = (qua.w * qw - qua.x * qx - qua.y * qy - qua.z * qz);
        this.x = (qua.x * qw + qua.w * qx + qua.z * qy - qua.y * qz);
        this.y = (qua.y * qw + qua.w * qy + qua.x * qz - qua.z * qx);
        this.z = (qw * qua.z + qz * qua.w + qx * qua.y - qua.x * qy);
    }

    /**
     * The axis should be unit length for a unit result, e.g. 90 degrees about y gives w = y =
     * 0.7071.
     */
    public void setAxisAngle(Vector3 axis, float degrees) {
        float half_rad = (float) ((degrees * (Math.PI / 180))) / 2f;

        float vs = (float) Math.sin(half_rad);

        this.w = (float) Math.cos(half_rad);

        this.x = (axis.getX() * vs);

        this.y = (axis.getY() * vs);

        this.z = (axis.getZ() * vs);
    }

    /**
     * Writes column-major order, as OpenGL expects, with zero translation. mat needs at least 16
     * entries, and the result is a pure rotation only for a unit quaternion.
     */
    public final void toMatrix(float[] mat) {
        mat[3] = 0.0f;
        mat[7] = 0.0f;
        mat[11] = 0.0f;
        mat[12] = 0.0f;
        mat[13] = 0.0f;
        mat[14] = 0.0f;
        mat[15] = 1.0f;

        mat[0] = 1.0f - (2.0f * y) * y - (2.0f * z) * z;
        mat[1] = (2.0f * x) * y + (2.0f * z) * w;
        mat[2] = (2.0f * x) * z - (2.0f * y) * w;
        mat[4] = (2.0f * x) * y - (2.0f * z) * w;
        mat[5] = 1.0f - (2.0f * x) * x - (2.0f * z) * z;
        mat[6] = (2.0f * y) * z + (2.0f * x) * w;
        mat[8] = (2.0f * x) * z + (2.0f * y) * w;
        mat[9] = (2.0f * y) * z - (2.0f * x) * w;
        mat[10] = 1.0f - (2.0f * x) * x - (2.0f * y) * y;
    }

    /**
     * Replaces this with qua * this, the reverse order to multiply.
     */
    public void premultiply(Quaternion qua) {
        float qw = this.w;
        float qx = this.x;
        float qy = this.y;
        float qz = this.z;
        this.w = (qua.w * qw - qua.x * qx - qua.y * qy - qua.z * qz);
        this.x = (qua.w * qx + qua.x * qw + qua.y * qz - qua.z * qy);
        this.y = (qua.w * qy + qua.y * qw + qua.z * qx - qua.x * qz);
        this.z = (qw * qua.z + qz * qua.w + qy * qua.x - qx * qua.y);
    }
}
