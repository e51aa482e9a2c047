/*
 * Saves one in-progress ScoringEngine to a single file in the app's private files directory using
 * Java serialization, so a match can be restored later. save writes to a sibling ".tmp" file,
 * syncs it to disk, deletes the old file and renames the temp file into its place. restore reads
 * the file back and deletes it if it cannot be read. clear removes both files. Saving null acts as
 * clear.
 */
package com.cyrato.app.data;

import android.content.Context;

import com.cyrato.app.domain.ScoringEngine;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public final class ActiveMatchStore {
    private static final String FILE_NAME = "active-match-v2.bin";
    private final File target;

    public ActiveMatchStore(Context context) {
        target = new File(context.getFilesDir(), FILE_NAME);
    }

    public void save(ScoringEngine engine) {
        if (engine == null) { clear(); return; }
        // Write to a temporary file first, then swap it in for the recovery file.
        File temp = new File(target.getParentFile(), FILE_NAME + ".tmp");
        try (FileOutputStream file = new FileOutputStream(temp); ObjectOutputStream output = new ObjectOutputStream(file)) {
            output.writeObject(engine);
            output.flush();
            file.getFD().sync();
            // The old file is deleted before the rename because File.renameTo may not overwrite an
            // existing target. If the rename then fails, no recovery file remains.
            if (target.exists() && !target.delete()) throw new IllegalStateException("Could not replace recovery file");
            if (!temp.renameTo(target)) throw new IllegalStateException("Could not commit recovery file");
        } catch (Exception error) {
            // Errors are swallowed, so a failed save leaves no trace. Deleting the leftover temp
            // file lets the next save start fresh.
            if (temp.exists()) temp.delete();
        }
    }

    public ScoringEngine restore() {
        if (!target.exists()) return null;
        try (ObjectInputStream input = new ObjectInputStream(new FileInputStream(target))) {
            Object value = input.readObject();
            // A readable object of another type yields null, but the file is kept.
            return value instanceof ScoringEngine ? (ScoringEngine) value : null;
        } catch (Exception error) {
            // An unreadable or incompatible file is deleted so later restores do not fail on it
            // again.
            clear();
            return null;
        }
    }

    public void clear() {
        if (target.exists()) target.delete();
        File temp = new File(target.getParentFile(), FILE_NAME + ".tmp");
        if (temp.exists()) temp.delete();
    }
}
