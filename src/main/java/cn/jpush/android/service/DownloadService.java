/*
 * Runs download tasks that arrive as intents and keeps the user informed through notifications.
 * onHandleIntent reads the task from the intent, checks external storage, adds the task to a
 * static queue shared by all instances, and may show a progress notification. It then hands the
 * task to a TaskScheduler along with a ServiceCallback that carries the notification id. Static
 * helpers take the service as an argument and build the result and completion notifications,
 * report APK details, or start an install. onCreate must run first, because it sets the
 * NotificationManager, the shared Bundle and the layout resource ids that the notification methods
 * read.
 */
package cn.jpush.android.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.RemoteViews;

import cn.jpush.android.Config;
import cn.jpush.android.api.NotificationHelper;
import cn.jpush.android.data.ApkTask;
import cn.jpush.android.data.CustomMessage;
import cn.jpush.android.data.DownloadTask;
import cn.jpush.android.data.TaskReporter;
import cn.jpush.android.helpers.ActionHelper;
import cn.jpush.android.helpers.InAppDisplay;
import cn.jpush.android.util.IntentUtils;
import cn.jpush.android.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

public class DownloadService extends IntentService {

    /**
     * Filled once in the static initializer by parseString; every key, action and message below is
     * looked up by index in this table.
     */
    static final String[] strings;
    Handler handler = null;
    /**
     * Replaced by each intent in onHandleIntent, so it only holds the task being handled at the
     * moment.
     */
    DownloadTask currentTask;
    NotificationManager notificationManager;
    /**
     * On older platforms showProgressNotification builds this once and then updates it in place,
     * while showResultNotification replaces it with a new notification each time.
     */
    Notification legacyNotification;
    /**
     * Static, so every instance and flushQueue, which any caller with a Context can reach, share
     * one queue; the concurrent queue allows polling and offering from different threads.
     */
    public static ConcurrentLinkedQueue<DownloadTask> pendingTasks;
    /**
     * Created in the first onCreate and kept for the life of the process, then passed to every
     * TaskScheduler.
     */
    private static Bundle sharedBundle;
    private NotifyHandler notifyHandler;
    private RemoteViews remoteViews;
    private Notification.Builder notificationBuilder;

    /**
     * Zero means unresolved; onCreate fills these in, and a layoutId above zero switches progress
     * notifications to the custom RemoteViews layout.
     */
    private Integer titleViewId = 0;
    private Integer progressBarId = 0;
    private Integer iconViewId = 0;
    private Integer percentViewId = 0;
    private Integer layoutId = 0;

    /**
     * IntentService uses this name for its worker thread, and the handler is built once for each
     * service instance.
     */
    public DownloadService() {
        super(strings[20]);
        handler = new ServiceHandler(this);
    }

