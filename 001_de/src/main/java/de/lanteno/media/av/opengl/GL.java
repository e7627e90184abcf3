/*
 * Exposes OpenGL to Java as static wrappers over private native methods, and loads and initializes
 * the native side once, when the class is first used. Each public method turns its enum arguments
 * into GL integers through their value fields. It checks string and buffer arguments with Guava
 * Preconditions, calls the native method, and then checks the GL error state. Calls that create
 * objects return raw integer names, which ShaderProgram, VertexArray and other callers keep and
 * later pass back to the bind, use and delete calls. The immediate-mode group at the end leaves
 * out error checks for begin and for the per-vertex and matrix calls.
 */
package de.lanteno.media.av.opengl;

import com.google.common.base.Preconditions;

import de.lanteno.jni.FloatPointer;
import de.lanteno.jni.Library;
import de.lanteno.jni.LibraryBundle;
import de.lanteno.jni.NativeLibrary;
import de.lanteno.jni.STDLib;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

/**
 * Every wrapper calls GlErrorException.logIfError after the native call, so GL errors are logged rather
 * than thrown.
 */
@NativeLibrary(name = "hwaccel-gl")
@LibraryBundle(id = "de.lanteno.hwaccel")
public abstract class GL {
	static {
		// Library.load must come before initGL because initGL is itself native. A static
		// initializer runs once per class loading, before any wrapper below can reach native code.
		Library.load(GL.class);
		initGL();
	}
	private static native void initGL();

	/**
	 * The native call yields a single int, so only parameters that have one value fit here.
	 */
	public static int getInteger(GetParam pname) {
		int result = glGetIntegerv0(pname.value);
		GlErrorException.logIfError();
		return result;
	}

	public static String getString(StringName name) {
		String result = glGetString0(name.value);
		GlErrorException.logIfError();
		return result;
	}

	/**
	 * index selects one entry of an indexed string list, for example one extension name among
	 * those GL reports.
	 */
	public static String getStringi(StringName name, int index) {
		String result = glGetStringi0(name.value, index);
		GlErrorException.logIfError();
		return result;
	}

	public static void clearColor(float red, float green, float blue, float alpha) {
		glClearColor0(red, green, blue, alpha);
		GlErrorException.logIfError();
	}

	/**
	 * ORs every given bit into one mask. Passing no bits sends a mask of 0, and a repeated bit
	 * changes nothing.
	 */
	public static void clear(ClearBit... bits) {
		int mask = 0;
		for (ClearBit bit : bits) {
			mask |= bit.value;
		}
		glClear0(mask);
		GlErrorException.logIfError();
	}

	public static void viewport(int x, int y, int width, int height) {
		glViewport0(x, y, width, height);
		GlErrorException.logIfError();
	}

	/**
	 * GL reports a name that is not an active uniform as -1. That case throws GlException, so a
	 * location returned from here is never -1.
	 */
	public static int getUniformLocation(int program, String name) {
		Preconditions.checkNotNull(name);
		int location = glGetUniformLocation0(program, name);
		GlErrorException.logIfError();
		if (location == -1) {
			throw new GlException("Unknown/illegal uniform name: " + name);
		}
		return location;
	}

	public static void uniform1i(int location, int value) {
		glUniform1i0(location, value);
		GlErrorException.logIfError();
	}

	/**
	 * The buffer must be direct and hold at least count ints after its position. For example,
	 * count 4 with only 3 remaining fails with IllegalArgumentException before any native call.
	 */
	public static void uniform1iv(int location, int count, IntBuffer buffer) {
		Preconditions.checkArgument(buffer.isDirect() && buffer.remaining() >= count);
		glUniform1iv0(location, count, buffer);
		GlErrorException.logIfError();
	}

	public static void uniform1f(int location, float value) {
		glUniform1f0(location, value);
		GlErrorException.logIfError();
	}

	public static void uniform2f(int location, float v0, float v1) {
		glUniform2f0(location, v0, v1);
		GlErrorException.logIfError();
	}

	/**
	 * A 3x3 matrix needs 9 floats, so the direct buffer must have at least 9 remaining. transpose
	 * tells GL whether the floats are in row-major order.
	 */
	public static void uniformMatrix3fv(int location, boolean transpose, FloatBuffer buffer) {
		Preconditions.checkArgument(buffer.isDirect() && buffer.remaining() >= 9);
		glUniformMatrix3fv0(location, transpose, buffer);
		GlErrorException.logIfError();
	}

