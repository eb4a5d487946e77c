/*
 * Handles text only: messages show as plain name and text rows. The EaseUI chat screen also offers
 * voice, pictures, location and emoji input and draws message bubbles with avatars.
 */
package com.hyphenate.easeui.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.hyphenate.EMMessageListener;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for EaseUI's one-to-one chat screen: a plain fragment built in code (no layouts).
 * Shows the peer's name (tag "title"), the conversation's messages (ListView, tag "list"),
 * a text box (tag "input") and a send button (tag "send") that sends a text message to the peer
 * through chatManager(). The conversation is marked read while shown.
 * Arguments: userId (peer), linkname, user_head, myname, my_head. Each sent message carries
 * them as string attributes of the same names (seen from the sender).
 */
public class EaseChatFragment extends Fragment {
    protected String toChatUsername;
    protected String linkname;
    protected String user_head;
    protected String myname;
    protected String my_head;
    private ArrayAdapter<String> adapter;
    private EditText input;

    /** 读取参数（客服 ChatFragment 另有其参数） */
    protected void initArgs(Bundle args) {
        toChatUsername = args.getString("userId");
        linkname = args.getString("linkname");
        user_head = args.getString("user_head");
        myname = args.getString("myname");
        my_head = args.getString("my_head");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        initArgs(getArguments() == null ? new Bundle() : getArguments());
        Context context = getActivity();
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(context);
        title.setTag("title");
        title.setText(TextUtils.isEmpty(linkname) ? toChatUsername : linkname);
        title.setTextSize(18);
        title.setGravity(Gravity.CENTER);
        title.setPadding(0, 30, 0, 30);
        root.addView(title);
        ListView list = new ListView(context);
        list.setTag("list");
        adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, new ArrayList<String>());
        list.setAdapter(adapter);
        root.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        LinearLayout bar = new LinearLayout(context);
        input = new EditText(context);
        input.setTag("input");
        input.setHint("请输入消息");
        bar.addView(input, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        Button send = new Button(context);
        send.setTag("send");
        send.setText("发送");
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendText();
            }
        });
        bar.addView(send);
        root.addView(bar);
        return root;
    }

    private void sendText() {
        String text = input.getText().toString().trim();
        if (text.length() == 0) {
            return;
        }
        EMMessage message = EMMessage.createTxtSendMessage(text, toChatUsername);
        message.setAttribute("linkname", linkname);
        message.setAttribute("user_head", user_head);
        message.setAttribute("myname", myname);
        message.setAttribute("my_head", my_head);
        EMClient.getInstance().chatManager().sendMessage(message);
        input.setText("");
        refresh();
    }

    /** 重新列出本会话的消息并标为已读 */
    private void refresh() {
        EMConversation conversation = EMClient.getInstance().chatManager().getAllConversations().get(toChatUsername);
        List<String> rows = new ArrayList<String>();
        if (conversation != null) {
            conversation.markAllMessagesAsRead();
            for (EMMessage message : conversation.getAllMessages()) {
                boolean mine = !TextUtils.equals(message.getFrom(), toChatUsername);
                String name = mine ? (TextUtils.isEmpty(myname) ? "我" : myname)
                        : (TextUtils.isEmpty(linkname) ? toChatUsername : linkname);
                rows.add(name + "：" + message.getBody().getMessage());
            }
        }
        adapter.clear();
        adapter.addAll(rows);
    }

    private EMMessageListener listener = new EMMessageListener() {
        @Override
        public void onMessageReceived(List<EMMessage> messages) {
            refresh();
        }

        @Override
        public void onCmdMessageReceived(List<EMMessage> messages) {
        }

        @Override
        public void onMessageRead(List<EMMessage> messages) {
        }

        @Override
        public void onMessageDelivered(List<EMMessage> messages) {
        }

        @Override
        public void onMessageRecalled(List<EMMessage> messages) {
        }

        @Override
        public void onMessageChanged(EMMessage message, Object change) {
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        EMClient.getInstance().chatManager().addMessageListener(listener);
        refresh();
    }

    @Override
    public void onPause() {
        EMClient.getInstance().chatManager().removeMessageListener(listener);
        super.onPause();
    }
}
