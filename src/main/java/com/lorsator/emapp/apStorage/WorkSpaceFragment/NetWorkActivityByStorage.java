/*
 * Shows and edits a device's LAN settings (address, mask, gateway, two DNS servers, MAC) and a
 * switch that picks connection type "0" (on) or "1" (off). requestSettings reads the settings
 * either on a worker thread through CommunicationClient.getLan or, when the MQTT flag is set, by
 * sending a request through MessageBuilder. Saves go through setLan on a worker thread. Each
 * worker thread stores its DeviceResponse in a shared field and posts message 0 (read) or 1 (save)
 * to handler, which parses it on the main thread, fills the form and ends the loading and refresh
 * state.
 */
package com.lorsator.emapp.apStorage.WorkSpaceFragment;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;

import cn.apsystems.ema.R;

import resources.ColorUtil;

import com.lorsator.emapp.BaseApplication;
import com.lorsator.emapp.ecuModel.base.BaseActivityByEcu;

import app.communication.CommunicationClient;
import app.communication.DeviceResponse;
import app.communication.MessageBuilder;

import util.DateUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import common.CommonParams;
import com.scwang.smart.refresh.header.ClassicsHeader;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;

public class NetWorkActivityByStorage extends BaseActivityByEcu {
    private EditText ipAddrInput, maskInput, gatewayInput, dnsServer, alternateDnsServer;
    private Button okButton;
    private View addressView;
    private LinearLayout ipLayout;
    private Switch ipSwitch;
    private TextView macText, ipText;
    /**
     * Sent as TY on every save; replaced by the switch listener ("0" when checked, "1" when
     * unchecked) and by showDeviceSettings with the device's own TY.
     */
    private String connectionType = "00";
    private RefreshLayout refreshLayout;
    private IpTextWatcher ipWatcher;
    private List<Map<String, String>> ipEntries = new ArrayList<>();
    /**
     * Rows from the last successful read; showDeviceSettings uses only the first row.
     */
    private List<Map<String, Object>> settingsList = new ArrayList<>();
    private String ipAddress, subnetMask, defaultGateway, preferredDns, alternateDns;
    /**
     * Request fields shared by every read and save, so each path clears and refills it before
     * starting its thread.
     */
    private Map<String, Object> params = new HashMap<>();
    private Map<String, Object> settingsMap = new HashMap<>();
    /**
     * A fresh id for each MQTT request, made from a UUID with its dashes removed, giving 32 hex
     * characters.
     */
    private String messageId = "";
    /**
     * Written by a worker thread just before it posts its message, and read by handler only after
     * that message arrives.
     */
    private DeviceResponse queryResult, saveResult;
    /**
     * Created while the activity is built, so it is bound to the main thread's looper and may
     * touch views; message 0 carries a read result and message 1 a save result.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(@NonNull Message msg) {
            Map<String, Object> result;
            switch (msg.what) {
                case 0:
                    queryResult.setContext(NetWorkActivityByStorage.this);
                    result = queryResult.buildResult(true);
                    // A false result with code 5 returns at once and skips finishRefresh, leaving
                    // the loading and refresh state as it is.
                    if ("false".equals(String.valueOf(result.get("result"))) && "5".equals(String.valueOf(result.get("code")))) {
                        return false;
                    }
                    if ("true".equals(String.valueOf(result.get("result")))) {
                        // The form is refilled only on a true result; any other result still
                        // reaches finishRefresh below.
                        settingsList = queryResult.getDataList();
                        showDeviceSettings();
                    }
                    break;
                case 1:
                    saveResult.setContext(NetWorkActivityByStorage.this);
                    result = saveResult.buildResult(true);
                    if ("false".equals(String.valueOf(result.get("result"))) && "5".equals(String.valueOf(result.get("code")))) {
                        return false;
                    }
                    if ("true".equals(String.valueOf(result.get("result")))) {
                        showToast(R.string.setting_success);
                        ipText.setText("");
                        // One-shot timer: after 6500 ms it re-reads the settings and cancels
                        // itself so that its thread ends.
                        final Timer timer = new Timer();
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                requestSettings();
                                timer.cancel();
                            }
                        }, 6500);
                        // Returning here skips finishRefresh, so the loading indicator stays up
                        // until the delayed re-read posts message 0.
                        return false;
                    }
                    break;
                default:
                    return false;
            }
            finishRefresh();
            return false;
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        setContentView(R.layout.activity_net_work_by_storage);
        initViews();
        ipSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // setChecked calls from code (initViews, showDeviceSettings) are not pressed,
                // so only a user tap sends anything.
                if (!buttonView.isPressed()) {
                    return;
                } else {
                    // Turning the switch on hides the address inputs and saves at once, with type
                    // "0" and every address field set to "0". Turning it off only shows the
                    // inputs, and nothing is sent until OK is pressed.
                    if (isChecked) {
                        addressView.setVisibility(View.GONE);
                        ipLayout.setVisibility(View.VISIBLE);
                        connectionType = "0";

                        showLoading(NetWorkActivityByStorage.this);
                        params.clear();
                        params.put("TY", connectionType);
                        params.put("IA", "0");
                        params.put("IM", "0");
                        params.put("IG", "0");
                        params.put("D1", "0");
                        params.put("D2", "0");
                        // Network calls run off the main thread; the result comes back through
                        // handler as message 1.
                        new Thread(new Runnable() {
                            Message message = new Message();

                            @Override
                            public void run() {
                                CommunicationClient communication = new CommunicationClient();
                                saveResult = communication.setLan(settingsMap, params);
                                message.what = 1;
                                handler.sendMessage(message);
                            }
                        }).start();
                    } else {
                        addressView.setVisibility(View.VISIBLE);
                        ipLayout.setVisibility(View.GONE);
                        connectionType = "1";
                    }
                }
            }
        });
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ipAddress = ipAddrInput.getText().toString();
                subnetMask = maskInput.getText().toString();
                defaultGateway = gatewayInput.getText().toString();
                preferredDns = dnsServer.getText().toString();
                alternateDns = alternateDnsServer.getText().toString();
                // Only emptiness is checked here; the format check is done by IpTextWatcher, which
                // enables or disables this button.
                if (!ipAddress.isEmpty() && !subnetMask.isEmpty() && !defaultGateway.isEmpty() && !preferredDns.isEmpty() && !alternateDns.isEmpty()) {
                    showLoading(NetWorkActivityByStorage.this);
                    params.clear();
                    params.put("TY", connectionType);
                    params.put("IA", ipAddress);
                    params.put("IM", subnetMask);
                    params.put("IG", defaultGateway);
                    params.put("D1", preferredDns);
                    params.put("D2", alternateDns);
                    new Thread(new Runnable() {
                        Message message = new Message();

                        @Override
                        public void run() {
                            CommunicationClient communication = new CommunicationClient();
                            saveResult = communication.setLan(settingsMap, params);
                            message.what = 1;
                            handler.sendMessage(message);
                        }
                    }).start();
                } else if (ipAddress.isEmpty()) {
                    new AlertDialog.Builder(NetWorkActivityByStorage.this).setTitle(R.string.ip_not_allow).setMessage(getString(R.string.ip_defect) + " " + getString(R.string.ip_address)).setPositiveButton(R.string.ok, null).show();
                } else if (subnetMask.isEmpty()) {
                    new AlertDialog.Builder(NetWorkActivityByStorage.this).setTitle(R.string.ip_not_allow).setMessage(getString(R.string.ip_defect) + " " + getString(R.string.subnet_mask)).setPositiveButton(R.string.ok, null).show();
                } else if (defaultGateway.isEmpty()) {
                    new AlertDialog.Builder(NetWorkActivityByStorage.this).setTitle(R.string.ip_not_allow).setMessage(getString(R.string.ip_defect) + " " + getString(R.string.default_gateway)).setPositiveButton(R.string.ok, null).show();
                } else if (preferredDns.isEmpty()) {
                    new AlertDialog.Builder(NetWorkActivityByStorage.this).setTitle(R.string.ip_not_allow).setMessage(getString(R.string.ip_defect) + " " + getString(R.string.preferred_dns_server)).setPositiveButton(R.string.ok, null).show();
                } else if (alternateDns.isEmpty()) {
                    new AlertDialog.Builder(NetWorkActivityByStorage.this).setTitle(R.string.ip_not_allow).setMessage(getString(R.string.ip_defect) + " " + getString(R.string.alternate_dns_server)).setPositiveButton(R.string.ok, null).show();
                }
            }
        });
    }

    public void initViews() {
        ipAddrInput = findViewById(R.id.ip_addr);
        maskInput = findViewById(R.id.mask_addr);
        gatewayInput = findViewById(R.id.default_gateway);
        dnsServer = findViewById(R.id.dns_server);
        alternateDnsServer = findViewById(R.id.dns_server2);
        okButton = findViewById(R.id.btn_ok);
        addressView = findViewById(R.id.view_address);
        ipLayout = findViewById(R.id.linearlayout_ip);
        macText = findViewById(R.id.textView_mac);
        ipText = findViewById(R.id.textView_ip);
        ipSwitch = findViewById(R.id.ip_switch);
        refreshLayout = findView(R.id.smart_refresh_layout);
        ipSwitch.setTextColor(ColorUtil.getColor(this, R.color.dataText_ecu));
        // The switch listener is attached in onCreate only after this method returns, so this call
        // sends nothing; the form starts in the switch-on layout until the device's settings
        // arrive.
        ipSwitch.setChecked(true);
        ipWatcher = new IpTextWatcher();
        // One watcher serves all five inputs, so the OK button's state reflects whichever field
        // was edited last.
        ipAddrInput.addTextChangedListener(ipWatcher);
        maskInput.addTextChangedListener(ipWatcher);
        gatewayInput.addTextChangedListener(ipWatcher);
        dnsServer.addTextChangedListener(ipWatcher);
        alternateDnsServer.addTextChangedListener(ipWatcher);
        setInputsEnabled();
        // Runs only for the "online" flag, the same case in which setInputsEnabled has just turned
        // every control off.
        if ("online".equalsIgnoreCase(BaseApplication.getInstance().getOnlineFlag())) {
            setupOnlineState();
        }
        setupRefreshLayout();
        // The loading shown here is dismissed by finishRefresh when handler processes the read
        // result.
        showLoading(this);
        requestSettings();
    }

    private void setupOnlineState() {
    }

    private void setupRefreshLayout() {
        refreshLayout.setRefreshHeader(new ClassicsHeader(this));
        refreshLayout.setEnableLoadMore(false);
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                requestSettings();
            }
        });
    }

    private void setInputsEnabled() {
        // This is true only when the flag is not "online"; in online mode the switch, OK button
        // and all inputs are disabled.
        boolean enabled = !"online".equalsIgnoreCase(BaseApplication.getInstance().getOnlineFlag());
        ipSwitch.setEnabled(enabled);
        okButton.setEnabled(enabled);
        ipAddrInput.setEnabled(enabled);
        maskInput.setEnabled(enabled);
        gatewayInput.setEnabled(enabled);
        dnsServer.setEnabled(enabled);
        alternateDnsServer.setEnabled(enabled);
    }

    public void showDeviceSettings() {
        // Reads only row 0, so the read must return at least one row; a missing key is shown as
        // the text "null" by String.valueOf.
        connectionType = String.valueOf(settingsList.get(0).get("TY"));
        ipAddrInput.setText(String.valueOf(settingsList.get(0).get("IA")));
        maskInput.setText(String.valueOf(settingsList.get(0).get("IM")));
        gatewayInput.setText(String.valueOf(settingsList.get(0).get("IG")));
        dnsServer.setText(String.valueOf(settingsList.get(0).get("D1")));
        alternateDnsServer.setText(String.valueOf(settingsList.get(0).get("D2")));
        macText.setText(String.valueOf(settingsList.get(0).get("MAC")));
        // Only type "1" shows the manual inputs; any other value, "0" included, turns the switch
        // on and shows the device address in ipText.
        if (connectionType.equals("1")) {
            addressView.setVisibility(View.VISIBLE);
            ipSwitch.setChecked(false);
            ipLayout.setVisibility(View.GONE);
        } else {
            ipSwitch.setChecked(true);
            addressView.setVisibility(View.GONE);
            ipLayout.setVisibility(View.VISIBLE);
            ipText.setText(String.valueOf(settingsList.get(0).get("IA")));
        }
    }

    public void requestSettings() {
        // A raw Map; on the direct path it stays empty and is passed to getLan together with the
        // just-cleared params.
        Map envelope = new HashMap<>();
        params.clear();
        // Without the MQTT flag the read is a direct call whose result is posted to handler as
        // message 0; with the flag, no handler message is posted from here.
        if (!BaseApplication.getInstance().getMqttFlag()) {
            new Thread(new Runnable() {
                Message message = handler.obtainMessage();

                @Override
                public void run() {
                    CommunicationClient communication = new CommunicationClient();
                    queryResult = communication.getLan(envelope, params);
                    message.what = 0;
                    handler.sendMessage(message);
                }
            }).start();
        } else {
            // A 6000 ms timeout is started before the request is sent.
            startTimeout(6000);
            messageId = String.valueOf(UUID.randomUUID()).replace("-", "");
            envelope.putAll(CommonParams.getBaseParams());
            envelope.put("ecuid", BaseApplication.getInstance().getCurrentDeviceId());
            // The time is formatted as yyyyMMddHHmmss, for example 20240105143000 for 14:30:00 on
            // 5 January 2024.
            envelope.put("sendtime", DateUtils.getCurrentTime("yyyyMMddHHmmss"));
            envelope.put("messageid", messageId);
            MessageBuilder.getLanInfo(envelope, params);
        }
    }

    @Override
    public void finishRefresh() {
        dismissLoading();
        // Stops the pull-to-refresh animation only when a pull started this load; loads started by
        // code only need the loading dialog dismissed.
        if (refreshLayout.isRefreshing()) {
            refreshLayout.finishRefresh();
        }
    }

    // Enables the OK button only for a dotted address of four parts, each below 256, and never
    // for the online user.
    class IpTextWatcher implements TextWatcher {
        private String[] ipParts;
        private boolean deleting = false;

        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            if (count == 0) {
                deleting = true;
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Empty text leaves the OK button in whatever state it already had.
            if (editable.toString().isEmpty()) {
            } else {
                // split drops trailing empty strings, so "1.2.3." gives three parts and is
                // rejected, while "1..2.3" gives four parts with an empty one.
                ipParts = editable.toString().split("\\.");
                // The dot count rules out text such as "1.2.3.4.", which splits into four parts
                // but holds four dots.
                if (ipParts.length == 4 && editable.toString().length() - editable.toString().replace(".", "").length() == 3) {
                    for (int i = 0; i < ipParts.length; i++) {
                        if (ipParts[i].isEmpty() || Integer.parseInt(ipParts[i]) >= 256) {
                            showToast(getResources().getString(R.string.ip_not_allow));
                            okButton.setEnabled(false);
                            break;
                        } else {
                            okButton.setEnabled(!"online".equalsIgnoreCase(BaseApplication.getInstance().getOnlineFlag()));
                        }
                    }
                } else {
                    okButton.setEnabled(false);
                }
            }
        }
    }
}
