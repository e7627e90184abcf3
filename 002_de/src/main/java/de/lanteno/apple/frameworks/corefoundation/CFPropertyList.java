/*
 * Base for CoreFoundation types that can be property-list values. It checks validity for a given
 * format through CFPropertyListIsValid and serializes to XML data, using the format codes labelled
 * inline.
 */
package de.lanteno.apple.frameworks.corefoundation;

import com.sun.jna.Pointer;

public class CFPropertyList extends CFType {

	public CFPropertyList() {
	}
	
	public CFPropertyList(Pointer p) {
		super(p);
	}
	
	public boolean isValidXML() {
		// A nonzero result maps to true, and the same holds for the other two checks.
		return CoreFoundation.INSTANCE.CFPropertyListIsValid(this, 100/*kCFPropertyListXMLFormat_v1_0*/) != 0;
	}

	public boolean isValidBinary() {
		return CoreFoundation.INSTANCE.CFPropertyListIsValid(this, 200/*kCFPropertyListBinaryFormat_v1_0*/) != 0;
	}

	public boolean isValidOpenStep() {
		return CoreFoundation.INSTANCE.CFPropertyListIsValid(this, 1/*kCFPropertyListOpenStepFormat*/) != 0;
	}

	public CFData createXMLData() {
		// Passes 0 as options and null for the error out-parameter.
		return CoreFoundation.INSTANCE.CFPropertyListCreateData(CFAllocator.DEFAULT, this, 100/*kCFPropertyListXMLFormat_v1_0*/, 0L, null);
	}
	
}
