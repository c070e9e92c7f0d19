/*
 * Robolectric tests of Google Play billing through CalreviaProxy: loading product details, buying,
 * server verification, consuming, re-verifying after a network error, and the billing connection's
 * lifecycle. Each test starts with two products registered on BillingClient and a guest login, so
 * purchases carry a valid token. BillingClient.payNextFlow lets the next billing flow pay; without
 * it the flow ends cancelled. owned() counts unconsumed purchases, which shows whether the SDK
 * consumed a purchase after the server verified it.
 */
package com.calrevia.sdk;

import static com.calrevia.sdkbase.define.CalreviaListener.ResultDefine.*;
import static org.junit.Assert.*;

import com.android.billingclient.api.BillingClient;
import com.calrevia.sdk.googlebilling.GoogleIAP;
import com.calrevia.sdkbase.Calrevia;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

	private final CalreviaProxy proxy = CalreviaProxy.getInstance();
	private final Game.Answer answer = new Game.Answer();

	@Before
	public void loggedInWithProducts() throws Exception {
		// Prices are in micros, so 4990000 is reported as price "4.99"; the formatted strings are
		// what the currency symbol is taken from.
		BillingClient.addProduct("gem_1", 4990000, "USD", "US$4.99");
		BillingClient.addProduct("gem_2", 4990000, "EUR", "4,99\u00A0€");
		Game.start();
		proxy.registerLoginCallback(answer);
		proxy.login(1);
		assertEquals(SUCCESS, answer.next());
		// The login answer can arrive before the token is stored, so the test waits for isLogin.
		Game.until(proxy::isLogin);
	}

	private void loadProducts() throws Exception {
		proxy.setSkusListListener(answer);
		// Product ids go as one comma-separated string, and the listener gets the details as a
		// JSON array.
		proxy.setSkusList("gem_1,gem_2");
		assertEquals(SUCCESS, answer.next());
	}

	private BillingClient client() throws Exception {
		return (BillingClient) Game.field(GoogleIAP.getInstance(), "billingClient");
	}

	private int owned() throws Exception {
		// The sleep gives a consume on a worker thread time to finish before the count.
		Thread.sleep(200);
		return client().queryPurchases(BillingClient.SkuType.INAPP).getPurchasesList().size();
	}

	private String order(String productId) throws Exception {
		Map<String, Object> info = new HashMap<>();
		info.put("product_id", productId);
		// Creates a server order for the product; its order id is the answer's message.
		Calrevia.getOrder(info, answer);
		assertEquals(SUCCESS, answer.next());
		return answer.msg;
	}

	@Test
	public void productDetailsCarryPriceAndCurrencySymbol() throws Exception {
		loadProducts();
		JSONArray products = new JSONArray(answer.msg);
		assertEquals(2, products.length());
		for (int i = 0; i < 2; i++) {
			JSONObject product = products.getJSONObject(i);
			boolean dollars = "gem_1".equals(product.getString("productId"));
			assertEquals("4.99", product.getString("price"));
			assertEquals(dollars ? "USD" : "EUR", product.getString("priceCurrencyCode"));
			// The symbol is the text before the amount: "US$4.99" gives "US$", and "4,99 €", with
			// nothing in front, gives "".
			assertEquals(dollars ? "US$" : "", product.getString("priceCurrencySymbol"));
		}
	}

	@Test
	public void paidPurchaseIsVerifiedAndConsumed() throws Exception {
		loadProducts();
		BillingClient.payNextFlow();
		proxy.purchase("gem_1", 1, "USD", "{\"role\":\"r1\"}", answer);
		assertEquals(answer.msg, SUCCESS, answer.next());
		// A verified purchase answers with the server's order id, which starts with "CO".
		assertTrue(answer.msg.startsWith("CO"));
		assertEquals(0, owned());

		// No payNextFlow before this call, so the flow is cancelled and the answer is CANCER.
		proxy.purchase("gem_1", 1, "USD", "{}", answer);
		assertEquals(CANCER, answer.next());
		assertEquals("Purchase cancelled", answer.msg);

		// The extra data must be JSON; anything else answers ERROR.
		proxy.purchase("gem_1", 1, "USD", "not json", answer);
		assertEquals(ERROR, answer.next());
	}

	@Test
	public void purchaseForAnOrderAndReVerifyAfterANetworkError() throws Exception {
		loadProducts();
		String orderId = order("gem_1");
		Game.stopServer();
		try {
			BillingClient.payNextFlow();
			proxy.purchase("gem_1", orderId, answer);
			// With the server down, verification fails with VERIFY_PURCHASE_ERROR and the purchase
			// stays owned for a later retry.
			assertEquals(VERIFY_PURCHASE_ERROR, answer.next());
			assertEquals(1, owned());
		} finally {
			Game.startServer();
		}
		// After the restart, reVerifyPurchas sends the pending purchase again and answers with its
		// order id once it is consumed.
		proxy.reVerifyPurchas();
		assertEquals(SUCCESS, answer.next());
		assertEquals(orderId, answer.msg);
		assertEquals(0, owned());

		BillingClient.payNextFlow();
		proxy.purchase("gem_1", orderId, answer);
		assertEquals(ERROR, answer.next());
		// Paying again for an order the server already marked paid answers ERROR with the server's
		// message.
		assertEquals("order is already paid", answer.msg);
		assertEquals(0, owned());
	}

	@Test
	public void tokenErrorLeavesThePurchaseUnconsumed() throws Exception {
		loadProducts();
		String orderId = order("gem_2");
		// After logout the request has no valid token, so the server rejects it and the purchase
		// is left unconsumed.
		proxy.logout();
		BillingClient.payNextFlow();
		proxy.purchase("gem_2", orderId, answer);
		assertEquals(ERROR, answer.next());
		assertEquals(1, owned());
	}

	@Test
	public void purchaseNeedsLoadedDetailsOfTheProduct() throws Exception {
		// No product details are loaded yet, so the purchase stops before any billing flow starts.
		proxy.purchase("gem_1", 1, "USD", "{}", answer);
		assertEquals(SKUS_DETAILS_LIST_EMTPY, answer.next());

		loadProducts();
		// Loaded details that lack the requested id give the same answer as having none.
		proxy.purchase("gem_9", 1, "USD", "{}", answer);
		assertEquals(SKUS_DETAILS_LIST_EMTPY, answer.next());
	}

	@Test
	public void reConnectAfterADroppedConnection() throws Exception {
		loadProducts();
		client().dropConnection();
		proxy.purchase("gem_1", 1, "USD", "{}", answer);
		assertEquals(ERROR, answer.next());

		// reConnect starts a new connection on the same client, which is ready again afterwards.
		proxy.reConnect();
		assertTrue(client().isReady());
	}

	@Test
	public void lifecycleIsForwardedAndDestroyClosesBilling() throws Exception {
		proxy.onStart();
		proxy.onResume();
		proxy.onNewIntent(new android.content.Intent());
		proxy.onPause();
		proxy.onStop();
		proxy.onRestart();
		assertTrue(client().isReady());
		// Only onDestroy ends the billing connection; the earlier lifecycle calls leave it ready.
		proxy.onDestroy();
		assertFalse(client().isReady());
	}
}
