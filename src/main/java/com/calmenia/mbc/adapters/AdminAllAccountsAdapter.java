/*
 * Fills each account row of the admin list. newView inflates the row through the base adapter and
 * keeps its three text views in a ViewHolder set as the row's tag. bindView reads that tag back
 * and writes three things: the full name with the status, the email, and the order count with the
 * total spent in the session's default currency. bindView therefore relies on newView having set
 * the tag on the same row view.
 */
package com.calmenia.mbc.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calmenia.mbc.R;
import com.calmenia.mbc.data.Account;
import com.calmenia.mbc.gui.Session;
import com.calmenia.mbc.utils.UtilsApp;

/**
 * Admin list of customer accounts: name, email and status, then the number of orders and the
 * total spent.
 */
public class AdminAllAccountsAdapter extends ArrayObjectAdapter<Account>
{
    public AdminAllAccountsAdapter(Context context) {super(context, R.layout.row_account);}

    /**
     * Holds the row's views, so the lookups by id run once per inflated row and not on each bind.
     */
    static class ViewHolder
    {
        TextView tv_name    = null;
        TextView tv_email   = null;
        TextView tv_amount  = null;
    }

    @Override
    protected View newView(Context context, ViewGroup parent, int position)
    {
        View v = super.newView(context, parent, position);
        ViewHolder newholder = new ViewHolder();
        newholder.tv_name   = v.findViewById(R.id.tv_name);
        newholder.tv_email  = v.findViewById(R.id.tv_email);
        newholder.tv_amount = v.findViewById(R.id.tv_amount);
        v.setTag(newholder);
        return v;
    }

    @Override
    protected void bindView(View view, Context context, Account account, int position)
    {
        super.bindView(view, context, account, position);

        ViewHolder holder = (ViewHolder) view.getTag();
        // A null account leaves the row's texts as the previous bind set them.
        if (account == null)
        {
            return;
        }

        // The first format argument joins first and family name with one space, e.g. "Ann" and
        // "Lee" give "Ann Lee"; the status is the second.
        holder.tv_name.setText(context.getString(R.string.two_lines, account.sFirstName + " " + account.sFamilyName, account.sStatus));
        holder.tv_email.setText(account.sEmail);
        holder.tv_amount.setText(context.getString(R.string.account_nb_orders_total, account.nNbCommand,
                UtilsApp.formatPrice(account.fTotalCommand, Session._sDefaultCurrency)));
    }
}
