// Stands in for the unavailable com.yolanda.nohttp library, written from the project's callers.
package com.yolanda.nohttp.cache;

/** Cache policy of a request. This stand-in keeps no cache of its own: DEFAULT means plain HTTP. */
public enum CacheMode {
    DEFAULT
}
