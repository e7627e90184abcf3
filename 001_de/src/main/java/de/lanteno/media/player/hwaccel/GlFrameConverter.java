/*
 * Converts decoded video frames of many pixel formats into one RGBA rectangle texture by drawing a
 * full-screen quad through a generated GLSL program into an offscreen framebuffer. render must run
 * first with the stream: it creates the framebuffer and output texture, builds the program and
 * tags the returned stream with an Index holding the output texture id. renderBuffer then handles
 * each frame: it rebuilds the program when the pixel format changes, resizes geometry and output
 * storage when the size changes, uploads the planes from an IOSurface or from memory, and draws.
 * The previous* fields carry format and size from frame to frame, and the current FieldOrder mode
 * is passed to the shader on every draw and reported to listeners.
 */
package de.lanteno.media.player.hwaccel;

import com.google.common.collect.Lists;

import de.lanteno.apple.frameworks.jni.iosurface.IOSurfaceAPI;
import de.lanteno.apple.frameworks.jni.iosurface.IOSurfaceAPI.IOSurfaceRef;
import de.lanteno.apple.frameworks.jni.opengl.CGLCurrent;
import de.lanteno.apple.frameworks.jni.opengl.CGLIOSurface;
import de.lanteno.media.player.ChangeListener2;
import de.lanteno.base.LineSeparators;
import de.lanteno.media.player.ListenerList;
import de.lanteno.jni.Library;
import de.lanteno.media.av.ColorMatrix;
import de.lanteno.media.av.ColorRange2;
import de.lanteno.media.av.RangeConversion;
import de.lanteno.media.av.RangeConversion.ChannelRange;
import de.lanteno.media.av.RangeConversion.PixelRange;
import de.lanteno.media.av.ColorSpace2;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.MediaBufferBuilder;
import de.lanteno.media.av.MetadataMode;
import de.lanteno.media.av.PixelFormat;
import de.lanteno.media.av.container.impl.VideoStreamBuilder;
import de.lanteno.media.av.opengl.AttribType;
import de.lanteno.media.av.opengl.Attribute2;
import de.lanteno.media.av.opengl.AttributeLayout;
import de.lanteno.media.av.opengl.BufferTarget;
import de.lanteno.media.av.opengl.BufferUsage;
import de.lanteno.media.av.opengl.ClearBit;
import de.lanteno.media.av.opengl.DrawMode;
import de.lanteno.media.av.opengl.FramebufferAttachment;
import de.lanteno.media.av.opengl.FramebufferStatus;
import de.lanteno.media.av.opengl.FramebufferTarget;
import de.lanteno.media.av.opengl.GL;
import de.lanteno.media.av.opengl.GlException;
import de.lanteno.media.av.opengl.GetParam;
import de.lanteno.media.av.opengl.InternalFormat;
import de.lanteno.media.av.opengl.PixelStore;
import de.lanteno.media.av.opengl.PixelType;
import de.lanteno.media.av.opengl.ShaderProgram;
import de.lanteno.media.av.opengl.TextureParameter;
import de.lanteno.media.av.opengl.TextureTarget;
import de.lanteno.media.av.opengl.TextureUnit;
import de.lanteno.media.av.opengl.TextureWrap;
import de.lanteno.media.av.opengl.Uniform;
import de.lanteno.media.av.opengl.VertexArray;
import de.lanteno.media.av.opengl.VertexBuffer;
import de.lanteno.media.av.streams.FrameParameters;
import de.lanteno.media.av.streams.Stream2;
import de.lanteno.media.av.streams.VideoStream;
import de.lanteno.media.player.FieldOrder;
import de.lanteno.media.player.Listenable;
import de.lanteno.media.player.render.AbstractRenderProgram;
import de.lanteno.media.player.render.Index;
import de.lanteno.process.Platform;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GlFrameConverter extends AbstractRenderProgram implements Listenable{

	/**
	 * Classpath resource with the vertex shader body; buildProgram puts the version line and
	 * generated #defines in front of it.
	 */
	private static final String attach = "de/lanteno/media/player/hwaccel/convert_vs.glsl";

	private static final String fragmentShaderPath = "de/lanteno/media/player/hwaccel/convert_fs.glsl";

	private static Logger logger = LoggerFactory.getLogger(GlFrameConverter.class);
	
	/**
	 * Size of the last converted frame; render resets both to 0 so the first frame counts as a
	 * size change and gets fresh texture storage.
	 */
	private int previousWidth;

	private int previousHeight;

	/**
	 * Pixel format the current program and plane textures were built for; a frame in any other
	 * format triggers buildProgram.
	 */
	private PixelFormat previousSource;

	/**
	 * One texture name per source plane, at least one even for packed formats; plane i is sampled
	 * on unit planeUnits[i].
	 */
	private int[] planeTextures;

	private List<TextureUnit> planeUnits;

	private int[] framebuffer;

	/**
	 * Framebuffer binding that was current when createFramebuffer ran; drawFrame rebinds it after
	 * drawing so the caller's target is restored.
	 */
	private int savedFramebuffer;

	/**
	 * Single-element holder for the RGBA8 rectangle texture attached to the framebuffer; its id is
	 * what ownerKey carries downstream.
	 */
	private int[] outputTexture;

	private ShaderProgram shaderProgram;

	private VertexBuffer vertexBuffer;

	private VertexArray vertexArray;

	private FieldOrder state = FieldOrder.OFF;

	private Uniform deinterlaceUniform;

	private ListenerList<FieldOrder> listeners = new ListenerList<FieldOrder>();

	/**
	 * Marker attached to the stream and to each converted buffer; renderBuffer compares it by
	 * reference to spot buffers this instance already converted.
	 */
	private Index ownerKey;

	@Override
	public VideoStream render(VideoStream videoStream) {
		// Zeroing the size makes renderBuffer treat the first frame as resized, so allocateTexture
		// and texImage2D run for it.
		previousWidth = 0;
		previousHeight = 0;
		PixelFormat scanType = videoStream.getPixelFormat();
		// Recording the format here lets the first matching frame reuse the program built below;
		// with a null format no program exists yet, and the first frame's format causes a build.
		previousSource = scanType;
		createFramebuffer(videoStream.getWidth(), videoStream.getHeight());
		if(scanType!=null){
			buildProgram(videoStream.getPixelFormat(), ColorRange2.orDefault(videoStream.getColorRange()), ColorMatrix.orDefault(videoStream.getColorMatrix()), videoStream.getWidth(), videoStream.getHeight());
		}
		VideoStreamBuilder videoStreamBuilder = new VideoStreamBuilder();
		videoStreamBuilder.fromVideoStream(videoStream);
		// The output texture id is published as a stream extension so later stages can find the
		// converted frames.
		ownerKey = new Index(outputTexture[0]);
		videoStreamBuilder.addExtensionType(Index.class, ownerKey);
		return videoStreamBuilder.buildVideoStream();
	}

	private void createFramebuffer(int width, int height){
		releaseFramebuffer();
		// Saved before any binding change; it is restored at the end of this method and after
		// every draw.
		savedFramebuffer = GL.getInteger(GetParam.GL_FRAMEBUFFER_BINDING);
		framebuffer = new int[]{GL.genFramebuffer()};
		outputTexture = new int[]{GL.genTexture()};
		allocateTexture(width, height);
		GL.bindFramebuffer(FramebufferTarget.GL_FRAMEBUFFER, framebuffer[0]);
		GL.framebufferTexture2D(FramebufferTarget.GL_FRAMEBUFFER, FramebufferAttachment.GL_COLOR_ATTACHMENT0, TextureTarget.GL_TEXTURE_RECTANGLE_ARB, outputTexture[0], 0);
		FramebufferStatus status = GL.checkFramebufferStatus(FramebufferTarget.GL_FRAMEBUFFER);
		// An incomplete framebuffer cannot be drawn into, so setup fails here rather than on the
		// first frame.
		if(status!=FramebufferStatus.GL_FRAMEBUFFER_COMPLETE){
			throw new GlException("Incomplete FrameBufferObject: "+status);
		}
		GL.bindFramebuffer(FramebufferTarget.GL_FRAMEBUFFER, savedFramebuffer);
	}

	private void buildProgram(PixelFormat scanType, ColorRange2 cr, ColorMatrix cm, int width, int height) {
		// Frees any earlier program, buffers and plane textures, so a format change does not leak
		// the old ones.
		releaseResources();
		planeTextures = new int[Math.max(1, scanType.getPlaneCount())];
		for(int i = 0; i<planeTextures.length; i++){
			planeTextures[i] = GL.genTexture();
		}
		PixelFormatDescriptor pixelFormat = PixelFormatDescriptor.forFormat(scanType);
		// DEPTH_SCALE is 65536 divided by 2 to the average bit depth when that depth is at least
		// 10, so 10 gives 64.0 and 12 gives 16.0; shallower formats get 1.0.
		String headerFS = "#version 150"+LineSeparators.get()
				+"#define "+pixelFormat.defineName+LineSeparators.get()
				+(pixelFormat.swizzle!=null?"#define FMT_SWIZZLE "+pixelFormat.swizzle+LineSeparators.get():"")
				+"#define DEPTH_SCALE "+(scanType.getAverageBitsPerPixel()>=10?65536f/(1<<scanType.getAverageBitsPerPixel()):1.0f)+LineSeparators.get();
		String fragmentShader = headerFS+loadResource(fragmentShaderPath);
		StringBuilder vs = new StringBuilder();
		vs.append("#version 150").append(LineSeparators.get());
		vs.append("#define ").append(pixelFormat.defineName).append(LineSeparators.get());
		// Chroma scale is 2 to the minus shift in each direction: a shift of 1 gives 0.5, no shift
		// gives 1.0.
		float cwScale = (float)Math.pow(2, -scanType.chromaShiftX);
		vs.append("#define CHROMA_WSCALE ").append(cwScale).append(LineSeparators.get());
		float choScale = (float)Math.pow(2, -scanType.chromaShiftY);
		vs.append("#define CHROMA_HSCALE ").append(choScale).append(LineSeparators.get());
		vs.append(loadResource(attach));
		String vertexShader = vs.toString();
		shaderProgram = ShaderProgram.create(vertexShader, fragmentShader);
		// The program must be in use for the uniform setters below to take effect.
		shaderProgram.use();
		// Only YCbCr formats get these uniforms: the source range comes from the format and the
		// stream's color range, the target is the full range of that channel range, and the matrix
		// maps between them using the stream's color matrix.
		if(scanType.getColorSpace()==ColorSpace2.YCbCr){
			PixelRange crl = PixelRange.fromFormat(scanType, cr);
			ChannelRange cc = ChannelRange.fromRange(crl).getFullRange();
			Uniform coef = shaderProgram.getUniform("coef");
			coef.setMatrix3(RangeConversion.computeMatrix(cm, crl, cc), true);
			Uniform lumaZero = shaderProgram.getUniform("lumaZero");
			lumaZero.setFloat(crl.getBlackLevelNormalized());
			Uniform chromaZero = shaderProgram.getUniform("chromaZero");
			chromaZero.setFloat(crl.getChromaCenterNormalized());
			Uniform blackLevel = shaderProgram.getUniform("blackLevel");
			blackLevel.setFloat(cc.getBlackLevelNormalized());
		}
		// Looked up once here; drawFrame sets its value on each frame from the current mode.
		deinterlaceUniform = shaderProgram.getUniform("deinterlaceMode");
		// Sampler uniform inPlane i is set to unit i, so plane textures must be bound on matching
		// units; unit 4 is left for the output texture.
		planeUnits = Lists.newArrayList(TextureUnit.GL_TEXTURE0, TextureUnit.GL_TEXTURE1, TextureUnit.GL_TEXTURE2, TextureUnit.GL_TEXTURE3);
		for(int i = 0; i<planeTextures.length; i++){
			Uniform uniform = shaderProgram.getUniform("inPlane"+i);
			uniform.setInt(planeUnits.get(i).index);
		}
		// A dynamic buffer, because renderBuffer re-uploads the vertices whenever the frame size
		// changes.
		float[] vertices = quadVertices(width, height);
		vertexBuffer = VertexBuffer.create(BufferTarget.GL_ARRAY_BUFFER, vertices, BufferUsage.GL_DYNAMIC_DRAW);
		vertexBuffer.bind();
		vertexArray = VertexArray.create();
		vertexArray.bind();
		// interleaved layout: 3 position floats followed by 2 texture coordinate floats
		Attribute2 posAttribute = shaderProgram.getAttribute("in_Position");
		// Stride is five floats per vertex; positions start at byte 0 and texture coordinates at
		// byte 12, just after the three position floats.
		vertexArray.setAttribute(posAttribute, new AttributeLayout(3, AttribType.GL_FLOAT, false, (int)(5*Library.floatSize), 0));
		Attribute2 texAttribute = shaderProgram.getAttribute("in_TexCoordinate");
		vertexArray.setAttribute(texAttribute, new AttributeLayout(2, AttribType.GL_FLOAT, false, (int)(5*Library.floatSize), 12));
		vertexArray.unbind();
		vertexBuffer.unbind();
		shaderProgram.unuse();
		
	}

	@Override
	public MediaBuffer renderBuffer(MediaBuffer mediaBuffer) {
		// A buffer whose Index is this instance's own key was already converted here, so it is
		// passed through and only re-tagged.
		boolean shortCircuit = mediaBuffer.findMetadata(Index.class)==ownerKey;
		if(!shortCircuit){
			VideoStream videoStream = (VideoStream) mediaBuffer.getMetadata(Stream2.class);
			FrameParameters frameParams = mediaBuffer.getMetadata(FrameParameters.class);
			int width = frameParams.getWidth();
			int height = frameParams.getHeight();
			PixelFormat format = frameParams.getPixelFormat();
			// Comparing with the last frame's format means a program is built once per format
			// change, not once per frame.
			if(format!=previousSource){
				buildProgram(format, ColorRange2.orDefault(videoStream.getColorRange()), ColorMatrix.orDefault(videoStream.getColorMatrix()), width, height);
			}
			// On a size change the quad's pixel texture coordinates are rewritten and the output
			// texture is reallocated to the new size.
			boolean sizeChanged = width!=previousWidth || height!=previousHeight;
			if(sizeChanged){
				vertexBuffer.bind();
				float[] vertices = quadVertices(width, height);
				vertexBuffer.upload(BufferTarget.GL_ARRAY_BUFFER, vertices, BufferUsage.GL_DYNAMIC_DRAW);
				vertexBuffer.unbind();
				allocateTexture(width, height);
			}
			// uploadPlanes compares against the previous size and format, so those fields are
			// updated only after it runs.
			uploadPlanes(mediaBuffer);
			drawFrame(mediaBuffer);
			previousWidth = width;
			previousHeight = height;
			previousSource = format;
		}
		MediaBufferBuilder mbb = MediaBufferBuilder.from(mediaBuffer);
		// Tagging with ownerKey lets a later pass through renderBuffer recognize the result.
		mbb.setMetadata(Index.class, ownerKey, MetadataMode.PROPAGATE);
		return mbb.create();
	}

	private void drawFrame(MediaBuffer buffer) {
		FrameParameters frameParams = buffer.getMetadata(FrameParameters.class);
		PixelFormat pixelFormat = frameParams.getPixelFormat();
		GL.bindFramebuffer(FramebufferTarget.GL_FRAMEBUFFER, framebuffer[0]);
		GL.clear(ClearBit.GL_COLOR_BUFFER_BIT);
		for(int i = 0; i<planeTextures.length; i++){
			GL.activeTexture(planeUnits.get(i));
			GL.bindTexture(TextureTarget.GL_TEXTURE_RECTANGLE_ARB, planeTextures[i]);
			// NEAREST filtering is used for UYVY422 without Apple YUV support, where two pixels
			// share one BGRA texel; every other case uses LINEAR.
			TextureWrap interpolation = pixelFormat==PixelFormat.UYVY422 && !Platform.isAppleYuvSupported()?TextureWrap.GL_NEAREST:TextureWrap.GL_LINEAR;
			GL.texParameteri(TextureTarget.GL_TEXTURE_RECTANGLE_ARB, TextureParameter.GL_TEXTURE_MIN_FILTER, interpolation);
			GL.texParameteri(TextureTarget.GL_TEXTURE_RECTANGLE_ARB, TextureParameter.GL_TEXTURE_MAG_FILTER, interpolation);
		}
		vertexArray.bind();
		shaderProgram.use();
		// The viewport matches the frame size, which is also the size the output texture was last
		// allocated with.
		GL.viewport(0, 0, frameParams.getWidth(), frameParams.getHeight());
		// Set on every draw so a setMode change takes effect on the next frame.
		deinterlaceUniform.setInt(state.value);
		shaderProgram.draw(DrawMode.GL_TRIANGLE_FAN, 0, 4);
		shaderProgram.unuse();
		vertexArray.unbind();
		// Plane textures are unbound on each unit, unit 0 made active and the caller's framebuffer
		// rebound, so no binding from this draw stays behind.
		for(int i = 0; i<planeTextures.length; i++){
			GL.activeTexture(planeUnits.get(i));
			GL.bindTexture(TextureTarget.GL_TEXTURE_RECTANGLE_ARB, 0);
		}
		GL.activeTexture(TextureUnit.GL_TEXTURE0);
		GL.bindFramebuffer(FramebufferTarget.GL_FRAMEBUFFER, savedFramebuffer);
	}

	private void uploadPlanes(MediaBuffer buffer) {
		FrameParameters frameParams = buffer.getMetadata(FrameParameters.class);
		int width = frameParams.getWidth();
		int height = frameParams.getHeight();
		PixelFormat format = frameParams.getPixelFormat();
		// Packed formats report no planes yet still upload one, matching the texture count made in
		// buildProgram.
		int planeCount = Math.max(1, format.getPlaneCount());
		IOSurfaceRef ioSurface = buffer.findMetadata(IOSurfaceRef.class);
		for(int i = 0; i<planeCount; i++){
			PixelFormatDescriptor pixelFormat = PixelFormatDescriptor.forPlane(format, i);
			int pwidth = format.planeWidth(i, frameParams.getWidth());
			int pheight = format.planeHeight(i, frameParams.getHeight());
			GL.activeTexture(TextureUnit.values()[i]);
			GL.bindTexture(TextureTarget.GL_TEXTURE_RECTANGLE_ARB, planeTextures[i]);
			// With an IOSurface and a plane format that allows it, the texture is taken from plane
			// i of the surface instead of from buffer memory.
			if(ioSurface!=null && pixelFormat.ioSurfaceCompatible){
				if(logger.isTraceEnabled()){
					logger.trace("GLTextureFormat: "+pixelFormat.format);
					logger.trace(IOSurfaceAPI.describeSurface(ioSurface));
				}
				CGLIOSurface.uploadIOSurfaceTexture(CGLCurrent.CGLGetCurrentContext(), TextureTarget.GL_TEXTURE_RECTANGLE_ARB, pixelFormat.internalFormat, pwidth, pheight, pixelFormat.format, pixelFormat.dataType, ioSurface, i);
			}
			else{
				// Row length is counted in pixels, so the byte stride is divided by bytes per
				// pixel: a 4096-byte stride with 2 bytes per pixel gives 2048.
				GL.pixelStorei(PixelStore.GL_UNPACK_ROW_LENGTH, frameParams.getStride(i)/pixelFormat.bytesPerPixel);
				GL.pixelStorei(PixelStore.GL_UNPACK_SWAP_BYTES, pixelFormat.swapBytes?1:0);
				// without native 422 support two UYVY pixels are packed into one BGRA texel
				if(format==PixelFormat.UYVY422 && !Platform.isAppleYuvSupported()){
				    // A 1920-pixel UYVY row becomes 960 BGRA texels.
				    pwidth /= 2;
				}

				// The existing storage is reused when the frame fits within the previous size; a
				// larger frame, a new pixel format, or the first one after render, gets fresh storage.
				if(format==previousSource && previousWidth>=width && previousHeight>=height){
					GL.texSubImage2D(TextureTarget.GL_TEXTURE_RECTANGLE_ARB, 0, 0, 0, pwidth, pheight, pixelFormat.format, pixelFormat.dataType, buffer.getBuffer(i));
				}
				else{
					GL.texImage2D(TextureTarget.GL_TEXTURE_RECTANGLE_ARB, 0, pixelFormat.internalFormat, pwidth, pheight, 0, pixelFormat.format, pixelFormat.dataType, buffer.getBuffer(i));
				}
				// Pixel store state is reset so later uploads elsewhere read packed, unswapped
				// rows.
				GL.pixelStorei(PixelStore.GL_UNPACK_ROW_LENGTH, 0);
				GL.pixelStorei(PixelStore.GL_UNPACK_SWAP_BYTES, 0);
			}
		}
		GL.bindTexture(TextureTarget.GL_TEXTURE_RECTANGLE_ARB, 0);
		GL.activeTexture(TextureUnit.GL_TEXTURE0);
	}

	private void allocateTexture(int _width, int _height){
		// Unit 4 is used so the plane textures bound on units 0 to 3 stay untouched.
		GL.activeTexture(TextureUnit.GL_TEXTURE4);
		GL.bindTexture(TextureTarget.GL_TEXTURE_RECTANGLE_ARB, outputTexture[0]);
		// Null data allocates width by height RGBA8 storage without uploading pixels; drawFrame
		// fills it.
		GL.texImage2D(TextureTarget.GL_TEXTURE_RECTANGLE_ARB, 0, InternalFormat.GL_RGBA8, _width, _height, 0, de.lanteno.media.av.opengl.PixelFormat.GL_BGRA, PixelType.GL_UNSIGNED_INT_8_8_8_8_REV, null);
		GL.activeTexture(TextureUnit.GL_TEXTURE0);
	}

	// full-screen quad: x, y, z followed by rectangle texture coordinates in pixels
	private static float[] quadVertices(int width, int height){
		// Positions span clip space from -1 to 1; texture coordinates are in pixels because
		// rectangle textures are not normalized, so a 1920x1080 frame maps its corners to (0,0)
		// and (1920,1080).
		return new float[]{
				-1.0f, -1.0f, 0.0f, 	0, 0,
				1.0f, -1.0f, 0.0f, 		width, 0, 
				1.0f, 1.0f, 0.0f, 		width, height,
				-1.0f, 1.0f, 0.0f,		0, height
		};
	}

	@Override
	public void setMode(FieldOrder state) {
		// Listeners get the old and new mode; the new value reaches the shader on the next
		// drawFrame.
		FieldOrder previous = this.state;
		this.state = state;
		listeners.fire(previous, state);
	}

	@Override
	public FieldOrder getMode() {
		return state;
	}

	@Override
	public void addListener(ChangeListener2<FieldOrder> listener) {
		listeners.add(listener);		
	}

	@Override
	public void removeListener(ChangeListener2<FieldOrder> listener) {
		listeners.remove(listener);
	}

	@Override
	public void dispose() {
		releaseFramebuffer();
		releaseResources();
	}

	private void releaseFramebuffer(){
		// The null checks make this do nothing before createFramebuffer or after dispose.
		if(outputTexture!=null){
			GL.deleteTexture(outputTexture[0]);
			outputTexture = null;
		}
		if(framebuffer!=null){
			GL.deleteFramebuffer(framebuffer[0]);
			framebuffer = null;
		}
	}

	/**
	 * Each member is null-checked and cleared after release, so repeated calls, or calls before
	 * anything was built, free nothing twice.
	 */
	private void releaseResources(){
		if(planeTextures!=null){
			for(int texture:planeTextures){
				GL.deleteTexture(texture);
			}
			planeTextures = null;
		}
		if(vertexBuffer!=null){
			vertexBuffer.dispose();
			vertexBuffer = null;
		}
		if(vertexArray!=null){
			vertexArray.dispose();
			vertexArray = null;
		}
		if(shaderProgram!=null){
			shaderProgram.dispose();
			shaderProgram = null;
		}
	}
}
