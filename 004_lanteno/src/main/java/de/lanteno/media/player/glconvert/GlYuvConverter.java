/*
 * Converts each decoded frame into an RGBA rectangle texture. It uploads the frame's planes to
 * textures and draws a quad into an offscreen framebuffer, using a shader generated for the pixel
 * format. initialize creates the framebuffer and its output texture, builds the shader for the
 * stream format and publishes a GlTextureProvider token for that texture. For each frame that does
 * not already carry the token, process rebuilds the shader on a format change and resizes the quad
 * and output texture on a size change. It then uploads the planes, draws, and records size and
 * format for the next comparison. The deinterlace mode is written into a uniform at each draw.
 */
package de.lanteno.media.player.glconvert;

import com.google.common.collect.Lists;

import de.lanteno.apple.frameworks.jni.iosurface.IOSurfaceAPI;
import de.lanteno.apple.frameworks.jni.iosurface.IOSurfaceAPI.IOSurfaceRef;
import de.lanteno.apple.frameworks.jni.opengl.CGLCurrent;
import de.lanteno.apple.frameworks.jni.opengl.CGLIOSurface;
import de.lanteno.base.ChangeListener;
import de.lanteno.base.ChangeListeners;
import de.lanteno.base.LineSeparators;
import de.lanteno.jni.Library;
import de.lanteno.media.av.AvProfiler;
import de.lanteno.media.av.ColorConversion;
import de.lanteno.media.av.ColorLevels;
import de.lanteno.media.av.ColorMatrix;
import de.lanteno.media.av.ColorModel;
import de.lanteno.media.av.ColorRange2;
import de.lanteno.media.av.FrameBuilder;
import de.lanteno.media.av.LevelRange;
import de.lanteno.media.av.PixelFormat;
import de.lanteno.media.av.TimestampPolicy;
import de.lanteno.media.av.opengl.GL;
import de.lanteno.media.av.opengl.GLAttachment;
import de.lanteno.media.av.opengl.GLAttribute;
import de.lanteno.media.av.opengl.GLAttributeFormat;
import de.lanteno.media.av.opengl.GLBuffer;
import de.lanteno.media.av.opengl.GLBufferTarget;
import de.lanteno.media.av.opengl.GLBufferUsage;
import de.lanteno.media.av.opengl.GLClearBit;
import de.lanteno.media.av.opengl.GLDataType;
import de.lanteno.media.av.opengl.GLException;
import de.lanteno.media.av.opengl.GLFramebufferStatus;
import de.lanteno.media.av.opengl.GLFramebufferTarget;
import de.lanteno.media.av.opengl.GLIntegerQuery;
import de.lanteno.media.av.opengl.GLInternalFormat;
import de.lanteno.media.av.opengl.GLPixelFormat;
import de.lanteno.media.av.opengl.GLPixelStoreParameter;
import de.lanteno.media.av.opengl.GLPixelType;
import de.lanteno.media.av.opengl.GLPrimitiveMode;
import de.lanteno.media.av.opengl.GLProgram;
import de.lanteno.media.av.opengl.GLTextureFilter;
import de.lanteno.media.av.opengl.GLTextureParameter;
import de.lanteno.media.av.opengl.GLTextureTarget;
import de.lanteno.media.av.opengl.GLTextureUnit;
import de.lanteno.media.av.opengl.GLUniform;
import de.lanteno.media.av.opengl.GLVertexArray;
import de.lanteno.media.av.stream.FrameInfo2;
import de.lanteno.media.av.stream.MediaStream;
import de.lanteno.media.av.stream.StreamInfo;
import de.lanteno.media.av.stream.builder.ParamsBuilder;
import de.lanteno.media.player.DeinterlaceControl;
import de.lanteno.media.player.DeinterlaceMode;
import de.lanteno.media.player.gpu.AbstractGpuProcessor;
import de.lanteno.media.player.gpu.GlTextureProvider;
import de.lanteno.process.Platform;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GlYuvConverter extends AbstractGpuProcessor implements DeinterlaceControl
{
    private static final String VERTEX_SHADER_PATH   = "de/lanteno/media/player/hwaccel/convert_vs.glsl";
    private static final String FRAGMENT_SHADER_PATH = "de/lanteno/media/player/hwaccel/convert_fs.glsl";

    private static Logger LOG = LoggerFactory.getLogger(GlYuvConverter.class);

    /**
     * Size and format of the last frame drawn; process and uploadPlanes compare each new frame
     * against them, so they are updated only after drawing.
     */
    private int         lastWidth;
    private int         lastHeight;
    private PixelFormat lastFormat;

    /**
     * One texture per plane, sampled through the unit at the same index in planeUnits; recreated
     * whenever setupShader runs.
     */
    private int[]  planeTextures;
    private List<GLTextureUnit> planeUnits;

    private int[] framebuffers;
    /**
     * Binding found when createFramebuffer ran; restored after each draw so the caller's target is
     * left as it was.
     */
    private int   savedFramebuffer;
    private int[] outputTextures;

    private GLProgram program;
    private GLBuffer vertexBuffer;
    private GLVertexArray vertexArray;

    /**
     * Takes effect at the next draw, when drawToFramebuffer writes its shader value into
     * deinterlaceModeUniform.
     */
    private DeinterlaceMode state = DeinterlaceMode.OFF;
    private GLUniform deinterlaceModeUniform;

    private ChangeListeners<DeinterlaceMode> listeners = new ChangeListeners<DeinterlaceMode>();

    /**
     * Wraps the output texture; process compares a frame's provider with it by identity to
     * recognise frames this converter already produced.
     */
    private GlTextureProvider ownerToken;

    @Override
    public MediaStream initialize(MediaStream input)
    {
        // A zero size makes the first frame count as a size change, which sizes the quad and
        // output texture and forces a full plane allocation.
        lastHeight = 0;
        lastWidth = 0;
        // Recording the stream format here lets a first frame of the same format reuse the shader
        // built below.
        lastFormat = input.getPixelFormat();

        createFramebuffer(input.getWidth(), input.getHeight());

        // With no stream format no shader is built yet; the first frame's format then differs from
        // null, so process builds it.
        if (lastFormat != null) setupShader(input.getPixelFormat(), ColorRange2.from(input.getColorRange()),
                ColorMatrix.from(input.getColorSpace()), input.getWidth(), input.getHeight());

        ParamsBuilder builder = new ParamsBuilder();
        builder.copyFrom(input);
        // The texture name survives resizes, because allocateOutputTexture reallocates storage on
        // the same name, so this token stays valid until the next initialize.
        ownerToken = new GlTextureProvider(outputTextures[0]);
        builder.put(GlTextureProvider.class, ownerToken);

        return builder.build();
    }

    private void createFramebuffer(int width, int height)
    {
        // Frees any earlier framebuffer and output texture so a repeated initialize does not leak
        // them.
        releaseFramebuffer();

        savedFramebuffer = GL.glGetInteger(GLIntegerQuery.GL_FRAMEBUFFER_BINDING);

        framebuffers = new int[] {GL.glGenFramebuffer()};
        outputTextures = new int[] {GL.glGenTexture()};

        allocateOutputTexture(width, height);

        GL.glBindFramebuffer(GLFramebufferTarget.GL_FRAMEBUFFER, framebuffers[0]);
        // Attaching the output texture as colour attachment 0 makes every draw into this
        // framebuffer land in that texture.
        GL.glFramebufferTexture2D(GLFramebufferTarget.GL_FRAMEBUFFER, GLAttachment.GL_COLOR_ATTACHMENT0,
                GLTextureTarget.GL_TEXTURE_RECTANGLE_ARB, outputTextures[0], 0);

        GLFramebufferStatus status = GL.glCheckFramebufferStatus(GLFramebufferTarget.GL_FRAMEBUFFER);
        if (status != GLFramebufferStatus.GL_FRAMEBUFFER_COMPLETE) {
            throw new GLException("Incomplete FrameBufferObject: " + status);
        }

        GL.glBindFramebuffer(GLFramebufferTarget.GL_FRAMEBUFFER, savedFramebuffer);
    }

    private void setupShader(PixelFormat format, ColorRange2 input, ColorMatrix matrix, int width, int height)
    {
        // Deletes the previous plane textures, program, buffer and vertex array before building
        // replacements.
        releaseResources();

        // At least one texture, even when the format reports zero planes.
        planeTextures = new int[Math.max(1, format.getPlaneCount())];
        for (int i = 0; i < planeTextures.length; i++) {
            planeTextures[i] = GL.glGenTexture();
        }

        GlFormat glFormat = GlFormat.forFormat(format);

        // DEPTH_SCALE stretches high-depth samples stored in 16-bit textures: a bit depth of 10
        // gives 65536 / 1024 = 64.0, 12 gives 16.0, and depths below 10 give 1.
        String fragment = "#version 150" + LineSeparators.get() +
                "#define "+ glFormat.formatDefine + LineSeparators.get() +
                (glFormat.swizzle != null ? "#define FMT_SWIZZLE " + glFormat.swizzle + LineSeparators.get() : "") +
                "#define DEPTH_SCALE " + (format.getBitDepth() >= 10 ? 65536.0f / (1 << format.getBitDepth()) : 1) +
                        LineSeparators.get() +
                readResource(FRAGMENT_SHADER_PATH);

        StringBuilder vertex = new StringBuilder();
        vertex.append("#version 150").append(LineSeparators.get());
        vertex.append("#define ").append(glFormat.formatDefine).append(LineSeparators.get());

        // Scale is 2 to the power of minus log2ChromaW, so a value of 1 gives 0.5 and 0 gives 1.0;
        // the height scale follows the same rule.
        float chromaWScale = (float)Math.pow(2.0, - format.log2ChromaW);
        vertex.append("#define CHROMA_WSCALE ").append(chromaWScale).append(LineSeparators.get());
        float chromaHScale = (float)Math.pow(2.0, - format.log2ChromaH);
        vertex.append("#define CHROMA_HSCALE ").append(chromaHScale).append(LineSeparators.get());

        vertex.append(readResource(VERTEX_SHADER_PATH));

        program = GLProgram.create(vertex.toString(), fragment);
        program.use();

        // Conversion uniforms are set only for YCbCr formats; the matrix combines the stream's
        // colour matrix with the levels derived from the format and range.
        if (format.getColorModel() == ColorModel.YCbCr) {
            ColorLevels levels = ColorLevels.of(format, input);
            LevelRange normalization = LevelRange.of(levels).normalize();
            program.getUniform("coef").setMatrix(ColorConversion.conversionMatrix(matrix, levels, normalization), true);
            program.getUniform("lumaZero").set(levels.lumaZero());
            program.getUniform("chromaZero").set(levels.chromaZero());
            program.getUniform("blackLevel").set(normalization.blackLevel());
        }

        deinterlaceModeUniform = program.getUniform("deinterlaceMode");

        // Planes map to units 0 to 3, so at most four planes can be sampled; each inPlane uniform
        // receives its unit's index.
        planeUnits = Lists.newArrayList(GLTextureUnit.GL_TEXTURE0,
                GLTextureUnit.GL_TEXTURE1, GLTextureUnit.GL_TEXTURE2, GLTextureUnit.GL_TEXTURE3);
        for (int i = 0; i < planeTextures.length; i++) {
            program.getUniform("inPlane" + i).set(planeUnits.get(i).index);
        }

        vertexBuffer = GLBuffer.create(GLBufferTarget.GL_ARRAY_BUFFER,
                quadVertices(width, height), GLBufferUsage.GL_DYNAMIC_DRAW);
        vertexBuffer.bind();

        vertexArray = GLVertexArray.create();
        vertexArray.bind();
        GLAttribute posAttribute = program.getAttribute("in_Position");
        // Each vertex is five floats (20 bytes): three position floats at offset 0 and two texture
        // coordinates at byte offset 12.
        vertexArray.setAttribute(posAttribute, new GLAttributeFormat(3,
                GLDataType.GL_FLOAT, false, (int) (5L * Library.SIZEOF_FLOAT), 0));
        GLAttribute texCoordAttribute = program.getAttribute("in_TexCoordinate");
        vertexArray.setAttribute(texCoordAttribute, new GLAttributeFormat(2,
                GLDataType.GL_FLOAT, false, (int) (5L * Library.SIZEOF_FLOAT), 12));
        vertexArray.unbind();
        vertexBuffer.unbind();

        program.unuse();
    }

    @Override
    public AvProfiler process(AvProfiler input)
    {
        // A frame already carrying this converter's token is passed on without upload or draw.
        boolean passThrough = input.find(GlTextureProvider.class) == ownerToken;
        if (!passThrough) {
            MediaStream streamInfo = (MediaStream) input.get(StreamInfo.class);
            FrameInfo2 frameInfo = input.get(FrameInfo2.class);

            int width = frameInfo.getWidth();
            int height = frameInfo.getHeight();
            PixelFormat fmt = frameInfo.getPixelFormat();

            // A rebuild creates fresh plane textures, and lastFormat still holds the old value, so
            // uploadPlanes allocates them in full.
            if (fmt != lastFormat) {
                setupShader(fmt, ColorRange2.from(streamInfo.getColorRange()),
                        ColorMatrix.from(streamInfo.getColorSpace()), width, height);
            }

            // Texture coordinates are in pixels, so a new size needs new quad data and an output
            // texture of matching size.
            if (width != lastWidth || height != lastHeight) {
                vertexBuffer.bind();
                vertexBuffer.setData(GLBufferTarget.GL_ARRAY_BUFFER,
                        quadVertices(width, height), GLBufferUsage.GL_DYNAMIC_DRAW);
                vertexBuffer.unbind();

                allocateOutputTexture(width, height);
            }

            uploadPlanes(input);
            drawToFramebuffer(input);
            // Set only after upload, because uploadPlanes chooses between sub-image and full
            // upload from the previous values.
            lastWidth = width;
            lastHeight = height;
            lastFormat = fmt;
        }

        FrameBuilder builder = FrameBuilder.from(input);
        // The token is attached on both paths, so later stages always find the output texture.
        builder.put(GlTextureProvider.class, ownerToken, TimestampPolicy.PROPAGATE);
        return builder.build();
    }

    private void drawToFramebuffer(AvProfiler input)
    {
        FrameInfo2 frameInfo = input.get(FrameInfo2.class);
        PixelFormat format = frameInfo.getPixelFormat();

        GL.glBindFramebuffer(GLFramebufferTarget.GL_FRAMEBUFFER, framebuffers[0]);
        GL.glClear(new GLClearBit[] {GLClearBit.GL_COLOR_BUFFER_BIT});

        for (int i = 0; i < planeTextures.length; i++) {
            GL.glActiveTexture(planeUnits.get(i));
            GL.glBindTexture(GLTextureTarget.GL_TEXTURE_RECTANGLE_ARB, planeTextures[i]);

            GLTextureFilter filter = GLTextureFilter.GL_LINEAR;
            // Non-Mac UYVY texels each pack two pixels, as the halved upload width shows, so they
            // are sampled without interpolation.
            if (format == PixelFormat.UYVY422 && !Platform.isMac()) {
                filter = GLTextureFilter.GL_NEAREST;
            }
            GL.glTexParameter(GLTextureTarget.GL_TEXTURE_RECTANGLE_ARB, GLTextureParameter.GL_TEXTURE_MIN_FILTER, filter);
            GL.glTexParameter(GLTextureTarget.GL_TEXTURE_RECTANGLE_ARB, GLTextureParameter.GL_TEXTURE_MAG_FILTER, filter);
        }

        vertexArray.bind();
        program.use();
        GL.glViewport(0, 0, frameInfo.getWidth(), frameInfo.getHeight());
        deinterlaceModeUniform.set(state.shaderValue);
        // Four vertices as a triangle fan form two triangles covering the viewport, which is set
        // to the frame size above.
        program.drawArrays(GLPrimitiveMode.GL_TRIANGLE_FAN, 0, 4);
        program.unuse();
        vertexArray.unbind();

        // Unbinds every plane texture, then restores unit 0 and the caller's framebuffer.
        for (int i = 0; i < planeTextures.length; i++) {
            GL.glActiveTexture(planeUnits.get(i));
            GL.glBindTexture(GLTextureTarget.GL_TEXTURE_RECTANGLE_ARB, 0);
        }
        GL.glActiveTexture(GLTextureUnit.GL_TEXTURE0);
        GL.glBindFramebuffer(GLFramebufferTarget.GL_FRAMEBUFFER, savedFramebuffer);
    }

    private void uploadPlanes(AvProfiler input)
    {
        FrameInfo2 frameInfo = input.get(FrameInfo2.class);
        int width = frameInfo.getWidth();
        int height = frameInfo.getHeight();
        PixelFormat format = frameInfo.getPixelFormat();

        int planes = Math.max(1, format.getPlaneCount());

        IOSurfaceRef surface = input.find(IOSurfaceRef.class);

        for (int i = 0; i < planes; i++) {
            GlFormat glFormat = GlFormat.forPlane(format, i);

            int planeWidth = format.getPlaneWidth(i, frameInfo.getWidth());
            int planeHeight = format.getPlaneHeight(i, frameInfo.getHeight());
            // The unit is chosen by enum position here, while drawToFramebuffer binds
            // planeUnits.get(i); both must name the same unit for each plane.
            GL.glActiveTexture(GLTextureUnit.values()[i]);
            GL.glBindTexture(GLTextureTarget.GL_TEXTURE_RECTANGLE_ARB, planeTextures[i]);
            // The IOSurface path is taken only when the frame carries a surface and the plane's
            // layout allows it; otherwise the bytes are copied.
            if (surface != null && glFormat.ioSurfaceCompatible) {
                if (LOG.isTraceEnabled()) {
                    LOG.trace("GLTextureFormat: " + glFormat.glFormat);
                    LOG.trace(IOSurfaceAPI.describe(surface));
                }
                CGLIOSurface.CGLTexImageIOSurface2D(
                        CGLCurrent.CGLGetCurrentContext(),
                        GLTextureTarget.GL_TEXTURE_RECTANGLE_ARB,
                        glFormat.glInternalFormat,
                        planeWidth, planeHeight,
                        glFormat.glFormat,
                        glFormat.glType,
                        surface, i);
            }
            else {
                // Row length in texels is line size over bytes per texel, so row padding is
                // skipped: a P010LE luma plane with a 3840-byte line gets 1920.
                GL.glPixelStore(GLPixelStoreParameter.GL_UNPACK_ROW_LENGTH,
                        frameInfo.getLineSize(i) / glFormat.sampleDivisor);
                GL.glPixelStore(GLPixelStoreParameter.GL_UNPACK_SWAP_BYTES, glFormat.swapBytes ? 1 : 0);

                // Non-Mac UYVY is read as 4-byte texels holding two pixels, so 1920 pixels upload
                // as 960 texels.
                int atiUyvyWorkaroundUnscale =
                        format == PixelFormat.UYVY422 && !Platform.isMac() ? 2 : 1;

                // Storage is reused only for the same format and a size no larger than the last
                // frame; 1920x1080 then 1280x720 reuses it, but returning to 1920x1080
                // reallocates, because the recorded size is then 1280x720.
                if (lastFormat == format && lastWidth >= width && lastHeight >= height) {
                    GL.glTexSubImage2D(GLTextureTarget.GL_TEXTURE_RECTANGLE_ARB,
                            0, 0, 0, planeWidth / atiUyvyWorkaroundUnscale, planeHeight,
                            glFormat.glFormat,
                            glFormat.glType,
                            input.getPlaneData(i)
                    );
                } else {
                    GL.glTexImage2D(GLTextureTarget.GL_TEXTURE_RECTANGLE_ARB,
                            0,
                            glFormat.glInternalFormat,
                            planeWidth / atiUyvyWorkaroundUnscale, planeHeight,
                            0,
                            glFormat.glFormat,
                            glFormat.glType,
                            input.getPlaneData(i)
                    );
                }

                // Restores the unpack defaults so later uploads in the same context see no
                // leftover row length or swapping.
                GL.glPixelStore(GLPixelStoreParameter.GL_UNPACK_ROW_LENGTH, 0);
                GL.glPixelStore(GLPixelStoreParameter.GL_UNPACK_SWAP_BYTES, 0);
            }
        }
        GL.glBindTexture(GLTextureTarget.GL_TEXTURE_RECTANGLE_ARB, 0);
        GL.glActiveTexture(GLTextureUnit.GL_TEXTURE0);
    }

    private void allocateOutputTexture(int width, int height)
    {
        // Unit 4 lies outside the plane units 0 to 3, so allocating here leaves their bindings
        // alone.
        GL.glActiveTexture(GLTextureUnit.GL_TEXTURE4);
        GL.glBindTexture(GLTextureTarget.GL_TEXTURE_RECTANGLE_ARB, outputTextures[0]);
        // Null data only allocates storage, in the same BGRA layout as GlFormat's BGRA entry.
        GL.glTexImage2D(GLTextureTarget.GL_TEXTURE_RECTANGLE_ARB, 0, GLInternalFormat.GL_RGBA8, width, height,
                0, GLPixelFormat.GL_BGRA, GLPixelType.GL_UNSIGNED_INT_8_8_8_8_REV, null);
        GL.glActiveTexture(GLTextureUnit.GL_TEXTURE0);
    }

    private static float[] quadVertices(int width, int height)
    {
        // Clip-space corners run counter-clockwise from bottom left, each paired with pixel
        // coordinates, because rectangle textures are addressed in texels rather than 0 to 1.
        return new float[] {
                -1, -1, 0,              0,      0,          // position, texcoords
                 1, -1, 0,              width,  0,
                 1,  1, 0,              width,  height,
                -1,  1, 0,              0,      height
        };
    }

    @Override
    public void setState(DeinterlaceMode state)
    {
        // Stores the mode and notifies listeners; the shader only sees it at the next draw.
        this.state = state;
        listeners.fire(this.state, state);
    }

    @Override
    public DeinterlaceMode getState()
    {
        return state;
    }

    @Override
    public void addListener(ChangeListener<DeinterlaceMode> listener)
    {
        listeners.add(listener);
    }

    @Override
    public void removeListener(ChangeListener<DeinterlaceMode> listener)
    {
        listeners.remove(listener);
    }

    @Override
    public void dispose()
    {
        // Both release methods null out what they free, so a repeated dispose skips objects
        // already deleted.
        releaseFramebuffer();
        releaseResources();
    }

    private void releaseFramebuffer()
    {
        if (outputTextures != null) {
            GL.glDeleteTexture(outputTextures[0]);
            outputTextures = null;
        }
        if (framebuffers != null) {
            GL.glDeleteFramebuffer(framebuffers[0]);
            framebuffers = null;
        }
    }

    private void releaseResources()
    {
        if (planeTextures != null) {
            for (int tex : planeTextures) {
                GL.glDeleteTexture(tex);
            }
            planeTextures = null;
        }
        if (vertexBuffer != null) {
            vertexBuffer.dispose();
            vertexBuffer = null;
        }
        if (vertexArray != null) {
            vertexArray.dispose();
            vertexArray = null;
        }
        if (program != null) {
            program.dispose();
            program = null;
        }
    }
}
