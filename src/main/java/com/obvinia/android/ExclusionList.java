/*
 * Holds three in-memory lists of excluded entries (files, folders and packages) and mirrors them
 * to the private SharedPreferences file "exclusions". In that file each key is a path and its
 * value names the kind: "file", "folder" or "package". Callers change the lists with addEntry and
 * removeEntry, which pick a list from an int kind of 0, 1 or 2, and read them through copies or
 * arrays. load and save move the lists to and from storage. load and clearAll lock on the whole
 * object, while edits, reads and save lock on each list separately.
 */
package com.obvinia.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class ExclusionList {
    private static final String TAG = ExclusionList.class.getSimpleName();
    /**
     * Vector methods lock on the Vector itself, so the synchronized blocks on one list below share
     * that lock with calls such as contains and toArray.
     */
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
     * Puts each distinct path once with the given kind, checking earlier puts by a linear scan, so
     * ["a", "a", "b"] writes a and b. Because the path is the key, a path present in two lists
     * keeps only the kind written last, and save writes packages last.
     */
    private void writeEntries(SharedPreferences.Editor editor, Vector<String> paths, String kind) {
        List<String> written = new ArrayList<>();
        for (String path : paths) {
            if (!written.contains(path)) {
                editor.putString(path, kind);
                written.add(path);
            }
        }
        written.clear();
    }

    /**
     * Any kind other than 0, 1 or 2 leaves list null and the call does nothing. The same path can
     * be added twice, and save writes it only once.
     */
    public void addEntry(int kind, String path) {
        Vector<String> list = null;
        switch (kind) {
            case 0:
                list = this.files;
                break;
            case 1:
                list = this.folders;
                break;
            case 2:
                list = this.packages;
                break;
        }
        if (list != null) {
            synchronized (list) {
                list.add(path);
            }
        }
    }

    public String[] getFilesArray() {
        return this.files.toArray(new String[0]);
    }

    public Vector<String> getFiles() {
        Vector<String> copy = new Vector<>();
        synchronized (this.files) {
            copy.addAll(this.files);
        }
        return copy;
    }

    public String[] getFoldersArray() {
        return this.folders.toArray(new String[0]);
    }

    public Vector<String> getFolders() {
        Vector<String> copy = new Vector<>();
        synchronized (this.folders) {
            copy.addAll(this.folders);
        }
        return copy;
    }

    public String[] getPackagesArray() {
        return this.packages.toArray(new String[0]);
    }

    public Vector<String> getPackages() {
        Vector<String> copy = new Vector<>();
        synchronized (this.packages) {
            copy.addAll(this.packages);
        }
        return copy;
    }

    /**
     * Matches the exact string only, so a path inside an excluded folder is not reported here.
     */
    public boolean isFolderExcluded(String path) {
        return this.folders.contains(path);
    }

    public void load(Context context) {
        synchronized (this) {
            try {
                SharedPreferences sharedPreferences = context.getSharedPreferences("exclusions", Context.MODE_PRIVATE);
                Map<String, ?> stored = sharedPreferences.getAll();
                // Replaces rather than merges, so anything added since the last save is dropped.
                clearAll();
                for (Map.Entry<String, ?> entry : stored.entrySet()) {
                    String path = entry.getKey();
                    // A stored value that is not a String throws ClassCastException, and a null
                    // one throws NullPointerException at equals. Both end the loop and are logged
                    // below, leaving the lists with only the entries read before it.
                    String kind = (String) entry.getValue();
                    if (kind.equals("file")) {
                        this.files.add(path);
                    } else if (kind.equals("folder")) {
                        this.folders.add(path);
                    } else if (kind.equals("package")) {
                        this.packages.add(path);
                    } else {
                        // Unknown kinds are logged and skipped without stopping the load.
                        Log.e(TAG, "Exclusion type: " + kind + " object: " + path);
                    }
                }
            } catch (NullPointerException e) {
                Log.e(TAG, e.getMessage() + " - " + e.toString());
            } catch (ClassCastException e) {
                Log.e(TAG, e.getMessage() + " - " + e.toString());
            }
        }
    }

    public void removeEntry(int kind, String path) {
        Vector<String> list = null;
        switch (kind) {
            case 0:
                list = this.files;
                break;
            case 1:
                list = this.folders;
                break;
            case 2:
                list = this.packages;
                break;
        }
        if (list != null) {
            synchronized (list) {
                list.remove(path);
            }
        }
    }

    public void save(Context context) {
        try {
            SharedPreferences.Editor edit = context.getSharedPreferences("exclusions", Context.MODE_PRIVATE).edit();
            // Clearing the store first means entries removed from the lists also vanish from
            // storage; the clear is applied at commit before the puts.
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
            // commit writes synchronously on the calling thread.
            edit.commit();
        } catch (NullPointerException e) {
            Log.e(TAG, e.getMessage() + " - " + e.toString());
        } catch (NumberFormatException e) {
            Log.e(TAG, e.getMessage() + " - " + e.toString());
        }
    }
}
