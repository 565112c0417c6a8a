package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

/**
 * The login behind the store's web login page (data/web/login.html), standing in for the store's
 * own. The page posts its form to user/login and hands the answer to the app as its KD result:
 * {"success":true,"uid":…,"token":…} for the email and password of an account in accounts.json,
 * {"success":false,"message":…} for any other entry. The session is the account's own; what it owns
 * stays as the server decides, and no licence comes with it.
 */
final class LoginPage {
    private LoginPage() {
    }

    static JsonObject login(JsonObject accounts, Map<String, String> form) {
        String email = form.getOrDefault("email", "").trim();
        String password = form.getOrDefault("password", "");
        JsonObject result = new JsonObject();
        for (JsonElement e : accounts.getAsJsonArray("accounts")) {
            JsonObject account = e.getAsJsonObject();
            if (account.has("email") && account.get("email").getAsString().equalsIgnoreCase(email)
                    && account.get("password").getAsString().equals(password)) {
                result.addProperty("success", true);
                result.addProperty("uid", account.get("uid").getAsString());
                result.addProperty("token", account.get("token").getAsString());
                return result;
            }
        }
        result.addProperty("success", false);
        result.addProperty("message", email.isEmpty() ? "Please enter your email address." : "Wrong email or password.");
        return result;
    }
}
