/*
 * Fetches a file offered over the chat through the app's ApiClient, which calls back onFailure or
 * onResponse on this object. A successful reply is streamed into the Downloads folder, reporting
 * progress to the host after each chunk; on every path shown, the host then gets onFinished with
 * the file and whether it was kept.
 */
package app.controller.transfer;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import app.controller.AppController;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Receives a file another user offers over the chat: fetched from its URL into the Downloads
 * folder under its name, its progress and its end told to the host (a failed file is not kept).
 */
public class FileReceiver implements Callback {

    final HostCallback host;
    final String name;
    final String url;

    public FileReceiver(HostCallback host, String name, String url) {
        this.host = host;
        this.name = name;
        this.url = url;
    }

    public void start() {
        AppController.instance.apiClient.downloadFile(url, this);
    }

    File file() {
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
        // Only the last path segment is used, so a name like "a/b/c.pdf" is saved as "c.pdf"
        // directly in Downloads.
        return new File(downloads, new File(name).getName());
    }

    @Override
    public void onFailure(Call call, IOException e) {
        host.onFinished(file(), false);
    }

    @Override
    public void onResponse(Call call, Response response) {
        File file = file();
        boolean received = false;
        try (ResponseBody body = response.body(); OutputStream out = new FileOutputStream(file)) {
            if (response.isSuccessful()) {
                long length = body.contentLength();
                long done = 0;
                InputStream in = body.byteStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    // For example, 4096 of 16384 bytes gives 25 percent; an unknown length (-1)
                    // reports 0 throughout.
                    host.onProgress(false, name, length > 0 ? (int) (done * 100 / length) : 0);
                }
                received = true;
            }
        } catch (IOException e) {
            received = false;
        }
        // Opening the stream has already created the file, so an unsuccessful status or a read
        // error would otherwise leave an empty or partial file behind.
        if (!received) {
            file.delete();
        }
        host.onFinished(file, received);
    }
}
