/*
 * Shows a two-tab pager, with contacts at index 0 and recent calls at index 1, plus an in-layout
 * dial keypad that builds a number, looks up a matching contact name and starts CallingActivity.
 * onCreate applies the stored app language, inflates the layout and binds views through
 * updateLanguage and uiInitialize, then attaches the tabs and the pager adapter. On each onStart,
 * the runtime permissions are checked. Once all are granted, a contacts ContentObserver is
 * registered and the ContactsFragment either loads its list behind a progress dialog or refreshes
 * it. Keypad taps append characters and call checkNumberLength, which enables the call button only
 * at five or more characters.
 */
package com.apps.just4laughs.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.viewpager.widget.ViewPager;

import com.apps.just4laughs.R;
import com.apps.just4laughs.adapter.ContactsTabPagerAdapter;
import com.apps.just4laughs.database.JustForLaughsData;
import com.apps.just4laughs.fragment.ContactsFragment;
import com.apps.just4laughs.fragment.RecentsFragment;
import com.apps.just4laughs.helper.ContactManager;
import com.apps.just4laughs.utils.AppHelper;
import com.apps.just4laughs.utils.AppSharedPrefs;
import com.apps.just4laughs.utils.CustomViewPager;
import com.apps.just4laughs.utils.DebugLogManager;
import com.apps.just4laughs.utils.MyAppContext;
import com.apps.just4laughs.utils.ProgressDialogCustom;
import com.apps.just4laughs.utils.RuntimePermissionsHelper;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;

import io.branch.referral.Branch;

import java.util.ArrayList;
import java.util.Locale;

import observer.MyContactObserver;

/**
 * A single onClick serves every keypad key and the clear, save and call icons, and it tells them
 * apart by view id.
 */
public class ContactActivity extends AppCompatActivity implements View.OnClickListener {
	/**
	 * onRequestPermissionsResult acts only on this code. The READ_CONTACTS-only requests made from
	 * the text watcher and the call button use 110, which that handler does not match.
	 */
	private static final int PERMISSION_REQUEST_CODE = 223;
	private final String TAG = "ContactActivity::";
	/**
	 * Request code for the app-details settings screen that the snackbar's Enable action opens.
	 */
	private static final int CODE_SETTINGS_PERMISSION = 332;
	/**
	 * The full list checked on every onStart. Only the entries not yet granted are requested.
	 */
	private static final String[] PERMISSIONS_ALL = RuntimePermissionsHelper.STR_ARRAY_ALL_NEEDED_PERMISSIONS;
	private AppCompatImageView uiToolbarMenuImg;
	private AppCompatTextView uitv_toolbartitle;
	private FloatingActionButton ui_fabkeypad;
	private ProgressDialogCustom progressDialogCustom;
	private DebugLogManager logManager;
	/**
	 * Bottom sheet built around the bottomkeypad layout. The FAB toggles keypadView, not this
	 * dialog, and onStop dismisses the dialog.
	 */
	private BottomSheetDialog keypadDialog;
	/**
	 * userName and numToDial are filled just before a keypad call is attempted.
	 */
	String userName;
	String numToDial;

	ImageView btndialerCall, btnclearnum, btnaddnum;
	EditText numEditText;
	TextView uitv_contactname;
	RelativeLayout keypadView;
	LinearLayout zeroplusLayout;
	TextView btnzero, btnstar;
	private CustomViewPager uiVp_viewPager;
	private TabLayout uiTl_tab;
	private AppCompatImageView uiToolbarBack;
	/**
	 * Set in onCreate to the latest ContactActivity. getInstance returns it.
	 */
	private static ContactActivity instance = null;
	/**
	 * Stays null until registerContactObserver runs after permissions are granted, so onDestroy
	 * checks for null before it unregisters.
	 */
	private MyContactObserver contactObserver;

	private void setInstance(ContactActivity activity) {
		instance = activity;
	}

