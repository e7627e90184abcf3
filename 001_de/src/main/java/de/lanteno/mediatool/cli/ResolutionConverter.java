/*
 * Passes a resolution option's text straight to Resolution.parse; convert is the JCommander entry
 * point and only delegates to parse.
 */
package de.lanteno.mediatool.cli;

import com.beust.jcommander.IStringConverter;

import de.lanteno.media.av.Resolution;

@SuppressWarnings("javadoc")
public class ResolutionConverter implements IStringConverter<Resolution> {
    public Resolution parse(String value) {
        return Resolution.parse(value);
    }

    @Override
	public Resolution convert(String value) {
        return parse(value);
    }
}
