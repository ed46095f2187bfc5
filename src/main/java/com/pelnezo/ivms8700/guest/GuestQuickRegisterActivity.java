/*
 * Runs the visitor quick-registration screen: it fills a form, checks it, looks up the host
 * ("master") by name and sends the visitor record to the server through `GuestApi`. Each network
 * call runs in its own `AsyncTask`. That task shows a loading dialog, stores the parsed reply in a
 * field from the response handler, and reads that field in `onPostExecute` to drive a selection
 * dialog. `visitorInfo` is the shared record: `fillVisitorInfo` copies the form into it, the
 * selection dialog sets the identity and master IDs, and `MasterNameWatcher` resets the master ID
 * to -1 on any name edit. Submission therefore needs a master pick made after the last edit of the
 * master name.
 */
package com.pelnezo.ivms8700.guest;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.pelnezo.ivms8700.R;
import com.pelnezo.ivms8700.net.ApiResponseHandler;
import com.pelnezo.ivms8700.net.JsonParser;
import com.pelnezo.ivms8700.base.BaseActivity;
import com.pelnezo.ivms8700.guest.bean.GuestIdentifyDepartmentInfo;
import com.pelnezo.ivms8700.guest.bean.MasterDepartmentResponse;
import com.pelnezo.ivms8700.guest.bean.VisitorIdentityResponse;
import com.pelnezo.ivms8700.guest.bean.VisitorInfoParam;
import com.pelnezo.ivms8700.guest.bean.VisitorQuickRegisterResponse;
import com.pelnezo.ivms8700.util.DialogUtil;
import com.pelnezo.ivms8700.util.InputValidator;
import com.pelnezo.ivms8700.util.LogUtil;
import com.pelnezo.ivms8700.util.NetworkUtil;
import com.pelnezo.ivms8700.util.StringUtils;
import com.pelnezo.ivms8700.util.ToastUtil;
import com.pelnezo.ivms8700.widget.CountConfigView;
import com.pelnezo.ivms8700.widget.DepartmentSelectDialog;

import java.util.ArrayList;

import org.apache.http.Header;

/**
 * Acts as its own click and editor-action listener, so one `onClick` serves the title bar, the
 * identity row and both time fields, and one `onEditorAction` serves the master name's search key.
 */
public class GuestQuickRegisterActivity extends BaseActivity implements View.OnClickListener, TextView.OnEditorActionListener {
    private static final String logTag = GuestQuickRegisterActivity.class.getSimpleName();
    /**
     * Rebuilt on every call to `showSelectionDialog`. The item listener reads the chosen entry
     * back from this same instance.
     */
    private DepartmentSelectDialog departmentDialog;
    /**
     * Created lazily on the first time pick and reused afterwards. Its time-set listener is
     * replaced on each show, so it always writes to the field that was tapped.
     */
    private TimePickerDialog timePickerDialog;
    /**
     * 5 * 60 * 1000 = 300000 ms, so at submission the start time may lie at most five minutes in
     * the past.
     */
    private static int maxStartTimeDiffMs = 5 * 60 * 1000;

    private View backButton;
    private TextView titleView;
    private ImageView doneButton;
    private EditText nameEdit;
    private RadioGroup genderGroup;
    private EditText phoneEdit;
    private EditText carEdit;
    private TextView identityView;
    private CountConfigView populationView;
    private EditText masterNameEdit;
    private EditText masterDepartmentEdit;
    private TextView reasonTitleView;
    private EditText reasonEdit;
    private EditText startTimeEdit;
    private EditText endTimeEdit;

    /**
     * Set only by the time picker callback and 0 until a pick. On the submit path,
     * `fillVisitorInfo` first requires both time fields to be non-empty, and only the picker
     * writes those fields, so both values are set before `isTimeRangeValid` reads them.
     */
    private long startTimeMillis;
    private long endTimeMillis;

    /**
     * Each reply is written by its task's response handler and read in that task's
     * `onPostExecute`. `onFailure` sets it to null, so an older reply is not reused.
     */
    private VisitorIdentityResponse identityResponse;
    private MasterDepartmentResponse departmentResponse;
    private VisitorQuickRegisterResponse quickRegisterResponse;
    /**
     * One record reused for every submission attempt. `fillVisitorInfo` overwrites the form
     * fields, while the master and identity IDs are set by the selection dialog and the name
     * watcher.
     */
    private VisitorInfoParam visitorInfo = new VisitorInfoParam();
    /**
     * Rebuilt on each identity fetch, with a fixed first entry followed by the server's list.
     */
    private ArrayList<GuestIdentifyDepartmentInfo> identifyDepartments = new ArrayList<GuestIdentifyDepartmentInfo>();

