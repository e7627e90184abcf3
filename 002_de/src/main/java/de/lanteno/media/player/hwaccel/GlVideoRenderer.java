/*
 * Draws decoded video frames, held in one rectangle texture per plane, onto the window through a
 * shader program built at configure time. It also exposes zoom, pan, fit-to-window, field-order,
 * zebra and flip controls. configure releases earlier objects, generates shader source with
 * #define lines chosen from the pixel format and color range, sets the color-conversion uniforms,
 * and creates the vertex buffer and vertex array. process runs per frame: under stateLock it
 * rebuilds the quad when needed, then binds the textures, sets the uniforms and attaches a
 * DecoderConfig describing the geometry to the outgoing buffer. The control methods share
 * position, scale, fitToWindow and frameSize with process through the same lock, and read
 * windowSize and frameContext, so configure must run first.
 */
package de.lanteno.media.player.hwaccel;

import de.lanteno.base.LineSeparators;
import de.lanteno.jni.FloatPointer;
import de.lanteno.media.codec.ColorConverter2;
import de.lanteno.media.codec.ColorMatrix;
import de.lanteno.media.codec.ColorRange;
import de.lanteno.media.codec.ColorRange2;
import de.lanteno.media.codec.ColorRange3;
import de.lanteno.media.codec.Dimension2;
import de.lanteno.media.codec.MediaBuffer;
import de.lanteno.media.codec.MediaBufferBuilder;
import de.lanteno.media.codec.MetadataMode;
import de.lanteno.media.codec.PixelFormat;
import de.lanteno.media.codec.PointF;
import de.lanteno.media.av.info.VideoTrack;
import de.lanteno.media.av.opengl.BufferObject;
import de.lanteno.media.av.opengl.BufferTarget;
import de.lanteno.media.av.opengl.BufferUsage;
import de.lanteno.media.av.opengl.ClearMask;
import de.lanteno.media.av.opengl.DataType;
import de.lanteno.media.av.opengl.FilterMode;
import de.lanteno.media.av.opengl.GL;
import de.lanteno.media.av.opengl.PrimitiveMode;
import de.lanteno.media.av.opengl.ShaderAttribute;
import de.lanteno.media.av.opengl.ShaderProgram;
import de.lanteno.media.av.opengl.ShaderUniform;
import de.lanteno.media.av.opengl.TextureParameter;
import de.lanteno.media.av.opengl.TextureTarget;
import de.lanteno.media.av.opengl.TextureUnit;
import de.lanteno.media.av.opengl.VertexArray;
import de.lanteno.media.av.opengl.VertexAttribute;
import de.lanteno.media.player.ChangeListener2;
import de.lanteno.media.player.FieldOrder;
import de.lanteno.media.player.FieldOrderHolder;
import de.lanteno.media.player.ListenerList;
import de.lanteno.media.player.Pausable;
import de.lanteno.media.player.PlaybackFlags;
import de.lanteno.media.player.PlayerControls;
import de.lanteno.media.player.ScaleListener;
import de.lanteno.media.player.hwaccel.BaseFilter;
import de.lanteno.media.player.filter.DecoderConfig;
import de.lanteno.media.player.filter.ValueArray;
import de.lanteno.media.player.osx.RenderSize;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class GlVideoRenderer
  extends BaseFilter
  implements
    Pausable,
    FieldOrderHolder,
    PlaybackFlags,
    PlayerControls
{

  private static final String vertexShaderPath = "de/lanteno/media/player/hwaccel/videoframe_vs.glsl";
  private static final String fragmentShaderPath = "de/lanteno/media/player/hwaccel/render_fs.glsl";

  /**
   * Track from the last configure; its getRefFrames() and getDelay() are the unscaled extents
   * behind every scale and position calculation.
   */
  private VideoTrack frameContext;

  /**
   * One id per plane, read from the track's ValueArray; id i is always paired with texture unit i,
   * and dispose here does not delete them.
   */
  private int[] textureIds;
  private ShaderProgram program;
  private VertexArray vertexArray;
  private BufferObject vertexBuffer;
  private RenderSize windowSize;
  /**
   * Visible frame size in window pixels, centered by buildVertices; recomputed whenever process
   * rebuilds.
   */
  private Dimension2 frameSize;

  /**
   * Guards needsRebuild, fitToWindow, position, scale, windowSize and frameSize between the
   * control methods and process.
   */
  private Lock stateLock = new ReentrantLock();

  /**
   * Starts true so the first processed frame builds its geometry even when the render size equals
   * the configured one.
   */
  private boolean needsRebuild = true;

  private List<ScaleListener> scaleListeners = new CopyOnWriteArrayList<>();
  /**
   * Pan offset as a fraction of the scaled frame; clampPosition keeps each axis within 0 and
   * (scaled extent - visible) / scaled extent.
   */
  private PointF position;
  /**
   * Ratio of on-screen size to the getRefFrames()/getDelay() extent; changes go through
   * updateScale so listeners are told.
   */
  private float scale = 1;

  private boolean fitToWindow = true;

  private ShaderUniform offsetUniform;
  private ShaderUniform scaleUniform;

  private FieldOrder deinterlaceMode = FieldOrder.OFF;
  private ShaderUniform deinterlaceModeUniform;

  private ListenerList<FieldOrder> state = new ListenerList<>();

  private boolean zebraEnabled;
  private ShaderUniform zebraUniform;

  /**
   * Both flip flags are read only by buildVertices, so a change shows once the quad is next
   * rebuilt.
   */
  private boolean flipHorizontal;
  private boolean flipVertical;

  @Override
  public VideoTrack configure(VideoTrack frameContext)
  {
    // Releases the previous program, buffer and vertex array so reconfiguring does not leave them
    // allocated.
    dispose();
    windowSize = frameContext.get(RenderSize.class);
    position = new PointF();

    fitToWindow = true;
    frameSize = windowSize.computeFrameSize(frameContext.getDecodeTimeBase());

    this.frameContext = frameContext;

    PixelFormat pixelFormat = frameContext.getPixelFormat();
    // The target range depends on the source bits: an 8-bit source converts to full 8-bit, any
    // other depth to full 10-bit, which also makes DEPTH_SCALE 64.0 instead of 1.
    ColorRange colorRangeFrom = ColorRange.of(pixelFormat, ColorRange3.orDefault(frameContext.getColorRange()));
    ColorRange2 colorRangeTo = colorRangeFrom.getBits() == 8 ? ColorRange2.FULL_8 : ColorRange2.FULL_10;
    ColorMatrix colorMatrix = ColorMatrix.orDefault(frameContext.getColorMatrix());

    // GLSL requires #version on the first line, so the defines sit between it and the resource
    // body.
    String fragmentShaderDef =
      "#version 150" + LineSeparators.newline() +
      "#define " + pixelFormatDefine(pixelFormat) + LineSeparators.newline() +
      "#define DEPTH_SCALE " + (colorRangeTo.getBitDepth() == 10 ? 64.0f : 1) + LineSeparators.newline() +
      readResource(fragmentShaderPath);

    StringBuilder vertexShaderDef = new StringBuilder();
    vertexShaderDef.append("#version 150").append(LineSeparators.newline());
    vertexShaderDef.append("#define ").append(pixelFormatDefine(pixelFormat)).append(LineSeparators.newline());
    {
      // CHROMA_WSCALE is 2^-chromaShiftX, so a shift of 1 gives 0.5 and a shift of 0 gives 1.0;
      // the braces keep each scale local.
      float scale = (float)Math.pow(2, -pixelFormat.chromaShiftX);
      vertexShaderDef.append("#define CHROMA_WSCALE " + Float.toString(scale)).append(LineSeparators.newline());
    }
    {
      float scale = (float)Math.pow(2, -pixelFormat.chromaShiftY);
      vertexShaderDef.append("#define CHROMA_HSCALE " + Float.toString(scale)).append(LineSeparators.newline());
    }
    vertexShaderDef.append(readResource(vertexShaderPath));

    program = ShaderProgram.create(vertexShaderDef.toString(), fragmentShaderDef);
    // The program must be in use before its uniforms are set below.
    program.use();

    // Only the YUV formats need the conversion matrix and zero points; the four RGB formats skip
    // these uniforms.
    if (pixelFormat != PixelFormat.ARGB &&
        pixelFormat != PixelFormat.RGBA &&
        pixelFormat != PixelFormat.BGRA &&
        pixelFormat != PixelFormat.RGB24)
    {
      program.uniform("coef").set(ColorConverter2.toFloatMatrix(colorMatrix, colorRangeFrom, colorRangeTo), true);
      program.uniform("lumaZero").set(colorRangeFrom.getBlackLevelNormalized());
      program.uniform("chromaZero").set(colorRangeFrom.getRangeNormalized());
      program.uniform("blackLevel").set(ColorRange2.FULL_8.getMinValueNormalized());
    }

    offsetUniform = program.uniform("offset");
    scaleUniform = program.uniform("scale");
    deinterlaceModeUniform = program.uniform("deinterlaceMode");
    zebraUniform = program.uniform("zebraEnabled");

    textureIds = frameContext.get(ValueArray.class).getValues();
    // Sampler inPlane i is pointed at unit i, matching process, which binds textureIds[i] to that
    // unit.
    for (int i = 0; i < textureIds.length; i++)
    {
      program.uniform("inPlane" + i).set(TextureUnit.values()[i].value);
    }

    float[] vertexData = buildVertices(frameContext.get(RenderSize.class), frameSize);

    // Dynamic usage because process re-uploads this buffer whenever the window size changes.
    vertexBuffer = BufferObject.create(BufferTarget.GL_ARRAY_BUFFER, vertexData, BufferUsage.GL_DYNAMIC_DRAW);
    vertexBuffer.bind();

    vertexArray = VertexArray.create();
    vertexArray.bind();

    ShaderAttribute inPosition = program.attribute("in_Position");
    // Each vertex is five floats (X, Y, Z, U, V); position takes the first three, and texture
    // coordinates start at byte offset 3 * 4, after them.
    vertexArray.bindAttribute(inPosition, new VertexAttribute(3, DataType.GL_FLOAT, false, (int)(5L * FloatPointer.ELEMENT_SIZE), 0));

    ShaderAttribute inTexCoordinate = program.attribute("in_TexCoordinate");
    vertexArray.bindAttribute(inTexCoordinate, new VertexAttribute(2, DataType.GL_FLOAT, false, (int)(5L * FloatPointer.ELEMENT_SIZE), 3 * 4));

    vertexArray.unbind();
    vertexBuffer.unbind();

    program.unuse();

    return frameContext;
  }

  @Override
  public MediaBuffer process(MediaBuffer buffer)
  {
    // The lock covers only the state snapshot; drawing below uses the local copies so controls are
    // not blocked during it.
    stateLock.lock();
    float scale, offsetX, offsetY;
    try
    {
      RenderSize renderSize = buffer.get(RenderSize.class);
      // Rebuilds when a control set needsRebuild or the render size changed since the last frame.
      if (needsRebuild || !renderSize.equals(windowSize))
      {
        needsRebuild = false;
        windowSize = renderSize;

        // Fit mode derives scale from the fitted width, e.g. 960 / 1920 gives 0.5.
        if (fitToWindow)
        {
          frameSize = renderSize.computeFrameSize(frameContext.getDecodeTimeBase());
          updateScale((float)frameSize.width / frameContext.getRefFrames());
        }
        else
        {
          // Zoomed mode caps the scaled extent at the window, e.g. scale 2 with getRefFrames()
          // 1920 gives 3840, capped to a 1280 window.
          int frameSizeX = (int) (frameContext.getRefFrames() * this.scale);
          int frameSizeY = (int) (frameContext.getDelay() * this.scale);

          frameSize = new Dimension2(
            Math.min(renderSize.width, frameSizeX),
            Math.min(renderSize.height, frameSizeY));
        }

        GL.viewport(0, 0, renderSize.width, renderSize.height);

        //Resize the vertices for the video.
        vertexBuffer.bind();
        float[] vertexData = buildVertices(renderSize, frameSize);
        vertexBuffer.upload(BufferTarget.GL_ARRAY_BUFFER, vertexData, BufferUsage.GL_DYNAMIC_DRAW);
        vertexBuffer.unbind();
      }

      // Re-clamped every frame because scale or frameSize may have changed since position was set.
      position = clampPosition(position.x, position.y);
      scale = this.scale;
      offsetX = position.x;
      offsetY = position.y;
    }
    finally
    {
      stateLock.unlock();
    }

    //GL#Begin
    GL.clear(ClearMask.GL_COLOR_BUFFER_BIT);
    for (int i = 0; i < textureIds.length; i++)
    {
      GL.activeTexture(TextureUnit.values()[i]);
      GL.bindTexture(TextureTarget.GL_TEXTURE_RECTANGLE_ARB, textureIds[i]);
      GL.texParameter(TextureTarget.GL_TEXTURE_RECTANGLE_ARB, TextureParameter.GL_TEXTURE_MIN_FILTER, FilterMode.GL_NEAREST);
      GL.texParameter(TextureTarget.GL_TEXTURE_RECTANGLE_ARB, TextureParameter.GL_TEXTURE_MAG_FILTER, FilterMode.GL_NEAREST);
    }

    vertexArray.bind();
    program.use();
    //profile: width, level: height
    offsetUniform.set(offsetX * frameContext.getProfile(), offsetY * frameContext.getLevel());
    // The uniform is the inverse of the zoom relative to getProfile()/getLevel(); when those equal
    // getRefFrames()/getDelay(), scale 2 yields 0.5.
    scaleUniform.set(
      1f / (scale * ((float)frameContext.getRefFrames() / frameContext.getProfile())),
      1f / (scale * ((float)frameContext.getDelay() / frameContext.getLevel())));

    //attach the geometry used for rendering to the outgoing buffer.
    MediaBufferBuilder builder = MediaBufferBuilder.of(buffer);
    // PROPAGATE carries the visible size, pan offset and scale used for this frame along with the
    // buffer.
    builder.setMetadata(DecoderConfig.class, new DecoderConfig(frameSize, new PointF(offsetX, offsetY), scale), MetadataMode.PROPAGATE);

    // Deinterlace mode and zebra are read without the lock and applied each frame, so a change
    // takes effect on the next one.
    deinterlaceModeUniform.set(deinterlaceMode.value);
    zebraUniform.set(zebraEnabled ? 1 : 0);
    program.setUniform(PrimitiveMode.GL_TRIANGLE_FAN, 0, 4);
    program.unuse();
    vertexArray.unbind();

    // Each unit is cleared again after the draw so that later users of these units start with
    // nothing bound.
    for (int i = 0; i < textureIds.length; i++)
    {
      GL.activeTexture(TextureUnit.values()[i]);
      GL.bindTexture(TextureTarget.GL_TEXTURE_RECTANGLE_ARB, 0);
    }
    //GL#End

    return builder.build();
  }

  /**
   * Callers hold stateLock. Example: scaled width 3840 with 1280 visible allows x up to 2560 /
   * 3840 ≈ 0.667; when the frame fits entirely, the upper bound is zero or negative and the result
   * is 0.
   */
  private PointF clampPosition(float x, float y)
  {
    float frameSizeX = frameContext.getRefFrames() * scale;
    float frameSizeY = frameContext.getDelay() * scale;

    return new PointF(
      Math.max(0, Math.min((frameSizeX - frameSize.width) / frameSizeX, x)),
      Math.max(0, Math.min((frameSizeY - frameSize.height) / frameSizeY, y)));
  }

  /**
   * Every planar YUV variant shares one define; any other format throws, so an unsupported track
   * fails in configure.
   */
  private static String pixelFormatDefine(PixelFormat pixelFormat)
  {
    switch (pixelFormat)
    {
      case NV12:
        return "FMT_NV12";
      case UYVY422:
        return "FMT_UYVY";
      case YUV420P:
      case YUV420P10LE:
      case YUV444P:
      case YUV444P10LE:
      case YUV422P:
      case YUV422P10LE:
        return "FMT_YUV_PLANAR";
      case ARGB:
        return "FMT_ARGB";
      case RGBA:
        return "FMT_RGBA";
      case BGRA:
        return "FMT_BGRA";
      case RGB24:
        return "FMT_RGB24";
      default:
        throw new IllegalArgumentException("Unsupported pixel format: " + pixelFormat);
    }
  }

  /**
   * Builds a quad centered in normalized device coordinates: with window 1280 and frame 960, posX
   * is 320 / 1280 - 1 = -0.75 and the width 1.5 reaches 0.75. U and V are in texels, spanning 0 to
   * frameSize, as rectangle textures use.
   */
  private float[] buildVertices(Dimension2 windowSize, Dimension2 frameSize)
  {
    float posX = (float)(windowSize.width - frameSize.width) / windowSize.width - 1f;
    float posY = (float)(windowSize.height - frameSize.height) / windowSize.height - 1f;

    float scaleX = frameSize.width * (2f / windowSize.width);
    float scaleY = frameSize.height * (2f / windowSize.height);

    /*
    Vertex and texture coordinates, OpenGL assumes 0,0 to be bottom left,
    while ffmpeg and DirectX assume 0,0 to be top left.
    */
    float[] res = new float[]
      {
        // X, Y, Z, U, V
        posX, posY, 0.0f, 0.0f, frameSize.height,
        posX + scaleX, posY, 0.0f, frameSize.width, frameSize.height,
        posX + scaleX, posY + scaleY, 0.0f, frameSize.width, 0.0f,
        posX, posY + scaleY, 0.0f, 0.0f, 0.0f
      };

    // Vertices are bottom-left, bottom-right, top-right, top-left, so swapping 0/3 and 1/2 flips
    // vertically and 0/1 with 3/2 flips horizontally.
    if (flipVertical)
    {
      swapTexCoords(res, 0, 3);
      swapTexCoords(res, 1, 2);
    }
    if (flipHorizontal)
    {
      swapTexCoords(res, 0, 1);
      swapTexCoords(res, 3, 2);
    }
    return res;
  }

  /**
   * Vertex n's U and V sit at n * 5 + 3 and n * 5 + 4.
   */
  private static void swapTexCoords(float[] vertex, int ref1, int ref2)
  {
    swapFloats(vertex, ref1 * 5 + 3, ref2 * 5 + 3);
    swapFloats(vertex, ref1 * 5 + 4, ref2 * 5 + 4);
  }

  private static void swapFloats(float[] array, int p1, int p2)
  {
    float tmp = array[p1];
    array[p1] = array[p2];
    array[p2] = tmp;
  }

  /**
   * Ignored in fit mode; window pixels are turned into fractions of the window, then clamped.
   */
  @Override
  public void setVideoSurface(PointF videoSurface)
  {
    stateLock.lock();
    try
    {
      if (fitToWindow)
        return;

      position = clampPosition(videoSurface.x / windowSize.width, videoSurface.y / windowSize.height);
    }
    finally
    {
      stateLock.unlock();
    }
  }

  /**
   * Inverse of setVideoSurface: the stored fractions times the current window size.
   */
  @Override
  public PointF getVideoSurface()
  {
    stateLock.lock();
    try
    {
      return new PointF(position.x * windowSize.width, position.y * windowSize.height);
    }
    finally
    {
      stateLock.unlock();
    }
  }

  @Override
  public float getBrightness()
  {
    stateLock.lock();
    try
    {
      return scale;
    }
    finally
    {
      stateLock.unlock();
    }
  }

  /**
   * Zooms about the window center by passing half the window size as the pivot.
   */
  @Override
  public void setScale(float value)
  {
    setColor(value, 0.5f * windowSize.width, 0.5f * windowSize.height);
  }

  /**
   * The fit-to-window scale capped at 1, e.g. 0.5 for a frame twice the fitted width, 1 for a
   * smaller frame.
   */
  @Override
  public float getContrast()
  {
    stateLock.lock();
    try
    {
      return Math.min(1, (float)windowSize.computeFrameSize(frameContext.getDecodeTimeBase()).width / frameContext.getRefFrames());
    }
    finally
    {
      stateLock.unlock();
    }
  }

  @Override
  public float getSaturation()
  {
    // Matches the upper limit setColor clamps the scale to.
    return 8;
  }

  @Override
  public void setColor(float scale, float pivotX, float pivotY)
  {
    stateLock.lock();
    try
    {
      float scaleToFitWindow = (float)windowSize.computeFrameSize(frameContext.getDecodeTimeBase()).width / frameContext.getRefFrames();
      // Clamps into [min(1, fit), 8]; with fit 0.5, a request of 0.2 becomes 0.5, equals the fit
      // value and switches to fit mode instead. setMuted locks again, which the ReentrantLock
      // allows on this thread.
      scale = Math.min(8, Math.max(scale, Math.min(1, scaleToFitWindow)));
      if (scale == scaleToFitWindow)
      {
        setMuted(true);
        return;
      }

      needsRebuild = true;
      fitToWindow = false;

      // computeOffset runs before updateScale, so the pivot is measured at the old zoom, then
      // mapped through the new extent to keep that point near the pivot.
      PointF offset = computeOffset(pivotX, pivotY);
      updateScale(scale);

      float frameSizeX = frameContext.getRefFrames() * this.scale;
      float frameSizeY = frameContext.getDelay() * this.scale;

      position = clampPosition(
        Math.abs(offset.x - (pivotX / frameSizeX)),
        Math.abs(offset.y - (pivotY / frameSizeY)));
    }
    finally
    {
      stateLock.unlock();
    }
  }

  /**
   * Uses the current scale and frameSize; the border is half the unused window, and the result is
   * the fraction of the scaled frame under the pivot plus the existing pan.
   */
  private PointF computeOffset(float pivotX, float pivotY)
  {
    float frameSizeX = frameContext.getRefFrames() * scale;
    float frameSizeY = frameContext.getDelay() * scale;

    float borderX = (windowSize.width - frameSize.width) * 0.5f;
    float borderY = (windowSize.height - frameSize.height) * 0.5f;

    float offsetX = Math.min(1, Math.max(0, (pivotX - borderX)) / frameSizeX);
    float offsetY = Math.min(1, Math.max(0, (pivotY - borderY)) / frameSizeY);

    return new PointF(
      offsetX + position.x,
      offsetY + position.y);
  }

  /**
   * Resets pan and scale from the current frameSize and forces a rebuild; when true, process
   * recomputes frameSize and scale on the next frame.
   */
  @Override
  public void setMuted(boolean scaleToFitWindow)
  {
    stateLock.lock();
    needsRebuild = true;
    fitToWindow = scaleToFitWindow;
    position = new PointF();
    updateScale((float)frameSize.width / frameContext.getRefFrames());
    stateLock.unlock();
  }

  /**
   * Listeners fire only on a real change, synchronously, and from every shown caller while
   * stateLock is held.
   */
  private void updateScale(float scale)
  {
    if (scale != this.scale)
    {
      this.scale = scale;
      scaleListeners.forEach(listener -> listener.scaleChanged(this.scale));
    }
  }

  @Override
  public boolean isMuted()
  {
    stateLock.lock();
    try
    {
      return fitToWindow;
    }
    finally
    {
      stateLock.unlock();
    }
  }

  /**
   * The copy-on-write list lets listeners be added or removed while a notification is running.
   */
  @Override
  public void addScaleListener(ScaleListener listener)
  {
    scaleListeners.add(listener);
  }

  @Override
  public void removeScaleListener(ScaleListener listener)
  {
    scaleListeners.remove(listener);
  }

  @Override
  public void setZebraEnabled(boolean zebraEnabled)
  {
    this.zebraEnabled = zebraEnabled;
  }

  @Override
  public boolean isZebraEnabled()
  {
    return zebraEnabled;
  }

  /**
   * Nulls each reference so a repeated call, including the one at the start of configure, skips
   * it.
   */
  @Override
  public void dispose()
  {
    if (program != null)
    {
      program.dispose();
      program = null;
    }
    if (vertexBuffer != null)
    {
      vertexBuffer.dispose();
      vertexBuffer = null;
    }
    if (vertexArray != null)
    {
      vertexArray.dispose();
      vertexArray = null;
    }
  }

  @Override
  public void setFieldOrder(FieldOrder mode)
  {
    deinterlaceMode = mode;
    // Registered field-order listeners are notified on the caller's thread.
    state.notifyChanged(deinterlaceMode, mode);
  }

  @Override
  public FieldOrder getFieldOrder()
  {
    return deinterlaceMode;
  }

  @Override
  public void addFieldOrderListener(ChangeListener2<FieldOrder> listener)
  {
    state.addListener(listener);
  }

  @Override
  public void removeFieldOrderListener(ChangeListener2<FieldOrder> listener)
  {
    state.removeListener(listener);
  }

  @Override
  public void setFlipHorizontal(boolean flipHorizontal)
  {
    this.flipHorizontal = flipHorizontal;
  }

  @Override
  public boolean isFlipHorizontal()
  {
    return flipHorizontal;
  }

  @Override
  public void setFlipVertical(boolean flipVertical)
  {
    this.flipVertical = flipVertical;
  }

  @Override
  public boolean isFlipVertical()
  {
    return flipVertical;
  }

}
