/*
 * Reads streams fully into memory and inspects leading bytes to tell pdf, png and jpg apart;
 * validFileType combines the two to compare a file's content with its declared type.
 */
package kd.ai.cvp.utils;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

import kd.bos.dataentity.resource.ResManager;

/**
 * 文件流处理
 */
public class StreamHandleUtils {

    /**
     * 读出流的全部内容
     */
    public static byte[] copyStream(InputStream in) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Reads 8 KB chunks until read returns -1; the stream is left open for the caller.
            for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * 读完并关闭流，返回其字节数，无法读取时返回 -1
     */
    public static long getStreamSize(InputStream in) {
        // try-with-resources closes the stream even when reading fails, and an
        // UncheckedIOException from copyStream maps to -1 just like an IOException.
        try (InputStream stream = in) {
            return copyStream(stream).length;
        } catch (IOException | UncheckedIOException e) {
            return -1L;
        }
    }

    /**
     * 关闭资源，忽略关闭异常
     */
    public static void closeResource(Closeable resource) {
        if (resource != null) {
            try {
                resource.close();
            } catch (IOException ignored) {
                // 已关闭或无法关闭的资源无需处理
            }
        }
    }

    /**
     * 按文件头判断文件类型：pdf、png、jpg，无法判断时返回 null
     */
    public static String getFileTypeWithByteArr(byte[] bytes) throws IOException {
        // Fewer than four bytes are rejected before any signature is tested.
        if (bytes == null || bytes.length < 4) {
            return null;
        }
        if (bytes[0] == '%' && bytes[1] == 'P' && bytes[2] == 'D' && bytes[3] == 'F') {
            return "pdf";
        }
        // Masking with 0xFF compares the byte as unsigned, since Java bytes are signed and a raw
        // byte never equals 0x89.
        if ((bytes[0] & 0xFF) == 0x89 && bytes[1] == 'P' && bytes[2] == 'N' && bytes[3] == 'G') {
            return "png";
        }
        if ((bytes[0] & 0xFF) == 0xFF && (bytes[1] & 0xFF) == 0xD8) {
            return "jpg";
        }
        return null;
    }

    /**
     * 校验文件内容与声明的文件类型是否一致，不一致时返回提示信息
     */
    public static String validFileType(InputStream in, String fileType) throws IOException {
        String realType = getFileTypeWithByteArr(copyStream(in));
        // jpeg is treated as jpg and case is ignored, so JPEG on a jpg file passes; content that
        // matches no signature never equals the declared type.
        String declared = "jpeg".equalsIgnoreCase(fileType) ? "jpg" : fileType.toLowerCase();
        if (!declared.equals(realType)) {
            return ResManager.loadKDString("文件内容与文件类型不符，请确认后重试。", "StreamHandleUtils_0", "ai-cvp-plugin");
        }
        return "";
    }
}
