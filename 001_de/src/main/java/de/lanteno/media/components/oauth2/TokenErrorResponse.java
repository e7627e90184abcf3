package de.lanteno.media.components.oauth2;

import com.google.gson.annotations.SerializedName;

import de.lanteno.media.components.http.RestResource;

/**
 * The JSON error body of an OAuth 2.0 token endpoint (RFC 6749, 5.2): the error code, and an
 * optional description and URI.
 */
@RestResource
public class TokenErrorResponse {

  @SerializedName("error")
  private String error;

  @SerializedName("error_description")
  private String errorDescription;

  @SerializedName("error_uri")
  private String errorUri;

  public String getError() {
    return error;
  }

  public String getErrorDescription() {
    return errorDescription;
  }

  public String getErrorUri() {
    return errorUri;
  }
}
