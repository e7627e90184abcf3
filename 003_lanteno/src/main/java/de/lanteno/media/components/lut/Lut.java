/*
 * Common view of a LUT: id, display title, readable source, and optional input and target gamut
 * and transfer curve.
 */
package de.lanteno.media.components.lut;

import de.lanteno.content.InputSource2;

import java.util.Optional;

public interface Lut {
    String getId();

    String getTitle();
    InputSource2 getSource();

    Optional<ColorGamut> getGamut();
    Optional<ColorGamut> getTargetGamut();
    Optional<TransferCurve> getCurve();
    Optional<TransferCurve> getTargetCurve();
}
