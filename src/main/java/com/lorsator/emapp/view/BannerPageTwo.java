/*
 * The second page of the banner: the same row layout as BannerPageOne, fed six of today's energy
 * keys, each shown in kWh, through the protected constructor.
 */
package com.lorsator.emapp.view;

import android.content.Context;

import cn.apsystems.ema.R;

/**
 * Second page of the home banner: today's energies of the storage system.
 */
public class BannerPageTwo extends BannerPageOne {

    public BannerPageTwo(Context context) {
        super(context, new int[]{R.string.uilib_produced, R.string.uilib_consumed, R.string.uilib_charged,
                        R.string.uilib_discharged, R.string.uilib_exported, R.string.uilib_imported},
                new String[]{"todayProducedEnergy", "todayConsumedEnergy", "todayChargeEnergy", "todayDischargeEnergy",
                        "todayExportedEnergy", "todayImportedEnergy"},
                new String[]{"kWh", "kWh", "kWh", "kWh", "kWh", "kWh"});
    }
}
