package com.obvinia.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Holds excluded files, folders and packages in three lists, persisted to the "exclusions"
 * preferences as one entry per path whose value names its kind.
 */
public class ExclusionList {
    private static final String TAG = "b";
    private final Vector<String> files = new Vector<>();
    private final Vector<String> folders = new Vector<>();
    private final Vector<String> packages = new Vector<>();

    private void clearAll() {
        synchronized (this) {
            this.files.clear();
            this.folders.clear();
            this.packages.clear();
        }
    }

    /**
     * Writes each distinct path once as a preference key with the kind as its value, so duplicates
     * in the list collapse to a single entry.
     */
    private void writeEntries(SharedPreferences.Editor editor, Vector<String> vector, String key) {
        List<String> list = new ArrayList();
        for (String str : vector) {
            // A path present in two lists is written twice under the same key; the later call
            // wins, so on reload it lands only in the list saved last.
            if (!list.contains(str)) {
                editor.putString(str, key);
                list.add(str);
            }
        }
        list.clear();
    }

    /**
     * Kind 0 is files, 1 folders, 2 packages; any other kind is ignored without error. Duplicates
     * are appended as-is.
     */
    public void addEntry(int i, String str) {
        Vector vector = null;
        switch (i) {
            case 0:
                vector = this.files;
                break;
            case 1:
                vector = this.folders;
                break;
            case 2:
                vector = this.packages;
                break;
        }
        if (vector != null) {
            synchronized (vector) {
                vector.add(str);
            }
        }
    }

    /**
     * Vector.toArray locks the list itself, so this copy is consistent with addEntry and
     * removeEntry, which lock the same list.
     */
    public String[] getFilesArray() {
        return (String[]) this.files.toArray(new String[0]);
    }

    /**
     * Returns a snapshot copy, so callers can iterate while other threads edit the list.
     */
    public Vector<String> getFiles() {
        Vector<String> vector = new Vector();
        synchronized (this.files) {
            vector.addAll(this.files);
        }
        return vector;
    }

    public String[] getFoldersArray() {
        return (String[]) this.folders.toArray(new String[0]);
    }

    public Vector<String> getFolders() {
        Vector<String> vector = new Vector();
        synchronized (this.folders) {
            vector.addAll(this.folders);
        }
        return vector;
    }

    public String[] getPackagesArray() {
        return (String[]) this.packages.toArray(new String[0]);
    }

    public Vector<String> getPackages() {
        Vector<String> vector = new Vector();
        synchronized (this.packages) {
            vector.addAll(this.packages);
        }
        return vector;
    }

    public boolean isFolderExcluded(String str) {
        return this.folders.contains(str);
    }

    /**
     * Replaces all three lists with what is stored; an unknown kind value is logged and dropped.
     */
    public void load(Context context) {
        synchronized (this) {
            try {
                SharedPreferences sharedPreferences = context.getSharedPreferences("exclusions", 0);
                Map<String, ?> hashMap = sharedPreferences.getAll();
                // Cleared only after getAll succeeds, so a failing context leaves the earlier
                // lists intact.
                clearAll();
                for (Map.Entry entry : hashMap.entrySet()) {
                    String str = (String) entry.getKey();
                    // A non-string value throws ClassCastException, which stops the loop and
                    // leaves the lists partly filled.
                    String str2 = (String) entry.getValue();
                    if (str2.equals("file")) {
                        this.files.add(str);
                    } else if (str2.equals("folder")) {
                        this.folders.add(str);
                    } else if (str2.equals("package")) {
                        this.packages.add(str);
                    } else {
                        Log.e(TAG, "Exclusion type: " + str2 + " object: " + str);
                    }
                }
            } catch (NullPointerException e) {
                Log.e(TAG, e.getMessage() + " - " + e.toString());
            } catch (ClassCastException e2) {
                Log.e(TAG, e2.getMessage() + " - " + e2.toString());
            }
        }
    }

    /**
     * Same kind codes as addEntry; removes only the first matching occurrence.
     */
    public void removeEntry(int i, String str) {
        Vector vector = null;
        switch (i) {
            case 0:
                vector = this.files;
                break;
            case 1:
                vector = this.folders;
                break;
            case 2:
                vector = this.packages;
                break;
        }
        if (vector != null) {
            synchronized (vector) {
                vector.remove(str);
            }
        }
    }

    /**
     * Clearing first means paths removed since the last save are deleted from storage, not left
     * behind.
     */
    public void save(Context context) {
        try {
            SharedPreferences.Editor edit = context.getSharedPreferences("exclusions", 0).edit();
            edit.clear();
            synchronized (this.files) {
                writeEntries(edit, this.files, "file");
            }
            synchronized (this.folders) {
                writeEntries(edit, this.folders, "folder");
            }
            synchronized (this.packages) {
                writeEntries(edit, this.packages, "package");
            }
            // commit writes synchronously, so the stored list is complete when this returns.
            edit.commit();
        } catch (NullPointerException e) {
            Log.e(TAG, e.getMessage() + " - " + e.toString());
        } catch (NumberFormatException e2) {
            Log.e(TAG, e2.getMessage() + " - " + e2.toString());
        }
    }
}
