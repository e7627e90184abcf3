package de.lanteno.jni.win32;

import de.lanteno.jni.Include;
import de.lanteno.jni.Library;
import de.lanteno.jni.NativeType;

@Include(value = "Windows.h")
public class Wingdi extends Library {
    
    /**
     * Both report the calling thread's current OpenGL state, so call them on that thread.
     */
    public static native @NativeType(value = "HGLRC") Wingdi$HGLRC wglGetCurrentContext();
    public static native @NativeType(value = "HDC") Wingdi$HDC wglGetCurrentDC();
}
