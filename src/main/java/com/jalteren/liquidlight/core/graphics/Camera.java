/*
 * Keeps a perspective projection, a view matrix built from a position and an orientation
 * quaternion, their product, and six frustum planes taken from that product for sphere culling.
 * translate and rotate change the pose, and setPerspective rebuilds the projection; each then
 * recomputes the product. When the product differs from the cached copy, the planes are marked
 * dirty, and updateFrustumPlanes must run before isSphereInFrustum for the test to use the current
 * view. computeMatrix derives the 3x3 part of model-view for normals, optionally
 * inverse-transposed.
 */
package com.jalteren.liquidlight.core.graphics;

import android.opengl.Matrix;

import com.jalteren.liquidlight.core.Logger;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

public class Camera {
   private final String tag = "Camera";
   private final Vector3 xAxis = new Vector3(1.0F, 0.0F, 0.0F);
   private final Vector3 yAxis = new Vector3(0.0F, 1.0F, 0.0F);
   private final Vector3 zAxis = new Vector3(0.0F, 0.0F, 1.0F);
   /**
    * Stays all zeros until setPerspective is called.
    */
   private float[] projectionMatrix = new float[16];
   private float[] viewMatrix = new float[16];
   private float[] viewProjectionMatrix = new float[16];
   /**
    * The last product seen, compared element by element to decide whether the planes need
    * rebuilding.
    */
   private float[] cachedViewProjection = new float[16];
   private int viewportWidth;
   private int viewportHeight;
   private float aspectRatio;
   private float fieldOfView;
   private float nearPlane;
   private float farPlane;
   private boolean useLocalAxes;
   private Vector3 position;
   private Quaternion orientation;
   private Vector3 right;
   private Vector3 up;
   private Vector3 forward;
   private Vector3 viewDirection;
   private Vector3 viewUp;
   private Vector3 scratchA;
   private Vector3 scratchB;
   /**
    * Starts true so the first updateFrustumPlanes call builds the planes.
    */
   private boolean frustumDirty = true;
   private HashMap<FrustumPlane, Plane> frustumPlanes;

   public Camera(int w, int h, float fov, float near, float far) {
      // Non-positive sizes are clamped to 1 so the aspect ratio never divides by zero: 0 by 480
      // gives 1/480.
      this.viewportWidth = w > 0?w:1;
      this.viewportHeight = h > 0?h:1;
      this.aspectRatio = (float)this.viewportWidth / this.viewportHeight;
      this.fieldOfView = fov;
      this.nearPlane = near;
      this.farPlane = far;
      this.useLocalAxes = true;
      this.position = new Vector3(0.0F, 0.0F, 0.0F);
      this.orientation = new Quaternion();
      this.right = new Vector3(1.0F, 0.0F, 0.0F);
      this.up = new Vector3(0.0F, 1.0F, 0.0F);
      this.forward = new Vector3(0.0F, 0.0F, 1.0F);
      this.viewDirection = new Vector3(0.0F, 0.0F, -1.0F);
      this.viewUp = new Vector3(0.0F, 0.0F, -1.0F);
      this.scratchA = new Vector3(0.0F, 0.0F, 0.0F);
      this.scratchB = new Vector3(0.0F, 0.0F, 0.0F);
      this.frustumPlanes = new HashMap<FrustumPlane, Plane>();
      // Until the first rebuild every plane is zero, so any sphere with a non-negative radius
      // tests as visible.
      this.frustumPlanes.put(FrustumPlane.LEFT, new Plane(0.0F, 0.0F, 0.0F, 0.0F));
      this.frustumPlanes.put(FrustumPlane.RIGHT, new Plane(0.0F, 0.0F, 0.0F, 0.0F));
      this.frustumPlanes.put(FrustumPlane.BOTTOM, new Plane(0.0F, 0.0F, 0.0F, 0.0F));
      this.frustumPlanes.put(FrustumPlane.TOP, new Plane(0.0F, 0.0F, 0.0F, 0.0F));
      this.frustumPlanes.put(FrustumPlane.NEAR, new Plane(0.0F, 0.0F, 0.0F, 0.0F));
      this.frustumPlanes.put(FrustumPlane.FAR, new Plane(0.0F, 0.0F, 0.0F, 0.0F));
   }

