package cn.jpush.android.cell;

import cn.jpush.android.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CellRecord {
	private static final String format = decode("");
	private int cellId;
	private int mcc;
	private double latitude;
	private double longitude;
	private int sid;
	private int nid;
	private String type;

	// Undoes the XOR masking of the string constants
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 5) {
			case 0:
				mask = 92;
				break;
			case 1:
				mask = 34;
				break;
			case 2:
				mask = 100;
				break;
			case 3:
				mask = 112;
				break;
			default:
				mask = 77;
				break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}

	public final int getCellId() {
		return this.cellId;
	}

	public final void setCellId(int cellId) {
		this.cellId = cellId;
	}

	public final void setType(String type) {
		this.type = type;
	}

	public final JSONArray toJsonArray() {
		JSONArray jsonArray = new JSONArray();
		try {
			JSONObject jsonObject = new JSONObject(toString());
			jsonArray.put(jsonObject);
		} catch (JSONException e) {
			CellRecord.class.getSimpleName();
			e.getMessage();
			Logger.e();
			return null;
		}
		return jsonArray;
	}

	public final void setMcc(int mcc) {
		this.mcc = mcc;
	}

	public final void setSid(int sid) {
		this.sid = sid;
	}

	public final void setNid(int nid) {
		this.nid = nid;
	}

	@SuppressWarnings("boxing")
	@Override
    public String toString() {
		try {
			return String
					.format(format, cellId, mcc, nid, sid, type, latitude, longitude);
		} catch (Exception e) {
		}
		return "";
	}
}