    /**
     * Same object as `this`, set in `onCreate`, and used as the context for toasts and the time
     * picker.
     */
    private GuestQuickRegisterActivity self;
    /**
     * One handle per request kind. Each `execute` method ignores a new request while its stored
     * task is RUNNING, and `onDestroy` cancels and clears all three.
     */
    private GuestInfoTask guestInfoTask;
    private MasterDepartmentTask departmentTask;
    private QuickRegisterTask registerTask;

    /**
     * A single filter array shared by the visitor name and the master name. `LegalNameFilter`
     * holds no fields, so both edits can share one instance.
     */
    private InputFilter[] nameFilters = new InputFilter[]{new LegalNameFilter()};
    /**
     * Set just before the code itself clears the master name's focus, so that this focus loss does
     * not start a second lookup. It is reset when the field gains focus again.
     */
    private boolean suppressFocusAction = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before `initTitleBar` and `bindViews`, since both only look up
        // views in it.
        setContentView(R.layout.pelnezo_guest_quick_register_activity);
        self = this;
        initTitleBar();
        bindViews();
    }

    /**
     * Every form row is the same included layout. Each row's title and value views are therefore
     * found inside that row's view by the shared IDs, and the row then gets its own title, hint,
     * filters and listeners.
     */
    private void bindViews() {
        View vName = findViewById(R.id.item_name);
        TextView tvNameTitle = (TextView) vName.findViewById(R.id.guest_quick_register_edit_item_title);
        tvNameTitle.setText(R.string.guest_text_name);
        nameEdit = (EditText) vName.findViewById(R.id.guest_quick_register_edit_item_value);
        nameEdit.setHint(R.string.visitor_hint_visitor_name);
        // Limits the name to characters `isNameLegal` accepts and to 20 characters in total.
        nameEdit.setFilters(nameFilters);

        genderGroup = (RadioGroup) findViewById(R.id.guest_quick_register_gender_group);

        View vPhone = findViewById(R.id.item_phone);
        TextView tvPhoneTitle = (TextView) vPhone.findViewById(R.id.guest_quick_register_edit_item_title);
        tvPhoneTitle.setText(R.string.guest_text_phone);
        phoneEdit = (EditText) vPhone.findViewById(R.id.guest_quick_register_edit_item_value);
        // Digits-only keyboard, with input cut to 11 characters by `MaxLengthFilter`.
        phoneEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        phoneEdit.setHint(R.string.visitor_hint_visitor_phone);
        phoneEdit.setFilters(new InputFilter[]{new MaxLengthFilter(11)});

        View vCar = findViewById(R.id.item_car);
        TextView tvCarTitle = (TextView) vCar.findViewById(R.id.guest_quick_register_edit_item_title);
        tvCarTitle.setText(R.string.guest_text_car_number);
        carEdit = (EditText) vCar.findViewById(R.id.guest_quick_register_edit_item_value);
        carEdit.setHint(R.string.visitor_hint_visitor_car);

        identityView = (TextView) findViewById(R.id.guest_quick_register_identity_title);

        // Tapping the identity row starts the identity fetch, whose result opens a selection
        // dialog.
        findViewById(R.id.identity_layout).setOnClickListener(this);
        populationView = (CountConfigView) findViewById(R.id.guest_quick_register_population_btn);

        View vMasterName = findViewById(R.id.item_master_name);
        TextView tvMasterNameTitle = (TextView) vMasterName.findViewById(R.id.guest_quick_register_edit_item_title);
        tvMasterNameTitle.setText(R.string.guest_text_car_master_name);
        masterNameEdit = (EditText) vMasterName.findViewById(R.id.guest_quick_register_edit_item_value);
        masterNameEdit.setHint(R.string.visitor_hint_master_name);
        // use return button to start search action
        masterNameEdit.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        masterNameEdit.setOnEditorActionListener(this);
        // A lookup can be started by focus loss, by the search key or by tapping a time field. In
        // every case the name watcher drops the master ID until a new pick is made.
        masterNameEdit.setOnFocusChangeListener(new MasterFocusListener());
        masterNameEdit.addTextChangedListener(new MasterNameWatcher());
        // constraint master name to be legal
        masterNameEdit.setFilters(nameFilters);

        View vMasterDepartment = findViewById(R.id.item_master_department);
        TextView tvMasterDepartmentTitle = (TextView) vMasterDepartment.findViewById(R.id.guest_quick_register_edit_item_title);
        tvMasterDepartmentTitle.setText(R.string.guest_text_car_department);
        masterDepartmentEdit = (EditText) vMasterDepartment.findViewById(R.id.guest_quick_register_edit_item_value);
        // Not editable. Its text comes only from a master pick and is cleared when a lookup finds
        // nothing.
        masterDepartmentEdit.setFocusable(false);
        masterDepartmentEdit.setEnabled(false);

        View vReason = findViewById(R.id.item_reason);
        reasonTitleView = (TextView) vReason.findViewById(R.id.guest_quick_register_edit_item_title);
        reasonTitleView.setText(R.string.guest_text_reason);
        reasonEdit = (EditText) vReason.findViewById(R.id.guest_quick_register_edit_item_value);
        reasonEdit.setHint(R.string.visitor_hint_reason);
        // The visit reason is capped at 30 characters.
        reasonEdit.setFilters(new InputFilter[]{new MaxLengthFilter(30)});

        View vStartTime = findViewById(R.id.item_start_time);
        TextView tvStartTimeTitle = (TextView) vStartTime.findViewById(R.id.guest_quick_register_edit_item_title);
        tvStartTimeTitle.setText(R.string.guest_text_car_begin_time);
        startTimeEdit = (EditText) vStartTime.findViewById(R.id.guest_quick_register_edit_item_value);
        startTimeEdit.setHint(R.string.visitor_hint_start_time);
        // Not focusable, so a tap goes straight to `onClick`, which opens the time picker. Its
        // text can only be set by the picker.
        startTimeEdit.setFocusable(false);
        startTimeEdit.setOnClickListener(this);

        View vEndTime = findViewById(R.id.item_end_time);
        TextView tvEndTimeTitle = (TextView) vEndTime.findViewById(R.id.guest_quick_register_edit_item_title);
        tvEndTimeTitle.setText(R.string.guest_text_car_end_time);
        endTimeEdit = (EditText) vEndTime.findViewById(R.id.guest_quick_register_edit_item_value);
        endTimeEdit.setHint(R.string.visitor_hint_end_time);
        endTimeEdit.setFocusable(false);
        endTimeEdit.setOnClickListener(this);
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Returns true only for the search action. Any other action returns false so the default
        // editor handling still runs.
        boolean consumed = true;
        switch (actionId) {
            case EditorInfo.IME_ACTION_SEARCH:
                // The keyboard is hidden even when the name is empty. In that case only a log line
                // is written and no lookup starts.
                hideKeyboard();
                String masterName = masterNameEdit.getText().toString().trim();
                if (true == TextUtils.isEmpty(masterName)) {
                    LogUtil.debug(logTag, "edtMasterName content is empty");
                } else {
                    executeGetMasterDepartment();
                }

                break;
            default:
                consumed = false;
                break;
        }
        return consumed;
    }

    /**
     * The window token comes from the focused view, so with nothing focused no hide request is
     * made.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    // 1 = male (default), 2 = female
    private int getGender() {
        int gender = 1;
        // Any checked ID other than the female button, including -1 when nothing is checked,
        // leaves the default 1.
        switch(genderGroup.getCheckedRadioButtonId()){
            case R.id.guest_quick_register_gender_female:
                gender = 2;
                break;
        }
        return gender;
    }

    private void initTitleBar() {
        titleView = (TextView) findViewById(R.id.title_title);
        titleView.setText(getResources().getString(R.string.guest_quick_register_title));

        backButton = findViewById(R.id.title_back);
        backButton.setOnClickListener(this);

        doneButton = (ImageView) findViewById(R.id.title_ic_right);
        doneButton.setImageResource(R.drawable.iv_done);
        doneButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The done button runs its checks in a fixed order: required fields, phone and car,
        // population, master, then time range. The first failure shows its own toast and returns,
        // and the request is sent only if all pass.
        switch (v.getId()) {
            case R.id.title_back:
                finish();
                break;
            case R.id.title_ic_right:
                // `fillVisitorInfo` copies every field into `visitorInfo` even when it returns
                // false; the false result only means the name or a time is empty.
                if (!fillVisitorInfo()) {
                    LogUtil.debug(logTag, "initVisitorInfoParam = false");
                    ToastUtil.showToast(curActivityInstance,
                        R.string.guest_text_not_completely_input);
                    return;
                }

                if (!isPhoneAndCarLegal()) {
                    return;
                }

                if (populationView.getCountValue() == 0) {
                    ToastUtil.showToast(this, R.string.guest_text_empty_population);
                    return;
                }

                // The master check depends on the master ID set by a pick in the selection dialog.
                // Typing a name alone leaves it at -1.
                if (!isMasterValid()) {
                    ToastUtil.showToast(this, R.string.guest_text_master_error);
                    return;
                }

                if (!isTimeRangeValid()) {
                    return;
                }

                executeQuickRegister();
                break;
            case R.id.identity_layout:
                executeGetGuestInfo();
                break;
        }

        // Runs after the switch for every click. Since the time fields are not focusable, tapping
        // one does not take focus from the master name, so its focus-loss lookup would not fire.
        // The lookup is started here instead, and that tap does not open the picker.
        if (v == startTimeEdit || v == endTimeEdit) {
            if (masterNameEdit.isFocused() == true) {
                executeGetMasterDepartment();
            } else {
                showTimePicker((EditText) v);
            }
        }
    }

    /**
     * Parses the stored master ID string. For example, after any edit of the name the ID is "-1",
     * which parses to -1 and makes the check fail, just as an empty trimmed name does.
     */
    private boolean isMasterValid() {
        boolean masterValid = true;
        String masterName = masterNameEdit.getText().toString().trim();
        int masterId = Integer.valueOf(visitorInfo.getMasterID());
        if (masterName.isEmpty() || -1 == masterId) {
            LogUtil.debug(logTag, "strMasterName is empty, or masterId is -1");
            masterValid = false;
        }
        return masterValid;

    }

    /**
     * The phone number is always passed to `isMobilePhoneLegal`. The car number is optional and
     * checked only when not blank. Only the first failing check shows its toast.
     */
    private boolean isPhoneAndCarLegal() {
        String strMobilePhoneNum = phoneEdit.getText().toString().trim();
        String strCarNum = carEdit.getText().toString().trim();
        if (!InputValidator.isMobilePhoneLegal(strMobilePhoneNum)) {
            ToastUtil.showToast(self, R.string.visitor_phone_num_illegal);
            LogUtil.debug(logTag, "isSpecialItemsLegal:isMobilPhoneNumLegal false");
            return false;
        } else if (!StringUtils.isBlank(strCarNum) && !InputValidator.isCarNumLegal(strCarNum)) {
            ToastUtil.showToast(self, R.string.visitor_car_num_illegal);
            LogUtil.debug(logTag, "isSpecialItemsLegal:isCarNumLegal false");
            return false;
        }
        return true;
    }

    /**
     * Worked case: at 10:00:00 a start of 09:54:00 is 360000 ms back, more than 300000, so it is
     * rejected. A start of 09:56:00 is 240000 ms back and passes. A future start gives a negative
     * difference and passes, and a start equal to the end is accepted.
     */
    private boolean isTimeRangeValid() {
        boolean isValid = false;
        long curTimeMills = System.currentTimeMillis();
        if (curTimeMills - startTimeMillis > maxStartTimeDiffMs) {
            ToastUtil.showToast(self, R.string.visitor_hint_start_time_error);
        } else {
            if (startTimeMillis > endTimeMillis) {
                ToastUtil.showToast(self, R.string.visitor_hint_end_time_error);
            } else {
                isValid = true;
            }
        }

        return isValid;
    }

    /**
     * When the field loses focus with non-empty raw text, it starts a lookup unless
     * `suppressFocusAction` says the code cleared focus itself. Gaining focus clears that flag so
     * the next user-driven focus loss counts.
     */
    private class MasterFocusListener implements View.OnFocusChangeListener {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus == false) {
                String masterString = ((EditText)v).getText().toString();
                if (!TextUtils.isEmpty(masterString)) {
                    if (suppressFocusAction == false) {
                        executeGetMasterDepartment();
                    }
                }
            } else {
                suppressFocusAction = false;
            }
        }
    }

    /**
     * Any edit of the master name drops the master ID, so a name typed after a pick is not sent
     * with the picked person's ID: submission stays blocked until the next pick.
     */
    private class MasterNameWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            visitorInfo.setMasterID(String.valueOf(-1));
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }

    /**
     * The flag is set before `clearFocus` because clearing focus triggers the focus listener,
     * which must already see the flag to skip its own lookup.
     */
    private void clearMasterNameFocus() {
        suppressFocusAction = true;
        masterNameEdit.clearFocus();
    }

    private void executeGetMasterDepartment() {
        // Focus is cleared first, even when offline or when a lookup is already running, so
        // leaving the field afterwards does not start another lookup.
        clearMasterNameFocus();

        if (false == NetworkUtil.isNetworkAvailable(this)) {
            ToastUtil.showToast(self, R.string.networkOffline);
            LogUtil.debug(logTag, "executeGetMarsterDepartmentTask: off-line");
        } else if (null != departmentTask
                && AsyncTask.Status.RUNNING == departmentTask.getStatus()) {
            LogUtil.debug(logTag, "mGetMarsterDepartmentTask = null or is running");
        } else {
            // The loading dialog is shown before the task starts and is dismissed in the task's
            // `onPostExecute`.
            DialogUtil.showLoading(curActivityInstance, R.string.dialog_loading);
            departmentTask = new MasterDepartmentTask(
                    masterNameEdit.getText().toString().trim());
            departmentTask.execute();
        }
    }

    /**
     * Same guard pattern as the master lookup: offline shows a toast, a running fetch drops the
     * request, and otherwise the loading dialog is shown and a new task starts.
     */
    private void executeGetGuestInfo() {
        if (false == NetworkUtil.isNetworkAvailable(this)) {
            ToastUtil.showToast(self, R.string.networkOffline);
            LogUtil.debug(logTag, "executeGetGuestInfoTask: off-line");
        } else if (null != guestInfoTask
                && AsyncTask.Status.RUNNING == guestInfoTask.getStatus()) {
            LogUtil.debug(logTag, "mGetGuestInfoTask = null or is running");
        } else {
            DialogUtil.showLoading(curActivityInstance, R.string.dialog_loading);
            guestInfoTask = new GuestInfoTask();
            guestInfoTask.execute();
        }
    }

    /**
     * Reached only after every check in `onClick` has passed. The offline and running guards match
     * the other two requests.
     */
    private void executeQuickRegister() {
        if (false == NetworkUtil.isNetworkAvailable(this)) {
            ToastUtil.showToast(self, R.string.networkOffline);
            LogUtil.debug(logTag, "executeQuickRegisterTask: off-line");
        } else if (null != registerTask
                && AsyncTask.Status.RUNNING == registerTask.getStatus()) {
            LogUtil.debug(logTag, "executeQuickRegisterTask = null or is running");
        } else {
            // Start visiter quick register.
            DialogUtil.showLoading(curActivityInstance, R.string.dialog_loading);
            registerTask = new QuickRegisterTask();
            registerTask.execute();
        }
    }

    /**
     * `selectionType` 1 picks a visitor identity and 2 picks a master. Only type 2 turns on the
     * dialog's master mode. The item listener ignores its argument and reads `getSelectedItem`
     * from the dialog instead.
     */
    private void showSelectionDialog(int selectionType,
                                     final ArrayList<GuestIdentifyDepartmentInfo> departments) {
        departmentDialog = new DepartmentSelectDialog(curActivityInstance);
        departmentDialog.setCanceledOnTouchOutside(true);
        boolean masterMode = false;
        if (selectionType == 2) {
            masterMode = true;
        }
        departmentDialog.setMasterMode(masterMode);
        departmentDialog.setItems(departments);
        departmentDialog.setOnItemSelectedListener(new DepartmentSelectDialog.OnItemSelectedListener() {
            @Override
            public void onItemSelected(Object item) {
                // The dialog is dismissed before the choice is applied. A null list or null
                // selection then changes nothing.
                departmentDialog.dismiss();

                if (departments != null) {
                    GuestIdentifyDepartmentInfo selectInfo = departmentDialog.getSelectedItem();
                    if (selectInfo != null) {
                        if (selectionType == 1) {
                            // The identity's string ID is parsed to an integer before it is
                            // stored.
                            identityView.setText(selectInfo.getmName());
                            visitorInfo.setVisitorIdentityIdFromJson(Integer.valueOf(selectInfo.getmId()));
                        } else if (selectionType == 2) {
                            masterDepartmentEdit.setText(selectInfo.getmName());
                            // Overwrites whatever was typed with the selected person's name, so
                            // the submitted name always matches the chosen master ID. The ID is
                            // set after the name, since MasterNameWatcher drops it on every edit.
                            masterNameEdit.setText(selectInfo.getmPersonName());
                            visitorInfo.setMasterID(selectInfo.getmId());
                        }
                    }
                }
            }
        });
        departmentDialog.show();
    }

    /**
     * Each call installs a fresh listener bound to the tapped field, so one reused dialog can fill
     * either the start or the end field. The dialog is preset after showing: to the current time
     * for an empty field, otherwise from the field's own text.
     */
    private void showTimePicker(final EditText editText) {
        if (timePickerDialog == null) {
            timePickerDialog = new TimePickerDialog(self);
            timePickerDialog.setCanceledOnTouchOutside(true);
        }

        timePickerDialog.setOnTimeSetListener(new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(String timeString, long timeInMillis) {
                editText.setText(timeString);
                // Any field other than the start field is treated as the end field, matching the
                // only two callers.
                if (editText == startTimeEdit) {
                    startTimeMillis = timeInMillis;
                } else {
                    endTimeMillis = timeInMillis;
                }
                timePickerDialog.dismiss();
            }
        });
        timePickerDialog.show();

        String currentString = editText.getText().toString();
        if (true == currentString.isEmpty()) {
            timePickerDialog.setToNow();
        } else {
            timePickerDialog.setTime(currentString);
        }
    }

    /**
     * Fill in new visitor info by user input.
     * @return whether the visitor name, start time and end time are all filled in
     */
    private boolean fillVisitorInfo() {
        /**
         *  1.Visitor name check
         */
        boolean result = true;
        // Only the name, start time and end time are required here. Phone, car, population, master
        // and reason are copied as they are and checked later in `onClick`, if at all. The master
        // ID is not touched.
        String strVisitorName = nameEdit.getText().toString().trim();
        if (strVisitorName.isEmpty()) {
            result = false;
        }
        visitorInfo.setVisitorName(strVisitorName);

        /**
         *  2.Visitor sex
         */
        int visitorSex = getGender();
        visitorInfo.setVisitorSex(visitorSex);

        /**
         *  3.Visitor phone number
         */
        String strViewPhone = phoneEdit.getText().toString().trim();
        visitorInfo.setPhoneNumber(strViewPhone);

        /**
         *  4.Visitor car
         */
        String strViewCar = carEdit.getText().toString().trim();
        visitorInfo.setCarNumber(strViewCar);

        // Copied even when zero; `onClick` rejects zero after this method returns.
        int population = populationView.getCountValue();
        visitorInfo.setPopulation(population);

        /**
         *  6.Master name
         */
        String strViewRefer = masterNameEdit.getText().toString().trim();
        visitorInfo.setMasterName(strViewRefer);

        /**
         *  7.Master department
         */
        // Set department
        String departmentString = masterDepartmentEdit.getText().toString();
        // The department text is not trimmed. It only ever holds a picked name or an empty string.
        visitorInfo.setDepartment(departmentString);

        /**
         *  8.Access reason
         */
        String strViewReason = reasonEdit.getText().toString();
        // The reason is copied untrimmed, unlike the other text fields.
        visitorInfo.setReason(strViewReason);

        /**
         *  9.Access start time check
         */
        String strViewStartTime = startTimeEdit.getText().toString().trim();
        if (strViewStartTime.isEmpty()) {
            result = false;
        }
        visitorInfo.setStartTime(strViewStartTime);

        /**
         *  10.Access end time check
         */
        String strViewEndTime = endTimeEdit.getText().toString().trim();
        if (strViewEndTime.isEmpty()) {
            result = false;
        }
        visitorInfo.setEndTime(strViewEndTime);

        LogUtil.debug(logTag, "initVisitorInfoParam:" + visitorInfo.toString());
        return result;
    }

    /**
     * Looks up the master's departments for the name captured at creation, then offers the matches
     * in the selection dialog.
     */
    class MasterDepartmentTask extends AsyncTask<Void, Void, Boolean> {
        private String masterName;
        public MasterDepartmentTask(final String masterName) {
            this.masterName = masterName;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // The handler stores the parsed reply in `departmentResponse`. When parsing fails it
            // shows a fixed failure string, and when the status is not 200 it shows the server's
            // description.
            GuestApi.getInstance().getMasterDepartment(masterName,
                    new ApiResponseHandler(GuestQuickRegisterActivity.this, true) {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, String response) {
                            LogUtil.debug(logTag, "getDepartment:onSuccess response--->" + response);
                            super.onSuccess(statusCode, headers, response);
                            departmentResponse =
                                (MasterDepartmentResponse)JsonParser.getInstance().fromJson(response,
                                    MasterDepartmentResponse.class);

                            if (departmentResponse != null
                                    && 200 == departmentResponse.getStatus()) {
                                // A 200 reply with null params is only logged here;
                                // `onPostExecute` then treats it as no match.
                                if (departmentResponse.getParams() == null) {
                                    LogUtil.debug(logTag, "masterDepartmentResponse.getParams = null");
                                }
                            } else {
                                String errorTip;
                                if (departmentResponse == null) {
                                    errorTip = GuestQuickRegisterActivity.this.getResources()
                                            .getString(R.string.visitor_get_department_failed);
                                } else {
                                    errorTip = departmentResponse.getDescription();
                                }
                                ToastUtil.showToast(self, errorTip);
                                LogUtil.debug(logTag, "getDepartment error,response:" + errorTip);
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, String response,
                                Throwable exception) {
                            super.onFailure(statusCode, headers, response, exception);
                            // Clearing the reply makes `onPostExecute` take the no-match branch
                            // and not reuse an older result.
                            departmentResponse = null;
                            LogUtil.debug(logTag, "getDepartment:onFailure response--->" + response);
                        }
                    });
            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            DialogUtil.dismissLoading();

            if (departmentResponse != null && departmentResponse.getParams() != null) {
                ArrayList<GuestIdentifyDepartmentInfo> masterDepartmentList =
                    departmentResponse.getParams().getMasterDepartmentList();
                if (masterDepartmentList != null && masterDepartmentList.size() > 0) {
                    showSelectionDialog(2, masterDepartmentList);
                } else {
                    visitorInfo.setMasterID(String.valueOf(-1));
                    masterDepartmentEdit.setText("");
                }
            } else {
                visitorInfo.setMasterID(String.valueOf(-1));
                masterDepartmentEdit.setText("");
            }
        }
    }

    /**
     * Fetches the list of visitor identities, then always opens the identity selection dialog.
     */
    class GuestInfoTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... voids) {
            GuestApi.getInstance().getVisitorIdentity(
                    new ApiResponseHandler(GuestQuickRegisterActivity.this, true) {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, String response) {
                            // Parse failure or a non-200 status shows a toast; a 200 reply with
                            // null params is only logged.
                            LogUtil.debug(logTag, "getVisitorInfo:onSuccess response--->" + response);
                            super.onSuccess(statusCode, headers, response);
                            identityResponse =
                                    (VisitorIdentityResponse) JsonParser.getInstance().fromJson(response,
                                            VisitorIdentityResponse.class);

                            if (identityResponse != null
                                    && 200 == identityResponse.getStatus()) {
                                if (identityResponse.getParams() == null) {
                                    LogUtil.debug(logTag, "visitorIdentityResponse.getParams = null");
                                }
                            } else {
                                String errorTip;
                                if (identityResponse == null) {
                                    errorTip = GuestQuickRegisterActivity.this.getResources()
                                            .getString(R.string.visitor_get_identity_failed);
                                } else {
                                    errorTip = identityResponse.getDescription();
                                }
                                ToastUtil.showToast(self, errorTip);
                                LogUtil.debug(logTag, "getVisitorIdentity error,response:" + errorTip);
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, String response,
                                              Throwable exception) {
                            super.onFailure(statusCode, headers, response, exception);
                            identityResponse = null;
                            LogUtil.debug(logTag, "getVisitorInfo:onFailure response--->" + response);
                        }
                    });
            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            DialogUtil.dismissLoading();

            // The list is rebuilt from scratch with a fixed first entry with ID "0". The server's
            // identities are appended only when reply, params and list are all non-null, so after
            // a failed fetch the dialog still opens with just that one entry.
            identifyDepartments.clear();
            GuestIdentifyDepartmentInfo tmpInfo = new GuestIdentifyDepartmentInfo();
            tmpInfo.setmName("无");
            tmpInfo.setmId("0");
            identifyDepartments.add(tmpInfo);
            if (identityResponse != null && identityResponse.getParams() != null
                    && identityResponse.getParams().getVisitorIdentitysList() != null) {
                identifyDepartments.addAll(identityResponse.getParams().getVisitorIdentitysList());
            }
            showSelectionDialog(1, identifyDepartments);
        }
    }

    /**
     * Sends `visitorInfo` as a new registration. Success closes the screen.
     */
    class QuickRegisterTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            // Fixed values are set just before sending: operate type 1 and an empty visitor ID.
            visitorInfo.setOperateType(1);
            visitorInfo.setVisitorID("");

            //是否是vip用户固定是0
            visitorInfo.setIsVip("0");

            GuestApi.getInstance().registerVisitor(visitorInfo,
                    new ApiResponseHandler(GuestQuickRegisterActivity.this, true) {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, String response) {
                            super.onSuccess(statusCode, headers, response);
                            LogUtil.debug(logTag, "visitorQuickRegister onSuccess");
                            LogUtil.debug(logTag, "response:" + response);
                            quickRegisterResponse = (VisitorQuickRegisterResponse) JsonParser.getInstance()
                                    .fromJson(response,
                                            VisitorQuickRegisterResponse.class);
                            if (quickRegisterResponse != null) {
                                // Status 200 shows the success toast and closes the screen. Any
                                // other status shows the server's description only if it is
                                // non-empty. An unparsable reply shows nothing here.
                                if (quickRegisterResponse.getStatus() == 200) {
                                    // Register success
                                    ToastUtil.showToast(GuestQuickRegisterActivity.this,
                                            R.string.visitor_regist_success);

                                    GuestQuickRegisterActivity.this.finish();
                                } else if (!TextUtils.isEmpty(quickRegisterResponse.getDescription())) {
                                    // Register failed and shows reason
                                    ToastUtil.showToast(GuestQuickRegisterActivity.this,
                                            quickRegisterResponse.getDescription());
                                }
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, String response,
                                              Throwable exception) {
                            super.onFailure(statusCode, headers, response, exception);
                            LogUtil.debug(logTag, "visitorQuickRegister onFailure-->" + response);
                            quickRegisterResponse = null;
                        }
                    });
            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            // Only the loading dialog is closed here; the outcome is handled in the response
            // callbacks.
            DialogUtil.dismissLoading();
        }
    }

    /**
     * Measures the current text less the range being replaced. With maxLength 11, 9 chars present
     * and 5 pasted, only the first 2 pasted chars are kept; replacing a selected digit keeps the
     * new one.
     */
    private class MaxLengthFilter implements InputFilter {
        private int maxLength = 0;
        public MaxLengthFilter(int maxLength) {
            this.maxLength = maxLength;
        }
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // Returning `source` unchanged accepts the insertion as typed; a shorter string
            // replaces it.
            int destLength = dest.toString().length() - (dend - dstart);
            int sourceLength = source.toString().length();
            int totalLength = destLength + sourceLength;
            if (totalLength > maxLength) {
                LogUtil.debug(logTag, "longer than len:" + maxLength);
                source = source.toString().substring(0, maxLength - destLength);
            }
            return source;
        }
    }

    /**
     * Any insertion that isNameLegal rejects is dropped as a whole, not char by char. Legal text
     * is cut to a total of 20: with 18 chars present, a 4-char insertion keeps its first 2. The
     * range being replaced does not count.
     */
    private class LegalNameFilter implements InputFilter {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // The whole insertion is tested as one string, so a paste with one illegal character
            // is dropped completely.
            if (InputValidator.isNameLegal(source.toString()) == false) {
                LogUtil.debug(logTag, "out of legal characters, source=" + source.toString());
                source = "";
            } else {
                // Same length arithmetic as `MaxLengthFilter`, with the fixed limit of 20.
                int destLength = dest.toString().length() - (dend - dstart);
                int sourceLength = source.toString().length();
                Log.i("", "source=" + source.toString() + ",dest=" + dest.toString());
                int totalLength = destLength + sourceLength;
                // visitor name max length is 20
                if (totalLength > 20) {
                    LogUtil.debug(logTag, "longer than VISITOR_NAME_MAX_LENGTH");
                    source = source.toString().substring(0,
                            20 - destLength);
                }
            }
            return source;
        }
    }

    @Override
    protected void onDestroy() {
        // Dismisses any loading dialog left by a running request, then cancels each task that is
        // still held and clears its handle.
        super.onDestroy();

        DialogUtil.dismissLoading();

        if (registerTask != null) {
            registerTask.cancel(true);
            registerTask = null;
        }

        if (departmentTask != null) {
            departmentTask.cancel(true);
            departmentTask = null;
        }

        if (guestInfoTask != null) {
            guestInfoTask.cancel(true);
            guestInfoTask = null;
        }
    }
}
