/*
 * Drives the navigation drawer: it shows sign-in or account options, the user's name, avatar and
 * vouchers from the shared Session state, and routes each drawer tap to another screen or action.
 * onCreateView wires the clickable views to the single onClick and sets a first visibility from
 * the stored email. onResume then rebuilds the view through updateView from Session._account,
 * Session._vouchers and the admin lock. Logging out and a successful account removal both clear
 * the same Session collections and reset the views to the signed-out state. Account removal runs
 * through the RemoveAccount singleton, which reports back through onRemoveAccountDone.
 */
package com.calmenia.mbc.gui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.calmenia.mbc.R;
import com.calmenia.mbc.civ.CircleImageView;
import com.calmenia.mbc.data.Account;
import com.calmenia.mbc.data.Voucher;
import com.calmenia.mbc.task.removeAccount.RemoveAccount;
import com.calmenia.mbc.utils.UtilsApp;
import com.calmenia.mbc.utils.UtilsDate;
import com.calmenia.mbc.utils.UtilsWeb;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.util.Objects;

public class DrawerFragment extends Fragment implements View.OnClickListener, RemoveAccount.RemoveAccountObservable {

    /**
     * Views looked up once in onCreateView, then switched between the signed-in and signed-out
     * layouts by updateView, onClick and onRemoveAccountDone.
     */
    private TextView tv_connexion, tv_deconnexion, tv_email, tv_name, tv_remove_account,
            tv_your_commands, tv_catalogue_pdf, tv_thumbnail_size, tv_your_voucher;
    private LinearLayout linearlayout_connected_account;
    /**
     * Voucher summary that updateView rebuilds from scratch whenever Session has vouchers, so text
     * never piles up across resumes. It survives recreation through onSaveInstanceState under the
     * key "sAllVouchers".
     */
    private StringBuilder sAllVouchers;
    private CircleImageView civ_avatar;
    /**
     * Looked up from the host activity only when the drawer must be closed after logout or account
     * removal.
     */
    private DrawerLayout mDrawerLayout;


