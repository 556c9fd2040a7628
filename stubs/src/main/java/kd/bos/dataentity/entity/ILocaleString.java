/* Stand-in of the kd.bos platform: a text in the user's language. */
package kd.bos.dataentity.entity;

public interface ILocaleString {
    String getLocaleValue();
}
