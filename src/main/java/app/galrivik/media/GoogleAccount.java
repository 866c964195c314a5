/*
 * Holds one account name in memory, backed by a string setting under a fixed key. getInstance
 * lazily creates a shared instance that reads the stored name. setAccount replaces the name and,
 * for a non-null name, writes it to the setting before starting a background reload.
 */
package app.galrivik.media;

import android.content.Context;
import android.util.Log;

public class GoogleAccount {
    /**
     * Stays null until the first getInstance call; peekInstance returns it without creating one.
     */
    private static GoogleAccount instance = null;
    private Context context = null;
    private String account = null;
    public GoogleAccount(Context context) {
        final String KEY_GOOGLE_ACCOUNT_VALUE = "KEY_GOOGLE_ACCOUNT_VALUE";
        this.context = context;
        account = GalrivikUtils.retrieveStringSetting(context, KEY_GOOGLE_ACCOUNT_VALUE,null);
    }

    static void saveAccount(GoogleAccount account) {
        account.saveAccountToPrefs();
    }

    public static GoogleAccount peekInstance() {
        return instance;
    }

    /**
     * Only the context passed on the first call is kept; later contexts are ignored.
     */
    public static GoogleAccount getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAccount(context);
        }
        return instance;
    }

    private void saveAccountToPrefs() {
        final String KEY_GOOGLE_ACCOUNT_VALUE = "KEY_GOOGLE_ACCOUNT_VALUE";
        GalrivikUtils.writeStringSetting(context,KEY_GOOGLE_ACCOUNT_VALUE,account);
    }

    /**
     * Re-reads the stored name into the field; the argument is not read.
     */
    public String reloadAccount(boolean isSignedIn) {
        final String KEY_GOOGLE_ACCOUNT_VALUE = "KEY_GOOGLE_ACCOUNT_VALUE";
        account = GalrivikUtils.retrieveStringSetting(context, KEY_GOOGLE_ACCOUNT_VALUE, null);
        return null;
    }

    public void setAccount(final String account) {
        this.account = account;
        Log.e("Galrivik_CM","setAccount: account name = " + this.account);
        // A null account is kept in memory only and starts no thread. Any other is stored first,
        // so the thread's reloadAccount reads back the name just set.
        if (account != null) {
            saveAccountToPrefs();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String accountID = reloadAccount(true);
                    if (accountID != null) {
                        GoogleAccount.saveAccount(GoogleAccount.this);
                    }
                }
            }).start();
        }
    }
}
