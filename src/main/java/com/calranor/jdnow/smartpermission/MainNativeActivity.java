/*
 * Unity player activity that lets Unity script ask for runtime permissions, check them, read a
 * stored unique id and query free internal storage. Small integer codes map to Android permissions
 * in three matching if-chains (askPermission, onRequestPermissionsResult, HasPermissionGranted),
 * and a code outside 1 to 5 is ignored or treated as not granted. Permission outcomes go back to
 * the Unity game object named "MainNativeActivity" through UnitySendMessage. A GoogleApiClient
 * built in onCreate is connected in onStart and disconnected in onStop, and the location settings
 * check in askForGPS runs on that client.
 */
package com.calranor.jdnow.smartpermission;

import android.Manifest;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.PermissionChecker;

import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.File;

public class MainNativeActivity extends UnityPlayerActivity {

    private String TAG = "SMARTPERMISSION";
    // Local SharePreference to store deviceId unique.
    private static final String PREFS_NAME = "MobileRio";
    /**
     * Key of the unique id inside the "MobileRio" preferences; this class only reads it, and an
     * absent value reads as an empty string.
     */
    private static final String UNIQUE_ID = "rioUniqueId";
    private SharedPreferences preferences;

    /**
     * The same codes serve as Unity's permission selector and as the request code given to
     * requestPermissions, so onRequestPermissionsResult gets the code back and can map it to its
     * permission again.
     */
    private static final Integer LOCATION = 0x1;
    private static final Integer CALL = 0x2;
    private static final Integer WRITE_EXST = 0x3;
    private static final Integer READ_EXST = 0x4;
    private static final Integer CAMERA = 0x5;
    /**
     * Request code for the location settings resolution dialog started in askForGPS.
     */
    private static final Integer GPS_SETTINGS = 0x7;

    private PendingResult<LocationSettingsResult> result;

    private GoogleApiClient client;
    private LocationRequest mLocationRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate so the Unity activity's window exists; clearing
        // FLAG_FULLSCREEN lets the status bar show.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The client is only built here; it is connected and disconnected in onStart and onStop.
        client = new GoogleApiClient.Builder(this).addApi(AppIndex.API).addApi(LocationServices.API).build();

