package de.lanteno.mediatool.services;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.lanteno.jni.Library;
import de.lanteno.mediatool.MediaTool;
import de.lanteno.mediatool.licensing.WelcomeDialog;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SignatureException;
import java.util.Base64;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The program's licence store refuses a licence whose signature its check does not accept, both
 * as the stored licence it reads at start and as a licence handed to activation; the start then
 * shows the Welcome dialog.
 */
class LicenseFileStoreTest {

    @Test
    void unsignedLicenceIsRefused(@TempDir Path dir) throws Exception {
        Library.load(MediaTool.class);
        // payload, signature, then the trailer length (signature and length field: 4 bytes)
        byte[] unsigned = {1, 2, 3, 4, 5, 6, 0, 4};
        Files.write(dir.resolve("license-temp.dat"), unsigned);
        System.setProperty("de.lanteno.app.storage.licenseLocation", dir.toString());
        try {
            LicenseFileStore store = new LicenseFileStore();
            assertThrows(SignatureException.class, store::getLicense);
            assertThrows(SignatureException.class, () -> store.activate(Base64.getEncoder().encodeToString(unsigned)));
            assertTrue(WelcomeDialog.shouldShowWelcome(null));
        } finally {
            System.clearProperty("de.lanteno.app.storage.licenseLocation");
        }
    }
}
