/*
 * Exposes OpenGL as static Java methods that sit over private native entry points. Most public
 * wrappers turn typed enum arguments into their integer codes, check buffer arguments with Guava
 * Preconditions, call the matching native method, and then check the GL error state through
 * GlErrorException.logIfError. The nested enums hold those integer codes in a value field, and a
 * few fromValue methods map native results back to constants. The static initializer loads the
 * native libraries and calls initGL before any wrapper can run. Immediate-mode calls used between
 * begin and end skip the error check.
 */
package de.lanteno.media.av.opengl;

import com.google.common.base.Preconditions;

import de.lanteno.jni.FloatPointer;
import de.lanteno.jni.Library;
import de.lanteno.jni.NativeLibrary2;
import de.lanteno.jni.NativeTypeMapping;
import de.lanteno.jni.STDLib;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

@NativeLibrary2(name = "hwaccel-gl")
@NativeTypeMapping(name = "de.lanteno.hwaccel")
public abstract class GL {

    public static enum MatrixMode {

        GL_PROJECTION(0x1701);
        
        final int value;
        
        MatrixMode(int value){
            this.value=value;
        }
    }
    
    /**
     * Query names accepted by getInteger, which returns exactly one int for whichever constant is
     * passed.
     */
    public static enum GetParameter {

        GL_PROJECTION_MATRIX(0x0BA7),
        GL_FRAMEBUFFER_BINDING(0x8CA6),
        GL_ACTIVE_TEXTURE(0x84E0),
        GL_TEXTURE_BINDING_2D(0x8069),
        GL_UNPACK_SWAP_BYTES(0x0CF0),
        GL_PACK_SWAP_BYTES(0x0D00),
        GL_UNPACK_LSB_FIRST(0x0CF1),
        GL_PACK_LSB_FIRST(0x0D01),
        GL_NUM_EXTENSIONS(0x821D),
        GL_MAJOR_VERSION(0x821B),
        GL_MINOR_VERSION(0x821C);

        /**
         * Raw GL code handed to glGetIntegerv0; package-private like most enum value fields here,
         * so only code in this package reads it.
         */
        final int value;

        GetParameter(int value) {
            this.value = value;
        }
    }

    public static enum FramebufferTarget {

        GL_FRAMEBUFFER(0x8D40);

        final int value;

        FramebufferTarget(int value) {
            this.value = value;
        }
    }

    public static enum FramebufferAttachment {

        GL_COLOR_ATTACHMENT0(0x8CE0);

        final int value;

        FramebufferAttachment(int value) {
            this.value = value;
        }
    }

    public static enum FramebufferStatus {

        GL_FRAMEBUFFER_COMPLETE(0x8CD5), GL_FRAMEBUFFER_INCOMPLETE_ATTACHMENT(0x8CD6),
        GL_FRAMEBUFFER_INCOMPLETE_MISSING_ATTACHMENT(0x8CD7), GL_FRAMEBUFFER_INCOMPLETE_DRAW_BUFFER(0x8CDB),
        GL_FRAMEBUFFER_INCOMPLETE_READ_BUFFER(0x8CDC), GL_FRAMEBUFFER_UNSUPPORTED(0x8CDD);

        final int value;

        FramebufferStatus(int value) {
            this.value = value;
        }

        /**
         * Linear scan over the six constants; a code none of them carries, for example 0, throws
         * IllegalArgumentException instead of returning null.
         */
        public static FramebufferStatus fromValue(int value) {
            for (FramebufferStatus status : FramebufferStatus.values()) {
                if (status.value == value) {
                    return status;
                }
            }
            throw new IllegalArgumentException("Unknown value: " + value);
        }
    }

    public static enum BufferTarget {

        GL_ARRAY_BUFFER(0x8892),
        GL_ELEMENT_ARRAY_BUFFER(0x8893),
        GL_PIXEL_PACK_BUFFER(0x88EB),
        GL_PIXEL_UNPACK_BUFFER(0x88EC);

        final int value;

        BufferTarget(int value) {
            this.value = value;
        }
    }

    public static enum BufferUsage {

