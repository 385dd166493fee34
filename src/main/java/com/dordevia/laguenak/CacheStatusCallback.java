/*
 * Told the new cache state of the entry keyed by fromUri.
 */
package com.dordevia.laguenak;

public interface CacheStatusCallback {
    void onStatusChanged(String fromUri, CacheItem.CacheState status);
}
