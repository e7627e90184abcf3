/*
 * An offscreen OpenGL sink for a video stream on macOS: it runs each pushed buffer through a chain
 * of render stages inside its own CGL context into a texture-backed framebuffer, reads the pixels
 * back as BGRA and hands them to a FrameConsumer. The constructor creates the stages, registers
 * some of them as services that unwrap returns, then creates the pixel format, context and
 * framebuffer and lets each stage configure itself on a derived stream. setupRenderProgram,
 * renderFrame and dispose make the context current around their GL calls and then set the current
 * context back to none.
 */
package de.lanteno.media.player.osx;

import de.lanteno.apple.frameworks.jni.opengl.CGLCurrent;
import de.lanteno.apple.frameworks.jni.opengl.CGLTypes;
import de.lanteno.apple.frameworks.jni.opengl.OpenGL;
import de.lanteno.base.Disposable;
import de.lanteno.jni.IntPointer;
import de.lanteno.jni.NativeLibrary;
import de.lanteno.jni.NativePackage;
import de.lanteno.jni.Library;
import de.lanteno.jni.Pointer;
import de.lanteno.jni.STDLib;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.MediaBufferBuilder;
import de.lanteno.media.av.MetadataMode;
import de.lanteno.media.av.PixelFormat;
import de.lanteno.media.av.opengl.ClearBit;
import de.lanteno.media.av.opengl.FramebufferAttachment;
import de.lanteno.media.av.opengl.FramebufferStatus;
import de.lanteno.media.av.opengl.FramebufferTarget;
import de.lanteno.media.av.opengl.GL;
import de.lanteno.media.av.opengl.InternalFormat;
import de.lanteno.media.av.opengl.PixelType;
import de.lanteno.media.av.opengl.TextureParameter;
import de.lanteno.media.av.opengl.TextureTarget;
import de.lanteno.media.av.opengl.TextureWrap;
import de.lanteno.media.av.streams.FrameParameters;
import de.lanteno.media.av.streams.FrameType;
import de.lanteno.media.av.streams.Stream2;
import de.lanteno.media.av.streams.VideoStream;
import de.lanteno.media.av.container.impl.VideoFrameBuilder;
import de.lanteno.media.av.container.impl.VideoStreamBuilder;
import de.lanteno.media.player.Enableable;
import de.lanteno.media.player.Flags;
import de.lanteno.media.player.Listenable;
import de.lanteno.media.player.ListenerRegistrar;
import de.lanteno.media.player.StreamFilter;
import de.lanteno.media.player.StreamSink;
import de.lanteno.media.player.VideoView;
import de.lanteno.media.player.render.RenderStage;
import de.lanteno.media.player.render.Viewport;
import de.lanteno.media.player.hwaccel.GlFrameConverter;
import de.lanteno.media.player.hwaccel.HistogramAccelerator;
import de.lanteno.media.player.hwaccel.HwAccelRenderer;
import de.lanteno.media.player.hwaccel.RectOverlay;
import de.lanteno.media.player.hwaccel.WidescreenOverlay;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static de.lanteno.apple.frameworks.jni.opengl.CGLTypes.CGLError.kCGLNoError;
import static de.lanteno.apple.frameworks.jni.opengl.CGLTypes.CGLOpenGLProfile.kCGLOGLPVersion_3_2_Core;
import static de.lanteno.apple.frameworks.jni.opengl.CGLTypes.CGLPixelFormatAttribute.kCGLPFAAccelerated;
import static de.lanteno.apple.frameworks.jni.opengl.CGLTypes.CGLPixelFormatAttribute.kCGLPFAAlphaSize;
import static de.lanteno.apple.frameworks.jni.opengl.CGLTypes.CGLPixelFormatAttribute.kCGLPFAColorSize;
import static de.lanteno.apple.frameworks.jni.opengl.CGLTypes.CGLPixelFormatAttribute.kCGLPFANoRecovery;
import static de.lanteno.apple.frameworks.jni.opengl.CGLTypes.CGLPixelFormatAttribute.kCGLPFAOpenGLProfile;

@NativePackage(name = "de.lanteno.media.components")
@NativeLibrary(value = "player")
public class OsxCglRenderer implements StreamSink {
    public static Logger logger = LoggerFactory.getLogger(OsxCglRenderer.class);

    static {
        // Runs during class initialization, before any constructor or static method here can issue
        // a native call.
        Library.load(OsxCglRenderer.class);
    }

    /**
     * Size of the offscreen texture and of every output frame; it is fixed at construction and
     * need not match the source stream's size.
     */
    private final int width;
    private final int height;
    private final FrameConsumer frameConsumer;

