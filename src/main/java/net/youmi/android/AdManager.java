/*
 * Drives ad loading and clicks for an ad view through shared static state. requestAd gates each
 * request on permissions, a 50-second pending window and the configured min/max intervals, then
 * reports the previous ad and calls loadAndShowAd, which fetches through AdFetcher and passes a
 * result to onAdLoaded. Apart from the permission checks, each path returns a delay from
 * computeRetryDelay for scheduling the next call. currentAd, lastAdTime and adLoading are shared
 * between these methods and handleAdClick.
 */
package net.youmi.android;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;

public class AdManager {

	/**
	 * Session-time bookkeeping for updateAccumulatedTime; a lastTickTime of 0 means no tick has
	 * been recorded yet, so the first tick adds nothing.
	 */
	private static long lastTickTime = 0;
	private static long accumulatedTime = 0;
	/**
	 * Set when requestAd starts a request and cleared on each path that finishes one; together
	 * with lastRequestStamp it suppresses overlapping requests for 50 seconds.
	 */
	private static boolean requestPending = false;
	private static long maxGapTime = 200000; // 200 sec
	private static long lastRequestStamp = 0;
	static AdData currentAd = null;// Last response 

	static long lastAdTime=0; // When the last ad was loaded; in ms
	private static boolean adLoading=false;
	private static long lastRequestTime=0; //when we last did a ad request in ms

	static long getAccumulatedTime() {
		return accumulatedTime;
	}

	/**
	 * 计算下次广告请求的延迟时间
	 */
	static long computeRetryDelay(long adRequestTime){
		// Fallback of 10 seconds, kept if reading the config throws. Example with lastAdTime
		// 100000 and a retry delay of 30000: a request at 140000 is past nextTime 130000 and gets
		// 15000; at 105000 the gap 25000 is halved to 12500; at 120000 the gap 10000 is used as
		// is.
		long delay = 10000;
		try{
			long nextTime=AdManager.lastAdTime+AdConfig.getRetryDelay();
			if (adRequestTime>=nextTime){
				delay=15000;
			}else{
				delay=nextTime-adRequestTime;
				if (delay>=20000){
					delay=delay/2;
				}
			}
		}catch(Exception e){
		}		
		return delay;
	}

