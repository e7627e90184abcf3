/*
 * Supplies the stream source's last-modified instant, converted to a LocalDateTime in the system
 * default zone, as the date-time for this DateVariable subclass.
 */
package de.lanteno.mediatool.variables;

import java.time.LocalDateTime;
import java.time.ZoneId;

class LastModifiedDateVariable extends DateVariable {

	LastModifiedDateVariable(String key, String title) {
		super(key, title);
	}

	@Override
	public LocalDateTime getDateTime(VideoStreamHolder holder) {
		return LocalDateTime.ofInstant(holder.getStream().getSource().getLastModified().toInstant(), ZoneId.systemDefault());
	}
}
