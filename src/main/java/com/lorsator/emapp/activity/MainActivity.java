/*
 * Runs the main screen shown after login: four tab fragments in a bottom navigation bar, switched
 * by hiding and showing, plus the network calls made at startup. onCreate sends the user to login
 * when no user is stored, applies the stored or system language, picks a menu by role, rebuilds
 * the static fragment list and selects the home tab. For non-demo users checkAppVersion re-posts
 * the stored login to refresh the global user and version, then requests tips and may show an
 * area-error dialog or a privacy notice. fetchMessages shows the first server message in a dialog.
 * The version field links checkAppVersion to the settings badge, and onNewIntent rebuilds the
 * activity.
 */
package com.lorsator.emapp.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import cn.apsystems.ema.R;

import com.lorsator.emapp.BaseApplication;
import com.lorsator.emapp.apStorage.DataFragment.DataFragmentForEma;
import com.lorsator.emapp.po.BaseData;
import com.lorsator.emapp.po.FullUser;
import com.lorsator.emapp.po.MessageInfo;
import com.lorsator.emapp.view.ActionBar;
import com.lorsator.emapp.view.BottomNavigationView;
import com.lorsator.emapp.view.MessageDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import network.NetworkManager;
import network.ResponseCallback;

import http.ResultCode;

import logging.Logger;

import util.ApiConstants;

import common.AppUtil;
import common.PreferenceUtil;

import dialog.NoteDialog;

import popup.TipsPopup;

import com.google.gson.reflect.TypeToken;

public class MainActivity extends BaseActivity {
    private FragmentManager fragmentManager;

    private final String tag = "MainActivity";
    /**
     * Fragment now shown; it is null after clearFragments, so the next selectFragment adds its
     * fragment without hiding another.
     */
    private Fragment currentFragment;
    /**
     * Static, so it outlives any one activity instance; onCreate empties and refills it so indices
     * 0 to 3 hold home, component, data and setting, matching navigationListener.
     */
    public static List<Fragment> fragments = new ArrayList();
    private ActionBar actionBar;
    private BottomNavigationView bottomNavigation;

    /**
     * Language is re-applied before each switch so a newly added fragment inflates in the saved
     * locale. Tags "f" plus index mark attached fragments: going from tab 0 to tab 2 the first
     * time hides f0 and adds f2, and going back to 0 shows the existing f0 again rather than
     * adding a new one.
     */
    private synchronized void selectFragment(int selectNum) {
        try {
            // Reselecting the current tab skips the transaction; currentFragment is still
            // reassigned below.
            if (currentFragment != fragments.get(selectNum)) {
                if (fragmentManager == null) {
                    fragmentManager = getSupportFragmentManager();
                }
                SharedPreferences sharedPreferences = getSharedPreferences("EmaApp", Context.MODE_PRIVATE);
                String language = sharedPreferences.getString("language", "");
                // An empty saved value means no choice was made, so the system language is used
                // and then saved for later reads.
                if (language == null || "".equals(language)) {
                    language = AppUtil.getSystemLanguage(this);
                }
                AppUtil.applyLanguage(language, this);
                PreferenceUtil.putString("language", language);
                FragmentTransaction transaction;
                // The fragment is re-shown only when it is attached and its tag is found;
                // otherwise it is added to menu_content under that tag.
                if (fragments.get(selectNum).isAdded() && fragmentManager.findFragmentByTag("f" + selectNum) != null) {
                    if (currentFragment == null) {
                        transaction = fragmentManager.beginTransaction().show(fragments.get(selectNum));
                    } else {
                        transaction = fragmentManager.beginTransaction().hide(currentFragment).show(fragments.get(selectNum));
                    }
                } else {
                    if (currentFragment == null) {
                        transaction = fragmentManager.beginTransaction().add(R.id.menu_content, fragments.get(selectNum), "f" + selectNum);
                    } else {
                        transaction = fragmentManager.beginTransaction().hide(currentFragment).add(R.id.menu_content, fragments.get(selectNum), "f" + selectNum);
                    }
                }
                // commit schedules the transaction, so the switch happens after this method
                // returns.
                transaction.commit();
            }
            // An index outside the list throws, is caught and logged, and leaves currentFragment
            // unchanged.
            currentFragment = fragments.get(selectNum);
        } catch (Exception e) {
            Logger.error(e, tag);
        }
    }


