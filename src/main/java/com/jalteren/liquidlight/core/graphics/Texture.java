package com.jalteren.liquidlight.core.graphics;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import com.jalteren.liquidlight.core.Logger;

import java.io.IOException;

/**
 * Owns one GL texture name, created and uploaded on construction, so it must be built on a thread
 * with a current GL context.
 */
public class Texture {
	// The texture identifier
	private int textureId;
	// The texture unit
	private int textureUnit;
	// The target, normally we use GL_TEXTURE_2D
	private int target = GLES20.GL_TEXTURE_2D;
	
	private final String TAG = "Texture";
	
	/**
	 * Instantiates a texture from a resource file
	 * @param res The application's resources
	 * @param resourceId The resource id 
	 * @param textureUnit The texture unit 
	 */
	Texture(Resources res, int resourceId, int textureUnit) throws IOException {
		this.textureUnit = textureUnit;
		// Throws if glGenTextures reports an error, so a constructed Texture always holds a
		// generated name.
		textureId = generateTextureId();
		loadFromResource(res, resourceId);
	}
	
	/**
	 * Instantiates a texture from a full file path
	 * @param absolutePath Full path to file
	 * @param textureUnit The texture unit 
	 */
	Texture(Resources res, String absolutePath, int textureUnit) {
		this.textureUnit = textureUnit;
		textureId = generateTextureId();
		loadFromFile(absolutePath);	
	}
	
	/**
	 * First loads the bitmap from a resource file and then binds the texture
	 * @param res Application's resources
	 * @param resourceId The resource id
	 */
	private void loadFromResource(Resources res, int resourceId) {
		if (textureId >= 0) {
			// We do not allow scaling
			final BitmapFactory.Options options = new BitmapFactory.Options();
			// Keeps the decoded size equal to the file's pixel size whatever the screen density;
			// ARGB_8888 uses 4 bytes per pixel, so 256x256 takes 262144 bytes.
			options.inScaled = false; 
			options.inJustDecodeBounds = false;
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			options.inDither = true;
			final Bitmap bitmap = BitmapFactory.decodeResource(res, resourceId, options);
			Logger.debug(TAG, "Decoding image of size " + bitmap.getWidth() + "x" + bitmap.getHeight());

			// upload bitmap to native space
			uploadBitmap(bitmap);
			// we no longer need the bitmap in Java space
			bitmap.recycle();
		}
	}
	
	private void uploadBitmap(Bitmap bitmap) {
		int err;
		
		// the error state is read before binding
		err = GLES20.glGetError();
		// bind texture handle to this resource so OpenGL knows which one it is
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
		if(err != GLES20.GL_NO_ERROR) {
			Logger.error(TAG, "glBindTexture has failed with code: " + err);
		}
		
		// create the GL representation of this texture
		GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
		err = GLES20.glGetError();
		if(err != GLES20.GL_NO_ERROR) {
			Logger.error(TAG, "texImage2D has failed with code: " + err);
		}
		
		// generate the mip maps
		GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D);
		err = GLES20.glGetError();
		if(err != GLES20.GL_NO_ERROR) {
			Logger.error(TAG, "glGenerateMipmap has failed with code: " + err);
		}
		
		// filter parameters
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR_MIPMAP_LINEAR);
		err = GLES20.glGetError();
		if(err != GLES20.GL_NO_ERROR) {
			Logger.error(TAG, "glTexParameteri has failed with code: " + err);
		}
		
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		err = GLES20.glGetError();
		if(err != GLES20.GL_NO_ERROR) {
			Logger.error(TAG, "glTexParameteri has failed with code: " + err);
		}
		
		bindAndActivate();
	}
	
	private void loadFromFile(String path) {
		if (textureId >= 0) {
			// We do not allow scaling
			final BitmapFactory.Options options = new BitmapFactory.Options();
			options.inScaled = false; 
			options.inJustDecodeBounds = false;
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			options.inDither = true;
			
			final Bitmap bitmap = BitmapFactory.decodeFile(path, options);	
			Logger.debug(TAG, "Decoding image of size " + bitmap.getWidth() + "x" + bitmap.getHeight());
			// upload bitmap
			uploadBitmap(bitmap);
			// no longer need the bitmap in java space
			bitmap.recycle();
			
		}
	}
	
	/**
	 * Creates a new texture
	 */
	private int generateTextureId() {
		int err;
		int textureId[] = new int[1];
		GLES20.glGenTextures(1, textureId, 0);
		// glGetError returns the oldest recorded error, which may come from an earlier call.
		err = GLES20.glGetError();
		if(err != GLES20.GL_NO_ERROR) {
			throw sneakyThrow(new Exception("glGenTextures has failed with code: " + err));
		}
		return textureId[0];
	}
	
	public void bind() {
		GLES20.glActiveTexture(textureUnit);
		GLES20.glBindTexture(target, textureId);
	}
	
	public void bindAndActivate() {
		GLES20.glActiveTexture(textureUnit);
		GLES20.glBindTexture(target, textureId);
	}
	
	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
