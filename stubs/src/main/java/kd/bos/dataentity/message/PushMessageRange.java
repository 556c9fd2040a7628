/* Stand-in of the kd.bos platform: who a pushed message goes to. */
package kd.bos.dataentity.message;

public enum PushMessageRange {
    RootPage
}
