/*
 * Draws a video frame held in a rectangle texture onto one quad, with pan, zoom, quarter-turn
 * rotation, mirroring, a zebra toggle and up to four 3D lookup tables applied in the fragment
 * shader. render must run first for a stream: it builds the shader, uniforms, vertex buffer and
 * vertex array, and renderBuffer then draws each frame with them. View state (scale, translation,
 * flags, the dirty flag) is written by caller threads under lock and read by renderBuffer. LUT
 * slots are guarded separately by lutLock. When state is dirty or the output size or base scale
 * changes, renderBuffer recomputes the fit scale and viewport and re-uploads the quad. It then
 * sets the offset and scale uniforms and attaches a FrameLayout to the returned buffer, while
 * scale changes reach listeners on a daemon thread.
 */
package de.lanteno.media.player.hwaccel;

import com.google.common.base.Preconditions;

import de.lanteno.base.LineSeparators;
import de.lanteno.jni.Library;
import de.lanteno.media.av.AspectRatio;
import de.lanteno.media.av.Dimension2;
import de.lanteno.media.av.CleanAperture;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.MediaBufferBuilder;
import de.lanteno.media.av.MetadataMode;
import de.lanteno.media.av.PointF;
import de.lanteno.media.av.streams.FrameParameters;
import de.lanteno.media.av.streams.VideoStream;
import de.lanteno.media.av.opengl.Attribute2;
import de.lanteno.media.av.opengl.AttribType;
import de.lanteno.media.av.opengl.AttributeLayout;
import de.lanteno.media.av.opengl.BufferTarget;
import de.lanteno.media.av.opengl.BufferUsage;
import de.lanteno.media.av.opengl.ClearBit;
import de.lanteno.media.av.opengl.DrawMode;
import de.lanteno.media.av.opengl.GL;
import de.lanteno.media.av.opengl.ShaderProgram;
import de.lanteno.media.av.opengl.TextureParameter;
import de.lanteno.media.av.opengl.TextureTarget;
import de.lanteno.media.av.opengl.TextureUnit;
import de.lanteno.media.av.opengl.TextureWrap;
import de.lanteno.media.av.opengl.Uniform;
import de.lanteno.media.av.opengl.VertexArray;
import de.lanteno.media.av.opengl.VertexBuffer;
import de.lanteno.media.player.Enableable;
import de.lanteno.media.player.Flags;
import de.lanteno.media.player.Lut;
import de.lanteno.media.player.LutType;
import de.lanteno.media.player.Rotatable;
import de.lanteno.media.player.Rotation;
import de.lanteno.media.player.ScaleListener;
import de.lanteno.media.player.TrackList;
import de.lanteno.media.player.VideoView;
import de.lanteno.media.player.render.AbstractRenderProgram;
import de.lanteno.media.player.render.Index;
import de.lanteno.media.player.hwaccel.FrameLayout;
import de.lanteno.media.player.render.Viewport;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

public class HwAccelRenderer extends AbstractRenderProgram implements Rotatable, VideoView, Enableable, Flags, TrackList {
    private static final String VERTEX_SHADER_PATH = "de/lanteno/media/player/hwaccel/render_vs.glsl";
    private static final String FRAGMENT_SHADER_PATH = "de/lanteno/media/player/hwaccel/render_fs.glsl";

    /**
     * Stream passed to render; its width is divided by each buffer's width to derive baseScale.
     */
    private VideoStream frame;
    /**
     * Texture name taken from the stream's Index and sampled as a rectangle texture on unit 0.
     */
    private int sourceTexture;
    private ShaderProgram shaderProgram;
    private VertexArray vertexArray;
    private VertexBuffer vertexBuffer;

    /**
     * Output configuration last seen; each buffer's Viewport metadata is compared with it to
     * detect resizes.
     */
    private Viewport currentConfig;
    /**
     * Pixel size of the area the image covers inside currentConfig: the aspect-fit size when
     * auto-fitting, else the scaled image clipped to the output.
     */
    private Dimension2 viewport;

    /**
     * Guards the view state shared by the setters and renderBuffer.
     */
    private Lock lock = new ReentrantLock();

