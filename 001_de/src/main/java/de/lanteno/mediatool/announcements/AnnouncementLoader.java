/*
 * Fetches the announcement in two HTTP steps. First it reads a JSON descriptor from the service
 * announcement URL. Then, if the descriptor is available and its date has passed, it reads the
 * locale-specific HTML the descriptor points to. The static running flag lets only one load
 * proceed at a time across all instances, and AnnouncementAction reads it to disable itself. Any
 * failure inside the guarded block is rethrown wrapped in a RuntimeException, and the finally
 * block resets the flag on every path.
 */
package de.lanteno.mediatool.announcements;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import de.lanteno.media.components.http.HttpClientFactory;
import de.lanteno.media.components.http.OffsetDateTimeAdapter;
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

public class AnnouncementLoader implements Callable {

    /**
     * Static, so it guards across instances; AnnouncementAction creates a new loader for every
     * trigger.
     */
    public static final AtomicBoolean running = new AtomicBoolean(false);

    private static final String encoding = "UTF-8";

    private final static Logger log = LoggerFactory.getLogger(AnnouncementLoader.class);

    public AnnouncementResource load() {
        // only one load at a time
        if (running.compareAndSet(false, true)) {
            try {
                String url = ServiceUrls.getInstance().announcementUrl();

                HttpGet req = new HttpGet(url);

                HttpResponse res = HttpClientFactory.createDefaultClient().execute(req);

                // Any status outside 200 to 299 counts as a failure, so for example both 304 and
                // 404 throw.
                if (res.getStatusLine().getStatusCode() < 200 || res.getStatusLine().getStatusCode() >= 300) {
                    throw new RuntimeException("Error receiving announcement, received status " + res.getStatusLine());
                }

                log.debug("Received announcement from url ({}): {}", res.getStatusLine(), url);

                GsonBuilder gsonBuilder = new GsonBuilder();
                // The adapter lets Gson parse the descriptor's date field into an OffsetDateTime.
                gsonBuilder.registerTypeAdapter(OffsetDateTime.class, new OffsetDateTimeAdapter());

                Gson gson = gsonBuilder.create();

                AnnouncementResource resource;

                try (InputStreamReader reader = new InputStreamReader(new BufferedInputStream(res.getEntity().getContent()), encoding)) {
                    // Gson returns null for an empty body, and the check below turns that into an
                    // error.
                    resource = gson.fromJson(reader, AnnouncementResource.class);
                }

                log.debug("Parsed Json: {}", resource);

                if (resource == null) {
                    throw new RuntimeException("There was a problem deserializing the announcement response");
                }

                // Returned before setHtml is called, so the listener sees no HTML and shows
                // nothing.
                if (!resource.isAvailable()) {
                    log.debug("Announcement not available yet");
                    return resource;
                }

                OffsetDateTime now = OffsetDateTime.now(ZoneOffset.UTC);

                // A date later than now means the announcement is not yet due. For example, a date
                // one hour ahead returns the resource without HTML, and the next trigger checks
                // again.
                if (resource.getDate().isAfter(now)) {
                    log.debug("Announcement not ready to be shown yet (availability date {} is before now {})", resource.getDate(), now);
                    return resource;
                }

                // The default locale string, for example de_DE, is appended as the locale query
                // parameter.
                String announcementUrl = resource.getUrl() + "?locale=" + Locale.getDefault().toString();

                HttpGet announcementReq = new HttpGet(announcementUrl);
                HttpResponse announcementRes = HttpClientFactory.createDefaultClient().execute(announcementReq);

                if (announcementRes.getStatusLine().getStatusCode() < 200 || announcementRes.getStatusLine().getStatusCode() >= 300) {
                    throw new RuntimeException("Error receiving announcement HTML, received status " + announcementRes.getStatusLine());
                }

                // Reads the whole HTML body as a UTF-8 string.
                String html = IOUtils.toString(announcementRes.getEntity().getContent(), encoding);

                log.debug("Received announcement HTML from url ({}): {}", announcementUrl, announcementRes.getStatusLine(), html);

                resource.setHtml(html);

                return resource;
            } catch (Exception e) {
                // Failed status checks, I/O errors and deserialization problems all end up here
                // and are wrapped in one RuntimeException.
                throw new RuntimeException("Receiving announcement failed, aborting", e);
            } finally {
                // Reset in finally so that a failed load does not leave the flag set and the
                // action disabled.
                running.set(false);
            }
        }

        return null;
    }

    @Override
    public Object call() {
        return load();
    }
}
