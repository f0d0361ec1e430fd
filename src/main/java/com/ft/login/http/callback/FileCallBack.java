/*
 * Download callback that streams a response body into destFileDir/destFileName, creating the
 * directory when it is missing, and returns the written File as the parsed result. It copies in
 * chunks of at most 2048 bytes. When enabled, it posts a progress update for each chunk to the
 * handler from HttpSend, so inProgress runs there rather than on the reading thread. On any
 * exception the partial file is deleted and the exception is rethrown. Both streams are closed in
 * every case, and errors while closing are ignored.
 */
package com.ft.login.http.callback;

import com.ft.login.http.HttpSend;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Response;

public abstract class FileCallBack extends BaseCallback<File> {
    private final String destFileDir;
    private final String destFileName;
    private final boolean showDownloadProgress;
    /**
     * Running byte total. It is never reset, so a second download through the same instance counts
     * on from the first.
     */
    private long writeCount;


    public FileCallBack(String destFileDir, String destFileName, boolean showDownloadProgress) {
        this.destFileDir = destFileDir;
        this.destFileName = destFileName;
        this.showDownloadProgress = showDownloadProgress;
    }


    @Override
    public File parseResponse(Response response) throws Exception {
        InputStream is = null;
        byte[] buf = new byte[2048];
        int len = 0;
        FileOutputStream fos = null;

        try {
            is = response.body().byteStream();
            // OkHttp reports -1 when the length is unknown; that value reaches inProgress
            // unchanged.
            final long total = response.body().contentLength();

            File dir = new File(destFileDir);
            if (!dir.exists()) {
                // If the directory cannot be created, the FileOutputStream constructor fails and
                // the catch block deletes and rethrows.
                dir.mkdirs();
            }
            File file = new File(dir, destFileName);
            fos = new FileOutputStream(file);
            while ((len = is.read(buf)) != -1) {
                fos.write(buf, 0, len);
                writeCount += len;
                if (showDownloadProgress) {
                    // Each chunk posts one Runnable, so a 10240-byte body posts at least five. The
                    // Runnable reads writeCount when it runs rather than when it is posted, so it
                    // can report more bytes than had been written at posting time.
                    HttpSend.getInstance().getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            inProgress(writeCount, total);
                        }
                    });
                }
            }
            fos.flush();

            return file;
        } catch (Exception e) {
            // The partial file is removed and the failure goes on to onError.
            new File(destFileDir, destFileName).delete();
            throw e;
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
            }

            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
            }

        }

    }

}
