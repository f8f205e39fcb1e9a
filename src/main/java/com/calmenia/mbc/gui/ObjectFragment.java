/*
 * Shows one shop object, taken from Session._objectsByCategory by the index in the fragment's
 * arguments, either as a scrolling detail page or as a single full-screen photo, depending on the
 * shared flag Session._bPhotoFullScreen. updateView is the central refresh: it picks the mode,
 * then rebuilds price, description, parameter rows, shipping summary, picture strip and the id
 * tags that the click handlers read back. The add-to-cart tap either merges into a matching order
 * or creates a new one. With an account it works on Session._cart through the AddOrder and
 * RemoveOrder tasks; without one it works on Session._local_cart directly. Task callbacks report
 * with toasts and, after a server change, reload orders with GetOrder to update the cart menu
 * item. The cart code relies on fields that updatePrices and updateObjectDescription leave behind,
 * so they must run before an order is built.
 */
package com.calmenia.mbc.gui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.calmenia.mbc.R;
import com.calmenia.mbc.data.ObjectBoutique;
import com.calmenia.mbc.data.Order;
import com.calmenia.mbc.data.ShippingTable;
import com.calmenia.mbc.task.addOrder.AddOrder;
import com.calmenia.mbc.task.getOrder.GetOrder;
import com.calmenia.mbc.task.removeOrder.RemoveOrder;
import com.calmenia.mbc.task.setFavorite.SetFavorite;
import com.calmenia.mbc.utils.UtilsApp;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * Registers itself as the observer of the order and favorite tasks, so their results come back
 * through the on...Done callbacks at the end of the class.
 */
public class ObjectFragment extends Fragment implements View.OnClickListener, AddOrder.AddOrderObservable, GetOrder.GetOrderObservable, SetFavorite.SetFavoriteObservable, RemoveOrder.RemoveOrderObservable {
    private ImageView photo_view;
    private LinearLayout linear_layout_container;
    private LinearLayout linear_layout_points;
    private LinearLayout linear_layout_picture_container;
    private LinearLayout linear_layout_price;
    private TextView tv_title_description;
    private TextView tv_description;
    private TextView tv_final_price;
    private TextView tv_on_command;
    private TextView tv_stock;
    private CheckBox checkBox_paquet_cadeau;
    private TextView tv_add_to_cart;
    private HorizontalScrollView hsv_pictures;
    private ScrollView scrollview_object;
    private TextView tv_ask_question;
    private TextView tv_show_sold;

    /**
     * Position of the highlighted picture and dot in the strip. It is a field, so the selection
     * survives each rebuild by updatePictures. It must stay below the number of images, because it
     * indexes the thumbnail list directly.
     */
    private int nCurrentSelectPoint = 0;
    /**
     * Gift flag and total of this fragment's object, as its last updatePrices left them; onClick
     * puts them into an Order.
     */
    private String sGift;
    private double fTotalPrice;
    /**
     * Assigned only in onCreate, and only when arguments are present. Every update method reads it
     * without a null check.
     */
    private ObjectBoutique obj;

    /**
     * Bundle key under which newInstance stores the list index and onCreate reads it back.
     */
    private static final String ARG_INDEX = "param1";

    /**
     * Static, so one value is shared by every ObjectFragment instance. updateObjectDescription
     * rebuilds it right before the add-to-cart code reads it.
     */
    private static String sDescriptionCommand;

    /**
     * The framework recreates fragments through this constructor and then restores the arguments
     * Bundle, so onCreate can still find the index.
     */
    public ObjectFragment() {
        // Required empty public constructor
    }