    /**
     * Stages in execution order: GlFrameConverter, HistogramAccelerator when supported,
     * HwAccelRenderer, WidescreenOverlay, RectOverlay. Setup and renderFrame both walk it front to
     * back, feeding each stage the result of the one before.
     */
    private List<RenderStage> renderPasses = new ArrayList<>();
    /**
     * Lookup table for unwrap, keyed by interface; one object may sit under several keys, as the
     * hardware renderer does for VideoView, Listenable, Enableable and Flags.
     */
    private final Map<Class<?>, Object> servicesByType = new LinkedHashMap<>();

    private VideoStream rootSource;

    /**
     * Native CGL handles owned by this renderer, created during setup and destroyed in dispose.
     */
    private CGLTypes.CGLContextObj glContext;
    private CGLTypes.CGLPixelFormatObj pixelFormat;
    /**
     * GL names of the offscreen framebuffer and its colour texture, assigned in createFramebuffer.
     */
    private int framebufferId;
    private int textureId;

    public OsxCglRenderer(VideoStream source, int width, int height, FrameConsumer frameConsumer) {
        this.rootSource = source;
        this.width = width;
        this.height = height;
        this.frameConsumer = frameConsumer;

        // The order in which stages are added is the order in which they run.
        RenderStage enhanceStage = new GlFrameConverter();
        renderPasses.add(enhanceStage);

        // The histogram stage is only in the chain when supported; otherwise
        // unwrap(ListenerRegistrar.class) returns null.
        if (HistogramAccelerator.isSupported()) {
            RenderStage histogramStage = new HistogramAccelerator();
            renderPasses.add(histogramStage);
            servicesByType.put(ListenerRegistrar.class, histogramStage);
        }

        HwAccelRenderer hwRenderer = new HwAccelRenderer();
        servicesByType.put(VideoView.class, hwRenderer);
        renderPasses.add(hwRenderer);
        servicesByType.put(Listenable.class, hwRenderer);
        servicesByType.put(Enableable.class, hwRenderer);
        servicesByType.put(Flags.class, hwRenderer);

        RenderStage overlayStage = new WidescreenOverlay();
        renderPasses.add(overlayStage);
        servicesByType.put(StreamFilter.class, overlayStage);

        RenderStage rectOverlayStage = new RectOverlay();
        renderPasses.add(rectOverlayStage);

        // Runs last, so every stage is already in renderPasses before the stream is pushed through
        // them.
        setupRenderProgram();
    }

    /**
     * Builds a stream description from the source with a Viewport of the source's size attached,
     * creates the GL objects, then lets each stage configure itself on the stream returned by the
     * previous stage. Exceptions inside the stage loop are logged and swallowed, so construction
     * still succeeds when a stage fails; errors while creating the pixel format, context or
     * framebuffer propagate to the constructor.
     */
    private void setupRenderProgram() {
        VideoStreamBuilder streamBuilder = new VideoStreamBuilder();
        streamBuilder.fromVideoStream(rootSource);

        Viewport viewport = new Viewport(rootSource.getWidth(), rootSource.getHeight());
        streamBuilder.addExtensionType(Viewport.class, viewport);

        // We need to setup an OpenGL context and make its context current
        pixelFormat = createPixelFormat();
        glContext = createContext(pixelFormat);
        // The framebuffer and any GL objects the stages create belong to this context, so it must
        // be current before they are made.
        CGLCurrent.CGLSetCurrentContext(glContext);
        createFramebuffer();
        try {

            GL.clearColor(0, 0, 0, 1);

            VideoStream currentStream = streamBuilder.buildVideoStream();

            for (RenderStage renderPass : renderPasses) {
                currentStream = renderPass.render(currentStream);
            }
        } catch (Exception e) {
            logger.error("Failed configuring render program", e);
        }

        // Leaves no context current on this thread once configuration ends; renderFrame makes it
        // current again for each frame.
        CGLCurrent.CGLSetCurrentContext(null);
    }

