/*
 * Turns a storage device's raw readings into one display map of strings and publishes it through
 * LiveData for a screen to observe; all other fields are plain values that the setters post for
 * observers. Both publish methods read only the first map of the list they get. They derive power
 * values and seven 0/1 flags (lines0 to lines6) from the power-flow readings, fill energy totals,
 * grid status and a minimum SOC, and post a one-element list to storageItems. publishStorageStatus
 * and publishStorageDetails read different key sets from the same kind of input. Both also write
 * the operating mode and minimum SOC into the BaseApplication singleton.
 */
package com.lorsator.emapp.apStorage.HomeFragment;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import common.RegexUtil;

import com.lorsator.emapp.BaseApplication;

import app.communication.DeviceResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import util.DateUtils;
import util.ValueUtils;

public class HomeFragmentByStorageViewModel extends ViewModel {
    private MutableLiveData<List<Map<String, String>>> storageDetails = new MutableLiveData<>();
    /**
     * Receives the one-element list built by either publish method; the two methods overwrite each
     * other's result, so observers see whichever posted last.
     */
    private MutableLiveData<List<Map<String, String>>> storageItems = new MutableLiveData<>();

    /**
     * onlineStatus, storageList, displayTick and refreshTick are filled only by the setters at the
     * end of the class and exposed through the getters below.
     */
    private MutableLiveData<DeviceResponse> onlineStatus = new MutableLiveData<>();
    private MutableLiveData<DeviceResponse> storageList = new MutableLiveData<>();
    private MutableLiveData<DeviceResponse> deviceDetail = new MutableLiveData<>();
    private MutableLiveData<String> displayTick = new MutableLiveData<>();
    private MutableLiveData<String> refreshTick = new MutableLiveData<>();


    /**
     * The getters return the mutable holders typed as LiveData, so observers can read but not post
     * through them.
     */
    public LiveData<DeviceResponse> getStorageList() {
        return storageList;
    }

    public LiveData<String> getDisplayTick() {
        return displayTick;
    }

    public LiveData<String> getRefreshTick() {
        return refreshTick;
    }

    public LiveData<DeviceResponse> getOnlineStatus() {
        return onlineStatus;
    }

    public LiveData<List<Map<String, String>>> getStorageItems() {
        return storageItems;
    }

