/*
 * Watches a directory tree by keeping one FileObserver per folder in a map keyed by path, because
 * each FileObserver covers a single directory. startWatching walks the tree from the root and
 * registers every folder, root included, through SubFolderObserver instances. It does not call the
 * superclass version. Child observers add a watcher when a subfolder is created and drop their own
 * when their folder is deleted. All events go to one listener as masked event codes with a full
 * File.
 */
package com.obvinia.android.service;

import android.os.FileObserver;
import android.util.Log;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

/**
 * A Recursive File Observer that watches for changes in the specified directory
 * and all its sub-directories.
 */
public class RecursiveFileObserver extends FileObserver {
	public static final String TAG = RecursiveFileObserver.class.toString();
	public static interface FileEventListener {
		void onFileEvent(int event, File file);
	}
	private FileEventListener listener;
	private String path;
	private int mask;
	private final Map<String, FileObserver> observers = new HashMap<String, FileObserver>();

	public RecursiveFileObserver(String path, int mask, FileEventListener listener) {
		super(path, mask);
		this.path = path;
		// CREATE and DELETE_SELF are added only to the mask given to child observers, so new
		// subfolders and deletions are seen even if the caller's mask omits them. The superclass
		// gets the caller's mask unchanged.
		this.mask = mask | FileObserver.CREATE | FileObserver.DELETE_SELF;
		this.listener = listener;
	}

	private void dispatchEvent(int event, File file) {
		if (listener != null) {
			// Masking with ALL_EVENTS strips flag bits outside the event range, such as the
			// directory flag, before the listener sees the code.
			listener.onFileEvent(event & FileObserver.ALL_EVENTS, file);
		}
	}
	
	@Override
	public void onEvent(int event, String filePart) {
		final File file = filePart == null ? new File(path) : new File(path, filePart);
		dispatchEvent(event, file);
	}
	
	/**
	 * Replacing an existing entry keeps a folder from being watched twice. The lock is needed
	 * because this runs both from startWatching and from observer event threads.
	 */
	private void watchFolder(String folder) {
		synchronized (observers) {
			FileObserver prevObserver = observers.remove(folder);
			if (prevObserver != null) {
				prevObserver.stopWatching();
			}
			final FileObserver observer = new SubFolderObserver(folder, mask);
			observer.startWatching();
			observers.put(folder, observer);
		}
	}
	
	private void unwatchFolder(String folder) {
		synchronized (observers) {
			FileObserver observer = observers.remove(folder);
			if (observer != null) {
				Log.d(TAG, "Start watching folder: " + folder);
				observer.stopWatching();
			}
		}
	}

	private boolean isWatchableFolder(File folder) {
		if (folder.isDirectory()) {
			String folderName = folder.getName();
			return !(folderName.equals(".") || folderName.equals(".."));
		}
		return false;
	}
	
	private class SubFolderObserver extends FileObserver {
		private String path;
		
		public SubFolderObserver(String path, int mask) {
			super(path, mask);
			this.path = path;
		}
		
		@Override
		public void onEvent(int event, String filePart) {
			final File file = filePart == null ? new File(path) : new File(path, filePart);
			// The switch uses the masked code, so an event carrying extra flag bits still matches
			// CREATE or DELETE_SELF.
			switch (event & FileObserver.ALL_EVENTS) {
				case FileObserver.CREATE:
					if (isWatchableFolder(file)) {
						watchFolder(file.getAbsolutePath());
					}
					break;
				case FileObserver.DELETE_SELF:
					// Removes this observer by its own path. The event is still forwarded below.
					unwatchFolder(path);
					break;
			}
			dispatchEvent(event, file);
		}
	}
	
	@Override
	public void startWatching() {
		// An explicit stack walks the tree depth-first without recursion, so deep trees cannot
		// overflow the call stack. listFiles returns null for unreadable folders, which are then
		// skipped.
		final Stack<String> foldersToProcess = new Stack<String>();
		foldersToProcess.push(path);
		while (!foldersToProcess.empty()) {
			final String currentFolder = foldersToProcess.pop();
			watchFolder(currentFolder);
			File folder = new File(currentFolder);
			File[] files = folder.listFiles();
			if (files != null) {
				for (File file: files) {
					if (isWatchableFolder(file)) {
						Log.d(TAG, "Start watching folder: " + file.getAbsolutePath());
						foldersToProcess.push(file.getAbsolutePath());
					}
				}
			}
		}
	}
	
	@Override
	public void stopWatching() {
		synchronized (observers) {
			for (FileObserver observer: observers.values()) {
				observer.stopWatching();
			}
			observers.clear();
		}
	}
}
