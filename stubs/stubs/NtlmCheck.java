/*
 * Part of the stand-in for SQL Server used by the tests and trials (not a real server): a plain
 * stand-in for the sign-in service of an integrated login. It answers the client's NTLM NEGOTIATE
 * with a CHALLENGE and checks the NTLM or NTLMv2 response of the AUTHENTICATE message (MS-NLMP)
 * against the password the stand-in knows for the user it names.
 */
package stubs;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

final class NtlmCheck
{
    /** The LOGIN7 that started the exchange; the login goes on with it once the user is proven. */
    final byte[] login;
    private final byte[] serverChallenge = new byte[8];

    NtlmCheck(byte[] login)
    {
        this.login = login;
        new SecureRandom().nextBytes(serverChallenge);
    }

    /** CHALLENGE: no target name, flags UNICODE|NTLM|TARGET_INFO, the challenge, AV pairs NbDomainName and EOL. */
    byte[] challenge()
    {
        byte[] domain = "STANDIN".getBytes(StandardCharsets.UTF_16LE);
        ByteBuffer m = ByteBuffer.allocate(56 + 8 + domain.length).order(ByteOrder.LITTLE_ENDIAN);
        m.put("NTLMSSP\0".getBytes(StandardCharsets.US_ASCII)).putInt(2).putShort((short) 0).putShort((short) 0)
            .putInt(56).putInt(0x00800201).put(serverChallenge).putLong(0)
            .putShort((short) (8 + domain.length)).putShort((short) (8 + domain.length)).putInt(56).putLong(0)
            .putShort((short) 2).putShort((short) domain.length).put(domain).putInt(0);
        return m.array();
    }

    /**
     * Returns the login the AUTHENTICATE message names and, where its response proves the password
     * known for that login, that password; else null in its place.
     */
    String[] verify(byte[] authenticate, Map<String, String[]> passwords) throws GeneralSecurityException
    {
        String user = new String(field(authenticate, 36), StandardCharsets.UTF_16LE);
        String domain = new String(field(authenticate, 28), StandardCharsets.UTF_16LE);
        byte[] nt = field(authenticate, 20);
        String[] login = passwords.getOrDefault(user.toUpperCase(), new String[] {user, null});
        if (login[1] == null)
        {
            return login;
        }
        byte[] hash = md4(login[1].getBytes(StandardCharsets.UTF_16LE));
        byte[] expected;
        if (nt.length == 24)
        {
            // NTLM v1: the challenge DES-encrypted under the hash padded to 21 bytes, 7 bytes a key
            expected = new byte[24];
            byte[] k = Arrays.copyOf(hash, 21);
            for (int i = 0; i < 3; i++)
            {
                byte[] key = new byte[8];
                for (int bit = 0; bit < 56; bit++)
                {
                    if ((k[i * 7 + bit / 8] & 0x80 >> bit % 8) != 0)
                    {
                        key[bit / 7] |= 0x80 >> bit % 7;
                    }
                }
                Cipher des = Cipher.getInstance("DES/ECB/NoPadding");
                des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DES"));
                System.arraycopy(des.doFinal(serverChallenge), 0, expected, i * 8, 8);
            }
        }
        else
        {
            // NTLMv2: NTProofStr = HMAC-MD5(NTOWFv2, server challenge + the rest of the response)
            byte[] v2 = hmac(hash, (user.toUpperCase() + domain).getBytes(StandardCharsets.UTF_16LE));
            byte[] blob = new byte[8 + nt.length - 16];
            System.arraycopy(serverChallenge, 0, blob, 0, 8);
            System.arraycopy(nt, 16, blob, 8, nt.length - 16);
            expected = hmac(v2, blob);
            nt = Arrays.copyOf(nt, 16);
        }
        return new String[] {login[0], MessageDigest.isEqual(expected, nt) ? login[1] : null};
    }

    private static byte[] field(byte[] m, int at)
    {
        ByteBuffer b = ByteBuffer.wrap(m).order(ByteOrder.LITTLE_ENDIAN);
        int offset = b.getInt(at + 4);
        return Arrays.copyOfRange(m, offset, offset + (b.getShort(at) & 0xFFFF));
    }

    private static byte[] hmac(byte[] key, byte[] data) throws GeneralSecurityException
    {
        Mac mac = Mac.getInstance("HmacMD5");
        mac.init(new SecretKeySpec(key, "HmacMD5"));
        return mac.doFinal(data);
    }

    /** MD4 (RFC 1320): three rounds of sixteen steps over each 64-byte block. */
    private static byte[] md4(byte[] data)
    {
        byte[] padded = Arrays.copyOf(data, (data.length + 72) / 64 * 64);
        padded[data.length] = (byte) 0x80;
        ByteBuffer p = ByteBuffer.wrap(padded).order(ByteOrder.LITTLE_ENDIAN);
        p.putLong(padded.length - 8, (long) data.length * 8);
        int[] s = {0x67452301, 0xEFCDAB89, 0x98BADCFE, 0x10325476};
        int[] order3 = {0, 8, 4, 12, 2, 10, 6, 14, 1, 9, 5, 13, 3, 11, 7, 15};
        int[][] rot = {{3, 7, 11, 19}, {3, 5, 9, 13}, {3, 9, 11, 15}};
        for (int off = 0; off < padded.length; off += 64)
        {
            int[] x = new int[16];
            for (int i = 0; i < 16; i++)
            {
                x[i] = p.getInt(off + i * 4);
            }
            int[] r = s.clone();
            for (int i = 0; i < 48; i++)
            {
                int a = r[(64 - i) % 4], b = r[(65 - i) % 4], c = r[(66 - i) % 4], d = r[(67 - i) % 4];
                int j = i % 16;
                int v = i < 16 ? a + ((b & c) | (~b & d)) + x[j]
                    : i < 32 ? a + ((b & c) | (b & d) | (c & d)) + x[j % 4 * 4 + j / 4] + 0x5A827999
                    : a + (b ^ c ^ d) + x[order3[j]] + 0x6ED9EBA1;
                r[(64 - i) % 4] = Integer.rotateLeft(v, rot[i / 16][i % 4]);
            }
            for (int i = 0; i < 4; i++)
            {
                s[i] += r[i];
            }
        }
        ByteBuffer out = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
        for (int v : s)
        {
            out.putInt(v);
        }
        return out.array();
    }
}
