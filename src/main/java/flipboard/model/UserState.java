package flipboard.model;

import java.util.List;

import flipboard.json.BaseModel;

/**
 * The user's state kept on the server (/v1/social/getState, putState): a revision number and
 * the state data. The data prints as the JSON that putState sends. A new UserState holds an empty
 * state of revision 0.
 */
public class UserState extends FlapObjectResult<Object> {
    public State state = new State();

    /** The services the user last chose to share flips to as well ("twitter", "facebook"). */
    public java.util.List<String> getSelectedShareServices() {
        return state.data.selectedShareServices;
    }

    public int getRevision() {
        return state != null ? state.revision : 0;
    }

    public static class State extends BaseModel {
        public int revision;
        public Data data = new Data();
    }

    public static class Data extends BaseModel {
        /** The item density chosen for all sections, or null for the default. */
        public String prominenceOverrideType;
        public List<String> selectedShareServices;
        public List<MutedAuthor> mutedAuthors;
        /** The source domains whose items the user no longer wants to see. */
        public List<String> mutedSourceDomains;
        /** The links of the magazines the user reported. */
        public List<String> flaggedMagazines;
        /** The email addresses the user reported issues under, the latest first. */
        public List<String> previousEmails;
        /** The user's sections, in their order. */
        public List<TocSection> tocSections;
    }

    public static class MutedAuthor extends BaseModel {
        public String authorID;
        public String authorUsername;
        public String authorDisplayName;
        public String serviceName;
    }
}