    /**
     * Fragments need a public no-argument constructor so the system can recreate them, for example
     * after a configuration change.
     */
    public DrawerFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.drawer, container, false);

        // get views
        TextView tvLegals = v.findViewById(R.id.tv_legals);
        LinearLayout linearlayout_user_account = v.findViewById(R.id.linearlayout_user_account);
        linearlayout_connected_account = v.findViewById(R.id.linearlayout_connected_account);

        tv_deconnexion = v.findViewById(R.id.tv_deconnexion);
        tv_connexion = v.findViewById(R.id.tv_connexion);
        tv_remove_account = v.findViewById(R.id.tv_remove_account);
        tv_your_commands = v.findViewById(R.id.tv_your_commands);
        tv_catalogue_pdf = v.findViewById(R.id.tv_catalogue_pdf);
        tv_thumbnail_size = v.findViewById(R.id.tv_thumbnail_size);
        tv_your_voucher = v.findViewById(R.id.tv_your_voucher);

        TextView tvAbout = v.findViewById(R.id.tv_about);
        TextView tvCgv = v.findViewById(R.id.tv_cgv);

        tv_email = v.findViewById(R.id.tv_email);
        tv_name = v.findViewById(R.id.tv_name);
        civ_avatar = v.findViewById(R.id.civ_avatar);

        sAllVouchers = new StringBuilder();

        // Every listener points to this fragment, and onClick tells them apart by view id. That is
        // why linearlayout_user_account and civ_avatar lead to the same action.
        tvLegals.setOnClickListener(this);
        linearlayout_user_account.setOnClickListener(this);
        tv_deconnexion.setOnClickListener(this);
        tv_remove_account.setOnClickListener(this);
        tv_your_commands.setOnClickListener(this);
        tv_your_voucher.setOnClickListener(this);
        tv_catalogue_pdf.setOnClickListener(this);
        tv_thumbnail_size.setOnClickListener(this);

        tvAbout.setOnClickListener(this);
        civ_avatar.setOnClickListener(this);

        tvCgv.setOnClickListener(this);


        // This first visibility depends only on whether a stored email exists. updateView in
        // onResume later recomputes it from the account object and its activation flag, so a
        // stored email with an inactive account still ends up signed out.
        if (Session.getEmail().isEmpty()) {
            tv_connexion.setVisibility(View.VISIBLE);
            tv_deconnexion.setVisibility(View.GONE);
            linearlayout_connected_account.setVisibility(View.GONE);
            tv_your_commands.setVisibility(View.GONE);
            tv_your_voucher.setVisibility(View.GONE);
            tv_remove_account.setVisibility(View.GONE);
        } else {
            tv_connexion.setVisibility(View.GONE);
            tv_deconnexion.setVisibility(View.VISIBLE);
            linearlayout_connected_account.setVisibility(View.VISIBLE);
            tv_your_commands.setVisibility(View.VISIBLE);
            tv_your_voucher.setVisibility(View.VISIBLE);
            tv_remove_account.setVisibility(View.VISIBLE);
        }

        // On recreation the voucher text saved in onSaveInstanceState replaces the empty builder
        // created above.
        if (savedInstanceState != null) {
            sAllVouchers = new StringBuilder();
            sAllVouchers.append(savedInstanceState.getString("sAllVouchers"));
        }
        return v;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with the restore in onCreateView; the key must be the same on both sides.
        outState.putString("sAllVouchers", sAllVouchers.toString());
    }

    @Override
    public void onResume() {

        super.onResume();

        // If a removal started before this fragment was recreated is still running, the observer
        // is pointed at this instance so the result reaches live views.
        if (RemoveAccount.getInstance().isInProgress())
            RemoveAccount.getInstance().setObserver(this);
        // Runs on every resume, so sign-in state changed on other screens such as the login screen
        // shows when the drawer returns.
        updateView();
    }

    private void updateView() {

        String url;

        // An account that exists but is not activated is treated exactly like no account.
        if (Session._account == null || !Session._account.isActivated()) {
            tv_connexion.setVisibility(View.VISIBLE);
            tv_deconnexion.setVisibility(View.GONE);
            linearlayout_connected_account.setVisibility(View.GONE);
            tv_your_commands.setVisibility(View.GONE);
            tv_your_voucher.setVisibility(View.GONE);
            tv_remove_account.setVisibility(View.GONE);
            tv_catalogue_pdf.setVisibility(View.VISIBLE);
            tv_thumbnail_size.setVisibility(View.VISIBLE);
        } else {

            // get email and first&&family name
            tv_email.setText(Session.getEmail());
            // The name line shows only when both first and family names are non-empty; if either
            // is missing, the line is hidden.
            if (!Session._account.sFirstName.isEmpty() && !Session._account.sFamilyName.isEmpty()) {
                String sFullName = Session._account.sFirstName + " " + Session._account.sFamilyName;
                tv_name.setText(sFullName);
                tv_name.setVisibility(View.VISIBLE);
            } else
                tv_name.setVisibility(View.GONE);
            // get avatar
            url = getString(R.string.http_avatar_folder) + Session.getEmail() + ".jpg";
            // Both Picasso caches are bypassed so an avatar replaced at the same email-based URL
            // is fetched again. no_avatar shows while the image loads and on any load error, such
            // as when no file exists for this email.
            Picasso.get().load(url).memoryPolicy(MemoryPolicy.NO_CACHE).networkPolicy(NetworkPolicy.NO_CACHE)
                    .placeholder(R.drawable.no_avatar).error(R.drawable.no_avatar).into(civ_avatar);

            // vouchers
            if (Session._vouchers != null && Session._vouchers.size() > 0) {
                sAllVouchers = new StringBuilder();
                for (Voucher voucher : Session._vouchers) {
                    String sDate = UtilsDate.timeStampConverter(voucher.sDate, "yyyy-MM-dd", "dd MMM yyyy");
                    // Only the types AMOUNT and PERCENTAGE add text, and any other type is
                    // skipped. AMOUNT is formatted as a price in the session's default currency.
                    if (voucher.sType.equals("AMOUNT"))
                        sAllVouchers.append(getString(R.string.voucher_description,
                                UtilsApp.formatPrice(voucher.sValue, Session._sDefaultCurrency), sDate));
                    else if (voucher.sType.equals("PERCENTAGE")) {
                        // Comma decimals are turned into dots before parsing, so a value of "12,5"
                        // becomes 12.5. A value that still isn't a number throws
                        // NumberFormatException.
                        double dValue = Double.parseDouble(voucher.sValue.replace(",", "."));
                        sAllVouchers.append(getString(R.string.voucher_description_percent,
                                dValue, getString(R.string.voucher_percent), sDate));
                    }
                }
                // drop the trailing separator
                tv_your_voucher.setText(getString(R.string.your_voucher, sAllVouchers.substring(0, sAllVouchers.length() - 2)));
            }

            tv_connexion.setVisibility(View.GONE);
            tv_deconnexion.setVisibility(View.VISIBLE);
            linearlayout_connected_account.setVisibility(View.VISIBLE);
            tv_your_commands.setVisibility(View.VISIBLE);
            tv_remove_account.setVisibility(View.VISIBLE);
            tv_catalogue_pdf.setVisibility(View.VISIBLE);
            tv_thumbnail_size.setVisibility(View.VISIBLE);

            // A null voucher list keeps the line visible; only an empty, non-null list hides it.
            if (Session._vouchers != null && Session._vouchers.size() == 0)
                tv_your_voucher.setVisibility(View.GONE);
            else
                tv_your_voucher.setVisibility(View.VISIBLE);
        }

        // Lock options for admin
        if (Session._bLockAdmin) {
            // Runs after either branch above and overrides it, hiding the account, voucher,
            // catalogue and thumbnail items. tv_deconnexion is not changed here, so a signed-in
            // admin keeps the logout entry.
            tv_connexion.setVisibility(View.GONE);
            linearlayout_connected_account.setVisibility(View.GONE);
            tv_your_commands.setVisibility(View.GONE);
            tv_your_voucher.setVisibility(View.GONE);
            tv_remove_account.setVisibility(View.GONE);
            tv_catalogue_pdf.setVisibility(View.GONE);
            tv_thumbnail_size.setVisibility(View.GONE);
        }
        // set thumbnail size
        if (Session.getThumbnailSize() == 100)
            tv_thumbnail_size.setText(R.string.thumbnail_size_medium);
        else if (Session.getThumbnailSize() == 80)
            tv_thumbnail_size.setText(R.string.thumbnail_size_small);
        else if (Session.getThumbnailSize() == 120)
            tv_thumbnail_size.setText(R.string.thumbnail_size_large);
    }

    @Override
    public void onClick(View v) {

        // Dispatches on view id; a view id with no branch does nothing.
        int id = v.getId();

        if (id == R.id.tv_legals) {
            startActivity(new Intent(getActivity(), LegalsActivity.class));

        } else if (id == R.id.linearlayout_user_account || id == R.id.civ_avatar) {
            if (Session.getEmail().isEmpty()) {
                startActivity(new Intent(getActivity(), LoginActivity.class));
            } else {
                // For a signed-in user, a new Account built from the current one is stored in
                // _initialAccount before the same login screen opens.
                Session._initialAccount = new Account(Session._account);
                startActivity(new Intent(getActivity(), LoginActivity.class));
            }

        } else if (id == R.id.tv_deconnexion) {

            // Logout is local only: the stored email and account are cleared and each Session
            // collection that exists is emptied, with no server call.
            Session.setEmail("");
            Session._account = null;

            // manage log out
            if (Session._cart != null) {
                Session._cart.clear();
            }
            if (Session._accounts != null) {
                Session._accounts.clear();
            }
            if (Session._vouchers != null) {
                Session._vouchers.clear();
            }
            if (Session._all_vouchers != null) {
                Session._all_vouchers.clear();
            }
            if (Session._all_orders != null) {
                Session._all_orders.clear();
            }

            tv_connexion.setVisibility(View.VISIBLE);
            tv_deconnexion.setVisibility(View.GONE);
            linearlayout_connected_account.setVisibility(View.GONE);
            tv_your_commands.setVisibility(View.GONE);
            tv_your_voucher.setVisibility(View.GONE);
            tv_remove_account.setVisibility(View.GONE);

            // Loads the placeholder drawable explicitly so the previous user's avatar disappears
            // at once.
            Picasso.get().load(R.drawable.no_avatar).memoryPolicy(MemoryPolicy.NO_CACHE).networkPolicy(NetworkPolicy.NO_CACHE)
                    .placeholder(R.drawable.no_avatar).error(R.drawable.no_avatar).into(civ_avatar);

            // update subtitle
            Objects.requireNonNull(((AppCompatActivity) requireActivity()).getSupportActionBar()).setSubtitle("");

            // The drawer layout belongs to the host activity, so it is looked up there and not in
            // the fragment's own view.
            mDrawerLayout = getActivity().findViewById(R.id.drawer_layout);
            mDrawerLayout.closeDrawer(Gravity.START);

        } else if (id == R.id.tv_remove_account) {

            String sEmail = Session.getEmail();
            // Checks run in order: network first, then an empty email, then one without '@'. Only
            // an email that passes all three reaches the confirmation dialog.
            if (!UtilsWeb.isOnline()) {
                Toast.makeText(getActivity(), getString(R.string.internet_not_available), Toast.LENGTH_LONG).show();
            } else if (sEmail.isEmpty())
                Toast.makeText(getActivity(), getString(R.string.email_not_valid), Toast.LENGTH_LONG).show();
            else if (!sEmail.contains("@"))
                Toast.makeText(getActivity(), getString(R.string.email_not_valid), Toast.LENGTH_LONG).show();
            else
                removeAccount();

        } else if (id == R.id.tv_your_commands) {
            Intent intent = new Intent(getActivity(), AdminAllOrdersActivity.class);
            intent.putExtra("EXTRA_MGG_COMMAND_LIST_TYPE", "USER_COMMAND");
            startActivity(intent);

        } else if (id == R.id.tv_catalogue_pdf) {
            try {
                String url;
                url = getString(R.string.http_url_catalogue_pdf);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // The PDF MIME type limits the chooser to apps that declare they can view PDFs. If
                // no such activity exists, startActivity throws ActivityNotFoundException and a
                // toast is shown instead.
                intent.setDataAndType(Uri.parse(url), "application/pdf");

                Intent intentActivityChooser = Intent.createChooser(intent, getString(R.string.chooser_title));
                intentActivityChooser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intentActivityChooser);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(getActivity(), getString(R.string.export_pdf_file_not_available), Toast.LENGTH_LONG).show();
            }

        } else if (id == R.id.tv_thumbnail_size) {

            // Session picks the next size and _bNeedRefresh is raised afterwards. The label maps
            // 80 to small, 100 to medium and 120 to large; any other value leaves the previous
            // label.
            Session.switchThumbnailSize();
            Session._bNeedRefresh = true;
            if (Session.getThumbnailSize() == 100)
                tv_thumbnail_size.setText(R.string.thumbnail_size_medium);
            else if (Session.getThumbnailSize() == 80)
                tv_thumbnail_size.setText(R.string.thumbnail_size_small);
            else if (Session.getThumbnailSize() == 120)
                tv_thumbnail_size.setText(R.string.thumbnail_size_large);

        } else if (id == R.id.tv_about) {
            // A missing activity is only logged, so the tap does nothing visible.
            try {
                startActivity(new Intent(getActivity(), AboutActivity.class));
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }

        } else if (id == R.id.tv_cgv) {
            try {
                startActivity(new Intent(getActivity(), CGVActivity.class));
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Asks for confirmation first: only the Yes button starts the removal, and No just closes the
     * dialog.
     */
    private void removeAccount() {

        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());

        builder.setIcon(R.mipmap.ic_logo);
        builder.setTitle(R.string.app_name);
        builder.setMessage(R.string.confirm_remove_account);
        builder.setPositiveButton(R.string.dialog_yes, (dialog, which) -> {

            // Sends the account object's own email and type to the task. The observer is attached
            // right after the start so the result comes back to onRemoveAccountDone.
            RemoveAccount.getInstance().startTask(Session._account.sEmail, Session._account.sType);
            RemoveAccount.getInstance().setObserver(DrawerFragment.this);

            dialog.dismiss();
        });
        builder.setNegativeButton(R.string.dialog_no, (dialog, which) -> dialog.dismiss());
        builder.create().show();
    }

    /**
     * Logs out locally only once the server has removed the account. The result may arrive after
     * the fragment has detached; requireActivity then throws IllegalStateException, which this
     * catch does not handle.
     */
    @Override
    public void onRemoveAccountDone(boolean bSucceeded) {
        // On failure nothing is cleared and the user stays signed in.
        if (!bSucceeded) {
            Toast.makeText(getContext(), getString(R.string.remove_account_not_done), Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(getContext(), getString(R.string.remove_account_done), Toast.LENGTH_LONG).show();

        // Same cleanup as a logout in onClick, but it runs only after the task reports success.
        if (Session._cart != null) {
            Session._cart.clear();
        }

        if (Session._accounts != null) {
            Session._accounts.clear();
        }

        if (Session._vouchers != null) {
            Session._vouchers.clear();
        }
        if (Session._all_vouchers != null) {
            Session._all_vouchers.clear();
        }
        if (Session._all_orders != null) {
            Session._all_orders.clear();
        }

        Session.setEmail("");
        Session._account = null;
        tv_connexion.setVisibility(View.VISIBLE);
        tv_deconnexion.setVisibility(View.GONE);
        linearlayout_connected_account.setVisibility(View.GONE);
        tv_your_commands.setVisibility(View.GONE);
        tv_your_voucher.setVisibility(View.GONE);
        tv_remove_account.setVisibility(View.GONE);

        Picasso.get().load(R.drawable.no_avatar).memoryPolicy(MemoryPolicy.NO_CACHE).networkPolicy(NetworkPolicy.NO_CACHE)
                .placeholder(R.drawable.no_avatar).error(R.drawable.no_avatar).into(civ_avatar);

        // update subtitle
        try {
            // Only a NullPointerException from a missing action bar is caught here.
            Objects.requireNonNull(((AppCompatActivity) requireActivity()).getSupportActionBar()).setSubtitle("");
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        mDrawerLayout = getActivity().findViewById(R.id.drawer_layout);
        mDrawerLayout.closeDrawer(Gravity.START);
    }
}
