package cn.jpush.android.cell;

import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;

final class SignalStrengthListener extends PhoneStateListener {
	final CellInfoCollector collector;

	SignalStrengthListener(CellInfoCollector paramCellInfoCollector) { this.collector = paramCellInfoCollector; }

	@Override
    public final void onCellLocationChanged(CellLocation paramCellLocation) {
    }

	@Override
    public final void onSignalStrengthChanged(int paramInt) {
		this.collector.signalStrength = paramInt;
	}
}
