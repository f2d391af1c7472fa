/*
 * Runs an ECU connection flow inside a WebView: it loads a connect-ecu page chosen from the
 * launching intent's extras, registers five JavaScript bridges, and sends native results back to
 * the page by evaluating named JavaScript callbacks. Connection attempts (returning from Wi-Fi
 * settings, or the page calling goToMain) check the phone's Wi-Fi IP prefix; one prefix starts a
 * background device login whose result reaches the handler as message 1002, which may fall back to
 * a device-list fetch reported as 1005, while the other prefix opens MainActivityByEcu directly.
 * Flags such as apMode, upgrading, canGoBack and apConnected are written by bridge calls and read
 * by back handling, the handler and the network listener. onCreate runs applySkin before
 * setupWebView because the page URL and background colour use the skin values.
 */
package com.lorsator.emapp.apStorage.Initialization;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import json.JsonParser;
import com.alibaba.fastjson.JSONObject;

import cn.apsystems.ema.R;

import com.lorsator.emapp.BaseApplication;
import com.lorsator.emapp.activity.BaseActivity;
import com.lorsator.emapp.ecuModel.MainActivityByEcu;
import com.lorsator.emapp.ecuModel.myView.ActionBarByEcu;
import com.lorsator.emapp.po.Skin;
import com.lorsator.emapp.view.WebView;

import app.communication.CommunicationClient;
import app.communication.DeviceResponse;
import app.bridge.BleBridge;
import app.bridge.ConnectBridge;
import app.bridge.InstallerBridge;
import app.bridge.WebHelper;
import app.ble.EcuBluetoothManager;
import app.ecu.EcuRequestHandler;

import config.FunctionType;

import util.ApiConstants;
import common.NetworkMonitor;
import common.NetworkUtils;

import prefs.LocaleHelper;
import common.PreferenceUtil;

import common.CommonParams;

import helper.DialogBuilder;
import ecu.EcuApi;
import utils.MessageParser;
import util.ValueUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Screen state is held in plain fields shared between the UI thread, bridge calls and worker
 * threads that post to the handler.
 */
