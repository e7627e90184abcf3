/*
 * Renders video frames offscreen in a CGL OpenGL context and hands each result to a
 * FrameRenderedListener as a BGRA bitmap. setSource must come first: it creates the pixel format,
 * the context and a texture-backed framebuffer sized by the constructor, then runs the track
 * through each filter's configure. Each accept makes the context current, pushes the frame through
 * the same filter chain in order, reads the texture back into a native buffer and wraps it as a
 * key-frame MediaBuffer. getService exposes filters by interface, and dispose tears down filters
 * and GL objects with the context current.
 */
package de.lanteno.media.player.osx;

import de.lanteno.apple.frameworks.jni.opengl.CGLCurrent;
import de.lanteno.apple.frameworks.jni.opengl.CGLTypes;
import de.lanteno.apple.frameworks.jni.opengl.CGLTypes.CGLContextObj;
import de.lanteno.apple.frameworks.jni.opengl.CGLTypes.CGLPixelFormatObj;
import de.lanteno.apple.frameworks.jni.opengl.OpenGL;
import de.lanteno.base.Disposable;
import de.lanteno.jni.IntPointer;
import de.lanteno.jni.PackagePath;
import de.lanteno.jni.Pointer;
import de.lanteno.jni.STDLib;
import de.lanteno.media.codec.MediaBuffer;
import de.lanteno.media.codec.MediaBufferBuilder;
import de.lanteno.media.codec.MetadataMode;
import de.lanteno.media.codec.PixelFormat;
import de.lanteno.media.av.info.FrameParams;
import de.lanteno.media.av.info.MediaTrack;
import de.lanteno.media.av.info.PictureType;
import de.lanteno.media.av.info.VideoTrack;
import de.lanteno.media.av.g.builder.VideoFrameBuilder;
import de.lanteno.media.av.info.builder.VideoTrackBuilder;
import de.lanteno.media.av.opengl.ClearMask;
import de.lanteno.media.av.opengl.FilterMode;
import de.lanteno.media.av.opengl.FramebufferAttachment;
import de.lanteno.media.av.opengl.FramebufferStatus;
import de.lanteno.media.av.opengl.FramebufferTarget;
import de.lanteno.media.av.opengl.GL;
import de.lanteno.media.av.opengl.GlPixelFormat;
import de.lanteno.media.av.opengl.InternalFormat;
import de.lanteno.media.av.opengl.PixelType;
import de.lanteno.media.av.opengl.TextureParameter;
import de.lanteno.media.av.opengl.TextureTarget;
import de.lanteno.media.player.FieldOrderHolder;
import de.lanteno.media.player.FrameSink;
import de.lanteno.media.player.PlaybackController;
import de.lanteno.media.player.PlaybackFlags;
import de.lanteno.media.player.PlayerControls;
import de.lanteno.media.player.Pausable;
import de.lanteno.media.player.Renderer;
import de.lanteno.media.player.filter.FrameFilter;
import de.lanteno.media.player.hwaccel.GlVideoRenderer;
import de.lanteno.media.player.hwaccel.HistogramAccelerator;
import de.lanteno.media.player.hwaccel.IOSurfaceUploader;
import de.lanteno.media.player.hwaccel.LetterboxOverlay;
import de.lanteno.media.player.hwaccel.RectOverlay;
import de.lanteno.util.ClassLookup;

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

/**
 * Uses a CGLContext to create an offscreen texture and copies the bitmap content into a direct
 * byte buffer.
 */
@PackagePath(path="de.lanteno.media.components")
public class CglVideoRenderer implements PlaybackController {
   public static Logger logger = LoggerFactory.getLogger(CglVideoRenderer.class);

   /**
    * Fixed output size; the framebuffer texture and every readback use these dimensions.
    */
   private final int width, height;
   private final FrameRenderedListener frameCallback;

   /**
    * Filter chain in execution order; configure and process both walk it front to back, each
    * filter consuming the previous one's output.
    */
   private List<FrameFilter> programs = new ArrayList<>();
   /**
    * Maps an interface to the filter that implements it; several keys can share one filter
    * instance.
    */
   private final Map<Class<?>, Object> services = new LinkedHashMap<>();

