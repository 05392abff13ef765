// Stand-in for TUIKit's ConversationLayout: the conversations opened in this process, newest first,
// by chat name and last message; a tap calls the OnItemClickListener.
package com.tencent.qcloud.tim.uikit.modules.conversation;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.tencent.qcloud.tim.uikit.modules.MessageStore;
import com.tencent.qcloud.tim.uikit.modules.chat.base.ChatInfo;

public class ConversationLayout extends LinearLayout {

    private final LinearLayout list;
    private OnItemClickListener onItemClickListener;

    public ConversationLayout(Context context) {
        this(context, null);
    }

    public ConversationLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        ScrollView scroll = new ScrollView(context);
        list = new LinearLayout(context);
        list.setOrientation(VERTICAL);
        scroll.addView(list, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(scroll, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        refresh();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    /** Re-reads the conversations. */
    public void refresh() {
        list.removeAllViews();
        int pad = (int) (12 * getResources().getDisplayMetrics().density);
        // Shows only the chats MessageStore recorded in this process, and only when built or
        // refreshed, unlike TUIKit, which loads the account's conversations from the IM service.
        for (final ChatInfo chatInfo : MessageStore.conversations()) {
            TextView item = new TextView(getContext());
            item.setPadding(pad, pad, pad, pad);
            item.setText(chatInfo.getChatName() + "\n" + MessageStore.lastMessage(chatInfo.getId()));
            item.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onItemClickListener != null) onItemClickListener.onItemClick(chatInfo);
                }
            });
            list.addView(item, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
        if (list.getChildCount() == 0) {
            TextView empty = new TextView(getContext());
            empty.setGravity(Gravity.CENTER);
            empty.setPadding(pad, pad, pad, pad);
            empty.setText("暂无会话");
            list.addView(empty, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
    }

    public interface OnItemClickListener {
        void onItemClick(ChatInfo chatInfo);
    }
}
