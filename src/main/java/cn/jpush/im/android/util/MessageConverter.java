/*
 * Converts JSON message bodies carried in protobuf sync packets and chat records into LocalMessage
 * objects and saves them into the conversation they belong to. parseReceivedMessage and
 * parseSendingMessage each handle one record: they pick the direction by comparing the sender uid
 * with ClientConfig.getUid(), call createMessage to validate and fill the message, then call
 * resolveMessage to find or create the conversation and save into it. buildMessageList does the
 * same for a batch, counting unread messages and tracking the newest one before making a single
 * saveMessages call. Input that is rejected or cannot be parsed is logged, is reported through
 * ErrorReporter when allowed, and yields null. All log and report texts come from the strings
 * table, which the static block builds once.
 */
package cn.jpush.im.android.util;

import android.text.TextUtils;

import cn.jiguang.api.JCoreInterface;
import cn.jpush.im.android.ClientConfig;
import cn.jpush.im.android.api.content.MediaContent;
import cn.jpush.im.android.api.content.MessageContent;
import cn.jpush.im.android.api.enums.ContentType;
import cn.jpush.im.android.api.enums.ConversationType;
import cn.jpush.im.android.api.enums.MessageDirect;
import cn.jpush.im.android.api.enums.MessageStatus;
import cn.jpush.im.android.api.model.Message;
import cn.jpush.im.android.api.options.MessageSendingOptions;
import cn.jpush.im.android.common.ErrorReporter;
import cn.jpush.im.android.conversation.ConversationCache;
import cn.jpush.im.android.impl.ConversationImpl;
import cn.jpush.im.android.impl.LocalMessage;
import cn.jpush.im.android.protocol.proto.ChatProto;
import cn.jpush.im.android.protocol.proto.MessageProto;
import cn.jpush.im.android.protocol.im.receipt.ReceiptInfo;

import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * 存放与 Message entity 相关的转换, 解析方法
 */
public final class MessageConverter
{
	/**
	 * Table of 23 log and error texts, filled by the static block; index 3 is the log tag in every
	 * Logger call in this class.
	 */
	private static final String[] strings;
	public MessageConverter() {
	}	
	/**
	 * Finds or creates the conversation for a parsed message and saves the message into it, then
	 * attaches the conversation's target info. A null message, or a conversation that cannot be
	 * obtained, gives null. The flag passed to saveMessage is true only for a received, non-custom
	 * message newer than the conversation's latest message time, which is the same test
	 * buildMessageList uses when counting unread messages.
	 */
	private static Message resolveMessage(LocalMessage message) {
		LocalMessage savedMessage;
		if (message == null) {
			savedMessage = null;
		} else {
			ConversationImpl conversation = getConversation(message);
			if (conversation == null) {
				Logger.warn(strings[3], strings[4]);
				savedMessage = null;
			} else {
				savedMessage = conversation.saveMessage(
					message,
					message.getDirect() == MessageDirect.receive && message.getContentType() != ContentType.custom && message.getCreateTime() > conversation.getLatestMsgTime()
				);
				savedMessage.setTargetInfo(conversation.getTargetInfo());
			}
		}
		return savedMessage;
	}

	/**
	 * Parses one synced packet. The packet's ctime is passed as both creation time and unreceipt
	 * time, no sending options are attached, and createMessage reports its own errors. A null
	 * packet, an empty body, or any exception while parsing or saving is logged, is reported with
	 * code 871315, and returns null.
	 */
	public static Message parseReceivedMessage(ChatProto.MessageSyncPacket chatMessage, int unreceiptCount) {
		if (chatMessage != null) {
			MessageDirect direct;
			if (chatMessage.getFromUid() == ClientConfig.getUid()) {
				direct = MessageDirect.send;
			} else {
				direct = MessageDirect.receive;
			}

			// The body bytes are decoded as UTF-8, and an empty result means there is nothing to
			// parse.
			String json = chatMessage.getMsgBody().toStringUtf8();
			if (!TextUtils.isEmpty(json)) {
				try {
					Logger.debug(strings[3], strings[21] + json);
					LocalMessage internalMessage = createMessage(
						json,
						direct,
						chatMessage.getCtime(),
						chatMessage.getMsgid(),
						unreceiptCount,
						chatMessage.getCtime(),
						null,
						true
					);
					Message message = resolveMessage(internalMessage);
					Logger.debug(strings[3], strings[19] + message);
					return message;
				} catch (Exception e) {
					Logger.errorWithException(strings[3], strings[22] + e.getMessage(), e);
					ErrorReporter.getInstance();
					ErrorReporter.report(871315, strings[10], null);
				}
			} else {
				Logger.error(strings[3], strings[20]);
				ErrorReporter.getInstance();
				ErrorReporter.report(871315, strings[10], null);
			}
		} else {
			Logger.error(strings[3], strings[20]);
			ErrorReporter.getInstance();
			ErrorReporter.report(871315, strings[10], null);
		}
		return null;
	}