	public static ContactActivity getInstance() {
		return instance;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// updateLanguage must run before the tab and pager lines, because it calls setContentView
		// and uiInitialize, which assign uiTl_tab and uiVp_viewPager.
		super.onCreate(savedInstanceState);
		setInstance(this);
		logManager = DebugLogManager.getInstance();
		MyAppContext.setInstance("ContactActivity", this);
		progressDialogCustom = new ProgressDialogCustom(this);
		updateLanguage();
		// The tabs are linked before setupViewPager sets the adapter. The margin loop there reads
		// the tab count after the adapter is in place.
		uiTl_tab.setupWithViewPager(uiVp_viewPager);
		setupViewPager(uiVp_viewPager);
	}

	/**
	 * Binds the toolbar, pager and keypad views from the activity layout. The separately inflated
	 * bottomkeypad view is used only as the bottom sheet's content.
	 */
	private void uiInitialize() {
		Toolbar toolbar = findViewById(R.id.contactToolbar);

		uitv_toolbartitle = toolbar.findViewById(R.id.toolbarTitle);
		uitv_toolbartitle.setText(getString(R.string.app_name));
		uiToolbarBack = toolbar.findViewById(R.id.toolbarBackImg);
		uiToolbarMenuImg = toolbar.findViewById(R.id.toolbarMenuImg);
		uiToolbarMenuImg.setVisibility(View.VISIBLE);
		uiTl_tab = findViewById(R.id.activity_contactTl_tab);
		uiVp_viewPager = findViewById(R.id.activity_contactVp_viewPager);
		ui_fabkeypad = findViewById(R.id.fab_keypad);
		uiVp_viewPager.setPagingEnabled(true);
		View view = getLayoutInflater().inflate(R.layout.bottomkeypad, null, false);
		keypadView = findViewById(R.id.layout_keypad);
		numEditText = findViewById(R.id.numedittext);
		uitv_contactname = findViewById(R.id.contactnametv);
		btnclearnum = findViewById(R.id.clearnumber);
		btnaddnum = findViewById(R.id.savenumber);
		btndialerCall = findViewById(R.id.dialercallbtn);
		btnzero = findViewById(R.id.btnzero);
		btnstar = findViewById(R.id.btnStar);
		zeroplusLayout = findViewById(R.id.pluszero);

		// call button starts disabled
		btndialerCall.setAlpha((float) 0.4);
		// The transparent window background leaves only the inflated layout's own drawing visible.
		keypadDialog = new BottomSheetDialog(this, R.style.DialogStyle);
		keypadDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		keypadDialog.setContentView(view);
		setOnBtnClickListner();
		setClickListeners();
	}

	/**
	 * Short presses all go to onClick. Long presses on zero, on the plus-zero layout and on star
	 * add "+" or "*" instead.
	 */
	private void setOnBtnClickListner() {
		findViewById(R.id.btn1).setOnClickListener(this);
		findViewById(R.id.btn2).setOnClickListener(this);
		findViewById(R.id.btn3).setOnClickListener(this);
		findViewById(R.id.btn4).setOnClickListener(this);
		findViewById(R.id.btn5).setOnClickListener(this);
		findViewById(R.id.btn6).setOnClickListener(this);
		findViewById(R.id.btn7).setOnClickListener(this);
		findViewById(R.id.btn8).setOnClickListener(this);
		findViewById(R.id.btn9).setOnClickListener(this);
		findViewById(R.id.btnStar).setOnClickListener(this);
		findViewById(R.id.pluszero).setOnClickListener(this);
		findViewById(R.id.btnzero).setOnClickListener(this);
		findViewById(R.id.btnhash).setOnClickListener(this);

		zeroplusLayout.setOnClickListener(this);
		btnaddnum.setOnClickListener(this);
		btnclearnum.setOnClickListener(this);

		// A long press on clear wipes the whole entry and the matched name, hides both icons and
		// disables calling. Returning true keeps the short-press delete from also firing.
		btnclearnum.setOnLongClickListener(view -> {
			numEditText.setText("");
			uitv_contactname.setText("");
			btnclearnum.setVisibility(View.INVISIBLE);
			btnaddnum.setVisibility(View.INVISIBLE);
			disableCall();
			return true;
		});

		// Returning true consumes the long press, so onClick does not also append a "0" after the
		// "+".
		btnzero.setOnLongClickListener(view -> {
			String digits = numEditText.getText().toString() + "+";
			numEditText.setText(digits);
			btnclearnum.setVisibility(View.VISIBLE);
			checkNumberLength();
			return true;
		});

		btnstar.setOnLongClickListener(view -> {
			String digits = numEditText.getText().toString() + "*";
			numEditText.setText(digits);
			btnclearnum.setVisibility(View.VISIBLE);
			checkNumberLength();
			return true;
		});

		zeroplusLayout.setOnLongClickListener(view -> {
			String digits = numEditText.getText().toString() + "+";
			numEditText.setText(digits);
			btnclearnum.setVisibility(View.VISIBLE);
			checkNumberLength();
			return true;
		});

	}

