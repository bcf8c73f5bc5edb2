package dev.thetax.nexAuth.util;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

public final class MessageFormatter {

    private MessageFormatter() {
    }

    /**
     * Turns a text with § formatting codes into a component.
     */
    public static Component format(String message) {
        return LegacyComponentSerializer.legacySection().deserialize(message);
    }
}
