/*
 * Lists the user's chat conversations that have at least one message, newest last message first,
 * with nickname, avatar, time and unread count, and opens a chat only after checking the
 * blacklist. onResume registers a message listener and rebuilds the list, and onPause removes the
 * listener. A row tap fills the other_* fields from message attributes, then findUser looks the
 * peer up by phone number. If a user is found, sendrequest fetches the blacklist flags. Otherwise
 * initchat runs at once, reads the flags and either shows a toast or starts the chat screen. The
 * fields are shared across these asynchronous callbacks.
 */
package com.cyveno.doudou.ui.info;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cyveno.doudou.R;
import com.cyveno.doudou.baseclass.BaseApplication;
import com.cyveno.doudou.baseclass.BaseFragment;
import com.cyveno.doudou.baseclass.MyBaseAdapter;
import com.cyveno.doudou.baseclass.ViewHolder;
import com.cyveno.doudou.okhttp.CommonOkHttpClient;
import com.cyveno.doudou.okhttp.CommonRequest;
import com.cyveno.doudou.okhttp.DisposeDataHandle;
import com.cyveno.doudou.okhttp.DisposeDataListener;
import com.cyveno.doudou.okhttp.OkHttpException;
import com.cyveno.doudou.okhttp.RequestParams;
import com.cyveno.doudou.ui.InfoActivity;
import com.cyveno.utils.JsonUtils;
import com.cyveno.utils.RequstUtil;
import com.cyveno.utils.UIHelper;
import com.cyveno.utils.date.DateUtil;
import com.hyphenate.EMMessageListener;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.easeui.widget.PhoneUtil;
import com.hyphenate.easeui.widget.UserPhone;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * 消息：环信会话列表(最新的在前，带未读数)，点击先判断拉黑再进入聊天
 */
