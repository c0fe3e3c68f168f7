/*
 * Request whose Packet carries code 7 and an empty Qos body.
 */
package cn.jpush.request;

import cn.jpush.protocol.messages.Qos;

public class QosRequest extends Request {
	
	@Override
	final Packet build(long timeout, String data) {
		return new Packet(7, 1, timeout, data, new Qos());
	}
}