    /**
     * Forces renderBuffer to recompute scale and viewport and re-upload the quad on its next call.
     */
    private boolean dirty = true;
    private List<ScaleListener> listeners = new CopyOnWriteArrayList<>();
    private ExecutorService executor;
    /**
     * Pan offset as a fraction of the scaled image, clamped every frame by clampOffset to [0,
     * (scaled - viewport) / scaled].
     */
    private PointF translation;
    /**
     * Zoom applied to the display size, including baseScale; callers see it divided by baseScale.
     */
    private float scale = 1;
    private boolean autoFit = true;
    private float fitScale;
    /**
     * Integer ratio of stream width to buffer width, e.g. 3840 / 1920 = 2.
     */
    private int baseScale = 1;

    private Uniform offsetUniform;
    private Uniform scaleUniform;
    /**
     * Clean-aperture vertical offset in source rows; it is the lower bound of the vertical offset
     * uniform and is taken off the height in the scale uniform.
     */
    private float minScale = 0;
    /**
     * Zoom requested by setScale, already multiplied by baseScale, applied on the next dirty
     * frame; 0 means none is pending.
     */
    private float pendingScale;
    private float pendingCenterX;
    private float pendingCenterY;

    private boolean zebraEnabled;
    private Uniform zebraUniform;

    /**
     * Effective flips used for the quad UVs and offsets, derived from the mirror flags and the
     * rotation.
     */
    private boolean flipX;
    private boolean flipY;
    /**
     * True for 90 and 270 degrees; swaps display width and height throughout.
     */
    private boolean rotated;
    private Rotation rotation = Rotation.DEGREE_0;
    private boolean mirrorX;
    private boolean mirrorY;

    private Lock lutLock = new ReentrantLock();
    /**
     * One unit per LUT slot; the array length sets the slot count and the shader's MAX_NUM_LUTS.
     */
    private TextureUnit lutTextureUnits[] = new TextureUnit[] { TextureUnit.GL_TEXTURE4, TextureUnit.GL_TEXTURE5, TextureUnit.GL_TEXTURE6, TextureUnit.GL_TEXTURE7 };
    private Uniform numLutsUniform;
    private Uniform[] lutUniforms = new Uniform[lutTextureUnits.length];
    private Uniform[] lutScaleUniforms = new Uniform[lutTextureUnits.length];
    private Uniform[] lutOffsetUniforms = new Uniform[lutTextureUnits.length];
    /**
     * One LutTexture per unit, in the same order; guarded by lutLock.
     */
    private List<LutTexture> luts = new ArrayList<>();

