/*
 * Provides the source's last-modified instant as a LocalDateTime in the system default zone,
 * calling getLastModified on the source afresh each time the value is requested.
 */
package de.lanteno.mediatool.variables;

import java.time.LocalDateTime;
import java.time.ZoneId;

class LastModifiedTimeVariable extends TimeVariable {

	LastModifiedTimeVariable(String key, String title) {
		super(key, title);
	}

	@Override
	public LocalDateTime getDateTime(VideoStreamHolder holder) {
		return LocalDateTime.ofInstant(holder.getStream().getSource().getLastModified().toInstant(), ZoneId.systemDefault());
	}
}
