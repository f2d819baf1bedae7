/*
 * Lists four ways to treat a target table that already exists, each with a message key and English
 * fallback text. getDescription looks the key up through I18n and falls back to the built-in text
 * if that lookup throws. toString returns the same text, so any list that renders these constants
 * shows the label rather than the constant name.
 */
package com.valbetia.dbtools.datasyphon.core.model;

import com.valbetia.dbtools.datasyphon.ui.i18n.I18n;

public enum ConflictMode {
    DROP_AND_RECREATE("schema.conflict.drop", "Drop & Recreate Tables"),
    TRUNCATE_ONLY("schema.conflict.truncate", "Truncate Data Only (Keep DDL)"),
    UPDATE_EXISTING("schema.conflict.update", "Update Existing (Sync DDL & Upsert)"),
    SKIP_EXISTING("schema.conflict.skip", "Skip Existing Tables");

    private final String i18nKey;
    private final String defaultDescription;

    ConflictMode(String i18nKey, String defaultDescription) {
        this.i18nKey = i18nKey;
        this.defaultDescription = defaultDescription;
    }

    public String getI18nKey() {
        return i18nKey;
    }

    public String getDescription() {
        try {
            return I18n.get(i18nKey);
        } catch (Exception e) {
            return defaultDescription;
        }
    }

    @Override
    public String toString() {
        return getDescription();
    }
}