   private VideoTrack format;
   private CGLTypes.CGLContextObj context;
   private CGLTypes.CGLPixelFormatObj pixelFormat;
   private int framebuffer;
   private int texture;

   public CglVideoRenderer(int width, int height, FrameRenderedListener frameCallback) {
      this.width = width;
      this.height = height;
      this.frameCallback = frameCallback;
      // Uploader goes first so later filters work on uploaded frames; the histogram stage is added
      // only when the platform supports it, so FrameSink may be absent.
      programs.add(new IOSurfaceUploader());
      if (HistogramAccelerator.isSupported()) {
         HistogramAccelerator programLevels = new HistogramAccelerator();
         programs.add(programLevels);
         services.put(FrameSink.class, programLevels);
      }
      GlVideoRenderer videoFilter = new GlVideoRenderer();
      services.put(PlayerControls.class, videoFilter);
      programs.add(videoFilter);
      services.put(FieldOrderHolder.class, videoFilter);
      services.put(Pausable.class, videoFilter);
      services.put(PlaybackFlags.class, videoFilter);
      LetterboxOverlay programLetterbox = new LetterboxOverlay();
      programs.add(programLetterbox);
      services.put(Renderer.class, programLetterbox);
      RectOverlay programRect = new RectOverlay();
      programs.add(programRect);
   }

   static {
      // Runs once at class load; a missing library is logged and rethrown, so class initialization
      // fails instead of leaving native calls unbound.
      try {
         System.load(ClassLookup.lookup(CglVideoRenderer.class, "libplayer.dylib"));
      } catch (IllegalArgumentException ex) {
         logger.error("Native library 'libplayer.dylib' not found", ex);
         throw ex;
      }
   }

   private void configureRenderProgram() {
      VideoTrackBuilder metadataArg = new VideoTrackBuilder();
      metadataArg.setTrack(format);
      // The track's profile and level values are stored as RenderSize metadata on the configured
      // track.
      RenderSize dim = new RenderSize(format.getProfile(), format.getLevel());
      metadataArg.setMetadata(RenderSize.class, dim);
      pixelFormat = createPixelFormat();
      context = createContext(pixelFormat);
      // The context must be current before any GL call, including framebuffer creation and the
      // filters' configure.
      CGLCurrent.CGLSetCurrentContext(context);
      createFramebuffer();
      try {
         GL.clearColor(0f, 0f, 0f, 1f);
         VideoTrack ourVideoTrack = metadataArg.build();
         for (FrameFilter child : programs) {
            // Each filter receives the track as transformed by the filters before it.
            ourVideoTrack = child.configure(ourVideoTrack);
         }
      } catch (Exception e) {
         logger.error("Failed configuring render program", e);
      }
      // Clearing the current context leaves no context bound to this thread between calls.
      CGLCurrent.CGLSetCurrentContext(null);
   }

   public static CGLTypes.CGLPixelFormatObj createPixelFormat() {
      // Choose the appropriate attributes for the pixel format
      IntPointer pixelFormatAttributes = IntPointer.of(
            kCGLPFAColorSize.value(), 24,
            kCGLPFAAlphaSize.value(), 8,
            kCGLPFAAccelerated.value(),
            kCGLPFANoRecovery.value(),
            kCGLPFAOpenGLProfile.value(), kCGLOGLPVersion_3_2_Core.value(),
            0
      );
      Pointer pixelFormatStorage = STDLib.allocateZeroed(1L, CGLPixelFormatObj.SIZEOF)
            .asPointer(CGLPixelFormatObj.class);
      IntPointer pixelFormatCountStorage = IntPointer.allocate();
      CGLTypes.CGLError error = OpenGL.CGLChoosePixelFormat(
            pixelFormatAttributes, pixelFormatStorage, pixelFormatCountStorage);
      // Any CGL error aborts with IllegalStateException carrying the error value.
      if (error != kCGLNoError) {
         throw new IllegalStateException("Failed to create cglPixelFormat: " + error);
      }
      // The object is read out before the native temporaries are freed, since it lives in that
      // storage.
      CGLPixelFormatObj pixelFormat = (CGLPixelFormatObj) pixelFormatStorage.get();
      STDLib.free(pixelFormatAttributes);
      STDLib.free(pixelFormatStorage);
      STDLib.free(pixelFormatCountStorage);
      return pixelFormat;
   }

