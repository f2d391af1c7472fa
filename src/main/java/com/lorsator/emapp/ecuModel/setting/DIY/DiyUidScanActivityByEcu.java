package com.lorsator.emapp.ecuModel.setting.DIY;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import cn.apsystems.ema.R;

import com.lorsator.emapp.ecuModel.base.BaseActivityByEcu;

import java.util.ArrayList;
import java.util.List;

import helper.EcuSegmentHelper;

/**
 * Stand-in for the camera scan of inverter UIDs: the user types the 12-digit codes instead. They
 * are checked as the typed input of the UID list is (12 digits each; the ECU's limit counts the
 * UIDs already listed, extra uidNumber) and go back with result code 2 under scanUIDs.
 */
public class DiyUidScanActivityByEcu extends BaseActivityByEcu {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screens_uid_scan);
        EditText input = findView(R.id.screens_uid_input);
        findView(R.id.screens_uid_ok).setOnClickListener(v -> {
            String digits = input.getText().toString().replaceAll("[^0-9]", "");
            if (!EcuSegmentHelper.checkUids(digits, this)) {
                return;
            }
            ArrayList<String> uids = new ArrayList<>();
            for (int i = 0; i < digits.length() / 12; i++) {
                uids.add(digits.substring(12 * i, 12 * (i + 1)));
            }
            List<String> listed = new ArrayList<>(getIntent().getStringArrayListExtra("uidNumber"));
            listed.addAll(uids);
            int maxUidCount = EcuSegmentHelper.getMaxUidCount(listed);
            if (listed.size() > maxUidCount) {
                showTip(this, EcuSegmentHelper.getLimitMessage(this, maxUidCount));
            } else {
                returnUids(uids);
            }
        });
    }

    /** Hands the scanned UIDs to the list that asked for them. */
    protected void returnUids(ArrayList<String> uids) {
        setResult(2, new Intent().putStringArrayListExtra("scanUIDs", uids));
        finish();
    }
}
