package com.lorsator.emapp.apStorage.WorkSpaceFragment.EcuConnectionNetworkSetting;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The storage unit's PV connection settings and the ECUs it can join.
 */
public class EcuConnectionByStorageViewModel extends ViewModel {
    private final MutableLiveData<List<Map<String, Object>>> ecuList = new MutableLiveData<>();
    private final MutableLiveData<List<Map<String, Object>>> storageData = new MutableLiveData<>();

    public LiveData<List<Map<String, Object>>> getEcuList() {
        return ecuList;
    }

    /** A failed read (or none) gives an empty list. */
    public void setEcuList(boolean ok, List<Map<String, Object>> list) {
        ecuList.postValue(ok && list != null ? list : new ArrayList<>());
    }

    public LiveData<List<Map<String, Object>>> getStorageData() {
        return storageData;
    }

    public void setStorageData(List<Map<String, Object>> data) {
        storageData.postValue(data);
    }
}
