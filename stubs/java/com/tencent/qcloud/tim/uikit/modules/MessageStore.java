// Part of the TUIKit stand-in: the IM service's in-process store of opened conversations and sent messages,
// shared by ChatLayout and ConversationLayout (lost when the process ends).
package com.tencent.qcloud.tim.uikit.modules;

import com.tencent.qcloud.tim.uikit.modules.chat.base.ChatInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class MessageStore {

    /** Insertion order is the order of last activity, oldest first. */
    private static final Map<String, ChatInfo> CHATS = new LinkedHashMap<>();
    private static final Map<String, List<String>> MESSAGES = new HashMap<>();

    private MessageStore() {
    }

    public static synchronized void open(ChatInfo chatInfo) {
        CHATS.remove(chatInfo.getId());
        CHATS.put(chatInfo.getId(), chatInfo);
    }

    public static synchronized void send(ChatInfo chatInfo, String text) {
        open(chatInfo);
        messagesOf(chatInfo.getId()).add(text);
    }

    public static synchronized List<String> messages(String chatId) {
        return new ArrayList<>(messagesOf(chatId));
    }

    public static synchronized String lastMessage(String chatId) {
        List<String> list = messagesOf(chatId);
        return list.isEmpty() ? "" : list.get(list.size() - 1);
    }

    /** Newest first. */
    public static synchronized List<ChatInfo> conversations() {
        List<ChatInfo> list = new ArrayList<>(CHATS.values());
        Collections.reverse(list);
        return list;
    }

    private static List<String> messagesOf(String chatId) {
        List<String> list = MESSAGES.get(chatId);
        if (list == null) MESSAGES.put(chatId, list = new ArrayList<>());
        return list;
    }
}
