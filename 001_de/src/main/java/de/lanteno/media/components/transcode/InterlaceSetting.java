/*
 * Immutable field-order flags plus a codec name, from which a field count is derived.
 */
package de.lanteno.media.components.transcode;

class InterlaceSetting {
    final boolean topFieldFirst;
    final boolean bottomFieldFirst;
    final String codec;
    
    int getFieldCount() {
    	// Only topFieldFirst counts: bottomFieldFirst alone still gives 1.
    	return topFieldFirst ? 2 : 1;
    }
    
    InterlaceSetting(boolean topFieldFirst, boolean bottomFieldFirst, String codec) {
    	this.topFieldFirst = topFieldFirst;
    	this.bottomFieldFirst = bottomFieldFirst;
    	this.codec = codec;
    }
}
