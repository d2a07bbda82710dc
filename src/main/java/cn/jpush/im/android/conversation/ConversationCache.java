package cn.jpush.im.android.conversation;

import android.content.ContentValues;
import android.text.TextUtils;

import cn.jiguang.api.JCoreInterface;
import cn.jpush.im.android.ClientConfig;
import cn.jpush.im.android.api.content.PromptContent;
import cn.jpush.im.android.api.content.TextContent;
import cn.jpush.im.android.api.enums.ContentType;
import cn.jpush.im.android.api.enums.ConversationType;
import cn.jpush.im.android.api.model.UserInfo;
import cn.jpush.im.android.common.MessageDispatcher;
import cn.jpush.im.android.impl.ConversationImpl;
import cn.jpush.im.android.impl.GroupEntity;
import cn.jpush.im.android.impl.LocalMessage;
import cn.jpush.im.android.impl.UserEntity;
import cn.jpush.im.android.util.CallbackUtil;
import cn.jpush.im.android.util.JsonUtil;
import cn.jpush.im.android.util.Logger;

import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class ConversationCache
{
  private static final String[] strings;
  private static final String SEPARATOR;
  private static ConversationCache instance;
  private Map<String, ConversationImpl> conversations = new ConcurrentHashMap<>();

  // Strings are stored XOR-obfuscated and decoded once at class load.
  static
  {
    String[] encoded = {
        "", "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "", ""
    };
    String[] decoded = new String[encoded.length];
    for (int i = 0; i < encoded.length; i++)
    {
      decoded[i] = decode(encoded[i]);
    }
    strings = decoded;
    SEPARATOR = File.separator;
  }

  private ConversationCache()
  {
  }

  private static String decode(String encoded)
  {
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++)
    {
      int key;
      switch (i % 5)
      {
      case 0:
        key = 118;
        break;
      case 1:
        key = 8;
        break;
      case 2:
        key = 15;
        break;
      case 3:
        key = 57;
        break;
      default:
        key = 99;
        break;
      }
      chars[i] = (char) (key ^ chars[i]);
    }
    return new String(chars).intern();
  }

  public static synchronized ConversationCache getInstance()
  {
    if (instance == null)
      instance = new ConversationCache();
    return instance;
  }

  public static void collectUnreadCount(AtomicInteger total)
  {
    int count = 0;
    for (ConversationImpl conversation : getInstance().getConversationList(false, null))
    {
      if (conversation.isNoDisturb())
        continue;
      count += conversation.getUnReadMsgCnt();
    }
    total.set(count);
  }

  private boolean cacheConversation(ConversationImpl conversation)
  {
    if (conversation == null)
    {
      Logger.warn(strings[0], strings[25]);
      return false;
    }
    String key = buildKey(conversation.getType(), conversation.getTargetId(), conversation.getTargetAppKey());
    this.conversations.put(key, conversation);
    return true;
  }

  public static int getUnreadMsgCount(ConversationType type, String targetId, String appKey)
  {
    return ConversationDao.getUnreadCount(type, targetId, appKey);
  }

  private ConversationImpl getCachedConversation(ConversationType type, String targetId, String appKey)
  {
    if (TextUtils.isEmpty(targetId))
    {
      Logger.warn(strings[0], strings[27]);
      return null;
    }
    String key = buildKey(type, targetId, appKey);
    if (TextUtils.isEmpty(key))
    {
      Logger.warn(strings[0], strings[27]);
      return null;
    }
    return this.conversations.get(key);
  }

  // Single conversations are keyed by target id and app key, groups by target id only.
  private static String buildKey(ConversationType type, String targetId, String appKey)
  {
    return type == ConversationType.single ? targetId + SEPARATOR + appKey : targetId;
  }

  public final ConversationImpl getGroupConversation(long groupId)
  {
    return getOrCreateConversation(ConversationType.group, String.valueOf(groupId), "");
  }

  public final ConversationImpl getOrCreateConversation(ConversationType type, String targetId, String appKey)
  {
    ConversationImpl conversation = ConversationDao.getConversation(type, targetId, appKey);
    cacheConversation(conversation);
    return conversation;
  }

  public final ConversationImpl createConversation(ConversationType type, String targetId, String appKey, String title, long time)
  {
    ConversationImpl conversation = ConversationDao.obtainConversation(type, targetId, appKey, title, time, false);
    cacheConversation(conversation);
    return conversation;
  }

  public final ConversationImpl getSingleConversation(String username, String appKey)
  {
    return getOrCreateConversation(ConversationType.single, username, appKey);
  }

  public final List<ConversationImpl> getConversationList(boolean sortByDate, ConversationType type)
  {
    List<ConversationImpl> list = new ArrayList<>();
    Collection<ConversationImpl> cached = this.conversations.values();
    int count = ConversationDao.queryCount(null, null);
    Logger.debug(strings[0], new StringBuilder(strings[42]).append(count).append(strings[41]).append(cached.size()).toString());
    if (count != cached.size())
    {
      ConversationDao.loadConversations(list);
      for (ConversationImpl conversation : list)
      {
        cacheConversation(conversation);
      }
    }
    else
    {
      list.addAll(cached);
    }
    Logger.debug(strings[0], new StringBuilder(strings[43]).append(list.size()).toString());
    if (type != null)
    {
      Iterator<ConversationImpl> iterator = list.iterator();
      while (iterator.hasNext())
      {
        if (iterator.next().getType() != type)
          iterator.remove();
      }
    }
    if (sortByDate)
      Collections.sort(list, new LastMsgDateComparator());
    return list;
  }

  public final boolean updateGroupInfo(long groupId, ContentValues values)
  {
    if (values == null)
    {
      Logger.warn(strings[0], strings[33]);
      return false;
    }
    ConversationImpl conversation = getCachedConversation(ConversationType.group, String.valueOf(groupId), null);
    if (conversation != null)
    {
      GroupEntity group = (GroupEntity) conversation.getTargetInfo();
      if (values.containsKey(strings[37]))
        group.setGroupName(values.getAsString(strings[37]));
      if (values.containsKey(strings[35]))
        group.setGroupDescription(values.getAsString(strings[35]));
      if (values.containsKey(strings[38]))
        group.setOwnerId(values.getAsLong(strings[38]).longValue());
      if (values.containsKey(strings[36]))
      {
        List<Long> admins = JsonUtil.fromJson(values.getAsString(strings[36]), new TypeToken<List<Long>>()
        {
        });
        group.addAdmins(admins);
      }
      if (values.containsKey(strings[39]))
      {
        List<Long> blacklist = JsonUtil.fromJson(values.getAsString(strings[39]), new TypeToken<List<Long>>()
        {
        });
        group.setBlacklist(blacklist);
      }
      if (values.containsKey(strings[22]))
        group.setNoDisturb(values.getAsInteger(strings[22]));
      if (values.containsKey(strings[34]))
        group.setAtState(values.getAsInteger(strings[34]));
      if (values.containsKey(strings[8]))
        group.setAvatar(values.getAsString(strings[8]));
      return true;
    }
    Logger.debug(strings[0], strings[1]);
    return false;
  }

  public final boolean addGroupAdmins(long groupId, Collection<Long> admins)
  {
    if (admins == null)
    {
      Logger.warn(strings[0], strings[23]);
      return false;
    }
    ConversationImpl conversation = getCachedConversation(ConversationType.group, String.valueOf(groupId), "");
    if (conversation != null)
    {
      ((GroupEntity) conversation.getTargetInfo()).addAdmins(admins);
      return true;
    }
    Logger.debug(strings[0], strings[1]);
    return false;
  }

  public final boolean addGroupMembers(long groupId, List<Long> memberIds)
  {
    if (memberIds == null)
    {
      Logger.warn(strings[0], strings[24]);
      return false;
    }
    UserInfoManager.getInstance();
    List<UserEntity> users = UserInfoManager.getUsers(memberIds);
    if (users == null)
    {
      Logger.warn(strings[0], strings[24]);
      return false;
    }
    ConversationImpl conversation = getCachedConversation(ConversationType.group, String.valueOf(groupId), "");
    if (conversation != null)
    {
      GroupEntity group = (GroupEntity) conversation.getTargetInfo();
      group.addMemberIds(memberIds);
      for (UserInfo user : users)
      {
        group.addMemberInfo(user);
      }
      return true;
    }
    Logger.debug(strings[0], strings[1]);
    return false;
  }

  public final boolean setUnreadCount(ConversationType type, String targetId, String appKey, int count, boolean force)
  {
    ContentValues values = new ContentValues();
    values.put(strings[2], Integer.valueOf(count));
    boolean updated;
    if (force)
    {
      ConversationDao.updateConversation(type, targetId, appKey, values);
      updated = true;
    }
    else
    {
      updated = ConversationDao.updateRow(type, targetId, appKey, values);
    }
    if (updated)
    {
      ConversationImpl conversation = getCachedConversation(type, targetId, appKey);
      if (conversation != null)
        conversation.setUnReadMsgCnt(count);
      else
        Logger.debug(strings[0], strings[1]);
    }
    return updated;
  }

  public final boolean setLastMsgDate(ConversationType type, String targetId, String appKey, long time)
  {
    ContentValues values = new ContentValues();
    values.put(strings[31], Long.valueOf(time));
    ConversationDao.updateConversation(type, targetId, appKey, values);
    ConversationImpl conversation = getCachedConversation(type, targetId, appKey);
    if (conversation != null)
    {
      conversation.setLatestMsgTime(time);
      conversation.refreshUnreadCount();
    }
    else
    {
      Logger.debug(strings[0], strings[1]);
    }
    return true;
  }

  public final boolean setLatestMessage(ConversationType type, String targetId, String appKey, LocalMessage message)
  {
    ConversationDao.updateLatestMessage(type, targetId, appKey, message);
    ConversationImpl conversation = getCachedConversation(type, targetId, appKey);
    if (conversation != null)
    {
      if (message != null)
      {
        conversation.setLatestMessage(message);
        conversation.setLatestType(message.getContentType());
        conversation.setLastMsgDate(message.getCreateTime());
        if (ContentType.text == message.getContentType())
          conversation.setLatestText(((TextContent) message.getContent()).getText());
        else if (ContentType.prompt == message.getContentType())
          conversation.setLatestText(((PromptContent) message.getContent()).getPromptText());
      }
      else
      {
        conversation.setLatestMessage(null);
        conversation.setLatestType(ContentType.text);
        conversation.setLatestText("");
      }
    }
    else
    {
      Logger.debug(strings[0], strings[1]);
    }
    return true;
  }

  public final boolean setDraft(ConversationType type, String targetId, String appKey, String extra)
  {
    boolean updated = ConversationDao.updateExtra(type, targetId, appKey, extra);
    if (updated)
    {
      ConversationImpl conversation = getCachedConversation(type, targetId, appKey);
      if (conversation != null)
        conversation.setExtra(extra);
      else
        Logger.debug(strings[0], strings[1]);
    }
    return updated;
  }

  public final boolean updateSingleInfo(String username, String appKey, ContentValues values)
  {
    if (values == null)
    {
      Logger.warn(strings[0], strings[6]);
      return false;
    }
    ConversationImpl conversation = getCachedConversation(ConversationType.single, username, appKey);
    if (conversation != null)
    {
      UserEntity user = (UserEntity) conversation.getTargetInfo();
      if (user == null)
      {
        Logger.debug(strings[0], strings[1]);
        return false;
      }
      Logger.debug(strings[0], new StringBuilder(strings[10]).append(values.toString()).toString());
      if (values.containsKey(strings[11]))
        user.setUserName(values.getAsString(strings[11]));
      if (values.containsKey(strings[8]))
        user.setAvatar(values.getAsString(strings[8]));
      if (values.containsKey(strings[16]))
        user.setAppKey(values.getAsString(strings[16]));
      if (values.containsKey(strings[18]))
        user.setGender(UserInfo.Gender.get(values.getAsInteger(strings[18])));
      if (values.containsKey(strings[12]))
        user.setBirthday(values.getAsString(strings[12]));
      if (values.containsKey(strings[20]))
        user.setNickname(values.getAsString(strings[20]));
      if (values.containsKey(strings[14]))
        user.setSignature(values.getAsString(strings[14]));
      if (values.containsKey(strings[17]))
        user.setRegion(values.getAsString(strings[17]));
      if (values.containsKey(strings[7]))
        user.setStar(values.getAsInteger(strings[7]).intValue());
      if (values.containsKey(strings[5]))
        user.setNotename(values.getAsString(strings[5]));
      if (values.containsKey(strings[9]))
        user.setNoteText(values.getAsString(strings[9]));
      if (values.containsKey(strings[15]))
        user.setMtime(values.getAsLong(strings[15]).longValue());
      if (values.containsKey(strings[22]))
      {
        Logger.debug(strings[0], new StringBuilder(strings[13]).append(values.getAsInteger(strings[22])).toString());
        user.setNoDisturb(values.getAsInteger(strings[22]).intValue());
      }
      if (values.containsKey(strings[19]))
        user.setFriend(values.getAsInteger(strings[19]).intValue() == 1);
      if (values.containsKey(strings[21]))
        user.setAddress(values.getAsString(strings[21]));
    }
    return true;
  }

  public final ConversationImpl findGroupConversation(long groupId)
  {
    return findConversation(ConversationType.group, String.valueOf(groupId), "");
  }

  public final ConversationImpl findConversation(ConversationType type, String targetId, String appKey)
  {
    ConversationImpl conversation = null;
    if (CallbackUtil.checkState(strings[26], null))
    {
      if ((ConversationType.single == type) && (TextUtils.isEmpty(appKey)))
        appKey = JCoreInterface.getAppKey();
      conversation = getCachedConversation(type, targetId, appKey);
      if (conversation == null)
      {
        conversation = ConversationDao.queryConversation(type, targetId, appKey);
        if (conversation != null)
          cacheConversation(conversation);
      }
    }
    return conversation;
  }

  public final ConversationImpl findSingleConversation(String username, String appKey)
  {
    return findConversation(ConversationType.single, username, appKey);
  }

  public final void resetGroupNoDisturb()
  {
    for (ConversationImpl conversation : this.conversations.values())
    {
      if (ConversationType.group == conversation.getType())
        ((GroupEntity) conversation.getTargetInfo()).setNoDisturb(0);
    }
  }

  public final boolean setGroupBlacklist(long groupId, Collection<Long> blacklist)
  {
    if (blacklist == null)
    {
      Logger.warn(strings[0], strings[32]);
      return false;
    }
    ConversationImpl conversation = getCachedConversation(ConversationType.group, String.valueOf(groupId), "");
    if (conversation != null)
    {
      ((GroupEntity) conversation.getTargetInfo()).setBlacklist(blacklist);
      return true;
    }
    Logger.debug(strings[0], strings[1]);
    return false;
  }

  public final boolean removeGroupMembers(long groupId, List<Long> memberIds)
  {
    if (memberIds == null)
    {
      Logger.warn(strings[0], strings[24]);
      return false;
    }
    ConversationImpl conversation = getCachedConversation(ConversationType.group, String.valueOf(groupId), "");
    if (conversation != null)
    {
      return ((GroupEntity) conversation.getTargetInfo()).getMemberIds().removeAll(memberIds);
    }
    Logger.debug(strings[0], strings[1]);
    return false;
  }

  public final boolean addSilenceMembers(long groupId, List<Long> memberIds)
  {
    if (memberIds == null)
    {
      Logger.warn(strings[0], strings[24]);
      return false;
    }
    ConversationImpl conversation = getCachedConversation(ConversationType.group, String.valueOf(groupId), "");
    if (conversation != null)
    {
      return ((GroupEntity) conversation.getTargetInfo()).getSilenceMemberIds().addAll(memberIds);
    }
    Logger.debug(strings[0], strings[1]);
    return false;
  }

  public final boolean setGroupMembers(long groupId, List<Long> memberIds)
  {
    if (memberIds == null)
    {
      Logger.warn(strings[0], strings[30]);
      return false;
    }
    ConversationImpl conversation = getCachedConversation(ConversationType.group, String.valueOf(groupId), "");
    if (conversation != null)
    {
      GroupEntity group = (GroupEntity) conversation.getTargetInfo();
      group.setMemberIds(memberIds);
      for (long memberId : memberIds)
      {
        group.addMemberId(memberId);
      }
      return true;
    }
    Logger.debug(strings[0], strings[1]);
    return false;
  }

  public final boolean updateConversationAlias(ConversationType type, String targetId, String appKey, String title)
  {
    ConversationDao.updateTitle(type, targetId, appKey, title);
    ConversationImpl conversation = getCachedConversation(type, targetId, appKey);
    if (conversation != null)
    {
      conversation.setTitle(title);
      conversation.setDisplayName(title);
    }
    else
    {
      Logger.debug(strings[0], strings[1]);
    }
    return true;
  }

  public final void resetGroupAtState()
  {
    for (ConversationImpl conversation : this.conversations.values())
    {
      if (ConversationType.group == conversation.getType())
        ((GroupEntity) conversation.getTargetInfo()).setAtState(0);
    }
  }

  public final boolean removeGroupAdmins(long groupId, List<Long> admins)
  {
    if (admins == null)
    {
      Logger.warn(strings[0], strings[28]);
      return false;
    }
    ConversationImpl conversation = getCachedConversation(ConversationType.group, String.valueOf(groupId), "");
    if (conversation != null)
    {
      return ((GroupEntity) conversation.getTargetInfo()).removeAdmins(admins);
    }
    Logger.debug(strings[0], strings[1]);
    return false;
  }

  public final boolean updateAvatarPath(ConversationType type, String targetId, String appKey, String avatarPath)
  {
    ConversationDao.updateAvatarPath(type, targetId, appKey, avatarPath);
    ConversationImpl conversation = getCachedConversation(type, targetId, appKey);
    if (conversation != null)
      conversation.setAvatarPath(avatarPath);
    else
      Logger.debug(strings[0], strings[1]);
    return true;
  }

  public final boolean removeSingleConversation(String username, String appKey)
  {
    if (!CallbackUtil.checkState(strings[4], null))
      return false;
    return deleteConversation(ConversationType.single, username, appKey);
  }

  public final void clearAll()
  {
    this.conversations.clear();
  }

  public final boolean removeGroupBlacklist(long groupId, List<Long> blacklist)
  {
    if (blacklist == null)
    {
      Logger.warn(strings[0], strings[29]);
      return false;
    }
    ConversationImpl conversation = getCachedConversation(ConversationType.group, String.valueOf(groupId), "");
    if (conversation != null)
    {
      return ((GroupEntity) conversation.getTargetInfo()).removeBlacklist(blacklist);
    }
    Logger.debug(strings[0], strings[1]);
    return false;
  }

  public final boolean clearUnreadCount(ConversationType type, String targetId, String appKey)
  {
    ConversationDao.clearUnreadCount(type, targetId, appKey);
    ConversationImpl conversation = getCachedConversation(type, targetId, appKey);
    if (conversation != null)
      conversation.setUnReadMsgCnt(0);
    else
      Logger.debug(strings[0], strings[40]);
    return true;
  }

  public final synchronized boolean deleteConversation(ConversationType type, String targetId, String appKey)
  {
    ConversationImpl conversation = findConversation(type, targetId, appKey);
    if (conversation != null)
    {
      ConversationDao.deleteConversation(type, targetId, conversation.getTargetAppKey(), conversation.getAvatarPath());
      if (!conversation.isNoDisturb())
        ClientConfig.addTotalUnreadCount(-conversation.getUnReadMsgCnt());
      MessageDispatcher.getInstance().cancelNotification(targetId, appKey);
      if (TextUtils.isEmpty(targetId))
        Logger.warn(strings[0], strings[3]);
      else
        this.conversations.remove(buildKey(type, targetId, conversation.getTargetAppKey()));
    }
    return true;
  }

  // Orders conversations by last message date, newest first.
  private final class LastMsgDateComparator
    implements Comparator
  {
    private LastMsgDateComparator()
    {
    }

    @Override
    public final int compare(Object first, Object second)
    {
      ConversationImpl left = (ConversationImpl) first;
      ConversationImpl right = (ConversationImpl) second;
      return left.getLastMsgDate() > right.getLastMsgDate() ? -1 : left.getLastMsgDate() < right.getLastMsgDate() ? 1 : 0;
    }
  }
}
