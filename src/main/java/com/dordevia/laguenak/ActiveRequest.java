package com.dordevia.laguenak;

/**
 * Marks an object that a screen waits on while its cache connection is up; it carries no
 * members, so AudioCacheService takes it on without overriding anything.
 */
public interface ActiveRequest {
}
