/*
 * Frame filter contract that adds a getter for an integer coalesce attribute.
 */
package de.lanteno.media.av.filter;

import de.lanteno.attribute.Attribute2;

public interface CoalescingFilter extends FrameFilter {
	Attribute2<Integer> getCoalesce();
}
