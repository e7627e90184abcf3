/*
 * PresetAttribute over a ResolutionOption that also keeps a custom Resolution, which is used only
 * while the option is CUSTOM. It starts as LIKE_SOURCE.
 */
package de.lanteno.media.components.transcode;

import de.lanteno.media.av.Resolution;

public class ResolutionAttribute extends PresetAttribute<ResolutionOption> {

	private Resolution customResolution;
	
	public ResolutionAttribute() {
		super(ResolutionOption.LIKE_SOURCE);
	}
	
	public void setResolution(Resolution resolution) {
		// Each option's fixed size (resolve(null)) is compared in declaration order, and the first
		// match selects that option; 1920x1080, for example, selects HD_1080. Otherwise the size
		// is stored and CUSTOM is selected, and CUSTOM does not clear it. A null resolution throws
		// NullPointerException.
		for (ResolutionOption o : ResolutionOption.values()) {
			 if (resolution.equals(o.resolve(null))) {
				 setValue(o);
				 return;
			 }
		 }
		customResolution = resolution;
		setValue(ResolutionOption.CUSTOM);
	}
	
	public Resolution resolve(Resolution source) {
		ResolutionOption option = getValue();
		if (option == null) {
			return null;
		} else if (option == ResolutionOption.CUSTOM) {
			// CUSTOM without a stored size falls back to the source size.
			return (customResolution == null) ? source : customResolution;
		} else {
			return option.resolve(source);
		}
	}
	
	@Override
	public void setValue(ResolutionOption value) {
		// Any value other than CUSTOM clears the stored size, so a later switch back to CUSTOM
		// resolves to the source size until a new size is set.
		if (ResolutionOption.CUSTOM != value) {
			customResolution = null;
		}
		super.setValue(value);
	}
	
	/**
	 * A shallow clone that keeps both the option and the custom size. copy delegates here, so both
	 * methods return a ResolutionAttribute.
	 */
	public ResolutionAttribute duplicate() {
		try {
			return (ResolutionAttribute) clone();
		} catch (CloneNotSupportedException e) {
			throw new Error(e);
		}
	}

	@Override
	public PresetAttribute<ResolutionOption> copy() {
		return duplicate();
	}
	
}
