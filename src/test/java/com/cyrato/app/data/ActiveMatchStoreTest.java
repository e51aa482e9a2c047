/*
 * Checks that ActiveMatchStore saves and restores a ScoringEngine together with its undo history,
 * that clear removes the saved match, and that a file it cannot read is deleted and restore
 * returns null.
 */
package com.cyrato.app.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.cyrato.app.domain.GameType;
import com.cyrato.app.domain.ScoringEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ActiveMatchStoreTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final ActiveMatchStore store = new ActiveMatchStore(context);

    @Test
    public void aSavedMatchIsRestoredWithItsUndoHistoryUntilCleared() {
        // Undoing on the restored engine brings the score back to 0, which shows that the undo
        // history was saved along with the score.
        ScoringEngine engine = new ScoringEngine(GameType.EIGHT_BALL, 1, "Ann", 2, "Bo", 3, 2, 1);
        engine.winEightBallRack(false);
        store.save(engine);
        ScoringEngine restored = store.restore();
        assertEquals(1, restored.getScore(1));
        restored.undo();
        assertEquals(0, restored.getScore(1));
        store.clear();
        assertNull(store.restore());
    }

    @Test
    public void anUnreadableFileIsDropped() throws Exception {
        // The file name must be the one the store reads, or this check would never touch the
        // store's file.
        File file = new File(context.getFilesDir(), "active-match-v2.bin");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("not a match".getBytes());
        }
        assertNull(store.restore());
        // A failed read deletes the file, so later restores do not keep failing on it.
        assertFalse(file.exists());
    }
}
