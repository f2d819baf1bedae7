/*
 * Writes a FullProfileConfig to a profile file (.syphon or .xml, both plain UTF-8 XML) and reads
 * it back. Jackson's XML mapper binds the model classes by their fields, so every stored field
 * round-trips and derived getters such as getEffectiveJdbcUrl are left out; enums are written by
 * name(), properties in alphabetical order, the excluded tables and custom WHERE entries sorted,
 * nulls skipped and unknown elements ignored. On disk the connection passwords are AES-GCM tokens
 * from CredentialCipher under the local key, whose id is stored with them; a shareable export
 * uses a fresh standalone key instead and carries that key in the file, so it loads on another
 * machine. toXmlString gives the same text for equal profiles, with a digest in place of each
 * password, and serves the wizard as its unsaved-changes detector.
 */
package com.valbetia.dbtools.datasyphon.core.engine;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;
import com.fasterxml.jackson.databind.util.StdConverter;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlText;
import com.fasterxml.jackson.dataformat.xml.ser.ToXmlGenerator;
import com.valbetia.dbtools.datasyphon.core.logging.ConsoleLogger;
import com.valbetia.dbtools.datasyphon.core.model.ConnectionConfig;
import com.valbetia.dbtools.datasyphon.core.model.FullProfileConfig;
import com.valbetia.dbtools.datasyphon.core.rule.FilterRuleProfile;
import com.valbetia.dbtools.datasyphon.core.security.CredentialCipher;
import com.valbetia.dbtools.datasyphon.core.security.KeyManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.SecretKey;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ProfileXmlManager {

    private static final Logger logger = LoggerFactory.getLogger(ProfileXmlManager.class);

    private static final String ROOT_ELEMENT = "DataSyphonProfile";
    private static final int FORMAT_VERSION = 1;

    /** Writer attribute holding the SecretKey that passwords are encrypted with; absent = digest. */
    private static final String PASSWORD_KEY_ATTR = "datasyphon.passwordKey";

    private static final XmlMapper MAPPER = createMapper();

    private ProfileXmlManager() {
    }

    /**
     * Writes the profile with its passwords encrypted under this install's key. The whole text is
     * built before the file is opened, so a failure (for instance an IllegalStateException from
     * the cipher) leaves an existing file untouched. Neither the recent list nor any current file
     * is changed here.
     */
    public static void saveProfile(FullProfileConfig cfg, File file) throws Exception {
        requireProfile(cfg);
        SecretKey key = KeyManager.getLocalKey();
        ProfileDocument doc = new ProfileDocument(cfg);
        doc.keyId = KeyManager.getLocalKeyId();
        write(doc, key, file);
        logger.info("Saved profile '{}' to {}", cfg.getProfileName(), file.getAbsolutePath());
    }

    /**
     * Writes a copy meant for another machine: the passwords are encrypted with a new standalone
     * key, and that key travels in the file (which only obscures the passwords, it does not keep
     * them secret). loadProfile reads it like any other profile.
     */
    public static void exportShareProfile(FullProfileConfig cfg, File file) throws Exception {
        requireProfile(cfg);
        SecretKey key = KeyManager.generateStandaloneKey();
        ProfileDocument doc = new ProfileDocument(cfg);
        doc.keyId = KeyManager.computeKeyId(key);
        doc.shareKey = Base64.getEncoder().encodeToString(key.getEncoded());
        write(doc, key, file);
        logger.info("Exported shareable profile '{}' to {}", cfg.getProfileName(), file.getAbsolutePath());
    }

    /**
     * The profile as XML text with each password replaced by a SHA-256 digest: equal profiles
     * give equal text, and nothing is encrypted, so no key file is created.
     */
    public static String toXmlString(FullProfileConfig cfg) throws Exception {
        requireProfile(cfg);
        return MAPPER.writeValueAsString(new ProfileDocument(cfg));
    }

    /**
     * Reads a profile by its content, whatever the file's extension. Passwords come back in
     * plain text; one that no known key opens comes back empty, with a warning in the console.
     * Elements missing from the file keep FullProfileConfig's defaults. Never returns null.
     */
    public static FullProfileConfig loadProfile(File file) throws Exception {
        if (file == null || !file.isFile()) {
            throw new FileNotFoundException("Profile file not found: "
                    + (file != null ? file.getAbsolutePath() : "(none)"));
        }
        ProfileDocument doc;
        try (InputStream in = Files.newInputStream(file.toPath())) {
            XMLStreamReader reader = MAPPER.getFactory().getXMLInputFactory().createXMLStreamReader(in);
            try {
                reader.nextTag();
                if (!ROOT_ELEMENT.equals(reader.getLocalName())) {
                    throw new IOException(file.getName() + " is not a DataSyphon profile (root element <"
                            + reader.getLocalName() + ">)");
                }
                doc = MAPPER.readValue(reader, ProfileDocument.class);
            } finally {
                reader.close();
            }
        } catch (XMLStreamException ex) {
            throw new IOException(file.getName() + " is not a DataSyphon profile (not readable as XML: "
                    + ex.getMessage() + ")", ex);
        } catch (com.fasterxml.jackson.core.JacksonException ex) {
            throw new IOException("Cannot read profile " + file.getName() + ": " + ex.getOriginalMessage(), ex);
        }

        FullProfileConfig cfg = doc != null && doc.profile != null ? doc.profile : new FullProfileConfig();
        String keyId = doc != null ? doc.keyId : null;
        if (doc != null && doc.shareKey != null && !doc.shareKey.isBlank()) {
            String registered = KeyManager.registerRawKey(doc.shareKey);
            if (registered != null) {
                keyId = registered;
            }
        }
        decryptPassword(cfg.getSourceConfig(), keyId, "source");
        decryptPassword(cfg.getTargetConfig(), keyId, "target");
        logger.info("Loaded profile '{}' from {}", cfg.getProfileName(), file.getAbsolutePath());
        return cfg;
    }

    private static void requireProfile(FullProfileConfig cfg) {
        if (cfg == null) {
            throw new IllegalArgumentException("There is no profile configuration to save.");
        }
    }

    private static void write(ProfileDocument doc, SecretKey key, File file) throws IOException {
        byte[] xml = MAPPER.writer().withAttribute(PASSWORD_KEY_ATTR, key).writeValueAsBytes(doc);
        Files.write(file.toPath(), xml);
    }

    private static void decryptPassword(ConnectionConfig conn, String keyId, String side) {
        if (conn == null || conn.getPassword() == null || conn.getPassword().isEmpty()) {
            return;
        }
        String plain = CredentialCipher.decrypt(conn.getPassword(), keyId);
        if (plain.isEmpty()) {
            logger.warn("The {} password in the profile could not be decrypted (key {})", side, keyId);
            ConsoleLogger.warn("The saved " + side + " password could not be decrypted on this machine; enter it again.");
        }
        conn.setPassword(plain);
    }

    private static XmlMapper createMapper() {
        return XmlMapper.builder()
                .visibility(PropertyAccessor.GETTER, JsonAutoDetect.Visibility.NONE)
                .visibility(PropertyAccessor.IS_GETTER, JsonAutoDetect.Visibility.NONE)
                .visibility(PropertyAccessor.SETTER, JsonAutoDetect.Visibility.NONE)
                .visibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY)
                .enable(MapperFeature.SORT_PROPERTIES_ALPHABETICALLY)
                .enable(SerializationFeature.ORDER_MAP_ENTRIES_BY_KEYS)
                .disable(SerializationFeature.WRITE_ENUMS_USING_TO_STRING)
                .disable(DeserializationFeature.READ_ENUMS_USING_TO_STRING)
                .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
                .enable(SerializationFeature.INDENT_OUTPUT)
                .enable(ToXmlGenerator.Feature.WRITE_XML_DECLARATION)
                .serializationInclusion(JsonInclude.Include.NON_NULL)
                .addMixIn(ConnectionConfig.class, ConnectionMixIn.class)
                .addMixIn(FilterRuleProfile.class, RuleProfileMixIn.class)
                .build();
    }

    /** The file's root: format details, the key the passwords are under, and the profile. */
    @JacksonXmlRootElement(localName = ROOT_ELEMENT)
    @JsonPropertyOrder({"formatVersion", "keyId", "shareKey", "profile"})
    private static final class ProfileDocument {
        @JacksonXmlProperty(isAttribute = true)
        private int formatVersion = FORMAT_VERSION;
        /** Id of the key the password tokens were made with (KeyManager.computeKeyId). */
        @JacksonXmlProperty(isAttribute = true)
        private String keyId;
        /** Shared export only: the Base64 of the standalone key. */
        private String shareKey;
        private FullProfileConfig profile;

        private ProfileDocument() {
        }

        private ProfileDocument(FullProfileConfig profile) {
            this.profile = profile;
        }
    }

    private abstract static class ConnectionMixIn {
        @JsonSerialize(using = PasswordWriter.class)
        private String password;
    }

    private abstract static class RuleProfileMixIn {
        @JsonSerialize(converter = WhereMapWriter.class)
        @JsonDeserialize(converter = WhereMapReader.class)
        private Map<String, String> tableCustomWhere;
        @JsonSerialize(converter = SortedNames.class)
        private Set<String> excludedTables;
    }

    /**
     * Encrypts with the key set on the writer; without one, writes "sha256:" and the hex digest,
     * which is stable. An empty password stays empty either way.
     */
    private static final class PasswordWriter extends StdSerializer<String> {
        private PasswordWriter() {
            super(String.class);
        }

        @Override
        public void serialize(String value, JsonGenerator gen, SerializerProvider provider) throws IOException {
            if (value.isEmpty()) {
                gen.writeString(value);
                return;
            }
            Object key = provider.getAttribute(PASSWORD_KEY_ATTR);
            if (key instanceof SecretKey secretKey) {
                gen.writeString(CredentialCipher.encrypt(value, secretKey));
            } else {
                gen.writeString("sha256:" + sha256(value));
            }
        }

        private static String sha256(String value) throws IOException {
            try {
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                return HexFormat.of().formatHex(digest.digest(value.getBytes(StandardCharsets.UTF_8)));
            } catch (Exception ex) {
                throw new IOException("SHA-256 is not available: " + ex.getMessage(), ex);
            }
        }
    }

    /** One custom WHERE clause: the table as an attribute, the clause as the element text. */
    private static final class WhereEntry {
        @JacksonXmlProperty(isAttribute = true)
        private String table;
        @JacksonXmlText
        private String where;
    }

    /** The custom WHERE map as a list of entries, since table names are not all valid XML names. */
    private static final class WhereList {
        @JacksonXmlElementWrapper(useWrapping = false)
        private List<WhereEntry> entry;
    }

    private static final class WhereMapWriter extends StdConverter<Map<String, String>, WhereList> {
        @Override
        public WhereList convert(Map<String, String> map) {
            WhereList list = new WhereList();
            list.entry = new ArrayList<>();
            map.entrySet().stream()
                    .sorted(Map.Entry.comparingByKey(Comparator.nullsFirst(Comparator.naturalOrder())))
                    .forEach(e -> {
                        WhereEntry entry = new WhereEntry();
                        entry.table = e.getKey();
                        entry.where = e.getValue();
                        list.entry.add(entry);
                    });
            return list;
        }
    }

    private static final class WhereMapReader extends StdConverter<WhereList, Map<String, String>> {
        @Override
        public Map<String, String> convert(WhereList list) {
            Map<String, String> map = new LinkedHashMap<>();
            if (list.entry != null) {
                for (WhereEntry entry : list.entry) {
                    if (entry != null && entry.table != null) {
                        map.put(entry.table, entry.where != null ? entry.where : "");
                    }
                }
            }
            return map;
        }
    }

    private static final class SortedNames extends StdConverter<Set<String>, List<String>> {
        @Override
        public List<String> convert(Set<String> names) {
            List<String> sorted = new ArrayList<>(names);
            sorted.sort(Comparator.nullsFirst(Comparator.naturalOrder()));
            return sorted;
        }
    }
}
