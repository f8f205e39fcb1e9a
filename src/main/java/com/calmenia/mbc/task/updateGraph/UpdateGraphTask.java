/*
 * Builds the sales graph series in shared Session state, with one bucket per day, month or year
 * holding the summed value of orders paid in that bucket. doInBackground replaces
 * Session._listGraphDates and _listGraphValues with new lists and fills them from the oldest
 * bucket to the current one. It also tracks the largest total in _fMaxGraphValue. The lists are
 * complete only once doInBackground returns, which the observer learns through onUpdateGraphDone.
 * Status and observer handling follow the same PENDING, RUNNING, FINISHED cycle as the other task
 * classes.
 */
package com.calmenia.mbc.task.updateGraph;

import com.calmenia.mbc.data.Order;
import com.calmenia.mbc.gui.Session;
import com.calmenia.mbc.task.AsyncTaskExecutor;
import com.calmenia.mbc.utils.UtilsDate;

import java.util.ArrayList;
import java.util.Calendar;

class UpdateGraphTask extends AsyncTaskExecutor<Void, Void, Boolean>
{
    private String sTypeGraph;

    // Async Task handle
    private Status status = Status.PENDING;
    private UpdateGraph.UpdateGraphObservable observer;

    UpdateGraphTask(String sTypeGraph)
    {
        super();

        this.sTypeGraph = sTypeGraph;
    }

    @Override
    protected void onCancelled()
    {
        super.onCancelled();
        this.status = Status.FINISHED;

        this.observer = null;
    }

    @Override
    protected void onPostExecute()
    {
        super.onPostExecute();

        this.status = Status.FINISHED;
        if(this.observer != null && this.resultAsyncTask != null)
        {
            this.observer.onUpdateGraphDone(this.resultAsyncTask);
        }
    }

    Status getStatus()
    {
        return this.status;
    }

    void setObservable(UpdateGraph.UpdateGraphObservable observer)
    {
        this.observer = observer;
    }


    @Override
    protected Boolean doInBackground()
    {
        this.status = Status.RUNNING;

        String sTypeRange;

        // Prepara list
        Session._listGraphDates = new ArrayList<>();
        Session._listGraphValues = new ArrayList<>();
        Session._fMaxGraphValue = 0.0f;

        // nOffset is the index of the oldest bucket: "day" gives 31 buckets (today and the 30 days
        // before), "month" gives 12 and "year" gives 5. Any other type leaves 0 and a single pass.
        int nOffset = 0;
        switch(this.sTypeGraph)
        {
            case "day":
            {
                nOffset = 30;
                break;
            }
            case "month":
            {
                nOffset = 11;
                break;
            }
            case "year":
            {
                nOffset = 4;
                break;
            }
        }

        String sDate = "";
        // Counting down from nOffset to 0 appends the oldest bucket first, so index 0 of the lists
        // holds the earliest date.
        for(int nDate = nOffset; nDate >= 0; nDate--)
        {
            // Get relevant date data
            Calendar listCalendar = Calendar.getInstance();
            switch(this.sTypeGraph)
            {
                case "day":
                {
                    listCalendar.add(Calendar.DATE, (-nDate));
                    sTypeRange = UtilsDate.getDateAsString(listCalendar);
                    break;
                }
                case "month":
                {
                    // The month from UtilsDate is treated as one-based while Calendar months are
                    // zero-based, hence the extra minus one. With month 3 and nDate 4, nMonth is
                    // -2, which wraps to 10 of the previous year.
                    int nMonth = UtilsDate.getMonth(listCalendar) - nDate - 1;
                    int nYear = UtilsDate.getYear(listCalendar);

                    if(nMonth < 0)
                    {
                        nYear -= 1;
                        nMonth += 12;
                    }

                    // The day is fixed to 1 so each month bucket has a single key that matches the
                    // order keys built below.
                    listCalendar.set(nYear, nMonth, 1);
                    sTypeRange = UtilsDate.getDateAsString(listCalendar);
                    break;
                }
                case "year":
                {
                    int nYear = UtilsDate.getYear(listCalendar) - nDate;
                    listCalendar.set(nYear, 0, 1);
                    sTypeRange = UtilsDate.getDateAsString(listCalendar);
                    break;
                }
                default:
                {
                    sTypeRange = "";
                    break;
                }
            }

            // Every order is compared against every bucket, so the work grows with buckets times
            // orders.
            double dTotal = 0.0f;
            for(int nOrder = 0; nOrder < Session._all_orders.size(); nOrder++)
            {
                Order order = Session._all_orders.get(nOrder);
                // Orders with any cancellation date are left out of every bucket.
                if(order.sDateCancelation.isEmpty())
                {
                    int nYear = UtilsDate.getYear(order.sDatePayment);
                    int nMonth = UtilsDate.getMonth(order.sDatePayment);
                    int nDay = UtilsDate.getDay(order.sDatePayment);

                    Calendar calendar = Calendar.getInstance();
                    switch(this.sTypeGraph)
                    {
                        case "day":
                        {
                            // The payment date is reduced to the bucket's granularity, so string
                            // equality below means the same day, month or year.
                            calendar.set(nYear, nMonth - 1, nDay);
                            sDate = UtilsDate.getDateAsString(calendar);
                            break;
                        }
                        case "month":
                        {
                            calendar.set(nYear, nMonth - 1, 1);
                            sDate = UtilsDate.getDateAsString(calendar);
                            break;
                        }
                        case "year":
                        {
                            calendar.set(nYear, 0, 1);
                            sDate = UtilsDate.getDateAsString(calendar);
                            break;
                        }
                    }

                    if(sDate.equals(sTypeRange))
                    {
                        try
                        {
                            // Each amount is parsed on its own, so one unparseable field is
                            // skipped without losing the others. With price 20, shipping 5 and
                            // discount "abc", the bucket gains 25.
                            dTotal += Double.parseDouble(order.sPrice);
                        }
                        catch(NumberFormatException e)
                        {
                            // Nothing to do
                        }
                        try
                        {
                            dTotal += Double.parseDouble(order.sShippingPrice);
                        }
                        catch(NumberFormatException e)
                        {
                            // Nothing to do
                        }
                        try
                        {
                            dTotal -= Double.parseDouble(order.sDiscountPrice);
                        }
                        catch(NumberFormatException e)
                        {
                            // Nothing to do
                        }
                    }
                }
            }
            Session._listGraphDates.add(listCalendar); // Ensure we add it, regardless it has being found or not
            Session._listGraphValues.add(dTotal);

            // The maximum starts at zero, so it stays zero if every bucket total is zero or
            // negative.
            if(dTotal > Session._fMaxGraphValue)
            {
                Session._fMaxGraphValue = dTotal; // Find higher value;
            }
        }

        // The result is always true; parse failures only drop single amounts.
        return true;
    }
}
