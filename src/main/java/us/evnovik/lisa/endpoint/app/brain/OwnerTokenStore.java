package us.evnovik.lisa.endpoint.app.brain;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Brain token, base URL and LISA profile of whoever is signed in, kept in SharedPreferences.
 * Java getters, so Kotlin callers may write both {@code store.getToken()} and {@code store.token}.
 */
public class OwnerTokenStore {
    private final SharedPreferences prefs;

    public OwnerTokenStore(Context context) {
        prefs = context.getSharedPreferences("owner_token", Context.MODE_PRIVATE);
    }

    public String getToken() {
        return prefs.getString("token", null);
    }

    public String getBaseUrl() {
        return prefs.getString("base_url", BrainConfig.INSTANCE.getDEFAULT_BASE_URL());
    }

    public String getProfile() {
        return prefs.getString("profile", "wren");
    }

    public void saveToken(String token) {
        prefs.edit().putString("token", token).apply();
    }

    public void saveBaseUrl(String baseUrl) {
        prefs.edit().putString("base_url", baseUrl).apply();
    }

    public void saveProfile(String profile) {
        prefs.edit().putString("profile", profile).apply();
    }
}
