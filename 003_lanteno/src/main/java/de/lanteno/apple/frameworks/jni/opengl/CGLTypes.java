package de.lanteno.apple.frameworks.jni.opengl;

import de.lanteno.apple.frameworks.jni.corefoundation.CFBase;
import de.lanteno.jni.IntEnum;
import de.lanteno.jni.JNI;
import de.lanteno.jni.PlatformTarget;

/**
 * Holds the nested CGL enums and opaque handle types and has no members of its own.
 */
public class CGLTypes {

    @PlatformTarget(name = "OpenGL/CGLTypes.h")
    public enum CGLError implements IntEnum<CGLError> {
        /**
         * value() is native, so the order here does not fix the codes. uploadIOSurfaceTexture
         * compares against kCGLNoError by identity, which relies on fromValue returning these same
         * constants.
         */
        kCGLNoError,    //< no error */
        kCGLBadAttribute,    //< invalid pixel format attribute */
        kCGLBadProperty,    //< invalid renderer property */
        kCGLBadPixelFormat,    //< invalid pixel format */
        kCGLBadRendererInfo,    //< invalid renderer info */
        kCGLBadContext,    //< invalid context */
        kCGLBadDrawable,    //< invalid drawable */
        kCGLBadDisplay,    //< invalid graphics device */
        kCGLBadState,    //< invalid context state */
        kCGLBadValue,    //< invalid numerical value */
        kCGLBadMatch,    //< invalid share context */
        kCGLBadEnumeration,    //< invalid enumerant */
        kCGLBadOffScreen,    //< invalid offscreen drawable */
        kCGLBadFullScreen,    //< invalid fullscreen drawable */
        kCGLBadWindow,    //< invalid window */
        kCGLBadAddress,  //< invalid pointer */
        kCGLBadCodeModule, //< invalid code module */
        kCGLBadAlloc,  //< invalid memory allocation */
        kCGLBadConnection, //< invalid CoreGraphics connection */
        ;


        @Override
        public native int value();

        /**
         * The lookup runs over values(), so a new constant needs a matching native value() to be
         * found.
         */
        public static CGLError fromValue(int value) {
            return JNI.enumFromValue(value, CGLError.values());
        }
    }

    @PlatformTarget(name = "OpenGL/CGLTypes.h")
    public enum CGLPixelFormatAttribute implements IntEnum<CGLPixelFormatAttribute> {

        /**
         * CGLChoosePixelFormat takes these as a raw int list, so put value(), not ordinal(), into
         * it and end the list with 0. Size attributes take their number as the next int.
         */
        kCGLPFAAllRenderers,   //< choose from all available renderers.  Renderers in the wider context mask come first, sorted least to most capable, followed by renderers in the more limited context mask, sorted most to least capable */
        kCGLPFATripleBuffer,   //< choose a triple buffered pixel format */
        kCGLPFADoubleBuffer,   //< choose a double buffered pixel format */
        kCGLPFAColorSize,   //< number of color buffer bits, specified for current color buffer */
        kCGLPFAAlphaSize,   //< number of alpha component bits, specified for current color buffer */
        kCGLPFADepthSize,   //< number of depth buffer bits, specified for current depth buffer */
        kCGLPFAStencilSize,   //< number of stencil buffer bits, specified for current stencil buffer */
        kCGLPFAMinimumPolicy,   //< never choose smaller buffers than requested (default) */
        kCGLPFAMaximumPolicy,   //< choose largest buffers of type requested */
        kCGLPFASampleBuffers,   //< number of multi sample buffers */
        kCGLPFASamples,   //< number of samples per multi sample buffer */
        kCGLPFAColorFloat,   //< color buffers store floating point pixels */
        kCGLPFAMultisample, //< choose multisampling */
        kCGLPFASupersample,   //< choose supersampling */
        kCGLPFASampleAlpha, //< request alpha filtering */
        kCGLPFARendererID,   //< request renderer by ID */
        kCGLPFANoRecovery,   //< disable all failure recovery systems */
        kCGLPFAAccelerated,   //< choose a hardware accelerated renderer */
        kCGLPFAClosestPolicy,   //< choose the closest color buffer to request */
        kCGLPFABackingStore,   //< back buffer contents are valid after swap */
        kCGLPFABackingVolatile,   //< back buffer contents are volatile after swap */
        kCGLPFADisplayMask,   //< mask limiting supported displays */
        kCGLPFAAllowOfflineRenderers, //choose from systems non capable of display */
        kCGLPFAAcceleratedCompute, //choose from systems with GPU compute accelerator
        kCGLPFAOpenGLProfile, //specify an OpenGL Profile to use, like 3.2 -> use value of as the next parameter in the list e.g.: kCGLPFAOpenGLProfile, kCGLOGLPVersion_GL3_Core, 0
        kCGLPFASupportsAutomaticGraphicsSwitching, //Support for GPU graphicsswitching
        kCGLPFAVirtualScreenCount,   //< number of virtual screens in this format, specified for current renderer */
        kCGLPFAAuxBuffers,   //< number of aux buffers, specified for current color buffer */
        kCGLPFAAccumSize,   //< number of bits of accumulation, specified for current color buffer */
        kCGLPFAAuxDepthStencil,   //< each aux buffer has its own depth stencil */

