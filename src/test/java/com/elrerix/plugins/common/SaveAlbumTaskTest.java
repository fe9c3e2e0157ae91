/*
 * Tests SaveAlbumTask, which copies a file into an album folder under the public DCIM directory
 * and reports a Result through its callback. Each save runs the task's background work on the
 * calling thread, then idles the main looper so the callback has fired before the assertions. The
 * cases cover a normal copy with its media scanner broadcast, an existing copy left as it was, a
 * null album or path, and a missing source.
 */
package com.elrerix.plugins.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SaveAlbumTaskTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private File source;
    private File copy;
    private SaveAlbumTask.Result result;

    @Before
    public void setUp() throws Exception {
        source = new File(app.getCacheDir(), "photo.jpg");
        Files.write(source.toPath(), new byte[]{1, 2, 3});
        // Where each test expects the copy of photo.jpg to land when the album is Liveness.
        copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Liveness/photo.jpg");
    }

    private void save(String albumName, String filePath) {
        // Runnable::run as the executor runs the work synchronously; result is overwritten by each
        // save, so tests that save twice check the latest outcome.
        new SaveAlbumTask(app, albumName, filePath, saved -> result = saved).executeOnExecutor(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void copiesFileIntoAlbumAndTellsMediaScanner() throws Exception {
        save("Liveness", source.getPath());
        assertTrue(result.success);
        assertEquals(copy.getAbsolutePath(), result.albumPath);
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(copy.toPath()));
        Intent scan = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(copy), scan.getData());
    }

    @Test
    public void existingFileIsKeptAndStillReported() throws Exception {
        // A different copy is already in place: the test expects its single byte 9 to survive
        // while the task still reports success and that path.
        copy.getParentFile().mkdirs();
        Files.write(copy.toPath(), new byte[]{9});
        save("Liveness", source.getPath());
        assertTrue(result.success);
        assertEquals(copy.getAbsolutePath(), result.albumPath);
        assertArrayEquals(new byte[]{9}, Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void missingAlbumOrPathGivesError() {
        save(null, source.getPath());
        assertFalse(result.success);
        assertTrue(result.error instanceof IllegalArgumentException);
        save("Liveness", null);
        assertFalse(result.success);
        assertTrue(result.error instanceof IllegalArgumentException);
    }

    @Test
    public void missingSourceLeavesNoCopyBehind() throws Exception {
        File missing = new File(app.getCacheDir(), "gone/photo.jpg");
        // The source's parent folder does not exist. The later save then succeeds with the
        // source's bytes, so the failed save left no file that would have been kept as an existing
        // copy.
        save("Liveness", missing.getPath());
        assertFalse(result.success);
        assertFalse(copy.exists());
        save("Liveness", source.getPath());
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(copy.toPath()));
    }
}