        GL_STREAM_DRAW(0x88E0),
        GL_STREAM_COPY(0x88E2),
        GL_STATIC_DRAW(0x88E4),
        GL_STATIC_READ(0x88E5),
        GL_STATIC_COPY(0x88E6),
        GL_DYNAMIC_DRAW(0x88E8),
        GL_DYNAMIC_READ(0x88E9),
        GL_DYNAMIC_COPY(0x88EA);

        final int value;

        BufferUsage(int value) {
            this.value = value;
        }
    }

    public static enum ShadeModel {

        GL_FLAT(0x1D00),
        GL_SMOOTH(0x1D01);

        final int value;

        ShadeModel(int value) {
            this.value = value;
        }
    }

    public static enum Capability {

        GL_BLEND(0x0BE2),
        GL_LINE_SMOOTH(0x0B20),
        GL_POLYGON_SMOOTH(0x0B41),
        GL_DEPTH_TEST(0x0B71),
        GL_LIGHTING(0x0B50),
        GL_LIGHT0(0x4000),
        GL_LIGHT1(0x4001),
        GL_COLOR_MATERIAL(0x0B57);

        /**
         * Public, unlike the value fields of the other enums, so code outside this package can
         * also read the raw capability code.
         */
        public final int value;

        Capability(int value) {
            this.value = value;
        }
    }

    /**
     * Bit flags rather than plain codes; clear ORs any number of them into one mask.
     */
    public static enum ClearMask {

        GL_COLOR_BUFFER_BIT(0x00004000),
        GL_DEPTH_BUFFER_BIT(0x00000100);

        final int value;

        ClearMask(int value) {
            this.value = value;
        }
    }

    public static enum ErrorCode {

        GL_NO_ERROR(0x0000),
        GL_INVALID_ENUM(0x0500),
        GL_INVALID_VALUE(0x0501),
        GL_INVALID_OPERATION(0x0502),
        GL_STACK_OVERFLOW(0x0503),
        GL_STACK_UNDERFLOW(0x0504),
        GL_OUT_OF_MEMORY(0x0505),
        GL_INVALID_FRAMEBUFFER_OPERATION(0x0506),
        GL_ERROR_UNKNOWN(-1);

        /**
         * Not final, because fromValue writes unmatched codes into GL_ERROR_UNKNOWN.
         */
        private int value;

        private ErrorCode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
        
        /**
         * Maps a code returned by glGetError0 to its constant, scanning in declaration order;
         * GL_NO_ERROR matches 0, so a clean state never reaches the fallback below.
         */
        public static ErrorCode fromValue(int value) {
            for (ErrorCode errorCode: values()) {
                if (errorCode.value == value) {
                    return errorCode;
                }
            }
            // The fallback is a single shared constant; its value is overwritten with the raw
            // code, so getValue on it reports the most recent unmatched code seen by any caller.
            ErrorCode unknown = GL_ERROR_UNKNOWN;
            unknown.value = value;
            return unknown;
        }

    }

    public static enum PrimitiveMode {

        GL_POINTS(0x0000),
        GL_LINES(0x0001),
        GL_LINE_LOOP(0x0002),
        GL_LINE_STRIP(0x0003),
        GL_TRIANGLES(0x0004),
        GL_TRIANGLE_STRIP(0x0005),
        GL_TRIANGLE_FAN(0x0006),
        GL_QUADS(0x0007),
        GL_QUAD_STRIP(0x0008),
        GL_POLYGON(0x0009);

        final int value;

        PrimitiveMode(int value) {
            this.value = value;
        }
    }

    public static enum DataType {

        GL_FLOAT(0x1406);

        final int value;

        DataType(int value) {
            this.value = value;
        }
    }

    public static enum ShaderParameter {

        GL_COMPILE_STATUS(0x8B81);

        final int value;

        ShaderParameter(int value) {
            this.value = value;
        }
    }

    public static enum CompileResult {

        GL_FALSE(0),
        GL_TRUE(1);

        final int value;

        CompileResult(int value) {
            this.value = value;
        }

