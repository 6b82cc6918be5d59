package app.message;

import org.json.JSONObject;

/**
 * Adds no fields to Message.
 */
public class ImageMessage extends Message {

	public ImageMessage() {
	}

	public ImageMessage(JSONObject jo) {
		super(jo);
	}
}
