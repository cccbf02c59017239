/*
 * Wraps either a file's contents or a given byte array as an upload body for NoHttp's Binary
 * interface. getLength and onWriteBinary both work from the same in-memory array, and writing
 * sends it in one call and then flushes. Cancel and finish state is not tracked: both flags always
 * report false, and the toggle and setter methods do nothing.
 */
package com.evteza.libs.remoteapi.xprotocol;

import com.evteza.libs.utils.FileUtil;
import com.yolanda.nohttp.Binary;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/**
 * [上传文件传输二进制数据--base实现版本]
 */
public class BaseBinary implements Binary {

    private String fileName;
    private byte[] bytes;

    public BaseBinary(File file) {
        this.fileName = file.getName();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The whole file is copied into memory here, so the file can change or disappear
        // afterwards without affecting the upload.
        FileUtil.readFile(file.getAbsolutePath(), baos);

        bytes = baos.toByteArray();

        try {
            baos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public BaseBinary(byte[] bytes, String fileName) {
        this.fileName = fileName;
        this.bytes = bytes;
    }
    @Override
    public String getFileName() {
        return fileName;
    }

    @Override
    public long getLength() {
        // A null array, which the second constructor accepts, reports a length of 0 instead of
        // throwing.
        return bytes == null ? 0 : bytes.length;
    }

    @Override
    public String getMimeType() {
        return null;
    }

    @Override
    public void onWriteBinary(OutputStream out) {
        try {
            out.write(bytes);
            out.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    @Override
    public boolean isCanceled() {
        return false;
    }

    @Override
    public boolean isFinished() {
        return false;
    }

    @Override
    public void toggleCancel() {
    }

    @Override
    public void toggleFinish() {
    }

    @Override
    public void cancel(boolean b) {
    }

    @Override
    public void finish(boolean b) {
    }


}
