/*
 * Formats the prices stored on issues and products and refreshes those prices from the in-app
 * billing service. Each formatting method returns the stored string as it is when it starts or
 * ends with a non-digit, and otherwise appends a space and the default locale's currency symbol.
 * Each update method asks the in-app manager for item data on a set of SKUs and, in the callback,
 * copies each returned price onto the matching product or issue held by KioskKitController and
 * saves it. One shared instance comes from getInstance.
 */
package com.ralvavan.dp.kioskkit;

import android.content.Context;
import android.text.TextUtils;

import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Product;
import com.ralvavan.inapp.InAppManager;
import com.ralvavan.inapp.InAppManagerFactory;
import com.ralvavan.inapp.model.ItemData;
import com.ralvavan.utils.StringUtils;

import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class KioskKitProductController {

    /**
     * Created on the first getInstance call and reused after that, with no locking around the
     * check.
     */
    private static KioskKitProductController _instance = null;
    /**
     * Returned when the stored price is null or empty, so callers get a string rather than null.
     */
    private static final String UNDEFINED_PRICE_STRING = "";

    public static KioskKitProductController getInstance() {
        if (_instance == null)
            _instance = new KioskKitProductController();
        return _instance;
    }

    public String getFormatedPriceForIssue(Context c, Issue issue) {
        String price = issue.getPrice();
        String formattedPrice = UNDEFINED_PRICE_STRING;
        // Under Locale.US, "4.99" becomes "4.99 $", while a price already carrying a symbol, such
        // as "$4.99", is returned unchanged.
        if (!StringUtils.isNullOrEmpty(price)) {
            // When the price string is not formatted we need to append the currency symbol 
            if (price.length() >= 1 && TextUtils.isDigitsOnly(price.substring(price.length() - 1, price.length()))
                    && TextUtils.isDigitsOnly(price.substring(0, 1))) {
                // Both ends must be digits, as for products: "$4.99" is returned as it is.
                try {
                    formattedPrice = price + " ";
                    // Currency.getInstance throws for a default locale with no country currency;
                    // formattedPrice then keeps the price plus a trailing space assigned just
                    // above.
                    formattedPrice = formattedPrice + Currency.getInstance(Locale.getDefault()).getSymbol(Locale.getDefault());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                formattedPrice = price;
            }
        }
        return formattedPrice;
    }
    
    public String getFormatedPriceForProduct(Context c, Product p) {
        String price = p.getPrice();
        String formattedPrice = UNDEFINED_PRICE_STRING;
        if (!StringUtils.isNullOrEmpty(price)) {
            // Guards the substring calls below, which need at least one character.
            boolean isValidString = (price.length() >= 1);
            
            // A price without symbol starts and ends with a digit
            if (isValidString) {
                // The last character is checked first, then the first; "4.99" passes both checks,
                // while "4.99€" fails here and is shown as stored.
                isValidString = isValidString && TextUtils.isDigitsOnly(price.substring(price.length() - 1, price.length()));
                isValidString = isValidString && TextUtils.isDigitsOnly(price.substring(0, 1));
            }
            
            // When the price string is not formatted we need to append the currency symbol 
            if (isValidString) {
                try {
                    formattedPrice = price + " ";
                    // If this throws, the result is the price with a trailing space and no symbol,
                    // because the previous line has already run.
                    formattedPrice = formattedPrice + Currency.getInstance(Locale.getDefault()).getSymbol(Locale.getDefault());
                } catch (Exception e) {
                    // Do Nothing, purposedly left empty
                }
            } else {
                formattedPrice = price;
            }
        }
        return formattedPrice;
    }
    
    public void updateDataForProducts(final Context c, Set<String> listOfSkus) {
        InAppManager inAppManager = InAppManagerFactory.getInstance().getInAppManager(c);
        // With no manager, or no item-data support, nothing is requested and the stored prices
        // stay as they are.
        if (inAppManager != null && inAppManager.isItemDataSupported()) {
            inAppManager.requestItemData(listOfSkus, new InAppManager.InAppBillingItemDatasListener() {
                
                @Override
                public void onItemDataReceived(List<ItemData> itemDatas) {
                    for (int i = 0; i < itemDatas.size(); i++) {
                        ItemData item = itemDatas.get(i);
                        // Returned items whose SKU matches no stored product are skipped, and each
                        // matching product is saved on its own.
                        Product p = KioskKitController.getInstance(c).getProductWithSku(item.getSku());
                        if (p != null) {
                            // Update price
                            p.setPrice(item.getPrice());
                            KioskKitController.getInstance(c).saveProduct(p);
                        }
                    }
                }
            });

        }
    }
    
    public void updateDataForIssues(final Context c, final Set<String> listOfSkus) {
        InAppManager inAppManager = InAppManagerFactory.getInstance().getInAppManager(c);
        if (inAppManager != null && inAppManager.isItemDataSupported()) {
            inAppManager.requestItemData(listOfSkus, new InAppManager.InAppBillingItemDatasListener() {
                
                @Override
                public void onItemDataReceived(List<ItemData> itemDatas) {
                    // Loop on the inApp items datas and create a HashMap with key as SKU & price as value 
                    Map<String, String> itemsSkuPrice = new HashMap<String, String>();
                    // Null items and items without a SKU are skipped; if a SKU appears twice, the
                    // later price overwrites the earlier one.
                    for (int i = 0; i < itemDatas.size(); i++) {
                        ItemData item = itemDatas.get(i);
                        if (item != null && item.getSku() != null) {
                            itemsSkuPrice.put(item.getSku(), item.getPrice());
                        }
                    }
                    
                    // Fetch the issues and update price
                    List<Issue> issues = KioskKitController.getInstance(c).getIssuesWithSkus(listOfSkus);
                    // Only issues whose price was changed are collected here, so that they can all
                    // be saved in one call at the end.
                    List<Issue> issuesToSave = new ArrayList<Issue>();
                    if (issues.size() > 0) {
                        for (Issue issue : issues) {
                            if (issue != null && issue.getSku() != null) {
                                String itemPrice = itemsSkuPrice.get(issue.getSku());
                                // Issues whose SKU got no price back keep their old price and are
                                // left out of the save.
                                if (itemPrice != null) {
                                    // Update price
                                    issue.setPrice(itemPrice);
                                    // The list passed to saveIssues may be empty when no issue
                                    // matched a returned price.
                                    issuesToSave.add(issue);
                                }
                            }
                        }
                    }
                    // Save it
                    KioskKitController.getInstance(c).saveIssues(issuesToSave);
                }
            });
        }
    }
}