	/**
	 * Unlike getUniformLocation, this passes -1 for an unknown attribute straight through, so it
	 * reaches callers such as ShaderProgram.getAttribute.
	 */
	public static int getAttribLocation(int program, String name) {
		Preconditions.checkNotNull(name);
		int result = glGetAttribLocation0(program, name);
		GlErrorException.logIfError();
		return result;
	}

	public static int genTexture() {
		int result = glGenTexture0();
		GlErrorException.logIfError();
		return result;
	}

	public static void deleteTexture(int texture) {
		glDeleteTexture0(texture);
		GlErrorException.logIfError();
	}

	public static void bindTexture(TextureTarget target, int texture) {
		glBindTexture0(target.value, texture);
		GlErrorException.logIfError();
	}

	/**
	 * Later bindTexture calls act on the texture unit selected here.
	 */
	public static void activeTexture(TextureUnit unit) {
		glActiveTexture0(unit.value);
		GlErrorException.logIfError();
	}

	/**
	 * The param type is TextureWrap, which also carries filter values and GL_TRUE. One method
	 * therefore sets wrap, filter and mipmap-generation parameters.
	 */
	public static void texParameteri(TextureTarget target, TextureParameter pname, TextureWrap param) {
		glTexParameteri0(target.value, pname.value, param.value);
		GlErrorException.logIfError();
	}

	/**
	 * A null buffer is allowed and makes GL allocate the texture storage without uploading pixels.
	 * A buffer that is not null must be direct.
	 */
	public static void texImage3D(TextureTarget target, int level, InternalFormat internalFormat, int width, int height, int depth, int border, PixelFormat format, PixelType type, Buffer buffer) {
		Preconditions.checkArgument(buffer == null || buffer.isDirect());
		glTexImage3D0(target.value, level, internalFormat.value, width, height, depth, border, format.value, type.value, buffer);
		GlErrorException.logIfError();
	}

	public static void texImage2D(TextureTarget target, int level, InternalFormat internalFormat, int width, int height, int border, PixelFormat format, PixelType type, ByteBuffer buffer) {
		Preconditions.checkArgument(buffer == null || buffer.isDirect());
		glTexImage2D0(target.value, level, internalFormat.value, width, height, border, format.value, type.value, buffer);
		GlErrorException.logIfError();
	}

	/**
	 * Unlike the texImage wrappers, this one calls isDirect() on the buffer without a null test,
	 * so the buffer must not be null.
	 */
	public static void texSubImage2D(TextureTarget target, int level, int xoffset, int yoffset, int width, int height, PixelFormat format, PixelType type, ByteBuffer buffer) {
		Preconditions.checkArgument(buffer.isDirect());
		glTexSubImage2D0(target.value, level, xoffset, yoffset, width, height, format.value, type.value, buffer);
		GlErrorException.logIfError();
	}

	/**
	 * size is the byte count the caller works out for the level, format and type. For example, 256
	 * x 256 GL_RGBA with GL_UNSIGNED_BYTE needs 256*256*4 = 262144 bytes. The returned buffer
	 * wraps memory from STDLib.malloc, and this method does not free it.
	 */
	public static ByteBuffer getTexImage(TextureTarget target, int level, PixelFormat format, PixelType type, long size) {
		ByteBuffer buffer = STDLib.malloc(size).asByteBuffer(size);
		glGetTexImage0(target.value, level, format.value, type.value, buffer);
		GlErrorException.logIfError();
		return buffer;
	}

	/**
	 * This setting affects later texImage and texSubImage uploads. For example,
	 * GL_UNPACK_ROW_LENGTH lets a sub-rectangle be read out of wider rows.
	 */
	public static void pixelStorei(PixelStore pname, int param) {
		glPixelStorei0(pname.value, param);
		GlErrorException.logIfError();
	}

	public static int genFramebuffer() {
		int result = glGenFramebuffer0();
		GlErrorException.logIfError();
		return result;
	}

	public static void deleteFramebuffer(int framebuffer) {
		glDeleteFramebuffer0(framebuffer);
		GlErrorException.logIfError();
	}

	public static void bindFramebuffer(FramebufferTarget target, int framebuffer) {
		glBindFrambuffer0(target.value, framebuffer);
		GlErrorException.logIfError();
	}

	/**
	 * level is the mipmap level of the texture that is attached, and draws go into that texture
	 * while this framebuffer is bound.
	 */
	public static void framebufferTexture2D(FramebufferTarget target, FramebufferAttachment attachment, TextureTarget textureTarget, int texture, int level) {
		glFramebufferTexture2D0(target.value, attachment.value, textureTarget.value, texture, level);
		GlErrorException.logIfError();
	}

