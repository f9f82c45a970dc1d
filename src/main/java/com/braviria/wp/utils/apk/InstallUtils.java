/*
 * Downloads an apk with OkHttp into the cache directory and hands it to the package installer. A
 * builder from with() holds the url and callback. startDownload records the call and callback in
 * static fields, so cancleDownload can reach the latest download from anywhere. The request runs
 * on OkHttp's threads, while progress, completion and failure are posted to a main-looper Handler;
 * completion and failure are dropped once the call was cancelled.
 */
package com.braviria.wp.utils.apk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 下载并安装 apk：with(context).setApkUrl(url).setCallBack(callBack).startDownload()。
 * 回调都在主线程执行。
 */
public class InstallUtils {
    /**
     * The latest download and its callback. A newer startDownload replaces both, and finished or
     * cancleDownload clears them.
     */
    private static Call downloadCall;
    private static DownloadCallBack downloadCallBack;

    private final Context context;
    /**
     * Bound to the main looper, so every callback posted through it runs on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private String apkUrl;
    private DownloadCallBack callBack;

    public interface DownloadCallBack {
        void onStart();

        void onComplete(String path);

        void onLoading(long total, long current);

        void onFail(Exception e);

        void cancle();
    }

    public interface InstallCallBack {
        void onSuccess();

        void onFail(Exception e);
    }

    private InstallUtils(Context context) {
        this.context = context;
    }

    public static InstallUtils with(Context context) {
        return new InstallUtils(context);
    }

    public InstallUtils setApkUrl(String apkUrl) {
        this.apkUrl = apkUrl;
        return this;
    }

    public InstallUtils setCallBack(DownloadCallBack callBack) {
        this.callBack = callBack;
        return this;
    }

    /**
     * Downloads apkUrl to the app's cache dir (apk/update.apk), reporting progress.
     */
    public void startDownload() {
        // Every download goes to this same file, so a new one overwrites the previous apk.
        final File file = new File(new File(context.getCacheDir(), "apk"), "update.apk");
        final Call call = new OkHttpClient().newCall(new Request.Builder().url(apkUrl).build());
        // Published before enqueue so that a cancel arriving while the request runs finds this
        // call.
        downloadCall = call;
        downloadCallBack = callBack;
        // onStart is called directly on the caller's thread, not through the handler.
        callBack.onStart();
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call c, IOException e) {
                fail(c, e);
            }

            @Override
            public void onResponse(Call c, Response response) {
                try {
                    // A non-2xx status becomes an IOException, so it takes the same fail path as a
                    // network error.
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code());
                    }
                    write(response, file);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Checked on the main thread after the write, so a cancel made during
                            // the body download suppresses onComplete. cancleDownload has already
                            // told the callback by then.
                            if (!call.isCanceled()) {
                                finished(call);
                                callBack.onComplete(file.getPath());
                            }
                        }
                    });
                } catch (IOException e) {
                    fail(c, e);
                } finally {
                    // Closing releases the connection on both the success and the error path.
                    response.close();
                }
            }
        });
    }

    private void write(Response response, File file) throws IOException {
        file.getParentFile().mkdirs();
        // contentLength is -1 when the server sends no length; the total > 0 test below then posts
        // no progress at all.
        final long total = response.body().contentLength();
        InputStream is = response.body().byteStream();
        OutputStream os = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[8192];
            long current = 0;
            long lastPercent = -1;
            int len;
            while ((len = is.read(buffer)) != -1) {
                os.write(buffer, 0, len);
                current += len;
                // progress needs a known length; posted once per percent
                if (total > 0 && current * 100 / total != lastPercent) {
                    lastPercent = current * 100 / total;
                    // Copied into a final local because current keeps changing after the post.
                    final long loaded = current;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callBack.onLoading(total, loaded);
                        }
                    });
                }
            }
        } finally {
            os.close();
        }
    }

    /**
     * Posted rather than called, so onFail runs on the main thread. The cancel check drops the
     * IOException OkHttp reports for a call that cancleDownload cancelled.
     */
    private void fail(final Call call, final Exception e) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!call.isCanceled()) {
                    finished(call);
                    callBack.onFail(e);
                }
            }
        });
    }

    private static void finished(Call call) {
        // The identity check stops an older call's late result from clearing a newer download's
        // fields.
        if (downloadCall == call) {
            downloadCall = null;
            downloadCallBack = null;
        }
    }

    /**
     * Cancels the running download, if any, and tells its callback.
     */
    public static void cancleDownload() {
        if (downloadCall == null) {
            return;
        }
        // The callback is captured before the fields are cleared, and cancle runs on the caller's
        // thread rather than being posted.
        DownloadCallBack cb = downloadCallBack;
        downloadCall.cancel();
        downloadCall = null;
        downloadCallBack = null;
        cb.cancle();
    }

    /**
     * Opens the package installer for the apk at path through the FileProvider
     * (&lt;packageName&gt;.fileprovider).
     */
    public static void installAPK(Activity activity, String path, InstallCallBack callBack) {
        try {
            // The authority must match a FileProvider declared under that name. getUriForFile
            // throws when there is none or the file lies outside its paths, and that exception
            // reaches onFail.
            Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", new File(path));
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            // The read grant lets the installer open the content uri.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
            // onSuccess only means the installer was opened, not that the apk was installed.
            callBack.onSuccess();
        } catch (Exception e) {
            callBack.onFail(e);
        }
    }
}
