package com.mivorio.dev794332.app951468;

import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does for StartScreen and the tests what Android does for the app and Robolectric leaves out:
 * binds the screens to one running AudioService (the soundboard to its SoundboardService), and
 * runs the services that the app starts.
 */
final class Host {

    static AudioService audioService;
    static SoundboardService soundboardService;

    static void bindAudioService() {
        Application app = RuntimeEnvironment.getApplication();
        audioService = Robolectric.setupService(AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audioService.onBind(new Intent()));
        soundboardService = Robolectric.setupService(SoundboardService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SoundboardService.class), soundboardService.onBind(new Intent()));
    }

    /** Hands each started intent to its service (AudioService: the bound one) until none is left. */
    @SuppressWarnings("unchecked")
    static void runStartedServices() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        for (int startId = 1; ; startId++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            if (type == SoundboardService.class) {
                soundboardService.onStartCommand(intent, 0, startId);
            } else if (AudioService.class.isAssignableFrom(type)) {
                audioService.onStartCommand(intent, 0, startId);
            } else if (IntentService.class.isAssignableFrom(type)) {
                Robolectric.buildIntentService((Class<? extends IntentService>) type, intent).create().handleIntent().destroy();
            }
        }
    }
}
