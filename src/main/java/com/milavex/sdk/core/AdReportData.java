/*
 * A serializable snapshot of an ad request, used when reporting events for one load. The
 * constructor copies the request's code ids, size, bid floor, ext options and load id. Callers
 * then fill in the public report state: timestamp, the click and exposure flags, and the tag.
 */
package com.milavex.sdk.core;

import com.milavex.sdk.api.AdRequest;

import java.io.Serializable;
import java.util.Map;

public class AdReportData implements Serializable {
    private final String codeId;
    public AdRequest request;
    private int width, height;
    private final int adType;
    private int bidFloor;
    private Map extOption;
    private final String otherCodeId;
    public long timestamp;
    /**
     * Report state that callers set later; both flags start false.
     */
    public boolean hasClicked = false;
    public boolean hasExposed = false;
    public String reportTag;
    private String loadId;

    public String getCodeId() {
        return codeId;
    }

    /**
     * The copied load id and ext options can be replaced later without touching the request.
     */
    public void setLoadId(String id) {
        loadId = id;
    }

    public void setExtOption(Map map) {
        extOption = map;
    }

    /**
     * Fields are copied once here, so later changes to the request show up only through the public
     * request field. A null request throws on the first getter call.
     */
    public AdReportData(AdRequest request, int adType) {
        this.request = request;
        this.adType = adType;

        this.codeId = request.getCodeId();
        this.width = request.getWidth();
        this.height = request.getHeight();
        this.bidFloor = request.getBidFloor();
        this.extOption = request.getExtOption();
        this.otherCodeId = request.getOtherCodeId();
        this.loadId = request.getLoadId();
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getAdType() {
        return adType;
    }

    public String getOtherCodeId() {
        return otherCodeId;
    }

    public Map getExtOption() {
        return extOption;
    }

    public int getBidFloor() {
        return bidFloor;
    }

    public String getLoadId() {
        return loadId;
    }
}
