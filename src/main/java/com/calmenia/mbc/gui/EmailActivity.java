/*
 * Prepares and sends an email from one screen. onCreate reads the recipient, text, payment
 * reference and email type from the intent and looks up matching orders in Session._all_orders to
 * build order descriptions. It then fills the title, recipient and message fields from a template
 * chosen by the email type. The user can edit these fields; the send menu item passes them to the
 * SendEmail singleton, and onSendEmailDone closes the screen once sending succeeds.
 */
package com.calmenia.mbc.gui;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.calmenia.mbc.R;
import com.calmenia.mbc.data.Order;
import com.calmenia.mbc.task.sendEmail.SendEmail;
import com.calmenia.mbc.utils.UtilsApp;
import com.calmenia.mbc.utils.UtilsDate;

public class EmailActivity extends AppCompatActivity implements SendEmail.SendEmailObservable {

    /**
     * Editable fields whose current text is read at send time, so the user's edits replace the
     * prefilled template.
     */
    private EditText edt_title, edt_message, edt_sendto;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_email);
        setTitle(R.string.app_name);

        // Any of these extras may be absent and come back null. A null type leaves every field as
        // the layout defines it.
        String sPaypalRef = getIntent().getStringExtra("EXTRA_MGG_PAYPAL_REF");
        String sEmailAddress = getIntent().getStringExtra("EXTRA_MGG_EMAIL");
        String sContent = getIntent().getStringExtra("EXTRA_MGG_TITLE");
        String sTypeEmail = getIntent().getStringExtra("EXTRA_MGG_EMAIL_TYPE");

        // A NullPointerException while styling the action bar is swallowed so the screen still
        // opens.
        try {
            ActionBar supportActionBar = getSupportActionBar();
            if (supportActionBar != null) {
                supportActionBar.setDisplayHomeAsUpEnabled(true);
                supportActionBar.setHomeButtonEnabled(true);
                supportActionBar.setElevation(2);
                UtilsApp.setSubTitle(supportActionBar);
            }
        } catch (NullPointerException e) {
        }

        edt_title = findViewById(R.id.edt_title);
        edt_message = findViewById(R.id.edt_message);
        edt_sendto = findViewById(R.id.edt_sendto);
        TextView tvSendTo = findViewById(R.id.tv_sendto);
        TextView tv_title_email = findViewById(R.id.tv_title_email);

        String sName = "";
        String sCommandDate = "";
        // Two descriptions are built: the command one for every matching order, and the download
        // one only for matches whose download link is empty. The email type below decides which
        // one goes into the message.
        StringBuilder sbCommandDescription = new StringBuilder();
        StringBuilder sbDownloadDescription = new StringBuilder();

        if (sPaypalRef != null && !sPaypalRef.isEmpty()) {

            // Every order whose payment reference matches adds to both builders. If several orders
            // match, the last one's name and date win.
            for (Order order : Session._all_orders) {

                if (order.sPaypalRef.equals(sPaypalRef)) {

                    sName = order.sName;
                    // The payment date goes from yyyy-MM-dd to a spelled-out weekday, day, month
                    // and year.
                    sCommandDate = UtilsDate.timeStampConverter(order.sDatePayment, "yyyy-MM-dd", "EEEE d MMM yyyy");

                    // A gift order puts the item count on its own line and adds a gift line;
                    // otherwise the item count ends the block.
                    if (order.sGift.equals("Y")) {
                        sbCommandDescription.append(getString(R.string.email_content_single, order.sDescription));
                        sbCommandDescription.append(getString(R.string.email_content_single,
                                getString(R.string.nb_item_no_end_line, order.nNbItem)));
                        sbCommandDescription.append(getString(R.string.email_content, getString(R.string.with_gift_included)));
                    } else {
                        sbCommandDescription.append(getString(R.string.email_content_single, order.sDescription));
                        sbCommandDescription.append(getString(R.string.email_content, getString(R.string.nb_item_end_line, order.nNbItem)));
                    }
                    if (order.sDownloadLink.isEmpty()) {
                        if (order.sGift.equals("Y")) {
                            sbDownloadDescription.append(getString(R.string.email_content_single, order.sDescription));
                            sbDownloadDescription.append(getString(R.string.email_content_single,
                                    getString(R.string.nb_item_no_end_line, order.nNbItem)));
                            sbDownloadDescription.append(getString(R.string.email_content, getString(R.string.with_gift_included)));
                        } else {
                            sbDownloadDescription.append(getString(R.string.email_content_single, order.sDescription));
                            sbDownloadDescription.append(getString(R.string.email_content, getString(R.string.nb_item_end_line, order.nNbItem)));
                        }
                    }
                }
            }
        }

        if (sTypeEmail != null) {

            StringBuilder sbContent = new StringBuilder();
            // The recipient comes from the extra for every type; USER_CONTACT then overwrites it
            // with the account's email.
            edt_sendto.setText(sEmailAddress);

            switch (sTypeEmail) {

                // Uses the passed text as the body, the app name as the title and signature, and
                // hides the heading.
                case "CONTACT_NO_COMMAND":
                    sbContent.append(sContent);
                    edt_title.setText(getString(R.string.app_name));
                    tv_title_email.setVisibility(View.GONE);
                    sbContent.append(getString(R.string.email_signature, getString(R.string.app_name)));
                    break;

                // Hides the recipient views but still fills edt_sendto, because the send action
                // reads the address from it. The signature is the account's full name.
                case "USER_CONTACT":
                    tv_title_email.setVisibility(View.GONE);
                    tvSendTo.setVisibility(View.GONE);
                    edt_sendto.setVisibility(View.GONE);
                    edt_sendto.setText(Session._account.sEmail);
                    edt_title.setText(getString(R.string.your_command_user_contact, getString(R.string.app_name)));

                    sbContent.append(getString(R.string.hello_for_user_contact, sCommandDate));
                    sbContent.append(sbCommandDescription);
                    sbContent.append(getString(R.string.email_paypal_ref, sPaypalRef));
                    sbContent.append(getString(R.string.email_signature, Session._account.sFirstName + " " + Session._account.sFamilyName));
                    break;

                // The order-based types greet the customer by order name, add a description, the
                // payment reference and an app signature, and show the passed text as the heading.
                // AVAILABLE_AT_STORE and SEND use the download description; CONTACT and CANCEL use
                // the command one.
                case "CONTACT":
                    sbContent.append(getString(R.string.hello_for_contact, sName));
                    edt_title.setText(getString(R.string.your_command_contact, getString(R.string.app_name)));

                    sbContent.append(sbCommandDescription);
                    sbContent.append(getString(R.string.email_paypal_ref, sPaypalRef));
                    sbContent.append(getString(R.string.email_signature, getString(R.string.app_name)));
                    tv_title_email.setText(sContent);
                    break;

                case "AVAILABLE_AT_STORE":
                    // The store name and address come from Session.
                    sbContent.append(getString(R.string.hello_your_command_at_store, sName, Session._sStoreName, Session._sStoreAddress));
                    edt_title.setText(getString(R.string.your_command_at_store, getString(R.string.app_name)));

                    sbContent.append(sbDownloadDescription);
                    sbContent.append(getString(R.string.email_paypal_ref, sPaypalRef));
                    sbContent.append(getString(R.string.email_signature, getString(R.string.app_name)));
                    tv_title_email.setText(sContent);
                    break;

                case "SEND":
                    sbContent.append(getString(R.string.hello_your_command_is_sent, sName));
                    edt_title.setText(getString(R.string.your_command_is_sent, getString(R.string.app_name)));

                    sbContent.append(sbDownloadDescription);
                    sbContent.append(getString(R.string.email_paypal_ref, sPaypalRef));
                    sbContent.append(getString(R.string.email_signature, getString(R.string.app_name)));
                    tv_title_email.setText(sContent);
                    break;

                case "CANCEL":
                    sbContent.append(getString(R.string.hello_your_command_is_cancelled, sName));
                    edt_title.setText(getString(R.string.your_command_is_cancelled, getString(R.string.app_name)));

                    sbContent.append(sbCommandDescription);
                    sbContent.append(getString(R.string.email_paypal_ref, sPaypalRef));
                    sbContent.append(getString(R.string.email_signature, getString(R.string.app_name)));
                    tv_title_email.setText(sContent);
                    break;
            }
            // A type that matches no case leaves the builder empty, so the message is set to an
            // empty string.
            edt_message.setText(sbContent.toString());
        }
    }

    @Override
    public boolean onSupportNavigateUp() {

        // Up navigation only finishes this screen and returns to whatever is below it.
        finish();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.menu_send) {

            String sTitle = edt_title.getText().toString();
            // Line breaks become <BR> tags, so a message with the lines Hello and Bye is sent as
            // Hello<BR>Bye.
            String sMessage = edt_message.getText().toString().replace("\n", "<BR>");
            String sSendTo = edt_sendto.getText().toString();
            SendEmail.getInstance().startTask(sSendTo, sTitle, sMessage);
            // The observer is attached right after the start so the result comes back to
            // onSendEmailDone.
            SendEmail.getInstance().setObserver(this);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.admin_send_email_actions, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onSendEmailDone(boolean bSucceeded) {
        // A failed send shows nothing and leaves the screen open with the fields as entered.
        if (bSucceeded) {
            Toast.makeText(this, getString(R.string.email_sent), Toast.LENGTH_LONG).show();
            finish();
        }
    }
}
