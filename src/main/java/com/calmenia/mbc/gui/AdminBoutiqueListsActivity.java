/*
 * Lets an administrator edit which product lists the boutique screen shows, working directly on
 * Session._listsDisplayed: entries 0, 1 and 2 are the fixed promo, new and less-than lists bound
 * to fixed widgets, and each entry from index 3 on is a category list drawn as an inflated row.
 * Text watchers and switch clicks write each edit straight into the Session entries, and
 * updateView rebuilds the screen from them on resume and after each add, remove or move. Row views
 * find their entry through a String tag holding its list index. Leaving compares the list against
 * Session._initialListsDisplayed to offer a save or a rollback. Saving drops incomplete category
 * entries, starts SetListDisplayed and waits for onSetListDisplayedDone, which closes the screen.
 */
package com.calmenia.mbc.gui;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import com.calmenia.mbc.R;
import com.calmenia.mbc.data.ListDisplayed;
import com.calmenia.mbc.data.ObjectBoutique;
import com.calmenia.mbc.task.setListDisplayed.SetListDisplayed;
import com.calmenia.mbc.task.setParam.SetParam;
import com.calmenia.mbc.utils.UtilsApp;

import java.util.ArrayList;

/**
 * Registers itself as the click listener for the interactive widgets and the contextual popup,
 * dispatching by view id, and receives the results of the two save tasks.
 */
