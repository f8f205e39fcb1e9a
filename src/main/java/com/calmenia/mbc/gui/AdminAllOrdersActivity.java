/*
 * Lists orders for one of four list types chosen by an intent extra, loading them through the
 * shared GetAllOrders task and showing them from Session._all_paypal_ref. onCreate reads the type
 * and sets the title. It then either reattaches to a running load or starts one if none has
 * completed. onResume and onGetAllOrdersDone copy the session list into the adapter, and
 * updateView switches between the progress bar and the list. Tapping a row opens
 * AdminOrderActivity with that order's reference and the list type, and a SetOrder result reloads
 * the list with the same arguments.
 */
package com.calmenia.mbc.gui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.calmenia.mbc.R;
import com.calmenia.mbc.adapters.AdminAllOrdersAdapter;
import com.calmenia.mbc.task.getAllOrders.GetAllOrders;
import com.calmenia.mbc.task.setOrder.SetOrder;

public class AdminAllOrdersActivity extends AppCompatActivity implements AdapterView.OnItemClickListener,
        GetAllOrders.GetAllOrdersObservable,
        SetOrder.SetOrderObservable
{
    /**
     * When the extra matches a known type, exactly one of these four flags is true. With a missing
     * or unknown type all stay false, no title is set, and the load runs with the signed-in
     * account's email.
     */
    private boolean bCancelledAndArchive;
    private boolean bInProgress;
    private boolean bUserCommand;
    private boolean bHisCommands;
    /**
     * Set once a load has reported back, even on failure. It stops onCreate from starting another
     * load after recreation, and it keeps updateView on the progress bar until then.
     */
    private boolean bIsGetAllOrdersDone;
    private boolean bIsSetOrderDone;
    private String  sEmail;
    private AdminAllOrdersAdapter adapter;
    private ListView              lv_commands;
    private ProgressBar           progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin_all_orders);

        // On reçoit le type de liste des commandes à afficher
        String sType = getIntent().getStringExtra("EXTRA_MGG_COMMAND_LIST_TYPE");

        // On détermine si on affiche les commandes annulées/archivées ou en cours
        bCancelledAndArchive = false;
        bInProgress          = false;
        bUserCommand         = false;
        bHisCommands         = false;
        if(sType != null)
        {
            bCancelledAndArchive = sType.equals("CANCEL_ARCHIVE");
            bInProgress          = sType.equals("IN_PROGRESS");
            bUserCommand         = sType.equals("USER_COMMAND");
            bHisCommands         = sType.equals("HIS_COMMANDS");
        }
        // Stays empty unless the list is HIS_COMMANDS; onItemClick forwards it to the detail
        // screen in every case.
        sEmail = "";
        if(bCancelledAndArchive) setTitle(R.string.all_commands_done);
        else
        if(bInProgress)          setTitle(R.string.all_commands_in_progress);
        else
        if(bUserCommand)         setTitle(R.string.your_commands);
        else
        if(bHisCommands)
        {
            sEmail = getIntent().getStringExtra("EXTRA_MGG_COMMAND_EMAIL");
            String sName = getIntent().getStringExtra("EXTRA_MGG_COMMAND_NAME");
            setTitle(getString(R.string.his_orders_with_name, sName));
        }

        // On affiche la flèche de retour sur l'appbar
        try {
            ActionBar actionbar = this.getSupportActionBar();
            if(actionbar != null)
            {
                actionbar.setDisplayHomeAsUpEnabled(true);
                actionbar.setHomeButtonEnabled(true);
                actionbar.setElevation(2f);
            }
        } catch (NullPointerException ignored){}

        lv_commands = findViewById(R.id.lv_commands);
        progressBar = findViewById(R.id.progressBar);

        // On initialise les boolean
        bIsGetAllOrdersDone = false;
        bIsSetOrderDone     = false;
        if (savedInstanceState != null)
        {
            bIsGetAllOrdersDone = savedInstanceState.getBoolean("bIsGetAllOrdersDone");
            bIsSetOrderDone     = savedInstanceState.getBoolean("bIsSetOrderDone");
        }

        progressBar.setVisibility(View.VISIBLE);
        lv_commands.setVisibility(View.GONE);
        // A load left running by an earlier instance is reattached rather than restarted.
        // Otherwise a load starts only if no result has arrived yet. For HIS_COMMANDS the third
        // argument is true and the chosen customer's email is sent; otherwise it is the
        // USER_COMMAND flag with the account's email.
        if (GetAllOrders.getInstance().isInProgress()) GetAllOrders.getInstance().setObserver(this);
        else
        if (!bIsGetAllOrdersDone)
        {
            // On demande la liste des commandes
            if(bHisCommands) GetAllOrders.getInstance().startTask(bInProgress, bCancelledAndArchive, bHisCommands, sEmail);
            else
                             GetAllOrders.getInstance().startTask(bInProgress, bCancelledAndArchive, bUserCommand, Session._account.sEmail);
            GetAllOrders.getInstance().setObserver(this);
        }
        // An order update may still be running, for example after a recreation; observing it here
        // makes this screen reload the list when it finishes.
        if (SetOrder.getInstance().isInProgress()) SetOrder.getInstance().setObserver(this);

        adapter = new AdminAllOrdersAdapter(this);
        lv_commands.setAdapter(adapter);
        lv_commands.setOnItemClickListener(this);
    }

    @Override
    public boolean onSupportNavigateUp()
    {
        finish();
        return true;
    }

    @Override
    public void onResume()
    {
        // While a load runs, only the observer is refreshed. Otherwise the adapter is refilled
        // from the session list before visibility is updated, so the list reflects any change made
        // elsewhere to that list.
        if (GetAllOrders.getInstance().isInProgress())
        {
            GetAllOrders.getInstance().setObserver(this);
        }
        else
        {
            adapter.setItems(Session._all_paypal_ref);
            adapter.notifyDataSetChanged();
            updateView();
        }

        super.onResume();
    }

    private void updateView()
    {
        // The list is shown only once a load has completed and neither task is running. A failed
        // load still counts as completed, so the list then appears with whatever the session
        // already holds.
        if ((GetAllOrders.getInstance().isInProgress()) || (SetOrder.getInstance().isInProgress()) || (!bIsGetAllOrdersDone))
        {
            progressBar.setVisibility(View.VISIBLE);
            lv_commands.setVisibility(View.GONE);
        }
        else
        {
            lv_commands.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        }
    }

    /**********************************************************************************************
     * AdapterView.OnItemClickListener
     **********************************************************************************************/
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int i, long l)
    {
        Intent intent = new Intent(this, AdminOrderActivity.class);
        // Position i indexes Session._all_paypal_ref directly; the rows match because the adapter
        // is filled from that same list.
        intent.putExtra("EXTRA_MGG_PAYPAL_REF", Session._all_paypal_ref.get(i));
        // The list type (and, for "HIS_COMMANDS", the customer's email) is passed on so the detail
        // screen can reload the list it was opened from.
        String sType = getIntent().getStringExtra("EXTRA_MGG_COMMAND_LIST_TYPE");
        intent.putExtra("EXTRA_MGG_COMMAND_LIST_TYPE", sType);
        intent.putExtra("EXTRA_MGG_COMMAND_EMAIL", sEmail);
        startActivity(intent);
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putBoolean("bIsGetAllOrdersDone", bIsGetAllOrdersDone);
        savedInstanceState.putBoolean("bIsSetOrderDone", bIsSetOrderDone);
    }

    /**********************************************************************************************
     * GetAllOrders.GetAllOrdersObservable
     **********************************************************************************************/
    @Override
    public void onGetAllOrdersDone(boolean bSuccess)
    {
        // Marked done before the success check, so the progress bar clears even on failure, and
        // the adapter then keeps its previous items.
        bIsGetAllOrdersDone = true;
        if(bSuccess)
        {
            adapter.setItems(Session._all_paypal_ref);
            adapter.notifyDataSetChanged();
        }
        updateView();
    }

    /**********************************************************************************************
     * SetOrder.SetOrderObservable
     **********************************************************************************************/
    @Override
    public void onSetOrderDone(boolean bSuccess)
    {
        bIsSetOrderDone     = true;
        // Clearing the done flag keeps updateView on the progress bar until the reload started
        // below reports back, whatever the update's outcome.
        bIsGetAllOrdersDone = false;
        // On demande la liste des commandes
        if(bHisCommands) GetAllOrders.getInstance().startTask(bInProgress, bCancelledAndArchive, bHisCommands, sEmail);
        else
                         GetAllOrders.getInstance().startTask(bInProgress, bCancelledAndArchive, bUserCommand, Session._account.sEmail);
        GetAllOrders.getInstance().setObserver(this);

        progressBar.setVisibility(View.VISIBLE);
        lv_commands.setVisibility(View.GONE);
    }
}
