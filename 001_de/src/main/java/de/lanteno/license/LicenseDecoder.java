/*
 * Turns signed license bytes into a License. The input is laid out as payload, then signature,
 * then a two-byte big-endian trailer length that counts the signature plus those two bytes. decode
 * splits these parts, lets the subclass verify the signature against the payload, and only then
 * parses the payload into tagged records fed to a LicenseBuilder. decodeUnverified takes the same
 * path without the check.
 */
package de.lanteno.license;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.time.Instant;
import java.util.Arrays;
import java.util.UUID;

public abstract class LicenseDecoder {

	/**
	 * Verify the given payload bytes and signature.
	 * 
     * @param payload    The signed payload bytes.
     * @param signature  The signature bytes.
	 * @throws Throws an exception if verification fails.
	 */
	protected abstract void verify(byte[] payload, byte[] signature);

	/**
	 * Decode the given bytes. This will call {@link #verify(byte[], byte[])} after splitting the payload and signature byte slices.
	 * 
	 * @param licenseBytes               The encoded license bytes.
	 * @return                           The decoded license.
	 * @throws Throws an exception if the signature could not be validated.
	 */
	public License decode(byte[] licenseBytes) {
		byte[] payload = this.extractPayload(licenseBytes);
		byte[] signature = this.extractSignature(licenseBytes);
		// This runs before parsing and outside its try block, so verification errors reach the
		// caller unwrapped.
		this.verify(payload, signature);
		return this.parseFields(payload, signature);
	}
	
	/**
	 * Decode the given bytes without verifying them.
	 * 
	 * @param licenseBytes               The encoded license bytes.
	 * @return                           The decoded license.
	 */
	public License decodeUnverified(byte[] licenseBytes) {
		byte[] payload = this.extractPayload(licenseBytes);
		byte[] signature = this.extractSignature(licenseBytes);
		return this.parseFields(payload, signature);
	}
	
	private License parseFields(byte[] payload, byte[] signature) {
		LicenseBuilder builder;
		ByteArrayInputStream bais = new ByteArrayInputStream(payload);
		DataInputStream dais = new DataInputStream(bais);
		try {
			builder = LicenseBuilder.forSignature(signature);
			builder.setSignature(signature);
			
			// Each record is a type byte followed by its value. A repeated record overwrites the
			// earlier one, except FLAGS, where the first one wins.
			while (dais.available() > 0) {
				int elementType = dais.readUnsignedByte();
				// Unknown tags throw here. Any tag without a case below, such as END_OF_UPDATES,
				// reaches the default branch.
				ElementType type = ElementType.fromCode(elementType);
                switch (type) {
                case VERSION:
                	builder.setVersion(this.readVersion(dais));
                	break;
                case UID:
                	builder.setUid(this.readUuid(dais));
                	break;
                case HARDWARE_ID:
                	builder.setHardwareId(this.readShortBytes(dais));
                	break;
                case EMAIL:
                	builder.setEmail(this.readString(dais));
                	break;
                case NAME:
                	builder.setName(this.readString(dais));
                	break;
                case ISSUED:
                	builder.setIssued(this.readInstant(dais));
                	break;
                case EXPIRES:
                	builder.setExpires(this.readInstant(dais));
                	break;
                case FLAGS:
                	builder.setFlagBytes(this.readByteBlock(dais));
                	break;
				default:
					throw new IllegalArgumentException("Unknown element type: " + type);
				}
			}
		} catch (Exception ex) {
			// Every parsing failure, including a truncated stream, comes out as this
			// RuntimeException with the cause attached.
			throw new RuntimeException("Failed decoding license", ex);
		}
		return builder.build();
	}

	private byte[] extractPayload(byte[] licenseBytes) {
		// For example, 100 bytes ending in 00 42 give a trailer of 66, so the payload is bytes 0
		// to 33.
		int payloadLen = licenseBytes.length - this.readTrailerLength(licenseBytes);
		return Arrays.copyOfRange(licenseBytes, 0, payloadLen);
	}
	
	private byte[] extractSignature(byte[] licenseBytes) {
		int trailerLen = this.readTrailerLength(licenseBytes);
		// In the same example the signature is bytes 34 to 97, 64 bytes in all, leaving out the
		// two length bytes.
		return Arrays.copyOfRange(licenseBytes, licenseBytes.length - trailerLen, licenseBytes.length - 2);
	}
	
	private int readTrailerLength(byte[] licenseBytes) {
		// Masking with 0xFF00 removes the sign extension of the high byte, so the bytes 01 02 give
		// 258.
		int trailerLenMs = (licenseBytes[licenseBytes.length - 2] << 8) & 0xFF00;
		int trailerLenLs = (licenseBytes[licenseBytes.length - 1] & 0xFF);
		return trailerLenMs + trailerLenLs;
	}

	private int readVersion(DataInputStream dais) throws IOException {
		return dais.readUnsignedShort();
	}
	
	private UUID readUuid(DataInputStream dais) throws IOException {
		long msl = dais.readLong();
		long lsl = dais.readLong();
		return new UUID(msl, lsl);
	}
	
	/**
	 * The hardware id is an unsigned 16-bit length followed by that many raw bytes.
	 */
	private byte[] readShortBytes(DataInputStream dais) throws IOException {
		int count = dais.readUnsignedShort();
		byte[] bytes = new byte[count];
		dais.read(bytes);
		return bytes;
	}

	/**
	 * Flag bytes carry only an 8-bit length, so there are at most 255 of them.
	 */
	private byte[] readByteBlock(DataInputStream dais) throws IOException {
		int count = dais.readUnsignedByte();
		byte[] bytes = new byte[count];
		dais.read(bytes);
		return bytes;
	}

	/**
	 * Email and name are an unsigned 16-bit byte count followed by UTF-8 text.
	 */
	private String readString(DataInputStream dais) throws IOException {
		int count = dais.readUnsignedShort();
		byte[] bytes = new byte[count];
		dais.read(bytes);
		return new String(bytes, "utf-8");
	}

	/**
	 * Eight bytes holding whole seconds since the epoch.
	 */
	private Instant readInstant(DataInputStream dais) throws IOException {
		long epochSeconds = dais.readLong();
		return Instant.ofEpochSecond(epochSeconds);
	}

	
}
