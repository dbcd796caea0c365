/*
 * Turns incoming Firebase Cloud Messaging data messages into system notifications and saves each
 * refreshed device token to preferences. onMessageReceived wraps the message's data map in a
 * JSONObject and starts a NotificationTask. The task's constructor reads the fields and
 * doInBackground downloads the optional image. onPostExecute then hands the bitmap to
 * showNotification, which builds and posts the notification. showNotification reads the outer
 * service's context field, so onMessageReceived must set that field before it starts the task.
 */
package com.nordetro.Common;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.nordetro.Activity.StartActivity;
import com.nordetro.App;
import com.nordetro.R;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class FirebaseMessagingServices extends FirebaseMessagingService {
    /**
     * Set in onMessageReceived and read by NotificationTask.showNotification through
     * FirebaseMessagingServices.this; it stays null until the first message arrives.
     */
    Context context;
    PreferencesStore tokenStore;
    /**
     * Static, so the ids keep counting up across every message this process handles; each
     * notification gets a new id (0, then 1, then 2) and stacks instead of replacing the last one.
     */
    private final static AtomicInteger notificationIds = new AtomicInteger(0);

    @SuppressLint("WrongThread")
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        try {
            context  = getApplicationContext();
            // The data payload is a String-to-String map, so every value read later with getString
            // is text.
            JSONObject jObjResponse = new JSONObject(remoteMessage.getData());

            AppUtils.logWarning("jObjResponse  :----"+remoteMessage.getFrom()+" \n "+remoteMessage.getTo()+" \n "+remoteMessage.getData()+" \n "+remoteMessage.getCollapseKey()+" \n "+
                    remoteMessage.getMessageId()+" \n "+remoteMessage.getSentTime()+" \n "+remoteMessage.getMessageType());

            // The image download must not run on the main thread, so it is moved into an
            // AsyncTask; the empty string argument is never read.
            new NotificationTask(getApplicationContext(), jObjResponse).execute("");

        }catch (Exception e){
            e.printStackTrace();
        }

        AppUtils.logWarning("Remote Message:- "+remoteMessage.getData().get("message"));

    }


    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);
        tokenStore  = new  PreferencesStore(getApplicationContext());

        AppUtils.logWarning("Token is:- "+s);

        // The token is stored under "device_token" before it is read back and logged, so the log
        // shows what preferences now hold.
        tokenStore.putString2("device_token",s);


        AppUtils.logWarning("token main activity :- "+tokenStore.getString("device_token"));
        handleToken(s);
    }

    private void handleToken(String token) {


    }

    /**
     * An inner (non-static) class, so it can reach the outer service's context field, getString
     * and getApplicationContext.
     */
    public class NotificationTask extends AsyncTask {

        private Context context;
        private JSONObject data;
        private String title = "";
        private String message = "";
        private String imageUrl = "";

        /**
         * Missing keys leave title, message and imageUrl as empty strings, which later code treats
         * as absent.
         */
        public NotificationTask(Context context, JSONObject data) throws JSONException {
            this.context = context;
            this.data = data;

            // Saved to the app-wide preferences as soon as the message is parsed, even if no
            // notification is shown later.
            if(data.has("store_version")) {
                App.preferences.putString2("store_version", data.getString("store_version"));
            }


            if(data.has("title")) {
                title = data.getString("title");
            }

            if(data.has("msg")) {
                message = data.getString("msg");
            }

            // An empty image_url is treated the same as a missing one, so doInBackground skips the
            // download.
            if(data.has("image_url"))
                if(!data.getString("image_url").equals(""))
                    imageUrl = data.getString("image_url");

        }

        /**
         * Returns the decoded bitmap, or null when there is no URL, the URL is malformed, the
         * connection fails or the stream isn't a decodable image.
         */
        @Override
        protected Object doInBackground(Object[] objects) {

            Bitmap bm = null;
            if(!imageUrl.equals(""))
            try {
                URL aURL = new URL(imageUrl);
                HttpURLConnection conn = (HttpURLConnection) aURL.openConnection();
                conn.setDoInput(true);
                conn.connect();
                bm = BitmapFactory.decodeStream(conn.getInputStream());
                conn.disconnect();
            } catch (MalformedURLException e) {
                e.printStackTrace();
                return null;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
            return bm;
        }

        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        protected void showNotification(Bitmap image) {
            super.onPostExecute(image);

            // A message without a title posts nothing; the downloaded image, if any, is simply
            // dropped.
            if (title.equalsIgnoreCase(""))return;

            NotificationManager notificationManager =
                    (NotificationManager) FirebaseMessagingServices.this.context.getSystemService(NOTIFICATION_SERVICE);

            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            // Channels exist only from Android O on; the channel id here must match the one passed
            // to the builder below, or the notification has no channel to post to.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                String channelId = getString(R.string.default_notification_channel_id);
                String channelName = getString(R.string.default_notification_channel_name);
                String channelDescription = getString(R.string.notifications_admin_channel_description);
                int importance = NotificationManager.IMPORTANCE_HIGH;
                NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
                notificationChannel.setDescription(channelDescription);
                notificationChannel.enableLights(true);
                notificationChannel.setLightColor(FirebaseMessagingServices.this.context.getResources().getColor(R.color.colorAccent));
                notificationChannel.enableVibration(true);
                notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                // The pattern reads as wait 0 ms, vibrate 1000 ms, pause 200 ms, vibrate 1000 ms.
                notificationChannel.setVibrationPattern(new long[]{
                        0, 1000, 200, 1000
                });
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                    notificationChannel.setSound(defaultSoundUri, new AudioAttributes.Builder()
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                            .build());
                }

                notificationChannel.setBypassDnd(true);
                notificationChannel.setShowBadge(true);
                notificationChannel.canBypassDnd();

                if (notificationManager != null) {
                    notificationManager.createNotificationChannel(notificationChannel);
                }
            }

            // On versions before O the channel id is ignored and sound, vibration and priority
            // come from the builder settings below.
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(FirebaseMessagingServices.this.context, getString(R.string.default_notification_channel_id));
            try {
                notificationBuilder.setSmallIcon(R.mipmap.ic_launcher);
                notificationBuilder.setSubText(getString(R.string.app_name));

                if (!title.equalsIgnoreCase("")) {
                    notificationBuilder.setContentTitle(title);
                }
                if (!message.equalsIgnoreCase("")) {
                    notificationBuilder.setContentText(message);
                }

                notificationBuilder.setVibrate(new long[]{0, 1000, 200, 1000});

                notificationBuilder.setSound(defaultSoundUri);
                notificationBuilder.setAutoCancel(true);
                notificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);

                if (!message.equalsIgnoreCase("")) {
                    notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
                }

                Bitmap largeIcon = BitmapFactory.decodeResource(FirebaseMessagingServices.this.context.getResources(), R.mipmap.ic_launcher);
                notificationBuilder.setLargeIcon(largeIcon);

                // When an image was downloaded, the big-picture style replaces the big-text style
                // set above, and the message moves to the summary text.
                if (image != null) {
                    notificationBuilder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(image).setSummaryText(message));
                }

                PendingIntent resultPendingIntent = null;

                // A non-empty app_url opens that URI with whatever app handles it; otherwise the
                // tap restarts StartActivity in a fresh task with extras marking that it came from
                // a notification.
                if (data.has("app_url")  && !data.getString("app_url").equalsIgnoreCase("")) {
                    final String uri = data.getString("app_url");
                    Intent intent = null;
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                    // Request code 0 and FLAG_UPDATE_CURRENT mean an equal intent reuses one
                    // PendingIntent; the extras of older pending intents are replaced with the
                    // newest ones.
                    resultPendingIntent = PendingIntent.getActivity(FirebaseMessagingServices.this.context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                } else {
                    Intent intent = new Intent(getApplicationContext(), StartActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.putExtra("open_fg", "notification");
                    intent.putExtra("by_notification", true);

                    AppUtils.logWarning(data.toString());

                    resultPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                }
                notificationBuilder.setContentIntent(resultPendingIntent);

                // A full wake lock is held while the notification is built and posted, so the
                // screen turns on for it.
                PowerManager pm = (PowerManager) FirebaseMessagingServices.this.context.getSystemService(Context.POWER_SERVICE);
                @SuppressLint("InvalidWakeLockTag")
                PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "MyWakeLock");
                wl.acquire();

                final Notification notification = notificationBuilder.build();

                notificationManager.notify(notificationIds.getAndIncrement(), notification);
                wl.release();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }


        /**
         * Runs on the main thread with the value returned by doInBackground, which is either a
         * Bitmap or null.
         */
        @Override
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        protected void onPostExecute(Object result) {
            showNotification((Bitmap) result);
        }

    }
}
