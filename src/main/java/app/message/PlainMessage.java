/*
 * A Message subclass that adds a text label, read and written under the "label" key alongside the
 * base fields.
 */
package app.message;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.JsonUtils;

public class PlainMessage extends Message {
	public PlainMessage() {
	}

	public PlainMessage(JSONObject jo) {
		super(jo);
	}

	private String label;

	public String getLabel() {
		return this.label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	@Override
	public void setJsonObject(JSONObject jo) {
		if (jo == null) {
			return;
		}
		// The base fields are read first, then the label.
		super.setJsonObject(jo);
		try {
			if (JsonUtils.hasValue(jo, "label")) {
				setLabel(jo.getString("label"));
			}
		} catch (JSONException e) {
			throw new IllegalArgumentException("Failed to parse JSON.", e);
		}
	}

	@Override
	public JSONObject getJsonObject() {
		JSONObject jo = super.getJsonObject();
		try {
			// Unlike the base fields, the label is put even when null; org.json removes the key
			// for a null value.
			jo.put("label", getLabel());
		} catch (JSONException e) {
			throw new IllegalArgumentException("Failed to get JSON.");
		}
		return jo;
	}
}
