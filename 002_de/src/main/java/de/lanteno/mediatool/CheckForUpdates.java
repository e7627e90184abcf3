/*
 * Fetches the latest-release description from a fixed HTTPS endpoint, checks the HTTP status and
 * deserializes the JSON body with Gson into a VersionResource. A static AtomicBoolean lets only
 * one fetch run at a time across all instances, and a concurrent call returns null at once instead
 * of waiting. Failures in the connection, the status check, parsing or the null checks all come
 * out as a RuntimeException, and the flag is cleared in every case.
 */
package de.lanteno.mediatool;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import de.lanteno.base.Version;
import de.lanteno.media.components.http.OffsetDateTimeAdapter;
import de.lanteno.media.components.http.VersionTypeAdapter;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.time.OffsetDateTime;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.HttpClientBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CheckForUpdates implements Callable {

    /**
     * Shared by every instance: compareAndSet in fetchLatestVersion claims it, and the finally
     * block releases it.
     */
    public static final AtomicBoolean inProgress = new AtomicBoolean(false);

    private static final String CHARSET = "UTF-8";
    private static final Logger LOG = LoggerFactory.getLogger(CheckForUpdates.class);
    private static final String LATEST_VERSION_URL = "https://updates.example/api/app/versions/latest";

    /**
     * Returns a VersionResource whose version and download URL are non-null, returns null when
     * another fetch holds inProgress, or throws RuntimeException.
     */
    public VersionResource fetchLatestVersion() {
        if (inProgress.compareAndSet(false, true)) {
            try {
                HttpGet request = new HttpGet(LATEST_VERSION_URL);
                HttpClient client = HttpClientBuilder.create().build();
                HttpResponse response = client.execute(request);

                // Only 2xx passes; e.g. 404 or 500 is logged and thrown, and the catch below then
                // wraps that exception again.
                if (response.getStatusLine().getStatusCode() < 200
                    || response.getStatusLine().getStatusCode() >= 300) {

                    LOG.error(
                        "Error receiving version, received status {}", response.getStatusLine()
                    );
                    throw new RuntimeException(
                        "Error receiving version, received status " + response.getStatusLine()
                    );
                }

                LOG.debug("Received latest version ({}): {}", response.getStatusLine());

                GsonBuilder builder = new GsonBuilder();
                builder.registerTypeAdapter(OffsetDateTime.class, new OffsetDateTimeAdapter());
                // The version field is of type Version and needs its own adapter.
                builder.registerTypeAdapter(Version.class, new VersionTypeAdapter());
                Gson gson = builder.create();
                // The body is decoded with the UTF-8 charset held in CHARSET.
                InputStream in = new BufferedInputStream(response.getEntity().getContent());
                InputStreamReader reader = new InputStreamReader(in, CHARSET);
                VersionResource version = gson.fromJson(reader, VersionResource.class);
                LOG.debug("Parsed Json: {}", version);
                // Gson leaves fields absent from the JSON as null, so bodies lacking version or
                // downloadUrl are rejected here.
                if (version == null || version.getVersion() == null || version.getDownloadUrl() == null) {
                    LOG.warn("There was a problem deserializing the version response. Version or download URL are null.");
                    throw new RuntimeException("Error receiving version");
                }

                return version;
            } catch (Exception e) {
                LOG.warn("Receiving latest version failed, aborting version check", e);
                throw new RuntimeException("Receiving latest version failed, aborting version check", e);
            } finally {
                // Runs on success and on failure alike, so a failed check never blocks later ones.
                inProgress.set(false);
            }
        }

        // Reached only when compareAndSet failed because another fetch was running.
        return null;
    }

    /**
     * Lets an executor run the check; the raw Callable hands back the VersionResource, or null, as
     * an Object.
     */
    @Override
    public Object call() {
        return fetchLatestVersion();
    }

    /**
     * JSON target that Gson fills by field name; releaseNotes holds Descriptor items.
     */
    public static class VersionResource {
        private Version version;
        private String downloadUrl;
        private OffsetDateTime releaseDate;

        private List<Descriptor> releaseNotes;

        public Version getVersion() {
            return version;
        }

        public void setVersion(Version version) {
            this.version = version;
        }

        public String getDownloadUrl() {
            return downloadUrl;
        }

        public void setDownloadUrl(String downloadUrl) {
            this.downloadUrl = downloadUrl;
        }

        public OffsetDateTime getReleaseDate() {
            return releaseDate;
        }

        public void setReleaseDate(OffsetDateTime releaseDate) {
            this.releaseDate = releaseDate;
        }

        public List<Descriptor> getReleaseNotes() {
            return releaseNotes;
        }

        public void setReleaseNotes(List<Descriptor> releaseNotes) {
            this.releaseNotes = releaseNotes;
        }

        @Override
        public String toString() {
            // releaseNotes is left out of this text.
            return "VersionResource{" + "version='" + version + '\'' + ", downloadUrl='" + downloadUrl + '\'' + ", releaseDate=" + releaseDate + '}';
        }
    }
}
