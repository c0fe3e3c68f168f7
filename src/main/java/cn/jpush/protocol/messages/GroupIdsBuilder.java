/*
 * Chained builder that appends ids to one held GroupIds; repeated addAllIds calls add up, and
 * duplicates are kept.
 */
package cn.jpush.protocol.messages;

import java.util.List;

/**
 * Builds a {@link GroupIds}.
 */
public final class GroupIdsBuilder {

	private final GroupIds message = new GroupIds();

	public GroupIdsBuilder addAllIds(List<Long> values) {
		message.ids.addAll(values);
		return this;
	}

	public GroupIds build() {
		return message;
	}
}