public class EcuActivity extends BaseActivity {
    /**
     * Locale string from LocaleHelper, passed to the page as the locale query parameter.
     */
    private String locale;
    private String skin;
    /**
     * Colour picked by applySkin, applied both to the root layout and to the WebView background.
     */
    private int backgroundColor;
    /**
     * Either "black" or "white", sent to the page as the skin query parameter.
     */
    private String skinName;
    private WebView webView;
    private ActionBarByEcu actionBar;
    /**
     * Written by the loadEcuInfo worker thread and read only when the handler processes message
     * 1002.
     */
    private DeviceResponse ecuInfo;
    /**
     * Taken from the "isWorkSpace" extra, default 0, and sent to the page only when a path extra
     * is used.
     */
    private int workSpaceMode=0;
    /**
     * Set true by goToMain and false when Wi-Fi settings return with waitingWifi set; while true,
     * message 1002 opens the main screen without checking the storage and PV flags.
     */
    private boolean apMode =false;
    /**
     * Gates the network listener: while false, Wi-Fi changes are not reported to the page.
     */
    private boolean apConnected = false;
    /**
     * Built in a field initializer, so it uses the Looper of the thread that creates the activity
     * (the main thread); this lets the 1002 and 1005 cases start activities and show toasts.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(@NonNull Message msg) {
            switch (msg.what) {
                // ECU info loaded
                case 1002:
                    ecuInfo.setContext(BaseApplication.getContext());
                    Map<String, Object> info = ecuInfo.buildResult(false);
                    // A false result with code "5" stops here, with no fallback to the device list
                    // and no message to the user.
                    if ("false".equals(String.valueOf(info.get("result"))) && "5".equals(String.valueOf(info.get("code")))) {
                        return true;
                    }
                    if ("true".equals(String.valueOf(info.get("result")))) {
                        String ecuId = "";//ecu id
                        String storageFlag = "0";
                        String pvFlag = "0";
                        // Only the first entry of the data list supplies the storage flag, PV flag
                        // and device id; an empty or null list leaves them "0", "0" and "".
                        List<Map<String, Object>> deviceList = ecuInfo.getDataList();
                        if (deviceList != null && deviceList.size() > 0) {
                            storageFlag = ValueUtils.toStringOrDefault(deviceList.get(0).get("storageFunction"), "0");
                            pvFlag = ValueUtils.toStringOrDefault(deviceList.get(0).get("pvFunction"), "0");
                            ecuId = ValueUtils.toStringOrDefault(deviceList.get(0).get("EID"), "0");
                        }
                        // Example: storageFunction "1", pvFunction "1", apMode false gives a
                        // choose_device toast and stays here; storageFunction "0", pvFunction "1"
                        // opens MainActivityByEcu and finishes this screen.
                        if ((Integer.parseInt(storageFlag) == 0 && Integer.parseInt(pvFlag) == 1) || apMode) {
                            BaseApplication.getInstance().setStorageFlag(Integer.parseInt(storageFlag));
                            BaseApplication.getInstance().setPvFlag(Integer.parseInt(pvFlag));
                            BaseApplication.getInstance().setCurrentDeviceId(ecuId);
                            BaseApplication.getInstance().setConnectToEcuType("AP");
                            Intent intent = new Intent(EcuActivity.this, MainActivityByEcu.class);
                            startActivity(intent);
                            finish();
                        } else {
                            Toast.makeText(EcuActivity.this, getResources().getString(R.string.choose_device), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        // Any other non-true result falls back to the local device list, which
                        // comes back as message 1005.
                        loadEcuDevices();
                    }
                    // Returning true marks 1002 as handled; 1005 breaks and returns false.
                    return true;
                // local device list loaded
                case 1005:
                    // resultMap has already been replaced by the loadEcuDevices worker before it
                    // sent 1005; any non-empty map opens the main screen with fixed flags storage
                    // 0 and PV 1.
                    if (!resultMap.isEmpty()) {
                        BaseApplication.getInstance().setStorageFlag(0);
                        BaseApplication.getInstance().setPvFlag(1);
                        BaseApplication.getInstance().setConnectToEcuType("AP");
                        Intent intent = new Intent(EcuActivity.this, MainActivityByEcu.class);
                        startActivity(intent);
                        finish();
                    } else {
                        // An empty map shows a dialog that cannot be cancelled; its OK listener
                        // does nothing further.
                        new DialogBuilder(EcuActivity.this).setMessage(MessageParser.getString(R.string.ecu_connect_not_wlan))
                                .setCancelable(false)
                                .setPositiveButton(MessageParser.getString(R.string.ok),(v)->{

                                })
                                .build()
                                .show();
                    }
                    break;

                default:
                    break;
            }
            return false;
        }
    });
    /**
     * From the "isConnected" extra; when true it wins over path and loads the initEntrance route
     * with isLocal=1.
     */
    private boolean connectedExtra=false;
    private WebHelper webHelper;
    /**
     * Set only by the startEcuActivity dialog, so onActivityResult can tell that Wi-Fi return
     * apart from the one started by connectAp.
     */
    private boolean waitingWifi = false;
    /**
     * From the "path" extra; may become null from the bundle, which TextUtils.isEmpty treats as
     * empty.
     */
    private String path="";
    /**
     * Set by the page; while true both the hardware back key and the page's back() show a toast
     * instead of leaving.
     */
    private boolean upgrading = false;
    /**
     * Checked only by onBackPressed; the page's own back() call ignores it.
     */
    private boolean canGoBack = true;
    private boolean localWifi =false;
    /**
     * Replaced wholesale by the loadEcuDevices worker thread, then read by the 1005 case.
     */
    private Map<String, Object> resultMap=new HashMap<>();

    public class JsBridge {
        @JavascriptInterface
        public void closeModBus(String params,int alone){
            if(alone==0||alone==1){
                EcuRequestHandler.closeModBusAp(params,res ->{
                    onCloseModBusDoneAp(res);
                });
            }else if(alone==6){
                EcuRequestHandler.closeModBus(params,res -> {
                    onCloseModBusDone(res);
                });
            }
        }

