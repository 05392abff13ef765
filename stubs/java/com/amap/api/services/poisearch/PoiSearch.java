// Stand-in for AMap's POI search (the map server cannot be reached here): searches the places of
// stubs/resources/amap/poi.json whose name or address holds the keyword (and whose city matches, if given).
package com.amap.api.services.poisearch;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.PoiItem;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

public class PoiSearch {

    private static ArrayList<PoiItem> sPlaces;

    private final Query query;
    private OnPoiSearchListener listener;

    public PoiSearch(Context context, Query query) {
        this.query = query;
    }

    public void setOnPoiSearchListener(OnPoiSearchListener listener) {
        this.listener = listener;
    }

    /** Answers onPoiSearched(result, 1000) on the main thread. */
    public void searchPOIAsyn() {
        final ArrayList<PoiItem> found = new ArrayList<>();
        for (PoiItem item : places()) {
            boolean keyword = item.getTitle().contains(query.keyword) || item.getSnippet().contains(query.keyword);
            boolean city = query.city == null || query.city.isEmpty()
                    || item.getCityName().contains(query.city) || item.getCityCode().equals(query.city);
            if (keyword && city) found.add(item);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onPoiSearched(new PoiResult(found), 1000);
            }
        });
    }

    private static synchronized ArrayList<PoiItem> places() {
        if (sPlaces == null) {
            ArrayList<PoiItem> list = new ArrayList<>();
            try (InputStream in = PoiSearch.class.getResourceAsStream("/amap/poi.json")) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                for (int n; (n = in.read(buf)) != -1; ) bytes.write(buf, 0, n);
                JSONArray array = new JSONArray(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                for (int i = 0; i < array.length(); i++) list.add(new PoiItem(array.getJSONObject(i)));
            } catch (IOException | JSONException e) {
                throw new IllegalStateException("amap/poi.json", e);
            }
            sPlaces = list;
        }
        return sPlaces;
    }

    public static class Query {

        private final String keyword;
        private final String city;

        /**
         * The category argument ctgr is ignored here, unlike AMap, where it narrows the results to
         * that POI type.
         */
        public Query(String query, String ctgr, String city) {
            this.keyword = query;
            this.city = city;
        }
    }

    public interface OnPoiSearchListener {

        void onPoiSearched(PoiResult result, int rCode);

        void onPoiItemSearched(PoiItem item, int rCode);
    }
}
