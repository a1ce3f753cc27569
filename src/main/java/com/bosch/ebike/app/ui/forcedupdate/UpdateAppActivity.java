/*
 * Shows a non-cancelable dialog asking the user to update the app. Its store button opens the
 * app's store listing in a new task, while Cancel or the Back key finish this activity. The dialog
 * is built once, and onRestart shows it again whenever it is no longer on screen, for example
 * after the user returns from the store.
 */
package com.bosch.ebike.app.ui.forcedupdate;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.FrameLayout;

import com.bosch.ebike.R;
import com.bosch.ebike.app.common.base.AnalyticsActivity;

public class UpdateAppActivity extends AnalyticsActivity {

  private static final String TAG = UpdateAppActivity.class.getSimpleName();
  /**
   * Created lazily by showDialog and non-null from onCreate on, which onDestroy relies on when it
   * dismisses it.
   */
  private AlertDialog dialog;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    FrameLayout baseContent = (FrameLayout) findViewById(R.id.base_content_frame);
    getLayoutInflater().inflate(R.layout.activity_update, baseContent);

    showDialog();
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    showDialog();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    dialog.dismiss();
  }

  private void showDialog() {
    if (dialog == null) {
      dialog = new AlertDialog
          .Builder(this, R.style.LightDialogTheme)
          .setCancelable(false)
          .setTitle(R.string.update_title)
          .setMessage(R.string.update_description)
          .setOnKeyListener(this::onDialogKey)
          .setPositiveButton(R.string.update_go_to, this::onGoToStore)
          .setNegativeButton(R.string.general_cancel, this::onCancel)
          .create();
      dialog.show();
    } else if (!dialog.isShowing()) {
      dialog.show();
    }
  }

  /**
   * Because the dialog is non-cancelable, this listener is what handles Back: it finishes the
   * activity and consumes the event. Other keys return false and keep their normal handling.
   */
  private boolean onDialogKey(DialogInterface dialog, int keyCode, KeyEvent event) {
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      finish();
      return true;
    }
    return false;
  }

  /**
   * Leaves this activity and its dialog in place, so the user meets the dialog again on coming
   * back.
   */
  private void onGoToStore(DialogInterface dialog, int which) {
    Intent intent = new Intent(Intent.ACTION_VIEW,
        Uri.parse("market://details?id=com.bosch.ebike"));
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    startActivity(intent);
  }

  private void onCancel(DialogInterface dialog, int which) {
    finish();
  }


  @Override
  public String getScreenName() {
    return "s_update";
  }
}