	/**
	 * Here the error check runs before the native status call, so it reports errors left by
	 * earlier calls. FramebufferStatus.fromValue then maps the raw status.
	 */
	public static FramebufferStatus checkFramebufferStatus(FramebufferTarget target) {
		GlErrorException.logIfError();
		return FramebufferStatus.fromValue(glCheckFramebufferStatus0(target.value));
	}

	/**
	 * A null buffer is passed on as null. Otherwise slice() hands over a view that starts at the
	 * buffer's current position, because a direct buffer's native address is that of its start
	 * whatever its position is.
	 */
	public static void vertexAttribPointer(int location, int size, AttribType type, boolean normalized, int stride, FloatBuffer buffer) {
		Preconditions.checkArgument(buffer == null || buffer.isDirect());
		glVertexAttribPointer0(location, size, type.value, normalized, stride, buffer != null ? buffer.slice() : null);
		GlErrorException.logIfError();
	}

	/**
	 * offset is a byte offset into the currently bound array buffer, and it takes the place of a
	 * pointer into client memory.
	 */
	public static void vertexAttribPointerOffset(int location, int size, AttribType type, boolean normalized, int stride, int offset) {
		glVertexAttribPointerOffset0(location, size, type.value, normalized, stride, offset);
		GlErrorException.logIfError();
	}

	public static void enableVertexAttribArray(int attrib) {
		glEnableVertexAttribArray0(attrib);
		GlErrorException.logIfError();
	}

	public static void drawArrays(DrawMode mode, int first, int count) {
		glDrawArrays0(mode.value, first, count);
		GlErrorException.logIfError();
	}

	/**
	 * GL returns 0 when it cannot create the shader. This wrapper passes the 0 through, and
	 * ShaderProgram.compileShader checks for it.
	 */
	public static int createShader(ShaderType type) {
		int shader = glCreateShader0(type.value);
		GlErrorException.logIfError();
		return shader;
	}

	public static void shaderSource(int shader, String source) {
		Preconditions.checkNotNull(source);
		glShaderSource0(shader, source);
		GlErrorException.logIfError();
	}

	public static void compileShader(int shader) {
		glCompileShader0(shader);
		GlErrorException.logIfError();
	}

	public static void attachShader(int program, int shader) {
		glAttachShader0(program, shader);
		GlErrorException.logIfError();
	}

	/**
	 * Only GL_COMPILE_STATUS is accepted, because the result is always converted through
	 * ShaderCompileStatus.fromValue.
	 */
	public static ShaderCompileStatus getShaderiv(int shader, ShaderParameter pname) {
		Preconditions.checkArgument(pname == ShaderParameter.GL_COMPILE_STATUS);
		int result = glGetShaderiv0(shader, pname.value);
		GlErrorException.logIfError();
		return ShaderCompileStatus.fromValue(result);
	}

	public static String getShaderInfoLog(int shader) {
		String infoLog = glGetShaderInfoLog0(shader);
		GlErrorException.logIfError();
		return infoLog;
	}

	public static int createProgram() {
		int result = glCreateProgram0();
		GlErrorException.logIfError();
		return result;
	}

	public static void linkProgram(int program) {
		glLinkProgram0(program);
		GlErrorException.logIfError();
	}

	/**
	 * Only GL_LINK_STATUS is accepted, because the result is always converted through
	 * ProgramStatus.fromValue.
	 */
	public static ProgramStatus getProgramiv(int program, ProgramParameter pname) {
		Preconditions.checkArgument(pname == ProgramParameter.GL_LINK_STATUS);
		int result = glGetProgramiv0(program, pname.value);
		GlErrorException.logIfError();
		return ProgramStatus.fromValue(result);
	}

	public static String getProgramInfoLog(int program) {
		String infoLog = glGetProgramInfoLog0(program);
		GlErrorException.logIfError();
		return infoLog;
	}

	/**
	 * Program 0 leaves no program bound, and ShaderProgram.unuse relies on that.
	 */
	public static void useProgram(int program) {
		glUseProgram0(program);
		GlErrorException.logIfError();
	}

	public static void deleteProgram(int program) {
		glDeleteProgram0(program);
		GlErrorException.logIfError();
	}

	public static void bindBuffer(BufferTarget target, int buffer) {
		glBindBuffer0(target.value, buffer);
		GlErrorException.logIfError();
	}