        /**
         * Maps the int from glGetShaderiv0 for GL_COMPILE_STATUS: 0 becomes GL_FALSE and 1 becomes
         * GL_TRUE; any other int throws IllegalArgumentException.
         */
        public static CompileResult fromValue(int value) {
            for (CompileResult r : values()) {
                if (r.value == value) {
                    return r;
                }
            }
            throw new IllegalArgumentException("Unknown value: " + value);
        }
    }

    public static enum ProgramParameter {

        GL_LINK_STATUS(0x8B82);

        final int value;

        ProgramParameter(int value) {
            this.value = value;
        }

    }

    public static enum LinkResult {

        GL_FALSE(0),
        GL_TRUE(1);

        final int value;

        LinkResult(int value) {
            this.value = value;
        }

        /**
         * Same mapping as CompileResult.fromValue, applied to the GL_LINK_STATUS result of
         * glGetProgramiv0.
         */
        public static LinkResult fromValue(int value) {
            for (LinkResult r : values()) {
                if (r.value == value) {
                    return r;
                }
            }
            throw new IllegalArgumentException("Unknown value: " + value);
        }
    }

    public static enum ShaderType {

        GL_VERTEX_SHADER(0x8B31),
        GL_FRAGMENT_SHADER(0x8B30);

        final int value;

        ShaderType(int value) {
            this.value = value;
        }
    }

    public static enum HintMode {

        GL_DONT_CARE(0x1100),
        GL_FASTEST(0x1101),
        GL_NICEST(0x1102);

        final int value;

        HintMode(int value) {
            this.value = value;
        }
    }

    public static enum HintTarget {

        GL_PERSPECTIVE_CORRECTION_HINT(0x0C50),
        GL_POINT_SMOOTH_HINT(0x0C51),
        GL_LINE_SMOOTH_HINT(0x0C52),
        GL_POLYGON_SMOOTH_HINT(0x0C53),
        GL_FOG_HINT(0x0C54);

        final int value;

        HintTarget(int value) {
            this.value = value;
        }
    }

    public static enum BlendFactor {

        GL_ZERO(0x0000),
        GL_ONE(0x0001),
        GL_SRC_COLOR(0x0300),
        GL_ONE_MINUS_SRC_COLOR(0x0301),
        GL_SRC_ALPHA(0x0302),
        GL_ONE_MINUS_SRC_ALPHA(0x0303),
        GL_DST_ALPHA(0x0304),
        GL_ONE_MINUS_DST_ALPHA(0x0305);

        final int value;

        BlendFactor(int value) {
            this.value = value;
        }
    }

    static {
        // Libraries must be loaded before initGL, because initGL is itself native and cannot be
        // linked until then; this block runs on first use of GL, so every wrapper sees an
        // initialized state.
        Library.loadLibraries(GL.class);
        initGL();
    }

    private static native void initGL();

    /**
     * Passes the query code to the native glGetIntegerv0 and returns the single int it yields,
     * checking the error state before returning.
     */
    public static int getInteger(GetParameter param) {
        int value = glGetIntegerv0(param.value);
        GlErrorException.logIfError();
        return value;
    }

    private static native int glGetIntegerv0(int pname);

    public static String getString(StringName name) {
        String str = glGetString0(name.value);
        GlErrorException.logIfError();
        return str;

    }

    private static native String glGetString0(int name);

    /**
     * Indexed variant of getString; the index selects one entry of an indexed string list, and for
     * extensions OpenGL accepts 0 to getInteger(GetParameter.GL_NUM_EXTENSIONS) minus 1.
     */
    public static String getStringi(StringName name, int index) {
        String str = glGetStringi0(name.value, index);
        GlErrorException.logIfError();
        return str;

    }

    private static native String glGetStringi0(int name, int index);

    public static void clearColor(float red, float green, float blue, float alpha) {
        glClearColor0(red, green, blue, alpha);
        GlErrorException.logIfError();
    }

    private static native void glClearColor0(float red, float green, float blue, float alpha);

    /**
     * ORs every mask into one bit field, so clear(GL_COLOR_BUFFER_BIT, GL_DEPTH_BUFFER_BIT) sends
     * 0x4000 | 0x0100 = 0x4100; with no arguments the mask stays 0 and glClear0 still runs.
     */
    public static void clear(ClearMask... masks) {
        int maskBits = 0;
        for (ClearMask mask : masks) {
            maskBits |= mask.value;
        }
        glClear0(maskBits);
        GlErrorException.logIfError();
    }

