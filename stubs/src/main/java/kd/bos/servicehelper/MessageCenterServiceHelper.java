// Stand-in for the host platform's message center: keeps what was sent for callers to read.
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class MessageCenterServiceHelper {
    private static final List<Map<String, Object>> SENT = new CopyOnWriteArrayList<Map<String, Object>>();

    /** Sends a message of the given type (e.g. "message", "warning") to the users. */
    public static void sendMessage(String type, String title, String content, List<Long> receivers) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("type", type);
        m.put("title", title);
        m.put("content", content);
        m.put("receivers", receivers);
        SENT.add(m);
    }

    /** Every message sent so far, oldest first: {type, title, content, receivers}. */
    public static List<Map<String, Object>> getSentMessages() {
        return SENT;
    }
}
