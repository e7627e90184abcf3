/*
 * A read-only view of a decoded license: its identity, holder, hardware id, issue and expiry
 * instants, raw flag bytes with bit queries, and signature bytes.
 */
package de.lanteno.license;

import java.time.Instant;
import java.util.UUID;

public interface License {
	
	public int getVersion();
	
	public UUID getUid();
	
	public byte[] getHardwareId();
	
	public String getEmail();
	
	public String getName();
	
	public Instant getIssued();
	
	public Instant getExpires();

	public byte[] getFlags();
	
	public boolean hasFlag(LicenseFlag flag);

	public boolean hasAnyFlag(LicenseFlag... flag);

	public boolean hasAllFlags(LicenseFlag... flag);

	public byte[] getSignature();
	
}
