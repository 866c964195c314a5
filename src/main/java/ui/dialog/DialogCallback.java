/*
 * Lets a caller create dialog handles from options, then show or hide them.
 */
package ui.dialog;

import handle.DialogHandle;

public interface DialogCallback {
  void show(DialogHandle handle);
  void hide(DialogHandle handle);
  DialogHandle create(DialogHandle.Options options);
}
