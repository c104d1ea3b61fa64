/*
 * Hands out one EGL claim, kept in the owning thread's eglOwner field, through tryAcquireEgl, and
 * takes it back through releaseEgl or threadExited. Its monitor is also GLThread's lock and wait
 * object, so every method here notifies waiters.
 */
package com.jalteren.liquidlight.core;

class GLThreadManager
{

    final GLThread owner;

    GLThreadManager(GLThread _owner)
    {
        owner = _owner;
    }

    public synchronized void threadExited(GLThread thread)
    {
        thread.exited = true;
        if(owner.eglOwner == thread)
            owner.eglOwner = null;
        notifyAll();
    }

    public synchronized boolean tryAcquireEgl(GLThread thread)
    {
        // Reentrant: the current holder may claim again.
        if(owner.eglOwner == thread || owner.eglOwner == null)
        {
            owner.eglOwner = thread;
            notifyAll();
            return true;
        } else
        {
            return false;
        }
    }

    public synchronized void releaseEgl(GLThread thread)
    {
        if(owner.eglOwner == thread)
            owner.eglOwner = null;
        notifyAll();
    }
    
}
