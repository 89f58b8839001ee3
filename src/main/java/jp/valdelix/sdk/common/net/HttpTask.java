/*
 * Performs one HTTPS request on whichever thread runs it and reports the outcome through a
 * CallbackDispatcher. run opens the connection and sets the timeouts, method and body. In
 * connectFirst mode it streams the raw body back as bytes; otherwise it reads the body as UTF-8
 * text, stores any Set-Cookie values and sends the text. Cookies are kept per host in one JSON
 * object, which is encrypted and saved in SharedPreferences under a hashed key; getCookie reads
 * that object, and applyCookies, resolveUrl and saveCookies build on it. Any exception, including
 * a status other than 200, ends in callback.onFailure.
 */
package jp.valdelix.sdk.common.net;

import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import jp.valdelix.sdk.common.adid.AppLog;
import jp.valdelix.sdk.common.adid.CryptoUtils;

public class HttpTask implements Runnable {

    public static enum HttpMethod {
        GET,
        POST
    }

    private String url;
    private HashMap<String, String> params;
    private HttpMethod method;
    private int connectTimeout;
    private int readTimeout;
    private CallbackDispatcher callback;
    private SharedPreferences preferences;
    /**
     * Set by run and read by the cookie helpers, so those helpers only work once run has opened
     * the connection.
     */
    private HttpsURLConnection connection;
    /**
     * When true, run connects before writing the body and returns the response through sendBytes
     * instead of sendSuccess.
     */
    private boolean connectFirst;

    public HttpTask(String url, SharedPreferences prefs, HashMap<String, String> params, HttpMethod method, int connectTimeout, int readTimeout, CallbackDispatcher callback) {
        this.url = url;
        this.params = params;
        this.method = method;
        this.preferences = prefs;
        this.callback = callback;
        this.readTimeout = readTimeout;
        this.connectTimeout = connectTimeout;
        this.connectFirst = false;
    }

    public HttpTask(String url, SharedPreferences prefs, HashMap<String, String> params, HttpMethod method, int connectTimeout, int readTimeout, CallbackDispatcher callback, boolean connectFirst) {
        this(url, prefs, params, method, connectTimeout, readTimeout, callback);
        this.connectFirst = connectFirst;
    }

    /**
     * Sends every cookie stored for the host as a single Cookie header, in the 'a=1;b=2;' form
     * that getCookie returns.
     */
    private synchronized void applyCookies(String host) {
        String cookies = getCookie(preferences, host);
        if (!TextUtils.isEmpty(cookies)) {
            connection.setRequestProperty("Cookie", cookies);
        }
    }

    /**
     * Replaces the stored cookie list for the response's host with the name=value part of each
     * Set-Cookie header. An irsess cookie is placed last, and if the response sets none, the
     * previously stored irsess cookie is carried over.
     */
    private synchronized void saveCookies() {
        List<String> cookies = connection.getHeaderFields().get("Set-Cookie");
        if (cookies != null) {
            String session = null;
            JSONArray jsonCookies = new JSONArray();
            for (int i = 0; i < cookies.size(); i++) {
                AppLog.logMessage("####### URL : " + connection.getURL().getPath() + " Cookie :" + cookies.get(i));
                // Only the text before the first ';' is kept, which drops attributes; e.g. 'a=1;
                // Path=/' gives 'a=1'.
                String[] buf = cookies.get(i).split(";");
                AppLog.logMessage("####### URL : " + connection.getURL().getPath() + " Cookie :" + buf[0]);
                String cookie = buf[0].trim();
                if (cookie.startsWith("irsess")) {
                    session = cookie;
                } else {
                    jsonCookies.put(cookie);
                }
            }

            // Finds the irsess entry among the host's currently stored cookies, so that stored
            // session cookie survives a response that does not set it.
            String prevSession = "";
            String prevCookies = getCookie(preferences, connection.getURL().getHost());
            if (!TextUtils.isEmpty(prevCookies)) {
                String[] buf = prevCookies.split(";");
                for (int j = 0; j < buf.length; j++) {
                    if (buf[j].startsWith("irsess")) {
                        prevSession = buf[j];
                    }
                }
            }

            if (!TextUtils.isEmpty(session)) {
                jsonCookies.put(session);
            } else {
                if (!TextUtils.isEmpty(prevSession)) {
                    jsonCookies.put(prevSession);
                }
            }
            JSONObject jsonCookiesForHost = new JSONObject();
            try {
                // Starts from the stored cookies, so those of other hosts are kept.
                String stored = preferences.getString(HttpTask.getCookieKey(), null);
                if (stored != null) {
                    stored = CryptoUtils.decryptValue("cookie0519", stored);
                }
                if (stored != null) {
                    jsonCookiesForHost = new JSONObject(stored);
                }
                // Only this host's entry is overwritten, but it is replaced whole: earlier cookies
                // for this host that the new headers do not repeat are dropped, except irsess.
                jsonCookiesForHost.put(connection.getURL().getHost(), jsonCookies);
            } catch (JSONException e) {
                AppLog.logException(e);
            }

            SharedPreferences.Editor editor = preferences.edit();
            AppLog.logMessage("setCookie: " + jsonCookiesForHost.toString());
            editor.putString(HttpTask.getCookieKey(), CryptoUtils.encrypt("cookie0519", jsonCookiesForHost.toString()));
            editor.commit();
        }
    }

