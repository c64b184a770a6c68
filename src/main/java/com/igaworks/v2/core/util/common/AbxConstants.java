package com.igaworks.v2.core.util.common;

public final class AbxConstants {
    /**
     * Longest property key that validation keeps.
     */
    public static final int MAX_KEY_LENGTH = 128;

    private AbxConstants() {
    }
}
