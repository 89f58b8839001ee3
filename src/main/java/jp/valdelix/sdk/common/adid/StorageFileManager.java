/*
 * Keeps a disk cache of files downloaded by URL in a ValdelixCacheDir folder beside the app's
 * files directory, tracked by an index file with one entry per line. initialize must run first: it
 * sets cacheDir and loads the index into the shared entries list. Until then, lookups return null
 * and downloads fail with NEED_TO_INITIALIZE. download runs loadOrDownload on a new thread, which
 * serves a cached file when it is unexpired and its length and CRC32 match the entry, and
 * otherwise fetches the URL, writes the bytes and records an entry. Each saveEntry rewrites the
 * whole index, leaving out entries whose file is gone or whose expiry has passed.
 */
package jp.valdelix.sdk.common.adid;

import android.content.Context;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.zip.CRC32;

import jp.valdelix.sdk.common.SdkConfig;
import jp.valdelix.sdk.common.SdkErrorCode;
import jp.valdelix.sdk.common.SdkException;
import jp.valdelix.sdk.common.ServiceTypes;
import jp.valdelix.sdk.common.net.HttpRequester;
import jp.valdelix.sdk.common.net.CallbackDispatcher;

public class StorageFileManager {

    // 有効期限10日
    private static long expirySeconds = 24 * 60 * 60 * 10;

    private static boolean initialized = false;
    private static final StorageFileManager instance = new StorageFileManager();

    private static String cacheDir;

    /**
     * Replaced wholesale by initialize with the list from loadIndex; searches and additions lock
     * on this list object.
     */
    private static List<CacheEntry> entries = new ArrayList<CacheEntry>();

    /**
     * onSuccess receives the URL and the absolute path of the cached file; onError receives the
     * URL and the cause.
     */
    public interface CacheCallback {

        void onSuccess(String key, String path);
        void onError(String key, Exception e);
    }

    /**
     * A non-static inner class, so instances are built through getInstance().new CacheEntry().
     * expiresAt is an epoch second: 0 forces a fresh download but keeps the line in the index, and
     * -1 makes loadOrDownload wait and retry. size holds the byte length and checksum the CRC32 as
     * a decimal string.
     */
    public class CacheEntry {

        public String fileName = "path";
        public String url = "url";
        public long expiresAt = 0;
        public long size = 0;
        public String checksum = "sum";
    }

    private StorageFileManager() {

    }

    /**
     * Returns the first entry whose url matches, or null when there is none or before initialize.
     * The object returned is the one held in the list, so edits to it change the in-memory index.
     */
    public static CacheEntry findEntryByUrl(final String url) {
        if (!isInitialized()) {
            return null;
        }
        synchronized (entries) {
            for (CacheEntry entry : entries) {
                if (entry.url.equals(url)) {
                    return entry;
                }
            }
        }

        return null;
    }

    /**
     * Does nothing once it has succeeded. With no context it returns without marking initialized,
     * so a later call can try again.
     */
    public static void initialize() {
        if (initialized) {
            return;
        }
        final Context context = SdkConfig.getContext();
        if (context == null) {
            return;
        }

        File file = new File(context.getFilesDir().getParent() + "/" + "ValdelixCacheDir" + "/");
        AppLog.logMessage("StorageFileManager path:" + context.getFilesDir().getParent()
                + "/" + "ValdelixCacheDir" + "/");

        cacheDir = file.getPath();
        // ディレクトリが存在しない場合は作成
        if (!file.exists()) {
            file.mkdirs();
            AppLog.logMessage("########## StorageFileManager Dir Create. ##########");
        }

        // The flag must be set before loadIndex runs, because loadIndex returns null while
        // isInitialized() is false.
        initialized = true;
        entries = loadIndex();
    }

    public static void setExpirySeconds(final long seconds) {
        expirySeconds = seconds;
    }