	/**
	 * Follows the same flow as parseReceivedMessage but for a chat record, except that the
	 * record's notification settings are copied into a MessageSendingOptions that is stored on the
	 * message.
	 */
	public static Message parseSendingMessage(MessageProto.ChatMessage record, int unreceiptCount) {
		if (record != null) {
			MessageDirect direct;
			if (record.getFromUid() == ClientConfig.getUid()) {
				direct = MessageDirect.send;
			} else {
				direct = MessageDirect.receive;
			}

			String json = record.getContent().getMsgBody().toStringUtf8();
			if (!TextUtils.isEmpty(json)) {
				try {
					Logger.debug(strings[3], strings[21] + json);
					MessageSendingOptions options = new MessageSendingOptions();
					// XOR with true negates the flag, so a record marked no-notification gives
					// showNotification false, and an unmarked record gives true.
					options.setShowNotification(record.getOptions().getNoNotification() ^ true);
					options.setCustomNotificationEnabled(record.getContent().getNotification().getCustomEnabled());
					options.setNotificationTitle(record.getContent().getNotification().getTitle().toStringUtf8());
					options.setNotificationText(record.getContent().getNotification().getText().toStringUtf8());
					options.setNotificationAtPrefix(record.getContent().getNotification().getAtPrefix().toStringUtf8());
					LocalMessage internalMessage = createMessage(
						json,
						direct,
						record.getCtime(),
						record.getMsgid(),
						unreceiptCount,
						record.getCtime(),
						options,
						true
					);
					Message message = resolveMessage(internalMessage);
					Logger.debug(strings[3], strings[19] + message);
					return message;
				} catch (Exception e) {
					Logger.errorWithException(strings[3], strings[22] + e.getMessage(), e);
					ErrorReporter.getInstance();
					ErrorReporter.report(871315, strings[10], null);
				}
			} else {
				Logger.error(strings[3], strings[20]);
				ErrorReporter.getInstance();
				ErrorReporter.report(871315, strings[10], null);
			}
		} else {
			Logger.error(strings[3], strings[20]);
			ErrorReporter.getInstance();
			ErrorReporter.report(871315, strings[10], null);
		}
		return null;
	}

