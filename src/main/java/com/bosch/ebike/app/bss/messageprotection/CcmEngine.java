/*
 * Encrypts or decrypts one message with the ChaCha7539 stream cipher and adds a Poly1305 tag after
 * the ciphertext. initKey sets the key. init sets the per-message nonce, derives the one-time MAC
 * key and feeds the padded associated data into the MAC. process then handles the payload, the
 * length block and the tag. The cipher and the MAC keep state between these calls, so they must
 * run in that order for each message.
 */
package com.bosch.ebike.app.bss.messageprotection;

import org.bouncycastle.crypto.engines.ChaCha7539Engine;
import org.bouncycastle.crypto.macs.Poly1305;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.Pack;

public class CcmEngine {
    /**
     * Fifteen bytes covers the largest padding updateMac ever adds, and initKey uses the first 12
     * bytes as a placeholder nonce.
     */
    private static final byte[] zeroPad = new byte[15];

    protected final ChaCha7539Engine cipher = new ChaCha7539Engine();
    protected final Poly1305 mac = new Poly1305();
    protected final boolean encrypt;

    protected int aadLength;

    public CcmEngine(boolean encrypt) {
        this.encrypt = encrypt;
    }

    public int process(byte[] in, int inOff, int inLen, byte[] out, int outOff) {
        if (encrypt) {
            if (inLen != cipher.processBytes(in, inOff, inLen, out, outOff)) {
                throw new IllegalStateException();
            }

            // The MAC covers the ciphertext, not the plaintext, padded to a 16-byte boundary.
            updateMac(out, outOff, inLen);

            byte[] tmp = new byte[16];
            // The length block holds the associated data length and then the payload length, each
            // as 8 little-endian bytes; the mask reads each int as unsigned.
            Pack.longToLittleEndian(aadLength & 0xffffffffL, tmp, 0);
            Pack.longToLittleEndian(inLen & 0xffffffffL, tmp, 8);
            mac.update(tmp, 0, 16);

            // The tag goes right after the ciphertext, so out needs inLen + 16 bytes from outOff.
            mac.doFinal(out, outOff + inLen);

            return inLen + 16;
        } else {
            int len = inLen - 16;
            updateMac(in, inOff, len);

            byte[] tmp = new byte[16];
            Pack.longToLittleEndian(aadLength & 0xffffffffL, tmp, 0);
            Pack.longToLittleEndian(len & 0xffffffffL, tmp, 8);
            mac.update(tmp, 0, 16);
            mac.doFinal(tmp, 0);

            // The tag is checked before anything is decrypted, so a bad tag releases no plaintext;
            // inLen must be at least 16.
            if (!Arrays.constantTimeAreEqual(tmp,
                    Arrays.copyOfRange(in, inOff + len, inOff + inLen))) {
                throw new CVCException("Bad Mac");
            }

            if (len != cipher.processBytes(in, inOff, len, out, outOff)) {
                throw new IllegalStateException();
            }

            return len;
        }
    }

    public void init(byte[] nonce, int macMode, byte[] associatedText) {
        if (nonce == null || nonce.length != 12 || macMode != 16) {
            // bad setting of the crypto
            throw new CipherException("internal error");
        }

        // A null key keeps the key set by initKey, so initKey must already have run.
        cipher.init(encrypt, new ParametersWithIV(null, nonce));

        initPolyKey();

        if (associatedText == null) {
            aadLength = 0;
        } else {
            aadLength = associatedText.length;
            updateMac(associatedText, 0, associatedText.length);
        }
    }

    public void initKey(byte[] key, int keyOff, int keyLen) {
        KeyParameter sessionKey = new KeyParameter(key, keyOff, keyLen);
        cipher.init(encrypt, new ParametersWithIV(sessionKey, zeroPad, 0, 12));
    }

    protected void initPolyKey() {
        byte[] tmp = new byte[64];
        // Encrypting 64 zero bytes uses up the first keystream block; its first 32 bytes key
        // Poly1305, and the payload is then encrypted from the next block on.
        cipher.processBytes(tmp, 0, 64, tmp, 0);
        mac.init(new KeyParameter(tmp, 0, 32));
        Arrays.fill(tmp, (byte) 0);
    }

    protected void updateMac(byte[] buffer, int offset, int len) {
        mac.update(buffer, offset, len);

        // Example: len 20 gives 20 % 16 = 4, so 12 zero bytes are added.
        int partialLength = len % 16; // 128 bits per block
        if (partialLength != 0) {
            mac.update(zeroPad, 0, 16 - partialLength);
        }
    }
}
