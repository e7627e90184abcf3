/*
 * Sets one uniform at a fixed location in a ShaderProgram. Each setter first requires
 * program.isInUse(), meaning use() ran on this program on the calling thread. Otherwise Guava
 * throws IllegalStateException before any GL call.
 */
package de.lanteno.media.av.opengl;

import com.google.common.base.Preconditions;

import de.lanteno.jni.FloatPointer;
import de.lanteno.jni.STDLib;

import java.nio.IntBuffer;

public class Uniform {
	public final ShaderProgram program;
	public final int location;

	/**
	 * ShaderProgram.getUniform supplies the location, and it has already been checked not to be
	 * -1.
	 */
	Uniform(ShaderProgram program, int location) {
		Preconditions.checkNotNull(program);
		this.program = program;
		this.location = location;
	}

	public final void setInt(int value) {
		Preconditions.checkState(program.isInUse());
		GL.uniform1i(location, value);
	}

	public final void setInts(int count, IntBuffer buffer) {
		Preconditions.checkState(program.isInUse());
		GL.uniform1iv(location, count, buffer);
	}

	public final void setFloat(float value) {
		Preconditions.checkState(program.isInUse());
		GL.uniform1f(location, value);
	}

	public final void setFloat2(float v0, float v1) {
		Preconditions.checkState(program.isInUse());
		GL.uniform2f(location, v0, v1);
	}

	/**
	 * Copies values into native memory for the call and frees that memory in finally, even if the
	 * call throws. GL.uniformMatrix3fv needs 9 floats in the buffer made from the copy.
	 */
	public final void setMatrix3(float[] values, boolean transpose) {
		Preconditions.checkState(program.isInUse());
		FloatPointer pointer = FloatPointer.of(values);
		try {
			GL.uniformMatrix3fv(location, transpose, pointer.floatBuffer(values.length));
		} finally {
			STDLib.free(pointer);
		}
	}

	@Override
	public String toString() {
		return "GLUniform [program handle: " + program.handle + ", handle: " + location + "]";
	}
}
