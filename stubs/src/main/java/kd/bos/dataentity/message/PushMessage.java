/* Stand-in of the kd.bos platform: a message pushed to a page over the web socket. */
package kd.bos.dataentity.message;

public class PushMessage {
    /**
     * The arguments are dropped and nothing is sent, unlike kd.bos, where the message carries its
     * range, page and content.
     */
    public PushMessage(PushMessageRange range, String pageId, String content) {
    }
}
