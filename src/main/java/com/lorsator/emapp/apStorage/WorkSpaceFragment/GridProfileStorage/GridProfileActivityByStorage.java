/*
 * Shows the parameters of one grid profile, lets the user edit and send them to the ECU, and
 * exports rows chosen in the list to an .xls file. The profile is chosen through a continent,
 * country and profile cascade. On every resume, parameter rows are reread from a JSON file into
 * allParams, the cascade lists are rebuilt from a second JSON file, and a worker thread queries
 * the ECU. Worker threads store the reply in the shared queryResult field and post a message. Its
 * what code (0 first read, 1 send, 2 reread after a send) picks the branch in messageHandler,
 * which runs on the main thread. filterParameters copies the rows whose tyCode equals profileCode
 * into filteredParams, the list the adapter shows. It has to run again after profileCode changes
 * or allParams values change.
 */
package com.lorsator.emapp.apStorage.WorkSpaceFragment.GridProfileStorage;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import cn.apsystems.ema.R;

import com.lorsator.emapp.BaseApplication;
import com.lorsator.emapp.apStorage.bean.GridProfileToExcelBean;
import com.lorsator.emapp.ecuModel.base.BaseActivityByEcu;
import com.lorsator.emapp.ecuModel.bean.GridProfileBean;
import com.lorsator.emapp.ecuModel.myView.ActionBarByEcu;
import com.lorsator.emapp.ecuModel.setting.network.WlanNetworkActivityByEcu;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;

import adapter.ParameterAdapter;
import excel.ExcelExporter;
import resources.ColorUtil;
import pickerbuilder.OptionsPickerBuilder;
import pickerlistener.OnOptionSelectedListener;
import pickerlistener.OnPickerLayoutListener;
import pickerview.OptionsPickerView;
import util.DateUtils;
import helper.DialogBuilder;
import ecu.EcuApi;
import util.EcuManager;
import utils.MessageParser;
import util.ValueUtils;

/**
 * The fields below are shared by the click listeners, the worker threads and messageHandler; the
 * threads write only queryResult, and everything else is touched on the main thread.
 */
public class GridProfileActivityByStorage extends BaseActivityByEcu implements ParameterAdapter.EditListener {
    private ListView listView;
    private Button defaultButton;
    private Button updateButton;
    private TextView continentText;
    private TextView countryText;
    private TextView profileText;
    private ParameterAdapter gridProfileAdapter;
    private OptionsPickerView pickerView;
    private ActionBarByEcu actionBar;
    private LinearLayout selectProfileLayout;

    /**
     * Each map is one parameter row keyed by column name. backupParams receives the very same map
     * objects, so a value written into a row through allParams is also seen through backupParams.
     */
    private List<Map<String, Object>> allParams = new ArrayList<>();
    private List<Map<String, Object>> backupParams = new ArrayList<>();
    /**
     * The adapter is built over this list object, so filterParameters refills it in place instead
     * of replacing it.
     */
    private List<Map<String, Object>> filteredParams = new ArrayList<>();
    /**
     * The first map's "ty" entry holds either a grid type number or a status string such as
     * "error_ecuid" or "set_success". Its other keys are parameter codes mapped to values.
     */
    private List<Map<String, Object>> queryResult;
    /**
     * Stays empty for read requests; the save button replaces it with the adapter's selected rows
     * before a send thread reads it.
     */
    private List<Map<String, Object>> selectedItems;

    /**
     * Used in the export file name and shown in the profile label after a selection.
     */
    private String profileName = "00"; // Grid profile item
    /**
     * Compared as an exact string with each row's tyCode, so before any selection only rows with
     * tyCode "0" would be shown.
     */
    private String profileCode = "0"; // Grid profile code

    private Boolean modified = false; // Whether the parameter list has been modified
    private Boolean autoSwitch = true; // Cleared when the ECU reports a non-zero grid type

