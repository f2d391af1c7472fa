/*
 * Hosts a bottom navigation bar over a set of fragments and switches between them. onCreate
 * applies the saved or system language, builds the fragment list according to the app type and the
 * PV flag, inflates the matching menu and selects a start item. The navigation listener maps each
 * selected item to an index in that list and calls showFragment, which hides the current fragment
 * and shows or adds the chosen one. The screen also asks the server for a notice to show as a
 * dialog, shows a buzzer overlay whose stop button forwards to the home fragment, and closes only
 * after two back presses.
 */
package com.lorsator.emapp.apStorage;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import cn.apsystems.ema.R;

import com.lorsator.emapp.BaseApplication;
import com.lorsator.emapp.activity.ComponentFragment;
import com.lorsator.emapp.apStorage.AboutFragment.AboutFragmentByStorage;
import com.lorsator.emapp.apStorage.DataFragment.DataFragmentByStorage;
import com.lorsator.emapp.apStorage.HomeFragment.HomeFragmentByStorage;
import com.lorsator.emapp.apStorage.WorkSpaceFragment.SettingFragmentByStorage;
import com.lorsator.emapp.ecuModel.base.BaseActivityByEcu;
import com.lorsator.emapp.ecuModel.myView.ActionBarByEcu;
import com.lorsator.emapp.po.MessageInfo;
import com.lorsator.emapp.view.BottomNavigationView;
import com.lorsator.emapp.view.MessageDialog;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import messaging.SafeHandler;

import network.NetworkManager;
import network.ResponseCallback;

import logging.Logger;

import listener.ClickListener;

import util.ApiConstants;
import common.AppUtil;
import common.PreferenceUtil;

import utils.MessageParser;

public class MainActivityByStorage extends BaseActivityByEcu {

    private final String TAG = MainActivityByStorage.class.getSimpleName();
    private ActionBarByEcu actionBar;
    private FrameLayout menuContent;

    /**
     * The buzzer overlay views are assigned in onCreate and toggled by showCloseBuzzerHint.
     */
    private TextView closeBuzzerHint;
    private Button stopButton;
    private LinearLayout closeBuzzerLayout;
    private View closeBuzzerBg;

    private FragmentManager fragmentManager;
    private HomeFragmentByStorage homeFragment;
    /**
     * The index order depends on which fragments onCreate adds, and the navigation listener's
     * hard-coded indexes assume that same order.
     */
    private List<Fragment> fragments = new ArrayList<>();
    /**
     * The fragment now visible. It is null before the first switch and after removeAllFragments,
     * so the next switch has nothing to hide.
     */
    private Fragment currentFragment;
    private long timestamp = 0;
    /**
     * Starts at 0, so the first back press is always more than 2000 ms after it and only shows the
     * toast.
     */
    private long lastBackTime = 0;
    /**
     * Last title received through messageHandler.
     */
    private String pendingTitle = "";

