/*
 * Shows a dialog, with no layout of its own, asking whether uploads may use cellular data. Every
 * outcome finishes the activity. Turning it on enables cellular upload, clears the pop-up-active
 * flag and starts upload dispatch at once. Cancel clears the flag only, and dismissing with back
 * or an outside touch just finishes, leaving both preferences unchanged.
 */
package com.quarolin.lite.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

import com.quarolin.lite.App;
import com.quarolin.lite.R;
import com.quarolin.lite.upload.UploadPicturesDispatcher;

public class MobileDialogActivity extends BaseActivity {
    public static final String TAG = "Dialog Activity";
    private AlertDialog.Builder mDialogCellular;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mDialogCellular = new AlertDialog.Builder(this);
        mDialogCellular.setTitle(getString(R.string.alert_cellular_network_title));
        mDialogCellular.setMessage(getString(R.string.alert_cellular_network));
        mDialogCellular.setPositiveButton(R.string.alert_btn_turn_on, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Preferences are written before runNow, so the dispatch starts with cellular
                // upload already enabled in stored settings.
                App.getInstance().getPreferences().setCellularUpload(true);
                App.getInstance().getPreferences().setCellularUploadPopUpActive(false);

                Log.d("Services2WorkersMigrate", "Start UploadPicturesDispatcher from save MR");
                UploadPicturesDispatcher.runNow(MobileDialogActivity.this);

                finish();
            }
        });

        mDialogCellular.setNegativeButton(R.string.alert_btn_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                App.getInstance().getPreferences().setCellularUploadPopUpActive(false);
                finish();
            }
        });

        mDialogCellular.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });

        mDialogCellular.show();
    }
}
