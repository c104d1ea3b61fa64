/*
 * Generates a random complex noise spectrum for a gridSize by gridSize surface and hands it, with
 * wind, wavelength, amplitude and extent, to a native wave object that later fills height arrays.
 * The setters push each changed value to the native object at once and raise a dirty flag, but the
 * native lookups are only rebuilt when rebuildIfDirty is called, which also restarts the animation
 * and empties the frame cache. computeHeights either reads a frame from the cache or computes it
 * natively, then steps time by 0.033 through sampleCount frames and wraps around. destroy frees
 * the native object and then runs the base finalize.
 */
package com.jalteren.liquidlight.core.heightfields;

import android.content.Context;

import com.jalteren.liquidlight.core.Logger;
import com.jalteren.liquidlight.core.graphics.HeightfieldEngine;

import java.nio.Buffer;
import java.nio.FloatBuffer;

public class FFTWater extends HeightfieldEngine {
	private final String tag = "FFTWater";
	private float amplitude;
	private FloatBuffer initialSpectrumReal;
	private FloatBuffer initialSpectrumImag;
	private float wavelength;
	private float windX, windY;
	/**
	 * Returned by getFFTWater and passed to every native call made on this instance.
	 */
	private long nativeHandle;
	/**
	 * Raised by any setter that changes a value and cleared only by rebuildIfDirty, so several
	 * changes share one rebuild.
	 */
	private boolean dirty = false;

	static {
		System.loadLibrary("main");
	}

	private native long getFFTWater(int gridSize, float wavelength, float amplitude, float windX, float windY,
			float extent, float[] initialSpectrumReal, float[] initialSpectrumImag);

	private native int setWind(long nativeHandle, float windX, float windY);

	private native int setAmplitude(long nativeHandle, float amplitude);

	private native int setLength(long nativeHandle, float length);

	private native int buildLookups(long nativeHandle);

	private native int update(long nativeHandle, float time, float[] heights, float[] baseVertices);

	private native void destroy(long nativeHandle);

	public FFTWater(Context context, int gridSize, float wavelength, float amplitude, float windX, float windY,
			boolean enableCache) {
		// init the base class
		super(context, gridSize, enableCache);

		// record the initial parameters
		this.amplitude = amplitude;
		this.windX = windX;
		this.windY = windY;
		this.wavelength = wavelength;

		// generate the noise spectrum for this surface as java arrays
		initialSpectrumReal = FloatBuffer.allocate(this.gridSize * this.gridSize);
		initialSpectrumImag = FloatBuffer.allocate(this.gridSize * this.gridSize);
		// Each buffer receives gridSize * gridSize values in row order. clear() then puts the
		// position back to 0, and array() hands the whole backing array to native code.
		fillGaussianNoise(initialSpectrumReal, initialSpectrumImag);
		((Buffer) initialSpectrumReal).clear();
		((Buffer) initialSpectrumImag).clear();

		// pass the Java arrays to the JNI analogs
		nativeHandle = getFFTWater(this.gridSize, this.wavelength, this.amplitude, this.windX, this.windY, this.extent,
				initialSpectrumReal.array(), initialSpectrumImag.array());
		Logger.debug(tag, "Created FFTWater instance @ " + Long.toHexString(nativeHandle));

		// start the animation at the first frame
		waveScale = 0.0f;
		segments = 0;
	}

	private void fillGaussianNoise(FloatBuffer real, FloatBuffer imag) {

		for (int i = 0; i < gridSize; i++) {
			for (int j = 0; j < gridSize; j++) {
				// Starting at 2.0 makes the sampling loop run at least once.
				float rsq = 2.0f;
				float u = 0.0f, v = 0.0f;
				// Draws points in the square from -1 to 1 until one falls strictly inside the unit
				// circle, as the polar method for normal samples requires.
				while (rsq >= 1.0f) {
					u = (float) (2.0 * Math.random() - 1.0);
					v = (float) (2.0 * Math.random() - 1.0);
					rsq = u * u + v * v;
				}

				// Turns the accepted point into two independent standard normal values; for u 0.3
				// and v 0.4, rsq is 0.25, q is sqrt(2 * 1.386 / 0.25), about 3.33, and the pair
				// stored is about 1.0 and 1.33.
				float q = (float) Math.sqrt(-2.0 * Math.log(rsq) / rsq);
				real.put(u * q);
				imag.put(v * q);
			}
		}
	}