    private static native void glClear0(int mask);

    public static void viewport(int x, int y, int width, int height) {
        glViewport0(x, y, width, height);
        GlErrorException.logIfError();
    }

    private static native void glViewport0(int x, int y, int width, int height);

    /**
     * Unlike getAttribLocation, a result of -1 is not returned but turned into a GlException, so
     * callers always get a usable location or an exception.
     */
    public static int getUniformLocation(int program, String name) {
        Preconditions.checkNotNull(name);
        int location = glGetUniformLocation0(program, name);
        GlErrorException.logIfError();
        // The error check runs first, so any GL error from the lookup is reported before the -1
        // test throws.
        if (location == -1) {
            throw new GlException("Unknown/illegal uniform name: " + name);
        }
        return location;
    }

    private static native int glGetUniformLocation0(int program, String name);

    public static void uniform1i(int location, int v0) {
        glUniform1i0(location, v0);
        GlErrorException.logIfError();
    }

    private static native void glUniform1i0(int location, int v0);

    public static void uniform1iv(int location, int count, IntBuffer value) {
        // The native side reads count ints from the buffer, so it must be direct (reachable from
        // native code) and hold at least count values from its position; a heap buffer or count 5
        // with 4 remaining fails here with IllegalArgumentException.
        Preconditions.checkArgument(value.isDirect() && value.remaining() >= count);
        glUniform1iv0(location, count, value);
        GlErrorException.logIfError();
    }

    private static native void glUniform1iv0(int location, int count, IntBuffer value);

    public static void uniform1f(int location, float v0) {
        glUniform1f0(location, v0);
        GlErrorException.logIfError();
    }

    private static native void glUniform1f0(int location, float v0);

    public static void uniform2f(int location, float v0, float v1) {
        glUniform2f0(location, v0, v1);
        GlErrorException.logIfError();
    }

    private static native void glUniform2f0(int location, float v0, float v1);

    public static void uniformMatrix3fv(int location, boolean transpose, FloatBuffer value) {
        // One 3x3 matrix is nine floats, so at least nine must remain in the direct buffer;
        // transpose tells GL whether those nine are in row-major order.
        Preconditions.checkArgument(value.isDirect() && value.remaining() >= 9);
        glUniformMatrix3fv0(location, transpose, value);
        GlErrorException.logIfError();
    }

    private static native void glUniformMatrix3fv0(int location, boolean transpose, FloatBuffer value);

    /**
     * Returns the native result unchanged, so an unknown attribute name comes back as -1 rather
     * than as an exception; callers must test for it.
     */
    public static int getAttribLocation(int program, String name) {
        Preconditions.checkNotNull(name);
        int location = glGetAttribLocation0(program, name);
        GlErrorException.logIfError();
        return location;
    }

    private static native int glGetAttribLocation0(int program, String name);

    public static int genTexture() {
        int texture = glGenTexture0();
        GlErrorException.logIfError();
        return texture;
    }

    private static native int glGenTexture0();

    public static void deleteTexture(int texture) {
        glDeleteTexture0(texture);
        GlErrorException.logIfError();
    }

    private static native void glDeleteTexture0(int texture);

    public static void bindTexture(TextureTarget target, int texture) {
        glBindTexture0(target.value, texture);
        GlErrorException.logIfError();
    }

    private static native void glBindTexture0(int target, int texture);

    /**
     * Reads glValue from TextureUnit, a differently named field than the value used by the other
     * enums.
     */
    public static void activeTexture(TextureUnit texUnit) {
        glActiveTexture0(texUnit.glValue);
        GlErrorException.logIfError();
    }

    private static native void glActiveTexture0(int texture);

    /**
     * Accepts only a TextureFilter as the parameter value, so this overload sets filter-type
     * parameters only.
     */
    public static void texParameteri(TextureTarget target, TextureParameter pname, TextureFilter param) {
        glTexParameteri0(target.value, pname.value, param.value);
        GlErrorException.logIfError();
    }

