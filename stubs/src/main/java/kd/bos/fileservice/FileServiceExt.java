/* Stand-in of the kd.bos platform: maps a file service url to the path it is stored under (here the same). */
package kd.bos.fileservice;

public class FileServiceExt {
    public String getRealPath(String url) {
        return url;
    }
}
