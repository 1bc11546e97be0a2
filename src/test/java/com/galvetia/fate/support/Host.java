package com.galvetia.fate.support;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/** Does Android's part under Robolectric: resolves an intent through the manifest and launches it. */
final class Host {

    private Host() {}

    static Intent launcherIntent() {
        Context app = RuntimeEnvironment.getApplication();
        // This is null when the manifest declares no launcher activity, and launch then fails on
        // it.
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    /** Launches the activity that the manifest resolves the intent to, as far as a focused, visible window. */
    @SuppressWarnings("unchecked")
    static ActivityController<Fate> launch(Intent intent) throws ClassNotFoundException {
        PackageManager packages = RuntimeEnvironment.getApplication().getPackageManager();
        // The activity is resolved through the manifest, so a missing intent filter shows up here
        // as a NullPointerException.
        String name = packages.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.name;
        // The cast is unchecked. An activity that is not a Fate fails with ClassCastException on
        // the next line.
        ActivityController<Fate> controller = Robolectric.buildActivity((Class<Fate>) Class.forName(name), intent).create();
        Fate fate = controller.get();
        // On a device the window reports the focused view; Robolectric's shadow needs to be told.
        shadowOf(fate).setCurrentFocus(fate.getWindow().getDecorView().findFocus());
        // Focus is set after create, once the content view exists, and before the later lifecycle
        // steps that may use it.
        return controller.start().postCreate(null).resume().visible();
    }

    /** What the plugin sent Unity, as "object.method(text)". */
    static List<String> unityMessages() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer")) {
            // The messages come in the order they were logged, and include everything sent earlier
            // in the same test.
            messages.add(item.msg);
        }
        return messages;
    }
}
