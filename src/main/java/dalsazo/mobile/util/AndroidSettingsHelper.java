/*
 * Static helpers that read device state through Android system services and post notifications.
 * The connectivity checks read ConnectivityManager network info, and hasNetworkConnection combines
 * the Wi-Fi and mobile checks. GPS state comes from LocationManager, and the battery percentage
 * comes from the sticky battery broadcast. createNotification first makes sure the app's
 * notification channel exists, then builds a high-priority notification with vibration, lights and
 * the default sound, and posts it under the caller's ID. No method keeps state; the only shared
 * value is the channel ID constant.
 */
package dalsazo.mobile.util;

import dalsazo.mobile.R;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;

/**
 * Android specific utility module
 */

public class AndroidSettingsHelper {

    /**
     * Shared by channel creation and the notification builder; on API 26 and later the two IDs
     * must match or the notification is not shown.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "com.dalsazo.vending";

    /**
     * Creates the notification channel used by this app on API >= 26.
     * @param ctx Context
     */
    private static void createNotificationChannelIfApplicable(Context ctx){
        // Channels exist only from Android O on, so older devices skip this and rely on the
        // builder's priority. Calling this again with the same ID does not add a second channel,
        // which is why createNotification can call it every time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = ctx.getString(R.string.notification_channel_name);
            String description = ctx.getString(R.string.notification_channel_description);
            NotificationManager notificationManager = ctx.getSystemService(NotificationManager.class);
            NotificationChannel channel =
                    new NotificationChannel(
                            NOTIFICATION_CHANNEL_ID,
                            name,
                            NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription(description);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Check if mobile data is connected/enabled
     */
    public static boolean isMobileDataConnected(Context applicationContext){
        ConnectivityManager cm = (ConnectivityManager) applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean isMobileDataConnected = false;
        // getNetworkInfo can return null, for example on a device without a mobile radio, and that
        // case yields false.
        NetworkInfo mobileInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if(mobileInfo != null && mobileInfo.getState() == NetworkInfo.State.CONNECTED){
            isMobileDataConnected = true;
        }
        return isMobileDataConnected;
    }

    /**
     * Check if wifi is connected/enabled
     */
    public static boolean isWifiConnected(Context applicationContext){
        ConnectivityManager cm = (ConnectivityManager)applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only the CONNECTED state counts, so CONNECTING or SUSPENDED Wi-Fi returns false.
        return cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() == NetworkInfo.State.CONNECTED;
    }

    /**
     * Check if wifi or mobile data is connected/enabled
     * In order to know what is the type of connection use the other methods
     */
    public static boolean hasNetworkConnection(Context applicationContext){
        // Wi-Fi is checked first, and the mobile check runs only when Wi-Fi is not connected.
        return isWifiConnected(applicationContext) || isMobileDataConnected(applicationContext);
    }

    /**
     * Check if gps is connected/enabled
     */
    public static boolean isGPSEnabled(Context applicationContext) {
        LocationManager lm = (LocationManager) applicationContext.getSystemService(Context.LOCATION_SERVICE);
        // This reports whether the GPS provider is switched on in settings, not whether it
        // currently has a position fix.
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Returns the battery charge as a whole percentage of the reported scale.
     */
    public static int checkBatteryLevel(Context applicationContext) {
        IntentFilter batteryFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Passing a null receiver for the sticky ACTION_BATTERY_CHANGED broadcast returns the last
        // such broadcast without registering anything.
        Intent batteryStatus = applicationContext.getApplicationContext().registerReceiver(null, batteryFilter);

        // Both extras default to -1 when the broadcast lacks them.
        int batteryLevel = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int batteryMax = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        // The fraction is scaled and truncated toward zero: level 3 with scale 5 gives 0.6 * 100 =
        // 60, and level 45 with scale 100 gives 45.
        return (int)(((float) batteryLevel / (float) batteryMax) * 100.0f);
    }

    /**
     * Posts a notification under notificationID, replacing any earlier one that has the same ID.
     * The ID is also the PendingIntent request code. The intent may be null, which gives a
     * notification that opens nothing on tap; otherwise its action is overwritten.
     */
    public static void createNotification(int notificationID, Context context, String title, String message, Intent intent) {
        // Runs before posting, because the builder below refers to the channel by ID.
        createNotificationChannelIfApplicable(context);

        // PRIORITY_MAX governs display before Android O; from O on, the channel's IMPORTANCE_HIGH
        // applies instead.
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle(title)
                        .setContentText(message)
                        .setPriority(NotificationCompat.PRIORITY_MAX);

        if (intent != null) {
            // An action unique to this millisecond makes the intent differ from earlier ones under
            // Intent.filterEquals, so getActivity returns a distinct PendingIntent instead of
            // matching an existing one.
            intent.setAction(Long.toString(System.currentTimeMillis()));
        }

        // vibration
        long[] pattern = {1000, 1000, 1000, 1000, 1000};
        // The pattern alternates off and on durations in milliseconds, starting with a one-second
        // wait.
        notificationBuilder.setVibrate(pattern);

        // flashing lights
        notificationBuilder.setLights(Color.BLUE, 100, 3000);

        // general sound
        notificationBuilder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI);


        if (intent != null) {
            // With FLAG_UPDATE_CURRENT, a matching existing PendingIntent keeps its identity but
            // takes this intent's extras.
            PendingIntent resultPendingIntent = PendingIntent.getActivity(context, notificationID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            notificationBuilder.setContentIntent(resultPendingIntent);
        }
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Posting with an ID that is already shown updates that notification in place.
        notificationManager.notify(notificationID, notificationBuilder.build());
    }
}
