/*
 * Supplies AES keys for credential encryption. These are a 256-bit per-install key kept as Base64
 * text in a file in an application folder under the user's home directory, a legacy key derived
 * once with PBKDF2 when the class loads, and keys registered at runtime. Every key is filed in a
 * concurrent map under an 8-hex-character id made from its SHA-256 digest, so a stored id can pick
 * the key again later. The local key is loaded or created on the first getLocalKey call and cached
 * in volatile fields. resetForTesting brings the cache and map back to holding only the legacy
 * key.
 */
package com.valbetia.dbtools.datasyphon.core.security;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.spec.KeySpec;
import java.util.Base64;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages the local encryption key used to secure stored credentials.
 * Features per-install local key generation, fallback to a legacy key,
 * key fingerprinting (keyId), and an in-memory key registry.
 */
public final class KeyManager {

    private static final Logger logger = LoggerFactory.getLogger(KeyManager.class);

    private static final String APP_DIR_NAME = ".datasyphon";
    private static final String KEY_FILE_NAME = "credential.key";

    // Legacy hardcoded secret constants
    private static final byte[] LEGACY_SALT = new byte[16];
    private static final char[] LEGACY_SECRET = "LEGACY_SECRET_PLACEHOLDER".toCharArray();

    private static final SecretKey LEGACY_KEY;
    /**
     * Both are set once in the static block. If deriving the key fails there, class loading fails
     * with ExceptionInInitializerError, and every later use of KeyManager throws
     * NoClassDefFoundError.
     */
    private static final String LEGACY_KEY_ID;

    /**
     * volatile lets getLocalKeyId read these fields without locking and still see what the
     * synchronized getLocalKey wrote.
     */
    private static volatile SecretKey localKey;
    private static volatile String localKeyId;
    
    // Registry of known keys by fingerprint
    private static final ConcurrentMap<String, SecretKey> knownKeys = new ConcurrentHashMap<>();

    static {
        try {
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
            // PBKDF2-HMAC-SHA256 with 65536 iterations and a 256-bit output gives a 32-byte AES
            // key.
            KeySpec spec = new PBEKeySpec(LEGACY_SECRET, LEGACY_SALT, 65536, 256);
            byte[] legacyBytes = factory.generateSecret(spec).getEncoded();
            LEGACY_KEY = new SecretKeySpec(legacyBytes, "AES");
            LEGACY_KEY_ID = computeKeyId(LEGACY_KEY);
            // The legacy key is registered at class load, so lookups by id can find it before any
            // local key exists.
            knownKeys.put(LEGACY_KEY_ID, LEGACY_KEY);
        } catch (Exception ex) {
            logger.error("Failed to initialize Legacy Key in KeyManager", ex);
            throw new ExceptionInInitializerError(ex);
        }
    }

    private KeyManager() {
        // Static utility class
    }

