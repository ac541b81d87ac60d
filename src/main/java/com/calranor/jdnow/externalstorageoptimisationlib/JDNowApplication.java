/*
 * Clears the app's downloaded song and avatar folders under its internal files directory each time
 * the application starts. onCreate builds each folder path from getFilesDirPath, logs the folder
 * tree, deletes it with deleteRecursively, then logs again. Once deletion succeeds, the second
 * listing only reports that the folder does not exist.
 */
package com.calranor.jdnow.externalstorageoptimisationlib;

import android.util.Log;

import java.io.File;
import java.util.Locale;

import base.BaseApplication;

public class JDNowApplication extends BaseApplication {

    private String tag= "JDNowApplication";
    /**
     * Deletes children depth-first, then the directory itself. Returns false for a missing path or
     * a plain file. The child results are ignored, so the return value comes only from the final
     * delete, which fails if any child was left behind.
     */
    private boolean deleteRecursively(File file) {
        if ((!file.exists()) || (!file.isDirectory())){
            Log.d(tag,"files dir does not exist "  );
            return false;
        }
        File [] files = file.listFiles();
        for (File f : files){
            if(f.isDirectory())
                deleteRecursively(f);
            else
                f.delete();
        }
        return file.delete();
    }


    /**
     * Recurses only into subdirectories and logs once per directory visited; plain files are never
     * visited on their own.
     */
    private void listDirectoryRecursively(File file) {
        if ((!file.exists()) || (!file.isDirectory())){
            Log.d(tag," listDirectoryRecursively files dir does not exist "  );
            return;
        }
        File [] files = file.listFiles();
        Log.d(tag,"files dir " + files.toString() );
        for (File f : files){
            if(f.isDirectory())
                listDirectoryRecursively(f);
        }
    }

    public String getAvatarDataPath(){
        // Locale.ENGLISH keeps the formatting independent of the device locale. If the files
        // directory is P, the result is P/avatars, just as the song path is P/dlc.
        String avatarDataPath = String.format(Locale.ENGLISH, "%s/avatars", getFilesDirPath());
        Log.d(tag, "avatarDataPath " + avatarDataPath);

        return avatarDataPath;
    }

    public String getFilesDirPath(){
        File appFilesDir = this.getFilesDir();
        return appFilesDir.getAbsolutePath();
    }

    public  String getSongDataPath(){
        String songDataPath = String.format(Locale.ENGLISH, "%s/dlc", getFilesDirPath());
        Log.d(tag, "songDataPath " + songDataPath);

        return songDataPath;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        //Clean Songs
        File songDataDir = new File(getSongDataPath());

        Log.d(tag, "Before deleting  Song data file list ");
        listDirectoryRecursively(songDataDir);

        deleteRecursively(songDataDir);
        Log.d(tag, "After deleting  Song data file list ");


        listDirectoryRecursively(songDataDir);


        //Clean Avatars
        File avatarDataDir = new File( getAvatarDataPath());

        Log.d(tag, "Before deleting  Avatars data file list ");
        listDirectoryRecursively(avatarDataDir);

        deleteRecursively(avatarDataDir);
        Log.d(tag, "After deleting  Avatars data file list " );


        listDirectoryRecursively(avatarDataDir);
    }


}
