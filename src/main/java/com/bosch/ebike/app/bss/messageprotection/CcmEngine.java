package com.bosch.ebike.app.bss.messageprotection;

import org.bouncycastle.util.d;

/**
 * Authenticated cipher: stream cipher output is MACed with a one-time key derived per nonce;
 * output is ciphertext followed by a 16-byte tag.
 */
public class CcmEngine {
    private static final byte[] zeroPad = new byte[15];

    protected final org.bouncycastle.crypto.engines.a_2 cipher = new org.bouncycastle.crypto.engines.a_2();
    protected final org.bouncycastle.crypto.c.b_2 mac = new org.bouncycastle.crypto.c.b_2();
    protected final boolean encrypt;

    protected int aadLength;

    public CcmEngine(boolean encrypt) {
        this.encrypt = encrypt;
    }

    /**
     * Encrypt: returns inLen + 16 and out must hold that many bytes. Decrypt: inLen includes the
     * trailing 16-byte tag, so a 40-byte input yields 24 bytes.
     */
    public int process(byte[] in, int inOff, int inLen, byte[] out, int outOff) {
        if (encrypt) {
            if (inLen != cipher.a(in, inOff, inLen, out, outOff)) {
                throw new IllegalStateException();
            }

            // The MAC covers the ciphertext, so it runs after encryption here and before
            // decryption below.
            updateMac(out, outOff, inLen);

            byte[] tmp = new byte[16];
            // Final MAC block: AAD length in bytes 0-7 and data length in bytes 8-15, each as
            // 64-bit values.
            d.b(aadLength & 0xffffffffL, tmp, 0);
            d.b(inLen & 0xffffffffL, tmp, 8);
            mac.a(tmp, 0, 16);

            // Writes the 16-byte tag directly after the ciphertext.
            mac.a(out, outOff + inLen);

            return inLen + 16;
        } else {
            int len = inLen - 16;
            // Tag is checked before anything is decrypted into out, so a bad message never
            // produces plaintext.
            updateMac(in, inOff, len);

            byte[] tmp = new byte[16];
            d.b(aadLength & 0xffffffffL, tmp, 0);
            d.b(len & 0xffffffffL, tmp, 8);
            mac.a(tmp, 0, 16);
            // The computed tag overwrites tmp, which is then compared with the received tag.
            mac.a(tmp, 0);

            if (!org.bouncycastle.util.a_2.b(tmp,
                    org.bouncycastle.util.a_2.a(in, inOff + len, inOff + inLen))) {
                throw new CVCException("Bad Mac");
            }

            // Only reached after the tag matched.
            if (len != cipher.a(in, inOff, len, out, outOff)) {
                throw new IllegalStateException();
            }

            return len;
        }
    }

    /**
     * Requires a prior initKey. Only a 12-byte nonce and a 16-byte tag are accepted; anything else
     * throws CipherException.
     */
    public void init(byte[] nonce, int macMode, byte[] associatedText) {
        if (nonce == null || nonce.length != 12 || macMode != 16) {
            // bad setting of the crypto
            throw new CipherException("internal error");
        }

        // Passing a null key keeps the key from initKey and only changes the nonce.
        cipher.a(encrypt, new org.bouncycastle.crypto.d.c(null, nonce));

        // Must run right after the nonce is set so the MAC key comes from the first 64 keystream
        // bytes, before any data is processed.
        initPolyKey();

        // Null associated data counts as length 0 and adds nothing to the MAC.
        if (associatedText == null) {
            aadLength = 0;
        } else {
            aadLength = associatedText.length;
            updateMac(associatedText, 0, associatedText.length);
        }
    }

    /**
     * Sets the key with a placeholder all-zero nonce; init must supply the real nonce before use.
     */
    public void initKey(byte[] key, int keyOff, int keyLen) {
        org.bouncycastle.crypto.d.b_2 sessionKey = new org.bouncycastle.crypto.d.b_2(key, keyOff, keyLen);
        cipher.a(encrypt, new org.bouncycastle.crypto.d.c(sessionKey, zeroPad, 0, 12));
    }

    protected void initPolyKey() {
        byte[] tmp = new byte[64];
        // Encrypting zeros yields raw keystream; 32 bytes of it become the MAC key.
        cipher.a(tmp, 0, 64, tmp, 0);
        mac.a(new org.bouncycastle.crypto.d.b_2(tmp, 0, 32));
        // Clears the derived key material from the temporary buffer.
        org.bouncycastle.util.a_2.a(tmp, (byte) 0);
    }

    /**
     * Pads each MAC section to a 16-byte boundary; e.g. 20 bytes get 12 zero bytes added.
     */
    protected void updateMac(byte[] buffer, int offset, int len) {
        mac.a(buffer, offset, len);

        int partialLength = len % 16; // 128 bits per block
        if (partialLength != 0) {
            mac.a(zeroPad, 0, 16 - partialLength);
        }
    }
}
