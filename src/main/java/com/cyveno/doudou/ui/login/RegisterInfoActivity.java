/*
 * Shows the user service agreement, a fixed HTML string built into the class, in a WebView without
 * loading anything over the network.
 */
package com.cyveno.doudou.ui.login;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.cyveno.doudou.R;
import com.cyveno.doudou.baseclass.BaseActivity;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

/**
 * 兜兜用户服务条款(注册页、帮助页进入，未登录也可查看)
 */
public class RegisterInfoActivity extends BaseActivity {
    @ViewInject(R.id.wv1)
    private WebView wv;
    @ViewInject(R.id.myProgressBar)
    private ProgressBar myProgressBar;

    /**
     * The HTML is rendered as written, so changing this string changes the terms users see.
     */
    private static final String AGREEMENT = "<h3>兜兜用户服务条款</h3>"
            + "<p>欢迎使用兜兜校园二手市场。注册或使用兜兜即表示您已阅读并同意以下条款。</p>"
            + "<p>一、账号：您应使用本人手机号注册，妥善保管密码，账号下的一切行为由您本人负责。</p>"
            + "<p>二、发布：您发布的宝贝应真实、合法、描述准确，不得发布违法违规、侵权或虚假的信息。</p>"
            + "<p>三、交易：买卖双方应诚信交易，按约定付款、发货和确认收货；交易完成后兜兜按公示比例收取服务费。</p>"
            + "<p>四、红包：红包仅限本人在有效期内按使用条件抵扣，不可兑现或转让。</p>"
            + "<p>五、沟通：请文明聊天，您可将骚扰您的用户拉黑，兜兜可处理被举报的用户和宝贝。</p>"
            + "<p>六、隐私：兜兜仅为提供服务收集必要的信息(手机号、校区、位置、通讯录匹配等)，未经您同意不会向第三方提供。</p>"
            + "<p>七、违反本条款的，兜兜有权下架宝贝、限制或注销账号。</p>"
            + "<p>八、兜兜可修改本条款，修改后继续使用即视为同意。</p>";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_public_web);
        ViewUtils.inject(this);
        initTitile("兜兜用户服务条款");
        // The progress bar is hidden because the content is local and needs no loading feedback.
        myProgressBar.setVisibility(View.GONE);
        // With a null base URL and history, the string is rendered directly, and utf-8 is declared
        // so the Chinese text displays correctly.
        wv.loadDataWithBaseURL(null, AGREEMENT, "text/html", "utf-8", null);
    }
}
