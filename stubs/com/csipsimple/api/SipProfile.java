// Stand-in for CSipSimple's SipProfile (a SIP account row, not rebuilt): the fields the app fills
// and their columns in the stand-in DBProvider.
package com.csipsimple.api;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.csipsimple.db.DBProvider;

public class SipProfile {
    public static final Uri ACCOUNT_URI = Uri.parse("content://" + DBProvider.AUTHORITY + "/accounts");
    public static final String FIELD_ID = "id";
    public static final String FIELD_ACTIVE = "active";

    public long id = -1;
    public String display_name;
    public String acc_id;
    public String reg_uri;
    public String[] proxies;
    public String realm;
    public String username;
    public String data;
    public String scheme;
    public int datatype;
    public Integer transport = 0;

    /**
     * The app only asks for a new profile (id -1), so a fresh one is returned.
     */
    public static SipProfile getProfileFromDbId(Context ctxt, long profileId, String[] projection) {
        // The id and projection are ignored here; CSipSimple's SipProfile reads the account row
        // from its provider.
        return new SipProfile();
    }

    public ContentValues getDbContentValues() {
        ContentValues values = new ContentValues();
        values.put(FIELD_ID, id);
        // Every stored profile is active.
        values.put(FIELD_ACTIVE, 1);
        values.put("display_name", display_name);
        values.put("acc_id", acc_id);
        values.put("reg_uri", reg_uri);
        values.put("proxy", proxies == null ? null : TextUtils.join("|", proxies));
        values.put("realm", realm);
        values.put("username", username);
        values.put("data", data);
        values.put("scheme", scheme);
        values.put("datatype", datatype);
        values.put("transport", transport);
        return values;
    }
}
