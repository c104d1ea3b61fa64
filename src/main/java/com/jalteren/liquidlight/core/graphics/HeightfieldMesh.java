/*
 * Builds a flat square grid of (gridSize+1)^2 vertices and its triangle indices, and uploads both
 * to GL buffers. vertices is the array a HeightfieldEngine overwrites each frame, while
 * baseVertices keeps the flat grid. setSpacing derives a light position at the grid centre. The
 * uniform setters wrap single GL uniform calls in this mesh's program. The constructor makes GL
 * calls, so it must run on a thread with a current GL context.
 */
package com.jalteren.liquidlight.core.graphics;

import android.opengl.GLES20;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public abstract class HeightfieldMesh extends Renderable {

    protected int program;
    protected int gridSize;
    protected int positionLocation;
    protected int normalLocation;

    protected short[] indices;
    protected float spacing;
    protected FloatBuffer vertexData;
    protected ShortBuffer indexData;
    protected GlBuffer vertexVbo = null;
    protected GlBuffer indexVbo = null;
    protected float[] lightPosition;
    protected float lightLength;
    /**
     * Written by the engine thread. publishFrame synchronizes on this array while copying into it.
     */
    public volatile float[] vertices;
    /**
     * Flat reference grid passed to computeHeights every frame.
     */
    public float[] baseVertices;

    public HeightfieldMesh(float spacing, int gridSize, int program) {

        this.gridSize = gridSize;
        baseVertices = new float[((this.gridSize + 1) * (this.gridSize + 1)) * 6];
        vertices = new float[((this.gridSize + 1) * (this.gridSize + 1)) * 6];
        // Six indices (two triangles) per cell for gridSize^2 cells. Vertex numbers are cast to
        // short, so (gridSize+1)^2 must stay within 32767.
        indices = new short[(this.gridSize * this.gridSize) * 6];
        this.setSpacing(spacing);

        // Form a grid of triangles so we can control the water surface.

        for (int v = 0; v < gridSize + 1; v++) {
            for (int u = 0; u < this.gridSize + 1; u++) {

                // i is the cell's slot in indices. It is used only when u and v are both below
                // gridSize, so each cell writes its own block of six.
                int i = (((v * this.gridSize) + u) * 6);
                int index = (v * (this.gridSize + 1)) + u;

                // Add some triangles.
                if (v < this.gridSize && u < this.gridSize) {
                    // Each cell is split into two triangles, e.g. gridSize 2, cell (0,0) gives
                    // vertices 0,3,1 and then 1,3,4.
                    indices[i + 0] = (short) (index);
                    indices[i + 1] = (short) ((this.gridSize + 1) + index);
                    indices[i + 2] = (short) ((index) + 1);
                    indices[i + 3] = (short) ((index) + 1);
                    indices[i + 4] = (short) ((this.gridSize) + index + 1);
                    indices[i + 5] = (short) ((this.gridSize) + index + 2);
                }


                // Add some vertices.
                baseVertices[(((v * (this.gridSize + 1)) + u) * 6) + 0] = u;
                baseVertices[(((v * (this.gridSize + 1)) + u) * 6) + 1] = 0;
                baseVertices[(((v * (this.gridSize + 1)) + u) * 6) + 2] = v;

                // Initial normals
                baseVertices[(((v * (this.gridSize + 1)) + u) * 6) + 3] = 0;
                baseVertices[(((v * (this.gridSize + 1)) + u) * 6) + 4] = 1.0f;
                baseVertices[(((v * (this.gridSize + 1)) + u) * 6) + 5] = 0;
            }
        }

        // vertices starts as a copy of the flat grid, so the mesh holds valid data before the
        // engine publishes a frame.
        System.arraycopy(baseVertices, 0, vertices, 0, baseVertices.length);


        vertexData = BufferUtils.toFloatBuffer(baseVertices);
        indexData = BufferUtils.toShortBuffer(indices);


        // Store the program instance we are to use
        this.program = program;

        // Get the location of every attribute we will need.
        positionLocation = GLES20.glGetAttribLocation(this.program, "position");
        normalLocation = GLES20.glGetAttribLocation(this.program, "normal");


        try {
            // Initialise vertex buffer and reserve space for vertex data.
            vertexVbo = new GlBuffer(GLES20.GL_ARRAY_BUFFER);
            vertexVbo.bind();
            // Byte size is the float count times 4. The stride of 24 matches six floats per
            // vertex, and the normal starts 12 bytes in, after the position.
            vertexVbo.uploadData(vertexData, vertexData.capacity() * Float.SIZE / 8);
            vertexVbo.enableAttribArray(this.positionLocation);
            vertexVbo.enableAttribArray(this.normalLocation);
            vertexVbo.setAttribPointer(this.positionLocation, 3, GLES20.GL_FLOAT, 24, 0);
            vertexVbo.setAttribPointer(this.normalLocation, 3, GLES20.GL_FLOAT, 24, 12);
            vertexVbo.disableAttribArray(this.positionLocation);
            vertexVbo.disableAttribArray(this.normalLocation);
            vertexVbo.unbind();

            // Initialise index buffer and reserve space for index data.
            indexVbo = new GlBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER);
            indexVbo.bind();
            indexVbo.uploadData(indexData, indexData.capacity() * Short.SIZE / 8);
            indexVbo.unbind();
        } catch (Throwable t) {
            // Buffer setup failures are only printed, which can leave vertexVbo or indexVbo null.
            t.printStackTrace();
        }

    }

    /**
     * Places the light at the grid's horizontal centre in spacing units, e.g. gridSize 32 and
     * spacing 10 give (165, 0, 165, 1). lightLength uses only x, y and z, which gives 233.3 here.
     */
    public void setSpacing(float spacing) {
        this.spacing = spacing;
        lightPosition = new float[]{
                ((float) (gridSize + 1) / 2.0f) * this.spacing,
                0,
                ((float) (gridSize + 1) / 2.0f) * this.spacing,
                1.0f
        };
        lightLength = (float) Math.sqrt(Math.pow(lightPosition[0], 2) + Math.pow(lightPosition[1], 2) + Math.pow(lightPosition[2], 2));
    }

    /**
     * Binds this mesh's program only for the one call and then binds 0, so it must run on the GL
     * thread and leaves no program in use.
     */
    public void setFloatUniform(int uniform, float value) {
        GLES20.glUseProgram(program);
        GLES20.glUniform1f(uniform, value);
        GLES20.glUseProgram(0);
    }

    public void setVec3Uniforms(int uniform, int count, FloatBuffer buffer) {
        GLES20.glUseProgram(program);
        GLES20.glUniform3fv(uniform, count, buffer);
        GLES20.glUseProgram(0);
    }
}
