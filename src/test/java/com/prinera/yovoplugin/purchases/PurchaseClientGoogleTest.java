/*
 * Robolectric tests of PurchaseClientGoogle in which PlayStoreStandIn answers each billing call
 * in-process: product details come back with one base plan per subscription, a launched purchase
 * flow posts a user cancel to the main looper, and owned purchases are read from its static map.
 * Each test records the host callbacks as strings in ml_calls and asserts on the last few, so the
 * order of calls matters. Tests that need a particular outcome skip idling the looper and push
 * results straight into the client's purchase listener.
 */
package com.prinera.yovoplugin.purchases;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PlayStoreStandIn;
import com.android.billingclient.api.Purchase;
import com.prinera.yovoplugin.OnClientPurchase;
import com.prinera.yovoplugin.YovoPurchase;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PurchaseClientGoogleTest
{
    /**
     * JUnit builds a new test instance for each test method, so this list starts empty; SetUp's
     * OnInit lands at index 0 and its OnCreateProduct at index 1.
     */
    private final List<String> ml_calls = new ArrayList<>();

    // the host game's part: records each callback with its arguments
    private final OnClientPurchase mi_onClientPurchase = (OnClientPurchase) Proxy.newProxyInstance(OnClientPurchase.class.getClassLoader(),
            new Class<?>[] { OnClientPurchase.class }, (proxy, method, arguments) -> ml_calls.add(method.getName() + " " + Arrays.toString(arguments)));

    private PurchaseClientGoogle m_client;

    @Before
    public void SetUp()
    {
        // The map is static and outlives each test, so it is emptied before connecting.
        PlayStoreStandIn.ownedPurchases.clear();

        m_client = Connect();
        m_client.CreateProduct(new String[] { "gem100" }, new String[] { "no_ads" }, new String[] { "vip" });
    }

    private PurchaseClientGoogle Connect()
    {
        // Re-initialises the shared YovoPurchase singleton, which builds a new client and sends
        // its OnInit to this test's recorder.
        YovoPurchase._get().Init(Robolectric.buildActivity(Activity.class).setup().get(), mi_onClientPurchase);

        return (PurchaseClientGoogle) YovoPurchase._get().m_purchaseClient;
    }

    @Test
    public void ConnectReportsConnected()
    {
        // Connected, no retry, result code 0.
        assertEquals("OnInit [true, false, 0]", ml_calls.get(0));
    }

    @Test
    public void CreateProductListsEachProductOnce()
    {
        // SetUp already created these same ids, so this is a second round; the reports at indexes
        // 1 and 2 must be equal, meaning a repeated CreateProduct adds no duplicates.
        m_client.CreateProduct(new String[] { "gem100" }, new String[] { "no_ads" }, new String[] { "vip" });

        String created = "OnCreateProduct [[{\"idProduct\":\"gem100\",\"productType\":0},{\"idProduct\":\"no_ads\",\"productType\":1},{\"idProduct\":\"vip\",\"productType\":2}]]";
        assertEquals(List.of(created, created), ml_calls.subList(1, 3));

        // A fresh client with no ids reports an empty string, which the recorder prints as [].
        Connect().CreateProduct(new String[0], new String[0], new String[0]);

        assertEquals("OnCreateProduct []", Last());
    }

    @Test
    public void BuyConsumableShowsTheStoreAndReportsItsCancel()
    {
        m_client.BuyConsumable("gem100");
        // Idling delivers the cancel that launchBillingFlow posted, and the client turns it into
        // OnBuyFailed with code 1.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("OnBuyShow [0, gem100, , ]", "OnBuyFailed [0, gem100, 1]"), Recent(2));
    }

    @Test
    public void BuyNonConsumableShowsTheStore()
    {
        m_client.BuyNonConsumable("no_ads");
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("OnBuyShow [1, no_ads, , ]", "OnBuyFailed [1, no_ads, 1]"), Recent(2));
    }

    @Test
    public void BuySubscriptionShowsTheStoreWithItsBasePlan()
    {
        m_client.BuySubscription("vip", 0);
        shadowOf(Looper.getMainLooper()).idle();

        // The base plan id vip-base comes from the product details the store answered with; that
        // plan has no offer, so the offer id is null, while one-time products show empty ids.
        assertEquals(List.of("OnBuyShow [2, vip, vip-base, null]", "OnBuyFailed [2, vip, 1]"), Recent(2));
    }

    @Test
    public void BuyOfAProductNotCreatedFails()
    {
        // No idling is needed, because these are recorded right away: no gem999 product was
        // created, so each kind fails with -89 under its own type.
        m_client.BuyConsumable("gem999");
        m_client.BuyNonConsumable("gem999");
        m_client.BuySubscription("gem999", 0);

        assertEquals(List.of("OnBuyFailed [0, gem999, -89]", "OnBuyFailed [1, gem999, -89]", "OnBuyFailed [2, gem999, -89]"), Recent(3));
    }

    @Test
    public void ConsumeTokenRemovesTheOwnedPurchase()
    {
        Own("gem100", "token-gem", BillingClient.ProductType.INAPP);
        Own("no_ads", "token-ads", BillingClient.ProductType.INAPP);

        // Consuming token-gem removes gem100 from the owned map; Restore then reports types 0, 1
        // and 2 in order, so Recent(2).get(0) is the type 1 report, which lists only no_ads.
        m_client.ProductConsumeClear("token-gem", false);
        m_client.Restore();

        assertEquals("OnRestore [1, [{\"idProduct\":\"no_ads\",\"purchaseToken\":\"token-ads\"}]]", Recent(2).get(0));
    }

    @Test
    public void RestoreReportsTheOwnedProductsOfEachKind()
    {
        // no_ads is owned as INAPP, the same store type as gem100, yet the expectation shows it
        // only under type 1, while type 0 reports an empty string.
        Own("no_ads", "token-ads", BillingClient.ProductType.INAPP);
        Own("vip", "token-vip", BillingClient.ProductType.SUBS);

        m_client.Restore();

        assertEquals(List.of("OnRestore [0, ]", "OnRestore [1, [{\"idProduct\":\"no_ads\",\"purchaseToken\":\"token-ads\"}]]",
                "OnRestore [2, [{\"idProduct\":\"vip\",\"purchaseToken\":\"token-vip\"}]]"), Recent(3));
    }

    @Test
    public void AlreadyOwnedIsReportedForTheProductBeingBought()
    {
        m_client.BuyNonConsumable("no_ads");
        // The result carries no purchases, so the product id in OnBuyAlready has to come from the
        // preceding buy call.
        m_client.m_purchaseUpdateListener.onPurchasesUpdated(Result(BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED), null);

        assertEquals("OnBuyAlready [1, no_ads]", Last());
    }

    @Test
    public void PaidPurchasesAreConsumedOrAcknowledged()
    {
        // gem100 goes into the owned map so that its consumption shows: the map must be empty
        // afterwards.
        Purchase gem = Own("gem100", "token-gem", BillingClient.ProductType.INAPP);

        m_client.BuyConsumable("gem100");
        m_client.m_purchaseUpdateListener.onPurchasesUpdated(Result(BillingClient.BillingResponseCode.OK), List.of(gem));

        assertEquals("OnBuyDone [0, order-gem100, gem100, token-gem, , , 0]", Last());
        assertTrue(PlayStoreStandIn.ownedPurchases.isEmpty());

        m_client.BuyNonConsumable("no_ads");
        // no_ads and vip are built with Paid only, so the owned map plays no part in their
        // outcome.
        m_client.m_purchaseUpdateListener.onPurchasesUpdated(Result(BillingClient.BillingResponseCode.OK), List.of(Paid("no_ads", "token-ads", 0)));

        assertEquals("OnBuyDone [1, order-no_ads, no_ads, token-ads, , , 0]", Last());

        m_client.BuySubscription("vip", 0);
        m_client.m_purchaseUpdateListener.onPurchasesUpdated(Result(BillingClient.BillingResponseCode.OK), List.of(Paid("vip", "token-vip", 0)));

        // The base plan id and null offer id match the buy call, since the purchase JSON carries
        // neither.
        assertEquals("OnBuyDone [2, order-vip, vip, token-vip, vip-base, null, 0]", Last());
    }

    @Test
    public void PendingPurchasesAreReportedPending()
    {
        // With no idling after any buy, the posted cancels never run; each buy's OnBuyShow comes
        // before its done report, and raw purchase state 4 is reported as state 2.
        m_client.BuyConsumable("gem100");
        m_client.m_purchaseUpdateListener.onPurchasesUpdated(Result(BillingClient.BillingResponseCode.OK), List.of(Paid("gem100", "token-gem", 4)));
        m_client.BuyNonConsumable("no_ads");
        m_client.m_purchaseUpdateListener.onPurchasesUpdated(Result(BillingClient.BillingResponseCode.OK), List.of(Paid("no_ads", "token-ads", 4)));
        m_client.BuySubscription("vip", 0);
        m_client.m_purchaseUpdateListener.onPurchasesUpdated(Result(BillingClient.BillingResponseCode.OK), List.of(Paid("vip", "token-vip", 4)));

        assertEquals(List.of("OnBuyDone [0, order-gem100, gem100, token-gem, , , 2]", "OnBuyShow [1, no_ads, , ]", "OnBuyDone [1, order-no_ads, no_ads, token-ads, , , 2]",
                "OnBuyShow [2, vip, vip-base, null]", "OnBuyDone [2, order-vip, vip, token-vip, vip-base, null, 2]"), Recent(5));
    }

    @Test
    public void ResultCodesMapToRetryAndPurchaseState()
    {
        // These four result codes must not ask for a retry, while -1 and 6 must.
        for(int resultCode : new int[] { 2, 3, 5, -2 })
        {
            assertFalse(m_client.GetReTry(resultCode));
        }
        assertTrue(m_client.GetReTry(-1));
        assertTrue(m_client.GetReTry(6));

        // Library purchase states map to the plug-in's own numbers: purchased 0, pending 2,
        // unspecified 4.
        assertEquals(0, m_client.GetPurchaseState(Purchase.PurchaseState.PURCHASED));
        assertEquals(2, m_client.GetPurchaseState(Purchase.PurchaseState.PENDING));
        assertEquals(4, m_client.GetPurchaseState(Purchase.PurchaseState.UNSPECIFIED_STATE));
    }

    // purchaseState of Play's purchase data: 0 purchased, 4 pending
    private static Purchase Paid(String _idProduct, String _purchaseToken, int _purchaseState)
    {
        try
        {
            return new Purchase("{\"orderId\":\"order-" + _idProduct + "\",\"productId\":\"" + _idProduct + "\",\"purchaseToken\":\"" + _purchaseToken
                    + "\",\"purchaseState\":" + _purchaseState + ",\"acknowledged\":false}", "");
        }
        catch (Exception _exception)
        {
            // A JSONException from the Purchase constructor becomes a test failure instead of a
            // null purchase.
            throw new AssertionError(_exception);
        }
    }

    private static Purchase Own(String _idProduct, String _purchaseToken, String _productType)
    {
        // Always in purchased state and stored under its store product type, which
        // queryPurchasesAsync matches against the queried type.
        Purchase purchase = Paid(_idProduct, _purchaseToken, 0);

        PlayStoreStandIn.ownedPurchases.put(purchase, _productType);

        return purchase;
    }

    private static BillingResult Result(int _responseCode)
    {
        return BillingResult.newBuilder().setResponseCode(_responseCode).build();
    }

    private String Last()
    {
        return ml_calls.get(ml_calls.size() - 1);
    }

    /**
     * Returns the last _count calls, oldest first; subList throws if fewer than _count were
     * recorded.
     */
    private List<String> Recent(int _count)
    {
        return ml_calls.subList(ml_calls.size() - _count, ml_calls.size());
    }
}