	/**
	 * 向服务器请求一个广告
	 * @return 下次请求的延迟时间
	 */
	static long requestAd(Context ctx, AdView adView) {
		long delay = 10000;
		// Each missing permission ends the call with a one-minute delay before any timing or
		// pending state is touched.
		if (ctx.checkCallingOrSelfPermission(Manifest.permission.INTERNET) == PackageManager.PERMISSION_DENIED) {
			AdLog
			.logWarning("Cannot request an ad without Internet permissions!  Open manifest.xml and just before the final </manifest> tag add:  <uses-permission android:name=\"android.permission.INTERNET\" />");
			delay = 60000;
			return delay;
		}

		if (ctx.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_DENIED) {
			AdLog
			.logWarning("Cannot request an ad without READ_PHONE_STATE permissions!  Open manifest.xml and just before the final </manifest> tag add:  <uses-permission android:name=\"android.permission.READ_PHONE_STATE\" />");
			delay = 60000;
			return delay;
		}

		if (ctx.checkCallingOrSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_DENIED) {
			AdLog
			.logWarning("Cannot request an ad without ACCESS_NETWORK_STATE permissions!  Open manifest.xml and just before the final </manifest> tag add:  <uses-permission android:name=\"android.permission.ACCESS_NETWORK_STATE\" />");
			delay = 60000;
			return delay;
		}

		long nowTime = System.currentTimeMillis();
		updateAccumulatedTime();
		// A request started under 50 seconds ago is still treated as running, so only the current
		// ad is rebound; an older pending flag is overridden and the request goes ahead.
		if (requestPending && nowTime - lastRequestStamp < 50000) {
			bindAdView(adView);
			delay = computeRetryDelay(nowTime);
			return delay;
		}else{
			lastRequestStamp = nowTime;
			requestPending = true;
		}

		sendStartupLog(ctx);

		try {
			// the last ad is too recent for a new request
			if (nowTime-AdManager.lastAdTime<= AdConfig.getIntervalMin()){
				bindAdView(adView);
				delay = computeRetryDelay(nowTime);
				requestPending = false;
				return delay;
			}

			// keep the current ad until the max interval has passed
			if (nowTime-AdManager.lastAdTime<=AdConfig.getIntervalMax()){
				bindAdView(adView);
				delay = computeRetryDelay(nowTime);
				requestPending = false;
				return delay;
			}

			// adLoading still set means an earlier load has not cleared it; once 60 seconds have
			// passed since that load started a new load is forced, otherwise the current ad is
			// rebound.
			if(AdManager.adLoading){
				if(nowTime-AdManager.lastRequestTime>=60000){
					if (AdManager.currentAd!=null){
						try{
							// On this path the previous ad is reported on the calling thread,
							// whereas the branch below reports it on a new thread.
							new ReportTask().report(adView, AdManager.currentAd);
						}catch(Exception e){
							
							AdLog.logError(e.getMessage(), 303);
						}
					}
					
					delay = loadAndShowAd(ctx,adView, nowTime);
					requestPending = false;
				}else{
					bindAdView(adView);
					delay = computeRetryDelay(nowTime);
					requestPending = false;
				}
			}else{
				
				if (AdManager.currentAd!=null){
					try{
						ReportTask task=new ReportTask();
						task.adData=AdManager.currentAd;
						task.adView=adView;
						(new Thread(task)).start();	
					}catch(Exception e){}
				}

				delay = loadAndShowAd(ctx,adView, nowTime);
				requestPending = false;
			}
		} catch (Exception e) {
			// Any failure clears the pending flag so the next call can request again.
			AdLog.logError(e.getMessage(), 186);			
			requestPending = false;
			delay = computeRetryDelay(nowTime);
		}
		return delay;
	}

	/**
	 * 请求并展示广告
	 * @return 下次请求的延迟时间
	 */
	static long loadAndShowAd(Context ctx,AdView adView,long nowTime){
		long delay=10000;
		try{
			// These mark the load as in progress for requestAd's 60-second check; adLoading is
			// cleared after the fetch whatever its outcome.
			AdManager.adLoading= true;
			AdManager.lastRequestTime=System.currentTimeMillis();

			try{
				AdResponse achr =AdFetcher.fetchAd(ctx,adView.getAdW(),adView.getAdH());
				if(achr!=null){
					if (achr.isDelayed()){
						// A delayed response pushes lastAdTime 15 seconds later, which, when no ad
						// comes with it, moves computeRetryDelay's next time forward by the same
						// amount.
						AdManager.lastAdTime= AdManager.lastAdTime+ 15000;
						if (achr.getAd()==null){
							notifyConnectFailed(adView);
						}else {
							onAdLoaded(ctx, achr.getAd(), adView);
						}
					}else{
						if (achr.getAd()!= null){
							onAdLoaded(ctx, achr.getAd(),adView);
						}
					}
				}else{
					AdLog.logInfo("get ad failed");
				}
			}catch(Exception e){
				AdLog.logError(e.getMessage(), 187);
			}

		}catch(Exception e){
			AdLog.logError(e.getMessage(), 188);
		}

		AdManager.adLoading=false;
		// The delay is measured from nowTime, the time requestAd started, not from the end of the
		// fetch.
		delay = computeRetryDelay(nowTime);
		return delay;
	}

	/**
	 * 发送初始化log
	 */
	static void sendStartupLog(Context context){
		try{
			// The startup log is skipped in test mode and while the network is not ready, and any
			// exception is swallowed so the ad request continues.
			if(AdUtils.isTestMode(context)){
				return;
			}
			if(!NetworkUtils.isReady()){
				return;
			} 
			AdLog.logDebug("sendStartUpLog1");
			StartupLogger sll = new StartupLogger();
			sll.send(context);
		}catch(Exception e){
		}
	}

