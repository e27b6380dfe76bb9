/*
 * Shows UploadActionDialogFragment over a FragmentActivity host that records each UploadCallback
 * report as a string. The tests then tap rows or cancel the dialog and compare the recorded
 * reports. show() attaches the optional accept types, runs the pending transaction and idles the
 * looper, so the dialog's view and window exist before a test touches them.
 */
package com.zalvania.wx.map.dialog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.MediaStore;

import androidx.fragment.app.FragmentActivity;

import com.zalvania.wx.map.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UploadActionDialogFragmentTest {

    public static class Host extends FragmentActivity implements UploadActionDialogFragment.UploadCallback {
        /**
         * Each report is the action followed by the types joined with commas, or "cancel".
         */
        final List<String> reports = new ArrayList<>();

        @Override
        public void onUploadAction(String action, String[] acceptTypes) {
            reports.add(action + " " + String.join(",", acceptTypes));
        }

        @Override
        public void onUploadCancel() {
            reports.add("cancel");
        }
    }

    /**
     * A fresh host for every test, since JUnit creates a new test object for each test method.
     */
    private final Host host = Robolectric.buildActivity(Host.class).setup().get();

    private UploadActionDialogFragment show(String[] types) {
        UploadActionDialogFragment dialog = UploadActionDialogFragment.newInstance();
        // A null argument leaves ARG_TYPES unset, which the second test uses to check the no-types
        // case.
        if (types != null) {
            dialog.getArguments().putStringArray(UploadActionDialogFragment.ARG_TYPES, types);
        }
        dialog.show(host.getSupportFragmentManager(), "upload");
        host.getSupportFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void aTapReportsTheRowsActionAndDismisses() {
        // Each row gets its own dialog, since a tap dismisses the dialog it is on.
        int[] rows = {R.id.llTakePhoto, R.id.llTakeVideo, R.id.llChooseFile};
        for (int row : rows) {
            UploadActionDialogFragment dialog = show(new String[]{"image/*", "video/*"});
            assertTrue(dialog.getDialog().isShowing());
            dialog.getView().findViewById(row).performClick();
            // Runs the dismissal transaction so that isAdded reflects it.
            host.getSupportFragmentManager().executePendingTransactions();
            assertFalse(dialog.isAdded());
        }
        assertEquals(List.of(MediaStore.ACTION_IMAGE_CAPTURE + " image/*,video/*",
                MediaStore.ACTION_VIDEO_CAPTURE + " image/*,video/*",
                Intent.ACTION_GET_CONTENT + " image/*,video/*"), host.reports);
    }

    @Test
    public void withoutTypesAndOnCancel() {
        UploadActionDialogFragment dialog = show(null);
        dialog.getView().findViewById(R.id.llChooseFile).performClick();
        // With no types the action is followed by a bare space, so the callback received an empty
        // array rather than null; String.join on null would throw.
        assertArrayEquals(new String[]{Intent.ACTION_GET_CONTENT + " "}, host.reports.toArray());

        // The cancel is delivered after idling; the earlier tap's report sits at index 0, so the
        // cancel lands at index 1.
        show(null).getDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("cancel", host.reports.get(1));
    }
}
