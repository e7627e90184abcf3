/*
 * Holds decoded license fields and answers feature queries against a little-endian bit field of
 * flags. The nested Builder fills a private working instance and collects feature bits in a
 * BitSet. build converts those bits to bytes and returns a separate instance whose fields are
 * assigned from the working one. Feature index i lives in byte i / 8 at bit i % 8, the layout
 * BitSet.toByteArray produces.
 */
package de.lanteno.inject.license;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.time.Instant;
import java.util.BitSet;
import java.util.UUID;

public class LicenseData implements License {

    private int version;
    private UUID uid;
    private byte[] hardwareId;
    private String email;
    private String name;
    private Instant issued;
    private Instant expires;
    private byte[] flags;
    private byte[] signature;

    public static class Builder {

        private LicenseData data;
        /**
         * Null until setFlags or setFeatures is first called; once non-null, it replaces any flags
         * at build time.
         */
        private BitSet featureBits;

        /**
         * Creates a builder with the given signature set.
         *
         * @param signature Signature bytes.
         * @return A new builder ready for additional data.
         */
        public static Builder fromBytes(byte[] signature) {
            Builder builder = new Builder();
            builder.setSignature(signature);
            return builder;
        }

        public Builder() {
            this.data = new LicenseData();
        }

        public Builder setVersion(int version) {
            this.data.version = version;
            return this;
        }

        public Builder setUid(UUID uuid) {
            this.data.uid = uuid;
            return this;
        }

        public Builder setHardwareId(byte[] hardwareId) {
            this.data.hardwareId = hardwareId;
            return this;
        }

        public Builder setEmail(String email) {
            this.data.email = email;
            return this;
        }

        public Builder setName(String name) {
            this.data.name = name;
            return this;
        }

        public Builder setIssued(Instant issued) {
            this.data.issued = issued;
            return this;
        }

        public Builder setExpires(Instant expires) {
            this.data.expires = expires;
            return this;
        }

        public Builder setFlags(byte[] flags) {
            // The first source of bits wins: once featureBits exists, from an earlier setFlags or
            // setFeatures, any further flags array is ignored.
            if (this.featureBits == null) {
                this.featureBits = BitSet.valueOf(flags);
            }
            return this;
        }

        /**
         * Adds the given features to this license. If not set before flags will only have the given features.
         *
         * @param feature  Feature to add.
         * @param features Further features to add.
         * @return Builder instance.
         */
        public Builder setFeatures(Feature feature, Feature... features) {
            // Features are ORed into any existing bits, so setFlags followed by setFeatures keeps
            // the loaded flags and adds the new ones.
            if (this.featureBits == null) {
                this.featureBits = new BitSet();
            }
            for (Feature flag : Lists.asList(feature, features)) {
                this.featureBits.set(flag.getIndex());
            }
            return this;
        }

        public Builder setSignature(byte[] signature) {
            this.data.signature = signature;
            return this;
        }

        public License build() {
            // featureBits always have preference
            if (featureBits != null) {
                // toByteArray trims trailing zero bytes; e.g. only feature 3 set gives the single
                // byte 0x08.
                this.data.flags = featureBits.toByteArray();
            }
            // Later builder setters change only the working instance, not licenses already built.
            return new LicenseData(this.data);
        }
    }

    private LicenseData() {
    }

    private LicenseData(LicenseData data) {
        this.version = data.version;
        this.uid = data.uid;
        this.hardwareId = data.hardwareId;
        this.email = data.email;
        this.name = data.name;
        this.issued = data.issued;
        this.expires = data.expires;
        this.flags = data.flags;
        this.signature = data.signature;
    }

    @Override
    public int getVersion() {
        return version;
    }

    @Override
    public UUID getUid() {
        return uid;
    }

    @Override
    public byte[] getHardwareId() {
        return hardwareId;
    }

    @Override
    public String getEmail() {
        return email;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Instant getIssued() {
        return issued;
    }

    @Override
    public Instant getExpires() {
        return expires;
    }

    @Override
    public byte[] getFlags() {
        return flags;
    }

    @Override
    public boolean hasFeature(Feature feature) {
        int bit = feature.getIndex();
        // Example: index 10 selects byte 1 and mask 1 << 2 = 4. An index beyond the stored bytes
        // counts as absent, which covers bytes trimmed by toByteArray.
        int fByteIndex = bit / 8;
        if (fByteIndex >= flags.length) {
            return false;
        }
        return (flags[fByteIndex] & (1 << (bit % 8))) != 0;
    }

    @Override
    public boolean hasAnyFeature(Feature... features) {
        Preconditions.checkNotNull(features);
        for (Feature feature : features) {
            if (hasFeature(feature)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean hasAllFeatures(Feature... features) {
        Preconditions.checkNotNull(features);
        // An empty argument list yields false here, as it also does in hasAnyFeature.
        if (features.length == 0) {
            return false;
        }
        for (Feature feature : features) {
            if (!hasFeature(feature)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public byte[] getSignature() {
        return signature;
    }

    @Override
    public String toString() {
        // A license without a uid renders as a placeholder instead of failing.
        return uid != null ? uid.toString() : "<invalid license>";
    }

}
