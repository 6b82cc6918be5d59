/*
 * Models a message with a type, a body, an intent and a creation date, and converts it to and from
 * a JSONObject. The static create method reads the type from the JSON, then builds the subclass
 * for that type from the same JSON. The subclasses shown extend setJsonObject and getJsonObject by
 * calling the base version first and then adding their own keys.
 */
package app.message;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import app.model.Intent;
import app.model.JsonModel;
import app.util.DateUtils;
import app.util.JsonUtils;

public class Message extends JsonModel {
	public enum MessageType { plain, image, screen, close }

	protected Message() {}

	protected Message(JSONObject jo) {
		super(jo);
	}

	/*
	 * Reads the type from the JSON and builds the matching subclass.
	 */
	public static Message create(JSONObject jo) {
		// This temporary instance is used only for its type; each branch builds a new subclass
		// instance from the same JSON.
		Message message = new Message(jo);
		switch (message.getType()) {
			case plain:
				return new PlainMessage(jo);
			case image:
				return new ImageMessage(jo);
			case screen:
				return new ScreenMessage(jo);
			case close:
				return new CloseMessage(jo);
			default:
				return null;
		}
	}
	
	private MessageType type;

	private MessageBody message;

	private Intent intent;

	private Date created;

	public Intent getIntent() {
		return this.intent;
	}

	public MessageType getType() {
		return this.type;
	}

	public void setIntent(Intent intent) {
		this.intent = intent;
	}

	public void setMessage(MessageBody message) {
		this.message = message;
	}

	public void setType(MessageType type) {
		this.type = type;
	}

	public void setCreated(Date created) {
		this.created = created;
	}

	@Override
	public void setJsonObject(JSONObject jo) {
		if (jo == null) {
			return;
		}
		try {
			// A key that hasValue rejects leaves its field as it was, so this call merges into the
			// existing state rather than resetting it.
			if (JsonUtils.hasValue(jo, "type")) {
				// valueOf needs the exact constant name, such as "plain"; any other string throws
				// IllegalArgumentException, which the JSONException handler does not catch.
				setType(MessageType.valueOf(jo.getString("type")));
			}
			if (JsonUtils.hasValue(jo, "message")) {
				setMessage(MessageBody.fromJson(jo
					.getJSONObject("message")));
			}
			if (JsonUtils.hasValue(jo, "intent")) {
				setIntent(Intent.fromJson(jo
					.getJSONObject("intent")));
			}
			if (JsonUtils.hasValue(jo, "created")) {
				setCreated(DateUtils
					.parse(jo.getString("created")));
			}
		} catch (JSONException e) {
			// Checked JSON errors are rethrown unchecked, keeping the cause.
			throw new IllegalArgumentException("Failed to parse JSON.", e);
		}
	}

	@Override
	public JSONObject getJsonObject() {
		// Null fields are left out, so the output reads back cleanly through setJsonObject, which
		// skips absent keys.
		JSONObject jo = new JSONObject();
		try {
			if (type != null) {
				jo.put("type", type.toString());
			}
			if (message != null) {
				jo.put("message", message
					.getJsonObject());
			}
			if (intent != null) {
				jo.put("intent", intent
					.getJsonObject());
			}
			if (created != null) {
				// Dates are written with DateUtils.format and read back with DateUtils.parse, so
				// the two must stay in step.
				jo.put("created", DateUtils
					.format(created));
			}
		} catch (JSONException e) {
			throw new IllegalArgumentException("Failed to get JSON.", e);
		}
		return jo;
	}
}