    /**
     * Gets the local per-install key. Generates and persists a fresh key on first run.
     *
     * @return AES SecretKey instance for this install
     */
    public static synchronized SecretKey getLocalKey() {
        // getLocalKey is synchronized, so two first callers cannot each create and write a
        // different key.
        if (localKey != null) {
            return localKey;
        }

        File keyFile = getKeyFile();
        if (keyFile.exists()) {
            try {
                // trim removes a trailing newline. The key length is not checked here, so a length
                // AES does not accept fails later in cipher init.
                String encoded = Files.readString(keyFile.toPath(), StandardCharsets.UTF_8).trim();
                byte[] keyBytes = Base64.getDecoder().decode(encoded);
                localKey = new SecretKeySpec(keyBytes, "AES");
                localKeyId = computeKeyId(localKey);
                knownKeys.put(localKeyId, localKey);
                logger.info("Loaded per-install credential key (KeyId: {})", localKeyId);
                return localKey;
            } catch (Exception ex) {
                // A read failure falls through to key creation, and the write below replaces the
                // unreadable file.
                logger.error("Failed to read local credential key from {}. Falling back to generating a fresh key.", keyFile.getAbsolutePath(), ex);
            }
        }

        // Generate a new key if file doesn't exist or read failed
        try {
            byte[] rawBytes = new byte[32]; // AES-256 (32 bytes = 256 bits)
            new SecureRandom().nextBytes(rawBytes);
            localKey = new SecretKeySpec(rawBytes, "AES");
            localKeyId = computeKeyId(localKey);
            // The key is cached and registered before the write, so if the write fails this run
            // still uses the new key.
            knownKeys.put(localKeyId, localKey);

            // Ensure directory exists
            if (!keyFile.getParentFile().exists()) {
                // The parent is never null, since getKeyFile always builds the file inside a
                // directory.
                keyFile.getParentFile().mkdirs();
            }

            String encoded = Base64.getEncoder().encodeToString(rawBytes);
            if (keyFile.toPath().getFileSystem().supportedFileAttributeViews().contains("posix")) {
                // A fresh file that only the owner can read and write is made before the key goes
                // in, whatever the umask.
                Files.deleteIfExists(keyFile.toPath());
                Files.createFile(keyFile.toPath(), PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")));
            }
            // writeString fills that file. Where POSIX permissions are not supported it creates
            // the file, or truncates an existing one.
            Files.writeString(keyFile.toPath(), encoded, StandardCharsets.UTF_8);
            logger.info("Generated new per-install credential key (KeyId: {}) at {}", localKeyId, keyFile.getAbsolutePath());
            return localKey;
        } catch (Exception ex) {
            logger.error("Failed to save new local credential key. Falling back to in-memory key.", ex);
            // localKey is already set before anything here can fail, so the legacy key is returned
            // only if a failure came before that assignment.
            return localKey != null ? localKey : LEGACY_KEY;
        }
    }

    /**
     * Gets the KeyId fingerprint of the local per-install key.
     *
     * @return SHA-256 hex-prefix fingerprint
     */
    public static String getLocalKeyId() {
        if (localKeyId == null) {
            // Calling getLocalKey fills localKeyId as a side effect, since it sets both fields
            // together.
            getLocalKey();
        }
        return localKeyId;
    }

    /**
     * Retrieves a registered key by its fingerprint.
     * A null or blank fingerprint yields the local key.
     *
     * @param keyId fingerprint
     * @return SecretKey or null if unknown
     */
    public static SecretKey getKeyById(String keyId) {
        // Lookup order is blank id, local id, legacy id, then the map. An unknown id gives null,
        // and CredentialCipher.decrypt then moves on to the local key.
        if (keyId == null || keyId.isBlank()) {
            return getLocalKey();
        }
        if (keyId.equals(getLocalKeyId())) {
            return getLocalKey();
        }
        if (keyId.equals(LEGACY_KEY_ID)) {
            return LEGACY_KEY;
        }
        return knownKeys.get(keyId);
    }

    /**
     * Registers an additional key in the in-memory registry.
     *
     * @param key external key instance
     */
    public static void registerKey(SecretKey key) {
        if (key != null) {
            String id = computeKeyId(key);
            // Registering the same key bytes again gives the same id and just replaces the map
            // entry.
            knownKeys.put(id, key);
        }
    }

    /**
     * Registers a raw base64 encoded AES key string.
     *
     * @param base64Key raw base64 key
     * @return resolved key fingerprint, or null if the input is blank or invalid
     */
    public static String registerRawKey(String base64Key) {
        if (base64Key == null || base64Key.isBlank()) {
            return null;
        }
        try {
            // The input is trimmed before decoding. Invalid Base64 or an empty decoded array makes
            // decoding or SecretKeySpec throw, which returns null.
            byte[] bytes = Base64.getDecoder().decode(base64Key.trim());
            SecretKey key = new SecretKeySpec(bytes, "AES");
            String id = computeKeyId(key);
            knownKeys.put(id, key);
            return id;
        } catch (Exception ex) {
            logger.warn("Failed to register raw key from base64 string: {}", ex.getMessage());
            return null;
        }
    }

    /**
     * Returns the hardcoded legacy key for fallback decryption.
     *
     * @return legacy SecretKey
     */
    public static SecretKey getLegacyKey() {
        return LEGACY_KEY;
    }

    /**
     * Computes a short SHA-256 hex prefix fingerprint for identifying a key.
     *
     * @param key target SecretKey
     * @return 8-character hex fingerprint
     */
    public static String computeKeyId(SecretKey key) {
        if (key == null) return "unknown";
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // The id depends only on the encoded bytes, so it stays the same across runs for the
            // same key.
            byte[] hash = digest.digest(key.getEncoded());
            StringBuilder hex = new StringBuilder();
            for (int i = 0; i < 4; i++) {
                // %02x always gives two characters, even for a negative byte: -1 prints as "ff".
                // Four bytes therefore make eight hex characters.
                hex.append(String.format("%02x", hash[i]));
            }
            return hex.toString();
        } catch (Exception ex) {
            // This id has a different "k-" form, and it is reached only if the digest step throws,
            // for example when getEncoded returns null.
            return "k-" + Integer.toHexString(key.hashCode());
        }
    }

    /**
     * Generates a standalone random AES-256 key.
     *
     * @return new random SecretKey
     */
    public static SecretKey generateStandaloneKey() {
        // This key is not put in the map. Callers must pass it to registerKey before getKeyById
        // can find it.
        byte[] rawBytes = new byte[32];
        new SecureRandom().nextBytes(rawBytes);
        return new SecretKeySpec(rawBytes, "AES");
    }

    private static File getKeyFile() {
        String home = System.getProperty("user.home");
        File dir = new File(home, APP_DIR_NAME);
        return new File(dir, KEY_FILE_NAME);
    }

    /**
     * Resets the cached state for unit test isolation. For testing only.
     */
    public static synchronized void resetForTesting() {
        // The legacy key is put back because it lives in static final fields and is never derived
        // again.
        localKey = null;
        localKeyId = null;
        knownKeys.clear();
        knownKeys.put(LEGACY_KEY_ID, LEGACY_KEY);
    }
}
