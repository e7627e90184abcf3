/*
 * Static wrappers forwarding Uniform Type Identifier queries to the CoreServices UTType functions,
 * plus the exported filename-extension tag class constant for tag lookups.
 */
package de.lanteno.apple.frameworks.coreservices;

import de.lanteno.apple.frameworks.corefoundation.CFString;
import de.lanteno.apple.frameworks.util.GlobalVariable;

public class UniformTypes {

	public static GlobalVariable<CFString> filenameExtensionTagClass = GlobalVariable.of(
	    CoreServices.LIB_NAME, "kUTTagClassFilenameExtension", CFString.class);

	public static boolean conformsTo(CFString utiRef, CFString conformsToRef) {
		return CoreServices.INSTANCE.UTTypeConformsTo(utiRef, conformsToRef);
	}

	/**
	 * By the Core Foundation copy and create rule, the caller owns the string returned here and by
	 * the next method and must release it.
	 */
	public static CFString copyPreferredTagWithClass(CFString utiRef, CFString tagClass) {
		return CoreServices.INSTANCE.UTTypeCopyPreferredTagWithClass(utiRef, tagClass);
	}

	public static CFString createPreferredIdentifierForTag(CFString inTagClass, CFString inTag,
	    CFString inConformingToUTI) {
		return CoreServices.INSTANCE.UTTypeCreatePreferredIdentifierForTag(inTagClass, inTag, inConformingToUTI);
	}
}
