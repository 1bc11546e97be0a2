/*
 * Activity that hosts the Unity player and exposes device services the game calls: fullscreen
 * immersive mode, intent handling, email, a config editor, connectivity and local notifications.
 * Immersive mode is reapplied whenever the window regains focus or the system bars change
 * visibility, because the system can show the bars again. Each intent, at launch or arriving
 * later, is read for a "dbid" extra and a data URI; the URI is forwarded to Unity, and the id is
 * stored for the game to poll and then reset. Notifications run in a loop: notificationCreate sets
 * an alarm that reaches NotificationAlarmReceiver, and tapping the posted notification reopens
 * this activity with the same "dbid".
 */
package com.galvetia.fate.support;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import androidx.core.app.NotificationManagerCompat;

import com.prime31.UnityPlayerActivity;
import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;

public class Fate extends UnityPlayerActivity {

    /**
     * Holds the id of the local notification whose tap opened or resumed the activity, or -1 for
     * none; HandleIntent writes it and the game reads and clears it through the two accessors
     * below.
     */
    private int PressedLocalNotifDBID = -1;

    protected void onCreate(Bundle data)
    {
        // This runs before super.onCreate, so the files are deleted before the superclass sets up
        // the player.
        clearShaderDir(); // clear out our shader directory so it is rebuilt each time


        super.onCreate(data);
        Log.d("Unity","activity onCreate");

        // This covers the launching intent; intents delivered to a running instance take the
        // onNewIntent path instead.
        HandleIntent(getIntent());

        initUiVisibilityChangeListener();
    }
    protected void onStart()
    {
        super.onStart();
    }
    protected void onStop()
    {
        super.onStop();
    }

