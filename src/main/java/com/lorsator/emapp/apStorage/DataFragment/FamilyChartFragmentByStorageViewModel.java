/*
 * Turns the first record of a storage family-chart response into two JavaScript dataView calls and
 * a set of total strings, and publishes them as one map through getResult. loadChartData parses a
 * JSON list of raw time labels. It picks input and output time formats from the query method name
 * and reformats each label. It then serialises the power, energy, price and total series into the
 * two calls and posts the map. When there is no record or no time label, an empty map is still
 * posted, so observers always get a value.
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

import util.DateUtils;
import util.ValueUtils;

public class FamilyChartFragmentByStorageViewModel extends ViewModel {
	// 查询方法常量
	private final String powerOnCurrentDayMethod = "getStoragePowerOnCurrentDay";
	private final String dailyEnergyMethod = "getStorageDailyEnergyInPeriod";
	private final String monthlyEnergyMethod = "getStorageMonthlyEnergyInPeriod";
	private final String yearlyEnergyMethod = "getStorageYearlyEnergyInAll";
	/**
	 * Filled with postValue, so loadChartData may run off the main thread; an empty map here means
	 * there was nothing to chart.
	 */
	private MutableLiveData<Map<String, String>> result = new MutableLiveData<>();
	private List<Map<String, Object>> records = new ArrayList<>();

	public FamilyChartFragmentByStorageViewModel() {
		records = new ArrayList<>();
	}

	public LiveData<Map<String, String>> getResult() {
		return result;
	}

	public void loadChartData(Context context,String methodName,List<Map<String, Object>> listData) {
		Map<String, String> map = new HashMap<>();
		List<String> timeStrings = new ArrayList<>();
		// Only the first element of listData is ever read; its timeString value is JSON array text
		// that is parsed into the label list here.
		if(listData.size() > 0 && listData.get(0).get("timeString") != null){
			timeStrings = JsonParser.parseList(String.valueOf(listData.get(0).get("timeString")), String.class);
		}
		// If the parse yields null or an empty list, all chart work is skipped and the empty map
		// is posted below.
		if (listData.size() > 0 && timeStrings != null && timeStrings.size() > 0) {
			List<String> producedEnergy = ValueUtils.castList(listData.get(0).get("producedEnergy"), String.class);
			List<String> consumedEnergy = ValueUtils.castList(listData.get(0).get("consumedEnergy"), String.class);
			List<String> selfUsedEnergy = ValueUtils.castList(listData.get(0).get("selfUsedEnergy"), String.class);
			List<String> exportedEnergy = ValueUtils.castList(listData.get(0).get("exportedEnergy"), String.class);
			List<String> importedEnergy = ValueUtils.castList(listData.get(0).get("importedEnergy"), String.class);
			List<String> chargedEnergy = ValueUtils.castList(listData.get(0).get("chargeEnergy"), String.class);
			List<String> dischargedEnergy = ValueUtils.castList(listData.get(0).get("dischargeEnergy"), String.class);
			List<String> producedPower = ValueUtils.castList(listData.get(0).get("producedPower"), String.class);
			List<String> consumedPower = ValueUtils.castList(listData.get(0).get("consumedPower"), String.class);
			List<String> exportedPower = ValueUtils.castList(listData.get(0).get("exportedPower"), String.class);
			List<String> importedPower = ValueUtils.castList(listData.get(0).get("importedPower"), String.class);
			List<String> dischargedPower = ValueUtils.castList(listData.get(0).get("dischargePower"), String.class);
			List<String> chargedPower = ValueUtils.castList(listData.get(0).get("chargePower"), String.class);
			List<String> cost = ValueUtils.castList(listData.get(0).get("price"), String.class);
			List<String> dateString = new ArrayList<>();
			List<String> total = new ArrayList<>();
			int clickType = 0;
			String inputFormat = "HH:mm:ss";
			String outputFormat = "HH:mm";

			// 通过switch判断类型，设置时间格式，来保证图表的x轴
			switch (methodName) {
				// POWER
				case powerOnCurrentDayMethod:
					inputFormat = "HH:mm:ss";
					outputFormat = "HH:mm";
					clickType = 0;
					break;

				// ENERGY
				case dailyEnergyMethod:
					inputFormat = "yyyyMMdd";
					outputFormat = "MM-dd";
					clickType = 1;
					break;

				// MONTH
				case monthlyEnergyMethod:
					inputFormat = "yyyyMM";
					outputFormat = "yyyy-MM";
					clickType = 2;
					break;

				// YEAR
				case yearlyEnergyMethod:
					inputFormat = "yyyy";
					outputFormat = "yyyy";
					clickType = 3;
					break;
			}
			// 通过时间格式转化数据
			for (String timeString : timeStrings) {
				String convertedTime = DateUtils.convertFormat(timeString, inputFormat, outputFormat);
				dateString.add(convertedTime);
			}
			// 添加统计数据
			total.add(ValueUtils.toStringOrDefault(listData.get(0).get("producedTotal"), "0"));
			total.add(ValueUtils.toStringOrDefault(listData.get(0).get("chargeTotal"), "0"));
			total.add(ValueUtils.toStringOrDefault(listData.get(0).get("exportedTotal"), "0"));
			total.add(ValueUtils.toStringOrDefault(listData.get(0).get("consumedTotal"), "0"));
			total.add(ValueUtils.toStringOrDefault(listData.get(0).get("dischargeTotal"), "0"));
			total.add(ValueUtils.toStringOrDefault(listData.get(0).get("importedTotal"), "0"));

			// The upper call carries the click type, the x-axis labels, six power series in that
			// fixed order, and price; each value is identified only by its position in the call.
			String strDataViewUp = "javascript:dataView(" + clickType + "," +
					JsonParser.toJson(dateString) + "," +
					JsonParser.toJson(producedPower) + "," +
					JsonParser.toJson(chargedPower) + "," +
					JsonParser.toJson(exportedPower) + "," +
					JsonParser.toJson(consumedPower) + "," +
					JsonParser.toJson(dischargedPower) + "," +
					JsonParser.toJson(importedPower) + "," +
					JsonParser.toJson(cost) + ")";
			// The lower call has the same layout with energy series, plus the totals list inserted
			// just before price, giving ten arguments instead of nine.
			String strDataViewDown = "javascript:dataView(" + clickType + "," +
					JsonParser.toJson(dateString) + "," +
					JsonParser.toJson(producedEnergy) + "," +
					JsonParser.toJson(chargedEnergy) + "," +
					JsonParser.toJson(exportedEnergy) + "," +
					JsonParser.toJson(consumedEnergy) + "," +
					JsonParser.toJson(dischargedEnergy) + "," +
					JsonParser.toJson(importedEnergy) + "," +
					JsonParser.toJson(total) + "," +
					JsonParser.toJson(cost) + ")";
			map.put("strDataViewUp", strDataViewUp);
			map.put("strDataViewDown", strDataViewDown);
			// Unlike the totals in the script, these use String.valueOf, so a missing key is
			// stored as the text null rather than 0; chargedTotal and dischargedTotal read the
			// chargeTotal and dischargeTotal keys.
			map.put("producedTotal", String.valueOf(listData.get(0).get("producedTotal")));
			map.put("selfUsedTotal", String.valueOf(listData.get(0).get("selfUsedTotal")));
			map.put("exportedTotal", String.valueOf(listData.get(0).get("exportedTotal")));
			map.put("consumedTotal", String.valueOf(listData.get(0).get("consumedTotal")));
			map.put("importedTotal", String.valueOf(listData.get(0).get("importedTotal")));
			map.put("chargedTotal", String.valueOf(listData.get(0).get("chargeTotal")));
			map.put("dischargedTotal", String.valueOf(listData.get(0).get("dischargeTotal")));
		}
		result.postValue(map);
	}
}