	/**
	 * 将 json String 保存到 Message 中, 解析 MessageContent
	 */
	public static LocalMessage createMessage(String json, MessageDirect direct, long createTime, long serverMessageId, int unreceiptCount, long unreceiptMtime, MessageSendingOptions options, boolean reportError) {
		// Builds a LocalMessage from JSON and fills in its server-side fields. The checks run in
		// order: the mapping must succeed; then version > 0, non-empty target and sender ids, and
		// a present content type name and content JSON are required (else code 871314); then the
		// version must be exactly 1 (else 871313); then group and chatroom target ids must be
		// numeric (else 871315). Reports are sent only when reportError is true, and every
		// rejection returns null.
		LocalMessage message = JsonUtil.fromJson(json, LocalMessage.class);
		if (message == null) {
			Logger.warn(strings[3], strings[18]);
			message = null;
		} else {
			int version = message.getVersion();
			String targetID = message.getTargetID();
			String fromID = message.getFromID();
			String contentTypeName = message.getContentTypeName();
			JsonElement contentJson = message.getContentJson();
			// All five fields must be present; for example, version 0 or an empty fromID fails
			// here, and the log line then lists all five values.
			if (version > 0 && !TextUtils.isEmpty(targetID) && !TextUtils.isEmpty(fromID) && contentTypeName != null && contentJson != null) {
				// A message that is otherwise well formed but has version 2 is rejected here,
				// because only version 1 is accepted.
				if (1 != message.getVersion()) {
					String errorDesc = strings[8];
					StringBuilder builder = new StringBuilder();
					Logger.error(strings[3], builder.append(strings[5]).append(errorDesc).append(strings[6]).append(message.getVersion()).toString());
					if (reportError) {
						ErrorReporter.getInstance();
						ErrorReporter.report(871313, errorDesc, null);
					}

					message = null;
				} else {
					if (ConversationType.group == message.getTargetType()
						|| ConversationType.chatroom == message.getTargetType()) {
						// Group and chatroom ids must parse as a long: "12345" passes, while a
						// non-numeric id throws and returns null at once.
						try {
							Long.parseLong(targetID);
						} catch (NumberFormatException e) {
							String errorDesc = strings[10];
							Logger.error(strings[3], strings[14]);
							if (reportError) {
								ErrorReporter.getInstance();
								ErrorReporter.report(871315, errorDesc, null);
							}
							return null;
						}
					}

					ConversationType targetType = message.getTargetType();
					String targetAppKey = message.getTargetAppKey();
					String fromAppKey = message.getFromAppKey();
					// A missing target type defaults to single, so the single-chat app key rule
					// below then applies.
					if (targetType == null) {
						Logger.info(strings[3], strings[12]);
						message.setTargetType(ConversationType.single);
						targetType = ConversationType.single;
					}

					// Missing target and sender app keys fall back to this app's own key from
					// JCoreInterface.
					if (targetType == ConversationType.single && TextUtils.isEmpty(targetAppKey)) {
						message.setTargetAppKey(JCoreInterface.getAppKey());
					}

					if (TextUtils.isEmpty(fromAppKey)) {
						Logger.info(strings[3], strings[17]);
						message.setFromAppKey(JCoreInterface.getAppKey());
					}

					// Creation time and server id always come from the caller's arguments and
					// replace any values mapped from the JSON.
					message.setCreateTime(createTime);
					message.setServerMessageId(Long.valueOf(serverMessageId));
					ContentType contentType;
					// An unrecognised type name becomes ContentType.unknown and the whole body is
					// kept in rawJson, while the original name is still stored on the message
					// below.
					try {
						contentType = ContentType.valueOf(contentTypeName);
					} catch (IllegalArgumentException e) {
						Logger.warn(strings[3], strings[9]);
						contentType = ContentType.unknown;
						message.rawJson = json;
					}

					message.setContentType(contentType);
					message.setContentTypeName(contentTypeName);
					message.setContent(MessageContent.fromJson(contentJson, contentType));
					message.setDirect(direct);
					message.setMessageSendingOptions(options);
					// Own messages are marked send_success and carry the receipt count. An
					// unreceipt time of 0 falls back to the creation time: (0, 1500) gives 1500,
					// while (1700, 1500) keeps 1700.
					if (direct == MessageDirect.send) {
						message.setStatus(MessageStatus.send_success);
						message.setUnreceiptCnt(unreceiptCount);
						message.setUnreceiptMtime(0L != unreceiptMtime ? unreceiptMtime : createTime);
					} else {
						// For a received single-chat message the target fields are replaced with
						// the sender's app key, id and name, so the message is filed under the
						// conversation with the sender.
						if (targetType == ConversationType.single) {
							message.setTargetAppKey(message.getFromAppKey());
							message.setTargetID(message.getFromID());
							message.setTargetName(message.getFromName());
						}

						// Received media content starts as receive_fail, and every other received
						// content starts as receive_success.
						if (message.getContent() instanceof MediaContent) {
							message.setStatus(MessageStatus.receive_fail);
						} else {
							message.setStatus(MessageStatus.receive_success);
						}
					}
				}
			} else {
				// The log line lists version, target id, sender id, type name and content JSON,
				// which shows which of the checks failed.
				String errorDesc = strings[15];
				StringBuilder builder = new StringBuilder();
				Logger.error(
					strings[3],
					builder.append(strings[5]).append(errorDesc).append(strings[6]).append(version).append(strings[13]).append(targetID).append(strings[11]).append(fromID).append(strings[16]).append(contentTypeName).append(strings[7]).append(contentJson).toString()
				);
				if (reportError) {
					ErrorReporter.getInstance();
					ErrorReporter.report(871314, errorDesc, null);
				}

				message = null;
			}
		}

		return message;
	}

