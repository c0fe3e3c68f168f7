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

	public CellInfoCollector(Context paramContext) {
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
		context = null;
		context = paramContext;
		if (!IntentUtils.hasPermission(paramContext, strings[1]))
			return;
		try {
			signalListener = new SignalStrengthListener(this);
			telephonyManager = ((TelephonyManager) paramContext.getSystemService(strings[2]));
			telephonyManager.listen(signalListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTH | PhoneStateListener.LISTEN_CELL_LOCATION);
			return;
		} catch (Exception localException) {
			Logger.d();
		}
	}

	private String getCdmaInfo() {
		if ((context == null) || (IntentUtils.hasPermission(context, strings[1]))) {
			try {
				CellLocation localCellLocation = telephonyManager.getCellLocation();
				String str = telephonyManager.getNetworkOperator();
				int i = str.length();
				if (i == 5) {
					mcc = Integer.parseInt(str.substring(0, 3));
					mnc = Integer.parseInt(str.substring(3, i));
				}
				if ((telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA)
						&& ((localCellLocation instanceof CdmaCellLocation))
						&& (localCellLocation != null)) {
					CdmaCellLocation localCdmaCellLocation = (CdmaCellLocation) localCellLocation;
					latitude = (localCdmaCellLocation.getBaseStationLatitude() / 14400.0D);
					longitude = (localCdmaCellLocation.getBaseStationLongitude() / 14400.0D);
					sid = localCdmaCellLocation.getSystemId();
					bid = localCdmaCellLocation.getBaseStationId();
					nid = localCdmaCellLocation.getNetworkId();
					new StringBuilder().append(sid);
					Logger.trace();
					new StringBuilder().append(bid);
					Logger.trace();
					new StringBuilder().append(nid);
					Logger.trace();
					CellRecord localCellRecord = new CellRecord();
					localCellRecord.setCellId(bid);
					localCellRecord.setNid(nid);
					localCellRecord.setSid(sid);
					localCellRecord
							.setMcc(Integer.parseInt(str.substring(0, 3)));
					localCellRecord.setType(strings[0]);
					cells.add(localCellRecord);
					new StringBuilder().append(localCellRecord.getCellId());
					Logger.verbose();
					lastCdmaInfo = localCellRecord.toString();
					return lastCdmaInfo;
				}
			} catch (Exception localException) {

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
				CellLocation localCellLocation = telephonyManager.getCellLocation();
				String str = telephonyManager.getNetworkOperator();
				int i = str.length();
				if (i == 5) {
					mcc = Integer.parseInt(str.substring(0, 3));
					mnc = Integer.parseInt(str.substring(3, i));
				}
				if ((telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA)
						&& ((localCellLocation instanceof CdmaCellLocation))
						&& (localCellLocation != null)) {
					CdmaCellLocation localCdmaCellLocation = (CdmaCellLocation) localCellLocation;
					latitude = (localCdmaCellLocation.getBaseStationLatitude() / 14400.0D);
					longitude = (localCdmaCellLocation.getBaseStationLongitude() / 14400.0D);
					sid = localCdmaCellLocation.getSystemId();
					bid = localCdmaCellLocation.getBaseStationId();
					nid = localCdmaCellLocation.getNetworkId();
					new StringBuilder().append(sid);
					Logger.trace();
					new StringBuilder().append(bid);
					Logger.trace();
					new StringBuilder().append(nid);
					Logger.trace();
					CellRecord localCellRecord = new CellRecord();
					localCellRecord.setCellId(bid);
					localCellRecord.setNid(nid);
					localCellRecord.setSid(sid);
					localCellRecord
							.setMcc(Integer.parseInt(str.substring(0, 3)));
					localCellRecord.setType(strings[0]);
					cells.add(localCellRecord);
					return localCellRecord.toJsonArray();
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
			CellLocation localCellLocation = null;
			try {
				localCellLocation = telephonyManager.getCellLocation();
			} catch (Exception e1) {
				e1.printStackTrace();
			}

			if (localCellLocation != null) {
				int phoneType = 0;
				try {
					phoneType = telephonyManager.getPhoneType();
					if ((localCellLocation instanceof GsmCellLocation)) {
						isGsm = true;
						GsmCellLocation localGsmCellLocation = (GsmCellLocation) localCellLocation;
						cid = localGsmCellLocation.getCid();
						lac = localGsmCellLocation.getLac();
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
						if ((localCellLocation instanceof CdmaCellLocation)) {
							CdmaCellLocation localCdmaCellLocation = (CdmaCellLocation) localCellLocation;
							latitude = (localCdmaCellLocation
									.getBaseStationLatitude() / 14400.0D);
							longitude = (localCdmaCellLocation
									.getBaseStationLongitude() / 14400.0D);
							sid = localCdmaCellLocation.getSystemId();
							bid = localCdmaCellLocation.getBaseStationId();
							nid = localCdmaCellLocation.getNetworkId();

							new StringBuilder(strings[16]).append(sid).append(strings[14])
									.append(bid).append(strings[11]).append(nid);
							Logger.trace();

							CellRecord localCellRecord = new CellRecord();
							localCellRecord.setCellId(bid);
							localCellRecord.setNid(nid);
							localCellRecord.setSid(sid);
							if ((operator != null) && (operator.length() >= 3))
								localCellRecord.setMcc((Integer.parseInt(operator
										.substring(0, 3))));
							localCellRecord.setType(strings[0]);
							cells.add(localCellRecord);
							new StringBuilder(strings[13]).append(localCellRecord
									.getCellId());
							Logger.verbose();
							lastCdmaInfo = localCellRecord.toString();
						} else {
							Class<? extends CellLocation> localClass = localCellLocation
									.getClass();
							Class<?>[] arrayOfClass = new Class<?>[0];
							Method localMethod1 = localClass.getMethod(strings[15], arrayOfClass);
							Method localMethod2 = localClass
									.getMethod(strings[12], arrayOfClass);
							Method localMethod3 = localClass
									.getMethod(strings[7], arrayOfClass);
							Object[] arrayOfObject = new Object[0];
							bid = ((Integer) localMethod1.invoke(localCellLocation,
									arrayOfObject)).intValue();
							sid = ((Integer) localMethod2.invoke(localCellLocation,
									arrayOfObject)).intValue();
							nid = ((Integer) localMethod3.invoke(localCellLocation,
									arrayOfObject)).intValue();
							Method localMethod4 = localClass.getMethod(strings[3],
									arrayOfClass);
							Method localMethod5 = localClass.getMethod(strings[10],
									arrayOfClass);
							latitude = ((Integer) localMethod4.invoke(
									localCellLocation, arrayOfObject)).intValue();
							longitude = ((Integer) localMethod5.invoke(
									localCellLocation, arrayOfObject)).intValue();
						}
						isCdma = true;
					}
				} catch (Exception localException2) {
					Logger.i();
				}
			}
		}

		JSONArray localJSONArray1 = new JSONArray();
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
				JSONObject localJSONObject = new JSONObject();
				localJSONObject.put(strings[5], cellIds[index]);
				localJSONObject.put(strings[6], lacValue);
				localJSONObject.put(strings[9], mccValue);
				localJSONObject.put(strings[4], mncValue);
				localJSONObject.put(strings[17], dbm);
				localJSONObject.put(strings[8], 0);
				localJSONArray1.put(localJSONObject);
			} catch (Exception localException1) {
				localException1.getMessage();
				Logger.e();
			}
		}

		if (isCdma)
			try {
				return new JSONArray().put(new JSONObject(getCdmaInfo()));
			} catch (JSONException localJSONException) {
			} catch (NullPointerException localNullPointerException) {
			}
		return localJSONArray1;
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

		int[] arrayOfInt1 = new int[i];
		System.arraycopy(ids, 0, arrayOfInt1, 0, i);

		return arrayOfInt1;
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