    /**
     * XORs each character with one of five keys, picked by its position modulo 5, so index 7 uses
     * key 0x70. The result is interned, so equal outputs share one String instance.
     */
    static String parseString(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            char current = chars[index];
            switch (index % 5) {
                case 0:
                    current = ((char) (current ^ 97));
                    break;
                case 1:
                    current = ((char) (current ^ 0x18));
                    break;
                case 2:
                    current = ((char) (current ^ 0x70));
                    break;
                case 3:
                    current = ((char) (current ^ 30));
                    break;
                default:
                    current = ((char) (current ^ 28));
                    break;
            }
            chars[index] = current;
        }
        return new String(chars).intern();
    }

    static {
        strings = new String[] {parseString(""), parseString(""), parseString(""), parseString(""), parseString(""), parseString(""), parseString(""), parseString(""), parseString(""), parseString(""), parseString(""), parseString(""), parseString(""), parseString(""), parseString(""), parseString(""), parseString(""), parseString(""), parseString(""), parseString(""), parseString(""), parseString("")};
        DownloadService.pendingTasks = new ConcurrentLinkedQueue<DownloadTask>();
    }

    /**
     * Empties the whole queue, resumes each task marked needResume, and puts every other task
     * back. Resumed tasks are not queued again here.
     */
    public static void flushQueue(Context context) {
        int queueSize = DownloadService.pendingTasks.size();
        new StringBuilder(DownloadService.strings[18]).append(queueSize).toString();
        Logger.debug();
        List keptTasks = new ArrayList();
        while (true) {
            // poll returns null once the queue is empty, and that is the only way out of the loop.
            DownloadTask task = DownloadService.pendingTasks.poll();
            if (task == null) {
                break;
            }

            // Tasks to keep are collected in a list rather than offered at once, because offering
            // them inside the loop would let poll return them again and the loop would never end.
            if (!task.needResume) {
                Logger.verbose();
                keptTasks.add(task);
            }
            else {
                new StringBuilder(DownloadService.strings[19]).append(task.messageId).toString();
                Logger.debug();
                ServiceInterface.resumeTask(context, task);
            }
        }

        // Puts kept tasks back in the order they were polled, though tasks offered by other
        // threads in the meantime may land between them.
        Iterator iterator = keptTasks.iterator();
        while (iterator.hasNext()) {
            DownloadService.pendingTasks.offer(((DownloadTask) iterator.next()));
        }
    }

    /**
     * Builds the notification or layout once and reuses it, so later calls only update the text
     * and progress; the same notifyId makes each post replace the last one.
     */
    @SuppressWarnings("deprecation")
    final void showProgressNotification(DownloadTask task, int notifyId, long downloaded, long total) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            if (this.notificationBuilder == null) {
                this.notificationBuilder = new Notification.Builder(this.getApplicationContext()).setSmallIcon(android.R.drawable.stat_sys_download).setWhen(System.currentTimeMillis()).setDefaults(Notification.DEFAULT_LIGHTS).setOngoing(true);
                // An empty Intent with notifyId as the request code; FLAG_UPDATE_CURRENT updates a
                // matching PendingIntent instead of adding another.
                PendingIntent contentIntent = PendingIntent.getActivity(this.getApplicationContext(), notifyId, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT);
                this.notificationBuilder.setContentIntent(contentIntent);
            }

            String title = task.title;
            String content = DownloadService.strings[0];
            // For example, 512 of 2048 bytes gives 0.25 × 100 = 25. With total 0, as in the call
            // from onHandleIntent, 0f/0f is NaN and the int cast gives 0, and the check below
            // leaves the text without a percentage.
            int percent = ((int) ((((float) downloaded)) / (((float) total)) * 100f));
            if (total > 0) {
                content = new StringBuilder(String.valueOf(content)).append(percent).append("").toString();
            }

            // The custom layout is used only when onCreate resolved a layout id above zero;
            // otherwise the standard title and text are set.
            if (this.layoutId != null && this.layoutId > 0) {
                // Title and icon are set only when the views are first created, so later calls
                // change only the percentage and the bar.
                if (this.remoteViews == null) {
                    this.remoteViews = new RemoteViews(this.getPackageName(), this.layoutId);
                    this.remoteViews.setTextViewText(this.titleViewId, title);
                    this.remoteViews.setImageViewResource(this.iconViewId, Config.iconResId);
                }

                this.remoteViews.setTextViewText(this.percentViewId, new StringBuilder(String.valueOf(percent)).append("").toString());
                // Determinate bar with maximum 100, so the percentage is used as the bar value.
                this.remoteViews.setProgressBar(this.progressBarId, 100, percent, false);
                this.notificationBuilder.setContent(this.remoteViews);
            }
            else {
                PendingIntent contentIntent = PendingIntent.getActivity(this.getApplicationContext(), notifyId, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT);
                this.notificationBuilder.setContentTitle(title).setContentText(content).setContentIntent(contentIntent);
            }

            this.notificationManager.notify(notifyId, this.notificationBuilder.getNotification());
            return;
        }
        // On platforms before Honeycomb the same steps are done through public Notification fields
        // instead of the builder.
        if (this.legacyNotification == null) {
            this.legacyNotification = new Notification();
            Notification notification = this.legacyNotification;
            notification.icon = android.R.drawable.stat_sys_download;
            notification.when = System.currentTimeMillis();
            notification = this.legacyNotification;
            notification.flags = Notification.FLAG_ONGOING_EVENT;
            notification.defaults = Notification.DEFAULT_LIGHTS;
            PendingIntent contentIntent = PendingIntent.getActivity(this.getApplicationContext(), notifyId, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT);
            this.legacyNotification.contentIntent = contentIntent;
        }

        String title = task.title;
        String content = DownloadService.strings[0];
        int percent = ((int) ((((float) downloaded)) / (((float) total)) * 100f));
        if (total > 0) {
            content = new StringBuilder(String.valueOf(content)).append(percent).append("").toString();
        }

        if (this.layoutId != null && this.layoutId > 0) {
            if (this.remoteViews == null) {
                this.remoteViews = new RemoteViews(this.getPackageName(), this.layoutId);
                this.remoteViews.setTextViewText(this.titleViewId, title);
                this.remoteViews.setImageViewResource(this.iconViewId, Config.iconResId);
            }

            this.remoteViews.setTextViewText(this.percentViewId, new StringBuilder(String.valueOf(percent)).append("").toString());
            this.remoteViews.setProgressBar(this.progressBarId, 100, percent, false);
            this.legacyNotification.contentView = this.remoteViews;
        }
        else {
            PendingIntent contentIntent = PendingIntent.getActivity(this.getApplicationContext(), notifyId, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationHelper.setEventInfo(this.legacyNotification, this, title, content, contentIntent);
        }

        if (this.legacyNotification != null) {
            this.notificationManager.notify(notifyId, this.legacyNotification);
        }
    }

    /**
     * For an APK that is not installed yet, a tap goes to PushReceiver with the task attached and
     * a click action chosen by isSilent; for any other case IntentUtils builds the click intent.
     */
    final void showTaskNotification(DownloadTask task, boolean installed) {
        boolean silent = task.isSilent();
        Intent intent = null;
        boolean toReceiver = false;
        if (task.isApk() && !installed) {
            Intent receiverIntent = new Intent();
            receiverIntent.putExtra(DownloadService.strings[14], task);
            receiverIntent.setClass(this.getApplicationContext(), PushReceiver.class);
            receiverIntent.setAction(DownloadService.strings[11]);
            String action;
            if (task.isSilent()) {
                action = DownloadService.strings[12];
            }
            else {
                action = DownloadService.strings[13];
            }

            task.clickAction = action;
            toReceiver = true;
            intent = receiverIntent;
        }
        else {
            intent = IntentUtils.getClickIntent(this.getApplicationContext(), task, false);
        }

        // Passes 0 as the second argument, while onHandleIntent passes 1 when it gets the progress
        // notification id.
        int notifyId = NotificationHelper.getNotificationId(task, 0);
        Notification notification = NotificationHelper.buildNotification(this.getApplicationContext(), notifyId, intent, task, silent, toReceiver);
        // A null from buildNotification posts nothing and only logs an error.
        if (notification != null) {
            this.notificationManager.notify(notifyId, notification);
        }
        else {
            Logger.error();
        }
    }

    /**
     * Shows nothing for OK, for rich media tasks or for any result other than FAILED, NO_FILE and
     * NO_NETWORK. FAILED and NO_FILE use FLAG_INSISTENT, while NO_NETWORK uses FLAG_ONGOING_EVENT.
     */
    @SuppressWarnings("deprecation")
    static void showResultNotification(DownloadService service, int notifyId, DownloadTask task, int result) {
        if (result == TaskScheduler.OK) {
            return;
        }
        if (!task.isRichMedia()) {
            int flags = Notification.FLAG_INSISTENT;
            String message;
            if (TaskScheduler.FAILED == result) {
                message = strings[15];
            }
            else if (TaskScheduler.NO_FILE == result) {
                message = strings[17];
            }
            else {
                if (TaskScheduler.NO_NETWORK != result) {
                    return;
                }
                message = strings[16];
                flags = Notification.FLAG_ONGOING_EVENT;
            }
            String title = task.title;
            Intent intent = new Intent();
            // A retryable result lets the notification restart the download
            if (TaskScheduler.isRetryable(result)) {
                // Points the tap at this service with the task under the same extra key that
                // onHandleIntent reads, so a tap runs the download again. For a result that is not
                // retryable, the intent stays empty.
                intent.setClass(service.getApplicationContext(), DownloadService.class);
                task.retryState = -1;
                intent.putExtra(strings[14], task);
            }
            PendingIntent pendingIntent = PendingIntent.getService(service, notifyId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                service.legacyNotification = new Notification.Builder(service.getApplicationContext()).setContentTitle(title).setContentText(message)
                        .setContentIntent(pendingIntent).setWhen(System.currentTimeMillis())
                        .setSmallIcon(android.R.drawable.stat_sys_download_done).getNotification();
                // Assigning the flags replaces any flags the builder set, so only the chosen flag
                // stays on.
                service.legacyNotification.flags = flags;
            }
            else {
                Notification notification = new Notification();
                notification.icon = android.R.drawable.stat_sys_download_done;
                notification.when = System.currentTimeMillis();
                notification.flags = flags;
                NotificationHelper.setEventInfo(notification, service.getApplicationContext(), title, message, pendingIntent);
                service.legacyNotification = notification;
            }
            Notification notification = service.legacyNotification;
            if (notification != null) {
                service.notificationManager.notify(notifyId, notification);
            }
        }
    }

    /**
     * Rich media tasks open the message and stop there. An APK with a path is reported and then
     * installed, notified or both, and a custom message with a file gets a notification. Anything
     * else is only logged.
     */
    static void handleDownloadComplete(DownloadService service, DownloadTask task) {
        if (task.isRichMedia()) {
            IntentUtils.openMessage(service.getApplicationContext(), task);
            return;
        }
        boolean apk = task.isApk();
        String archivePackage = "";
        String filePath;
        if (apk) {
            filePath = ((ApkTask) task).apkPath;
        }
        else if (task.isCustomMessage()) {
            filePath = ((CustomMessage) task).filePath;
        }
        else {
            filePath = "";
        }
        if (task.isApk() && !TextUtils.isEmpty(filePath)) {
            ApkTask apkTask = (ApkTask) task;
            // Uses customLabel only when useCustomLabel is set.
            String label = apkTask.useCustomLabel ? apkTask.customLabel : strings[10];
            PackageInfo info = null;
            try {
                // If reading the archive throws or returns null, archivePackage stays "".
                info = service.getPackageManager().getPackageArchiveInfo(filePath, PackageManager.GET_CONFIGURATIONS);
            }
            catch (Exception e) {
                Logger.exception();
            }
            if (info != null) {
                archivePackage = info.packageName;
            }
            // Reports the package name read from the archive. If none was read and fallbackPackage
            // is not empty, fallbackPackage is reported instead; for example, an unreadable
            // archive with a fallback set reports the fallback.
            TaskReporter.report(service, task, TextUtils.isEmpty(archivePackage) && !TextUtils.isEmpty(apkTask.fallbackPackage) ? apkTask.fallbackPackage : archivePackage, label);
            // The check uses appPackage and appVersion from the task, not the package name read
            // from the archive.
            if (!InAppDisplay.isAppInstalled(apkTask.appPackage, apkTask.appVersion, service.getApplicationContext())) {
                if (apkTask.showNotification) {
                    service.showTaskNotification(task, false);
                }
                if (apkTask.autoInstall) {
                    IntentUtils.installApk(service.getApplicationContext(), filePath);
                }
                // With both flags off, the downloaded file is left in place and only a debug line
                // is logged.
                if (!apkTask.showNotification && !apkTask.autoInstall) {
                    Logger.debug();
                }
                return;
            }
            // The app is already present, so the notification is built in its installed form,
            // which takes the IntentUtils click path.
            service.showTaskNotification(task, true);
        }
        else {
            if (task.isCustomMessage() && !TextUtils.isEmpty(filePath)) {
                service.showTaskNotification(task, false);
                return;
            }
            new StringBuilder(strings[9]).append(filePath);
            Logger.debug();
        }
    }

    /**
     * ConcurrentLinkedQueue.size walks the queue and, with other threads running, gives only a
     * snapshot that may already be out of date.
     */
    public static boolean hasPendingTasks() {
        boolean hasTasks = false;
        if (DownloadService.pendingTasks.size() > 0) {
            hasTasks = true;
        }

        return hasTasks;
    }

    @Override
    public void onCreate() {
        String layoutName = DownloadService.strings[7];
        Logger.debug();
        super.onCreate();
        this.notifyHandler = new NotifyHandler(this, this.getApplicationContext());
        // Every notification method posts through this manager, so they rely on onCreate having
        // run first.
        this.notificationManager = (NotificationManager) this.getSystemService(DownloadService.strings[5]);
        if (DownloadService.sharedBundle == null) {
            DownloadService.sharedBundle = new Bundle();
        }

        // 取得通知的各种控件的资源ID
        try {
            // Resolves the ids only while layoutId is still 0. If a map comes back empty, the
            // matching ids stay 0 and progress notifications use the standard title and text.
            if (this.layoutId.intValue() == 0) {
                HashMap<String, Integer> resourceIds = NotificationHelper.getResourceIds(DownloadService.strings[8], new String[] {layoutName});
                if (resourceIds.size() > 0) {
                    this.layoutId = resourceIds.get(layoutName);
                }

                resourceIds = NotificationHelper.getResourceIds(DownloadService.strings[4], new String[] {DownloadService.strings[3], DownloadService.strings[2], DownloadService.strings[6], DownloadService.strings[1]});
                if (resourceIds.size() > 0) {
                    this.titleViewId = resourceIds.get(DownloadService.strings[3]);
                    this.progressBarId = resourceIds.get(DownloadService.strings[2]);
                    this.iconViewId = resourceIds.get(DownloadService.strings[6]);
                    this.percentViewId = resourceIds.get(DownloadService.strings[1]);
                }
            }

            return;
        }
        catch (Exception e) {
            Logger.exception();
            return;
        }
    }

    @Override
    public void onDestroy() {
        Logger.debug();
        super.onDestroy();
    }

    /**
     * IntentService calls this on its single worker thread, one intent at a time, so currentTask
     * and the notification fields are never changed by two intents at once.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        int canProgressBar = 1;
        DownloadTask requestTask;
        Logger.debug();
        // The same extra key is written by showTaskNotification and by the retry intent in
        // showResultNotification.
        this.currentTask = (DownloadTask) intent.getSerializableExtra(DownloadService.strings[14]);
        if (this.currentTask == null) {
            Logger.warn();
            return;
        }

        // Only continues when the external storage state equals strings[21]; otherwise the task is
        // not queued and the handler below is notified.
        if (Environment.getExternalStorageState().equals(DownloadService.strings[21])) {
            if (this.currentTask.skipDownload) {
                Logger.debug();
                return;
            }

            requestTask = this.currentTask;
            // Reports action 1012 for the message only when the task asks for reporting.
            if (requestTask.needReport) {
                ActionHelper.reportAction(requestTask.messageId, 1012, this);
            }

            // contains compares with equals, so a task sent again, for example by a retry tap, is
            // not queued twice.
            if (!DownloadService.pendingTasks.contains(requestTask)) {
                DownloadService.pendingTasks.offer(requestTask);
            }

            int notifyId;
            boolean isReceiver = false;
            notifyId = NotificationHelper.getNotificationId(requestTask, canProgressBar);
            DownloadTask task = this.currentTask;
            // isReceiver ends up true for rich media, for an APK that is already installed and for
            // a custom message. It stays false for an APK that still needs installing and for
            // other task types.
            if (!task.isRichMedia()) {
                boolean installed = false;
                if (task.isApk()) {
                    ApkTask apkTask = (ApkTask) task;
                    if (InAppDisplay.isAppInstalled(apkTask.appPackage, apkTask.appVersion, this)) {
                        installed = true;
                    }
                    else {
                        // Only an APK that is not installed gets the first progress notification,
                        // posted at 0 percent.
                        this.showProgressNotification(task, notifyId, 0, 0);
                    }
                }

                if (installed || task.isCustomMessage()) {
                    isReceiver = true;
                }
            }
            else {
                isReceiver = true;
            }

            // IntentService reuses its worker thread, so the lowered priority also applies to
            // later intents on this instance.
            Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
            // The callback gets the same notifyId used for the progress notification above, along
            // with isReceiver.
            new TaskScheduler(this, this.currentTask, DownloadService.sharedBundle, new ServiceCallback(this, isReceiver, notifyId), 3000);
            return;
        }
        else {
            Logger.warn();
            // Sends empty message 0 to notifyHandler, which was set up in onCreate with the
            // application context.
            this.notifyHandler.sendEmptyMessage(0);
        }
    }
}
