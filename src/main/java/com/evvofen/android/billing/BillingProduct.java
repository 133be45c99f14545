/*
 * Holds one billing product's details as public fields and, when constructed, derives a numeric
 * price and a currency symbol from them. Because it is Serializable, it can be passed or stored as
 * a whole.
 */
package com.evvofen.android.billing;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.Currency;

public class BillingProduct  implements Serializable
{
    public String id;
    public String type;
    public String price;
    public String priceInMicro;
    public String currency;
    public String title;
    public String descripition;
    public double priceOnly;
    public String currencySymbol = "";

    public BillingProduct(String aId)
    {
        this(aId, null, null, null, null, null, null);
    }
    
    public BillingProduct(String aId, String aType, String aPrice, String aPriceInMicro, String aCurrency, String aTitle, String aDescripition)
    {
        id = aId;
        type = aType;
        price = aPrice;
        priceInMicro = aPriceInMicro;
        currency = aCurrency;
        title = aTitle;
        descripition = aDescripition;
        
        // Micro-units are millionths, so "1990000" gives priceOnly 1.99; a value that is not a
        // whole number leaves priceOnly at 0.
        if(!TextUtils.isEmpty(priceInMicro))
        {
            try { priceOnly = Long.parseLong(priceInMicro) / 1000000D; } catch (Throwable th) {  }
        }
        
        if(!TextUtils.isEmpty(currency))
        {
            try 
            {
                // An unknown code, a failed lookup or a blank symbol all leave the empty default,
                // so currencySymbol is never null.
                currencySymbol = Currency.getInstance(currency).getSymbol();
                if(currencySymbol == null || currencySymbol.trim().length() == 0)
                    currencySymbol = "";
            } 
            catch (Throwable th) {  }
        }
    }
}
