/*
 * Background task that writes a full animation cache buffer to the app's private cache file as raw
 * floats, in the layout AnimationCache reads back. addFrame starts it with a duplicate of the
 * buffer once every frame is filled.
 */
package com.jalteren.liquidlight.core.graphics;

import android.content.Context;
import android.os.AsyncTask;

import com.jalteren.liquidlight.core.Logger;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.channels.FileChannel;

class SaveCacheTask extends AsyncTask
{

    final AnimationCache cache;

    SaveCacheTask(AnimationCache animationCache)
    {
        super();
        cache = animationCache;
    }

    /**
     * Only the first argument is used. Filling through the float view leaves the byte buffer's
     * position at 0, so the whole buffer is written: 60 frames of 1000 floats is 240000 bytes.
     * Both sides use ByteBuffer's default big-endian order. Errors are printed, and the method
     * returns null either way.
     */
    protected Long saveToFile(FloatBuffer... buffers)
    {
        Logger.debug("AnimationCache", "Saving the cache to file...");
        ((Buffer) buffers[0]).rewind();
        ByteBuffer bits = ByteBuffer.allocate(cache.frameCount * cache.floatsPerFrame * 4);
        FloatBuffer fb = bits.asFloatBuffer();
        fb.put(buffers[0]);
        try
        {
            // A private file replaces any existing one. The stream is closed even when the write
            // fails.
            try(FileOutputStream fout = cache.context.openFileOutput("liquidlight_surface.cache", Context.MODE_PRIVATE))
            {
                FileChannel fc = fout.getChannel();
                fc.write(bits);
            }
        }
        catch(FileNotFoundException e)
        {
            e.printStackTrace();
        }
        catch(IOException e)
        {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Runs on the AsyncTask worker thread. The cast works because execute is given a FloatBuffer[]
     * directly.
     */
    @Override
    protected Object doInBackground(Object... params)
    {
        return saveToFile((FloatBuffer[])params);
    }
}