    /**
     * Asks CGL for an accelerated pixel format with 24-bit colour, 8-bit alpha, no software
     * fallback and the 3.2 core profile, listed as a zero-terminated attribute array. Throws
     * IllegalStateException on any CGL error. The caller owns the returned handle and releases it
     * with CGLDestroyPixelFormat.
     */
    public static CGLTypes.CGLPixelFormatObj createPixelFormat() {
        // Choose the pixel format for the rendering pass

        IntPointer attr = IntPointer.of(
            kCGLPFAColorSize.value(), 24,
            kCGLPFAAlphaSize.value(), 8,
            kCGLPFAAccelerated.value(),
            kCGLPFANoRecovery.value(),
            kCGLPFAOpenGLProfile.value(), kCGLOGLPVersion_3_2_Core.value(),
            0
        );

        // pix is a one-pointer native slot that CGL fills with the new handle; npix receives the
        // number of matching virtual screens and is never read.
        Pointer<CGLTypes.CGLPixelFormatObj> pix = STDLib.calloc(1L, Library.pointerSize).asPointer(CGLTypes.CGLPixelFormatObj.class);
        IntPointer npix = IntPointer.allocate();

        CGLTypes.CGLError cglError = OpenGL.CGLChoosePixelFormat(attr, pix, npix);
        if (cglError != kCGLNoError) {
            throw new IllegalStateException("Failed to create cglPixelFormat: " + cglError);
        }
        // The handle is copied out of the native slot before that slot is freed below.
        CGLTypes.CGLPixelFormatObj cglPixelFormatObj = pix.get();

        STDLib.free(attr);
        STDLib.free(pix);
        STDLib.free(npix);

        return cglPixelFormatObj;
    }

    /**
     * Creates a CGL context for the given pixel format with no shared context, which is the null
     * second argument, and throws IllegalStateException on any CGL error. The caller owns the
     * returned context and releases it with CGLDestroyContext.
     */
    public static CGLTypes.CGLContextObj createContext(CGLTypes.CGLPixelFormatObj pix) {
        // Create OpenGL context for rendering pass

        Pointer<CGLTypes.CGLContextObj> cglContext = STDLib.calloc(1L, Library.pointerSize).asPointer(CGLTypes.CGLContextObj.class);
        CGLTypes.CGLError cglError = OpenGL.CGLCreateContext(pix, null, cglContext);
        if (cglError != kCGLNoError) {
            throw new IllegalStateException("Failed to create cglContext: " + cglError);
        }
        CGLTypes.CGLContextObj glContextObj = cglContext.get();

        STDLib.free(cglContext);

        return glContextObj;
    }

    /**
     * Needs the GL context current. Creates a framebuffer whose only colour attachment is a width
     * by height RGBA8 texture with linear filtering; the null data pointer allocates storage
     * without filling it. Throws IllegalStateException if the framebuffer is incomplete; on
     * success the framebuffer is unbound again while the texture stays bound.
     */
    private void createFramebuffer() {
        framebufferId = GL.genFramebuffer();
        GL.bindFramebuffer(FramebufferTarget.GL_FRAMEBUFFER, framebufferId);

        textureId = GL.genTexture();
        GL.bindTexture(TextureTarget.GL_TEXTURE_2D, textureId);
        GL.texParameteri(TextureTarget.GL_TEXTURE_2D, TextureParameter.GL_TEXTURE_MIN_FILTER, TextureWrap.GL_LINEAR);
        GL.texParameteri(TextureTarget.GL_TEXTURE_2D, TextureParameter.GL_TEXTURE_MAG_FILTER, TextureWrap.GL_LINEAR);

        GL.texImage2D(TextureTarget.GL_TEXTURE_2D, 0, InternalFormat.GL_RGBA8, width, height, 0, de.lanteno.media.av.opengl.PixelFormat.GL_RGBA, PixelType.GL_UNSIGNED_BYTE, null);
        GL.framebufferTexture2D(FramebufferTarget.GL_FRAMEBUFFER, FramebufferAttachment.GL_COLOR_ATTACHMENT0, TextureTarget.GL_TEXTURE_2D, textureId, 0);

        FramebufferStatus status = GL.checkFramebufferStatus(FramebufferTarget.GL_FRAMEBUFFER);
        if (status != FramebufferStatus.GL_FRAMEBUFFER_COMPLETE) {
            throw new IllegalStateException("Incomplete framebuffer");
        }

        // Unbind
        GL.bindFramebuffer(FramebufferTarget.GL_FRAMEBUFFER, 0);
    }

