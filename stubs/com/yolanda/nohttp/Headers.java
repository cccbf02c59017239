// Stands in for the unavailable com.yolanda.nohttp library, written from the project's callers.
package com.yolanda.nohttp;

import java.util.List;
import java.util.Map;

/** Response headers, looked up without regard to case. */
public class Headers {

    private final Map<String, List<String>> fields;

    public Headers(Map<String, List<String>> fields) {
        this.fields = fields;
    }

    /** The first value of the named header, or null. */
    public String getValue(String name) {
        if (fields == null || name == null)
            return null;
        for (Map.Entry<String, List<String>> e : fields.entrySet()) {
            if (name.equalsIgnoreCase(e.getKey()) && e.getValue() != null && !e.getValue().isEmpty())
                return e.getValue().get(0);
        }
        return null;
    }
}