    // Continent/Country/Grid profile cascading data structure
    private Map<String, String> codeToName = new HashMap<>();
    /**
     * Indexed by continent; countryNames[c] lists that continent's countries.
     */
    private List<String> continentNames = new ArrayList<>();
    /**
     * Flat list per continent of every profile name across all its countries, in file order.
     */
    private List<List<String>> profileNamesByContinent = new ArrayList<>();
    private List<List<String>> countryNames = new ArrayList<>();
    /**
     * profileNamesByCountry[c][k] and profileCodes[c][k] have the same shape, so the three picker
     * indices address a name and its code at the same place.
     */
    private List<List<List<String>>> profileNamesByCountry = new ArrayList<>();
    private List<List<List<String>>> profileCodes = new ArrayList<>();
    /**
     * One bean per profile, carrying codes, names and the three wheel positions, so a type number
     * reported by the ECU can be turned back into picker positions.
     */
    private List<GridProfileBean> profileBeans = new ArrayList<>();

    /**
     * Wheel positions restored each time the picker opens; set either by a picker selection or by
     * the type the ECU reports.
     */
    private int profileIndex = 0;
    private int countryIndex = 0;
    private int continentIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Only the layout is set here; views are looked up in initView, which onResume calls.
        super.onCreate(savedInstanceState);

        // Lets the content lay out behind the status bar.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        //软键盘弹出时平移界面
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        setContentView(R.layout.activity_grid_profile);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes the back press so exitPage can ask before leaving with unsaved edits; returning
        // true stops the default finish.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            exitPage();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onResume() {
        // Both steps run on every resume, so coming back to this screen replaces the rows in
        // allParams with fresh maps from the file and queries the ECU again.
        super.onResume();

        // Read the_[standard parameters]_json data from the file
        loadParameters();

