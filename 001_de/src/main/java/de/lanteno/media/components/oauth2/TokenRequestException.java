/*
 * Turns a generic RestResponseException from a token request into a TokenRequestException that may
 * carry a parsed TokenErrorResponse. fromRestException checks status, body and content type,
 * parses JSON error bodies with the given Gson instance, and otherwise folds the raw body into the
 * message, copying the HTTP details over unchanged.
 */
package de.lanteno.media.components.oauth2;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.gson.Gson;

import de.lanteno.base.Pair;
import de.lanteno.media.components.http.HttpStatus;
import de.lanteno.media.components.http.RestResponseException;

import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;

public class TokenRequestException extends RestResponseException {

  private static final long serialVersionUID = 4020689092957439244L;

  /**
   * Transient, so Java serialization skips it and it reads back as null after deserialization.
   */
  private final transient TokenErrorResponse response;

  public TokenRequestException(String message, HttpStatus status, String reasonPhrase,
      List<Pair<String, String>> headers, String body, HttpEntity entity, TokenErrorResponse response) {
    super(message, status, reasonPhrase, headers, body, entity);
    this.response = response;
  }

  public static TokenRequestException fromRestException(Gson gson, RestResponseException restException) {
    Preconditions.checkNotNull(gson, "GSON instance required");
    Preconditions.checkNotNull(restException, "RestClientException required");

    TokenErrorResponse response = null;
    String body = null;

    // ContentType.get yields null when the entity is null or has no content type, which the type
    // != null test below guards against.
    final ContentType type = ContentType.get(restException.getEntity());

    // The body is parsed only for non-5xx statuses with a non-empty body whose MIME type matches
    // APPLICATION_JSON. Otherwise the raw body is kept and appended to the message. A parse
    // failure leaves both null.
    try {
      if (!restException.getStatus().isServerError() && !Strings.isNullOrEmpty(restException.getBody())
          && type != null && ContentType.APPLICATION_JSON.getMimeType().equalsIgnoreCase(type.getMimeType())) {
        response = gson.fromJson(restException.getBody(), TokenErrorResponse.class);
      } else {
        body = restException.getBody();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    // For example a 400 with message "Bad Request" and a text/plain body "oops" gives "Bad
    // Request: oops"; a parsed JSON body adds nothing to the message.
    StringBuilder builder = new StringBuilder(restException.getMessage());

    if(!Strings.isNullOrEmpty(body)) {
      builder.append(": ").append(body);
    }

    // The raw body is passed on in every case, so getBody still works when the body was parsed
    // into the response.
    return new TokenRequestException(builder.toString(), restException.getStatus(),
        restException.getReasonPhrase(), restException.getHeaders(),
        restException.getBody(), restException.getEntity(), response);
  }

  /**
   * Null unless the body was parsed as JSON.
   */
  public final TokenErrorResponse getResponse() {
    return response;
  }
}
