package com.lorsator.emapp.ecuModel.component;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.apsystems.ema.R;

import com.lorsator.emapp.ecuModel.base.BaseFragmentByEcu;

/**
 * The module tab of a local PV ECU: its content is outside this code, so the tab shows its name.
 */
public class ComponentFragmentByEcu extends BaseFragmentByEcu {

    public static ComponentFragmentByEcu newInstance() {
        return new ComponentFragmentByEcu();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView view = (TextView) inflater.inflate(R.layout.screens_plain_tab, container, false);
        view.setText(R.string.nav_component);
        return view;
    }
}
