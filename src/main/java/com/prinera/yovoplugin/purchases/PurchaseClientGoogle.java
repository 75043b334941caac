/*
 * Connects the plugin's purchase layer to the Google Play Billing library. It opens the billing
 * connection, loads product details for three categories (consumable 0, non-consumable 1,
 * subscription 2), launches purchase flows, consumes or acknowledges completed purchases, and
 * lists owned purchases for restore. Every outcome goes to YovoPurchase._get().mi_onClientPurchase
 * tagged with its category number. The Buy methods store the category in m_productType and the
 * requested id in m_idProductBuyNow before launching a flow. The shared purchase listener reads
 * those fields to finish and report each returned purchase, so the most recent Buy call decides
 * how any purchase is handled.
 */
package com.prinera.yovoplugin.purchases;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingFlowParams.ProductDetailsParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.prinera.yovoplugin.PrineRa;
import com.prinera.yovoplugin.YovoPurchase;
import com.prinera.yovoplugin.core.DevInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * Fields used here but not declared here, such as m_productType, m_idProductBuyNow,
 * m_isBillingConnected and the three product lists, come from PurchaseClient and are shared by the
 * query, buy and listener code below.
 */
public class PurchaseClientGoogle extends PurchaseClient
{
    /**
     * Holds the offer chosen by the most recent BuySubscription call. The subscription branch of
     * HandlePurchase reads its base plan id and offer id when reporting, so this stays null until
     * a subscription flow has been started.
     */
    private ProductDetails.SubscriptionOfferDetails m_subscriptionOfferDetails = null;

