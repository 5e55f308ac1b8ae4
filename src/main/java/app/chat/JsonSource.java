/*
 * Contract for objects that render themselves as JSON, like ChatPacket's pending items.
 */
package app.chat;

import org.json.JSONObject;

public interface JsonSource {
    JSONObject toJson();
}
