/*
 * Shows a home screen for one school: a banner carousel, a title picture, four promo tiles, a
 * vertical marquee and two paged goods lists, "recommended" (type 2) and "newest" (type 1). The
 * school id is settled first. It comes from saved state, from the login record, or from a location
 * fix that follows a permission check. Then initdata or onRefreshData fires five POST requests,
 * and their callbacks fill the views. During a pull refresh each callback bumps a counter through
 * the handler, and the fifth one closes the spinner. Scroll callbacks fade the search bar and
 * back-to-top button, swap between two tab bars and save each list's offset, and reaching the
 * bottom loads another page.
 */
package com.cyveno.doudou.ui.index;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextPaint;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.cyveno.doudou.R;
import com.cyveno.doudou.baseclass.BaseApplication;
import com.cyveno.doudou.baseclass.BaseFragment;
import com.cyveno.doudou.entity.ImageInfoUtil;
import com.cyveno.doudou.luobo.ColorPointHintView;
import com.cyveno.doudou.luobo.LunboAdapter;
import com.cyveno.doudou.luobo.RollPagerView;
import com.cyveno.doudou.okhttp.CommonOkHttpClient;
import com.cyveno.doudou.okhttp.CommonRequest;
import com.cyveno.doudou.okhttp.DisposeDataHandle;
import com.cyveno.doudou.okhttp.DisposeDataListener;
import com.cyveno.doudou.okhttp.OkHttpException;
import com.cyveno.doudou.okhttp.RequestParams;
import com.cyveno.doudou.ui.WebActivity;
import com.cyveno.doudou.ui.index.Info.ImageInfo;
import com.cyveno.doudou.ui.index.Info.IndexGoods;
import com.cyveno.doudou.ui.index.Info.IndexGoodsUtil;
import com.cyveno.doudou.ui.index.adapter.IndexGoodsAdapter;
import com.cyveno.doudou.ui.login.LoginActivity;
import com.cyveno.doudou.view.MyScrollView;
import com.cyveno.doudou.view.NoScrollListView;
import com.cyveno.doudou.view.RefreshableView;
import com.cyveno.doudou.view.VerticalMarqueeLayout;
import com.cyveno.utils.DPUtil;
import com.cyveno.utils.RequstUtil;
import com.cyveno.utils.UIHelper;
import com.cyveno.utils.date.DateUtil;
import com.cyveno.utils.glide.ImageUtil;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves as its own refresh listener, scroll-stop callback and permission listener. The callbacks
 * only arrive after initevent and initschool register this instance.
 */
public class IndexFragment extends BaseFragment implements RefreshableView.RefreshListener,MyScrollView.StopCall,BaseFragment.PermissionLisiner {

	public static final String TAG = "IndexFragment";

	@ViewInject(R.id.viewpager)
	private RollPagerView vp;
	@ViewInject(R.id.listview) //推荐
	private NoScrollListView listview;
	@ViewInject(R.id.new_listview) //最新
	private NoScrollListView new_listview;

	@ViewInject(R.id.radiogroup)
	private RadioGroup radiogroup;
	@ViewInject(R.id.radiogroup2)
	private RadioGroup radiogroup2;
	@ViewInject(R.id.line_layout)
	private LinearLayout line_layout;
	@ViewInject(R.id.line_layout2)
	private LinearLayout line_layout2;

	@ViewInject(R.id.rb_recommend)
	private RadioButton rb_recommend;
	@ViewInject(R.id.rb_new_arrival)
	private RadioButton rb_new_arrival;
	@ViewInject(R.id.rb_recommend2)
	private RadioButton rb_recommend2;
	@ViewInject(R.id.rb_new_arrival2)
	private RadioButton rb_new_arrival2;

	@ViewInject(R.id.adv_image1)
	private ImageView adv_image1;
	@ViewInject(R.id.adv_image2)
	private ImageView adv_image2;
	@ViewInject(R.id.adv_image3)
	private ImageView adv_image3;
	@ViewInject(R.id.adv_image4)
	private ImageView adv_image4;
	@ViewInject(R.id.adv_title_image)
	private ImageView adv_title_image;
	@ViewInject(R.id.scrollview)
	private MyScrollView scrollview;
	@ViewInject(R.id.scroll_layout)
	private LinearLayout scroll_layout;
	@ViewInject(R.id.adv_text1)
	private TextView adv_text1;
	@ViewInject(R.id.adv_text2)
	private TextView adv_text2;
	@ViewInject(R.id.adv_text3)
	private TextView adv_text3;
	@ViewInject(R.id.adv_text4)
	private TextView adv_text4;
	@ViewInject(R.id.framelyout)
	 private FrameLayout framelyout;
	@ViewInject(R.id.back_top)
	private LinearLayout back_top;
	@ViewInject(R.id.top_layout)
	private LinearLayout top_layout;
	@ViewInject(R.id.refreshView)
	private RefreshableView refreshView;
	@ViewInject(R.id.lunbo_layout)
	private FrameLayout lunbo_layout;
	@ViewInject(R.id.school_name)
	private TextView school_name;
	@ViewInject(R.id.sertch_layout)
	private LinearLayout sertch_layout;
	@ViewInject(R.id.scroll_data_layout)
	private RelativeLayout scroll_data_layout;
	@ViewInject(R.id.search_edit)
	private TextView search_edit;
	@ViewInject(R.id.vmLayout)
	private VerticalMarqueeLayout<IndexGoods> vmLayout;


    /**
     * Request codes for startActivityForResult; each one has a matching case in onActivityResult.
     */
    private static final int TO_LOGIN_REQUESTCODE = 110;
	private static final int TO_SCHOOL_REQUESTCODE = 111;
	private static final int TO_ISSUE_REQUESTCODE = 112;
	private static final int TO_Coupon_REQUESTCODE = 113;
	private static final int TO_DETAIL_REQUESTCODE = 118;

