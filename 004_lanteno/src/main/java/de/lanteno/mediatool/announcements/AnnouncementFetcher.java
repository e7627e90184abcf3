/*
 * Downloads the current announcement in two steps: first a JSON description from the announcement
 * service URL, then, if the announcement is due, its HTML page. A static flag shared by all
 * instances lets only one fetch run at a time, and ShowAnnouncementAction reads the same flag to
 * disable itself meanwhile. The class is a Callable so it can be handed to the task runner; call
 * simply delegates to fetch.
 */
package de.lanteno.mediatool.announcements;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import de.lanteno.media.components.net.HttpClientProvider;
import de.lanteno.media.components.net.OffsetDateTimeAdapter;
import de.lanteno.mediatool.ServiceUrls;

import java.io.BufferedInputStream;
import java.io.InputStreamReader;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AnnouncementFetcher implements Callable {

    /**
     * Public and static so every instance and the action share it; it is set while a fetch runs
     * and cleared in the finally block, even when fetching fails.
     */
    public static final AtomicBoolean inProgress = new AtomicBoolean(false);
    private static final String ENCODING = "UTF-8";
    private static final Logger logger = LoggerFactory.getLogger(AnnouncementFetcher.class);

    public AnnouncementFetcher() {
    }

    public AnnouncementResource fetch() {
        // If another fetch already holds the flag, nothing is requested and null is returned.
        if (inProgress.compareAndSet(false, true)) {
            try {
                String urlString = ServiceUrls.getInstance().getAnnouncementUrl();
                HttpGet httpGet = new HttpGet(urlString);

                HttpResponse httpResponse = HttpClientProvider.getClient().execute(httpGet);
                // Only 2xx statuses count as success; any other status ends in an exception.
                if (httpResponse.getStatusLine().getStatusCode() >= 200 && httpResponse.getStatusLine().getStatusCode() < 300) {
                    logger.debug("Received announcement from url ({}): {}", httpResponse.getStatusLine(), urlString);
                    GsonBuilder gsonBuilder = new GsonBuilder();
                    gsonBuilder.registerTypeAdapter(OffsetDateTime.class, new OffsetDateTimeAdapter());
                    Gson gson = gsonBuilder.create();
                    AnnouncementResource r;
                    // The JSON body is read as UTF-8 and deserialized with an adapter for
                    // OffsetDateTime fields; the reader is closed before the result is inspected.
                    try (InputStreamReader reader = new InputStreamReader(new BufferedInputStream(httpResponse.getEntity().getContent()), ENCODING)) {
                        r = gson.fromJson(reader, AnnouncementResource.class);
                    }
                    logger.debug("Parsed Json: {}", r);
                    // There are three outcomes. A resource that is not available, or whose date
                    // lies in the future, is returned without HTML set. Otherwise its HTML is
                    // fetched and attached.
                    if (r != null) {
                        OffsetDateTime now = OffsetDateTime.now(ZoneOffset.UTC);
                        if (!r.isAvailable()) {
                            logger.debug("Announcement not available yet");
                            return r;
                        } else if (r.getDate().isAfter(now)) {
                            logger.debug("Announcement not ready to be shown yet (availability date {} is before now {})", r.getDate(), now);
                            return r;
                        } else {
                            // The default locale is appended as a query parameter, so
                            // Locale.GERMANY yields ?locale=de_DE.
                            urlString = r.getUrl() + "?locale=" + Locale.getDefault().toString();
                            httpGet = new HttpGet(urlString);
                            httpResponse = HttpClientProvider.getClient().execute(httpGet);

                            if (httpResponse.getStatusLine().getStatusCode() >= 200 && httpResponse.getStatusLine().getStatusCode() < 300) {
                                String html = IOUtils.toString(httpResponse.getEntity().getContent(), ENCODING);
                                logger.debug("Received announcement HTML from url ({}): {}", urlString, httpResponse.getStatusLine(), html);
                                r.setHtml(html);
                                return r;
                            } else {
                                throw new RuntimeException("Error receiving announcement HTML, received status " + httpResponse.getStatusLine());
                            }

                        }
                    } else {
                        throw new RuntimeException("There was a problem deserializing the announcement response");
                    }

                } else {
                    throw new RuntimeException("Error receiving announcement, received status " + httpResponse.getStatusLine());
                }

            } catch (Exception e) {
                // Every failure, including the exceptions thrown above, is rethrown wrapped in one
                // RuntimeException with the cause attached.
                throw new RuntimeException("Receiving announcement failed, aborting", e);
            } finally {
                inProgress.set(false);
            }
        }

        return null;
    }

    @Override
    public Object call() {
        return this.fetch();
    }

}
