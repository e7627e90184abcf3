/*
 * Preset attribute holding a frame rate option plus, only while CUSTOM is chosen, an explicit
 * rate. setValue drops that rate when any other option is chosen.
 */
package de.lanteno.media.components.transcoding;

import static com.google.common.base.Preconditions.checkNotNull;

import de.lanteno.media.av.FrameRate;

public class FrameRateSetting extends PresetAttribute<FrameRateOption> {

  private FrameRate customRate;

  public FrameRateSetting() {
    super(FrameRateOption.LIKE_SOURCE);
  }

  /**
   * A rate equal to a listed option selects that option: NTSC_FPS_29_97, for example, becomes
   * NTSC_TV with no custom rate. Only unlisted rates are stored as CUSTOM.
   */
  public void setCustomRate(FrameRate rate) {
    checkNotNull(rate, "null custom frame rate not allowed");
    for (FrameRateOption r : FrameRateOption.values()) {
      if (rate.equals(r.resolve(null))) {
        setValue(r);
        return;
      }
    }
    customRate = rate;
    setValue(FrameRateOption.CUSTOM);
  }

  /**
   * CUSTOM returns the stored rate and LIKE_SOURCE returns normal. Other options return their
   * fixed rate.
   */
  public FrameRate resolveRate(FrameRate normal) {
    return FrameRateOption.CUSTOM == getValue() ? customRate : getValue().resolve(normal);
  }

  @Override
  public void setValue(FrameRateOption opt) {
    if (FrameRateOption.CUSTOM != opt) {
      customRate = null;
    }
    super.setValue(opt);
  }

  @Override
  public FrameRateSetting copy() {
    return (FrameRateSetting)super.copy();
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = super.hashCode();
    result = prime * result
        + ((customRate == null) ? 0 : customRate.hashCode());
    return result;
  }

  /**
   * Requires the exact same class, so a subclass instance is never equal. After the inherited
   * check, the custom rate is compared null-safely.
   */
  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!super.equals(obj)) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    FrameRateSetting other = (FrameRateSetting) obj;
    if (customRate == null) {
      if (other.customRate != null) {
        return false;
      }
    } else if (!customRate.equals(other.customRate)) {
      return false;
    }
    return true;
  }

}
