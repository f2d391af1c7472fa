/*
 * Lets the user pick one of six app languages and marks the current choice with a check icon.
 * initViews reads the saved language and posts it to the handler as message 0, which only moves
 * the check mark. A click posts the chosen code as message 1, which moves the check and then calls
 * applyLanguage. That method saves the code, applies it through AppUtil and restarts the UI,
 * either by recreating this screen or by returning to the activity named in the "className" extra.
 */
package com.lorsator.emapp.ecuModel.setting;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDelegate;

import cn.apsystems.ema.R;

import com.lorsator.emapp.activity.BaseActivity;
import com.lorsator.emapp.view.ClickInSettingUnitView;

import messaging.SafeHandler;

import logging.Logger;

import listener.ClickListener;

import common.AppUtil;
import common.PreferenceUtil;

public class SettingLanguageActivityByEcu extends BaseActivity {

    private ClickInSettingUnitView englishView;
    private ClickInSettingUnitView chinaView;
    private ClickInSettingUnitView spanishView;
    private ClickInSettingUnitView frenchView;
    private ClickInSettingUnitView portugalView;
    private ClickInSettingUnitView traditionalChineseView;

    private Context context;
    /**
     * Shared by startup and clicks: what 0 only updates the marks, and what 1 also applies the
     * language. One drawable is loaded per message and given to the selected row, and every other
     * row gets null, so a known code leaves exactly one check showing. An unknown code matches no
     * case and leaves the marks unchanged, but with what 1 it is still applied.
     */
    private Handler handler = new SafeHandler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            String language = (String) bundle.get("language");
            if (language != null) {
                Drawable drawable = context.getResources().getDrawable(R.mipmap.check);

                switch (language) {
                    case "en_US":
                        englishView.setDrawable(drawable);
                        chinaView.setDrawable(null);
                        frenchView.setDrawable(null);
                        spanishView.setDrawable(null);
                        portugalView.setDrawable(null);
                        traditionalChineseView.setDrawable(null);
                        break;
                    case "zh_CN":
                        englishView.setDrawable(null);
                        chinaView.setDrawable(drawable);
                        frenchView.setDrawable(null);
                        spanishView.setDrawable(null);
                        portugalView.setDrawable(null);
                        traditionalChineseView.setDrawable(null);
                        break;
                    case "es_ES":
                        englishView.setDrawable(null);
                        chinaView.setDrawable(null);
                        frenchView.setDrawable(null);
                        spanishView.setDrawable(drawable);
                        portugalView.setDrawable(null);
                        traditionalChineseView.setDrawable(null);
                        break;
                    case "fr_FR":
                        englishView.setDrawable(null);
                        chinaView.setDrawable(null);
                        frenchView.setDrawable(drawable);
                        spanishView.setDrawable(null);
                        portugalView.setDrawable(null);
                        traditionalChineseView.setDrawable(null);
                        break;
                    case "pt_BR":
                        englishView.setDrawable(null);
                        chinaView.setDrawable(null);
                        frenchView.setDrawable(null);
                        spanishView.setDrawable(null);
                        portugalView.setDrawable(drawable);
                        traditionalChineseView.setDrawable(null);
                        break;
                    case "zh_TW":
                        englishView.setDrawable(null);
                        chinaView.setDrawable(null);
                        frenchView.setDrawable(null);
                        spanishView.setDrawable(null);
                        portugalView.setDrawable(null);
                        traditionalChineseView.setDrawable(drawable);
                        break;
                }

                if (msg.what == 1) {
                    applyLanguage(language);
                }
            }
            return false;
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        setContentView(R.layout.activity_setting_language_by_ecu);
        initViews();
    }

    @NonNull
    @Override
    public AppCompatDelegate getDelegate() {
        return skin.SkinAppCompatDelegateImpl.get(this, this);
    }

    private void initViews() {
        // context is set before the first message is posted because handleMessage loads the
        // drawable through it.
        context = SettingLanguageActivityByEcu.this;
        englishView = findViewById(R.id.english);
        chinaView = findViewById(R.id.china);
        spanishView = findViewById(R.id.spanish);
        frenchView = findViewById(R.id.french);
        portugalView = findViewById(R.id.portugal);
        traditionalChineseView = findViewById(R.id.traditional_chinese);
        // languageClickListener is a field initializer, so it exists at this point even though it
        // is declared later in the class.
        englishView.setOnClickListener(languageClickListener);
        chinaView.setOnClickListener(languageClickListener);
        spanishView.setOnClickListener(languageClickListener);
        frenchView.setOnClickListener(languageClickListener);
        portugalView.setOnClickListener(languageClickListener);
        traditionalChineseView.setOnClickListener(languageClickListener);

        String language = PreferenceUtil.getString("language");
        // An empty stored value is treated as en_US, so a row is checked when nothing has been
        // saved yet.
        if ("".equals(language)) {
            language = "en_US";
        }

        Logger.log("Language first:" + language);

        Message msg = Message.obtain();
        msg.what = 0;
        Bundle bundle = new Bundle();
        bundle.putString("language", language);
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    /**
     * Saves first so the choice survives the restart below. Without a "className" extra the screen
     * is recreated in place. With one, that activity is started with changeLanguage=true and
     * FLAG_ACTIVITY_CLEAR_TOP, which removes the activities above an existing instance of it in
     * the task, and this screen finishes.
     */
    private void applyLanguage(String language) {
        PreferenceUtil.putString("language", language);
        AppUtil.applyLanguage(language, this);
        String className = getIntent().getStringExtra("className");
        if (className == null) {
            recreate();
        } else {
            startActivity(new Intent().setClassName(this, className).putExtra("changeLanguage", true).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
        }
    }

    /**
     * Maps each row id to its locale code and posts it as message 1. An id outside the six leaves
     * the bundle without "language", and the handler then does nothing.
     */
    private ClickListener languageClickListener = new ClickListener() {
        @Override
        protected void onSingleClick(View v) {
            Message msg = Message.obtain();
            msg.what = 1;
            String language;
            Bundle bundle = new Bundle();
            if (v.getId() == R.id.english) {
                language = "en_US";
                bundle.putString("language", language);
            } else if (v.getId() == R.id.china) {
                language = "zh_CN";
                bundle.putString("language", language);
            } else if (v.getId() == R.id.spanish) {
                language = "es_ES";
                bundle.putString("language", language);
            } else if (v.getId() == R.id.french) {
                language = "fr_FR";
                bundle.putString("language", language);
            } else if (v.getId() == R.id.portugal) {
                language = "pt_BR";
                bundle.putString("language", language);
            } else if (v.getId() == R.id.traditional_chinese) {
                language = "zh_TW";
                bundle.putString("language", language);
            }
            msg.setData(bundle);
            handler.sendMessage(msg);
        }
    };
}
