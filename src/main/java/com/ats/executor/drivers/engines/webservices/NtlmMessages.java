/*
 * Builds the NTLMv2 handshake messages for an HTTP client. type1 produces the opening negotiate
 * message, and parseType2 extracts the server challenge and target info from the server's reply.
 * type3 answers that challenge with responses derived from the user, domain and password, using
 * the md4, hmacMd5 and ntowfV2 helpers. Little-endian writers and readers lay out the fixed binary
 * headers; the only value passed between calls is the Challenge.
 */
package com.ats.executor.drivers.engines.webservices;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.digests.MD4Digest;

/** Pure-Java NTLMv2 (NTLMSSP) message builder and parser. */
public final class NtlmMessages {

	private NtlmMessages() {
	}

	private static final byte[] SIGNATURE = "NTLMSSP\0".getBytes(StandardCharsets.US_ASCII);

	/** Negotiate flags sent in type 1 and type 3 messages. */
	private static final int FLAGS = 0x0008_8207;

	static byte[] md4(byte[] data) {
		final MD4Digest digest = new MD4Digest();
		digest.update(data, 0, data.length);
		final byte[] out = new byte[digest.getDigestSize()];
		digest.doFinal(out, 0);
		return out;
	}

	static byte[] hmacMd5(byte[] key, byte[] data) {
		try {
			final Mac mac = Mac.getInstance("HmacMD5");
			mac.init(new SecretKeySpec(key, "HmacMD5"));
			return mac.doFinal(data);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static byte[] unicode(String s) {
		return s.getBytes(StandardCharsets.UTF_16LE);
	}

	/**
	 * Key derivation: MD4 of the UTF-16LE password, then HMAC-MD5 keyed by that hash over the
	 * uppercased user followed by the domain, whose case is kept as given.
	 */
	public static byte[] ntowfV2(String user, String domain, String password) {
		final byte[] ntlmHash = md4(unicode(password));
		final byte[] identity = unicode(user.toUpperCase(Locale.ROOT) + domain);
		return hmacMd5(ntlmHash, identity);
	}

	/**
	 * Fixed 32-byte message: 8-byte signature, 4-byte type, 4-byte flags, then two 8-byte security
	 * buffers left zeroed.
	 */
	static byte[] type1() {
		final ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.writeBytes(SIGNATURE);
		writeIntLE(b, 1); // message type 1
		writeIntLE(b, FLAGS);
		writeBytes(b, new byte[16]); // empty domain and workstation fields (offset 0)
		return b.toByteArray();
	}

	static class Challenge {
		byte[] serverChallenge;
		byte[] targetInfo;
	}

	static Challenge parseType2(byte[] msg) {
		final Challenge c = new Challenge();
		// Bytes 24 to 31 hold the server challenge; the target-info descriptor sits at 40 (length)
		// and 44 (offset), so a message under 48 bytes or with an out-of-range buffer yields empty
		// target info.
		c.serverChallenge = Arrays.copyOfRange(msg, 24, 32);
		if (msg.length >= 48) {
			final int len = readShortLE(msg, 40);
			final int off = readIntLE(msg, 44);
			if (len > 0 && off + len <= msg.length) {
				c.targetInfo = Arrays.copyOfRange(msg, off, off + len);
			}
		}
		if (c.targetInfo == null) {
			c.targetInfo = new byte[0];
		}
		return c;
	}

	static byte[] type3(String user, String domain, String password, Challenge challenge) {
		final byte[] ntowf = ntowfV2(user, domain, password);

		final byte[] clientChallenge = new byte[8];
		new SecureRandom().nextBytes(clientChallenge);
		// Converts Unix milliseconds to FILETIME, counted in 100-nanosecond ticks since 1601.
		final long filetime = (System.currentTimeMillis() + 11644473600000L) * 10000L;

		final ByteArrayOutputStream blob = new ByteArrayOutputStream();
		// The blob is 32 bytes plus the target info, so a 100-byte target info gives a 132-byte
		// blob.
		blob.writeBytes(new byte[] { 0x01, 0x01, 0x00, 0x00 });
		writeIntLE(blob, 0);
		writeLongLE(blob, filetime);
		blob.writeBytes(clientChallenge);
		writeIntLE(blob, 0);
		blob.writeBytes(challenge.targetInfo);
		writeIntLE(blob, 0);
		final byte[] blobBytes = blob.toByteArray();

		// The 16-byte proof covers the server challenge followed by the blob, and the NT response
		// is that proof followed by the same blob.
		final byte[] ntProof = hmacMd5(ntowf, concat(challenge.serverChallenge, blobBytes));
		final byte[] ntResponse = concat(ntProof, blobBytes);
		final byte[] lmResponse = concat(hmacMd5(ntowf, concat(challenge.serverChallenge, clientChallenge)),
				clientChallenge);

		final byte[] userU = unicode(user);
		final byte[] domainU = unicode(domain);
		final byte[] wsU = new byte[0]; // workstation (unused)

		// 64 = 8 signature + 4 type + six 8-byte descriptors + 4 flags. For example, LM lands at
		// 64 with 24 bytes (16-byte HMAC plus 8-byte client challenge), and NT follows at 88.
		int offset = 64; // payload starts right after the fixed header
		final int lmOff = offset;
		offset += lmResponse.length;
		final int ntOff = offset;
		offset += ntResponse.length;
		final int domOff = offset;
		offset += domainU.length;
		final int userOff = offset;
		offset += userU.length;
		final int wsOff = offset;
		offset += wsU.length;
		// The session key buffer has zero length and points just past the last payload.
		final int keyOff = offset; // empty encrypted random session key

		final ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.writeBytes(SIGNATURE);
		writeIntLE(b, 3); // message type 3
		writeField(b, lmResponse.length, lmOff);
		writeField(b, ntResponse.length, ntOff);
		writeField(b, domainU.length, domOff);
		writeField(b, userU.length, userOff);
		writeField(b, wsU.length, wsOff);
		writeField(b, 0, keyOff);
		writeIntLE(b, FLAGS);
		// Payloads must be written in the same order their offsets were computed above, or the
		// server reads each field at the wrong position.
		b.writeBytes(lmResponse);
		b.writeBytes(ntResponse);
		b.writeBytes(domainU);
		b.writeBytes(userU);
		b.writeBytes(wsU);
		return b.toByteArray();
	}

	private static void writeIntLE(ByteArrayOutputStream b, int v) {
		b.write(v & 0xff);
		b.write((v >> 8) & 0xff);
		b.write((v >> 16) & 0xff);
		b.write((v >> 24) & 0xff);
	}

	private static void writeLongLE(ByteArrayOutputStream b, long v) {
		for (int i = 0; i < 8; i++) {
			b.write((int) (v & 0xff));
			v >>= 8;
		}
	}

	/**
	 * Security buffer descriptor: the 16-bit length is written twice (as length and maximum
	 * length), then the 32-bit offset.
	 */
	private static void writeField(ByteArrayOutputStream b, int len, int offset) {
		b.write(len & 0xff);
		b.write((len >> 8) & 0xff);
		b.write(len & 0xff);
		b.write((len >> 8) & 0xff);
		writeIntLE(b, offset);
	}

	private static void writeBytes(ByteArrayOutputStream b, byte[] data) {
		b.writeBytes(data);
	}

	private static int readShortLE(byte[] a, int i) {
		return (a[i] & 0xff) | ((a[i + 1] & 0xff) << 8);
	}

	private static int readIntLE(byte[] a, int i) {
		return (a[i] & 0xff) | ((a[i + 1] & 0xff) << 8) | ((a[i + 2] & 0xff) << 16) | ((a[i + 3] & 0xff) << 24);
	}

	static byte[] concat(byte[] a, byte[] b) {
		final byte[] out = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, out, a.length, b.length);
		return out;
	}
}
