/*
 * Turns stored credentials into AES-GCM tokens and back, using keys that KeyManager supplies.
 * encrypt draws a new 12-byte IV, puts it in front of the ciphertext and tag, and wraps the Base64
 * of that result. Decryption first recognises the wrapper, then tries in turn a key picked by id,
 * the local install key and the legacy key, and keeps the first result that authenticates. Text
 * without the wrapper, along with null and empty input, passes through unchanged. An encryption
 * failure throws, while a decryption failure is logged and gives an empty string.
 */
package com.valbetia.dbtools.datasyphon.core.security;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides secure AES-GCM encryption and decryption for stored database credentials.
 * The encrypted format is: {@code ENC(v1:<Base64_EncodedPayload>)}
 */
public final class CredentialCipher {

    private static final Logger logger = LoggerFactory.getLogger(CredentialCipher.class);

    /** Prefix identifying AES-GCM encrypted credentials (version 1). */
    public static final String PREFIX_V1 = "ENC(v1:";
    /** Suffix terminating encrypted credential tokens. */
    public static final String SUFFIX = ")";

    private static final String ALGORITHM = "AES/GCM/NoPadding";
    private static final int GCM_IV_LENGTH_BYTES = 12; // 96-bit GCM nonce recommended
    /**
     * GCM adds this 16-byte tag to the end of the ciphertext, so the encrypted output is always 16
     * bytes longer than the plaintext.
     */
    private static final int GCM_TAG_LENGTH_BITS = 128;

    private static final SecureRandom SECURE_RANDOM = new SecureRandom();

    private CredentialCipher() {
        // Static utility holder
    }

    /**
     * Determines if the input string is already encrypted.
     *
     * @param text credential string
     * @return {@code true} if text starts with {@code ENC(v1:} and ends with {@code )}
     */
    public static boolean isEncrypted(String text) {
        // Only the prefix and suffix are checked. "ENC(v1:)" counts as encrypted, and a bad
        // payload shows up only later, when decrypt runs.
        return text != null && text.startsWith(PREFIX_V1) && text.endsWith(SUFFIX);
    }

    /**
     * Encrypts plaintext password securely.
     * If the plaintext is null or empty, an empty string is returned.
     * If the plaintext is already encrypted, it is returned as is.
     *
     * @param plainText plaintext credential
     * @return format string {@code ENC(v1:Base64)}
     */
    public static String encrypt(String plainText) {
        return encrypt(plainText, KeyManager.getLocalKey());
    }

    /**
     * Encrypts plaintext password securely with a specific custom key.
     *
     * @param plainText plaintext credential
     * @param key target key
     * @return format string {@code ENC(v1:Base64)}
     */
    public static String encrypt(String plainText, SecretKey key) {
        if (plainText == null || plainText.isEmpty()) {
            // null becomes "" and empty stays empty, so no token is ever made for an empty
            // credential.
            return plainText == null ? "" : plainText;
        }
        // Text already wrapped is returned as is, so calling encrypt twice gives the same token.
        // Any plaintext that happens to have this shape is also kept unchanged.
        if (isEncrypted(plainText)) {
            return plainText;
        }

        try {
            // A null key falls back to the local install key.
            SecretKey cipherKey = key != null ? key : KeyManager.getLocalKey();
            
            // Generate a fresh 12-byte IV (Nonce) per operation
            byte[] iv = new byte[GCM_IV_LENGTH_BYTES];
            // Each call gets a new IV, because reusing an IV under the same GCM key breaks
            // confidentiality. The same password therefore encrypts to a different token every
            // time.
            SECURE_RANDOM.nextBytes(iv);

            Cipher cipher = Cipher.getInstance(ALGORITHM);
            GCMParameterSpec spec = new GCMParameterSpec(GCM_TAG_LENGTH_BITS, iv);
            cipher.init(Cipher.ENCRYPT_MODE, cipherKey, spec);

            // Example: an 8-byte UTF-8 password gives 24 cipher bytes, 36 bytes once the IV is
            // added, 48 Base64 characters, and a 56-character token with the wrapper.
            byte[] cipherBytes = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));

            // Pack IV + ciphertext (ciphertext includes the 16-byte auth tag)
            ByteBuffer buffer = ByteBuffer.allocate(iv.length + cipherBytes.length);
            buffer.put(iv);
            buffer.put(cipherBytes);

