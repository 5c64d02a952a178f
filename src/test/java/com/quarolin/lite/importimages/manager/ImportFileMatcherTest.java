package com.quarolin.lite.importimages.manager;

import android.content.Context;

import com.quarolin.lite.Device;
import com.quarolin.lite.entity.Picture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class ImportFileMatcherTest {

    private static final long POSTED = 1700000000000L;

    @Test
    public void matchesTheClosestInstagramFileTakenWithinThirtySeconds() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File instagram = new File(context.getCacheDir(), "Pictures/Instagram");
        File camera = new File(context.getCacheDir(), "DCIM/Camera");
        add(instagram, "early.jpg", POSTED - 20000, "Instagram");
        add(instagram, "close.jpg", POSTED + 5000, "Instagram");
        add(instagram, "late.jpg", POSTED + 29000, "Instagram");
        add(instagram, "undated.jpg", 0, "Instagram");
        add(camera, "same-time.jpg", POSTED, "Camera");

        ImportFileMatcher matcher = ImportFileMatcherFactory.getImportFileMatcher(context, "instagram");
        assertEquals("close.jpg", new File(matcher.getLocalFile("instagram", server(POSTED)).getDataPath()).getName());
        Picture picture = new Picture();
        picture.setImportSite("instagram");
        picture.setImportDate(server(POSTED + 28000));
        assertEquals("late.jpg", new File(matcher.getLocalFile(picture).getDataPath()).getName());

        // a gap of exactly 30 s is too far; pictures of another site never match here
        assertNull(matcher.getLocalFile("instagram", server(POSTED - 50000)));
        assertNull(matcher.getLocalFile("google", server(POSTED)));
        assertNull(matcher.getLocalFile("instagram", "not a date"));
        assertNull(ImportFileMatcherFactory.getImportFileMatcher(context, "google"));
    }

    private static void add(File dir, String name, long taken, String bucket) throws Exception {
        dir.mkdirs();
        File file = new File(dir, name);
        file.createNewFile();
        Device.addToMediaStore(file, bucket, taken);
    }

    private static String server(long time) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(time));
    }
}