    /**
     * Wraps the input with its stream and frame metadata, runs it through every stage, reads the
     * texture back as BGRA and passes a new key I-frame to the consumer along with the original
     * input. Exceptions are logged and not rethrown, and the finally block always unbinds the
     * framebuffer and clears the current context.
     */
    private void renderFrame(MediaBuffer input, int width, int height) {
        MediaBuffer currentBuffer = null;

        CGLCurrent.CGLSetCurrentContext(glContext);
        GL.bindFramebuffer(FramebufferTarget.GL_FRAMEBUFFER, framebufferId);
        try {

            // A null input buffer only clears the framebuffer.
            if (input == null) {
                GL.clear(new ClearBit[]{ClearBit.GL_COLOR_BUFFER_BIT});
                return;
            }

            // Stream and frame-parameter metadata are set explicitly, and the Viewport uses the
            // output size rather than the source size used during setup.
            MediaBufferBuilder bufferBuilder = MediaBufferBuilder.from(input, MetadataMode.PROPAGATE);
            bufferBuilder.setMetadata(Stream2.class, input.getMetadata(Stream2.class));
            bufferBuilder.setMetadata(FrameParameters.class, input.getMetadata(FrameParameters.class));

            Viewport viewport = new Viewport(width, height);
            bufferBuilder.setMetadata(Viewport.class, viewport, MetadataMode.PROPAGATE);

            currentBuffer = bufferBuilder.create();
            for (RenderStage renderPass : renderPasses) {
                // Releasing the previous buffer as soon as its successor exists keeps only one
                // stage buffer alive at a time.
                MediaBuffer newBuffer = renderPass.renderBuffer(currentBuffer);
                currentBuffer.release();
                currentBuffer = newBuffer;
            }
            currentBuffer.release();
            OpenGL.CGLFlushDrawable(CGLCurrent.CGLGetCurrentContext());

            GL.bindTexture(TextureTarget.GL_TEXTURE_2D, textureId);
            // The byte count is width * height * bytes per pixel; for example, 1280 x 720 at 4
            // bytes per pixel asks for 3,686,400 bytes.
            ByteBuffer bufArray = GL.getTexImage(TextureTarget.GL_TEXTURE_2D, 0, de.lanteno.media.av.opengl.PixelFormat.GL_BGRA, PixelType.GL_UNSIGNED_BYTE, width * height * PixelFormat.BGRA.getBytesPerPixel());
            GL.bindTexture(TextureTarget.GL_TEXTURE_2D, 0);

            MediaBufferBuilder bufferBuilder2 = new MediaBufferBuilder();
            VideoFrameBuilder vfb = new VideoFrameBuilder();
            vfb.setType(FrameType.I);
            vfb.setKeyFrame(true);
            vfb.setPts(currentBuffer.getPts());
            vfb.setColorMatrix(rootSource.getColorMatrix());
            vfb.setWidth(width);
            vfb.setHeight(height);
            vfb.setPixelFormat(PixelFormat.BGRA);
            // Rows are tightly packed, so the stride is one row in bytes, for example 1280 * 4 =
            // 5120.
            vfb.setStrides(new int[]{width * PixelFormat.BGRA.getBytesPerPixel()});
            // Aspect ratio, colour matrix and colour range come from the source stream, not from
            // the input buffer.
            vfb.setSampleAspectRatio(rootSource.getPixelAspectRatio());
            vfb.setColorRange(rootSource.getColorRange());
            vfb.setDuration(currentBuffer.getDuration());
            bufferBuilder2.setMetadata(FrameParameters.class, vfb.build());
            bufferBuilder2.setBuffers(bufArray);
            // The callback frees the native memory behind bufArray, so the pixel bytes must not be
            // used once it has run.
            bufferBuilder2.setFlags(() -> {
                STDLib.free(Pointer.fromByteBuffer(bufArray));
            });

            MediaBuffer output = bufferBuilder2.create();
            // The consumer sees both the untouched input and the rendered output; output is
            // released as soon as consume returns.
            this.frameConsumer.consume(input, output);
            output.release();

        } catch (Exception e) {
            logger.error("drawInCGLContext failed: ", e);
        } finally {
            // Undo borrowed states...
            GL.bindFramebuffer(FramebufferTarget.GL_FRAMEBUFFER, 0);
            CGLCurrent.CGLSetCurrentContext(null);
        }
    }

    @Override
    public VideoStream getStream() {
        return rootSource;
    }

    @Override
    public final void pushBuffer(MediaBuffer mediaBuffer) {
        renderFrame(mediaBuffer, width, height);
    }

    @Override
    public <T> T unwrap(Class<T> type) {
        return (T) servicesByType.get(type);
    }

    @Override
    public void dispose() {
        if (glContext == null) {
            return;
        }

        CGLCurrent.CGLSetCurrentContext(glContext);

        // Stages are disposed while the context is still current and before it is destroyed.
        renderPasses.forEach(Disposable::dispose);

        GL.bindFramebuffer(FramebufferTarget.GL_FRAMEBUFFER, framebufferId);
        GL.deleteFramebuffer(framebufferId);
        GL.deleteTexture(textureId);

        OpenGL.CGLDestroyPixelFormat(pixelFormat);
        OpenGL.CGLDestroyContext(glContext);
        CGLCurrent.CGLSetCurrentContext(null);
    }

}