	/**
	 * 打开指定URL
	 */
	static void openUrl(Context ctx,String url){
		try{
			Intent intent=new Intent(Intent.ACTION_VIEW,Uri.parse(url)); 
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			ctx.startActivity(intent);
		}catch(Exception e){
			AdLog.logError(e.getMessage(), 185);
		}

	}

	/**
	 * 转发给当前广告的弹出内容
	 */
	static void notifyPopupAd(Context ctx, String message, int code) {
		try{
			if (AdManager.currentAd != null) {
				AdData ad = AdManager.currentAd;
				if (ad.popupAd != null) {
					ad.popupAd.handle(ctx, message, code);
				}
			}
		}catch(Exception e){
			AdLog.logError(e.getMessage(), 189);
		}
	}
	
	static void onAdLoaded(Context ctx, AdData ad, AdView adView) {
		try{
			AdManager.adLoading = false;
			// lastAdTime is set even when ad is null, which restarts the min/max interval windows
			// checked in requestAd.
			AdManager.lastAdTime = System.currentTimeMillis();
			if (ad != null) {
				AdManager.currentAd = ad;

				int adType = ad.getAdType();
				String adurl = ad.getAdUrl();
				// ready is cleared before the preload thread is started for the ad's type and URL.
				ad.ready = false;
				try{
					PreloadRunnable pr = new PreloadRunnable(ctx, adType, adurl);
					Thread thread = new Thread(pr);
					thread.start();
				}catch(Exception e){
					AdLog.logError(e.getMessage(), 180);
				}			
				adView.OnAdLoad();
				bindAdView(adView);
			} else {
				AdLog.logFailure( " load ad faild");
			}
		}catch(Exception e){	
			AdLog.logError(e.getMessage(), 181);
		}
	}

	/**
	 *绑定广告数据到广告view上
	 */
	private static void bindAdView(AdView adView){
		if (adView!=null){
			try{
				adView.setAdData(AdManager.currentAd);
			}catch(Exception e){
				AdLog.logError(e.getMessage(), 184);
			}
		}
	}

	static boolean handleAdClick(Context ctx,int x,int y,Handler handler){
		try{
			if (ctx==null){
				AdLog.logFailure("context is null,click cancel");
				return false;
			}else if (AdManager.currentAd==null){
				AdLog.logFailure("ad is null,click cancel");
				return false;
			}else{
				AdData tad=AdManager.currentAd;
				// Returns true for any current ad once its open mode is handled, including a mode
				// matching none of the three branches; false comes only from a null context, no
				// current ad, or an exception reaching the outer catch.
				if (tad.getOpenMode()==AdOpenMode.OpenWithImage){
					ConfirmDialog cd=new ConfirmDialog();
					cd.show(ctx,tad, "即将加载广告大图,是否继续?", "继续", "取消", handler);
				}else if (tad.getOpenMode()==AdOpenMode.OpenWithBrower){
					// Both branches open the click URL; only the first click also starts
					// openAdAsync, tracked by the ad's opened flag.
					if (tad.opened){
						openUrl(ctx,tad.clickUrl);
					}else{
						openUrl(ctx,tad.clickUrl);
						openAdAsync(ctx, tad.adId, tad.imageUrl, tad.extra);
						tad.opened=true;
					}
				}else if (tad.getOpenMode()==AdOpenMode.OpenWithPopupBox){
					try{
						LoadingDialog ld=new LoadingDialog();
						ld.show(ctx, handler, "加载中", "取消加载");
						if (tad.opened==false||tad.popupAd==null){
							PopupResult par= AdFetcher.fetchPopup(ctx, tad.adId, tad.imageUrl, tad.extra, ld);
							tad.opened=true;
							if (par.getAd()!=null){
								tad.popupAd=par.getAd();
							}
						}

						// Without a popup, or if the user cancelled the loading dialog, the click
						// falls back to opening clickUrl when it is non-empty.
						if (tad.popupAd==null||ld.isCancelled()){
							if (tad.clickUrl!=null&&tad.clickUrl.equals("")==false){
								try{
									Intent intent=new Intent(Intent.ACTION_VIEW,Uri.parse(tad.clickUrl)); 
									intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									ctx.startActivity(intent);
								}catch(Exception e){
									AdLog.logWarning(e.getMessage());
								}
							}
						}else{
							Bitmap bitmap=null;
							// The image is fetched only when the popup has an image URL but no
							// bitmap yet.
							if (tad.popupAd.getBitmap()==null &&tad.popupAd.getImageUrl()!=null){
								bitmap=BitmapLoader.load(ctx,tad.popupAd.getImageUrl(),ld);
							}else {
								bitmap=tad.popupAd.getBitmap();
							}
							// ClickRunnable is posted so it runs on the handler's thread, while
							// the loading dialog is dismissed here right after posting.
							ClickRunnable cr=new ClickRunnable(ctx, tad, handler, bitmap,ld);

							try{
								handler.post(cr);
							}catch(Exception e){
								AdLog.logError(e.getMessage(), 182);
							}
						}
						ld.dismiss();
					}catch(Exception e){
						AdLog.logError(e.getMessage(), 183);
					}  	 			
				}
				return true;
			}
		}catch(Exception e){

		}	
		return false;
	}


