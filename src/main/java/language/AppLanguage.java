package language;

/**
 * Languages offered without a string resource for their name: the name in the language itself,
 * and the code saved for it (the form "nl_rNL" follows the resource folder's name).
 */
public enum AppLanguage {
    DUTCH("Nederlands", "nl_rNL"),
    CROATIAN("Hrvatski", "hr_HR"),
    THAI("ไทย", "th_TH"),
    NORWEGIAN("Norsk", "no_NO");

    public final String label;
    public final String code;

    AppLanguage(String label, String code) {
        this.label = label;
        this.code = code;
    }
}
