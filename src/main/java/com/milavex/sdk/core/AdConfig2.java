/*
 * Holds one ad configuration and fills it from a JSON object in parse, which returns the same
 * instance so calls can be chained. List fields start empty rather than null, and other fields
 * keep their defaults until parse sets them.
 */
package com.milavex.sdk.core;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 广告配置（配置消息体）
 */
public class AdConfig2 implements Serializable {
    public int priority;//广告优先级
    public int extraValue;
    public String url;
    public List sMacros;
    public List cMacros;
    public List dpMacros;
    public int frequency = 1;//频次，默认为1
    public int price = 0;//广告定价
    public List times;
    public String codeId;
    public String skip2AdId;
    public String adType;
    public int interactionType = -1;

    public AdConfig2() {
        this.sMacros = new ArrayList();
        this.cMacros = new ArrayList();
        this.dpMacros = new ArrayList();
        this.times = new ArrayList();
    }

    /**
     * Each element is read with optString, so numbers become their text; a missing or non-array
     * key gives an empty list, never null.
     */
    private List parseStringList(JSONObject jSONObject, String key) {
        ArrayList arrayList = new ArrayList();
        JSONArray array = jSONObject.optJSONArray(key);
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                arrayList.add(array.optString(i));
            }
        }
        return arrayList;
    }

    public AdConfig2 parse(JSONObject jSONObject) {
        // A null object leaves every field as it was, including the empty lists from the
        // constructor.
        if (jSONObject == null) {
            return this;
        }
        // optString yields an empty string for a missing key, so url, skip2AdId, codeId and adType
        // are never null after parse.
        this.url = jSONObject.optString("url");
        this.sMacros = parseStringList(jSONObject, "sMacro");//解析宏列表
        this.cMacros = parseStringList(jSONObject, "cMacro");
        this.dpMacros = parseStringList(jSONObject, "dpMacro");
        // Clamped to at least 1, so 0 or -3 becomes 1; a missing key keeps the previous frequency.
        if (jSONObject.has("frequency")) {
            this.frequency = Math.max(1, jSONObject.optInt("frequency", 1));
        }
        if (jSONObject.has("price")) {
            this.price = jSONObject.optInt("price");
        }
        if (jSONObject.has("priority")) {
            this.priority = jSONObject.optInt("priority");
        }
        // Non-numeric elements read through optInt become 0, and times is replaced by a fresh list
        // that is empty when the key is absent.
        ArrayList arrayList = new ArrayList();
        JSONArray jsonArray = jSONObject.optJSONArray("times");
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                arrayList.add(Integer.valueOf(jsonArray.optInt(i)));
            }
        }
        this.times = arrayList;
        this.skip2AdId = jSONObject.optString("skip2_adid");
        // Overwritten only when the key is present, so the default of -1 survives configs without
        // it.
        if (jSONObject.has("interaction_type")) {
            this.interactionType = jSONObject.optInt("interaction_type");
        }
        this.codeId = jSONObject.optString("codeId");
        if (jSONObject.has("")) {//扩展字段
            this.extraValue = jSONObject.optInt("");
        }
        this.adType = jSONObject.optString("adType");
        return this;
    }
}
