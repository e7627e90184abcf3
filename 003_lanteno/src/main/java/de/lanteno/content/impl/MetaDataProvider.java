package de.lanteno.content.impl;

import de.lanteno.content.ServiceLocator;

import java.util.List;

public interface MetaDataProvider {
	
	/**
	 * 
	 * @return - list of types supported in {@link #getMetaData(ServiceLocator, Class)}
	 */
	List<Class<?>> getSupportedTypes();
		
	<T> T getMetaData (ServiceLocator path, Class<T> clazz) ;
	
}
