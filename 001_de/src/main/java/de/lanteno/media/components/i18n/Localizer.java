/*
 * Gives static access to the application's localized texts through one eagerly created instance:
 * translate resolves a key, format fills in arguments, and getFactory exposes the resources.
 */
package de.lanteno.media.components.i18n;

import de.lanteno.base.AppResources;
import de.lanteno.base.LocalizedResources;

public class Localizer extends AppResources {
	private static Localizer instance = new Localizer();

	private Localizer() {}

	public static String translate(String key) {
		return instance.getTexts().resolve(key);
	}

	public static String format(String key, Object... args) {
		return instance.getTexts().format(key, args);
	}

	public static LocalizedResources getFactory() {
		return instance.getTexts();
	}
}
