/*
 * Holds the engine's tunable settings as a mutable bean. Lombok generates a getter and setter for
 * every field, and field initializers supply the defaults. The two nested types carry S3
 * credentials keyed by name and XMP namespace entries. Object fields without an initializer stay
 * null until something sets them.
 */
package de.lanteno.me;

import de.lanteno.media.components.index.MediaProvider;

import java.io.File;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.springframework.util.unit.DataSize;

@Getter
@Setter
public class MediaEngineProperties {
	private String hashidSalt;
	private boolean secureEndpoints = true;
	private boolean clearCacheOnStartup = false; // default is false
	private boolean cacheEnabled = true;
	private boolean reduceXmpSize = true;
	private boolean extractContainerInfo = true;
	private DataSize maxXmpFileSize = DataSize.ofMegabytes(40);
	private DataSize maxReducedXmpSize = DataSize.ofKilobytes(245);
	/**
	 * The default is an immutable singleton list: replacing it through the setter works, but
	 * adding to it in place throws UnsupportedOperationException.
	 */
	private List<XmlNamespace> filteredXmpNamespaces = Collections.singletonList(new XmlNamespace("xmpMM", "http://ns.adobe.com/xap/1.0/mm/"));
	/**
	 * Boxed, so it stays null when not set, unlike the primitive fields.
	 */
	private Integer maxConcurrentTranscodings;
	private String transcodingOutputPresets;
	private String thumbnailOutputPresets;
	private String licenseLocation;
	private String licenseKey;
	private String supportEmail;
	private String jobLogDir;
	private String controller;
	private MediaProvider.StoreType technicalMetadataStoragePolicy;
	private Duration controllerValidationInterval;

	@Getter
	@Setter
	public static class S3Credentials {
		private String accessKeyId;
		private String secretAccessKey;
		private String region;
	}

	/**
	 * The no-argument constructor with the setters lets an instance be filled field by field; the
	 * all-arguments constructor builds the default namespace above.
	 */
	@Getter
	@Setter
	@AllArgsConstructor
	@NoArgsConstructor
	public static class XmlNamespace {
		private String name;
		private String uri;
	}

	private Map<String, S3Credentials> s3;
	/**
	 * The product is computed in int arithmetic, 125 829 120 bytes, and only then widened to long,
	 * so a factor of 2048 MB or more would overflow before the widening.
	 */
	private long s3ReadAheadCacheSize = 120*1024*1024; // 120MB  default cache size
	private float s3MetadataReadAheadContinuityThreshold = 1;
	private int s3MetadataReadAheadContinuityWindowSize = 50;
	private float s3KeyframeReadAheadContinuityThreshold = 0.6f;
	private int s3KeyframeReadAheadContinuityWindowSize = 5;
	/**
	 * Stored as an int byte count: 104 857 600 here and 41 943 040 for the transcoding buffer
	 * below, so any value is capped by Integer.MAX_VALUE, just under 2 GiB.
	 */
	private int s3KeyframeReadAheadReadAheadBufferSize = 100 * 1024*1024;
	private float s3TranscodingReadAheadContinuityThreshold = 0.2f;
	private int s3TranscodingReadAheadContinuityWindowSize = 15;
	private int s3TranscodingReadAheadReadAheadBufferSize = 40 * 1024*1024;
	private int s3ContentCacheSize = 10;
	private Duration s3ConnectionAcquisitionTimeout = Duration.ofSeconds(10);

	private int s3ContentRequestLimit = -1;
	private long s3ContentTransferLimit = -1;
	private int s3maxConcurrency = 50;

	private File s3ReplayDir;
	private File fileVolumeReplayDir;

}
