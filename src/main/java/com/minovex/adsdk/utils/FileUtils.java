/*
 * Stores and loads Java-serialized objects as files in an "adsdk" folder under the app's internal
 * files directory, and reads whole text files from assets or from a given File as UTF-8. The
 * folder path comes from the Application held by AppStatus, so write and read depend on it being
 * set first. The public methods signal failure through their return value (false, null or "")
 * rather than by throwing.
 */
package com.minovex.adsdk.utils;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import com.minovex.adsdk.common.AppStatus;
import com.minovex.adsdk.common.util.LogUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class FileUtils {
    public static final String ADSDK_AD_PRICE_FILE_NAME = "adsdk_statistic_ad_price";
    static final String TAG = FileUtils.class.getSimpleName();

    /**
     * Returns null when no Application is registered; otherwise it joins the files directory and
     * "adsdk" with exactly one separator, so ".../files" and ".../files/" both become
     * ".../files/adsdk", and it creates that folder on first use.
     */
    static File getStorageFileParentPath() {
        Application application = AppStatus.getInstance().getApplication();
        if (application == null) {
            return null;
        }
        String path = application.getFilesDir().getPath();
        if (path.endsWith("/")) {
            path = path + "adsdk";
        } else {
            path = path + "/adsdk";
        }

        File file = new File(path);
        if (!file.exists()) {
            file.mkdirs();
        }
        return file;
    }

    /**
     * The object is serialized fully in memory before the file is opened, so a serialization
     * error, such as a field that is not Serializable, leaves any existing file as it was. The
     * file is then overwritten, not appended to. Returns true only after the bytes are written and
     * flushed.
     */
    public static boolean write(Object object, String fileName) {
        boolean success = false;
        try {
            File filePath = getStorageFileParentPath();
            if (filePath != null) {
                LogUtil.i(TAG, "context.getFilesDir() = " + filePath + "   fileName = " + fileName);
            }
            //写入到内存
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            ObjectOutputStream objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
            objectOutputStream.writeObject(object);
            objectOutputStream.flush();
            objectOutputStream.close();
            byteArrayOutputStream.close();
            byte[] objectBytes = byteArrayOutputStream.toByteArray();

            //输出到文件
            File file = new File(filePath, fileName);
            if (!file.exists()) {
                file.createNewFile();
            }
            try (FileOutputStream fileOutputStream = new FileOutputStream(file, false)) {
                fileOutputStream.write(objectBytes);
                fileOutputStream.flush();
            }
            success = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return success;
    }

    /**
     * Returns null when the file does not exist, when its contents cannot be deserialized, or when
     * the stored class cannot be resolved; the caller must cast the result back to the type that
     * was written.
     */
    public static Object read(String fileName) {
        Object object = null;
        FileInputStream fileInputStream = null;
        ObjectInputStream objectInputStream = null;
        try {
            File file = new File(getStorageFileParentPath(), fileName);
            if (!file.exists()) {
                return null;
            }
            fileInputStream = new FileInputStream(file);
            objectInputStream = new ObjectInputStream(fileInputStream);
            object = objectInputStream.readObject();
        } catch (Exception exception) {
            exception.printStackTrace();
        } finally {
            // Close errors are swallowed so they never replace an object that was already read.
            try {
                if (fileInputStream != null) {
                    fileInputStream.close();
                }
                if (objectInputStream != null) {
                    objectInputStream.close();
                }
            } catch (Throwable ignored) {
            }
        }
        return object;
    }


    /**
     * 读取assets中的文件内容
     */
    public static String readAssetFileContent(Context context, String fileName) {
        // A null context or an empty name returns "" without opening assets; a missing asset also
        // ends in "" through the catch block.
        if (context == null || TextUtils.isEmpty(fileName)) {
            return "";
        }
        InputStream in = null;
        try {
            in = context.getResources().getAssets().open(fileName);
            byte[] bt = new byte[1024];
            // Decoded once at the end, so a UTF-8 character split across two reads stays whole.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            int read;
            // The loop stops at the first read that returns 0 or -1, which marks the end of the
            // stream.
            while ((read = in.read(bt)) > 0) {
                bytes.write(bt, 0, read);
            }
            in.close();
            return bytes.toString("UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return "";
    }

    /**
     * 读取文件内容
     */
    public static String readLocalFileContent(File file) {
        // A null or missing file returns "", and so does a read error; an existing empty file also
        // yields "".
        if (file == null || !file.exists()) {
            return "";
        }
        InputStream in = null;
        try {
            in = new BufferedInputStream(new FileInputStream(file));
            byte[] bt = new byte[1024];
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            int read;
            while ((read = in.read(bt)) > 0) {
                bytes.write(bt, 0, read);
            }
            in.close();
            //字节转字符串：配置文件按UTF-8写入
            return bytes.toString("UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return "";
    }
}
