/*
 * Holds a fixed number of animation frames, each a fixed count of floats, in one FloatBuffer, so
 * frames computed once can later be read back by index. Frames are appended in order with
 * addFrame. When the last one fills the buffer, a SaveCacheTask writes a duplicate to a private
 * app file in the background. When caching is on, the constructor first loads whatever whole
 * frames that file holds.
 */
package com.jalteren.liquidlight.core.graphics;

import android.content.Context;

import com.jalteren.liquidlight.core.Logger;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.channels.FileChannel;

public class AnimationCache
{
   private final String tag;
   private FloatBuffer frameBuffer;
   private int framesCached;
   private boolean cacheDisabled;
   /**
    * Capacity in frames; together with floatsPerFrame it sizes the buffer and the file.
    */
   int frameCount;
   int floatsPerFrame;
   Context context;

   public AnimationCache(Context context, int floatsPerFrame, int frameCount, boolean cache)
   {
      this.tag = "AnimationCache";
      this.floatsPerFrame = floatsPerFrame;
      this.frameCount = frameCount;
      this.context = context;
      // The whole buffer is allocated up front: for example, 60 frames of 1000 floats is 60000
      // floats, or 240000 bytes.
      this.frameBuffer = FloatBuffer.allocate(this.frameCount * floatsPerFrame);
      this.framesCached = 0;
      this.cacheDisabled = !cache;
      if(!this.cacheDisabled) {
         this.loadFromFile();
      }

   }

   private void loadFromFile() {
      if(this.context.getFileStreamPath("liquidlight_surface.cache").exists() && !this.cacheDisabled) {
         try {
            Logger.debug("AnimationCache", "Cache file exists, opening..");
            FileInputStream stream = this.context.openFileInput("liquidlight_surface.cache");
            FileChannel fc = stream.getChannel();
            // 4 bytes per float. Only the whole frames that were read are marked cached, so a
            // short file leaves the rest to be computed.
            ByteBuffer bb = ByteBuffer.allocate(this.frameCount * this.floatsPerFrame * 4);
            int bytesRead = fc.read(bb);
            Logger.debug("AnimationCache", "Read " + bytesRead + " byte(s) from cache file");
            ((Buffer) bb).flip();
            FloatBuffer fb = bb.asFloatBuffer();
            this.frameBuffer.put(fb);
            ((Buffer) this.frameBuffer).rewind();
            // For example, 8000 bytes read at 500 floats per frame gives 8000 / 2000 = 4 cached
            // frames; a read of -1 at end of stream counts as 0.
            this.framesCached = Math.max(bytesRead, 0) / (this.floatsPerFrame * 4);
            ((Buffer) bb).clear();
            stream.close();
            Logger.debug("AnimationCache", "...Cache successfully read");
         } catch (FileNotFoundException e) {
            e.printStackTrace();
         } catch (IOException e) {
            e.printStackTrace();
         } catch (OutOfMemoryError e) {
            // Running out of memory turns caching off for this instance, so addFrame never starts
            // a save.
            this.cacheDisabled = true;
         }

      }
   }

   /**
    * Moves the position back to 0 so addFrame refills from the first frame; the stored floats are
    * not zeroed.
    */
   public void clear() {
      if(this.frameBuffer != null) {
         ((Buffer) this.frameBuffer).clear();
         this.framesCached = 0;
      }

   }

   /**
    * Writes at the buffer's current position; frames past capacity are ignored. The save gets a
    * duplicate, so the task's rewind does not move this buffer's position.
    */
   public void addFrame(float[] frame, boolean skipSave) {
      if(this.framesCached < this.frameCount) {
         this.frameBuffer.put(frame);
         ++this.framesCached;
         Logger.debug("AnimationCache", "Surface cache is now " + (float)this.framesCached / this.frameCount * 100.0F + "% complete");
         if(this.framesCached == this.frameCount) {
            Logger.debug("AnimationCache", "Surface cache fully built, all surface updates are now sourced from the cache");
            if(!skipSave && !this.cacheDisabled) {
               new SaveCacheTask(this).execute(new FloatBuffer[]{this.frameBuffer.duplicate()});
            }
         }
      }

   }

   /**
    * The length of the caller's array sets the stride, so it must equal floatsPerFrame: frame 3
    * with 500 floats starts at float 1500. For a frame not yet cached, it returns false and leaves
    * the array untouched.
    */
   public boolean readFrame(int frameIndex, float[] buffer) {
      if(frameIndex < this.framesCached) {
         ((Buffer) this.frameBuffer).position(buffer.length * frameIndex);
         this.frameBuffer.get(buffer);
         return true;
      } else {
         return false;
      }
   }
}