    /**
     * Errors are ignored; a popup appears only for a success code with data whose hasTips is
     * exactly Boolean TRUE.
     */
    private void fetchTips() {
        Map<String, String> params = new HashMap<>();
        params.put("userId", BaseApplication.getFullUser().getUser().getId());
        NetworkManager.getInstance().request(this, ApiConstants.TIPS_URL, params, new ResponseCallback<BaseData<Map<String, Object>>>() {
            @Override
            public java.lang.reflect.Type getType() {
                return new TypeToken<BaseData<Map<String, Object>>>() {
                }.getType();
            }

            @Override
            public void onError(String msg, int code) {
                //ignore
            }

            @Override
            public void onSuccess(BaseData<Map<String, Object>> baseData) {
                if (ResultCode.isSuccess(baseData.getCode())) {
                    if (baseData.getData() != null && Boolean.TRUE.equals(baseData.getData().get("hasTips"))) {
                        // Posting through the action bar runs the popup on the main thread.
                        actionBar.post(() -> showTips(baseData));
                    }
                }
            }

            private void showTips(BaseData<Map<String, Object>> baseData) {
                // Gson reads JSON numbers in a Map<String, Object> as Double, hence the cast;
                // showTime is in seconds, so 5 becomes 5000 milliseconds.
                TipsPopup.show(MainActivity.this, baseData.getData().get("tips").toString(), ((Double) (baseData.getData().get("showTime"))).longValue() * 1000L);
            }
        });
    }

    private NoteDialog privacyDialog;

    /**
     * The dialog can't be dismissed by touching outside; both buttons close it and log a visit,
     * and the cancel button also opens the policy page in a browser.
     */
    private void showPrivacyNotice() {
        Resources resources = AppUtil.getLocalizedResources(BaseApplication.getContext());
        privacyDialog = new NoteDialog(this, R.style.dialog_component_options);
        privacyDialog.setTitleText(resources.getString(R.string.note));
        privacyDialog.setMessage(resources.getString(R.string.we_have_updated_our_privacy_policy_and_terms_of_service));
        privacyDialog.setDismissible(false);
        privacyDialog.setCancelText(resources.getString(R.string.review_details));
        privacyDialog.setConfirmText(resources.getString(R.string.close));
        privacyDialog.setCallback(new NoteDialog.Callback() {
            @Override
            public void onConfirm() {
                privacyDialog.dismiss();
                logVisit();
            }

            @Override
            public void onCancel() {
                privacyDialog.dismiss();
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.portal.example/app/intoPrivacyAgreementAndTermsOfService.action"));
                startActivity(intent);
                logVisit();
            }
        });
        privacyDialog.show();
    }

