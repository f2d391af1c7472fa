/*
 * Hosts the storage data screen: it inflates a title bar and content frame, builds a picker title
 * list and a parallel list of child chart fragments from the application's storage and PV flags,
 * and swaps the visible child with hide/show transactions. Both lists are filled in the same order
 * (overview, then storage when its flag is 1, then a PV chart when its flag is 1), so one picker
 * index selects both a title and a chart. currentIndex and currentFragment track the visible
 * child. The entry animation and onResume use currentFragment to make that child refresh or
 * reload, and isFirstInit makes the first such request do nothing.
 */
package com.lorsator.emapp.apStorage.DataFragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import cn.apsystems.ema.R;

import com.lorsator.emapp.BaseApplication;
import com.lorsator.emapp.ecuModel.base.BaseFragmentByEcu;
import com.lorsator.emapp.ecuModel.data.EcuChartFragmentByEcu;
import com.lorsator.emapp.ecuModel.data.MeterChartFragmentByEcu;

import java.util.ArrayList;
import java.util.List;

import resources.ColorUtil;
import pickerbuilder.OptionsPickerBuilder;
import pickerlistener.OnOptionSelectedListener;
import pickerview.OptionsPickerView;
import utils.MessageParser;

public class DataFragmentByStorage extends BaseFragmentByEcu {
    private LinearLayout titleLayout;
    private TextView titleText;
    private FrameLayout contentFrame;
    private Context context;

    /**
     * New instances are made on every setupFragments call; the refresh paths compare these fields
     * by reference with currentFragment.
     */
    private FamilyChartFragmentByStorage familyFragment;
    private StorageChartFragmentByStorage storageFragment;
    private EcuChartFragmentByStorage ecuStorageFragment;
    private MeterChartFragmentByEcu meterFragment;//By meter显示By电表
    /**
     * Parallel to titles: index i of both lists refers to the same chart, and currentIndex indexes
     * both.
     */
    private List<Fragment> fragments = new ArrayList<>();
    private int currentIndex = 0;
    private List<String> titles = new ArrayList<>();
    private Fragment currentFragment;
    private EcuChartFragmentByEcu ecuChartFragment;

    /**
     * Set by an entering animation that triggered a refresh and cleared by any other call, so each
     * entry refreshes once.
     */
    private boolean animationHandled = false;
    /**
     * Whichever of refreshCurrentChart or reloadCurrentChart runs first only clears this flag, so
     * the initial display triggers neither a refresh nor a reload.
     */
    private boolean isFirstInit = true; // 不涉及动画只数据更新等判断是否是第一次启动主页
    public DataFragmentByStorage() {
    }

