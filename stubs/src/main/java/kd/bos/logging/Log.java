/* Stand-in of the kd.bos platform: the product's logger. */
package kd.bos.logging;

public interface Log {
    void info(String msg);

    void error(String msg);

    void error(String msg, Throwable t);
}