public class AdminBoutiqueListsActivity extends AppCompatActivity implements
        View.OnClickListener,
        PopupMenu.OnMenuItemClickListener,
        SetListDisplayed.SetListDisplayedObservable,
        SetParam.SetParamObservable {

    private TextView tv_promo;
    private TextView tv_new;
    private TextView tv_less_than;
    private TextView tv_currency;
    private SwitchCompat switch_promo;
    private SwitchCompat switch_new;
    private SwitchCompat switch_less_than;
    private ActionBar bar;
    private LinearLayout linear_layout_categories;
    private EditText edt_title_promo;
    private EditText edt_title_new;
    private EditText edt_title_less_than;
    private EditText edt_value_less_than;
    private ScrollView scrollview_boutique;
    private ProgressBar progress_bar;

    /**
     * Contextual-menu icon whose popup was opened last; onMenuItemClick reads its tag to know
     * which list entry the chosen action applies to.
     */
    private View lastPopupView = null;

    /**
     * Only wires views and listeners here; the values are filled in by updateView from onResume,
     * which runs after onCreate.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin_boutique_lists);
        setTitle(R.string.app_name);

        // A NullPointerException thrown while setting up the action bar is swallowed, so the rest
        // of the screen is still built without it.
        try {
            bar = getSupportActionBar();

            if (bar != null) {
                bar.setDisplayHomeAsUpEnabled(true);
                bar.setHomeButtonEnabled(true);
                bar.setElevation(2);

                UtilsApp.setSubTitle(bar);
            }
        }
        catch (NullPointerException e) {
            // Do nothing
        }
        findViewById(R.id.linearlayout_boutique).clearFocus();

        scrollview_boutique = findViewById(R.id.scrollview_boutique);
        progress_bar = findViewById(R.id.progress_bar);

        switch_promo = findViewById(R.id.switch_promo);
        switch_new = findViewById(R.id.switch_new);
        switch_less_than = findViewById(R.id.switch_less_than);
        tv_promo = findViewById(R.id.tv_promo);
        tv_new = findViewById(R.id.tv_new);
        tv_less_than = findViewById(R.id.tv_less_than);
        linear_layout_categories = findViewById(R.id.linear_layout_categories);
        edt_title_promo = findViewById(R.id.edt_title_promo);
        edt_title_new = findViewById(R.id.edt_title_new);
        edt_title_less_than = findViewById(R.id.edt_title_less_than);
        edt_value_less_than = findViewById(R.id.edt_value_less_than);
        TextView tv_add_list_category = findViewById(R.id.tv_add_list_category);
        tv_currency = findViewById(R.id.tv_currency);
        TextView tv_main_title = findViewById(R.id.tv_main_title);
        TextView tv_main_title_filtre = findViewById(R.id.tv_main_title_filtre);

        switch_promo.setOnClickListener(this);
        switch_new.setOnClickListener(this);
        switch_less_than.setOnClickListener(this);
        tv_add_list_category.setOnClickListener(this);
        tv_main_title.setOnClickListener(this);
        tv_main_title_filtre.setOnClickListener(this);

        // With select-all on focus, tapping a field selects its whole value, so typing replaces it
        // instead of inserting into it.
        edt_title_promo.setSelectAllOnFocus(true);
        edt_title_new.setSelectAllOnFocus(true);
        edt_title_less_than.setSelectAllOnFocus(true);
        edt_value_less_than.setSelectAllOnFocus(true);

        // Each watcher copies the trimmed text into its fixed Session entry after every change, so
        // Session always holds the current edits and nothing has to be read back from the views
        // when saving.
        edt_title_promo.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Do nothing
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Do nothing
            }
            @Override
            public void afterTextChanged(Editable editable) {
                Session._listsDisplayed.get(0).sTitle = edt_title_promo.getText().toString().trim();
            }
        });

        edt_title_new.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Do nothing
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Do nothing
            }
            @Override
            public void afterTextChanged(Editable editable) {
                Session._listsDisplayed.get(1).sTitle = edt_title_new.getText().toString().trim();
            }
        });
        edt_title_less_than.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Do nothing
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Do nothing
            }
            @Override
            public void afterTextChanged(Editable editable) {
                Session._listsDisplayed.get(2).sTitle = edt_title_less_than.getText().toString().trim();
            }
        });
        // The threshold is stored as the trimmed string in sLessThan; it is not parsed or checked
        // for being a number here.
        edt_value_less_than.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Do nothing
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Do nothing
            }
            @Override
            public void afterTextChanged(Editable editable) {
                Session._listsDisplayed.get(2).sLessThan = edt_value_less_than.getText().toString().trim();
            }
        });
    }

    /**
     * Up navigation runs the same change check as the back button, and returning true marks the
     * event as handled.
     */
    @Override
    public boolean onSupportNavigateUp() {
        checkAndAskToSaveListDisplayed();
        return true;
    }

    /**
     * super.onBackPressed is not called, so the screen only closes through the finish calls
     * reached from checkAndAskToSaveListDisplayed or the save callback.
     */
    public void onBackPressed() {
        checkAndAskToSaveListDisplayed();
    }

    /**
     * Check is some modified and ask to user.
     */
    private void checkAndAskToSaveListDisplayed() {
        // Lists of different sizes count as changed at once; otherwise entries are compared
        // position by position, so a reorder also counts as a change.
        boolean same = (Session._initialListsDisplayed.size() == Session._listsDisplayed.size());

        if(same) {
            for (int i = 0; i < Session._listsDisplayed.size(); i++) {
                // An entry is unchanged only when type, status, title, threshold and category all
                // match; the first differing entry stops the loop.
                if (!( Session._initialListsDisplayed.get(i).sType.equals(Session._listsDisplayed.get(i).sType) &&
                        Session._initialListsDisplayed.get(i).bStatus == Session._listsDisplayed.get(i).bStatus &&
                        Session._initialListsDisplayed.get(i).sTitle.equals(Session._listsDisplayed.get(i).sTitle) &&
                        Session._initialListsDisplayed.get(i).sLessThan.equals(Session._listsDisplayed.get(i).sLessThan) &&
                        Session._initialListsDisplayed.get(i).sCategory.equals(Session._listsDisplayed.get(i).sCategory))) {
                    same = false;
                    break;
                }
            }
        }
        if(!same) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.confirm_save_param);
            // Yes starts the save without finishing here; the screen closes later in
            // onSetListDisplayedDone.
            builder.setPositiveButton(R.string.dialog_yes, (dialog, id) -> saveListDisplayed());
            builder.setNegativeButton(R.string.dialog_no, (dialog, id) -> {
                dialog.dismiss();

                // No rolls back by filling a new list with a new ListDisplayed built from each
                // initial entry, so the working list holds its own objects and later edits do not
                // reach the snapshot.
                Session._listsDisplayed = new ArrayList<>();

                for(ListDisplayed listDisplayed: Session._initialListsDisplayed) {
                    Session._listsDisplayed.add(new ListDisplayed(listDisplayed));
                }
                Session.updateIds();

                finish();
            });
            AlertDialog alert = builder.create();
            alert.show();
        }
        else {
            finish();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Rebuilding on every resume makes the screen reflect Session as it stands when the user
        // returns to it.
        updateView();
    }

    /**
     * Reads indexes 0, 1 and 2 without checks, so the list must hold at least the three fixed
     * entries. The setText calls fire the watchers added in onCreate, which write the trimmed text
     * back into the same entries.
     */
    private void updateView() {
        UtilsApp.setSubTitle(bar);

        tv_currency.setText(Session._sDefaultCurrency);
        switch_promo.setChecked(Session._listsDisplayed.get(0).bStatus);
        switch_new.setChecked(Session._listsDisplayed.get(1).bStatus);
        switch_less_than.setChecked(Session._listsDisplayed.get(2).bStatus);
        edt_title_promo.setText(Session._listsDisplayed.get(0).sTitle);
        edt_title_new.setText(Session._listsDisplayed.get(1).sTitle);
        edt_title_less_than.setText(Session._listsDisplayed.get(2).sTitle);
        edt_value_less_than.setText(Session._listsDisplayed.get(2).sLessThan);
        updateSwitchVisibility();

        // Category rows are dropped and recreated from scratch so that the row count and each
        // row's tag index always match the list; for example, after removing index 4 from six
        // entries, the old index 5 is redrawn as the row tagged "4".
        linear_layout_categories.removeAllViews();

        if(Session._listsDisplayed.size() > 3) {
            for(int i=3; i < Session._listsDisplayed.size(); i++) {
                addViewListCategory(i, linear_layout_categories);
            }
        }
    }

    /**
     * Inflates one category row for Session._listsDisplayed entry indexList, binds it to that
     * entry through a tag and appends it to viewGroup.
     */
    private void addViewListCategory(int indexList, ViewGroup viewGroup) {
        View v;
        LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        v = vi.inflate(R.layout.view_category, viewGroup, false);
        viewGroup.addView(v);

        SwitchCompat switch_categories = v.findViewById(R.id.switch_categories);
        EditText edt_title_categories = v.findViewById(R.id.edt_title_categories);
        TextView tv_categories = v.findViewById(R.id.tv_categories);
        ImageView img_contextual_menu = v.findViewById(R.id.img_contextual_menu);

        edt_title_categories.setSelectAllOnFocus(true);
        // The watcher is added before the row is filled, so the setText below also fires it and
        // stores the trimmed title at indexList.
        edt_title_categories.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Do nothing
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Do nothing
            }
            @Override
            public void afterTextChanged(Editable editable) {
                Session._listsDisplayed.get(indexList).sTitle = edt_title_categories.getText().toString().trim();
            }
        });
        switch_categories.setChecked(Session._listsDisplayed.get(indexList).bStatus);
        edt_title_categories.setText(Session._listsDisplayed.get(indexList).sTitle);
        tv_categories.setText(Session._listsDisplayed.get(indexList).sCategory);

        switch_categories.setOnClickListener(this);
        img_contextual_menu.setOnClickListener(this);
        tv_categories.setOnClickListener(this);
        // One String array holding the index is shared by the four row views, so every handler can
        // recover the entry from whichever view was clicked.
        String[] tag = new String[1];
        tag[0] = Integer.toString(indexList);
        switch_categories.setTag(tag);
        edt_title_categories.setTag(tag);
        tv_categories.setTag(tag);
        img_contextual_menu.setTag(tag);
    }

    /**
     * Shows each fixed list's fields in black and enabled while its switch is on, and in gray and
     * disabled while it is off; the less-than group also covers its threshold field and currency
     * label.
     */
    private void updateSwitchVisibility() {
        if(switch_promo.isChecked()) {
            edt_title_promo.setTextColor(ContextCompat.getColor(this, R.color.color_black));
            tv_promo.setTextColor(ContextCompat.getColor(this, R.color.color_black));
            edt_title_promo.setEnabled(true);
        }
        else {
            edt_title_promo.setTextColor(ContextCompat.getColor(this, R.color.color_gray));
            tv_promo.setTextColor(ContextCompat.getColor(this, R.color.color_gray));
            edt_title_promo.setEnabled(false);
        }

        if(switch_new.isChecked()) {
            edt_title_new.setTextColor(ContextCompat.getColor(this, R.color.color_black));
            tv_new.setTextColor(ContextCompat.getColor(this, R.color.color_black));
            edt_title_new.setEnabled(true);
        }
        else {
            edt_title_new.setTextColor(ContextCompat.getColor(this, R.color.color_gray));
            tv_new.setTextColor(ContextCompat.getColor(this, R.color.color_gray));
            edt_title_new.setEnabled(false);
        }

        if(switch_less_than.isChecked()) {
            edt_title_less_than.setTextColor(ContextCompat.getColor(this, R.color.color_black));
            edt_value_less_than.setTextColor(ContextCompat.getColor(this, R.color.color_black));
            tv_less_than.setTextColor(ContextCompat.getColor(this, R.color.color_black));
            tv_currency.setTextColor(ContextCompat.getColor(this, R.color.color_black));
            edt_title_less_than.setEnabled(true);
            edt_value_less_than.setEnabled(true);
            tv_currency.setEnabled(true);
        }
        else {
            edt_title_less_than.setTextColor(ContextCompat.getColor(this, R.color.color_gray));
            edt_value_less_than.setTextColor(ContextCompat.getColor(this, R.color.color_gray));
            tv_less_than.setTextColor(ContextCompat.getColor(this, R.color.color_gray));
            tv_currency.setTextColor(ContextCompat.getColor(this, R.color.color_gray));
            edt_title_less_than.setEnabled(false);
            edt_value_less_than.setEnabled(false);
            tv_currency.setEnabled(false);
        }
    }

    /**
     * Applies the popup action to the entry whose index is in lastPopupView's tag, then rebuilds
     * the rows so tags match the new positions.
     */
    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        int id = menuItem.getItemId();
        int index;
        String [] tag = (String []) lastPopupView.getTag();

        if(id == R.id.menu_remove) {
            index = Integer.parseInt(tag[0]);
            // remove(int) shifts later entries down by one, which is why updateView must redraw
            // and retag all rows.
            Session._listsDisplayed.remove(index);
            updateView();
        }
        else if(id == R.id.menu_move_up) {
            int pos;
            index = Integer.parseInt(tag[0]);
            // Moving up swaps the entry with the one before it; for example, index 5 swaps with
            // index 4. onClick hides this action on index 3, so the fixed entries are never
            // swapped into.
            pos = index -1;

            ListDisplayed listDisplayed = new ListDisplayed(Session._listsDisplayed.get(index));
            Session._listsDisplayed.set(index, Session._listsDisplayed.get(pos));
            Session._listsDisplayed.set(pos, new ListDisplayed(listDisplayed));
            updateView();
        }
        else if(id == R.id.menu_move_down) {
            int pos;
            index = Integer.parseInt(tag[0]);
            pos = index + 1;

            // The moved entry is copied before its slot is overwritten and a copy is placed at the
            // target, so the swap does not lose it.
            ListDisplayed listDisplayed = new ListDisplayed(Session._listsDisplayed.get(index));
            Session._listsDisplayed.set(index, Session._listsDisplayed.get(pos));
            Session._listsDisplayed.set(pos, new ListDisplayed(listDisplayed));
            updateView();
        }
        // Returning false reports the item as not consumed by this listener.
        return false;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        String [] tag;
        int index;

        if(id == R.id.tv_categories) {
            selectCategory(view);
        }
        else if(id == R.id.img_contextual_menu) {
            // Kept so onMenuItemClick, which receives only the menu item, can find the row the
            // popup belongs to.
            lastPopupView = view;
            tag = (String []) view.getTag();
            index = Integer.parseInt(tag[0]);

            PopupMenu popup = new PopupMenu(this, view);
            popup.setOnMenuItemClickListener(this);

            popup.getMenuInflater().inflate(R.menu.admin_boutique_list_contextual_actions, popup.getMenu());

            MenuItem item_menu_move_up = popup.getMenu().findItem(R.id.menu_move_up);
            MenuItem item_menu_move_down = popup.getMenu().findItem(R.id.menu_move_down);

            // Index 3 is the first category row, so it cannot move up, and the last entry cannot
            // move down; with a single category row both moves are hidden.
            if(index == 3) {
                item_menu_move_up.setVisible(false);
            }
            if(index == Session._listsDisplayed.size() -1) {
                item_menu_move_down.setVisible(false);
            }

            popup.show();
        }
        else if(id == R.id.tv_add_list_category) {
            // The new category entry starts switched on with empty string fields, and is appended
            // after all existing entries.
            Session._listsDisplayed.add(new ListDisplayed("CATEGORY", true, "", "", ""));
            updateView();

            // After the rebuild the last child row belongs to the new entry, since rows are added
            // in list order.
            LinearLayout child = (LinearLayout) linear_layout_categories.getChildAt(linear_layout_categories.getChildCount() -1);
            TextView tv_categories = child.findViewById(R.id.tv_categories);

            // Opens the category dialog for the new row at once, as if its category label had been
            // tapped.
            tv_categories.callOnClick();
        }
        else if(id == R.id.switch_promo) {
            // Each fixed switch stores its new state in its Session entry and then refreshes the
            // enabled and gray state of its fields.
            Session._listsDisplayed.get(0).bStatus = switch_promo.isChecked();
            updateSwitchVisibility();
        }
        else if(id == R.id.switch_new) {
            Session._listsDisplayed.get(1).bStatus = switch_new.isChecked();
            updateSwitchVisibility();
        }
        else if(id == R.id.switch_less_than) {
            Session._listsDisplayed.get(2).bStatus = switch_less_than.isChecked();
            updateSwitchVisibility();
        }
        else if(id == R.id.switch_categories) {
            tag = (String []) view.getTag();
            index = Integer.parseInt(tag[0]);

            SwitchCompat switch_categories = (SwitchCompat) view;
            Session._listsDisplayed.get(index).bStatus = switch_categories.isChecked();
            // The switch's parent is its row, so the title field and category label found here
            // belong to the same entry.
            LinearLayout child = (LinearLayout) view.getParent();
            EditText edt_title_categories = child.findViewById(R.id.edt_title_categories);
            TextView tv_categories = child.findViewById(R.id.tv_categories);

            if(Session._listsDisplayed.get(index).bStatus) {
                edt_title_categories.setTextColor(ContextCompat.getColor(this, R.color.color_black));
                tv_categories.setTextColor(ContextCompat.getColor(this, R.color.color_black));
                edt_title_categories.setEnabled(true);
                tv_categories.setEnabled(true);
            }
            else {
                edt_title_categories.setTextColor(ContextCompat.getColor(this, R.color.color_gray));
                tv_categories.setTextColor(ContextCompat.getColor(this, R.color.color_gray));
                edt_title_categories.setEnabled(false);
                tv_categories.setEnabled(false);
            }
        }
        else if(id == R.id.tv_main_title) {
            UtilsApp.displayHelp(this, getString(R.string.help_filters));
        }
        else if(id == R.id.tv_main_title_filtre) {
            UtilsApp.displayHelp(this, getString(R.string.help_filters_perso));
        }
    }

    /**
     * Dialog to select category.
     * @param view Tv view.
     */
    private void selectCategory(View view) {
        // Opens a dialog to set the category of the entry tagged on the tapped label, either by
        // typed text or by picking from ObjectBoutique.getListCategory. Each choice updates the
        // label, the Session entry and, when blank, the title.
        TextView tv_categories = (TextView) view;
        String [] tag = (String []) view.getTag();
        EditText edt_new_category;
        View v;
        AlertDialog dialog;
        // The index is captured when the dialog opens and used by all its handlers, so it points
        // to the entry as positioned at that moment.
        int index = Integer.parseInt(tag[0]);
        ArrayList<String> listCategory = ObjectBoutique.getListCategory();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Get the layout inflater
        LayoutInflater inflater = getLayoutInflater();
        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        View alertDialogView = inflater.inflate(R.layout.dialog_list_category, null);
        builder.setView(alertDialogView);
        dialog = builder.create();

        LinearLayout linear_layout_list = alertDialogView.findViewById(R.id.linear_layout_list);
        edt_new_category = alertDialogView.findViewById(R.id.edt_new_category);

        // This is the row layout holding the tapped view, not the activity's
        // categories container.
        LinearLayout linear_layout_row = (LinearLayout) view.getParent();
        EditText edt_title_categories = linear_layout_row.findViewById(R.id.edt_title_categories);

        // The edit field starts with the row's current category, so confirming without typing
        // keeps the same value.
        edt_new_category.setText(tv_categories.getText().toString());
        edt_new_category.setSelectAllOnFocus(true);
        ImageView img_new_category = alertDialogView.findViewById(R.id.img_new_category);

        // Confirming the typed text sets the label and sCategory to its trimmed value and closes
        // the dialog.
        img_new_category.setOnClickListener(clickedView -> {
            tv_categories.setText(edt_new_category.getText().toString().trim());
            // The title is only filled from the category when it is blank, so a title the user
            // already wrote is kept.
            if(edt_title_categories.getText().toString().trim().isEmpty()) {
                edt_title_categories.setText(edt_new_category.getText().toString().trim());
            }
            Session._listsDisplayed.get(index).sCategory = edt_new_category.getText().toString().trim();

            dialog.dismiss();
        });
        // One pickable row is added per known category; empty category names are skipped.
        if(listCategory.size() > 0) {
            for(String category: listCategory) {
                if(!category.isEmpty()) {
                    v = inflater.inflate(R.layout.view_list_categories, linear_layout_list, false);
                    linear_layout_list.addView(v);

                    TextView tv_title = v.findViewById(R.id.tv_title);
                    ImageView img_add_categorie = v.findViewById(R.id.img_add_categorie);

                    // The plus icon carries its category name in its tag, so the shared handler
                    // knows which name to append.
                    img_add_categorie.setTag(new String[] { category });

                    tv_title.setText(category);
                    // Tapping a name selects just that one category, replacing whatever was typed,
                    // and closes the dialog.
                    tv_title.setOnClickListener(clickedView -> {
                        TextView tv_clicked = (TextView) clickedView;

                        tv_categories.setText(tv_clicked.getText().toString().trim());
                        if(edt_title_categories.getText().toString().trim().isEmpty()) {
                            edt_title_categories.setText(tv_clicked.getText().toString().trim());
                        }
                        Session._listsDisplayed.get(index).sCategory = tv_clicked.getText().toString().trim();

                        dialog.dismiss();
                    });
                    // The plus icon appends its category to the typed text, adding a ";" separator
                    // first when the text is not empty and does not already end with one; for
                    // example, "Shoes" plus "Hats" gives "Shoes;Hats", and an empty field gives
                    // "Hats".
                    img_add_categorie.setOnClickListener(clickedView -> {
                        ImageView img_clicked = (ImageView) clickedView;
                        String text = edt_new_category.getText().toString();

                        if(!text.isEmpty()) {
                            if(!text.endsWith(";")) {
                                text += ";";
                            }
                        }
                        String [] categoryTag = (String []) img_clicked.getTag();
                        // The category is appended only when it does not already occur anywhere in
                        // the text; the test is a substring match on the whole text, so "Hat" is
                        // not appended while "Hats" is present.
                        if(!text.contains(categoryTag[0])) {
                            edt_new_category.setText(text + categoryTag[0]);
                        }
                    });
                }
            }
        }
        dialog.show();
    }

    /**
     * Save from the action bar goes through saveListDisplayed; every item is then passed on to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();

        if(id == R.id.menu_save) {
            saveListDisplayed();
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Drops incomplete category entries, starts the background save of Session._listsDisplayed and
     * swaps the form for a progress bar until onSetListDisplayedDone is called.
     */
    private void saveListDisplayed() {
        ArrayList<Integer> listIndexToRemove = new ArrayList<>();
        for(int i=3; i < Session._listsDisplayed.size(); i++) {
            // Only category entries from index 3 on are checked, so the three fixed entries are
            // always kept; a title or category made only of spaces counts as empty.
            if(Session._listsDisplayed.get(i).sTitle.trim().isEmpty() ||
                    Session._listsDisplayed.get(i).sCategory.trim().isEmpty()) {
                listIndexToRemove.add(i);
            }
        }
        if(listIndexToRemove.size() > 0) {
            // Remove from the highest index so the remaining indexes stay valid
            for(int i = listIndexToRemove.size() - 1; i >= 0; i--) {
                // Indexes are removed from the highest down so the earlier ones stay valid; for
                // example, removing 5 then 3 from six entries. The int cast selects remove by
                // position rather than remove of an equal object.
                Session._listsDisplayed.remove((int) listIndexToRemove.get(i));
            }
        }

        // The task is started on the shared SetListDisplayed instance, which then reports to this
        // activity as its observer.
        SetListDisplayed.getInstance().startTask();
        SetListDisplayed.getInstance().setObserver(this);

        // Hiding the form while the save runs keeps the user from editing entries that are being
        // sent.
        progress_bar.setVisibility(View.VISIBLE);
        scrollview_boutique.setVisibility(View.GONE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.admin_boutique_actions, menu);

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Callback from the save of the list Displayed
     */
    public void onSetListDisplayedDone(boolean processDone) {
        // Reports the outcome of saving the lists in a toast and closes the screen in both cases,
        // so a failed save also leaves the screen.
        if(processDone) {
            Toast.makeText(this, R.string.save_object_done, Toast.LENGTH_LONG).show();
        }
        else {
            Toast.makeText(this, R.string.save_object_not_done, Toast.LENGTH_LONG).show();
        }
        // Close the activity:
        finish();
    }

    /**
     * Callback from the save of the param
     */
    public void onSetParamDone(boolean processDone) {
        // Reports the outcome of the parameter save in a toast and, unlike onSetListDisplayedDone,
        // keeps the screen open.
        if(processDone) {
            Toast.makeText(this, R.string.save_object_done, Toast.LENGTH_LONG).show();
        }
        else {
            Toast.makeText(this, R.string.save_object_not_done, Toast.LENGTH_LONG).show();
        }

        // Restores the form hidden by the progress bar so editing can continue.
        progress_bar.setVisibility(View.GONE);
        scrollview_boutique.setVisibility(View.VISIBLE);
    }
}