   /**
    * Normalizes the quaternion, fills viewMatrix from it and reads the basis vectors from the rows
    * of the upper 3x3. Storage is column-major, so indices 0, 4 and 8 form row 0. The translation
    * is minus each basis vector dotted with the position. viewUp is yAxis crossed with right,
    * normalized.
    */
   private void recomputeView() {
      this.orientation.normalize();
      this.orientation.toMatrix(this.viewMatrix);
      this.right.setXYZ(this.viewMatrix[0], this.viewMatrix[4], this.viewMatrix[8]);
      this.up.setXYZ(this.viewMatrix[1], this.viewMatrix[5], this.viewMatrix[9]);
      this.forward.setXYZ(this.viewMatrix[2], this.viewMatrix[6], this.viewMatrix[10]);
      // For example, right (1,0,0) and position (2,0,5) give -2.
      this.viewMatrix[12] = -this.right.dot(this.position);
      this.viewMatrix[13] = -this.up.dot(this.position);
      this.viewMatrix[14] = -this.forward.dot(this.position);
      this.viewDirection.setXYZ(-this.forward.getX(), -this.forward.getY(), -this.forward.getZ());
      this.viewUp.copyFrom(this.yAxis.cross(this.right));
      this.viewUp.normalize();
      // Projection times view, so the view transform applies to a point first.
      Matrix.multiplyMM(this.viewProjectionMatrix, 0, this.projectionMatrix, 0, this.viewMatrix, 0);
      if(!Arrays.equals(this.cachedViewProjection, this.viewProjectionMatrix)) {
         Logger.debug("Camera", "Arrays did not match, updating frustum planes");
         System.arraycopy(this.viewProjectionMatrix, 0, this.cachedViewProjection, 0, this.viewProjectionMatrix.length);
         this.frustumDirty = true;
      }

   }

   /**
    * Refreshes only the translation for the current position and reuses the basis from the last
    * recomputeView, so a rotation must go through recomputeView.
    */
   public void updateMatrices() {
      this.viewMatrix[12] = -this.right.dot(this.position);
      this.viewMatrix[13] = -this.up.dot(this.position);
      this.viewMatrix[14] = -this.forward.dot(this.position);
      Matrix.multiplyMM(this.viewProjectionMatrix, 0, this.projectionMatrix, 0, this.viewMatrix, 0);
      if(!Arrays.equals(this.cachedViewProjection, this.viewProjectionMatrix)) {
         Logger.debug("Camera", "Arrays did not match, updating frustum planes");
         System.arraycopy(this.viewProjectionMatrix, 0, this.cachedViewProjection, 0, this.viewProjectionMatrix.length);
         this.frustumDirty = true;
      }

   }

   /**
    * Sets an absolute position, not an offset.
    */
   public void translate(float camX, float camY, float camZ) {
      this.position.setXYZ(camX, camY, camZ);
      this.updateMatrices();
   }

   /**
    * y turns about the x axis and is premultiplied, x turns about the y axis and is
    * postmultiplied, and z turns about the z axis and is premultiplied, in that order; quaternion
    * products do not commute, so the order matters. When reset is false the orientation is
    * replaced by a new Quaternion before the turns are applied; when it is true they compose with
    * the current orientation. All-zero input returns with nothing changed.
    */
   public void rotate(float x, float y, float z, boolean reset) {
      if(Math.abs(x) != 0.0F || Math.abs(y) != 0.0F || Math.abs(z) != 0.0F) {
         Quaternion q = new Quaternion();
         if(!reset) {
            this.orientation = new Quaternion();
         }

         if(y != 0.0F) {
            q.setAxisAngle(this.xAxis, y);
            this.orientation.premultiply(q);
         }

         if(x != 0.0F) {
            q.setAxisAngle(this.yAxis, x);
            this.orientation.multiply(q);
         }

         if(z != 0.0F) {
            if(this.useLocalAxes) {
               q.setAxisAngle(this.zAxis, z);
            } else {
               q.setAxisAngle(this.zAxis, z);
            }

            this.orientation.premultiply(q);
         }

         this.recomputeView();
      }
   }

   /**
    * Non-positive sizes are ignored and the old projection kept. For example, 1080 by 1920 gives
    * an aspect of 0.5625. recomputeView then brings the product and dirty flag up to date.
    */
   public void setPerspective(int w, int h, float fov, float near, float far) {
      if(w > 0 && h > 0) {
         this.farPlane = far;
         this.nearPlane = near;
         this.fieldOfView = fov;
         this.viewportWidth = w;
         this.viewportHeight = h;
         this.aspectRatio = (float)this.viewportWidth / this.viewportHeight;
         Matrix.perspectiveM(this.projectionMatrix, 0, this.fieldOfView, this.aspectRatio, this.nearPlane, this.farPlane);
         this.recomputeView();
      }

   }

