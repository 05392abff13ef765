/*
 * Merchant conversation list built on the IM kit's ConversationLayout. onCreateView keeps the
 * inflated root so initView can find the layout. setListener opens ChatActivity with the tapped
 * ChatInfo, and each onResume refreshes the list. initView must run before setListener and before
 * the first onResume, since both use conversationLayout.
 */
package com.dravavel.client.ui.user.fragemnt;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dravavel.client.R;
import com.dravavel.client.ui.base.BaseFragment;
import com.dravavel.client.ui.user.chat.ChatActivity;
import com.tencent.qcloud.tim.uikit.modules.chat.base.ChatInfo;
import com.tencent.qcloud.tim.uikit.modules.conversation.ConversationLayout;

/*
 * 消息-商家: 会话列表, 点击打开聊天*/

public class ShopFragment extends BaseFragment {

    /**
     * Root view kept from onCreateView; initView looks up the layout through it.
     */
    private View inflate;
    private ConversationLayout conversationLayout;

    public static ShopFragment newInstance() {
        return new ShopFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        inflate = inflater.inflate(R.layout.fragment_message_shop, container, false);
        return inflate;
    }

    @Override
    public void initView() {
        conversationLayout = inflate.findViewById(R.id.conversation_layout);
    }

    @Override
    public void initData() {

    }

    @Override
    public void setListener() {
        conversationLayout.setOnItemClickListener(new ConversationLayout.OnItemClickListener() {
            @Override
            public void onItemClick(ChatInfo chatInfo) {
                Intent intent = new Intent(getActivity(), ChatActivity.class);
                // ChatActivity reads this key and casts the value to ChatInfo, so the key must
                // match there.
                intent.putExtra("chatInfo", chatInfo);
                startActivity(intent);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-reads the list so a chat opened meanwhile shows up on return.
        conversationLayout.refresh();
    }
}
