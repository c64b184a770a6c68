/*
 * Lazily creates one shared CacheProcessor, with getInstance guarded by the class lock.
 */
package com.igaworks.v2.core;

public class CacheProcessor {
    private static CacheProcessor instance;

    public static synchronized CacheProcessor getInstance() {
        if (instance == null) {
            instance = new CacheProcessor();
        }
        return instance;
    }
}
