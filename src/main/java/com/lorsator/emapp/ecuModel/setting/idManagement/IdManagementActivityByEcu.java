/*
 * Lets the user keep a local list of 12-digit UIDs for an ECU, add them by camera scan or typed
 * input, delete or copy a selection, and send the selection to the ECU. On each resume, initViews
 * starts loadEcuId on a worker thread, and messageHandler code 0 then runs requestUidRefresh,
 * which merges the ECU's answer into UidDatabase and refills the list. A sync first runs
 * verifyEcuTime (code 3), then sendUidsToEcu, and a success (code 1) reloads from the ECU. The
 * worker threads write ecuIdResponse and rely on syncUids, and hand over to the main thread only
 * through messageHandler codes. displayedUids is the list instance the adapter draws from.
 */
package com.lorsator.emapp.ecuModel.setting.idManagement;

import android.Manifest;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import adapters.UidAdapter;

import cn.apsystems.ema.R;

import helper.EcuSegmentHelper;

import com.lorsator.emapp.ecuModel.base.BaseActivityByEcu;
import com.lorsator.emapp.ecuModel.myView.ActionBarByEcu;
import com.lorsator.emapp.apStorage.WorkSpaceFragment.GridProfileStorage.GridProfileActivityByStorage;

import db.UidDatabase;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import util.ApiConstants;

import helper.DialogBuilder;
import ecu.EcuApi;
import util.EcuManager;
import utils.MessageParser;

/**
 * Implements UidAdapter.SelectAllListener so the adapter, which is built with this activity, can
 * drive the select-all checkbox through setSelectAll.
 */
public class IdManagementActivityByEcu extends BaseActivityByEcu implements UidAdapter.SelectAllListener {
    private String logTag = "IdManagement";


    private Button addButton, syncButton, deleteButton, historyButton, helpButton,copyButton;
    private TextView uidNumberText;
    private CheckBox selectAllCheckBox;
    private ActionBarByEcu actionBar;
    private RecyclerView recyclerView;
    private UidAdapter adapter;
    /**
     * Replaced by EcuSegmentHelper.getDefaultMaxUidCount() in initViews and later by getMaxUidCount().
     */
    private int maxUidCount = 120; // Initial maximum UID count
    private UidDatabase database;
    /**
     * Key of the current ECU for every database row written here. It starts empty and is set only
     * in requestUidRefresh, from the first 12 characters of a non-empty ECU answer.
     */
    private String ecuId = "";
    /**
     * ecuIdResponse holds the raw answer of getInverterUids: null, "fail", or 12-character IDs run
     * together with the ECU's own ID first. syncUids holds the selection taken when Sync was
     * tapped, which sendUidsToEcu reads later on its worker thread.
     */
    private String ecuIdResponse, syncUids;
    /**
     * The same instance is handed to UidAdapter in setupRecyclerView, so every refresh clears and
     * refills it in place. Assigning a new list would leave the adapter showing the old one.
     */
    private List<Map<String, Object>> displayedUids = new ArrayList<>(); // List of UIDs for display
    /**
     * Scratch list of row maps that is rebuilt before each removeUids or insertUids call.
     */
    private List<Map<String, Object>> pendingUids = new ArrayList<>(); // List of UIDs to be stored
    private List<Map<String, Object>> uidCache = new ArrayList<>();
    private List<Map<String, Object>> uidBatch = new ArrayList<>();
    /**
     * One listener for every button and the select-all checkbox, dispatched on the clicked view's
     * id.
     */
    private View.OnClickListener buttonClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            DialogBuilder builder ;
            switch (view.getId()) {
                case R.id.btn_add:
                    // Bottom sheet with two items: position 0 starts the camera scan and position
                    // 1 opens the manual input dialog.
                    builder = new DialogBuilder(IdManagementActivityByEcu.this, "BOTTOM").setCancelable(false)
                            .setNegativeButton(MessageParser.getString(R.string.cancel, ""), null)
                            .setItems(new String[] { getResources().getString(R.string.ecu_uid_scan) , getResources().getString(R.string.ecu_uid_input)} ,new AdapterView.OnItemClickListener() {
                                        @Override
                                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                            if (position == 0) {
                                                // Taken before the permission prompt, so the scan
                                                // screen receives the UIDs already listed under the
                                                // key "uidNumber".
                                                final ArrayList<String> uidNumbers = adapter.getAllUids();
                                                Log.d(logTag, "\u8FDB\u5165\u6444\u50CF\u5934\u95EE\u8BE2");
                                                requestPermission(Manifest.permission.CAMERA, new PermissionCallback() {
                                                    @Override
                                                    public void onResult(boolean isGranted) {
                                                        if (isGranted) {
                                                            Log.d(logTag, "\u8FDB\u5165\u6444\u50CF\u5934\u6743\u9650");
                                                            Bundle idBundle = new Bundle();
                                                            idBundle.putStringArrayList("uidNumber", uidNumbers);
                                                            openActivity(IdScanActivityByEcu.class, idBundle);
                                                        } else {
                                                            Log.e(logTag, "\u626B\u7801\u62CD\u7167\u6216\u65E0\u6CD5\u6B63\u5E38\u4F7F\u7528");
                                                        }
                                                    }
                                                });
                                            } else if (position == 1) {
                                                showManualInputDialog();
                                            }

                                        }
                                    }
                            );
                    builder.build().show();

