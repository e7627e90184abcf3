/*
 * Supplies raw license bytes to the LicenseStore base class, using MediaEngineLicenseDecoder for
 * decoding. The bytes are read once at construction, from a Base64 license key or a license file,
 * with JVM system properties overriding the configured values. Afterwards they live only in
 * memory: storeBytes replaces them, clearStored drops them, and the persistent-storage hooks do
 * nothing.
 */
package de.lanteno.me.licensing;

import com.google.common.base.Strings;

import de.lanteno.inject.license.LicenseDecoder;
import de.lanteno.inject.license.LicenseStore;
import de.lanteno.me.MediaEngineProperties;
import de.lanteno.me.util.LocationParser;

import jakarta.inject.Inject;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * License provider provides access to {@link LicenseStore} constituted from license from system properties or the Media Engine configuration.
 *
 */
public class LicenseProvider extends LicenseStore {

  public static final String LICENSE_KEY_PROPERTY = "de.lanteno.app.license-key";
  public static final String LICENSE_LOCATION_PROPERTY = "de.lanteno.me.license-location";

  private static final Logger LOG = LoggerFactory.getLogger(LicenseProvider.class);

  private final LicenseDecoder decoder = new MediaEngineLicenseDecoder();

  private byte[] licenseBytes;

  @Inject
  public LicenseProvider(MediaEngineProperties mediaEngineProperties) {
    // When LocationParser yields no URI, the location is null, leaving only the key or a
    // system-property location to supply the license.
    this.licenseBytes = loadLicense(LocationParser.parse(mediaEngineProperties.getLicenseLocation()).orElse(null), mediaEngineProperties.getLicenseKey());
  }

  /**
   * Loads license bytes from optional initialization property fields. If system property is found, it takes precedence.
   *
   * @param licenseLocation optional URI representing a file system reference
   * @param licenseKey optional string license key
   * @return byte array representing license bytes
   */
  private static byte[] loadLicense(URI licenseLocation, String licenseKey) {

    final String localLicenseLocationProperty = System.getProperty(LICENSE_LOCATION_PROPERTY);
    if (localLicenseLocationProperty != null) {
      LOG.debug("Overriding license location {} with {}", licenseLocation, localLicenseLocationProperty);
      licenseLocation = LocationParser.parse(localLicenseLocationProperty).orElse(null);
    }
    final String localLicenseKeyProperty = System.getProperty(LICENSE_KEY_PROPERTY);
    if (localLicenseKeyProperty != null) {
      LOG.debug("Overriding license key from system property");
      licenseKey = localLicenseKeyProperty;
    }
    byte[] licenseBytes = null;
    // A non-empty key wins over any location; for example, with both a key and a file configured,
    // the file is never read. Invalid Base64 makes the decoder throw IllegalArgumentException.
    // With neither key nor location, the result is null.
    if (!Strings.isNullOrEmpty(licenseKey)) {
      LOG.debug("Importing license key");
      licenseBytes = Base64.getDecoder().decode(licenseKey);
    } else if (licenseLocation != null) {
      LOG.debug("Importing license from location {}", licenseLocation);
      try {
        // new File(URI) accepts only absolute file: URIs and throws IllegalArgumentException
        // otherwise, which the IOException handler does not catch.
        File licenseFile = new File(licenseLocation);
        // A missing file is not fatal: it yields null bytes, just like having neither a key nor a
        // location.
        if (!licenseFile.exists()) {
          LOG.warn("Specified license file {} does not exist", licenseFile);
          return null;
        }

        licenseBytes = Files.readAllBytes(Path.of(licenseLocation));

      } catch (final IOException e) {
        LOG.warn("Exception retrieving license file from specified location {}", licenseLocation, e);
        // A file that exists but cannot be read aborts construction of the provider.
        throw new RuntimeException("Media Engine license couldn't be imported from " + licenseLocation, e);
      }
    }
    return licenseBytes;
  }

  @Override
  protected LicenseDecoder createDecoder() {
    return this.decoder;
  }

  @Override
  protected byte[] fetchBytes() {
    return licenseBytes;
  }

  /**
   * Returns null because the bytes are kept only in licenseBytes.
   */
  @Override
  protected byte[] loadStoredBytes() {
    // not necessary
    return null;
  }

  @Override
  protected void storeBytes(byte[] bytes) {
    this.licenseBytes = bytes;
  }

  @Override
  protected void storeUpdatedBytes(byte[] bytes) {
    // do nothing
  }

  @Override
  protected void clearStored() {
    this.licenseBytes = null;
  }

  @Override
  protected void clearCache() {
    // do nothing
  }

}
