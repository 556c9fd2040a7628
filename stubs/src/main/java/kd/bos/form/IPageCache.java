/* Stand-in of the kd.bos platform: values a form keeps for its page. */
package kd.bos.form;

public interface IPageCache {
    String get(String key);

    void put(String key, String value);

    String getBigObject(String key);

    void putBigObject(String key, String value);

    void removeBigObject(String key);

    String getPageId();
}
