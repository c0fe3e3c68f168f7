/*
 * Builds a type-5 Packet whose TagAlias body carries msgId, sequence, and optional alias, tags and
 * extra text.
 */
package cn.jpush.request;

public class TagAliasRequest extends Request {
	
	@com.google.gson.annotations.Expose
	long msgId;
	
	@com.google.gson.annotations.Expose
	String alias;
	
	@com.google.gson.annotations.Expose
	String tags;
	
	@com.google.gson.annotations.Expose
	int sequence;
	
	@com.google.gson.annotations.Expose
	String extra;
	
	@Override
	final Packet build(long timeout, String data) {
		// msgId and sequence are always set, and are 0 when absent from the JSON. Alias, tags and
		// extra are each set as UTF-8 bytes only when non-null.
		cn.jpush.protocol.messages.TagAliasBuilder builder = cn.jpush.protocol.messages.TagAlias.newBuilder().setMsgId(msgId).setSequence(sequence);
		if (alias != null) {
			builder.setAlias(com.google.protobuf.ByteString.copyFromUtf8(alias));
		}
		if (tags != null) {
			builder.setTags(com.google.protobuf.ByteString.copyFromUtf8(tags));
		}
		if (extra != null) {
			builder.setExtra(com.google.protobuf.ByteString.copyFromUtf8(extra));
		}
		return new Packet(5, 1, timeout, data, builder.build());
	}
}
