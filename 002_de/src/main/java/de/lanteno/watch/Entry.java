/*
 * Holds a file together with its last-modified time. isChanged compares the file's current time
 * with that stored time, and refresh stores the current time again. Equality and hash code depend
 * only on the file, so an entry built now matches a stored entry for the same file in sets.
 */
package de.lanteno.watch;

import de.lanteno.content.RegularFile;

import java.io.IOException;
import java.util.Date;

class Entry {

	private RegularFile file;
	private Date modified;

	Entry(RegularFile file) throws IOException {
		this.file = file;
		this.modified = file.getLastModified();
	}

	boolean isChanged() throws IOException {
		// Any difference counts, including a time earlier than the stored one.
		return file.getLastModified().compareTo(modified) != 0;
	}

	void refresh() throws IOException {
		this.modified = file.getLastModified();		
	}
	
	RegularFile getFile() {
		return file;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Entry)) {
			return false;
		}
		return file.equals(((Entry) obj).getFile());
	}

	@Override
	public int hashCode() {
		return file.hashCode();
	}

}
