/*
 * Prepares the storage chart and the storage device list from response records and publishes each
 * through its own LiveData. loadChartData converts the first record's raw time labels to the
 * format chosen by the query method. It builds one JavaScript dataView call with the charge,
 * discharge, power and soc series, plus the charge and discharge totals. loadDeviceList turns the
 * first record's list text into StorageDeviceInfo objects, hands them to the application instance
 * and posts them to getDeviceList.
 */
package com.lorsator.emapp.apStorage.DataFragment;

import android.content.Context;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import json.JsonParser;

import com.lorsator.emapp.BaseApplication;
import com.lorsator.emapp.apStorage.bean.StorageDeviceInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import util.DateUtils;
import util.ValueUtils;

public class StorageChartFragmentByStorageViewModel extends ViewModel {
	// 查询方法常量
	private final String powerOnCurrentDayMethod = "getPowerOnCurrentDay";
	private final String dailyEnergyMethod = "getDailyEnergyInPeriod";
	private final String monthlyEnergyMethod = "getMonthlyEnergyInPeriod";
	private final String yearlyEnergyMethod = "getYearlyEnergyInAll";
	private MutableLiveData<Map<String, String>> result = new MutableLiveData<>();
	private List<Map<String, Object>> rawData = new ArrayList<>();
	private MutableLiveData<List<StorageDeviceInfo>> deviceList = new MutableLiveData<>();

	public StorageChartFragmentByStorageViewModel() {
		rawData = new ArrayList<>();
	}

	public LiveData<Map<String, String>> getResult() {
		return result;
	}

	public LiveData<List<StorageDeviceInfo>> getDeviceList() {
		return deviceList;
	}

	public void loadChartData(Context context,String methodName, List<Map<String, Object>> listData) {
		Map<String, String> map = new HashMap<>();
		List<String> timeStrings = new ArrayList<>();
		// Only the first record is read; with no record or no parsed labels, the posted map is
		// empty.
		if(listData.size() > 0 && listData.get(0).get("timeString") != null){
			timeStrings = JsonParser.parseList(String.valueOf(listData.get(0).get("timeString")), String.class);
		}
		if (listData.size() > 0 && timeStrings != null && timeStrings.size() > 0) {
			List<String> powerOnUse = ValueUtils.castList(listData.get(0).get("power"), String.class);
			List<String> energyOnUse = ValueUtils.castList(listData.get(0).get("energy"), String.class);
			List<String> chargeEnergy = ValueUtils.castList(listData.get(0).get("chargeEnergy"), String.class);
			List<String> dischargeEnergy = ValueUtils.castList(listData.get(0).get("dischargeEnergy"), String.class);
			List<String> soc = ValueUtils.castList(listData.get(0).get("soc"), String.class);
			List<String> dateString = new ArrayList<>();
			int clickType = 0;
			String inputFormat = "HH:mm:ss";
			String outputFormat = "HH:mm";
			// The power query maps HH:mm:ss to HH:mm with click type 0, daily maps yyyyMMdd to
			// MM-dd, monthly maps yyyyMM to yyyy-MM, and yearly leaves yyyy unchanged. An
			// unmatched name keeps the power defaults, and a null name throws
			// NullPointerException.
			switch (methodName) {
				case powerOnCurrentDayMethod:
					inputFormat = "HH:mm:ss";
					outputFormat = "HH:mm";
					clickType = 0;
					break;
				case dailyEnergyMethod:
					inputFormat = "yyyyMMdd";
					outputFormat = "MM-dd";
					clickType = 1;
					break;
				case monthlyEnergyMethod:
					inputFormat = "yyyyMM";
					outputFormat = "yyyy-MM";
					clickType = 2;
					break;
				case yearlyEnergyMethod:
					inputFormat = "yyyy";
					outputFormat = "yyyy";
					clickType = 3;
					break;
			}
			for (String timeString : timeStrings) {
				String convertedTime = DateUtils.convertFormat(timeString, inputFormat, outputFormat);
				dateString.add(convertedTime);
			}
			// The arguments are positional: click type, labels, charge energy, discharge energy,
			// power, soc.
			String strDataView = "javascript:dataView(" + clickType + "," +
					JsonParser.toJson(dateString) + "," +
					JsonParser.toJson(chargeEnergy) + "," +
					JsonParser.toJson(dischargeEnergy) + "," +
					JsonParser.toJson(powerOnUse) + "," +
					JsonParser.toJson(soc) + ")";
			map.put("strDataView", strDataView);
			// String.valueOf stores a missing total as the text null.
			map.put("chargeTotal", String.valueOf(listData.get(0).get("chargeTotal")));
			map.put("dischargeTotal", String.valueOf(listData.get(0).get("dischargeTotal")));
		}
		result.postValue(map);
	}

	public void loadDeviceList(Context context, List<Map<String, Object>> listData) {
		List<Map<String, String>> deviceString = new ArrayList<>();
		List<StorageDeviceInfo> storageDeviceInfoList = new ArrayList<>();
		// listData must hold at least one record, since get(0) is called without a size check;
		// that record's list value is read as text and parsed into one map per device.
		List<Map<String, Object>> deviceList = ValueUtils.parseMapList(String.valueOf(listData.get(0).get("list")));
		for (Map<String, Object> deviceInfoMap : deviceList) {
			// Each field is converted with String.valueOf, so an absent key becomes the text null.
			// The seven values are passed by position, so their order here decides which
			// constructor parameter each one fills.
			StorageDeviceInfo deviceInfo = new StorageDeviceInfo(String.valueOf(deviceInfoMap.get("ecuDevId")),
					String.valueOf(deviceInfoMap.get("systemId")),
					String.valueOf(deviceInfoMap.get("ecuCfgOrderId")),
					String.valueOf(deviceInfoMap.get("timezone")),
					String.valueOf(deviceInfoMap.get("timezoneId")),
					String.valueOf(deviceInfoMap.get("id")),
					String.valueOf(deviceInfoMap.get("ecuInfoId")));
			storageDeviceInfoList.add(deviceInfo);
		}
		// The application instance is given the list before observers are notified, so it already
		// holds the devices when an observer runs.
		BaseApplication.getInstance().setListStorageDeviceInfo(storageDeviceInfoList);
		this.deviceList.postValue(storageDeviceInfoList);
	}
}
