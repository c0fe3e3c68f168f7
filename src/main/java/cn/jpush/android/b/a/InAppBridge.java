/*
 * Carries out the actions an in-app content page asks for on behalf of one DownloadTask. These
 * actions close or finish the activity, open links and URLs, start activities by class name or
 * action, and set the notification sound. They also report result codes, start, resume or open the
 * task's download, show toasts and show more in-app content. The activity is held weakly, and each
 * action first checks that it still exists. Log texts and extra keys come from the z table, which
 * the static initializer fills when the class loads. Result codes go through report() to
 * ActionHelper with the task's message id.
 */
package cn.jpush.android.b.a;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import cn.jpush.android.api.NotificationHelper;
import cn.jpush.android.data.ApkTask;
import cn.jpush.android.data.CustomMessage;
import cn.jpush.android.helpers.ActionHelper;
import cn.jpush.android.service.ServiceInterface;
import cn.jpush.android.util.IntentUtils;
import cn.jpush.android.util.Logger;
import cn.jpush.android.util.StringUtils;

import java.lang.ref.WeakReference;

public final class InAppBridge {

    /**
     * A weak reference, so the bridge does not keep a finished activity in memory; every action
     * checks get() before using it.
     */
    private final WeakReference<Activity> activity;
    private final cn.jpush.android.data.DownloadTask task;
    /**
     * Holds 20 entries, filled once by the static initializer and indexed directly by the methods
     * below.
     */
    private static final String[] z;

    public InAppBridge(Context context, cn.jpush.android.data.DownloadTask downloadTask) {
        // The context must be an Activity, since a non-activity context makes this cast throw
        // ClassCastException.
        activity = new WeakReference<>((Activity) context);
        task = downloadTask;
    }

    /**
     * Turns the page's code string into an int. Non-numeric input falls back to 1100: "1002"
     * reports 1002, while "abc" or null reports 1100.
     */
    private void report(String code) {
        int intValue;
        try {
            intValue = Integer.parseInt(code);
        } catch (Exception e) {
            new StringBuilder(z[19]).append(code);
            Logger.error();
            intValue = 1100;
        }
        // Passes the current activity, which may already be null if it has been collected.
        ActionHelper.reportAction(task.messageId, intValue, activity.get());
    }

    public final void close() {
        if (activity.get() != null) {
            Logger.debug();
            activity.get().finish();
        }
    }

    public final void openLink(String link) {
        Context context = activity.get();
        if (context != null) {
            // Hands the link, together with table entry 11, to IntentUtils.openLinkChooser, using
            // the activity as its context.
            IntentUtils.openLinkChooser(context, z[11], link);
        }
    }

