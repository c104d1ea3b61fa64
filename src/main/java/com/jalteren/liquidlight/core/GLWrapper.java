/*
 * Hook that returns the GL object to use in place of the given one.
 */
package com.jalteren.liquidlight.core;

import javax.microedition.khronos.opengles.GL;

interface GLWrapper
{

    public abstract GL wrap(GL gl);
}
