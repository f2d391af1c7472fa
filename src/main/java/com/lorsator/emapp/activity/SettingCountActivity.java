/*
 * Shows the signed-in account's profile, its installer's contact details and its ECU list on one
 * settings screen. onCreate binds the views, takes the user held by BaseApplication and starts
 * three NetworkManager requests: the user's own record, the record for the user's integrator id,
 * and the ECU list. Each callback packs its result into a Message whose what code (0 user, 1
 * installer, 2 ECU list) picks the branch of the shared handler that fills the views. When the
 * profile request does not succeed, the locally held user is shown instead.
 */
package com.lorsator.emapp.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.apsystems.ema.R;

import com.lorsator.emapp.BaseApplication;
import com.lorsator.emapp.po.BaseData;
import com.lorsator.emapp.po.ECUInfo;
import com.lorsator.emapp.po.FullUser;
import com.lorsator.emapp.po.User;
import com.lorsator.emapp.view.OverRecycleManager;
import com.lorsator.emapp.view.TwoInfoInSettingUnitView;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import adapter.EcuListAdapter;

import com.google.gson.reflect.TypeToken;

import messaging.SafeHandler;

import network.ResponseCallback;
import network.NetworkManager;

import http.ResultCode;

import logging.Logger;

import util.ApiConstants;
import util.RecyclerDividerFactory;
import util.StringUtils;

import resources.ColorUtil;

public class SettingCountActivity extends BaseActivity {

    private TwoInfoInSettingUnitView userNameView;
    private TwoInfoInSettingUnitView trueNameView;
    private TwoInfoInSettingUnitView emailView;
    private LinearLayout countryLineView;
    private LinearLayout stateLineView;
    private TwoInfoInSettingUnitView countryView;
    private TwoInfoInSettingUnitView stateView;
    private TwoInfoInSettingUnitView cityView;
    private TwoInfoInSettingUnitView addressView;
    private TwoInfoInSettingUnitView userPhoneView;
    private TwoInfoInSettingUnitView installerNameView;
    private TwoInfoInSettingUnitView installerEmailView;
    private TwoInfoInSettingUnitView installerPhoneView;
    private RecyclerView ecuRecyclerView;

