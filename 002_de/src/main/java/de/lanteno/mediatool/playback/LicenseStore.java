/*
 * License persistence for the license base class. The license is kept as a file in the application
 * storage root, read whole into bytes and written back atomically. The key comes from the fixed
 * string's ASCII bytes. run deletes the stored license when a system property asks for it.
 */
package de.lanteno.mediatool.playback;

import com.google.common.io.ByteStreams;

import de.lanteno.base.ThrowingRunnable;
import de.lanteno.content.RegularFile;
import de.lanteno.content.FsException;
import de.lanteno.content.WriteOption;
import de.lanteno.support.license.AbstractLicenseStore;
import de.lanteno.storage.AppStorage;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import javax.inject.Inject;

public class LicenseStore extends AbstractLicenseStore implements ThrowingRunnable {

	public final static String licenseKey = "LICENSE_KEY_HERE";
	public final static String licenseFileName = "license.dat";

	@Inject
	private AppStorage storageService;

	@Override
	public void run() {

		// Setting the system property de.lanteno.clearLicense to true deletes the stored license
		// whenever run() executes.
		if (Boolean.getBoolean("de.lanteno.clearLicense")) {
			RegularFile f = getLicenseFile();
			if (f.exists()) {
				f.delete();
			}
		}
	}

	@Override
	protected byte[] readLicenseBytes() {

		RegularFile f = getLicenseFile();

		// A missing file yields null rather than an empty array.
		if (!f.exists()) {
			return null;
		}

		try {
			try (InputStream in = f.openInputStream()) {
				// Reads the whole file into memory; IO errors are rethrown as an unchecked
				// FsException.
				return ByteStreams.toByteArray(in);
			}

		} catch (IOException ex) {
			throw new FsException(ex);
		}
	}

	@Override
	protected void writeLicenseBytes(byte[] bytes) {

		RegularFile f = getLicenseFile();

		try {
			// Replaces any existing file. I/O failures are rethrown as FsException, as in the
			// reader.
			try (OutputStream out = f.openOutputStream(WriteOption.OVERWRITE, WriteOption.ATOMIC)) {
				out.write(bytes);
			}
		} catch (IOException ex) {
			throw new FsException(ex);
		}
	}

	private RegularFile getLicenseFile() {

		// Resolved afresh on each call from the injected storage, so storage must be injected
		// before any read, write or run.
		return storageService.getAppStorage().getRoot().resolveFile(licenseFileName);
	}

	@Override
	protected byte[] readKey() {
		try {
			// The key bytes are the constant's ASCII encoding.
			return licenseKey.getBytes("ASCII");
		} catch (UnsupportedEncodingException ex) {
			throw new Error(ex);
		}
	}
}