        ;

        @Override
        public native int value();

        public static CGLPixelFormatAttribute fromValue(int value) {
            return JNI.enumFromValue(value, CGLPixelFormatAttribute.values());
        }
    }

    @PlatformTarget(name = "OpenGL/CGLTypes.h")
    public enum CGLOpenGLProfile implements IntEnum<CGLOpenGLProfile> {

        /**
         * After kCGLPFAOpenGLProfile in an attribute list, pass value() of one of these as the
         * next int.
         */
        kCGLOGLPVersion_Legacy,      //< This is the default, and provides compatibility with earlier OpenGL versions not supporting contexts
        kCGLOGLPVersion_3_2_Core,    //< Choose a >= 3.2 Core Profile context.
        kCGLOGLPVersion_GL3_Core,    //< Choose a >= 3.2 Core Profile context
        kCGLOGLPVersion_GL4_Core     //< Choose a >= 4.1 Core Profile context

        ;

        @Override
        public native int value();

        public static CGLOpenGLProfile fromValue(int value) {
            return JNI.enumFromValue(value, CGLOpenGLProfile.values());
        }
    }

    @PlatformTarget(name = "OpenGL/CGLTypes.h")
    public enum CGLContextParameter implements IntEnum<CGLContextParameter> {
        /**
         * The params pointer used with these needs as many GLints as the count noted per constant,
         * e.g. 4 for kCGLCPSwapRectangle and 2 for kCGLCPSurfaceBackingSize.
         */
        kCGLCPSwapRectangle,   //< 4 params.    swap rectangle {x, y, width, height} */
        kCGLCPSwapInterval,   //< 1 param.     0 -> Don't sync, n -> Sync every n retrace */
        kCGLCPDispatchTableSize,   //< 1 param.     Get the dispatch table size */
        kCGLCPClientStorage,   //< Unsupported.     */
        kCGLCPSurfaceOrder,   //< 1 param.     1 -> Above window, -1 -> Below Window */
        kCGLCPSurfaceOpacity,   //< 1 param.     1 -> Surface is opaque (default), 0 -> non-opaque */
        kCGLCPSurfaceBackingSize,   //< 2 params.    Surface backing size {width, height} */
        kCGLCPSurfaceSurfaceVolatile,   //< 1 param.     1 -> Surface volatile, 0 -> non-volatile */
        kCGLCPReclaimResources, //< 0 params.    */
        kCGLCPCurrentRendererID, //< Read only.  Retrieve the current renderer ID */
        kCGLCPGPUVertexProcessing, //< Read only.  Determine if the current renderer is vertex accelerated */
        kCGLCPGPUFragmentProcessing, //< Read only.  Determine if the current renderer is fragment accelerated */
        kCGLCPHasDrawable,   //< Read only.  Boolean returned if drawable is attached    */
        kCGLCPMPSwapsInFlight  //< Read only.  Max number of swaps queued by the GL
        ;


        @Override
        public native int value();

        public static CGLContextParameter fromValue(int value) {
            return JNI.enumFromValue(value, CGLContextParameter.values());
        }
    }


    /**
     * No Java code calls this private constructor, so contexts arise from native returns such as
     * CGLGetCurrentContext or the CGLCreateContext out-pointer.
     */
    @PlatformTarget(name = "OpenGL/CGLTypes.h")
    public static class CGLContextObj extends CFBase.CFTypeRef<CGLContextObj> {

        private CGLContextObj(long peer) {
            super(peer, CGLContextObj.class);
        }
    }

    /**
     * Filled in through the Pointer out-parameter of CGLChoosePixelFormat.
     */
    @PlatformTarget(name = "OpenGL/CGLTypes.h")
    public static class CGLPixelFormatObj extends CFBase.CFTypeRef<CGLPixelFormatObj> {

        private CGLPixelFormatObj(long peer) {
            super(peer, CGLPixelFormatObj.class);
        }
    }

}
