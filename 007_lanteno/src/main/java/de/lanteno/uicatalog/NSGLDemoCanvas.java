/*
 * Hosts a native macOS view inside a Swing component, so it works only on a Mac: the native
 * library loads only there and the constructor rejects other platforms. When the component joins a
 * window, addNotify reads the window's native handle from its AWT peer, creates the native peer
 * with init0 and positions it. removeNotify passes both handles to release0.
 */
package de.lanteno.uicatalog;

import com.google.common.base.Preconditions;

import de.lanteno.jni.NativeLibrary;
import de.lanteno.jni.NativePackage;
import de.lanteno.jni.Library;
import de.lanteno.process.Platform;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Window;
import java.awt.peer.ComponentPeer;
import java.awt.peer.FramePeer;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sun.awt.AWTAccessor;

@NativePackage(name = "de.lanteno.ui")
@NativeLibrary(name = "uicatalog")
public class NSGLDemoCanvas extends JComponent
{
    public static Logger logger = LoggerFactory.getLogger(NSGLDemoCanvas.class);
    
    static
    {
        if(Platform.isMac())
            Library.load(NSGLDemoCanvas.class);
    }

    public NSGLDemoCanvas()
    {
        // checkState throws IllegalStateException on any other platform, where the static block
        // never loaded the library.
        Preconditions.checkState(Platform.isMac());
    }

    @Override
    public void addNotify()
    {
        super.addNotify();
        window = SwingUtilities.getWindowAncestor(this);
        // With no window ancestor, windowPtr keeps its previous value, which is zero on the first
        // attach.
        if (window != null) {
            this.windowPtr = getWindowPointer(window);
        }
        this.peerPtr = init0(windowPtr);
        // Must follow init0, because it passes the new peerPtr to setFrame0.
        updateFrame();
        addAncestorListener(new NSGLCanvasAncestorListener(this));
        addComponentListener(new NSGLCanvasResizeListener(this));
    }

    @Override
    public void removeNotify()
    {
        super.removeNotify();
        release0(windowPtr, peerPtr);
    }
    

    final void updateFrame() {
        Point l = getLocationInWindow();
        Dimension d = getSize();
        // Converts Swing's top-left origin to a bottom-up y: a 100-pixel-high component at y 50 in
        // a 600-pixel-high window gets y 600 - 100 - 50 = 450.
        setFrame0(windowPtr, peerPtr, l.x, window.getHeight() - d.height - l.y, d.width, d.height); 
    }

    private Point getLocationInWindow() {
        return SwingUtilities.convertPoint(this, new Point(0, 0), window); 
    }
    
    private static long getWindowPointer(Window window) {
        // Reaches the native window through reflective calls on the frame peer; a non-frame peer,
        // a missing method or a failed call all yield 0.
        ComponentPeer peer = AWTAccessor.getComponentAccessor().getPeer(window);
        if (peer != null && peer instanceof FramePeer) {
            FramePeer fp = (FramePeer)peer;
            try {
                Object platformWindow = fp.getClass().getDeclaredMethod("getPlatformWindow").invoke(fp);
                return ((Long)platformWindow.getClass().getDeclaredMethod("getNSWindowPtr").invoke(platformWindow)).longValue();
            } catch (Exception e) {
            }
        }
        return 0;
    }

    long windowPtr;
    private Window window;
    long peerPtr;
    
    // Native
    private native long init0(long windowPointer);
    private native void setFrame0(long windowPointer, long peerPointer, int x, int y, int width, int height);
    final native void show0(long windowPointer, long peerPointer);
    final native void hide0(long windowPointer, long peerPointer);
    private native void release0(long windowPointer, long peerPointer);

}
