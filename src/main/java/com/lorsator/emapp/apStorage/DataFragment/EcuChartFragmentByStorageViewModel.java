/*
 * Turns chart query results into LiveData. buildDataView reads the first result map, turns its
 * time axis into labels for the query method, formats the power and energy series, and posts a map
 * holding a javascript: call string together with summary fields. flattenValues posts one flat row
 * list built from every value of every map. Both use postValue, so observers receive results on
 * the main thread.
 */
package com.lorsator.emapp.apStorage.DataFragment;

import android.content.Context;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import json.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import common.AppUtil;

import util.ValueUtils;

public class EcuChartFragmentByStorageViewModel extends ViewModel {
    /**
     * These final fields are set from literals, so they are constants and can serve as the switch
     * labels below; the method argument must equal one of them for labels to be produced.
     */
    private final String currentDayMethod = "getPowerOnCurrentDay";
    private final String periodDailyMethod = "getDailyEnergyInPeriod";
    private final String periodMonthlyMethod = "getMonthlyEnergyInPeriod";
    private final String periodYearlyMethod = "getYearlyEnergyInAll";

    // 数据汇总
    private MutableLiveData<Map<String, String>> viewData = new MutableLiveData<>();
    // 表格
    private List<Map<String,Object>> cachedRows = new ArrayList<>();
    /**
     * Posted only by flattenValues.
     */
    private MutableLiveData<List<Map<String, Object>>> listData = new MutableLiveData<>();


    public LiveData<Map<String, String>> getViewData() {
        return viewData;
    }
    public LiveData<List<Map<String, Object>>> getListData() {
        return listData;
    }
    /**
     * Only element 0 is used; an empty list posts an empty map.
     */
    public void buildDataView(Context context,String method,List<Map<String, Object>> data){

        Map<String, String> map = new HashMap<>();
        String strDataView = "";
        int unit = 0;
        List<Long> timeAxis = new ArrayList<>();
        if (data.size() > 0 && data.get(0).get("time") != null) {
            // The time value is turned into text, parsed as a string list, turned into text again
            // and parsed as longs.
            timeAxis = JsonParser.parseList(String.valueOf(JsonParser.parseList(String.valueOf(data.get(0).get("time")), String.class)),Long.class);
        }
        // With no element 0 or no timestamps, the map stays empty, and observers still receive
        // that empty map.
        boolean isData = data.size() > 0 && timeAxis != null && timeAxis.size() > 0;
        if(isData){
            boolean hasY = false;
            boolean hasZ = false;
            List<String> powerData = ValueUtils.castList(data.get(0).get("power"),String.class);
            List<String> formattedPower = new ArrayList<>();
            List<String> energyData = ValueUtils.castList(data.get(0).get("energy"),String.class);
            List<String> formattedEnergy = new ArrayList<>();
            if(timeAxis != null && timeAxis.size() != 0){
                List<String> chartLabel = new ArrayList<>();
                for (Long timeLong : timeAxis) {
                    String ts = AppUtil.formatTimestamp(timeLong,2);
                    // The unit is 0 with hour:minute labels for the current day, 1 with days for
                    // daily, 2 with months for monthly and 3 with years for yearly. An unmatched
                    // method adds no label and keeps unit 0.
                    switch (method){
                        case periodDailyMethod:
                            unit = 1;
                            chartLabel.add(AppUtil.extractDay(ts));
                            break;
                        case periodMonthlyMethod:
                            unit = 2;
                            chartLabel.add(AppUtil.extractMonth(ts));
                            break;
                        case periodYearlyMethod:
                            unit = 3;
                            chartLabel.add(AppUtil.extractYear(ts));
                            break;
                        case currentDayMethod:
                            unit = 0;
                            String timeShow = AppUtil.extractHour(ts)+":"+AppUtil.extractMinute(ts);// 实时数据截取小时和分钟
                            chartLabel.add(timeShow);
                            break;
                    }

                }

                if(powerData != null && powerData.size() > 0){
                    for(String s:powerData){
                        // Each power string is parsed as a double and formatted with 0 as the
                        // digits argument; a non-numeric string throws NumberFormatException.
                        formattedPower.add(AppUtil.formatNumber(Double.parseDouble(s),0));
                    }
                    hasY = true;
                }else{
                    hasY = false;
                }

                String powerJson = JsonParser.toJson(formattedPower);
                if(energyData != null && energyData.size() > 0){
                    for(String s:energyData){
                        // 非实时数据保留两位小数，绝对值小于0.01时保留四位
                        String value = null;
                        if(s != null){
                            Double energyValue = Double.parseDouble(s);
                            // Example: 0.005 outside the current-day query gets 4 digits and 12.34
                            // gets 2; the current-day query passes null. A null entry stays null.
                            if(energyValue == 0){
                                value = "0";
                            }else{
                                if(currentDayMethod.equals(method)){
                                    value = AppUtil.formatNumber(Double.parseDouble(s),null);
                                }else{
                                    value = AppUtil.formatNumber(Double.parseDouble(s),(energyValue<0.01&&energyValue>-0.01)?4:2);
                                }
                            }
                        }
                        formattedEnergy.add(value);
                    }
                    hasZ = true;
                }else{
                    hasZ = false;
                }
                String energyJson = JsonParser.toJson(formattedEnergy);

                // hasZ marks energy data and hasY marks power data; for example, a daily query
                // with energy but no power yields dataView(1,labels,true,energy,false,[]).
                strDataView = "javascript:dataView("+unit+","+ JsonParser.toJson(chartLabel)+","
                        +(hasZ)+
                        ","+energyJson+","+(hasY)+","+powerJson+")";

                map.put("strDataView",strDataView);
                // 获取图表辅助数据
                map.put("total",String.valueOf(data.get(0).get("total")));
                map.put("max",String.valueOf(data.get(0).get("max")));
                map.put("co2",String.valueOf(data.get(0).get("co2")));
                map.put("duration",String.valueOf(data.get(0).get("duration")));
                map.put("average",String.valueOf(data.get(0).get("average")));
                map.put("maxYear",String.valueOf(data.get(0).get("maxYear")));
            }
        }
        viewData.postValue(map);
    }
    /**
     * Each value is turned into text and parsed as a list of maps, and these lists are joined in
     * iteration order; empty input posts an empty list.
     */
    public void flattenValues(Context context,List<Map<String, Object>> data){
        List<Map<String, Object>> flatList = new ArrayList<>();
        for (Map<String, Object> item : data) {
            for (Map.Entry<String, Object> entry : item.entrySet()) {
                List<Map<String, Object>> innerList = ValueUtils.parseMapList(String.valueOf(entry.getValue()));
                flatList.addAll(innerList);
            }
        }
        listData.postValue(flatList);
    }

}
