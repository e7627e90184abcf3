/*
 * Downloads an RSS appcast feed, adds the license type and expiry to its query string, and turns
 * the first entry into an UpdateInfo. The constructor builds the URL once. fetchUpdate, also
 * reached through call so the task can run on an executor, parses the feed with ROME and maps the
 * appcast module's enclosure and deltas to UpdateArchive objects. Checked exceptions from both are
 * rethrown unchanged without being declared.
 */
package de.lanteno.mediatool.update;

import com.google.common.base.Strings;
import com.rometools.rome.feed.synd.SyndEntry;
import com.rometools.rome.feed.synd.SyndFeed;
import com.rometools.rome.io.SyndFeedInput;
import com.rometools.rome.io.XmlReader;

import de.lanteno.appcast.AppcastEnclosure;
import de.lanteno.appcast.AppcastModule;
import de.lanteno.license.License;
import de.lanteno.mediatool.LicenseType;

import java.net.URL;
import java.time.Instant;
import java.time.ZoneId;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import lombok.SneakyThrows;

import org.apache.http.client.utils.URIBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdateFeedTask implements Callable {

	private static final Logger log = LoggerFactory.getLogger(UpdateFeedTask.class);

	private final URL feedUrl;

	UpdateFeedTask(String updateUrl, License license) {
		try {
			URIBuilder uriBuilder = new URIBuilder(updateUrl);
			// The query gets the license type's enum name and the expiry in whole epoch seconds;
			// an Instant 86400 s after the epoch is sent as 86400.
			String licenseType = LicenseType.fromChecker(license).name();
			Instant expirationDate = license.getExpires();

			uriBuilder.addParameter("licenseType", licenseType);
			uriBuilder.addParameter("expirationDate", String.valueOf(expirationDate.getEpochSecond()));

			this.feedUrl = uriBuilder.build().toURL();
		} catch (Throwable e) {
			// sneakyThrow hides the checked type from the compiler, so a URISyntaxException or
			// MalformedURLException propagates unwrapped.
			throw sneakyThrow(e);
		}
	}

	@SneakyThrows
	public UpdateInfo fetchUpdate() {
		SyndFeedInput input = new SyndFeedInput();
		SyndFeed feed = input.build(new XmlReader(feedUrl));

		log.debug("Read update feed '{}' located at '{}': {}", feed.getTitle(), feed.getLink(), feed.getDescription());

		// Only the first entry is read; an empty feed gives null, which means no update is
		// offered.
		if (feed.getEntries().size() > 0) {
			SyndEntry entry = feed.getEntries().get(0);
			AppcastModule module = (AppcastModule) entry
				.getModule("http://www.sparkle-updates.example/xml-namespaces/sparkle");

			log.debug("Found update '{}' at '{}' from '{}': {}",
				entry.getTitle(), entry.getLink(), entry.getPublishedDate(), module);

			UpdateInfo updateInfo = new UpdateInfo();
			updateInfo.setMinimumSystemVersion(module.getMinimumSystemVersion());
			// The published timestamp becomes a date in the machine's default time zone, so the
			// same entry can give different days on different machines.
			updateInfo.setReleaseDate(entry.getPublishedDate().toInstant().atZone(ZoneId.systemDefault()).toLocalDate());
			updateInfo.setReleaseNotesLink(module.getReleaseNotesLink());
			updateInfo.setShortVersion(VersionString.parse(module.getEnclosure().getShortVersionString()));
			updateInfo.setVersion(VersionString.parse(module.getEnclosure().getVersion()));
			// Any os value other than "win" maps to MACOS; when the attribute is absent, os stays
			// null.
			if (module.getEnclosure().getOs() != null) {
				if (module.getEnclosure().getOs().equals("win")) {
					updateInfo.setOs(OperatingSystem.WINDOWS);
				} else {
					updateInfo.setOs(OperatingSystem.MACOS);
				}
			}
			updateInfo.setEnclosure(toUpdateArchive(module.getEnclosure()));
			updateInfo.setDeltas(module.getDeltas().stream().map(this::toUpdateArchive).collect(Collectors.toList()));
			return updateInfo;
		}

		return null;
	}

	private UpdateArchive toUpdateArchive(AppcastEnclosure enc) {
		UpdateArchive update = new UpdateArchive();
		// A null or empty deltaFrom leaves baseVersion null; otherwise it must parse as a
		// VersionString or parsing throws.
		if (!Strings.isNullOrEmpty(enc.getDeltaFrom())) {
			update.setBaseVersion(VersionString.parse(enc.getDeltaFrom()));
		}
		update.setUrl(enc.getUrl());
		update.setLength(enc.getLength());
		update.setDsaSignature(enc.getDsaSignature());

		return update;
	}

	@Override
	public Object call() {
		return fetchUpdate();
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
