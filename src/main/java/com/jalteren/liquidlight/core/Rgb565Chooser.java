/*
 * Requests at least 4 bits per colour from EGL, then picks the config nearest 5-6-5, with optional
 * 16-bit depth.
 */
package com.jalteren.liquidlight.core;

public class Rgb565Chooser extends ComponentSizeChooser
{
  public Rgb565Chooser(boolean hasDepth, int glVersion)
  {
    super(4, 4, 4, 0, 
          hasDepth ? 16 : 0, 0, glVersion);
    mRedSize = 5;
    mGreenSize = 6;
    mBlueSize = 5;
  }
}
