package flipboard.model;

import java.util.List;
import java.util.Map;

import flipboard.json.BaseModel;

/**
 * The user as the server describes them, answering a login and in a feed's "userMetadata" item:
 * the user id, the connected services, the magazines, the state revisions and the server experiments. A login
 * answer may wrap the user in userInfo. On failure, success is false and errorcode, errormessage
 * and loginDetails say why.
 */
public class UserInfo extends BaseModel {
    public boolean success;
    public int errorcode;
    public String errormessage;
    public LoginDetails loginDetails;
    public UserInfo userInfo;
    public long userid;
    public List<UserService> myServices;
    public List<UserService> myReadLaterServices;
    public List<Magazine> magazines;
    public StateRevisions stateRevisions;
    /** Whether only followers the user approves see the user's profile. */
    public boolean privateProfile;
    /** Experiment id to its properties (group, client_test, ...). */
    public Map<String, Object> experiments;

    public static class LoginDetails extends BaseModel {
        public int error;
    }

    /** The latest revision of each kind of user state, e.g. "user". */
    public static class StateRevisions extends BaseModel {
        public String user;
    }
}