    private static native void glTexParameteri0(int target, int pname, int param);

    public static void texImage3D(TextureTarget target, int level, InternalFormat internalformat,
            int width, int height, int depth, int border, PixelFormat format, PixelType type, Buffer data) {
        // Null data is allowed and passed through; in OpenGL that allocates texture storage
        // without uploading pixels, while non-null data must be direct for native access.
        Preconditions.checkArgument(data == null || data.isDirect());
        glTexImage3D0(target.value, level, internalformat.value, width, height, depth, border,
                format.value, type.value, data);
        GlErrorException.logIfError();
    }

    private static native void glTexImage3D0(int target, int level, int internalformat,
            int width, int height, int depth, int border, int format, int type, Buffer data);

    public static void texImage2D(TextureTarget target, int level, InternalFormat internalformat,
            int width, int height, int border, PixelFormat format, PixelType type, ByteBuffer data) {
        // Same rule as texImage3D: null allocates storage only, otherwise the buffer must be
        // direct.
        Preconditions.checkArgument(data == null || data.isDirect());
        glTexImage2D0(target.value, level, internalformat.value, width, height, border,
                format.value, type.value, data);
        GlErrorException.logIfError();
    }

    private static native void glTexImage2D0(int target, int level, int internalformat,
            int width, int height, int border, int format, int type, ByteBuffer data);

    public static void texSubImage2D(TextureTarget target, int level, int xoffset, int yoffset, int width,
            int height, PixelFormat format, PixelType type, ByteBuffer data) {
        // Unlike texImage2D, data is dereferenced here, so null fails with NullPointerException
        // before the native call; a sub-image update always needs pixel data.
        Preconditions.checkArgument(data.isDirect());
        glTexSubImage2D0(target.value, level, xoffset, yoffset, width, height,
                format.value, type.value, data);
        GlErrorException.logIfError();
    }

    private static native void glTexSubImage2D0(int target, int level, int xoffset, int yoffset, int width,
            int height, int format, int type, ByteBuffer data);

    /**
     * Allocates bufferSize bytes with STDLib.malloc and views them as a ByteBuffer that the native
     * call fills; bufferSize must cover width times height times the size of one pixel for the
     * given format and type.
     */
    public static ByteBuffer getTexImage(TextureTarget targetTexture, int level, PixelFormat format, PixelType type, long bufferSize) {
        ByteBuffer out = STDLib.malloc(bufferSize).asByteBuffer(bufferSize);
        glGetTexImage0(targetTexture.value, level, format.value, type.value, out);
        GlErrorException.logIfError();
        // The returned buffer is backed by the malloc allocation; this method does not release it,
        // so the caller owns that memory.
        return out;
    }

    private static native void glGetTexImage0(int target, int level, int format, int type, ByteBuffer pixels);

    public static void pixelStorei(PixelStore pname, int param) {
        glPixelStorei0(pname.value, param);
        GlErrorException.logIfError();
    }

    private static native void glPixelStorei0(int pname, int param);

    public static int genFramebuffer() {
        int fb = glGenFramebuffer0();
        GlErrorException.logIfError();
        return fb;
    }

    private static native int glGenFramebuffer0();

    public static void deleteFramebuffer(int framebuffer) {
        glDeleteFramebuffer0(framebuffer);
        GlErrorException.logIfError();
    }

    private static native void glDeleteFramebuffer0(int framebuffer);

    /**
     * Passing 0 as framebuffer binds the default framebuffer, as OpenGL defines; other ids come
     * from genFramebuffer.
     */
    public static void bindFramebuffer(FramebufferTarget target, int framebuffer) {
        glBindFrambuffer0(target.value, framebuffer);
        GlErrorException.logIfError();
    }

    private static native void glBindFrambuffer0(int target, int framebuffer);

    /**
     * Attaches level level of the given texture to the bound framebuffer; bindFramebuffer must run
     * first, because OpenGL applies this to whatever framebuffer is bound to target.
     */
    public static void framebufferTexture2D(FramebufferTarget target, FramebufferAttachment attachment,
            TextureTarget textarget, int texture, int level) {
        glFramebufferTexture2D0(target.value, attachment.value, textarget.value, texture, level);
        GlErrorException.logIfError();
    }

