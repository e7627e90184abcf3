/*
 * Gives static access to one shared text-resource lookup: each call delegates to the single
 * private instance's TextResources, either fetching a key's text or formatting it with arguments.
 */
package de.lanteno.media.components.i18n;

import de.lanteno.base.ResourceBase;
import de.lanteno.base.TextResources;

public class Translator extends ResourceBase {

	private static Translator INSTANCE = new Translator();
	
	private Translator() {}
	
	public static String translate(String key) {
		return INSTANCE.getTextResources().getText(key);
	}
	
	public static String format(String key, Object...args) {
		return INSTANCE.getTextResources().format(key, args);
	}
	
	public static TextResources getFactory() {
		return INSTANCE.getTextResources();
	}
}