        //Initialize page elements
        initView();
    }

    /**
     * Exit interface logic
     */
    private void exitPage() {
        // With unsaved edits, only OK finishes the activity; Cancel keeps the page open with its
        // edits.
        if (modified) {//Whether the parameter list has been modified (not yet saved)
            new DialogBuilder(GridProfileActivityByStorage.this)
                    .setMessage(R.string.not_save_exit)
                    .setMessageColor(R.color.dataText_ecu, false)
                    .setCancelable(false)
                    .setNegativeButton(getResString(R.string.cancel), null)//Cancel
                    .setPositiveButton(getResString(R.string.ok), new View.OnClickListener() {//Determine
                        @Override
                        public void onClick(View v) {
                            GridProfileActivityByStorage.this.finish();
                        }
                    }).build().show();
        } else {
            finish();
        }
    }

    /**
     * Set the logic when the modification status is updated
     *
     * @param modified Whether it has been modified (needs to be saved)
     */
    public void setModified(Boolean modified) {
        // Set to true by the reset button and to false after the ECU confirms a successful send.
        this.modified = modified;
    }

    /**
     * Query the parameter list according to the grid parameter type code
     */
    private void filterParameters() {
        // Uses exact string equality, unlike applyQueryResult, which compares numerically. For
        // example, profileCode "3" keeps rows whose tyCode column is "3" but not "03".
        filteredParams.clear();
        for (int i = 0; i < allParams.size(); i++) {
            //Distribute according to the grid parameter type code
            if (allParams.get(i).get("tyCode").equals(profileCode)) {
                filteredParams.add(allParams.get(i));
            }
        }
        // The adapter holds filteredParams itself, so it must be told to redraw after the list is
        // refilled.
        gridProfileAdapter.refresh();
    }

    /**
     * Load Continent/Country/Grid Profile cascading data
     */
    private void loadAreaConfig() {
        //Cascade data
        continentNames.clear();
        countryNames.clear();
        profileNamesByCountry.clear();
        profileNamesByContinent.clear();
        //Map the code of the grid parameters with the name
        codeToName.clear();
        profileCodes.clear();
        // Any exception (missing file, malformed JSON, a missing first entry) is printed, and the
        // lists keep whatever was added before the failure.
        try {
            //Convert to list from JSON data
            List<Map<String, String>> configs = ValueUtils.jsonToList(ValueUtils.readJsonFile("gridProfileAreaConfig_storage.json"));
            //Continents of the first configuration entry
            List<Map<String, String>> continents = ValueUtils.jsonToList(configs.get(0).get("continents"));
            // continentPos, countryPos and profilePos are each item's position within its parent
            // list. They are stored in the bean so that a code reported by the ECU can restore the
            // picker wheels.
            int continentPos = 0; //Continent data index
            // Example: a continent with country A (profiles P, Q) and country B (profile R) gives
            // countryNames[c] = [A, B], profileNamesByCountry[c] = [[P, Q], [R]] and
            // profileNamesByContinent[c] = [P, Q, R]. R's bean gets profilePos 0 and countryPos 1.
            for (Map<String, String> continent : continents) {
                //The name of the continent
                continentNames.add(continent.get("name"));
                //Export to country data
                List<Map<String, String>> areas = ValueUtils.jsonToList(continent.get("areas"));
                //Temporarily store country names
                List<String> countryName = new ArrayList<>();
                //Temporarily store grid profile names per country
                List<List<String>> countryProfileNames = new ArrayList<>();
                //Temporarily store grid profile codes per country
                List<List<String>> countryProfileCodes = new ArrayList<>();
                //All grid profile names of the continent
                List<String> continentProfileNames = new ArrayList<>();
                // Restarts at 0 for each continent, matching the second picker wheel, which lists
                // only the chosen continent's countries.
                int countryPos = 0; //Country data index
                for (Map<String, String> area : areas) {
                    //Name of country
                    countryName.add(area.get("name"));
                    //Export grid parameter data
                    List<Map<String, String>> gridProfile = ValueUtils.jsonToList(area.get("gridProfiles"));
                    List<String> areaProfileNames = new ArrayList<>();
                    List<String> areaProfileCodes = new ArrayList<>();
                    // Restarts at 0 for each country, matching the third wheel's index within that
                    // country's profile list.
                    int profilePos = 0; //Index of grid parameter data
                    for (Map<String, String> profiles : gridProfile) {
                        //temporarily store grid profile names
                        areaProfileNames.add(profiles.get("gridProfileName"));
                        continentProfileNames.add(profiles.get("gridProfileName"));
                        //temporarily store grid profile codes
                        areaProfileCodes.add(profiles.get("gridProfileCode"));
                        // If two profiles share a code, the later name overwrites the earlier one
                        // in this map.
                        codeToName.put(profiles.get("gridProfileCode"), profiles.get("gridProfileName"));
                        //Temporarily store grid parameter data
                        profileBeans.add(new GridProfileBean(
                                profiles.get("gridProfileCode"), profiles.get("gridProfileName"), profilePos,
                                area.get("code"), area.get("name"), countryPos,
                                continent.get("code"), continent.get("name"), continentPos));
                        profilePos++;
                    }
                    //Temporarily store country data
                    countryProfileNames.add(areaProfileNames);
                    //Tmporary storage of grid parameter data
                    countryProfileCodes.add(areaProfileCodes);
                    countryPos++;
                }
                // Incremented before the appends below; these use list order rather than
                // continentPos, so the indices still line up.
                continentPos++;
                //Export market data to a two-dimensional list
                countryNames.add(countryName);
                //Export grid profile names to a three-dimensional list
                profileNamesByCountry.add(countryProfileNames);
                //Temporarily store grid parameter data
                profileNamesByContinent.add(continentProfileNames);
                //Export grid profile codes
                profileCodes.add(countryProfileCodes);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Data integration of all information on the "parameter list" interface
     */
    private void loadParameters() {
        // Both lists are cleared and refilled with new maps, which discards any edited values held
        // in the old rows.
        backupParams.clear();
        allParams.clear();
        try {
            String json = ValueUtils.readJsonFile("parameters_storage.json");
            try {
                // Each row is a JSON array read by column position. Column 3 and any column past
                // 12 are skipped.
                JSONArray rows = new JSONArray(json);
                for (int i = 0; i < rows.length(); i++) {
                    JSONArray row = rows.getJSONArray(i);
                    Map<String, Object> parameter = new HashMap<>();
                    for (int j = 0; j < row.length(); j++) {
                        String value = row.getString(j);
                        // A literal "null" in any letter case becomes an empty string before being
                        // stored.
                        if ("null".equalsIgnoreCase(value)) {
                            value = "";
                        }
                        switch (j) {
                            case 0:
                                parameter.put("ty", value);
                                break;
                            case 1:
                                parameter.put("name", value);
                                break;
                            case 2:
                                // Stored as a Double here, while applyQueryResult later writes a
                                // String. If this column is empty or "null", Double.valueOf
                                // throws, the inner catch ends the loop, and the remaining rows
                                // are not loaded.
                                parameter.put("value", Double.valueOf(value));
                                break;
                            case 4:
                                parameter.put("unit", value);
                                break;
                            case 5:
                                parameter.put("min", value);
                                break;
                            case 6:
                                parameter.put("max", value);
                                break;
                            case 7:
                                parameter.put("flag", value);
                                break;
                            case 8:
                                parameter.put("code", value);
                                break;
                            case 9:
                                parameter.put("tyCode", value);
                                break;
                            case 10:
                                parameter.put("translateCN", value);
                                break;
                            case 11:
                                parameter.put("translateEN", value);
                                break;
                            case 12:
                                parameter.put("custom", value);
                                break;
                        }
                    }
                    // The same map goes into both lists.
                    backupParams.add(parameter);
                    allParams.add(parameter);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Initialize Interface Elements
     */
    private void initView() {
        //Parameter list
        listView = findViewById(R.id.protection_listView);
        //Default (Reset)
        defaultButton = findViewById(R.id.btn_default);
        //Send (Save Parameters)
        updateButton = findViewById(R.id.btn_update);
        //Select Grid Parameters Selection Box
        selectProfileLayout = findView(R.id.linearLayout_select_profile);
        //Continent Text
        continentText = findView(R.id.tv_continent);
        //Country text
        countryText = findView(R.id.tv_country);
        //Grid parameter text
        profileText = findView(R.id.tv_profile);
        //Title Bar Elements
        actionBar = findView(R.id.action_bar);
        //Title Bar Events
        actionBar.setNextOnClickListener(new ActionBarByEcu.OnNextClickListener() {
            @Override
            public void onClick(View v) {
                // Export works on rows chosen through the adapter; with none chosen, a "not
                // selected" tip is shown instead.
                List<GridProfileToExcelBean> datas = gridProfileAdapter.getExportData();
                if (datas != null && !datas.isEmpty()) {
                    showExportDialog(datas);
                } else {
                    showTip(GridProfileActivityByStorage.this, R.string.protection60_noselected);
                }
            }
        });
        // Launched from the setup guide, the next button is repurposed: its export listener is
        // replaced by one that opens the WLAN screen, and the activity is registered with
        // EcuManager. With no extras, the next button is left as the layout sets it.
        Bundle extras = getIntent().getExtras();
        if (extras != null && !extras.isEmpty()) {
            if ("setupGuide".equals(extras.getString("From"))) {
                actionBar.setNextNeed(true);
                actionBar.setNextName(R.string.ecu_guide_next);
                EcuManager.getInstance().addActivity(this);
                //Next item
                actionBar.setNextOnClickListener(new ActionBarByEcu.OnNextClickListener() {
                    @Override
                    public void onClick(View v) {
                        Bundle bundle = new Bundle();
                        bundle.putString("From", "setupGuide");
                        openActivity(WlanNetworkActivityByEcu.class, bundle);
                    }
                });
            } else {
                actionBar.setNextNeed(false);
            }
        }

        defaultButton.setOnClickListener(buttonClickListener);
        updateButton.setOnClickListener(buttonClickListener);
        selectProfileLayout.setOnClickListener(buttonClickListener);
        // A fresh empty selectedItems makes the request below a plain read with no rows attached.
        queryResult = new ArrayList<>();
        selectedItems = new ArrayList<>();
        // Labels stay "not selected" until messageHandler matches the reported type to a profile
        // bean.
        continentText.setText(R.string.protection60_noselected);
        countryText.setText(R.string.protection60_noselected);
        profileText.setText(R.string.protection60_noselected);

        //Readjust the continent/country/grid profile cascading data set
        loadAreaConfig();

        // Cleared here so the list is empty until a profile is known from the ECU reply or the
        // picker.
        filteredParams.clear();
        queryResult.clear();

        gridProfileAdapter = new ParameterAdapter(this, filteredParams, R.layout.grid_profile_item, null, null);
        listView.setAdapter(gridProfileAdapter);
        showLoading(this); // Prompt user to wait
        // The ECU request runs off the main thread; the reply is left in queryResult, and the
        // message makes messageHandler handle it on the main thread, where that handler was
        // created.
        new Thread(new Runnable() {
            Message message = new Message();

            @Override
            public void run() {
                EcuApi ecuApi = new EcuApi();
                // Read request: "03" with no rows and "00" for the last argument; what 0 sends the
                // reply to the first-load branch.
                queryResult = ecuApi.requestGridProfile("03", 1, selectedItems, "00", "00");
                message.what = 0;
                messageHandler.sendMessage(message);
            }
        }).start();
    }

    /**
     * Reload parameters, only load parameters that have been queried
     */
    private void applyQueryResult() {
        // Requires queryResult to be non-empty; messageHandler checks this before calling. Types
        // are compared as integers, so tyCode "03" matches ty "3". A non-numeric tyCode or ty
        // makes Integer.valueOf throw.
        Set<Map.Entry<String, Object>> entries = queryResult.get(0).entrySet();
        for (int i = 0; i < allParams.size(); i++) {
            // Only parameters of the queried grid type are updated
            if (Integer.valueOf(String.valueOf(allParams.get(i).get("tyCode")))
                    .equals(Integer.valueOf(String.valueOf(queryResult.get(0).get("ty"))))) {
                // For each row of the reported type, a reply key equal to the row's code replaces
                // its value with the reply value's text. Example: {ty: "3", V1: 230.5} sets the
                // "value" of the type 3 row coded V1 to "230.5".
                for (Map.Entry<String, Object> entry : entries) {
                    String key = entry.getKey();
                    Object value = entry.getValue();
                    if (String.valueOf(allParams.get(i).get("code")).equals(key)) {
                        allParams.get(i).put("value", value.toString());
                    }
                }
            }
        }
    }

    /**
     * Read the parameters back from the ECU after a successful setting
     */
    private void reloadParameters() {
        // Sends the same read request as initView but with what 2. It shows no loading prompt
        // itself; it relies on the one shown before the send.
        new Thread(new Runnable() {
            Message message = new Message();

            @Override
            public void run() {
                EcuApi ecuApi = new EcuApi();
                queryResult = ecuApi.requestGridProfile("03", 1, selectedItems, "00", "00");
                message.what = 2;
                messageHandler.sendMessage(message);
            }
        }).start();
    }

    /**
     * Click logic for the two buttons and the profile selection layout
     */
    private View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // After confirmation, rows are reread from the file (dropping edits and ECU values)
            // and refiltered for the current profile. The page is marked modified, so leaving asks
            // for confirmation.
            if (v.getId() == R.id.btn_default) {// Reset button
                new DialogBuilder(GridProfileActivityByStorage.this)
                        .setMessage(R.string.confirm_reset_action)
                        .setMessageColor(R.color.dataText_ecu, false)
                        .setCancelable(false)
                        .setNegativeButton(getResString(R.string.cancel), null)//Cancel
                        .setPositiveButton(getResString(R.string.ok), new View.OnClickListener() {//Determine
                            @Override
                            public void onClick(View v) {
                                loadParameters();
                                filterParameters();
                                setModified(true);
                            }
                        }).build().show();
            } else if (v.getId() == R.id.btn_update) { // Save parameter button
                // DialogBuilder's show returns at once, so the button is enabled again as soon as
                // the dialog appears, not when the send finishes.
                updateButton.setEnabled(false);
                DialogBuilder dialogBuilder = null;
                // Each of the three outcomes builds a dialog, so dialogBuilder is non-null when it
                // is shown below.
                if (gridProfileAdapter.isValueValid()) { // Verify if the entered data is valid
                    // Stored in the field before the confirmation so the send thread reads exactly
                    // these rows.
                    selectedItems = gridProfileAdapter.getSelectedItems();
                    if (selectedItems.size() != 0) {
                        dialogBuilder = new DialogBuilder(GridProfileActivityByStorage.this)
                                .setMessage(R.string.protection60_confirm)
                                .setMessageColor(R.color.dataText_ecu, false)
                                .setCancelable(false)
                                .setNegativeButton(getResString(R.string.cancel), null)//Cancel
                                .setPositiveButton(getResString(R.string.ok), new View.OnClickListener() {//Determine
                                    @Override
                                    public void onClick(View v) {
                                        //Prompt user to wait
                                        showLoading(GridProfileActivityByStorage.this);
                                        new Thread(new Runnable() {
                                            Message message = new Message();

                                            @Override
                                            public void run() {
                                                EcuApi ecuApi = new EcuApi();
                                                // Send request: "02" with the selected rows and the
                                                // current profileCode as the last argument; the
                                                // reply goes to branch 1.
                                                queryResult = ecuApi.requestGridProfile("02", 1, selectedItems, "00", profileCode);
                                                message.what = 1;
                                                messageHandler.sendMessage(message);
                                            }
                                        }).start();
                                    }
                                });
                    } else {
                        dialogBuilder = new DialogBuilder(GridProfileActivityByStorage.this)
                                .setMessage(R.string.protection60_noselected)//The parameter value is not selected
                                .setMessageColor(R.color.dataText_ecu, false)
                                .setCancelable(false)
                                .setPositiveButton(getResString(R.string.ok), null);//Determine
                    }
                } else {
                    dialogBuilder = new DialogBuilder(GridProfileActivityByStorage.this)
                            .setMessage(R.string.protection60_valuenotallow) // Unallowable key-in parameter value
                            .setMessageColor(R.color.dataText_ecu, false)
                            .setCancelable(false)
                            .setPositiveButton(getResString(R.string.ok), null);//Determine
                }
                dialogBuilder.build().show();
                updateButton.setEnabled(true);
            } else if (v.getId() == R.id.linearLayout_select_profile) {
                showProfilePicker();
            }
        }
    };


    private Handler messageHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(@NonNull Message message) {
            // Each break ends at dismissLoading below; the paths that return early leave the
            // loading prompt alone.
            switch (message.what) {
                case 0:// Load information from ECU
                    // null means the request itself failed; an empty list just closes the loading
                    // prompt without a message.
                    if (queryResult != null) {
                        if (queryResult.isEmpty())
                            break;
                        //If it is not the same ECU, end the method
                        if (String.valueOf(queryResult.get(0).get("ty")).equals("error_ecuid")) {
                            showToast(getResString(R.string.ecunotcomparedetail));
                            break;
                        }
                        // After the "error_ecuid" check, any other non-numeric status in ty makes
                        // parseInt throw.
                        if (Integer.parseInt(String.valueOf(queryResult.get(0).get("ty"))) != 0) {
                            autoSwitch = false;
                        }
                        applyQueryResult();
                        // Matches the reported type numerically against each bean's code, so "03"
                        // matches code "3". The first match restores the wheel positions, labels
                        // and profile, and refilters. The inner break leaves only the for loop. If
                        // ty is 0 or no bean matches, the list stays empty.
                        if (Integer.parseInt(String.valueOf(queryResult.get(0).get("ty"))) > 0) {
                            int type = Integer.parseInt(String.valueOf(queryResult.get(0).get("ty")));
                            for (GridProfileBean bean : profileBeans) {
                                if (Integer.parseInt(bean.getGridProfileCode()) == type) {//grid profile code
                                    profileIndex = bean.getGridProfileOptions();//grid profile item
                                    countryIndex = bean.getCountryOptions();//Country
                                    continentIndex = bean.getContinentsOptions();//Continent
                                    continentText.setText(bean.getContinentsName());
                                    countryText.setText(bean.getCountryName());
                                    profileText.setText(bean.getGridProfileName());
                                    profileName = bean.getGridProfileName();
                                    profileCode = bean.getGridProfileCode();
                                    filterParameters();
                                    break;
                                }
                            }
                        }
                    } else {
                        showToast(getResString(R.string.getting_fail));
                    }
                    break;
                case 1:// Send to ECU
                    if (queryResult != null) {
                        if (queryResult.isEmpty())
                            break;
                        //If it is not the same ECU, end the method
                        if (String.valueOf(queryResult.get(0).get("ty")).equals("error_ecuid")) {
                            showToast(getResString(R.string.ecunotcomparedetail));
                            break;
                        }
                        // Only "set_success" counts as success; any other reply shows a failure
                        // toast and breaks, which closes the loading prompt.
                        if (String.valueOf(queryResult.get(0).get("ty")).equals("set_success")) {//Set up success
                            setModified(false);
                            showToast(getResString(R.string.setting_success_5min));// Display “Setup Successfully” on the interface
                            try {
                                // This sleep blocks the main thread for 200 ms before the reread
                                // starts.
                                Thread.sleep(200);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                                Thread.currentThread().interrupt();
                            }
                            // The loading prompt stays until the reload has finished
                            reloadParameters();
                        } else {
                            showToast(getResString(R.string.setting_fail));
                            break;
                        }
                    } else {
                        // The null reply closes the prompt here because the return below skips the
                        // shared dismissLoading call.
                        dismissLoading();
                        showToast(getResString(R.string.setting_fail));
                    }
                    // After a successful send, returning here bypasses the dismissLoading call at
                    // the end of the switch.
                    return false;
                // Same checks as the first load, but the picker and labels are left as they are;
                // rows are refiltered for the current profileCode.
                case 2: // Reset after successful modification
                    if (queryResult != null) {
                        if (queryResult.isEmpty())
                            break;
                        //If it is not the same ECU, end the method
                        if (queryResult.get(0).get("ty").toString().equals("error_ecuid")) {
                            showToast(getResString(R.string.ecunotcomparedetail));
                            break;
                        }
                        if (Integer.parseInt(String.valueOf(queryResult.get(0).get("ty"))) != 0) {
                            autoSwitch = false;
                        }
                        applyQueryResult();
                        filterParameters();
                    } else {
                        showToast(getResString(R.string.getting_fail));
                    }
                    break;
                // Unknown codes return without closing the loading prompt.
                default:
                    return false;
            }
            dismissLoading();
            return false;
        }
    });

    /**
     * Pop up the Continent/Country/Grid Profile Selection Box
     */
    private void showProfilePicker() {
        pickerView = new OptionsPickerBuilder(this, new OnOptionSelectedListener() {
            @Override
            public void onOptionSelected(int options1, int options2, int options3, View v) {
                // options1, options2 and options3 are the continent, country and profile indices;
                // profileCodes has the same shape, so the same three indices give the code that
                // filterParameters uses.
                profileName = profileNamesByCountry.get(options1).get(options2).get(options3);
                profileCode = profileCodes.get(options1).get(options2).get(options3);
                continentIndex = options1;
                countryIndex = options2;
                profileIndex = options3;
                continentText.setText(continentNames.get(options1));
                countryText.setText(countryNames.get(options1).get(options2));
                profileText.setText(profileNamesByCountry.get(options1).get(options2).get(options3));
                filterParameters();
            }
        }).setLayoutRes(R.layout.pickerview_custom_options_protection, new OnPickerLayoutListener() {
            @Override
            public void onLayout(View v) {
                final Button btnSubmit = v.findViewById(R.id.btnSubmit);
                final Button btnCancel = v.findViewById(R.id.btnCancel);
                btnSubmit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //Process value
                        pickerView.returnData();
                        pickerView.dismiss();
                    }
                });
                btnCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        pickerView.dismiss();
                    }
                });
            }
        }).setDividerColor(ColorUtil.getColor(this, R.color.dataTag)).setBgColor(ColorUtil.getColor(this, R.color.card_bg)).setTitleBgColor(ColorUtil.getColor(this, R.color.card_bg)).setTextColorCenter(ColorUtil.getColor(this, R.color.dataText_ecu)).setTextColorOut(ColorUtil.getColor(this, R.color.dataTag)).build();

        // The three lists are nested by index, so the second and third wheels show the entries
        // under the currently selected first and second.
        pickerView.setPicker(continentNames, countryNames, profileNamesByCountry);
        pickerView.show();
        // Restores the last chosen or ECU-reported positions after the picker is shown.
        pickerView.setSelectOptions(continentIndex, countryIndex, profileIndex);
    }

    /**
     * Export document dialog
     *
     * @param datas New list
     */
    private void showExportDialog(List<GridProfileToExcelBean> datas) {
        // A custom dialog whose path line and file name are fixed when it opens, so the time in
        // the name is the time the dialog was shown.
        final View view = LayoutInflater.from(GridProfileActivityByStorage.this).inflate(R.layout.my_custom_dialog_layout, null);
        final Dialog dialog = new Dialog(GridProfileActivityByStorage.this, R.style.dialog_soft_input);
        // A transparent window background, so only the layout's own background shows.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.show();
        // Only the two buttons close the dialog.
        dialog.setCancelable(false);
        android.view.WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Dialog width is four fifths of the screen; for example, 1080 px gives 864 px.
        layoutParams.width = metrics.widthPixels * 4 / 5;
        dialog.getWindow().setAttributes(layoutParams);
        dialog.getWindow().setContentView(view);
        TextView positiveTextView = view.findViewById(R.id.positive);
        TextView negativeTextView = view.findViewById(R.id.negative);
        TextView titleTextView = view.findViewById(androidx.core.R.id.title);
        TextView messageTextView = view.findViewById(R.id.message);
        //User-defined file name Replace all illegal characters encountered before storing the file
        String fileName = BaseApplication.getInstance().getCurrentDeviceId() + "_" + profileName.replaceAll("[\\/\\.*?\"<>|\\s:]", "_") + "_" + DateUtils.getCurrentTime("yyyyMMddHHmm") + ".xls";
        positiveTextView.setText(R.string.ecu_save);
        titleTextView.setText(R.string.ess_grid_file_export_path);
        // Shows a relative path; the real folder is ExampleSolar under the public Downloads
        // directory, built when Save is pressed.
        messageTextView.setText("Download/ExampleSolar/");
        messageTextView.append(fileName);
        negativeTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        positiveTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (datas != null && !datas.isEmpty()) {
                    String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + File.separator + "ExampleSolar";
                    // The two strings are passed as column headers. On a false result the dialog
                    // stays open, so the user can try again or cancel.
                    boolean ok = ExcelExporter.export(path, datas, fileName, new String[]{MessageParser.getString(R.string.ecu_parameters, ""), MessageParser.getString(R.string.ecu_data, "")}, GridProfileActivityByStorage.this);
                    if (ok) {
                        //Save successfully
                        MessageParser.getString(R.string.ecu_save, "");
                        showToast(R.string.ess_grid_file_export_success);
                        dialog.dismiss();
                    } else {
                        showTip(GridProfileActivityByStorage.this, R.string.ess_grid_file_export_fail);
                    }
                } else {
                    showTip(GridProfileActivityByStorage.this, R.string.protection60_noselected);
                }
            }
        });
    }
}
