/*
 * Receives the SMS pay library's result; only success reaches SmsPayManager.onPayResult, and both
 * outcomes print a log line.
 */
import com.downjoy.j2me.smspack.views.PayedCallback;

class PaymentCallback
implements PayedCallback {
    public void callback(boolean paySuccess) {
        if (paySuccess) {
            SmsPayManager.getInstance().onPayResult(paySuccess);
            System.out.println("callback-----\u652f\u4ed8\u6210\u529f");
        } else {
            System.out.println("callback-----\u672a\u5b8c\u6210\u652f\u4ed8");
        }
    }
}