   /**
    * normalMatrix needs at least 9 floats. It receives the upper 3x3 of view times model, column
    * by column from indices 0-2, 4-6 and 8-10. With invertNormal the inverse transpose is taken
    * first, which keeps normals perpendicular to surfaces under non-uniform scale. Two arrays are
    * allocated per call.
    */
   public void computeMatrix(float[] normalMatrix, boolean invertNormal, float[] modelMatrix) {
      float[] modelViewMatrix = new float[16];
      if(invertNormal) {
         float[] inversion = new float[16];
         Matrix.multiplyMM(modelViewMatrix, 0, this.viewMatrix, 0, modelMatrix, 0);
         Matrix.invertM(inversion, 0, modelViewMatrix, 0);
         Matrix.transposeM(modelViewMatrix, 0, inversion, 0);
      } else {
         Matrix.multiplyMM(modelViewMatrix, 0, this.viewMatrix, 0, modelMatrix, 0);
      }

      normalMatrix[0] = modelViewMatrix[0];
      normalMatrix[1] = modelViewMatrix[1];
      normalMatrix[2] = modelViewMatrix[2];
      normalMatrix[3] = modelViewMatrix[4];
      normalMatrix[4] = modelViewMatrix[5];
      normalMatrix[5] = modelViewMatrix[6];
      normalMatrix[6] = modelViewMatrix[8];
      normalMatrix[7] = modelViewMatrix[9];
      normalMatrix[8] = modelViewMatrix[10];
   }

   /**
    * The signed distance of the center from each plane is dot(normal, center) + distance. The
    * sphere is rejected as soon as one plane puts it below -2 * boundingRadius: with radius 2, a
    * distance of -5 gives false, while -3 stays visible. Map iteration order sets which plane is
    * tested first but not the result.
    */
   public boolean isSphereInFrustum(Vector3 center, float boundingRadius) {
      Iterator<FrustumPlane> iterator = this.frustumPlanes.keySet().iterator();

      Plane frustumPlane;
      Vector3 normal;
      do {
         if(!iterator.hasNext()) {
            return true;
         }

         FrustumPlane key = iterator.next();
         frustumPlane = this.frustumPlanes.get(key);
         normal = frustumPlane.getNormal();
      } while(!(normal.dot(center) + frustumPlane.getDistance() < -boundingRadius * 2.0));

      return false;
   }

   /**
    * Returns the live array, so changes by the caller alter the camera; getViewMatrix does the
    * same.
    */
   public float[] getProjectionMatrix() {
      return this.projectionMatrix;
   }

   public float[] getViewMatrix() {
      return this.viewMatrix;
   }

   /**
    * A copy in homogeneous form with w = 1.
    */
   public float[] getPosition() {
      return new float[]{this.position.getX(), this.position.getY(), this.position.getZ(), 1.0F};
   }

   /**
    * Returns false without work when the product has not changed since the last rebuild. Otherwise
    * each plane is row 3 of the view-projection plus or minus row 0, 1 or 2: left is row3 + row0,
    * right is row3 - row0, and so on. Normalizing makes the plane distances comparable to radii.
    */
   public boolean updateFrustumPlanes() {
      if(this.frustumDirty) {
         this.frustumDirty = false;
      } else {
         return false;
      }

      float m0 = this.viewProjectionMatrix[0];
      float m1 = this.viewProjectionMatrix[4];
      float m2 = this.viewProjectionMatrix[8];
      float m3 = this.viewProjectionMatrix[12];
      float m4 = this.viewProjectionMatrix[1];
      float m5 = this.viewProjectionMatrix[5];
      float m6 = this.viewProjectionMatrix[9];
      float m7 = this.viewProjectionMatrix[13];
      float m8 = this.viewProjectionMatrix[2];
      float m9 = this.viewProjectionMatrix[6];
      float m10 = this.viewProjectionMatrix[10];
      float m11 = this.viewProjectionMatrix[14];
      float m12 = this.viewProjectionMatrix[3];
      float m13 = this.viewProjectionMatrix[7];
      float m14 = this.viewProjectionMatrix[11];
      float m15 = this.viewProjectionMatrix[15];
      this.frustumPlanes.get(FrustumPlane.LEFT).set(m12 + m0, m13 + m1, m14 + m2, m15 + m3);
      this.frustumPlanes.get(FrustumPlane.LEFT).normalize();
      this.frustumPlanes.get(FrustumPlane.RIGHT).set(m12 - m0, m13 - m1, m14 - m2, m15 - m3);
      this.frustumPlanes.get(FrustumPlane.RIGHT).normalize();
      this.frustumPlanes.get(FrustumPlane.BOTTOM).set(m12 + m4, m13 + m5, m14 + m6, m15 + m7);
      this.frustumPlanes.get(FrustumPlane.BOTTOM).normalize();
      this.frustumPlanes.get(FrustumPlane.TOP).set(m12 - m4, m13 - m5, m14 - m6, m15 - m7);
      this.frustumPlanes.get(FrustumPlane.TOP).normalize();
      this.frustumPlanes.get(FrustumPlane.NEAR).set(m12 + m8, m13 + m9, m14 + m10, m15 + m11);
      this.frustumPlanes.get(FrustumPlane.NEAR).normalize();
      this.frustumPlanes.get(FrustumPlane.FAR).set(m12 - m8, m13 - m9, m14 - m10, m15 - m11);
      this.frustumPlanes.get(FrustumPlane.FAR).normalize();
      return true;
   }
}
