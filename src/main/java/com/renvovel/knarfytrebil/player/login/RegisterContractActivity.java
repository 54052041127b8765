/*
 * Displays one of three legal texts, choosing the title and body string resources from a string
 * extra, with a back button that closes the screen.
 */
package com.renvovel.knarfytrebil.player.login;

import android.os.Bundle;
import android.widget.TextView;

import com.renvovel.knarfytrebil.player.R;
import com.renvovel.knarfytrebil.player.base.BaseActivity;

/**
 * Shows one of the app's texts, picked by the "PRIVACY_SERVICE" extra: "privacy" the privacy
 * policy, "complain" the complaint and report rules, anything else (or none) the service
 * agreement.
 */
public class RegisterContractActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_contract);
        findViewById(R.id.backImage).setOnClickListener(v -> finish());
        TextView title = findViewById(R.id.tv_title);
        TextView content = findViewById(R.id.tv_contract);

        // Null when the extra is absent. The comparisons below then all fail, and the service
        // agreement is shown.
        String which = getIntent().getStringExtra("PRIVACY_SERVICE");
        // Calling equals on the constant avoids a NullPointerException when the extra is missing.
        if ("privacy".equals(which)) {
            title.setText(R.string.contract_privacy_title);
            content.setText(R.string.contract_privacy_text);
        } else if ("complain".equals(which)) {
            title.setText(R.string.contract_complain_title);
            content.setText(R.string.contract_complain_text);
        } else {
            title.setText(R.string.contract_service_title);
            content.setText(R.string.contract_service_text);
        }
    }
}
