package de.lanteno.media.av;

/**
 * Holds a name fixed at construction and returns it from getName.
 */
public abstract class Named2 implements de.lanteno.base.Named2 {
	private final String name;

	protected Named2(String nameIn) {
		this.name = nameIn;
	}

	@Override
	public String getName() {
		return name;
	}
}
