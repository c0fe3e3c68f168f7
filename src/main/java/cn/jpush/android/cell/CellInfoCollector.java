package cn.jpush.android.cell;

import android.content.Context;
import android.telephony.CellLocation;
import android.telephony.NeighboringCellInfo;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import cn.jpush.android.util.IntentUtils;
import cn.jpush.android.util.Logger;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CellInfoCollector {
	private static final String[] strings = { decode(""), decode(""), decode(""), decode(""), decode(""),
			decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
			decode(""), decode(""), decode(""), decode(""), decode("") };
	private boolean isCdma;
	private double latitude;
	private double longitude;
	private int mcc;
	private int mnc;
	private int nid;
	private int bid;
	private int sid;
	private int lac;
	private int cid;
	private boolean isGsm;
	private TelephonyManager telephonyManager;
	int signalStrength;
	private ArrayList<CellRecord> cells;
	private PhoneStateListener signalListener;
	private Context context;
	private String lastCdmaInfo;

	// Undoes the XOR masking of the string constants
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 5) {
			case 0:
				mask = 4;
				break;
			case 1:
				mask = 126;
				break;
			case 2:
				mask = 40;
				break;
			case 3:
				mask = 104;
				break;
			default:
				mask = 24;
				break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}

	public CellInfoCollector(Context context) {
		signalStrength = 0;
		bid = 0;
		cid = 0;
		isCdma = false;
		isGsm = false;
		lac = 0;
		latitude = 0.0D;
		longitude = 0.0D;
		mcc = 0;
		mnc = 0;
		nid = 0;
		sid = 0;
		cells = new ArrayList<CellRecord>();
		this.context = null;
		this.context = context;
		if (!IntentUtils.hasPermission(context, strings[1]))
			return;
		try {
			signalListener = new SignalStrengthListener(this);
			telephonyManager = ((TelephonyManager) context.getSystemService(strings[2]));
			telephonyManager.listen(signalListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTH | PhoneStateListener.LISTEN_CELL_LOCATION);
			return;
		} catch (Exception e) {
			Logger.d();
		}
	}

	private String getCdmaInfo() {
		if ((context == null) || (IntentUtils.hasPermission(context, strings[1]))) {
			try {
				CellLocation cellLocation = telephonyManager.getCellLocation();
				String operator = telephonyManager.getNetworkOperator();
				int length = operator.length();
				if (length == 5) {
					mcc = Integer.parseInt(operator.substring(0, 3));
					mnc = Integer.parseInt(operator.substring(3, length));
				}
				if ((telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA)
						&& ((cellLocation instanceof CdmaCellLocation))
						&& (cellLocation != null)) {
					CdmaCellLocation cdmaCellLocation = (CdmaCellLocation) cellLocation;
					latitude = (cdmaCellLocation.getBaseStationLatitude() / 14400.0D);
					longitude = (cdmaCellLocation.getBaseStationLongitude() / 14400.0D);
					sid = cdmaCellLocation.getSystemId();
					bid = cdmaCellLocation.getBaseStationId();
					nid = cdmaCellLocation.getNetworkId();
					new StringBuilder().append(sid);
					Logger.trace();
					new StringBuilder().append(bid);
					Logger.trace();
					new StringBuilder().append(nid);
					Logger.trace();
					CellRecord cellRecord = new CellRecord();
					cellRecord.setCellId(bid);
					cellRecord.setNid(nid);
					cellRecord.setSid(sid);
					cellRecord
							.setMcc(Integer.parseInt(operator.substring(0, 3)));
					cellRecord.setType(strings[0]);
					cells.add(cellRecord);
					new StringBuilder().append(cellRecord.getCellId());
					Logger.verbose();
					lastCdmaInfo = cellRecord.toString();
					return lastCdmaInfo;
				}
			} catch (Exception e) {

			}
		}
		return null;
	}

	public final int getBaseStationId() {
		return bid;
	}

	public final JSONArray getCellInfoJson() {
		if ((context == null) || (IntentUtils.hasPermission(context, strings[1]))) {
			try {
				CellLocation cellLocation = telephonyManager.getCellLocation();
				String operator = telephonyManager.getNetworkOperator();
				int length = operator.length();
				if (length == 5) {
					mcc = Integer.parseInt(operator.substring(0, 3));
					mnc = Integer.parseInt(operator.substring(3, length));
				}
				if ((telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA)
						&& ((cellLocation instanceof CdmaCellLocation))
						&& (cellLocation != null)) {
					CdmaCellLocation cdmaCellLocation = (CdmaCellLocation) cellLocation;
					latitude = (cdmaCellLocation.getBaseStationLatitude() / 14400.0D);
					longitude = (cdmaCellLocation.getBaseStationLongitude() / 14400.0D);
					sid = cdmaCellLocation.getSystemId();
					bid = cdmaCellLocation.getBaseStationId();
					nid = cdmaCellLocation.getNetworkId();
					new StringBuilder().append(sid);
					Logger.trace();
					new StringBuilder().append(bid);
					Logger.trace();
					new StringBuilder().append(nid);
					Logger.trace();
					CellRecord cellRecord = new CellRecord();
					cellRecord.setCellId(bid);
					cellRecord.setNid(nid);
					cellRecord.setSid(sid);
					cellRecord
							.setMcc(Integer.parseInt(operator.substring(0, 3)));
					cellRecord.setType(strings[0]);
					cells.add(cellRecord);
					return cellRecord.toJsonArray();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	public final JSONArray collect() {
		this.isGsm = false;
		this.isCdma = false;
		this.cid = 0;
		this.lac = 0;
		this.mcc = 0;
		this.mnc = 0;

		if ((context == null) || (IntentUtils.hasPermission(context, strings[1]))) {
			CellLocation cellLocation = null;
			try {
				cellLocation = telephonyManager.getCellLocation();
			} catch (Exception e1) {
				e1.printStackTrace();
			}

			if (cellLocation != null) {
				int phoneType = 0;
				try {
					phoneType = telephonyManager.getPhoneType();
					if ((cellLocation instanceof GsmCellLocation)) {
						isGsm = true;
						GsmCellLocation gsmCellLocation = (GsmCellLocation) cellLocation;
						cid = gsmCellLocation.getCid();
						lac = gsmCellLocation.getLac();
					}
				} catch (Exception e1) {
					e1.printStackTrace();
				}

				try {
					String operator = telephonyManager.getNetworkOperator();
					int length = operator.length();
					if (length > 3) {
						mcc = Integer.parseInt(operator.substring(0, 3));
						mnc = Integer.parseInt(operator.substring(3, length));
					}

					if (phoneType == TelephonyManager.PHONE_TYPE_CDMA) {
						if ((cellLocation instanceof CdmaCellLocation)) {
							CdmaCellLocation cdmaCellLocation = (CdmaCellLocation) cellLocation;
							latitude = (cdmaCellLocation
									.getBaseStationLatitude() / 14400.0D);
							longitude = (cdmaCellLocation
									.getBaseStationLongitude() / 14400.0D);
							sid = cdmaCellLocation.getSystemId();
							bid = cdmaCellLocation.getBaseStationId();
							nid = cdmaCellLocation.getNetworkId();

							new StringBuilder(strings[16]).append(sid).append(strings[14])
									.append(bid).append(strings[11]).append(nid);
							Logger.trace();

							CellRecord cellRecord = new CellRecord();
							cellRecord.setCellId(bid);
							cellRecord.setNid(nid);
							cellRecord.setSid(sid);
							if ((operator != null) && (operator.length() >= 3))
								cellRecord.setMcc((Integer.parseInt(operator
										.substring(0, 3))));
							cellRecord.setType(strings[0]);
							cells.add(cellRecord);
							new StringBuilder(strings[13]).append(cellRecord
									.getCellId());
							Logger.verbose();
							lastCdmaInfo = cellRecord.toString();
						} else {
							Class<? extends CellLocation> locationClass = cellLocation
									.getClass();
							Class<?>[] noParameters = new Class<?>[0];
							Method baseStationIdMethod = locationClass.getMethod(strings[15], noParameters);
							Method systemIdMethod = locationClass
									.getMethod(strings[12], noParameters);
							Method networkIdMethod = locationClass
									.getMethod(strings[7], noParameters);
							Object[] noArguments = new Object[0];
							bid = ((Integer) baseStationIdMethod.invoke(cellLocation,
									noArguments)).intValue();
							sid = ((Integer) systemIdMethod.invoke(cellLocation,
									noArguments)).intValue();
							nid = ((Integer) networkIdMethod.invoke(cellLocation,
									noArguments)).intValue();
							Method latitudeMethod = locationClass.getMethod(strings[3],
									noParameters);
							Method longitudeMethod = locationClass.getMethod(strings[10],
									noParameters);
							latitude = ((Integer) latitudeMethod.invoke(
									cellLocation, noArguments)).intValue();
							longitude = ((Integer) longitudeMethod.invoke(
									cellLocation, noArguments)).intValue();
						}
						isCdma = true;
					}
				} catch (Exception e) {
					Logger.i();
				}
			}
		}

		JSONArray cellsJson = new JSONArray();
		int[] cellIds = getNeighborCellIds();
		long lacValue = lac;
		int mccValue = mcc;
		int mncValue = mnc;

		if (cellIds.length < 2) {
			int fallback[] = new int[2];
			fallback[0] = cid;
			fallback[1] = -60;
			cellIds = fallback;
		}

		for (int index = 0; (index < cellIds.length) && (index <= 4); index += 2) {
			int dbm = 0;
			int asu = cellIds[index + 1];
			if ((asu >= 0) && (asu <= 31))
				dbm = 2 * asu - 113;
			try {
				JSONObject cellJson = new JSONObject();
				cellJson.put(strings[5], cellIds[index]);
				cellJson.put(strings[6], lacValue);
				cellJson.put(strings[9], mccValue);
				cellJson.put(strings[4], mncValue);
				cellJson.put(strings[17], dbm);
				cellJson.put(strings[8], 0);
				cellsJson.put(cellJson);
			} catch (Exception e) {
				e.getMessage();
				Logger.e();
			}
		}

		if (isCdma)
			try {
				return new JSONArray().put(new JSONObject(getCdmaInfo()));
			} catch (JSONException e) {
			} catch (NullPointerException e) {
			}
		return cellsJson;
	}

	public final int[] getNeighborCellIds() {
		if (cid == 0) {
			return new int[0];
		}
		List<NeighboringCellInfo> list = telephonyManager
				.getNeighboringCellInfo();

		if ((list == null) || (list.size() == 0))
			return new int[] { cid };

		int[] ids = new int[2 * list.size() + 2];
		int i = 2;
		ids[0] = cid;
		ids[1] = signalStrength;
		for (NeighboringCellInfo neighboringCellInfo : list) {
			int cellId = neighboringCellInfo.getCid();
			if ((cellId > 0) && (cellId != 65535)) {
				ids[i] = cellId;
				i++;
				ids[i] = neighboringCellInfo.getRssi();
				i++;
			}
		}

		int[] result = new int[i];
		System.arraycopy(ids, 0, result, 0, i);

		return result;
	}

	public final boolean isCdmaCell() {
		return isCdma;
	}

	public final boolean isGsmCell() {
		return isGsm;
	}

	public final float getCellAccuracy() {
		if (isCdma)
			return 1.0f;
		if (isGsm) {
			getNeighborCellIds();
		}
		return 1.0f;
	}
}