                    break;
                case R.id.btn_sync:
                    // The adapter returns the selected UIDs run together with no separator, so
                    // length / 12 gives the count.
                    syncUids = adapter.getSelectedUids();
                    if (syncUids.isEmpty()) {
                        // With nothing selected, an empty list leads to a confirmation that still
                        // calls verifyEcuTime, so an empty syncUids is sent on. A non-empty list
                        // with no selection only shows a tip.
                        if (adapter.getUidList().isEmpty()) {
                            new DialogBuilder(IdManagementActivityByEcu.this)
                                    .setMessage(R.string.id_clear_alert)
                                    .setMessageColor(R.color.dataText_ecu, false)
                                    .setCancelable(true)
                                    .setPositiveButton(MessageParser.getString(R.string.ok, ""), new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                        verifyEcuTime();
                                        }
                                    })
                                    .setNegativeButton(MessageParser.getString(R.string.cancel, ""), null)
                                    .build()
                                    .show();
                        } else {
                            showTip(IdManagementActivityByEcu.this, R.string.id_selected);
                        }
                    } else {
                        if (syncUids.isEmpty()) {
                            showTip(IdManagementActivityByEcu.this, getResources().getString(R.string.id_selected));
                        } else {
                            // Any UID string rejected by EcuSegmentHelper.checkUids stops the sync
                            // here, before the count limit is checked.
                            if (!EcuSegmentHelper.checkUids(syncUids, IdManagementActivityByEcu.this)) {
                                return;
                            }
                            List<String> uids = new ArrayList<String>();
                            // Integer division drops a trailing partial chunk; for example, 30
                            // characters yield 2 UIDs and the last 6 characters are ignored.
                            for (int i = 0; i < syncUids.length() / 12; i++) {
                                uids.add(syncUids.substring(12 * i, 12 * (i + 1)));
                            }
                            // The limit depends on the UIDs themselves, so maxUidCount is
                            // recomputed from this selection before the size check.
                            maxUidCount = EcuSegmentHelper.getMaxUidCount(uids);
                            if (uids.size() > maxUidCount) {
                                showTip(IdManagementActivityByEcu.this, EcuSegmentHelper.getLimitMessage(IdManagementActivityByEcu.this, maxUidCount));
                                return;
                            }

                            builder = new DialogBuilder(IdManagementActivityByEcu.this)
                                    .setMessage(getResources().getString(R.string.confirm_sync) + Integer.toString(syncUids.length() / 12) +
                                            getResources().getString(R.string.confirm_sync2))
                                    .setMessageColor(R.color.dataText_ecu, false)
                                    .setCancelable(true)
                                    .setPositiveButton(MessageParser.getString(R.string.ok, ""), new View.OnClickListener() {

                                        public void onClick(View view) {
                                            verifyEcuTime();
                                        }
                                    })
                                    .setNegativeButton(MessageParser.getString(R.string.cancel, ""), null);
                            builder.build().show();
                        }
                    }

                    break;
                case R.id.btn_delete:
                    // Both the count and the UID string are captured when the dialog opens, so the
                    // confirmation deletes exactly what was selected at that moment.
                    final String uidNumber = Integer.toString(adapter.getSelectedUids().length() / 12);
                    final String selectedUids = adapter.getSelectedUids();//delete from db
                    builder = new DialogBuilder(IdManagementActivityByEcu.this)
                            .setMessage(getResources().getString(R.string.confirm_delete) + uidNumber +
                                    getResources().getString(R.string.confirm_delete2))
                            .setMessageColor(R.color.dataText_ecu, false)
                            .setCancelable(true)
                            .setPositiveButton(MessageParser.getString(R.string.ok, ""), new View.OnClickListener() {
                                public void onClick(View view) {
                                    displayedUids.clear();
                                    pendingUids.clear();

                                    // Each selected UID becomes a row keyed by the current ecuId
                                    // with visible 0, and the whole batch goes to removeUids.
                                    for (int i = 0; i < selectedUids.length() / 12; i++) {
                                        Map<String, Object> map = new HashMap<String, Object>();
                                        map.put("uid", selectedUids.substring(12 * i, 12 * (i + 1)));
                                        map.put("ecu_id", ecuId);
                                        map.put("visible", 0);
                                        pendingUids.add(map);
                                    }
                                    database.removeUids(pendingUids);
                                    // The query mode follows the last ECU answer: "display" when
                                    // the ECU returned a list, "display_noecuid" when the answer
                                    // was null or "fail".
                                    if (ecuIdResponse != null && !ecuIdResponse.equals("fail")){
                                        displayedUids.addAll(database.queryUids(ecuId, "display"));
                                    } else {
                                        displayedUids.addAll(database.queryUids(ecuId, "display_noecuid"));
                                    }

                                    // The adapter sees the new rows because displayedUids is the
                                    // list it was built with.
                                    adapter.notifyDataSetChanged();
                                    uidNumberText.setText(R.string.uid_num);
                                    uidNumberText.append(": " + displayedUids.size());
                                    // Select-all is cleared because the remaining rows were not
                                    // picked.
                                    selectAllCheckBox.setChecked(false);
                                }
                            })
                            .setNegativeButton(MessageParser.getString(R.string.cancel, ""), null);
                    builder.build().show();
                    break;

                case R.id.btn_help://help
                    showTip(IdManagementActivityByEcu.this,"FAQ");
                    break;

                case R.id.btn_history:
                    openActivity(IdHistoryActivityByEcu.class);
                    break;
                case R.id.btn_copy:
                    String copyUids = adapter.getSelectedUids();
                    if (copyUids.length() == 0) {
                        showTip(IdManagementActivityByEcu.this,R.string.not_selecte_uid);
                    } else {
                        String uidShow = "";
                        // Each UID goes on its own line with a trailing newline; for example, 24
                        // selected digits give two lines of 12.
                        for (int i = 0; i < copyUids.length() / 12; i++) {
                            uidShow+=copyUids.substring( 12 * i, 12 * (i + 1) )+"\n";
                        }
                        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                        clipboard.setPrimaryClip(ClipData.newPlainText("copyUids",uidShow));
                        showToast(getResources().getString(R.string.copy_to_clipboard));
                    }
                    break;
                case R.id.checkbox_all:
                    // The checkbox has already toggled by the time the click arrives, so its new
                    // state is pushed to every row.
                    if(selectAllCheckBox.isChecked()) {
                        adapter.setAllChecked(true);
                    }else
                    {
                        adapter.setAllChecked(false);
                    }
                    break;
            }
        }
    };

    /**
     * Runs the ECU call off the main thread, stores the answer in ecuIdResponse and posts code 0
     * so that requestUidRefresh touches the views on the handler's thread.
     */
    private void loadEcuId() {//get ECUID
        new Thread(new Runnable() {
            // Each call builds its own Runnable and therefore its own Message, so no Message
            // object is sent twice.
            Message message = new Message();

            @Override
            public void run() {
                ecuIdResponse = new EcuApi().getInverterUids(); //get ecu id
                message.what = 0;
                messageHandler.sendMessage(message);
            }
        }).start();
    }

    /**
     * A one-column grid, so UIDs appear one per row.
     */
    private void setupRecyclerView() {
        recyclerView.setLayoutManager(new GridLayoutManager(this, 1));
        adapter = new UidAdapter(this, displayedUids);
        recyclerView.setAdapter(adapter);

    }

    /**
     * Called from onResume, so each time the screen comes back, including after the scan screen,
     * views are looked up again, a new adapter and database are created and the ECU list is
     * reloaded.
     */
    private void initViews() {
        addButton = findView(R.id.btn_add);
        syncButton = findView(R.id.btn_sync);
        deleteButton = findView(R.id.btn_delete);
        historyButton = findView(R.id.btn_history);
        helpButton = findView(R.id.btn_help);
        uidNumberText = findView(R.id.tv_uid_number);
        copyButton = findView(R.id.btn_copy);
        selectAllCheckBox = findView(R.id.checkbox_all);
        recyclerView = findView(R.id.recyclerView);
        actionBar = findView(R.id.action_bar);
        Bundle bundle = getIntent().getExtras();
        // Bundles that are null or empty leave the action bar's Next setting as it is.
        if (bundle != null && !bundle.isEmpty()) {
            // Only when opened from the setup guide does the action bar show Next, which leads to
            // GridProfileActivityByStorage.
            if("setupGuide".equals(bundle.getString("From"))){
                actionBar.setNextNeed(true);
                actionBar.setNextName(R.string.ecu_guide_next);
                // The activity is registered with EcuManager only on the setup-guide path.
                EcuManager.getInstance().addActivity(this);
                actionBar.setNextOnClickListener(new ActionBarByEcu.OnNextClickListener() {
                    @Override
                    public void onClick(View v) {
                        Bundle bundle = new Bundle();
                        bundle.putString("From","setupGuide");
                        openActivity(GridProfileActivityByStorage.class,bundle);
                    }
                });
            }else{
                actionBar.setNextNeed(false);
            }
        }

        addButton.setOnClickListener(buttonClickListener);
        syncButton.setOnClickListener(buttonClickListener);
        deleteButton.setOnClickListener(buttonClickListener);
        historyButton.setOnClickListener(buttonClickListener);
        helpButton.setOnClickListener(buttonClickListener);
        selectAllCheckBox.setOnClickListener(buttonClickListener);
        copyButton.setOnClickListener(buttonClickListener);
        selectAllCheckBox.setChecked(false);

        database = new UidDatabase(this);
        // Cleared before the new adapter is attached, so the screen starts empty until
        // requestUidRefresh fills it.
        displayedUids.clear();

        // Reset to the default on each resume; the sync and manual-add paths then recompute it
        // from the UIDs actually checked.
        maxUidCount = EcuSegmentHelper.getDefaultMaxUidCount();
        setupRecyclerView();
        // This loading indicator is dismissed at the end of requestUidRefresh.
        showLoading(this);
        loadEcuId();
    }

    /**
     * Opens a full-width dialog for typed or pasted UIDs, keeps only their digits, checks the
     * total count against the limit, and inserts the UIDs that are not already stored with visible
     * 2.
     */
    private void showManualInputDialog() {
        View view = LayoutInflater.from(this).inflate(R.layout.id_manual_dialog_edittext, null);
        final Dialog dialog = new Dialog(this, R.style.dialog_soft_input);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The no-title feature is requested before the content view is set, as Android requires
        // for window features.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.show();
        dialog.setCancelable(false);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams param = window.getAttributes();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // The dialog is stretched to the display width in pixels.
        param.width=displayMetrics.widthPixels;
        window.setAttributes(param);
        window.setContentView(view);

        final EditText editText = view.findViewById(R.id.et_obj);
        Button btnAddOk = view.findViewById(R.id.btn_addok);
        ImageView ivDialogClose = view.findViewById(R.id.iv_dialogclose);

        // The watcher reflows the input into lines of 12 digits while the user types.
        editText.addTextChangedListener(new UidInputWatcher(editText));

        ivDialogClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        btnAddOk.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                // Only digits are kept, so the newlines added by UidInputWatcher, and any other
                // separators, are dropped before the text is split into 12-digit chunks.
                StringBuffer raw = new StringBuffer();
                for (int i = 0; i < editText.getText().toString().length(); i++) {
                    char ch = editText.getText().toString().charAt(i);
                    if (Character.isDigit(ch)) {
                        raw.append(ch);
                    }
                }

                if(!EcuSegmentHelper.checkUids(raw.toString(),IdManagementActivityByEcu.this)){
                    return;
                }

                // The limit is checked against the listed UIDs plus the new ones; for example, 100
                // listed and 30 typed gives 130 to compare with maxUidCount, whether or not some
                // are duplicates.
                List<String> uids = new ArrayList<String>();
                uids.addAll(adapter.getAllUids());
                for (int i = 0; i < raw.length() / 12; i++) {
                    uids.add(raw.substring(12 * i, 12 * (i + 1)));
                }

                maxUidCount = EcuSegmentHelper.getMaxUidCount(uids);

                if (uids.size() > maxUidCount) {
                    new DialogBuilder(IdManagementActivityByEcu.this)
                            .setMessage(EcuSegmentHelper.getLimitMessage(IdManagementActivityByEcu.this, maxUidCount))
                            .setCancelable(false)
                            .setPositiveButton(MessageParser.getString(R.string.ok, ""), null)
                            .build()
                            .show();

                    return;
                }
                // The dialog closes only after the checks pass, so a rejected entry can still be
                // edited.
                dialog.dismiss();
                final List<Map<String, Object>> newUids = new ArrayList<Map<String, Object>>();
                // This local list shadows the field of the same name and holds one row at a time
                // for the isNotStored check.
                List<Map<String, Object>> uidBatch = new ArrayList<Map<String, Object>>();
                String[] uidString = new String[raw.length() / 12];
                for (int i = 0; i < raw.length() / 12; i++) {
                    uidString[i] = raw.substring(12 * i, 12 * (i + 1));
                }
                displayedUids.clear();
                for (int i = 0; i < uidString.length; i++) {
                    uidBatch.clear();
                    Map<String, Object> map = new HashMap<String, Object>();
                    map.put("uid", uidString[i]);
                    // Rows added by hand get visible 2, rows from the ECU get 1 and deleted rows
                    // get 0.
                    map.put("visible", 2);
                    map.put("ecu_id", ecuId);
                    uidBatch.add(map);
                    if (database.isNotStored(uidBatch)) {
                        newUids.add(map);
                    }
                }
                // warn when existing ids were skipped
                if (newUids.size()<uidString.length) {
                    showToast(R.string.ignore_existing_id);
                }
                // Only the UIDs not yet stored are inserted; the list is then reloaded with the
                // same query mode rule as in delete.
                database.insertUids(newUids);
                if (ecuIdResponse != null && !ecuIdResponse.equals("fail")){
                    displayedUids.addAll(database.queryUids(ecuId, "display"));
                } else {
                    displayedUids.addAll(database.queryUids(ecuId, "display_noecuid"));
                }
                uidNumberText.setText(R.string.uid_num);
                uidNumberText.append(": " + displayedUids.size());
                // Every row, old and new, ends up checked after a manual add.
                adapter.setAllChecked(true);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets the layout extend under the status bar.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        setContentView(R.layout.activity_id_management_by_ecu); //set the view
    }

    @Override
    public void onResume() {
        super.onResume();
        // All view setup and loading happen here rather than in onCreate, so they repeat on every
        // resume.
        initViews();
    }

    /**
     * Called from the adapter. setChecked does not fire the OnClickListener, so this changes the
     * checkbox without running the checkbox_all case.
     */
    public void setSelectAll(Boolean isChecked) {
        selectAllCheckBox.setChecked(isChecked);
    }

    /**
     * Created while the activity is being constructed, so it runs on that thread's looper. Codes:
     * 0 means the ECU answer is ready, 1 means the sync succeeded, 3 means the ECU time was set,
     * and 2 and 4 are failures from setDate or addInverters.
     */
    private Handler messageHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(@NonNull Message message) {
            switch (message.what) {
                case 0://ECU id loaded
                    requestUidRefresh();
                    break;
                case 1://OK
                    showToast(R.string.setting_success);
                    try {
                        // Waits 300 ms on this thread before asking the ECU for its list again.
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        // Restores the interrupt flag that the caught exception cleared.
                        Thread.currentThread().interrupt();
                    }
                    loadEcuId();
                    break;
                case 2://failure
                    dismissLoading();
                    showToast(R.string.setting_fail);
                    break;
                case 3://time set, send the uids
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        Thread.currentThread().interrupt();
                    }
                    // The UIDs are sent only after the ECU has accepted the time.
                    sendUidsToEcu();
                    break;
                case 4: 
                    dismissLoading();
                    showToast(R.string.ecunotcomparedetail);
                    break;
                case 5: 
                    dismissLoading();
                    showToast(R.string.getting_fail);
                    break;
                default:
                    break;
            }
            // Returning false also lets Handler's own handleMessage run after this callback.
            return false;
        }
    });

    /**
     * Picks the source for the list from ecuIdResponse. Null or "fail" shows the rows stored
     * without an ECU ID plus a toast. A non-empty answer replaces the ECU-sourced rows and shows
     * this ECU's rows. An empty answer reruns the update and query with the current ecuId and an
     * empty insert.
     */
    private void requestUidRefresh() {//Obtain the uid and merge into the database
        displayedUids.clear();
        pendingUids.clear();
        int i;
        if (ecuIdResponse == null) {//no response
            displayedUids.addAll(database.queryUids(ecuId, "display_noecuid"));
            showToast(R.string.ecunotcomparedetail);
        } else if (ecuIdResponse.equals("fail")) {
            displayedUids.addAll(database.queryUids(ecuId, "display_noecuid"));
            showToast(R.string.getting_fail);
        } else if (!ecuIdResponse.isEmpty()) {//get the first uid as ecuid
            // For example, a 36-character answer gives ecuId from characters 0–12 and (36 − 12) /
            // 12 = 2 UIDs from 12–24 and 24–36.
            ecuId = ecuIdResponse.substring(0, 12);
            displayedUids.clear();
            for (i = 0; i < (ecuIdResponse.length() - 12) / 12; i++) {
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("uid", ecuIdResponse.substring(12 * (i + 1), 12 * (i + 2)));
                map.put("visible", 1);
                map.put("ecu_id", ecuId);
                pendingUids.add(map);
            }
            // Runs before the insert, so it acts on rows kept from earlier loads and not on the
            // rows just built with visible 1.
            database.updateVisibility(ecuId, 1, 0);
            database.insertUids(pendingUids);
            displayedUids.addAll(database.queryUids(ecuId, "display"));
        } else {
            database.updateVisibility(ecuId, 1, 0);
            database.insertUids(pendingUids);
            displayedUids.addAll(database.queryUids(ecuId, "display"));
        }
        uidNumberText.setText(R.string.uid_num);
        uidNumberText.append(": " + displayedUids.size());
        adapter.notifyDataSetChanged();
        // Select-all is ticked only when there is at least one row.
        if (displayedUids.size()>0) {
            selectAllCheckBox.setChecked(true);
        }
        // Every row index is marked checked in the adapter's state map, so a fresh load starts
        // fully selected.
        for (int row=0;row<displayedUids.size();row++) {
            adapter.getCheckedStates().put(row,true);
        }
        adapter.notifyDataSetChanged();
        // Closes the loading indicator opened in initViews or verifyEcuTime.
        dismissLoading();
    }

    /**
     * First step of a sync: sets the ECU clock to the phone's time on a worker thread. Only code 3
     * leads on to sendUidsToEcu.
     */
    public void verifyEcuTime() {
        // 14 digits, year down to seconds. Locale.US is used unless ApiConstants.useDefaultLocale
        // is set.
        SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyyMMddHHmmss",ApiConstants.useDefaultLocale?Locale.getDefault(): Locale.US);
        final String strDate = sDateFormat.format(new java.util.Date(
                System.currentTimeMillis()));
        // Code 2 or 4 dismisses this indicator; after a success, the indicator stays up until the
        // reload in requestUidRefresh ends.
        showLoading(this);
        new Thread(new Runnable() {
            Message message = new Message();

            @Override
            public void run() {
                // setDate result: 1 goes on to send the UIDs (code 3), 2 maps to code 4, anything
                // else to code 2.
                int setCode = new EcuApi().setDate(strDate);
                if (setCode == 1) {
                    message.what = 3;
                } else if(setCode == 2) {
                    message.what = 4;
                } else{
                    message.what = 2;
                }
                messageHandler.sendMessage(message);
            }
        }).start();
    }

    /**
     * Sends the syncUids captured at the Sync tap. Code 1 starts a reload from the ECU, a result
     * of 2 is reported as code 4, and any other result as code 2.
     */
    public void sendUidsToEcu() {//send the uid
        new Thread(new Runnable() {
            Message message = new Message();

            @Override
            public void run() {
                int setCode = new EcuApi().addInverters(syncUids);
                if (1 == setCode) {
                    //ok
                    message.what = 1;
                } else if (2 == setCode) {
                    message.what = 4;
                } else {
                    message.what = 2;
                }
                messageHandler.sendMessage(message);
            }
        }).start();
    }

    // splits typed or pasted digits into lines of 12
    static class UidInputWatcher implements TextWatcher {
        EditText editText;
        private int cursorPos;
        /**
         * Text length recorded after the last change this watcher finished handling; a longer
         * current text counts as an insertion.
         */
        int previousLength = 0;
        boolean isInserting = false;

        public UidInputWatcher(EditText editText) {
            this.editText = editText;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // track the cursor position after the change
            if (after - count < 0) {
                if (after != 0) {
                    cursorPos = start + count - after;
                } else {
                    cursorPos = start;
                }
            } else if (count == 0) {
                cursorPos = start + after;
            } else {
                cursorPos = start + after - count;
            }
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            StringBuffer value = new StringBuffer();
            String uidString;
            isInserting = s.length() > previousLength;
            StringBuilder digits = new StringBuilder();
            for (int i = 0; i < s.toString().length(); i++) {
                char ch = s.toString().charAt(i);
                if (Character.isDigit(ch)) {
                    digits.append(ch);
                }
            }
            uidString = digits.toString();

            String[] uids = new String[uidString.length() / 12 + 1];
            String[] lines = s.toString().split("\n");
            boolean fitFlag = true;
            // For example, pasting 15 digits on one line gives "123456789012\n345"; the line has
            // length 15, which is over 12, so the text is replaced.
            if (isInserting && s.length() > 12) {
                for (int i = 0; i < uidString.length(); i++) {
                    char ch = uidString.charAt(i);
                    if (i != 0) {
                        if (i % 12 == 0) {
                            value.append("\n");
                        }
                    }
                    value.append(ch);
                }
                // reformat unless the first line that is not a multiple of 12 is at most 12 long
                for (String id : lines) {
                    // Empty lines and full 12-digit lines are skipped; if every line is skipped,
                    // fitFlag stays true and the text is reflowed.
                    if (id.length() == 0 || id.length() % 12 == 0) {
                        continue;
                    }
                    // For example, after "123456789012\n", typing "3" leaves a second line of
                    // length 1, so nothing is reflowed and the user keeps typing on that line.
                    fitFlag = id.length() > 12;
                    break;
                }
                if (fitFlag){
                    // previousLength is set before setText because setText calls this method
                    // again; the new text then matches previousLength, counts as no insertion and
                    // does not reflow again.
                    previousLength = value.length();
                    editText.setText(value.toString());
                    // The cursor goes to the end of the reflowed text.
                    editText.setSelection(value.length());
                    return;
                }
            } else if (isInserting) {
                // A short insertion returns without updating previousLength, so it keeps the
                // length recorded at the last reflow or deletion.
                return;
            }
            // Deletions and insertions that were not reflowed record the current length for the
            // next comparison.
            previousLength = s.length();
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }
}
