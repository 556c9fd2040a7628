/* Stand-in of the kd.bos platform: the cache of uploaded files, kept in memory by url. */
package kd.bos.cache;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class TempFileCache {
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    public boolean exists(String url) {
        return url != null && files.containsKey(url);
    }

    public InputStream getInputStream(String url) {
        byte[] bytes = files.get(url);
        if (bytes == null) {
            throw new IllegalArgumentException("no temp file " + url);
        }
        return new ByteArrayInputStream(bytes);
    }

    /**
     * The timeout is ignored here, so a saved file never expires, unlike the kd.bos cache, where
     * it lapses.
     */
    public String saveAsUrl(String name, byte[] bytes, int timeout) {
        String url = "tempfile/download.do?id=" + UUID.randomUUID() + "&name=" + name;
        files.put(url, bytes);
        return url;
    }
}