    private static native void glFramebufferTexture2D0(int target, int attachment,
            int textarget, int texture, int level);

    public static FramebufferStatus checkFramebufferStatus(FramebufferTarget target) {
        // The error check runs before the status query, so it reports errors left by earlier calls
        // and not any error raised by glCheckFramebufferStatus0 itself.
        GlErrorException.logIfError();
        // The returned int goes through FramebufferStatus.fromValue, so a code none of the six
        // constants carries throws IllegalArgumentException instead of returning a status.
        return FramebufferStatus.fromValue(glCheckFramebufferStatus0(target.value));
    }

    private static native int glCheckFramebufferStatus0(int target);

    public static void vertexAttribPointer(int index, int size, DataType type, boolean normalized, int stride, FloatBuffer pointer) {
        Preconditions.checkArgument(pointer == null || pointer.isDirect());
        // slice makes the native side see the buffer's current position as index 0; with position
        // 4 the first vertex is read from the fifth float. A null pointer is passed as null.
        glVertexAttribPointer0(index, size, type.value, normalized, stride, pointer != null ? pointer.slice() : null);
        GlErrorException.logIfError();
    }

    private static native void glVertexAttribPointer0(int index, int size, int type,
            boolean normalized, int stride, FloatBuffer pointer);

    /**
     * Offset variant: OpenGL reads offset as a byte offset into the buffer currently bound to
     * GL_ARRAY_BUFFER, so bindBuffer must be called first.
     */
    public static void vertexAttribPointerOffset(int index, int size, DataType type, boolean normalized, int stride, int offset) {
        glVertexAttribPointerOffset0(index, size, type.value, normalized, stride, offset);
        GlErrorException.logIfError();
    }

    private static native void glVertexAttribPointerOffset0(int index, int size, int type,
            boolean normalized, int stride, int offset);

    public static void enableVertexAttribArray(int index) {
        glEnableVertexAttribArray0(index);
        GlErrorException.logIfError();
    }

    private static native void glEnableVertexAttribArray0(int index);

    /**
     * Draws count vertices starting at index first from the enabled attribute arrays, so
     * vertexAttribPointer and enableVertexAttribArray must have been called for them.
     */
    public static void drawArrays(PrimitiveMode mode, int first, int count) {
        glDrawArrays0(mode.value, first, count);
        GlErrorException.logIfError();
    }

    private static native void glDrawArrays0(int mode, int first, int count);

    /**
     * Starts the shader sequence used here: createShader, shaderSource, compileShader, then
     * getShaderCompileStatus, and getShaderInfoLog when the status is GL_FALSE.
     */
    public static int createShader(ShaderType shaderType) {
        int shader = glCreateShader0(shaderType.value);
        GlErrorException.logIfError();
        return shader;
    }

    private static native int glCreateShader0(int type);

    public static void shaderSource(int shader, String source) {
        Preconditions.checkNotNull(source);
        glShaderSource0(shader, source);
        GlErrorException.logIfError();
    }

    private static native void glShaderSource0(int shader, String source);

    public static void compileShader(int shader) {
        glCompileShader0(shader);
        GlErrorException.logIfError();
    }

    private static native void glCompileShader0(int shader);

    public static void attachShader(int program, int shader) {
        glAttachShader0(program, shader);
        GlErrorException.logIfError();
    }

    private static native void glAttachShader0(int program, int shader);

    public static CompileResult getShaderCompileStatus(int shader, ShaderParameter parameter) {
        // Only GL_COMPILE_STATUS is accepted, because the result is always decoded as a
        // CompileResult.
        Preconditions.checkArgument(parameter == ShaderParameter.GL_COMPILE_STATUS);
        int res = glGetShaderiv0(shader, parameter.value);
        GlErrorException.logIfError();
        return CompileResult.fromValue(res);
    }

    private static native int glGetShaderiv0(int shader, int pname);

