/*
 * Checks the storage unit, meter and ECU chart fragments against a CloudServer that is started
 * once for the whole class, together with the data page that holds the charts. The script helper
 * signs a user in and sets the default time zone. It then attaches the fragment to a bare
 * FragmentActivity and waits until the chart WebView loads a page. Because Robolectric does not
 * run page scripts, it then calls onPageFinished and the evaluate callback itself and returns the
 * last dataView script. The restore method clears the global user and puts back the zone after
 * each test, so neither leaks into the next one.
 */
package com.lorsator.emapp.apStorage.DataFragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.gson.Gson;
import com.lorsator.emapp.BaseApplication;
import com.lorsator.emapp.po.FullUser;

import java.util.TimeZone;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import cloud.CloudServer;
import cn.apsystems.ema.R;

/** The storage unit, meter and ECU charts, each started on the day tab for today. */
@RunWith(RobolectricTestRunner.class)
public class ChartFragmentsTest {

    /**
     * This field is static so that one server answers every test in the class. It is started in
     * startCloud and stopped in stopCloud.
     */
    private static CloudServer cloud;
    /**
     * JUnit builds a new instance for each test, so this holds the default zone from before script
     * changed it.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @BeforeClass
    public static void startCloud() throws Exception {
        cloud = CloudServer.start();
    }

    @AfterClass
    public static void stopCloud() {
        cloud.stop();
    }

    @After
    public void restore() {
        // The user and the default zone are process-wide, so a later test would otherwise inherit
        // them.
        BaseApplication.setUser(null);
        TimeZone.setDefault(zone);
    }

    /** Signs in, puts the phone in the system's zone, starts the page: the dataView script it gives the chart. */
    private static String script(PeriodChartFragmentByStorage fragment, String userId, String zone) throws Exception {
        // Gson builds a FullUser that has only user.id set. For example, "U-ESS" becomes
        // {"user":{"id":"U-ESS"}}.
        BaseApplication.setUser(new Gson().fromJson("{\"user\":{\"id\":\"" + userId + "\"}}", FullUser.class));
        // This sets the JVM-wide default zone, which restore undoes after the test.
        TimeZone.setDefault(TimeZone.getTimeZone(zone));
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        // commitNow attaches the fragment synchronously, so getView is not null on the next line.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        WebView web = fragment.getView().findViewById(R.id.aaChartView_down);
        ShadowWebView shadow = shadowOf(web);
        // The loop polls at most 800 times 25 ms, about 20 s. Each round runs the main looper so
        // that work posted back from background threads can load the chart page.
        for (int i = 0; i < 800 && shadow.getLastLoadedUrl() == null; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A final idle runs anything that was posted during the last polling round.
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric never finishes loading a page, so the test reports the finish itself. That
        // is what leads the fragment to evaluate its dataView script.
        shadow.getWebViewClient().onPageFinished(web, shadow.getLastLoadedUrl());
        // The evaluateJavascript callback is completed with null, the value a script that returns
        // nothing would give.
        shadow.getLastEvaluatedJavascriptCallback().onReceiveValue(null);
        // Only the last evaluated script is returned, so if a fragment evaluates several scripts,
        // the assertions see only the final one.
        return shadow.getLastEvaluatedJavascript();
    }

    private static String text(PeriodChartFragmentByStorage fragment, int id) {
        // getText returns a CharSequence, so it is turned into a String before it is compared.
        return String.valueOf(((TextView) fragment.getView().findViewById(id)).getText());
    }

    @Test
    public void storageChartListsTheUnitsAndChartsTheCurrentOnesDay() throws Exception {
        // This id is app-wide state that restore does not reset. The last assertion expects it to
        // be shown as the chart's unit.
        BaseApplication.getInstance().setCurrentDeviceId("B05000004001");
        StorageChartFragmentByStorage fragment = StorageChartFragmentByStorage.newInstance("storageFragment");
        // The second and third series add up to the totals checked below: 1.8 + 3.6 + 2.7 = 8.1
        // kWh charged and 1.8 + 2.4 = 4.2 kWh discharged.
        assertEquals("javascript:dataView(0,[\"06:00\",\"09:00\",\"12:00\",\"15:00\",\"18:00\",\"21:00\"],"
                + "[\"0\",\"1.8\",\"3.6\",\"2.7\",\"0\",\"0\"],[\"0\",\"0\",\"0\",\"0\",\"1.8\",\"2.4\"],"
                + "[\"0\",\"-600\",\"-1200\",\"-900\",\"600\",\"800\"],[\"20\",\"35\",\"60\",\"85\",\"80\",\"55\"])",
                script(fragment, "U-ESS", "Europe/Stockholm"));
        assertEquals("Charged: 8.1 kWh\nDischarged: 4.2 kWh", text(fragment, R.id.tv_chart_totals));
        // Loading the chart also fills the app's storage device list. Index 1 is its second entry.
        assertEquals("A05000004002", BaseApplication.getInstance().getListStorageDeviceInfo().get(1).getEcuDevId());
        assertEquals("Storage unit: B05000004001", text(fragment, R.id.tv_chart_unit));
    }

    @Test
    public void meterChartGivesTheThreeSeriesTheirTotalsAndRows() throws Exception {
        MeterChartFragmentByStorage fragment = MeterChartFragmentByStorage.newInstance("meterFragment");
        // A true flag comes before each of the three series. The last argument is an asset path
        // with every slash written as &.
        assertEquals("javascript:dataView(0,[\"09:00\",\"12:00\",\"15:00\"],true,[\"230\",\"610\",\"350\"],"
                + "true,[\"400\",\"250\",\"380\"],true,[\"230\",\"250\",\"350\"],\"file:&&&android_asset&chartImages&question.png\")",
                script(fragment, "U-METER", "Europe/Oslo"));
        // The figures match each power held for the 3 hours between points. Production is (230 +
        // 610 + 350) W × 3 h = 3.57 kWh, and the first row is 230 W × 3 h = 0.69 kWh.
        assertEquals("Production: 3.57 kWh\nConsumption: 3.09 kWh\nSelf-used: 2.49 kWh", text(fragment, R.id.tv_chart_totals));
        assertEquals("09:00   0.69 / 1.2 / 0.69 kWh\n12:00   1.83 / 0.75 / 0.75 kWh\n15:00   1.05 / 1.14 / 1.05 kWh",
                text(fragment, R.id.tv_chart_table));
    }

    @Test
    public void ecuChartGivesEnergyPowerTheSummaryAndRows() throws Exception {
        EcuChartFragmentByStorage fragment = EcuChartFragmentByStorage.newInstance("ecuFragment");
        // The powers are the energies spread over the 2 hours between points, for example 0.37 kWh
        // / 2 h = 185 W.
        assertEquals("javascript:dataView(0,[\"08:00\",\"10:00\",\"12:00\",\"14:00\",\"16:00\"],"
                + "true,[\"0.37\",\"2.18\",\"3.54\",\"2.78\",\"0.9\"],true,[\"185\",\"1090\",\"1770\",\"1390\",\"450\"])",
                script(fragment, "U-PV", "Europe/Stockholm"));
        // The summary is derived from the series. The total is 0.37 + 2.18 + 3.54 + 2.78 + 0.9 =
        // 9.77. The peak is the largest power, 1770. CO2 is 9.77 × 0.5 = 4.885. The time is 5
        // points × 2 h = 10 h. The average is 9.77 / 5 = 1.954.
        assertEquals("Total: 9.77 kWh\nPeak power: 1770 W\nCO2 reduced: 4.885 kg\nGeneration time: 10 h\nAverage per point: 1.954 kWh",
                text(fragment, R.id.tv_chart_totals));
        assertEquals("08:00   0.37 kWh", text(fragment, R.id.tv_chart_table).split("\n")[0]);
    }

    @Test
    public void emaDataPageHoldsItsTwoChartsOnceAfterARecreate() throws Exception {
        // E.g. a rotation
        BaseApplication.setUser(new Gson().fromJson("{\"user\":{\"id\":\"U-PV\"}}", FullUser.class));
        // This keeps the ActivityController rather than only the activity, because recreate needs
        // the controller.
        ActivityController<FragmentActivity> screen = Robolectric.buildActivity(FragmentActivity.class).setup();
        screen.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, DataFragmentForEma.newInstance(), "data").commitNow();
        // recreate destroys the activity and rebuilds it from saved state, which restores the
        // fragments, including the data page's child fragments.
        screen.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment data = screen.get().getSupportFragmentManager().findFragmentByTag("data");
        // If the data page added its two charts again after the restore, there would be more than
        // two children here.
        assertEquals(2, data.getChildFragmentManager().getFragments().size());
    }
}
