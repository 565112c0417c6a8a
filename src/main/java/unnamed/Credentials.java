package unnamed;

/**
 * The account the app acts as: a guest account made by the server, or a logged-in user.
 */
public class Credentials {
    public enum AccountType {
        Guest, User
    }

    public final String uid;
    public final String token;
    public final AccountType type;

    public Credentials(String uid, String token, AccountType type) {
        this.uid = uid;
        this.token = token;
        this.type = type;
    }
}
