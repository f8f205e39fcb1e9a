/*
 * Shows money amounts from orders as one bar per day, month or year. Loading runs as two chained
 * shared tasks: GetAllOrders fetches the orders for the account in Session, and on success
 * UpdateGraph fills Session._listGraphDates, Session._listGraphValues and Session._fMaxGraphValue
 * for the chosen period. onCreate reattaches to whichever task is running or starts the fetch, and
 * a period button reruns only UpdateGraph. updateView draws one row per point once both tasks are
 * idle. The chosen period and both done flags survive recreation through the saved state.
 */
package com.calmenia.mbc.gui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.calmenia.mbc.R;
import com.calmenia.mbc.task.getAllOrders.GetAllOrders;
import com.calmenia.mbc.task.updateGraph.UpdateGraph;
import com.calmenia.mbc.utils.UtilsApp;
import com.calmenia.mbc.utils.UtilsDate;

@SuppressWarnings("ConstantConditions")
public class GraphActivity extends AppCompatActivity implements View.OnClickListener, GetAllOrders.GetAllOrdersObservable, UpdateGraph.UpdateGraphObservable 
{
    private TextView                tv_day;
    private TextView                tv_month;
    private TextView                tv_year;
    private ProgressBar             progressBar;
    private LinearLayout            linearlayout_container;
    private LinearLayout            linear_layout_graph;

