/*
 * Supplies the stream source's creation date as a LocalDateTime in the system default zone, so the
 * same file gives different clock times on machines in different zones.
 */
package de.lanteno.mediatool.variables;

import java.time.LocalDateTime;
import java.time.ZoneId;

class CreatedTimeVariable extends TimeVariable {

	CreatedTimeVariable(String key, String title) {
		super(key, title);
	}

	@Override
	public LocalDateTime getDateTime(VideoStreamHolder holder) {
		return LocalDateTime.ofInstant(holder.getStream().getSource().getCreationDate().toInstant(), ZoneId.systemDefault());
	}
}
