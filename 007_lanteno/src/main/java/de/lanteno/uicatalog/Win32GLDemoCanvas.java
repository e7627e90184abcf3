/*
 * Shows a rotating grid of lit cubes in an AWT Canvas through native OpenGL calls, and main opens
 * it in a 500 by 500 frame. addNotify creates a native context handle and schedules renderFrame on
 * one background thread with a 1 ms delay between frames. Each frame binds the context with
 * beginGL, draws, and releases it with endGL in a finally block. removeNotify calls dispose, which
 * stops that thread with an interrupt; the render thread then passes its handle to disposeGL.
 */
package de.lanteno.uicatalog;

import de.lanteno.base.Disposable;
import de.lanteno.jni.NativeLibrary;
import de.lanteno.jni.NativePackage;
import de.lanteno.jni.Library;
import de.lanteno.media.av.opengl.DrawMode;
import de.lanteno.media.av.opengl.ClearBit;
import de.lanteno.media.av.opengl.Capability;
import de.lanteno.media.av.opengl.GL;
import de.lanteno.media.av.opengl.Light;
import de.lanteno.media.av.opengl.LightParam;

import java.awt.Canvas;
import java.awt.Frame;
import java.awt.Graphics;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@NativePackage(name = "de.lanteno.ui")
@NativeLibrary(name = "uicatalog")
public class Win32GLDemoCanvas extends Canvas implements Disposable {

    public static void main(String[] args) {
        Frame frame = new Frame();
        frame.setBounds(0, 0, 500, 500);
        Win32GLDemoCanvas canvas = new Win32GLDemoCanvas();
        frame.add(canvas);
        frame.addWindowListener(new CanvasWindowListener(canvas));
        frame.setVisible(true);
    }
    
    public static Logger logger = LoggerFactory.getLogger(Win32GLDemoCanvas.class);

    private ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    private long nativeHandle;

    static {
        System.loadLibrary("jawt");
        Library.load(Win32GLDemoCanvas.class);
    }

    @Override
    public void addNotify() {
        super.addNotify();

        this.nativeHandle = initGL();
        // A shut-down executor rejects new tasks, so a canvas that is removed and added again
        // needs a fresh one.
        if (scheduler.isShutdown()) {
            scheduler = Executors.newSingleThreadScheduledExecutor();
        }

        scheduler.scheduleWithFixedDelay(() -> {
            renderFrame();
        }, 0, 1, TimeUnit.MILLISECONDS);
    }
    
    private native long initGL();

    @Override
    public void removeNotify() {
        super.removeNotify();
        dispose();
    }

    private native long disposeGL(long nativeHandle);

    @Override
    public void update(Graphics g) {
        // Calls paint directly so AWT does not clear the background over the OpenGL output; paint
        // stays empty because the scheduler produces the frames.
        paint(g);
    }

    @Override
    public void paint(Graphics g) {
        // empty
    }

    /**
     * These are static, so every instance shares one animation state.
     */
    private static float angleX, angleY;
    private static boolean swapDirection = false;