public class InfoFragment extends BaseFragment {
    public static final String TAG = "InfoFragment";
    @ViewInject(R.id.view)
    private View view;
    @ViewInject(R.id.list)
    private ListView list;
    @ViewInject(R.id.empty)
    private TextView empty;
    private ConversationAdapter adapter;
    //聊天对象
    private String other_name;//环信账号
    private String other_linkname;//昵称
    private String other_user_head;//头像
    /**
     * Only the exact string "1" blocks chatting, so any other value, null included, lets initchat
     * open the chat.
     */
    private String blackmine = "0";
    private String blackother = "0";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_info, null);
        // This fills the @ViewInject fields from mView, and they stay null until it runs.
        ViewUtils.inject(this, mView);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    protected void initView() {
        // On API 19 and above the spacer view takes the status bar height and is shown; below that
        // it is hidden.
        if (Build.VERSION.SDK_INT >= 19) {
            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, UIHelper.getStatusBarHeight(mContext));
            view.setLayoutParams(param);
            view.setVisibility(View.VISIBLE);
        } else
            view.setVisibility(View.GONE);
        adapter = new ConversationAdapter(mContext);
        list.setAdapter(adapter);
        // The empty view appears when refresh finds no conversation with a last message.
        list.setEmptyView(empty);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The position indexes the adapter data in the order refresh sorted it.
                EMConversation conversation = adapter.getData().get(position);
                other_name = conversation.conversationId();
                other_linkname = getPeerInfo(conversation, "linkname", "myname");
                other_user_head = getPeerInfo(conversation, "user_head", "my_head");
                // findUser returns at once, and the chat screen or a toast follows from its
                // network callbacks.
                findUser();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // The listener is registered only while the fragment is resumed, and each resume rebuilds
        // the list from the SDK's current conversations.
        EMClient.getInstance().chatManager().addMessageListener(msgListener);
        refresh();
    }

    @Override
    public void onPause() {
        // Removing the listener here matches onResume; without it, messages arriving while paused
        // would still trigger refresh.
        EMClient.getInstance().chatManager().removeMessageListener(msgListener);
        super.onPause();
    }

    /**
     * 刷新会话列表，最后一条消息最新的在前
     */
    private void refresh() {
        List<EMConversation> conversations = new ArrayList<EMConversation>();
        for (EMConversation conversation : EMClient.getInstance().chatManager().getAllConversations().values()) {
            // Conversations without a last message are dropped, so the comparator and getView
            // never read a null last message.
            if (conversation.getLastMessage() != null) {
                conversations.add(conversation);
            }
        }
        Collections.sort(conversations, new Comparator<EMConversation>() {
            @Override
            public int compare(EMConversation c1, EMConversation c2) {
                long t1 = c1.getLastMessage().getMsgTime();
                long t2 = c2.getLastMessage().getMsgTime();
                // The sort is descending, for example t1=200 and t2=100 gives -1 so c1 comes
                // first; comparing avoids the overflow a long subtraction cast to int could cause.
                return t1 == t2 ? 0 : (t1 > t2 ? -1 : 1);
            }
        });
        adapter.setData(conversations);
    }

    /**
     * 对方的昵称/头像取自最近一条带扩展属性的消息：我发出的看 linkname/user_head，对方发来的看 myname/my_head
     * （订单页发出的提醒消息不带属性）
     */
    private String getPeerInfo(EMConversation conversation, String sentKey, String receivedKey) {
        List<EMMessage> messages = conversation.getAllMessages();
        // The scan runs from the newest message back and the first non-empty value wins. For
        // example, if the newest message is sent with no attributes and the next older one is
        // received with myname "A", the result is "A".
        for (int i = messages.size() - 1; i >= 0; i--) {
            EMMessage message = messages.get(i);
            // A message counts as received when its sender equals the conversation id, the peer's
            // account in a one-to-one chat.
            boolean received = conversation.conversationId().equals(message.getFrom());
            String value = message.getStringAttribute(received ? receivedKey : sentKey, "");
            if (!TextUtils.isEmpty(value)) {
                return value;
            }
        }
        // Returns "" when no message carries the key, and callers treat that as unknown.
        return "";
    }

    /**
     * 环信账号为注册时的"dd"+手机号，按手机号查出对方的用户id(对方换过手机号则查不到，不查拉黑直接聊天)
     */
    private void findUser() {
        // The flags are reset so a previous peer's blacklist state cannot block or allow this
        // chat.
        blackmine = "0";
        blackother = "0";
        // The last 11 characters are kept, so a 13-character id drops its first two; ids of 11
        // characters or fewer are sent whole.
        String phone = other_name.length() > 11 ? other_name.substring(other_name.length() - 11) : other_name;
        RequestParams params = new RequestParams();
        params.put("service_name", "MY_ADDRESSBOOK_LIST");
        params.put("mobile_phone", phone);
        RequstUtil.setNameValuePair(params, mContext, BaseApplication.loginReceive);
        CommonOkHttpClient.post(CommonRequest.createPostRequest("http://203.0.113.10/app/service.shtml", params), new DisposeDataHandle(new DisposeDataListener() {
            @Override
            public void onSuccess(Object responseObj) {
                // The cast holds because the handle is built with PhoneUtil.class, which tells it
                // the response type.
                PhoneUtil util = (PhoneUtil) responseObj;
                //只查了一个号码，最多一行
                if (util.addressbook_list != null && util.addressbook_list.size() > 0) {
                    UserPhone user = util.addressbook_list.get(0);
                    //消息里没有对方昵称/头像时(如订单提醒)用查到的
                    if (TextUtils.isEmpty(other_linkname)) {
                        // The looked-up avatar replaces the message one only when the nickname was
                        // missing, even if the messages had an avatar.
                        other_linkname = user.nickname;
                        other_user_head = user.head_pic_url;
                    }
                    sendrequest(user.user_id);
                } else {
                    // With no match the blacklist check is skipped and the chat opens with both
                    // flags at "0".
                    initchat();
                }
            }

            @Override
            public void onFailure(Object reasonObj) {
                // A failed lookup falls back to opening the chat unchecked, just like a missing
                // user.
                initchat();
            }
        }, PhoneUtil.class));
    }

    /**
     * 判断是否拉黑对方或被对方拉黑
     */
    private void sendrequest(String user_id) {
        RequestParams params = new RequestParams();
        params.put("service_name", "MY_BLACKLIST_EDIT");
        params.put("user_ids", user_id);
        params.put("type", "3");
        RequstUtil.setNameValuePair(params, mContext, BaseApplication.loginReceive);
        CommonOkHttpClient.post(CommonRequest.createPostRequest("http://203.0.113.10/app/service.shtml", params), new DisposeDataHandle(new DisposeDataListener() {
            @Override
            public void onSuccess(Object responseObj) {
                try {
                    // If parsing fails the exception is only logged, and the flags keep "0".
                    JSONObject result = JsonUtils.getJsonObject(responseObj.toString());
                    blackmine = JsonUtils.getJsonValueToKey(result, "blackmine");
                    blackother = JsonUtils.getJsonValueToKey(result, "blackother");
                } catch (OkHttpException e) {
                    e.printStackTrace();
                }
                // initchat runs whether the blacklist data was read or not.
                initchat();
            }

            @Override
            public void onFailure(Object reasonObj) {
                initchat();
            }
        }));
    }

    private void initchat() {
        // Own blocking is checked first, so when both flags are "1" the user sees the you-blocked
        // message.
        if ("1".equals(blackmine)) {
            UIHelper.ToastMessage(mContext, "对不起，您已拉黑该用户，不能进行聊天！");
        } else if ("1".equals(blackother)) {
            UIHelper.ToastMessage(mContext, "对不起，对方已将你拉黑，不能进行聊天！");
        } else {
            //跳转到聊天界面
            Bundle bundle = new Bundle();
            bundle.putString("username", other_name);
            bundle.putString("linkname", other_linkname);
            bundle.putString("user_head", other_user_head);
            // These keys match the attribute names getPeerInfo reads back from messages.
            bundle.putString("myname", BaseApplication.loginReceive.nickname);
            bundle.putString("my_head", BaseApplication.loginReceive.mypic_url);
            UIHelper.startActivity(mContext, InfoActivity.class, bundle);
        }
    }

    private EMMessageListener msgListener = new EMMessageListener() {
        @Override
        public void onMessageReceived(List<EMMessage> messages) {
            //收到消息，回到主线程刷新
            list.post(new Runnable() {
                @Override
                public void run() {
                    refresh();
                }
            });
        }

        // The other callbacks do nothing, so the list updates only on new messages and on resume.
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

    /**
     * Each row shows one conversation from refresh's sorted list, and the peer's nickname and
     * avatar are read from its messages.
     */
    class ConversationAdapter extends MyBaseAdapter<EMConversation> {

        public ConversationAdapter(Context context) {
            super(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.ease_row_chat_history, null);
            }
            EMConversation conversation = getData().get(position);
            EMMessage message = conversation.getLastMessage();
            ImageView avatar = ViewHolder.get(convertView, R.id.avatar);
            TextView name = ViewHolder.get(convertView, R.id.name);
            TextView time = ViewHolder.get(convertView, R.id.time);
            TextView content = ViewHolder.get(convertView, R.id.message);
            TextView unread = ViewHolder.get(convertView, R.id.unread_msg_number);
            String linkname = getPeerInfo(conversation, "linkname", "myname");
            // Falls back to the conversation id when no message carries a nickname.
            name.setText(TextUtils.isEmpty(linkname) ? conversation.conversationId() : linkname);
            // message is never null here because refresh kept only conversations with a last
            // message.
            content.setText(message.getBody().getMessage());
            time.setText(DateUtil.DateToString(new Date(message.getMsgTime()), "MM-dd HH:mm"));
            int count = conversation.getUnreadMsgCount();
            if (count > 0) {
                unread.setVisibility(View.VISIBLE);
                // Counts above 99 are capped, so 150 shows "99+" and 7 shows "7".
                unread.setText(count > 99 ? "99+" : "" + count);
            } else {
                unread.setVisibility(View.GONE);
            }
            String head = getPeerInfo(conversation, "user_head", "my_head");
            if (TextUtils.isEmpty(head)) {
                avatar.setImageResource(R.drawable.icon_head);
            } else {
                // The stored avatar value is appended as the file parameter of the image address.
                imageUtil.displayHead(avatar, "http://203.0.113.10/pub/pic_show.jsp?file=" + head);
            }
            return convertView;
        }
    }
}
