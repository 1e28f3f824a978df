/*
 * Activity that shows a non-cancelable list dialog built from the "bootModes" string-array
 * resource. Tapping an item returns its index as the "bootMode" int extra with RESULT_OK and
 * finishes. The dialog is built once in onCreate, shown in onResume and dismissed in onPause.
 */
package jp.obtarel.dot;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

public class BootModeSelector extends Activity {

    Dialog mChooser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // The array is looked up by name at run time, and Dot resolves the same name to map the
        // returned index back to a string.
        int bootModesId = getResources().getIdentifier(
                "bootModes", "array", getPackageName());

        mChooser = builder.setTitle("Boot Mode")
                .setCancelable(false)
                .setItems(bootModesId, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Intent result = new Intent();
                    // which is the zero-based position of the tapped item in the array.
                    result.putExtra("bootMode", which);
                    setResult(RESULT_OK, result);
                    finish();
                }
            })
            .create();

    }

    @Override
    protected void onResume() {
        super.onResume();
        mChooser.show();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The dialog is dismissed while the activity is paused, and onResume shows it again.
        mChooser.dismiss();
    }
}

/* vim: set ts=4 sts=4 sw=4 et: */
