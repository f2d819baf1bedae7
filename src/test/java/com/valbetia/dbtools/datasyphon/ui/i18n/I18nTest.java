/*
 * Tests I18n without a display: argument formatting and its locale binding, the missing-key
 * fallback, and that the message bundle holds every key the main sources name.
 */
package com.valbetia.dbtools.datasyphon.ui.i18n;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valbetia.dbtools.datasyphon.core.model.VarcharSemantics;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javafx.beans.binding.StringBinding;

import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;

/**
 * All three nested groups call the static I18n directly and need no FX thread.
 */
class I18nTest {

    @Nested
    class Formatting {

        @Test
        void argumentsFillThePlaceholders() {
            // The single argument replaces the {0} placeholder in the bundle text.
            assertEquals("Profile saved to a.xml", I18n.get("profile.save.success", "a.xml"));
            assertEquals("Matched: 2 / 5 tables", I18n.get("rule.preview.stat.matched", 2, 5));
        }

        @Test
        void withoutArgumentsTheRawTextIsReturned() {
            // With no arguments the {0} placeholder stays in the text as it is, so no formatting
            // step runs on it.
            assertEquals("{0} tables found", I18n.get("schema.found_tables"));
            // The single quote has to come back unchanged; to MessageFormat a single quote starts
            // quoted text, so this check pins the raw no-argument path.
            assertEquals("Don't Save", I18n.get("dialog.unsaved.dont_save"));
            // The trailing space must survive, since callers append the error detail straight
            // after this prefix.
            assertEquals("Error: ", I18n.get("common.error.prefix"));
        }

        @Test
        void bindingFollowsTheLocale() {
            // The locale is shared static state, so it is saved here and restored in finally to
            // keep the other tests on the same locale.
            Locale original = I18n.localeProperty().get();
            try {
                I18n.localeProperty().set(Locale.ENGLISH);
                StringBinding binding = I18n.createStringBinding("schema.found_tables", 1234);
                // The number is formatted per locale: English groups 1234 as "1,234", and after
                // the switch German gives "1.234" from the same binding object, without a new
                // binding being created.
                assertEquals("1,234 tables found", binding.get());
                I18n.localeProperty().set(Locale.GERMAN);
                assertEquals("1.234 tables found", binding.get());
            } finally {
                I18n.localeProperty().set(original);
            }
        }
    }

    @Nested
    class MissingKeys {

        @Test
        void missingKeyReturnsTheKey() {
            // A missing key comes back as the key itself instead of an exception, and extra
            // arguments do not change that.
            assertEquals("no.such.key", assertDoesNotThrow(() -> I18n.get("no.such.key")));
            assertEquals("no.such.key", assertDoesNotThrow(() -> I18n.get("no.such.key", 1, "x")));
        }
    }

    @Nested
    class BundleCompleteness {

        /**
         * Captures the first string literal passed to I18n.get or createStringBinding when a comma
         * or closing parenthesis follows it, so I18n.get("a.b", n) yields a.b; a key built by
         * concatenation such as "x." + name is not matched, because a plus sign follows the
         * literal.
         */
        private static final Pattern GET_CALL = Pattern.compile(
                "I18n\\s*\\.\\s*(?:get|createStringBinding)\\(\\s*\"([^\"]+)\"\\s*[,)]");
        /**
         * Captures a string literal that is the last argument of I18n.bind or bindPrompt; the lazy
         * [^;]*? skips the earlier arguments but never crosses a semicolon, so a match stays
         * within one statement.
         */
        private static final Pattern BIND_CALL = Pattern.compile(
                "I18n\\s*\\.\\s*(?:bind|bindPrompt)\\([^;]*?,\\s*\"([^\"]+)\"\\s*\\)");

        /**
         * Loading with Locale.ROOT checks the base message file, so every key must be present
         * there and not only in a localized file.
         */
        private final ResourceBundle bundle = ResourceBundle.getBundle("i18n/messages", Locale.ROOT);

        @Test
        void everyKeyNamedInTheSourcesIsInTheBundle() throws IOException {
            Set<String> keys = new TreeSet<>();
            // The path is resolved against the working directory, so the test must run from the
            // project root.
            try (Stream<Path> files = Files.walk(Path.of("src/main/java"))) {
                for (Path file : files.filter(p -> p.toString().endsWith(".java")).toList()) {
                    String source = Files.readString(file, StandardCharsets.UTF_8);
                    for (Pattern pattern : new Pattern[] {GET_CALL, BIND_CALL}) {
                        Matcher m = pattern.matcher(source);
                        while (m.find()) {
                            keys.add(m.group(1));
                        }
                    }
                }
            }
            // Built from the constant name in SchemaStrategyScopeCard.
            for (VarcharSemantics s : VarcharSemantics.values()) {
                // These keys are built at run time from each constant's lower-cased name, so the
                // source scan cannot see them and they are added here.
                keys.add("schema.varchar.semantics." + s.name().toLowerCase());
            }
            // A broken path or pattern would leave the set nearly empty and let the check pass
            // with nothing tested; requiring more than 100 keys guards against that.
            assertTrue(keys.size() > 100, "the source scan found too few keys: " + keys.size());
            assertNoneMissing(keys);
        }

        private void assertNoneMissing(Set<String> keys) {
            // Works on a copy so the caller's set is left unchanged, and the TreeSet lists the
            // missing keys in sorted order in the failure message.
            Set<String> missing = new TreeSet<>(keys);
            missing.removeIf(bundle::containsKey);
            assertTrue(missing.isEmpty(), "keys missing from i18n/messages: " + missing);
        }
    }
}