	@Override
	public void destroy() {
		Logger.debug(tag, "Deleting surface cache");
		if (cache != null)
			cache.clear();
		Logger.debug(tag, "Deleting FFTWater instance @" + Long.toHexString(nativeHandle));
		try {
			// The finally block runs the base finalize even if the native destroy throws, and any
			// Throwable from it is only printed.
			destroy(nativeHandle);
		} finally {
			try {
				super.finalize();
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

	public void rebuildIfDirty() {

		if (dirty) {
			Logger.debug(tag, "Rebuilding surface lookups due to surface parameter update");
			// The native side already holds the new values from the setters; here its lookups are
			// rebuilt, and resetting segments and waveScale restarts the animation at frame 0.
			buildLookups(nativeHandle);
			segments = 0;
			waveScale = 0f;

			if (cacheEnabled && cache != null) {
				Logger.debug(tag, "Clearing surface cache due to surface parameter update");
				// Cached frames were made with the old parameters, so they are dropped.
				cache.clear();
			}
		}
		// Cleared on both paths, so a call with nothing changed simply leaves the flag down.
		dirty = false;
	}

	public void setWind(float wx, float wy) {
		// Exact float comparison: passing the current values makes no native call and leaves dirty
		// as it was.
		if (wx != windX || wy != windY) {
			Logger.debug(tag, "mWind set to " + wx + "," + wy + " from " + windX + "," + windY);

			windX = wx;
			windY = wy;
			dirty = true;

			// Only the native value changes here; the surface keeps its old lookups until
			// rebuildIfDirty runs.
			setWind(nativeHandle, windX, windY);
		}
	}

	public void setAmplitude(float amp) {
		if (amp != amplitude) {
			Logger.debug(tag, "Amplitude set to " + amp + " from " + amplitude);

			dirty = true;
			amplitude = amp;
			setAmplitude(nativeHandle, amplitude);
		}
	}

	public void setWavelength(float len) {

		if (len != wavelength) {
			Logger.debug(tag, "mWavelength set to " + len + " from " + wavelength);

			dirty = true;
			wavelength = len;
			setLength(nativeHandle, wavelength);
		}
	}

	private void updateWithCache(float heights[], float baseVertices[]) {
		// calculate the index into the cache for this frame
		// and handle null returns
		int cacheIndex = (int) (waveScale / 0.033f);
		if (!cache.readFrame(cacheIndex, heights)) {

			// the first frame is computed twice
			if (cacheIndex == 0) {
				update(nativeHandle, waveScale, heights, baseVertices);
			}
			// On a cache miss the frame is computed natively and then appended, so the cache fills
			// in the order frames are first played.
			update(nativeHandle, waveScale, heights, baseVertices);
			try {
				cache.addFrame(heights, false);
			} catch (Exception ex) {

				// Catch any exceptions and disable the cache, will get
				// slow but stable once the exception is thrown
				ex.printStackTrace();
				// After any failure in addFrame the cache is switched off and released, so
				// computeHeights takes the uncached branch from then on.
				cacheEnabled = false;
				cache.clear();
				cache = null;
			}
		}
	}

	@Override
	public boolean computeHeights(float[] heights, float[] baseVertices) {

		if (cacheEnabled && cache != null) {
			updateWithCache(heights, baseVertices);
		} else {
			update(nativeHandle, waveScale, heights, baseVertices);
		}

		// Counts frames from 0 to sampleCount - 1 and then wraps; with sampleCount 4 the order is
		// 0, 1, 2, 3, 0, and segment 3 gives a waveScale of 0.099.
		segments = segments < (sampleCount - 1) ? segments + 1 : 0;
		waveScale = segments * 0.033f;

		// Every path returns true.
		return true;
	}

}
