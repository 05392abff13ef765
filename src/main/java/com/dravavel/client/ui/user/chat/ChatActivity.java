/*
 * Opens one conversation. It reads the ChatInfo passed under "chatInfo", uses its chat name as the
 * title and hands it to the IM kit's ChatLayout. The caller must supply that extra, because a null
 * ChatInfo fails on the first use in initData.
 */
package com.dravavel.client.ui.user.chat;

import android.os.Bundle;

import com.dravavel.client.R;
import com.dravavel.client.ui.base.BaseActivity;
import com.tencent.qcloud.tim.uikit.modules.chat.ChatLayout;
import com.tencent.qcloud.tim.uikit.modules.chat.base.ChatInfo;

/*
 * 聊天界面: 由 "chatInfo"(ChatInfo) 打开*/

public class ChatActivity extends BaseActivity {

    private ChatLayout chatLayout;

    @Override
    protected void onActivityCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_chat);
    }

    @Override
    protected void initView() {
        setleftback();
        setStatusBar();
        chatLayout = findViewById(R.id.chat_layout);
    }

    @Override
    protected void initData() {
        ChatInfo chatInfo = (ChatInfo) getIntent().getSerializableExtra("chatInfo");
        setcontentTitle(chatInfo.getChatName());
        chatLayout.setChatInfo(chatInfo);
    }
}