            // This is the standard padded Base64 alphabet, and decrypt uses the matching decoder.
            String encoded = Base64.getEncoder().encodeToString(buffer.array());
            return PREFIX_V1 + encoded + SUFFIX;
        } catch (Exception ex) {
            logger.error("Failed to encrypt credential: {}", ex.getMessage(), ex);
            // Any JCA failure, such as a key length that AES refuses, comes to callers as an
            // unchecked IllegalStateException.
            throw new IllegalStateException("Failed to securely encrypt credential: " + ex.getMessage(), ex);
        }
    }

    /**
     * Decrypts AES-GCM credential ciphertext.
     * Supports fallback to the legacy key.
     * If ciphertext is tampered or keys mismatch, logs a warning and returns an empty string.
     *
     * @param cipherText ciphertext string
     * @return decrypted plaintext string or empty string for mismatches
     */
    public static String decrypt(String cipherText) {
        // With no key id, the id step is skipped and decryption starts with the local key.
        return decrypt(cipherText, null);
    }

    /**
     * Decrypts AES-GCM credential ciphertext with an optional hint of the required key ID.
     *
     * @param cipherText ciphertext string
     * @param keyId optional hash/fingerprint identifier of the key
     * @return decrypted plaintext string or empty string for mismatches
     */
    public static String decrypt(String cipherText, String keyId) {
        if (cipherText == null || cipherText.isEmpty()) {
            return cipherText == null ? "" : cipherText;
        }
        if (!isEncrypted(cipherText)) {
            // Not encrypted, return plaintext as-is
            return cipherText;
        }

        try {
            // Strip off the prefix and suffix
            String base64Payload = cipherText.substring(PREFIX_V1.length(), cipherText.length() - SUFFIX.length());
            // Invalid Base64 throws IllegalArgumentException, and the catch below turns that into
            // "".
            byte[] rawBytes = Base64.getDecoder().decode(base64Payload);

            // This guards only the IV slice. A payload of 12 to 27 bytes passes here but fails the
            // tag check in tryDecryptWithKey, so it also ends as "".
            if (rawBytes.length < GCM_IV_LENGTH_BYTES) {
                logger.warn("Corrupt encrypted credential payload: too short (length: {})", rawBytes.length);
                return "";
            }

            // Unpack IV and ciphertext
            ByteBuffer buffer = ByteBuffer.wrap(rawBytes);
            byte[] iv = new byte[GCM_IV_LENGTH_BYTES];
            buffer.get(iv);
            // Everything after the IV, which is the ciphertext with its tag, goes to the cipher in
            // one piece.
            byte[] cipherBytes = new byte[buffer.remaining()];
            buffer.get(cipherBytes);

            // 1. First, if a keyId is specified, check if we have it registered in memory
            if (keyId != null && !keyId.isBlank()) {
                SecretKey specifiedKey = KeyManager.getKeyById(keyId);
                if (specifiedKey != null) {
                    String decrypted = tryDecryptWithKey(cipherBytes, iv, specifiedKey);
                    if (decrypted != null) {
                        return decrypted;
                    }
                }
            }

            // 2. Try the local per-install key
            SecretKey localKey = KeyManager.getLocalKey();
            String decrypted = tryDecryptWithKey(cipherBytes, iv, localKey);
            if (decrypted != null) {
                return decrypted;
            }

            // 3. Try the hardcoded legacy key
            SecretKey legacyKey = KeyManager.getLegacyKey();
            // The legacy key is skipped when getLocalKey itself returned the legacy key, which
            // happens if creating the local key failed.
            if (legacyKey != null && !legacyKey.equals(localKey)) {
                decrypted = tryDecryptWithKey(cipherBytes, iv, legacyKey);
                if (decrypted != null) {
                    logger.debug("Successfully decrypted credential using legacy fallback key");
                    return decrypted;
                }
            }

            // If it reached here, decryption failed under all keys
            logger.warn("Failed to decrypt credential (key mismatch or tampered payload)");
            // Callers cannot tell a wrong key or an altered token from an empty stored credential,
            // because all three give "".
            return "";
        } catch (Exception ex) {
            // Only the message is logged here, without the stack trace.
            logger.warn("Failed to decrypt credential payload: {}", ex.getMessage());
            return "";
        }
    }

    /**
     * Decrypts credential ciphertext using only the given key.
     * Non-encrypted input is returned as is; null input yields an empty string.
     *
     * @param cipherText ciphertext string
     * @param key decryption key
     * @return plaintext string or empty string if decryption fails
     */
    public static String decryptWithKey(String cipherText, SecretKey key) {
        // There is no fallback to other keys. A null or unsuitable key makes tryDecryptWithKey
        // return null, which becomes "".
        if (cipherText == null || cipherText.isEmpty()) {
            return cipherText == null ? "" : cipherText;
        }
        if (!isEncrypted(cipherText)) {
            return cipherText;
        }

        try {
            String base64Payload = cipherText.substring(PREFIX_V1.length(), cipherText.length() - SUFFIX.length());
            byte[] rawBytes = Base64.getDecoder().decode(base64Payload);

            if (rawBytes.length < GCM_IV_LENGTH_BYTES) {
                return "";
            }

            ByteBuffer buffer = ByteBuffer.wrap(rawBytes);
            byte[] iv = new byte[GCM_IV_LENGTH_BYTES];
            buffer.get(iv);
            byte[] cipherBytes = new byte[buffer.remaining()];
            buffer.get(cipherBytes);
            
            String res = tryDecryptWithKey(cipherBytes, iv, key);
            return res != null ? res : "";
        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * Returns null, never throws, on any failure, so callers can move on to the next key. null is
     * kept apart from a real decrypted empty string.
     */
    private static String tryDecryptWithKey(byte[] cipherBytes, byte[] iv, SecretKey key) {
        try {
            Cipher cipher = Cipher.getInstance(ALGORITHM);
            GCMParameterSpec spec = new GCMParameterSpec(GCM_TAG_LENGTH_BITS, iv);
            // The IV and tag length must match those used in encrypt. GCM checks the tag in
            // doFinal and throws when the key is wrong or any byte has changed.
            cipher.init(Cipher.DECRYPT_MODE, key, spec);
            byte[] plainBytes = cipher.doFinal(cipherBytes);
            return new String(plainBytes, StandardCharsets.UTF_8);
        } catch (Exception ex) {
            return null;
        }
    }
}