	/**
	 * 将通信protobuf对象集合, 转成Message集合
	 */
	public static List<LocalMessage> buildMessageList(long syncKey, List<MessageProto.ChatMessage> records, Map<Long, ReceiptInfo> receiptInfos, Collection<Long> newMessageIds, Collection<Long> otherMessageIds) {
		// Converts a batch of chat records into saved LocalMessages, skipping any record that
		// createMessage rejects. The conversation is looked up once, from the first message that
		// parses, and is reused for every later message in the batch. Returns null when no record
		// parses or no conversation can be obtained. Otherwise it sorts the messages with
		// MessageOrder.MessageComparator and returns what conversation.saveMessages returns.
		LocalMessage latestMessage = null;
		List<LocalMessage> messages = new ArrayList<>();
		long myUid = ClientConfig.getUid();
		int unreadCount = 0;
		ConversationImpl conversation = null;

		for (MessageProto.ChatMessage record : records) {
			MessageSendingOptions options = new MessageSendingOptions();
			options.setShowNotification(record.getOptions().getNoNotification() ^ true);
			options.setCustomNotificationEnabled(record.getContent().getNotification().getCustomEnabled());
			options.setNotificationTitle(record.getContent().getNotification().getTitle().toStringUtf8());
			options.setNotificationText(record.getContent().getNotification().getText().toStringUtf8());
			options.setNotificationAtPrefix(record.getContent().getNotification().getAtPrefix().toStringUtf8());
			LocalMessage message;
			// Messages sent by this user look up their receipt info by server id. Without an entry
			// the count and time stay 0, and createMessage then uses the creation time as the
			// unreceipt time.
			if (record.getFromUid() == myUid) {
				ReceiptInfo receiptInfo = receiptInfos.get(record.getMsgid());
				int unreceiptCount = 0;
				long unreceiptMtime = 0L;
				if (receiptInfo != null) {
					unreceiptCount = receiptInfo.getUnreceiptCount();
					unreceiptMtime = receiptInfo.getUnreceiptMtime();
					Logger.debug(strings[3], strings[1] + unreceiptCount + strings[2] + unreceiptMtime);
				}

				message = createMessage(
					record.getContent().getMsgBody().toStringUtf8(),
					MessageDirect.send,
					record.getCtime(),
					record.getMsgid(),
					unreceiptCount,
					unreceiptMtime,
					options,
					true
				);
			} else {
				// Received records carry no receipt data, so 0 and 0L are passed.
				message = createMessage(
					record.getContent().getMsgBody().toStringUtf8(),
					MessageDirect.receive,
					record.getCtime(),
					record.getMsgid(),
					0,
					0L,
					options,
					true
				);
			}

			if (message != null) {
				messages.add(message);
				// The conversation is fetched only for the first non-null message.
				if (conversation == null) {
					conversation = getConversation(message);
				}

				if (conversation != null) {
					// A message adds to unreadCount only if it is received, is not custom, is
					// newer than the conversation's latest time, and has a server id in
					// newMessageIds; for example, three such received texts with only two ids in
					// newMessageIds give 2.
					if (message.getDirect() == MessageDirect.receive
						&& ContentType.custom != message.getContentType()
						&& message.getCreateTime() > conversation.getLatestMsgTime()
						&& newMessageIds.contains(message.getServerMessageId())) {
						++unreadCount;
					}

					message.setTargetInfo(conversation.getTargetInfo());
				}

				// 记录创建时间最新的一条消息
				if (latestMessage != null && message.getCreateTime() <= latestMessage.getCreateTime()) {
					message = latestMessage;
				}

				latestMessage = message;
			}
		}

		List<LocalMessage> result;
		if (messages.isEmpty()) {
			Logger.warn(strings[3], strings[0]);
			result = null;
		} else if (conversation == null) {
			Logger.warn(strings[3], strings[4]);
			result = null;
		} else {
			// Sorting happens after latestMessage has been chosen, so the sort order does not
			// affect which message is passed as latest.
			Collections.sort(messages, new MessageOrder.MessageComparator());
			result = conversation.saveMessages(syncKey, messages, newMessageIds, otherMessageIds, latestMessage, unreadCount);
		}

		return result;
	}

	/**
	 * Asks ConversationCache for the conversation matching the message's target type, id, app key
	 * and name, passing the creation time. On success the title is set to the sender's name for
	 * received single-chat messages and to the target name otherwise. A null from the cache is
	 * returned unchanged.
	 */
	private static ConversationImpl getConversation(LocalMessage message) {
		String targetID = message.getTargetID();
		String targetName = message.getTargetName();
		String targetAppKey = message.getTargetAppKey();
		ConversationType targetType = message.getTargetType();
		ConversationImpl conversation = ConversationCache.getInstance()
			.createConversation(
				targetType,
				targetID,
				targetAppKey,
				targetName,
				message.getCreateTime()
			);
		if (conversation == null) {
			conversation = null;
		} else if (targetType == ConversationType.single && message.getDirect() == MessageDirect.receive) {
			conversation.setTitle(message.getFromName());
		} else {
			conversation.setTitle(targetName);
		}

		return conversation;
	}

