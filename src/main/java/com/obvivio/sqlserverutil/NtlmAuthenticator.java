/*
 * Builds the client side of an NTLM exchange. The first generateToken call, with null, returns the
 * 32-byte NEGOTIATE message; the next, with the server's CHALLENGE bytes, hashes the password with
 * MD4 and returns the AUTHENTICATE message with either NTLMv2 responses or the DES-based v1
 * response. The credentials are copied at construction, and dispose blanks the password copy, so
 * it belongs after the last token.
 */
package com.obvivio.sqlserverutil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * NTLM in Java (MS-NLMP): the NEGOTIATE message first, then the AUTHENTICATE message for the
 * server's CHALLENGE, with the NTLM (v1) response or the NTLMv2 response.
 */
final class NtlmAuthenticator implements Authenticator
{
    // UNICODE, OEM, REQUEST_TARGET, NTLM, ALWAYS_SIGN
    private static final int FLAGS = 0x00008207;

    private final String user;
    private final String domain;
    private final boolean useNtlm2;
    private char[] password;

    NtlmAuthenticator(char[] user, char[] password, String domain, boolean useNtlm2)
    {
        this.user = user == null ? "" : new String(user);
        // Cloned so dispose blanks only this copy; null becomes an empty password.
        this.password = password == null ? new char[0] : password.clone();
        this.domain = domain == null ? "" : domain;
        this.useNtlm2 = useNtlm2;
    }

