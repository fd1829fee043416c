/*
 * Preference screen for the account login and the reading and download settings, backed by the
 * default shared preferences. The password preference is not persisted by itself. onCreate shows
 * the decrypted stored value, and onPreferenceChange encrypts each new entry, writes it and
 * returns false. Committing user or password reaches onSharedPreferenceChanged, which runs check
 * to test the account, may set userok, and marks the login as changed. onPause retests the account
 * after such a change, then writes every setting back with its default so each key is stored.
 */
package de.galvaza.android.Activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Toast;

import de.galvaza.android.R;
import de.galvaza.android.digipaper.util.ErrorReporter;
import de.galvaza.android.digipaper.util.Globals;
import de.galvaza.android.digipaper.util.Loader;

/**
 * Digipaper Verlagskonfiguratoren
 * 
 */

public class VerlagOptions extends PreferenceActivity implements
        SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceChangeListener {

    /**
     * Keys into the default shared preferences. BatchStarter reads user, passwd and userok by
     * literal string, so renaming one of these keys must be mirrored there.
     */
    public static final String			PREF_CACHE			= "cache";
    public static final String			PREF_CACHESD		= "cachesd";
    public static final String			PREF_LOGLEVEL		= "loglevel";
    public static final String			PREF_USER			= "user";
    public static final String			PREF_PASSWD			= "passwd";
    public static final String			PREF_AUTOMATIC		= "loadautomatic";
    public static final String			PREF_COUNTDAYS		= "countDays";
    public static final String			PREF_BILLING		= "billing";
    public static final String			PREF_LASTPUB		= "lastpublication";
    public static final String			PREF_USEROK			= "userok";

    private String						userdef				= "";
    /**
     * Holds the encrypted password as stored, loaded in onCreate and replaced on each password
     * change. onPause tests the account with this encrypted form, not the plaintext.
     */
    private String						passwddef			= "";
    /**
     * Set once user or password is committed and never cleared here, so every later onPause of
     * this instance retests the account.
     */
    private boolean						passwdchanged		= false;

    private EditTextPreference			user;
    private EditTextPreference			passwd;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        addPreferencesFromResource(R.xml.verlagoptions);

        {
            // An optional FOCUS extra is shown as a long toast; a null or empty extra shows
            // nothing.
            String focus = getIntent().getStringExtra("FOCUS");
            if (focus != null && focus.length() > 0)
                Toast.makeText(this, focus, Toast.LENGTH_LONG).show();
        }

        // findPreference returns null when the XML lacks the key, hence the null checks below.
        user = (EditTextPreference) findPreference(PREF_USER);
        passwd = (EditTextPreference) findPreference(PREF_PASSWD);

        // The stored password is always the encrypted form and is decrypted only for display, so
        // the preference itself must not store it. A null result from decrypt is shown as empty.
        passwddef = PreferenceManager.getDefaultSharedPreferences(this)
                .getString(PREF_PASSWD, "");

        String pwdactuell = Globals.getCrypt().decrypt(passwddef);

        if (passwd != null) {
            passwd.setPersistent(false);
            passwd.setText(pwdactuell == null ? "" : pwdactuell);
        }

        if (user != null)
            user.setOnPreferenceChangeListener(this);
        if (passwd != null) {
            passwd.setOnPreferenceChangeListener(this);
        }

        // Registered here and again in onResume. Because onPause removes it, changes made between
        // onPause and onResume are not checked.
        getPreferenceScreen().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);

        // Clicking logemail sends the info mail, and returning true marks the click as handled.
        Preference pref = findPreference("logemail");

        if (pref != null) {
            pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {

                    ErrorReporter.infomail(VerlagOptions.this);

                    return true;
                }
            });
        }

    }

    /**
     * Both keys get the same treatment. For the password, the value checked is the encrypted one
     * that onPreferenceChange has just committed.
     */
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
            String key) {

        if (key.equals(PREF_USER)) {
            check(sharedPreferences);
            passwdchanged = true;
        } else if (key.equals(PREF_PASSWD)) {
            check(sharedPreferences);
            passwdchanged = true;
        }
    }

    /**
     * Tests the stored user and stored encrypted password with Loader.isAccount. An empty user or
     * password, or a failed test, shows wrongUser and leaves userok as it was; only a pass writes
     * userok true. Example: with a user set but an empty password, wrongUser is shown and the
     * loader is never called, because the condition short-circuits.
     */
    private void check(SharedPreferences sharedPreferences) {

        Log.d("isAccount", "check: " + user);

        String useract = sharedPreferences.getString(PREF_USER, "");
        String pwdact = sharedPreferences.getString(PREF_PASSWD, "");

        try {
            if (useract.length() == 0
                    || pwdact.length() == 0
                    || (useract.length() > 0
                            && pwdact.length() > 0
                            && !Loader.isAccount(useract, pwdact, false, true))) {

                Toast.makeText(VerlagOptions.this, R.string.wrongUser,
                        Toast.LENGTH_LONG).show();

                return;
            } else if (useract.length() > 0 && pwdact.length() > 0) {
                /**
                 * Erfolg?
                 */
                {
                    // The success toast is skipped if the UserOK string is empty.
                    String infotxt = getString(R.string.UserOK);

                    if (infotxt.length() > 0) {
                        Toast.makeText(VerlagOptions.this, infotxt,
                                Toast.LENGTH_LONG).show();
                    }

                    SharedPreferences.Editor ed = sharedPreferences.edit();
                    ed.putBoolean(PREF_USEROK, true);
                    ed.commit();
                }
            }
        } catch (Resources.NotFoundException nf) {

        } catch (Exception e) {
            // A missing string resource is swallowed silently by the catch above. Any other
            // failure, including one thrown by the loader, is shown as its message, which reads
            // "null" when the exception has none.
            Toast.makeText(VerlagOptions.this, "" + e.getMessage(),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows the UserOK toast when both values are non-empty; it does no account test and writes
     * nothing.
     */
    private void check(String useract, String pwdact) {

        Log.d("isAccount", "check: " + useract);

        if (useract.length() > 0 && pwdact.length() > 0) {
            /**
             * Erfolg?
             */
            String infotxt = getString(R.string.UserOK);

            if (infotxt.length() > 0)
                Toast.makeText(VerlagOptions.this, infotxt, Toast.LENGTH_LONG)
                        .show();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);

        SharedPreferences shared = PreferenceManager
                .getDefaultSharedPreferences(this);

        // effektiv user
        String user = shared.getString(PREF_USER, "");

        boolean accountOK = shared.getBoolean(PREF_USEROK, false);

        // After a user or password change, the stored userok is ignored. It starts false and
        // becomes true only if the loader accepts the user with the encrypted password; a thrown
        // error shows cannotTestUser and leaves it false.
        if (passwdchanged) {
            accountOK = false;
            try {
                if (Loader.isAccount(user, passwddef, accountOK, true)) {

                    accountOK = true;

                }
            } catch (Exception e) {
                Toast.makeText(VerlagOptions.this, R.string.cannotTestUser,
                        Toast.LENGTH_SHORT).show();
            }
        }

        // Each setting is read with its default and written straight back, so keys the user never
        // set are stored with these defaults; for example, a missing countDays becomes "1".
        boolean cache = shared.getBoolean(PREF_CACHE, true);
        boolean cachesd = shared.getBoolean(PREF_CACHESD, true);
        boolean auto = shared.getBoolean(PREF_AUTOMATIC, false);
        String countdays = shared.getString(PREF_COUNTDAYS, "1");
        String billing = shared.getString(PREF_BILLING, "");
        String loglevel = shared.getString(PREF_LOGLEVEL, "");

        SharedPreferences.Editor editor = shared.edit();
        editor.putBoolean(PREF_CACHE, cache);
        editor.putBoolean(PREF_CACHESD, cachesd);
        editor.putBoolean(PREF_AUTOMATIC, auto);
        editor.putString(PREF_COUNTDAYS, countdays);
        editor.putBoolean(PREF_USEROK, accountOK);
        editor.putString(PREF_BILLING, billing);
        editor.putString(PREF_LOGLEVEL, loglevel);

        boolean textmode = shared.getBoolean("textmode", false);
        boolean defpub = shared.getBoolean("defaultpublication",
                false);
        String fontsize = shared.getString("pagefontSize", "100");
        editor.putBoolean("textmode", textmode);

        editor.putBoolean("defaultpublication", defpub);
        editor.putString("pagefontSize", fontsize);

        boolean arttextmode = shared.getBoolean(
                "articletextmode", true);
        boolean debug = shared.getBoolean("debug", false);
        String artfontsize = shared.getString("fontSize",
                "100");
        editor.putBoolean("articletextmode", arttextmode);
        editor.putBoolean("debug", debug);
        editor.putString("fontSize", artfontsize);

        // A single commit stores all values, including the freshly computed userok.
        editor.commit();

        actualise(this);
        Log.d("VerlagOptions", "onPause accountOK: " + accountOK);
    }

    @Override
    public void onResume() {
        super.onResume();
        // registered again: onPause unregisters it
        getPreferenceScreen().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);
    }

    public static void actualise(Activity activ) {
    }

    /**
     * For the password, false tells the non-persistent preference not to take the new value, so
     * only the encrypted copy written here is stored. For the user name, the value is committed
     * here and true lets the preference store it as well.
     */
    public boolean onPreferenceChange(Preference preference, Object newValue) {

        Log.d("onPreferenceChange", "got: " + preference.getKey() + ":"
                + newValue);

        final SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(this);

        if (preference.getKey().equals(PREF_USER)) {
            SharedPreferences.Editor editor = prefs.edit();

            editor.putString(PREF_USER, newValue.toString());
            editor.commit();

        } else if (preference.getKey().equals(PREF_PASSWD)) {

            SharedPreferences.Editor editor = prefs.edit();

            // passwd immer encrypted
            passwddef = Globals.getCrypt().encrypt(newValue.toString());
            editor.putString(PREF_PASSWD, passwddef);
            editor.commit();

            return false;
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        // The home button starts the app's launch activity with CLEAR_TOP, which removes any
        // activities above it if it is already in the task.
        if (item.getItemId() == android.R.id.home) {
            Intent intent = getPackageManager().getLaunchIntentForPackage(
                    getPackageName());
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);

            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }
}
