/*
 * Request whose Packet carries code 12 and an empty Schedule body.
 */
package cn.jpush.request;

import cn.jpush.protocol.messages.Schedule;

public class ScheduleRequest extends Request {
	
	@Override
	final Packet build(long timeout, String data) {
		return new Packet(12, 1, timeout, data, new Schedule());
	}
}