    /**
     * Builds the display map from the keys status, P0 to P5, APStoragePower, DE0 to DE5, T2, T3,
     * CO2, MODE, SSOC, ABD and the BUZ alarms. It does nothing on null or empty input.
     */
    public void publishStorageStatus(List<Map<String, Object>> data) {
        if (data == null) {
            return;
        }
        if (data.isEmpty()) {
            return;
        }

        String operatingLoad, totalCo2, soc, gridSet;
        // status starts at "-1", which matches no branch below: inverterPower becomes "0" and
        // apStoragePower becomes "--", so the flag block is skipped and every line flag stays 0.
        String status = "-1", todayDischargeEnergy, todayChargeEnergy, todayProducedEnergy,
                todayConsumedEnergy, todayExportedEnergy, todayImportedEnergy, totalProducedEnergy,
                totalConsumedEnergy;

        String apStoragePower, inverterPower, pvPower, toGridPower, fromGridPower;
        // Each lines flag is published as "0" or "1".
        int lines0 = 0, lines1 = 0, lines2 = 0, lines3 = 0, lines4 = 0, lines5 = 0, lines6 = 0;
        List<Map<String, String>> returnList = new ArrayList<>();

        // status is replaced only when the value exists and its text form is non-empty.
        if (data.get(0).get("status") != null && !String.valueOf(data.get(0).get("status")).isEmpty()) {
            status = ValueUtils.toStringOrDefault((data.get(0).get("status")), "-1");
        }
        // Only status "0" reads real values for both fields. Here inverterPower comes from
        // APStoragePower and apStoragePower from P0.
        if (("0").equals(status)){
            inverterPower = ValueUtils.toStringOrDefault(data.get(0).get("APStoragePower"), "--");
            apStoragePower = ValueUtils.toStringOrDefault(data.get(0).get("P0"), "--");
        }else{
            // For any other status the inverter power is shown as "0". Status "1" reads P1, "2"
            // shows "0", and any other value gives "--", which later blocks the flag logic.
            inverterPower = "0";
            if ("1".equals(status)) {
                apStoragePower = ValueUtils.toStringOrDefault(data.get(0).get("P1"), "--");
            } else if ("2".equals(status)) {
                apStoragePower = "0";
            } else {
                apStoragePower = "--";
            }
        }
        // P3 is the load, P2 the PV power, P4 the power sent to the grid and P5 the power drawn
        // from the grid. Each becomes "--" when toStringOrDefault falls back to its default.
        operatingLoad = ValueUtils.toStringOrDefault((data.get(0).get("P3")), "--");
        pvPower = ValueUtils.toStringOrDefault((data.get(0).get("P2")), "--");
        toGridPower = ValueUtils.toStringOrDefault((data.get(0).get("P4")), "--");
        fromGridPower = ValueUtils.toStringOrDefault((data.get(0).get("P5")), "--");

        // Every line flag stays 0 unless one of the cases below sets it
        if (
                !"--".equals(apStoragePower) &&
                        !"--".equals(operatingLoad) &&
                        !"--".equals(pvPower) &&
                        !"--".equals(toGridPower) &&
                        !"--".equals(fromGridPower)) {
            // The flags are chosen first by whether PV power is positive, then by grid direction,
            // then by status and load. A non-numeric value that is not "--" makes
            // Double.parseDouble throw NumberFormatException, and a non-integer status such as
            // "1.0" makes Integer.parseInt throw.
            if (Double.parseDouble(pvPower) > 0) {
                // Exporting case: power goes to the grid and none comes from it. If both grid
                // values are non-zero, none of the three grid branches match and all flags stay 0.
                if (Double.parseDouble(toGridPower) != 0 && Double.parseDouble(fromGridPower) == 0) {
                    switch (Integer.parseInt(status)) {
                        case 0:
                            if (Double.parseDouble(operatingLoad) == 0) {
                                lines0 = 1;
                                lines6 = 1;
                            } else if (Double.parseDouble(operatingLoad) > 0) {
                                // Example: status 0, pv 5, load 3 sets lines0, lines2 and lines6.
                                // With pv 3 and load 5 it sets lines2, lines5 and lines6 instead.
                                if (Double.parseDouble(pvPower) > Double.parseDouble(operatingLoad)) {
                                    lines0 = 1;
                                    lines2 = 1;
                                    lines6 = 1;
                                } else if (Double.parseDouble(pvPower) == Double.parseDouble(operatingLoad)) {
                                    lines2 = 1;
                                    lines6 = 1;
                                } else if (Double.parseDouble(pvPower) < Double.parseDouble(operatingLoad)) {
                                    lines2 = 1;
                                    lines5 = 1;
                                    lines6 = 1;
                                }
                            }
                            break;
                        case 1:
                            // A negative load matches neither comparison in these status cases, so
                            // no flag is set for it.
                            if (Double.parseDouble(operatingLoad) == 0) {
                                lines0 = 1;
                                lines1 = 1;
                            } else if (Double.parseDouble(operatingLoad) > 0) {
                                lines0 = 1;
                                lines1 = 1;
                                lines2 = 1;
                            }
                            break;
                        case 2:
                        case 3:
                            if (Double.parseDouble(operatingLoad) == 0) {
                                lines0 = 1;
                            } else if (Double.parseDouble(operatingLoad) > 0) {
                                lines0 = 1;
                                lines2 = 1;
                            }
                            break;
                    }
                }

                else if (Double.parseDouble(toGridPower) == 0 && Double.parseDouble(fromGridPower) == 0) {
                    switch (Integer.parseInt(status)) {
                        case 0:
                            // For status 0 a load that is not zero, including a negative one, sets
                            // lines2 and lines5.
                            if (Double.parseDouble(operatingLoad) != 0) {
                                lines2 = 1;
                                lines5 = 1;
                            }
                            break;
                        case 1:
                            if (Double.parseDouble(operatingLoad) == 0) {
                                lines1 = 1;
                            } else if (Double.parseDouble(operatingLoad) > 0) {
                                lines1 = 1;
                                lines2 = 1;
                            }
                            break;
                        case 2:
                        case 3:
                            // There is no break here, but it is the last case, so control simply
                            // leaves the switch.
                            lines2 = 1;
                    }
                }

                else if (Double.parseDouble(toGridPower) == 0 && Double.parseDouble(fromGridPower) != 0) {
                    switch (Integer.parseInt(status)) {
                        case 0:
                            lines2 = 1;
                            lines3 = 1;
                            lines5 = 1;
                            break;
                        case 1:
                            // The order of the checks matters. Load above PV is tested first, then
                            // load equal to PV. Because PV is positive in this branch, a zero load
                            // or a load between 0 and PV reaches the later checks. Example: pv 4,
                            // load 2 sets lines1, lines2 and lines4.
                            if (Double.parseDouble(operatingLoad) > Double.parseDouble(pvPower)) {
                                lines2 = 1;
                                lines3 = 1;
                                lines4 = 1;
                            } else if (Double.parseDouble(operatingLoad) == Double.parseDouble(pvPower)) {
                                lines2 = 1;
                                lines4 = 1;
                            } else if (Double.parseDouble(operatingLoad) == 0) {
                                lines1 = 1;
                                lines4 = 1;
                            } else if (Double.parseDouble(operatingLoad) > 0) {
                                lines1 = 1;
                                lines2 = 1;
                                lines4 = 1;
                            }
                            break;
                        case 2:
                        case 3:
                            lines2 = 1;
                            lines3 = 1;
                    }
                }
            }

            else if (Double.parseDouble(toGridPower) != 0 && Double.parseDouble(fromGridPower) == 0) {
                if (Integer.parseInt(status) == 0) {
                    // Example: status 0, toGrid 1.5, load 0 gives lines5 = 0 and lines6 = 1. Any
                    // non-zero load makes lines5 = 1.
                    lines5 = Double.parseDouble(operatingLoad) != 0 ? 1 : 0;
                    lines6 = 1;
                }
            }

            else if (Double.parseDouble(toGridPower) == 0 && Double.parseDouble(fromGridPower) == 0) {
                // With no PV and no grid exchange, only status 0 with a non-zero load lights a
                // flag.
                if (Integer.parseInt(status) == 0 && Double.parseDouble(operatingLoad) != 0) {
                    lines5 = 1;
                }
            }

            else if (Double.parseDouble(toGridPower) == 0 && Double.parseDouble(fromGridPower) != 0) {
                switch (Integer.parseInt(status)) {
                    case 0:
                        // Import without PV: status 0 sets lines3 and lines5. For status 1 a zero
                        // load sets only lines4.
                        lines3 = 1;
                        lines5 = 1;
                        break;
                    case 1:
                        if (Double.parseDouble(operatingLoad) == 0) {
                            lines4 = 1;
                        } else if (Double.parseDouble(operatingLoad) > 0) {
                            lines3 = 1;
                            lines4 = 1;
                        }
                        break;
                    case 2:
                    case 3:
                        lines3 = 1;
                }
            }
        }

        // These values are copied with String.valueOf, so a missing key turns into the text "null"
        // rather than a default.
        todayDischargeEnergy = String.valueOf(data.get(0).get("DE0"));  //dicharge energy 。
        todayChargeEnergy = String.valueOf(data.get(0).get("DE1"));  //chargeenergy 。
        todayProducedEnergy = String.valueOf(data.get(0).get("DE2")); //TodayPV
        todayConsumedEnergy = String.valueOf(data.get(0).get("DE3")); //Todayusage
        todayExportedEnergy = String.valueOf(data.get(0).get("DE4")); //ExportedEnergy
        todayImportedEnergy = String.valueOf(data.get(0).get("DE5")); //ImportedEnergy
        totalProducedEnergy = String.valueOf(data.get(0).get("T2")); //total pv
        totalConsumedEnergy = String.valueOf(data.get(0).get("T3")); //Total Usage
        totalCo2 = String.valueOf(data.get(0).get("CO2"));
        // gridSet starts as "true". Any ABD entry whose GS is not "0" turns it "false", and a
        // missing GS also counts because it reads as "null". An empty list also gives "false"
        // further down.
        gridSet = "true";
        String tempGridSet;
        soc = "30";
        String abdData;
        abdData = String.valueOf(data.get(0).get("ABD"));
        // ABD is read through its text form and parsed by ValueUtils.parseMapList. Each entry can
        // change both the grid status and the SOC minimum.
        List<Map<String, Object>> alertData = ValueUtils.parseMapList(abdData);
        for (Map<String, Object> map : alertData) {
            tempGridSet = String.valueOf(map.get("GS"));
            if (!"0".equalsIgnoreCase(tempGridSet)) {
                gridSet = "false";
            }

            // Each entry with IMS "0" replaces soc with its SM, so the last such entry wins.
            tempGridSet = String.valueOf(map.get("IMS"));
            if ("0".equalsIgnoreCase(tempGridSet)) {
                soc = String.valueOf(map.get("SM"));
            }
        }

        // Falls back to "30" when SM was missing, empty or not only digits. For example "25.5" and
        // "-5" both become "30".
        if ("null".equalsIgnoreCase(soc) || soc.isEmpty() || !RegexUtil.matches("^[0-9]*$", soc)) {
            soc = "30";
        }
        // With no ABD entries the grid is reported as not set, even though gridSet started as
        // "true".
        if (alertData.isEmpty()) {
            gridSet = "false";
        }
        // In demo mode, four energy figures are replaced with fixed values after all parsing is
        // done, so they override whatever the device sent.
        boolean demoFlag = BaseApplication.getInstance().getDemoFlag();
        if (demoFlag) {
            todayProducedEnergy = "3.58";
            totalProducedEnergy = "110.8";
            totalCo2 = "110.8";
            todayConsumedEnergy = "96.62";
        }
        Map<String, String> returnMap = new HashMap<>();
        returnMap.put("ecuId", BaseApplication.getInstance().getCurrentDeviceId());
        // lastTime comes from the application's device data, not from the data argument, and is
        // passed through DateUtils.convertFormat with the same input and output pattern.
        returnMap.put("lastTime", DateUtils.convertFormat(String.valueOf(BaseApplication.getDeviceData().get("time")),
                "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm:ss"));
        returnMap.put("totalCo2", String.valueOf(totalCo2));
        returnMap.put("operatingMode", String.valueOf(data.get(0).get("MODE")));
        // The shown state of charge comes from SSOC. The separately computed soc is published only
        // as socMinimum.
        returnMap.put("soc", ValueUtils.formatNumber(String.valueOf(data.get(0).get("SSOC")), 1, 1 ,"--"));
        returnMap.put("inverterPower", inverterPower);
        returnMap.put("operatingLoad", operatingLoad);
        returnMap.put("pvPower", pvPower);
        returnMap.put("apStoragePower",apStoragePower);
        returnMap.put("toGridPower", toGridPower);
        returnMap.put("fromGridPower", fromGridPower);
        returnMap.put("lines0", String.valueOf(lines0));
        returnMap.put("lines1", String.valueOf(lines1));
        returnMap.put("lines2", String.valueOf(lines2));
        returnMap.put("lines3", String.valueOf(lines3));
        returnMap.put("lines4", String.valueOf(lines4));
        returnMap.put("lines5", String.valueOf(lines5));
        returnMap.put("lines6", String.valueOf(lines6));
        returnMap.put("todayDischargeEnergy", todayDischargeEnergy);
        returnMap.put("todayChargeEnergy", todayChargeEnergy);
        returnMap.put("todayProducedEnergy", todayProducedEnergy);
        returnMap.put("todayConsumedEnergy", todayConsumedEnergy);
        returnMap.put("todayExportedEnergy", todayExportedEnergy);
        returnMap.put("todayImportedEnergy", todayImportedEnergy);
        returnMap.put("totalProducedEnergy", totalProducedEnergy);
        returnMap.put("totalConsumedEnergy", totalConsumedEnergy);
        // The status read from "status" is published under STA, the same key publishStorageDetails
        // uses, so observers read either result the same way.
        returnMap.put("STA", status);
        returnMap.put("gridStatus", gridSet);
        returnMap.put("selfUsedPercent", ValueUtils.toStringOrDefault(data.get(0).get("selfUsedPercent"), "--"));
        returnMap.put("socMinimum", soc);
        returnMap.put("BUZ", ValueUtils.toStringOrDefault(data.get(0).get("BUZ"), "0"));
        returnMap.put("BUZAlarm1", ValueUtils.toStringOrDefault(data.get(0).get("BUZAlarm1"), "0"));
        returnMap.put("BUZAlarm2", ValueUtils.toStringOrDefault(data.get(0).get("BUZAlarm2"), "0"));
        returnMap.put("BUZAlarm3", ValueUtils.toStringOrDefault(data.get(0).get("BUZAlarm3"), "0"));
        returnList.add(returnMap);
        // Side effects on the shared application: the raw MODE value and the checked SOC minimum
        // are stored there on every successful call.
        BaseApplication.getInstance().setStorageOperatingMode((String.valueOf(data.get(0).get("MODE"))));
        BaseApplication.getInstance().setSocMin((soc));
        // postValue can be called from any thread. If several posts happen before the main thread
        // runs, observers receive only the last one.
        storageItems.postValue(returnList);
    }

