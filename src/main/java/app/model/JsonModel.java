package app.model;

import org.json.JSONObject;

/**
 * A model read from and written to JSON. The JSON constructor reads the object through
 * setJsonObject, so a subclass's fields are set as soon as it is built.
 */
public abstract class JsonModel {

	protected JsonModel() {}

	protected JsonModel(JSONObject jo) {
		setJsonObject(jo);
	}

	public abstract void setJsonObject(JSONObject jo);

	public abstract JSONObject getJsonObject();
}
