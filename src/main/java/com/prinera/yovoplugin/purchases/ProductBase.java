/*
 * Common product record of an id and a type code, both filled in by subclasses such as
 * ProductGoogle.
 */
package com.prinera.yovoplugin.purchases;

public class ProductBase
{
    // product type: 0 consumable, 1 non-consumable, 2 subscription
    protected String m_idProduct = "";
    protected int m_productType = 0;

    public String GetIdProduct()
    {
        return m_idProduct;
    }
}
