/*
 * Finds the local client's REST endpoint in a JSON file under the user's home directory and asks
 * that endpoint for its status. readInfoJson parses the file, and fetchStatus builds a status URL
 * from the endpoint and sends one GET through the client made in the constructor. A missing file,
 * missing endpoint, parse error or failed request each ends as an empty Optional, not as an
 * exception.
 */
package de.lanteno.media.components.lucidlink;

import com.google.gson.GsonBuilder;
import com.google.gson.stream.JsonReader;

import de.lanteno.media.components.rest.HttpClients;
import de.lanteno.media.components.rest.RestClient;
import de.lanteno.media.components.rest.RestRequest;

import java.io.File;
import java.io.FileReader;
import java.util.Optional;

import org.apache.http.client.config.RequestConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LucidLinkDetector {

  private static final Logger logger = LoggerFactory.getLogger(LucidLinkDetector.class);

  private final RestClient httpClient;

  public LucidLinkDetector() {
    // Connecting and leasing a connection are each capped at 1000 ms.
    RequestConfig requestConfig = RequestConfig.custom()
        .setConnectTimeout(1_000)
        .setConnectionRequestTimeout(1_000)
        .build();
    this.httpClient = RestClient.of(HttpClients.createClient(requestConfig));
  }

  public Optional<LucidLinkStatusResponse> fetchStatus() {
    return readInfoJson()
        .map(LucidLinkInfoJson::getRestEndpoint)
        .map(endpoint -> {
          String url = "http://" + endpoint + "/app/status";
          try {
            return httpClient
                .execute(RestRequest.get(url, LucidLinkStatusResponse.class).build()).requireBody();
          } catch (Exception e) {
            logger.warn("LucidLink status request {} failed: {}", url, e.getMessage());
            return null;
          }
        });
  }

  private Optional<LucidLinkInfoJson> readInfoJson() {
    try {
      // app.json in the user's .lucid folder names the local REST endpoint
      File file = new File(System.getProperty("user.home"), ".lucid/app.json");
      // A missing file returns empty without logging, while read and parse errors are logged
      // below.
      if (file.exists()) {
        try (JsonReader reader = new JsonReader(new FileReader(file))) {
          return Optional.of(new GsonBuilder().create()
              .fromJson(reader, LucidLinkInfoJson.class));
        }
      }
    } catch (Exception e) {
      logger.warn("LucidLink detection failed", e);
    }
    return Optional.empty();
  }

}
