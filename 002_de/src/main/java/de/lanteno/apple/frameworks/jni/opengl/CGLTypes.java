package de.lanteno.apple.frameworks.jni.opengl;

import de.lanteno.apple.frameworks.jni.corefoundation.CFBase$CFTypeRef;
import de.lanteno.jni.Imports;
import de.lanteno.jni.IntEnum;
import de.lanteno.jni.PointerHelper;

/**
 * Holder of the nested CGL types.
 */
public class CGLTypes {

    @Imports(value = "OpenGL/CGLTypes.h")
    public static class CGLContextObj extends CFBase$CFTypeRef<CGLContextObj> {

        /**
         * Private; instances only wrap a raw native context handle.
         */
        private CGLContextObj(long handle) {
            super(handle, CGLContextObj.class);
        }
    }

    @Imports(value = "OpenGL/CGLTypes.h")
    public enum CGLContextParameter implements IntEnum<CGLContextParameter> {

        kCGLCPSwapRectangle,
        kCGLCPSwapInterval,
        kCGLCPDispatchTableSize,
        kCGLCPClientStorage,
        kCGLCPSurfaceOrder,
        kCGLCPSurfaceOpacity,
        kCGLCPSurfaceBackingSize,
        kCGLCPSurfaceSurfaceVolatile,
        kCGLCPReclaimResources,
        kCGLCPCurrentRendererID,
        kCGLCPGPUVertexProcessing,
        kCGLCPGPUFragmentProcessing,
        kCGLCPHasDrawable,
        kCGLCPMPSwapsInFlight;

        /**
         * The C constant comes from this native method, not from ordinal(), so declaration order does
         * not set the value.
         */
        @Override
        public native int value();

        /**
         * Maps a native int back to its constant by searching values().
         */
        public static CGLContextParameter fromValue(int value) {
            return (CGLContextParameter) PointerHelper.enumOf(value, values());
        }
    }

    @Imports(value = "OpenGL/CGLTypes.h")
    public enum CGLError implements IntEnum<CGLError> {

        /**
         * This is the only success status; CGLIOSurface throws for every other constant.
         */
        kCGLNoError,
        kCGLBadAttribute,
        kCGLBadProperty,
        kCGLBadPixelFormat,
        kCGLBadRendererInfo,
        kCGLBadContext,
        kCGLBadDrawable,
        kCGLBadDisplay,
        kCGLBadState,
        kCGLBadValue,
        kCGLBadMatch,
        kCGLBadEnumeration,
        kCGLBadOffScreen,
        kCGLBadFullScreen,
        kCGLBadWindow,
        kCGLBadAddress,
        kCGLBadCodeModule,
        kCGLBadAlloc,
        kCGLBadConnection;

        @Override
        public native int value();

        /**
         * Turns a native status int back into its constant.
         */
        public static CGLError fromValue(int value) {
            return (CGLError) PointerHelper.enumOf(value, values());
        }
    }

    @Imports(value = "OpenGL/CGLTypes.h")
    public enum CGLOpenGLProfile implements IntEnum<CGLOpenGLProfile> {

        kCGLOGLPVersion_Legacy,
        kCGLOGLPVersion_3_2_Core,
        kCGLOGLPVersion_GL3_Core,
        kCGLOGLPVersion_GL4_Core;

        /**
         * Native lookup, so this is the value CGLChoosePixelFormat expects with kCGLPFAOpenGLProfile.
         */
        @Override
        public native int value();

        public static CGLOpenGLProfile fromValue(int value) {
            return (CGLOpenGLProfile) PointerHelper.enumOf(value, values());
        }
    }

    /**
     * Entries of the int array passed as attribs to OpenGL.CGLChoosePixelFormat. Write value() into
     * that array, never ordinal(), and end the list with a zero.
     */
    @Imports(value = "OpenGL/CGLTypes.h")
    public enum CGLPixelFormatAttribute implements IntEnum<CGLPixelFormatAttribute> {

        kCGLPFAAllRenderers,    /* choose from all available renderers          */
        kCGLPFATripleBuffer,    /* choose a triple buffered pixel format        */
        kCGLPFADoubleBuffer,    /* choose a double buffered pixel format        */
        /**
         * Size attributes are followed in the array by their number, for example kCGLPFAColorSize then
         * 24.
         */
        kCGLPFAColorSize,       /* number of color buffer bits          */
        kCGLPFAAlphaSize,       /* number of alpha component bits       */
        kCGLPFADepthSize,     /* number of depth buffer bits          */
        kCGLPFAStencilSize,   /* number of stencil buffer bits        */
        kCGLPFAMinimumPolicy, /* never choose smaller buffers than requested  */
        kCGLPFAMaximumPolicy,     /* choose largest buffers of type requested     */
        kCGLPFASampleBuffers, /* number of multi sample buffers               */
        kCGLPFASamples,       /* number of samples per multi sample buffer    */
        kCGLPFAColorFloat,    /* color buffers store floating point pixels    */
        kCGLPFAMultisample, /* choose multisampling                         */
        kCGLPFASupersample,   /* choose supersampling                         */
        kCGLPFASampleAlpha,   /* request alpha filtering                      */
        kCGLPFARendererID,    /* request renderer by ID                       */
        kCGLPFANoRecovery,    /* disable all failure recovery systems         */
        kCGLPFAAccelerated,   /* choose a hardware accelerated renderer       */
        kCGLPFAClosestPolicy, /* choose the closest color buffer to request   */
        kCGLPFABackingStore,  /* back buffer contents are valid after swap    */
        kCGLPFABackingVolatile, /* back buffer contents are volatile after swap */
        kCGLPFADisplayMask,   /* mask limiting supported displays             */
        kCGLPFAAllowOfflineRenderers, /* allow use of offline renderers       */
        kCGLPFAAcceleratedCompute, /*Choose a hardware accelerated compute-only renderer */
        /**
         * Followed in the array by a CGLOpenGLProfile value(), for example the value of
         * kCGLOGLPVersion_3_2_Core.
         */
        kCGLPFAOpenGLProfile, /* Core OpenGL version */
        kCGLPFASupportsAutomaticGraphicsSwitching, /* Specifies that the pixel format supports automatic graphics switching */
        kCGLPFAVirtualScreenCount, /*The number of virtual screens in this format */
        kCGLPFAAuxBuffers, /* number of aux buffers */
        kCGLPFAAccumSize, /* number of accum buffer bits */
        kCGLPFAAuxDepthStencil; /* Each aux buffer has its own depth stencil */

        /**
         * Native lookup, so reordering the constants above leaves the C values the same.
         */
        @Override
        public native int value();

        public static CGLPixelFormatAttribute fromValue(int value) {
            return (CGLPixelFormatAttribute) PointerHelper.enumOf(value, values());
        }
    }

    @Imports(value = "OpenGL/CGLTypes.h")
    public static class CGLPixelFormatObj extends CFBase$CFTypeRef<CGLPixelFormatObj> {

        /**
         * Private; instances only wrap a raw native pixel format handle.
         */
        private CGLPixelFormatObj(long handle) {
            super(handle, CGLPixelFormatObj.class);
        }
    }
}
