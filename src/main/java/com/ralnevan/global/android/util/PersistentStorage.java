package com.ralnevan.global.android.util;

import android.content.Context;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Keeps one Serializable object per name in the app's private file of that name.
 */
public final class PersistentStorage {
    public static void save(Context context, String name, Object object) throws IOException {
        // MODE_PRIVATE replaces any earlier file of that name, so each name keeps only the latest
        // object.
        ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(name, Context.MODE_PRIVATE));
        try {
            out.writeObject(object);
        } finally {
            // Closing the object stream also closes the file stream under it.
            out.close();
        }
    }

    /**
     * Returns null when no file of that name exists; a class that no longer loads is an
     * IOException.
     */
    public static Object load(Context context, String name) throws IOException {
        // Checked first so a name that was never saved gives null, not an exception.
        if (!context.getFileStreamPath(name).exists()) {
            return null;
        }
        ObjectInputStream in = new ObjectInputStream(context.openFileInput(name));
        try {
            return in.readObject();
        } catch (ClassNotFoundException e) {
            throw new IOException(e);
        } finally {
            in.close();
        }
    }
}
