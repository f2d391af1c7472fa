package protocol;

/**
 * The storage unit's command set.
 */
public class ApsProtocol {

    /** The command a local request stands for; its identifier is CommandIdentifier's. */
    public enum ApsCommand {
        GetPcsVersion, GetStorageFunction, SetStorageFunction, SetPcsUpdate, SetBatModel, GetBatModel,
        GetLanNew, SetLanNew, GetExternMeter, SetExternMeter, GetGenerator, SetGenerator,
        GetRelaySelect, SetRelaySelect, GetIOMode, SetIOMode, GetpvECU, GetGridStandards,
        SetGridStandards, SetInitializationCheck, GetInitializationInfo, GetInitializationCheck,
        SetInitializationInfo, GetParalleling, SetParalleling, GetPcsAllConfig, SetThirdParty,
        GetThirdParty, GetStorageConfigurationInfo, GetDeviceLastData, SetClearBuzzer, GetSystemMode,
        SetSystemMode
    }
}