    public HwAccelRenderer() {
        // Creates every slot up front, so setLut can address any index before render is called.
        for (TextureUnit lutTextureUnit : lutTextureUnits) {
            luts.add(new LutTexture(TextureTarget.GL_TEXTURE_3D, lutTextureUnit));
        }
    }
    @Override
    public VideoStream render(VideoStream input) {
        // Releases everything from an earlier render call before building new GL objects.
        dispose();

        // Daemon thread, so a queued scale report never keeps the JVM alive.
        executor = Executors.newSingleThreadExecutor((r) -> {
            Thread t = new Thread(r, "GLRender scale reporter");
            t.setDaemon(true);
            return t;
        });

        frame = input;
        CleanAperture cleanAperture = input.getCleanAperture();
        minScale = 0;
        if (cleanAperture != null) {
            minScale = (float) cleanAperture.getVerticalOffset();
        }
        currentConfig = input.unwrap(Viewport.class);
        translation = new PointF();
        autoFit = true;
        viewport = currentConfig.shrinkToAspectRatio(getFrameSize(input));
        // Scale at which the rotated display width fills the aspect-fit width; if the fit width is
        // 1920 for a 3840-wide display, fitScale is 0.5.
        fitScale = (float) currentConfig.shrinkToAspectRatio(getFrameSize(input)).width / (rotated ? input.getDisplayHeight() : input.getDisplayWidth());
        dirty = true;

        // The define matches the uniform arrays fetched below (four entries), so every luts[i],
        // lutScale[i] and lutOffset[i] exists in the shader.
        String fragmentShader = "#version 150" + LineSeparators.get() +
                "#define MAX_NUM_LUTS " + lutTextureUnits.length + LineSeparators.get() +
                LineSeparators.get() + loadResource(FRAGMENT_SHADER_PATH);
        shaderProgram = ShaderProgram.create(
                "#version 150" + LineSeparators.get() + loadResource(VERTEX_SHADER_PATH),
                fragmentShader);
        shaderProgram.use();

        offsetUniform = shaderProgram.getUniform("offset");
        scaleUniform = shaderProgram.getUniform("scale");
        zebraUniform = shaderProgram.getUniform("zebraEnabled");

        // Sampler uniforms take texture unit indices; each LUT starts with scale 1 and offset 0
        // until renderBuffer draws a table in it.
        shaderProgram.getUniform("inTexture").setInt(TextureUnit.GL_TEXTURE0.index);
        for (int i = 0; i < lutTextureUnits.length; i++) {
            lutUniforms[i] = shaderProgram.getUniform("luts[" + i + "]");
            lutUniforms[i].setInt(lutTextureUnits[i].index);
            lutScaleUniforms[i] = shaderProgram.getUniform("lutScale[" + i + "]");
            lutScaleUniforms[i].setFloat(1f);
            lutOffsetUniforms[i] = shaderProgram.getUniform("lutOffset[" + i + "]");
            lutOffsetUniforms[i].setFloat(0f);
        }
        numLutsUniform = shaderProgram.getUniform("numLuts");

        // Initial quad; renderBuffer rebuilds it whenever the view state is dirty.
        float[] vertexData = buildQuadVertices((Viewport) input.unwrap(Viewport.class), viewport);
        vertexBuffer = VertexBuffer.create(BufferTarget.GL_ARRAY_BUFFER, vertexData, BufferUsage.GL_DYNAMIC_DRAW);
        vertexBuffer.bind();

        vertexArray = VertexArray.create();
        vertexArray.bind();

        // Interleaved layout per vertex: 3 position floats followed by 2 texture coordinate floats.
        Attribute2 position = shaderProgram.getAttribute("in_Position");
        // The stride is five floats per vertex, and the texture coordinates start at byte 12,
        // after three 4-byte position floats.
        vertexArray.setAttribute(position, new AttributeLayout(3, AttribType.GL_FLOAT, false, (int) (5L * Library.floatSize), 0));
        Attribute2 texCoordinate = shaderProgram.getAttribute("in_TexCoordinate");
        vertexArray.setAttribute(texCoordinate, new AttributeLayout(2, AttribType.GL_FLOAT, false, (int) (5L * Library.floatSize), 12));
        // Unbinding leaves no state bound that later GL calls could change by accident.
        vertexArray.unbind();
        vertexBuffer.unbind();
        shaderProgram.unuse();

        sourceTexture = input.unwrap(Index.class).getIndex();

        return input;
    }