    /**
     * The preference key is the SHA-256 hex of a fixed string, and every read and write of the
     * cookie store uses it.
     */
    private static String getCookieKey() {
        return CryptoUtils.sha256Hex("cookie0519");
    }

    /**
     * Joins the host's cookies as entries that each end in ';'; e.g. ['a=1','irsess=x'] gives
     * 'a=1;irsess=x;'. Null prefs, no stored value, a null result from decryption, an absent host
     * or unparsable JSON each give an empty string.
     */
    public static String getCookie(SharedPreferences prefs, String hostName) {
        if (prefs == null) return "";
        String str = prefs.getString(getCookieKey(), null);
        if (str != null) {
            str = CryptoUtils.decryptValue("cookie0519", str);
        }
        StringBuilder b = new StringBuilder();
        if (str != null) {
            try {
                JSONObject json = new JSONObject(str);
                if (!json.isNull(hostName)) {
                    JSONArray cookies = json.getJSONArray(hostName);
                    for (int i = 0; i < cookies.length(); i++) {
                        b.append(cookies.getString(i));
                        b.append(";");
                    }
                }
            } catch (JSONException e) {
                AppLog.logException(e);
            }
        }
        String cookieValue = b.toString();
        AppLog.logMessage("getCookie: " + cookieValue);
        return cookieValue;
    }

    /**
     * The URL with the cookies stored for its host appended as query parameters, for a page that
     * is opened without them.
     */
    public static String resolveUrl(SharedPreferences prefs, String url) {
        String cookies = getCookie(prefs, Uri.parse(url).getHost());
        if (TextUtils.isEmpty(cookies)) {
            return url;
        }
        return url + (url.indexOf('?') == -1 ? "?" : "&") + cookies.substring(0, cookies.length() - 1).replace(';', '&');
    }

    @Override
    public void run() {
        OutputStream os = null;
        InputStream is = null;
        ByteArrayOutputStream stream = null;

        try {
            // The cast means only https URLs work; any other scheme throws ClassCastException,
            // which the catch below reports as a failure.
            connection = (HttpsURLConnection) new URL(this.url).openConnection();
            connection.setConnectTimeout(connectTimeout);
            connection.setReadTimeout(readTimeout);
            connection.setRequestProperty("User-Agent", System.getProperty("http.agent"));
            connection.setDoInput(true);
            connection.setSSLSocketFactory((SSLSocketFactory) SSLSocketFactory.getDefault());

            if (method == HttpMethod.POST) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
            } else {
                connection.setRequestMethod("GET");
                connection.setDoOutput(false);
            }

            // Here connect() comes before the body and no Cookie header is set. In the other
            // branch the Cookie header must be set before getOutputStream, because request
            // properties cannot change once the connection is open.
            if (connectFirst) {
                connection.connect();
                if (method == HttpMethod.POST) {
                    // The POST body is the params encoded by UrlBuilder.appendParams from an empty
                    // base; GET sends no params here.
                    StringBuilder par = UrlBuilder.appendParams("", false, params, false);
                    os = connection.getOutputStream();
                    os.write(par.toString().getBytes("UTF-8"));
                    os.flush();
                }
            } else {
                applyCookies(connection.getURL().getHost());
                if(method == HttpMethod.POST) {
                    StringBuilder par = UrlBuilder.appendParams("", false, params, false);
                    AppLog.logMessage("################## par: " + par.toString());
                    os = connection.getOutputStream();
                    os.write(par.toString().getBytes("UTF-8"));
                    os.flush();
                }
                // For POST, getOutputStream has already opened the connection, so this call only
                // takes effect for GET.
                connection.connect();
            }

            // Any status other than 200, including other 2xx codes, becomes an exception whose
            // message carries the URL and the status message.
            if (connection.getResponseCode() != 200) {
                String message = "request url : " + connection.getURL().toString() + " response message : " + connection.getResponseMessage();
                throw new Exception(message);
            }
            is = connection.getInputStream();

            if (connectFirst) {
                // Raw mode: the body is delivered as bytes, cookies are neither sent nor stored
                byte[] buf = new byte[1024];
                stream = new ByteArrayOutputStream();
                int read;
                // Reads in 1 KB chunks until read returns -1 at the end of the stream.
                while ((read = is.read(buf)) > 0) {
                    stream.write(buf, 0, read);
                }
                callback.sendBytes(stream.toByteArray());
                return;
            }

            // readLine strips line breaks, so a multi-line body arrives joined without newlines;
            // e.g. 'a\nb' becomes 'ab'.
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            StringBuffer buffer = new StringBuffer();
            String line;
            while ((line = reader.readLine()) != null) {
                buffer.append(line);
            }

            String body = buffer.toString();
            AppLog.logMessage("##################" + body);
            // Cookies are committed before the success callback, so code that reacts to the body
            // already sees the new cookies.
            saveCookies();
            callback.sendSuccess(body);

        } catch (Exception e) {
            AppLog.logException(e);
            // This posts code 1 with a null message, so onRawError receives only the exception.
            callback.onFailure(e);
        } finally {
            // The connection is disconnected before the streams are closed, and an error while
            // closing is only logged.
            if (connection != null) {
                connection.disconnect();
            }
            try {
                if (is != null) is.close();
                if (os != null) os.close();
                if (stream != null) stream.close();
            } catch (Exception e) {
                AppLog.logException(e);
            }
        }
    }
}
