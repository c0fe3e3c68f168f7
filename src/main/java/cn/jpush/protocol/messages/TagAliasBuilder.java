/*
 * Chained setters write straight into one TagAlias; build returns that instance, not a copy.
 * Passing null to setAlias, setTags or setExtra makes write omit that field.
 */
package cn.jpush.protocol.messages;

import com.google.protobuf.ByteString;

/**
 * Builds a {@link TagAlias}.
 */
public final class TagAliasBuilder {

	private final TagAlias message = new TagAlias();

	public TagAliasBuilder setMsgId(long msgId) {
		message.msgId = msgId;
		return this;
	}

	public TagAliasBuilder setSequence(int sequence) {
		message.sequence = sequence;
		return this;
	}

	public TagAliasBuilder setAlias(ByteString alias) {
		message.alias = alias;
		return this;
	}

	public TagAliasBuilder setTags(ByteString tags) {
		message.tags = tags;
		return this;
	}

	public TagAliasBuilder setExtra(ByteString extra) {
		message.extra = extra;
		return this;
	}

	public TagAlias build() {
		return message;
	}
}
