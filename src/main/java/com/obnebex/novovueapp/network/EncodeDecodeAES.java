package com.obnebex.novovueapp.network;

import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the mirroring and image payloads of the data threads. AES in CTR mode with no padding,
 * so the output is exactly as long as the input. The key is the SHA-256 digest of the key
 * material: its first 16 bytes (AES-128) for createAesKeyWithParameter, all 32 (AES-256) for
 * createAesKeyWithParameter32Bytes. The 16-byte counter block starts with the frame's time value
 * (big-endian int, the same value the frame header carries), the other 12 bytes zero.
 * The receiver's own algorithm is not known here; the stand-in receiver skips the payload undecrypted.
 */
public class EncodeDecodeAES {
    private static final String LOG_TAG = "EncodeDecodeAES";

    private SecretKeySpec m_key;
    private Cipher m_cipher;

    public void createAesKeyWithParameter(String ip, String ssid, String pin) {
        m_key = new SecretKeySpec(Arrays.copyOf(sha256(ip + ssid + pin), 16), "AES");
    }

    public void createAesKeyWithParameter32Bytes(String pin, String roomName, String bspVersion) {
        m_key = new SecretKeySpec(sha256(pin + roomName + bspVersion), "AES");
    }

    /**
     * Writes the encryption of src[0, len) to dst from dstOffset on, len bytes. Without a key, or on
     * a cipher error, dst is left as it was.
     */
    public void encrypt(byte[] src, int len, int timeMs, byte[] dst, int dstOffset) {
        if (m_key == null) {
            Log.e(LOG_TAG, "encrypt: no key");
            return;
        }
        byte[] iv = ByteBuffer.allocate(16).putInt(timeMs).array();
        try {
            if (m_cipher == null) {
                m_cipher = Cipher.getInstance("AES/CTR/NoPadding");
            }
            m_cipher.init(Cipher.ENCRYPT_MODE, m_key, new IvParameterSpec(iv));
            m_cipher.doFinal(src, 0, len, dst, dstOffset);
        } catch (GeneralSecurityException e) {
            Log.e(LOG_TAG, "encrypt failed", e);
        }
    }

    private static byte[] sha256(String material) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(material.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
