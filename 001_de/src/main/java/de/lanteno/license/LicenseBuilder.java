/*
 * Fills a mutable LicenseImpl through chained setters, and build hands out an independent copy, so
 * one builder can produce several licenses. Flags are gathered in a BitSet and only turned into
 * bytes at build time.
 */
package de.lanteno.license;

import com.google.common.collect.Lists;

import java.time.Instant;
import java.util.BitSet;
import java.util.UUID;

public class LicenseBuilder {

	private LicenseImpl license;
	private BitSet flags;

	public static LicenseBuilder forSignature(byte[] signature) {
		LicenseBuilder builder = new LicenseBuilder();
		builder.setSignature(signature);
		return builder;
	}
	
	public LicenseBuilder() {
		this.license = new LicenseImpl();
	}
	
	public LicenseBuilder setVersion(int version) {
		this.license.version = version;
		return this;
	}	
	
	public LicenseBuilder setUid(UUID uid) {
		this.license.uid = uid;
		return this;
	}
	
	public LicenseBuilder setHardwareId(byte[] hardwareId) {
		this.license.hardwareId = hardwareId;
		return this;
	}
	
	public LicenseBuilder setEmail(String email) {
		this.license.email = email;
		return this;
	}
	
	public LicenseBuilder setName(String name) {
		this.license.name = name;
		return this;
	}
	
	public LicenseBuilder setIssued(Instant issued) {
		this.license.issued = issued;
		return this;
	}
	
	public LicenseBuilder setExpires(Instant expires) {
		this.license.expires = expires;
		return this;
	}

	/**
	 * Only the first flag source counts: once flags exist, whether from earlier bytes or from
	 * addFlags, these bytes are ignored.
	 */
	public LicenseBuilder setFlagBytes(byte[] flagBytes) {
		if (this.flags == null) {
			this.flags = BitSet.valueOf(flagBytes);
		}
		return this;
	}

	public LicenseBuilder addFlags(LicenseFlag first, LicenseFlag... rest) {
		if (this.flags == null) {
			this.flags = new BitSet();
		}
		// After build, bit i lands in byte i/8. For example, index 9 gives the bytes 00 02, which
		// matches how LicenseImpl.hasFlag reads them.
		for (LicenseFlag flag: Lists.asList(first, rest)) {
			this.flags.set(flag.getBitIndex());
		}
		return this;
	}
	
	public LicenseBuilder setSignature(byte[] signature) {
		this.license.signature = signature;
		return this;
	}
	
	public License build() {
		if (this.flags != null) {
			this.license.flags = this.flags.toByteArray();
		}
		// The copy shares the arrays and other object references, but later setter calls no longer
		// reach it.
		return new LicenseImpl(this.license);
	}

	
}
