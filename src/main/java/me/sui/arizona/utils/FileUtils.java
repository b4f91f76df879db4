/*
 * Uploads a local file by PUT, or downloads a URL into a directory, through NetUtils' shared
 * OkHttp client. Each method checks its input on the calling thread, enqueues the request, and
 * sends the outcome through success() or fail(). Both of those post to the main looper, so
 * callbacks, dialog closing and toasts run on the UI thread. writeTo does the streamed copy for
 * downloads and is also used by Uri2Url.
 */
package me.sui.arizona.utils;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import me.sui.arizona.App;
import me.sui.arizona.common.CallBackInterface;
import me.sui.arizona.model.net.NetUtils;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 文件上传与下载。请求在OkHttp的线程里执行，结果回到主线程：
 * 成功时调用callBack.onReturnResult，上传传回上传地址，下载传回本地文件的绝对路径；
 * 失败时不回调，弹出提示并关闭加载框（上传前调用方可能打开了NetUtils的加载框）。
 */
public class FileUtils {

    /**
     * 以PUT方式把文件内容原样上传到url
     */
    public static void uploadFile(final File file, final String url, final CallBackInterface callBack) {
        L.e(FileUtils.class, "上传文件：" + file + " -> " + url);
        // A missing file goes to fail() before any request is built, so no network call is made
        // and callBack is not invoked.
        if (file == null || !file.exists()) {
            fail("您上传的文件不存在");
            return;
        }
        Request request;
        try {
            RequestBody body = RequestBody.create(MediaType.parse("application/octet-stream"), file);
            request = new Request.Builder().url(url).put(body).build();
        } catch (IllegalArgumentException e) {
            // url为null或不是http(s)地址
            e.printStackTrace();
            fail("上传失败，请检查您的网络");
            return;
        }
        NetUtils.client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                fail("上传失败，请检查您的网络");
            }

            @Override
            public void onResponse(Call call, Response response) {
                // The status is read before close(). The code logged afterwards comes from the
                // response line, not the body, so it is still available.
                boolean ok = response.isSuccessful();
                response.close();
                L.e(FileUtils.class, "上传结果：" + response.code());
                if (ok) {
                    // On success the callback receives the upload URL itself, not anything read
                    // from the response.
                    success(callBack, url);
                } else {
                    fail("上传失败，请检查您的网络");
                }
            }
        });
    }

    /**
     * 以GET方式下载url到dir目录下，文件名取url路径的最后一段
     */
    public static void downLoadFile(final String url, final String dir, final CallBackInterface callBack) {
        L.e(FileUtils.class, "下载文件：" + url + " -> " + dir);
        // HttpUrl.parse gives null for anything that is not an http or https URL, and that case
        // stops here before a request is built.
        HttpUrl httpUrl = url == null ? null : HttpUrl.parse(url);
        if (httpUrl == null) {
            fail("下载地址错误");
            return;
        }
        List<String> segments = httpUrl.pathSegments();
        String name = segments.get(segments.size() - 1);
        if (name.isEmpty()) {
            name = String.valueOf(url.hashCode());
        }
        final File target = new File(dir, name);
        Request request = new Request.Builder().url(httpUrl).get().build();
        NetUtils.client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                fail("下载失败，请检查您的网络");
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    if (!response.isSuccessful()) {
                        fail("下载失败，请检查您的网络");
                        return;
                    }
                    writeTo(response.body().byteStream(), target);
                    success(callBack, target.getAbsolutePath());
                } catch (IOException e) {
                    e.printStackTrace();
                    // Removes the partly written file, so a failed download leaves nothing under
                    // that name.
                    target.delete();
                    fail("文件保存失败");
                } finally {
                    // Closing in finally releases the connection on every path, including the
                    // early return for a non-2xx status.
                    response.close();
                }
            }
        });
    }

    /**
     * Copies the stream to target in 8 KB chunks after creating any missing parent directories. It
     * never closes in, which stays with the caller. out is closed even when a read or write
     * throws.
     */
    static void writeTo(InputStream in, File target) throws IOException {
        File parent = target.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            throw new IOException("无法创建目录：" + parent);
        }
        OutputStream out = new FileOutputStream(target);
        try {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
        } finally {
            out.close();
        }
    }

    /**
     * Posting to the main looper makes callBack run on the UI thread, while OkHttp delivers
     * responses on its own worker threads.
     */
    private static void success(final CallBackInterface callBack, final String result) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callBack.onReturnResult(result);
            }
        });
    }

    /**
     * It also posts when called on the main thread, so the dialog closes and the toast appears
     * only after the current message finishes.
     */
    private static void fail(final String text) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                NetUtils.closeDialog();
                MToast.show(App.context, text);
            }
        });
    }
}
