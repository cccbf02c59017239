/*
 * Contract for list entries that XResponse.loadList creates and fills, each from one fastjson
 * object.
 */
package com.evteza.libs.remoteapi;

import com.alibaba.fastjson.JSONObject;

public interface XItem {
    void loadData(JSONObject item);
}