    public byte[] generateToken(byte[] input) throws DataException
    {
        if (input == null)
        {
            // 8-byte signature, 4-byte type and 4-byte flags, then two empty 8-byte buffer
            // descriptors: 32 bytes.
            return header(32, 1).putInt(FLAGS).putLong(0).putLong(0).array();
        }
        try
        {
            ByteBuffer challenge = ByteBuffer.wrap(input).order(ByteOrder.LITTLE_ENDIAN);
            // Bytes 24 to 31 of the CHALLENGE hold the server challenge.
            byte[] serverChallenge = Arrays.copyOfRange(input, 24, 32);
            byte[] ntHash = md4(new String(password).getBytes(StandardCharsets.UTF_16LE));
            byte[] lm;
            byte[] nt;
            if (useNtlm2)
            {
                // The target info descriptor gives its length at byte 40 and its offset at byte
                // 44; a message under 48 bytes gets none.
                byte[] targetInfo = input.length >= 48 ? Arrays.copyOfRange(input, challenge.getInt(44),
                    challenge.getInt(44) + challenge.getShort(40)) : new byte[0];
                byte[] clientChallenge = new byte[8];
                // A fresh random client challenge on every call.
                new SecureRandom().nextBytes(clientChallenge);
                // The v2 key is HMAC-MD5 under the NT hash of the upper-cased user followed by the
                // domain as given.
                byte[] v2Hash = hmacMd5(ntHash,
                    (user.toUpperCase(Locale.ROOT) + domain).getBytes(StandardCharsets.UTF_16LE));
                // 1, 1, six zero bytes, the time in 100 ns since 1601, the client challenge, 0, AV pairs, 0
                byte[] blob = ByteBuffer.allocate(32 + targetInfo.length).order(ByteOrder.LITTLE_ENDIAN)
                    .putShort((short)0x0101).putInt(0).putShort((short)0)
                    .putLong((System.currentTimeMillis() + 11644473600000L) * 10000).put(clientChallenge).putInt(0)
                    .put(targetInfo).putInt(0).array();
                // NT response: the 16-byte HMAC of server challenge plus blob, then the blob; LM
                // response: 16-byte HMAC plus the 8-byte client challenge, 24 bytes.
                nt = concat(hmacMd5(v2Hash, concat(serverChallenge, blob)), blob);
                lm = concat(hmacMd5(v2Hash, concat(serverChallenge, clientChallenge)), clientChallenge);
            }
            else
            {
                // DESL: the hash in three 7-byte DES keys, each encrypting the challenge.
                byte[] key = Arrays.copyOf(ntHash, 21);
                // Twenty-one key bytes are the 16-byte hash plus five zeros, split into three
                // 7-byte keys; each encrypts the 8-byte challenge into its own 8 bytes of the 24.
                nt = new byte[24];
                Cipher des = Cipher.getInstance("DES/ECB/NoPadding");
                for (int i = 0; i < 3; i++)
                {
                    des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(desKey(key, i * 7), "DES"));
                    des.doFinal(serverChallenge, 0, 8, nt, i * 8);
                }
                // v1 sends the same 24 bytes as both responses.
                lm = nt;
            }
            // Payload fields in descriptor order: LM and NT responses, domain, user, then an empty
            // workstation and an empty session key.
            byte[][] fields = {lm, nt, domain.getBytes(StandardCharsets.UTF_16LE),
                user.getBytes(StandardCharsets.UTF_16LE), new byte[0], new byte[0]};
            // The payload starts after the 12-byte header, six 8-byte descriptors and the 4 flag
            // bytes: 64.
            int length = 64;
            for (byte[] field : fields)
            {
                length += field.length;
            }
            ByteBuffer message = header(length, 3);
            int offset = 64;
            for (byte[] field : fields)
            {
                // Each descriptor holds the length twice (length and maximum) and the field's
                // offset in the message.
                message.putShort((short)field.length).putShort((short)field.length).putInt(offset);
                offset += field.length;
            }
            message.putInt(FLAGS);
            for (byte[] field : fields)
            {
                message.put(field);
            }
            return message.array();
        }
        catch (GeneralSecurityException e)
        {
            throw new DataException(1073, "NTLM: " + e);
        }
    }

    public void dispose()
    {
        Arrays.fill(password, ' ');
    }

    private static ByteBuffer header(int length, int type)
    {
        // Leaves the buffer positioned at byte 12, after the signature and the type (1 or 3).
        return ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN)
            .put("NTLMSSP\0".getBytes(StandardCharsets.US_ASCII)).putInt(type);
    }

    private static byte[] concat(byte[] a, byte[] b)
    {
        byte[] result = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }

    private static byte[] hmacMd5(byte[] key, byte[] data) throws GeneralSecurityException
    {
        Mac mac = Mac.getInstance("HmacMD5");
        mac.init(new SecretKeySpec(key, "HmacMD5"));
        return mac.doFinal(data);
    }

    /** Spreads 56 bits over the 8 bytes of a DES key, 7 bits each (the parity bits are not used). */
    private static byte[] desKey(byte[] key, int offset)
    {
        long bits = 0;
        for (int i = 0; i < 7; i++)
        {
            bits = bits << 8 | key[offset + i] & 0xFF;
        }
        byte[] result = new byte[8];
        for (int i = 0; i < 8; i++)
        {
            // Byte i takes bits 55-7i down to 49-7i, shifted left once so the low bit is zero; for
            // i = 0 that is the top seven bits.
            result[i] = (byte)(bits >>> 49 - 7 * i << 1);
        }
        return result;
    }

    /** MD4 (RFC 1320), which the JDK does not offer. */
    static byte[] md4(byte[] message)
    {
        // Padded length in 32-bit words, a multiple of 16; the 8 leaves room for the 0x80 byte and
        // the length. A 10-byte message gives 16 words, a 56-byte one 32.
        int words = (message.length + 8 >>> 6) + 1 << 4;
        int[] x = new int[words];
        for (int i = 0; i < message.length; i++)
        {
            // Bytes go into words little-endian.
            x[i >> 2] |= (message[i] & 0xFF) << (i & 3) * 8;
        }
        x[message.length >> 2] |= 0x80 << (message.length & 3) * 8;
        // The bit count as a 64-bit little-endian value over the last two words.
        x[words - 2] = message.length << 3;
        x[words - 1] = message.length >>> 29;
        int[] h = {0x67452301, 0xEFCDAB89, 0x98BADCFE, 0x10325476};
        int[][] shifts = {{3, 7, 11, 19}, {3, 5, 9, 13}, {3, 9, 11, 15}};
        int[] constants = {0, 0x5A827999, 0x6ED9EBA1};
        for (int block = 0; block < words; block += 16)
        {
            int a = h[0], b = h[1], c = h[2], d = h[3];
            for (int step = 0; step < 48; step++)
            {
                // Three rounds of 16 steps; k reads the words in order, then in column order 0, 4,
                // 8, 12, 1, and then in bit-reversed order 0, 8, 4, 12, 2.
                int round = step >> 4, j = step & 15;
                int f = round == 0 ? b & c | ~b & d : round == 1 ? b & c | b & d | c & d : b ^ c ^ d;
                int k = round == 0 ? j : round == 1 ? (j & 3) * 4 + (j >> 2) : Integer.reverse(j) >>> 28;
                int t = Integer.rotateLeft(a + f + x[block + k] + constants[round], shifts[round][j & 3]);
                // Shifting the registers this way matches the rotating a, d, c, b assignments of
                // each round.
                a = d;
                d = c;
                c = b;
                b = t;
            }
            h[0] += a;
            h[1] += b;
            h[2] += c;
            h[3] += d;
        }
        // The digest is the four state words, little-endian.
        return ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN).putInt(h[0]).putInt(h[1]).putInt(h[2])
            .putInt(h[3]).array();
    }
}
