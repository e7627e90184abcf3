/*
 * Binds the two WGL calls that return the current OpenGL rendering context and device context,
 * wrapping each returned handle in a typed pointer class. Both wrappers can only be made from a
 * nonzero address, because their constructors are private and ofPeer rejects zero.
 */
package de.lanteno.jni.win32;

import de.lanteno.jni.Include;
import de.lanteno.jni.Library;
import de.lanteno.jni.NativeType;
import com.google.common.base.Preconditions;
import de.lanteno.jni.TypedPointer;

@Include(value = "Windows.h")
public class Wingdi extends Library {
    
    public static native @NativeType(value = "HGLRC") HGLRC wglGetCurrentContext();
    public static native @NativeType(value = "HDC") HDC wglGetCurrentDC();

    @Include(value = "Windows.h")
    public static class HDC extends TypedPointer<HDC> {

        private HDC(long peer) {
            super(peer, HDC.class);
        }

        /**
         * Preconditions.checkArgument throws IllegalArgumentException for a zero address, so an
         * HDC never wraps a null handle.
         */
        public static HDC ofPeer(long ptr) {
            Preconditions.checkArgument(ptr != 0);
            return new HDC(ptr);
        }
    }

    @Include(value = "Windows.h")
    public static class HGLRC extends TypedPointer<HGLRC> {

        private HGLRC(long peer) {
            super(peer, HGLRC.class);
        }

        /**
         * Same zero check as HDC.ofPeer, applied to a rendering-context handle.
         */
        public static HGLRC ofPeer(long ptr) {
            Preconditions.checkArgument(ptr != 0);
            return new HGLRC(ptr);
        }
    }
}
