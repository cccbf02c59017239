/*
 * Plain data holder for one card, filled either field by field or from a fastjson object through
 * loadData, which the JSON constructor calls.
 */
package com.evteza.lights.component.card;

import com.alibaba.fastjson.JSONObject;

public class CardInfo {
    public int id;
    public int cardKind;
    public String title;
    public String action;
    public String remarks;
    public String iconUrl;//不一定有
    public int cardType;
    public String toast;
    public String picUrl;
    public int position;
    /**
     * The defaults type -1 and workable true only survive when loadData gets null; fastjson's
     * value getters return 0 or false for absent keys, so a non-null object without "type" sets
     * type to 0.
     */
    public int type=-1;
    public boolean clickAble=true;
    public boolean enable=true;
    public boolean workable=true;



    public CardInfo(){

    }
    public CardInfo(JSONObject j){
        loadData(j);
    }

    public void loadData(JSONObject j){
        if(j!=null) {
            cardKind=j.getIntValue("cardKind");
            id = j.getIntValue("id");
            title = j.getString("title");
            action = j.getString("action");
            remarks = j.getString("remarks");
            workable = j.getBooleanValue("workable");
            // The JSON keys differ from the field names here: "icon" fills iconUrl and "pict"
            // fills picUrl.
            iconUrl = j.getString("icon");
            picUrl = j.getString("pict");
            cardType = j.getIntValue("cardType");
            toast=j.getString("toast");
            type=j.getIntValue("type");
        }
    }
}
