/* Stand-in of the kd.bos platform: the urls of the platform; the context url is the setting kd.domain.contextUrl. */
package kd.bos.url;

public class UrlService {
    public static String getDomainContextUrl() {
        return System.getProperty("kd.domain.contextUrl", "http://localhost/ierp");
    }

    public static String getAttachmentPreviewUrl(String path) {
        return getDomainContextUrl() + "/attachment/preview.do?path=" + path;
    }

    public static String getImageFullUrl(String path) {
        return getDomainContextUrl() + "/image/" + path;
    }
}