    private Context context;
    /**
     * Single point where every request result reaches the views. Each case reads its payload from
     * the message bundle under a fixed key, and a null payload in cases 0 and 1 leaves the views
     * as they were. Codes without a case, such as the 201 and 300 sent on errors, pass through the
     * switch without changing anything.
     */
    private Handler handler = new SafeHandler(new Handler.Callback() {
        @SuppressLint("WrongConstant")
        @Override
        public boolean handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            User user;
            switch (msg.what) {
                case 0:
                    user = bundle.getParcelable("user");
                    if (user == null) {
                        break;
                    }
                    userNameView.setValue(StringUtils.toDisplayText(user.getUserName()));
                    String firstName = user.getFirstName();
                    String lastName = user.getLastName();
                    // Each present part gets a leading space so the join needs no separator logic:
                    // first "Ann" and last "Lee" give " Ann" + " Lee", trimmed to "Ann Lee". A
                    // null part simply drops out, so only "Lee" gives "Lee".
                    firstName = firstName == null ? "" : " " + firstName;
                    lastName = lastName == null ? "" : " " + lastName;
                    String name = (firstName + lastName).trim(); //默认英文：firstName后lastName前
                    // Only zh_CN keeps the first-then-last order. Any other language, including a
                    // null one, swaps it, so the same user shows as "Lee Ann".
                    if (!"zh_CN".equals(BaseApplication.getLanguage())) {
                        name = (lastName + firstName).trim();
                    }
                    trueNameView.setValue(StringUtils.toDisplayText(name));
                    emailView.setValue(StringUtils.toDisplayText(user.getEmail()));
                    // Only the exact pair of country "1" and state code "71" hides the country and
                    // state rows and their lines. Any other pair, nulls included, shows them and
                    // fills in the names. Both branches set visibility explicitly, so a repeated
                    // message 0 cannot leave rows in the state an earlier message gave them.
                    if ("1".equals(user.getCountry()) && "71".equals(user.getState_code())) {
                        countryLineView.setVisibility(View.GONE);
                        stateLineView.setVisibility(View.GONE);
                        countryView.setVisibility(View.GONE);
                        stateView.setVisibility(View.GONE);
                    } else {
                        countryLineView.setVisibility(View.VISIBLE);
                        stateLineView.setVisibility(View.VISIBLE);
                        countryView.setVisibility(View.VISIBLE);
                        stateView.setVisibility(View.VISIBLE);
                        countryView.setValue(StringUtils.toDisplayText(user.getCountry_name()));
                        stateView.setValue(StringUtils.toDisplayText(user.getState()));
                    }
                    cityView.setValue(StringUtils.toDisplayText(user.getCity()));
                    addressView.setValue(StringUtils.toDisplayText(user.getUser_addr()));
                    userPhoneView.setValue(StringUtils.toDisplayText(user.getUser_tel()));
                    break;
                case 1:
                    user = bundle.getParcelable("installer");
                    if (user == null) {
                        break;
                    }
                    installerNameView.setValue(StringUtils.toDisplayText(user.getUserName()));
                    installerEmailView.setValue(StringUtils.toDisplayText(user.getEmail()));
                    installerPhoneView.setValue(StringUtils.toDisplayText(user.getUser_tel()));
                    break;
                case 2:
                    ArrayList<ECUInfo> ecuList = bundle.getParcelableArrayList("ecuList");
                    if (ecuList != null) {
                        // The list is set up only when the payload arrives, so the RecyclerView
                        // has no layout manager before then. Scrolling is switched off on the
                        // manager itself. A null list hides the RecyclerView, while an empty list
                        // still gets an adapter with no rows.
                        OverRecycleManager linearLayoutManager = new OverRecycleManager(context);
                        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
                        linearLayoutManager.setScrollEnabled(false);
                        ecuRecyclerView.setLayoutManager(linearLayoutManager);
                        ecuRecyclerView.setItemAnimator(new DefaultItemAnimator());
                        // Decorations add up: this line runs once per message 2, and loadEcuList
                        // sends that message at most once per onCreate.
                        ecuRecyclerView.addItemDecoration(RecyclerDividerFactory.createDivider(context, ColorUtil.getDrawable(context, R.drawable.inset_recyclerview_divider)));
                        EcuListAdapter ecuListAdapter =  new EcuListAdapter(context, ecuList);
                        ecuRecyclerView.setAdapter(ecuListAdapter);
                    } else {
                        ecuRecyclerView.setVisibility(View.GONE);
                    }
                    break;
                case -1:
                    Toast.makeText(context, (String) bundle.get("toast"), Toast.LENGTH_SHORT).show();
                    break;
            }
            return false;
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets the layout extend under the status bar.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        setContentView(R.layout.activity_setting_count);
        // The handler reads context for the ECU list and for toasts, so it is set before any
        // request starts.
        context = SettingCountActivity.this;

        // Views are bound before the requests because every callback ends in a handler message
        // that writes to these fields.
        bindViews();
        // The application-held user supplies every request id: its id for the profile and the ECU
        // list, and its integrator id for the installer.
        User user = BaseApplication.getFullUser().getUser();
        loadUser(user);
        loadInstaller(user.getIntegratorId());
        loadEcuList(user.getId());
    }

    /**
     * Asks ECU_LIST for this user's ECUs with type "0" and hands them to the handler as message 2.
     */
    private void loadEcuList(String userId) {
        Map<String, Object> params = new HashMap<>();
        params.put("userId", userId);
        params.put("type", "0");
        NetworkManager.getInstance().request(this, ApiConstants.ECU_LIST, params, new ResponseCallback<BaseData<LinkedHashMap<String, ECUInfo>>>() {
            @Override
            public void onSuccess(BaseData<LinkedHashMap<String, ECUInfo>> resultData) {
                // A reply with a non-success code becomes message 201, which the handler has no
                // case for, so the list area keeps its initial state.
                if (!ResultCode.isSuccess(resultData.getCode())) {
                    handler.sendEmptyMessage(201);
                    return;
                }
                // Gson builds the LinkedHashMap named in getType, so iteration keeps the order of
                // keys in the response. Only the ECUInfo values are kept: {"a":E1,"b":E2} becomes
                // [E1, E2].
                HashMap<String, ECUInfo> ecuInfoHashMap = resultData.getData();
                ArrayList<ECUInfo> ecuInfoList = new ArrayList<>();
                for (Map.Entry<String, ECUInfo> entry : ecuInfoHashMap.entrySet()) {
                    ecuInfoList.add(entry.getValue());
                }
                Message msg = Message.obtain();
                msg.what = 2;
                Bundle bundle = new Bundle();
                bundle.putParcelableArrayList("ecuList", ecuInfoList);
                msg.setData(bundle);
                handler.sendMessage(msg);
            }

            @Override
            public void onFailure(String message, int resultCode) {
                // Forwards the network layer's result code as the message code. Only a code that
                // equals a handler case, such as -1, changes the screen.
                handler.sendEmptyMessage(resultCode);
            }

            @Override
            public void onError(String msg, int resultCode) {
                handler.sendEmptyMessage(201);
            }

            @Override
            public void onMessage(String message) {

            }

            @Override
            public Type getType() {
                // Gson needs the full generic type at runtime because Java erases type arguments;
                // the anonymous TypeToken subclass captures it.
                return new TypeToken<BaseData<LinkedHashMap<String, ECUInfo>>>() {}.getType();
            }
        });
    }

    /**
     * Reuses the USER_INFO endpoint with the integrator id sent as userId, and posts the returned
     * user as message 1 under "installer".
     */
    private void loadInstaller(String userId) {
        Map<String, Object> params = new HashMap<>();
        params.put("userId", userId);
        NetworkManager.getInstance().request(this, ApiConstants.USER_INFO, params, new ResponseCallback<BaseData<FullUser>>() {
            @Override
            public Type getType() {
                return new TypeToken<BaseData<FullUser>>() {}.getType();
            }

            @Override
            public void onMessage(String message) {

            }

            @Override
            public void onSuccess(BaseData<FullUser> resultData) {
                Logger.log(resultData);
                if (!ResultCode.isSuccess(resultData.getCode())) {
                    handler.sendEmptyMessage(201);
                    return;
                }
                User user = resultData.getData().getUser();
                Message msg = Message.obtain();
                msg.what = 1;
                Bundle bundle = new Bundle();
                bundle.putParcelable("installer", user);
                msg.setData(bundle);
                handler.sendMessage(msg);
            }

            @Override
            public void onFailure(String message, int resultCode) {
                handler.sendEmptyMessage(resultCode);
            }

            @Override
            public void onError(String msg, int resultCode) {
                handler.sendEmptyMessage(201);
            }
        });
    }

    /**
     * Requests fresh profile data for the given user. Whenever the server cannot supply it,
     * showLocalUser posts the passed-in user as message 0, so the profile still fills in.
     */
    private void loadUser(User user) {
        Map<String, Object> params = new HashMap<>();
        params.put("userId", user.getId());
        NetworkManager.getInstance().request(this, ApiConstants.USER_INFO, params, new ResponseCallback<BaseData<FullUser>>() {
            @Override
            public Type getType() {
                return new TypeToken<BaseData<FullUser>>() {
                }.getType();
            }

            @Override
            public void onMessage(String message) {

            }

            @Override
            public void onSuccess(BaseData<FullUser> resultData) {
                if (!ResultCode.isSuccess(resultData.getCode())) {
                    showLocalUser(user);
                    return;
                }
                Message msg = Message.obtain();
                msg.what = 0;
                Bundle bundle = new Bundle();
                bundle.putParcelable("user", resultData.getData().getUser());
                msg.setData(bundle);
                handler.sendMessage(msg);
            }

            @Override
            public void onFailure(String message, int resultCode) {
                // Two messages are queued in order: first the result code, then the fallback user.
                handler.sendEmptyMessage(resultCode);
                showLocalUser(user);
            }

            @Override
            public void onError(String msg, int resultCode) {
                // Errors here send code 300, while the other two requests send 201.
                handler.sendEmptyMessage(300);
                showLocalUser(user);
            }

            // Falls back to the user already held by the application
            private void showLocalUser(User user) {
                Message msg = Message.obtain();
                msg.what = 0;
                Bundle bundle = new Bundle();
                bundle.putParcelable("user", user);
                msg.setData(bundle);
                handler.sendMessage(msg);
            }
        });
    }

    private void bindViews() {
        userNameView = findViewById(R.id.userName);
        trueNameView = findViewById(R.id.trueName);
        emailView = findViewById(R.id.email);
        countryLineView = findViewById(R.id.country_line);
        stateLineView = findViewById(R.id.state_line);
        countryView = findViewById(R.id.country);
        stateView = findViewById(R.id.state);
        cityView =  findViewById(R.id.city);
        addressView =  findViewById(R.id.address);
        userPhoneView = findViewById(R.id.phone);
        installerNameView = findViewById(R.id.installerName);
        installerEmailView = findViewById(R.id.installerEmail);
        installerPhoneView = findViewById(R.id.installerPhone);
        ecuRecyclerView = findViewById(R.id.ecu_recycler_view);
    }

    /**
     * Every AppCompat call on this activity goes through the returned delegate, so the skin
     * library's implementation takes the place of the default one.
     */
    @NonNull
    @Override
    public AppCompatDelegate getDelegate() {
        return skin.SkinAppCompatDelegateImpl.get(this,this);
    }
}
