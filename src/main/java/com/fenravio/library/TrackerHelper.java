/*
 * Sends usage events through the Keen client: init builds and registers a shared client, applies
 * the Dev environment's project, turns on logging and attaches global properties describing the
 * device, app, host id, user and session. Each track method queues one event and asks the client
 * to send the queue asynchronously. The track methods, setEnv and addDefaultProperties reach the
 * client through KeenClient.client(), so init must run before them.
 */
package com.fenravio.library;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import io.keen.client.android.AndroidKeenClientBuilder;
import io.keen.client.java.KeenClient;
import io.keen.client.java.KeenLogging;
import io.keen.client.java.KeenProject;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

class TrackerHelper {

    static void init(Context ctx, String id, String user, String sessionIdentifier) {

        // Configure the Keen client. This will be used by
        // static convenience methods.
        AndroidKeenClientBuilder cb = new AndroidKeenClientBuilder(ctx);
        KeenClient client = cb.build();
        // Registered before setEnv and addDefaultProperties, which both fetch the client through
        // KeenClient.client().
        KeenClient.initialize(client);

        setEnv(TrackerEnv.Dev);
        KeenLogging.enableLogging();

        addDefaultProperties(ctx, id, user, sessionIdentifier);
    }

    private static void addDefaultProperties(Context ctx, String hostname, String userId, String sessId) {
        Map<String, Object> global = new HashMap<>();
        // True when the build product is "google_sdk" or the fingerprint starts with "generic".
        global.put("is_simulator", isSimulator());
        global.put("is_debug", isDebug(ctx));
        global.put("android_version", Build.VERSION.RELEASE);
        global.put("hostname", hostname);
        global.put("remote_id", userId);
        global.put("session_id", sessId);

        global.put("device_type", isTablet(ctx) ? "tablet" : "phone");
        global.put("device_model", Build.MODEL.toLowerCase());
        global.put("device_brand", Build.BRAND);
        global.put("bundle_id", ctx.getPackageName());

        try {
            // If the package lookup fails, app_version is simply left out of the global
            // properties.
            PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            global.put("app_version", pInfo.versionName);
        } catch (PackageManager.NameNotFoundException ignored) { }

        // These properties are added by the client to every event it sends afterwards, including
        // those from trackInitialize and trackInsert.
        KeenClient.client().setGlobalProperties(global);
    }

    private static boolean isDebug(Context ctx) {
        boolean result = false;
        try {
            // Reads the host app's BuildConfig.DEBUG by reflection; a missing class or field
            // leaves the result false.
            Class<?> clazz = ctx.getClassLoader().loadClass(ctx.getPackageName() + ".BuildConfig");
            Field field = clazz.getField("DEBUG");
            result = (Boolean) field.get(clazz);
        } catch (ClassNotFoundException | IllegalAccessException | NoSuchFieldException ignored) { }

        return result;
    }

    private static boolean isSimulator() {
        return "google_sdk".equals(Build.PRODUCT) || Build.FINGERPRINT.startsWith("generic");
    }

    public static boolean isTablet(Context context) {
        // The smallest width in dp decides, e.g. 600 counts as a tablet and 599 as a phone.
        return (context.getResources().getConfiguration().smallestScreenWidthDp >= 600);
    }

    public static void trackInitialize() {
        Map<String, Object> event = new HashMap<>();
        event.put("user_email", null);
        KeenClient.client().addEventAsync("grin_initialize", event);
        // Sent right after queueing so each event leaves without waiting for a later flush.
        KeenClient.client().sendQueuedEventsAsync();
    }

    public static void trackInsert(int stickerId, String origin, String url) {
        Map<String, Object> event = new HashMap<>();
        event.put("sticker_id", stickerId);
        // The sticker id goes under both "sticker_id" and "id", and the origin under both "origin"
        // and "state".
        event.put("id", stickerId);
        event.put("origin", origin);
        event.put("state", origin);
        event.put("image_url", url);
        KeenClient.client().addEventAsync("grin_input_sticker", event);
        KeenClient.client().sendQueuedEventsAsync();
    }

    public static void setEnv(TrackerEnv env) {
        // Without the account's project id and write key no project is set, and the client drops
        // the events instead of stopping the app.
        if (TextUtils.isEmpty(env.getProject()) || TextUtils.isEmpty(env.getWriteKey()))
            return;
        // Built only when both the project id and write key are non-empty, as checked above.
        KeenProject project = new KeenProject(env.getProject(), env.getWriteKey(), null);
        KeenClient.client().setDefaultProject(project);
    }
}
