// Stand-in for the Play Store's billing service, which the Google Play Billing Library binds to on a
// device and which no registry serves. Under Robolectric, the Android host here, it shadows the
// library's BillingClientImpl (billing 5.1.0) and answers from what it is asked; the store never
// answers paid. zzc, zza() and zzb() are that version's own names for a constructor's argument and
// for the asked products and type.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.android.billingclient.api.BillingClientImpl", isInAndroidSdk = false)
public class PlayStoreStandIn
{
    // The purchases the user owns, with their product type: empty until a test's own call fills it.
    public static final Map<Purchase, String> ownedPurchases = new LinkedHashMap<>();

    private PurchasesUpdatedListener purchasesUpdatedListener;

    @Implementation
    protected void __constructor__(String version, boolean enablePendingPurchases, Context context, PurchasesUpdatedListener listener, zzc alternativeBillingListener)
    {
        purchasesUpdatedListener = listener;
    }

    @Implementation
    protected void startConnection(BillingClientStateListener listener)
    {
        listener.onBillingSetupFinished(result(BillingClient.BillingResponseCode.OK));
    }

    @Implementation
    protected void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) throws JSONException
    {
        List<ProductDetails> productDetailsList = new ArrayList<>();

        for(QueryProductDetailsParams.Product product : (List<QueryProductDetailsParams.Product>) params.zza())
        {
            JSONObject details = new JSONObject().put("productId", product.zza()).put("type", product.zzb());

            if(product.zzb().equals(BillingClient.ProductType.SUBS))
            {
                // one base plan without an offer
                JSONObject basePlan = new JSONObject().put("basePlanId", product.zza() + "-base").put("offerIdToken", product.zza() + "-base-token").put("pricingPhases", new JSONArray());

                details.put("subscriptionOfferDetails", new JSONArray().put(basePlan));
            }
            else
            {
                details.put("oneTimePurchaseOfferDetails", new JSONObject().put("offerIdToken", product.zza() + "-token"));
            }

            productDetailsList.add(new ProductDetails(details.toString()));
        }

        listener.onProductDetailsResponse(result(BillingClient.BillingResponseCode.OK), productDetailsList);
    }

    @Implementation
    protected BillingResult launchBillingFlow(Activity activity, BillingFlowParams params)
    {
        new Handler(Looper.getMainLooper()).post(() -> purchasesUpdatedListener.onPurchasesUpdated(result(BillingClient.BillingResponseCode.USER_CANCELED), null));

        return result(BillingClient.BillingResponseCode.OK);
    }

    @Implementation
    protected void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener)
    {
        List<Purchase> purchases = new ArrayList<>();

        for(Map.Entry<Purchase, String> owned : ownedPurchases.entrySet())
        {
            if(owned.getValue().equals(params.zza()))
            {
                purchases.add(owned.getKey());
            }
        }

        listener.onQueryPurchasesResponse(result(BillingClient.BillingResponseCode.OK), purchases);
    }

    @Implementation
    protected void consumeAsync(ConsumeParams params, ConsumeResponseListener listener)
    {
        ownedPurchases.keySet().removeIf(purchase -> purchase.getPurchaseToken().equals(params.getPurchaseToken()));

        listener.onConsumeResponse(result(BillingClient.BillingResponseCode.OK), params.getPurchaseToken());
    }

    @Implementation
    protected void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener)
    {
        listener.onAcknowledgePurchaseResponse(result(BillingClient.BillingResponseCode.OK));
    }

    private static BillingResult result(int responseCode)
    {
        return BillingResult.newBuilder().setResponseCode(responseCode).build();
    }
}
