/*
 * Drives the quick guest registration screen against the PlatformServer. It covers the identity
 * list and host lookup dialogs, the date-time picker, the input filters, the checks that run in
 * order on submit, and the visitor JSON the server records. fillValidForm reaches a state that
 * passes every check; tests either submit it or break one part. server.visitors stays empty unless
 * a submission succeeds.
 */
package com.pelnezo.ivms8700.guest;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.inputmethod.EditorInfo;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.gson.JsonObject;
import com.pelnezo.ivms8700.R;
import com.pelnezo.ivms8700.ScreenTest;
import com.pelnezo.ivms8700.widget.CountConfigView;
import com.pelnezo.ivms8700.widget.DepartmentSelectDialog;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class GuestQuickRegisterActivityTest extends ScreenTest {
    private GuestQuickRegisterActivity activity;

    @Before
    public void open() {
        // Runs the lifecycle through resume, so the views and their listeners are live.
        activity = Robolectric.setupActivity(GuestQuickRegisterActivity.class);
    }

    private EditText field(int rowId) {
        // Every input row shares the same value id, so the field is looked up inside its row.
        return (EditText) activity.findViewById(rowId).findViewById(R.id.guest_quick_register_edit_item_value);
    }

    private String text(int id) {
        return activity.getString(id);
    }

    private ListView waitForList() {
        // The rows come from the server on worker threads, and the identity list shows a loading
        // dialog first, so the list is not the latest dialog at once.
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof DepartmentSelectDialog
                && ShadowDialog.getLatestDialog().isShowing());
        return listOf(ShadowDialog.getLatestDialog());
    }

    private void searchHost(String name) {
        field(R.id.item_master_name).setText(name);
        // Starts the host lookup the way the keyboard's search key does.
        field(R.id.item_master_name).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    /** Opens the picker of a time field, sets it and presses OK. */
    private void pickTime(int rowId, int year, int month, int day, int hour, int minute) {
        field(rowId).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        // A year of 0 leaves the picker at its starting values, so OK writes the time it opened
        // at: now, for an empty field.
        if (year > 0) {
            ((DatePicker) picker.findViewById(R.id.time_picker_date)).updateDate(year, month, day);
            ((TimePicker) picker.findViewById(R.id.time_picker_time)).setHour(hour);
            ((TimePicker) picker.findViewById(R.id.time_picker_time)).setMinute(minute);
        }
        picker.findViewById(R.id.time_picker_ok).performClick();
    }

    /**
     * Each step meets one submit check: name, gender, a valid phone and plate, an identity, a host
     * picked from the lookup, a reason, and a start of now with an end far ahead.
     */
    private void fillValidForm() {
        field(R.id.item_name).setText("王小明");
        activity.findViewById(R.id.guest_quick_register_gender_female).performClick();
        field(R.id.item_phone).setText("13812345678");
        field(R.id.item_car).setText("浙A12345");
        activity.findViewById(R.id.identity_layout).performClick();
        // Row 1 is the first server identity after the leading none row; it is sent as
        // visitorIdentityId 1.
        waitForList().performItemClick(null, 1, 1);
        searchHost("张伟");
        // Row 0 is the host whose masterID the server gives as 101.
        waitForList().performItemClick(null, 0, 0);
        field(R.id.item_reason).setText("面试");
        pickTime(R.id.item_start_time, 0, 0, 0, 0, 0);
        // DatePicker months start at 0, so this yields 2099-01-15 18:30.
        pickTime(R.id.item_end_time, 2099, 0, 15, 18, 30);
    }

    private void submit() {
        activity.findViewById(R.id.title_ic_right).performClick();
    }

    @Test
    public void opensWithItsRowsAndBackCloses() {
        assertEquals(text(R.string.guest_quick_register_title),
                ((TextView) activity.findViewById(R.id.title_title)).getText().toString());
        assertEquals(text(R.string.visitor_hint_reason), field(R.id.item_reason).getHint().toString());
        // The department is never typed; it is filled only by picking a host.
        assertFalse(field(R.id.item_master_department).isEnabled());
        assertEquals(1, ((CountConfigView) activity.findViewById(R.id.guest_quick_register_population_btn)).getCountValue());
        activity.findViewById(R.id.title_back).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void identityListStartsWithNoneAndPickingShowsTheIdentity() {
        activity.findViewById(R.id.identity_layout).performClick();
        // A loading dialog shows while the identities are fetched.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        ListView list = waitForList();
        // The none row comes first and is there even when the fetch fails, as the next test shows.
        assertEquals(Arrays.asList("无", "客户", "供应商", "面试者"), rows(list));
        list.performItemClick(null, 2, 2);
        assertEquals("供应商", ((TextView) activity.findViewById(R.id.guest_quick_register_identity_title)).getText().toString());
    }

    @Test
    public void identityListHoldsOnlyNoneWhenTheServerIsDown() {
        // With the server down, the list still opens with only none, and a failure toast follows.
        stopServer();
        activity.findViewById(R.id.identity_layout).performClick();
        assertEquals(Arrays.asList("无"), rows(waitForList()));
        waitForToast(text(R.string.getDataFail));
    }

    @Test
    public void hostLookupFillsTheHostOrClearsItWhenNobodyMatches() {
        searchHost("张");
        ListView list = waitForList();
        // A partial name lists every match as the person and the department.
        assertEquals(Arrays.asList("张伟  研发部", "张敏  财务部"), rows(list));
        list.performItemClick(null, 1, 1);
        assertEquals("张敏", field(R.id.item_master_name).getText().toString());
        assertEquals("财务部", field(R.id.item_master_department).getText().toString());

        // A name nobody has, looked up by leaving the field.
        field(R.id.item_master_name).requestFocus();
        // Leaving the field runs the lookup. With no match, the test expects the department to be
        // cleared and the earlier pick dropped.
        field(R.id.item_master_name).setText("王");
        field(R.id.item_name).requestFocus();
        waitUntil(() -> field(R.id.item_master_department).getText().length() == 0);
        // Everything else is filled, with the times typed in, so the host is the only check left
        // to fail.
        field(R.id.item_name).setText("王小明");
        field(R.id.item_phone).setText("13812345678");
        field(R.id.item_start_time).setText("2099-01-01 08:00");
        field(R.id.item_end_time).setText("2099-01-01 09:00");
        submit();
        waitForToast(text(R.string.guest_text_master_error));
    }

    @Test
    public void aHostNameEditedAfterThePickIsNotSentWithThePickedId() {
        fillValidForm();
        // Edited while the field keeps its focus, then done.
        field(R.id.item_master_name).requestFocus();
        // Changing the text after a pick without a new lookup must drop the picked id, so submit
        // refuses.
        field(R.id.item_master_name).setText("张敏");
        submit();
        waitForToast(text(R.string.guest_text_master_error));

        // Picked again, then another name looked up and its list closed without a pick.
        searchHost("张");
        // A fresh pick of row 0 makes the host valid again.
        waitForList().performItemClick(null, 0, 0);
        // Without this the latest toast would already be the master error, and the next wait would
        // pass at once.
        ShadowToast.reset();
        searchHost("张敏");
        waitForList();
        // Closing a new lookup's list without a pick must also drop the earlier pick.
        ShadowDialog.getLatestDialog().dismiss();
        submit();
        waitForToast(text(R.string.guest_text_master_error));
        // Every submit in this test was refused, so the server recorded nothing.
        assertTrue(server.visitors.isEmpty());
    }

    @Test
    public void timeFieldsOpenThePickerAtNowOrAtTheirTime() {
        // Same pattern as the fields' text, to the minute.
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date());
        pickTime(R.id.item_start_time, 0, 0, 0, 0, 0);
        assertEquals(now, field(R.id.item_start_time).getText().toString());

        // Month 0 and minute 5 show as "01" and "05", so the fields are zero-padded.
        pickTime(R.id.item_end_time, 2030, 0, 15, 9, 5);
        assertEquals("2030-01-15 09:05", field(R.id.item_end_time).getText().toString());
        // Reopening a filled field starts the picker at the field's own time, not at now.
        field(R.id.item_end_time).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        assertEquals(2030, ((DatePicker) picker.findViewById(R.id.time_picker_date)).getYear());
        assertEquals(9, ((TimePicker) picker.findViewById(R.id.time_picker_time)).getHour());
        assertEquals(5, ((TimePicker) picker.findViewById(R.id.time_picker_time)).getMinute());
        // Picking the end time leaves the start time unchanged.
        assertEquals(now, field(R.id.item_start_time).getText().toString());
    }

    @Test
    public void doneSendsTheWholeVisitorAndCloses() {
        fillValidForm();
        submit();
        // A loading dialog covers the request.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        waitForToast(text(R.string.visitor_regist_success));
        assertTrue(activity.isFinishing());
        // The request body the server recorded, checked field by field below.
        JsonObject visitor = server.visitors.get(0);
        assertEquals("王小明", visitor.get("visitorName").getAsString());
        // Female is sent as 2.
        assertEquals(2, visitor.get("visitorSex").getAsInt());
        assertEquals("13812345678", visitor.get("phoneNumber").getAsString());
        assertEquals("浙A12345", visitor.get("carNumber").getAsString());
        // The count view's initial 1.
        assertEquals(1, visitor.get("population").getAsInt());
        assertEquals("101", visitor.get("masterID").getAsString());
        assertEquals("张伟", visitor.get("masterName").getAsString());
        assertEquals("研发部", visitor.get("department").getAsString());
        assertEquals("面试", visitor.get("reason").getAsString());
        // Start is whatever "now" the picker wrote, so it is compared with the field rather than
        // with a fixed time.
        assertEquals(field(R.id.item_start_time).getText().toString(), visitor.get("startTime").getAsString());
        assertEquals("2099-01-15 18:30", visitor.get("endTime").getAsString());
        assertEquals(1, visitor.get("visitorIdentityId").getAsInt());
        // The test expects these fixed values for a new quick registration.
        assertEquals(1, visitor.get("operateType").getAsInt());
        assertEquals("0", visitor.get("isVip").getAsString());
        assertEquals("", visitor.get("visitorID").getAsString());
    }

    @Test
    public void aRefusalShowsItsReasonAndNoNetworkIsReported() {
        fillValidForm();
        // The host leaves the server's records after being picked.
        server.data.getAsJsonArray("people").remove(0);
        submit();
        // The server's refusal message is shown as it arrives, and the screen stays open.
        waitForToast("被访人不存在");
        assertFalse(activity.isFinishing());

        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the screen reports offline before sending anything, so nothing
        // is recorded.
        shadowOf(manager).setActiveNetworkInfo(null);
        submit();
        waitForToast(text(R.string.networkOffline));
        assertTrue(server.visitors.isEmpty());
    }

    @Test
    public void doneRunsTheChecksInOrder() {
        // An empty form fails the first check, for required input.
        submit();
        waitForToast(text(R.string.guest_text_not_completely_input));
        field(R.id.item_name).setText("王小明");
        // End before start; the time checks come last, so the earlier checks must fire first.
        pickTime(R.id.item_start_time, 2020, 0, 1, 8, 0);
        pickTime(R.id.item_end_time, 2020, 0, 1, 7, 0);
        // Ten digits starting with 2 fail the phone rule.
        field(R.id.item_phone).setText("2381234567");
        submit();
        waitForToast(text(R.string.visitor_phone_num_illegal));
        field(R.id.item_phone).setText("13812345678");
        // No province character, so the plate check fails.
        field(R.id.item_car).setText("AB12345");
        submit();
        waitForToast(text(R.string.visitor_car_num_illegal));
        // An empty plate passes, since the next failure is about population.
        field(R.id.item_car).setText("");
        CountConfigView count = (CountConfigView) activity.findViewById(R.id.guest_quick_register_population_btn);
        // Child 0 is minus: 1 goes to 0, and the second click leaves it at 0.
        count.getChildAt(0).performClick();
        count.getChildAt(0).performClick();
        assertEquals(0, count.getCountValue());
        submit();
        waitForToast(text(R.string.guest_text_empty_population));
        // Child 2 is plus, bringing the count back to 1.
        count.getChildAt(2).performClick();
        submit();
        // No host has been picked yet.
        waitForToast(text(R.string.guest_text_master_error));
        searchHost("李");
        waitForList().performItemClick(null, 0, 0);
        submit();
        // The host now passes, and the start of 2020-01-01 08:00 fails its check.
        waitForToast(text(R.string.visitor_hint_start_time_error));
        // Clearing first makes the picker open at now instead of at the old 2020 time.
        field(R.id.item_start_time).setText("");
        pickTime(R.id.item_start_time, 0, 0, 0, 0, 0);
        submit();
        // Start is now valid, but the end, still in 2020, lies before it.
        waitForToast(text(R.string.visitor_hint_end_time_error));
        assertTrue(server.visitors.isEmpty());
    }

    @Test
    public void inputFiltersDropIllegalNamesAndCapLengths() {
        EditText name = field(R.id.item_name);
        name.setText("王小明");
        // The underscore is outside the allowed characters, so the whole append is rejected.
        name.append("a_b");
        assertEquals("王小明", name.getText().toString());
        // Letters are allowed, but the length stops at 20.
        name.append("abcdefghijklmnopqrstuvwxyz");
        assertEquals(20, name.length());
        // The "!" makes the whole set text rejected, leaving the field empty.
        field(R.id.item_master_name).setText("张伟!");
        assertEquals("", field(R.id.item_master_name).getText().toString());
        // A phone is cut to 11 characters.
        field(R.id.item_phone).setText("1381234567890");
        assertEquals("13812345678", field(R.id.item_phone).getText().toString());
        // The reason is cut to 30 characters.
        field(R.id.item_reason).setText("这是一段超过三十个字的来访事由这是一段超过三十个字的来访事由这是");
        assertEquals(30, field(R.id.item_reason).length());
    }
}
