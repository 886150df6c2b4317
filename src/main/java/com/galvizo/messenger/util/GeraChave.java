/*
 * Derives a key string from a device identifier: passo followed by the identifier is hashed with
 * SHA-256 and hex-encoded, then that hex text is hashed with SHA-1 and hex-encoded, giving 40
 * lowercase hex characters.
 */
package com.galvizo.messenger.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class GeraChave
{
    private static String passo = new String("CHAVE_SECRETA");

    /**
     * Returns null when the platform does not know the algorithm name; the input bytes come from
     * the platform default charset.
     */
    private static byte[] gerarHash(String str, String tipo)
    {
        MessageDigest msgDigest = null;

        try
        {
            msgDigest = MessageDigest.getInstance(tipo);
            msgDigest.update(str.getBytes());
            return (msgDigest.digest());
        }
        catch (NoSuchAlgorithmException nsae)
		{
		}

        return null;
    }

    private static String byte2String(byte[] digest)
    {
        StringBuilder hexString = new StringBuilder();
        for(int i = 0; i < digest.length; i++)
        {
            // aux keeps the high nibble in place and aux2 the low one, with the mask dropping sign
            // extension; a zero high nibble writes '0' first, so each byte yields two characters,
            // e.g. 0x0A gives "0a" and 0xF3 gives "f3".
            int aux = ((digest[i] >> 4) & 0xF) << 4;
            int aux2 = digest[i] & 0xF;

            // pad with a leading zero when the high nibble is zero
            if (aux == 0)
                hexString.append('0');

            aux = aux | aux2;

            hexString.append(Integer.toHexString(aux));
        }

        return hexString.toString();
    }

    private static String mac2chave(String mac, String tipo)
    {
        return (byte2String(gerarHash(mac,tipo)));
    }

    public static String geraChave(String mac)
    {
        return mac2chave(mac2chave(passo + mac,"SHA-256") ,"SHA-1");
    }
}
