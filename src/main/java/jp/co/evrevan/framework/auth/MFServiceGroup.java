package jp.co.evrevan.framework.auth;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The service name and access group that decide where the shared key storage lies.
 */
public class MFServiceGroup {
	public String service = "";
	public String accessGroup = "";

	public static MFServiceGroup FromJson(String json) throws JSONException {
		JSONObject obj = new JSONObject(json);
		MFServiceGroup group = new MFServiceGroup();
		group.service = obj.getString("service");
		group.accessGroup = obj.getString("accessGroup");
		return group;
	}
}