    public final void startActivityByName(String component, String extra) {
        new StringBuilder(z[14]).append(component);
        Logger.debug();
        // An empty component is only logged and the method goes on. Class.forName then throws on
        // "" or null, the catch leaves cls null and nothing is started.
        if (StringUtils.isEmpty(component)) {
            Logger.e(z[10], z[17]);
        }
        Context context = activity.get();
        if (context != null) {
            Class cls;
            try {
                // Loads the class by its fully qualified name. An unknown name is logged and
                // skipped rather than thrown to the page.
                cls = Class.forName(component);
            } catch (Exception e) {
                cls = null;
                Logger.e(z[10], z[16]);
            }
            if (cls != null) {
                Intent intent = new Intent(context, cls);
                // The page's extra string travels under the key in table entry 15.
                intent.putExtra(z[15], extra);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        }
    }

    public final void setNotificationSound(String resourceRoot, String uri, String result) {
        int i = 0;
        try {
            // A result that is not a number leaves i at 0, so 0 goes through
            // NotificationHelper.toDefaults.
            i = Integer.parseInt(result);
        } catch (Exception e) {
            new StringBuilder(z[1]).append(result);
            Logger.debug();
        }
        if (activity.get() != null) {
            new StringBuilder(z[0]).append(resourceRoot).append(z[2]).append(uri);
            Logger.debug();
            // NotificationHelper.buildNotification reads the sound and defaults from
            // NotificationHelper.style for notifications that are not silent.
            IntentUtils.setNotificationSound(activity.get(), resourceRoot, uri, NotificationHelper.toDefaults(i));
        }
    }

    public final void openUrl(String url) {
        Context context = activity.get();
        if (context != null) {
            try {
                // Any exception from opening the URL is caught and logged, so a bad URL from the
                // page does not crash the activity.
                IntentUtils.openUrl(context, url);
            } catch (Exception e) {
                Logger.e(z[10], z[18]);
            }
        }
    }

    public final void startActivityByAction(String action, String params) {
        Context context = activity.get();
        if (context != null) {
            try {
                Intent intent = new Intent(action);
                // Adding the app's package name as a category means only activities whose intent
                // filters list that category can match.
                intent.addCategory(context.getPackageName());
                intent.putExtra(z[9], params);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // When no activity matches, startActivity throws ActivityNotFoundException, which
                // the catch logs together with the action.
                context.startActivity(intent);
            } catch (Exception e) {
                Logger.e(z[10], new StringBuilder(z[8]).append(action).toString());
            }
        }
    }

    public final void reportResult(String code, String finishActivity, String cancelNotification) {
        if (activity.get() != null) {
            new StringBuilder(z[6]).append(code).append(z[7]).append(finishActivity).append(z[5]).append(cancelNotification);
            Logger.debug();
            // The code is reported before the flags are parsed, so it is sent whatever the flag
            // strings hold.
            report(code);
            boolean finish = false;
            boolean parseBoolean;
            try {
                // Boolean.parseBoolean gives true only for "true" in any letter case. "TRUE"
                // finishes the activity, while "yes", "1" or null do not.
                finish = Boolean.parseBoolean(finishActivity);
                parseBoolean = Boolean.parseBoolean(cancelNotification);
            } catch (Exception e) {
                parseBoolean = false;
            }
            if (parseBoolean) {
                // Cancels only the task's own notification (which 0), not its download-progress
                // notification.
                NotificationHelper.cancelNotification(activity.get(), task, 0);
            }
            if (finish) {
                activity.get().finish();
            }
        }
    }

    public final void download(String target) {
        if (activity.get() != null) {
            new StringBuilder(z[13]).append(target);
            Logger.debug();
            Context context = activity.get();
            // The kind of task decides which URL field gets filled and whether an
            // already-downloaded file can be used at once.
            if (task.isApk()) {
                ApkTask apkTask = (ApkTask) task;
                if (TextUtils.isEmpty(apkTask.downloadUrl)) {
                    // The page's target URL is used only when the task has no download URL of its
                    // own.
                    apkTask.downloadUrl = target;
                }
                // A set apkPath means the APK is already downloaded. The method installs it,
                // cancels both the task and progress notifications, and returns without resuming a
                // download.
                if (!TextUtils.isEmpty(apkTask.apkPath)) {
                    IntentUtils.installApk(context, apkTask.apkPath);
                    NotificationHelper.cancelNotification(context, apkTask, 0);
                    NotificationHelper.cancelNotification(context, apkTask, 1);
                    return;
                }
            } else if (task.isCustomMessage()) {
                CustomMessage customMessage = (CustomMessage) task;
                if (TextUtils.isEmpty(customMessage.fileUrl)) {
                    customMessage.fileUrl = target;
                }
                if (!TextUtils.isEmpty(customMessage.filePath)) {
                    // A file that is already downloaded is opened through the click intent instead
                    // of being downloaded again.
                    context.startActivity(IntentUtils.getClickIntent(context, task, false));
                    return;
                }
            } else {
                // Tasks of any other type, such as rich media, are only logged and nothing is
                // resumed.
                new StringBuilder(z[12]).append(task.type);
                Logger.warn();
                return;
            }
            // Reached only by an APK or custom-message task that has no local file yet, and hands
            // it to the service to resume the download.
            ServiceInterface.resumeTask(context, task);
        }
    }

    public final void reportAndDownload(String code, String target) {
        if (activity.get() != null) {
            // Reports first, then downloads while the activity can still serve as the context. It
            // then cancels the task's notification and finishes the activity last.
            report(code);
            download(target);
            NotificationHelper.cancelNotification(activity.get(), task, 0);
            activity.get().finish();
        }
    }

    public final void showToast(String message) {
        if (activity.get() != null) {
            new StringBuilder(z[4]).append(message);
            Logger.debug();
            Toast.makeText(activity.get(), message, Toast.LENGTH_SHORT).show();
        }
    }

    public final void showInAppContent(String content) {
        // When in-app content is disabled in Config, the call does nothing at all, not even
        // logging.
        if (cn.jpush.android.Config.inAppEnabled) {
            new StringBuilder(z[3]).append(content);
            Logger.debug();
            if (activity.get() != null) {
                cn.jpush.android.helpers.MessageHelper.showInAppContent(activity.get(), content);
            }
        }
    }

    // Decodes the string table: every character is XORed with a five-value rolling key.
    static {
        // slot is the table index the next finished string goes into.
        int slot = 0;
        // Starting at -1 sends the first finished string to the default case, which stores it in
        // slot 0.
        int state = -1;
        String[] strArr = new String[20];
        String str = "";
        decode:
        while (true) {
            char[] chars = str.toCharArray();
            int length = chars.length;
            int index = 0;
            // A one-character string starts armed. Any other length spends its first pass only
            // arming the XOR, and both paths XOR each position exactly once.
            boolean xorNext = length == 1;
            // The loop alternates between two passes: the else branch arms xorNext, and the next
            // pass XORs chars[index] and moves index on, until index reaches the length.
            while (true) {
                if (xorNext) {
                    int key;
                    // The key depends only on the position modulo 5, so positions 0, 5, 10 and so
                    // on share one key value.
                    switch (index % 5) {
                        case 0:
                            key = 67;
                            break;
                        case 1:
                            key = 113;
                            break;
                        case 2:
                            key = 116;
                            break;
                        case 3:
                            key = 7;
                            break;
                        default:
                            key = 15;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ key);
                    index++;
                    xorNext = false;
                } else if (length <= index) {
                    String intern = new String(chars).intern();
                    // A finished string goes into the current slot. The default case (state -1)
                    // stores slot 0, each case n stores slot n+1 and resets str, and case 18
                    // stores slot 19 and leaves the loop, so slots 0 to 19 are filled in order.
                    switch (state) {
                        case 0:
                            strArr[slot] = intern;
                            str = "";
                            slot = 2;
                            state = 1;
                            break;
                        case 1:
                            strArr[slot] = intern;
                            str = "";
                            slot = 3;
                            state = 2;
                            break;
                        case 2:
                            strArr[slot] = intern;
                            str = "";
                            slot = 4;
                            state = 3;
                            break;
                        case 3:
                            strArr[slot] = intern;
                            str = "";
                            state = 4;
                            slot = 5;
                            break;
                        case 4:
                            strArr[slot] = intern;
                            str = "";
                            slot = 6;
                            state = 5;
                            break;
                        case 5:
                            strArr[slot] = intern;
                            str = "";
                            state = 6;
                            slot = 7;
                            break;
                        case 6:
                            strArr[slot] = intern;
                            str = "";
                            slot = 8;
                            state = 7;
                            break;
                        case 7:
                            strArr[slot] = intern;
                            str = "";
                            slot = 9;
                            state = 8;
                            break;
                        case 8:
                            strArr[slot] = intern;
                            str = "";
                            slot = 10;
                            state = 9;
                            break;
                        case 9:
                            strArr[slot] = intern;
                            str = "";
                            state = 10;
                            slot = 11;
                            break;
                        case 10:
                            strArr[slot] = intern;
                            str = "";
                            state = 11;
                            slot = 12;
                            break;
                        case 11:
                            strArr[slot] = intern;
                            str = "";
                            state = 12;
                            slot = 13;
                            break;
                        case 12:
                            strArr[slot] = intern;
                            slot = 14;
                            str = "";
                            state = 13;
                            break;
                        case 13:
                            strArr[slot] = intern;
                            state = 14;
                            str = "";
                            slot = 15;
                            break;
                        case 14:
                            strArr[slot] = intern;
                            slot = 16;
                            str = "";
                            state = 15;
                            break;
                        case 15:
                            strArr[slot] = intern;
                            slot = 17;
                            state = 16;
                            str = "";
                            break;
                        case 16:
                            strArr[slot] = intern;
                            slot = 18;
                            state = 17;
                            str = "";
                            break;
                        case 17:
                            strArr[slot] = intern;
                            slot = 19;
                            state = 18;
                            str = "";
                            break;
                        case 18:
                            strArr[slot] = intern;
                            break decode;
                        default:
                            strArr[slot] = intern;
                            str = "";
                            state = 0;
                            slot = 1;
                            break;
                    }
                    // Starts the next table entry from the str just set.
                    continue decode;
                } else {
                    xorNext = true;
                }
            }
        }
        // Published only after all 20 slots are written, so the methods above never see a
        // half-filled table.
        z = strArr;
    }
}
