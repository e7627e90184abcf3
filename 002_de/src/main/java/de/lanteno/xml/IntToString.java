/*
 * Turns an Integer into decimal text with String.valueOf; a null input yields the text "null".
 */
package de.lanteno.xml;

import com.google.common.base.Function;

class IntToString implements Function<Integer, String> {

	final XmlValueCodec owner;

	IntToString(XmlValueCodec m) {
		owner = m;
	}

	@Override
	public String apply(Integer input) {
		return String.valueOf(input);
	}
};
