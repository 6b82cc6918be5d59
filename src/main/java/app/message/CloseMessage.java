package app.message;

import org.json.JSONObject;

/**
 * Adds no fields to Message.
 */
public class CloseMessage extends Message {

	public CloseMessage() {
	}

	public CloseMessage(JSONObject jo) {
		super(jo);
	}
}
