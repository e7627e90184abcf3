/*
 * A filter that also exposes an integer counter attribute through getCounter.
 */
package de.lanteno.media.av.filter;

import de.lanteno.attribute.Attribute2;

public interface ValueProvider extends Filter {

	Attribute2<Integer> getCounter();
}
