/*
 * Builds a linked GL program from vertex and fragment shader source and wraps its handle. create
 * compiles both shaders and links them, and on any failure it throws GlException carrying GL's
 * info log. use and unuse bind and unbind the program and record, per thread, whether this
 * instance is in use. Uniform setters check that record before they set values.
 */
package de.lanteno.media.av.opengl;

public class ShaderProgram extends GLObject {
	/**
	 * This ThreadLocal belongs to each instance, so isInUse is true only on a thread where use()
	 * ran on this instance with no later unuse() on it.
	 */
	private ThreadLocal<ShaderProgram> current = new ThreadLocal<>();

	private ShaderProgram(int handle) {
		super(handle);
	}

	public static ShaderProgram create(String vertexSource, String fragmentSource) {
		int vertexShader = compileShader(ShaderType.GL_VERTEX_SHADER, vertexSource);
		int fragmentShader = compileShader(ShaderType.GL_FRAGMENT_SHADER, fragmentSource);
		int program = GL.createProgram();
		// GL returns 0 when it cannot create a program.
		if (program == 0) {
			throw new GlException("Failed to create program");
		}
		GL.attachShader(program, vertexShader);
		GL.attachShader(program, fragmentShader);
		GL.linkProgram(program);
		// A failed link throws with the program's info log as the message.
		if (GL.getProgramiv(program, ProgramParameter.GL_LINK_STATUS) != ProgramStatus.GL_TRUE) {
			String infoLog = GL.getProgramInfoLog(program);
			throw new GlException(infoLog);
		}
		
		return new ShaderProgram(program);
	}

	public void use() {
		GL.useProgram(handle);
		this.current.set(this);
	}

	public void unuse() {
		GL.useProgram(0);
		this.current.set(null);
	}

	public boolean isInUse() {
		return current.get() != null;
	}
	
	public void draw(DrawMode mode, int first, int count) {
		GL.drawArrays(mode, first, count);
	}

	/**
	 * The location may be -1 for an unknown name, because GL.getAttribLocation does not reject it.
	 */
	public final Attribute2 getAttribute(String name) {
		return new Attribute2(this, name, GL.getAttribLocation(handle, name));
	}

	public final Uniform getUniform(String name) {
		int location = GL.getUniformLocation(handle, name);
		return new Uniform(this, location);
	}

	@Override
	public void dispose() {
		GL.deleteProgram(handle);
	}

	private static final int compileShader(ShaderType type, String source) {
		int shader = GL.createShader(type);
		if (shader == 0) {
			throw new GlException("Failed to create " + type + ": " + source);
		}
		GL.shaderSource(shader, source);
		GL.compileShader(shader);
		if (GL.getShaderiv(shader, ShaderParameter.GL_COMPILE_STATUS) != ShaderCompileStatus.GL_TRUE) {
			String infoLog = GL.getShaderInfoLog(shader);
			throw new GlException(infoLog);
		}
		return shader;
	}
}
