package flipboard.model;

/**
 * One edition of the content guide: its name as shown to the user and its locale.
 */
public class ConfigEdition {
    public String displayName;
    public String locale;
}
