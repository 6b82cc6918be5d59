package app.message;

import org.json.JSONException;
import org.json.JSONObject;

import app.model.JsonModel;

/**
 * The body of a message, as its JSON "message" object; kept as read and written back unchanged.
 */
public class MessageBody extends JsonModel {

	private JSONObject jsonObject = new JSONObject();

	public MessageBody() {}

	public static MessageBody fromJson(JSONObject jo) {
		MessageBody body = new MessageBody();
		body.setJsonObject(jo);
		return body;
	}

	@Override
	public void setJsonObject(JSONObject jo) {
		if (jo == null) {
			return;
		}
		try {
			jsonObject = new JSONObject(jo.toString());
		} catch (JSONException e) {
			throw new IllegalArgumentException("Failed to parse JSON.", e);
		}
	}

	@Override
	public JSONObject getJsonObject() {
		return jsonObject;
	}
}
