/*
 * Collects request parameters into a private JSON payload and serializes them, with the command
 * name and the shared header, into one envelope. Subclasses set cmd and call the put methods.
 * toJSonString then writes method, writes data only when at least one parameter was put, and
 * writes the header taken from XHead at the moment of serialization.
 */
package com.evteza.libs.remoteapi;

import org.json.JSONException;
import org.json.JSONObject;

public class XRequest {
    public String cmd;
    public int requestID;

    public int local_id;
    public String local_ext;

    /**
     * Stamped when the object is created, not when it is sent.
     */
    public long requestTime = System.currentTimeMillis();

    private JSONObject json = new JSONObject();

    public void putString(String key, String value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A NaN or infinite Number makes org.json throw; the key is then skipped and only a stack
     * trace is printed.
     */
    public void putInteger(String key, Number value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void putBoolean(String key, boolean value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void putJSonObject(String key, JSONObject json_obj) {
        try {
            json.put(key, json_obj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String toJSonString() {
        JSONObject json_obj = new JSONObject();
        try {
            json_obj.put("method", cmd);
            if (json.length() > 0) {
                json_obj.put("data", json);
            }
            // The header is read at serialization time, so if the header was rebuilt after this
            // request was created, the rebuilt one is sent.
            json_obj.put("header", XHead.getXHead());
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return json_obj.toString();
    }
}