	static boolean prefetchAd(Context ctx, int adType, String adUrl) {
		boolean b=false;
		try{
			b=AdFetcher.prefetch(ctx, adType, adUrl);
		}catch(Exception e){

		}
		return b;
	}

	/**
	 * 开启广告
	 * @return 总是返回false
	 */
	static boolean openAdAsync(final Context context, final int adId,
			final String imageUrl, final AdOpenMode extra){

		try{
			OpenAdRunnable oa=new OpenAdRunnable(context, adId, imageUrl, extra);
			Thread thread=new Thread(oa);
			thread.start();
		}catch(Exception e){} 

		return false;
	}

	/**
	 * 累计使用时间，忽略过长的间隔
	 */
	static void updateAccumulatedTime() {
		try {
			long nowTime = System.currentTimeMillis();
			long timeDiff = 0;
			// Example: ticks at 1000 and 61000 add 60000 ms; a next tick at 300000 has a gap of
			// 239000, at or above maxGapTime, so it adds nothing but still becomes the new
			// lastTickTime.
			if (lastTickTime > 0) {
				timeDiff = nowTime - lastTickTime;
			}
			if (timeDiff < maxGapTime) {
				accumulatedTime += timeDiff;
			}
			lastTickTime = nowTime;
		} catch (Exception e) {
		}
	}

	/**
	 * 广告请求失败
	 */
	private static void notifyConnectFailed(AdView adView) {
		if (adView != null) {
			try {
				adView.ConnectFaild();
			} catch (Exception e) {

			}
		}
	}

	/**
	 * 初始化，开始使用
	 */
	public static void init(String appid, String appsec, int interval,
			boolean testMode) {
		AdUtils.setDebug(testMode);
		AdConfig.setAppId(appid);
		AdConfig.setAppSec(appsec);
		AdConfig.setInterval(interval);
		AdLog.logInfo("current sdk version is youmi android sdk 2.1.1");
		AdLog.logInfo("App ID is set to " + appid);
		AdLog.logInfo("App Sec is set");
		AdLog.logInfo("Requesting fresh ads every " + interval + " seconds.");
	}

	/**
	 * 初始化，并设置app版本
	 */
	public static void init(String appid, String appsec, int interval,
			boolean testMode, String appVersion) {
		// The version is stored before delegating, so the four-argument init runs with it already
		// set.
		AdConfig.setAppVersion(appVersion);
		AdLog.logInfo("your app version is " + appVersion);
		AdManager.init(appid, appsec, interval, testMode);
	}

	/**
	 * 判断是否处于测试模式下
	 */
	public static boolean isInTestMode(Context ctx){
		// Checking test mode also counts as activity for the accumulated time.
		updateAccumulatedTime();
		return AdUtils.isTestMode(ctx);
	}

}
