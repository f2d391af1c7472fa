/*
 * Wraps the storage configuration's function flags in a nested FunctionDTO, which answers for each
 * FunctionType whether its flag equals 1.
 */
package com.lorsator.emapp.apStorage.bean;

import config.FunctionType;

/**
 * The storage unit's configuration: which functions it supports.
 */
public class StorageBaseInfo {

    /**
     * Null until setFunction is called, so callers must check getFunction before calling supports
     * on it.
     */
    private FunctionDTO function;

    /** The "function" object of the storage configuration; 1 = supported. */
    public static class FunctionDTO {
        private int coexistence;
        private int sellingFirst;
        private int electricityPrice;
        private int peakShavingModeInStorage;

        /**
         * Only exactly 1 reads as supported; 0, 2 or any other value reads as not supported. Any
         * FunctionType without a named case falls to the default and reads
         * peakShavingModeInStorage. A null type throws NullPointerException at the switch.
         */
        public boolean supports(FunctionType type) {
            switch (type) {
                case Coexistence:
                    return coexistence == 1;
                case SellingFirst:
                    return sellingFirst == 1;
                case ElectricityPrice:
                    return electricityPrice == 1;
                default:
                    return peakShavingModeInStorage == 1;
            }
        }
    }

    public void setFunction(FunctionDTO function) {
        this.function = function;
    }

    public FunctionDTO getFunction() {
        return function;
    }
}
