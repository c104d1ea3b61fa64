package com.jalteren.liquidlight.core.graphics;

import android.content.res.Resources;
import android.opengl.GLES20;

import com.jalteren.liquidlight.core.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class ShaderLoader {
	
	private static String TAG = "ShaderCompilation";
	
	/**
	 * Helper method to create shader program from resource files
	 * @param res Application's resources
	 * @param vertexShaderId Vertex shader id
	 * @param fragShaderId Fragment shader id
	 * @return The shader program identifier
	 */
	public static int createProgramFromResources(Resources res, int vertexShaderId, int fragShaderId) {
		// Either source failing to read makes this return 0, which is never a valid program name,
		// so callers can test for 0 alone.
		String vShader = readRawResource(res, vertexShaderId);
		String fShader = readRawResource(res, fragShaderId);
		if(vShader != null && fShader != null) {
			return createProgram(vShader, fShader);
		}
		return 0;
	}
	
	/**
	 * Compiles shader; a failed compilation is logged but the shader id is still returned
	 * @param shader Shader source
	 * @param shaderType GL_VERTEX_SHADER for vertex shader and GL_FRAGMENT_SHADER for fragment shader
	 * @return Shader identifier
	 */
	private static int compileShader(String shader, int shaderType) {
		// glCreateShader returns 0 when no shader object could be made; that 0 is passed back as
		// is.
		int shaderId = GLES20.glCreateShader(shaderType);
		int id = 0;
		if(shaderId != 0) {
			 // Associate the source code string with the previously created shader object
			GLES20.glShaderSource(shaderId, shader);
			// Compile the shader
			GLES20.glCompileShader(shaderId);
			// Query the shader object to get the compile status
			int compileStatusArr[] = new int[1];
			GLES20.glGetShaderiv(shaderId, GLES20.GL_COMPILE_STATUS, compileStatusArr, 0);
			// A failed compile is only logged, so createProgram still tries to link and reports
			// the failure through the link status.
			if(compileStatusArr[0] == 0) {
				Logger.error(TAG, GLES20.glGetShaderInfoLog(shaderId));
			}
			id = shaderId;
		}
		return id;
	}

	/**
	 * Creates a shader program from source code
	 * @param vertex Vertex shader source
	 * @param fragment Fragment shader source
	 * @return Program identifier
	 */
	public static int createProgram(String vertex, String fragment) {
		// Both shaders are compiled before either result is checked, so a bad vertex shader still
		// logs the fragment shader's errors.
		int vertexShader = compileShader(vertex, GLES20.GL_VERTEX_SHADER);
		int fragShader = compileShader(fragment, GLES20.GL_FRAGMENT_SHADER);
		int linkStatusArr[] = new int[1];
		// Stays 0 unless linking succeeds, so 0 means any compile, create or link failure.
		int program = 0;
		if(vertexShader != 0 && fragShader != 0) {
			
			int programId = GLES20.glCreateProgram();
			GLES20.glAttachShader(programId, vertexShader);
			GLES20.glAttachShader(programId, fragShader); 
			// Link the two shaders together into program
			GLES20.glLinkProgram(programId);
			
			GLES20.glGetProgramiv(programId, GLES20.GL_LINK_STATUS, linkStatusArr, 0);
			if(linkStatusArr[0] == 0) {
				Logger.error(TAG, GLES20.glGetProgramInfoLog(programId));
			} else {
				program = programId;
			}
				
		}
		return program;
	}
	
	/**
	 * Reads text resource file
	 * @param res The application's resources
	 * @param resourceId The resource id
	 * @return Text from resource
	 */
	public static String readRawResource(Resources res, int resourceId) {
		// The reader uses the platform default charset, and an empty resource yields an empty
		// string rather than null.
		InputStream inputStream = res.openRawResource(resourceId);
		InputStreamReader inputStreamReader	= new InputStreamReader(inputStream);
	    BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

	    String nextLine;
	    StringBuilder body = new StringBuilder();

	    // The reader closes the raw resource stream on both the success and the error path.
	    try (bufferedReader) {
	      while ((nextLine = bufferedReader.readLine()) != null) {
	    	  // readLine strips line terminators, so one '\n' is added back per line; GLSL
	    	  // preprocessor directives need their own lines, and info-log line numbers then match
	    	  // the file.
	    	  body.append(nextLine);
	    	  body.append('\n');
	      }
	    }
	    catch (IOException e)	{
	      // The null reaches createProgramFromResources, which returns 0.
	      return null;
	    }
	    return body.toString();
	}
}
