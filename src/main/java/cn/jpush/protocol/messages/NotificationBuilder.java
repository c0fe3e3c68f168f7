/*
 * Chained builder for Notification: it sets the message id and the nested Content on one held
 * instance and returns that instance from build.
 */
package cn.jpush.protocol.messages;

/**
 * Builds a {@link Notification}.
 */
public final class NotificationBuilder {

	private final Notification message = new Notification();

	public NotificationBuilder setMsgId(long msgId) {
		message.msgId = msgId;
		return this;
	}

	public NotificationBuilder setContent(Content content) {
		message.content = content;
		return this;
	}

	public Notification build() {
		return message;
	}
}