   public static CGLTypes.CGLContextObj createContext(CGLTypes.CGLPixelFormatObj pixelFormat) {
      Pointer contextStorage = STDLib.allocateZeroed(1L, CGLContextObj.SIZEOF)
            .asPointer(CGLContextObj.class);
      // A null share context means this context shares no GL objects with any other.
      CGLTypes.CGLError error = OpenGL.CGLCreateContext(pixelFormat, null, contextStorage);
      if (error != kCGLNoError) {
         throw new IllegalStateException("Failed to create cglContext: " + error);
      }
      CGLContextObj context = (CGLContextObj) contextStorage.get();
      STDLib.free(contextStorage);
      return context;
   }

   private void createFramebuffer() {
      // Create the frame buffer
      framebuffer = GL.genFramebuffer();
      GL.bindFramebuffer(FramebufferTarget.GL_FRAMEBUFFER, framebuffer);

      // Create the texture that we will render to
      texture = GL.genTexture();
      GL.bindTexture(TextureTarget.GL_TEXTURE_2D, texture);
      GL.texParameter(
            TextureTarget.GL_TEXTURE_2D,
            TextureParameter.GL_TEXTURE_MIN_FILTER,
            FilterMode.GL_LINEAR);
      GL.texParameter(
            TextureTarget.GL_TEXTURE_2D,
            TextureParameter.GL_TEXTURE_MAG_FILTER,
            FilterMode.GL_LINEAR);
      // Allocates width by height RGBA8 storage with no initial data; filters draw into it through
      // the framebuffer.
      GL.texImage2D(
            TextureTarget.GL_TEXTURE_2D,
            0,
            InternalFormat.GL_RGBA8,
            width,
            height,
            0,
            GlPixelFormat.GL_RGBA,
            PixelType.GL_UNSIGNED_BYTE,
            null
      );

      // Attach the texture to the frame buffer
      GL.framebufferTexture2D(
            FramebufferTarget.GL_FRAMEBUFFER,
            FramebufferAttachment.GL_COLOR_ATTACHMENT0,
            TextureTarget.GL_TEXTURE_2D,
            texture,
            0
      );

      // Sanity check
      FramebufferStatus framebufferStatus = GL.checkFramebufferStatus(FramebufferTarget.GL_FRAMEBUFFER);
      if (framebufferStatus != FramebufferStatus.GL_FRAMEBUFFER_COMPLETE) {
         throw new IllegalStateException("Incomplete framebuffer");
      }

      // Unbind the framebuffer
      GL.bindFramebuffer(FramebufferTarget.GL_FRAMEBUFFER, 0);
   }

