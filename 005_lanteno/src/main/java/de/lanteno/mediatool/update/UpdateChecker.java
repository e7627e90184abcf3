/*
 * Builds an update-feed URL from a base address plus query parameters for licence type, licence
 * expiry, running version, architecture and OS. It then reads that URL as an RSS feed that carries
 * appcast module data. Only the first entry is used; it becomes an UpdateInfo with versions,
 * publish date, release notes link, target OS, the full download and any delta downloads. An empty
 * feed yields null. Checked exceptions from building the URL or parsing the feed escape unchecked
 * through SneakyThrows. call lets a check run as a Callable.
 */
package de.lanteno.mediatool.update;

import com.google.common.base.Strings;
import com.rometools.rome.feed.synd.SyndEntry;
import com.rometools.rome.feed.synd.SyndFeed;
import com.rometools.rome.io.SyndFeedInput;
import com.rometools.rome.io.XmlReader;

import de.lanteno.appcast.AppcastEnclosure;
import de.lanteno.appcast.AppcastModule;
import de.lanteno.app.licensing.License;
import de.lanteno.mediatool.LicenseType;
import de.lanteno.mediatool.MediaTool;
import de.lanteno.mediatool.ServerUrls;

import java.net.URL;
import java.time.Instant;
import java.time.ZoneId;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import lombok.SneakyThrows;

import org.apache.http.client.utils.URIBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdateChecker implements Callable {

    private static final Logger log = LoggerFactory.getLogger(UpdateChecker.class);

    /**
     * Fixed at construction; each fetchUpdate call reads the feed from it again.
     */
    private final URL url;

    @SneakyThrows
    UpdateChecker(String updateUrl, License license) {

        URIBuilder uriBuilder = new URIBuilder(updateUrl);

        // Sent as the enum constant's name.
        String licenseType = LicenseType.fromLicenseStatus(license).name();
        Instant expirationDate = license.getExpirationDate();

        uriBuilder.addParameter("licenseType", licenseType);
        // Sent as whole seconds since the epoch, truncated, so an instant 90.5 s after the epoch
        // is sent as 90.
        uriBuilder.addParameter("expirationDate", String.valueOf(expirationDate.getEpochSecond()));
        uriBuilder.addParameter("currentVersion", MediaTool.version.getVersionString());
        uriBuilder.addParameter("arch", ServerUrls.getArchitecture());
        uriBuilder.addParameter("os", ServerUrls.getPlatformName());

        this.url = uriBuilder.build().toURL();
    }

    @SneakyThrows
    public UpdateInfo fetchUpdate() {

        SyndFeedInput input = new SyndFeedInput();
        // XmlReader opens the URL itself, so network and parse failures surface from this call.
        SyndFeed feed = input.build(new XmlReader(this.url));

        log.debug("Read update feed '{}' located at '{}': {}", feed.getTitle(), feed.getLink(), feed.getDescription());

        if (feed.getEntries().size() > 0) {

            // Only the first entry is considered; any further entries are ignored.
            SyndEntry entry = feed.getEntries().get(0);

            // All the update fields below are read from this module, so the entry is expected to
            // carry it.
            AppcastModule module = (AppcastModule) entry.getModule("http://www.andymatuschak.org/xml-namespaces/sparkle");

            log.debug("Found update '{}' at '{}' from '{}': {}", entry.getTitle(), entry.getLink(), entry.getPublishedDate(), module);

            UpdateInfo updateInfo = new UpdateInfo();

            updateInfo.setMinimumSystemVersion(module.getMinimumSystemVersion());

            // note: Instant != LocalDate / LocalDateTime
            updateInfo.setPublishedDate(entry.getPublishedDate().toInstant().atZone(ZoneId.systemDefault()).toLocalDate());

            updateInfo.setReleaseNotesLink(module.getReleaseNotesLink());
            updateInfo.setShortVersion(VersionParser.parse(module.getEnclosure().getShortVersionString()));
            updateInfo.setVersion(VersionParser.parse(module.getEnclosure().getVersion()));

            if (module.getEnclosure().getOs() != null) {
                // Only "win" maps to Windows; any other non-null value, for example "linux", is
                // recorded as macOS. Without an os attribute the field is left unset.
                if (module.getEnclosure().getOs().equals("win")) {
                    updateInfo.setOperatingSystem(OperatingSystem.WINDOWS);
                }
                else {
                    updateInfo.setOperatingSystem(OperatingSystem.MACOS);
                }
            }

            updateInfo.setDownload(convertEnclosure(module.getEnclosure()));
            // Each delta enclosure is converted the same way as the full download.
            updateInfo.setDeltas(module.getDeltas().stream().map(this::convertEnclosure).collect(Collectors.toList()));

            return updateInfo;
        }

        return null;
    }

    private UpdateDownload convertEnclosure(AppcastEnclosure enclosure) {

        UpdateDownload download = new UpdateDownload();

        // deltaFrom is parsed only when the attribute is present and non-empty; otherwise it is
        // left unset.
        if (!Strings.isNullOrEmpty(enclosure.getDeltaFrom())) {
            download.setDeltaFrom(VersionParser.parse(enclosure.getDeltaFrom()));
        }

        download.setUrl(enclosure.getUrl());
        download.setLength(enclosure.getLength());
        // The DSA signature is copied as given in the feed.
        download.setSignature(enclosure.getDsaSignature());

        return download;
    }

    @Override
    public Object call() {
        // Returns the UpdateInfo, or null for an empty feed.
        return fetchUpdate();
    }
}
