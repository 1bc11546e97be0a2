package com.galvetia.fate.support;

import static com.galvetia.fate.support.Host.launch;
import static com.galvetia.fate.support.Host.launcherIntent;
import static com.galvetia.fate.support.Host.unityMessages;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FateTest {

    /**
     * Equality checks compare the whole mask, so one missing or extra flag fails them.
     */
    private static final int IMMERSIVE_STICKY = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void startLaunchesFateInItsApplicationWithAnEmptyShaderDir() throws Exception {
        // A file is put in the shader dir first, so the test can show that launching empties the
        // dir without removing it.
        File shader = new File(app.getExternalFilesDir(null), "shader");
        shader.mkdirs();
        File cached = new File(shader, "cached.bin");
        Files.write(cached.toPath(), new byte[] {1, 2, 3});

        ActivityController<Fate> fate = launch(launcherIntent());

        assertTrue(app instanceof FateApplication);
        assertSame(fate.get(), UnityPlayer.currentActivity);
        assertFalse(cached.exists());
        assertTrue(shader.isDirectory());
    }

    @Test
    public void intentsKeepTheNotificationDbidAndHandUrlsToUnity() throws Exception {
        Intent tap = new Intent(app, Fate.class).putExtra("dbid", 42);
        ActivityController<Fate> controller = launch(tap);
        Fate fate = controller.get();
        // The dbid extra of the launching intent is kept until it is reset, which sets it to -1.
        assertEquals(42, fate.GetPressedLocalNotifDBID());
        fate.ResetPressedLocalNotifDBID();
        assertEquals(-1, fate.GetPressedLocalNotifDBID());

        // A new intent with a dbid sets it again.
        controller.newIntent(tap);
        assertEquals(42, fate.GetPressedLocalNotifDBID());

        Intent url = new Intent(Intent.ACTION_VIEW, Uri.parse("fate://gift?code=7"));
        assertEquals(Fate.class.getName(),
                app.getPackageManager().resolveActivity(url, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.name);
        controller.newIntent(url);
        // An intent without a dbid sets it back to -1, even over the 42 set just before.
        assertEquals(-1, fate.GetPressedLocalNotifDBID());
        assertTrue(unityMessages().contains("zPluginRelay.HandleCustomURL(fate://gift?code=7)"));
    }

    @Test
    public void theFocusedViewGoesImmersiveOnFocusAndOnSystemUiChanges() throws Exception {
        ActivityController<Fate> controller = launch(launcherIntent());
        View focused = controller.get().getCurrentFocus();
        assertEquals(IMMERSIVE_STICKY, focused.getSystemUiVisibility());

        // The flags are cleared first, so the check shows they were applied again and did not just
        // survive.
        focused.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        controller.windowFocusChanged(true);
        assertEquals(IMMERSIVE_STICKY, focused.getSystemUiVisibility());

        focused.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        // This stands for the system showing its bars, which has to push the view back to
        // immersive.
        controller.get().getWindow().getDecorView().dispatchSystemUiVisibilityChanged(View.SYSTEM_UI_FLAG_VISIBLE);
        assertEquals(IMMERSIVE_STICKY, focused.getSystemUiVisibility());

        // With no view holding focus, the window's decor view takes the flags.
        View decor = controller.get().getWindow().getDecorView();
        decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        shadowOf(controller.get()).setCurrentFocus(null);
        controller.windowFocusChanged(true);
        assertEquals(IMMERSIVE_STICKY, decor.getSystemUiVisibility());
    }

    @Test
    public void updateVersionSendsUnityTheManifestsVersion() throws Exception {
        launch(launcherIntent()).get().UpdateVersion();

        // The messages arrive in this order, and the version string is the name followed by the
        // code in brackets.
        assertEquals(Arrays.asList("zPluginRelay.SetVersionString(1.0 (1))", "zPluginRelay.SetBuildNumber(1)"),
                unityMessages());
    }

    @Test
    public void internetIsReachableWhileANetworkConnects() throws Exception {
        Fate fate = launch(launcherIntent()).get();
        ShadowConnectivityManager connectivity =
                shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));

        // A network that is still connecting counts as reachable. No active network counts as
        // unreachable.
        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTING,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTING));
        assertTrue(fate.IsInternetReachable());

        connectivity.setActiveNetworkInfo(null);
        assertFalse(fate.IsInternetReachable());
    }

    @Test
    public void mailGoesThroughAChooserWithTheImageAndFilesAsStreams() throws Exception {
        Fate fate = launch(launcherIntent()).get();

        fate.EmailSendWithImageAndFiles("to@example.com", "bcc@example.com", "Report", "Hello",
                "/data/shot.png", 0f, new String[] {"/data/log.txt"}, null, null);
        Intent mail = chosenMail(fate);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        assertEquals("to@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("bcc@example.com", mail.getStringArrayExtra(Intent.EXTRA_BCC)[0]);
        assertEquals("Report", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Hello", mail.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(Arrays.asList(Uri.parse("file:///data/shot.png"), Uri.parse("file:///data/log.txt")),
                mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM));

        // A null file array leaves only the image as a stream.
        fate.EmailSendWithImageAndFiles("to@example.com", "", "Report", "Hello", "/data/shot.png", 0f, null, null, null);
        assertEquals(Arrays.asList(Uri.parse("file:///data/shot.png")),
                chosenMail(fate).getParcelableArrayListExtra(Intent.EXTRA_STREAM));
    }

    private static Intent chosenMail(Fate fate) {
        // The mail is wrapped in a chooser, and the real send intent is its EXTRA_INTENT.
        Intent chooser = shadowOf(fate).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void editUserConfigSavesOnOkOnly() throws Exception {
        Fate fate = launch(launcherIntent()).get();
        File config = new File(app.getFilesDir(), "user.cfg");
        // The trailing newline shows that the dialog loads the file verbatim.
        Files.write(config.toPath(), "volume=3\n".getBytes());

        fate.EditUserConfig(config.getPath(), "OnConfigSaved");
        assertEquals("volume=3\n", field().getText().toString());
        field().setText("volume=5");
        click(DialogInterface.BUTTON_POSITIVE);
        // The field text is written as it is, with no newline added.
        assertEquals("volume=5", new String(Files.readAllBytes(config.toPath())));
        // The callback name becomes a method on zPluginRelay, with an empty message.
        assertTrue(unityMessages().contains("zPluginRelay.OnConfigSaved()"));

        fate.EditUserConfig(config.getPath(), "OnConfigSaved");
        field().setText("volume=9");
        click(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("volume=5", new String(Files.readAllBytes(config.toPath())));

        // A missing file opens the dialog with an empty field instead of failing.
        fate.EditUserConfig(new File(app.getFilesDir(), "missing.cfg").getPath(), "OnConfigSaved");
        assertEquals("", field().getText().toString());
    }

    private static EditText field() {
        // The dialog's own view is the text field itself.
        return (EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
    }

    private static void click(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        // The click handlers post work to the main looper, so it is idled before the file and
        // messages are checked.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void rotationFollowsTheAccelerometerSetting() throws Exception {
        Fate fate = launch(launcherIntent()).get();

        // 1 means rotation on and 0 means off.
        Settings.System.putInt(fate.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
        assertTrue(fate.isRotationOn());

        Settings.System.putInt(fate.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
        assertFalse(fate.isRotationOn());
    }
}
