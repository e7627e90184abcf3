package de.lanteno.mediatool.export;

/**
 * Status entries offered among the library locations.
 */
enum LocationStatus {
	/**
	 * Fixed labels; the dialog model lists the entries in the order INDEXING, NONE, LOCATE.
	 */
	INDEXING("Indexing"),
	LOCATE("Locate"),
	NONE("None");

	private final String label;

	LocationStatus(String label) {
		this.label = label;
	}

	public String getLabel() {
		return label;
	}
}
