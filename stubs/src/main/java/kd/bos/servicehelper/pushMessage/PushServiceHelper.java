/* Stand-in of the kd.bos platform: pushes messages to pages; here the page's state is shared in memory, so there is nothing to send. */
package kd.bos.servicehelper.pushMessage;

import kd.bos.dataentity.message.PushMessage;

public class PushServiceHelper {
    public static void push(PushMessage message) {
    }
}