	/**
	 * Accumulated pages of recommended goods; pages are appended, and the list is cleared only by
	 * a full reload.
	 */
	private List<IndexGoods> lists;
	/**
	 * Accumulated pages of newest goods, kept the same way as lists.
	 */
	private List<IndexGoods> new_lists;
	private IndexGoodsAdapter adapter;
	private IndexGoodsAdapter new_adapter;
	private List<ImageInfo> lunBoiamges;
	/**
	 * Server-reported totals; the load-more check compares them with page times pageSize to decide
	 * whether another page exists.
	 */
	private int row_count,new_row_count;
	/**
	 * Counts finished request callbacks during a pull refresh. Each new value is sent as the
	 * handler's message code, so the fifth callback sends 5 and ends the spinner.
	 */
	private  int requstamount=0;
	/**
	 * Chooses which list is shown, paged and animated. The tab handlers set it before calling
	 * startnimation, which reads it.
	 */
	private  String type="2"; //1:最新  2：推荐
	private ImageInfo adimage;
	private List<ImageInfo> Advimages;
	/**
	 * Static scroll offset that the pinned-bar tab handlers read when saving the position of the
	 * list being left.
	 */
	public  static  int scrooly=0;
	/**
	 * True only between onRefresh and the fifth callback, so only pull refreshes advance
	 * requstamount.
	 */
	private boolean refresh=false;
	/**
	 * While true, the next newest-goods response also fills the marquee, and then the flag is
	 * cleared.
	 */
	private boolean isscrooldata=false;
    private int rec_scrooly=0;//保存滚动到的位置
	private int  new_scrooly=0;//保存滚动到的位置
	private List<IndexGoods> ScrollList;
	protected ImageUtil imageUtil;
	/**
	 * True while the first goods load is pending, so tab clicks in that window do not start a
	 * second fetch.
	 */
	public   boolean requestdata=false;
    /**
     * Track the selected tab so that clicking a tab that is already selected does nothing.
     */
    private   boolean  brecommend=true;
    private   boolean  barrival=false;
	private  String school_id;
	/**
	 * Static, so each client built by initdrivercity replaces the reference that onDestroyView
	 * stops.
	 */
	public   static   LocationClient mLocClient = null;
	private   MyLocationListenner locationlistenner=null ;
	/**
	 * Page number of the newest list; the recommended list uses the inherited pageNow.
	 */
	public int new_pageNow=1;
	/**
	 * Built with the default constructor, so location callbacks reach handleMessage on the thread
	 * that created the fragment, and initdata runs there. Code 5 equals the five requests of one
	 * refresh; code 10 means school_id has just been chosen.
	 */
	private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The five callbacks of one refresh send 1 through 5 in turn; only the last one resets
            // the state and closes the spinner.
            if (msg.what == 5) {
            	refresh=false;
                requstamount = 0;
                refreshView.finishRefresh();
            }
			if (msg.what == 10)
			{
				// The location or permission path sets school_id before it sends code 10.
				initdata();
				school_name.setText(mApplication.getSchoolName(school_id));
			}

        }
    };

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// ViewInject fields are filled from mView here and can only be used after this call; the
		// returned view comes from the base class.
		mView = inflater.inflate(R.layout.fragment_index, null);
		ViewUtils.inject(this, mView);
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Restarts the banner auto-play that onPause stopped.
		vp.resume();

	}
   /**
   * @ 开启百度定位
   **/
	private void initdrivercity() {
		// A new client is built on each call, but the listener object is created once and reused
		// for every client.
		mLocClient = new LocationClient(mContext.getApplicationContext());
		if(locationlistenner==null)
		{
			locationlistenner=new MyLocationListenner();
		}
		mLocClient.registerLocationListener(locationlistenner); //注册监听函数
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);// 打开gps
		option.setCoorType("bd09ll"); // 设置坐标类型
		option.setIsNeedAddress(true); // 设置是否需要地址信息，默认为无地址
		mLocClient.setLocOption(option);
		mLocClient.start();

	}
	private  void getFocusTitle()
	{
		// Moves focus to the banner container before scrolling back to offset 0, so the screen
		// starts at the banner.
		lunbo_layout.setFocusable(true);
		lunbo_layout.setFocusableInTouchMode(true);
		lunbo_layout.requestFocus();
		scrollview.smoothScrollTo(0,0);
	}

	@Override
	protected void initView() {
		// Marks the first goods load as pending before init triggers it, so tab clicks made in
		// between do not fetch twice.
		requestdata=true;
		//初始化view的位置
		getFocusTitle();
		init();
	}

	private  void init()
	{
		// mutate gives this background its own state, so the alpha changes in stopSlide2 affect
		// only this bar. The bar starts fully transparent, and back_top starts hidden and
		// unclickable.
		sertch_layout.getBackground().mutate().setAlpha(0);
		back_top.setAlpha(0);
		back_top.setClickable(false);
		setTextBold(rb_recommend);
		setTextBold(rb_recommend2);
		setTextBold(rb_new_arrival);
		setTextBold(rb_new_arrival2);
		imageUtil = new ImageUtil(mContext);
		// Banner height is half the screen width; for example, 1080 px wide gives 540 px.
		FrameLayout.LayoutParams params=new   FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,(int) (0.5*BaseApplication.getInstance().width));//1:2 f父布局
		vp.setLayoutParams(params);
		// The tile row uses the screen width minus 30dp, split 5/8 and 3/8, and both sizes take
		// their height from the 5/8 width. Example: 1080 px at density 3 leaves 990, so the widths
		// are 618 and 371 after integer division, and both heights are (int)(618 × factor).
		FrameLayout.LayoutParams params1=new FrameLayout.LayoutParams((BaseApplication.getInstance().width-DPUtil.Dp2Px(mContext,30))*5/8,(int) ((BaseApplication.getInstance().width-DPUtil.Dp2Px(mContext,30))*5/8*0.45794392523364486));
		FrameLayout.LayoutParams params2=new FrameLayout.LayoutParams((BaseApplication.getInstance().width-DPUtil.Dp2Px(mContext,30))*3/8,(int) ((BaseApplication.getInstance().width-DPUtil.Dp2Px(mContext,30))*5/8*0.45794392523364486));
		// The title strip spans the screen width minus 24dp, and its height is a fixed fraction of
		// that width; 1008 px wide gives 172 px.
		LinearLayout.LayoutParams params4=new LinearLayout.LayoutParams(BaseApplication.getInstance().width-DPUtil.Dp2Px(mContext,24),(int) ((BaseApplication.getInstance().width-DPUtil.Dp2Px(mContext,24))*0.17142857142857143));
		adv_title_image.setLayoutParams(params4);
		adv_image1.setLayoutParams(params1);
		adv_image2.setLayoutParams(params2);
		adv_image3.setLayoutParams(params2);
		adv_image4.setLayoutParams(params1);


		// From KitKat on, the search bar is made tall enough to cover the status bar plus the
		// title height.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
			LinearLayout.LayoutParams params3=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,(int) (UIHelper.getStatusBarHeight(mContext)+getResources().getDimension(R.dimen.activity_title_height)));
			sertch_layout.setLayoutParams(params3);
		}

		// Heights are measured with getViewHeight before layout runs. Goods height is the content
		// height minus the status bar, the title bar and 17dp; the tab handlers scroll to it plus
		// 3dp when no offset was saved.
		scrollview.setGoods_height((getViewHeight(scroll_layout)-UIHelper.getStatusBarHeight(mContext)-(int)getResources().getDimension(R.dimen.activity_title_height)-DPUtil.Dp2Px(mContext,17)));
		scrollview.setTitle_height((getViewHeight(vp)));
		// The back-to-top bounds sit 180dp apart, at 1800dp and 1980dp, and both move with the
		// content height minus the screen height.
		scrollview.setTotop_start((int) (getViewHeight(scroll_layout)+getResources().getDimension(R.dimen.activity_title_height2)-BaseApplication.getInstance().height+DPUtil.Dp2Px(mContext,1800)));
		scrollview.setTotop_end((int)(getViewHeight(scroll_layout)+getResources().getDimension(R.dimen.activity_title_height2)-BaseApplication.getInstance().height+DPUtil.Dp2Px(mContext,1980)));
		lists = new ArrayList<IndexGoods>();
		new_lists=new ArrayList<IndexGoods>();
		Log.e("Tag", "application.getIs_choose_school()="+BaseApplication.getIs_choose_school());
		// The school name opens the picker only when the application flag is "1".
		if(BaseApplication.getIs_choose_school().equals("1"))
		{
			school_name.setClickable(true);
		}else {
			school_name.setClickable(false);
		}
		initschool();
		initevent();

		// Shows the list that matches the tab flags; barrival true means the newest tab was
		// selected.
		if(barrival)
		{
			type="1";
			startnimation(1);
			changeView(new_listview);;
		}
		else
		{
			type="2";
            changeView(listview);
		}

	}
	private  void   initschool()
	{
		// Starts in the transparent status-bar style, matching the transparent search bar.
		setStatuBarColor(2);
		// An empty id means no school has been chosen yet. Logged-in users get their account's
		// school. Everyone else goes through the GPS check and the permission request, and the
		// answer arrives in ishavepermission.
		if(mApplication.school_id.equals(""))//还没保存数据时
		{
			if (mApplication.USER_LOGINING) {
				school_id=BaseApplication.loginReceive.school_id;
				mApplication.school_id=school_id;
				school_name.setText(mApplication.getSchoolName(school_id));
				initdata();
			} else {
				LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
				boolean ok = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
				if (!ok) {
					// This is only a warning; the permission request still goes ahead.
					UIHelper.ToastMessage(mContext, "您未打开GPS，定位可能有所偏差！");
				}
				checkPermission(LocationPermissions, this);
			}

		}else //有数据时
		{
			school_id=mApplication.school_id;
			school_name.setText(mApplication.getSchoolName(school_id));
			initdata();
		}
	}

	private  void changeView( NoScrollListView view)
	{
		// The frame holds exactly one list at a time. Removing first is required, because adding a
		// view that still has a parent throws.
		framelyout.removeAllViews();
		framelyout.addView(view);
	}
	/**
	 * 设置加粗
	 * @param tv
	 */
	private void setTextBold(RadioButton tv) {
		// Fake bold thickens the strokes through the paint rather than switching to a bold
		// typeface.
		TextPaint tp = tv.getPaint();
		tp.setFakeBoldText(true);
	}
	//获取显示高度
	private int  getViewHeight(View vp) {
		// UNSPECIFIED with size 0 lets the view report its full wanted height even before layout,
		// but the real parent width is ignored.
		int w = View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED);
		int h = View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED);
		vp.measure(w, h);
		return vp.getMeasuredHeight();
	}
	//初始化事件
	private void initevent() {
		// setCallback is static, so the scroll view reports to whichever instance registered last.
		refreshView.setRefreshListener(this);
		MyScrollView.setCallback(this);
		//加载更多数据事件监听
		scrollview.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_UP:
						// The bottom counts as reached when offset plus visible height equals the
						// content height, checked only when the finger lifts. Example: pageNow 2,
						// pageSize 10 and row_count 25 give 20 < 25, so page 3 is fetched; at page
						// 3, 30 ≥ 25 and nothing more is requested.
						int scrollY = v.getScrollY();
						int height = v.getHeight();
						int scrollViewMeasuredHeight = scrollview.getChildAt(0).getMeasuredHeight();
						if ((scrollY + height) == scrollViewMeasuredHeight) {
							if(type.equals("2"))
							{
								if((pageNow*pageSize)<row_count)
								{
									pageNow=pageNow+1;
									initGoodsData();
								}
							}else
							{
								if((new_pageNow*pageSize)<new_row_count)
								{
									new_pageNow=new_pageNow+1;
									initNewGoodsData();
								}
							}
						}
						break;
				}
				// Returns false so the scroll view still handles the touch itself.
				return false;
			}
		});

		rb_recommend.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Checking both isChecked and the flag makes a click on the tab that is already
				// selected do nothing.
				if(rb_recommend.isChecked()&&!brecommend)
				{
					barrival=false;
					brecommend=true;
					type = "2";
					startnimation(1);
					changeView(listview);
					// Fetches only when the list is empty and no first load is pending.
					if(!requestdata&&lists.size()==0)
					{
						// 初始化页数
						pageNow = 1;
						initGoodsData();
					}
				}
			}
		});
		rb_new_arrival.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if(rb_new_arrival.isChecked()&&!barrival)
				{
                    barrival=true;
					brecommend=false;
					type = "1";
					startnimation(1);
					changeView(new_listview);
					if(!requestdata&&new_lists.size()==0)
					{
						// 初始化页数
						new_pageNow = 1;
						initNewGoodsData();
					}
				}

			}
		});


		rb_recommend2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(rb_recommend2.isChecked()&&!brecommend)
				{
					barrival=false;
					brecommend=true;
					// When the user leaves the newest tab from the pinned bar, the current offset
					// is saved so switching back can restore it.
					new_scrooly = scrooly;
					type = "2";
					startnimation(2);
					changeView(listview);
					//判断scrollview滚动到的距离
					if(lists.size()==0)
					{
						if(!requestdata) {
							// 初始化页数
							pageNow = 1;
							initGoodsData();
						}
					}else {
						// An offset of 0 means nothing was saved, so the view jumps just past the
						// goods height instead. post defers the scroll until after the list swap
						// has been laid out.
						if(rec_scrooly!=0)
						{
							scrollview.post(new Runnable() {
								@Override
								public void run() {
									scrollview.scrollTo(0, rec_scrooly);
								}
							});

						}else {
							scrollview.post(new Runnable() {
								@Override
								public void run() {
									scrollview.scrollTo(0,scrollview.getGoods_height()+DPUtil.Dp2Px(mContext,3));
								}
							});
						}
					}

				}
			}
		});
		rb_new_arrival2.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if(rb_new_arrival2.isChecked()&&!barrival)
				{
					barrival=true;
					brecommend=false;
					// Saves the recommended tab's offset before switching, mirroring the handler
					// above.
					rec_scrooly=scrooly;
					type = "1";
					startnimation(2);
					changeView(new_listview);
					//判断scrollview滚动到的距离
					if(new_lists.size()==0)
					{
						if(!requestdata) {
							// 初始化页数
							new_pageNow = 1;
							initNewGoodsData();
						}
					}else {
						if(new_scrooly!=0)
						{
							scrollview.post(new Runnable() {
								@Override
								public void run() {
									scrollview.scrollTo(0, new_scrooly);
								}
							});

						}else {
							scrollview.post(new Runnable() {
								@Override
								public void run() {
									scrollview.scrollTo(0,scrollview.getGoods_height()+DPUtil.Dp2Px(mContext,3));
								}
							});
						}

					}

				}

			}
		});

		listview.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Reads the item from the adapter's data, which holds every page loaded so far.
				IndexGoods  goods=(IndexGoods) adapter.getData().get(position);
				Intent intent=new Intent(mContext, GoodsDetailActivity.class);
				intent.putExtra("goods_id",goods.goods_id);
				startActivityForResult(intent,TO_DETAIL_REQUESTCODE);
			}
		});
		new_listview.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				IndexGoods  goods=(IndexGoods) new_adapter.getData().get(position);
				Intent intent=new Intent(mContext, GoodsDetailActivity.class);
				intent.putExtra("goods_id",goods.goods_id);
				startActivityForResult(intent,TO_DETAIL_REQUESTCODE);
			}
		});
	}
	@SuppressWarnings("ResourceType")
	private void startnimation(int ty) {
		Animation ana = null;
		// Slides the tab underline. Recommended moves it from half the screen width back to 0,
		// newest from 0 to half; fillAfter keeps it at the end. One animation object drives both
		// underline bars so they stay aligned.
		if (type.equals("2")) {
			ana = new TranslateAnimation(BaseApplication.getInstance().width/2,0,0,0);
		} else {
			ana = new TranslateAnimation(0,BaseApplication.getInstance().width/2,0,0);
		}
		if (ana != null) {
			ana.setDuration(600);
			ana.setFillAfter(true);
			line_layout.startAnimation(ana);
			line_layout2.startAnimation(ana);
		}
	}

	/**
	 * ViewUtils.inject binds the listed ids to this method.
	 */
	@OnClick({R.id.all_classify, R.id.seckill,R.id.school_name,R.id.issue,R.id.redenvelopes,R.id.adv_title_image,
		R.id.adv_image1,R.id.adv_image2,R.id.adv_image3,R.id.adv_image4,R.id.back_top,R.id.search_edit})
	private void OnClick(View ve) {
		switch (ve.getId()) {
		case R.id.all_classify:
			Bundle bundle1 = new Bundle();
			bundle1.putString("befrom", "IndexFragment");
			bundle1.putString("school_id", school_id);
			UIHelper.startActivity(mContext, GoodsClassifyActivity.class, bundle1);
			break;
		case R.id.seckill:
			Bundle bundle0 = new Bundle();
			bundle0.putString("school_id", school_id);
			UIHelper.startActivity(mContext,SecondActivity.class, bundle0);
			break;
		// The picked school comes back through the TO_SCHOOL_REQUESTCODE case.
		case R.id.school_name:
			Intent intent = new Intent(mContext, ChooseSchoolActivity.class);
			startActivityForResult(intent, TO_SCHOOL_REQUESTCODE);
			break;
		case R.id.issue:
			// A user who is not logged in is sent to login first; after a successful login,
			// onActivityResult opens the issue screen.
			if (mApplication.USER_LOGINING) {
				Intent intent1 = new Intent(mContext, IssueGoodsActivity.class);
				intent1.putExtra("befrom", "IndexFragment");
				startActivityForResult(intent1, TO_ISSUE_REQUESTCODE);
			} else {
				Intent i = new Intent(mContext, LoginActivity.class);
				i.putExtra("befrom", "IndexFragment");
				startActivityForResult(i, TO_LOGIN_REQUESTCODE);
			}
			break;
		case R.id.redenvelopes:
			// Same login gate as above; after a successful login, the coupon screen opens from
			// onActivityResult.
			if (mApplication.USER_LOGINING) {
				Bundle bundle5 = new Bundle();
				bundle5.putString("school_id", school_id);
				UIHelper.startActivity(mContext, GetCouponActivity.class, bundle5);
			} else {
				Intent i = new Intent(mContext, LoginActivity.class);
				i.putExtra("befrom", "IndexFragment");
				startActivityForResult(i, TO_Coupon_REQUESTCODE);
			}

			break;
		case R.id.adv_title_image:
			// Opens a web page only when the title image has a non-empty link.
			if(adimage!=null&&!(adimage.pic_link_url==null)&&!adimage.pic_link_url.equals(""))
			{
				Bundle bundle2=new Bundle();
				bundle2.putString("url","http://203.0.113.1"+adimage.pic_link_url);
				UIHelper.startActivity(mContext, WebActivity.class, bundle2);
			}
			break;
		case R.id.adv_image1:
			// Each tile opens the classified list for the same index in Advimages; the size check
			// ignores taps on tiles that have no data.
			if(Advimages!=null&&Advimages.size()>0)
			{
				Bundle bundle3 = new Bundle();
				bundle3.putString("classfy_name", Advimages.get(0).pic_name);
				bundle3.putString("goods_id", Advimages.get(0).pic_id);
				bundle3.putString("school_id", school_id);
				UIHelper.startActivity(mContext, ClassfyGoodsListActivity.class, bundle3);
			}
			break;
		case R.id.adv_image2:
			if(Advimages!=null&&Advimages.size()>1)
			{
				Bundle bundle3 = new Bundle();
				bundle3.putString("classfy_name", Advimages.get(1).pic_name);
				bundle3.putString("goods_id", Advimages.get(1).pic_id);
				bundle3.putString("school_id", school_id);
				UIHelper.startActivity(mContext, ClassfyGoodsListActivity.class, bundle3);
			}
			break;
		case R.id.adv_image3:
			if(Advimages!=null&&Advimages.size()>2)
			{
				Bundle bundle3 = new Bundle();
				bundle3.putString("classfy_name", Advimages.get(2).pic_name);
				bundle3.putString("goods_id", Advimages.get(2).pic_id);
				bundle3.putString("school_id", school_id);
				UIHelper.startActivity(mContext, ClassfyGoodsListActivity.class, bundle3);
			}
			break;
		case R.id.adv_image4:
			if(Advimages!=null&&Advimages.size()>3)
			{
				Bundle bundle3 = new Bundle();
				bundle3.putString("classfy_name", Advimages.get(3).pic_name);
				bundle3.putString("goods_id", Advimages.get(3).pic_id);
				bundle3.putString("school_id", school_id);
				UIHelper.startActivity(mContext, ClassfyGoodsListActivity.class, bundle3);
			}
			break;
		case R.id.search_edit:
			Bundle bundle = new Bundle();
			bundle.putString("befrom", "IndexFragment");
			bundle.putString("name",mApplication.getSchoolName(school_id));
			bundle.putString("school_id", school_id);
			UIHelper.startActivity(mContext, SearchActivity.class, bundle);
			break;
		case  R.id.back_top:
			// Jumps straight to the top with no smooth scroll.
			scrollview.scrollTo(0,0);
			break;
		}
	}

	/**
	 * 初始化数据
	 */
	private void initdata() {
		// Resets both page numbers and both lists before the five requests, so the callbacks
		// append to empty lists.
		pageNow = 1;
		new_pageNow=1;
		lists.clear();
		new_lists.clear();
		// Makes the next newest-goods response rebuild the marquee.
		isscrooldata=true;
		//请求轮播图
		requestLunBo();
		//请求活动标题图片
		requestAdvTitleImage();
		//请求活动图片
		requestAdvImages();
		//获取宝贝数据
		initGoodsData();
		initNewGoodsData();

	}

	/**
	 * Posts a newest-goods request for new_pageNow. The response appends to new_lists and sets a
	 * fresh adapter over the whole list.
	 */
	private void initNewGoodsData() {
		RequestParams params=new RequestParams();
		params.put("service_name", "PUB_GOODS_LIST");
		params.put("type", "1");
		params.put("school_id",school_id);
		params.put("page_now", new_pageNow+"");
		params.put("page_size", pageSize+"");
		RequstUtil.setNameValuePair(params, mContext, BaseApplication.loginReceive);
		CommonOkHttpClient.post(CommonRequest.createPostRequest("http://203.0.113.1/app/service.shtml", params),
                new DisposeDataHandle(new DisposeDataListener() {
					@Override
					public void onSuccess(Object responseObj) {
						// Counts toward the five callbacks of a pull refresh.
						if(refresh)
                		{
                			requstamount++;
                            handler.sendEmptyMessage(requstamount);
                		}
						// Ends the pending state of the first load, so tab clicks may fetch again.
						requestdata=false;
						IndexGoodsUtil util = (IndexGoodsUtil) responseObj;
						if (util!=null) {
							new_row_count = util.row_count;
							if(util.goods_list!=null)
							{
								if (util.goods_list.size() > 0) {
									new_lists.addAll(util.goods_list);
									// Both branches set a new adapter, so even an empty page
									// refreshes the view with the current contents.
									new_adapter = new IndexGoodsAdapter(mContext,
											new_lists,util.systime);
									new_listview.setAdapter(new_adapter);
								} else {
									new_adapter = new IndexGoodsAdapter(mContext,
											new_lists,util.systime);
									new_listview.setAdapter(new_adapter);
								}
								// Only the first response after a reload builds the marquee.
								if (isscrooldata) {
                                    isscrooldata=false;
									if(util.goods_list.size()==0)
									{
										scroll_data_layout.setVisibility(View.GONE);
									}else {
										ScrollList=new ArrayList<IndexGoods>();
										scroll_data_layout.setVisibility(View.VISIBLE);
										// A single item is added twice so the marquee always has
										// at least two entries to cycle.
										if(util.goods_list.size()==1)
										{
											ScrollList.addAll(util.goods_list);
											ScrollList.addAll(util.goods_list);
										}else
										{
											ScrollList=util.goods_list;
										}
										initScrollView(util.systime);
									}

								}
							}

						}
					}
					@Override
					public void onFailure(Object reasonObj) {
						if(refresh)
                		{
                		    requstamount++;
                            handler.sendEmptyMessage(requstamount);
                		}
						requestdata=false;
						// A failed load-more steps the page back, so the next bottom touch asks
						// for the same page again.
						if(new_pageNow>1) new_pageNow--;// 加载更多失败，页数退回
						OkHttpException okHttpException = (OkHttpException) reasonObj;
	                    UIHelper.ToastMessage(mContext, okHttpException.getEmsg());
					}
				}, IndexGoodsUtil.class));
	
	}
	/**
	 * Binds ScrollList to the marquee; each row shows an avatar, a nickname, the bold title with
	 * its description, and a recency label.
	 */
	protected void initScrollView(final String systime) {
		vmLayout.datas(ScrollList,R.layout.scroll_item)
				.builder(vmLayout.new OnItemBuilder() {
					@Override
					public void assemble(View view, IndexGoods goods) {
						ImageView icon = (ImageView) view.findViewById(R.id.user_head);
						TextView user_name = (TextView) view.findViewById(R.id.user_name);
						TextView time = (TextView) view.findViewById(R.id.time);
						TextView content = (TextView) view.findViewById(R.id.content);
						imageUtil.displayHead(icon,"http://203.0.113.1/pub/pic_show.jsp?file="+goods.head_pic_url);
						user_name.setText(goods.nickname);
						//计算时间差
						long end_time= DateUtil.StringToDate(systime, "yyyyMMdd HH:mm:ss").getTime();
						long start_times=DateUtil.StringToDate(goods.publish_time, "yyyy-MM-dd HH:mm:ss").getTime();
						int hours=(int) ((end_time-start_times)/1000/3600);
						if(hours>1)
						{
							time.setVisibility(View.GONE);
						}else {
							time.setVisibility(View.VISIBLE);
							time.setText("刚刚");
						}
						// Three non-breaking spaces separate the bold title from the description
						// in the HTML.
						String strhtml ="<b><tt>"+ goods.goods_title + "</tt></b>"+"&nbsp&nbsp&nbsp"+"<tt>"+goods.goods_desc+"</tt>";
						content.setText(Html.fromHtml( strhtml));
					}
				})
				.listener(new VerticalMarqueeLayout.OnItemClickListener() {
					@Override
					public void onItemClick(int position) {
						// position indexes ScrollList, which may hold the same item twice.
						IndexGoods  goods=ScrollList.get(position);
						Intent intent=new Intent(mContext, GoodsDetailActivity.class);
						intent.putExtra("goods_id",goods.goods_id);
						startActivityForResult(intent,TO_DETAIL_REQUESTCODE);
					}
				})
				.commit();
		vmLayout.startScroll();
		
	}


	/**
	 * 获取轮播图图片
	 */
	private void requestLunBo() {
		// The banner uses image type 1, with the school id sent as business_no.
		RequestParams params=new RequestParams();
		params.put("service_name", "PUB_GETIMAGE");
		params.put("type", "1");
		params.put("business_no", school_id);
		RequstUtil.setNameValuePair(params, mContext, BaseApplication.loginReceive);
		CommonOkHttpClient.post(CommonRequest.createPostRequest("http://203.0.113.1/app/service.shtml", params),
                new DisposeDataHandle(new DisposeDataListener() {
					@Override
					public void onSuccess(Object responseObj) {
						if(refresh)
                		{
                			requstamount++;
                            handler.sendEmptyMessage(requstamount);
                		}
						ImageInfoUtil  info=(ImageInfoUtil) responseObj;
						if(info!=null)
						{
							// A missing or empty list becomes one blank ImageInfo, as on failure,
							// so loadBanner always gets at least one entry.
							if(info.pic_list!=null&&info.pic_list.size()>0)
							{
								lunBoiamges=info.pic_list;
							}else 
							{
                                lunBoiamges=new ArrayList<ImageInfo>();
                                lunBoiamges.add(new ImageInfo());
							}
							loadBanner();
						}
					}
					@Override
					public void onFailure(Object reasonObj) {
						if(refresh)
                		{
                		    requstamount++;
                            handler.sendEmptyMessage(requstamount);
                		}
						lunBoiamges=new ArrayList<ImageInfo>();
                        lunBoiamges.add(new ImageInfo());
                        loadBanner();
					}
				}, ImageInfoUtil.class));
	}

	/**
	 * 加载轮播图图片
	 */

	private void loadBanner() {
		// Rewrites each pic_url in place into a full picture URL.
		for (ImageInfo lunboPic : lunBoiamges) {
			lunboPic.pic_url = "http://203.0.113.1/pub/pic_show.jsp?file=" + lunboPic.pic_url;
		}
		vp.setData(lunBoiamges);
		vp.setPlayDelay(3000);
		vp.setAnimationDurtion(500);
		vp.setHintAlpha(100);
		// The start item 500 - 500 % n is the largest multiple of n not above 500; for example, 3
		// images give 498, and 498 % 3 = 0. Here n is at least 1, so the modulus is always
		// defined.
		vp.setAdapter(new LunboAdapter(mContext, lunBoiamges),500 - 500 % lunBoiamges.size());
		vp.setHintView(new ColorPointHintView(mContext, BaseApplication.getInstance().getResources().getColor(R.color.main_color),
				BaseApplication.getInstance().getResources().getColor(R.color.black_9)), false);
		vp.setHintPadding(mContext);

	}

	/**
	 * 请求广告图片标题
	 */
	private void requestAdvTitleImage() {
		RequestParams params=new RequestParams();
		params.put("service_name", "PUB_GETIMAGE");
		params.put("type", "2");
		params.put("business_no", school_id);
		RequstUtil.setNameValuePair(params, mContext, BaseApplication.loginReceive);
		CommonOkHttpClient.post(CommonRequest.createPostRequest("http://203.0.113.1/app/service.shtml", params),
                new DisposeDataHandle(new DisposeDataListener() {
					@Override
					public void onSuccess(Object responseObj) {
						if(refresh)
                		{
                			requstamount++;
                            handler.sendEmptyMessage(requstamount);
                		}
						ImageInfoUtil  util=(ImageInfoUtil) responseObj;
                        // Uses the first picture or a blank placeholder; display falls back to
                        // banner2_noimg.
                        List<ImageInfo> iamges= util.pic_list;
                        if(iamges!=null&&iamges.size()>0)
                        {
                            adimage=iamges.get(0);
                        }else 
                        {
                            adimage=new ImageInfo();
						}
                        imageUtil.display(adv_title_image,"http://203.0.113.1/pub/pic_show.jsp?file="+ adimage.pic_url, R.drawable.banner2_noimg);
					}
					@Override
					public void onFailure(Object reasonObj) {
						if(refresh)
                		{
                		    requstamount++;
                            handler.sendEmptyMessage(requstamount);
                		}
						OkHttpException   okHttpException = (OkHttpException) reasonObj;
	                    UIHelper.ToastMessage(mContext, okHttpException.getEmsg());
					}
				}, ImageInfoUtil.class));
	}
	
	/**
	 * 请求广告图片
	 */
	private void requestAdvImages() {
		RequestParams params=new RequestParams();
		params.put("service_name", "PUB_GETIMAGE");
		params.put("type", "3");
		params.put("business_no", school_id);
		RequstUtil.setNameValuePair(params, mContext, BaseApplication.loginReceive);
		CommonOkHttpClient.post(CommonRequest.createPostRequest("http://203.0.113.1/app/service.shtml", params),
                new DisposeDataHandle(new DisposeDataListener() {
					@Override
					public void onSuccess(Object responseObj) {
						if(refresh)
                		{
                			requstamount++;
                            handler.sendEmptyMessage(requstamount);
                		}
						ImageInfoUtil  util=(ImageInfoUtil) responseObj;
						// Tiles are updated only when the list has items; otherwise the previous
						// Advimages stays.
						if(util!=null&&util.pic_list!=null&&util.pic_list.size()>0)
						{
							Advimages=util.pic_list;
							initAdviamge();
						}
					}
					@Override
					public void onFailure(Object reasonObj) {
						if(refresh)
        		        {
        			       requstamount++;
                           handler.sendEmptyMessage(requstamount);
        		         }
						OkHttpException   okHttpException = (OkHttpException) reasonObj;
	                    UIHelper.ToastMessage(mContext, okHttpException.getEmsg());
					}
				}, ImageInfoUtil.class));
	}

	private void initAdviamge()
	{
		// A list shorter than four throws on get. The catch ends the method there, so the tiles
		// before the missing index get new pictures and the rest keep their old ones.
		try
		{
			imageUtil.display(adv_image1,"http://203.0.113.1/pub/pic_show.jsp?file="+ Advimages.get(0).pic_url, R.drawable.banner2_noimg);
			imageUtil.display(adv_image2,"http://203.0.113.1/pub/pic_show.jsp?file="+ Advimages.get(1).pic_url, R.drawable.banner1_noimg);
			imageUtil.display(adv_image3,"http://203.0.113.1/pub/pic_show.jsp?file="+ Advimages.get(2).pic_url, R.drawable.banner1_noimg);
			imageUtil.display(adv_image4,"http://203.0.113.1/pub/pic_show.jsp?file="+ Advimages.get(3).pic_url, R.drawable.banner2_noimg);

		}catch (Exception e){
          return;
		}

	}


	/**
	 * 获取推荐宝贝数据
	 */
	private void initGoodsData() {

		// Works like initNewGoodsData but for type 2 and pageNow, and it never touches the
		// marquee.
		RequestParams params=new RequestParams();
		params.put("service_name", "PUB_GOODS_LIST");
		params.put("type", "2");
		params.put("school_id",school_id);
		params.put("page_now", pageNow+"");
		params.put("page_size", pageSize+"");
		RequstUtil.setNameValuePair(params, mContext, BaseApplication.loginReceive);
		CommonOkHttpClient.post(CommonRequest.createPostRequest("http://203.0.113.1/app/service.shtml", params),
                new DisposeDataHandle(new DisposeDataListener() {
					@Override
					public void onSuccess(Object responseObj) {
						if(refresh)
                		{
                			requstamount++;
                            handler.sendEmptyMessage(requstamount);
                		}
						requestdata=false;
						IndexGoodsUtil util = (IndexGoodsUtil) responseObj;
						if (util!=null) {
							row_count = util.row_count;
							if(util.goods_list!=null&&util.goods_list.size()>0)
							{
								lists .addAll(util.goods_list);
	                            adapter = new IndexGoodsAdapter(mContext,  lists,util.systime);
	                            listview.setAdapter(adapter);
							}else 
							{
								adapter = new IndexGoodsAdapter(mContext,  lists,util.systime);
	                            listview.setAdapter(adapter);
							}
						}
					}
					@Override
					public void onFailure(Object reasonObj) {
						if(refresh)
                		{
                		    requstamount++;
                            handler.sendEmptyMessage(requstamount);
                		}
						requestdata=false;
						if(pageNow>1) pageNow--;// 加载更多失败，页数退回
						OkHttpException   okHttpException = (OkHttpException) reasonObj;
	                    UIHelper.ToastMessage(mContext, okHttpException.getEmsg());
					}
				}, IndexGoodsUtil.class));
	}

	@Override
	public void onRefresh(RefreshableView view) {
		
		// Turns on counting, so each of the five callbacks advances requstamount.
		refresh=true;
        requstamount=0;
        initdata();
	}

	@Override
	public void stopSlide(boolean ok) {
		// true shows the pinned bar and checks its group to match type. false hides the bar,
		// checks the in-content group and drops both saved offsets.
		if(ok)
		{
			top_layout.setVisibility(View.VISIBLE);
			if(type.equals("2"))
			{
				radiogroup2.check(R.id.rb_recommend2);
			}else
			{
				radiogroup2.check(R.id.rb_new_arrival2);
			}
		}else 
		{
			rec_scrooly=0;
			new_scrooly=0;
			top_layout.setVisibility(View.GONE);
			if(type.equals("2"))
			{
				radiogroup.check(R.id.rb_recommend);
			}else
			{
				radiogroup.check(R.id.rb_new_arrival);
			}
		}
		
	}

	@Override
	public void stopSlide2(int value,int xygoodsheight,boolean ok) {
		if(ok)
		{
			setStatuBarColor(1);
			sertch_layout.getBackground().mutate().setAlpha(255);
		}else
		{
			// Alpha is the scrolled fraction of xygoodsheight scaled to 255. Example: value 300
			// and height 500 give 153, which is above 150, so style 1 applies.
			int yi=(int) (255*(new Float(value)/new Float(xygoodsheight)));
			if(yi>150)
			{
				setStatuBarColor(1);
			}else {
				setStatuBarColor(2);
			}
			sertch_layout.getBackground().mutate().setAlpha(yi);
		}
		
	}

	private void setStatuBarColor(int ty) {
		// Clearing the translucent flag, laying out behind the status bar and drawing the bar
		// background together let setStatusBarColor take effect. Style 1 is opaque with a dark
		// arrow and text; style 2 is transparent with the main-color text.
		Window window = getActivity().getWindow();
		window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		window.getDecorView().setSystemUiVisibility( View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE );
		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		switch (ty) {
		case 1:
			window.setStatusBarColor(getResources().getColor(R.color.bg_status_bar));//状态栏背景色
			Drawable drawable=mContext.getResources().getDrawable(R.drawable.navbar_icon_pulldown_normal);
			// setCompoundDrawables needs its bounds set by hand, unlike the intrinsic-bounds
			// variant.
			drawable.setBounds(0, 0,drawable.getIntrinsicWidth(),drawable.getMinimumHeight());
			school_name.setCompoundDrawables(null, null, drawable, null);
			school_name.setTextColor(getResources().getColor(R.color.black_6));
			break;
		case 2:
			window.setStatusBarColor(0);
			Drawable drawable1=mContext.getResources().getDrawable(R.drawable.navbar_icon_pulldown_default);
			drawable1.setBounds(0, 0, drawable1.getIntrinsicWidth(), drawable1.getMinimumHeight());
			school_name.setCompoundDrawables(null, null, drawable1, null);
			school_name.setTextColor(getResources().getColor(R.color.main_color));
			break;
		default:
			break;
		}
	}
	@SuppressLint("UseValueOf")
	@Override
	public void stopSlide3(int yvalue, int startvalue, int endvalue,boolean ok) {
		if(ok)//停止滑动
		{
			back_top.setAlpha(1);
			back_top.setClickable(true);
		}else {
			if(yvalue<=startvalue)
			{
				back_top.setAlpha(0);
				back_top.setClickable(false);
			}else 
			{
			   // Example: start 1800, end 1980 and yvalue 1900 give 100/180 ≈ 0.56, which is above
			   // 0.5, so the button becomes clickable.
			   Float value=(new Float((yvalue-startvalue))/new Float((endvalue-startvalue)));
			   back_top.setAlpha(value);
			   if(value.floatValue()>0.5)
			   {
				   back_top.setClickable(true);
			   }else {
				back_top.setClickable(false);
			}
			}
		}
	}
	/**
	 * Chooses school_id from the fix; both branches send code 10 so that initdata runs through the
	 * handler.
	 */
	public class MyLocationListenner extends BDAbstractLocationListener 
	{
		
			@Override
			public void onReceiveLocation(BDLocation location) {
				if (location == null ){
					Log.e("TAG", "定位失败");
					if (mApplication.getSchoolList() != null && mApplication.getSchoolList().size() > 0) {
						school_id = mApplication.getSchoolList().get(0).schoolId;
                        mApplication.school_id=school_id;
					} else {
						school_id = "";
					}
					handler.sendEmptyMessage(10);
				}else {
					Log.e("TAG", "定位成功");
					double latitude = location.getLatitude();
					double longitude=location.getLongitude();
					// Maps the coordinates to a school id from the application's school list.
					school_id=UIHelper.getShooldID(longitude,latitude,mApplication.getSchoolList());
					mApplication.school_id=school_id;
					handler.sendEmptyMessage(10);
				}

			}

	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Activity activity = getActivity();
		switch (requestCode) {
		case TO_LOGIN_REQUESTCODE:
			// Login succeeded, so the flow continues to the issue screen.
			if (activity.RESULT_OK == resultCode) {
				Intent intent = new Intent(mContext, IssueGoodsActivity.class);
				intent.putExtra("befrom", "IndexFragment");
				startActivityForResult(intent, TO_ISSUE_REQUESTCODE);
			}
			break;
		case TO_SCHOOL_REQUESTCODE:
			if (activity.RESULT_OK == resultCode) {
				// Stores the new school, pauses the banner before its data is replaced, then
				// reloads everything.
				school_id = data.getStringExtra("school_id");
				mApplication.school_id=school_id;
                school_name.setText(data.getStringExtra("school_name"));
				vp.pause();
				onRefreshData();
			}
			break;
		case TO_ISSUE_REQUESTCODE:
			if (activity.RESULT_OK == resultCode) {
				// A missing extra counts as success and triggers a reload.
				boolean issucces=data.getBooleanExtra("issucces", true);
				if(issucces)
				{
					onRefreshData();
				}else 
				{
                    UIHelper.ToastMessageLong(mContext, "未完成发布的宝贝已帮您自动保存在待卖清单内");
				}
			}
			break;
			case TO_Coupon_REQUESTCODE:
				if(activity.RESULT_OK == resultCode){
					UIHelper.startActivity(mContext,GetCouponActivity.class);
				}
				break;
			case TO_DETAIL_REQUESTCODE:
				if(activity.RESULT_OK == resultCode){
					onRefreshData();
				}
				break;
		default:
			break;
		}

	}

	/**
	 * 仅仅刷新数据
	 */
	public void onRefreshData() {

		// Same resets as initdata, but refresh stays unset, so the callbacks are not counted and
		// no spinner is closed.
		pageNow = 1;
		lists.clear();
		new_pageNow=1;
		new_lists.clear();
		isscrooldata = true;
		// 请求轮播图数据
		requestLunBo();
		initNewGoodsData();
		initGoodsData();
		requestAdvTitleImage();// 请求广告图片标题
		requestAdvImages();// 请求活动图片(换校区后也要换)

	}
	@Override
	public void onPause() {
		super.onPause();
		// Banner auto-play stops while the fragment is paused.
		vp.pause();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Stops the marquee and, only if it is running, the location client.
		if(vmLayout!=null)
		{
			vmLayout.stopScroll();
		}
		if (mLocClient != null && mLocClient.isStarted())
        {
            mLocClient.stop();
        }
	}

	@Override
	public void ishavepermission(boolean falg) {
		// On denial, falls back to the first known school or an empty id, then sends the same code
		// 10 as the location path.
		if (falg) {
			initdrivercity();
		} else {
             UIHelper.ToastMessage(mContext,"您已拒绝兜兜获取位置信息的相关权限,导致无法准确定位！");
			if (mApplication.getSchoolList() != null && mApplication.getSchoolList().size() > 0) {
				school_id = mApplication.getSchoolList().get(0).schoolId;
				mApplication.school_id=school_id;
			} else {
				school_id = "";
			}
			handler.sendEmptyMessage(10);
		}

	}
}
