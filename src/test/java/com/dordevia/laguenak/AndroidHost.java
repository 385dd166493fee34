package com.dordevia.laguenak;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The part of Android that Robolectric leaves to the test: it delivers started intents to one
 * instance per service class, as the system does, and answers binds with those instances.
 */
final class AndroidHost {
    private final Map<String, Service> services = new HashMap<>();
    /** Robolectric lists binds among started services; these intents are only ever bound. */
    private final java.util.Set<Intent.FilterComparison> bindOnly = new java.util.HashSet<>();
    final Application app = RuntimeEnvironment.getApplication();

    /**
     * Each test is a fresh start of the app's process, so the app's static state starts empty,
     * and so does the LocalBroadcastManager that its screens and services register with.
     */
    AndroidHost() {
        try {
            for (Class<?> cls : new Class<?>[]{AudioCacheService.class, AudioService.class, Audio503341_PlaylistManager.class,
                    Audio503347_PlaylistManager.class, Audio503354_PlaylistManager.class, Audio503485_PlaylistManager.class}) {
                for (java.lang.reflect.Field field : cls.getDeclaredFields()) {
                    int modifiers = field.getModifiers();
                    if (java.lang.reflect.Modifier.isStatic(modifiers) && !java.lang.reflect.Modifier.isFinal(modifiers)) {
                        field.setAccessible(true);
                        field.set(null, null);
                    }
                }
            }
            java.lang.reflect.Field receivers = LocalBroadcastManager.class.getDeclaredField("mInstance");
            receivers.setAccessible(true);
            receivers.set(null, null);
        } catch (IllegalAccessException | NoSuchFieldException e) {
            throw new AssertionError(e);
        }
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> cls) {
        Service service = services.get(cls.getName());
        if (service == null) {
            service = Robolectric.buildService(cls).create().get();
            services.put(cls.getName(), service);
        }
        return (T) service;
    }

    /** Binds made with this action and class get the service's own binder. */
    void bindable(Class<? extends Service> cls, String... actions) {
        Service service = service(cls);
        for (String action : actions) {
            Intent intent = new Intent(action, null, app, cls);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                    new ComponentName(app, cls), service.onBind(intent));
        }
    }

    /** The screen's launcher entry, started as the launcher does. */
    <T extends android.app.Activity> org.robolectric.android.controller.ActivityController<T> launch(Class<T> screen) {
        bindable(AudioService.class, "com.example.laguenak.audio.action.START", "com.example.laguenak.audio.action.PLAY");
        bindable(AudioCacheService.class, (String) null);
        bindOnly.add(new Intent.FilterComparison(new Intent("com.example.laguenak.audio.action.START", null, app, AudioService.class)));
        bindOnly.add(new Intent.FilterComparison(new Intent(app, AudioCacheService.class)));
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        for (android.content.pm.ResolveInfo entry : app.getPackageManager().queryIntentActivities(main, 0)) {
            if (entry.activityInfo.name.equals(screen.getName())) {
                Intent intent = new Intent(main).setClassName(app, entry.activityInfo.name)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                org.robolectric.android.controller.ActivityController<T> controller =
                        Robolectric.buildActivity(screen, intent).setup();
                settle();
                return controller;
            }
        }
        throw new AssertionError(screen.getName() + " has no launcher entry");
    }

    /** Runs the main looper and delivers started services until nothing is left. */
    void settle() {
        Intent intent;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            intent = shadowOf(app).getNextStartedService();
            if (intent != null && !bindOnly.contains(new Intent.FilterComparison(intent))) {
                deliver(intent);
            }
        } while (intent != null);
    }

    private void deliver(Intent intent) {
        try {
            Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            service(cls).onStartCommand(intent, 0, 1);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Settles until the condition holds, waiting for worker threads; fails after ten seconds. */
    void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            settle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
