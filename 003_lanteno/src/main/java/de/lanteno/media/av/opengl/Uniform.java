/*
 * Sets the value of one uniform location on a ShaderProgram. Every setter first checks that the
 * owning program is marked bound on the calling thread and throws IllegalStateException otherwise.
 * This is because GL uniform calls act on whichever program is in use.
 */
package de.lanteno.media.av.opengl;

import com.google.common.base.Preconditions;

import de.lanteno.jni.FloatPointer;
import de.lanteno.jni.STDLib;

import java.nio.IntBuffer;

public class Uniform {

	public final ShaderProgram program;
	public final int location;

	Uniform(ShaderProgram program, int location) {
		Preconditions.checkNotNull(program);
		this.program = program;
		this.location = location;
	}

	public final void setInt(int value) {
		// A location of -1, which means the name was not found, is passed through; GL ignores such
		// calls.
		Preconditions.checkState(program.isBound());
		GL.uniform1i(location, value);
	}
	
	public final void setInts(int count, IntBuffer buffer) {
		Preconditions.checkState(program.isBound());
		GL.uniform1iv(location, count, buffer);
	}

	public final void setFloat(float value) {
		Preconditions.checkState(program.isBound());
		GL.uniform1f(location, value);
	}

	public final void setFloat2(float x, float y) {
		Preconditions.checkState(program.isBound());
		GL.uniform2f(location, x, y);
	}

	/**
	 * Copies the array into native memory and passes it as 3x3 float matrix data. The pointer is
	 * released in finally, so it is freed even if the GL call throws.
	 */
	public final void setMatrix(float[] values, boolean transpose) {
		Preconditions.checkState(program.isBound());
		FloatPointer pointer = FloatPointer.of(values);
		try {
			GL.uniformMatrix3fv(location, transpose, pointer.floatBuffer(values.length));
		} finally {
			STDLib.release(pointer);
		}
	}

	@Override
	public String toString() {
		return "GLUniform [program handle: " + program.handle + ", handle: " + location + "]";
	}

}
