/*
 * Renders a tiled water surface by drawing one heightfield grid mesh once per visible cell of a
 * gridWidth by gridDepth layout, moving the translation part of a shared model matrix between
 * draws. The constructor looks up every uniform location once, and the setters push material, fog,
 * light and texture values into them. draw() only refreshes the GPU copy of the vertices, while
 * renderWater() recomputes culling when marked dirty, binds textures and attribute pointers, and
 * draws up to 40 cells in the order findVisibleCells returns.
 */
package com.jalteren.liquidlight.core.graphics;

import android.opengl.GLES20;
import android.opengl.Matrix;

import com.jalteren.liquidlight.core.Logger;
import com.jalteren.liquidlight.core.Position;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class WaterSurfaceMesh extends HeightfieldMesh {
	
	private final String meshName = "WaterSurfaceMesh";
	
	private Texture refractionTexture;
	private Texture reflectionTexture;
	private Vector3 lightDirection;
	private float[] modelMatrix;
	/**
	 * Starts true so the first renderWater call builds the normal matrix and the visible-cell
	 * list.
	 */
	private boolean dirty = true;
	private float originX, originZ;
	private float height;
	private int gridWidth, gridDepth;
	
	// keep track of visible cells to cull the rest
	private ArrayList visibleCells;
	
	private int ambientContribLocation, diffuseContribLocation, specularContribLocation, emissiveContribLocation;
	private int ambientColourLocation, diffuseColourLocation, specularColourLocation;
	private int viewLocation, projectionLocation, normalMatrixLocation, modelLocation;
	private int refractionTextureLocation, reflectionTextureLocation;
	private int eyePositionLocation, absorptionLocation, lightDirectionLocation;
	private int fogFactorLocation, fogColourLocation;
	private int waterClarityLocation, refractionScaleLocation;
	
	public WaterSurfaceMesh(HeightfieldEngine engine,
							int gridSize, float tileSize, 
							float x, float y, float z,
							int gridWidth, int gridDepth, int shaderProgram, float refractionScale) {
		super(tileSize, gridSize, shaderProgram);
		
		if(engine != null) {
			engine.setReceiver(this);
			// wake up any thread waiting on the engine
			synchronized (engine) {
				engine.notify();
			}
		}
		this.gridWidth = gridWidth;
		this.gridDepth = gridDepth;
		
		lightDirection = new Vector3(1.0f, 1.0f, 1.0f);
		
		originX = x;
		height = y;
		originZ = z;
		
		visibleCells = new ArrayList();
		
		// Column-major 4x4 matrix with a uniform scale of tileSize on the diagonal; elements 12,
		// 13 and 14 hold the x, height and z translation, which are rewritten per cell.
		modelMatrix = new float[] {
				tileSize, 0, 0, 0,
				0, tileSize, 0, 0,
				0, 0, tileSize, 0,
				originX, height, originZ, 1
			};
		
		ambientColourLocation = GLES20.glGetUniformLocation(program, "ambientColour");
		specularColourLocation = GLES20.glGetUniformLocation(program, "specularColour");
		diffuseColourLocation = GLES20.glGetUniformLocation(program, "diffuseColour");
		absorptionLocation = GLES20.glGetUniformLocation(program, "absorptionCoefficient");
		
		ambientContribLocation = GLES20.glGetUniformLocation(program, "ambientContrib");
		emissiveContribLocation = GLES20.glGetUniformLocation(program, "emissiveContrib");
		specularContribLocation = GLES20.glGetUniformLocation(program, "specularContrib");
		diffuseContribLocation = GLES20.glGetUniformLocation(program, "diffuseContrib");
		projectionLocation = GLES20.glGetUniformLocation(program, "projection");
		normalMatrixLocation = GLES20.glGetUniformLocation(program, "normalMatrix");
		viewLocation = GLES20.glGetUniformLocation(program, "view");
		eyePositionLocation = GLES20.glGetUniformLocation(program, "eyePosition");
		modelLocation = GLES20.glGetUniformLocation(program, "model");
		
		refractionTextureLocation = GLES20.glGetUniformLocation(program, "refractionTexture");
		reflectionTextureLocation = GLES20.glGetUniformLocation(program, "reflectionTexture");
		
		lightDirectionLocation = GLES20.glGetUniformLocation(program, "lightDirectionCameraSpace");
		fogFactorLocation = GLES20.glGetUniformLocation(program, "fogFactor");
		fogColourLocation = GLES20.glGetUniformLocation(program, "fogColour");
		waterClarityLocation = GLES20.glGetUniformLocation(program, "waterClarity");
		
		// set refraction scale
		refractionScaleLocation = GLES20.glGetUniformLocation(program, "refractionTextureScale");
		// Sends 1 / (64 × refractionScale); for example, refractionScale 0.5 gives 1/32 = 0.03125.
		setFloatUniform(refractionScaleLocation, 1.0f / (32.0f * refractionScale * 2.0f));
	}
	
	private ArrayList findVisibleCells(Camera eye) {
		// Frustum planes are refreshed first, so the sphere tests below use the camera's current
		// view.
		eye.updateFrustumPlanes();
		HashMap cells = new HashMap();
		Position eyePos = new Position(eye.getPosition());
		
		// iterate through each cell
		modelMatrix[13] = height;
		for(int i = 0; i < gridWidth; i++) {
			// Each cell spans gridSize × spacing world units; the centre is half a cell past its
			// corner, e.g. cell i = 2 with a span of 10 and originX 0 has its centre at 25.
			float cellCenterX = originX + (gridSize*spacing)*(i + 0.5f);
			modelMatrix[12] = originX + (gridSize*spacing)*i;
			
			for(int j = 0; j < gridDepth; j++) {
				float cellCenterZ = originZ + (gridSize*spacing)*(j + 0.5f);
				modelMatrix[14] = originZ + (gridSize*spacing)*j;
				
				// test against frustum
				float centerX = modelMatrix[12] + (gridSize*spacing)*(0.5f);
				float centerZ = modelMatrix[14] + (gridSize*spacing)*(0.5f);
				// Each cell is tested as a sphere at its centre, with radius lightLength / 2, at
				// the current water height.
				boolean visible = eye.isSphereInFrustum(new Vector3(centerX, modelMatrix[13], centerZ), lightLength / 2.0f);
				if(visible) {
					// Distance is measured in the horizontal x–z plane only, so eye height does
					// not change the ordering.
					float distance = (float) Math.sqrt(Math.pow((eyePos.x - cellCenterX), 2) + Math.pow((eyePos.z - cellCenterZ), 2));
					// The cell key packs the column and row as j × gridWidth + i; with gridWidth
					// 4, cell (2,3) becomes 14, which renderWater decodes back with % and /.
					cells.put((j*gridWidth) + i, distance);
				}
			}
		}
		// sort cells by distance from the camera, closest first
		Map sorted = MapSorter.sortByValue(cells);
		// convert map to a list
		return new ArrayList(sorted.keySet());
	}
	
	private void uploadVertices() {
		// Holding the lock on vertices keeps the copy from interleaving with other code
		// synchronized on the same array.
		synchronized (vertices) {
			vertexData.put(vertices).position(0);
			vertexVbo.bind();
	
			// The byte length is capacity × 4, and the whole buffer is replaced on every call.
			vertexVbo.uploadData(vertexData, vertexData.capacity() * (Float.SIZE/8));
			vertexVbo.unbind();
		}
		
	}
	
	public void draw() {
		// No draw calls are made here; the program is only made current around the vertex
		// re-upload, and renderWater does the drawing.
		GLES20.glUseProgram(program);
		uploadVertices();
		GLES20.glUseProgram(0);
	}
	
	public void setAmbientColour(float r, float g, float b) {
		FloatBuffer buffer = BufferUtils.toFloatBuffer(new float[] { r, g, b });
		setVec3Uniforms(ambientColourLocation, 1, buffer);
	}
	
	public void setLightDirection(float x, float y, float z, float[] viewMatrix) {
		// transform direction to camera space; w is 0, so the camera's translation is left out
		float[] transformed = new float[4];
		Matrix.multiplyMV(transformed, 0, viewMatrix, 0, new float[] {x, y, z, 0}, 0);
		
		lightDirection.setXYZ(transformed[0], transformed[1], transformed[2]);
		lightDirection.normalize();
		Logger.debug(meshName, "Light direction was set to " + lightDirection.getX() + "," + lightDirection.getY() + "," + lightDirection.getZ());
		setVec3Uniforms(lightDirectionLocation, 1, lightDirection.toFloatBuffer());
	}
	
	public void setCamera(Camera eye) {
		// glUniform calls act on the program in use, so it is activated around the uploads and
		// then released.
		GLES20.glUseProgram(program);
		GLES20.glUniformMatrix4fv(projectionLocation, 1, false, eye.getProjectionMatrix(), 0);
		GLES20.glUniformMatrix4fv(viewLocation, 1, false, eye.getViewMatrix(), 0);
		// send the camera position
		GLES20.glUniform3fv(eyePositionLocation, 1, eye.getPosition(), 0);
		GLES20.glUseProgram(0);
	}

	public void setReflectionTexture(Texture reflection) {
		this.reflectionTexture = reflection;
	}
	
	/**
	 * Culling and the normal matrix are recomputed only when this flag is set, so a moved camera
	 * needs markDirty() before renderWater.
	 */
	public void markDirty() {
		dirty = true;
	}
	
	public void setHeight(float y) {
		// The new height is used for drawing right away, but the culling spheres keep the old
		// height until markDirty() is called.
		height = y;
	}
	
	public void setSpecularColour(float r, float g, float b) {
		FloatBuffer buffer = BufferUtils.toFloatBuffer(new float[] { r, g, b });
		setVec3Uniforms(specularColourLocation, 1, buffer);
	}
	
	public void renderWater(Camera eye) {
		GLES20.glUseProgram(program);
		
		if(dirty) {
			// generate a normal matrix
			float[] normalMatrix = new float[9];
			// Uses the model matrix as left by the last culling or drawing pass; only its diagonal
			// scale is the same for all cells.
			eye.computeMatrix(normalMatrix, false, modelMatrix);
			
			// send it
			GLES20.glUniformMatrix3fv(normalMatrixLocation, 1, false, normalMatrix, 0);
			dirty = false;
			
			visibleCells = findVisibleCells(eye);
		}
		// send in textures
		if(refractionTexture != null) {
			refractionTexture.bind();
			// Sampler values 0 and 1 must match the texture units these Texture objects were
			// created with, because bind() activates their own unit.
			GLES20.glUniform1i(refractionTextureLocation, 0);
		}
		
		if(reflectionTexture != null) {
			reflectionTexture.bind();
			GLES20.glUniform1i(reflectionTextureLocation, 1);
		}
		
		/* bind the VBO for our vertex data */
		vertexVbo.bind();
		/* enable position attribute */
		vertexVbo.enableAttribArray(positionLocation);
		vertexVbo.enableAttribArray(normalLocation);
		// Vertices are interleaved as three position floats then three normal floats: a 24-byte
		// stride, with normals starting at byte 12.
		vertexVbo.setAttribPointer(positionLocation, 3, GLES20.GL_FLOAT, (3+3)*(Float.SIZE / 8), 0);
		vertexVbo.setAttribPointer(normalLocation, 3, GLES20.GL_FLOAT, (3+3)*(Float.SIZE / 8), 3*(Float.SIZE / 8));
		
		indexVbo.bind();
		
		modelMatrix[13] = height;
		int c = 0;
		for (Iterator<Integer> it = visibleCells.iterator(); it.hasNext();) {
			int i = it.next();
			// Decodes the key from findVisibleCells, e.g. 14 with gridWidth 4 gives column 2 and
			// row 3.
			int x = i % gridWidth;
			int z = i / gridWidth;
			
			modelMatrix[12] = originX + (gridSize*spacing)*x;
			modelMatrix[14] = originZ + (gridSize*spacing)*z;
			
			// send model transformation matrix
			GLES20.glUniformMatrix4fv(modelLocation, 1, false, modelMatrix, 0);
			
			// draw the cell
			indexVbo.drawElements(indexData, GLES20.GL_TRIANGLES, indexData.capacity(), GLES20.GL_UNSIGNED_SHORT);
			
			// draw at most 40 cells per frame
			c++;
			// Cells past the fortieth in the list are not drawn this frame.
			if(c >= 40) {
				break;
			}
		}
		
		if(refractionTexture != null) {
			refractionTexture.bindAndActivate();
		}
		
		if(reflectionTexture != null) {
			reflectionTexture.bindAndActivate();
		}
		
		// Unbinding and disabling the attributes leaves GL state clean for other meshes that share
		// the context.
		indexVbo.unbind();
		vertexVbo.disableAttribArray(positionLocation);
		vertexVbo.disableAttribArray(normalLocation);
		vertexVbo.unbind();
		
		GLES20.glUseProgram(0);
	}
	
	public void setRefractionTexture(Texture refraction) {
		this.refractionTexture = refraction;
	}
	
	public void setAmbientContrib(float contrib) {
		setFloatUniform(ambientContribLocation, contrib);
	}
	
	public void setDiffuseColour(float r, float g, float b) {
		FloatBuffer buffer = BufferUtils.toFloatBuffer(new float[] { r, g, b });
		setVec3Uniforms(diffuseColourLocation, 1, buffer);
	}
	
	public void setWaterClarity(float clarity) {
		// Clamps the value to [0, 1], e.g. 1.5 is sent as 1.0 and -0.2 as 0.
		if(clarity < 0) {
			clarity = 0;
		}
		if(clarity > 1.0f) {
			clarity = 1.0f;
		}
		setFloatUniform(waterClarityLocation, clarity);
	}
	
	public void setFogColour(float r, float g, float b) {
		FloatBuffer buffer = BufferUtils.toFloatBuffer(new float[] { r, g, b });
		setVec3Uniforms(fogColourLocation, 1, buffer);
	}
	
	public void setEmissiveContrib(float contrib) {
		setFloatUniform(emissiveContribLocation, contrib);
	}
	
	public void setSpecularContrib(float contrib) {
		setFloatUniform(specularContribLocation, contrib);
	}
	
	public void setDiffuseContrib(float contrib) {
		setFloatUniform(diffuseContribLocation, contrib);
	}
	
	public void setFogFactor(float factor) {
		setFloatUniform(fogFactorLocation, factor);
	}
}
