/*
 * Preset attribute holding an aspect ratio option plus, for CUSTOM only, an explicit ratio.
 * setValue clears that ratio whenever another option is chosen.
 */
package de.lanteno.media.components.transcoding;

import de.lanteno.media.av.AspectRatio;

import java.util.Objects;

public class AspectRatioSetting extends PresetAttribute<AspectRatioOption> {

  private AspectRatio ratio;

  public AspectRatioSetting() {
    super(AspectRatioOption.LIKE_SOURCE);
  }

  /**
   * ratio must be non-null, since equals is called on it. A ratio equal to a fixed option's ratio
   * selects that option: WIDESCREEN_16_9, for example, becomes A_16_9 with no custom ratio.
   * Anything else is stored and CUSTOM is selected.
   */
  public void setCustomRatio(AspectRatio ratio) {
    for (de.lanteno.media.components.transcoding.AspectRatioOption a
            : de.lanteno.media.components.transcoding.AspectRatioOption.values()) {
      if (ratio.equals(a.resolve(null))) {
        setValue(a);
        return;
      }
    }
    this.ratio = ratio;
    setValue(AspectRatioOption.CUSTOM);
  }

  /**
   * An unset option or PHYSICAL yields null and CUSTOM yields the stored ratio. The rest defer to
   * the option, so LIKE_SOURCE returns normal.
   */
  public AspectRatio resolveRatio(AspectRatio normal) {
    AspectRatioOption opt = getValue();
    if (opt == null || opt == AspectRatioOption.PHYSICAL) {
      return null;
    }
    else if (opt == AspectRatioOption.CUSTOM) {
      return ratio;
    }
    else {
      return opt.resolve(normal);
    }
  }

  @Override
  public void setValue(AspectRatioOption opt) {
    if (AspectRatioOption.CUSTOM != opt) {
      ratio = null;
    }
    super.setValue(opt);
  }

  @Override
  public boolean equals(Object o) {
    return super.equals(o) && o instanceof AspectRatioSetting
        && Objects.equals(ratio, ((AspectRatioSetting) o).ratio);
  }

  @Override
  public int hashCode() {
    return 31 * super.hashCode() + Objects.hashCode(ratio);
  }

  @Override
  public AspectRatioSetting copy() {
    try {
      return (AspectRatioSetting) clone();
    }
    catch (CloneNotSupportedException e) {
      throw new Error(e);
    }
  }

}
