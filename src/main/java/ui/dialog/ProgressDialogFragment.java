package ui.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatDialog;
import androidx.fragment.app.DialogFragment;

/**
 * Creates an AppCompatDialog and applies the dialog style to it; the normal style leaves it unchanged.
 */
public class ProgressDialogFragment extends DialogFragment {
   @Override
   public Dialog onCreateDialog(Bundle savedInstanceState) {
      return new AppCompatDialog(getContext(), getTheme());
   }

   @Override
   public void setupDialog(Dialog dialog, int style) {
      // Only an AppCompatDialog gets this styling; any other dialog goes to the framework's setupDialog.
      if (dialog instanceof AppCompatDialog) {
         AppCompatDialog appCompatDialog = (AppCompatDialog)dialog;
         switch (style) {
            // No-input blocks focus and touch, then falls through to also drop the title.
            case DialogFragment.STYLE_NO_INPUT:
               dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
               // fall through
            case DialogFragment.STYLE_NO_TITLE:
            case DialogFragment.STYLE_NO_FRAME:
               appCompatDialog.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
               return;
            // The normal style leaves the AppCompatDialog unchanged.
            default:
               return;
         }
      }
      super.setupDialog(dialog, style);
   }
}
