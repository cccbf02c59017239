// Stands in for the unavailable com.yolanda.nohttp library, written from the project's callers.
package com.yolanda.nohttp;

import java.io.OutputStream;

/** Binary content of an upload, as implemented by the project's BaseBinary. */
public interface Binary {

    String getFileName();

    long getLength();

    String getMimeType();

    void onWriteBinary(OutputStream out);

    boolean isCanceled();

    boolean isFinished();

    void toggleCancel();

    void toggleFinish();

    void cancel(boolean cancel);

    void finish(boolean finish);
}