    /**
     * Per-frame draw: reads view state under lock, then issues GL calls and LUT uploads outside
     * it, and returns a copy of the buffer carrying a FrameLayout.
     */
    @Override
    public MediaBuffer renderBuffer(MediaBuffer mediaBuffer) {
        FrameParameters fp = mediaBuffer.getMetadata(FrameParameters.class);
        int dWidth = fp.getWidth();
        int dHeight = fp.getHeight();
        int dw = fp.getDisplayWidth();
        int dh = fp.getDisplayHeight();

        Viewport cfg = mediaBuffer.getMetadata(Viewport.class);

        float offsetX;
        float offsetY;
        float scale;
        float currentOffsetX;
        float currentOffsetY;

        lock.lock();
        try {
            // Integer division, so a 1920-wide buffer from a 3840-wide stream gives 2.
            int newBaseScale = frame.getWidth() / fp.getWidth();
            if (dirty || newBaseScale != baseScale || !cfg.equals(currentConfig)) {
                dirty = false;
                currentConfig = cfg;
                fitScale = (float) currentConfig.shrinkToAspectRatio(getSourceSize(fp)).width / getRotatedWidth(fp);
                // Auto-fit sizes the viewport to the output's aspect-fit box and sets scale to
                // fitScale.
                if (autoFit) {
                    viewport = cfg.shrinkToAspectRatio(getSourceSize(fp));
                    applyScale(fitScale);
                } else {
                    // Zoom about the cursor: computeOffset finds the cursor as a fraction of the
                    // old scaled image plus the pan, and after rescaling, the cursor distance
                    // measured in the new scaled size is subtracted so the same image point stays
                    // under the cursor.
                    if (pendingScale != 0) {
                        PointF newTranslation = computeOffset(fp, pendingCenterX, pendingCenterY);
                        applyScale(pendingScale);
                        translation = new PointF(
                                Math.max(0, newTranslation.x - pendingCenterX / getScaledWidth(fp)),
                                Math.max(0, newTranslation.y - pendingCenterY / getScaledHeight(fp)));
                        pendingScale = 0;
                    } else if (newBaseScale != baseScale) {
                        applyScale(this.scale / baseScale * newBaseScale);
                    }
                    // A zoomed image larger than the output is clipped to it, and a smaller one
                    // keeps its own size.
                    viewport = new Dimension2(
                            Math.min(cfg.width, (int) getScaledWidth(fp)),
                            Math.min(cfg.height, (int) getScaledHeight(fp)));
                }
                // Updated only after the old value was used in the rescale above.
                baseScale = newBaseScale;

                vertexBuffer.bind();
                float[] vertexData = buildQuadVertices(cfg, viewport);
                vertexBuffer.upload(BufferTarget.GL_ARRAY_BUFFER, vertexData, BufferUsage.GL_DYNAMIC_DRAW);
                vertexBuffer.unbind();
            }
            // Clamped every frame, since setPivot can store any value between frames.
            translation = clampOffset(fp, translation.x, translation.y);
            // Copies into locals so the GL work below runs without holding the lock.
            scale = this.scale;
            currentOffsetX = translation.x;
            currentOffsetY = translation.y;
            // A flipped axis measures the offset from the far edge: offset 0.1 with half the image
            // visible becomes 1 - (0.1 + 0.5) = 0.4. When rotated, screen x and y map to swapped
            // texture axes.
            if (rotated) {
                offsetX = flipY ? 1 - (currentOffsetY + (float) viewport.height / getScaledHeight(fp)) : currentOffsetY;
                offsetY = flipX ? currentOffsetX : 1 - (currentOffsetX + (float) viewport.width / getScaledWidth(fp));
            } else {
                offsetX = flipX ? 1 - (currentOffsetX + (float) viewport.width / getScaledWidth(fp)) : currentOffsetX;
                offsetY = flipY ? 1 - (currentOffsetY + (float) viewport.height / getScaledHeight(fp)) : currentOffsetY;
            }
        } finally {
            lock.unlock();
        }

        GL.clear(new ClearBit[] {ClearBit.GL_COLOR_BUFFER_BIT});

        GL.activeTexture(TextureUnit.GL_TEXTURE0);
        // Linear filtering on the source, since a scale other than 1 resamples it.
        GL.bindTexture(TextureTarget.GL_TEXTURE_RECTANGLE_ARB, sourceTexture);
        GL.texParameteri(TextureTarget.GL_TEXTURE_RECTANGLE_ARB, TextureParameter.GL_TEXTURE_MIN_FILTER, TextureWrap.GL_LINEAR);
        GL.texParameteri(TextureTarget.GL_TEXTURE_RECTANGLE_ARB, TextureParameter.GL_TEXTURE_MAG_FILTER, TextureWrap.GL_LINEAR);

        vertexArray.bind();
        shaderProgram.use();
        // Covers the whole output; the quad's vertex positions place the image inside it.
        GL.viewport(0, 0, cfg.width, cfg.height);

        int numLuts = 0;
        lutLock.lock();
        try {
            // Empty slots free their texture and are skipped, so filled slots pack into the low
            // uniform indices and numLuts counts them; for a 33-point table the scale is 32/33 ≈
            // 0.970 and the offset is 1/66 ≈ 0.015.
            for (LutTexture lut : luts) {
                if (lut.getLut() == null) {
                    lut.release();
                    continue;
                }
                float lutSize = lut.getLut().getSize();
                // For a cube LUT dimension (lutSize n), an input coordinate x in [0,1] is sampled at:
                // -> x' = offset + x * scale, where scale = (n-1)/n, offset = 0.5/n
                // This ensures that input values 0 and 1 map to exactly the first and last grid points.
                lutScaleUniforms[numLuts].setFloat((lutSize - 1) / lutSize);
                lutOffsetUniforms[numLuts].setFloat(1 / (2 * lutSize));
                // Uniform slot numLuts points at this table's own unit, which can differ from the
                // slot number when earlier slots are empty.
                lutUniforms[numLuts++].setInt(lut.textureUnit.index);
                lut.upload();
            }
        } finally {
            lutLock.unlock();
        }
        numLutsUniform.setInt(numLuts);
        // The offset moves from a fraction to source pixels of the buffer, e.g. 0.25 × 1920 = 480,
        // and the vertical value is never below the clean-aperture offset.
        offsetUniform.setFloat2(offsetX * dWidth, Math.max(minScale, offsetY * dHeight));
        // Inverse of the zoom, corrected for display-to-coded size; with scale 0.5 and equal sizes
        // each factor is 2. The vertical ratio leaves out the clean-aperture rows.
        scaleUniform.setFloat2(
                1 / (scale * ((float) dw / dWidth)),
                1 / (scale * ((float) dh / (dHeight - minScale))));
        // Reports the unflipped pan, scale, viewport and rotation so later stages can map screen
        // points to the image.
        MediaBufferBuilder mb = MediaBufferBuilder.from(mediaBuffer);
        mb.setMetadata(FrameLayout.class, new FrameLayout(
                viewport,
                new PointF(currentOffsetX, currentOffsetY),
                scale,
                rotated), MetadataMode.PROPAGATE);

        zebraUniform.setInt(zebraEnabled ? 1 : 0);

        shaderProgram.draw(DrawMode.GL_TRIANGLE_FAN, 0, 4);
        shaderProgram.unuse();
        vertexArray.unbind();

        // After drawing, unit 0 and every LUT unit are left with no texture bound.
        GL.activeTexture(TextureUnit.GL_TEXTURE0);
        GL.bindTexture(TextureTarget.GL_TEXTURE_RECTANGLE_ARB, 0);

        lutLock.lock();
        try {
            luts.forEach(LutTexture::bind);
        } finally {
            lutLock.unlock();
        }

        return mb.create();
    }

