/*
 * Shows a static legal and privacy policy page whose headings and paragraphs are string resources
 * formatted with the app name, with an up button that simply closes the screen.
 */
package com.calmenia.mbc.gui;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.calmenia.mbc.R;

public class LegalsActivity extends AppCompatActivity
{

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_legals);
        setTitle(R.string.legals);

        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null)
        {
            // DISPLAY_HOME_AS_UP shows the up arrow handled by onSupportNavigateUp, and
            // DISPLAY_SHOW_TITLE keeps the title set just above visible.
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_HOME_AS_UP);
            actionBar.setElevation(2.0f);
        }

        // The layout ids are generic, so each local variable is named after the text it receives.
        TextView tv_privacy_policy_text = findViewById(R.id.textView1);
        TextView tv_policy_title_collect = findViewById(R.id.textView26);
        TextView tv_policy_title_contact = findViewById(R.id.textView28);
        TextView tv_policy_title_share = findViewById(R.id.textView30);
        TextView tv_policy_text_share = findViewById(R.id.textView31);
        TextView tv_policy_title_publish = findViewById(R.id.textView32);
        TextView tv_policy_title_access = findViewById(R.id.textView34);
        TextView tv_policy_title_email = findViewById(R.id.textView36);
        TextView tv_policy_text_email = findViewById(R.id.textView37);

        // Each resource has a placeholder filled with R.string.app_name, so renaming the app only
        // needs that one string changed.
        tv_privacy_policy_text.setText(getString(R.string.legals_privacy_policy_text, getString(R.string.app_name)));
        tv_policy_title_collect.setText(getString(R.string.legals_collect_title, getString(R.string.app_name)));
        tv_policy_title_contact.setText(getString(R.string.legals_contact_title, getString(R.string.app_name)));
        tv_policy_title_share.setText(getString(R.string.legals_share_title, getString(R.string.app_name)));
        tv_policy_text_share.setText(getString(R.string.legals_share_text, getString(R.string.app_name)));
        tv_policy_title_publish.setText(getString(R.string.legals_publish_title, getString(R.string.app_name)));
        tv_policy_title_access.setText(getString(R.string.legals_access_title, getString(R.string.app_name)));
        tv_policy_title_email.setText(getString(R.string.legals_email_title, getString(R.string.app_name)));
        tv_policy_text_email.setText(getString(R.string.legals_email_text, getString(R.string.app_name)));
    }

    @Override
    public boolean onSupportNavigateUp()
    {
        // Calling finish rather than navigating to a declared parent returns to whichever screen
        // opened this one.
        finish();
        return true;
    }

}
