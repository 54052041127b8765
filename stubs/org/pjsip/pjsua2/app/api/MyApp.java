// Stand-in for the pjsua2 sample app's MyApp (SIP library setup and accounts, not rebuilt): no
// network; the endpoint and accounts are the stand-ins in org.pjsip.pjsua2.
package org.pjsip.pjsua2.app.api;

import org.pjsip.pjsua2.AccountConfig;
import org.pjsip.pjsua2.Endpoint;

import java.util.ArrayList;

public class MyApp {
    public static Endpoint ep = null;
    public static MyAppObserver observer;
    public ArrayList<MyAccount> accList = new ArrayList<>();

    public void init(MyAppObserver obs, String appDir) {
        observer = obs;
        // appDir is ignored: no config file is read and no SIP transport is started.
        ep = new Endpoint();
    }

    public MyAccount addAcc(AccountConfig cfg) {
        MyAccount account = new MyAccount(cfg);
        account.modify(cfg);
        accList.add(account);
        return account;
    }

    /**
     * Ends every call and drops the accounts; callbacks still pending go nowhere.
     */
    public void deinit() {
        if (ep != null) {
            ep.hangupAllCalls();
        }
        ep = null;
        observer = null;
        accList.clear();
    }
}
