/*
 * Keeps license bytes in two files, a main one and a temporary one, and serves them to the
 * inherited license manager through its read, store and delete hooks. Every hook resolves its file
 * through locateLicense. An existing file in a directory named by a system property wins;
 * otherwise the user's app storage is used, with reads alone falling back to system-wide storage
 * when the user file is missing. Run as a task, it deletes both files when a boolean flag property
 * is set.
 */
package de.lanteno.mediatool.services;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.common.io.ByteStreams;

import de.lanteno.base.ThrowingTask;
import de.lanteno.content.RegularFile;
import de.lanteno.content.ResourceException;
import de.lanteno.content.Volume;
import de.lanteno.content.WriteOption;
import de.lanteno.file.FileUtils;
import de.lanteno.datastore.AppStorage;
import de.lanteno.license.BaseLicenseManager;
import de.lanteno.license.LicenseDecoder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Paths;
import java.util.Map;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicenseFileStore extends BaseLicenseManager implements ThrowingTask {

    /**
     * Directory override, honoured only for license files that already exist there.
     */
    private static final String LICENSE_LOCATION_PROPERTY = "de.lanteno.app.storage.licenseLocation";
    /**
     * The same file names are used in the override directory, user app storage and system storage.
     */
    private static final Map<LicenseFileKind,String> LICENSE_FILE_NAMES = ImmutableMap.of(
            LicenseFileKind.MAIN, "license.dat",
            LicenseFileKind.TEMP, "license-temp.dat");
    
    /**
     * Injected after construction; every locateLicense call dereferences it, so no hook may run
     * before injection.
     */
    @Inject private AppStorage storageService;

    /**
     * A single decoder, created with this object and handed out by every createDecoder call.
     */
    private LicenseDecoder decoder = new MediaToolLicenseDecoder();
    
	private Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * Deletes the temp file and then the main file when the flag is "true". forWrite is passed, so
     * the system-wide copy is never the one deleted.
     */
    @Override
    public void run() {
        if (Boolean.getBoolean("de.lanteno.clearLicense")) {
            RegularFile filter = locateLicense(LicenseFileKind.TEMP, true); 
            if (filter.exists()) {
                filter.delete();
            }
            RegularFile license = locateLicense(LicenseFileKind.MAIN, true); 
            if (license.exists()) {
                license.delete();
            }
        }
    }
    
    @Override
    protected LicenseDecoder createDecoder() {
        return decoder;
    }

    /**
     * Returns the main file's whole content, or null when it exists in none of the searched
     * places. Read errors surface as ResourceException.
     */
    @Override
    protected byte[] readDefaultBytes() {
        RegularFile item = locateLicense(LicenseFileKind.MAIN, false); 
        if (!item.exists()) {
            return null;
        }
        try (InputStream in = item.openInputStream()) {
            return ByteStreams.toByteArray(in);
        } catch (IOException e) {
            throw new ResourceException(e);
        }
    }
    
    /**
     * Same as readDefaultBytes, but for the temp file.
     */
    @Override
    protected byte[] readStoredBytes() {
        RegularFile item = locateLicense(LicenseFileKind.TEMP, false); 
        if (!item.exists()) {
            return null;
        }
        try (InputStream in = item.openInputStream()) {
            return ByteStreams.toByteArray(in);
        } catch (IOException e) {
            throw new ResourceException(e);
        }
    }
    
    /**
     * Replaces the main file in user app storage, or an existing override file, and never the
     * system-wide copy.
     */
    @Override
    protected void storeLicense(byte[] signed) {
        RegularFile item = locateLicense(LicenseFileKind.MAIN, true); 
        try (OutputStream out = item.openOutputStream(WriteOption.OVERWRITE, WriteOption.ATOMIC)) {
            out.write(signed);
        } catch (IOException e) {
            throw new ResourceException(e);
        }
    }

    /**
     * Same write path as storeLicense, but into the temp file.
     */
    @Override
    protected void storeUpdate(byte[] signed) {
        RegularFile item = locateLicense(LicenseFileKind.TEMP, true); 
        try (OutputStream out = item.openOutputStream(WriteOption.OVERWRITE, WriteOption.ATOMIC)) {
            out.write(signed);
        } catch (IOException e) {
            throw new ResourceException(e);
        }
    }

    /**
     * Deletes the main file. Unlike clearStored, a failed delete is logged with its cause and
     * rethrown as a plain RuntimeException.
     */
    @Override
    protected void removeStored() {
        RegularFile file = locateLicense(LicenseFileKind.MAIN, true); 
        if (file.exists()) {
            try {
                file.delete();
            } catch (Exception e) {
                logger.warn("Couldn't delete license file {}", file, e);
                throw new RuntimeException("License could not be deleted");
            }
        }
    }
    
    /**
     * Deletes the temp file, logging but swallowing any failure, so callers carry on even if the
     * file remains.
     */
    @Override
    protected void clearStored() {
        RegularFile file = locateLicense(LicenseFileKind.TEMP, true); 
        if (file.exists()) {
            try {
                file.delete();
            } catch (Exception e) {
                logger.warn("Couldn't delete temp license file {}", file, e);
            }
        }        
    }

    /**
     * Example with the property set to /opt/lic and kind TEMP: /opt/lic/license-temp.dat if it
     * exists. Otherwise a read takes the user copy if it exists, then an existing system copy, and
     * else the user path, which may not exist. A write always takes the user path.
     */
    private RegularFile locateLicense(LicenseFileKind kind, boolean forWrite) {
        String property = System.getProperty(LICENSE_LOCATION_PROPERTY);
        if (!Strings.isNullOrEmpty(property)) {
            logger.warn("License location has been specified to {}", property);
            try {
                // An unusable property value that makes path building throw falls through to the
                // storage lookup, just like a missing file.
                File filterFile = Paths.get(property, LICENSE_FILE_NAMES.get(kind)).toFile();
                if (filterFile.exists()) {
                    return FileUtils.toItem(filterFile);
                } else {
                    logger.warn("Specified license file {} does not exist", filterFile);
                }
            } catch (Exception ex) {
                logger.warn("Exception retrieving license file from specified location {}. {}", property, ex);
            }
        }
        RegularFile appFile = storageService.getAppStorage().getRoot().resolveFile(LICENSE_FILE_NAMES.get(kind));
        Volume systemAppStorage = storageService.getSystemAppStorage(); 
        // System storage may be absent, in which case only the user file is considered.
        RegularFile systemFile = systemAppStorage != null ? systemAppStorage.getRoot().resolveFile(LICENSE_FILE_NAMES.get(kind)) : null;
        logger.info("Looking for a license in {} ({}) and {} ({})", 
            appFile.toUri(), 
            appFile.exists() ? "exists" : "n/a", 
            systemFile != null ? systemFile.toUri() : "n/a", 
            systemFile != null ? (systemFile.exists() ? "exists" : "n/a") : "n/a");
        // reads fall back to the system-wide license when the user one is missing
        if (!forWrite && !appFile.exists() && systemFile != null && systemFile.exists()) {
            return systemFile;
        }
        // Writes, and reads that found nothing anywhere, land here, so readers check exists()
        // first.
        return appFile;
    }
}