	// 解码字符串表
	static {
		// Fills the 23-slot table one slot per pass of the outer loop. Each pass takes the current
		// encoded text as a char array, XORs each character with a key chosen by its position,
		// interns the resulting string, and stores it at index.
		String[] decoded = new String[23];
		int index = 0;
		String encoded = "";
		int step = -1;
		outer: while (true) {
			char[] chars = encoded.toCharArray();
			int length = chars.length;
			int pos = 0;
			int state;
			if (length == 1) {
				state = 0;
			} else {
				state = 1;
			}
			// State 0 runs the XOR step on the character at pos, and state 1 stores the finished
			// string once pos has reached the array length.
			while (true) {
				if (state == 0) {
					int keyIndex = pos;
					char[] buffer = chars;
					while (true) {
						char c = buffer[pos];
						int key;
						// The key repeats with period five: positions 0, 5, 10 share one key,
						// positions 1, 6, 11 share the next, and so on.
						switch (keyIndex % 5) {
							case 0:
								key = 4;
								break;
							case 1:
								key = 3;
								break;
							case 2:
								key = 7;
								break;
							case 3:
								key = 102;
								break;
							default:
								key = 100;
								break;
						}
						buffer[pos] = (char) (key ^ c);
						pos = keyIndex + 1;
						if (length != 0) {
							break;
						}
						buffer = chars;
						keyIndex = pos;
						pos = length;
					}
					state = 1;
					continue;
				}
				if (length <= pos) {
					String value = new String(chars).intern();
					// step starts at -1, so the default branch stores slot 0 and moves to step 0.
					// Each case k then stores slot k+1 and advances, and case 21 stores slot 22,
					// publishes the array to strings, and leaves the loop.
					switch (step) {
						case 0:
							decoded[index] = value;
							index = 2;
							encoded = "";
							step = 1;
							continue outer;
						case 1:
							decoded[index] = value;
							index = 3;
							encoded = "";
							step = 2;
							continue outer;
						case 2:
							decoded[index] = value;
							index = 4;
							encoded = "";
							step = 3;
							continue outer;
						case 3:
							decoded[index] = value;
							index = 5;
							encoded = "";
							step = 4;
							continue outer;
						case 4:
							decoded[index] = value;
							index = 6;
							encoded = "";
							step = 5;
							continue outer;
						case 5:
							decoded[index] = value;
							index = 7;
							encoded = "";
							step = 6;
							continue outer;
						case 6:
							decoded[index] = value;
							index = 8;
							encoded = "";
							step = 7;
							continue outer;
						case 7:
							decoded[index] = value;
							index = 9;
							encoded = "";
							step = 8;
							continue outer;
						case 8:
							decoded[index] = value;
							index = 10;
							encoded = "";
							step = 9;
							continue outer;
						case 9:
							decoded[index] = value;
							index = 11;
							encoded = "";
							step = 10;
							continue outer;
						case 10:
							decoded[index] = value;
							index = 12;
							encoded = "";
							step = 11;
							continue outer;
						case 11:
							decoded[index] = value;
							index = 13;
							encoded = "";
							step = 12;
							continue outer;
						case 12:
							decoded[index] = value;
							index = 14;
							encoded = "";
							step = 13;
							continue outer;
						case 13:
							decoded[index] = value;
							index = 15;
							encoded = "";
							step = 14;
							continue outer;
						case 14:
							decoded[index] = value;
							index = 16;
							encoded = "";
							step = 15;
							continue outer;
						case 15:
							decoded[index] = value;
							index = 17;
							encoded = "";
							step = 16;
							continue outer;
						case 16:
							decoded[index] = value;
							index = 18;
							encoded = "";
							step = 17;
							continue outer;
						case 17:
							decoded[index] = value;
							index = 19;
							encoded = "";
							step = 18;
							continue outer;
						case 18:
							decoded[index] = value;
							index = 20;
							encoded = "";
							step = 19;
							continue outer;
						case 19:
							decoded[index] = value;
							index = 21;
							encoded = "";
							step = 20;
							continue outer;
						case 20:
							decoded[index] = value;
							index = 22;
							encoded = "";
							step = 21;
							continue outer;
						case 21:
							decoded[index] = value;
							strings = decoded;
							break outer;
						default:
							decoded[index] = value;
							index = 1;
							encoded = "";
							step = 0;
							continue outer;
					}
				}
				state = 0;
			}
		}
	}

}
