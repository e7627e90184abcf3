package de.lanteno.license;

import com.google.common.base.Preconditions;

import java.security.SignatureException;
import java.time.Instant;
import java.util.Base64;

public abstract class BaseLicenseManager implements LicenseManager {

	private License license = null;
	
	/**
	 * @return The license decoder.
	 */
	protected abstract LicenseDecoder createDecoder();

	/**
	 * @return The default license bytes or null.
	 */
	protected abstract byte[] readDefaultBytes();

	/**
	 * @return The stored license bytes or null.
	 */
	protected abstract byte[] readStoredBytes();

	/**
	 * Save license bytes that were entered as full (new) license (e.g. activate method).
	 * 
	 * @param licenseBytes  The license bytes.
	 */
	protected abstract void storeLicense(byte[] licenseBytes);

	/**
	 * Save license bytes that were validated but are meant to update (but are not a full/new license).
	 * 
	 * @param updateBytes  The update bytes.
	 */
	protected abstract void storeUpdate(byte[] updateBytes);

	/**
	 * Remove all stored and default license informations.
	 */
	protected abstract void removeStored();

	/**
	 * Clear the stored license informations.
	 */
	protected abstract void clearStored();
	
	@Override
	public License getLicense() {
		// Returns the cached license without rechecking expiry.
		if (this.license != null) {
			return this.license;
		}
		
		byte[] licenseBytes = this.readStoredBytes();
		if (licenseBytes != null) {
			// A decoder exception on stored bytes propagates and nothing is cached.
			this.license = this.createDecoder().decode(licenseBytes);
			// An expired stored license is dropped and cleared so the default bytes are used
			// instead; the default license is not checked for expiry.
			if (this.license.getExpires().isAfter(Instant.now())) {
				return this.license;
			} else {
				this.license = null;
				this.clearStored();
			}
		}
		
		licenseBytes = this.readDefaultBytes();
		if (licenseBytes == null) {
			return null;
		}
		this.license = this.createDecoder().decode(licenseBytes);
		return this.license;
	}

	@Override
	public String getLicenseString() {
		byte[] licenseBytes = this.readStoredBytes();
		if (licenseBytes != null) {
			try {
				// Stored bytes count only if they verify and are unexpired; otherwise they are
				// cleared below and the default is returned.
				if (this.createDecoder().decode(licenseBytes).getExpires().isAfter(Instant.now())) {
					// Re-encodes the stored bytes rather than returning the string that was
					// originally activated.
					return new String(Base64.getEncoder().encode(licenseBytes));
				}
			} catch (Exception e) {
				// the decoder may throw a SignatureException without declaring it
				if (!(e instanceof SignatureException)) {
					throw e;
				}
			}
			this.clearStored();
		}

		licenseBytes = this.readDefaultBytes();
		if (licenseBytes == null) {
			return null;
		}

		return new String(Base64.getEncoder().encode(licenseBytes));
	}

	@Override
	public void activate(String licenseStr) {
		// Validates first, so a string that fails decoding or verification is never stored.
		this.parseLicense(licenseStr);
		this.storeLicense(Base64.getDecoder().decode(licenseStr));
		// Drops the cache so that getLicense rereads from storage.
		this.license = null;
		this.clearStored();
		this.getLicense();
	}
	
	@Override
	public void reset() {
		this.license = null;
		this.removeStored();
		this.clearStored();
	}

	/**
	 * Same validate-then-store order as activate, but stored as an update.
	 */
	@Override
	public void updateLicense(String updateStr) {
		this.parseLicense(updateStr);
		this.storeUpdate(Base64.getDecoder().decode(updateStr));
		this.license = null;
		this.getLicense();
	}
	
	@Override
	public License parseLicense(final String licenseStr) {
		Preconditions.checkNotNull(licenseStr);
		byte[] bytes = Base64.getDecoder().decode(licenseStr);
		LicenseDecoder decoder = this.createDecoder();
		return decoder.decode(bytes);
	}

	
}
