package com.calrevia.sdk.googlebilling;

import android.app.Activity;
import android.content.Intent;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.calrevia.sdkbase.Calrevia;
import com.calrevia.sdkbase.define.HttpDataEntity;
import com.calrevia.sdkbase.define.CalreviaListener;
import com.calrevia.sdkbase.define.Payment;
import com.calrevia.sdkbase.lang.LanguageManager;
import com.calrevia.sdkbase.util.JoyLogger;
import com.calrevia.sdkbase.util.SharedPreferencesUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleIAP
		implements Payment, PurchasesUpdatedListener, ConsumeResponseListener,
		SkuDetailsResponseListener {
	//google play商品的id
	private List<String> skusList;

	//google play商品详细信息列表
	private Map<String,SkuDetails> skusDetailList = new HashMap<>();

	// google play 连接类
	private BillingClient billingClient;

	/**
	 * True only between a setup callback with OK and a disconnect callback; startConnection skips
	 * while it is set, and setSkusList uses it to decide whether to query SKU details right away.
	 */
	private static boolean mIsConnect;


	/**
	 * Preferences table and key that hold the last non-empty comma-separated product list, so a
	 * later init with "" can reuse it.
	 */
	private static String  SKUS_TABLE    = "skusTable";
	private static String  SKUS_LIST     = "skusList";

	// 单例
	private static final GoogleIAP instance = new GoogleIAP();

	/**
	 * Every SDK entry point uses this single instance, so the SKU cache and the BillingClient are
	 * shared by all callers.
	 */
	public static GoogleIAP getInstance() {
		return instance;
	}

	//初始化，由Joyyou SDK 调用
	@Override
	public void init(Activity activity,String skusListStr) {
		// setSkusList runs before the client is built, so on a first init no SKU query is sent
		// yet; querySkuDetails runs once setup reports OK.
		JoyLogger.i(GoogleIAP.class,"init with data："+skusListStr);
		setSkusList(activity,skusListStr);
		billingClient = BillingClient.newBuilder(activity).setListener(this).enablePendingPurchases().build();
		startConnection();
	}

	private void setSkusList(Activity activity,String skusListStr){
		// An empty string means "reuse the saved list": for example, init("a,b") saves "a,b", and
		// a later init("") restores ["a","b"].
		if("".equals(skusListStr)){
			String skusListInSP = SharedPreferencesUtils.readString(activity,SKUS_TABLE, SKUS_LIST);
			JoyLogger.i(getClass(),"get skusList from Preferences:" + skusListInSP);
			skusList = Arrays.asList(skusListInSP.split(","));
		}else {
			skusList = Arrays.asList(skusListStr.split(","));
			if(skusList.size() != 0 ){
				SharedPreferencesUtils.writeString(activity,SKUS_TABLE, SKUS_LIST,skusListStr);
				JoyLogger.i(getClass(),"set skusList to Preferences:" + skusListStr);
			}
		}
		// If already connected (a later sendExtData call), the new list is queried at once;
		// otherwise the setup callback queries it.
		if(mIsConnect)
			querySkuDetails();
	}

	private void startConnection(){
		// The guard stops a second parallel connection; reConnect can reconnect only after
		// onBillingServiceDisconnected has cleared the flag.
		if(null == billingClient || mIsConnect)
			return;
		// 与google play建立连接
		billingClient.startConnection(new BillingClientStateListener() {
			@Override
			public void onBillingSetupFinished(BillingResult billingResult) {
				int responseCode = billingResult.getResponseCode();
				String debugMessage = billingResult.getDebugMessage();
				JoyLogger.i(getClass(),"onBillingSetupFinished: " + responseCode + " " + debugMessage);
				if (responseCode == BillingClient.BillingResponseCode.OK) {
					mIsConnect = true;
					// The SKU query and the purchase sweep both need a ready client, so they start
					// only from this OK branch.
					querySkuDetails();
					// 查询google play 上是否有未被消费的交易
					queryPurchases();
				}
			}

			@Override
			public void onBillingServiceDisconnected() {
				JoyLogger.e(GoogleIAP.class,"BillingServiceDisconnected");
				mIsConnect = false;
			}
		});
	}

	private void queryPurchases(){
		if(!billingClient.isReady())
		{
			JoyLogger.e(getClass(),"queryPurchases: BillingClient is not ready");
			return;
		}
		JoyLogger.i(getClass(),"send queryPurchases request");
		// In this library version queryPurchases answers synchronously from the Play cache with
		// the in-app items the user owns that are still unconsumed.
		Purchase.PurchasesResult result = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
		if (result == null) {
			JoyLogger.i(getClass(),"queryPurchases: null purchase result");
		} else {
			List<Purchase> purchasesList = result.getPurchasesList();
			if (purchasesList == null) {
				JoyLogger.i(getClass(),"queryPurchases: null purchase list");
			} else {
				verifyPurchase(purchasesList);
			}
		}
	}

	/**
	 * 校验订单的有效性
	 * @param purchasesList 待校验的订单列表
	 */
	private void verifyPurchase(List<Purchase> purchasesList) {
		JoyLogger.i(getClass(),"queryPurchases list size:" + purchasesList.size());
		// checkOrder returns its HTTP result directly, so each purchase gets its own thread and
		// reports its own purchaseClose; for two pending purchases there are two threads and two
		// callbacks.
		for (final Purchase purchase : purchasesList) {
			//创建新线程去请求 SDK 的校验订单接口，检验订单的有效性
			new Thread(new Runnable() {
				@Override
				public void run() {
					// 取出创建订单时传入的 orderId，这在 purchase() 方法里
					String orderId = purchase.getAccountIdentifiers().getObfuscatedAccountId();
					//验证收据是否有效
					JoyLogger.i(GoogleIAP.class," verifyPurchase orderID:"+ orderId);
					// The signed original JSON and its signature go to the server, which decides
					// whether the receipt is valid.
					HttpDataEntity result = Calrevia.checkOrder("google",purchase.getOriginalJson(),purchase.getSignature());
					if (result.getCode() == 200) {//收据有效
						// Consuming tells Google Play the item has been delivered; an unconsumed
						// in-app item blocks buying it again and shows up in every later
						// queryPurchases.
						consumePurchase(purchase);//消耗商品
						// The success message is the order id that doPurchase attached to the
						// billing flow, so the caller can match the result to its order.
						Calrevia.purchaseClose(CalreviaListener.ResultDefine.SUCCESS,
								purchase.getAccountIdentifiers().getObfuscatedAccountId());
					} else {//收据无效
						JoyLogger.e(GoogleIAP.class," verifyPurchase() error:" + result);
						if(result.isNetworkError()){
							// 网络错误不消耗
							Calrevia.purchaseClose(CalreviaListener.ResultDefine.VERIFY_PURCHASE_ERROR,result.getMessage());
							// A purchase left unconsumed after a network error is picked up again
							// by queryPurchases at the next connection or by reVerifyPurchas.
							return;
						}else {
							// 其他错误
							Calrevia.purchaseClose(CalreviaListener.ResultDefine.ERROR,result.getMessage());
							// Any server rejection other than a token error is consumed. A token
							// error is reported as ERROR but left unconsumed, so the next sweep
							// can verify it again.
							if(!result.isNetworkError()
									&& !result.isTokenError()) {
								// 除了网络错误和token错误，其他错误都可以认为验证了，所以消耗了
								JoyLogger.i(GoogleIAP.class," verifyPurchase() failed , consume now");
								consumePurchase(purchase);
							}
						}
					}
				}
			}).start();
		}
	}

	/**
	 * 实际发起购买请求的方法，只有在查询到商品列表且不为空的时候才会去获取
	 * @param activity activity
	 * @param productId String 商品ID
	 * @param orderId String 订单号
	 */
	void doPurchase(Activity activity, String productId, String orderId) {
		JoyLogger.i(GoogleIAP.class,"start doPurchase productID:" + productId
				+ " orderID:" + orderId);
		// Every failure exit reports through purchaseClose, so the caller always gets exactly one
		// result for this attempt.
		if (!billingClient.isReady()) {
			JoyLogger.e(getClass(),"launchBillingFlow: BillingClient is not ready");
			Calrevia.purchaseClose(CalreviaListener.ResultDefine.ERROR,LanguageManager.getInstance().purchaseFailed());
			return;
		}
		// An empty cache usually means the SKU query has not returned yet or has failed. The
		// requested id is added to the query list, this attempt fails, and the cache is reloaded
		// so a retry can succeed.
		if (skusDetailList.size() == 0) {
			JoyLogger.e(getClass(),"skusDetailList is empty, need to querySkuDetails again");
			if (skusList != null && skusList.contains(productId) == false) {
				// Arrays.asList 返回的列表长度固定，需复制后再添加
				skusList = new ArrayList<>(skusList);
				skusList.add(productId);
			}
			Calrevia.purchaseClose(CalreviaListener.ResultDefine.SKUS_DETAILS_LIST_EMTPY,
					LanguageManager.getInstance().purchaseFailed());
			querySkuDetails();
			return;
		}
		SkuDetails skuDetails = skusDetailList.get(productId);
		// The cache is loaded but has no entry for this id, so no requery is made; the id is
		// probably not configured as an in-app product.
		if (skuDetails == null) {
			JoyLogger.i(GoogleIAP.class,"doPurchase error, can not find this product Id");
			Calrevia.purchaseClose(CalreviaListener.ResultDefine.SKUS_DETAILS_LIST_EMTPY,
					LanguageManager.getInstance().purchaseFailed());
			return;
		}
		// 构造购买参数
		BillingFlowParams billingFlowParams =
				BillingFlowParams.newBuilder()
						.setSkuDetails(skuDetails)
						.setObfuscatedAccountId(orderId)
						.build();
		// 发起购买请求
		BillingResult billingResult =
				billingClient.launchBillingFlow(activity, billingFlowParams);

		int responseCode = billingResult.getResponseCode();
		String debugMessage = billingResult.getDebugMessage();
		JoyLogger.i(getClass(),"launchBillingFlow: BillingResponse " + responseCode + " " + debugMessage);
		// OK here only means the purchase screen was shown. The real outcome, including
		// cancellation, arrives later in onPurchasesUpdated.
		if (responseCode != BillingClient.BillingResponseCode.OK) {
			Calrevia.purchaseClose(CalreviaListener.ResultDefine.ERROR,
					LanguageManager.getInstance().purchaseFailed());
		}
	}


	//购买逻辑，SDK 调用
	@Override
	public void purchase(Activity activity,String productId, int count, String ext, String streamId) {
		// Every key in the streamId JSON is copied as a string, and then the fixed keys are
		// written over any duplicates. For example, {"role":"7"} with count 1 and ext "USD" gives
		// role="7", product_id, amount=1, currency="USD", pay_type="google".
		Map<String, Object> info = new HashMap<>();
		try {
			JSONObject json = new JSONObject(streamId);
			Iterator<String> iterator = json.keys();
			while (iterator.hasNext()) {
				String key = iterator.next();
				info.put(key, json.getString(key));
			}

			info.put("product_id", productId);
			info.put("amount", count);
			// 注意字符大小写
			info.put("currency", ext);
			info.put("pay_type", "google");
			//创建 SDK 订单
			Calrevia.getOrder(info, new GoogleGetOrderListener(activity, productId));
		} catch (JSONException e) {
			// Invalid streamId JSON ends the attempt before any server order is created.
			JoyLogger.e(GoogleIAP.class,"purchase() ",e);

			Calrevia.purchaseClose(CalreviaListener.ResultDefine.ERROR,"JSONException");
		}
	}


	//配合上面的 GoogleGetOrderListener 一起使用
	@Override
	public void purchase(Activity activity,String productId, String orderId) {
		doPurchase(activity, productId, orderId);
	}

	//重新验证订单接口，重新走查询一次的流程
	@Override
	public void reVerifyPurchas() {
		// Reruns the same sweep as at connection time, so any unconsumed purchase is verified
		// again and consumed or kept by the rules in verifyPurchase.
		queryPurchases();
	}

	//销毁回调，用于处理断开与GooglePlay的连接
	@Override
	public void onDestroy() {
		JoyLogger.i(getClass(),"ON_DESTROY");
		// endConnection is called only when the client is ready; a client that never connected is
		// left as it is.
		if(billingClient.isReady()) {
			JoyLogger.i(getClass(),"BillingClient can only be used once -- closing connection");
			billingClient.endConnection();
		}
	}

	//重新连接GooglePlay
	@Override
	public void reConnect(Activity activity) {
		startConnection();
	}


	@Override
	public void sendExtData(Activity activity,String type,String skusStr){
		JoyLogger.i(getClass(),"sendExtData type:"+ type + " data:" + skusStr);
		// Only the "set_skusList" type is handled; any other type is only logged.
		if("set_skusList".equals(type)){
			setSkusList(activity,skusStr);
		}
	}

	/**
	 * PurchasesUpdatedListener实现类，接收商品购买成功/失败的回调
	 * 这里需要两个阶段处理订单，1.验签 2.消耗
	 *
	 * @param billingResult 包含了App在OS和应用商店之间进行买卖的结果
	 * @param purchases 本次购买的商品信息
	 */
	@Override
	public void onPurchasesUpdated(BillingResult billingResult,
								   List<Purchase> purchases) {
		// A null BillingResult still produces a failure callback, so a waiting caller is not left
		// hanging.
		if (billingResult == null) {
			JoyLogger.e(getClass(),"onPurchasesUpdated: null BillingResult");
			Calrevia.purchaseClose(CalreviaListener.ResultDefine.ERROR,
					LanguageManager.getInstance().purchaseFailed());
			return;
		} else {
			int responseCode = billingResult.getResponseCode();
			String debugMessage = billingResult.getDebugMessage();
			JoyLogger.i(getClass(),"onPurchasesUpdated code:" + responseCode + " msg:" +  debugMessage);
			switch (responseCode) {
				case BillingClient.BillingResponseCode.OK:
					// 款扣成功，需要验签
					if (purchases == null) {
						JoyLogger.e(getClass(),"onPurchasesUpdated: null purchase list");
						Calrevia.purchaseClose(CalreviaListener.ResultDefine.ERROR,
								LanguageManager.getInstance().purchaseFailed());
						return;
					} else {
						// 验签、消耗的逻辑
						verifyPurchase(purchases);
					}
					break;
				case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
					JoyLogger.i(getClass(),"onPurchasesUpdated: The user already owns this item");
					// An owned but unconsumed item blocks a new purchase, so the sweep verifies
					// and consumes it, and a later attempt can then go through.
					queryPurchases();
					break;
				case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
					JoyLogger.e(getClass(),"onPurchasesUpdated: Developer error means that Google Play " +
							"does not recognize the configuration. If you are just getting started, " +
							"make sure you have configured the application correctly in the " +
							"Google Play Console. The SKU product ID must match and the APK you " +
							"are using must be signed with release keys."
					);
					Calrevia.purchaseClose(CalreviaListener.ResultDefine.ERROR,
							LanguageManager.getInstance().purchaseFailed());
					break;
				case BillingClient.BillingResponseCode.USER_CANCELED:
					JoyLogger.i(getClass(),"onPurchasesUpdated: User canceled the purchase");
					// Cancellation is reported as CANCER with its own message, apart from real
					// failures.
					Calrevia.purchaseClose(CalreviaListener.ResultDefine.CANCER,
							LanguageManager.getInstance().purchaseCancelled());
					break;
				default:
					Calrevia.purchaseClose(CalreviaListener.ResultDefine.ERROR,
							LanguageManager.getInstance().purchaseFailed());
					break;
			}

		}
	}

	/**
	 * 消耗商品
	 * @param purchase Purchase
	 */
	private void consumePurchase(Purchase purchase) {
		JoyLogger.i(getClass(),"start consumePurchase:" + purchase);
		ConsumeParams consumeParams =
				ConsumeParams.newBuilder()
						.setPurchaseToken(purchase.getPurchaseToken())
						.build();
		// The result arrives in onConsumeResponse, because this object is the listener.
		billingClient.consumeAsync(consumeParams, this);
	}

	/**
	 * ConsumeResponseListener实现类，消耗结果的返回回调
	 * @param billingResult BillingResult
	 * @param purchaseToken String
	 */
	@Override
	public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
		JoyLogger.i(getClass(),"onConsumeResponse token:" + purchaseToken);
		// The response is only logged. A failed consume leaves the purchase owned, and the next
		// queryPurchases finds it again.
		if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
			// Handle the success of the consume operation.
			JoyLogger.i(getClass(),"onConsumeResponse success");
		}else {
			JoyLogger.e(getClass(),"onConsumeResponse error code:" + billingResult.getResponseCode()
					+ " msg:" + billingResult.getDebugMessage());
		}
	}

	/**
	 * 根据传入的商品列表skusList从google play后台获取商品的类型、价格、描述等信息
	 * skusList必须传入
	 */
	private void querySkuDetails() {
		// Without ids there is nothing to ask for, so the cache stays as it is and no
		// SetSkusListClose callback is sent.
		if(skusList == null || skusList.size() == 0){
			JoyLogger.e(getClass(),"skusList is null,please check your parmas while calling CalreviaProxy.getInstance().init（……）");
			return;
		}
		JoyLogger.i(getClass(),"send querySkuDetails request:" + skusList.toString());
		// 构建查询参数
		SkuDetailsParams params =
				SkuDetailsParams.newBuilder()
						.setType(BillingClient.SkuType.INAPP)
						.setSkusList(skusList)
						.build();
		// 发送查询请求
		billingClient.querySkuDetailsAsync(params, this);
	}

	/**
	 * SkuDetailsResponseListener实现类
	 * google play查询到商品信息backend后的回调
	 * @param billingResult BillingResult
	 * @param skuDetailsList List<SkuDetails>
	 */
	@Override
	public void onSkuDetailsResponse(BillingResult billingResult,
									 List<SkuDetails> skuDetailsList) {
		if (billingResult == null) {
			JoyLogger.e(getClass(),"onSkuDetailsResponse: null BillingResult");
			return;
		}
		//SkuDetailsResponseListener回调，获取到Google Play Console后台配置好的商品列表的时候回调
		int responseCode = billingResult.getResponseCode();
		String debugMessage = billingResult.getDebugMessage();
		switch (responseCode) {
			case BillingClient.BillingResponseCode.OK:
				JoyLogger.i(getClass(),"onSkuDetailsResponse: " + responseCode + " " + debugMessage);
				if (skuDetailsList == null) {
					JoyLogger.i(getClass(),"onSkuDetailsResponse: null SkuDetails list");
				} else {
					for (SkuDetails skuDetails : skuDetailsList) {
						JoyLogger.i(getClass(),"onSkuDetailsResponse:" + skuDetails.toString());
						// An existing entry is never replaced, so a repeat query keeps the first
						// SkuDetails seen for each id.
						if(!skusDetailList.containsKey(skuDetails.getSku())){
							skusDetailList.put(skuDetails.getSku(),skuDetails);
						}
					}
				}
				// The report covers the whole cache, not just this response, so products from
				// earlier queries are included too.
				SetSkusListClose();
				break;
			case BillingClient.BillingResponseCode.USER_CANCELED:
				Calrevia.SetSkusListClose(CalreviaListener.ResultDefine.CANCER,debugMessage);
				JoyLogger.i(getClass(),"onSkuDetailsResponse: " + responseCode + " " + debugMessage);
				break;
			case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
			case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
			case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
			case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
			case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
			case BillingClient.BillingResponseCode.ERROR:
				Calrevia.SetSkusListClose(CalreviaListener.ResultDefine.ERROR,debugMessage);
				JoyLogger.e(getClass(),"onSkuDetailsResponse: " + responseCode + " " + debugMessage);
				break;
			// Other codes are only logged, so the caller gets no SetSkusListClose callback for
			// them.
			default:
				JoyLogger.e(getClass(),"onSkuDetailsResponse: " + responseCode + " " + debugMessage);
				break;
		}

	}
	/**
	 * Builds one JSON object per cached product with id, price, currency code and symbol, then
	 * sends the whole array as a single success callback.
	 */
	private void SetSkusListClose(){
		JSONArray json = new JSONArray();
		Collection<SkuDetails> values = skusDetailList.values();
		for(SkuDetails value : values){
			JSONObject detail = new JSONObject();
			try {
				detail.put("productId", value.getSku());
				// Micros are divided by one million in float, so 1990000 becomes "1.99".
				detail.put("price",String.valueOf((float)value.getPriceAmountMicros()/1000000));
				detail.put("priceCurrencyCode",value.getPriceCurrencyCode());
				detail.put("priceCurrencySymbol", getCurrencySymbol(value.getPrice()).trim().replace("\u00A0", ""));
			}catch (JSONException e){
				JoyLogger.e(GoogleIAP.class,"SetSkusListClose() json error:" + e.getLocalizedMessage());
			}
			// An object is still added if a put fails, so the array can hold an entry with only
			// some of its fields.
			json.put(detail);
		}
		Calrevia.SetSkusListClose(CalreviaListener.ResultDefine.SUCCESS,json.toString());
	}
	// 取价格字符串中第一个数字之前的部分作为货币符号
	private String getCurrencySymbol (String moneyString) {
		if (moneyString == null) {
			return "";
		}
		// The loop stops at the first ASCII digit. "US$1.99" gives "US$", and a price such as
		// "1,99 €" that starts with a digit gives "".
		int length = moneyString.length();
		int index = -1;
		for (int i = 0; i < length; i ++) {
			if (moneyString.charAt(i) >= '0' && moneyString.charAt(i) <= '9') {
				index = i;
				break;
			}
		}
		if (index != -1) {
			return moneyString.substring(0, index);
		} else {
			return "";
		}
	}
	/**
	 * The billing library delivers purchase results through onPurchasesUpdated, so this hook has
	 * no work to do.
	 */
	@Override
	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {

	}
}
