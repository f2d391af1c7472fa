/*
 * Builds one JavaScript dataView call for the storage meter chart from the first response record
 * and posts it, with the production, usage and consumption totals, through getResult.
 * loadChartData reads Long time stamps and formats each one. It extracts an hour:minute, day,
 * month or year label according to the query method. It uses the power values for the current-day
 * query and the energy values for any other method. formatValues or formatWithPrecision turns each
 * series into a JSON array string or null, and the call passes a presence flag beside each series.
 * loadSeriesData separately flattens map-list texts into listResult.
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

public class MeterChartFragmentByStorageViewModel extends ViewModel {
	// 查询方法常量
	private final String powerMethod = "getPowerOnCurrentDay";
	private final String energyMethod = "getDailyEnergyInPeriod";
	private final String monthlyEnergyMethod = "getMonthlyEnergyInPeriod";
	private final String yearlyEnergyMethod = "getYearlyEnergyInAll";
	private String smartMeterEcharts = "file:///android_asset/chartImages/question.png";
	/**
	 * Both LiveData fields are filled with postValue, so the load methods can run on a background
	 * thread.
	 */
	private MutableLiveData<Map<String, String>> result = new MutableLiveData<>();
	private List<Map<String, Object>> rawData = new ArrayList<>();
	private MutableLiveData<List<Map<String, Object>>> listResult = new MutableLiveData<>();

	public MeterChartFragmentByStorageViewModel() {
		rawData = new ArrayList<>();
	}

	public LiveData<Map<String, String>> getResult() {
		return result;
	}

	public LiveData<List<Map<String, Object>>> getListResult() {
		return listResult;
	}

	public void loadChartData(Context context, String methodName, List<Map<String, Object>> listData) {
		// 初始化 map
		Map<String, String> map = new HashMap<>();
		List<Long> timeStamps = new ArrayList<>();
		// The time value is parsed as a string list, that list is turned back into text with
		// String.valueOf, and the text is parsed again as Long values.
		if (listData.size() > 0 && listData.get(0).get("time") != null) {
			String jsonStr = String.valueOf(JsonParser.parseList(String.valueOf(listData.get(0).get("time")), String.class));
			timeStamps = JsonParser.parseList(jsonStr, Long.class);
		}
		if (listData.size() > 0 && timeStamps != null && timeStamps.size() > 0) {
			List<String> productionPower = ValueUtils.castList(listData.get(0).get("productionPower"), String.class);
			List<String> consumptionPower = ValueUtils.castList(listData.get(0).get("consumptionPower"), String.class);
			List<String> usePower = ValueUtils.castList(listData.get(0).get("usagePower"), String.class);
			List<String> productionEnergy = ValueUtils.castList(listData.get(0).get("productionEnergy"), String.class);
			List<String> consumptionEnergy = ValueUtils.castList(listData.get(0).get("consumptionEnergy"), String.class);
			List<String> useEnergy = ValueUtils.castList(listData.get(0).get("usageEnergy"), String.class);
			if (timeStamps == null || timeStamps.size() == 0) {
				return;
			}
			List<String> timeString = new ArrayList<>();
			String clickType = "0";
			// 通过switch判断类型，设置时间格式，来保证图表的x轴
			for (Long timeStamp : timeStamps) {
				String formattedDate = AppUtil.formatTimestamp(timeStamp, 2);
				switch (methodName) {
					// POWER
					case powerMethod:
						clickType = "0";
						String hour = AppUtil.extractHour(formattedDate);
						String minute = AppUtil.extractMinute(formattedDate);
						timeString.add(hour + ":" + minute);
						break;
					// ENERGY
					case energyMethod:
						clickType = "1";
						timeString.add(AppUtil.extractDay(formattedDate));
						break;
					// MONTH
					case monthlyEnergyMethod:
						clickType = "2";
						timeString.add(AppUtil.extractMonth(formattedDate));
						break;
					// YEAR
					case yearlyEnergyMethod:
						clickType = "3";
						timeString.add(AppUtil.extractYear(formattedDate));
						break;
				}
			}
			String strDataView;
			boolean addProductionPower;
			boolean addConsumptionPower;
			boolean addUsePower;
			String productionSeries;
			String consumptionSeries;
			String usageSeries;
			// 根据不同的图表类型设置数据数组
			if (powerMethod.equals(methodName)) {
				productionSeries = formatValues(productionPower);
				// A series that is null or empty formats to null, so its flag is false and the
				// literal text null fills its slot in the call.
				addProductionPower = productionSeries != null;
				consumptionSeries = formatValues(consumptionPower);
				addConsumptionPower = consumptionSeries != null;
				usageSeries = formatValues(usePower);
				addUsePower = usageSeries != null;
			} else {
				productionSeries = formatWithPrecision(productionEnergy);
				addProductionPower = productionSeries != null;
				consumptionSeries = formatWithPrecision(consumptionEnergy);
				addConsumptionPower = consumptionSeries != null;
				usageSeries = formatWithPrecision(useEnergy);
				addUsePower = usageSeries != null;
			}
			// The arguments are clickType, the labels, then a flag and a series each for
			// production, consumption and usage, and last the image path as a quoted string.
			strDataView = "javascript:dataView(" + clickType + "," +
					JsonParser.toJson(timeString) + "," +
					addProductionPower + "," +
					productionSeries + "," +
					addConsumptionPower + "," +
					consumptionSeries + "," +
					addUsePower + "," +
					usageSeries + "," +
					"\"" + smartMeterEcharts.replaceAll("/", "&") + "\"" + ")";
			map.put("strDataView", strDataView);
			// String.valueOf stores a missing total as the text null.
			map.put("productionTotal", String.valueOf(listData.get(0).get("productionTotal")));
			map.put("usageTotal", String.valueOf(listData.get(0).get("usageTotal")));
			map.put("consumptionTotal", String.valueOf(listData.get(0).get("consumptionTotal")));
		}
		result.postValue(map);
	}

	// 格式化数据，并将其转换为字符串
	private String formatValues(List<String> datas) {
		// Returns null for a null or empty list. Otherwise each entry is parsed as a double,
		// formatted with a null precision, and the whole list is serialised as a JSON array. Every
		// entry must be numeric text, since Double.parseDouble throws on null or non-numeric
		// input.
		List<String> formattedDatas = null;
		if (datas != null && datas.size() > 0) {
			formattedDatas = new ArrayList<>();
			for (String data : datas) {
				Double valueDouble = Double.parseDouble(data);
				String formattedData = AppUtil.formatNumber(valueDouble, null);
				formattedDatas.add(formattedData);
			}
		}
		String datasString = null;
		if (formattedDatas != null) {
			datasString = JsonParser.toJson(formattedDatas);
		}
		return datasString;
	}

	// 根据精度要求格式化数据，并转换为字符串
	private String formatWithPrecision(List<String> datas) {
		// Null entries stay null in the output, so positions stay aligned with the time labels; an
		// exact zero becomes 0.
		List<String> formattedDatas = null;
		if (datas != null && datas.size() > 0) {
			formattedDatas = new ArrayList<>();
			for (String data : datas) {
				String formattedData = null;
				if (data != null) {
					Double valueDouble = Double.parseDouble(data);
					if (valueDouble == 0) {
						formattedData = "0";
					} else {
						// 很小的数值保留4位小数，其余保留2位
						Integer precision = valueDouble < 0.01 && valueDouble > -0.01 ? 4 : 2;
						// For example, 0.005 is formatted with precision 4 and 12.3456 with
						// precision 2; both bounds are exclusive, so 0.01 itself gets precision 2.
						formattedData = AppUtil.formatNumber(valueDouble, precision);
					}
				}
				formattedDatas.add(formattedData);
			}
		}
		String datasString = null;
		if (formattedDatas != null) {
			datasString = JsonParser.toJson(formattedDatas);
		}
		return datasString;
	}

	public void loadSeriesData(Context context, List<Map<String, Object>> listData) {
		// Each value of every map is read as text, parsed as a list of maps and appended in the
		// map's iteration order, so all parsed entries end up in one flat list; an empty listData
		// posts an empty list.
		List<Map<String, Object>> seriesDataList = new ArrayList<>();
		for (Map<String, Object> listDatum : listData) {
			for (Map.Entry<String, Object> entry : listDatum.entrySet()) {
				List<Map<String, Object>> parsedMapList = ValueUtils.parseMapList(String.valueOf(entry.getValue()));
				seriesDataList.addAll(parsedMapList);
			}
		}
		listResult.postValue(seriesDataList);
	}
}