    /**
     * Posts the stored username and password with type "0" to the login endpoint; on success the
     * response replaces the global user, and on error nothing happens.
     */
    private void checkAppVersion() {
        Map<String, String> params = new HashMap<>();
        params.put("username", BaseApplication.getFullUser().getUser().getUserName());
        params.put("password", BaseApplication.getFullUser().getUser().getPassword());
        params.put("type", "0");
        NetworkManager.getInstance().request(this, ApiConstants.LOGIN_URL, params, new ResponseCallback<BaseData<FullUser>>() {
            @Override
            public void onSuccess(BaseData<FullUser> baseData) {
                if (ResultCode.isSuccess(baseData.getCode())) {
                    // Kept for updateSettingsMenu, which compares it to decide the settings badge.
                    MainActivity.this.version = baseData.getData().getVersion();
                    // The stored password is copied onto the returned user before it replaces the
                    // global one, so later calls reading getPassword still get it.
                    baseData.getData().getUser().setPassword(BaseApplication.getFullUser().getUser().getPassword());
                    BaseApplication.setUser(baseData.getData());
                    // Tips are requested before the area check, so this runs even when the
                    // area-error branch follows.
                    fetchTips();
                    // An area error of 1 clears the global user and offers two actions, opening
                    // the download page or exiting; the return skips the privacy prompt and badge
                    // update.
                    if (baseData.getData().getAreaError() == 1) {
                        BaseApplication.setUser(null);
                        BaseApplication.getInstance()
                                .showTipsDialog(MainActivity.this, baseData.getData().getAreaErrorTips(),
                                        () -> openDownloadPage(baseData),
                                        () -> exitApp());
                        return;
                    }
                    // The privacy prompt appears only when the constant is on and the server
                    // reports privacyFlag 0; it is run on the UI thread because it builds and
                    // shows a dialog.
                    if (ApiConstants.PRIVACY_NOTICE_ENABLED) { // 隐私条款开关
                        if (baseData.getData().getPrivacyFlag() == 0) {
                            runOnUiThread(this::promptPrivacyNotice);
                        }
                    }
                    updateSettingsMenu();
                }
            }

            private void promptPrivacyNotice() {
                showPrivacyNotice();
            }

            private static void exitApp() {
                System.exit(0);
            }

            // Area code "com", in any case, targets the store app by package with a market URI;
            // any other area gets a web page. Application "0" picks the first URL of each pair.
            // The process exits afterwards even if the launch fails, after a toast.
            private void openDownloadPage(BaseData<FullUser> baseData) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                String downloadUrl;
                if ("com".equalsIgnoreCase(baseData.getData().getAreaCode())) {
                    intent.setPackage("com.android.vending");
                    downloadUrl = "0".equalsIgnoreCase(baseData.getData().getApplication()) ? "market://details?id=com.example.monitorapp" : "market://details?id=com.example.installertool";
                } else {
                    downloadUrl = "0".equalsIgnoreCase(baseData.getData().getApplication()) ? "https://www.portal-cn.example/app/pages/appdownload/yncloud.jsp" : "https://www.portal-cn.example/app/pages/appdownload/yncloudmanager.jsp";
                }
                intent.setData(Uri.parse(downloadUrl));
                try {
                    startActivity(intent);
                } catch (Exception e) {
                    Toast.makeText(MainActivity.this, getResources().getString(R.string.failed_to_download), Toast.LENGTH_SHORT).show();
                }
                System.exit(0);
            }

            @Override
            public java.lang.reflect.Type getType() {
                return new TypeToken<BaseData<FullUser>>() {
                }.getType();
            }

            @Override
            public void onError(String msg, int code) {
                //ignore
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back closes this activity directly instead of the default handling.
        finish();
    }

    private String version;

    /**
     * Removes every fragment the manager holds and uses commitNow so removal is complete before
     * onCreate adds new fragments under the same "f" tags; otherwise selectFragment could find and
     * show stale instances. Then currentFragment and the list are reset.
     */
    private void clearFragments() {
        try {
            if (fragmentManager == null) {
                fragmentManager = getSupportFragmentManager();
            }
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            for (int i = 0; i < fragmentManager.getFragments().size(); i++) {
                Fragment fragment = fragmentManager.getFragments().get(i);
                fragmentTransaction.remove(fragment);
            }
            fragmentTransaction.commitNow();
            currentFragment = null;
            fragments.clear();
        } catch (Exception e) {
            Logger.error(e, tag);
        }
    }

    /**
     * Without super no fragment manager state is written to outState, so on recreation the tabs
     * come only from onCreate's own rebuild.
     */
    @SuppressLint("MissingSuperCall")
    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        // Don't call super
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no logged-in user the activity hands off to login and returns before any view
        // setup.
        if (BaseApplication.getFullUser() == null) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }

        SharedPreferences sharedPreferences = getSharedPreferences("EmaApp", Context.MODE_PRIVATE);
        String language = sharedPreferences.getString("language", "");
        if (language == null || "".equals(language)) {
            language = AppUtil.getSystemLanguage(this);
        }
        AppUtil.applyLanguage(language, this);
        PreferenceUtil.putString("language", language);

        // Lets content draw behind the status bar.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        setContentView(R.layout.activity_main);
        try {
            actionBar = findViewById(R.id.action_bar);
            bottomNavigation = findViewById(R.id.navigation);
            bottomNavigation.setOnNavigationItemSelectedListener(navigationListener);

            // A role list containing this id gets menu; every other role gets menu2.
            if (BaseApplication.getFullUser().getRole().contains("15f536eb5118aca67d3df87f23cc0002")) {
                bottomNavigation.inflateMenu(R.layout.menu);
            } else {
                bottomNavigation.inflateMenu(R.layout.menu2);
            }

            // 清除所有fragment实例
            clearFragments();
            // The first tab is the meter home only when both pvFlag and meter_flag are 1;
            // otherwise it is the regular home.
            if (BaseApplication.getFullUser().getPvFlag() == 1 && BaseApplication.getFullUser().getSystem().getMeter_flag() == 1) {
                fragments.add(MeterHomeFragment.newInstance());
            } else {
                fragments.add(HomeFragment.newInstance());
            }
            fragments.add(ComponentFragment.newInstance());
            fragments.add(DataFragmentForEma.newInstance());
            fragments.add(SettingFragment.newInstance());
            // Set default selection (first item).
            bottomNavigation.setSelectedItemId(R.id.navigation_home);

        } catch (Exception e) {
            // Any setup failure is logged, and the activity keeps whatever was built up to that
            // point.
            Logger.error(e, tag);
        }

        // Demo users skip the version check and messages.
        if (BaseApplication.getFullUser() != null && !BaseApplication.getFullUser().getUser().getDemo_flag()) {
            checkAppVersion();

            // A restart carrying changeLanguage set to true skips the message fetch, so the
            // message dialog isn't requested again after a language switch.
            if (!getIntent().getBooleanExtra("changeLanguage", false))
                fetchMessages();
        }
    }

