/*
 * Selects one of two indexing modes, normal or refresh.
 */
package de.lanteno.media.components.index;

public enum IndexingMode {
	
    NORMAL, 
    REFRESH
}
