/*
 * Shared state and closing steps of a store billing client: three product lists by type, a
 * countdown of outstanding product creations and the id being bought. Subclasses supply the store
 * calls and call CreateProductFinish as each creation ends; only when the countdown reaches zero
 * are all products of the three lists reported to the host as one JSON string. Restore runs the
 * three restore hooks in type order 0, 1, 2.
 */
package com.prinera.yovoplugin.purchases;

import com.prinera.yovoplugin.PrineRa;
import com.prinera.yovoplugin.YovoPurchase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class PurchaseClient
{
    protected boolean m_isBillingConnected = false;
    /**
     * Must equal the number of CreateProductFinish calls expected in one round: only the call that
     * brings it exactly to zero reports, and a further call drives it below zero and reports
     * nothing.
     */
    protected int m_createProductCount = 0;
    // product type: 0 consumable, 1 non-consumable, 2 subscription
    protected int m_productType = 0;
    protected String m_idProductBuyNow = "";

    protected final List<ProductBase> ml_productConsumable = new ArrayList<>();
    protected final List<ProductBase> ml_productNonConsumable = new ArrayList<>();
    protected final List<ProductBase> ml_productSubscription = new ArrayList<>();

    public abstract void Init();

    public abstract void CreateProduct(String[] _idProductConsumables, String[] _idProductNonConsumables, String[] _idProductSubscriptions);

    public abstract void ProductConsumeClear(String purchaseToken, boolean isAlternativeBilling);

    public abstract void BuyConsumable(String _idConsumable);

    public abstract void BuyNonConsumable(String _idNonConsumable);

    public abstract void BuySubscription(String _idSubscription, int _indexSubOffer);

    protected abstract void RestoreConsumable();

    protected abstract void RestoreNonConsumable();

    protected abstract void RestoreSubscription();

    protected abstract int GetPurchaseState(int _purchaseState);

    protected abstract boolean GetReTry(int _resultCode);

    /**
     * The base versions only empty their list, so a new round starts without the products of an
     * earlier one.
     */
    protected void CreateConsumable(String[] _idProductConsumables)
    {
        ml_productConsumable.clear();
    }

    protected void CreateNonConsumable(String[] _idProductNonConsumables)
    {
        ml_productNonConsumable.clear();
    }

    protected void CreateSubscription(String[] _idProductSubscriptions)
    {
        ml_productSubscription.clear();
    }

    protected void CreateProductFinish()
    {
        m_createProductCount--;

        if(m_createProductCount == 0)
        {
            JSONArray productArray = new JSONArray();

            try
            {
                // List order fixes the JSON order; for gem100, no_ads and vip this gives gem100
                // with productType 0, then no_ads with 1, then vip with 2.
                for(List<ProductBase> productList : Arrays.asList(ml_productConsumable, ml_productNonConsumable, ml_productSubscription))
                {
                    for(ProductBase productBase : productList)
                    {
                        productArray.put(new JSONObject().put("idProduct", productBase.GetIdProduct()).put("productType", productBase.m_productType));
                    }
                }
            }
            catch (JSONException _exception)
            {
                // A failed put ends the loop early, but the host is still called below with
                // whatever the array already held.
                PrineRa.CrashError(getClass().getName(), "CreateProductFinish", "406", _exception.getMessage());
            }

            // An empty array is sent as an empty string rather than as [].
            YovoPurchase._get().mi_onClientPurchase.OnCreateProduct(productArray.length() > 0 ? productArray.toString() : "");
        }
    }

    /**
     * Builds one restore entry, e.g. idProduct no_ads with purchaseToken token-ads.
     */
    protected JSONObject RestoreAddProduct(String _idProduct, String _purchaseToken) throws JSONException
    {
        return new JSONObject().put("idProduct", _idProduct).put("purchaseToken", _purchaseToken);
    }

    public void Restore()
    {
        RestoreConsumable();
        RestoreNonConsumable();
        RestoreSubscription();
    }
}
