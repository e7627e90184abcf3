/*
 * Compiles a vertex and a fragment shader from source, links them into a GL program and wraps its
 * handle. It tracks per-thread use so Uniform setters can refuse to run unless bind was called. It
 * hands out attribute and uniform wrappers that look up locations by name on the linked program.
 */
package de.lanteno.media.av.opengl;

public class ShaderProgram extends GlObject {

	// set while this program is in use on the current thread
	private ThreadLocal<ShaderProgram> bound = new ThreadLocal<ShaderProgram>();

	private ShaderProgram(int handle) {
		super(handle);
	}

	/**
	 * The vertex shader is compiled before the fragment shader, so a vertex error is reported
	 * first. Any compile, create or link failure throws GlException, with the driver info log as
	 * the message.
	 */
	public static ShaderProgram link(String vertexSource, String fragmentSource) {
		int vertexShader = compileShader(GL.ShaderType.GL_VERTEX_SHADER, vertexSource);
		int fragmentShader = compileShader(GL.ShaderType.GL_FRAGMENT_SHADER, fragmentSource);
		int program = GL.createProgram();
		if (program == 0) {
			throw new GlException("Failed to create program");
		}
		GL.attachShader(program, vertexShader);
		GL.attachShader(program, fragmentShader);
		GL.linkProgram(program);
		// The link status must be checked explicitly, because linkProgram itself signals nothing
		// on failure.
		if (GL.getProgramLinkStatus(program, GL.ProgramParameter.GL_LINK_STATUS) != GL.LinkResult.GL_TRUE) {
			String log = GL.getProgramInfoLog(program);
			throw new GlException(log);
		}
		return new ShaderProgram(program);
	}

	public void bind() {
		GL.useProgram(handle);
		bound.set(this);
	}

	public void unbind() {
		GL.useProgram(0);
		bound.set(null);
	}

	public boolean isBound() {
		return bound.get() != null;
	}

	/**
	 * Issues a drawArrays of count vertices starting at index first, using whatever program and
	 * vertex array are currently in use.
	 */
	public void setParameter(GL.PrimitiveMode mode, int first, int count) {
		GL.drawArrays(mode, first, count);
	}

	/**
	 * The location may be -1 if the name is not an active attribute, because no check is made
	 * here.
	 */
	public final FFmpegTrack attribute(String name) {
		return new FFmpegTrack(this, name, GL.getAttribLocation(this.handle, name));
	}

	public final Uniform uniform(String name) {
		int location = GL.getUniformLocation(this.handle, name);
		return new Uniform(this, location);
	}

	@Override
	public void dispose() {
		GL.deleteProgram(handle);
	}

	private static final int compileShader(GL.ShaderType type, String source) {
		int shader = GL.createShader(type);
		if (shader == 0) {
			throw new GlException("Failed to create " + type + ": " + source);
		}
		GL.shaderSource(shader, source);
		GL.compileShader(shader);
		if (GL.getShaderCompileStatus(shader, GL.ShaderParameter.GL_COMPILE_STATUS) != GL.CompileResult.GL_TRUE) {
			String log = GL.getShaderInfoLog(shader);
			throw new GlException(log);
		}
		return shader;
	}

}
