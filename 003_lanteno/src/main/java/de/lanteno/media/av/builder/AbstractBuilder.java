/*
 * Keeps one mutable target that setters and copyFrom fill in; build runs validate, then has
 * copyInto copy that target into a fresh object made by its class's no-argument constructor, so a
 * result is never the target itself.
 */
package de.lanteno.media.av.builder;

public abstract class AbstractBuilder<IT, T> {

	protected IT target;
	
	public AbstractBuilder(IT target) {
		this.target = target;
	}

	public AbstractBuilder<IT, T> copyFrom(T source) {
		copyInto(source, target);
		return this;
	}

	protected abstract T copyInto(T source, IT target);

	protected abstract void validate();
	
	public T build() {
		validate();
		T result;
		// copies the configured target into a new instance of its class
		try {
			result = copyInto((T) target, (IT) target.getClass().newInstance());
		} catch (InstantiationException e1) {
			throw new RuntimeException(e1);
		} catch (IllegalAccessException e1) {
			throw new RuntimeException(e1);
		}
		return result;
	}
	

}
