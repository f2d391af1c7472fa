/*
 * Hosts the EMA data screen with two child charts, ECU history and meter history, kept in a list
 * parallel to a two-entry title list. Each view build adds both children with the meter chart
 * hidden, and a wheel picker opened from the list button swaps them with hide/show transactions.
 * On each entering animation the current chart is refreshed, and the title bar is shown or hidden
 * from a meter record stored in preferences. isFirstInit makes the first refresh request do
 * nothing.
 */
package com.lorsator.emapp.apStorage.DataFragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import cn.apsystems.ema.R;

import com.lorsator.emapp.BaseApplication;
import com.lorsator.emapp.ecuModel.base.BaseFragmentByEcu;
import com.lorsator.emapp.po.FullMeter;

import java.util.ArrayList;
import java.util.List;

import helper.LoadingHelper;

import json.JsonParser;
import common.PreferenceUtil;

import resources.ColorUtil;
import pickerbuilder.OptionsPickerBuilder;
import pickerlistener.OnOptionSelectedListener;
import pickerview.OptionsPickerView;
import utils.MessageParser;

public class DataFragmentForEma extends BaseFragmentByEcu {
    private LinearLayout titleLayout;
    private TextView titleText;
    private ImageButton listButton;
    private FrameLayout contentFrame;
    private Context context;

    /**
     * New instances are made on every setupFragments call; refreshCurrentChart compares them by
     * reference with currentFragment.
     */
    private EcuChartFragmentByStorage ecuFragment;
    private MeterChartFragmentByStorage meterFragment;//By meter显示By电表
    /**
     * Index 0 is the ECU chart and index 1 the meter chart, the same order as titles.
     */
    private List<Fragment> fragments = new ArrayList<>();
    private Fragment currentFragment;
    private int currentIndex = 0;
    private List<String> titles = new ArrayList<>();

    /**
     * Set by an entering animation that refreshed and cleared by any other animation call, so each
     * entry refreshes once.
     */
    private boolean animationHandled = false;
    private boolean isFirstInit = true; // 不涉及动画只数据更新等判断是否是第一次启动主页
    public DataFragmentForEma() {
    }

    public static DataFragmentForEma newInstance() {
        // No arguments are set; configuration comes from the application object and from
        // preferences.
        return new DataFragmentForEma();
    }

