/*
 * Copies a Play Billing ProductDetails into flat final fields and serializes them to JSON.
 * One-time products take their price from the one-time offer and leave every subscription field
 * empty or zero. Subscriptions read only the first offer and join its tags. They take at most the
 * first two pricing phases, treating the higher-priced one as the main price and the other as the
 * introductory price. toJson writes every field under its own name.
 */
package com.calranor.orion.monetisationcore.product;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleProduct implements IProduct
{
    private final String type;
    private final String sku;
    private final String title;
    private final String description;
    private final String price;
    /**
     * Price in micros, a millionth of the currency unit, so 4990000 means 4.99.
     */
    private final long priceAmountMicros;
    private final String priceCurrencyCode;

    private final String offerToken;
    /**
     * Offer tags joined with commas; empty for one-time products.
     */
    private final String offerTags;
    private final String billingPeriod;
    private final int billingCycleCount;
    private final int recurrenceMode;
    private final String introPrice;
    private final long introPriceAmountMicros;
    private final String introPriceCurrencyCode;
    private final String introBillingPeriod;
    private final int introBillingCycleCount;
    private final int introRecurrenceMode;

    public GoogleProduct(ProductDetails productDetails)
    {
        type = productDetails.getProductType();
        sku = productDetails.getProductId();
        title = productDetails.getTitle();
        description = productDetails.getDescription();

        // Any product type other than INAPP is treated as a subscription. An INAPP product needs
        // non-null one-time offer details, or the calls below throw.
        if (type.equals(BillingClient.ProductType.INAPP))
        {
            price = productDetails.getOneTimePurchaseOfferDetails().getFormattedPrice();
            priceAmountMicros = productDetails.getOneTimePurchaseOfferDetails().getPriceAmountMicros();
            priceCurrencyCode = productDetails.getOneTimePurchaseOfferDetails().getPriceCurrencyCode();

            offerToken = "";
            offerTags = "";
            billingPeriod = "";
            billingCycleCount = 0;
            recurrenceMode = 0;
            introPrice = "";
            introPriceAmountMicros = 0;
            introPriceCurrencyCode = "";
            introBillingPeriod = "";
            introBillingCycleCount = 0;
            introRecurrenceMode = 0;
        }
        else
        {
            //Uses the first subscription offer
            ProductDetails.SubscriptionOfferDetails subscriptionOfferDetails = productDetails.getSubscriptionOfferDetails().get(0);

            StringBuilder tags = new StringBuilder();
            for (String tag : subscriptionOfferDetails.getOfferTags())
            {
                // A comma goes only between tags, so ["a","b"] becomes "a,b" and an empty tag list
                // gives an empty string.
                if (tags.length() > 0)
                {
                    tags.append(",");
                }

                tags.append(tag);
            }
            offerTags = tags.toString();
            offerToken = subscriptionOfferDetails.getOfferToken();

            List<ProductDetails.PricingPhase> pricingPhaseList = subscriptionOfferDetails.getPricingPhases().getPricingPhaseList();

            // The list must hold at least one phase, and a third or later phase is never read.
            ProductDetails.PricingPhase mainPricingPhases = pricingPhaseList.get(0);
            ProductDetails.PricingPhase introPricingPhase = null;

            // With two phases, only the second can become the introductory price before the price
            // comparison below.
            if (pricingPhaseList.size() > 1)
            {
                introPricingPhase = pricingPhaseList.get(1);
                //Invert if introduction phase has higher price than the main payment phase
                if (introPricingPhase.getPriceAmountMicros() > mainPricingPhases.getPriceAmountMicros())
                {
                    // Example: phases priced [0, 4990000] micros swap, so the main price is
                    // 4990000 and the intro is the free phase. Equal prices keep the list order.
                    ProductDetails.PricingPhase temp = mainPricingPhases;
                    mainPricingPhases = introPricingPhase;
                    introPricingPhase = temp;
                }
            }

            price = mainPricingPhases.getFormattedPrice();
            priceAmountMicros = mainPricingPhases.getPriceAmountMicros();
            priceCurrencyCode = mainPricingPhases.getPriceCurrencyCode();
            billingPeriod = mainPricingPhases.getBillingPeriod();
            billingCycleCount = mainPricingPhases.getBillingCycleCount();
            recurrenceMode = mainPricingPhases.getRecurrenceMode();
            // With a single phase, every intro field is empty or zero, matching the one-time
            // product defaults.
            introPrice = introPricingPhase != null ? introPricingPhase.getFormattedPrice() : "";
            introPriceAmountMicros = introPricingPhase != null ? introPricingPhase.getPriceAmountMicros() : 0;
            introPriceCurrencyCode = introPricingPhase != null ? introPricingPhase.getPriceCurrencyCode() : "";
            introBillingPeriod = introPricingPhase != null ? introPricingPhase.getBillingPeriod() : "";
            introBillingCycleCount = introPricingPhase != null ? introPricingPhase.getBillingCycleCount() : 0;
            introRecurrenceMode = introPricingPhase != null ? introPricingPhase.getRecurrenceMode() : 0;
        }
    }

    @Override
    public JSONObject toJson()
    {
        // A new object is built on each call, so changes a caller makes to it do not touch this
        // product.
        JSONObject jsonObject = new JSONObject();
        try
        {
            jsonObject.put("type", type);
            jsonObject.put("sku", sku);
            jsonObject.put("title", title);
            jsonObject.put("description", description);
            jsonObject.put("price", price);
            jsonObject.put("priceAmountMicros", priceAmountMicros);
            jsonObject.put("priceCurrencyCode", priceCurrencyCode);
            jsonObject.put("offerToken", offerToken);
            jsonObject.put("offerTags", offerTags);
            jsonObject.put("billingPeriod", billingPeriod);
            jsonObject.put("billingCycleCount", billingCycleCount);
            jsonObject.put("recurrenceMode", recurrenceMode);
            jsonObject.put("introPrice", introPrice);
            jsonObject.put("introPriceAmountMicros", introPriceAmountMicros);
            jsonObject.put("introPriceCurrencyCode", introPriceCurrencyCode);
            jsonObject.put("introBillingPeriod", introBillingPeriod);
            jsonObject.put("introBillingCycleCount", introBillingCycleCount);
            jsonObject.put("introRecurrenceMode", introRecurrenceMode);
        }
        catch (JSONException e)
        {
            // If a put failed, the stack trace is printed and the partly filled object is still
            // returned.
            e.printStackTrace();
        }
        return jsonObject;
    }
}
