// Stands in for the unavailable com.yolanda.nohttp library, written from the project's callers.
package com.yolanda.nohttp;

/** HTTP methods. POST is what the project sends; GET is used for downloads. */
public enum RequestMethod {
    GET, POST
}
