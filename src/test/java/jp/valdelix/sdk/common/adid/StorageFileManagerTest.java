/*
 * Checks the failure path of StorageFileManager.download. When a folder occupies the cache path a
 * download is to be written to, the callback must get exactly one onError and no onSuccess.
 */
package jp.valdelix.sdk.common.adid;

import static org.junit.Assert.*;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.valdelix.sdk.common.AdConstants;
import jp.valdelix.sdk.common.SdkConfig;
import jp.valdelix.sdk.testing.SdkTestCase;

import org.junit.Test;

/** The download cache the ads' templates, images and movies go through. */
public class StorageFileManagerTest extends SdkTestCase {

    @Test
    public void aDownloadThatCannotBeWrittenIsReportedOnlyAsAnError() throws Exception {
        SdkConfig.setContext(activity.getApplicationContext());
        StorageFileManager.initialize();
        // A folder stands where the file is to go.
        new File(StorageFileManager.getCacheDir(), "res/store.html").mkdirs();
        final List<String> answers = new ArrayList<String>();
        StorageFileManager.download(AdConstants.Environment2.SANDBOX.getBaseUrl() + "/files/store.html", "res/store.html",
                new StorageFileManager.CacheCallback() {
                    public void onSuccess(String url, String local) {
                        answers.add("success");
                    }

                    public void onError(String url, Exception e) {
                        answers.add("error");
                    }
                });
        // Waiting for the first answer and then settling gives any later callback time to arrive,
        // so a success after the error would show up in the list.
        waitUntil(() -> !answers.isEmpty());
        settle();
        assertEquals(Arrays.asList("error"), answers);
    }
}
