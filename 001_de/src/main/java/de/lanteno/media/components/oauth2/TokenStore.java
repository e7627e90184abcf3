package de.lanteno.media.components.oauth2;

import javax.annotation.Nullable;

/**
 * Strategy interface for storing OAuth2 tokens.
 */
public interface TokenStore {

  String getAccessToken();

  /**
   * The access token may be set to null. There is no setter for the refresh token.
   */
  void setAccessToken(@Nullable String accessToken);

  String getRefreshToken();

  void clear();
}