    /**
     * Limits the pan so the viewport stays inside the scaled image: a 3840-wide image in a 1920
     * viewport allows x in [0, 0.5]. The height includes the clean-aperture rows at the current
     * scale.
     */
    private PointF clampOffset(FrameParameters fp, float offsetX, float offsetY) {
        float scaledHeight = (getScaledHeight(fp) + minScale * scale);
        return new PointF(
                Math.max(
                    0,
                    Math.min(
                            (getScaledWidth(fp) - viewport.width) / getScaledWidth(fp),
                            offsetX)),
                Math.max(
                        0,
                        Math.min((scaledHeight - viewport.height) / scaledHeight, offsetY)));

    }

    /**
     * Builds four vertices in fan order (bottom-left, bottom-right, top-right, top-left), each as
     * x, y, z, u, v. The quad is centred in normalized device coordinates and spans
     * ±viewport/content on each axis; for a 1440 viewport in 1920 content that is ±0.75. Texture
     * coordinates are in pixels for the rectangle texture, with v = 0 on the top row.
     */
    private float[] buildQuadVertices(Dimension2 content, Dimension2 viewport) {
        int textureWidth = rotated ? viewport.height : viewport.width;
        int textureHeight = rotated ? viewport.width : viewport.height;
        float arranged2[] = new float[] {
                (float) (content.width - viewport.width) / content.width - 1,   (float) (content.height - viewport.height) / content.height - 1,  0, 0, textureHeight,
                (float) (content.width - viewport.width) / content.width - 1 + viewport.width * (2f / content.width),   (float) (content.height - viewport.height) / content.height - 1,  0, textureWidth, textureHeight,
                (float) (content.width - viewport.width) / content.width - 1 + viewport.width * (2f / content.width),   (float) (content.height - viewport.height) / content.height - 1 + viewport.height * (2f / content.height),  0, textureWidth, 0,
                (float) (content.width - viewport.width) / content.width - 1,   (float) (content.height - viewport.height) / content.height - 1 + viewport.height * (2f / content.height),  0, 0, 0,
        };
        float[] verts = arranged2;
        // The three swaps give each vertex the UV of the next vertex in fan order, turning the
        // image a quarter turn.
        if (rotated) {
            swapVertexUv(verts, 0, 3);
            swapVertexUv(verts, 0, 1);
            swapVertexUv(verts, 1, 2);
        }
        // The flips swap UVs between the already rotated bottom and top vertices, or between left
        // and right; the positions stay put.
        if (flipY) {
            swapVertexUv(verts, 0, 3);
            swapVertexUv(verts, 1, 2);
        }
        if (flipX) {
            swapVertexUv(verts, 0, 1);
            swapVertexUv(verts, 3, 2);
        }
        return verts;
    }

    /**
     * UVs sit at offsets 3 and 4 of each five-float vertex.
     */
    private static void swapVertexUv(float v[], int i1, int i2) {
        swapFloat(v, i1 * 5 + 3, i2 * 5 + 3);
        swapFloat(v, i1 * 5 + 4, i2 * 5 + 4);
    }

