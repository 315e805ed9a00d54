/* Stand-in for the UnionPay SDK (not served by any registry here): only the members this app calls. */
package com.unionpay;

import android.os.Bundle;

/**
 * Answer of UPPayAssistEx.getSEPayInfo about the device's secure-element pay.
 */
public interface UPQuerySEPayInfoCallback {

    void onError(String seName, String seType, String errorCode, String errorDesc);

    void onResult(String seName, String seType, int cardNumbers, Bundle extraInfo);
}
