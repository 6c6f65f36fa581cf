/*
 * Draws a colored cube with OpenGL ES 1.0 fixed-function calls, turned by the angles that setAngle
 * computes. GLSurfaceView calls onSurfaceCreated, then onSurfaceChanged on every size change to
 * set the perspective, then onDrawFrame for each frame. setAngle may run on another thread than
 * the one that renders, so it writes volatile fields that onDrawFrame reads. The vertex, color and
 * index data are built once into direct buffers, each left at position 0 so that every draw reads
 * it from the start.
 */
package com.galdelor.micro_pallet.cube;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws one cube tilted the way the pallet lies, from the acceleration vector of the sensor.
 */
public class PSCCubeRender implements GLSurfaceView.Renderer {

    private static final float[] VERTICES = {
            -1, -1, -1,   1, -1, -1,   1, 1, -1,   -1, 1, -1,
            -1, -1, 1,    1, -1, 1,    1, 1, 1,    -1, 1, 1};
    /**
     * Each of the 8 vertices has its own RGBA color, so every face is blended between its corner
     * colors.
     */
    private static final float[] COLORS = {
            0, 0, 0, 1,   1, 0, 0, 1,   1, 1, 0, 1,   0, 1, 0, 1,
            0, 0, 1, 1,   1, 0, 1, 1,   1, 1, 1, 1,   0, 1, 1, 1};
    /**
     * 12 triangles, two per face, for 36 indices; each index is below 8, which is why unsigned
     * bytes are enough.
     */
    private static final byte[] INDICES = {
            0, 4, 5, 0, 5, 1,   1, 5, 6, 1, 6, 2,   2, 6, 7, 2, 7, 3,
            3, 7, 4, 3, 4, 0,   4, 7, 6, 4, 6, 5,   3, 0, 1, 3, 1, 2};

    private final FloatBuffer mVertexBuffer = floatBuffer(VERTICES);
    private final FloatBuffer mColorBuffer = floatBuffer(COLORS);
    private final ByteBuffer mIndexBuffer = ByteBuffer.allocateDirect(INDICES.length);

    private volatile float mAngleX;
    private volatile float mAngleY;

    public PSCCubeRender(Context context) {
        mIndexBuffer.put(INDICES).position(0);
    }

    private static FloatBuffer floatBuffer(float[] values) {
        // GL pointer calls need direct buffers in native byte order, at 4 bytes a float.
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }

    /**
     * Pitch about X and roll about Y from the gravity vector, e.g. (0, 0, 64), lying flat, gives
     * no turn; (0, 64, 0) turns the cube 90 degrees about X.
     */
    public void setAngle(int x, int y, int z) {
        mAngleX = (float) Math.toDegrees(Math.atan2(y, z));
        // For (64, 0, 0), with the pallet on its side, the X angle is atan2(0, 0) = 0 and the Y
        // angle is atan2(-64, 0) = -90.
        mAngleY = (float) Math.toDegrees(Math.atan2(-x, Math.sqrt(y * y + z * z)));
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        gl.glClearColor(1, 1, 1, 1);
        gl.glEnable(GL10.GL_DEPTH_TEST);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        gl.glViewport(0, 0, width, height);
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();
        // Math.max keeps the aspect ratio finite when height is 0. Near 1 and far 20 hold the cube
        // at z -6, whose corners lie within √3 of its center, at depths 4.27 to 7.73.
        GLU.gluPerspective(gl, 45, (float) width / Math.max(height, 1), 1, 20);
        gl.glMatrixMode(GL10.GL_MODELVIEW);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
        gl.glLoadIdentity();
        gl.glTranslatef(0, 0, -6);
        // The later rotation reaches the vertices first: the roll about Y, then the pitch about X.
        gl.glRotatef(mAngleX, 1, 0, 0);
        gl.glRotatef(mAngleY, 0, 1, 0);
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, mVertexBuffer);
        gl.glColorPointer(4, GL10.GL_FLOAT, 0, mColorBuffer);
        gl.glDrawElements(GL10.GL_TRIANGLES, INDICES.length, GL10.GL_UNSIGNED_BYTE, mIndexBuffer);
        gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
    }
}
