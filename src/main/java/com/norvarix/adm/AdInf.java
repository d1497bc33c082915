/*
 * Defines what every ad network wrapper provides to AdManager: its view, refresh requests, enable
 * state, and the priority, region and freshness data that AdManager uses to pick the ad to show.
 * MyAdListener is the callback a wrapper uses to report a new ad.
 */
package com.norvarix.adm;

import android.app.Activity;
import android.view.View;

public interface AdInf {
	/**
	 * A smaller number means higher priority; AdManager.findTopAd keeps the smallest value.
	 */
	public final static int PRIORITY_TOP = 0;
	public final static int PRIORITY_NORMAL = 100;
	public final static int PRIORITY_LOW = 200;

	/**
	 * LOCAL_ANY is accepted on every device; the other two are accepted only when they match the
	 * device region found by AdManager.
	 */
	public final static int LOCAL_ANY = 0;
	public final static int LOCAL_CHINESE = 1;
	public final static int LOCAL_OTHERS = 2;

	
	public abstract String getName();

	public abstract void requestRefreshAd();

	public abstract void setRefrshInterval(int secs);

	public abstract View getAdView();

	/**
	 * 如果广告收到了(并且已更新到adview上), 返回true
	 * 
	 * @return 广告是否收到
	 */
	public abstract boolean hasAd();

	public abstract int getPriority();

	/**
	 * 设广告的优先级. 优先级: top > normal > low
	 * 
	 * @param priority
	 *            优先级.
	 */
	public abstract void setPriority(int priority);

	public abstract void setListener(AdInf.MyAdListener listener);

	/**
	 * 广告是否过期.过期(广告数据无刷新, 超过设定的时间还未跟新)则认为是一个错误的广告
	 * 
	 * @return true为已过期,否则false
	 */
	public abstract boolean isExpired();

	public abstract void setAdExpiredTime(int secs);

	/**
	 * 获取该广告服务商的地域性标记. 境内广告：LOCAL_CHINESE 境外广告：LOCAL_OTHERS
	 * 所有地域广告：LOCAL_ANY
	 * 
	 * @return
	 *         返回该广告服务的适应地域, 以上值之一
	 */
	public abstract int getLocal();

	/**
	 * Called from the AdBase constructor, before subclass field initializers run.
	 */
	public abstract View createAdView(Activity realActivity,
			String adId);

	public abstract void disable();

	public abstract void enable();

	public abstract boolean isEnabled();

	public interface MyAdListener {

		/**
		 * 广告更新时调用
		 * 
		 * @param src
		 *            哪家广告平台提供的广告更新了
		 */
		public void onNewAd(AdInf src);

	}
}
