/*
 * Runs one avatar pick inside a shard host: show fetches the choices, showChoices lists them in a
 * dialog, pick starts the camera or gallery or answers a URL at once, and onActivityResult2 turns
 * the returned image into a file path. Every pick ends in answer or cancel, which tell the
 * interface's onPick and then call finish, so the host learns the outcome once. The activity field
 * is replaced by onCreate2 and onActivityAttached, so later dialogs, intents and files use the
 * current host.
 */
package com.ralnevan.ww.android.social.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.ralnevan.global.android.RalnevanResource;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.util.Logger;
import com.ralnevan.global.android.ui.ActivityLifeCycleEmitter;
import com.ralnevan.global.android.ui.ShardLifeCycleHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * The avatar picker: offers the choices of the avatar interface (USUserProfileImpl when none is
 * given): "choose_camera" takes a photo, "choose_picture" picks an image from the gallery, any other
 * choice is a badge's URL. The picked image's file path (or the badge's URL) is answered with the
 * local broadcast ACTION_SHOW_AVATAR_PICKER, extra RESULT_EXTRA_URL; a cancel answers nothing.
 */
public final class USAvatarPickerShard extends ShardLifeCycleHandler {

    public interface OnFinishListener {
        void onFinish();
    }

    private static final String TAG = "USAvatarPickerShard";
    /**
     * These request codes tell this shard's results apart from any other result the host receives.
     */
    private static final int REQUEST_CAMERA = 7101;
    private static final int REQUEST_PICTURE = 7102;

    private Activity activity;
    private final USAvatarPickerActivity.IUSAvatarPickerActivity avatarInterface;
    private final OnFinishListener onFinishListener;
    /**
     * Taken once from the interface at construction; answer and cancel both report to it.
     */
    private USAvatarPickerActivity.USAvatarPickerOnPick onPick;

    public USAvatarPickerShard(Activity activity, USAvatarPickerActivity.IUSAvatarPickerActivity avatarInterface, OnFinishListener onFinishListener) {
        this.activity = activity;
        this.avatarInterface = avatarInterface != null ? avatarInterface : new USUserProfileImpl();
        this.onFinishListener = onFinishListener;
        this.onPick = this.avatarInterface.getAvatarOnPick();
    }

    /**
     * Gets the choices and shows them.
     */
    public void show() {
        avatarInterface.getAvatarUrls(activity, new USAvatarPickerActivity.USAvatarPickerOnGetIconsComplete() {
            private static final long serialVersionUID = 1L;

            @Override
            public void onSuccess(final ArrayList<String> choices) {
                // The dialog is built on the UI thread whatever thread the choices arrive on;
                // onError cancels on the calling thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showChoices(choices);
                    }
                });
            }

            @Override
            public void onError(Error error) {
                Logger.warn(TAG, "No avatar choices", error);
                cancel();
            }
        });
    }

    private void showChoices(final ArrayList<String> choices) {
        String[] labels = new String[choices.size()];
        for (int i = 0; i < labels.length; i++) {
            String choice = choices.get(i);
            // "choose_camera" and "choose_picture" are named by strings ralnevan_avatar_choose_*.
            labels[i] = choice.startsWith("choose_") ? RalnevanResource.getString("ralnevan_avatar_" + choice) : choice;
        }
        new AlertDialog.Builder(activity)
                .setTitle(RalnevanResource.getString("ralnevan_avatar_title"))
                .setItems(labels, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which indexes choices directly, because labels was filled in the same
                        // order.
                        pick(choices.get(which));
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        cancel();
                    }
                })
                .show();
    }

    private void pick(String choice) {
        if ("choose_camera".equals(choice)) {
            // The camera writes into cameraFile, and the camera branch of onActivityResult2 reads
            // the path from that same file rather than from the result intent.
            activity.startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    .putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraFile())), REQUEST_CAMERA);
        } else if ("choose_picture".equals(choice)) {
            activity.startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQUEST_PICTURE);
        } else {
            answer(choice);
        }
    }

    /** Where the camera writes the photo; the same file when the host is made again. */
    private File cameraFile() {
        File dir = activity.getExternalFilesDir(null);
        // getExternalFilesDir returns null when external storage is unavailable, so the app's
        // internal files directory is used instead.
        return new File(dir != null ? dir : activity.getFilesDir(), "ralnevan_avatar_camera.jpg");
    }

    @Override
    public void onActivityResult2(int requestCode, int resultCode, Intent result) {
        // Returning without finishing keeps the shard attached while the host handles its other
        // results.
        if (requestCode != REQUEST_CAMERA && requestCode != REQUEST_PICTURE) {
            return;
        }
        // Any result other than RESULT_OK, such as the user backing out, ends the pick as a
        // cancel.
        if (resultCode != Activity.RESULT_OK) {
            cancel();
        } else if (requestCode == REQUEST_CAMERA) {
            answer(cameraFile().getAbsolutePath());
        } else if (result == null || result.getData() == null) {
            cancel();
        } else {
            // The picked image is copied into the app's files, so it can be read for the upload.
            File file = new File(activity.getFilesDir(), "ralnevan_avatar_picture");
            try {
                InputStream in = activity.getContentResolver().openInputStream(result.getData());
                OutputStream out = new FileOutputStream(file);
                try {
                    // Copies in 8192-byte chunks until read reports the end of the stream; the
                    // same file name is overwritten by each pick.
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0;) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                    out.close();
                }
                // The path is answered only after both streams are closed, so the receiver finds
                // the whole file.
                answer(file.getAbsolutePath());
            } catch (IOException e) {
                Logger.warn(TAG, "Picked image could not be read", e);
                cancel();
            }
        }
    }

    private void answer(String url) {
        // onPick hears first, then the broadcast goes out, and finish runs last, so both listeners
        // are told before the host may close.
        onPick.onSelect(url);
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("ACTION_SHOW_AVATAR_PICKER").putExtra("RESULT_EXTRA_URL", url));
        finish();
    }

    private void cancel() {
        onPick.onCancel();
        finish();
    }

    /**
     * With a listener, the listener decides what becomes of the host; without one, the shard
     * removes itself from the host's emitter and gets no further lifecycle calls.
     */
    private void finish() {
        if (onFinishListener != null) {
            onFinishListener.onFinish();
        } else {
            ActivityLifeCycleEmitter emitter = ActivityLifeCycleEmitter.getEmitterForHostActivity(activity);
            if (emitter != null) {
                emitter.removeListener(this);
            }
        }
    }

    /**
     * The host is ready; a host made again (saved state) waits for the pending camera or gallery
     * answer instead of asking again.
     */
    @Override
    public void onCreate2(Bundle savedInstanceState, Activity activity) {
        this.activity = activity;
        if (savedInstanceState == null) {
            show();
        }
    }

    @Override
    public void onActivityAttached(Activity activity) {
        // Keeps activity pointing at the live host after it is made again, so the pending result
        // is handled against it.
        this.activity = activity;
    }
}