    /**
     * Index mapping per list: emaApp with PV is home, component, data, about (0 to 3); emaApp
     * without PV is home, data, about (0 to 2); the other app type adds setting before about (with
     * PV, 0 to 4; without, 0 to 3).
     */
    private final BottomNavigationView.NavigationItemListener navigationListener =
            new BottomNavigationView.NavigationItemListener() {
                @Override
                public boolean onNavigationItemSelected(@NonNull View item) {
                    if (item.getId() == R.id.navigation_home) {
                        showFragment(0);
                        actionBar.setTitle(MessageParser.getString(R.string.nav_home));
                        actionBar.setNextNeedImageView(false);
                        actionBar.setNeedIvMode(false);
                        return true;
                    } else if (item.getId() == R.id.navigation_component) {
                        // Index 1 is the component fragment only when the PV flag is 1. Otherwise
                        // that slot holds the data fragment.
                        showFragment(1);
                        actionBar.setTitle(MessageParser.getString(R.string.nav_component));
                        actionBar.setNextNeedImageView(false);
                        actionBar.setNeedIvMode(false);
                        return true;
                    } else if (item.getId() == R.id.navigation_data) {
                        // The data fragment moves down one slot when there is no component
                        // fragment: with PV it is [home, component, data] at 2, without it is
                        // [home, data] at 1.
                        if (1 == BaseApplication.getInstance().getPvFlag()) {
                            showFragment(2);
                        } else {
                            showFragment(1);
                        }
                        actionBar.setTitle(getString(R.string.nav_data));
                        actionBar.setNextNeedImageView(false);
                        String mode = PreferenceUtil.getString("operatingMode");
                        // The mode icon appears only on the data tab, and only when the stored
                        // operatingMode is exactly "1".
                        actionBar.setNeedIvMode(mode.equals("1"));
                        return true;
                    } else if (item.getId() == R.id.navigation_setting) {
                        // The setting fragment exists only in the non-emaApp list. It sits at 3
                        // with PV and at 2 without.
                        if (1 == BaseApplication.getInstance().getPvFlag()) {
                            showFragment(3);
                        } else {
                            showFragment(2);
                        }
                        actionBar.setTitle(MessageParser.getString(R.string.ecu_workspace));
                        actionBar.setNextNeedImageView(false);
                        actionBar.setNeedIvMode(false);
                        return true;
                    } else if (item.getId() == R.id.navigation_about) {
                        // About is always the last entry. emaApp lists hold 4 or 3 entries (index
                        // 3 or 2), and the other lists hold 5 or 4 (index 4 or 3).
                        if ("emaApp".equalsIgnoreCase(BaseApplication.getInstance().getAppType())) {
                            if (1 != BaseApplication.getInstance().getPvFlag()) {
                                showFragment(2);
                            } else {
                                showFragment(3);
                            }
                        } else {
                            if (1 == BaseApplication.getInstance().getPvFlag()) {
                                showFragment(4);
                            } else {
                                showFragment(3);
                            }
                        }
                        actionBar.setTitle(MessageParser.getString(R.string.nav_setting));
                        actionBar.setNextNeedImageView(false);
                        actionBar.setNeedIvMode(false);
                        return true;
                    }

                    // Unknown items leave the fragment and the title as they are.
                    return false;
                }
            };