	/**
	 * Passing null data makes GL reserve size bytes without filling them, so they can be written
	 * later.
	 */
	public static void bufferData(BufferTarget target, long size, BufferUsage usage) {
		bufferData(target, size, null, usage);
	}

	public static void bufferData(BufferTarget target, long size, Buffer data, BufferUsage usage) {
		glBufferData0(target.value, size, data, usage.value);
		GlErrorException.logIfError();
	}

	public static int genBuffer() {
		int result = glGenBuffer0();
		GlErrorException.logIfError();
		return result;
	}

	public static void deleteBuffer(int buffer) {
		glDeleteBuffer0(buffer);
		GlErrorException.logIfError();
	}

	public static int genVertexArray() {
		int result = glGenVertexArray0();
		GlErrorException.logIfError();
		return result;
	}

	public static int deleteVertexArray(int array) {
		int result = glDeleteVertexArray0(array);
		GlErrorException.logIfError();
		return result;
	}

	/**
	 * Array 0 unbinds the current vertex array, as VertexArray.unbind does.
	 */
	public static void bindVertexArray(int array) {
		glBindVertexArray0(array);
		GlErrorException.logIfError();
	}

	public static void enable(Capability cap) {
		glEnable0(cap.value);
		GlErrorException.logIfError();
	}

	public static void blendFunc(BlendFactor sfactor, BlendFactor dfactor) {
		glBlendFunc0(sfactor.value, dfactor.value);
		GlErrorException.logIfError();
	}

	public static void flush() {
		glFlush0();
		GlErrorException.logIfError();
	}

	public static void finish() {
		glFinish0();
		GlErrorException.logIfError();
	}

	/**
	 * Reads and clears one GL error flag and maps its code through GLError.fromCode. Nothing is
	 * logged here.
	 */
	public static GLError getError() {
		return GLError.fromCode(glGetError0());
	}

	/**
	 * GL can hold several error flags at once and each getError clears only one, so the loop
	 * repeats until GL_NO_ERROR shows they are all cleared.
	 */
	public static void clearErrors() {
		while(GL.getError() != GLError.GL_NO_ERROR) {	/* loop */}
	}

	/*
	 * ImmediateMode OpenGL
	 */
	public static void begin(DrawMode mode) {
		// no error check here: glGetError is not allowed between glBegin and glEnd
		glBegin0(mode.value);
	}

	/**
	 * Errors raised between begin and end first show up at this check, because begin and the
	 * vertex calls do not check.
	 */
	public static void end() {
		glEnd0();
		GlErrorException.logIfError();
	}

	public static void pushMatrix() {
		glPushMatrix0();
		GlErrorException.logIfError();
	}

	public static void popMatrix() {
		glPopMatrix0();
		GlErrorException.logIfError();
	}

	public static void lightfv(Light light, LightParam pname, FloatBuffer params) {
		glLightfv0(light.value, pname.value, params);
		GlErrorException.logIfError();
	}

	/**
	 * Copies the array into native memory through FloatPointer.of and frees it in finally, so the
	 * memory is released even if the native call throws. The error check runs after the free.
	 */
	public static void lightfv(Light light, LightParam pname, float[] params) {
		FloatPointer pointer = FloatPointer.of(params);
		try {
			glLightfv0(light.value, pname.value, pointer.floatBuffer(params.length));
		} finally {
			STDLib.free(pointer);
		}
		GlErrorException.logIfError();
	}

	/**
	 * Uses the same copy, call and free steps as the array form of lightfv.
	 */
	public static void materialfv(MaterialFace face, MaterialParameter pname, float[] params) {
		FloatPointer pointer = FloatPointer.of(params);
		try {
			glMaterialfv0(face.value, pname.value, pointer.floatBuffer(params.length));
		} finally {
			STDLib.free(pointer);
		}
		GlErrorException.logIfError();
	}

	/**
	 * GL accepts the color, vertex and normal calls between begin and end, where glGetError is not
	 * allowed, so none of them check for errors.
	 */
	public static void color3f(float red, float green, float blue) {
		glColor3f0(red, green, blue);
	}

	public static void vertex2f(float v0, float v1) {
		glVertex2f0(v0, v1);
	}

	public static void vertex3f(float v0, float v1, float v2) {
		glVertex3f0(v0, v1, v2);
	}

	/**
	 * rotatef and translatef also skip the error check, so an error they raise shows up at the
	 * next wrapper that checks.
	 */
	public static void rotatef(float angle, float x, float y, float z) {
		glRotatef0(angle, x, y, z);
	}

	public static void translatef(float x, float y, float z) {
		glTranslatef0(x, y, z);
	}

