package config;

/**
 * Functions a storage unit may support; its configuration lists them (StorageBaseInfo.FunctionDTO).
 */
public enum FunctionType {
    Coexistence,
    SellingFirst,
    ElectricityPrice,
    PeakShavingModeInStorage
}
