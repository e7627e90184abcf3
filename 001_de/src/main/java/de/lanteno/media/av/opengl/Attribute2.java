package de.lanteno.media.av.opengl;

/**
 * A vertex attribute of a linked program; location is -1 when the name is unknown or inactive.
 */
public class Attribute2 {
	public final ShaderProgram program;
	public final String name;
	public final int location;

	Attribute2(ShaderProgram program, String name, int location) {
		this.program = program;
		this.name = name;
		this.location = location;
	}
}
