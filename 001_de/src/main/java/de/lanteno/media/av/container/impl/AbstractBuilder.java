/*
 * Base for builders that fill a mutable state object and, on build(), copy it into a fresh
 * instance of its class.
 */
package de.lanteno.media.av.container.impl;

public abstract class AbstractBuilder<IT, T> {
	
	protected IT state;
	
	public AbstractBuilder(IT state) {
		this.state = state;
	}
	
	
	public AbstractBuilder<IT, T> from(T source) {
		
		copyInto(source, state);
		return this;
	}
	
	
	protected abstract T copyInto(T source, IT target) ;
	

	/** checks the properties before building */
	protected abstract void validate();

	
	
	public T build() {
		
		try {
			validate();
			// Needs an accessible no-argument constructor on the state's class; reflection
			// failures become RuntimeException.
			return copyInto((T)state, (IT)state.getClass().newInstance());
		} catch (InstantiationException e) {
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}
}