    //--------------------- 带参入口 ↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑
    //Activity创建或者从被回收的状态重新创建
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_data_by_ecu, container, false);
        context = getContext();
        // bindViews fills titles and titleText before setupFragments reads them.
        bindViews(view);
        setupFragments();
        return view;
    }
    //-------------------- Fragment类结构方法 ↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑
    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        if (enter && !animationHandled) {
            animationHandled = true;
            // Refresh runs before the title bar visibility update, and both run only on the first
            // enter call in a row.
            refreshCurrentChart(currentIndex);
            updateVisibilityByMeter();
        } else {
            animationHandled = false;
        }
        return super.onCreateAnimation(transit, enter, nextAnim);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            onBecomeVisible();
        }
    }

    private void onBecomeVisible() {
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void bindViews(View view) {
        titleLayout = view.findViewById(R.id.linearLayout_choose_title);
        titleText = view.findViewById(R.id.tv_choose_title);
        listButton = view.findViewById(R.id.btn_data_list);
        contentFrame = view.findViewById(R.id.content);
        // 初始化标题
        titles.clear();
        // The order must match fragments: ECU history at 0, meter history at 1.
        titles.add(getResources().getString(R.string.ecu_history_data));
        titles.add(getResources().getString(R.string.meter_history_data));
        // The list button, not the title text, opens the picker.
        listButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTitlePicker();
            }
        });
    }

    //初始化 Fragments
    private void setupFragments() {
        // 判断是否需要重新初始化
        if (fragments == null) {
            fragments = new ArrayList<>();
        }

        // The child fragment manager also holds the charts it restored after a recreate, while
        // the list starts empty then; those are removed too.
        if (!fragments.isEmpty() || !getChildFragmentManager().getFragments().isEmpty()) {
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            for(int i = 0;i<getChildFragmentManager().getFragments().size();i++){
                transaction.remove(getChildFragmentManager().getFragments().get(i));
            }
            // commitNow removes the old children synchronously before new ones are added with the
            // same tags.
            transaction.commitNow();
            fragments.clear();
        }
        ecuFragment = EcuChartFragmentByStorage.newInstance("ecuFragment");
        meterFragment = MeterChartFragmentByStorage.newInstance("meterFragment");

        fragments.add(ecuFragment);
        fragments.add(meterFragment);

        // Both charts are added in one transaction. ecuFragment is passed to show(), matching
        // currentIndex 0 and title 0.
        getChildFragmentManager().beginTransaction()//
                .add(R.id.content, ecuFragment, "ecuFragment")//
                .add(R.id.content, meterFragment, "meterFragment")//
                .hide(meterFragment)
                .show(ecuFragment)
                .commit();

        // 设置默认标题
        titleText.setText(titles.get(0));
        currentFragment = ecuFragment;
    }

    //切换fragment
    private void showFragment(int index) {
        // index must be 0 or 1. currentIndex and the title change only after commit() is called on
        // the transaction.
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        // Example: with currentIndex 0 and option 1, the ECU chart is hidden, the meter chart
        // added in setupFragments is shown, currentIndex becomes 1 and the title becomes the meter
        // history text.
        Fragment from = fragments.get(currentIndex);
        Fragment to = fragments.get(index);
        if (from != to) {
            boolean isAdd = to.isAdded();
            transaction.hide(from);
            if (!isAdd) {
                transaction.add(R.id.content, to);
            } else {
                transaction.show(to);
            }
        } else if (!to.isAdded()) {
            transaction.add(R.id.content, to).show(to);
        }
        transaction.commit();
        currentIndex = index;
        currentFragment = to;
        titleText.setText(titles.get(index));
    }
    //刷新当前界面
    private void refreshCurrentChart(int position) {
        // The first entering animation only clears isFirstInit. Later ones ask the shown chart to
        // refresh, and only when the app type equals "emaApp" ignoring case.
        if(isFirstInit){
            isFirstInit = false;
        }else{
            if ("emaApp".equalsIgnoreCase(BaseApplication.getInstance().getAppType())) {
                try {
                    if(currentFragment == ecuFragment){
                        ecuFragment.refreshChart();
                    }
                    else if(currentFragment == meterFragment){
                        meterFragment.refreshChart();
                    }
                }catch (Exception e){
                    e.toString();
                }
            }
        }
    }
    //根据电表标志显示/隐藏标题
    private void updateVisibilityByMeter() {
        LoadingHelper loadingHelper = new LoadingHelper();
        loadingHelper.init(-1, getActivity());
        // reset() is static and runs before meterFlag may be assigned below, so it does not undo
        // that assignment.
        LoadingHelper.reset();
        // The "meter" preference holds FullMeter JSON. If it parses to null, the title bar keeps
        // its current visibility and meterFlag is not set here.
        String flagMeter = PreferenceUtil.getString("meter");
        FullMeter meter = JsonParser.fromJson(flagMeter,FullMeter.class);
        if (meter != null) {
            // Flag 1 sets the static LoadingHelper.meterFlag to {1, 1} and shows the title bar;
            // any other flag hides it.
            if(meter.getFlag() == 1){
                LoadingHelper.meterFlag = new int[]{1, 1};
                titleLayout.setVisibility(View.VISIBLE); // 显示标题
            }else{
                titleLayout.setVisibility(View.GONE); // 隐藏标题
            }
        }
    }
    // 弹出滚轮选择
    private void showTitlePicker() {
        OptionsPickerView optionPicker = new OptionsPickerBuilder(getContext(),new OnOptionSelectedListener() {
            @Override
            public void onOptionSelected(int option1, int option2, int option3, View v) {
                // option1 indexes titles and fragments alike.
                showFragment(option1);
            }
        })
                .setSubmitText(MessageParser.getString(R.string.ok,""))
                .setCancelText(MessageParser.getString(R.string.cancel,""))
                .setCancelColor(ColorUtil.getColor(getContext(),R.color.dataTag))
                //滚轮背景颜色
                .setBgColor(ColorUtil.getColor(getContext(),R.color.card_bg) )
                //滑轮标签背景颜色
                .setTitleBgColor(ColorUtil.getColor(getContext(),R.color.card_bg))
                //文字颜色
                .setTextColorCenter(ColorUtil.getColor(getContext(),R.color.dataText_ecu))
                //滑动选项的颜色
                .setTextColorOut(ColorUtil.getColor(getContext(),R.color.dataTag))
                .build();
        optionPicker.setPicker(titles);
        //显示
        optionPicker.show();
        // Preselects the current chart on the wheel after show().
        optionPicker.setSelectOptions(currentIndex);
    }

}
