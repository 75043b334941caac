package com.prinera.yovoplugin;

// Implemented by the host game and handed in through YovoPurchase.Init.
// product type: 0 consumable, 1 non-consumable, 2 subscription
public interface OnClientPurchase
{
    void OnInit(boolean _isConnected, boolean _isReTry, int _resultCode);

    void OnCreateProduct(String _productJson);

    void OnBuyShow(int _productType, String _idProduct, String _basePlanId, String _offerId);

    void OnBuyDone(int _productType, String _orderId, String _idProduct, String _purchaseToken, String _basePlanId, String _offerId, int _purchaseState);

    void OnBuyAlready(int _productType, String _idProduct);

    void OnBuyFailed(int _productType, String _idProduct, int _resultCode);

    void OnRestore(int _productType, String _productJson);
}