    /**
     * Single listener for every flow this client launches; it is registered on m_billingClient
     * below. The category it reports comes from m_productType, not from the purchase itself.
     */
    public PurchasesUpdatedListener m_purchaseUpdateListener = new PurchasesUpdatedListener()
    {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases)
        {
            // A successful result with a non-null list finishes each purchase in turn. An OK
            // result with a null list skips both branches above and reaches the failure branch,
            // which reports it with code OK.
            if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null)
            {
                for(Purchase purchase : purchases)
                {
                    HandlePurchase(purchase);
                }
            }
            else if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED)
            {
                // product type: 0 consumable, 1 non-consumable, 2 subscription
                switch (m_productType)
                {
                    // Each case passes its own type number. A value of m_productType outside 0..2
                    // produces no callback at all.
                    case 0:
                    {
                        YovoPurchase._get().mi_onClientPurchase.OnBuyAlready(0, m_idProductBuyNow);
                        break;
                    }
                    case 1:
                    {
                        YovoPurchase._get().mi_onClientPurchase.OnBuyAlready(1, m_idProductBuyNow);
                        break;
                    }
                    case 2:
                    {
                        YovoPurchase._get().mi_onClientPurchase.OnBuyAlready(2, m_idProductBuyNow);
                        break;
                    }
                }
            }
            else
            {
                // Any other response code, such as a user cancel, is forwarded unchanged as the
                // failure code, tagged with the category and id of the last Buy call.
                switch (m_productType)
                {
                    case 0:
                    {
                        YovoPurchase._get().mi_onClientPurchase.OnBuyFailed(0, m_idProductBuyNow, billingResult.getResponseCode());
                        break;
                    }
                    case 1:
                    {
                        YovoPurchase._get().mi_onClientPurchase.OnBuyFailed(1, m_idProductBuyNow, billingResult.getResponseCode());
                        break;
                    }
                    case 2:
                    {
                        YovoPurchase._get().mi_onClientPurchase.OnBuyFailed(2, m_idProductBuyNow, billingResult.getResponseCode());
                        break;
                    }
                }
            }
        }
    };

    /**
     * Built during construction, using whatever activity DevInfo returns at that moment. Field
     * initializers run in declaration order, so m_purchaseUpdateListener is already set when
     * setListener receives it. With pending purchases enabled, purchases can arrive in the PENDING
     * state, which HandlePurchase reports as state 2 instead of finishing.
     */
    private final BillingClient m_billingClient = BillingClient.newBuilder(DevInfo._get()._activity())
            .setListener(m_purchaseUpdateListener)
            .enablePendingPurchases()
            .build();

    /**
     * The connection starts asynchronously, and m_isBillingConnected is only changed inside the
     * callbacks, so it still holds its earlier value when Init returns. Product queries, flows and
     * restores all go through this connection.
     */
    @Override
    public void Init()
    {
        if(m_billingClient != null)
        {
            m_billingClient.startConnection(new BillingClientStateListener()
            {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult)
                {
                    // On success OnInit receives connected true, retry false and the OK code.
                    if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                    {
                        m_isBillingConnected = true;

                        YovoPurchase._get().mi_onClientPurchase.OnInit(m_isBillingConnected, false, billingResult.getResponseCode());
                    }
                    else
                    {
                        m_isBillingConnected = false;

                        // BILLING_UNAVAILABLE is reported to OnInit but not logged. Every other
                        // failure code is also logged as error 401. The retry flag comes from
                        // GetReTry, so for example SERVICE_UNAVAILABLE yields false.
                        if(billingResult.getResponseCode() != BillingClient.BillingResponseCode.BILLING_UNAVAILABLE)
                        {
                            PrineRa.CrashError(getClass().getName(), "Init: onBillingSetupFinished", "401", "BillingResponseCode = " + billingResult.getResponseCode());
                        }

                        YovoPurchase._get().mi_onClientPurchase.OnInit(m_isBillingConnected, GetReTry(billingResult.getResponseCode()), billingResult.getResponseCode());
                    }
                }

                @Override
                public void onBillingServiceDisconnected()
                {
                    // The connection can drop after setup. This reports the drop through the same
                    // OnInit callback with SERVICE_DISCONNECTED, for which GetReTry returns true.
                    m_isBillingConnected = false;

                    YovoPurchase._get().mi_onClientPurchase.OnInit(m_isBillingConnected, GetReTry(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED), BillingClient.BillingResponseCode.SERVICE_DISCONNECTED);
                }
            });
        }
        else
        {
            // Reports code -2 through the same OnInit path, with its retry flag taken from
            // GetReTry like any response code.
            m_isBillingConnected = false;

            YovoPurchase._get().mi_onClientPurchase.OnInit(m_isBillingConnected, GetReTry(-2), -2);
        }
    }

    /**
     * The pending count is set to 3, one per category, before any query starts. This puts it in
     * place before any CreateProductFinish call can arrive, including immediate ones from empty
     * categories. Each category then leads to one CreateProductFinish call, made at once when its
     * array is empty and otherwise from its query listener or catch block. A null array throws at
     * its length check.
     */
    @Override
    public void CreateProduct(String[] _idProductConsumables, String[] _idProductNonConsumables, String[] _idProductSubscriptions)
    {
        m_createProductCount = 3;

        if(_idProductConsumables.length > 0)
        {
            CreateConsumable(_idProductConsumables);
        }
        else
        {
            CreateProductFinish();
        }

        if(_idProductNonConsumables.length > 0)
        {
            CreateNonConsumable(_idProductNonConsumables);
        }
        else
        {
            CreateProductFinish();
        }

        if(_idProductSubscriptions.length > 0)
        {
            CreateSubscription(_idProductSubscriptions);
        }
        else
        {
            CreateProductFinish();
        }
    }

    /**
     * Queries Play for the given ids as INAPP products. Each returned product is wrapped in a
     * ProductGoogle tagged 0 and appended to ml_productConsumable, so repeated calls append rather
     * than replace.
     */
    @Override
    protected void CreateConsumable(String[] _idProductConsumables)
    {
        try
        {
            super.CreateConsumable(_idProductConsumables);

            List<QueryProductDetailsParams.Product> productList = new ArrayList<>();

            for(String idProductConsumable : _idProductConsumables)
            {
                productList.add(QueryProductDetailsParams.Product.newBuilder().setProductId(idProductConsumable).setProductType(BillingClient.ProductType.INAPP).build());
            }

            QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder().setProductList(productList).build();

            ProductDetailsResponseListener responseListener = new ProductDetailsResponseListener()
            {
                @Override
                public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList)
                {
                    // A non-OK response adds nothing and is only logged as a warning. In both
                    // cases CreateProductFinish runs, so every answered query makes exactly one
                    // finish call, successful or not.
                    if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                    {
                        if(productDetailsList.size() > 0)
                        {
                            for(ProductDetails productDetails : productDetailsList)
                            {
                                ml_productConsumable.add(new ProductGoogle().SetProduct(productDetails, 0));
                            }
                        }
                    }
                    else
                    {
                        PrineRa.CrashWarn(getClass().getName(), "CreateConsumable", String.valueOf(billingResult.getResponseCode()), billingResult.getDebugMessage());
                    }

                    CreateProductFinish();
                }
            };

            m_billingClient.queryProductDetailsAsync(queryProductDetailsParams, responseListener);
        }
        catch (Exception _exception)
        {
            // Exceptions while building or issuing the query, including from the super call, are
            // logged as 405. They still reach CreateProductFinish, so CreateProduct's expected
            // finish call for this category is still made.
            PrineRa.CrashError(getClass().getName(), "CreateConsumable: ", "405", "_exception = " + _exception.getMessage());

            CreateProductFinish();
        }
    }

    /**
     * Follows the same flow as CreateConsumable and also uses the INAPP product type. Only the
     * target list ml_productNonConsumable and the tag 1 differ, so the split between the two
     * one-time categories exists only in this client's lists.
     */
    @Override
    public void CreateNonConsumable(String[] _idProductNonConsumables)
    {
        try
        {
            super.CreateNonConsumable(_idProductNonConsumables);

            List<QueryProductDetailsParams.Product> productList = new ArrayList<>();

            for(String idProductNonConsumable : _idProductNonConsumables)
            {
                productList.add(QueryProductDetailsParams.Product.newBuilder().setProductId(idProductNonConsumable).setProductType(BillingClient.ProductType.INAPP).build());
            }

            QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder().setProductList(productList).build();

            ProductDetailsResponseListener responseListener = new ProductDetailsResponseListener()
            {
                @Override
                public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList)
                {
                    if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                    {
                        if(productDetailsList.size() > 0)
                        {
                            for(ProductDetails productDetails : productDetailsList)
                            {
                                ml_productNonConsumable.add(new ProductGoogle().SetProduct(productDetails, 1));
                            }
                        }
                    }
                    else
                    {
                        PrineRa.CrashWarn(getClass().getName(), "CreateNonConsumable", String.valueOf(billingResult.getResponseCode()), billingResult.getDebugMessage());
                    }

                    CreateProductFinish();
                }
            };

            m_billingClient.queryProductDetailsAsync(queryProductDetailsParams, responseListener);
        }
        catch (Exception _exception)
        {
            PrineRa.CrashError(getClass().getName(), "CreateNonConsumable: ", "405", "_exception = " + _exception.getMessage());

            CreateProductFinish();
        }
    }

    /**
     * Follows the same flow but uses the SUBS product type. Products go to ml_productSubscription
     * tagged 2, and BuySubscription later indexes into their offer details.
     */
    @Override
    public void CreateSubscription(String[] _idProductSubscriptions)
    {
        try
        {
            super.CreateSubscription(_idProductSubscriptions);

            List<QueryProductDetailsParams.Product> productList = new ArrayList<>();

            for(String idProductSubscription : _idProductSubscriptions)
            {
                productList.add(QueryProductDetailsParams.Product.newBuilder().setProductId(idProductSubscription).setProductType(BillingClient.ProductType.SUBS).build());
            }

            QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder().setProductList(productList).build();

            ProductDetailsResponseListener responseListener = new ProductDetailsResponseListener()
            {
                @Override
                public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList)
                {
                    if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                    {
                        if(productDetailsList.size() > 0)
                        {
                            for(ProductDetails productDetails : productDetailsList)
                            {
                                ml_productSubscription.add(new ProductGoogle().SetProduct(productDetails, 2));
                            }
                        }
                    }
                    else
                    {
                        PrineRa.CrashWarn(getClass().getName(), "CreateSubscription", String.valueOf(billingResult.getResponseCode()), billingResult.getDebugMessage());
                    }

                    CreateProductFinish();
                }
            };

            m_billingClient.queryProductDetailsAsync(queryProductDetailsParams, responseListener);
        }
        catch (Exception _exception)
        {
            PrineRa.CrashError(getClass().getName(), "CreateSubscription: ", "405", "_exception = " + _exception.getMessage());

            CreateProductFinish();
        }
    }

    /**
     * Starts an asynchronous consume of the given purchase token. The listener reads the response
     * code but reports nothing to any callback.
     */
    @Override
    public void ProductConsumeClear(String purchaseToken, boolean isAlternativeBilling)
    {
        ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build();

        ConsumeResponseListener consumeListener = new ConsumeResponseListener()
        {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken)
            {
                billingResult.getResponseCode();
            }
        };

        m_billingClient.consumeAsync(consumeParams, consumeListener);
    }

    /**
     * Runs on the UI thread, where the flow is launched with DevInfo's activity. m_idProductBuyNow
     * is cleared first, so an empty value after the loop means no loaded product matched. The
     * match is a substring test: asking for "gem" picks the first consumable whose id contains
     * "gem", e.g. "gem_10", while callbacks report the requested id.
     */
    @Override
    public void BuyConsumable(String _idConsumable)
    {
        DevInfo._get()._activity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                m_idProductBuyNow = "";

                ProductDetails productDetailsBuy = null;

                for(ProductBase productBase : ml_productConsumable)
                {
                    ProductGoogle productConsumable = (ProductGoogle) productBase;

                    productDetailsBuy = productConsumable.GetProductDetails();

                    // productDetailsBuy ends up holding the last product examined even without a
                    // match. It is only used when a match has set m_idProductBuyNow.
                    if(productDetailsBuy.getProductId().contains(_idConsumable))
                    {
                        // Set before the flow launches because the purchase listener reads both
                        // fields to finish and report whatever purchase comes back.
                        m_productType = 0;
                        m_idProductBuyNow = _idConsumable;

                        break;
                    }
                }

                if(m_idProductBuyNow.length() > 0)
                {
                    List<ProductDetailsParams> productDetailsParamsList = new ArrayList<>();

                    productDetailsParamsList.add(ProductDetailsParams.newBuilder().setProductDetails(productDetailsBuy).build());

                    BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(productDetailsParamsList).build();

                    BillingResult billingResult = m_billingClient.launchBillingFlow(DevInfo._get()._activity(), billingFlowParams);

                    // Any non-null launch result goes to OnBuyShow whatever its response code; the
                    // purchase outcome itself arrives later in m_purchaseUpdateListener. A null
                    // result is logged as 403 and reported with -99.
                    if(billingResult != null)
                    {
                        YovoPurchase._get().mi_onClientPurchase.OnBuyShow(0, _idConsumable, "", "");
                    }
                    else
                    {
                        PrineRa.CrashError(getClass().getName(), "BuyConsumable", "403", "_idProduct = " + _idConsumable);

                        YovoPurchase._get().mi_onClientPurchase.OnBuyFailed(0, _idConsumable, -99);
                    }
                }
                else
                {
                    // -89 marks an id with no loaded consumable, for example when BuyConsumable
                    // runs before CreateProduct's consumable query has answered.
                    YovoPurchase._get().mi_onClientPurchase.OnBuyFailed(0, _idConsumable, -89);
                }
            }
        });
    }

    /**
     * Mirrors BuyConsumable over ml_productNonConsumable with type 1. HandlePurchase later
     * acknowledges the purchase this starts rather than consuming it, so the item stays owned.
     */
    @Override
    public void BuyNonConsumable(String _idNonConsumable)
    {
        DevInfo._get()._activity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                m_idProductBuyNow = "";

                ProductDetails productDetailsBuy = null;

                for(ProductBase productBase : ml_productNonConsumable)
                {
                    ProductGoogle productNonConsumable = (ProductGoogle) productBase;

                    productDetailsBuy = productNonConsumable.GetProductDetails();

                    if(productDetailsBuy.getProductId().contains(_idNonConsumable))
                    {
                        m_productType = 1;
                        m_idProductBuyNow = _idNonConsumable;

                        break;
                    }
                }

                if(m_idProductBuyNow.length() > 0)
                {
                    List<ProductDetailsParams> productDetailsParamsList = new ArrayList<>();

                    productDetailsParamsList.add(ProductDetailsParams.newBuilder().setProductDetails(productDetailsBuy).build());

                    BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(productDetailsParamsList).build();

                    BillingResult billingResult = m_billingClient.launchBillingFlow(DevInfo._get()._activity(), billingFlowParams);

                    if(billingResult != null)
                    {
                        YovoPurchase._get().mi_onClientPurchase.OnBuyShow(1, _idNonConsumable, "", "");
                    }
                    else
                    {
                        PrineRa.CrashError(getClass().getName(), "BuyNonConsumable", "403", "_idProduct = " + _idNonConsumable);

                        YovoPurchase._get().mi_onClientPurchase.OnBuyFailed(1, _idNonConsumable, -99);
                    }
                }
                else
                {
                    // -89 means no matching loaded product, while -99 above means
                    // launchBillingFlow returned null.
                    YovoPurchase._get().mi_onClientPurchase.OnBuyFailed(1, _idNonConsumable, -89);
                }
            }
        });
    }

    /**
     * Works like the other Buy methods, except the product is paired with one of its subscription
     * offers. _indexSubOffer selects an entry of the product's offer list, and an index outside
     * that list makes get throw inside the UI-thread runnable.
     */
    @Override
    public void BuySubscription(String _idSubscription, int _indexSubOffer)
    {
        DevInfo._get()._activity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                m_idProductBuyNow = "";

                ProductGoogle productSubscription = null;

                for(ProductBase productBase : ml_productSubscription)
                {
                    productSubscription = (ProductGoogle) productBase;

                    // Matches on GetIdProduct with the same substring test. productSubscription
                    // keeps the last product examined and is used only after a match.
                    if(productSubscription.GetIdProduct().contains(_idSubscription))
                    {
                        m_productType = 2;
                        m_idProductBuyNow = _idSubscription;

                        break;
                    }
                }

                if(m_idProductBuyNow.length() > 0)
                {
                    // The chosen offer is stored in a field rather than a local because
                    // HandlePurchase reads its base plan and offer ids when the subscription
                    // purchase comes back.
                    m_subscriptionOfferDetails = productSubscription.GetProductDetails().getSubscriptionOfferDetails().get(_indexSubOffer);

                    List<ProductDetailsParams> productDetailsParamsList = new ArrayList<>();

                    // The offer token tells the flow which base plan or offer of the subscription
                    // to sell.
                    productDetailsParamsList.add(ProductDetailsParams.newBuilder().setProductDetails(productSubscription.GetProductDetails()).setOfferToken(m_subscriptionOfferDetails.getOfferToken()).build());

                    BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(productDetailsParamsList).build();

                    BillingResult billingResult = m_billingClient.launchBillingFlow(DevInfo._get()._activity(), billingFlowParams);

                    if(billingResult != null)
                    {
                        // OnBuyShow carries the base plan id and offer id of the chosen offer. The
                        // one-time product methods pass empty strings in these positions.
                        YovoPurchase._get().mi_onClientPurchase.OnBuyShow(2, _idSubscription, m_subscriptionOfferDetails.getBasePlanId(), m_subscriptionOfferDetails.getOfferId());
                    }
                    else
                    {
                        PrineRa.CrashError(getClass().getName(), "BuySubscription", "403", "_idProduct = " + _idSubscription);

                        YovoPurchase._get().mi_onClientPurchase.OnBuyFailed(2, _idSubscription, -99);
                    }
                }
                else
                {
                    YovoPurchase._get().mi_onClientPurchase.OnBuyFailed(2, _idSubscription, -89);
                }
            }
        });
    }

    /**
     * Finishes one purchase from the listener, choosing the method by m_productType, that is by
     * the category of the last Buy call. Only PURCHASED purchases are finished. Any other state,
     * such as PENDING, is logged as 412 and reported through OnBuyDone with state 2, the code
     * GetPurchaseState gives PENDING. Each report uses the purchase's first product id.
     */
    private void HandlePurchase(final Purchase _purchase)
    {
        if(m_productType == 0)
        {
            // Consumables are consumed, which lets Play sell the same product again.
            ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(_purchase.getPurchaseToken()).build();

            ConsumeResponseListener consumeListener = new ConsumeResponseListener()
            {
                @Override
                public void onConsumeResponse(BillingResult billingResult, String purchaseToken)
                {
                    // On success the state comes from GetPurchaseState, which gives 0 for
                    // PURCHASED. A failed consume is logged as 411 and reported with state 2
                    // instead.
                    if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                    {
                        YovoPurchase._get().mi_onClientPurchase.OnBuyDone(0, _purchase.getOrderId(), _purchase.getProducts().get(0), _purchase.getPurchaseToken(), "", "", GetPurchaseState(_purchase.getPurchaseState()));
                    }
                    else
                    {
                        PrineRa.CrashError(getClass().getName(), "handlePurchase: _CONSUMABLE: onAcknowledgePurchaseResponse PurchaseState._PURCHASED_TEMP", "411", "billingResult.getResponseCode() = " + billingResult.getResponseCode());

                        YovoPurchase._get().mi_onClientPurchase.OnBuyDone(0, _purchase.getOrderId(), _purchase.getProducts().get(0), _purchase.getPurchaseToken(), "", "", 2);
                    }
                }
            };

            if(_purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
            {
                m_billingClient.consumeAsync(consumeParams, consumeListener);
            }
            else
            {
                PrineRa.CrashError(getClass().getName(), "handlePurchase: _CONSUMABLE:", "412", "_purchase.getPurchaseState() = " + _purchase.getPurchaseState());

                YovoPurchase._get().mi_onClientPurchase.OnBuyDone(0, _purchase.getOrderId(), _purchase.getProducts().get(0), _purchase.getPurchaseToken(), "", "", 2);
            }
        }
        else if(m_productType == 1)
        {
            // Non-consumables are acknowledged instead of consumed, so the purchase stays owned
            // and shows up in RestoreNonConsumable.
            AcknowledgePurchaseResponseListener ackListener = new AcknowledgePurchaseResponseListener()
            {
                @Override
                public void onAcknowledgePurchaseResponse(BillingResult billingResult)
                {
                    if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                    {
                        YovoPurchase._get().mi_onClientPurchase.OnBuyDone(1, _purchase.getOrderId(), _purchase.getProducts().get(0), _purchase.getPurchaseToken(), "", "", GetPurchaseState(_purchase.getPurchaseState()));
                    }
                    else
                    {
                        PrineRa.CrashError(getClass().getName(), "handlePurchase: _NON_CONSUMABLE: onAcknowledgePurchaseResponse PurchaseState._PURCHASED_TEMP", "411", "billingResult.getResponseCode() = " + billingResult.getResponseCode());

                        YovoPurchase._get().mi_onClientPurchase.OnBuyDone(1, _purchase.getOrderId(), _purchase.getProducts().get(0), _purchase.getPurchaseToken(), "", "", 2);
                    }
                }
            };

            if(_purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
            {
                // A purchase that is already acknowledged gets no acknowledge call and no
                // OnBuyDone callback from this method.
                if(!_purchase.isAcknowledged())
                {
                    AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(_purchase.getPurchaseToken()).build();

                    m_billingClient.acknowledgePurchase(acknowledgePurchaseParams, ackListener);
                }
            }
            else
            {
                PrineRa.CrashError(getClass().getName(), "handlePurchase: _NON_CONSUMABLE:", "412", "_purchase.getPurchaseState() = " + _purchase.getPurchaseState());

                YovoPurchase._get().mi_onClientPurchase.OnBuyDone(1, _purchase.getOrderId(), _purchase.getProducts().get(0), _purchase.getPurchaseToken(), "", "", 2);
            }
        }
        else
        {
            // Subscriptions follow the non-consumable path. The difference is that every OnBuyDone
            // also carries the base plan and offer ids from m_subscriptionOfferDetails, as set by
            // the last BuySubscription.
            AcknowledgePurchaseResponseListener ackListener = new AcknowledgePurchaseResponseListener()
            {
                @Override
                public void onAcknowledgePurchaseResponse(BillingResult billingResult)
                {
                    if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                    {
                        YovoPurchase._get().mi_onClientPurchase.OnBuyDone(2, _purchase.getOrderId(), _purchase.getProducts().get(0), _purchase.getPurchaseToken(), m_subscriptionOfferDetails.getBasePlanId(), m_subscriptionOfferDetails.getOfferId(), GetPurchaseState(_purchase.getPurchaseState()));
                    }
                    else
                    {
                        PrineRa.CrashError(getClass().getName(), "handlePurchase: _SUBSCRIPTION: onAcknowledgePurchaseResponse PurchaseState._PURCHASED_TEMP", "411", "billingResult.getResponseCode() = " + billingResult.getResponseCode());

                        YovoPurchase._get().mi_onClientPurchase.OnBuyDone(2, _purchase.getOrderId(), _purchase.getProducts().get(0), _purchase.getPurchaseToken(), m_subscriptionOfferDetails.getBasePlanId(), m_subscriptionOfferDetails.getOfferId(), 2);
                    }
                }
            };

            if(_purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
            {
                if(!_purchase.isAcknowledged())
                {
                    AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(_purchase.getPurchaseToken()).build();

                    m_billingClient.acknowledgePurchase(acknowledgePurchaseParams, ackListener);
                }
            }
            else
            {
                PrineRa.CrashError(getClass().getName(), "handlePurchase: _SUBSCRIPTION:", "412", "_purchase.getPurchaseState() = " + _purchase.getPurchaseState());

                YovoPurchase._get().mi_onClientPurchase.OnBuyDone(2, _purchase.getOrderId(), _purchase.getProducts().get(0), _purchase.getPurchaseToken(), m_subscriptionOfferDetails.getBasePlanId(), m_subscriptionOfferDetails.getOfferId(), 2);
            }
        }
    }

    /**
     * Consumables are not queried: OnRestore is called at once for type 0 with an empty string.
     * The other restores send that same value when nothing is found.
     */
    @Override
    protected void RestoreConsumable()
    {
        YovoPurchase._get().mi_onClientPurchase.OnRestore(0, "");
    }

    /**
     * Queries owned INAPP purchases, which covers both categories loaded with that type, and
     * reports them as type 1. RestoreAddProduct builds one array entry per purchase from its first
     * product id and token. An entry that throws is logged as 414 and skipped, so one bad purchase
     * does not drop the rest.
     */
    @Override
    protected void RestoreNonConsumable()
    {
        PurchasesResponseListener purchasesResponseListener = new PurchasesResponseListener()
        {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases)
            {
                JSONArray productRestoreArray = new JSONArray();

                if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                {
                    if(purchases != null && purchases.size() > 0)
                    {
                        for(Purchase purchase : purchases)
                        {
                            try
                            {
                                productRestoreArray.put(RestoreAddProduct(purchase.getProducts().get(0), purchase.getPurchaseToken()));
                            }
                            catch (Exception _exception)
                            {
                                PrineRa.CrashError(getClass().getName(), "RestoreNonConsumable", "414", _exception.getMessage());
                            }
                        }
                    }
                }
                else
                {
                    PrineRa.CrashError(getClass().getName(), "RestoreNonConsumable", "415", "_billingResult.getResponseCode() = " + billingResult.getResponseCode());
                }

                // OnRestore is called once per query answer, including on failure. An empty array
                // is sent as an empty string rather than "[]".
                YovoPurchase._get().mi_onClientPurchase.OnRestore(1, productRestoreArray.length() > 0 ? productRestoreArray.toString() : "");
            }
        };

        QueryPurchasesParams queryPurchases = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build();

        m_billingClient.queryPurchasesAsync(queryPurchases, purchasesResponseListener);
    }

    /**
     * Works like RestoreNonConsumable over SUBS purchases, reported as type 2. A failed query is
     * logged as 415 and still answered with an empty string.
     */
    @Override
    protected void RestoreSubscription()
    {
        PurchasesResponseListener purchasesResponseListener = new PurchasesResponseListener()
        {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases)
            {
                JSONArray productRestoreArray = new JSONArray();

                if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                {
                    if(purchases != null && purchases.size() > 0)
                    {
                        for(Purchase purchase : purchases)
                        {
                            try
                            {
                                productRestoreArray.put(RestoreAddProduct(purchase.getProducts().get(0), purchase.getPurchaseToken()));
                            }
                            catch (Exception _exception)
                            {
                                PrineRa.CrashError(getClass().getName(), "RestoreSubscription", "414", _exception.getMessage());
                            }
                        }
                    }
                }
                else
                {
                    PrineRa.CrashError(getClass().getName(), "RestoreSubscription", "415", "_billingResult.getResponseCode() = " + billingResult.getResponseCode());
                }

                YovoPurchase._get().mi_onClientPurchase.OnRestore(2, productRestoreArray.length() > 0 ? productRestoreArray.toString() : "");
            }
        };

        QueryPurchasesParams queryPurchases = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build();

        m_billingClient.queryPurchasesAsync(queryPurchases, purchasesResponseListener);
    }

    /**
     * Maps a Play purchase state to the plugin's codes: PURCHASED gives 0, PENDING gives 2, and
     * UNSPECIFIED_STATE or any unknown value gives 4. HandlePurchase reuses 2 for failed consumes
     * and acknowledges.
     */
    @Override
    protected int GetPurchaseState(int _purchaseState)
    {
        switch (_purchaseState)
        {
            case Purchase.PurchaseState.PENDING:
            {
                return 2;
            }
            case Purchase.PurchaseState.PURCHASED:
            {
                return 0;
            }
            case Purchase.PurchaseState.UNSPECIFIED_STATE:
            default:
            {
                return 4;
            }
        }
    }

    /**
     * Returns true for any code except SERVICE_UNAVAILABLE, BILLING_UNAVAILABLE, DEVELOPER_ERROR
     * and FEATURE_NOT_SUPPORTED. Init passes the result to OnInit as its retry flag, so a
     * SERVICE_DISCONNECTED drop reports true and BILLING_UNAVAILABLE reports false.
     */
    @Override
    protected boolean GetReTry(int _resultCode)
    {
        return (_resultCode != BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE
                && _resultCode != BillingClient.BillingResponseCode.BILLING_UNAVAILABLE
                && _resultCode != BillingClient.BillingResponseCode.DEVELOPER_ERROR
                && _resultCode != BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED);
    }
}
