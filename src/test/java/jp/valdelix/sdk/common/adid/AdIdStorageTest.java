/*
 * Tests AdIdStorage on shared external storage, where each ADID file is <package>.txt in a
 * ValdelixRecommend folder and holds semicolon-separated fields. findAdId runs asynchronously and
 * reports through an Answer. It returns null when no file fits; otherwise it returns the ad id and
 * the trailing field from the file of the first listed app whose third field names this host app.
 * saveAdId writes the host's own file, and removeStaleFiles deletes other apps' files that name
 * this host while leaving files naming another host.
 */
package jp.valdelix.sdk.common.adid;

import static org.junit.Assert.*;

import android.os.Environment;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.Scanner;

import jp.valdelix.sdk.common.SdkConfig;
import jp.valdelix.sdk.common.ServiceTypes;
import jp.valdelix.sdk.testing.Answer;
import jp.valdelix.sdk.testing.SdkTestCase;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * ADID files on the device's shared storage, for the apps of the server's A-1 list
 * (A101 com.example.a, A102 com.example.b).
 */
public class AdIdStorageTest extends SdkTestCase {
    private File folder;
    private String host;

    /**
     * The storage is mounted and the folder created before each test. host is the package name
     * that each file's third field is compared with.
     */
    @Before
    public void sharedStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        folder = new File(Environment.getExternalStorageDirectory(), "ValdelixRecommend");
        folder.mkdirs();
        SdkConfig.setContext(activity.getApplicationContext());
        host = activity.getPackageName();
    }

    /**
     * FileWriter replaces any earlier file of the same name, so a second write with a name
     * overwrites the first.
     */
    private File write(String name, String contents) throws Exception {
        File file = new File(folder, name + ".txt");
        FileWriter out = new FileWriter(file);
        out.write(contents);
        out.close();
        return file;
    }

    /**
     * Blocks until the callback marks the Answer done, then returns its result, which is either
     * null or a String array.
     */
    private static Object findAdId() throws Exception {
        final Answer answer = new Answer();
        new AdIdStorage(ServiceTypes.AppContextSource.SDK_RECOMMEND).findAdId(answer);
        waitUntil(() -> answer.done);
        return answer.result;
    }

    @Test
    public void findAdIdTakesTheFirstListedFileWrittenForThisApp() throws Exception {
        // With an empty folder there is no result.
        assertNull(findAdId());
        write("com.example.b", "A102;com.example.b;" + host + ";22");
        File other = write("com.example.a", "A101;com.example.a;other.host;11");
        assertEquals(Arrays.asList("A102", "22"), Arrays.asList((String[]) findAdId()));

        // Rewriting com.example.a for this host makes it win over com.example.b. Because the line
        // has no fourth field, the second element is null, and the earlier other-host file is left
        // in place.
        write("com.example.a", "A101;com.example.a;" + host);
        assertEquals(Arrays.asList("A101", null), Arrays.asList((String[]) findAdId()));
        assertTrue(other.exists());
    }

    @Test
    public void saveAdIdWritesThisAppsFileAndStaleFilesForThisAppAreRemoved() throws Exception {
        new AdIdStorage(ServiceTypes.AppContextSource.SDK_RECOMMEND).saveAdId("A9", "com.example.z", "33", "t");
        // The host's own file holds the ad id, the package and the third argument; the fourth
        // argument does not appear in the line.
        assertEquals("A9;com.example.z;33", new Scanner(new File(folder, host + ".txt"), "UTF-8").nextLine());

        File mine = write("com.example.a", "A101;com.example.a;" + host + ";11");
        File others = write("com.example.b", "A102;com.example.b;other.host;22");
        // Deletion happens in the background, hence the wait; the file naming another host must
        // survive it.
        new AdIdStorage(ServiceTypes.AppContextSource.SDK_RECOMMEND).removeStaleFiles();
        waitUntil(() -> !mine.exists());
        assertTrue(others.exists());
    }
}
