// Stand-in for AMap search's PoiItem: one place of the stand-in's data file (stubs/resources/amap/poi.json).
package com.amap.api.services.core;

import org.json.JSONObject;

public class PoiItem {

    private final JSONObject place;
    private final LatLonPoint latLonPoint;

    /** place: one entry of amap/poi.json. */
    public PoiItem(JSONObject place) {
        this.place = place;
        // Missing lat or lon becomes NaN; the library's constructor takes id, point, title and
        // snippet, not JSON.
        latLonPoint = new LatLonPoint(place.optDouble("lat"), place.optDouble("lon"));
    }

    public String getTitle() {
        return place.optString("name");
    }

    public String getSnippet() {
        return place.optString("address");
    }

    public String getCityName() {
        return place.optString("city");
    }

    public String getCityCode() {
        return place.optString("citycode");
    }

    public String getAdName() {
        return place.optString("adname");
    }

    public String getAdCode() {
        return place.optString("adcode");
    }

    public String getBusinessArea() {
        return place.optString("business");
    }

    public LatLonPoint getLatLonPoint() {
        return latLonPoint;
    }
}
