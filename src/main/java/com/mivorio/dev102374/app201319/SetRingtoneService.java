package com.mivorio.dev102374.app201319;

import android.app.IntentService;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes an asset track the default ringtone, notification or alarm sound: the file is copied to
 * the public folder of its kind and set as the default for that type. The list screen has this
 * job switched off, so nothing starts this service yet.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "com.mivorio.dev102374.app201319.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);

        boolean done = false;
        // Only an asset has a file the app can copy without downloading it first.
        if (item != null && item.isAsset()) {
            String assetPath = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
            File dir = Environment.getExternalStoragePublicDirectory(
                    type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                            : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                            : Environment.DIRECTORY_RINGTONES);
            File target = new File(dir, new File(item.uri).getName());
            try {
                dir.mkdirs();
                InputStream in = getAssets().open(assetPath);
                try {
                    OutputStream out = new FileOutputStream(target);
                    try {
                        byte[] buffer = new byte[8192];
                        int count;
                        while ((count = in.read(buffer)) > 0) {
                            out.write(buffer, 0, count);
                        }
                    } finally {
                        out.close();
                    }
                } finally {
                    in.close();
                }
                RingtoneManager.setActualDefaultRingtoneUri(this, type, Uri.fromFile(target));
                done = true;
            } catch (IOException | RuntimeException e) {
                // Reported below as an error; a failed copy leaves no default changed.
                e.printStackTrace();
            }
        }

        Intent result = new Intent(PREFIX + (done ? "RINGTONE_SET" : "ERROR"));
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
