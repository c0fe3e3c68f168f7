package cn.jpush.android.cell;

import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;

final class SignalStrengthListener extends PhoneStateListener {
	final CellInfoCollector collector;

	SignalStrengthListener(CellInfoCollector collector) { this.collector = collector; }

	@Override
    public final void onCellLocationChanged(CellLocation cellLocation) {
    }

	@Override
    public final void onSignalStrengthChanged(int asu) {
		this.collector.signalStrength = asu;
	}
}