        // create preferences to store custom uniqueId for JdNow
        preferences = getSharedPreferences(PREFS_NAME, 0);
        String qId = preferences.getString(UNIQUE_ID, "");
        Log.d("TAG", "uniqueId is "+qId);
        Log.d("TAG", "onCreate called!");
    }

    // call in untiy to get uniqueId if already present
    public String getUniqueId(){
        return preferences.getString(UNIQUE_ID, "");
    }

    // call in Unity to ask permission
    public void askPermission(int permissionCode)
    {
        Log.d("TAG", " ask Permission code "+permissionCode);
        // The int argument is compared with Integer constants through unboxing, so the values
        // match and not the objects.
        if(permissionCode == LOCATION)
            askForPermission(Manifest.permission.ACCESS_FINE_LOCATION, LOCATION);
        else if(permissionCode == CALL)
            askForPermission(Manifest.permission.CALL_PHONE, CALL);
        else if(permissionCode == WRITE_EXST)
            askForPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, WRITE_EXST);
        else if(permissionCode == READ_EXST)
            askForPermission(Manifest.permission.READ_EXTERNAL_STORAGE, READ_EXST);
        else if(permissionCode == CAMERA)
            askForPermission(Manifest.permission.CAMERA, CAMERA);
    }

    private void askForPermission(String permission, Integer requestCode) {
        // An already granted permission only gets a toast; Unity receives no callback in that
        // case.
        if(HasPermissionGranted(requestCode) == false)
        {
            Log.d("TAG ", " not available");
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    permission))
            {
                ActivityCompat.requestPermissions(this,
                        new String[]{permission},
                        requestCode);
            }
            else
            {
                Log.d("TAG ", "not available asking for permission");
                ActivityCompat.requestPermissions(this,
                        new String[]{permission},
                        requestCode);
            }
        }
        else
        {
            Toast.makeText(this, permission
                    + " is already granted.", Toast.LENGTH_SHORT)
                    .show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        Log.d("TAG ", "onRequestPermissionsResult");
        // The grant state is read again with checkSelfPermission instead of grantResults. Only
        // permissions[0] is looked at, since each request asks for exactly one permission. An
        // empty array, as happens when the request is interrupted, falls into the denied branch.
        if (permissions.length > 0 && ContextCompat.checkSelfPermission(this,permissions[0]) == PackageManager.PERMISSION_GRANTED)
        {
            UnityPlayer.UnitySendMessage("MainNativeActivity","_callback_OnPermissionGranted", "");
            Toast.makeText(this, "Permission granted", Toast.LENGTH_SHORT).show();
        }
        else
        {
            // Stays false for an unknown request code, and also when the system would not show a
            // rationale, so Unity gets the string "true" or "false".
            boolean showRationale = false;
            if(requestCode == LOCATION)
                showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION );
            else if(requestCode == CALL)
                showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CALL_PHONE );
            else if(requestCode == WRITE_EXST)
                showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE );
            else if(requestCode == READ_EXST)
                showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE );
            else if(requestCode == CAMERA)
                showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA );

            UnityPlayer.UnitySendMessage("MainNativeActivity","_callback_OnPermissionDenied", Boolean.toString(showRationale));
            Toast.makeText(this, "Permission denied", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        client.connect();
    }

    @Override
    public void onStop() {
        super.onStop();
        client.disconnect();
    }

    private void askForGPS() {
        Log.d("TAG ", " Ask for GPS called");
        // Without the location permission nothing happens and no callback is made.
        if (HasPermissionGranted(LOCATION)) {
            mLocationRequest = LocationRequest.create();
            mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                    .addLocationRequest(mLocationRequest);
            // setAlwaysShow asks the settings check to offer the dialog even where it might be
            // skipped.
            builder.setAlwaysShow(true);

            result = LocationServices.SettingsApi.checkLocationSettings(client,
                    builder.build());
            result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
                @Override
                public void onResult(LocationSettingsResult result1) {
                    final Status status = result1.getStatus();
                    // Only RESOLUTION_REQUIRED leads to action: the system dialog is started and
                    // its outcome returns under GPS_SETTINGS.
                    if (status.getStatusCode() == LocationSettingsStatusCodes.RESOLUTION_REQUIRED) {
                        try {
                            status.startResolutionForResult(MainNativeActivity.this, GPS_SETTINGS);
                        } catch (IntentSender.SendIntentException e) {
                        }
                    }
                }
            });
        }
    }


    /**
     * Public so Unity can query by the same codes as askPermission; any other code returns false.
     */
    public boolean HasPermissionGranted(int code)
    {
        Log.d("TAG", "HasStoragePermissionGranted called!");

        boolean hasPermission = false;
        if(code == LOCATION)
            hasPermission = checkPermissionGranted(Manifest.permission.ACCESS_FINE_LOCATION);
        else if(code == CALL)
            hasPermission = checkPermissionGranted(Manifest.permission.CALL_PHONE);
        else if(code == WRITE_EXST)
            hasPermission = checkPermissionGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        else if(code == READ_EXST)
            hasPermission = checkPermissionGranted(Manifest.permission.READ_EXTERNAL_STORAGE);
        else if(code == CAMERA)
            hasPermission = checkPermissionGranted(Manifest.permission.CAMERA);

        Log.d("TAG", "Has Permission Granted ? - " + code +" | "+ hasPermission);
        return hasPermission;
    }

    private boolean checkPermissionGranted(String permission)
    {
        boolean isGranted = false;
        // From Android M onward ContextCompat is used. Older versions go through
        // PermissionChecker, which also takes app-op state into account, not just the install-time
        // grant.
        if(isAndroidM()) {
            if (ContextCompat.checkSelfPermission(this, permission)
                    == PackageManager.PERMISSION_GRANTED)
            {
                isGranted = true;
            }
            Log.d("TAG", " Nadroid M checkPermissionGranted - | "+ isGranted);
        }
        else
        {
            int permissionCheck = PermissionChecker.checkSelfPermission(this, permission);
            if(permissionCheck == PackageManager.PERMISSION_GRANTED)
            {
                isGranted = true;
            }
            Log.d("TAG", " Not Android M checkPermissionGranted - | "+ isGranted);
        }

        return isGranted;
    }

    public boolean isAndroidM()
    {
        boolean isM = false;
        // M is API level 23, so 23 and above count as Android M.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            isM = true;
        Log.d("TAG", "Check Is AndroidM - " + Build.VERSION.SDK_INT+" | "+isM);
        return isM;
    }

    public long getFreeSize(){
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getAbsolutePath());
        long blockSize = stat.getBlockSizeLong();
        // totalSize and availableSize are only logged; the return value comes from free blocks
        // alone.
        long totalSize = stat.getBlockCountLong() * blockSize;
        long availableSize = stat.getAvailableBlocksLong() * blockSize;
        // Free bytes are divided by 1024*1024 to give whole mebibytes, truncated. For example,
        // 1,000,000 free blocks of 4096 bytes give 4,096,000,000 bytes, which returns 3906.
        long freeSize = (stat.getFreeBlocksLong() * blockSize)/(1024*1024);
        Log.d("TAG", "totalSize  - " + totalSize + " blockSize " + blockSize + " availableSize "+ availableSize + " freeSize " + freeSize);
        return freeSize;
    }

}
