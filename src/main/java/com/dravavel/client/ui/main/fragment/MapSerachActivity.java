/*
 * Lets the user type a place name and pick a match from AMap POI search results, then returns the
 * chosen point to the caller. Each text change clears the list and, for a non-blank trimmed
 * keyword, starts an asynchronous search. A successful answer fills the adapter with POI titles
 * and installs a click listener. That listener returns lat, lon, name and city with result code 55
 * and finishes the activity.
 */
package com.dravavel.client.ui.main.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.amap.api.services.core.PoiItem;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.dravavel.client.R;
import com.dravavel.client.ui.main.adpter.MapSerchApter;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemClickListener;

public class MapSerachActivity extends AppCompatActivity {

    private EditText search;
    private RecyclerView recyclerView;
    private MapSerchApter mapSerchApter;
    PoiSearch poiSearch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map_serach);

        search =findViewById(R.id.search);
        recyclerView =findViewById(R.id.recycler_view);
        mapSerchApter=new MapSerchApter();
        recyclerView.setAdapter(mapSerchApter);
        // initData only attaches the text watcher, so it has to run after search and the adapter
        // are bound.
        initData();
       }

    private void initData() {
        // Only afterTextChanged acts; the other two callbacks are empty.
        search.addTextChangedListener(new TextWatcher() {//表示对editText进行内容改变的监听

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            //当输入文字框内容发生改变时，会触发该方法
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            //当输入框文本内容改变之后，会触发该方法
            @Override
            public void afterTextChanged(Editable s) {
          // Cleared before the blank check, so emptying the box also empties the list.
          mapSerchApter.setList(null);
                 String  keyWord=search. getText().toString().trim();
                if (keyWord != null &&!keyWord.isEmpty()) {
                    // Only the keyword is passed; the category and city arguments are empty
                    // strings.
                    PoiSearch.Query query = new PoiSearch.Query(keyWord, "", "");
                    // A new PoiSearch is built per edit, and any query still in flight can also
                    // deliver: each answer replaces the titles shown.
                    poiSearch = new PoiSearch(MapSerachActivity.this, query);
                    poiSearch.setOnPoiSearchListener(new PoiSearch.OnPoiSearchListener() {
                        @Override
                        public void onPoiSearched(PoiResult poiResult, int rCode) {
                            //1000 表示搜索成功
                            if(rCode == 1000){
                                // An answer with no POIs leaves the list as the edit cleared it.
                                if (poiResult != null && poiResult.getPois().size() > 0) {
                                      // Cleared again because an earlier search's answer may have
                                      // filled the list since the edit.
                                      mapSerchApter.setList(null);
                                      for ( int i=0;i< poiResult.getPois().size();i++){
                                          mapSerchApter. addData(poiResult.getPois().get(i).getTitle());
                                          Log.i("TAG_MAIN", "POI 的行政区划代码和名称=" + poiResult.getPois().get(i).getAdCode() + "," + poiResult.getPois().get(i).getAdName());
                                          Log.i("TAG_MAIN", "POI的所在商圈=" + poiResult.getPois().get(i).getBusinessArea());
                                          Log.i("TAG_MAIN", "POI的城市编码与名称=" + poiResult.getPois().get(i).getCityCode() + "," + poiResult.getPois().get(i).getCityName());
                                          Log.i("TAG_MAIN", "POI 的经纬度=" + poiResult.getPois().get(i).getLatLonPoint());
                                          Log.i("TAG_MAIN", "POI的地址=" + poiResult.getPois().get(i).getSnippet());
                                          Log.i("TAG_MAIN", "POI的名称=" + poiResult.getPois().get(i).getTitle());

                                      }
                                      // The listener captures this poiResult, and a tapped
                                      // position indexes its POI list directly; this matches the
                                      // rows because the titles were added in the same order, so
                                      // tapping row 2 returns the third POI.
                                      mapSerchApter.setOnItemClickListener(new OnItemClickListener() {
                                          @Override
                                          public void onItemClick(BaseQuickAdapter<?, ?> adapter, View view, int position) {
                                              Intent intent =new Intent();
                                               intent.putExtra("lat",poiResult.getPois().get(position).getLatLonPoint().getLatitude());
                                              intent.putExtra("lon",poiResult.getPois().get(position).getLatLonPoint().getLongitude());
                                              intent.putExtra("name",poiResult.getPois().get(position).getTitle());
                                              intent.putExtra("city",poiResult.getPois().get(position).getCityName());
                                                // Callers must test for result code 55; lat and lon
                                                // arrive as double extras, and name and city as
                                                // strings.
                                                setResult(55,intent);
                                                finish();

                                          }
                                      });
                                 }
                            }
                        }

                        @Override
                        public void onPoiItemSearched(PoiItem poiItem, int i) {
                         }
                    });
                    poiSearch.searchPOIAsyn();
                }




            }
        });


    }
}
