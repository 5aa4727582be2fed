package flipboard.app.actionbar;

/** A screen part that hosts the action bar for its screen; screens without one answer null. */
public interface ActionBarHost {
}
