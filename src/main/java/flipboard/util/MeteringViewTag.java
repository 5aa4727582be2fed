package flipboard.util;

/**
 * The tag of a metering view (the paywall prompt in a section or on an item): the partner's
 * service, where the view is, and how the reader left it (sign in or subscribe).
 */
public class MeteringViewTag {
    private final String service;
    private final MeteringHelper.ViewType viewType;
    private MeteringHelper.MeteringAction exitPath;

    public MeteringViewTag(String service, MeteringHelper.ViewType viewType) {
        this.service = service;
        this.viewType = viewType;
    }

    public String getService() {
        return service;
    }

    public MeteringHelper.ViewType getViewType() {
        return viewType;
    }

    public MeteringHelper.MeteringAction getExitPath() {
        return exitPath;
    }

    public void setExitPath(MeteringHelper.MeteringAction exitPath) {
        this.exitPath = exitPath;
    }
}
