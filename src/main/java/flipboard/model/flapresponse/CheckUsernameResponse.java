package flipboard.model.flapresponse;

/**
 * The server's answer to whether a username is free: the name asked about and whether it is.
 */
public class CheckUsernameResponse extends FlipboardBaseResponse {
    public String username;
    public boolean available;
}