    /**
     * Returns the compiler log for the shader as one String, typically read after
     * getShaderCompileStatus returns GL_FALSE.
     */
    public static String getShaderInfoLog(int shader) {
        String str = glGetShaderInfoLog0(shader);
        GlErrorException.logIfError();
        return str;
    }

    private static native String glGetShaderInfoLog0(int shader);

    /**
     * Program sequence used with the shader calls: createProgram, attachShader for each compiled
     * shader, linkProgram, then getProgramLinkStatus, and useProgram only after GL_TRUE.
     */
    public static int createProgram() {
        int program = glCreateProgram0();
        GlErrorException.logIfError();
        return program;
    }

    private static native int glCreateProgram0();

    public static void linkProgram(int program) {
        glLinkProgram0(program);
        GlErrorException.logIfError();
    }

    private static native void glLinkProgram0(int program);

    public static LinkResult getProgramLinkStatus(int program, ProgramParameter parameter) {
        // Only GL_LINK_STATUS is accepted, because the result is always decoded as a LinkResult.
        Preconditions.checkArgument(parameter == ProgramParameter.GL_LINK_STATUS);
        int res = glGetProgramiv0(program, parameter.value);
        GlErrorException.logIfError();
        return LinkResult.fromValue(res);
    }

    private static native int glGetProgramiv0(int program, int pname);

    public static String getProgramInfoLog(int program) {
        String str = glGetProgramInfoLog0(program);
        GlErrorException.logIfError();
        return str;
    }

    private static native String glGetProgramInfoLog0(int program);

    public static void useProgram(int program) {
        glUseProgram0(program);
        GlErrorException.logIfError();
    }

    private static native void glUseProgram0(int program);

    public static void deleteProgram(int program) {
        glDeleteProgram0(program);
        GlErrorException.logIfError();
    }

    private static native void glDeleteProgram0(int program);

    public static void bindBuffer(BufferTarget target, int buffer) {
        glBindBuffer0(target.value, buffer);
        GlErrorException.logIfError();
    }

    private static native void glBindBuffer0(int target, int buffer);

    /**
     * Passes null data, which makes OpenGL allocate size bytes for the bound buffer without
     * copying contents into it.
     */
    public static void bufferData(BufferTarget target, long size, BufferUsage usage) {
        bufferData(target, size, null, usage);
    }

    /**
     * Unlike the texture uploads, data is not checked for being direct before it reaches the
     * native call.
     */
    public static void bufferData(BufferTarget target, long size, Buffer data, BufferUsage usage) {
        glBufferData0(target.value, size, data, usage.value);
        GlErrorException.logIfError();
    }

    private static native void glBufferData0(int target, long size, Buffer data, int usage);

    public static int genBuffer() {
        int buffer = glGenBuffer0();
        GlErrorException.logIfError();
        return buffer;
    }

    private static native int glGenBuffer0();

    public static void deleteBuffer(int buffer) {
        glDeleteBuffer0(buffer);
        GlErrorException.logIfError();
    }

    private static native void glDeleteBuffer0(int buffer);

    public static int genVertexArray() {
        int array = glGenVertexArray0();
        GlErrorException.logIfError();
        return array;
    }

    private static native int glGenVertexArray0();

    public static int deleteVertexArray(int array) {
        int res = glDeleteVertexArray0(array);
        GlErrorException.logIfError();
        return res;
    }

    private static native int glDeleteVertexArray0(int array);

    public static void bindVertexArray(int array) {
        glBindVertexArray0(array);
        GlErrorException.logIfError();
    }

    private static native void glBindVertexArray0(int array);

    public static void enable(Capability cap) {
        glEnable0(cap.value);
        GlErrorException.logIfError();
    }

    private static native void glEnable0(int cap);

    public static void blendFunc(BlendFactor sfactor, BlendFactor dfactor) {
        glBlendFunc0(sfactor.value, dfactor.value);
        GlErrorException.logIfError();
    }

    private static native void glBlendFunc0(int sfactor, int dfactor);

    public static void flush() {
        glFlush0();
        GlErrorException.logIfError();
    }

    private static native void glFlush0();

    public static void finish() {
        glFinish0();
        GlErrorException.logIfError();
    }

    private static native void glFinish0();
    
