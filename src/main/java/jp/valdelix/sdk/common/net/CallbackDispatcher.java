/*
 * Routes results onto the thread that built the dispatcher. Each result is wrapped in a Message
 * with a code (0 for a text response, 1 for a failure, 2 for bytes) and sent through a Handler
 * bound to that thread's Looper, whose handleMessage calls dispatchMessage. If the constructing
 * thread had no Looper there is no Handler, and postMessage calls dispatchMessage directly on the
 * caller's thread. Subclasses implement onRawResponse and onRawError and may override onBytes.
 */
package jp.valdelix.sdk.common.net;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import jp.valdelix.sdk.common.SdkException;

public abstract class CallbackDispatcher {
    private Handler handler;

    public CallbackDispatcher() {
        // The no-argument Handler binds to the current thread's Looper, so it is only built when
        // that thread has one.
        if (Looper.myLooper() != null) {
            handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    CallbackDispatcher.this.dispatchMessage(msg);
                }
            };
        }
    }

    protected Message obtainMessage(int what, Object obj) {
        Message msg;
        if (handler != null) {
            msg = handler.obtainMessage(what, obj);
        } else {
            msg = Message.obtain();
            msg.what = what;
            msg.obj = obj;
        }
        return msg;
    }

    protected void dispatchMessage(Message msg) {
        switch (msg.what) {
            case 0:
                String response = (String) msg.obj;
                onRawResponse(response);
                break;
            case 1:
                // A failure payload is {Throwable, optional message}; onFailure always leaves the
                // message null.
                Object[] failure = (Object[]) msg.obj;
                Throwable e = (Throwable) failure[0];
                String message = null;
                if (failure.length > 1 && failure[1] != null) {
                    message = (String) failure[1];
                }
                onRawError(e, message);
                break;
            case 2:
                byte[] bytes = (byte[]) msg.obj;
                onBytes(bytes);
                break;
            default:
                onRawError(new SdkException("unknown message code"),null);
                return;
        }
    }

    protected abstract void onRawResponse(String str);

    /**
     * HttpTask calls this from its worker thread; posting code 1 makes onRawError run on the
     * Handler's thread.
     */
    protected void onFailure(Throwable e) {
        postMessage(obtainMessage(1, new Object[]{e, null}));
    }

    protected abstract void onRawError(Throwable th, String str);

    /**
     * Empty by default, so byte results are dropped unless a subclass overrides it.
     */
    protected void onBytes(byte[] bytes) {
    }

    protected void postMessage(Message msg) {
        if (handler != null) {
            handler.sendMessage(msg);
        } else {
            dispatchMessage(msg);
        }
    }

    protected void sendSuccess(String str) {
        postMessage(obtainMessage(0, str));
    }

    protected void sendBytes(byte[] bytes) {
        postMessage(obtainMessage(2, bytes));
    }
}
