/*
 * Base for an upload target: subclasses supply its URI, settings map, protocol factory, and how to
 * open a connection and a volume session. The display name is the label setting when one is set,
 * otherwise it is built from username, host and path with the protocol id in parentheses.
 */
package de.lanteno.media.components.upload;

import com.google.common.base.Strings;

import de.lanteno.content.Path2;
import de.lanteno.content.Volume;

import jakarta.annotation.Nonnull;

import java.net.URI;
import java.util.Map;

public abstract class Endpoint2 {

	public static final String USERNAME_KEY = "username";
	public static final String PASSWORD_KEY = "password";
	public static final String LABEL_KEY = "label";

	/**
	 * The registry sets this on the endpoints it loads from configuration and writes only endpoints
	 * where it is false.
	 */
	private boolean persisted;

	public boolean getPersisted() {
		return persisted;
	}

	public void setPersisted(boolean persisted) {
		this.persisted = persisted;
	}

	public abstract Connection createConnection(@Nonnull Map<String, Object> options);

	/**
	 * AbstractUploadTask calls this after connect to get the Volume in which destination folders
	 * are resolved and created.
	 */
	public abstract Volume createSession(@Nonnull Connection c);

	public abstract ProtocolFactory getFactory();

	public abstract Map<String, Object> getSettings();

	public abstract URI getUri();

	public String getDisplayName() {
		Map<String, Object> settings = getSettings();
		String label = (String) settings.get(LABEL_KEY);
		if(!Strings.isNullOrEmpty(label)) {
			return label;
		}
		return buildDisplayName(settings);
	}

	public String buildDisplayName(Map<String, Object> settings) {
		StringBuilder sb = new StringBuilder();
		// Settings are cast to String, so a non-String value throws ClassCastException. Example:
		// username user, host host1, empty path and protocol id X give user@host1 (X).
		String username = (String) settings.get(USERNAME_KEY);
		if(!Strings.isNullOrEmpty(username)) {
			sb.append(username);
			sb.append("@");
		}
		URI uri = getUri();
		String host = uri.getHost();
		if(!Strings.isNullOrEmpty(host)) {
			sb.append(host);
		}
		String path = uri.getPath();
		if(!Strings.isNullOrEmpty(path)) {
			Path2 p = Path2.of(path);
			if(p.equals(Path2.ROOT)) {
				sb.append(p.toString());
			} else {
				sb.append(p.getFileName());
			}
		}
		return appendProtocolName(sb.toString());
	}

	public String appendProtocolName(String displayName) {
		return String.format("%s (%s)", displayName, getFactory().getProtocol().getId());
	}
}
