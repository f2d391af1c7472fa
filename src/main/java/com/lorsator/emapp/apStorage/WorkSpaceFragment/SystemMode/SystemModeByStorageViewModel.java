package com.lorsator.emapp.apStorage.WorkSpaceFragment.SystemMode;

import android.content.Context;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The storage unit's current system mode settings.
 */
public class SystemModeByStorageViewModel extends ViewModel {
    private final MutableLiveData<Map<String, Object>> modeData = new MutableLiveData<>();

    public LiveData<Map<String, Object>> getModeData() {
        return modeData;
    }

    /** The first entry of the device's reply is the current mode; none gives an empty map. */
    public void loadModeData(Context context, List<Map<String, Object>> data) {
        modeData.postValue(data == null || data.isEmpty() ? new HashMap<>() : data.get(0));
    }
}
