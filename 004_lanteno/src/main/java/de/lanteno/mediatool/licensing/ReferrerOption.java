/*
 * Fixed list of referral sources, each with an English label and two flags; the shorter
 * constructors default the missing flags to false.
 */
package de.lanteno.mediatool.licensing;

import de.lanteno.media.components.http.RestResource;

@RestResource
public enum ReferrerOption {
	
	SEARCH_ENGINE("Search Engine", false, true),
	YOUTUBE("YouTube"),
	SOCIAL_MEDIA("Social Media", false, true),
	PERSONAL("Personal recommendation", false, true),
	NOFILMSCHOOL("Nofilmschool", true),
	NEWSSHOOTER("Newsshooter"),
	CINEMA5D("Cinema5D"),
	LARRY_JORDAN("Larry Jordan"),
	FCP_CO("FCP.co"),
	PROVIDEO_COALITION("ProVideo Coalition"),
	SLASHCAM("slashCAM"),
	LINUS_TECH_TIPS("Linus Tech Tips"),
	OTHER("Other", true, true);
	
	private final String label;
	/**
	 * Read through isSeparate and isLocalize; for example, OTHER sets both true, while the entries
	 * given only a label leave both false.
	 */
	private final boolean separate;
	private final boolean localize;
	
	ReferrerOption(String label, boolean separate, boolean localize) {
		this.label = label;
		this.separate = separate;
		this.localize = localize;
	}
	
	ReferrerOption(String label, boolean separate) {
		this(label, separate, false);
	}
	
	ReferrerOption(String label) {
		this(label, false, false);
	}

	public String getLabel() {
		return label;
	}

	public boolean isSeparate() {
		return separate;
	}

	public boolean isLocalize() {
		return localize;
	}
	
}
