// Stands in for the unavailable com.yolanda.nohttp library, written from the project's callers.
package com.yolanda.nohttp;

/** A successful answer: the parsed body. */
public class Response<T> {

    private final T result;

    Response(T result) {
        this.result = result;
    }

    public T get() {
        return result;
    }
}
