/*
 * Runnable walkthrough that plays the host game: it initialises the plug-in with a Robolectric
 * activity and itself as the callback, creates products named by system properties, buys each
 * listed product, optionally consumes a token, and then restores. Every callback is printed as its
 * name followed by its argument list. The main looper is idled after each buy and after Restore,
 * so results posted there are printed before the next step begins.
 */
package com.prinera.yovoplugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// Plays the host game's part: prints each callback of the plug-in on one line.
// mvn -B -q test -Dtest=YovoPurchaseExample -Dconsumables=gem100 -DnonConsumables=no_ads -Dsubscriptions=vip
@RunWith(RobolectricTestRunner.class)
public class YovoPurchaseExample implements OnClientPurchase
{
    @Test
    public void Run()
    {
        // Init has to come first: it sets the callback that every later step reports to and
        // creates m_purchaseClient, which is null before it.
        YovoPurchase._get().Init(Robolectric.buildActivity(Activity.class).setup().get(), this);

        // An unset property yields an empty array, so creation still runs, just with no products
        // of that kind.
        String[] consumables = GetIds("consumables", "");
        String[] nonConsumables = GetIds("nonConsumables", "");
        String[] subscriptions = GetIds("subscriptions", "");

        YovoPurchase._get().m_purchaseClient.CreateProduct(consumables, nonConsumables, subscriptions);

        // Unless buyConsumable is set, every created consumable is bought; consumables=gem100,gold
        // is joined back to gem100,gold here and split again into both ids.
        for(String idConsumable : GetIds("buyConsumable", String.join(",", consumables)))
        {
            YovoPurchase._get().m_purchaseClient.BuyConsumable(idConsumable);
            // Drains the main looper so the result posted by the purchase flow is delivered and
            // printed before the next buy starts.
            shadowOf(Looper.getMainLooper()).idle();
        }

        for(String idNonConsumable : GetIds("buyNonConsumable", String.join(",", nonConsumables)))
        {
            YovoPurchase._get().m_purchaseClient.BuyNonConsumable(idNonConsumable);
            shadowOf(Looper.getMainLooper()).idle();
        }

        for(String idSubscription : GetIds("buySubscription", String.join(",", subscriptions)))
        {
            // Each subscription is bought with offer index 0.
            YovoPurchase._get().m_purchaseClient.BuySubscription(idSubscription, 0);
            shadowOf(Looper.getMainLooper()).idle();
        }

        // Runs only when a consumeToken property is given; the token is passed with false for
        // alternative billing.
        if(System.getProperty("consumeToken") != null)
        {
            YovoPurchase._get().m_purchaseClient.ProductConsumeClear(System.getProperty("consumeToken"), false);
        }

        YovoPurchase._get().m_purchaseClient.Restore();
        // Lets any restore results posted to the main looper arrive before the test ends.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String[] GetIds(String _property, String _default)
    {
        // For a value of " gem100, ,gold" the split gives three parts, trimming turns them into
        // gem100, an empty part and gold, and the filter keeps only gem100 and gold.
        return Arrays.stream(System.getProperty(_property, _default).split(",")).map(String::trim).filter(id -> !id.isEmpty()).toArray(String[]::new);
    }

    private static void Print(String _callback, Object... _arguments)
    {
        // Arrays.toString prints null as null and an empty string as nothing between commas, e.g.
        // OnBuyShow [0, gem100, , ].
        System.out.println(_callback + " " + Arrays.toString(_arguments));
    }

    @Override
    public void OnInit(boolean _isConnected, boolean _isReTry, int _resultCode)
    {
        Print("OnInit", _isConnected, _isReTry, _resultCode);
    }

    @Override
    public void OnCreateProduct(String _productJson)
    {
        Print("OnCreateProduct", _productJson);
    }

    @Override
    public void OnBuyShow(int _productType, String _idProduct, String _basePlanId, String _offerId)
    {
        Print("OnBuyShow", _productType, _idProduct, _basePlanId, _offerId);
    }

    @Override
    public void OnBuyDone(int _productType, String _orderId, String _idProduct, String _purchaseToken, String _basePlanId, String _offerId, int _purchaseState)
    {
        Print("OnBuyDone", _productType, _orderId, _idProduct, _purchaseToken, _basePlanId, _offerId, _purchaseState);
    }

    @Override
    public void OnBuyAlready(int _productType, String _idProduct)
    {
        Print("OnBuyAlready", _productType, _idProduct);
    }

    @Override
    public void OnBuyFailed(int _productType, String _idProduct, int _resultCode)
    {
        Print("OnBuyFailed", _productType, _idProduct, _resultCode);
    }

    @Override
    public void OnRestore(int _productType, String _productJson)
    {
        Print("OnRestore", _productType, _productJson);
    }
}
