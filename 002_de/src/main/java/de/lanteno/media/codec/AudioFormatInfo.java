/*
 * Read-only view of supported sample rates and sample formats.
 */
package de.lanteno.media.codec;

import com.google.common.collect.ImmutableList;

public interface AudioFormatInfo {

    int[] getSampleRates();

    ImmutableList<SampleFormat> getFormats();
}
