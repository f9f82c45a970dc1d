package com.braviria.wp.bean;

import java.util.Map;

/**
 * A list row: type picks the adapter layout; data is the row's map (null for footers).
 */
public class AdapterTypeBean {
    private int type;
    private Map<String, Object> data;

    public AdapterTypeBean() {
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public Map<String, Object> getData() {
        return data;
    }

    public void setData(Map<String, Object> data) {
        this.data = data;
    }
}
