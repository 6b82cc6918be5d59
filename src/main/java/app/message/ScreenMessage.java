/*
 * A Message subclass for the screen type that adds no fields; both JSON overrides defer to the
 * base Message conversion.
 */
package app.message;

import org.json.JSONObject;

public class ScreenMessage extends Message {

    public ScreenMessage() {
    }

    public ScreenMessage(JSONObject jo) {
        super(jo);
    }

    @Override
    public void setJsonObject(JSONObject jo) {
        if (jo == null) {
            return;
        }
        super.setJsonObject(jo);

    }

    @Override
    public JSONObject getJsonObject() {
        return super.getJsonObject();
    }
}
