package de.lanteno.media.components.lut;

import de.lanteno.content.ByteSource;

import java.util.Optional;

/**
 * Represents a lut file.
 * Derived objects could be an embedded lut or a lut loaded from a lut folder.
 */
public interface LutItem {

  String getId();

  String getTitle();

  ByteSource getSource();

  Optional<ColorGamut> getGamut();

  Optional<ColorGamut> getOutputGamut();

  Optional<TransferCurve> getCurve();

  Optional<TransferCurve> getColorSpace();
}
