/*
 * Fetches ad settings (network name, interstitial trigger and interval) from the server on one
 * background thread and hands them to a listener. fetchAdInfo posts cmd=get_ad_info through
 * MultipartPoster and parses the XML reply with parseAdInfo. It stores a usable result with
 * saveAdInfo, or else falls back to loadSavedAdInfo, and then calls the listener on the worker
 * thread. AdInfo's initial field values serve as defaults whenever parsing or the preferences
 * fail.
 */
package com.lanrelia.geoobjectmap;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AdSelector {
	public static class AdInfo {
		public String adName = "admob";
		public int interstitialTrigger = 0;
		public int interstitialInterval = 4;

		public String toString() {
			return "AdName=" + this.adName + " / InterTrigger=" + this.interstitialTrigger + " / InterInterval=" + this.interstitialInterval;
		}
	}

	public interface AdSelectedListener {
		void onAdSelected(AdInfo adInfo);
	}

	/**
	 * With one worker thread, overlapping fetchAdInfo calls run one after another in the order
	 * they were submitted.
	 */
	protected ExecutorService executor = Executors.newSingleThreadExecutor();
	protected Context context;
	protected SharedPreferences prefs;
	protected String requestUrl;
	protected AdSelectedListener listener;

	public AdSelector(Context context, AdSelectedListener listener) {
		this.context = context;
		this.requestUrl = ServerUrls.getPhpBaseUrl(context);
		this.prefs = context.getSharedPreferences("ascto", Context.MODE_PRIVATE);
		this.listener = listener;
	}

	/**
	 * Returns on the first ad_info element, and an error element becomes an IOException. A
	 * document with neither element gives null, and adName is null when its attribute is absent.
	 * If the trigger parses but the interval does not, e.g. trigger "2" and interval "x", the
	 * result keeps trigger 2 and the default interval 4.
	 */
	protected AdInfo parseAdInfo(InputStream inStream) throws IOException, XmlPullParserException{
		AdInfo parsedAdInfo = null;
		XmlPullParser xmlPullParser = Xml.newPullParser();
		xmlPullParser.setInput(inStream, "UTF-8");
		for (int eventType = xmlPullParser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = xmlPullParser.next()){
			switch (eventType) {
				case XmlPullParser.START_TAG:
				{
					String name = xmlPullParser.getName();
					if ("ad_info".equals(name)) {
						parsedAdInfo = new AdInfo();
						parsedAdInfo.adName = xmlPullParser.getAttributeValue(null, "ad_name");
						try {
							parsedAdInfo.interstitialTrigger = Integer.parseInt(xmlPullParser.getAttributeValue(null, "interstitial_ad_trigger"));
							parsedAdInfo.interstitialInterval = Integer.parseInt(xmlPullParser.getAttributeValue(null, "interstitial_ad_interval"));
						} catch (Exception e) {
							/*
							 * エラーになった場合は設定されているデフォルト値のまま
							 */
						}
						return parsedAdInfo;
					} else if ("error".equals(name)) {
						xmlPullParser.getAttributeValue(null, "error_code");
						throw new IOException();
					}
					break;
				}
			}
		}
		return parsedAdInfo;
	}

	/**
	 * shutdownNow interrupts a running fetch, which the task notices at its Thread.interrupted
	 * checks. After this, fetchAdInfo submissions are rejected and ignored.
	 */
	public void shutdown() {
		executor.shutdown();
		executor.shutdownNow();
		prefs = null;
		listener = null;
		context = null;
	}

	/**
	 * 前回の広告情報のロード
     */
	public AdInfo loadSavedAdInfo() {
		// The fields are assigned only after all three reads succeed, so the result is never
		// partly loaded. Any exception, such as prefs being null after shutdown, returns the
		// defaults.
		AdInfo adInfo = new AdInfo();
		try {
			String lastAdName = prefs.getString("ad_selector_last_ad_name", "admob");
			int lastInterstitialTrigger = prefs.getInt("ad_selector_last_interstitial_trigger", 0);
			int lastInterstitialInterval = prefs.getInt("ad_selector_last_interstitial_interval", 4);
			adInfo.adName = lastAdName;
			adInfo.interstitialTrigger = lastInterstitialTrigger;
			adInfo.interstitialInterval = lastInterstitialInterval;
		} catch (Exception e) {
			// デフォルト値で動作させるので何もしない
		}
		return adInfo;
	}

	/**
	 * 広告情報の保存
	 * @param adInfo 保存したい広告情報
     */
	public void saveAdInfo(AdInfo adInfo) {
		/*
		 * Preferencesに値の更新があった場合のみEditorを取得してPrefsを更新します。
		 * 値が変更されている場合のみ更新
		 */
		try {
			// Names are compared ignoring case, so a change in case alone is not written, and a
			// missing key reads as null and counts as changed. A null adName throws here and skips
			// all three writes.
			if (!adInfo.adName.equalsIgnoreCase(prefs.getString("ad_selector_last_ad_name", null))) {
				prefs.edit().putString("ad_selector_last_ad_name", adInfo.adName).commit();
			}
			// The default of -1 makes a missing key count as changed for any value but -1. Each
			// changed field is committed on its own.
			if (adInfo.interstitialTrigger != prefs.getInt("ad_selector_last_interstitial_trigger", -1)) {
				prefs.edit().putInt("ad_selector_last_interstitial_trigger", adInfo.interstitialTrigger).commit();
			}
			if (adInfo.interstitialInterval != prefs.getInt("ad_selector_last_interstitial_interval", -1)) {
				prefs.edit().putInt("ad_selector_last_interstitial_interval", adInfo.interstitialInterval).commit();
			}
		} catch (Exception e) {
			// 今回の更新については何もしない。（前回の広告情報が保持される）
		}
	}

	/**
	 * サーバから広告情報を取得する
     */
	public void fetchAdInfo() {
		try {
			executor.submit(new Runnable() {
				@Override
				public void run() {
					InputStream is = null;
					HttpURLConnection connection = null;
					AdInfo adInfo = new AdInfo();
					try {
						if (Thread.interrupted()) {
							throw new InterruptedException();
						}
						Map<String, String> params = new HashMap<>();
						params.put("cmd", "get_ad_info");
						connection = new MultipartPoster().post(requestUrl, params);
						is = connection.getInputStream();
						if (Thread.interrupted()) {
							throw new InterruptedException();
						}
						// A null result, or one without ad_name, falls back to the last saved
						// settings and is not stored.
						if ((adInfo = parseAdInfo(is)) != null && adInfo.adName != null) {
							saveAdInfo(adInfo);
						} else {
							adInfo = loadSavedAdInfo();
						}
					} catch (Exception e) {
						// 取得に失敗した場合は現在の広告情報のまま通知する
					} finally {
						// This runs on every path: when the ADG location id resource differs from
						// the literal "xxxxxx", the name is forced to "adgeneration", overriding
						// both the server value and the saved value.
						if (!context.getString(StringResources.adgeneration_location_id).equals("xxxxxx")) {
							adInfo.adName = "adgeneration";
						}

						// ストリームを閉じて、コネクションを切る
						if (is != null) {
							try { is.close(); } catch (Exception e) {}
						}
						if (connection != null) {
							try { connection.disconnect(); } catch (Exception e) {}
						}

						// Listenerに通知する。
						AdSelectedListener selectedListener = listener;
						if (selectedListener != null) {
							selectedListener.onAdSelected(adInfo);
						}
					}
				}
			});
		} catch (RejectedExecutionException e) {
			// shutdown済みの場合は何もしない
		}
	}
}
