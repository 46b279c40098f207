package com.talveria.wifibluetoothtoggle.services;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.talveria.wifibluetoothtoggle.MainActivity;
import com.talveria.wifibluetoothtoggle.R;
import com.talveria.wifibluetoothtoggle.Utils.Constants;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class ForegroundService extends IntentService {
    private static final String LOG_TAG = "ForegroundService";
    private static final String WIFI_TAG = "wifi_repeat_worker_foreground";
    private static final String WIFI_WORK_NAME = "wifi_bluetooth_work_foreground";
    private String CHANNEL_ID = "wifibluetoothtoggle_01";

    private Looper serviceLooper;
    private ServiceHandler serviceHandler;

    // Handler that receives messages from the thread
    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            onHandleIntent((Intent) msg.obj);
        }
    }

    public ForegroundService() {
        super("ForegroundService");
    }

    @Override
    public void onCreate() {
        // Start up the thread running the service.  Note that we create a
        // separate thread because the service normally runs in the process's
        // main thread, which we don't want to block.  We also make it
        // background priority so CPU-intensive work will not disrupt our UI.
        HandlerThread thread = new HandlerThread("ServiceStartArguments",
                Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        // Get the HandlerThread's Looper and use it for our Handler
        serviceLooper = thread.getLooper();
        serviceHandler = new ServiceHandler(serviceLooper);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // For each start request, send a message to start a job and deliver the
        // start ID and the intent, whose wake lock is released when the job is done
        Message msg = serviceHandler.obtainMessage();
        msg.arg1 = startId;
        msg.obj = intent;
        serviceHandler.sendMessage(msg);

        // If we get killed, after returning from here, restart
        return START_STICKY;
    }

    /**
     * Restarts the Wi-Fi worker chain, puts the service in the foreground with an ongoing
     * notification, then re-arms the restart alarms.
     */
    public void runService() {
        Log.i(LOG_TAG, "Received Start Foreground Intent ");

        // REPLACE cancels any pending run under "wifi_bluetooth_work", so repeated starts leave a
        // single chain. WifiService re-enqueues itself under the same name, so both share one
        // slot.
        OneTimeWorkRequest wifiWorker = new OneTimeWorkRequest.Builder(WifiService.class).build();
        WorkManager.getInstance(getApplicationContext())
                .enqueueUniqueWork("wifi_bluetooth_work",
                        ExistingWorkPolicy.REPLACE,
                        wifiWorker);

        // On API 26+ the channel must exist before the notification is posted.
        createNotificationChannel();

        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setAction("com.talveria.wifibluetoothtoggle.action.main");
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.notification);

        Bitmap icon = BitmapFactory.decodeResource(getResources(),
                R.mipmap.ic_launcher);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(getString(R.string.app_name))
                .setTicker(getString(R.string.app_name))
                .setContentText(getString(R.string.service_running))
                .setLargeIcon(Bitmap.createScaledBitmap(icon, 128, 128, false))
                .setContent(remoteViews)
                .setContentIntent(PendingIntent.getActivity(this, 0, notificationIntent, 0))
                .setOngoing(true);

        // From API 21 the small icon is drawn from its alpha channel only, so a transparent icon
        // is used and tinted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setSmallIcon(R.drawable.icon_transparent);
            builder.setColor(ContextCompat.getColor(this, R.color.white));
        } else {
            builder.setSmallIcon(R.mipmap.ic_launcher);
        }

        Notification notification = builder.build();

        // A later call with the same ID 14781 replaces this notification rather than adding a
        // second one.
        startForeground(14781, notification);

        setupAlarms(this);
    }

    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence title = getString(R.string.app_name);
            String description = getString(R.string.app_name);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, title, importance);
            channel.setDescription(description);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    public static void setupAlarms(Context context) {
        setupAlarm(context, Constants.ONE_MINUTE);
        setupAlarm(context, Constants.FIFTEEN_MINUTE);
        setupAlarm(context, Constants.SIXTY_MINUTES);
    }

    /**
     * Alarms are re-armed when the task is swiped away, so the restart receiver can bring the
     * service back.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        setupAlarms(this);
        super.onTaskRemoved(rootIntent);
    }

    /**
     * timeToWake is in milliseconds and is added to wall-clock time; RTC_WAKEUP wakes the device.
     * On API 23+ the alarm fires once, so it is re-armed by RestarterBroadcastReceiver. Below 23
     * it repeats at the same interval.
     */
    public static void setupAlarm(Context context, int timeToWake) {
        /* Retrieve a PendingIntent that will perform a broadcast */
        PendingIntent pendingIntent;
        Intent intent = new Intent("com.talveria.ActivityRecognition.RestartSensor");
        // The delay is the request code, so each delay keeps its own alarm. FLAG_CANCEL_CURRENT
        // replaces an earlier PendingIntent with the same request code and action, which also
        // drops any alarm holding the old one.
        pendingIntent = PendingIntent.getBroadcast(context, timeToWake, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + timeToWake, pendingIntent);
            Log.i(LOG_TAG, "Scheduling alarm (SDK>=23) in case app killed.");
        } else {
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + timeToWake , timeToWake, pendingIntent);
            Log.i(LOG_TAG, "Scheduling alarm (SDK<23) in case app killed.");
        }
    }

    @Override
    public void onDestroy() {
        Log.i(LOG_TAG, "In onDestroy");
        // The restart action is broadcast right away so the service is started again without
        // waiting for an alarm.
        Intent broadcastIntent = new Intent("com.talveria.ActivityRecognition.RestartSensor");
        sendBroadcast(broadcastIntent);
        serviceLooper.quit();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        runService();
        // Release the wake lock provided by the WakefulBroadcastReceiver. A sticky restart has no
        // intent.
        if (intent != null) {
            RestarterBroadcastReceiver.completeWakefulIntent(intent);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