    /**
     * Holds "day", "month" or "year"; any other value draws no rows, since neither switch has a
     * default.
     */
    private String                  sTypeGraph;
    private boolean                 bIsGetAllOrdersDone;
    /**
     * Saved and restored with the others, though updateView decides from bIsGetAllOrdersDone and
     * whether the tasks are running.
     */
    private boolean                 bIsUpdateGraphDone;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_graph);
        setTitle(R.string.admin_btn_ca);

        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setElevation(2);
        }

        progressBar = findViewById(R.id.progressBar);
        linearlayout_container = findViewById(R.id.linearlayout_container);
        linear_layout_graph = findViewById(R.id.linear_layout_graph);
        tv_day = findViewById(R.id.tv_day);
        tv_month = findViewById(R.id.tv_month);
        tv_year = findViewById(R.id.tv_year);

        sTypeGraph = "day";
        bIsGetAllOrdersDone = false;
        bIsUpdateGraphDone = false;
        if(savedInstanceState != null)
        {
            bIsGetAllOrdersDone = savedInstanceState.getBoolean("bIsGetAllOrdersDone");
            bIsUpdateGraphDone = savedInstanceState.getBoolean("bIsUpdateGraphDone");
            sTypeGraph = savedInstanceState.getString("sTypeGraph");
        }

        progressBar.setVisibility(View.VISIBLE);
        linear_layout_graph.setVisibility(View.GONE);

        tv_day.setOnClickListener(this);
        tv_month.setOnClickListener(this);
        tv_year.setOnClickListener(this);

        // A running fetch takes priority, then a running graph task; a fresh fetch starts only if
        // none ever completed. If the fetch is done and no task runs, nothing starts and
        // updateView draws from the Session data already built.
        if(GetAllOrders.getInstance().isInProgress()) GetAllOrders.getInstance().setObserver(this);
        else if(UpdateGraph.getInstance().isInProgress()) UpdateGraph.getInstance().setObserver(this);
        else if(!bIsGetAllOrdersDone)
        {
            GetAllOrders.getInstance().startTask(true, true, true, Session._account.sEmail);
            GetAllOrders.getInstance().setObserver(this);
        }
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
        super.onResume();
        updateView();
    }

    private void updateView()
    {
        if(GetAllOrders.getInstance().isInProgress() || UpdateGraph.getInstance().isInProgress() || !bIsGetAllOrdersDone)
        {
            progressBar.setVisibility(View.VISIBLE);
            linear_layout_graph.setVisibility(View.GONE);
        }
        else
        {
            if(Session._all_orders.size() == 0)
            {
                Toast.makeText(this, getString(R.string.no_command_available), Toast.LENGTH_LONG).show();
                finish();
            }
            linear_layout_graph.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);

            setButtonStatus();

            // Each count is the highest index used: 30 gives 31 day rows, 11 gives 12 months and 4
            // gives 5 years. The loop runs down to 0, so index 0 is added last, at the bottom.
            // Session._listGraphDates and Session._listGraphValues must hold at least that many
            // entries plus one.
            int nCount = 0;
            linearlayout_container.removeAllViews();
            switch (sTypeGraph)
            {
                case "day":     nCount = 30; break;
                case "month":   nCount = 11; break;
                case "year":    nCount = 4;  break;
            }
            for(int i = nCount; i >= 0; i--) addGraph(i, linearlayout_container);
        }
    }

    private void addGraph(int i, ViewGroup root)
    {
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
        View myView = inflater.inflate(R.layout.view_graph, root, false);

        TextView tv_date = myView.findViewById(R.id.tv_date);
        TextView tv_value = myView.findViewById(R.id.tv_value);
        ProgressBar progressbar_value = myView.findViewById(R.id.progressbar_value);

        switch (sTypeGraph)
        {
            case "day":     tv_date.setText(UtilsApp.capitalize(UtilsDate.getDateAsString(Session._listGraphDates.get(i), "EEEE dd MMM")));    break;
            case "month":   tv_date.setText(UtilsApp.capitalize(UtilsDate.getDateAsString(Session._listGraphDates.get(i), "MMMM yyyy")));    break;
            case "year":    tv_date.setText(UtilsDate.getDateAsString(Session._listGraphDates.get(i), "yyyy"));                             break;
        }
        tv_value.setText(UtilsApp.formatPrice(Session._listGraphValues.get(i).doubleValue(), Session._sDefaultCurrency));
        // The bar maximum is the largest value plus 10%, so with a largest value of 200 the
        // maximum is 220 and that bar fills about 91%.
        progressbar_value.setMax((int)(Session._fMaxGraphValue * 1.1));
        // Rounded to the nearest whole unit to share the integer scale of the maximum set just
        // above.
        progressbar_value.setProgress((int)Math.round(Session._listGraphValues.get(i).doubleValue()));

        root.addView(myView);
    }

    private void setButtonStatus()
    {
        // Padding is set again after each setBackground call because a drawable that carries its
        // own padding replaces the view's padding.
        int padding = UtilsApp.convertDpToPx(this, 8);
        switch (sTypeGraph)
        {
            case "day":
            {
                tv_day.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.bg_btn_orange));
                tv_month.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.bg_btn_transp_0));
                tv_year.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.bg_btn_transp_0));

                tv_day.setPadding(padding, padding, padding, padding);
                tv_month.setPadding(padding, padding, padding, padding);
                tv_year.setPadding(padding, padding, padding, padding);
            }
            break;

            case "month":
            {
                tv_day.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.bg_btn_transp_0));
                tv_month.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.bg_btn_orange));
                tv_year.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.bg_btn_transp_0));

                tv_day.setPadding(padding, padding, padding, padding);
                tv_month.setPadding(padding, padding, padding, padding);
                tv_year.setPadding(padding, padding, padding, padding);
            }
            break;

            case "year":
            {
                tv_day.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.bg_btn_transp_0));
                tv_month.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.bg_btn_transp_0));
                tv_year.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.bg_btn_orange));

                tv_day.setPadding(padding, padding, padding, padding);
                tv_month.setPadding(padding, padding, padding, padding);
                tv_year.setPadding(padding, padding, padding, padding);
            }
            break;
        }
    }

    @Override
    public void onClick(View v)
    {
        // Each button sets the period, shows the progress bar at once and reruns only UpdateGraph
        // on the orders already fetched; onUpdateGraphDone then redraws.
        int id = v.getId();
        if (id == R.id.tv_day)
        {
            sTypeGraph = "day";
            bIsUpdateGraphDone = false;
            progressBar.setVisibility(View.VISIBLE);
            linear_layout_graph.setVisibility(View.GONE);
            UpdateGraph.getInstance().startTask(sTypeGraph);
            UpdateGraph.getInstance().setObserver(this);
        }
        else if (id == R.id.tv_month)
        {
            sTypeGraph = "month";
            bIsUpdateGraphDone = false;
            progressBar.setVisibility(View.VISIBLE);
            linear_layout_graph.setVisibility(View.GONE);
            UpdateGraph.getInstance().startTask(sTypeGraph);
            UpdateGraph.getInstance().setObserver(this);
        }
        else if (id == R.id.tv_year)
        {
            sTypeGraph = "year";
            bIsUpdateGraphDone = false;
            progressBar.setVisibility(View.VISIBLE);
            linear_layout_graph.setVisibility(View.GONE);
            UpdateGraph.getInstance().startTask(sTypeGraph);
            UpdateGraph.getInstance().setObserver(this);
        }
    }

    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putBoolean("bIsGetAllOrdersDone", bIsGetAllOrdersDone);
        outState.putBoolean("bIsUpdateGraphDone", bIsUpdateGraphDone);
        outState.putString("sTypeGraph", sTypeGraph);
    }

    @Override
    public void onGetAllOrdersDone(boolean bResult)
    {
        // Set even on failure, so a recreated activity does not fetch again from onCreate.
        bIsGetAllOrdersDone = true;
        if(bResult)
        {
            // The graph task is chained only when the fetch succeeded. On failure a message is
            // shown and the screen closes, as it does when there are no orders.
            UpdateGraph.getInstance().startTask(sTypeGraph);
            UpdateGraph.getInstance().setObserver(this);
        }
        else
        {
            // On failure a message is shown and the screen closes, as updateView also does when
            // there are no orders.
            Toast.makeText(this, getString(R.string.error_try_again), Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    public void onUpdateGraphDone(boolean bResult)
    {
        bIsUpdateGraphDone = true;
        // Redraws whatever the result, using the Session lists as the task left them.
        updateView();
    }
}
