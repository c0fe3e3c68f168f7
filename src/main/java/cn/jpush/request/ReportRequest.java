/*
 * Sends optional content text in an ErrorReport message as a type-23 Packet, with the timeout
 * value as the request id.
 */
package cn.jpush.request;

import cn.jpush.protocol.messages.ErrorReport;
import cn.jpush.protocol.messages.ErrorReportBuilder;

public class ReportRequest extends Request {
	
	@com.google.gson.annotations.Expose
	String content;
	
	@Override
	final Packet build(long timeout, String data) {
		ErrorReportBuilder builder = ErrorReport.newBuilder();
		if (content != null) {
			builder.setContent(com.google.protobuf.ByteString.copyFromUtf8(content));
		}
		return new Packet(23, 1, timeout, data, builder.build());
	}
}
