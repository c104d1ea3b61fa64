/*
 * Empty abstract base class with no members.
 */
package com.jalteren.liquidlight.core.graphics;

public abstract class Renderable
{
    public Renderable()
    {
    }
}
