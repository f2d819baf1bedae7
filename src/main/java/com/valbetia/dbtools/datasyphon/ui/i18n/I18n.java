/*
 * Looks up user-visible text in the i18n/messages resource bundle for the current locale. get returns
 * the raw text, or formats it with MessageFormat when arguments are given. The bind methods bind a
 * control's text to a key so that it follows changes of the locale property. A missing key never
 * throws: the key itself is returned and logged once. get is safe to call from any thread; the
 * locale itself is changed on the JavaFX thread only.
 */
package com.valbetia.dbtools.datasyphon.ui.i18n;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.StringBinding;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.control.Labeled;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Tab;
import javafx.scene.control.TableColumnBase;
import javafx.scene.control.TextInputControl;
import javafx.scene.control.Tooltip;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class I18n {

    private static final Logger logger = LoggerFactory.getLogger(I18n.class);

    private static final String BASE_NAME = "i18n/messages";

    /** Bundle and the locale it was loaded for, swapped together so readers never see a mixed pair. */
    private record Messages(ResourceBundle bundle, Locale locale) {}

    private static final ObjectProperty<Locale> locale = new SimpleObjectProperty<>(Locale.getDefault());

    private static volatile Messages messages = load(locale.get());

    /** Keys already reported as missing, so each is logged only once. */
    private static final Set<String> reportedMissing = ConcurrentHashMap.newKeySet();

    static {
        // An invalidation listener added before any binding exists runs before the bindings are
        // invalidated, so a binding recomputed during the same change already sees the new bundle.
        // Calling get() revalidates the property, so the next change fires again.
        locale.addListener(obs -> messages = load(locale.get()));
    }

    private I18n() {
    }

    private static Messages load(Locale requested) {
        Locale loc = requested != null ? requested : Locale.getDefault();
        try {
            return new Messages(ResourceBundle.getBundle(BASE_NAME, loc), loc);
        } catch (MissingResourceException e) {
            logger.warn("Message bundle {} not found for locale {}", BASE_NAME, loc);
            return new Messages(null, loc);
        }
    }

    /** The current locale. Change it on the JavaFX thread only: every listener touches nodes. */
    public static ObjectProperty<Locale> localeProperty() {
        return locale;
    }

    /** Returns the raw text of the key, or the key itself when it is missing. */
    public static String get(String key) {
        return lookup(messages, key);
    }

    /**
     * Formats the text of the key with MessageFormat ({0}, {1}, ...) in the current locale. Without
     * arguments the raw text is returned. A pattern that cannot be formatted returns the raw text.
     */
    public static String get(String key, Object... args) {
        Messages current = messages;
        String text = lookup(current, key);
        if (args == null || args.length == 0) {
            return text;
        }
        try {
            return new MessageFormat(text, current.locale()).format(args);
        } catch (IllegalArgumentException e) {
            logger.debug("Cannot format message key {}: {}", key, e.getMessage());
            return text;
        }
    }

    private static String lookup(Messages current, String key) {
        if (key == null) {
            return "";
        }
        if (current.bundle() != null) {
            try {
                return current.bundle().getString(key);
            } catch (MissingResourceException ignored) {
                // falls through to the key
            }
        }
        if (reportedMissing.add(key)) {
            logger.debug("Missing message key: {}", key);
        }
        return key;
    }

    /** A binding to get(key, args) that is recomputed when the locale changes. The args are captured once. */
    public static StringBinding createStringBinding(String key, Object... args) {
        Object[] captured = args == null ? null : args.clone();
        return Bindings.createStringBinding(() -> get(key, captured), locale);
    }

    /** Binds the text; a later bind replaces the previous binding. Unbind before calling setText. */
    public static void bind(Labeled control, String key) {
        control.textProperty().bind(createStringBinding(key));
    }

    public static void bind(MenuItem item, String key) {
        item.textProperty().bind(createStringBinding(key));
    }

    public static void bind(Tab tab, String key) {
        tab.textProperty().bind(createStringBinding(key));
    }

    public static void bind(Tooltip tooltip, String key) {
        tooltip.textProperty().bind(createStringBinding(key));
    }

    public static void bind(TableColumnBase<?, ?> column, String key) {
        column.textProperty().bind(createStringBinding(key));
    }

    public static void bindPrompt(TextInputControl field, String key) {
        field.promptTextProperty().bind(createStringBinding(key));
    }
}