    /**
     * The int stored under ARG_INDEX is an index into Session._objectsByCategory, not an object
     * id. That list must still hold the same order when onCreate reads it back.
     */
    public static ObjectFragment newInstance(Integer index) {
        ObjectFragment fragment = new ObjectFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_INDEX, index);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // getInt returns 0 when the key is absent, which would select the first object in the
            // list.
            int index = getArguments().getInt(ARG_INDEX);
            obj = Session._objectsByCategory.get(index);
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view;
        // Both layouts must define the same view ids, because onViewCreated looks every view up by
        // id whichever layout was inflated.
        if (Session._isDarkMode) {
            view = inflater.inflate(R.layout.row_object_dark, container, false);
        } else {
            view = inflater.inflate(R.layout.row_object, container, false);
        }
        return view;
    }

    @Override
    public void onResume() {
        // Starts EmptyActivity only in the hidden-when-sold case: out-of-stock objects are not
        // shown anyway and sold items have no sold label. The fragment still goes on to refresh
        // its own views afterwards.
        if ((!Session._sShowObjectIfNoStock.equals("Y")) && (Session._sShowSold.equals("N")) && (obj.nStock == 0)) {
            Intent intent = new Intent(getContext(), EmptyActivity.class);
            startActivity(intent);
        }
        updateView();
        super.onResume();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // requireView returns the same root as the view parameter here, because onCreateView has
        // already returned it.
        linear_layout_container = requireView().findViewById(R.id.linear_layout_container);
        tv_title_description = view.findViewById(R.id.tv_title_description);
        tv_description = view.findViewById(R.id.tv_description);
        linear_layout_picture_container = view.findViewById(R.id.linear_layout_picture_container);
        linear_layout_points = view.findViewById(R.id.linear_layout_points);
        linear_layout_price = view.findViewById(R.id.linear_layout_price);
        tv_final_price = view.findViewById(R.id.tv_final_price);
        tv_on_command = view.findViewById(R.id.tv_on_command);
        tv_stock = view.findViewById(R.id.tv_stock);
        checkBox_paquet_cadeau = view.findViewById(R.id.checkBox_paquet_cadeau);
        tv_add_to_cart = view.findViewById(R.id.tv_add_to_cart);
        scrollview_object = view.findViewById(R.id.scrollview_object);
        photo_view = view.findViewById(R.id.photo_view);
        hsv_pictures = view.findViewById(R.id.hsv_pictures);
        tv_ask_question = view.findViewById(R.id.tv_ask_question);
        tv_show_sold = view.findViewById(R.id.tv_show_sold);

        if (Session._isDarkMode) {
            // Link colour for links inside the description text, picked to stay readable on the
            // dark layout.
            tv_description.setLinkTextColor(Color.CYAN);
        } else {
            tv_description.setLinkTextColor(Color.BLUE);
        }
        // These four views send their taps to onClick, which tells them apart by view id. The
        // parameter list rows and the picture and dot views get their listeners during each
        // rebuild.
        checkBox_paquet_cadeau.setOnClickListener(this);
        tv_add_to_cart.setOnClickListener(this);
        photo_view.setOnClickListener(this);
        tv_ask_question.setOnClickListener(this);
        // First fill of the views. onResume calls updateView again, so every rebuild step must
        // clear its containers before adding views, or rows would be doubled.
        updateView();
    }

    private void updateView() {
        // Full-screen mode shows only the first entry of the ';'-separated image list.
        // String.split always returns at least one element here, and for an empty sImages that
        // element is the empty string.
        if (Session._bPhotoFullScreen) {
            scrollview_object.setVisibility(View.GONE);
            photo_view.setVisibility(View.VISIBLE);

            String[] tab = obj.sImages.split(";");
            if (tab.length > 0) {
                String sImageUrl = getString(R.string.http_object_folder) + tab[0];
                Picasso.get().load(sImageUrl).noFade().priority(Picasso.Priority.HIGH).into(photo_view);
                // Applies the border treatment from UtilsApp to the photo after Picasso has been
                // asked to load it.
                UtilsApp.updateBorder(photo_view);
            }
        } else {
            scrollview_object.setVisibility(View.VISIBLE);
            photo_view.setVisibility(View.GONE);

            // Prices may use a comma as the decimal mark, so "12,50" becomes 12.5 before parsing.
            // An empty price stays 0, which hides the whole price block below.
            double fPrice = 0;
            if (!obj.sPrice.isEmpty()) {
                fPrice = Double.parseDouble(obj.sPrice.replace(",","."));
            }
            // Shows the price for any nonzero price, except in the sold case. The sold case is
            // when out-of-stock objects are not shown anyway, sold items are flagged ("Y"), and
            // stock is 0. Example: _sShowObjectIfNoStock "N", _sShowSold "Y", nStock 0 hides the
            // price and shows the sold label instead. When the price block is hidden, updatePrices
            // is skipped, so sGift and fTotalPrice keep whatever they held before.
            if ((fPrice != 0) && (Session._sShowObjectIfNoStock.equals("Y") || !Session._sShowSold.equals("Y") || (obj.nStock != 0))) {
                linear_layout_price.setVisibility(View.VISIBLE);
                tv_show_sold.setVisibility(View.GONE);
                updatePrices();
            } else {
                linear_layout_price.setVisibility(View.GONE);
                // The sold label appears only in exactly the case excluded above. A zero price
                // with stock left hides both the price and the label.
                if ((!Session._sShowObjectIfNoStock.equals("Y")) && (Session._sShowSold.equals("Y")) && (obj.nStock == 0)) {
                    tv_show_sold.setVisibility(View.VISIBLE);
                } else {
                    tv_show_sold.setVisibility(View.GONE);
                }
            }
            // These four rebuilds run whether or not the price block is shown.
            updateDescription();
            updateParam();
            updatePictures();
            updateTag();
        }
    }

    private void updateDescription() {
        // An empty description hides its heading together with the text, so no empty section is
        // left on screen.
        if (obj.sDescription.isEmpty()) {
            tv_title_description.setVisibility(View.GONE);
            tv_description.setVisibility(View.GONE);
        } else {
            tv_description.setText(obj.sDescription);
            tv_title_description.setVisibility(View.VISIBLE);
            tv_description.setVisibility(View.VISIBLE);
        }
    }

    private void updateTag() {
        // Each clickable view gets a one-element array holding the object id. onClick reads tag[0]
        // and looks the object up again by id in Session._objectsByCategory.
        String[] tag = new String[1];
        tag[0] = String.valueOf(obj.id);

        tv_add_to_cart.setTag(tag);
        checkBox_paquet_cadeau.setTag(tag);
        tv_ask_question.setTag(tag);
    }

    /**
     * Rebuilds the parameter rows. Index i of obj.sParam lines up with index i of
     * Session._paramBoutique, so the shop list needs at least as many entries as the object has. A
     * LIST parameter is shown only when its flag is "Y"; any other type is shown when its value is
     * non-empty.
     */
    private void updateParam() {
        String s;

        linear_layout_container.removeAllViews();
        for (int i = 0; i < obj.sParam.size(); i++) {
            if (Session._paramBoutique.get(i).sType.equals("LIST")) {
                if (obj.sParam.get(i).equals("Y"))
                    addParam(linear_layout_container, i, obj);
            } else {
                if (!obj.sParam.get(i).isEmpty())
                    addParam(linear_layout_container, i, obj);
            }
        }

        // s gathers the shipping summary piece by piece. It ends up as one row, added after the
        // parameter rows.
        s = "";
        if (Session._sShippingPossible.equals("Y")) {
            // A named shipping mode appends its name, then the delay of the first table with that
            // name. The delay is nTime in hours divided by 24 with integer division, for example
            // 50 hours gives 2 days. The plural form is chosen from that same count.
            if (!obj.sShippingMode.isEmpty()) {
                s += obj.sShippingMode;
                for (ShippingTable shippingTable : Session._shippingTables) {
                    if (shippingTable.sName.equals(obj.sShippingMode)) {
                        s += " " + Session._context.getResources().getQuantityString(R.plurals.delai_nb_days, shippingTable.nTime / 24, shippingTable.nTime / 24);
                        break;
                    }
                }
            } else {
                // Without a named mode, the object's own shipping price decides the text. Empty,
                // zero or negative means free postal shipping; a positive value is formatted in
                // the shop's default currency.
                if (obj.sPriceShipping.isEmpty())
                    s += getString(R.string.shipping_by_post_free);
                else {
                    if (Double.parseDouble(obj.sPriceShipping) > 0) {
                        String sShippingPrice = UtilsApp.formatPrice(obj.sPriceShipping, Session._sDefaultCurrency);
                        s += getString(R.string.shipping_to_address, sShippingPrice);
                    } else
                        s += getString(R.string.shipping_by_post_free);
                }
            }
            s += getString(R.string.data_command_txt_single, "");
        }
        if (Session._sShippingPossible.equals("Y")) {
            // The free-shipping threshold is mentioned only when shipping is possible and the
            // threshold parses to more than 0.
            if (!Session._sMinPriceForFreeShipping.isEmpty()) {
                double fMinPrice = Double.parseDouble(Session._sMinPriceForFreeShipping);
                if (fMinPrice > 0) {
                    String sMinPrice = UtilsApp.formatPrice(fMinPrice, Session._sDefaultCurrency);
                    s += getString(R.string.free_shipping, sMinPrice);
                }
            }
        }
        if (Session._sPickUpAtStorePossible.equals("Y")) {
            // A pickup price of 0 or less is shown with the free pickup text instead of a
            // formatted amount.
            if (Session._fPickUpPrice > 0) {
                String sValue = UtilsApp.formatPrice(Session._fPickUpPrice, Session._sDefaultCurrency);
                s += getString(R.string.pick_up_at_store, sValue);
            } else {
                s += getString(R.string.pick_up_at_store_free);
            }
        }
        if (!obj.sDownloadLink.isEmpty()) {
            // Assignment, not append: a downloadable item replaces everything gathered above with
            // the download text alone.
            s = getString(R.string.download_item);
        }
        // Objects without a price get no shipping row, even when s holds text.
        if (!s.isEmpty() && !obj.sPrice.isEmpty())
            addParamShipping(linear_layout_container, s);
    }

    /**
     * Reuses the parameter row layout, with a fixed title and the plain value view, for the
     * shipping summary.
     */
    private void addParamShipping(ViewGroup container, String text) {
        LayoutInflater inflater = LayoutInflater.from(container.getContext());
        View view;

        if (Session._isDarkMode) {
            view = inflater.inflate(R.layout.view_object_param_dark, container, false);
        } else {
            view = inflater.inflate(R.layout.view_object_param, container, false);
        }

        // Inflated with attachToRoot false and then added by hand, so the child lookups below work
        // on a view that is already part of the container.
        container.addView(view);
        TextView tv_title = view.findViewById(R.id.tv_title);
        TextView tv_value = view.findViewById(R.id.tv_value);
        TextView tv_list = view.findViewById(R.id.tv_list);
        tv_title.setText(getString(R.string.shipping_mode));
        tv_list.setVisibility(View.GONE);
        tv_value.setVisibility(View.VISIBLE);
        tv_value.setText(text);
    }

    /**
     * Builds one parameter row. A LIST parameter shows a tappable value: the stored choice from
     * obj.sValue, or the first ';'-separated option when nothing was chosen. For example, sValues
     * "S;M;L", an empty choice and unit "cm" give "S cm". Other types show obj.sParam followed by
     * the unit.
     */
    private void addParam(ViewGroup container, int nIndex, ObjectBoutique obj) {
        LayoutInflater inflater = LayoutInflater.from(container.getContext());
        View view;

        if (Session._isDarkMode) {
            view = inflater.inflate(R.layout.view_object_param_dark, container, false);
        } else {
            view = inflater.inflate(R.layout.view_object_param, container, false);
        }
        container.addView(view);
        TextView tv_title = view.findViewById(R.id.tv_title);
        TextView tv_value = view.findViewById(R.id.tv_value);
        TextView tv_list = view.findViewById(R.id.tv_list);
        tv_title.setText(Session._paramBoutique.get(nIndex).sName);
        if (Session._paramBoutique.get(nIndex).sType.equals("LIST")) {
            tv_list.setVisibility(View.VISIBLE);
            tv_value.setVisibility(View.GONE);
            String[] arr = Session._paramBoutique.get(nIndex).sValues.split(";");
            String s = obj.sValue.get(nIndex);
            if (s.isEmpty())
                s = arr[0];
            s += " " + Session._paramBoutique.get(nIndex).sUnit;
            tv_list.setText(s);
            // onClick's tv_list branch reads back {object id, parameter index} from this tag to
            // open the choice dialog for the right parameter.
            tv_list.setTag(new String[] {obj.id, Integer.toString(nIndex)});
            tv_list.setOnClickListener(this);
        } else {
            tv_list.setVisibility(View.GONE);
            tv_value.setVisibility(View.VISIBLE);
            String s = obj.sParam.get(nIndex);
            s += " " + Session._paramBoutique.get(nIndex).sUnit;
            tv_value.setText(s);
        }
    }

    /**
     * Rebuilds the thumbnail strip, one image per ';' entry, and adds selection dots only when
     * there is more than one image. Both containers are cleared first, because this runs on every
     * updateView.
     */
    private void updatePictures() {
        int nCompteur;
        View view;

        linear_layout_picture_container.removeAllViews();
        linear_layout_points.removeAllViews();
        String[] tab = obj.sImages.split(";");
        if (tab.length > 0) {
            ArrayList<ImageView> listImageView = new ArrayList<>();
            ArrayList<ImageView> listImagePoint = new ArrayList<>();
            nCompteur = 0;
            for (String s : tab) {
                LayoutInflater inflater = LayoutInflater.from(linear_layout_picture_container.getContext());
                view = inflater.inflate(R.layout.view_object_list_picture, linear_layout_picture_container, false);
                linear_layout_picture_container.addView(view);
                ImageView imageView = view.findViewById(R.id.img_picture);
                // Thumbnail height in dp is _sHeightMax * 2 * _nThumbnailSize / 100, computed in
                // integer arithmetic. For example, "100" and 50 give 100 * 2 * 50 / 100 = 100 dp,
                // which is then converted to pixels. _sHeightMax must be an integer string, or
                // parseInt throws.
                imageView.getLayoutParams().height = UtilsApp.convertDpToPx(requireContext(), Integer.parseInt(Session._sHeightMax) * 2 * Session._nThumbnailSize / 100);
                String sImageUrl = getString(R.string.http_object_folder) + s;
                Picasso.get()
                        .load(sImageUrl).noFade()
                        .priority(Picasso.Priority.HIGH)
                        .placeholder(R.drawable.ic_no_picture)
                        .error(R.drawable.ic_no_picture)
                        .into(imageView);
                listImageView.add(imageView);
                UtilsApp.updateBorder(imageView);

                // The listener captures sImageUrl itself, so the tag is not read back on a tap.
                imageView.setTag(new String[] {sImageUrl});
                imageView.setOnClickListener(v -> {
                    // Switches to full-screen mode in place, without calling updateView. Setting
                    // the flag keeps the next updateView in that mode. A later tap on photo_view
                    // clears the flag again in onClick.
                    Session._bPhotoFullScreen = true;
                    scrollview_object.setVisibility(View.GONE);
                    photo_view.setVisibility(View.VISIBLE);
                    Picasso.get().load(sImageUrl).noFade().priority(Picasso.Priority.HIGH).placeholder(R.drawable.ic_no_picture).error(R.drawable.ic_no_picture).into(photo_view);
                    UtilsApp.updateBorder(photo_view);
                });

                if (tab.length > 1) {
                    view = inflater.inflate(R.layout.view_points, linear_layout_points, false);
                    linear_layout_points.addView(view);
                    ImageView img_point = view.findViewById(R.id.img_point);
                    listImagePoint.add(img_point);
                    // Only the dot at nCurrentSelectPoint is drawn full; the rest are empty. Each
                    // icon comes in a white variant for dark mode.
                    if (nCompteur == nCurrentSelectPoint) {
                        if (Session._isDarkMode) {
                            img_point.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.mipmap.ic_dot_full_white));
                        } else {
                            img_point.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.mipmap.ic_dot_full));
                        }
                    } else {
                        if (Session._isDarkMode) {
                            img_point.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.mipmap.ic_dot_empty_white));
                        } else {
                            img_point.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.mipmap.ic_dot_empty));
                        }
                    }

                    // The dot's own position is carried in its tag, so the listener below needs no
                    // captured loop counter.
                    img_point.setTag(new String[] {Integer.toString(nCompteur)});
                    img_point.setOnClickListener(v -> {
                        String[] tag = (String[]) v.getTag();
                        int nSelect = Integer.parseInt(tag[0]);
                        // Runs inside post so the focus requests happen after the strip has been
                        // laid out. Focus goes to the last image first and then to the chosen one;
                        // each request lets the scroll view bring that image into view.
                        int nPosLeft = listImageView.size()-1;
                        hsv_pictures.post(() -> {
                            listImageView.get(nPosLeft).getParent().requestChildFocus(listImageView.get(nPosLeft), listImageView.get(nPosLeft));
                            listImageView.get(nSelect).getParent().requestChildFocus(listImageView.get(nSelect), listImageView.get(nSelect));

                            // Every dot is reset to empty before the chosen one is filled, so
                            // exactly one dot ends up highlighted.
                            for (ImageView imgView : listImagePoint) {
                                if (Session._isDarkMode) {
                                    imgView.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.mipmap.ic_dot_empty_white));
                                } else {
                                    imgView.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.mipmap.ic_dot_empty));
                                }
                            }

                            // Stored in the field so the next rebuild draws the same dot as full
                            // and scrolls to the same image.
                            nCurrentSelectPoint = nSelect;
                            if (Session._isDarkMode) {
                                listImagePoint.get(nSelect).setImageDrawable(ContextCompat.getDrawable(requireContext(), R.mipmap.ic_dot_full_white));
                            } else {
                                listImagePoint.get(nSelect).setImageDrawable(ContextCompat.getDrawable(requireContext(), R.mipmap.ic_dot_full));
                            }
                        });
                    });
                }
                nCompteur++;
            }
            // Scrolls the strip to the current selection when it is first built, with the same
            // last-then-selected focus order as a dot tap, but without post.
            int nPosLeft = listImageView.size()-1;
            listImageView.get(nPosLeft).getParent().requestChildFocus(listImageView.get(nPosLeft), listImageView.get(nPosLeft));
            listImageView.get(nCurrentSelectPoint).getParent().requestChildFocus(listImageView.get(nCurrentSelectPoint), listImageView.get(nCurrentSelectPoint));
        }
    }

    /**
     * Recomputes the displayed price and fTotalPrice. The total is the promo price when promo is
     * "Y" and a promo price exists, otherwise the base price, plus the gift price if the checkbox
     * is ticked. Example: price "20,00" with gift "3,50" ticked gives 23.5 and sGift "Y".
     */
    private void updatePrices() {
        fTotalPrice = 0.0;

        // Price
        try {
            if (obj.sPromo.equals("Y") && !obj.sPricePromo.isEmpty()) {
                String sValue = UtilsApp.formatPrice(obj.sPricePromo, Session._sDefaultCurrency);
                tv_final_price.setText(sValue);
                fTotalPrice += Double.parseDouble(obj.sPricePromo.replace(",", "."));
            } else {
                String sValue = UtilsApp.formatPrice(obj.sPrice, Session._sDefaultCurrency);
                tv_final_price.setText(sValue);
                fTotalPrice += Double.parseDouble(obj.sPrice.replace(",", "."));
            }
        } catch (NumberFormatException e) {
            // If the chosen price does not parse, its formatted text has already been set, the
            // total stays 0.0 here and the gift step still runs.
            e.printStackTrace();
        }
        sGift = "N";
        if (obj.sGift.equals("Y") && !obj.sPriceGift.isEmpty()) {
            String sPriceGift = UtilsApp.formatPrice(obj.sPriceGift, Session._sDefaultCurrency);
            checkBox_paquet_cadeau.setVisibility(View.VISIBLE);
            checkBox_paquet_cadeau.setText(getString(R.string.add_option_gift, sPriceGift));
            // The tick state is read here, which is why the checkbox tap in onClick only needs to
            // call updatePrices again.
            if (checkBox_paquet_cadeau.isChecked()) {
                sGift = "Y";
                fTotalPrice += Double.parseDouble(obj.sPriceGift.replace(",", "."));
            }
        } else
            checkBox_paquet_cadeau.setVisibility(View.GONE);

        // On command
        if (obj.sStatus.equals("ON COMMAND")) {
            // The on-command label follows the object's status value "ON COMMAND" exactly.
            tv_on_command.setVisibility(View.VISIBLE);
        } else {
            tv_on_command.setVisibility(View.GONE);
        }

        // Stock
        if (Session._sShowStock.equals("Y")) {
            tv_stock.setVisibility(View.VISIBLE);
            // The stock label stays visible only for a positive count. Zero sets the no-stock text
            // and then hides the label anyway.
            if (obj.nStock > 0) {
                tv_stock.setText(getResources().getQuantityString(R.plurals.quantity_nb_stock, obj.nStock, obj.nStock));
            } else {
                tv_stock.setText(getString(R.string.status_no_stock));
                tv_stock.setVisibility(View.GONE);
            }
        } else {
            tv_stock.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the order description from name, description and the same parameter rows that
     * updateParam shows, using the chosen or first LIST value. The add-to-cart code compares the
     * trimmed result with existing orders, so a different LIST choice produces a separate cart
     * line.
     */
    private void updateObjectDescription() {
        StringBuilder sb = new StringBuilder();
        sb.append(getString(R.string.data_command_txt_single, obj.sName));
        sb.append(getString(R.string.data_command_txt_single, obj.sDescription));
        for (int i = 0; i < obj.sParam.size(); i++) {
            if (Session._paramBoutique.get(i).sType.equals("LIST")) {
                if (obj.sParam.get(i).equals("Y")) {
                    String[] arr = Session._paramBoutique.get(i).sValues.split(";");
                    String s = obj.sValue.get(i);
                    if (s.isEmpty())
                        s = arr[0];
                    s += " " + Session._paramBoutique.get(i).sUnit;
                    String sValue = getString(R.string.data_command_txt, Session._paramBoutique.get(i).sName, s);
                    sb.append(sValue);
                }
            } else {
                if (!obj.sParam.get(i).isEmpty()) {
                    String s = obj.sParam.get(i);
                    s += " " + Session._paramBoutique.get(i).sUnit;
                    String sValue = getString(R.string.data_command_txt, Session._paramBoutique.get(i).sName, s);
                    sb.append(sValue);
                }
            }
        }
        sDescriptionCommand = sb.toString();
    }

    @Override
    public void onClick(View v) {
        // Leaves full-screen mode by clearing the shared flag before starting EmptyActivity.
        if (v.getId() == R.id.photo_view) {
            Session._bPhotoFullScreen = false;
            Intent intent = new Intent(getContext(), EmptyActivity.class);
            startActivity(intent);
        } else if (v.getId() == R.id.tv_ask_question) {
            try {
                // Opens a mail composer addressed to the shop contact, through a chooser. If no
                // app can handle it, the exception is only printed and nothing else happens.
                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", Session._sEmailContact, null));
                String[] tag = (String[]) v.getTag();
                String idInsert = tag[0];
                ObjectBoutique obj_ask = null;
                for (ObjectBoutique obj : Session._objectsByCategory) {
                    if (obj.id.equals(idInsert)) {
                        obj_ask = obj;
                        break;
                    }
                }

                StringBuilder sb = new StringBuilder();
                String sSubject = "";
                // If the tagged id is no longer in the list, the mail still opens, with an empty
                // object name in the subject and an empty body.
                if (obj_ask != null) {
                    sSubject = obj_ask.sName;
                    sb.append(getString(R.string.ask_question_welcome, obj_ask.sName, obj_ask.sDescription));
                }
                intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + " / " + getString(R.string.ask_question_about, sSubject));
                intent.putExtra(Intent.EXTRA_TEXT, sb.toString());

                Intent intentAppChooser = Intent.createChooser(intent,"");
                startActivity(intentAppChooser);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        } else if (v.getId() == R.id.tv_add_to_cart) {
            // Looks the object up again by the tagged id and silently does nothing when it is
            // missing.
            String[] tag = (String[]) v.getTag();
            String idInsert = tag[0];
            ObjectBoutique obj = null;
            for (ObjectBoutique objBoutique : Session._objectsByCategory) {
                if (objBoutique.id.equals(idInsert)) {
                    obj = objBoutique;
                    break;
                }
            }
            if (obj == null)
                return;
            // Account holders must be activated and have every address field filled before
            // ordering. Guests skip both checks and use the local cart.
            if (Session._account != null) {
                if (!Session._account.isActivated()) {
                    Toast.makeText(getActivity(), getString(R.string.account_not_activated), Toast.LENGTH_LONG).show();
                    return;
                }
                if ((Session._account.sFirstName.isEmpty()) ||
                        (Session._account.sFamilyName.isEmpty()) ||
                        (Session._account.sStreetAddress.isEmpty()) ||
                        (Session._account.sZipCodeAddress.isEmpty()) ||
                        (Session._account.sCityAddress.isEmpty()) ||
                        (Session._account.sCountryAddress.isEmpty())) {
                    Toast.makeText(getActivity(), getString(R.string.account_address_not_defined), Toast.LENGTH_LONG).show();
                    return;
                }
            }

            // Only the first image name goes into the order as its picture.
            String[] tabPict = obj.sImages.split(";");
            String sPicture = "";
            if (tabPict.length > 0) {
                sPicture = tabPict[0];
            }
            // Must run before the matching loop, because both the match and the new Order use the
            // static description it builds.
            updateObjectDescription();

            if (Session._account != null) {
                int nID = -1;
                // An existing line matches on object id, trimmed description and gift flag, and
                // the first match wins. sGift and fTotalPrice come from the last updatePrices
                // call, so they reflect the current gift tick.
                if (Session._cart.size() > 0) {
                    int nCompteur = 0;
                    for (Order order : Session._cart) {
                        if ((order.sIdRefObject.equals(obj.id)) && (order.sDescription.equals(sDescriptionCommand.trim())) && (order.sGift.equals(sGift))) {
                            nID = nCompteur;
                            break;
                        }
                        nCompteur++;
                    }
                }
                if (nID == -1) {
                    // Envoyer vers host
                    Order order = new Order("",
                            obj.id,
                            1,
                            sPicture,
                            Session._account.sEmail,
                            Session._account.sFirstName + " " + Session._account.sFamilyName,
                            sDescriptionCommand,
                            obj.sDownloadLink,
                            sGift,
                            Double.toString(fTotalPrice),
                            obj.sPriceShipping,
                            "",
                            Integer.toString(obj.nWeight),
                            obj.sShippingMode,
                            Session._account.sFirstName,
                            Session._account.sFamilyName,
                            Session._account.sStreetAddress,
                            Session._account.sZipCodeAddress,
                            Session._account.sCityAddress,
                            Session._account.sCountryAddress,
                            "",
                            "",
                            "",
                            "",
                            "");
                    // A new server-side order for one item. Its result arrives in onAddOrderDone,
                    // which then reloads the cart.
                    AddOrder.getInstance().startTask(order);
                    AddOrder.getInstance().setObserver(this);
                } else {
                    // A repeat add is allowed when out-of-stock objects are shown anyway, or when
                    // stock covers one more item. For example, with stock 3 a line of 2 grows to
                    // 3, but a line of 3 gets the no-stock toast.
                    if ((Session._sShowObjectIfNoStock.equals("Y")) || (obj.nStock >= (Session._cart.get(nID).nNbItem + 1))) {
                        // Mise à jour de la cart
                        int nNbItem = Session._cart.get(nID).nNbItem;
                        // The stored totals are scaled by one more unit: total divided by count,
                        // times count plus one. For example, "23.5" for 1 item becomes 47.0.
                        // Shipping is scaled the same way, and both must parse as plain decimals.
                        double fPrice = (Double.parseDouble(Session._cart.get(nID).sPrice) / nNbItem * (nNbItem+1));
                        double fShippingPrice = (Double.parseDouble(Session._cart.get(nID).sShippingPrice) / nNbItem * (nNbItem+1));
                        Session._cart.get(nID).sPrice = Double.toString(fPrice);
                        Session._cart.get(nID).sShippingPrice = Double.toString(fShippingPrice);
                        Session._cart.get(nID).nNbItem++;

                        // Mise à jour du serveur
                        String sPrice = Double.toString(fPrice);
                        String sShippingPrice = Double.toString(fShippingPrice);
                        // The cart entry has already changed locally. The server is then sent the
                        // entry id, 1 and the new totals through RemoveOrder, whose result comes
                        // back in onRemoveOrderDone.
                        RemoveOrder.getInstance().startTask(Session._cart.get(nID).id, 1, sPrice, sShippingPrice);
                        RemoveOrder.getInstance().setObserver(this);
                    } else {
                        Toast.makeText(getActivity(), getString(R.string.error_no_stock_2), Toast.LENGTH_LONG).show();
                        return;
                    }
                }
            } else {
                int nID = -1;
                if (Session._local_cart.size() > 0) {
                    int nCompteur = 0;
                    for (Order order : Session._local_cart) {
                        if ((order.sIdRefObject.equals(obj.id)) && (order.sDescription.equals(sDescriptionCommand.trim())) && (order.sGift.equals(sGift))) {
                            nID = nCompteur;
                            break;
                        }
                        nCompteur++;
                    }
                }
                if (nID == -1) {
                    // A new guest line gets the current list size as its id, for example "2" when
                    // two lines exist, plus an empty customer email, name and address.
                    Session._local_cart.add(new Order(Integer.toString(Session._local_cart.size()),
                            obj.id,
                            1,
                            sPicture,
                            "",
                            "",
                            sDescriptionCommand,
                            obj.sDownloadLink,
                            sGift,
                            Double.toString(fTotalPrice),
                            obj.sPriceShipping,
                            "",
                            Integer.toString(obj.nWeight),
                            obj.sShippingMode,
                            "",
                            "",
                            "",
                            "",
                            "",
                            "",
                            "",
                            "",
                            "",
                            "",
                            ""));
                } else {
                    // Same stock rule and price scaling as the account branch, but applied only to
                    // the local list, with no server call.
                    if ((Session._sShowObjectIfNoStock.equals("Y")) || (obj.nStock >= (Session._local_cart.get(nID).nNbItem + 1))) {
                        // Mise à jour du local cart
                        int nNbItem = Session._local_cart.get(nID).nNbItem;
                        double fPrice = (Double.parseDouble(Session._local_cart.get(nID).sPrice) / nNbItem * (nNbItem+1));
                        double fShippingPrice = (Double.parseDouble(Session._local_cart.get(nID).sShippingPrice) / nNbItem * (nNbItem+1));
                        Session._local_cart.get(nID).sPrice = Double.toString(fPrice);
                        Session._local_cart.get(nID).sShippingPrice = Double.toString(fShippingPrice);
                        Session._local_cart.get(nID).nNbItem++;
                    } else {
                        Toast.makeText(getActivity(), getString(R.string.error_no_stock_2), Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                // Shows the cart menu item straight away for guests, unless the admin lock is on.
                if (!Session._bLockAdmin) {
                    ObjectActivity.myMenu.findItem(R.id.menu_cart).setVisible(true);
                }

            }

            // Saves the local cart on both paths; the early returns above skip it.
            Order.saveLocalCart();

        } else if (v.getId() == R.id.checkBox_paquet_cadeau) {
            // Recomputes the price with the new tick state, which also updates sGift for the next
            // add to cart.
            updatePrices();
        } else if (v.getId() == R.id.tv_list) {
            // Opens a dialog listing every ';'-separated option of the tapped LIST parameter. The
            // object is found again by the id in tag[0], and tag[1] gives the parameter index.
            String[] tag = (String[]) v.getTag();
            String idInsert = tag[0];
            ObjectBoutique obj_list = null;
            for (ObjectBoutique obj : Session._objectsByCategory) {
                if (obj.id.equals(idInsert)) {
                    obj_list = obj;
                    break;
                }
            }
            if (obj_list != null) {
                final int nPos = Integer.parseInt(tag[1]);
                String[] arr = Session._paramBoutique.get(nPos).sValues.split(";");

                AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
                LayoutInflater inflater = getLayoutInflater();
                // A null root is fine here, because the dialog takes this view as its whole
                // content.
                View view_dlg = inflater.inflate(R.layout.dialog_object_list_values, null);
                builder.setView(view_dlg);
                final AlertDialog dialog = builder.create();

                LinearLayout linear_layout_list = view_dlg.findViewById(R.id.linear_layout_list);
                for (String s : arr) {
                    View view;

                    view = inflater.inflate(R.layout.view_object_list_values, linear_layout_list, false);
                    linear_layout_list.addView(view);
                    TextView tv_title = view.findViewById(R.id.tv_title);
                    tv_title.setText(s);

                    final ObjectBoutique obj_dlg = obj_list;
                    tv_title.setOnClickListener(view_tv -> {
                        TextView tv = (TextView) view_tv;
                        String sValue = tv.getText().toString();
                        // Stores the picked option on the object in the session list, then calls
                        // updateView. The row text changes, and the next add to cart builds its
                        // description from the new choice.
                        obj_dlg.sValue.set(nPos, sValue);
                        updateView();
                        dialog.dismiss();
                    });
                }
                dialog.show();
            }
        }
    }

    @Override
    public void onAddOrderDone(boolean bSuccess) {
        // After a successful insert the orders are reloaded, so Session._cart and the cart menu
        // item catch up with the server.
        if (bSuccess) {
            Toast.makeText(getActivity(), R.string.add_command_done, Toast.LENGTH_LONG).show();
            GetOrder.getInstance().startTask();
            GetOrder.getInstance().setObserver(this);
        } else {
            Toast.makeText(getActivity(), R.string.add_command_failed, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onGetOrderDone(boolean bSuccess) {
        if (ObjectActivity.myMenu != null) {
            // The cart item is visible when either cart holds at least one line and the admin lock
            // is off. myMenu is checked first, since the callback may arrive before the menu
            // exists.
            ObjectActivity.myMenu.findItem(R.id.menu_cart).setVisible((Session._cart.size() + Session._local_cart.size()) > 0 && !Session._bLockAdmin);
        }
    }

    @Override
    public void onSetFavoriteDone(boolean bSuccess) {
        // Only a failure is reported; a successful favorite update changes nothing on this screen.
        if (!bSuccess) {
            Toast.makeText(getActivity(), R.string.favorite_not_updated, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onRemoveOrderDone(boolean bSuccess) {
        // Uses the same toasts as a new insert, because here RemoveOrder carries a quantity
        // increase, and it also reloads orders on success.
        if (bSuccess) {
            Toast.makeText(getActivity(), R.string.add_command_done, Toast.LENGTH_LONG).show();
            GetOrder.getInstance().startTask();
            GetOrder.getInstance().setObserver(this);
        } else {
            Toast.makeText(getActivity(), R.string.add_command_failed, Toast.LENGTH_LONG).show();
        }
    }
}