    public void renderFrame() {
        // The handle is read once, so the whole frame, including disposeGL below, uses the same
        // handle even if dispose zeroes the field in the meantime.
        long handle = this.nativeHandle;
        // Holding the AWT tree lock keeps the frame from interleaving with AWT operations that
        // take the same lock.
        synchronized (getTreeLock()) {
            boolean contextset = beginGL(handle);
            try {
                GL.clearColor(0.0f, 0.0f, 0.0f, 0.0f);
                GL.clear(new ClearBit[] { ClearBit.GL_COLOR_BUFFER_BIT, ClearBit.GL_DEPTH_BUFFER_BIT });

                // set view port for equal width and height to ensure a symmetric view field projection
                if (contextset) {
                    int w = getWidth();
                    int h = getHeight();
                    int size = w > h ? h : w;

                    // A 500 by 300 canvas gets a 300 by 300 viewport at x offset (500 - 300) / 2 =
                    // 100 and y 0.
                    GL.viewport(w > h ? (w - h) / 2 : 0, h > w ? (h - w) / 2 : 0, size, size);
                }

                GL.enable(Capability.GL_DEPTH_TEST);
                GL.enable(Capability.GL_LIGHTING);

                GL.enable(Capability.GL_LIGHT0);
                GL.enable(Capability.GL_LIGHT1);

                float lightPos0[] = { 2.0f, 0f, 0f, 1.0f };
                float lightPos1[] = { 0f, 2.0f, 0f, 1.0f };

                float diffuseLight0[] = { .5f, .5f, .5f, 1.0f };
                float ambientLight0[] = { .4f, .4f, .4f, 1.0f };

                float diffuseLight1[] = { .5f, .5f, .5f, 1.0f };
                float ambientLight1[] = { .4f, .4f, .4f, 1.0f };

                GL.lightfv(Light.GL_LIGHT0, LightParam.GL_AMBIENT, ambientLight0);
                GL.lightfv(Light.GL_LIGHT0, LightParam.GL_DIFFUSE, diffuseLight0);
                GL.lightfv(Light.GL_LIGHT0, LightParam.GL_POSITION, lightPos0);

                GL.lightfv(Light.GL_LIGHT1, LightParam.GL_AMBIENT, ambientLight1);
                GL.lightfv(Light.GL_LIGHT1, LightParam.GL_DIFFUSE, diffuseLight1);
                GL.lightfv(Light.GL_LIGHT1, LightParam.GL_POSITION, lightPos1);

                // alternate between rotating the whole grid and rotating each cube, switching every 90 degrees
                if (!swapDirection) {
                    angleX += .2f;

                    // Truncation detects a multiple of 90, and the angle is snapped to it. On the
                    // first frame angleX is 0.2, which truncates to 0, so the phase switches at
                    // once. The +1 added to the other angle moves its truncated value off the
                    // multiple, so the next phase does not end immediately.
                    if ((int) angleX % 90 == 0) {
                        angleX = (int) angleX;
                        angleY += 1;
                        swapDirection = true;
                    }

                    if (angleX >= 360) {
                        angleX = 0;
                    }
                }

                if (swapDirection) {
                    angleY += .4f;

                    // angleY climbs from 1 in steps of 0.4 until it truncates to 90, then angleX
                    // gets its +1 and the grid phase resumes.
                    if ((int) angleY % 90 == 0) {
                        angleY = (int) angleY;
                        angleX += 1;
                        swapDirection = false;
                    }

                    if (angleY >= 360) {
                        angleY = 0;
                    }
                }

                float size = .05f;
                float space = .2f;
                float[] positions = new float[5];

                float height = 2.0f;
                float half = size, half2 = space;
                // With 5 positions, size 0.05 and space 0.2, this is (2 - 5 * 0.25) / 2 - 1 =
                // -0.625.
                float firstCenterPos = (height - (positions.length * (half + half2))) / 2f - 1.0f;

                for (int i = 0; i < positions.length; ++i) {
                    // The compound assignment adds space before storing, giving -0.425, -0.225,
                    // -0.025, 0.175 and 0.375.
                    positions[i] = firstCenterPos += space;
                }

                // The outer matrix turns the whole grid by angleX about each axis. Each inner push
                // moves and spins one cube by angleY, and its pop restores the grid matrix for the
                // next cube.
                GL.pushMatrix();
                GL.rotatef(angleX, 1f, 0f, 0f);
                GL.rotatef(angleX, 0f, 1f, 0f);
                GL.rotatef(angleX, 0f, 0f, 1f);

                for (int z = 0; z < positions.length; ++z) {
                    for (int x = 0; x < positions.length; ++x) {
                        for (int y = 0; y < positions.length; ++y) {
                            GL.pushMatrix();
                            GL.translatef(positions[x], positions[y], positions[z]);
                            GL.rotatef(angleY, 1f, 0f, 0f);
                            GL.rotatef(angleY, 0f, 1f, 0f);
                            GL.rotatef(angleY, 0f, 0f, 1f);
                            drawCube(size);
                            GL.popMatrix();
                        }
                    }
                }
                GL.popMatrix();
            } finally {
                endGL(handle);
            }
        }
        // The interrupt comes from shutdownNow in dispose, so the native context is released on
        // the thread that rendered with it.
        if (Thread.interrupted()) {
            disposeGL(handle);
        }
    }
    
    private native boolean beginGL(long nativeHandle);
    private native void endGL(long nativeHandle);
    private native void swapBuffers(long nativeHandle);

    /**
     * Draws an axis-aligned cube of edge 2a centred on the current origin as six quads, each with
     * its outward normal for lighting; a = 0.05 gives an edge of 0.1.
     */
    private void drawCube(float a) {
        GL.begin(DrawMode.GL_POLYGON);
        GL.normal3f(0.0F, 0.0F, -1.0F);
        GL.vertex3f(a, -a, -a);
        GL.vertex3f(a, a, -a);
        GL.vertex3f(-a, a, -a);
        GL.vertex3f(-a, -a, -a);
        GL.end();

        GL.begin(DrawMode.GL_POLYGON);
        GL.normal3f(0.0F, 0.0F, 1.0F);
        GL.vertex3f(a, -a, a);
        GL.vertex3f(a, a, a);
        GL.vertex3f(-a, a, a);
        GL.vertex3f(-a, -a, a);
        GL.end();

        GL.begin(DrawMode.GL_POLYGON);
        GL.normal3f(1.0F, 0.0F, 0.0F);
        GL.vertex3f(a, -a, -a);
        GL.vertex3f(a, a, -a);
        GL.vertex3f(a, a, a);
        GL.vertex3f(a, -a, a);
        GL.end();

        GL.begin(DrawMode.GL_POLYGON);
        GL.normal3f(-1.0F, 0.0F, 0.0F);
        GL.vertex3f(-a, -a, a);
        GL.vertex3f(-a, a, a);
        GL.vertex3f(-a, a, -a);
        GL.vertex3f(-a, -a, -a);
        GL.end();

        GL.begin(DrawMode.GL_POLYGON);
        GL.normal3f(0.0F, 1.0F, 0.0F);
        GL.vertex3f(a, a, a);
        GL.vertex3f(a, a, -a);
        GL.vertex3f(-a, a, -a);
        GL.vertex3f(-a, a, a);
        GL.end();

        GL.begin(DrawMode.GL_POLYGON);
        GL.normal3f(0.0F, -1.0F, 0.0F);
        GL.vertex3f(a, -a, -a);
        GL.vertex3f(a, -a, a);
        GL.vertex3f(-a, -a, a);
        GL.vertex3f(-a, -a, -a);
        GL.end();
    }

    @Override
    public void dispose() {
        // A zero handle makes this a no-op, so a second call does nothing.
        if (this.nativeHandle != 0L) {
            try {
                scheduler.shutdownNow();
                // Waits up to 50 ms for a running frame to finish; if the caller is interrupted
                // while waiting, the interrupt is swallowed.
                scheduler.awaitTermination(50, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                // nop
            }
            this.nativeHandle = 0L;
        }
    }
}
