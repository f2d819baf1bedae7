/*
 * Sets the macOS Dock icon from the app-icon resources through java.awt.Taskbar. On every other
 * system, or where the Taskbar cannot set an icon, it does nothing; it never throws.
 */
package com.valbetia.dbtools.datasyphon.ui.util;

import java.awt.Taskbar;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.Locale;

import javax.imageio.ImageIO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class MacThemeHelper {
    private static final Logger logger = LoggerFactory.getLogger(MacThemeHelper.class);

    private static final String[] ICON_RESOURCES = {
        "/app-icon.png", "/app-icon-industrial.png", "/app-icon-minimalist.png"
    };

    private MacThemeHelper() {
    }

    /**
     * Sets the Dock icon from the first icon resource found. The check for macOS comes first, so
     * other systems never load AWT for it.
     */
    public static void applyDockIcon() {
        try {
            if (!System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("mac")
                    || !Taskbar.isTaskbarSupported()
                    || !Taskbar.getTaskbar().isSupported(Taskbar.Feature.ICON_IMAGE)) {
                return;
            }
            for (String name : ICON_RESOURCES) {
                URL url = MacThemeHelper.class.getResource(name);
                if (url != null) {
                    BufferedImage image = ImageIO.read(url);
                    if (image != null) {
                        Taskbar.getTaskbar().setIconImage(image);
                    }
                    return;
                }
            }
        } catch (Throwable t) {
            logger.debug("Could not set the Dock icon: {}", t.toString());
        }
    }
}
