/*
 * Shows and edits the list of 12-digit UIDs for one ECU. All ECU calls run through EcuApi on
 * worker threads, and each result comes back to messageHandler as a numbered message. On every
 * resume, initView rebuilds the views, the local database and the adapter, then starts loadUids.
 * Its reply either goes into the database and the list or, when it holds no UIDs, leads to an ECU
 * info read. UIDs added by scanning or typing sit only in uidList until sync, which runs startSync
 * (set the ECU clock), then sendUids (send the selection), then loadUids again. handleState sets
 * connectState and button visibility, and the action bar's next button reads connectState to
 * choose between moving on and prompting a connection.
 */
package com.lorsator.emapp.ecuModel.setting.DIY;

import android.Manifest;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import adapters.UidAdapter;

import cn.apsystems.ema.R;

import com.lorsator.emapp.BaseApplication;
import com.lorsator.emapp.activity.LoginActivity;
import com.lorsator.emapp.ecuModel.base.BaseActivityByEcu;
import com.lorsator.emapp.ecuModel.myView.ActionBarByEcu;

import helper.DialogBuilder;
import ecu.EcuApi;
import utils.MessageParser;

import util.ApiConstants;

import db.UidDatabase;

import helper.EcuSegmentHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.scwang.smart.refresh.header.ClassicsHeader;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;

import guide.Builder;
import guide.GuidePage;
import guide.HighLight;
import guide.NewbieGuide;

/**
 * The adapter is built over uidList with this activity as its first argument.
 */
public class DiyIdManagementActivityByEcu extends BaseActivityByEcu implements UidAdapter.SelectAllListener {
    private String logTag = "IdManagement";
    private Button addButton, syncButton, deleteButton, copyButton;
    private TextView uidNumberText;
    private CheckBox selectAllCheckBox;
    private RecyclerView recyclerView;
    private RefreshLayout refreshLayout;
    /**
     * Rows shown by the adapter, which holds this same list object, so changes show after a
     * notify. Each row has "uid" and "visible": 2 for rows added here by scan or typing, 1 for
     * rows parsed from the ECU, and 0 for rows kept after a delete.
     */
    private List<Map<String, Object>> uidList = new ArrayList<>();
    private UidAdapter adapter;
    /**
     * Starts at 120, is replaced in initView by EcuSegmentHelper's default, and is recomputed from
     * each candidate list before adding or syncing.
     */
    private int maxUidCount = 120;
    /**
     * Rows parsed from one ECU reply. It is cleared at the start of each handleUidData and passed
     * to insertUids.
     */
    private List<Map<String, Object>> pendingUids = new ArrayList<>();
    private List<Map<String, Object>> extraUids = new ArrayList<>();
    private List<Map<String, Object>> spareUids = new ArrayList<>();
    private LinearLayout buttonLayout;
    private ActionBarByEcu actionBar;
    /**
     * uidData is the raw ECU reply, written by the loadUids worker and read on the main thread
     * when code 0 arrives; null or "fail" counts as no connection. uidString is the concatenated
     * selection taken when sync is tapped and read later by sendUids. connectState stays "" until
     * handleState sets "noconnect" or "nouid".
     */
    private String ecuId = "", connectState = "", uidData, uidString;
    private int counter = 0;
    /**
     * Replaced by the worker thread in handleUidData and read by message code 6, where an empty
     * map is treated as no ECU.
     */
    private Map<String, Object> ecuInfo = new HashMap<>();
    /**
     * Set by any activity result. It stops showGuide from running after the user comes back from
     * another screen.
     */
    private boolean returnedFromScan = false;
    private UidDatabase uidStore;

