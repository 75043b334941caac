/*
 * Product record backed by the billing library's ProductDetails, from which SetProduct takes the
 * product id.
 */
package com.prinera.yovoplugin.purchases;

import com.android.billingclient.api.ProductDetails;

public class ProductGoogle extends ProductBase
{
    private ProductDetails m_productDetails = null;

    /**
     * Returns this so the call can be chained; a null _productDetails throws, because its product
     * id is read at once.
     */
    public ProductGoogle SetProduct(ProductDetails _productDetails, int _productType)
    {
        m_productDetails = _productDetails;
        m_idProduct = _productDetails.getProductId();
        m_productType = _productType;

        return this;
    }

    public ProductDetails GetProductDetails()
    {
        return m_productDetails;
    }
}
