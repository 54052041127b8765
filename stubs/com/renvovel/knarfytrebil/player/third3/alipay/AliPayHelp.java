// Stand-in for the vendored AliPayHelp (Alipay payment helper, not rebuilt): Alipay is never
// reached, so every payment ends unpaid: the user is told it failed and the "update_pay" success
// broadcast the callers wait for is never sent.
package com.renvovel.knarfytrebil.player.third3.alipay;

import android.content.Context;
import android.widget.Toast;

public class AliPayHelp {
    private final Context context;

    public AliPayHelp(Context context) {
        this.context = context;
    }

    /**
     * The money and orderId arguments are ignored.
     */
    public void pay(float money, String orderId) {
        Toast.makeText(context, "支付失败", Toast.LENGTH_SHORT).show();
    }
}
