/*
 * Source-descriptor attribute that, when set, also fills the owning preset's output name from the
 * descriptor's first tag if that name is still null or empty.
 */
package de.lanteno.media.components.options;

import com.google.common.base.Strings;

import de.lanteno.media.codec.Descriptor;

class OutputNameDefaulter extends PresetAttribute<Descriptor> {
  final TranscodingPreset preset;
  
  OutputNameDefaulter(TranscodingPreset options) {
    this.preset = options;
  }
  
  @Override
  public void setValue(Descriptor x) {
    super.setValue(x);
    // Only reached after the value is stored; a null x or one with no tags throws here whenever
    // outputName is null or empty.
    if (Strings.isNullOrEmpty(preset.outputName.getValue())) {
      preset.outputName.setValue(x.getTags().get(0));
    }
  }
}