	public static void normal3f(float nx, float ny, float nz) {
		glNormal3f0(nx, ny, nz);
	}

	private native static int glGetIntegerv0(int pname);
	private native static void glClearColor0(float red, float green, float blue, float alpha);
	private native static void glClear0(int mask);
	private native static void glViewport0(int x, int y, int width, int height);
	private native static void glUniform1i0(int location, int value);
	private native static void glUniform1iv0(int location, int count, IntBuffer value);
	private native static void glUniform1f0(int location, float v0);
	private native static void glUniform2f0(int location, float v0, float v1);
	private native static void glUniformMatrix3fv0(int location, boolean transpose, FloatBuffer value);
	private native static int glGetUniformLocation0(int program, String name);
	private native static int glGetAttribLocation0(int program, String name);
	private native static int glGenTexture0();
	private native static void glDeleteTexture0(int texture);
	private native static void glBindTexture0(int target, int texture);
	private native static void glActiveTexture0(int texture);
	private native static void glTexParameteri0(int target, int pname, int param);
	/**
	 * pixels is typed Buffer here, so 3D uploads accept any buffer type, while the 2D calls take
	 * only ByteBuffer.
	 */
	private native static void glTexImage3D0(int target, int level, int internalformat, int width, int height, int depth, int border, int format, int type, Buffer pixels);
	private native static void glTexImage2D0(int target, int level, int internalformat, int width, int height, int border, int format, int type, ByteBuffer pixels);
	private native static void glTexSubImage2D0(int target, int level, int xoffset, int yoffset, int width, int height, int format, int type, ByteBuffer pixels);
	private native static void glGetTexImage0(int target, int level, int format, int type, ByteBuffer pixels);
	private native static void glPixelStorei0(int pname, int param);
	private native static int glGenFramebuffer0();
	private native static void glDeleteFramebuffer0(int framebuffer);
	private native static void glBindFrambuffer0(int target, int framebuffer);
	private native static void glFramebufferTexture2D0(int target, int attachment, int textureTarget, int texture, int level);
	private native static int glCheckFramebufferStatus0(int target);
	private native static String glGetString0(int name);
	private native static String glGetStringi0(int name, int index);

	// buffer / vertex attribs / drawing
	private native static void glVertexAttribPointer0(int indx, int size, int type, boolean normalized, int stride, FloatBuffer ptr);
	private native static void glVertexAttribPointerOffset0(int indx, int size, int type, boolean normalized, int stride, int offset);
	private native static void glEnableVertexAttribArray0(int index);
	private native static void glDrawArrays0(int mode, int first, int count);

	// shader
	private native static int glCreateShader0(int type);
	private native static void glShaderSource0(int shader, String str);
	private native static void glCompileShader0(int shader);
	private native static void glAttachShader0(int program, int shader);
	private native static int glGetShaderiv0(int shader, int pname);
	private native static String glGetShaderInfoLog0(int shader);

	// program
	private native static int glCreateProgram0();
	private native static void glLinkProgram0(int program);
	private native static int glGetProgramiv0(int program, int pname);
	private native static String glGetProgramInfoLog0(int program);
	private native static void glUseProgram0(int program);
	private native static void glDeleteProgram0(int program);

	// buffers
	private native static void glBindBuffer0(int target, int buffer);
	private native static void glBufferData0(int target, long size, Buffer data, int usage);
	private native static int glGenBuffer0();
	private native static void glDeleteBuffer0(int buffer);
	private native static int glGenVertexArray0();
	private native static int glDeleteVertexArray0(int array);
	private native static void glBindVertexArray0(int array);

	// other
	private native static void glEnable0(int cap);
	private native static void glBlendFunc0(int sfactor, int dfactor);
	private native static int glGetError0();
	private native static void glFlush0();
	private native static void glFinish0();

	// Immediate mode opengl
	private native static void glBegin0(int mode);
	private native static void glEnd0();
	private native static void glPushMatrix0();
	private native static void glPopMatrix0();
	private native static void glRotatef0(float angle, float x, float y, float z);
	private native static void glTranslatef0(float x, float y, float z);
	private native static void glLightfv0(int light, int pname, FloatBuffer params);
	private native static void glMaterialfv0(int face, int pname, FloatBuffer params);
	private native static void glColor3f0(float red, float green, float blue);
	private native static void glNormal3f0(float nx, float ny, float nz);
	private native static void glVertex2f0(float x, float y);
	private native static void glVertex3f0(float x, float y, float z);

}