	private void setClickListeners() {
		uiVp_viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int i, float v, int i1) {}

			@Override
			public void onPageSelected(int i) {
				// Index 1 is RecentsFragment, the second fragment added in setupViewPager. There
				// the soft keyboard is hidden, and each tab switch logs a Branch event.
				logManager.logsForDebugging(TAG, "onPageSelected::" + i);
				if (i == 1) {
					AppHelper.getInstance().hideSoftKeyboard(ContactActivity.this);
					Branch.getInstance().userCompletedAction("Recent_List_Opened");
				} else {
					Branch.getInstance().userCompletedAction("Contact_List_Opened");
				}
			}

			@Override
			public void onPageScrollStateChanged(int i) {}
		});

		// The progress dialog is dismissed before finishing.
		uiToolbarBack.setOnClickListener(view -> {
			dismiss();
			finish();
		});
		uiToolbarMenuImg.setOnClickListener(view -> openPopUpMenu());

		ui_fabkeypad.setOnClickListener(view -> openKeypadbottomDialog());

		numEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

			@Override
			public void afterTextChanged(Editable editable) {
				// This watcher fires synchronously inside every append or setText. For short text
				// it shows the add icon and clears the name. checkNumberLength, which runs right
				// after in onClick, can then override that icon.
				if (numEditText.getText().toString().isEmpty() || numEditText.getText().toString().length() < 5) {
					btnaddnum.setVisibility(View.VISIBLE);
					uitv_contactname.setText("");
					return;
				}

				String dialnumber = numEditText.getText().toString();
				// At five or more characters, for example on the fifth digit of "12345", the add
				// icon is hidden and a contact lookup is tried. Without READ_CONTACTS on API 23
				// and above, it only requests that permission and leaves the name label as it was.
				btnaddnum.setVisibility(View.GONE);

				String contactname = "";
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					if (checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
						requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, 110);
						return;
					}
				}
				// When a name is found here, checkNumberLength later sees a non-empty label and
				// leaves the clear and add icons alone.
				contactname = ContactManager.getInstance().getContactbyNumber(dialnumber);
				uitv_contactname.setText(contactname);
			}
		});
	}

	/**
	 * Refresh reloads contacts through ContactsFragment's static instance. Clear deletes every
	 * recent-log row and then makes RecentsFragment re-read its list.
	 */
	private void openPopUpMenu() {
		PopupMenu popupMenu = new PopupMenu(this, uiToolbarMenuImg);
		MenuInflater inflater = popupMenu.getMenuInflater();
		inflater.inflate(R.menu.clearlogs_popup_menu, popupMenu.getMenu());
		popupMenu.setOnMenuItemClickListener(menuItem -> {
			int itemId = menuItem.getItemId();
			if (itemId == R.id.refreshItem) {
				ContactsFragment.getInstance().loadContactsList();
			} else if (itemId == R.id.clearItem) {
				JustForLaughsData.instance().deleteAllRecentLog();
				RecentsFragment.getInstance().setHistoryList();
			}
			return true;
		});
		popupMenu.show();
	}

	private void openKeypadbottomDialog() {
		// Hiding swaps the FAB back to the keypad icon, fades out and empties the entry. Showing
		// swaps in the user icon, fades in and logs a Branch event.
		if (keypadView.isShown()) {
			ui_fabkeypad.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_keypad, this.getTheme()));
			Animation anim = AnimationUtils.loadAnimation(this, R.anim.fade_out);
			resetKeypadView();
			keypadView.setAnimation(anim);
			keypadView.setVisibility(View.GONE);

		} else {
			ui_fabkeypad.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.user_icon, this.getTheme()));
			Animation anim = AnimationUtils.loadAnimation(this, R.anim.fade_in);
			keypadView.setAnimation(anim);
			keypadView.setVisibility(View.VISIBLE);
			Branch.getInstance().userCompletedAction("Keypad_Opened");
		}

	}

	/**
	 * Order matters here. setText("") fires the watcher, which makes the add icon VISIBLE for
	 * empty text, so the GONE calls must come afterwards.
	 */
	private void resetKeypadView() {
		numEditText.setText("");
		uitv_contactname.setText("");
		btnclearnum.setVisibility(View.GONE);
		btnaddnum.setVisibility(View.GONE);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Dismisses the bottom-sheet dialog whenever the activity stops.
		if(keypadDialog != null){
			keypadDialog.dismiss();
		}
	}

	private void setupViewPager(ViewPager viewPager) {
		ContactsTabPagerAdapter adapter = new ContactsTabPagerAdapter(getSupportFragmentManager());
		// The order of the fragments fixes the tab indices that onPageSelected relies on: contacts
		// is 0 and recents is 1.
		adapter.addFrag(new ContactsFragment(), getResources().getString(R.string.contacts_txt));
		adapter.addFrag(new RecentsFragment(), getResources().getString(R.string.recents));
		viewPager.setAdapter(adapter);
		for (int i = 0; i < uiTl_tab.getTabCount(); i++) {
			// The TabLayout's first child is its internal strip, which holds one view per tab.
			// setMargins takes raw pixels, so each tab gets 10 px above and below.
			View tab = ((ViewGroup) uiTl_tab.getChildAt(0)).getChildAt(i);
			ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) tab.getLayoutParams();
			p.setMargins(0, 10, 0, 10);
			tab.requestLayout();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregisters only when an observer was actually registered.
		if (contactObserver != null) {
			getContentResolver().unregisterContentObserver(contactObserver);
		}
	}

	//*****ADD NEW NUMBER CONTACT HERE******//
	public void addContactIntent() {
		// Opens the system contact editor with the typed number placed in the phone field.
		Intent intent = new Intent(Intent.ACTION_INSERT);
		intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
		intent.putExtra(ContactsContract.Intents.Insert.PHONE, numEditText.getText());
		startActivity(intent);
	}

	private void checkNumberLength() {
		// With no matched name, the clear icon follows non-empty text and the add icon follows the
		// five-character rule. For example, "1234" disables calling and "12345" enables it and
		// shows add. With a matched name, only the call button is toggled.
		int numberLength = numEditText.getText().length();
		if (uitv_contactname.getText().toString().isEmpty()) {
			if (numberLength > 0) {
				btnclearnum.setVisibility(View.VISIBLE);
			} else {
				btnclearnum.setVisibility(View.INVISIBLE);
			}
			if (numberLength >= 5) {
				btnaddnum.setVisibility(View.VISIBLE);
				enableCall();
			} else {
				btnaddnum.setVisibility(View.INVISIBLE);
				disableCall();
			}
		} else {
			if (numberLength >= 5) {
				enableCall();
			} else {
				disableCall();
			}
		}
	}

	/**
	 * Enabled means this activity is the click listener and opacity is full. Disabled removes the
	 * listener at 0.4 opacity, so taps do nothing.
	 */
	private void enableCall() {
		btndialerCall.setOnClickListener(this);
		btndialerCall.setAlpha((float) 1);
	}

	private void disableCall() {
		btndialerCall.setOnClickListener(null);
		btndialerCall.setAlpha((float) 0.4);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btn1) {
			// append triggers the text watcher, and so the name lookup, before checkNumberLength
			// reads the updated name.
			numEditText.append("1");
			checkNumberLength();

		} else if (id == R.id.btn2) {
			numEditText.append("2");
			checkNumberLength();

		} else if (id == R.id.btn3) {
			numEditText.append("3");
			checkNumberLength();

		} else if (id == R.id.btn4) {
			numEditText.append("4");
			checkNumberLength();

		} else if (id == R.id.btn5) {
			numEditText.append("5");
			checkNumberLength();

		} else if (id == R.id.btn6) {
			numEditText.append("6");
			checkNumberLength();

		} else if (id == R.id.btn7) {
			numEditText.append("7");
			checkNumberLength();

		} else if (id == R.id.btn8) {
			numEditText.append("8");
			checkNumberLength();

		} else if (id == R.id.btn9) {
			numEditText.append("9");
			checkNumberLength();

		} else if (id == R.id.pluszero) {
			numEditText.append("0");
			checkNumberLength();

		} else if (id == R.id.btnzero) {
			numEditText.append("0");
			checkNumberLength();

		} else if (id == R.id.btnhash) {
			String digits = numEditText.getText().toString() + "#";
			numEditText.setText(digits);
			checkNumberLength();

		} else if (id == R.id.clearnumber) {
			// The condition holds for any text, so each tap removes the last character if there is
			// one. For example, "12345" becomes "1234" and calling is disabled.
			if (numEditText.getText().toString().equalsIgnoreCase("") || !numEditText.getText().toString().isEmpty()) {
				String digits = numEditText.getText().toString();
				if (digits.length() > 0) digits = digits.substring(0, digits.length() - 1);
				numEditText.setText(digits);
				checkNumberLength();
			}

		} else if (id == R.id.savenumber) {
			addContactIntent();

		} else if (id == R.id.dialercallbtn) {
			// Re-checks the five-character minimum at tap time, whatever the button's look.
			if (numEditText.getText().toString().isEmpty() || numEditText.getText().toString().length() < 5) {
				return;
			}
			String contactname = "";
			String dialnumber = numEditText.getText().toString();
			// Below API 23, or while READ_CONTACTS is being requested, no lookup runs and the name
			// stays "".
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				if (checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
					requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, 110);
				} else {
					contactname = ContactManager.getInstance().getContactbyNumber(dialnumber);
				}
			}

			// A null result from the lookup ends the tap with no call and no message.
			if (contactname != null) {
				// An empty lookup result falls back to the name already shown under the number.
				if (contactname.isEmpty() && !uitv_contactname.getText().toString().isEmpty()) {
					contactname = uitv_contactname.getText().toString();
				}

				userName = contactname;
				numToDial = numEditText.getText().toString();
				String updatedNumber = numEditText.getText().toString();

				// One leading "+" and then one leading "0" are stripped for the own-number check
				// only. For example, "+0123" becomes "123" and "0044123" becomes "044123". The
				// call itself uses the unstripped numToDial.
				if (updatedNumber.startsWith("+")) {
					updatedNumber = updatedNumber.substring(1);
				}
				if (updatedNumber.startsWith("0")) {
					updatedNumber = updatedNumber.substring(1);
				}
				// This is a substring test, not an equality test. A typed number that merely
				// contains the stored MSISDN, such as a country prefix plus that MSISDN, is
				// refused as a call to the user's own number. A guest has no stored MSISDN, so
				// nothing is refused.
				String userMsisdn = AppSharedPrefs.getInstance().getUserMsisdn();
				if (!userMsisdn.isEmpty() && updatedNumber.contains(userMsisdn)) {
					logManager.logsForDebugging(TAG, "updatednum::" + updatedNumber + " & UserMsisdn:" + AppSharedPrefs.getInstance().getUserMsisdn());
					AppHelper.getInstance().showAlertDialog(this, getString(R.string.call_same_number));
					Branch.getInstance().userCompletedAction("Call_to_same_number_not_allowed");
					return;
				}

				Branch.getInstance().userCompletedAction("Call_via_Keypad");
				checkAndInitiateCall(numToDial, contactname);
			}
		}
	}

	/**
	 * Does nothing without internet except show a toast. A null number does nothing at all.
	 */
	public void checkAndInitiateCall(String contactNo, String name) {
		AppHelper appHelper = AppHelper.getInstance();
		if (appHelper.isInternetOn()) {
			if (contactNo != null) {
				contactNo = AppHelper.formattedNumber(contactNo);
				logManager.logsForDebugging(TAG, contactNo);
				// Numbers longer than 15 characters after formatting are refused with an alert.
				// Shorter ones start CallingActivity, and this activity finishes.
				if (contactNo.length() <= 15) {
					String mobileNumber = appHelper.getFormattedNumberForCall(contactNo);
					logManager.logsForDebugging(TAG, mobileNumber);
					Intent iCallingActivity = new Intent(ContactActivity.this, CallingActivity.class);
					// Only a null name falls back to the number. An empty name is passed as "".
					if (name != null) {
						iCallingActivity.putExtra("name", name);
					} else {
						iCallingActivity.putExtra("name", contactNo);
					}

					iCallingActivity.putExtra("number", mobileNumber);
					iCallingActivity.putExtra("displaynumber", contactNo);
					startActivity(iCallingActivity);
					finish();
				} else {
					// Skips the alert when the activity is already finishing.
					if (isFinishing()) {
						return;
					}
					Branch.getInstance().userCompletedAction("Call_to_Invalid_Num_not_allowed");
					appHelper.showAlertDialog(ContactActivity.this, getString(R.string.invalid_contact_num));
				}
			}
		} else {
			if (isFinishing()) {
				return;
			}
			Toast.makeText(ContactActivity.this, getResources().getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Runs the full permission check on every start, including a return from the settings
		// screen. The title then switches from app_name to the contacts text.
		checkForAllPermission();
		uitv_toolbartitle.setText(getString(R.string.contacts_txt));

		// This refresh check runs even if the permission path above has already refreshed in the
		// same onStart.
		if (AppSharedPrefs.getInstance().getIsContactRefreshRequired()) {
			if (ContactsFragment.getInstance() != null) {
				ContactsFragment.getInstance().checkContactsRefresh();
			}
		}
	}

	/**
	 * Sets the default Locale and the resource configuration from the stored language code before
	 * setContentView, so the layout inflates with localized strings. It then binds the views
	 * through uiInitialize.
	 */
	private void updateLanguage() {
		Resources res = getResources();
		String langCode = AppHelper.getInstance().getAppLanguageCode();
		DebugLogManager.getInstance().logsForDebugging(TAG, "langCode::" + langCode);
		Locale locale = new Locale(langCode);
		Locale.setDefault(locale);
		Configuration configuration = new Configuration();
		configuration.locale = locale;
		res.updateConfiguration(configuration, res.getDisplayMetrics());
		setContentView(R.layout.activity_contact);
		uiInitialize();
	}

	public void checkForAllPermission() {
		logManager.logsForDebugging(TAG, "checkForAllPermission()");
		// On API 23 and above, the ungranted permissions are collected. If there are none, loading
		// continues through handleSettingsPermission(true). Otherwise only the missing ones are
		// requested under PERMISSION_REQUEST_CODE.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			ArrayList<String> permissionsNeeded = new ArrayList<>();
			boolean allPermissionsGranted = true;
			for (String permissionName : PERMISSIONS_ALL) {
				if (ActivityCompat.checkSelfPermission(ContactActivity.this, permissionName) != PackageManager.PERMISSION_GRANTED) {
					allPermissionsGranted = false;
					permissionsNeeded.add(permissionName);
				}
			}
			if (allPermissionsGranted) {
				// all permission granted
				handleSettingsPermission(allPermissionsGranted);
			} else {
				ActivityCompat.requestPermissions(ContactActivity.this, permissionsNeeded.toArray(new String[permissionsNeeded.size()]), PERMISSION_REQUEST_CODE);
			}
		} else {
			// Below API 23, permissions come with the install. An empty contact cache loads the
			// list behind the progress dialog, and otherwise a pending refresh flag triggers a
			// refresh. No observer is registered on this path.
			if (ContactManager.getInstance().getAllContact().size() <= 0) {
				if (!isFinishing()) {
					showProgressDialog();
				}
				logManager.logsForDebugging(TAG, "loadContactsList():1");
				if (ContactsFragment.getInstance() != null) {
					ContactsFragment.getInstance().loadContactsList();
				}
			} else {
				if (AppSharedPrefs.getInstance().getIsContactRefreshRequired() && ContactsFragment.getInstance() != null) {
					ContactsFragment.getInstance().checkContactsRefresh();
				}
			}
		}

	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == PERMISSION_REQUEST_CODE) {
			// Any single denial counts as not granted, and so does an empty grantResults array
			// (an interrupted request).
			boolean allPermissionsGranted = grantResults.length > 0;
			for (int grantResult : grantResults) {
				if (grantResult != PackageManager.PERMISSION_GRANTED) {
					allPermissionsGranted = false;
					break;
				}
			}
			// A full grant registers the observer, then loads or refreshes as in
			// handleSettingsPermission. Any denial shows the settings snackbar instead.
			if (allPermissionsGranted) {
				registerContactObserver();
				if (ContactManager.getInstance().getAllContact().size() <= 0) {
					if (!isFinishing()) {
						showProgressDialog();
					}
					logManager.logsForDebugging(TAG, "loadContactsList():1");
					ContactsFragment.getInstance().loadContactsList();
				} else {
					if (AppSharedPrefs.getInstance().getIsContactRefreshRequired()) {
						ContactsFragment.getInstance().checkContactsRefresh();
					}
				}
			} else {
				handleSettingsPermission(allPermissionsGranted);
			}
		}
	}

	public void showProgressDialog() {
		// runOnUiThread runs at once on the main thread and posts otherwise, so callers on any
		// thread can use this.
		runOnUiThread( ()->{
			if (progressDialogCustom != null) {
				logManager.logsForDebugging(TAG, "showProgressDialog()");
				progressDialogCustom.show();
			}
		});
	}

	public void dismiss() {
		runOnUiThread(()->{
			// Only a dialog that is showing is dismissed.
			if (progressDialogCustom != null && progressDialogCustom.isShowing()) {
				logManager.logsForDebugging(TAG, "dismiss contact progress");
				progressDialogCustom.dismiss();
			}
		});
	}

	private void handleSettingsPermission(boolean isAllGranted) {
		logManager.logsForDebugging(TAG, "handleSettingsPermission()");
		// Does nothing below API 23. A grant registers the observer and, if the fragment exists,
		// loads an empty cache or refreshes a flagged one. A denial shows the snackbar.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (isAllGranted) {
				registerContactObserver();
				if (ContactsFragment.getInstance() != null) {
					if (ContactManager.getInstance().getAllContact().size() <= 0) {
						if (!isFinishing()) {
							showProgressDialog();
						}
						logManager.logsForDebugging(TAG, "loadContactsList from contact activity()");
						ContactsFragment.getInstance().loadContactsList();
					} else {
						if (AppSharedPrefs.getInstance().getIsContactRefreshRequired()) {
							ContactsFragment.getInstance().checkContactsRefresh();
						}
					}
				}

			} else {
				openSnackbar();
			}
		}
	}

	/**
	 * An indefinite snackbar whose Enable action opens this package's app-details settings. The
	 * flags keep that screen out of the history and recents, and onStart re-checks permissions
	 * when the user returns.
	 */
	private void openSnackbar() {
		Snackbar.make(findViewById(android.R.id.content),
				getResources().getString(R.string.enable_settings),
				Snackbar.LENGTH_INDEFINITE)
				.setActionTextColor(getResources().getColor(R.color.colorWhite))
				.setAction(getResources().getString(R.string.enable),
						view -> {
							Intent intent = new Intent();
							intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
							intent.addCategory(Intent.CATEGORY_DEFAULT);
							intent.setData(Uri.parse("package:" + getPackageName()));
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
							intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
							startActivityForResult(intent, CODE_SETTINGS_PERMISSION);
						})
				.show();
	}

	public void showProgressbarifnotvisible() {
		// Shows the dialog only if it exists, is not already showing and the activity is not
		// finishing.
		if (progressDialogCustom != null && !progressDialogCustom.isShowing() && !isFinishing()) showProgressDialog();
	}

	private void registerContactObserver() {
		// With notifyForDescendants set to true, changes to any row under the contacts URI also
		// notify the observer. It is registered once per screen and unregistered in onDestroy.
		if (contactObserver == null) {
			contactObserver = new MyContactObserver();
			this.getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true,
					contactObserver);
		}
	}
}
