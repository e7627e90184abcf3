/*
 * Sets an HTTP Basic Authorization header on each request from a fixed username and password,
 * neither of which may be null.
 */
package de.lanteno.media.components.http;

import com.google.common.base.Preconditions;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.apache.http.HttpHeaders;
import org.apache.http.HttpRequest;

public final class BasicAuthInterceptor implements RequestInterceptor
{
	private final String username;
	private final String password;

	public BasicAuthInterceptor(String username, String password)
	{
		this.username = Preconditions.checkNotNull(username);
		this.password = Preconditions.checkNotNull(password);
	}

	@Override
	public void apply(HttpRequest request)
	{
		String usernameAndPassword = Preconditions.checkNotNull(username) + ":" + Preconditions.checkNotNull(password);
		// Example: username a and password b join to a:b, which is UTF-8 encoded and then Base64
		// encoded to YTpi.
		String encoded = new String(Base64.getEncoder().encode(usernameAndPassword.getBytes(StandardCharsets.UTF_8)));

		// setHeader replaces any existing Authorization header instead of adding a second one.
		request.setHeader(HttpHeaders.AUTHORIZATION, "Basic " + encoded);
	}

	public String getUsername()
	{
		return username;
	}

	public String getPassword()
	{
		return password;
	}
}