    /**
     * One listener is shared by the add, sync, delete, copy and select-all views and dispatched by
     * view id.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.btn_add:
                    DialogBuilder addMenu = new DialogBuilder(DiyIdManagementActivityByEcu.this, "BOTTOM")
                            .setCancelable(false)
                            .setNegativeButton(MessageParser.getString(R.string.cancel, ""), null);
                    // The order of options matters: position 0 starts scanning and position 1
                    // opens manual entry in onItemClick below.
                    String[] addOptions = new String[]{getResources().getString(R.string.ecu_uid_scan), getResources().getString(R.string.ecu_uid_input)
                    };

                    addMenu.setItems(addOptions, new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            if (position == 0) {
                                // Taken before the permission prompt and passed to the scanner
                                // under "uidNumber", so it reflects the list at the moment the
                                // option was picked.
                                ArrayList<String> listedUids = adapter.getAllUids();
                                // 进入摄像头
                                Log.d(logTag, "进入摄像头问询");
                                requestPermission(Manifest.permission.CAMERA, new PermissionCallback() {
                                    @Override
                                    public void onResult(boolean granted) {
                                        if (granted) {
                                            Log.d(logTag, "进入摄像头权限");
                                            Bundle bundle = new Bundle();
                                            bundle.putStringArrayList("uidNumber", listedUids);
                                            // Request code 2 is what onActivityResult checks
                                            // before taking the scanned list.
                                            openActivityForResult(DiyUidScanActivityByEcu.class, bundle, 2);
                                        } else Log.e(logTag, "扫码拍照或无法正常使用");
                                    }
                                });
                            } else if (position == 1) {
                                // 手动输入，弹出输入框
                                View inputView = LayoutInflater.from(DiyIdManagementActivityByEcu.this).inflate(R.layout.id_manual_dialog_edittext, null);
                                // The dialog is shown before its width and content are set. Its
                                // width is then stretched to the full screen width in pixels.
                                Dialog inputDialog = new Dialog(DiyIdManagementActivityByEcu.this, R.style.dialog_soft_input);
                                inputDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                                inputDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                inputDialog.show();
                                inputDialog.setCancelable(false);
                                WindowManager.LayoutParams params = inputDialog.getWindow().getAttributes();
                                DisplayMetrics displayMetrics = new DisplayMetrics();
                                getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                                params.width = displayMetrics.widthPixels;
                                inputDialog.getWindow().setAttributes(params);
                                inputDialog.getWindow().setContentView(inputView);
                                EditText uidInput = inputView.findViewById(R.id.et_obj);

                                Button addOkButton = inputView.findViewById(R.id.btn_addok);
                                ImageView closeIcon = inputView.findViewById(R.id.iv_dialogclose);
                                // The watcher rewraps the typed digits into lines of 12 as the
                                // text grows.
                                uidInput.addTextChangedListener(new UidTextWatcher(uidInput));
                                closeIcon.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        inputDialog.dismiss();
                                    }
                                });
                                addOkButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Only digits are kept, so line breaks and separators do
                                        // not count; "123456789012\n210987654321" becomes 24
                                        // digits.
                                        StringBuffer strBuf = new StringBuffer();
                                        String digits = "";
                                        char[] ch = uidInput.getText().toString().toCharArray();
                                        for (int i = 0; i < uidInput.getText().toString().length(); i++) {
                                            if (Character.isDigit(ch[i])) {
                                                strBuf.append(ch[i]);
                                            }
                                        }
                                        digits = strBuf.toString();
                                        if (EcuSegmentHelper.checkUids(digits, DiyIdManagementActivityByEcu.this)) {
                                            List<String> newList = new ArrayList<>();
                                            newList.addAll(adapter.getAllUids());
                                            // Integer division cuts the digits into whole 12-digit
                                            // UIDs, so 24 digits give two UIDs and any tail
                                            // shorter than 12 is not taken by this loop.
                                            for (int i = 0; i < digits.length() / 12; i++) {
                                                newList.add(digits.substring(12 * i, 12 * (i + 1)));
                                            }

                                            // The limit is computed on the existing rows plus the
                                            // new ones, so 118 listed plus 3 typed are checked as
                                            // 121.
                                            maxUidCount = EcuSegmentHelper.getMaxUidCount(newList);
                                            // When over the limit, the input dialog stays open so
                                            // the user can shorten the entry.
                                            if (newList.size() > maxUidCount) {
                                                DialogBuilder limitDialog = new DialogBuilder(DiyIdManagementActivityByEcu.this).setMessage(EcuSegmentHelper.getLimitMessage(DiyIdManagementActivityByEcu.this, maxUidCount)).setCancelable(false)
                                                        .setPositiveButton(MessageParser.getString(R.string.ok, ""), null);
                                                limitDialog.build().show();
                                            } else {
                                                inputDialog.dismiss();
                                                for (int i = 0; i < digits.length() / 12; i++) {
                                                    Map<String, Object> newItem = new HashMap<>();
                                                    newItem.put("uid", digits.substring(12 * i, 12 * (i + 1)));
                                                    // New rows get visible 2 and exist only in uidList
                                                    // until a sync sends them.
                                                    newItem.put("visible", 2);
                                                    uidList.add(newItem);
                                                }
                                                uidNumberText.setText(R.string.uid_num);
                                                uidNumberText.append(": " + uidList.size());
                                                // Checks every row, including the new ones, so an
                                                // immediate sync sends them all.
                                                adapter.setAllChecked(true);
                                            }
                                        }
                                    }
                                });
                            }
                        }
                    });
                    addMenu.build().show();
                    break;
                case R.id.btn_sync:
                    // Stored in the field because sendUids reads it later, after the clock-setting
                    // step has finished.
                    uidString = adapter.getSelectedUids();
                    if (uidString.isEmpty()) {
                        // With nothing selected, an empty list asks to confirm a sync with no
                        // UIDs, while a non-empty list just shows a tip to select some.
                        if (adapter.getUidList().isEmpty()) {
                            DialogBuilder clearDialog = new DialogBuilder(DiyIdManagementActivityByEcu.this).setMessage(R.string.id_clear_alert)
                                    .setMessageColor(R.color.dataText_ecu, false)
                                    .setCancelable(true)
                                    .setPositiveButton(MessageParser.getString(R.string.ok, ""), new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // Runs with uidString empty, so sendUids passes an
                                            // empty string to addInverters.
                                            startSync();
                                        }
                                    })
                                    .setNegativeButton(MessageParser.getString(R.string.cancel, ""), null);
                            clearDialog.build().show();
                        } else showTip(DiyIdManagementActivityByEcu.this, R.string.id_selected);
                    } else {
                        if (uidString.isEmpty()) {
                            showTip(DiyIdManagementActivityByEcu.this, getResources().getString(R.string.uid_wrong_format));
                        } else {
                            // The selection goes through the same format check and limit check as
                            // manual entry before the confirmation shows the count (selection
                            // length / 12).
                            if (EcuSegmentHelper.checkUids(uidString, DiyIdManagementActivityByEcu.this)) {
                                List<String> newList = new ArrayList<>();
                                for (int i = 0; i < uidString.length() / 12; i++)
                                    newList.add(uidString.substring(12 * i, 12 * (i + 1)));
                                maxUidCount = EcuSegmentHelper.getMaxUidCount(newList);
                                if (newList.size() > maxUidCount) {
                                    DialogBuilder limitDialog = new DialogBuilder(DiyIdManagementActivityByEcu.this).setMessage(EcuSegmentHelper.getLimitMessage(DiyIdManagementActivityByEcu.this, maxUidCount)).setCancelable(false)
                                            .setPositiveButton(MessageParser.getString(R.string.ok, ""), null);
                                    limitDialog.build().show();
                                } else {
                                    DialogBuilder syncDialog = new DialogBuilder(DiyIdManagementActivityByEcu.this).setMessage(getResources().getString(R.string.confirm_sync) + Integer.toString(uidString.length() / 12) + getResources().getString(R.string.confirm_sync2))
                                            .setMessageColor(R.color.dataText_ecu, false)
                                            .setCancelable(true)
                                            .setPositiveButton(MessageParser.getString(R.string.ok, ""), new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    startSync();
                                                }
                                            })
                                            .setNegativeButton(MessageParser.getString(R.string.cancel, ""), null);
                                    syncDialog.build().show();
                                }
                            }
                        }
                    }
                    break;
                case R.id.btn_delete:
                    // Deletion works by keeping what is not selected: the count comes from the
                    // selected string, and the rows to keep come from the unselected one.
                    String deleteCount = Integer.toString(adapter.getSelectedUids().length() / 12);
                    String deleteUids = adapter.getUnselectedUids();
                    DialogBuilder deleteDialog = new DialogBuilder(DiyIdManagementActivityByEcu.this).setMessage(getResources().getString(R.string.confirm_delete) + deleteCount + getResources().getString(R.string.confirm_delete2))
                            .setMessageColor(R.color.dataText_ecu, false)
                            .setCancelable(true)
                            .setPositiveButton(MessageParser.getString(R.string.ok, ""), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The list is rebuilt from the unselected UIDs, and every
                                    // remaining row gets visible 0 whatever it had before.
                                    uidList.clear();
                                    for (int i = 0; i < deleteUids.length() / 12; i++) {
                                        Map<String, Object> newItem = new HashMap<>();
                                        newItem.put("uid", deleteUids.substring(12 * i, 12 * (i + 1)));
                                        newItem.put("visible", 0);
                                        uidList.add(newItem);
                                    }
                                    adapter.notifyDataSetChanged();
                                    uidNumberText.setText(R.string.uid_num);
                                    uidNumberText.append(": " + uidList.size());
                                    // Nothing is left selected after a delete, so the header
                                    // checkbox is cleared.
                                    selectAllCheckBox.setChecked(false);

                                }
                            })
                            .setNegativeButton(MessageParser.getString(R.string.cancel, ""), null);
                    deleteDialog.build().show();
                    break;
                case R.id.btn_copy:
                    String copyUids = adapter.getSelectedUids();
                    String outUid = "";
                    if (copyUids.length() == 0) showTip(DiyIdManagementActivityByEcu.this, R.string.not_selecte_uid);
                    else {
                        for (int i = 0; i < copyUids.length() / 12; i++) {
                            // Writes one UID per line, each followed by a newline, so 24 selected
                            // digits become two lines on the clipboard.
                            outUid += copyUids.substring(12 * i, 12 * (i + 1)) + "\n";
                        }
                        ClipboardManager clip = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                        clip.setPrimaryClip(ClipData.newPlainText("copyUids", outUid));
                        showToast(getResources().getString(R.string.copy_to_clipboard));
                    }
                    break;
                case R.id.checkbox_all:
                    // The header checkbox sets every row to its own new state.
                    if (selectAllCheckBox.isChecked()) {
                        // set check
                        adapter.setAllChecked(true);
                    } else {
                        // set uncheck
                        adapter.setAllChecked(false);
                    }
                    break;
            }
        }
    };

    /**
     * Changes the header checkbox without running clickListener, because setChecked does not fire
     * a click, so the rows' states are left alone.
     */
    public void setCheckAll(Boolean isCheck) {
        selectAllCheckBox.setChecked(isCheck);
    }

