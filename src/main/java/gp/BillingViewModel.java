package gp;

import android.app.Activity;
import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;

import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.List;

import billing.PurchaseManager;

/**
 * The user's paid purchases, as LiveData. purchases changes on every report, paid or not;
 * subscriptionSku and purchaseToken change only when the VIP subscription is among them. Asks
 * again each time its lifecycle owner resumes.
 */
public class BillingViewModel extends AndroidViewModel implements DefaultLifecycleObserver, PurchaseManager.PurchaseListener {
    public final MutableLiveData<List<Purchase2>> purchases = new MutableLiveData<>();
    public final MutableLiveData<String> subscriptionSku = new MutableLiveData<>();
    public final MutableLiveData<String> purchaseToken = new MutableLiveData<>();
    private final PurchaseManager purchaseManager;

    public BillingViewModel(@NonNull Application application) {
        super(application);
        purchaseManager = new PurchaseManager(application, this);
    }

    @Override
    public void onPurchasesUpdated(List<Purchase> paid) {
        List<Purchase2> list = new ArrayList<>();
        for (Purchase purchase : paid)
            list.add(new Purchase2(purchase.getSku(), purchase.getPurchaseToken()));
        purchases.setValue(list);
        for (Purchase2 purchase : list) {
            if (PurchaseManager.SKU.equals(purchase.sku)) {
                subscriptionSku.setValue(purchase.sku);
                purchaseToken.setValue(purchase.purchaseToken);
            }
        }
    }

    @Override
    public void onResume(@NonNull LifecycleOwner owner) {
        purchaseManager.queryPurchases();
    }

    /** @return the billing response code */
    public int purchase(Activity activity) {
        return purchaseManager.purchase(activity);
    }

    @Override
    protected void onCleared() {
        purchaseManager.release();
    }
}
