/*
 * Creates one rectangle texture per plane of the track's pixel format and publishes their ids in
 * the returned track as a ValueArray, which GlVideoRenderer.configure reads. process then loads
 * each buffer's IOSurfaceRef into those textures and returns the buffer after retain().
 * uploadFrame dispatches on the buffer's format: NV12 goes to a luma texture and a two-channel
 * chroma texture, packed formats to one texture, planar YUV to one single-channel texture per
 * plane. RGB24 is copied from locked surface memory into storage allocated in configure; every
 * other format is attached with CGLIOSurface.texImageFromIOSurface. configure must precede
 * process, and dispose deletes the textures.
 */
package de.lanteno.media.player.hwaccel;

import de.lanteno.apple.frameworks.jni.iosurface.IOSurfaceAPI;
import de.lanteno.apple.frameworks.jni.iosurface.IOSurfaceAPI.IOSurfaceRef;
import de.lanteno.apple.frameworks.jni.opengl.CGLCurrent;
import de.lanteno.apple.frameworks.jni.opengl.CGLIOSurface;
import de.lanteno.media.codec.MediaBuffer;
import de.lanteno.media.codec.PixelFormat;
import de.lanteno.media.av.info.FrameParams;
import de.lanteno.media.av.info.VideoTrack;
import de.lanteno.media.av.g.builder.FrameContextBuilder;
import de.lanteno.media.av.opengl.GL;
import de.lanteno.media.av.opengl.GlPixelFormat;
import de.lanteno.media.av.opengl.InternalFormat;
import de.lanteno.media.av.opengl.PixelStoreParameter;
import de.lanteno.media.av.opengl.PixelType;
import de.lanteno.media.av.opengl.TextureTarget;
import de.lanteno.media.av.opengl.TextureUnit;
import de.lanteno.media.player.hwaccel.BaseFilter;
import de.lanteno.media.player.filter.ValueArray;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IOSurfaceUploader
  extends BaseFilter
{

  private static Logger logger = LoggerFactory.getLogger(IOSurfaceUploader.class);

  /**
   * Owned by this class and deleted in dispose.
   */
  private int[] textureIds;

  @Override
  public VideoTrack configure(VideoTrack frameContext) 
  {
    // At least one texture, so the packed paths, which always use textureIds[0], have an index 0.
    textureIds = new int[Math.max(1, frameContext.getPixelFormat().getPlanes())];
    for (int i = 0; i < textureIds.length; i++)
    {
      textureIds[i] = GL.genTexture();
    }

    // RGB24 needs storage allocated now because uploadTexture fills it with texSubImage2D, which
    // writes only into existing storage; null data allocates without contents.
    if (frameContext.getPixelFormat() == PixelFormat.RGB24)
    {
      GL.bindTexture(TextureTarget.GL_TEXTURE_RECTANGLE_ARB, textureIds[0]);
      GL.texImage2D(TextureTarget.GL_TEXTURE_RECTANGLE_ARB,
        0,
        InternalFormat.GL_RGB8,
        frameContext.getProfile(),
        frameContext.getLevel(),
        0,
        GlPixelFormat.GL_RGB,
        PixelType.GL_UNSIGNED_BYTE,
        null);
      GL.bindTexture(TextureTarget.GL_TEXTURE_RECTANGLE_ARB, 0);
    }

    // The returned track is the input track plus the texture ids.
    FrameContextBuilder builder = new FrameContextBuilder();
    builder.setTrack(frameContext);
    builder.set(ValueArray.class, new ValueArray(textureIds));
    return builder.build();
  }

  @Override
  public MediaBuffer process(MediaBuffer buffer)
  {
    uploadFrame(buffer);
    return buffer.retain();
  }

  //the contract is that a media buffer contains an IOSurfaceRef
  private void uploadFrame(MediaBuffer buffer)
  {
    // Dispatch follows each buffer's own FrameParams format, not the configured one; formats not
    // listed reach the throw.
    FrameParams metadata = buffer.get(FrameParams.class);
    switch (metadata.getPixelFormat())
    {
      case NV12:
        uploadNv12(buffer);
        return;
      case UYVY422:
      case ARGB:
      case RGBA:
      case BGRA:
      case RGB24:
        uploadPackedRgb(buffer);
        return;
      case YUV420P:
      case YUV422P:
      case YUV444P:
      case YUV420P10LE:
      case YUV422P10LE:
      case YUV444P10LE:
        uploadPlanarYuv(buffer);
        return;
      default:
        break;
    }
    throw new IllegalArgumentException("Unsupported buffer format: "+metadata.getPixelFormat());
  }

  private void uploadPlanarYuv(MediaBuffer buffer)
  {
    FrameParams metadata = buffer.get(FrameParams.class);
    int width = metadata.getWidth();
    int height = metadata.getHeight();
    PixelFormat frameFormat = metadata.getPixelFormat();
    IOSurfaceRef ioSurface = buffer.get(IOSurfaceRef.class);

    // Formats with 10 or more bits per sample use 16-bit single-channel textures, the others
    // 8-bit.
    boolean hbd = frameFormat.getBitsPerSample() >= 10;
    InternalFormat glInternalFormat = hbd ? InternalFormat.GL_R16 : InternalFormat.GL_R8;
    PixelType glTextureType = hbd ? PixelType.GL_UNSIGNED_SHORT : PixelType.GL_UNSIGNED_BYTE;

    // Plane i goes to unit i, texture i and surface plane i.
    for (int i = 0, planes = frameFormat.getPlanes(); i < planes; i++)
    {
      int planeWidth = frameFormat.getPlaneWidth(i, width);
      int planeHeight = frameFormat.getPlaneHeight(i, height);

      GL.activeTexture(TextureUnit.values()[i]);
      GL.bindTexture(TextureTarget.GL_TEXTURE_RECTANGLE_ARB, textureIds[i]);
      uploadTexture(planeWidth, planeHeight, glInternalFormat, GlPixelFormat.GL_RED, glTextureType, ioSurface, i);
    }
  }

  private void uploadNv12(MediaBuffer buffer)
  {
    FrameParams metadata = buffer.get(FrameParams.class);
    int width = metadata.getWidth();
    int height = metadata.getHeight();
    PixelFormat frameFormat = metadata.getPixelFormat();
    IOSurfaceRef ioSurface = buffer.get(IOSurfaceRef.class);

    GL.activeTexture(TextureUnit.GL_TEXTURE0);
    GL.bindTexture(TextureTarget.GL_TEXTURE_RECTANGLE_ARB, textureIds[0]);
    uploadTexture(width, height, InternalFormat.GL_R8, GlPixelFormat.GL_RED, PixelType.GL_UNSIGNED_BYTE, ioSurface, 0);
    GL.bindTexture(TextureTarget.GL_TEXTURE_RECTANGLE_ARB, 0);

    // The second plane goes to a two-channel texture, one channel per interleaved chroma sample,
    // sized by the format's plane-1 dimensions.
    GL.activeTexture(TextureUnit.GL_TEXTURE1);
    GL.bindTexture(TextureTarget.GL_TEXTURE_RECTANGLE_ARB, textureIds[1]);
    width = frameFormat.getPlaneWidth(1, width);
    height = frameFormat.getPlaneHeight(1, height);
    uploadTexture(width, height, InternalFormat.GL_RG8, GlPixelFormat.GL_RG, PixelType.GL_UNSIGNED_BYTE, ioSurface, 1);
    GL.bindTexture(TextureTarget.GL_TEXTURE_RECTANGLE_ARB, 0);
  }

  private void uploadPackedRgb(MediaBuffer buffer)
  {
    FrameParams metadata = buffer.get(FrameParams.class);
    int width = metadata.getWidth();
    int height = metadata.getHeight();
    IOSurfaceRef ioSurface = buffer.get(IOSurfaceRef.class);

    InternalFormat glInternalFormat;
    GlPixelFormat glFormat;
    PixelType glType;

    if (logger.isTraceEnabled())
    {
      logger.trace("VideoFramePixelFormat: " + metadata.getPixelFormat());
    }

    // ARGB, RGBA and BGRA all use the same BGRA format and type; UYVY uses an Apple 4:2:2 format
    // on one texture.
    switch (metadata.getPixelFormat())
    {
      case UYVY422:
        glInternalFormat = InternalFormat.GL_RGB8;
        glFormat = GlPixelFormat.GL_RGB_422_APPLE;
        glType = PixelType.GL_UNSIGNED_SHORT_8_8_APPLE;
        break;
      case ARGB:
      case RGBA:
      case BGRA:
        glInternalFormat = InternalFormat.GL_RGBA8;
        glFormat = GlPixelFormat.GL_BGRA;
        glType = PixelType.GL_UNSIGNED_INT_8_8_8_8_REV;
        break;
      case RGB24:
        glInternalFormat = InternalFormat.GL_RGBA8;
        glFormat = GlPixelFormat.GL_RGB;
        glType = PixelType.GL_UNSIGNED_BYTE;
        break;
      default:
        throw new IllegalArgumentException("Unsupported pixel format: " + metadata.getPixelFormat());
    }

    GL.activeTexture(TextureUnit.GL_TEXTURE0);
    GL.bindTexture(TextureTarget.GL_TEXTURE_RECTANGLE_ARB, textureIds[0]);
    uploadTexture(width, height, glInternalFormat, glFormat, glType, ioSurface, 0);
    GL.bindTexture(TextureTarget.GL_TEXTURE_RECTANGLE_ARB, 0);
  }

  /**
   * Loads one plane into the texture bound on the active unit; the CGL path uses the calling
   * thread's current context.
   */
  private void uploadTexture(int width, 
                             int height, 
                             InternalFormat internalFormat,
                             GlPixelFormat format,
                             PixelType type,
                             IOSurfaceRef ioSurface,
                             int plane)
  {
    if (logger.isTraceEnabled())
    {
      logger.trace("GLTextureFormat: "+format);
      logger.trace(IOSurfaceAPI.describe(ioSurface));
    }

    // Only RGB24 reaches this branch: the surface is locked read-only, its memory wrapped up to
    // the allocation size and copied on the CPU.
    if (format == GlPixelFormat.GL_RGB)
    {
      IOSurfaceAPI.IOSurfaceLock(ioSurface, IOSurfaceAPI.lockReadOnly, null);
      ByteBuffer pixels = IOSurfaceAPI.IOSurfaceGetBaseAddress(ioSurface).asByteBuffer(IOSurfaceAPI.IOSurfaceGetAllocSize(ioSurface));
      long bytesPerRow = IOSurfaceAPI.IOSurfaceGetBytesPerRow(ioSurface);
      long bytesPerElement = IOSurfaceAPI.IOSurfaceGetBytesPerElement(ioSurface);

      // Row length in pixels skips row padding, e.g. 5760 bytes per row at 3 bytes per element
      // gives 1920; it is reset to 0 afterwards so later uploads read tightly packed rows.
      GL.pixelStore(PixelStoreParameter.GL_UNPACK_ROW_LENGTH, (int)(bytesPerRow / bytesPerElement));
      GL.texSubImage2D(TextureTarget.GL_TEXTURE_RECTANGLE_ARB, 0, 0, 0, width, height, format, type, pixels);
      GL.pixelStore(PixelStoreParameter.GL_UNPACK_ROW_LENGTH, 0);

      // Unlocks with the same options the lock used.
      IOSurfaceAPI.IOSurfaceUnlock(ioSurface, IOSurfaceAPI.lockReadOnly, null);
    }
    else
    {
      CGLIOSurface.texImageFromIOSurface(CGLCurrent.CGLGetCurrentContext(),
        TextureTarget.GL_TEXTURE_RECTANGLE_ARB,
        internalFormat,
        width,
        height,
        format,
        type,
        ioSurface,
        plane);
    }
  }

  /**
   * GlVideoRenderer holds these same ids, so they are no longer valid for it afterwards; nulling
   * the array makes a repeated call a no-op.
   */
  @Override
  public void dispose()
  {
    if (textureIds != null)
    {
      for (int textureId : textureIds)
      {
        GL.deleteTexture(textureId);
      }
      textureIds = null;
    }
  }

}
