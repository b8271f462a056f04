package com.taltanex.bus.activity.bus.select;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.util.Log;

import com.taltanex.bus.activity.bus.select.SelectTargetActivity.Card;
import com.taltanex.bus.net.NetService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Supplies region lists for the destination picker. Remote lists load on a background thread. When
 * a load finishes, QUERY_OK goes to the handler, and the caller then asks again to get the cached
 * list.
 */
public class RegionDataSource implements SelectTargetActivity.DataSource, Runnable {
    
    public static final int QUERY_OK = 0;
    
    private final String TAG = "RegionDataSource @ SendStationSelectDialog";
    
    private List<Card> provinceList = new ArrayList<Card>();
    
    @SuppressLint("UseSparseArrays")
    private static Map<Integer, List<Card>> cityMap = new HashMap<Integer, List<Card>>();
    @SuppressLint("UseSparseArrays")
    private static Map<Integer, List<Card>> countyMap = new HashMap<Integer, List<Card>>();
    
    private int curProvince = -1, curCity = -1;
    
    private Handler selectHandler;
    
    private Thread thread;
    
    public RegionDataSource(Handler handler) {
        selectHandler = handler;
    }
    
    /**
     * Each array element is a one-key object: the key is the numeric id and the value is the name.
     * For example, {'2':'北京'} gives Card(2, "北京"). On a parse error, such as a failed request,
     * it logs and returns null.
     */
    private List<Card> JSONToList(String json, String key) {
        List<Card> temp = new ArrayList<Card>();
        try {
            JSONObject obj = new JSONObject(json);
            JSONArray jarr = obj.getJSONArray(key);
            for (int i = 0; i < jarr.length(); i++) {
                JSONObject obj1 = jarr.getJSONObject(i);
                String id = (String) obj1.keys().next();
                Card c = new Card(Integer.valueOf(id), obj1.getString(id));
                temp.add(c);
            }
        } catch (Exception e) {
            Log.e(TAG, "解析json出错：" + e.getMessage());
            return null;
        }
        
        return temp;
    }

    @Override
    public List<Card> getProvinceList() {
        // An empty list starts a load and is returned as is. The filled list only replaces it
        // after QUERY_OK.
        if (provinceList.size() == 0) {
            getRemoteData();
        }
        return provinceList;
    }

    @Override
    public List<Card> getCityList(int id) {
        List<Card> list = cityMap.get(id);
        // Resetting curCity to -1 makes run() fetch cities for this province rather than counties.
        curProvince = id;
        curCity = -1;
        if (list == null) {
            getRemoteData();
            list = new ArrayList<Card>();
        }
        return list;
    }

    @Override
    public List<Card> getAreaList(int id) {
        List<Card> list = countyMap.get(id);
        curCity = id;
        if (list == null) {
            getRemoteData();
            list = new ArrayList<Card>();
        }
        return list;
    }

    
    /**
     * Any running load is interrupted before a new one starts. run() reads curProvince and curCity
     * once when it executes, not when it is started.
     */
    private void getRemoteData() {
        if (thread != null) {
            Thread temp = thread;
            thread = null;
            temp.interrupt();
        }
        
        thread = new Thread(this);
        thread.start();
    }

    @Override
    public void run() {
        int curProvince = this.curProvince, curCity = this.curCity;
        // 获取省级
        if (curProvince == -1 && curCity == -1) {
            provinceList = JSONToList(
                    "{'Province2':[{'2':'北京'},{'3':'安徽'},{'4':'福建'},{'5':'甘肃'},{'6':'广东'},{'7':'广西'},"
                    + "{'8':'贵州'},{'9':'海南'},{'10':'河北'},{'11':'河南'},{'12':'黑龙江'},{'13':'湖北'},{'14':'湖南'},"
                    + "{'15':'吉林'},{'16':'江苏'},{'17':'江西'},{'18':'辽宁'},{'19':'内蒙古'},{'20':'宁夏'},{'21':'青海'},"
                    + "{'22':'山东'},{'23':'山西'},{'24':'陕西'},{'25':'上海'},{'26':'四川'},{'27':'天津'},{'28':'西藏'},"
                    + "{'29':'新疆'},{'30':'云南'},{'31':'浙江'},{'32':'重庆'},{'33':'香港'},{'34':'澳门'},{'35':'台湾'},"
                    + "{'3439':'钓鱼岛'}]}", "Province2");
        } else {
            String json = NetService.getRegion(curProvince, curCity);
            List<Card> list = new ArrayList<Card>();
            Log.i(TAG, "json = " + json);
            // curCity still -1 means a city was not chosen yet, so the response holds cities.
            // A failed load is neither cached nor reported, so choosing the level again reloads it.
            if (curCity == -1) {
                //解析城市
                list = JSONToList(json, "City2");
                if (list == null) {
                    return;
                }
                cityMap.put(curProvince, list);
            } else {
                //解析县
                list = JSONToList(json, "County2");
                if (list == null) {
                    return;
                }
                countyMap.put(curCity, list);
            }
        }
        
        // Sent even when the parsed list is empty. The caller then gets an empty, non-null cached
        // list and does not trigger another load.
        selectHandler.sendEmptyMessage(QUERY_OK);
    }

}