    @NonNull
    @Override
    public AppCompatDelegate getDelegate() {
        return skin.SkinAppCompatDelegateImpl.get(this, this);
    }

    /**
     * Maps each menu item id to a fragment index and action bar title; unknown ids return false
     * and change nothing. The indices must match the order fragments are added in onCreate.
     */
    private final BottomNavigationView.NavigationItemListener navigationListener = new BottomNavigationView.NavigationItemListener() {
        @Override
        public boolean onNavigationItemSelected(@NonNull View view) {
            if (view.getId() == R.id.navigation_home) {
                selectFragment(0);
                actionBar.setTitle(MainActivity.this.getString(R.string.nav_home));
            } else if (view.getId() == R.id.navigation_component) {
                selectFragment(1);
                actionBar.setTitle(MainActivity.this.getString(R.string.nav_component));
            } else if (view.getId() == R.id.navigation_data) {
                selectFragment(2);
                actionBar.setTitle(MainActivity.this.getString(R.string.nav_data));
            } else if (view.getId() == R.id.navigation_setting) {
                selectFragment(3);
                actionBar.setTitle(MainActivity.this.getString(R.string.nav_setting));
            } else {
                return false;
            }
            return true;
        }
    };

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the new intent after recreate, so onCreate reads its
        // extras such as changeLanguage.
        setIntent(intent);
        recreate();
    }

    /**
     * Sends user id, country, grade and application "11"; on code 1 only the first list entry is
     * shown, its description, detail, type and versionId passed as MessageDialog arguments on the
     * UI thread. Failures are logged, then left to the default onFailure.
     */
    private void fetchMessages() {
        HashMap<String, String> params = new HashMap<>();
        params.put("userId", BaseApplication.getFullUser().getUser().getId());
        params.put("countryId", BaseApplication.getFullUser().getUser().getCountry());
        params.put("userGrade", BaseApplication.getFullUser().getUser().getUserGrade());
        params.put("application", "11");
        NetworkManager.getInstance().request(this, ApiConstants.MESSAGE_URL, params, new ResponseCallback<MessageInfo>() {
            @Override
            public void onFailure(String msg, int code) {
                Log.i("MainActivity", "onFailure:" + code);
                super.onFailure(msg, code);
            }

            @Override
            public java.lang.reflect.Type getType() {
                return MessageInfo.class;
            }

            @Override
            public void onSuccess(MessageInfo messageInfo) {
                if (messageInfo.getCode() == 1) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            MessageDialog messageDialog = new MessageDialog();
                            Bundle bundle = new Bundle();
                            bundle.putString("title", messageInfo.getData().getList().get(0).getDescription());
                            bundle.putString("content", messageInfo.getData().getList().get(0).getDetail());
                            bundle.putInt("type", messageInfo.getData().getList().get(0).getType());
                            bundle.putString("versionId", messageInfo.getData().getList().get(0).getVersionId());

                            messageDialog.setArguments(bundle);
                            messageDialog.show(fragmentManager, "tag");
                        }
                    });
                }
            }
        });
    }

    /**
     * Fire and forget: the response body is ignored and errors use the default handling.
     */
    private void logVisit() {
        FullUser user = BaseApplication.getFullUser();
        Map<String, String> params = new HashMap<>();
        params.put("userId", user.getUser().getId());
        params.put("application", "1");
        NetworkManager.getInstance().request(this, ApiConstants.VISIT_LOG_URL, params, new ResponseCallback<BaseData<Map<String, Object>>>() {
            @Override
            public java.lang.reflect.Type getType() {
                return new TypeToken<BaseData<Map<String, Object>>>() {
                }.getType();
            }

            @Override
            public void onSuccess(BaseData<Map<String, Object>> baseData) {
            }
        });
    }

    /**
     * version stays null until checkAppVersion succeeds, so the onStart call can pass null to
     * hasNewVersion.
     */
    private void updateSettingsMenu() {
        bottomNavigation.showBadge(R.id.navigation_setting, AppUtil.hasNewVersion(version));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs each time the activity becomes visible, so the badge follows the latest known
        // version.
        updateSettingsMenu();
    }
}
