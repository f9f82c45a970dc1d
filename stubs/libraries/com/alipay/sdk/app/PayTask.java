// Stand-in for the payment SDK's PayTask (billing). It takes no payment: payV2 answers at once and
// always unpaid (resultStatus "6001"), in a map the caller may add to. Nothing in the main code can
// make it answer paid; only a test may, with a Robolectric shadow under src/test
// (@Implements(PayTask.class) with an @Implementation payV2, listed in @Config(shadows = ...)).
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {

    public PayTask(Activity activity) {
    }

    public Map<String, String> payV2(String orderInfo, boolean showPayLoading) {
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", "6001");
        result.put("memo", "支付未完成");
        result.put("result", "");
        return result;
    }
}