    /**
     * Message code 0 carries a new action bar title under the bundle key "flag". Other codes are
     * ignored, and any exception is only logged.
     */
    private final Handler messageHandler = new SafeHandler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            try {
                switch (msg.what) {
                    case 0:
                        pendingTitle = bundle.getString("flag");
                        actionBar.setTitle(bundle.getString("flag"));
                        break;
                }
            } catch (Exception e) {
                Logger.debug(e.toString());
            }
            // Returning false tells Handler that this callback has not consumed the message.
            return false;
        }
    });

    /**
     * Before each real switch it reapplies the language: the stored value, or the system language
     * when none is stored. Any exception, such as an index past the end of the list, is logged and
     * leaves currentFragment unchanged.
     */
    private synchronized void showFragment(int pos) {
        try {
            // Picking the tab that is already shown skips the transaction, so the same fragment is
            // never added twice.
            if (currentFragment != fragments.get(pos)) {
                SharedPreferences sharedPreferences = getSharedPreferences("EmaApp", Context.MODE_PRIVATE);
                String language = sharedPreferences.getString("language", "");

                Logger.info("Welcome Page—— language：" + language + "；version：" + AppUtil.getVersionName(this));
                if ("".equals(language)) {
                    language = AppUtil.getSystemLanguage(this);
                }
                AppUtil.applyLanguage(language, this);
                PreferenceUtil.putString("language", language);

                if (this.fragmentManager == null) {
                    this.fragmentManager = getSupportFragmentManager();
                }

                FragmentTransaction ft;

                // Reuse the fragment if it is already attached, otherwise add it under its tag
                if (fragments.get(pos).isAdded() && this.fragmentManager.findFragmentByTag("f" + pos) != null) {
                    // On the first switch there is no fragment to hide.
                    if (currentFragment == null) {
                        ft = this.fragmentManager.beginTransaction().show(fragments.get(pos));
                    } else {
                        ft = this.fragmentManager.beginTransaction().hide(currentFragment).show(fragments.get(pos));
                    }
                } else
                    if (currentFragment == null) {
                        // The tag, for example "f2" for index 2, is what the findFragmentByTag
                        // check above uses to find this fragment on later switches.
                        ft = this.fragmentManager.beginTransaction().add(R.id.menu_content, fragments.get(pos), "f" +
                                pos);
                    } else {
                        ft = this.fragmentManager.beginTransaction().hide(currentFragment).add(
                                R.id.menu_content, fragments.get(pos), "f" + pos);
                    }
                // commit() runs asynchronously, so the switch becomes visible once the manager
                // executes it.
                ft.commit();
            }
            // Set even when no transaction ran, so it always matches the last requested index.
            currentFragment = fragments.get(pos);
        } catch (Exception e) {
            Logger.error(e, TAG);
        }
    }

    /**
     * Removes every fragment the manager holds, including ones the system restored, so that
     * onCreate starts from an empty container and fresh instances.
     */
    private void removeAllFragments() {
        try {
            if (fragmentManager == null) {
                fragmentManager = getSupportFragmentManager();
            }
            FragmentTransaction ft = fragmentManager.beginTransaction();
            // ft.remove only queues the removal until the commit, so getFragments() keeps the same
            // size while this loop runs.
            for (int i = 0; i < fragmentManager.getFragments().size(); i++) {
                ft.remove(fragmentManager.getFragments().get(i));
            }
            // commitNow applies the removals before onCreate adds new fragments.
            ft.commitNow();
            currentFragment = null;
            fragments.clear();
        } catch (Exception e) {
            Logger.error(e, TAG);
        }
    }

    /**
     * Sends the user's id, country and grade together with the application value to the message
     * endpoint.
     */
    private void showNoticeDialog(){
            final HashMap<String, Object> map = new HashMap<>();
            map.put("userId", BaseApplication.getFullUser().getUser().getId());
            map.put("countryId", BaseApplication.getFullUser().getUser().getCountry());
            map.put("userGrade", BaseApplication.getFullUser().getUser().getUserGrade());
            map.put("application", "11");

            NetworkManager.getInstance().request(this, ApiConstants.MESSAGE_URL, map, new ResponseCallback<MessageInfo>() {

                @Override
                public void onSuccess(final MessageInfo info) {
                    // A dialog appears only when code is 1 with a non-empty list, and only the
                    // first list entry is shown.
                    if (info.getCode() == 1 && !info.getData().getList().isEmpty()) {
                        // Any view or fragment work is moved onto the UI thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The response may arrive after the activity has started finishing
                                // or has been destroyed. In that case no dialog is added.
                                if (isFinishing() || isDestroyed()) {
                                    return;
                                }
                                MessageDialog dialog = new MessageDialog();
                                Bundle bundle = new Bundle();
                                bundle.putString("title", info.getData().getList().get(0).getDescription());
                                bundle.putString("content", info.getData().getList().get(0).getDetail());
                                bundle.putInt("type", info.getData().getList().get(0).getType());
                                bundle.putString("versionId", info.getData().getList().get(0).getVersionId());
                                dialog.setArguments(bundle);
                                // Allowing state loss, a notice that comes while the screen is
                                // stopped shows when it starts again.
                                fragmentManager.beginTransaction().add(dialog, "tag").commitAllowingStateLoss();
                            }
                        });
                    }
                }

                @Override
                public Type getType() {
                    return MessageInfo.class;
                }

                @Override
                public void onFailure(String msg, int code) {
                    // Logs only the code and then leaves the rest of the handling to the base
                    // callback.
                    Log.i("MainActivityByStorage", "onFailure:" + code);
                    super.onFailure(msg, code);
                }
            });

    }

    /**
     * The hint text is set even when hiding. The background and the layout always switch together.
     * Call it only after onCreate has looked up these views.
     */
    public void showCloseBuzzerHint(boolean show, String hint) {
        closeBuzzerHint.setText(hint);
        closeBuzzerBg.setVisibility(show?View.VISIBLE:View.GONE);
        closeBuzzerLayout.setVisibility(show?View.VISIBLE:View.GONE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences sharedPreferences = getSharedPreferences("EmaApp", Context.MODE_PRIVATE);
        String language = sharedPreferences.getString("language", "");

        Logger.info("Welcome Page—— language：" + language + "；version：" + AppUtil.getVersionName(this));
        if ("".equals(language)) {
            language = AppUtil.getSystemLanguage(this);
        }
        AppUtil.applyLanguage(language, this);
        PreferenceUtil.putString("language", language);

        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        setContentView(R.layout.activity_main_by_storage);

        closeBuzzerHint = findViewById(R.id.tv_close_buzzer_hint);
        stopButton = findViewById(R.id.btn_stop);
        closeBuzzerLayout = findViewById(R.id.layout_close_buzzer);
        closeBuzzerBg = findViewById(R.id.view_close_buzzer_bg);

        stopButton.setOnClickListener(new ClickListener() {
            @Override
            protected void onSingleClick(View v) {
                // homeFragment is created further down in onCreate. It is null if that step
                // failed.
                if (homeFragment != null) {
                    homeFragment.sendClearBuzzer();
                }
            }
        });

        try {

            actionBar = findViewById(R.id.action_bar);
            menuContent = findViewById(R.id.menu_content);
            final BottomNavigationView bottomNav = findViewById(R.id.navigation);
            bottomNav.setOnNavigationItemSelectedListener(navigationListener);

            // Must run before the list is rebuilt. Otherwise fragments restored after recreate
            // would sit alongside the new instances under the same container.
            removeAllFragments();
            // After onNewIntent this reads the extras of the newest intent.
            boolean changeLanguage = getIntent().getBooleanExtra("changeLanguage", false);
            homeFragment = changeLanguage ? HomeFragmentByStorage.newInstance("changeLanguage", "Home") : HomeFragmentByStorage.newInstance("MainStorage", "Home");

            // The order of the adds below fixes the indexes that navigationListener relies on.
            if ("emaApp".equalsIgnoreCase(BaseApplication.getInstance().getAppType())) {
                fragments.add(homeFragment);
                if (1 == BaseApplication.getInstance().getPvFlag()) {
                    bottomNav.inflateMenu(R.layout.menu_apstorage_pv_emaapp);
                    fragments.add(ComponentFragment.newInstance());
                } else {
                    bottomNav.inflateMenu(R.layout.menu_apstorage_only_emaapp);
                }
                fragments.add(DataFragmentByStorage.newInstance());
                fragments.add(AboutFragmentByStorage.newInstance());
            } else {
                fragments.add(homeFragment);
                if (1 == BaseApplication.getInstance().getPvFlag()) {
                    bottomNav.inflateMenu(R.layout.menu_apstorage_pv_manager);
                    fragments.add(ComponentFragment.newInstance());
                } else {
                    bottomNav.inflateMenu(R.layout.menu_apstorage_only_manager);
                }
                fragments.add(DataFragmentByStorage.newInstance());
                fragments.add(SettingFragmentByStorage.newInstance("MainStorage", "Setting"));
                fragments.add(AboutFragmentByStorage.newInstance());
            }

            // A launch after a language change opens the last tab. A normal launch opens home.
            if (changeLanguage) {
                bottomNav.setSelectedItemId(R.id.navigation_about);
            } else {
                bottomNav.setSelectedItemId(R.id.navigation_home);
            }

            // The notice request is skipped on launches caused by a language change.
            if (!changeLanguage) {
                showNoticeDialog();
            }
        } catch (Exception e) {
            Logger.error(e, TAG);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back presses finish the screen only when two come within 2000 ms. Example: a press at
        // 10,000 ms shows the toast; one at 11,500 ms (1,500 ms later) finishes; one at 12,500 ms
        // (2,500 ms later) shows the toast again.
        if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN)
        {
            if(System.currentTimeMillis() - lastBackTime > 2000)
            {
                showToast(getResources().getString(R.string.double_back_finish));
                lastBackTime = System.currentTimeMillis();
            }
            else
            {
                finish();
            }
            // Consumes the key, so the default back handling never runs for it.
            return true;
        }
        return super.onKeyDown(keyCode,event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent comes before recreate so the rebuilt activity reads this intent's
        // changeLanguage extra.
        setIntent(intent);
        recreate();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

}
