/*
 * Process-wide entry point: Init records the activity in DevInfo, keeps the host's callback, then
 * builds and starts a Google billing client that callers reach through m_purchaseClient
 * afterwards.
 */
package com.prinera.yovoplugin;

import android.app.Activity;

import com.prinera.yovoplugin.core.DevInfo;
import com.prinera.yovoplugin.purchases.PurchaseClient;
import com.prinera.yovoplugin.purchases.PurchaseClientGoogle;

public class YovoPurchase
{
    private static final YovoPurchase m_instance = new YovoPurchase();

    /**
     * Null until Init runs; PurchaseClient reports straight through it, so any report made before
     * Init would fail.
     */
    public OnClientPurchase mi_onClientPurchase = null;

    public PurchaseClient m_purchaseClient = null;

    public static YovoPurchase _get()
    {
        return m_instance;
    }

    public void Init(Activity _activity, OnClientPurchase _onClientPurchase)
    {
        DevInfo._get().Init(_activity);

        mi_onClientPurchase = _onClientPurchase;

        m_purchaseClient = new PurchaseClientGoogle();

        m_purchaseClient.Init();
    }
}
