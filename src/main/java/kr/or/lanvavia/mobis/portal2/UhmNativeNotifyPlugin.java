/*
 * Lets web code post a local Android notification whose tap reopens MainActivity with a URL that
 * the activity loads into its web view. When the plugin loads, it creates a high-importance
 * channel. show() then checks the permission, builds an intent that carries the targetUrl extra
 * and wraps it in a PendingIntent. It posts under a time-derived code that serves as both the
 * request code and the notification id, and resolves with ok true. CHANNEL_ID ties the builder to
 * that channel.
 */
package kr.or.lanvavia.mobis.portal2;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "UhmNativeNotify")
public class UhmNativeNotifyPlugin extends Plugin {
    private static final String CHANNEL_ID = "uhm_workflow_notifications";

    @Override
    public void load() {
        createChannel();
    }

    @PluginMethod
    public void show(PluginCall call) {
        Context context = getContext();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On Android 13 and later, a missing POST_NOTIFICATIONS grant rejects the call; show
            // never requests the permission itself.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                call.reject("notification permission not granted");
                return;
            }
        }

        // Each missing key falls back to its fixed default text or URL.
        String title = call.getString("title", "업무 게시판 알림");
        String body = call.getString("body", "새 알림이 있습니다.");
        String targetUrl = call.getString("url", "https://portal.example/#workflow");

        Intent intent = new Intent(context, MainActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.putExtra("targetUrl", targetUrl);
        // CLEAR_TOP with SINGLE_TOP reuses a running MainActivity on top of its task, so the URL
        // arrives through onNewIntent.
        intent.setFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP
        );

        // 시간 기반 값으로 알림과 PendingIntent를 서로 구분합니다.
        int requestCode = (int) (System.currentTimeMillis() & 0x0FFFFFFF);
        // The mask keeps 28 bits, so the code is non-negative and repeats about every 74.6 hours.
        // Calls within the same millisecond share a code, so the later one replaces the earlier
        // intent and notification.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context,
                requestCode,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);

        NotificationManagerCompat manager = NotificationManagerCompat.from(context);
        manager.notify(requestCode, builder.build());

        JSObject result = new JSObject();
        result.put("ok", true);
        call.resolve(result);
    }

    private void createChannel() {
        // Channels exist only from API 26.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                "업무 알림",
                NotificationManager.IMPORTANCE_HIGH
        );
        channel.setDescription("업무 게시판 알림");

        NotificationManager manager =
                (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            // Re-creating an existing channel id keeps the user's importance settings.
            manager.createNotificationChannel(channel);
        }
    }
}