   /**
    * Draw the scene to the {@link CGLContextObj}
    */
   private void drawFrame(MediaBuffer m, int drawWidth, int drawHeight) {
      CGLCurrent.CGLSetCurrentContext(context);
      GL.bindFramebuffer(FramebufferTarget.GL_FRAMEBUFFER, framebuffer);
      try {
         // A null frame clears the target to the black set in configureRenderProgram and skips the
         // listener entirely.
         if (m == null) {
            GL.clear(ClearMask.GL_COLOR_BUFFER_BIT);
            return;
         }
         MediaBufferBuilder builder = MediaBufferBuilder.of(m, MetadataMode.PROPAGATE);
         builder.setMetadata(MediaTrack.class, m.get(MediaTrack.class));
         builder.setMetadata(FrameParams.class, m.get(FrameParams.class));
         RenderSize dim = new RenderSize(drawWidth, drawHeight);
         // Draw size travels as metadata so filters can size their output to the target.
         builder.setMetadata(RenderSize.class, dim, MetadataMode.PROPAGATE);
         MediaBuffer rendered = builder.build();
         for (FrameFilter child : programs) {
            MediaBuffer filtered = child.process(rendered);
            // Each intermediate buffer is released right after the next filter consumes it, so
            // every buffer in the chain is released exactly once.
            rendered.release();
            rendered = filtered;
         }
         OpenGL.CGLFlushDrawable(CGLCurrent.CGLGetCurrentContext());
         GL.bindTexture(TextureTarget.GL_TEXTURE_2D, texture);
         // Readback length is width times height times bytes per pixel; at 4 bytes, 1920x1080
         // needs 8,294,400 bytes.
         ByteBuffer bitmap = GL.getTexImage(TextureTarget.GL_TEXTURE_2D, 0, GlPixelFormat.GL_BGRA, PixelType.GL_UNSIGNED_BYTE, drawWidth * drawHeight * PixelFormat.BGRA.getBytesPerPixel());
         GL.bindTexture(TextureTarget.GL_TEXTURE_2D, 0);
         // Create a new media buffer
         MediaBufferBuilder copyBuilder = new MediaBufferBuilder();
         VideoFrameBuilder frameBuilder = new VideoFrameBuilder();
         frameBuilder.setFrameType(PictureType.I);
         frameBuilder.setKeyFrame(true);
         // Timing comes from the last filtered buffer, while rate, time base and aspect ratio come
         // from the source track set in setSource.
         frameBuilder.setPts(rendered.getPts());
         frameBuilder.setFrameRate(format.getFrameRate());
         frameBuilder.setWidth(drawWidth);
         frameBuilder.setHeight(drawHeight);
         frameBuilder.setPixelFormat(PixelFormat.BGRA);
         // A single packed plane whose stride is one row of BGRA pixels.
         frameBuilder.setLineSizes(new int[]{drawWidth * PixelFormat.BGRA.getBytesPerPixel()});
         frameBuilder.setTimeBase(format.getTimeBase());
         frameBuilder.setAspectRatio(format.getAspectRatio());
         frameBuilder.setDuration(rendered.getDuration());
         rendered.release();
         copyBuilder.setMetadata(FrameParams.class, frameBuilder.build());
         copyBuilder.setBuffers(bitmap);
         // Releasing the output buffer frees the native bitmap through STDLib.
         copyBuilder.setDisposable(() -> STDLib.free(Pointer.fromByteBuffer(bitmap)));
         MediaBuffer render3 = copyBuilder.build();
         // The listener gets both the original input and the rendered copy.
         frameCallback.onFrameRendered(m, render3);
         render3.release();
      } catch (Exception e) {
         // Errors drop the frame after logging; the finally block still unbinds and releases the
         // context.
         logger.error("drawInCGLContext failed: ", e);
      } finally {
         GL.bindFramebuffer(FramebufferTarget.GL_FRAMEBUFFER, 0);
         CGLCurrent.CGLSetCurrentContext(null);
      }
   }

   @Override
   public void setSource(VideoTrack track) {
      logger.debug("Initializing video renderer with pixel format: {}", track.getPixelFormat());
      this.format = track;
      // Must run before the first accept, since drawFrame reads format and needs the context and
      // framebuffer built here.
      configureRenderProgram();
   }

   @Override
   public final void accept(MediaBuffer frame) {
      // Always renders at the constructor size, matching the texture allocated in
      // createFramebuffer.
      drawFrame(frame, width, height);
   }

   @Override
   public <T> T getService(Class<T> type) {
      // Returns null for any type that was never registered in the constructor.
      return (T) services.get(type);
   }

   @Override
   public void dispose() {
      // A null context means setSource never ran, so there are no GL objects to release.
      if (context != null) {
         CGLCurrent.CGLSetCurrentContext(context);
         // Filters are disposed first, while the context is still current and valid.
         programs.forEach(Disposable::dispose);
         GL.bindFramebuffer(FramebufferTarget.GL_FRAMEBUFFER, framebuffer);
         GL.deleteFramebuffer(framebuffer);
         GL.deleteTexture(texture);
         OpenGL.CGLDestroyPixelFormat(pixelFormat);
         OpenGL.CGLDestroyContext(context);
         CGLCurrent.CGLSetCurrentContext(null);
      }
   }
}