    /**
     * Same output map as publishStorageStatus, but read from the keys STA, PVPower,
     * APStoragePower, OperatingLoad, ToGridPower, FromGridPower, SD, ABD, MOD and SOC. It does
     * nothing on null or empty input.
     */
    public void publishStorageDetails(List<Map<String, Object>> data) {
        if (data == null) {
            return;
        }
        if (data.isEmpty()) {
            return;
        }

        String operatingLoad, totalCo2, soc, gridSet;
        String status = "-1", todayDischargeEnergy, todayChargeEnergy, todayProducedEnergy,
                todayConsumedEnergy, todayExportedEnergy, todayImportedEnergy, totalProducedEnergy,
                totalConsumedEnergy;

        String apStoragePower, inverterPower, pvPower, toGridPower, fromGridPower;
        int lines0 = 0, lines1 = 0, lines2 = 0, lines3 = 0, lines4 = 0, lines5 = 0, lines6 = 0;
        List<Map<String, String>> returnList = new ArrayList<>();

        // Here the status is read from STA, and apStoragePower does not depend on it.
        if (data.get(0).get("STA") != null && !String.valueOf(data.get(0).get("STA")).isEmpty()) {
            status = ValueUtils.toStringOrDefault((data.get(0).get("STA")), "-1");
        }
        if (("0").equals(status)){
            // With status "0" the inverter power shown is the PV power reading; otherwise it is
            // "0".
            inverterPower = ValueUtils.toStringOrDefault(data.get(0).get("PVPower"), "--");
        }else{
            inverterPower = "0";
        }
        // apStoragePower is shown without its sign. parseAbsolute never returns null: "-2.5"
        // becomes "2.5" and text that is not a number becomes "0.0".
        apStoragePower = ValueUtils.toStringOrDefault(parseAbsolute(data.get(0).get("APStoragePower")), "--");
        operatingLoad = ValueUtils.toStringOrDefault((data.get(0).get("OperatingLoad")), "--");
        pvPower = ValueUtils.toStringOrDefault((data.get(0).get("PVPower")), "--");
        toGridPower = ValueUtils.toStringOrDefault((data.get(0).get("ToGridPower")), "--");
        fromGridPower = ValueUtils.toStringOrDefault((data.get(0).get("FromGridPower")), "--");

        // Every line flag stays 0 unless one of the cases below sets it
        if (
                !"--".equals(apStoragePower) &&
                        !"--".equals(operatingLoad) &&
                        !"--".equals(pvPower) &&
                        !"--".equals(toGridPower) &&
                        !"--".equals(fromGridPower)) {
            // The flag rules below repeat those in publishStorageStatus case for case; any change
            // to them must be made in both methods.
            if (Double.parseDouble(pvPower) > 0) {
                if (Double.parseDouble(toGridPower) != 0 && Double.parseDouble(fromGridPower) == 0) {
                    switch (Integer.parseInt(status)) {
                        case 0:
                            if (Double.parseDouble(operatingLoad) == 0) {
                                lines0 = 1;
                                lines6 = 1;
                            } else if (Double.parseDouble(operatingLoad) > 0) {
                                if (Double.parseDouble(pvPower) > Double.parseDouble(operatingLoad)) {
                                    lines0 = 1;
                                    lines2 = 1;
                                    lines6 = 1;
                                } else if (Double.parseDouble(pvPower) == Double.parseDouble(operatingLoad)) {
                                    lines2 = 1;
                                    lines6 = 1;
                                } else if (Double.parseDouble(pvPower) < Double.parseDouble(operatingLoad)) {
                                    lines2 = 1;
                                    lines5 = 1;
                                    lines6 = 1;
                                }
                            }
                            break;
                        case 1:
                            if (Double.parseDouble(operatingLoad) == 0) {
                                lines0 = 1;
                                lines1 = 1;
                            } else if (Double.parseDouble(operatingLoad) > 0) {
                                lines0 = 1;
                                lines1 = 1;
                                lines2 = 1;
                            }
                            break;
                        case 2:
                        case 3:
                            if (Double.parseDouble(operatingLoad) == 0) {
                                lines0 = 1;
                            } else if (Double.parseDouble(operatingLoad) > 0) {
                                lines0 = 1;
                                lines2 = 1;
                            }
                            break;
                    }
                }

                else if (Double.parseDouble(toGridPower) == 0 && Double.parseDouble(fromGridPower) == 0) {
                    switch (Integer.parseInt(status)) {
                        case 0:
                            if (Double.parseDouble(operatingLoad) != 0) {
                                lines2 = 1;
                                lines5 = 1;
                            }
                            break;
                        case 1:
                            if (Double.parseDouble(operatingLoad) == 0) {
                                lines1 = 1;
                            } else if (Double.parseDouble(operatingLoad) > 0) {
                                lines1 = 1;
                                lines2 = 1;
                            }
                            break;
                        case 2:
                        case 3:
                            lines2 = 1;
                    }
                }

                else if (Double.parseDouble(toGridPower) == 0 && Double.parseDouble(fromGridPower) != 0) {
                    switch (Integer.parseInt(status)) {
                        case 0:
                            lines2 = 1;
                            lines3 = 1;
                            lines5 = 1;
                            break;
                        case 1:
                            // As in the other method, load above PV is tested before load equal to
                            // PV, zero load and positive load. Example: pv 4, load 6 sets lines2,
                            // lines3 and lines4.
                            if (Double.parseDouble(operatingLoad) > Double.parseDouble(pvPower)) {
                                lines2 = 1;
                                lines3 = 1;
                                lines4 = 1;
                            } else if (Double.parseDouble(operatingLoad) == Double.parseDouble(pvPower)) {
                                lines2 = 1;
                                lines4 = 1;
                            } else if (Double.parseDouble(operatingLoad) == 0) {
                                lines1 = 1;
                                lines4 = 1;
                            } else if (Double.parseDouble(operatingLoad) > 0) {
                                lines1 = 1;
                                lines2 = 1;
                                lines4 = 1;
                            }
                            break;
                        case 2:
                        case 3:
                            lines2 = 1;
                            lines3 = 1;
                    }
                }
            }

            else if (Double.parseDouble(toGridPower) != 0 && Double.parseDouble(fromGridPower) == 0) {
                if (Integer.parseInt(status) == 0) {
                    lines5 = Double.parseDouble(operatingLoad) != 0 ? 1 : 0;
                    lines6 = 1;
                }
            }

            else if (Double.parseDouble(toGridPower) == 0 && Double.parseDouble(fromGridPower) == 0) {
                if (Integer.parseInt(status) == 0 && Double.parseDouble(operatingLoad) != 0) {
                    lines5 = 1;
                }
            }

            else if (Double.parseDouble(toGridPower) == 0 && Double.parseDouble(fromGridPower) != 0) {
                switch (Integer.parseInt(status)) {
                    case 0:
                        lines3 = 1;
                        lines5 = 1;
                        break;
                    case 1:
                        if (Double.parseDouble(operatingLoad) == 0) {
                            lines4 = 1;
                        } else if (Double.parseDouble(operatingLoad) > 0) {
                            lines3 = 1;
                            lines4 = 1;
                        }
                        break;
                    case 2:
                    case 3:
                        lines3 = 1;
                }
            }
        }

        // Unlike publishStorageStatus, the energy values default to "0" and are then overwritten
        // from the SD entries.
        todayDischargeEnergy = "0";  //dicharge energy 。
        todayChargeEnergy = "0";  //chargeenergy 。
        todayProducedEnergy = "0"; //TodayPV
        todayConsumedEnergy = "0"; //Todayusage
        todayExportedEnergy = "0"; //ExportedEnergy
        todayImportedEnergy = "0"; //ImportedEnergy
        totalProducedEnergy = "0"; //total pv
        totalConsumedEnergy = "0"; //Total Usage
        totalCo2 = "0";
        // Each SD entry's FL picks the figure its DE and TE fill: 0 discharge, 1 charge, 2 PV, 3
        // usage, 4 export, 5 import. Other FL values are ignored, and a repeated FL overwrites the
        // earlier entry.
        String sdData = String.valueOf(data.get(0).get("SD"));
        List<Map<String, Object>> sdDataList = ValueUtils.parseMapList(sdData);
        for (Map<String, Object> map : sdDataList) {
            switch (String.valueOf(map.get("FL"))) {
                case "0"://discharge
                    todayDischargeEnergy = ValueUtils.toStringOrDefault((map.get("DE")), "--");
                    break;
                case "1"://chrage
                    todayChargeEnergy = ValueUtils.toStringOrDefault((map.get("DE")), "--");
                    break;
                case "2": //todayPV
                    todayProducedEnergy = ValueUtils.toStringOrDefault((map.get("DE")), "--");
                    totalProducedEnergy = ValueUtils.toStringOrDefault((map.get("TE")), "--");
                    if (!"--".equalsIgnoreCase(totalProducedEnergy)) {
                        // CO2 is derived from total PV divided by 1.36, so a TE of 136 gives
                        // "100.0". A TE that is neither "--" nor numeric makes parseDouble throw.
                        totalCo2 = String.valueOf(Double.parseDouble(totalProducedEnergy) / 1.36);
                    }
                    break;
                case "3": //todayusage
                    todayConsumedEnergy = ValueUtils.toStringOrDefault((map.get("DE")), "--");
                    totalConsumedEnergy = ValueUtils.toStringOrDefault((map.get("TE")), "--");
                    break;
                case "4"://export
                    todayExportedEnergy = ValueUtils.toStringOrDefault((map.get("DE")), "--");
                    break;
                case "5"://import
                    todayImportedEnergy = ValueUtils.toStringOrDefault((map.get("DE")), "--");
                    break;
            }
        }
        // The grid status and SOC minimum come from the ABD entries in the same way as in
        // publishStorageStatus: GS not "0" clears the grid flag, and the last IMS "0" entry
        // supplies SM.
        gridSet = "true";
        String tempGridSet;
        soc = "30";
        String abdData;
        abdData = String.valueOf(data.get(0).get("ABD"));
        List<Map<String, Object>> alertData = ValueUtils.parseMapList(abdData);
        for (Map<String, Object> map : alertData) {
            tempGridSet = String.valueOf(map.get("GS"));
            if (!"0".equalsIgnoreCase(tempGridSet)) {
                gridSet = "false";
            }

            tempGridSet = String.valueOf(map.get("IMS"));
            if ("0".equalsIgnoreCase(tempGridSet)) {
                soc = String.valueOf(map.get("SM"));
            }
        }

        // Any SM that is not only digits falls back to "30" before being published and stored.
        if ("null".equalsIgnoreCase(soc) || soc.isEmpty() || !RegexUtil.matches("^[0-9]*$", soc)) {
            soc = "30";
        }
        if (alertData.isEmpty()) {
            gridSet = "false";
        }
        boolean demoFlag = BaseApplication.getInstance().getDemoFlag();
        if (demoFlag) {
            todayProducedEnergy = "3.58";
            totalProducedEnergy = "110.8";
            totalCo2 = "110.8";
            todayConsumedEnergy = "96.62";
        }
        Map<String, String> returnMap = new HashMap<>();
        returnMap.put("ecuId", BaseApplication.getInstance().getCurrentDeviceId());
        returnMap.put("lastTime", DateUtils.convertFormat(String.valueOf(BaseApplication.getDeviceData().get("time")),
                "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm:ss"));
        returnMap.put("totalCo2", String.valueOf(totalCo2));
        // The operating mode here comes from MOD and the shown state of charge from SOC. This map
        // has no selfUsedPercent entry, unlike the one from publishStorageStatus.
        returnMap.put("operatingMode", String.valueOf(data.get(0).get("MOD")));
        returnMap.put("soc", ValueUtils.formatNumber(String.valueOf(data.get(0).get("SOC")), 1, 1 ,"--"));
        returnMap.put("inverterPower", inverterPower);
        returnMap.put("operatingLoad", operatingLoad);
        returnMap.put("pvPower", pvPower);
        returnMap.put("apStoragePower", apStoragePower);
        returnMap.put("toGridPower", toGridPower);
        returnMap.put("fromGridPower", fromGridPower);
        returnMap.put("lines0", String.valueOf(lines0));
        returnMap.put("lines1", String.valueOf(lines1));
        returnMap.put("lines2", String.valueOf(lines2));
        returnMap.put("lines3", String.valueOf(lines3));
        returnMap.put("lines4", String.valueOf(lines4));
        returnMap.put("lines5", String.valueOf(lines5));
        returnMap.put("lines6", String.valueOf(lines6));
        returnMap.put("todayDischargeEnergy", todayDischargeEnergy);
        returnMap.put("todayChargeEnergy", todayChargeEnergy);
        returnMap.put("todayProducedEnergy", todayProducedEnergy);
        returnMap.put("todayConsumedEnergy", todayConsumedEnergy);
        returnMap.put("todayExportedEnergy", todayExportedEnergy);
        returnMap.put("todayImportedEnergy", todayImportedEnergy);
        returnMap.put("totalProducedEnergy", totalProducedEnergy);
        returnMap.put("totalConsumedEnergy", totalConsumedEnergy);
        returnMap.put("STA", status);
        returnMap.put("gridStatus", gridSet);
        returnMap.put("socMinimum", soc);
        returnMap.put("BUZ", ValueUtils.toStringOrDefault(data.get(0).get("BUZ"), "0"));
        returnMap.put("BUZAlarm1", ValueUtils.toStringOrDefault(data.get(0).get("BUZAlarm1"), "0"));
        returnMap.put("BUZAlarm2", ValueUtils.toStringOrDefault(data.get(0).get("BUZAlarm2"), "0"));
        returnMap.put("BUZAlarm3", ValueUtils.toStringOrDefault(data.get(0).get("BUZAlarm3"), "0"));
        returnList.add(returnMap);
        // Stores the raw MOD value and the checked SOC minimum in the application singleton before
        // posting the result.
        BaseApplication.getInstance().setStorageOperatingMode((String.valueOf(data.get(0).get("MOD"))));
        BaseApplication.getInstance().setSocMin((soc));
        storageItems.postValue(returnList);
    }

    /**
     * Casts the value to String and parses it. A null value, a value that is not a String, or text
     * that is not a number raises a RuntimeException and yields 0. The result is the absolute
     * value as text, such as "0.0" or "3.2".
     */
    private String parseAbsolute(Object value){
        double returnValue;
        try{
            returnValue = Double.parseDouble((String) value);
        }catch (RuntimeException e){
            returnValue = 0;
        }
        return String.valueOf(Math.abs(returnValue));
    }


    /**
     * The setters use postValue, so they may be called from background threads; observers are
     * notified later on the main thread.
     */
    public void setStorageList(DeviceResponse response) {
        storageList.postValue(response);
    }

    public void setDisplayTick(String displayTick) {
        this.displayTick.postValue(displayTick);
    }

    public void setRefreshTick(String refreshTick) {
        this.refreshTick.postValue(refreshTick);
    }

    public void setOnlineStatus(DeviceResponse onlineStatus) {
        this.onlineStatus.postValue(onlineStatus);
    }
}