    public void onPause()
    {
        super.onPause();
    }
    public void onResume()
    {
        super.onResume();
    }


    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Only gaining focus triggers the call, for example when a dialog closes or the app
        // returns to the front, since the system may have shown the bars in the meantime.
        if (hasFocus)
        {
            this.enableImmersiveSticky();
        }
    }

    @TargetApi(19)
    public void enableImmersiveSticky()
    {
        // IMMERSIVE_STICKY exists from API 19, so older devices keep the default system UI and
        // this method does nothing there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // getCurrentFocus() is null when no view has focus, and the decor view then
                    // takes the flags. They are set from the UI thread because callers such as the
                    // visibility listener and the dialog buttons may run elsewhere.
                    View focus = getCurrentFocus();
                    (focus != null ? focus : getWindow().getDecorView()).setSystemUiVisibility((
                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY));
                }
            });
        }
    }



    protected void onDestroy ()
    {
        super.onDestroy();
    } // onDestroy



    @TargetApi(11)
    protected void initUiVisibilityChangeListener()
    {
        // The listener calls enableImmersiveSticky on every visibility change, so bars that appear
        // are hidden again. Any exception is swallowed, and the flags are then refreshed only when
        // the window regains focus.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            try {
                getWindow()
                        .getDecorView()
                        .setOnSystemUiVisibilityChangeListener(
                                new View.OnSystemUiVisibilityChangeListener() {
                                    @Override
                                    public void onSystemUiVisibilityChange(int visibility) {
                                        enableImmersiveSticky();
                                    }
                                });
            } catch (Exception e) {
                // Do nothing
            }
        }
    }

    /**
     * The value stays until ResetPressedLocalNotifDBID or the next intent, so the game can read it
     * more than once.
     */
    public int GetPressedLocalNotifDBID()
    {
        return PressedLocalNotifDBID;
    }

    public void ResetPressedLocalNotifDBID()
    {
        PressedLocalNotifDBID = -1;
    }


    public void UpdateVersion()
    {

        // This gives "versionName (versionCode)", or "(unknown)" when the package lookup fails.
        String final_v_str = ((FateApplication)getApplication()).GetVersionString();

        Log.d("Unity","version: " + final_v_str);

        // Two separate messages reach the "zPluginRelay" object, one with the display string and
        // one with the bare build number ("-1" on failure).
        UnityPlayer.UnitySendMessage("zPluginRelay", "SetVersionString", final_v_str);
        UnityPlayer.UnitySendMessage("zPluginRelay", "SetBuildNumber", ((FateApplication)getApplication()).GetBuildNumberString());
    }


    @Override
    public void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // Notification taps carry CLEAR_TOP | SINGLE_TOP, so when this activity is already on top
        // they arrive here and replace the stored id.
        HandleIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    } // onActivityResult


    protected void HandleIntent(Intent intent)
    {
        // Every new intent overwrites the pressed id, -1 when it carries no "dbid".
        if (intent == null) return;

        Bundle extras = intent.getExtras();
        if (extras == null)
        {
            PressedLocalNotifDBID = -1;
        }
        else
        {
            PressedLocalNotifDBID = extras.getInt("dbid", -1);
        }

        // A data URI, such as a custom-scheme link, is passed to the game as a string through
        // HandleCustomURL. One intent can set the id and forward a URI.
        Uri urldata = intent.getData();
        if (urldata != null)
        {
            Log.d("Fate", "   handle intent--->URI: " + urldata.toString());

            UnityPlayer.UnitySendMessage("zPluginRelay", "HandleCustomURL", urldata.toString());
        }

    } // HandleIntent



    /**
     * Deletes the entries directly inside the "shader" folder under the app's external files
     * directory, but keeps the folder itself. Any failure ends the method silently, including when
     * no external files directory is available.
     */
    protected void clearShaderDir()
    {
        try {
            File exDir = getExternalFilesDir(null);
            if ((false == exDir.exists()) || (false == exDir.isDirectory())) return;

            // Only the name is tested here, because the dir checks look at the parent folder,
            // which does exist.
            File[] shaderDirList = exDir.listFiles(new FilenameFilter() {
                public boolean accept(File dir, String name) {
                    return ((dir.exists()) && (dir.isDirectory()) && (name.equals("shader")));
                }
            });

            // The method goes on only when there is exactly one match. If "shader" is a plain
            // file, listFiles below returns null and nothing is deleted.
            if ((shaderDirList == null) || (shaderDirList.length != 1)) return;

            // The filter checks whether the parent folder can be written, not each entry, so it
            // accepts every entry or none.
            File[] shaderDirFiles = shaderDirList[0].listFiles(new FilenameFilter() {

                public boolean accept(File dir, String name) {
                    return ((dir.exists()) && (dir.canWrite()));
                }
            });

            if (shaderDirFiles != null) {
                for (int cf = 0; cf < shaderDirFiles.length; cf++) {
                    // The boolean result of delete is not checked, and File.delete does not remove
                    // a subdirectory that still has content.
                    shaderDirFiles[cf].delete();
                }
            }
        } catch(Exception e){
        }

    } // clearShaderDir

    /**
     * Returns true while a network is connected or still connecting; it shows that a link exists,
     * not that a given host answers.
     */
    public boolean IsInternetReachable()
    {
        ConnectivityManager connMgr = (ConnectivityManager)
                getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnectedOrConnecting());
    }


    /**
     * Returns true as soon as the chooser is started, not when mail is sent. The image path is
     * always the first attachment, followed by each entry of files in order; a null files array
     * attaches only the image.
     */
    public Boolean EmailSendWithImageAndFiles(String to_str, String bcc_str, String subject_str, String msg_str, String img_str, float estimated_file_size, String[] files, String filename, String filecontents)
    {
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);

        emailIntent.setType("text/html");
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { to_str });
        emailIntent.putExtra(android.content.Intent.EXTRA_BCC, new String[] { bcc_str });
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject_str);
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, msg_str);

        ArrayList<Uri> uris = new ArrayList<Uri>();
        //convert from paths to Android files
        uris.add(Uri.fromFile(new File(img_str)));

        if (files != null)
        {
            for (String file : files)
            {
                File fileIn = new File(file);
                Uri u = Uri.fromFile(fileIn);
                uris.add(u);
            }
        }

        emailIntent.putParcelableArrayListExtra(android.content.Intent.EXTRA_STREAM, uris);

        startActivity(Intent.createChooser(emailIntent, "Send Email"));

        return true;
    }


    /**
     * Returns true at once, because the dialog is built later on the UI thread; the game only
     * learns of a save through the message named by saved_method.
     */
    public Boolean EditUserConfig(final String filename, final String saved_method){

        final Fate parent = this;
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder alert = new AlertDialog.Builder(parent);
                alert.setTitle("Edit Config");
                alert.setMessage("Edit user configuration");
                final EditText input = new EditText(parent);
                // If the file does not exist the editor starts empty. If reading fails partway,
                // the error is logged and the text read so far is still shown. Each line gets a
                // trailing '\n', so a file without a final newline gains one when saved.
                final File file = new File(filename);
                if (file.exists()) {
                    StringBuilder text = new StringBuilder();
                    try {
                        BufferedReader br = new BufferedReader(new FileReader(file));
                        String line;
                        while ((line = br.readLine()) != null) {
                            text.append(line);
                            text.append('\n');
                        }
                        br.close();
                    } catch (IOException e) {
                        Log.e("rbrown", "Error loading user config from file: " + e.getMessage());
                    }
                    input.setText(text);
                }
                alert.setView(input);
                alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Log.e("rbrown", "OK clicked, saving file");
                        try {
                            // The text is written to filename + ".new" and then renamed over the
                            // original, so the original file is not truncated while the new text
                            // is written. The message to the game is sent only if no exception was
                            // thrown.
                            File tempFile = new File(filename + ".new");
                            FileWriter out = new FileWriter(tempFile);
                            BufferedWriter writer = new BufferedWriter(out);
                            writer.write(input.getText().toString());
                            writer.close();
                            tempFile.renameTo(file);
                            UnityPlayer.UnitySendMessage("zPluginRelay", saved_method, "");
                        } catch (Exception e) {
                            Log.e("rbrown", "Error writing user config to file: " + e.getMessage());
                        }
                        // Both buttons reapply immersive mode when the dialog closes.
                        enableImmersiveSticky();
                    }
                });

                alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        enableImmersiveSticky();
                    }
                });
                Dialog dialog = alert.create();
                // Copying the dialog's window attributes keeps its other settings and changes only
                // the width and height, so the dialog fills the screen.
                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                lp.copyFrom(dialog.getWindow().getAttributes());
                lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                lp.height = WindowManager.LayoutParams.MATCH_PARENT;
                dialog.show();
                dialog.getWindow().setAttributes(lp);
            }
        });
        return true;
    }

    /**
     * Reads the system auto-rotate setting. If the setting is missing it defaults to 0, which
     * gives false.
     */
    protected boolean isRotationOn() {
        // check rotation setting
        int rotation = Settings.System.getInt(getContentResolver(),
                Settings.System.ACCELEROMETER_ROTATION, 0);

        if(rotation == 1){
            return true;
        }

        return false;
    }


    /**
     * delay is in seconds. dbid is the PendingIntent request code and FLAG_UPDATE_CURRENT updates
     * the extras, so a second call with the same dbid replaces the earlier alarm. For example, two
     * calls with dbid 7 leave one alarm that carries the later title.
     */
    public void notificationCreate(String title, float delay, int dbid)
    {
        Intent intent = new Intent(this, NotificationAlarmReceiver.class);
        intent.putExtra("message", title);
        intent.putExtra("dbid", dbid);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, dbid, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarm = (AlarmManager)getSystemService(Context.ALARM_SERVICE);

        // Milliseconds on the elapsed-realtime clock. For example, a delay of 2.5 gives now + 2500
        // ms. The alarm wakes the device and survives clock changes.
        long triggerAtMillis = (long)(SystemClock.elapsedRealtime() + delay * 1000.0f);
        alarm.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAtMillis, pendingIntent);
    }

    /**
     * Reports whether the user has blocked this app's notifications.
     */
    public boolean AreNotificationsEnabled()
    {
        return NotificationManagerCompat.from(getApplicationContext()).areNotificationsEnabled();
    }

    /**
     * Removes notifications already posted. Alarms set by notificationCreate stay pending and
     * still post later.
     */
    public void notificationClearAll()
    {
        NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }


    /**
     * These are implemented in native code; calling them before the library that defines them is
     * loaded throws UnsatisfiedLinkError.
     */
    public native void FAppWillResignActive();
    public native void FAppDidBecomeActive();
}