    public void startSync() {
        // The locale comes from ApiConstants.useDefaultLocale, and the pattern gives a 14-digit
        // local timestamp.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss", ApiConstants.useDefaultLocale ? Locale.getDefault() : Locale.US);
        final String timeStr = formatter.format(new Date(System.currentTimeMillis()));
        showLoading(this);
        new Thread(new Runnable() {
            // Each Runnable creates its own Message, so concurrent workers never share one.
            Message message = new Message();

            @Override
            public void run() {
                // Reply 1 maps to code 3, which goes on to send UIDs. Reply 2 maps to code 4, and
                // any other value maps to code 2, the failure path.
                int result = new EcuApi().setDate(timeStr);
                if (result == 1) message.what = 3;
                else if (result == 2) message.what = 4;
                else message.what = 2;
                messageHandler.sendMessage(message);
            }
        }).start();
    }

    /**
     * Built in a field initializer without a Looper, so it binds to the main thread's looper, and
     * every case here runs on the UI thread.
     */
    private Handler messageHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(@NonNull Message msg) {
            switch (msg.what) {
                // Code 0: the UID read has finished and uidData is set.
                case 0:
                    handleUidData();
                    break;
                case 1:
                    // Code 1: addInverters succeeded. After a 300 ms pause the list is read again
                    // from the ECU, so it shows what the ECU now holds.
                    showToast(R.string.setting_success);
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        Thread.currentThread().interrupt();
                    }
                    loadUids();
                    break;
                case 2:
                    // Code 2: the clock or UID send failed, so loading is hidden and the connect
                    // dialog shown.
                    dismissLoading();
                    handleState("toWifiSetting");
                    showToast(R.string.setting_fail);
                    break;
                case 3:
                    // Code 3: the clock was set. After a 300 ms pause the UIDs captured in
                    // uidString are sent.
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        Thread.currentThread().interrupt();
                    }
                    sendUids();
                    break;
                case 4:
                    // Code 4: reply 2 from either EcuApi step leads to the connect dialog without
                    // a failure toast.
                    dismissLoading();
                    handleState("toWifiSetting");
                    break;
                case 5:
                    // Code 5 hides loading and shows the read-failure toast.
                    dismissLoading();
                    showToast(R.string.getting_fail);
                    break;
                case 6:
                    dismissLoading();
                    // Code 6: the ECU info read ended. A non-empty map stores the software version
                    // and opens the add/sync buttons; an empty map goes to the connect dialog.
                    if (!ecuInfo.isEmpty()) {
                        BaseApplication.setSoftwareVersion(String.valueOf(ecuInfo.get("software_version")));
                        handleState("addUIDs");
                        // The guide is skipped when the screen was resumed after another activity
                        // returned.
                        if (!returnedFromScan) showGuide();
                    } else handleState("toWifiSetting");
                    break;
            }
            return false;
        }
    });

    /**
     * Rewraps the digits in the manual-entry field into lines of 12 while text is being added.
     */
    static class UidTextWatcher implements TextWatcher {
        /**
         * Length of the text after the last handled change. Comparing it with the new length is
         * how added text is told from deleted text.
         */
        int lastLength = 0;
        private int cursorPos;
        EditText editText;
        boolean isAdding = false;

        public UidTextWatcher(EditText editText) {
            super();
            this.editText = editText;
        }

        /**
         * setText calls onTextChanged again, so lastLength must already be set before this runs.
         */
        private void setTextCursorAtEnd(StringBuffer str) {
            editText.setText(str.toString());
            editText.setSelection(str.length());

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            StringBuffer strBuf = new StringBuffer();
            // Any growth counts, whether typing one digit or pasting a block.
            isAdding = s.length() > lastLength;
            StringBuilder builder = new StringBuilder();
            char[] chars = s.toString().toCharArray();
            for (int i = 0; i < s.toString().length(); i++) {
                if (Character.isDigit(chars[i])) {
                    builder.append(chars[i]);
                }
            }
            String digits = builder.toString();
            String[] uids = new String[digits.length() / 12 + 1];
            String[] lines = s.toString().split("\n");
            // Up to 12 characters nothing is wrapped, and lastLength keeps its old value.
            if (isAdding && !(s.length() > 12)) return;
            if (isAdding && s.length() > 12) {
                // Only the digits are rewrapped, so spaces and letters are dropped once a reformat
                // happens; 13 digits become "123456789012\n3".
                char[] ch = digits.toCharArray();
                // break the digits into lines of 12
                for (int i = 0; i < digits.length(); i++) {
                    if (i != 0 && i % 12 == 0) {
                        strBuf.append("\n");
                    }
                    strBuf.append(ch[i]);
                }
                // reformat unless the first line that is not a multiple of 12 is at most 12 long
                boolean reformat = true;
                // The scan looks at the first non-empty line whose length is not a multiple of 12.
                // "123456789012\n1234" leaves text alone (4 is at most 12), while a 13-character
                // line forces a reformat; if all lines are multiples of 12, the reformat goes
                // ahead.
                for (int i = 0; i < lines.length; i++) {
                    if (lines[i].length() == 0) continue;
                    if (lines[i].length() % 12 == 0) continue;
                    if (lines[i].length() <= 12) {
                        reformat = false;
                    }
                    break;
                }
                if (reformat) {
                    // Setting lastLength to the new length first makes the nested onTextChanged
                    // from setText see no growth, so it records the length and does not reformat
                    // again.
                    lastLength = strBuf.length();
                    setTextCursorAtEnd(strBuf);
                } else lastLength = s.length();

            } else lastLength = s.length();
        }

        @Override
        public void afterTextChanged(Editable s) {
        }


        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // Works out where the cursor ends after the change; inserting 3 characters at position
            // 5 with nothing replaced gives 8.
            int diff = after - count;
            if (diff < 0) {// 删除
                if (after != 0) start += (count - after);
            } else {// 添加
                if (count == 0) start += after;
                else {
                    start += diff;
                }
            }

            // 获得光标位置
            cursorPos = start;

        }
    }

    /**
     * Second step of a sync, started by code 3 once the clock is set. It sends the UIDs captured
     * in uidString.
     */
    public void sendUids() {
        new Thread(new Runnable() {
            Message message = new Message();

            @Override
            public void run() {
                // Reply 1 maps to code 1 (toast and reload), 2 to code 4, and anything else to
                // code 2.
                int result = new EcuApi().addInverters(uidString);
                if (1 == result) message.what = 1;
                else if (2 == result) message.what = 4;
                else message.what = 2;
                messageHandler.sendMessage(message);
            }
        }).start();
    }

    /**
     * Runs on the main thread for code 0. A reply longer than 12 characters is stored and listed;
     * a shorter one triggers the ECU info read. A null or "fail" reply falls back to stored UIDs
     * or the unconnected dialog.
     */
    private void handleUidData() {
        pendingUids.clear();
        if (uidData != null && !uidData.equals("fail")) {
            // Called with the ecuId, 1 and 0 before the new rows from this reply are inserted.
            uidStore.updateVisibility(ecuId, 1, 0);
            // Up to 12 characters means no UID follows the leading 12, so this branch leaves
            // uidList as it is, including rows added by hand or scan.
            if (uidData.length() > 12) {
                uidList.clear();
                buttonLayout.setVisibility(View.GONE);
                // skip the first 12 characters, then read 12-digit UIDs
                for (int i = 0; i < (uidData.length() - 12) / 12; i++) {
                    Map<String, Object> newItem = new HashMap<>();
                    // Row i takes characters 12(i+1) to 12(i+2); a 36-character reply gives two
                    // UIDs, at 12–24 and 24–36.
                    newItem.put("uid", uidData.substring(12 * (i + 1), 12 * (i + 2)));
                    newItem.put("visible", 1);
                    newItem.put("ecu_id", ecuId);
                    pendingUids.add(newItem);
                }
                uidStore.insertUids(pendingUids);
                // The list shows what the database returns for this ECU after the insert, not the
                // parsed rows directly.
                uidList.addAll(uidStore.queryUids(ecuId, "from_ecu"));
            } else {
                // Loading stays visible here; code 6 hides it when the info read ends.
                new Thread(new Runnable() {
                    Message message = new Message();

                    @Override
                    public void run() {
                        ecuInfo = new EcuApi().getEcuInfo();
                        message.what = 6;
                        messageHandler.sendMessage(message);
                    }
                }).start();
            }
        } else handleState("unconnected");
        // These steps run on every path, including the unconnected one, so the count, check states
        // and refresh spinner always match uidList.
        uidNumberText.setText(R.string.uid_num);
        uidNumberText.append(": " + uidList.size());
        adapter.notifyDataSetChanged();
        if (uidList.size() > 0) selectAllCheckBox.setChecked(true);
        // Marks each row position as checked in the adapter's state map, so a sync right after
        // loading sends every listed UID.
        for (int i = 0; i < uidList.size(); i++) adapter.getCheckedStates().put(i, true);
        adapter.notifyDataSetChanged();
        if (refreshLayout.isRefreshing()) refreshLayout.finishRefresh();
        // When the ECU info read was started above, code 6 hides the loading once it is in.
        if (uidData == null || uidData.equals("fail") || uidData.length() > 12) dismissLoading();
    }

    /**
     * Starts a UID read. It is called from initView, pull-to-refresh and code 1, and its reply
     * always comes back as code 0.
     */
    private void loadUids() {
        new Thread(new Runnable() {
            Message message = new Message();

            @Override
            public void run() {
                uidData = new EcuApi().getInverterUids();
                message.what = 0;
                messageHandler.sendMessage(message);
            }
        }).start();
    }

    /**
     * Handles four states: "toWifiSetting" marks noconnect and asks to connect; "unconnected"
     * shows stored UIDs or a dialog leading to "toWifiSetting"; "showUIDs" lists stored UIDs
     * read-only; "addUIDs" opens the buttons and marks nouid.
     */
    private void handleState(String state) {
        switch (state) {
            case "toWifiSetting":
                connectState = "noconnect";
                showConnectDialog();
                break;
            case "unconnected":
                buttonLayout.setVisibility(View.GONE);
                // Stored UIDs for this ECU are enough to show a read-only list without prompting
                // for a connection.
                if (uidStore.queryUids(ecuId, "from_ecu").size() > 0) handleState("showUIDs");
                else {
                    DialogBuilder unconnectedDialog = new DialogBuilder(DiyIdManagementActivityByEcu.this).setMessage(R.string.arr_diy_ecunotcomparedetail)
                            .setMessageColor(R.color.dataText_ecu, false)
                            .setCancelable(false)
                            .setPositiveButton(MessageParser.getString(R.string.ok, ""), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    handleState("toWifiSetting");
                                }
                            });
                    unconnectedDialog.build().show();
                }
                break;
            case "showUIDs":
                buttonLayout.setVisibility(View.GONE);
                // Buttons are hidden, so the stored list cannot be edited in this state; the
                // caller's notify redraws it.
                uidList.clear();
                uidList.addAll(uidStore.queryUids(ecuId, "from_ecu"));
                break;
            case "addUIDs":
                buttonLayout.setVisibility(View.VISIBLE);
                connectState = "nouid";
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Set for any returning activity, so the guide does not show again on the resume that
        // follows.
        returnedFromScan = true;
        // The scanner signals added UIDs with result code 2, so other results add nothing.
        if (resultCode == 2) {
            if (requestCode == 2) {
                ArrayList<String> newUids = data.getStringArrayListExtra("scanUIDs");
                for (int i = 0; i < newUids.size(); i++) {
                    Map<String, Object> newItem = new HashMap<>();
                    newItem.put("uid", newUids.get(i));
                    // Scanned rows are marked 2 like typed ones and go to the ECU only through
                    // sync.
                    newItem.put("visible", 2);
                    uidList.add(newItem);
                }
            }
        }
    }

    /**
     * Cannot be cancelled: the user either opens Wi-Fi settings or closes it to the login screen.
     */
    private void showConnectDialog() {
        DialogBuilder connectDialog = new DialogBuilder(this, "CONNECTECU")
                .setCancelable(false)
                .setMessage(MessageParser.getString(R.string.ecu_unconnected, ""))
                .setPositiveButton(MessageParser.getString(R.string.connect_ecu, ""), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                        // Request code 0 is not checked in onActivityResult, but coming back still
                        // sets returnedFromScan and the resume reloads the list.
                        DiyIdManagementActivityByEcu.this.startActivityForResult(intent, 0);
                    }
                })
                .setCloseListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openActivity(LoginActivity.class);
                    }
                });
        connectDialog.build().show();
    }

    /**
     * Highlights the add, sync and next views in one guide page. It reads on-screen positions, so
     * it runs only once layout exists (here, from code 6).
     */
    private void showGuide() {
        int[] nextRect = getViewRect(actionBar.findViewById(R.id.tv_next), -20, -30, 20, 30);
        int[] addRect = getViewRect(findViewById(R.id.btn_add), 20, -30, -20, 0);
        int[] syncRect = getViewRect(findViewById(R.id.btn_sync), 20, -30, -20, 0);
        RectF topFocus = new RectF(nextRect[0], nextRect[1], nextRect[2], nextRect[3]);
        RectF middleFocus = new RectF(addRect[0], addRect[1], addRect[2], addRect[3]);
        RectF bottomFocus = new RectF(syncRect[0], syncRect[1], syncRect[2], syncRect[3]);
        // alwaysShow(true) shows the guide each time this is called, under label "1".
        Builder guide = NewbieGuide.with(this).alwaysShow(true).setLabel("1");
        // Tapping anywhere closes the page; each highlight is a rounded rectangle with radius 15.
        guide.addGuidePage(GuidePage.newInstance().setEverywhereCancelable(true)
                .addHighLight(middleFocus, HighLight.Shape.ROUND_RECTANGLE, 15)
                .addHighLight(bottomFocus, HighLight.Shape.ROUND_RECTANGLE, 15)
                .addHighLight(topFocus, HighLight.Shape.ROUND_RECTANGLE, 15)
                .setLayoutRes(R.layout.diy_idmanagement_guide));
        guide.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        setContentView(R.layout.activity_diy_id_management);
    }

    @Override
    public void onResume() {
        super.onResume();
        initView();
    }

    /**
     * Returns left, top, right, bottom in screen pixels with per-side offsets. A 50×40 view at
     * (100, 200) with 20, -30, -20, 0 gives [120, 170, 130, 240].
     */
    public int[] getViewRect(View view, int leftAdjustment, int topAdjustment, int rightAdjustment, int bottomAdjustment) {
        //左上右下
        int[] location = new int[2];
        int[] rect = new int[4];
        view.getLocationOnScreen(location);
        rect[0] = location[0] + leftAdjustment;
        rect[1] = location[1] + topAdjustment;
        rect[2] = location[0] + view.getWidth() + rightAdjustment;
        rect[3] = location[1] + view.getHeight() + bottomAdjustment;
        return rect;
    }

    /**
     * Order matters: ecuId is read before anything queries the store, and the refresh layout and
     * adapter exist before loadUids, whose handler uses both.
     */
    private void initView() {
        addButton = findView(R.id.btn_add);
        syncButton = findView(R.id.btn_sync);
        deleteButton = findView(R.id.btn_delete);
        uidNumberText = findView(R.id.tv_uid_number);
        copyButton = findView(R.id.btn_copy);
        selectAllCheckBox = findView(R.id.checkbox_all);
        recyclerView = findView(R.id.recyclerView);
        refreshLayout = findView(R.id.smart_refresh_layout);
        actionBar = findView(R.id.action_bar);
        buttonLayout = findView(R.id.linearlayout_button);
        actionBar.setNextNeed(true);
        actionBar.setNextName(R.string.ecu_guide_next);
        actionBar.setNextOnClickListener(new ActionBarByEcu.OnNextClickListener() {
            @Override
            public void onClick(View v) {
                // Moving on needs UIDs stored for this ECU. Otherwise connectState picks the hint,
                // and with connectState still "" the tap does nothing.
                List<Map<String, Object>> uids = uidStore.queryUids(ecuId, "from_ecu");
                if (uids.size() > 0) {
                    Bundle bundle = new Bundle();
                    bundle.putString("ecuId", ecuId);
                    openActivity(DiyUserSubmitActivityByEcu.class, bundle);
                } else if ("nouid".equals(connectState))
                    showTip(DiyIdManagementActivityByEcu.this, R.string.arr_diy_sync_uid_hint0);
                else if ("noconnect".equals(connectState)) {
                    DialogBuilder syncHintDialog = new DialogBuilder(DiyIdManagementActivityByEcu.this).setMessage(R.string.arr_diy_sync_uid_hint1)
                            .setMessageColor(R.color.dataText_ecu, false)
                            .setCancelable(false)
                            .setPositiveButton(MessageParser.getString(R.string.ok, ""), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    showConnectDialog();
                                }
                            });
                    syncHintDialog.build().show();
                }
            }
        });
        Bundle arg = getIntent().getExtras();
        // If the bundle exists but lacks "ecuId", getString returns null, which replaces the ""
        // default.
        if (arg != null && !arg.isEmpty()) ecuId = arg.getString("ecuId");
        addButton.setOnClickListener(clickListener);
        syncButton.setOnClickListener(clickListener);
        deleteButton.setOnClickListener(clickListener);
        selectAllCheckBox.setOnClickListener(clickListener);
        copyButton.setOnClickListener(clickListener);
        selectAllCheckBox.setChecked(false);
        // A new helper is made on each resume and is used by the handler and the next button.
        uidStore = new UidDatabase(this);
        maxUidCount = EcuSegmentHelper.getDefaultMaxUidCount();

        initRefreshLayout();
        initRecyclerView();
        showLoading(DiyIdManagementActivityByEcu.this);
        loadUids();
    }

    private void initRecyclerView() {
        // A span of 1 makes the grid a single column.
        recyclerView.setLayoutManager(new GridLayoutManager(this, 1));
        // The adapter gets the same uidList object, so rows added or cleared elsewhere in this
        // file show after a notify.
        adapter = new UidAdapter(this, uidList);
        recyclerView.setAdapter(adapter);
    }

    private void initRefreshLayout() {
        refreshLayout.setRefreshHeader(new ClassicsHeader(this));
        // Only pull-down refresh is used; handleUidData ends the spinner once the read returns.
        refreshLayout.setEnableLoadMore(false);
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout layout) {
                loadUids();
            }
        });
    }
}
