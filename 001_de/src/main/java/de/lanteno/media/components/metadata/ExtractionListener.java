/*
 * Progress callbacks for extraction; both default to doing nothing, so implementers override only
 * what they need.
 */
package de.lanteno.media.components.metadata;

import de.lanteno.content.RegularFile;

public interface ExtractionListener
{
    default public void onItemProcessed(RegularFile item)
    {

    }

    default public void onMarkerProcessed(Marker marker)
    {

    }
}