    public static DataFragmentByStorage newInstance() {
        // The arguments bundle is empty; setupFragments reads its configuration from
        // BaseApplication instead.
        DataFragmentByStorage fragment = new DataFragmentByStorage();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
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
        // bindViews must run first because it fills titles and sets titleText, which
        // setupFragments uses for the default title.
        bindViews(view);
        setupFragments();
        return view;
    }
    //-------------------- Fragment类结构方法 ↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // Example: enter refreshes and sets the flag; exit clears it; the next enter refreshes
        // again. A second enter with no exit in between only clears the flag.
        if (enter && !animationHandled) {
            animationHandled = true;
            refreshCurrentChart(currentIndex);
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
    public void onResume() {
        super.onResume();
        // Reloads the chart that was shown before the pause; if the entry animation has not yet
        // cleared isFirstInit, this call only clears it.
        reloadCurrentChart();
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
        contentFrame = view.findViewById(R.id.content);
        // 初始化标题
        titles.clear();
        // The order and the flag tests against 1 must match the fragment order in setupFragments.
        titles.add(getResources().getString(R.string.ess_overview_data));
        if(1 == BaseApplication.getInstance().getStorageFlag()){
            titles.add(getResources().getString(R.string.ess_storage_data));
        }
        if(1 == BaseApplication.getInstance().getPvFlag()){
            titles.add(getResources().getString(R.string.ess_pv_data));
        }
        LinearLayout change = view.findViewById(R.id.data_title_change);
        // Tapping the title-change area opens the wheel picker over titles.
        change.setOnClickListener(new View.OnClickListener() {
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
        // A non-empty list means the view is being built again. Every child held by the child
        // fragment manager is passed to remove() in one transaction, then the list is cleared and
        // refilled with new instances.
        if (fragments != null && !fragments.isEmpty()) {
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            for(int i = 0;i<getChildFragmentManager().getFragments().size();i++){
                transaction.remove(getChildFragmentManager().getFragments().get(i));
            }
            // commitNow runs the removals synchronously, so the old children are gone before new
            // ones are added under the same tags.
            transaction.commitNow();
            fragments.clear();
        }
        //具体内容
        familyFragment = FamilyChartFragmentByStorage.newInstance("familyFragment");
        storageFragment = StorageChartFragmentByStorage.newInstance("storageFragment");
        ecuStorageFragment = EcuChartFragmentByStorage.newInstance("ecuFragment");
        meterFragment = MeterChartFragmentByEcu.newInstance("meterFragment");
        ecuChartFragment = EcuChartFragmentByEcu.newInstance("ecuFragment");
        fragments.add(familyFragment);
        // The storage chart is listed only with its title, so each picked title shows its chart.
        if (1 == BaseApplication.getInstance().getStorageFlag()) {
            fragments.add(storageFragment);
        }

        FragmentTransaction transaction ;
        Fragment targetFragment;
        // With PV flag 1, the third child is the storage-variant ECU chart when the online flag
        // equals "online" ignoring case, otherwise the ECU-model chart. Both use the tag
        // "ecuFragment", and only the chosen one is added.
        if( 1 == BaseApplication.getInstance().getPvFlag()){
            if("online".equalsIgnoreCase(BaseApplication.getInstance().getOnlineFlag())){
                fragments.add(ecuStorageFragment);
                // storageFragment is added and hidden even when the storage flag is not 1; it then
                // has no title and no picker entry.
                transaction = getChildFragmentManager().beginTransaction()//
                        .add(R.id.content, familyFragment, "familyFragment")//
                        .add(R.id.content, storageFragment, "storageFragment")//
                        .add(R.id.content, ecuStorageFragment, "ecuFragment")//
                        .hide(storageFragment);
                targetFragment = ecuStorageFragment;
            }else{
                fragments.add(ecuChartFragment);
                transaction = getChildFragmentManager().beginTransaction()//
                        .add(R.id.content, familyFragment, "familyFragment")//
                        .add(R.id.content, storageFragment, "storageFragment")//
                        .add(R.id.content, ecuChartFragment, "ecuFragment")//
                        .hide(storageFragment);
                targetFragment = ecuChartFragment;
            }
        }else{
            // Without PV, only the family and storage charts are added, and storage is the one
            // hidden below.
            transaction = getChildFragmentManager().beginTransaction()//
                    .add(R.id.content, familyFragment, "familyFragment")//
                    .add(R.id.content, storageFragment, "storageFragment");
            targetFragment = storageFragment;
        }
        // familyFragment is the fragment passed to show(). This matches currentIndex 0 and the
        // title set below.
        transaction
                .hide(targetFragment)
                .show(familyFragment)
                .commit();

        // 设置默认标题
        titleText.setText(titles.get(0));
        // currentFragment must name the shown child so that refresh and reload reach it.
        currentFragment = familyFragment;
    }

    //切换fragment
    private void showFragment(int index) {
        // index comes from the picker and must be valid for both fragments and titles.
        // currentIndex and the title change only after commit() is called on the transaction.
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        // Example: with currentIndex 0, the storage flag at 1 and the picker returning 1, family
        // is hidden, the already added storage chart is shown, currentIndex becomes 1 and the
        // title becomes titles[1].
        Fragment from = fragments.get(currentIndex);
        Fragment to = fragments.get(index);
        if (from != to) {
            boolean isAdd = to.isAdded();
            transaction.hide(from);
            // A child never added is added to the content frame, which makes it visible without a
            // separate show().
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
        // Later calls reload the current chart and, for app type "emaApp" (ignoring case), also
        // ask it to refresh.
        if(isFirstInit){
            isFirstInit = false;
        }else{
            // isFirstInit is already false here, so reloadCurrentChart always takes its reload
            // branch.
            reloadCurrentChart();
            if ("emaApp".equalsIgnoreCase(BaseApplication.getInstance().getAppType())) {
                try {
                    if(currentFragment == familyFragment){
                        // The overview chart has its calendar reset instead of a chart refresh.
                        familyFragment.resetCalendar();
                    }
                    else if(currentFragment == storageFragment){
                        storageFragment.refreshChart(true);
                    }
                    else if(currentFragment == ecuStorageFragment){
                        ecuStorageFragment.refreshChart();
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
    //重载当前图表
    private void reloadCurrentChart(){
        if(isFirstInit){
            isFirstInit = false;
        }else{
            try{
                // Only the child matching currentFragment by reference is reloaded; if none
                // matches, nothing is reloaded.
                if(currentFragment == familyFragment){
                    familyFragment.reloadChart();
                }
                else if(currentFragment == storageFragment){
                    storageFragment.reloadChart();
                }
                else if(currentFragment == ecuStorageFragment){
                    ecuStorageFragment.reloadChart();
                }
                else if(currentFragment == meterFragment){
                    meterFragment.reloadChart();
                }else if(currentFragment == ecuChartFragment){
                    ecuChartFragment.reloadChart();
                }
            }catch (Exception e){
                e.toString();
            }
        }
    }
    // 弹出滚轮选择
    private void showTitlePicker() {
        OptionsPickerView optionPicker = new OptionsPickerBuilder(getContext(),new OnOptionSelectedListener() {
            @Override
            public void onOptionSelected(int option1, int option2, int option3, View v) {
                // option1 is the index chosen on the first wheel, which lists titles, so it is
                // also a fragments index.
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
                .setTextColorOut(ColorUtil.getColor(getContext(),R.color.dataTag_ecu))
                .build();
        optionPicker.setPicker(titles);
        //显示
        optionPicker.show();
        // currentIndex is passed to setSelectOptions() after show() is called.
        optionPicker.setSelectOptions(currentIndex);
    }

}