    /**
     * Rewrites cacheindex.txt from scratch, so any entry skipped here disappears from disk while
     * staying in the in-memory list. An empty list returns false without touching the file.
     */
    private static boolean writeIndex(List<CacheEntry> entries) {
        if (!isInitialized()) {
            return false;
        }

        if (entries.size() <= 0) {
            return false;
        }

        // Locking on the string literal gives writeIndex and loadIndex the same monitor, since
        // identical literals are interned.
        synchronized ("cacheindex.txt") {
            final File cacheFile = new File(getCacheDir() + "/cacheindex.txt");
            try (final BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(
                    new FileOutputStream(cacheFile)))) {

                for (CacheEntry entry : entries) {
                    // ファイルが存在しない場合は何もしない。
                    if (!fileExists("/" + entry.fileName)) {
                        AppLog.logMessage("########## cacheFile not exists : " + getCacheDir() + "/"
                            + entry.fileName);
                        continue;
                    }

                    // 有効期限を過ぎていたら無視して削除
                    final long now = new Date().getTime() / 1000;
                    // 0 and -1 never count as expired here. Only a positive time before now
                    // deletes the file and drops the line, for example expiresAt 1000 with now
                    // 2000.
                    if (entry.expiresAt > 0 && entry.expiresAt < now) {
                        AppLog.logMessage("########## cacheFile expired : " + getCacheDir() + "/"
                            + entry.fileName);
                        if (fileExists("/" + entry.fileName)) {
                            File file = new File(getCacheDir() + "/" + entry.fileName);
                            if (file.delete()) {
                                AppLog.logMessage("########## cacheFile expired file deleted : "
                                    + getCacheDir() + "/" + entry.fileName);
                            } else {
                                AppLog.logMessage("########## cacheFile expired file delete unknown error : "
                                    + getCacheDir() + "/" + entry.fileName);
                            }
                        }
                        continue;
                    }

                    bw.write(serializeEntry(entry));
                    bw.newLine();
                }

            } catch (IOException e) {
                return false;
            }
        }
        return true;
    }

    /**
     * Fields are joined with "::". Any "::" inside the url or file name is first replaced with
     * %_:_:_% so the line still splits into five columns, for example a url a::b is written as
     * a%_:_:_%b.
     */
    private static String serializeEntry(final CacheEntry entry) {
        return entry.url.replaceAll("::", "%_:_:_%")
            + "::"
            + entry.fileName.replaceAll("::", "%_:_:_%")
            + "::"
            + entry.expiresAt
            + "::"
            + entry.size
            + "::"
            + entry.checksum;
    }

    /**
     * Returns at once; the lookup, file reads and any network fetch run on a new thread, and
     * results come only through the callback.
     */
    public static void download(final String url, final String path, final CacheCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                loadOrDownload(url, path, callback);
            }
        }).start();
    }

    public static boolean isCacheDisabled() {
        return false;
    }

    public static boolean fileExists(final String path) {
        return new File(getCacheDir() + path).exists();
    }

    /**
     * Reverses serializeEntry: a line that does not split into exactly five columns gives null. An
     * empty checksum also yields four columns, because split drops trailing empty strings. A
     * non-numeric third or fourth column makes Long.parseLong throw NumberFormatException.
     */
    private static CacheEntry parseEntry(String str) {
        String[] cols = str.split("::");
        if (cols.length != 5) {
            return null;
        }
        cols[0] = cols[0].replaceAll("%_:_:_%", "::");
        cols[1] = cols[1].replaceAll("%_:_:_%", "::");

        CacheEntry entry = getInstance().new CacheEntry();
        entry.url = cols[0];
        entry.fileName = cols[1];
        entry.expiresAt = Long.parseLong(cols[2]);
        entry.size = Long.parseLong(cols[3]);
        entry.checksum = cols[4];
        return entry;
    }

    /**
     * Handles three cases. An unexpired entry is verified and served from disk, and an entry
     * marked -1 sleeps and retries. Anything else, including no entry or an entry reset to 0,
     * falls through to an HTTP fetch.
     */
    private static void loadOrDownload(final String url, final String path, final CacheCallback callback) {
        if (!isInitialized()) {
            if (callback != null) {
                callback.onError(url, new SdkException(SdkErrorCode.VALDELIX_NEED_TO_INITIALIZE));
            }
            return;
        }
        CacheEntry entry = findEntryByUrl(url);
        // キャッシュが存在していて、有効期限内の場合
        if (entry != null && entry.expiresAt > (new Date().getTime() / 1000)) {
            // キャッシュ読み込み
            byte[] data = new byte[1024];

            AppLog.logMessage("########## CACHEPATH : " + getCacheDir() + "/" + path);

            // Fileの実在を確認
            File file = new File(getCacheDir() + "/" + path);
            // A missing or unreadable file resets expiresAt to 0 and recurses, and the next pass
            // falls through to the download branch.
            if (!file.exists() || file.canRead() == false) {
                AppLog.logMessage("########## cache file not exists : " + getCacheDir() + "/" + path);
                entry.expiresAt = 0;
                saveEntry(entry);
                loadOrDownload(url, path, callback);
                return;
            }

            try (FileInputStream fis = new FileInputStream(getCacheDir() + "/" + path)) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                while (true) {
                    int count = fis.read(data);
                    if (count <= 0) {
                        break;
                    }
                    baos.write(data, 0, count);
                }
                baos.close();
                // If reading throws, data is left as the original 1024-byte buffer and the size
                // and checksum checks below run on that.
                data = baos.toByteArray();

            } catch (FileNotFoundException e) {
                e.printStackTrace();
                // ファイルの実在を確認したのに、ここに来るのはおかしい。
            } catch (IOException e) {
                e.printStackTrace();
                // ファイルの実在を確認したのに、ここに来るのはおかしい。
            }

            // データのチェックサムをとる
            CRC32 crc32 = new CRC32();
            crc32.update(data, 0, data.length);
            String checksumStr = String.valueOf(crc32.getValue());
            // データ数とチェックサムを確認
            if (file.length() != entry.size || checksumStr.equals(entry.checksum) == false) {

                // 壊れたキャッシュなので再ダウンロード
                AppLog.logMessage("########## cache file broken : " + getCacheDir() + "/" + path);
                // Size is compared with the file's length on disk and the checksum as the decimal
                // CRC32 string. A mismatch in either zeroes expiresAt and recurses into a fresh
                // download.
                entry.expiresAt = 0;
                saveEntry(entry);
                loadOrDownload(url, path, callback);
                return;
            }

            // A hit slides the expiry to now plus expirySeconds, so a file that is read again
            // within each period stays cached.
            entry.expiresAt = new Date().getTime() / 1000 + expirySeconds;
            saveEntry(entry);

            if (callback != null) {
                // The path passed back is built from entry.fileName, while the checks above used
                // the path argument.
                callback.onSuccess(entry.url, getCacheDir() + "/" + entry.fileName);
            }
            return;
        }

        else if (entry != null && entry.expiresAt == -1) {
            try {
                // Sleeps 3 milliseconds, then retries; this repeats while the entry keeps
                // expiresAt -1.
                Thread.sleep(3);
                loadOrDownload(url, path, callback);
                return;
            } catch (InterruptedException e) {
                if (callback == null) {
                    return;
                }
                callback.onError(url, new SdkException(SdkErrorCode.VALDELIX_UNEXPECTED_ERROR));
                return;

            } catch (Exception e) {
                if (callback == null) {
                    return;
                }
                callback.onError(url, new SdkException(SdkErrorCode.VALDELIX_NETWORK_ERROR));
                return;
            }

            // キャッシュ無し、または有効期限切れの場合
        }

        // The handler decides the outcome of the fetch: a text response only logs, bytes are saved
        // and indexed, and an error reports NETWORK_ERROR.
        CallbackDispatcher handler = new CallbackDispatcher() {
            @Override
            protected void onRawResponse(
                    String response) {
                // Only logs; neither callback method is called on this path.
                AppLog.logMessage("########## Error: successed response not equals byte");
            }

            @Override
            protected void onBytes(byte[] data) {
                // 一応チェックサムを取っておいて、キャッシュエントリを作成
                CRC32 crc32 = new CRC32();
                // The CRC32 is taken from the received bytes before writing, and it is stored only
                // after the write below succeeds.
                crc32.update(data, 0, data.length);

                // 保存処理
                File file = new File(getCacheDir() + "/" + path);
                // path may contain subfolders, so missing parent directories are created first.
                File dir = file.getParentFile();
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                try (FileOutputStream fos = new FileOutputStream(file)) {
                    fos.write(data);
                    fos.flush();
                } catch (FileNotFoundException ex) {
                    if (callback != null) {
                        callback.onError(url, ex);
                    }
                    return;
                } catch (IOException ex) {
                    if (callback != null) {
                        callback.onError(url, ex);
                    }
                    return;
                }

                CacheEntry entry = getInstance().new CacheEntry();
                entry.url = url;
                entry.fileName = path;
                // With the default setting, expiry lands 864000 seconds after now; size is read
                // back from the file just written.
                entry.expiresAt = new Date().getTime() / 1000 + expirySeconds;
                entry.size = file.length();
                entry.checksum = String.valueOf(crc32.getValue());
                saveEntry(entry);
                if (callback != null) {
                    callback.onSuccess(entry.url, getCacheDir() + "/" + entry.fileName);
                }
            }

            @Override
            protected void onRawError(Throwable error, String errMessage) {
                if (callback != null) {
                    callback.onError(url, new SdkException(SdkErrorCode.VALDELIX_NETWORK_ERROR));
                }
            }

        };
        HttpRequester.create(ServiceTypes.AppContextSource.SDK_VALDELIX).getWithOptions(url, null, false, handler, true);
    }

    /**
     * Adds the entry only if no entry with the same url is already listed, then rewrites the whole
     * index under the list's lock. An existing entry is not replaced, so changes must be made on
     * the shared object from findEntryByUrl before saving.
     */
    private static boolean saveEntry(final CacheEntry entry) {
        if (!isInitialized()) {
            return false;
        }
        synchronized (entries) {
            boolean exists = false;
            for (CacheEntry e : entries) {
                if (entry.url.equals(e.url)) {
                    exists = true;
                }
            }
            if (!exists) {
                entries.add(entry);
            }
            return writeIndex(entries);
        }
    }

    /**
     * Same value as getCacheDir; both are null until initialize has found a context.
     */
    public static String getRootDir() {
        return cacheDir;
    }

    public static String getCacheDir() {
        return cacheDir;
    }

    /**
     * Returns null before initialize. It returns an empty or partial list when the index file is
     * unreadable or reading fails partway. Unparseable lines are skipped, and positively expired
     * ones are dropped after a delete attempt.
     */
    public static List<CacheEntry> loadIndex() {
        if (!isInitialized()) {
            return null;
        }

        final List<CacheEntry> entries = new ArrayList<CacheEntry>();

        synchronized ("cacheindex.txt") {
            final File file = new File(getCacheDir() + "/cacheindex.txt");
            if (!file.canRead()) {
                return entries;
            }

            try (final BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(file)))) {
                String line;
                while ((line = br.readLine()) != null) {
                    CacheEntry entry = parseEntry(line);
                    if (entry == null) {
                        continue;
                    }

                    // 有効期限切れは無視(読み飛ばす)
                    if (entry.expiresAt > 0 && entry.expiresAt < (new Date().getTime() / 1000)) {
                        final File f = new File(getCacheDir() + "/" + entry.fileName);
                        if (file.exists()) {
                            f.delete();
                        }
                        continue;
                    }

                    entries.add(entry);
                }

            } catch (IOException e) {
                return entries;
            }
            return entries;
        }
    }

    public static StorageFileManager getInstance() {
        return instance;
    }

    public static boolean isInitialized() {
        return initialized;
    }
}
