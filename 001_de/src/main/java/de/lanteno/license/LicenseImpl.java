/*
 * A plain value holder behind the License interface. LicenseBuilder writes its fields directly
 * through package access, and the flag checks read bits straight from the stored flag bytes.
 */
package de.lanteno.license;

import com.google.common.base.Preconditions;

import java.time.Instant;
import java.util.UUID;

public class LicenseImpl implements License {
	
	int version;
	UUID uid;
	byte[] hardwareId;
	String email;
	String name;
	Instant issued;
	Instant expires;
	byte[] flags;
	byte[] signature;
	
	LicenseImpl() {
		// intentionally blank
	}

	/**
	 * Copies references only, so arrays such as hardwareId, flags and signature stay shared with
	 * the template.
	 */
	LicenseImpl(LicenseImpl template) {
		this.version = template.version;
		this.uid = template.uid;
		this.hardwareId = template.hardwareId;
		this.email = template.email;
		this.name = template.name;
		this.issued = template.issued;
		this.expires = template.expires;
		this.flags = template.flags;
		this.signature = template.signature;
	}
	
	@Override
	public int getVersion() {
		return this.version;
	}
	
	@Override
	public UUID getUid() {
		return this.uid;
	}
	
	@Override
	public byte[] getHardwareId() {
		return this.hardwareId;
	}
	
	@Override
	public String getEmail() {
		return this.email;
	}
	
	@Override
	public String getName() {
		return this.name;
	}
	
	@Override
	public Instant getIssued() {
		return this.issued;
	}
	
	@Override
	public Instant getExpires() {
		return this.expires;
	}
	
	@Override
	public byte[] getFlags() {
		return this.flags;
	}
	
	@Override
	public boolean hasFlag(LicenseFlag flag) {
		int bitIndex = flag.getBitIndex();
		// Bits are numbered from the low bit of byte 0, the order BitSet.toByteArray produces. For
		// example, index 10 reads byte 1 with mask 1 << 2.
		int byteIndex = bitIndex / 8;
		// An index past the end of the array counts as unset, which covers flag bytes shorter than
		// the index reaches.
		if (byteIndex >= this.flags.length) {
			return false;
		}
		byte currentByte = this.flags[byteIndex];
		byte bitIndexInByte = (byte) (bitIndex % 8);
		return (currentByte & (1 << bitIndexInByte)) != 0;
	}
	
	@Override
	public boolean hasAnyFlag(LicenseFlag... flag) {
		Preconditions.checkNotNull(flag);
		for (LicenseFlag f: flag) {
			if (this.hasFlag(f)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean hasAllFlags(LicenseFlag... flag) {
		Preconditions.checkNotNull(flag);
		// An empty argument list yields false here instead of the vacuous true.
		if (flag.length == 0) {
			return false;
		}
		for (LicenseFlag f: flag) {
			if (!this.hasFlag(f)) {
				return false;
			}
		}
		return true;
	}
	
	@Override
	public byte[] getSignature() {
		return this.signature;
	}
	
	@Override
	public String toString() {
		return (this.uid != null) ? this.uid.toString() : "<invalid license>";
	}
	
}
