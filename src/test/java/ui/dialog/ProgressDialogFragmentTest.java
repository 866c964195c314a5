/*
 * Shows ProgressDialogFragment in a new activity for each DialogFragment style and checks the
 * dialog's window flags and title view. STYLE_NO_INPUT must block focus and touch and drop the
 * title, STYLE_NO_TITLE must only drop the title, and STYLE_NORMAL must keep it.
 */
package ui.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProgressDialogFragmentTest {
    private AppCompatDialog show(int style) {
        AppCompatActivity activity = Robolectric.setupActivity(AppCompatActivity.class);
        ProgressDialogFragment fragment = new ProgressDialogFragment();
        fragment.setStyle(style, androidx.appcompat.R.style.Theme_AppCompat_Dialog);
        FragmentManager fm = activity.getSupportFragmentManager();
        fragment.show(fm, "progress");
        // show only queues the transaction; running it now creates the dialog, so getDialog does
        // not return null.
        fm.executePendingTransactions();
        return (AppCompatDialog) fragment.getDialog();
    }

    @Test
    public void dialogIsCreatedAndStyledPerStyle() {
        int blocked = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;

        AppCompatDialog noInput = show(DialogFragment.STYLE_NO_INPUT);
        assertTrue(noInput.isShowing());
        // Masking with blocked checks that both flags are set, whatever other flags the window
        // has.
        assertEquals(blocked, noInput.getWindow().getAttributes().flags & blocked);
        assertNull(noInput.findViewById(androidx.appcompat.R.id.title));

        AppCompatDialog noTitle = show(DialogFragment.STYLE_NO_TITLE);
        // Zero means neither flag is set, so a dialog without a title still takes input.
        assertEquals(0, noTitle.getWindow().getAttributes().flags & blocked);
        assertNull(noTitle.findViewById(androidx.appcompat.R.id.title));

        AppCompatDialog normal = show(DialogFragment.STYLE_NORMAL);
        assertTrue(normal.isShowing());
        assertNotNull(normal.findViewById(androidx.appcompat.R.id.title));
    }
}
