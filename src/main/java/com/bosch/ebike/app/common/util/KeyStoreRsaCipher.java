/*
 * Encrypts and decrypts byte arrays with an app-wide RSA key pair. Each call to encrypt or decrypt
 * first fetches the key pair under a static lock. That key pair is read from the Android KeyStore,
 * or created there on first use. If the KeyStore provider cannot be obtained, it is read from or
 * generated into a length-prefixed file in no-backup storage. Data is processed in RSA blocks:
 * encrypt splits the input into chunks that fit one padded block, and decrypt requires a whole
 * number of blocks.
 */
package com.bosch.ebike.app.common.util;

import android.content.Context;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Calendar;

import javax.crypto.Cipher;
import javax.security.auth.x500.X500Principal;

/**
 * Encrypts small secrets (the access token, pre-shared device keys) with an RSA key pair that
 * belongs to this app installation, so they are not stored in plain form.
 * <p>
 * The key pair lives in the Android KeyStore. Where that provider does not exist (plain JVM
 * tests), a key pair is generated once and kept in the app's private no-backup storage.
 * Data longer than one RSA block is encrypted block by block.
 */
public class KeyStoreRsaCipher {

    /**
     * Used only in the debug log line written when the KeyStore cannot be obtained.
     */
    private static final String TAG = "KeyStoreRsaCipher";
    private static final String ANDROID_KEY_STORE = "AndroidKeyStore";
    /**
     * The same alias is used to generate the key and to look it up, so a generated pair is found
     * again on later calls.
     */
    private static final String KEY_ALIAS = "app_rsa_key";
    private static final String KEY_FILE_NAME = "app_rsa_key.bin";
    private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";
    /**
     * With 2048 bits a block is 256 bytes, of which 245 can carry data.
     */
    private static final int KEY_SIZE = 2048;
    /** PKCS#1 v1.5 padding takes 11 bytes of every block. */
    private static final int PADDING_LENGTH = 11;

    /**
     * Static, so every instance serialises key lookup and creation, and two callers cannot
     * generate competing key pairs or write the key file at the same time.
     */
    private static final Object LOCK = new Object();

    private final Context context;

