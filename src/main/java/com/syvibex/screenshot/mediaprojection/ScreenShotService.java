/*
 * Runs as a foreground service that turns a granted capture-consent intent into a MediaProjection
 * and hands it to the ScreenShotTool singleton. The consent result arrives as the "data" extra.
 * The service enters the foreground with a low-importance notification before creating the
 * projection, as newer Android requires for media projection. The projection it keeps is stopped
 * when the service is destroyed, and a projection that stops makes the tool stop.
 */
package com.syvibex.screenshot.mediaprojection;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.IBinder;

/**
 * 截屏前台服务：拿到权限结果后创建 mediaProjection 并交给 ScreenShotTool
 */
public class ScreenShotService extends Service {
    private static final String CHANNEL_ID = "ScreenShotService";
    private MediaProjection mediaProjection;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Notification.Builder builder;
        // From Android O the builder needs a channel id; creating an existing channel again
        // changes nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, CHANNEL_ID, NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        Notification notification = builder.setSmallIcon(android.R.drawable.ic_menu_camera).build();
        // From Android Q the foreground type must name media projection for capture to be allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
        } else {
            startForeground(1, notification);
        }
        // A start without the extra only puts the service in the foreground and creates no
        // projection.
        Intent data = intent == null ? null : (Intent) intent.getParcelableExtra("data");
        if (data != null) {
            MediaProjectionManager manager =
                    (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            // RESULT_OK is passed because the fragment forwards only results that carried it.
            mediaProjection = manager.getMediaProjection(Activity.RESULT_OK, data);
            if (mediaProjection != null) {
                // Android 14 captures only with a callback registered: when the projection stops, the tool releases.
                mediaProjection.registerCallback(new MediaProjection.Callback() {
                    @Override
                    public void onStop() {
                        ScreenShotTool.getInstance().stop();
                    }
                }, null);
            }
            // Called even when no projection could be made, so the tool then receives null.
            ScreenShotTool.getInstance().onMediaProjectionCreatedFromService(mediaProjection);
        }
        // After the process is killed the service is not restarted, since the consent intent would
        // be gone.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (mediaProjection != null) {
            // Stopping here also fires the registered onStop, so the tool stops as well.
            mediaProjection.stop();
            mediaProjection = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