    private static void swapFloat(float v[], int i1, int i2) {
        float tmp = v[i1];
        v[i1] = v[i2];
        v[i2] = tmp;
    }

    /**
     * Ignored while auto-fitting; otherwise converts output pixels to a fraction of the output
     * size, and the next frame clamps it.
     */
    @Override
    public void setPivot(PointF translation) {
        lock.lock();
        try {
            if (autoFit) {
                return;
            }
            this.translation =
                    new PointF(translation.x / currentConfig.width, translation.y / currentConfig.height);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Inverse of setPivot: fractions back to output pixels.
     */
    @Override
    public PointF getPivot() {
        lock.lock();
        try {
            return new PointF(translation.x * currentConfig.width, translation.y * currentConfig.height);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public float getScaleX() {
        lock.lock();
        try {
            // Zoom relative to the stream's resolution, not the buffer's.
            return scale / baseScale;
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void setScale(float scale) {
        // Zooms about the centre of the output.
        setScale(scale, .5f * currentConfig.width, .5f * currentConfig.height);
    }

    @Override
    public float getFitScale() {
        lock.lock();
        try {
            // Capped at 1, so fitting never reports a zoom above full size.
            return Math.min(1f, fitScale);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public float getMaxScale() {
        // Matches the cap in setScale.
        return 8f;
    }

    @Override
    public float getFitScaleRatio() {
        lock.lock();
        try {
            return fitScale / baseScale;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Caps the zoom at 8. A value exactly equal to fitScale switches back to auto-fit, which takes
     * the same reentrant lock again. Any other value is only recorded, and renderBuffer applies it
     * on the next frame.
     */
    @Override
    public void setScale(float scale, float cursorX, float cursorY) {
        lock.lock();
        try {
            float constrainedScale = Math.min(8f, scale);
            if (constrainedScale == fitScale) {
                setAutoFit(true);
                return;
            }
            dirty = true;
            autoFit = false;
            pendingScale = constrainedScale * baseScale;
            pendingCenterX = cursorX;
            pendingCenterY = cursorY;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Turns a cursor in output pixels into a fraction of the scaled image: it subtracts the
     * centring margin, divides by the scaled size, clamps to [0, 1] and adds the current pan.
     */
    private PointF computeOffset(FrameParameters fp, float cursorX, float cursorY) {
        float offsetX = (currentConfig.width - viewport.width) * 0.5f;
        float offsetY = (currentConfig.height - viewport.height) * 0.5f;

        float w = getScaledWidth(fp);
        float deltaX = Math.min(1,  Math.max(0, cursorX - offsetX) / w);
        float h = getScaledHeight(fp);
        float deltaY = Math.min(1,  Math.max(0, cursorY - offsetY) / h);
        return new PointF(deltaX + translation.x, deltaY + translation.y);
    }

    private int getRotatedWidth(FrameParameters fp) {
        return rotated ? fp.getDisplayHeight() : fp.getDisplayWidth();
    }

    /**
     * A rotated frame uses the inverse aspect ratio, e.g. 16:9 becomes 9:16.
     */
    private AspectRatio getSourceSize(FrameParameters fp) {
        AspectRatio oar = fp.getDisplayAspectRatio();
        return rotated ? oar.inverse() : oar;
    }

    private AspectRatio getFrameSize(VideoStream input) {
        AspectRatio timing = input.getDisplayAspectRatio();
        return rotated ? timing.inverse() : timing;
    }

    private float getScaledWidth(FrameParameters fp) {
        return (rotated ? fp.getDisplayHeight() : fp.getDisplayWidth()) * scale;
    }

    private float getScaledHeight(FrameParameters fp) {
        return (rotated ? fp.getDisplayWidth() : fp.getDisplayHeight()) * scale;
    }

    /**
     * Resets the pan and applies fitScale at once; dirty makes the next frame recompute the
     * viewport and quad. Passing false keeps the fit zoom but lets the user pan and zoom from
     * there.
     */
    @Override
    public void setAutoFit(boolean fitContent) {
        lock.lock();
        dirty = true;
        autoFit = fitContent;
        translation = new PointF();
        applyScale(fitScale);
        lock.unlock();
    }

    // Listeners are notified asynchronously on the reporter thread.
    private void applyScale(float newScale) {
        // Callers hold lock. An unchanged scale queues no report, and the queued task reads scale
        // and baseScale when it runs, not when it is queued.
        if (newScale == scale) {
            return;
        }
        scale = newScale;
        if (executor != null) {
            executor.execute(() -> listeners.forEach(l -> l.scaleChanged(scale / baseScale)));
        }
    }

    @Override
    public boolean isAutoFit() {
        lock.lock();
        try {
            return autoFit;
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void addScaleListener(ScaleListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeScaleListener(ScaleListener listener) {
        listeners.remove(listener);
    }

    /**
     * Zebra flag, read unlocked on each frame and passed to the shader as 0 or 1.
     */
    @Override
    public void setEnabled(boolean zebraEnabled) {
        this.zebraEnabled = zebraEnabled;
    }

    @Override
    public boolean isEnabled() {
        return zebraEnabled;
    }

    /**
     * Null checks and nulling make a second call harmless. LUT textures are deleted but their
     * tables stay assigned, so the next draw uploads them again.
     */
    @Override
    public void dispose() {
        if (executor != null) {
            executor.shutdownNow();
        }
        if (shaderProgram != null) {
            shaderProgram.dispose();
            shaderProgram = null;
        }
        if (vertexBuffer != null) {
            vertexBuffer.dispose();
            vertexBuffer = null;
        }
        if (vertexArray != null) {
            vertexArray.dispose();
            vertexArray = null;
        }
        luts.stream().filter(Objects::nonNull).forEach(LutTexture::release);
    }

    /**
     * Stores the requested horizontal mirror; the effective flip equals it for 0 and 90 degrees
     * and is its inverse for 180 and 270, matching setRotation.
     */
    @Override
    public void setMuted(boolean flipX) {
        lock.lock();
        dirty = true;
        mirrorX = flipX;
        this.flipX = (rotation == Rotation.DEGREE_0 || rotation == Rotation.DEGREE_90) == flipX;
        lock.unlock();
    }

    @Override
    public boolean isMuted() {
        lock.lock();
        try {
            return mirrorX;
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void setLooping(boolean flipY) {
        lock.lock();
        dirty = true;
        this.mirrorY = flipY;
        // Same rule as setMuted, for the vertical axis.
        this.flipY = (rotation == Rotation.DEGREE_0 || rotation == Rotation.DEGREE_90) == flipY;
        lock.unlock();
    }

    @Override
    public boolean isLooping() {
        lock.lock();
        try {
            return mirrorY;
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void setRotation(Rotation rotation) {
        Preconditions.checkNotNull(rotation);
        lock.lock();
        dirty = true;
        this.rotation = rotation;
        // A half turn equals flipping both axes, so 180 and 270 invert the mirror flags, while 90
        // and 270 swap axes through rotated.
        switch (rotation) {
            case DEGREE_0:
                rotated = false;
                flipX = mirrorX;
                flipY = mirrorY;
                break;
            case DEGREE_90:
                rotated = true;
                flipX = mirrorX;
                flipY = mirrorY;
                break;
            case DEGREE_180:
                rotated = false;
                flipX = !mirrorX;
                flipY = !mirrorY;
                break;
            case DEGREE_270:
                rotated = true;
                flipX = !mirrorX;
                flipY = !mirrorY;
                break;
            default:
                break;
        }
        lock.unlock();
    }

    @Override
    public Rotation getRotation() {
        lock.lock();
        try {
            return rotation;
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void setLut(int index, Lut lut) {
        // Checked before locking; a null table clears the slot, and its texture is freed on the
        // next frame.
        Preconditions.checkArgument(index >= 0 && index < lutTextureUnits.length,
                "Lut index out of range: " + index + " (valid range: 0 <= index < " + lutTextureUnits.length + ")");
        if (lut != null) {
            Preconditions.checkArgument(lut.getType() == LutType.LUT_3D, "Unsupported lut type: " + lut.getType());
        }
        lutLock.lock();
        try {
            luts.get(index).setLut(lut);
        } finally {
            lutLock.unlock();
        }
    }

    @Override
    public int getLutCount() {
        return lutTextureUnits.length;
    }

    @Override
    public List<Lut> getLuts() {
        lutLock.lock();
        try {
            // Only filled slots in slot order, so list positions match slot indices only when no
            // earlier slot is empty.
            return luts.stream().filter(l -> l.getLut() != null).map(LutTexture::getLut).collect(Collectors.toList());
        } finally {
            lutLock.unlock();
        }
    }
}
