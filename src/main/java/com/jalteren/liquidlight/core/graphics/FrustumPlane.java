/*
 * Keys for the camera's six clipping planes.
 */
package com.jalteren.liquidlight.core.graphics;

enum FrustumPlane {
   LEFT,
   RIGHT,
   TOP,
   BOTTOM,
   NEAR,
   FAR;
}
