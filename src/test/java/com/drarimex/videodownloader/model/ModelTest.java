/*
 * Exercises the model classes under Robolectric so Android's Parcel and Uri work in a plain JVM
 * test. Each object is rebuilt from its state string or from a parcel and compared with the
 * source, then the tests check which fields a round trip keeps or drops. They also cover how users
 * are ordered and compared, the file-size label of a stored video, and the reset and rename steps
 * of a download holder. The tests share only the temporary folder rule.
 */
package com.drarimex.videodownloader.model;

import static org.junit.Assert.*;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ModelTest {

    /**
     * JUnit creates a fresh directory before each test and deletes it afterwards, so files made by
     * newFile or newFolder never carry over between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Round-trips a Parcelable: write it, rewind to position zero so the creator reads from the
     * start instead of from the end of the written data, rebuild it, then recycle the parcel.
     */
    private static <T> T parcelled(Parcelable p, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        p.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        T copy = creator.createFromParcel(parcel);
        parcel.recycle();
        return copy;
    }

    @Test
    public void userSurvivesStateStringAndParcelAndSortsByName() {
        User group = new User("Hikers", "77", "https://x/h.jpg", User.Type.GROUP);
        // Both restoring routes must give the same fields; the wall URL is never passed in but is
        // derived from the id, here 77.
        for (User u : Arrays.asList(new User(group.getStateString()), parcelled(group, User.CREATOR))) {
            assertEquals(Arrays.asList("Hikers", "77", "https://x/h.jpg", "https://mbasic.facebook.com/77", User.Type.GROUP),
                    Arrays.asList(u.name, u.id, u.imageUrl, u.wallUrl, u.type));
        }
        // Equality goes by id alone, so a different name and no image still equal the group.
        // compareTo orders by name, so Ann sorts before Hikers.
        User other = new User("Ann", "77", null);
        assertEquals(group, other);
        assertTrue(other.compareTo(group) < 0);
        assertEquals("https://mbasic.facebook.com/77", group.getProfileUrl());
        // A blank id such as a single space yields no profile URL at all.
        assertNull(new User("Ann", " ", null).getProfileUrl());
        // Five delimited fields whose type name is not a known constant are rejected with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> new User("a:page_delim:1:page_delim:i:page_delim:w:page_delim:ROBOT"));
    }

    @Test
    public void videoSurvivesStateStringAndParcel() {
        Video v = new Video("5", "https://x/t.jpg", "Title", "https://x/hq.jpg", "Ann", "Yesterday",
                "https://x/sd.mp4", "https://x/hd.mp4");
        v.type = VideoType.GIF;
        v.length = 83;
        v.imgHQ = "https://x/hq.jpg";
        v.saved = true;
        // The state string carries type and length but not imgHQ or saved, so those come back as
        // null and false even though they were set.
        Video s = new Video(v.getStateString());
        assertEquals(v.getStateString(), s.getStateString());
        assertEquals(VideoType.GIF, s.type);
        assertEquals(83, s.length);
        assertNull(s.imgHQ);
        assertFalse(s.saved);
        Video p = parcelled(v, Video.CREATOR);
        assertEquals(v.toString(), p.toString());
        // Replacing GIF with REEL gives an unknown type name inside a video state string; it falls
        // back to FB_VIDEO instead of throwing, unlike the user's type field.
        assertEquals(VideoType.FB_VIDEO,
                new Video(v.getStateString().replaceFirst("GIF", "REEL")).type);
    }

    @Test
    public void storedVideoSurvivesStateStringAndReportsFileSize() throws Exception {
        File file = tmp.newFile("clip.mp4");
        Video v = new Video("5", "https://x/t.jpg", "T", null, "Ann", "Today", "https://x/sd.mp4", null);
        v.type = VideoType.YT_VIDEO;
        StoredVideo stored = new StoredVideo(v, "My clip", file.getPath(), Uri.fromFile(file));
        StoredVideo back = new StoredVideo(stored.getStateString());
        assertEquals(stored.getStateString(), back.getStateString());
        assertEquals(VideoType.YT_VIDEO, back.type);
        // An older seven-field string still parses.
        StoredVideo old = new StoredVideo("p:page_delim:5:page_delim:t:page_delim:i:page_delim:d:page_delim:a:page_delim:file:///p");
        // Fields missing from the short form take defaults: timestamp 0 and type FB_VIDEO.
        assertEquals(0, old.timestamp);
        assertEquals(VideoType.FB_VIDEO, old.type);

        // setLength grows the empty file without writing data. 3000 bytes divided by 1024 is about
        // 2.93, and the label shows 2 KB, so the KB figure is truncated, not rounded.
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            raf.setLength(3000);
        }
        assertEquals("2 KB", new StoredVideo(stored.getStateString()).getFileDimension());
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            // Three MiB plus half a MiB is 3,670,016 bytes, or 3.5 in units of 1048576, shown with
            // two decimals. The expected text goes through String.format so the decimal separator
            // follows the default locale.
            raf.setLength(3 * 1048576L + 524288L);
        }
        assertEquals(String.format("%.02f %s", 3.5, "MB"), new StoredVideo(stored.getStateString()).getFileDimension());
    }

    @Test
    public void downloadHolderStateResetAndRename() throws Exception {
        File dir = tmp.newFolder("dl");
        // The target name has several dots, so the rename below shows that only the final
        // extension survives.
        DownloadHolder h = new DownloadHolder(new Video(), "https://x/a.mp4", "a", new File(dir, "my.clip.mp4"));
        assertEquals(DownloadHolder.State.PENDING, h.getState());
        h.setState(DownloadHolder.State.ERROR);
        h.setPercentage(42f);
        h.error = h.info = "boom";
        h.downloadedBytes = h.totalBytes = 10;
        // reset clears the state, error, info and both byte counters, but the asserts after it
        // show the percentage stays at 42.
        h.reset();
        assertEquals(Arrays.asList(DownloadHolder.State.PENDING, null, null, 0L, 0L),
                Arrays.asList(h.getState(), h.error, h.info, h.downloadedBytes, h.totalBytes));
        assertEquals(42f, h.getPercentage(), 0);
        assertFalse(h.secondTry);

        // Renaming marks a second attempt and replaces the name with a timestamp of the form
        // year-month-day hour-minute-second. The directory and the .mp4 extension are kept.
        h.updateFilename();
        assertTrue(h.secondTry);
        assertEquals(dir, h.path.getParentFile());
        assertTrue(h.path.getName().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d-\\d\\d-\\d\\d\\.mp4"));
        // A holder with a null video, another name and a directory as path still equals this one,
        // because both have the same download URL.
        assertEquals(h, new DownloadHolder(null, "https://x/a.mp4", "b", dir));
    }
}