        private void onCloseModBusDone(String res) {
            Log.w("closeModBusResult", res);
            // Only the "code" string of the parsed response is sent on to the page.
            JSONObject response = JsonParser.parseObject(res);
            String code = response.getString("code");
            runCloseModBusResult(code);
        }
        private void onCloseModBusDoneAp(String res) {
            Log.w("closeModBusResult", res);
            JSONObject response = JsonParser.parseObject(res);
            String code = response.getString("code");
            runCloseModBusResult(code);
        }

        @JavascriptInterface
        public void toScan(int requestCode) {}

        @JavascriptInterface
        public void startEcuActivity() {
            new DialogBuilder(EcuActivity.this, "CONNECTECU")
                    .setCancelable(false)
                    .setMessage(getResources().getString(R.string.ess_not_connect_device))
                    .setPositiveButton(getResources().getString(R.string.ess_connect_device), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            waitingWifi = true;
                            Intent wifiSetting = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
                            startActivityForResult(wifiSetting, 0);
                        }
                    })
                    .setNegativeButton(getResources().getString(R.string.ess_search_again), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        }
                    })
                    .setCloseListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        }
                    })
                    .build()
                    .show();
        }
        @JavascriptInterface
        public void toBatteryScan(String serialNumber){
        }
        @JavascriptInterface
        public void goToMain(){
            apMode=true;
            // The Wi-Fi IP prefix decides the route: the first prefix needs a device login to
            // learn the device id, the second goes straight to the main screen with fixed flags.
            if (MessageParser.getWifiIp().contains("172.30.1.")) {
                // 局域网环境获取设备id
                BaseApplication.getInstance().setLocalIp("172.30.1.1");
                loadEcuInfo();
            } else if (MessageParser.getWifiIp().contains("10.10.100.")) {
                BaseApplication.getInstance().setLocalIp("10.10.100.254");
                BaseApplication.getInstance().setStorageFlag(0);
                BaseApplication.getInstance().setPvFlag(1);
                BaseApplication.getInstance().setConnectToEcuType("AP");
                Intent intent = new Intent(EcuActivity.this, MainActivityByEcu.class);
                startActivity(intent);
                finish();
            } else {
                Toast.makeText(BaseApplication.getContext(), getResources().getString(R.string.failConnectAp), Toast.LENGTH_SHORT).show();
            }

        }
        @JavascriptInterface
        public boolean getBluFiFlag(){
            return BaseApplication.getInstance().isBluFiFlag();
        }
        @JavascriptInterface
        public String getLocalDeviceId(){
            return BaseApplication.getInstance().getCurrentDeviceId();
        }
        @JavascriptInterface
        public void connectAp(){
            Intent wifiSetting = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
            startActivityForResult(wifiSetting, 0);
        }
        @JavascriptInterface
        public void setTitleText(String titleText){
            Log.w("setTitleText...",titleText);
            // The action bar is a view, so the title change is moved to the UI thread.
            runOnUiThread(()->{
                setTitleInUi(titleText);
            });
        }

        private void setTitleInUi(String titleText) {
            actionBar.setTitle(titleText);
        }

        @JavascriptInterface
        public void setNextText(boolean hasNext){
            Log.w("setNextText...","setNextText");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(hasNext){
                        actionBar.setNextNeed(true);
                        actionBar.setNextName(getString(R.string.need_next));
                    }else{
                        actionBar.setNextNeed(false);
                        actionBar.setNextName("");
                    }
                }
            });
        }
        @JavascriptInterface
        public void back(){
            Log.w("back...","");
            if (upgrading){
                Toast.makeText(EcuActivity.this, getString(R.string.upgrading_not_allow_back), Toast.LENGTH_SHORT).show();
                return;
            }
            runOnUiThread(()->{
                goBackInWebView();
            });
        }
        @JavascriptInterface
        public void setIsUpgrading(boolean is){
            upgrading = is;
        }
        @JavascriptInterface
        public void setBleCanReConnect(boolean is){
            apConnected =false;
            EcuBluetoothManager.setCanReconnect(is);
        }
        @JavascriptInterface
        public void setCanBack(boolean is){
            canGoBack = is;
        }
        @JavascriptInterface
        public void getBleConnectState(){
            runOnUiThread(()->{
                reportBleConnectState();
            });
        }
        @JavascriptInterface
        public void setEcuCMeterDataApi(String params){
            Log.w("setEcuCMeterDataApi",params);
            EcuRequestHandler.setEcuCMeterData(params,res -> {
                handleCMeterDataResult(res);
            });
        }
        @JavascriptInterface
        public void setEcuRMeterDataApi(String params){
            Log.w("setEcuRMeterDataApi",params);
            EcuRequestHandler.setEcuRMeterData(params,res -> {
                handleRMeterData(res);
            });
        }

        /**
         * The request callback may arrive on a worker thread, and WebView calls must run on the UI
         * thread, hence the hop.
         */
        private void handleRMeterData(String res) {
            Log.w("setEcuRMeterDataResult",res);
            runOnUiThread(() -> {
                sendRMeterData(res);
            });
        }

        private void sendRMeterData(String res) {
            // The reply is placed inside a single-quoted JavaScript literal, so escapeJs keeps
            // quotes, backslashes and line breaks from ending it.
            String json = "javascript:setEcuRMeterDataResult('" + escapeJs(res) + "')";
            webView.evaluateJavascript(json,result -> {
                runRMeterDataApi(result);
            });
        }

        private void runRMeterDataApi(String result) {
            Log.w("setEcuRMeterDataApi",result);
        }

        private void handleCMeterDataResult(String res) {
            Log.w("getSystemA...ApiResult",res);
            runOnUiThread(() -> {
                sendCMeterData(res);
            });
        }

        private void sendCMeterData(String res) {
            String json = "javascript:setEcuCMeterDataResult('" + escapeJs(res) + "')";
            webView.evaluateJavascript(json,result -> {
                runCMeterDataResult(result);
            });
        }

        private void runCMeterDataResult(String result) {
            Log.w("setEcuCMeterDataResult",result);
        }

        @JavascriptInterface
        public void getModBus(String params,int alone){
            String param="{\"ecuid\":\""+params+"\"}";
            if(alone==0||alone==1){
                EcuRequestHandler.getModBusAp(param,res ->{
                    handleModBusReadResult(res);
                });
            }else if(alone==6){
                EcuRequestHandler.getModBus(param,res -> {
                    handleModBusResult(res);
                });
            }
        }
        private void handleModBusReadResult(String res) {
            runOnUiThread(() -> {
                sendModBusReadResult(res);
            });
        }

        private void sendModBusReadResult(String res) {
            Log.w("getModBusResult",res);
            String json = "javascript:getModBusResult('" + escapeJs(res) + "')";
            webView.evaluateJavascript(json,result -> {
                runModBusReadResult(result);
            });
        }

        private void runModBusReadResult(String result) {
            Log.w("setEcuRThird..Result",result);
        }

        private void handleModBusResult(String res) {
            runOnUiThread(() -> {
                sendModBusResult(res);
            });
        }

        private void sendModBusResult(String res) {
            Log.w("getModBusResult",res);
            String json = "javascript:getModBusResult('" + escapeJs(res) + "')";
            webView.evaluateJavascript(json,result -> {
                runModBusResult(result);
            });
        }

        private void runModBusResult(String result) {
            Log.w("setEcuRThird..Result",result);
        }

        @JavascriptInterface
        public void getInverterUidList(String params){
            // Same {"ecuid":"..."} wrapping as getModBus; the reply goes to
            // getInverterUidListResult.
            String param="{\"ecuid\":\""+params+"\"}";
            Log.w("getInverterUidList",param);
            EcuRequestHandler.fetchUidList(param,res ->{
                handleInverterUidList(res);
            });
        }

        private void handleInverterUidList(String res) {
            Log.w("getInverterUidListApi",res);
            runOnUiThread(() -> {
                sendInverterUidList(res);
            });
        }

        private void sendInverterUidList(String res) {
            String json = "javascript:getInverterUidListResult('" + escapeJs(res) + "')";
            webView.evaluateJavascript(json,result -> {
                runInverterUidList(result);
            });
        }

        private void runInverterUidList(String result) {
            Log.w("getInverterUidList...",result);
        }

        @JavascriptInterface
        public void getEcuRThirdMeterConfigDataApi(String params){
            // Reply is delivered to the page as getEcuRThirdMeterConfigResult.
            String param="{\"ecuid\":\""+params+"\"}";
            Log.w("getTh...ConfigDataApi",param);
            EcuRequestHandler.getEcuRThirdMeterConfigData(param,res ->{
                handleEcuRThirdMeterConfig(res);
            });
        }
        @JavascriptInterface
        public void getEcuRMeterDataApi(String params){
            // Reply is delivered to the page as getEcuRMeterDataResult.
            String param="{\"ecuid\":\""+params+"\"}";
            Log.w("getEcuRMeterDataApi",param);
            EcuRequestHandler.fetchMeterInfo(param,res -> {
                handleEcuRMeterData(res);
            });
        }

        private void handleEcuRMeterData(String res) {
            Log.w("getEcuRMeterDataResult",res);
            runOnUiThread(() -> {
                sendEcuRMeterData(res);
            });
        }

        private void sendEcuRMeterData(String res) {
            String json = "javascript:getEcuRMeterDataResult('" + escapeJs(res) + "')";
            webView.evaluateJavascript(json,result -> {
                runEcuRMeterData(result);
            });
        }

        private void runEcuRMeterData(String result) {
            Log.w("getEcuRMeterDataResult",result);
        }

        private void handleEcuRThirdMeterConfig(String res) {
            Log.w("getT...ConfigDataResult",res);
            runOnUiThread(() -> {
                sendEcuRThirdMeterConfig(res);
            });
        }

        private void sendEcuRThirdMeterConfig(String res) {
            String json = "javascript:getEcuRThirdMeterConfigResult('" + escapeJs(res) + "')";
            webView.evaluateJavascript(json,result -> {
                runEcuRThirdConfigResult(res,result);
            });
        }

        /**
         * Logs the original reply rather than the value returned by the evaluated script.
         */
        private void runEcuRThirdConfigResult(String res, String result) {
            Log.w("getEcuRT...Result",res);
        }
        private void reportBleConnectState() {
            // Reads the static connection flag at the moment of the call; the boolean is
            // concatenated into the script as 'true' or 'false'.
            boolean isBleConnected = EcuBluetoothManager.connected;
            webView.evaluateJavascript("javascript:getBleConnectStateResult('"+isBleConnected+"')", null);
        }
    }

    /**
     * Logs in to the device on a new thread, stores the DeviceResponse in ecuInfo, then posts
     * message 1002 so the handler processes it on the main thread.
     */
    private void loadEcuInfo() {
        HashMap<Object, Object> params = new HashMap<>();
        params.putAll(CommonParams.getBaseParams());
        EcuActivity activity = this;
        new Thread(new Runnable() {
            // The message is obtained when the Runnable is constructed, before the thread starts,
            // and is sent once at the end of run.
            Message message = handler.obtainMessage();
            @Override
            public void run() {
                CommunicationClient client = new CommunicationClient();
                activity.ecuInfo = client.loginDevice();
                message.what = 1002;
                handler.sendMessage(message);
            }
        }).start();
    }

    /**
     * Empties the previous map, then a worker thread replaces resultMap with the API result and
     * posts 1005 for the handler to act on.
     */
    private void loadEcuDevices() {
        if (resultMap == null) {
            resultMap = new HashMap<>();
        } else {
            resultMap.clear();
        }
        EcuActivity activity = this;
        new Thread(new Runnable() {
            Message message = new Message();

            @Override
            public void run() {
                EcuApi api = new EcuApi();
                activity.resultMap = api.getEcuInfo();
                message.what = 1005;
                handler.sendMessage(message);
            }
        }).start();
    }

    /**
     * The action bar's back and next buttons do not navigate natively; they call the page's back()
     * and pass() functions.
     */
    private void setupActionBar() {
        actionBar.setBackOnclick(true);
        actionBar.setBackOnClickListener(v -> onBackClicked(v));
        actionBar.setNextOnClickListener(new ActionBarByEcu.OnNextClickListener(){

            @Override
            public void onClick(View v) {
                webView.evaluateJavascript("javascript:pass()",(result)->{logNextResult(result);});
            }
            private void logNextResult(String result){
                Log.w("NextResult...", result);
            }

        });
    }

    /**
     * Any stored skin other than Skin.Black falls back to the white scheme; setContentView must
     * already have run so main_linear_layout exists.
     */
    private void applySkin() {
        locale = LocaleHelper.getLocale(this);
        skin = PreferenceUtil.getString("skin");
        if (Skin.Black.toString().equals(skin)) {
            backgroundColor = Color.rgb(18, 18, 18);
            skinName="black";
        } else {
            backgroundColor = Color.rgb(250, 250, 250);
            skinName="white";
        }
        findViewById(R.id.main_linear_layout).setBackgroundColor(backgroundColor);
    }

    @SuppressLint("JavascriptInterface")
    private void setupWebView() {
        actionBar = findViewById(R.id.action_bar);
        webView = findViewById(R.id.webView);
        webHelper = new WebHelper(webView);
        webView.setVisibility(View.INVISIBLE);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(android.webkit.WebView view, String url) {
                super.onPageFinished(view, url);
                handler.postDelayed(()->{
                    showOnUiThread(view);
                },500);
            }

            private void showOnUiThread(android.webkit.WebView view){
                EcuActivity.this.runOnUiThread(()-> showView(view));
            }
            private  void showView(android.webkit.WebView view){
                view.setVisibility(android.webkit.WebView.VISIBLE);
            }
        });

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // LOAD_NO_CACHE makes every page load come from the network rather than the WebView cache.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.setWebChromeClient(new WebChromeClient());
        // Five bridges share this WebView under the names android, androidBle, installertool,
        // androidSystem and androidConnect; ConnectBridge gets the same handler used for messages
        // 1002 and 1005.
        webView.addJavascriptInterface(new JsBridge(), "android");
        webView.addJavascriptInterface(new BleBridge(this, webHelper,webView),"androidBle");
        webView.addJavascriptInterface(new InstallerBridge(this),"installertool");
        webView.addJavascriptInterface(new app.bridge.JsBridge(this,webView),"androidSystem");
        webView.addJavascriptInterface(new ConnectBridge(handler,this),"androidConnect");
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.setBackgroundColor(backgroundColor);
        // URL choice: connectedExtra gives #/initEntrance with isLocal=1; otherwise a non-empty
        // path such as "/foo" gives #/foo with isWorkSpace, model and exclusive added; otherwise
        // the root route "#/" with only locale and skin.
        if (connectedExtra){
            webView.loadUrl(ApiConstants.WEB_BASE_URL+"/connect-ecu.html#/initEntrance?locale=" + locale + "&skin=" + skinName+"&isLocal=1");
        }else if (!TextUtils.isEmpty(path)){
            webView.loadUrl(ApiConstants.WEB_BASE_URL+"/connect-ecu.html#" + path + "?locale=" + locale + "&skin=" + skinName+"&isWorkSpace="+workSpaceMode
                    +"&model="+ BaseApplication.getInstance().getModel()
                    +"&exclusive="+ BaseApplication.getInstance().getSupportFunction(FunctionType.Coexistence));
        }else {
            webView.loadUrl(ApiConstants.WEB_BASE_URL+"/connect-ecu.html#" + "/" + "?locale=" + locale + "&skin=" + skinName);
        }

    }

    /**
     * Escapes backslash, both quote kinds, CR, LF and the two Unicode line separators so text can
     * sit inside a quoted JavaScript literal; e.g. O'Neil becomes O\'Neil and a\b becomes a\\b.
     * null input returns null, which callers' string concatenation turns into the text null.
     */
    private static String escapeJs(String s) {
        if (s == null) {
            return null;
        }
        // Sized with 16 spare characters so a few escapes fit without the buffer growing.
        StringBuilder sb = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '\'': sb.append("\\'"); break;
                case '"': sb.append("\\\""); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\u2028': sb.append("\\u2028"); break;
                case '\u2029': sb.append("\\u2029"); break;
                default: sb.append(c); break;
            }
        }
        return sb.toString();
    }

    private static void logCloseModBusResult(String res){
        Log.w("setEcuRThird..Result",res);
    }
    /**
     * Close-ModBus replies can arrive on a worker thread, so the evaluateJavascript call is moved
     * to the UI thread.
     */
    private void runCloseModBusResult(String res) {
        runOnUiThread(()->{
            sendCloseModBusResult(res);
        });
    }

    private void sendCloseModBusResult(String res) {
        String json = "javascript:closeModBusResult('" + escapeJs(res) + "')";
        webView.evaluateJavascript(json,result -> {
           logCloseModBusResult(result);
        });
    }

    private static void logBackResult(String result){
        Log.w("backResult...", result);
    }
    /**
     * Back button of the action bar hands navigation to the page's back() function.
     */
    private void onBackClicked(View view) {
        webView.evaluateJavascript("javascript:back()",(result)->logBackResult(result));
    }
    private static void logBackPressedResult(String result){
        Log.w("backResult...", result);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 0) {
            if (waitingWifi) {
                // Clearing apMode means a following 1002 result only opens the main screen when
                // the device flags are storage 0 and PV 1; local storage is cleared and the online
                // flag set to offline first.
                apMode=false;
                waitingWifi = false;
                BaseApplication.getInstance().clearLocalStorage();
                BaseApplication.getInstance().setOnlineFlag("offline");
                if (MessageParser.getWifiIp().contains("172.30.1.")) {
                    // 局域网环境获取设备id
                    BaseApplication.getInstance().setLocalIp("172.30.1.1");
                    loadEcuInfo();
                } else if (MessageParser.getWifiIp().contains("10.10.100.")) {
                    BaseApplication.getInstance().setLocalIp("10.10.100.254");
                    BaseApplication.getInstance().setStorageFlag(0);
                    BaseApplication.getInstance().setPvFlag(1);
                    BaseApplication.getInstance().setConnectToEcuType("AP");
                    Intent intent = new Intent(EcuActivity.this, MainActivityByEcu.class);
                    startActivity(intent);
                    finish();
                } else {
                    Toast.makeText(BaseApplication.getContext(), getResources().getString(R.string.failConnectAp), Toast.LENGTH_SHORT).show();
                }
            } else {
                // connectAp return: only the first IP prefix counts as success, and the result
                // also arms apConnected so the network listener starts reporting changes.
                if (MessageParser.getWifiIp().contains("172.30.1.")) {
                    localWifi =true;
                    apConnected =true;
                    webView.evaluateJavascript("javascript:connectResult('success')", null);
                } else {
                    localWifi =false;
                    apConnected =false;
                    webView.evaluateJavascript("javascript:connectResult('fail')", null);
                }
            }

        } else if (requestCode == 10) {  // 蓝牙连接
            // Only result code 10 is handled; data must then be non-null and, when present,
            // deviceId must have at least four characters because its first four are dropped (e.g.
            // "ABCD1234" stores "1234").
            if (resultCode == 10) {
                BaseApplication.getInstance().setBluFiFlag(true);
                apConnected =false;
                String result = data.getStringExtra("result");
                String deviceId = data.getStringExtra("deviceId");
                if (!TextUtils.isEmpty(deviceId)) {
                    BaseApplication.getInstance().setCurrentDeviceId(deviceId.substring(4));
                }
                // The page receives the raw result and the full deviceId, not the shortened id
                // stored in BaseApplication.
                webView.evaluateJavascript("javascript:bleConnectResult('" + escapeJs(result) + "','" + escapeJs(deviceId) + "')", null);
            }
        }else if(requestCode == 235){
            // Any result other than RESULT_OK is ignored; the scanned text comes from the "data"
            // extra.
            if (resultCode == Activity.RESULT_OK){
                String result = data.getStringExtra("data");
                Log.e("CommScanActivity", "scanResult:" + result);
                // scanned text is untrusted; escape it before putting it into a JS string
                String escaped = escapeJs(result);
                webView.evaluateJavascript("javascript:onScanResult('" + escaped + "')",null);
            }
        }
    }

    @Override
    public void onBackPressed() {
        Log.w("onBackPressed","");
        if (upgrading){
            Toast.makeText(EcuActivity.this, getString(R.string.upgrading_not_allow_back), Toast.LENGTH_SHORT).show();
            return;
        }
        if (!canGoBack){
            return;
        }
        if (webView.canGoBack()) {
            webView.evaluateJavascript("javascript:back()",(result)->{logBackPressedResult(result);});

        } else {
            finish();
        }
    }

    /**
     * Used by the page's back() bridge call; native history navigation, finishing when there is
     * nothing to go back to.
     */
    private void goBackInWebView(){
        if (webView.canGoBack()){
            webView.goBack();
        }else {
            finish();
        }
    }
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ecu);
        connectedExtra=getIntent().getBooleanExtra("isConnected",false);
        Bundle bundle = getIntent().getExtras();
        if(bundle != null){
            path= bundle.getString("path");
            workSpaceMode = bundle.getInt("isWorkSpace",0);
        }

        applySkin();
        setupWebView();
        setupActionBar();
        NetworkUtils.init(this,true);
        EcuBluetoothManager.setCanReconnect(true);
        EcuBluetoothManager.setConnectStateListener(new EcuBluetoothManager.Listener() {
            @Override
            public void onMessage(Map<String, Object> event) {
                // A missing msgWhat defaults to "0" and is ignored; only 9007 is acted on.
                int msgWhat = Integer.parseInt(ValueUtils.toStringOrDefault(event.get("msgWhat"), "0"));
                // 9007: Bluetooth connection state changed
                if (9007 == msgWhat) {
                    // Any result other than "success" (case-insensitive), including a missing one
                    // that String.valueOf turns into "null", is reported to the page as a failure.
                    if ("success".equalsIgnoreCase(String.valueOf(event.get("result")))) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Log.i("twt","ble connect");
                                webView.evaluateJavascript("javascript:bleConnect('success')", null);
                                webView.evaluateJavascript("javascript:bleConnected(true)", null);
                            }
                        });
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Log.i("twt","ble disconnect");
                                webView.evaluateJavascript("javascript:bleConnect('fail')", null);
                                webView.evaluateJavascript("javascript:bleConnected(false)", null);
                            }
                        });
                    }
                }
            }
        });
        // onAvailable and onLost run the same logic: recompute localWifi from the current IP, stop
        // if the WebView is gone or apConnected is false, then report ApConnected and, on pages
        // whose URL contains connectBlueOrAp, also connectResult.
        NetworkMonitor.getInstance().register(this, new NetworkMonitor.Listener() {
            @Override
            public void onAvailable() {
                // localWifi is updated before the apConnected check, so it stays current even
                // while nothing is reported.
                localWifi =MessageParser.getWifiIp().contains("172.30.1.");
                if (webView == null || webView.getContext() == null ) {
                    return;
                }
                if (!apConnected) {
                    return;
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (localWifi) {
                            if (webView.getUrl()!=null
                                    && webView.getUrl().contains("connectBlueOrAp")){
                                webView.evaluateJavascript("javascript:connectResult('success')", null);
                            }
                            webView.evaluateJavascript("javascript:ApConnected(true)", null);
                        }else {
                            if (webView.getUrl()!=null
                                    && webView.getUrl().contains("connectBlueOrAp")){
                                webView.evaluateJavascript("javascript:connectResult('fail')", null);
                            }
                            webView.evaluateJavascript("javascript:ApConnected(false)", null);
                        }

                    }
                });
            }

            @Override
            public void onLost() {
                // Same steps as onAvailable; success or failure depends on the current IP prefix,
                // not on whether the network was gained or lost.
                localWifi =MessageParser.getWifiIp().contains("172.30.1.");
                if (webView == null || webView.getContext() == null ) {
                    return;
                }
                if (!apConnected) {
                    return;
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (localWifi) {
                            if (webView.getUrl()!=null
                                    && webView.getUrl().contains("connectBlueOrAp")){
                                webView.evaluateJavascript("javascript:connectResult('success')", null);
                            }
                            webView.evaluateJavascript("javascript:ApConnected(true)", null);
                        }else {
                            if (webView.getUrl()!=null
                                    && webView.getUrl().contains("connectBlueOrAp")){
                                webView.evaluateJavascript("javascript:connectResult('fail')", null);
                            }
                            webView.evaluateJavascript("javascript:ApConnected(false)", null);
                        }

                    }
                });
            }
        });
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
