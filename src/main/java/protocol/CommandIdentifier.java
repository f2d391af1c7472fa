package protocol;

/**
 * The "identifier" value of a request envelope.
 */
public class CommandIdentifier {

    /**
     * The command's name: the device refuses a request whose messagetype does not begin it
     * ("get" for Get…, "set" for Set…).
     */
    public static Object getIdentifier(ApsProtocol.ApsCommand command) {
        return command.name();
    }
}
