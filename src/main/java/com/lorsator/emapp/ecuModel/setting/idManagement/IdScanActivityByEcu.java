package com.lorsator.emapp.ecuModel.setting.idManagement;

import com.lorsator.emapp.BaseApplication;
import com.lorsator.emapp.ecuModel.setting.DIY.DiyUidScanActivityByEcu;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cn.apsystems.ema.R;
import db.UidDatabase;

/**
 * The UID scan of IdManagementActivityByEcu, which takes no result but reads UidDatabase again on
 * resume: the scanned UIDs are stored for the current ECU as typed ones, skipping those already
 * listed.
 */
public class IdScanActivityByEcu extends DiyUidScanActivityByEcu {

    @Override
    protected void returnUids(ArrayList<String> uids) {
        UidDatabase database = new UidDatabase(this);
        List<Map<String, Object>> newUids = new ArrayList<>();
        for (String uid : uids) {
            Map<String, Object> map = new HashMap<>();
            map.put("uid", uid);
            map.put("visible", 2);
            map.put("ecu_id", BaseApplication.getInstance().getCurrentDeviceId());
            if (database.isNotStored(Collections.singletonList(map))) {
                newUids.add(map);
            }
        }
        if (newUids.size() < uids.size()) {
            showToast(R.string.ignore_existing_id);
        }
        database.insertUids(newUids);
        finish();
    }
}
