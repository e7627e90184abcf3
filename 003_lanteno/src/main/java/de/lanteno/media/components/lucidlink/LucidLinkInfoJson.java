package de.lanteno.media.components.lucidlink;

import de.lanteno.media.components.rest.RestService;

/**
 * Filled from app.json; restEndpoint stays null when the file has no such key.
 */
@RestService
public class LucidLinkInfoJson {

  private String restEndpoint;


  public String getRestEndpoint() {
    return restEndpoint;
  }

  public void setRestEndpoint(String restEndpoint) {
    this.restEndpoint = restEndpoint;
  }

}