    /**
     * Reads and decodes the error flag directly, without the logIfError check the other wrappers
     * run after their native call.
     */
    public static ErrorCode getError() {
        return ErrorCode.fromValue(glGetError0());
    }
    
    /**
     * OpenGL can hold several error flags and each glGetError call returns and clears one, so this
     * loops until GL_NO_ERROR comes back; the empty body is intended.
     */
    public static void clearErrors() {
        while (getError() != ErrorCode.GL_NO_ERROR) {
        }
    }

    private static native int glGetError0();

    /**
     * No error check here or in color, vertex and normal: OpenGL treats glGetError between glBegin
     * and glEnd as an error itself, so the check waits until end.
     */
    public static void begin(PrimitiveMode mode) {
        glBegin0(mode.value);
    }

    private static native void glBegin0(int mode);

    /**
     * Closes the primitive opened by begin and then checks errors for the whole begin/end block,
     * since the calls inside it did not.
     */
    public static void end() {
        glEnd0();
        GlErrorException.logIfError();
    }

    private static native void glEnd0();

    public static void pushMatrix() {
        glPushMatrix0();
        GlErrorException.logIfError();
    }

    private static native void glPushMatrix0();

    public static void popMatrix() {
        glPopMatrix0();
        GlErrorException.logIfError();
    }

    private static native void glPopMatrix0();

    /**
     * Passes params to the native call as given, without the direct check used by other
     * buffer-taking wrappers.
     */
    public static void light(Light light, LightParam pname, FloatBuffer params) {
        glLightfv0(light.value, pname.value, params);
        GlErrorException.logIfError();
    }

    public static void light(Light light, LightParam pname, float[] params) {
        // Copies the array into native memory through FloatPointer so the native call gets a
        // FloatBuffer of exactly params.length floats.
        FloatPointer jParams = FloatPointer.of(params);
        try {
            glLightfv0(light.value, pname.value, jParams.floatBuffer(params.length));
        } finally {
            // Released in finally so the native copy is freed even if glLightfv0 throws.
            STDLib.release(jParams);
        }
        // The error check runs after the release, so the copied memory is already freed when
        // errors are reported.
        GlErrorException.logIfError();
    }

    private static native void glLightfv0(int light, int pname, FloatBuffer params);

    /**
     * Same copy, call and release pattern as the float array overload of light, applied to a
     * material parameter for the given face.
     */
    public static void material(Face face, MaterialParam pname, float[] params) {
        FloatPointer jParams = FloatPointer.of(params);
        try {
            glMaterialfv0(face.value, pname.value, jParams.floatBuffer(params.length));
        } finally {
            STDLib.release(jParams);
        }
        GlErrorException.logIfError();
    }

    private static native void glMaterialfv0(int face, int pname, FloatBuffer params);

    /**
     * Sets the current color used by the following vertex calls; like vertex and normal, it skips
     * the error check so it can be used between begin and end.
     */
    public static void color(float v0, float v1, float v2) {
        glColor3f0(v0, v1, v2);
    }

    private static native void glColor3f0(float v0, float v1, float v2);

    public static void vertex(float x, float y) {
        glVertex2f0(x, y);
    }

    private static native void glVertex2f0(float x, float y);

    public static void vertex(float x, float y, float z) {
        glVertex3f0(x, y, z);
    }

    private static native void glVertex3f0(float x, float y, float z);

    /**
     * OpenGL reads angle in degrees and rotates the current matrix about the axis (x, y, z);
     * pushMatrix and popMatrix bracket it to limit its effect.
     */
    public static void rotate(float angle, float x, float y, float z) {
        glRotatef0(angle, x, y, z);
    }

    private static native void glRotatef0(float angle, float x, float y, float z);

    public static void translate(float x, float y, float z) {
        glTranslatef0(x, y, z);
    }

    private static native void glTranslatef0(float x, float y, float z);

    /**
     * Sets the current normal applied to later vertex calls, which lighting enabled with
     * GL_LIGHTING uses.
     */
    public static void normal(float nx, float ny, float nz) {
        glNormal3f0(nx, ny, nz);
    }

    private static native void glNormal3f0(float nx, float ny, float nz);
}
