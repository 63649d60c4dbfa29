package com.obvavik.shelat;

/**
 * Type of the cache work a screen holds a field for; AudioCacheService implements it.
 */
public interface MetadataTask {
}
