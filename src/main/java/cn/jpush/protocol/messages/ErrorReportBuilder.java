/*
 * Chained builder that sets the content bytes on one held ErrorReport, which build returns without
 * copying.
 */
package cn.jpush.protocol.messages;

import com.google.protobuf.ByteString;

/**
 * Builds a {@link ErrorReport}.
 */
public final class ErrorReportBuilder {

	private final ErrorReport message = new ErrorReport();

	public ErrorReportBuilder setContent(ByteString content) {
		message.content = content;
		return this;
	}

	public ErrorReport build() {
		return message;
	}
}
