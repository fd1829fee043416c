/*
 * Edits the subscription login, user name and password, kept in the default shared preferences
 * with the password stored encrypted through Globals.getCrypt(). onCreate fills the fields from
 * the stored values, and save_and_finish encrypts the entered password, checks the pair with
 * Loader.isAccount, writes user, password and the userok flag, then finishes with RESULT_OK.
 * Accepting comes from the menu, the back key, or on API levels below 11 from the accept image;
 * cancelling finishes with RESULT_CANCELED and writes nothing. Key and focus listeners blank the
 * status line once the input has been touched.
 */
package de.galvaza.android.Activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import de.galvaza.android.R;
import de.galvaza.android.digipaper.util.Data;
import de.galvaza.android.digipaper.util.Globals;
import de.galvaza.android.digipaper.util.Loader;

import java.util.prefs.PreferenceChangeEvent;
import java.util.prefs.PreferenceChangeListener;

public class AbonnementOptions extends Activity implements
		PreferenceChangeListener, View.OnKeyListener, View.OnFocusChangeListener {

	protected Handler actionHandler = new Handler();

	/**
	 * Encrypted password as held under the passwd key; replaced with the new ciphertext on each
	 * save, even when the check that follows fails.
	 */
	private String passwddef;

	private EditText mEtKennwort;
	private EditText mEtName;
	private TextView mTvZugangAktiv;

    private ImageView mIvAccept;
    private ImageView mIvCancel;

	/**
	 * Set by any key event or focus change; check only clears the status line once it is true.
	 */
	private boolean changed = false;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.abonnement_options_activity);

		mEtKennwort = (EditText) findViewById(R.id.et_kennwort);
		mEtName = (EditText) findViewById(R.id.et_name);
		mTvZugangAktiv = (TextView) findViewById(R.id.tv_zugang_aktiv);
		mIvAccept = (ImageView)findViewById(R.id.iv_accept);
		mIvCancel = (ImageView)findViewById(R.id.iv_cancel);

		// From API 11 the image buttons are hidden and accept and cancel come only from the
		// options menu items.
		if (Build.VERSION.SDK_INT >= 11 ) {
			mIvAccept.setVisibility(View.INVISIBLE);
			mIvCancel.setVisibility(View.INVISIBLE);
		}
		else {
			mIvAccept.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					save_and_finish();
				}
			});
			mIvCancel.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					cancel_no_save();
				}
			});
		}
		
		
		
		String focusString = getIntent().getStringExtra("FOCUS");
		if (focusString != null && focusString.length() > 0) {
			Toast.makeText(this, focusString, Toast.LENGTH_LONG).show();
		}

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);

		this.passwddef = prefs.getString("passwd", "");
		String passwdact = Globals.getCrypt().decrypt(passwddef);

		mEtKennwort.setText(passwdact != null ? passwdact : "");
		mEtName.setText(prefs.getString("user", ""));

		mEtKennwort.setOnKeyListener(this);
		mEtKennwort.setOnFocusChangeListener(this);

		mEtName.setOnKeyListener(this);
		mEtName.setOnFocusChangeListener(this);

		show_abozugang_aktiv(prefs.getBoolean("userok", false));

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu1) {
		getMenuInflater().inflate(R.menu.abonnement_options, menu1);
		
		return super.onCreateOptionsMenu(menu1);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean consumed = false;

		switch (item.getItemId()) {
		// Restarts the app's launch activity with CLEAR_TOP; when the package has no launch intent
		// nothing starts, but the tap is still consumed.
		case android.R.id.home:
			Intent intent = this.getPackageManager().getLaunchIntentForPackage(
					this.getPackageName());
			if (intent != null) {
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
			consumed = true;
			break;
			
		case R.id.navigation_accept:
			save_and_finish();
			consumed = super.onOptionsItemSelected(item);
			break;

		case R.id.navigation_cancel:
			cancel_no_save();
			consumed = super.onOptionsItemSelected(item);
			break;

		default:
			consumed = super.onOptionsItemSelected(item);

		}

		return consumed;
	}

	@Override
	public void onBackPressed() {
		// saved (and its result set) before finish() hands the result to the caller
		save_and_finish();
		super.onBackPressed();
	}

	private void save_and_finish() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);

		// Only a VerlagActivity starter gets its usecache flag turned off, and the publication
		// list in Data is cleared, before the new credentials are checked.
		if (VerlagActivity.Starter != null
				&& VerlagActivity.Starter instanceof VerlagActivity) {
			((VerlagActivity) VerlagActivity.Starter).usecache = false;
		}
		Data.getInstance().setPublicationList(null);

		// check user second time
		final String user = mEtName.getText().toString();
		final String passwd = mEtKennwort.getText().toString();

		passwddef = Globals.getCrypt().encrypt(passwd);
		
		try {
			// && binds tighter than ||: an empty user or password is stored as not valid without
			// calling Loader.isAccount, e.g. user "a" with password "" takes this branch directly;
			// with both filled, a false answer from isAccount, given the encrypted password, lands
			// here too.
			if (user.length() == 0 || passwd.length() == 0
					|| (user.length() > 0 && passwd.length() > 0)
					&& !Loader.isAccount(user, passwddef, false, true)) {
				
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("user", user);
				editor.putString("passwd", passwddef);
				editor.putBoolean("userok", false);
				Toast.makeText(this, R.string.wrongUser, Toast.LENGTH_LONG)
						.show();
				editor.commit();
			} else {
				Toast.makeText(this, R.string.validUser, Toast.LENGTH_SHORT)
						.show();
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("user", user);
				editor.putString("passwd", passwddef);
				editor.putBoolean("userok", true);
				editor.commit();
			}
		} catch (Resources.NotFoundException e2) {
			// user is not tested
		} catch (Exception e) {
			// Tell it
			Toast.makeText(this, R.string.cannotTestUser, Toast.LENGTH_SHORT)
					.show();
		}

		// Reached on every path, including after an exception when nothing was written, so the
		// caller gets RESULT_OK whenever saving was attempted.
		setResult(RESULT_OK);
		finish();
	}
	
	private void cancel_no_save() {
		setResult(RESULT_CANCELED);
		finish();
	}
	

	private void show_abozugang_aktiv(boolean flag) {

		mTvZugangAktiv.setText(flag ? R.string.UserOK : R.string.UserNotOK);

	}

	/**
	 * Reacts only to the userok key; parseBoolean turns any value other than true, ignoring case,
	 * into false.
	 */
	public void preferenceChange(PreferenceChangeEvent preferenceChangeEvent) {
		if (preferenceChangeEvent.getKey().equals("userok")) {
			show_abozugang_aktiv(Boolean.parseBoolean(preferenceChangeEvent
					.getNewValue()));
		}

	}

	/**
	 * Every key event, down or up, marks the input as changed; only Enter on key down is consumed,
	 * so other keys still reach the EditText.
	 */
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {

		boolean retval = false;
		changed = true;

		if ((event.getAction() == KeyEvent.ACTION_DOWN)
				&& (keyCode == KeyEvent.KEYCODE_ENTER)) {
			// [Enter]: hide the keyboard and check the input
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

			check(mEtName.getText().toString(), mEtKennwort.getText()
					.toString());

			retval = true;
		}
		return retval;

	}

	/**
	 * Ignores its arguments and just blanks the status line, so it stops showing the result of the
	 * last stored check.
	 */
	private void check(String user, String passwd) {
		if (changed)
			mTvZugangAktiv.setText("");
		
	}

	@Override
	public void onFocusChange(View arg0, boolean arg1) {
		// check runs before changed is set, so a focus change with no earlier key input leaves the
		// status line as it was, and later ones clear it.
		check(mEtName.getText().toString(), mEtKennwort.getText().toString());
		changed = true;
	}
}