    public KeyStoreRsaCipher(Context context) {
        // Keeps the application context where there is one, so an activity passed in is not held
        // by this object.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * @param data plain data, may be empty
     * @return the encrypted data, a whole number of RSA blocks
     */
    public byte[] encrypt(byte[] data) {
        try {
            // Looked up on every call; after the first call this finds the stored pair rather than
            // making a new one.
            KeyPair keyPair = getKeyPair();
            int blockSize = getBlockSize(keyPair.getPublic());
            // For example, a 256-byte block minus 11 bytes of padding gives 245 data bytes per
            // chunk.
            int chunkSize = blockSize - PADDING_LENGTH;
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int offset = 0;
            // An empty input still gives one block, so decrypting it gives the empty input back.
            do {
                // A 300-byte input gives chunks of 245 and 55 bytes, i.e. two blocks and 512
                // output bytes; an empty input gives one call with length 0.
                int length = Math.min(chunkSize, data.length - offset);
                cipher.init(Cipher.ENCRYPT_MODE, keyPair.getPublic());
                out.write(cipher.doFinal(data, offset, length));
                offset += length;
            } while (offset < data.length);
            return out.toByteArray();
        } catch (GeneralSecurityException | IOException e) {
            // Failures are rethrown unchecked, so callers do not have to handle the checked crypto
            // and IO exceptions.
            throw new IllegalStateException("Encryption failed", e);
        }
    }

    /**
     * @param data data made by {@link #encrypt(byte[])}
     * @return the plain data
     */
    public byte[] decrypt(byte[] data) {
        try {
            KeyPair keyPair = getKeyPair();
            int blockSize = getBlockSize(keyPair.getPublic());
            // Every block written by encrypt has the full block size, so any other length cannot
            // have come from encrypt. An empty array passes this check and decrypts to an empty
            // array.
            if (data.length % blockSize != 0) {
                throw new IllegalArgumentException("Encrypted data length " + data.length
                        + " is not a multiple of the block size " + blockSize);
            }
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Each block is decrypted separately and the plain chunks are joined in order,
            // reversing the chunking in encrypt.
            for (int offset = 0; offset < data.length; offset += blockSize) {
                cipher.init(Cipher.DECRYPT_MODE, keyPair.getPrivate());
                out.write(cipher.doFinal(data, offset, blockSize));
            }
            return out.toByteArray();
        } catch (GeneralSecurityException | IOException e) {
            throw new IllegalStateException("Decryption failed", e);
        }
    }

    private static int getBlockSize(PublicKey publicKey) {
        // Rounds the modulus bit length up to whole bytes: 2048 bits gives (2048 + 7) / 8 = 256
        // bytes.
        return (((RSAKey) publicKey).getModulus().bitLength() + 7) / 8;
    }

    private KeyPair getKeyPair() throws GeneralSecurityException, IOException {
        synchronized (LOCK) {
            KeyStore keyStore;
            try {
                // Throws KeyStoreException when no provider of that name exists; only that case
                // falls back to the file-based key pair.
                keyStore = KeyStore.getInstance(ANDROID_KEY_STORE);
                // Loading the Android KeyStore takes no input stream or password, hence null.
                keyStore.load(null);
            } catch (KeyStoreException e) {
                AppLog.debug(TAG, "No Android KeyStore, using the key pair in private storage");
                return getStoredKeyPair();
            }
            if (!keyStore.containsAlias(KEY_ALIAS)) {
                // Generating with the AndroidKeyStore provider stores the pair under the alias, so
                // the next call takes the lookup path below.
                return generateKeyStoreKeyPair();
            }
            // Keys in the Android KeyStore have no password, so null is passed.
            PrivateKey privateKey = (PrivateKey) keyStore.getKey(KEY_ALIAS, null);
            PublicKey publicKey = keyStore.getCertificate(KEY_ALIAS).getPublicKey();
            return new KeyPair(publicKey, privateKey);
        }
    }

    @SuppressWarnings("deprecation")
    private KeyPair generateKeyStoreKeyPair() throws GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, ANDROID_KEY_STORE);
        // API 23 and later use KeyGenParameterSpec, which must name the purposes and the PKCS#1
        // padding the transformation uses.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            generator.initialize(new KeyGenParameterSpec.Builder(KEY_ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setKeySize(KEY_SIZE)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
                    .build());
        } else {
            // The older spec needs a self-signed certificate, so it is given a subject, a serial
            // number and a validity period from now to 30 years ahead.
            Calendar start = Calendar.getInstance();
            Calendar end = Calendar.getInstance();
            end.add(Calendar.YEAR, 30);
            generator.initialize(new KeyPairGeneratorSpec.Builder(context)
                    .setAlias(KEY_ALIAS)
                    .setKeySize(KEY_SIZE)
                    .setSubject(new X500Principal("CN=" + KEY_ALIAS))
                    .setSerialNumber(BigInteger.ONE)
                    .setStartDate(start.getTime())
                    .setEndDate(end.getTime())
                    .build());
        }
        return generator.generateKeyPair();
    }

    /**
     * Reads the key pair from private storage, generating and storing it on first use.
     */
    private KeyPair getStoredKeyPair() throws GeneralSecurityException, IOException {
        // No-backup storage is excluded from backups, so the key file stays with this
        // installation.
        File keyFile = new File(context.getNoBackupFilesDir(), KEY_FILE_NAME);
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        if (keyFile.exists()) {
            try (DataInputStream in = new DataInputStream(new FileInputStream(keyFile))) {
                // The file layout is: int length, X.509-encoded public key, int length,
                // PKCS#8-encoded private key.
                byte[] publicKey = new byte[in.readInt()];
                in.readFully(publicKey);
                byte[] privateKey = new byte[in.readInt()];
                in.readFully(privateKey);
                KeyPair keyPair = new KeyPair(keyFactory.generatePublic(new X509EncodedKeySpec(publicKey)),
                        keyFactory.generatePrivate(new PKCS8EncodedKeySpec(privateKey)));
                // Overwrites the encoded private key bytes once the key object has been built from
                // them.
                Arrays.fill(privateKey, (byte) 0);
                return keyPair;
            }
        }
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(KEY_SIZE);
        KeyPair keyPair = generator.generateKeyPair();
        // The pair is written to a temporary file and renamed afterwards, so the key file name
        // appears only once all of the content is written.
        File tempFile = new File(keyFile.getPath() + ".tmp");
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(tempFile))) {
            byte[] publicKey = keyPair.getPublic().getEncoded();
            byte[] privateKey = keyPair.getPrivate().getEncoded();
            out.writeInt(publicKey.length);
            out.write(publicKey);
            out.writeInt(privateKey.length);
            out.write(privateKey);
        }
        // If the rename fails, the new pair is not returned, because data encrypted with it could
        // not be decrypted on a later call.
        if (!tempFile.renameTo(keyFile)) {
            throw new IOException("Cannot store key pair in " + keyFile);
        }
        return keyPair;
    }
}
