/*
 * Chained builder that appends ids to one held ClientIds and returns that same instance from
 * build.
 */
package cn.jpush.protocol.messages;

import java.util.List;

/**
 * Builds a {@link ClientIds}.
 */
public final class ClientIdsBuilder {

	private final ClientIds message = new ClientIds();

	/**
	 * Calls add up in order, and duplicates are kept.
	 */
	public ClientIdsBuilder addAllIds(List<Long> values) {
		message.ids.addAll(values);
		return this;
	}

	public ClientIds build() {
		return message;
	}
}
