package app.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What a message opens, as its JSON "intent" object; kept as read and written back unchanged.
 */
public class Intent extends JsonModel {

	private JSONObject jsonObject = new JSONObject();

	public Intent() {}

	public static Intent fromJson(JSONObject jo) {
		Intent intent = new Intent();
		intent.setJsonObject(jo);
		return intent;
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
