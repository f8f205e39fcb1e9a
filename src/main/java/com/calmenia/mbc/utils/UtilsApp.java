/*
 * Static helpers shared by the app's screens: decimal rounding, recursive deletion of the
 * picasso-cache directory, accent stripping and capitalisation, a password rule, currency
 * formatting, and UI styling read from static fields on Session. Styling has an order to it:
 * updateBackgroundColor rewrites Session._sBackground from a key such as "background_3" into a hex
 * colour, and updateBackground then hands that field to Color.parseColor, so the rewrite must come
 * first. getErrorMessage reads Session._sResultImportArchive, splits it on "ERROR:" and turns each
 * fragment into a localized line. It does this by matching an error code and slicing the text
 * after "Line=" and ":Value=".
 */
package com.calmenia.mbc.utils;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.calmenia.mbc.R;
import com.calmenia.mbc.gui.Session;

import java.io.File;
import java.text.Normalizer;
import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;
import java.util.Objects;

/**
 * Holds only static methods, and the private constructor stops instances from being made.
 */
public class UtilsApp {
	/**
	 * The default Constructor
	 */
	private UtilsApp() {
	}

	/**
	 * Round the value with decimal
	 * 
	 * @param value:
	 *            value to round
	 * @param places:
	 *            number of decimals
	 * @return value rounded with decimal
	 */
	public static double round(double value, @SuppressWarnings("SameParameterValue") int places) {
		// A negative count would make the factor 0 and the division 0/0, giving NaN, so it is
		// refused up front.
		if (places < 0) throw new IllegalArgumentException();

		// The factor is 10 to the power of places, so places 2 gives 100.
		long factor = (long) Math.pow(10, places);
		value = value * factor;
		// Example: 3.14159 at two places becomes 314.159, rounds to 314, then divides to 3.14.
		// Math.round rounds halves toward positive infinity, so -0.125 becomes -12.5, then -12,
		// then -0.12.
		long rounded = Math.round(value);
		// The cast to double comes before the division, so the fraction survives; dividing two
		// longs would drop it.
		return (double) rounded / factor;
	}

	/**
	 * Delete picasso cache directory
	 *
         * @param context:
	 *            the Context
	 */
	public static void deletePicassoCache(Context context) {
		try {
			// The target is the picasso-cache folder under the app's cache directory. Any
			// exception is printed and swallowed, and the boolean from deleteDir is ignored, so
			// the caller gets no sign of success or failure.
			deleteDir(new File(context.getCacheDir(), "picasso-cache"));
		} catch (Exception ex) {
			//noinspection CallToPrintStackTrace
			ex.printStackTrace();
		}
	}

	/**
	 * Delete file
	 *
	 * @param dir:
	 *            the directory to clear
	 * @return true or false
	 */
	public static boolean deleteDir(File dir) {
		// Deletion is depth-first: every child goes before its parent, because File.delete removes
		// a directory only once it is empty.
		if (dir != null && dir.isDirectory()) {
			String[] children = dir.list();
			// The listed names are relative, so each one is resolved against dir before the
			// recursive call.
			for (String child : children) {
				boolean success = deleteDir(new File(dir, child));
                // The walk stops at the first failure, which can leave the remaining entries and
                // the directory itself on disk, partly emptied.
                if (!success) return false;
            }
			return dir.delete();
		} else return dir != null && dir.isFile() && dir.delete();
    }

	/**
	 * Removes accent
	 * 
	 * @param str:
	 *            the string
	 * @return a unaccented sting
	 */
	public static String unaccent(String str) {
		// NFD splits an accented letter into its base letter plus a combining mark, so "é" becomes
		// "e" followed by U+0301.
		str = Normalizer.normalize(str, Normalizer.Form.NFD);
		// Removing every non-ASCII character drops those marks, so "café" becomes "cafe". Letters
		// with no ASCII decomposition, such as "ß" or "æ", are removed outright rather than
		// replaced.
		str = str.replaceAll("[^\\p{ASCII}]", "");
		return str;
	}

	/**
	 * Return the string with first letter in upper case
	 * 
	 * @param str:
	 *            the string
	 * @return a string with first letter in upper case
	 */
	public static String capitalize(String str) {
		// Null and empty input both give an empty string, never null.
		if (str == null || str.isEmpty()) return "";
        // Only the first UTF-16 unit is uppercased, using the default locale; the rest is kept as
        // is, so "bonjour monde" becomes "Bonjour monde".
        return str.substring(0, 1).toUpperCase() + str.substring(1);
    }

	/**
	 * Set subtitle
	 * 
	 * @param mActionBar:
	 *            the ActionBar
	 */
	public static void setSubTitle(ActionBar mActionBar) {
		// Session._sSlogan must not be null, since equals is called on it. An empty slogan leaves
		// whatever subtitle the bar already shows.
		if (!Session._sSlogan.equals(""))
		mActionBar.setSubtitle(Session._sSlogan);
	}
	
	
	/**
	 * This method converts dp unit to equivalent pixels, depending on device
	 * density.
	 * 
	 * @param context Context to get resources and device specific display
	 *            metrics
	 * @param dp A value in dp (density independent pixels) unit. Which we need
	 *            to convert into pixels
	 * @return A float value to represent px equivalent to dp depending on
	 *         device density
	 */
	public static int convertDpToPx(Context context, int dp) {

	    // Multiplies by the display density: 16 dp on a 2.0 screen gives 32.0 px.
	    float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
	            dp, context.getResources().getDisplayMetrics());
	    // applyDimension multiplies by the display density, and the int cast truncates toward
	    // zero: 3 dp at density 1.33 gives 3.99 px, which becomes 3.
	    return (int) px;
	}

	/**
	 * Check if the password matches the format
	 * 
	 * @param password
	 * @return true or false
	 */
	public static boolean isPasswordValid(String password) {
//        ^	            # start-of-string
//        (?=.*[0-9])	    # a digit must occur at least once
//        (?=.*[a-z])	    # a lower case letter must occur at least once
//        (?=.*[A-Z])	    # an upper case letter must occur at least once
//        (?=.*[!@#$%^&+=])  # a special character must occur at least once
//        (?=\S+$)	        # no whitespace allowed in the entire string
//        .{6,}	            # anything, at least six places though
//        $                 # end-of-string
		return password.matches("^(?=.*[0-9])(?=.*[a-z])(?=.*[A-Z])(?=.*[!@#$%^&+=])(?=\\S+$).{6,}$");
	}

	/**
	 * Format the price by the language
	 * 
	 * @param price
	 * @return the price format
	 */
	public static String formatPrice(String price, String currency_code) {
		// An empty price returns "" without parsing; price must not be null, since isEmpty is
		// called on it.
		if (!price.isEmpty()) {
			try {
				// Commas become dots so "12,5" parses as 12.5. A string holding both kinds, such
				// as "1,234.56", turns into "1.234.56", fails to parse, and ends up as "".
				return formatPrice(Double.parseDouble(price.replace(",", ".")), currency_code);
			} catch (NumberFormatException e) {
				//noinspection CallToPrintStackTrace
				e.printStackTrace();
			}
		}
		// Reached for empty input or for text that Double.parseDouble rejects.
		return "";
	}
	
	/**
	 * Format the price by the language
	 * 
	 * @param price
	 * @return the price format
	 */
	public static String formatPrice(double price, String currency_code) {
		try {
	        // Separators and the position of the symbol follow the device's default locale, while
	        // the currency set next overrides that locale's own currency.
	        NumberFormat nf = NumberFormat.getCurrencyInstance(Locale.getDefault());
			// Currency.getInstance throws IllegalArgumentException for a code that is not an ISO
			// 4217 code, which sends control to the EUR fallback below.
			nf.setCurrency(Currency.getInstance(currency_code));
			// The minimum of two decimals shows 5 as 5.00 in the locale's style. For a currency
			// whose default is zero decimals, raising the minimum also raises the maximum to 2.
			nf.setMinimumFractionDigits(2);

			return nf.format(price);

	    } catch (IllegalArgumentException xe) {
			// The fallback repeats the same setup with EUR, so an unknown code still yields a
			// two-decimal amount rather than an error.
			NumberFormat nf = NumberFormat.getCurrencyInstance(Locale.getDefault());
			nf.setCurrency(Currency.getInstance("EUR"));
			nf.setMinimumFractionDigits(2);
			return nf.format(price);
	    }
	}
	
	/**
	 * Shows a message-only dialog with no buttons, so the user dismisses it with back or by
	 * touching outside. The context must be able to host an AppCompat dialog, typically an
	 * Activity, and a null context fails at once in requireNonNull.
	 */
	public static void displayHelp(Context context, String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(Objects.requireNonNull(context));
        builder.setMessage(msg);
        builder.create().show();
	}

    /**
     * Update background
     *
     * @param rootView:
     *            the root view
     */
    public static void updateBackground(ConstraintLayout rootView) {
        // Nothing changes when no background is chosen or no view is given.
        if (Session._sBackground != null && rootView != null) {
            // Color.parseColor accepts "#RRGGBB" or a colour name. A raw key such as
            // "background_3" would make it throw IllegalArgumentException, which is why
            // updateBackgroundColor must run before this.
            rootView.setBackgroundColor(Color.parseColor(Session._sBackground));
        }
    }

	/**
	 * Replace the background key with its color code. Unknown values are kept.
	 *
	 */
	public static void updateBackgroundColor() {
		// Switching on a null String throws NullPointerException, so _sBackground must be set
		// before this call. A value that is already hex matches no case and stays unchanged, so
		// calling this twice is harmless.
		switch (Session._sBackground) {
			case "background_1":
				Session._sBackground = "#FFFFFF";
				break;
			case "background_2":
				Session._sBackground = "#e5ddd5";
				break;
			case "background_3":
				Session._sBackground = "#d5dde5";
				break;
			case "background_4":
				Session._sBackground = "#f2f6d4";
				break;
			case "background_5":
				Session._sBackground = "#f0d5d5";
				break;
			case "background_6":
				Session._sBackground = "#dadada";
				break;
			case "background_7":
				Session._sBackground = "#636363";
				break;
			case "background_8":
				Session._sBackground = "#276071";
				break;
			case "background_9":
				Session._sBackground = "#20235f";
				break;
			case "background_10":
				Session._sBackground = "#363636";
				break;
			case "background_11":
				Session._sBackground = "#000000";
				break;
		}

	}

	/**
	 * Update the border
	 * 
	 * @param img:
	 *            the ImgeView image 
	 */
	public static void updateBorder(ImageView img) {
        // Both guards must pass before any drawable is applied.
        if (Session._sBorder != null && img != null) {
            // An unknown border key leaves the image's current background untouched.
            switch (Session._sBorder) {
                case "border_1":
                    img.setBackgroundResource(R.drawable.bg_item_1);
                    break;
                case "border_2":
                    img.setBackgroundResource(R.drawable.bg_item_2);
                    break;
                case "border_3":
                    img.setBackgroundResource(R.drawable.bg_item_3);
                    break;
                case "border_4":
                    img.setBackgroundResource(R.drawable.bg_item_4);
                    break;
                case "border_5":
                    img.setBackgroundResource(R.drawable.bg_item_5);
                    break;
                case "border_6":
                    img.setBackgroundResource(R.drawable.bg_item_6);
                    break;
            }
        }
	}

    /**
     * Builds one message from the import result: a header line followed by one line per "ERROR:"
     * fragment. Sheet labels come either from app_name or from fixed French literals.
     */
    public static String getErrorMessage(Context context) {
	    // Each piece after splitting holds one code and its data, such as
	    // "STATUS:Line=12:Value=X".
	    String[] errors = Session._sResultImportArchive.split("ERROR:");
	    // The header is error_msg filled with restore_failed, and every fragment's text is
	    // appended after it.
	    StringBuilder strError  = new StringBuilder(context.getString(R.string.error_msg,
                                                        context.getString(R.string.restore_failed)));
	    String error;
	    // Guards the case where the split leaves no pieces, in which case only the header is
	    // returned.
	    if (errors.length > 0) {
            for (String e : errors) {
                // The leading ':' lets a code that starts its fragment, such as "STATUS:...",
                // still match the ":STATUS:" tests below.
                error = ":" + e;
                // The tests run in order and the first match wins. ":STATUS:" does not match
                // "STATUS4:", because the character after STATUS differs.
                if (error.contains(":EXCEL_FILENAME:")) {
                    final String excelFilename = error.substring(
                                        error.indexOf("EXCEL_FILENAME:") + 15);
                    strError.append(context.getString(R.string.error_msg_excel_filename,
                            excelFilename));
                } else if (error.contains(":STATUS:")) {
                    final String status, line;
                    // Adding 5 skips "Line=". Example ":STATUS:Line=12:Value=X": "Line=" sits at
                    // index 8, so the number starts at 13.
                    int startLine = error.indexOf("Line=") + 5;
                    // In the same example ":Value=" sits at 15, so the line is substring(13, 15),
                    // which is "12". Fragments of this shape need both markers in this order, or
                    // substring throws StringIndexOutOfBoundsException.
                    int startStatus = error.indexOf(":Value=");
                    line = error.substring(startLine, startStatus);
                    // Adding 7 skips ":Value=", so index 22 starts the value and yields "X"; the
                    // value runs to the end of the fragment.
                    status = error.substring(startStatus + 7);
                    strError.append(context.getString(R.string.error_msg_status,
                            context.getString(R.string.app_name), line, status));
                } else if (error.contains(":STATUS4:")) {
                    final String status, line;
                    int startLine = error.indexOf("Line=") + 5;
                    int startStatus = error.indexOf(":Value=");
                    line = error.substring(startLine, startStatus);
                    status = error.substring(startStatus + 7);
                    // The sheet label is passed as a literal rather than a string resource, so it
                    // reads the same in every locale.
                    strError.append(context.getString(R.string.error_status_yn,
                            "Liste des cat\u00e9gories", line, status));
                } else if (error.contains(":TYPE4:")) {
                    final String type, line;
                    int startLine = error.indexOf("Line=") + 5;
                    int startType = error.indexOf(":Value=");
                    line = error.substring(startLine, startType);
                    type = error.substring(startType + 7);
                    strError.append(context.getString(R.string.error_msg_type,
                            "Liste des cat\u00e9gories", line, type));
                } else if (error.contains(":ID_EMPTY:")) {
                    final String line;
                    // Codes that carry only a line number take everything after "Line=" up to the
                    // end of the fragment.
                    line = error.substring(error.indexOf("Line=") + 5);
                    strError.append(context.getString(R.string.error_id_empty,
                            context.getString(R.string.app_name), line));
                } else if (error.contains(":ID2_EMPTY:")) {
                    final String line;
                    line = error.substring(error.indexOf("Line=") + 5);
                    strError.append(context.getString(R.string.error_id_empty,
                            "Param\u00e8tres", line));
                } else if (error.contains(":ID3_EMPTY:")) {
                    final String line;
                    line = error.substring(error.indexOf("Line=") + 5);
                    strError.append(context.getString(R.string.error_id_empty,
                            "Frais de port", line));
                } else if (error.contains(":ID4_EMPTY:")) {
                    final String line;
                    line = error.substring(error.indexOf("Line=") + 5);
                    strError.append(context.getString(R.string.error_id_empty,
                            "Liste des cat\u00e9gories", line));
                } else if (error.contains(":NAME2_EMPTY:")) {
                    final String line;
                    line = error.substring(error.indexOf("Line=") + 5);
                    strError.append(context.getString(R.string.error_name_empty,
                            "Param\u00e8tres", line));
                } else if (error.contains(":NAME3_EMPTY:")) {
                    final String line;
                    line = error.substring(error.indexOf("Line=") + 5);
                    strError.append(context.getString(R.string.error_name_empty,
                            "Frais de port", line));
                } else if (error.contains(":WEIGHT3_EMPTY:")) {
                    final String line;
                    line = error.substring(error.indexOf("Line=") + 5);
                    strError.append(context.getString(R.string.error_weight_empty,
                            "Frais de port", line));
                } else if (error.contains(":PRICE3_EMPTY:")) {
                    final String line;
                    line = error.substring(error.indexOf("Line=") + 5);
                    strError.append(context.getString(R.string.error_price_empty,
                            "Frais de port", line));
                } else if (error.contains(":SHIPPINGTIME3_EMPTY:")) {
                    final String line;
                    line = error.substring(error.indexOf("Line=") + 5);
                    strError.append(context.getString(R.string.error_shipping_time_empty,
                            "Frais de port", line));
                } else if (error.contains(":ID_INT:")) {
                    final String id, line;
                    int startLine = error.indexOf("Line=") + 5;
                    // Same slicing as the STATUS branch: the line number lies between "Line=" and
                    // ":Value=", and the bad id follows ":Value=".
                    int startId = error.indexOf(":Value=");
                    line = error.substring(startLine, startId);
                    id = error.substring(startId + 7);
                    strError.append(context.getString(R.string.error_id_int,
                            context.getString(R.string.app_name), line, id));
                } else if (error.contains(":ID2_INT:")) {
                    final String id, line;
                    int startLine = error.indexOf("Line=") + 5;
                    int startId = error.indexOf(":Value=");
                    line = error.substring(startLine, startId);
                    id = error.substring(startId + 7);
                    strError.append(context.getString(R.string.error_id_int,
                            "Param\u00e8tres", line, id));
                } else if (error.contains(":ID3_INT:")) {
                    final String id, line;
                    int startLine = error.indexOf("Line=") + 5;
                    int startId = error.indexOf(":Value=");
                    line = error.substring(startLine, startId);
                    id = error.substring(startId + 7);
                    strError.append(context.getString(R.string.error_id_int,
                            "Frais de port", line, id));
                } else if (error.contains(":ID4_INT:")) {
                    final String id, line;
                    int startLine = error.indexOf("Line=") + 5;
                    int startId = error.indexOf(":Value=");
                    line = error.substring(startLine, startId);
                    id = error.substring(startId + 7);
                    strError.append(context.getString(R.string.error_id_int,
                            "Liste des cat\u00e9gories", line, id));
                } else if (error.contains(":WEIGHT3_INT:")) {
                    final String weight, line;
                    int startLine = error.indexOf("Line=") + 5;
                    int startWeight = error.indexOf(":Value=");
                    line = error.substring(startLine, startWeight);
                    weight = error.substring(startWeight + 7);
                    strError.append(context.getString(R.string.error_weight_int,
                            "Frais de port", line, weight));
                } else if (error.contains(":SHIPPINGTIME3_INT:")) {
                    final String shippingTime, line;
                    int startLine = error.indexOf("Line=") + 5;
                    int startShippingTime = error.indexOf(":Value=");
                    line = error.substring(startLine, startShippingTime);
                    shippingTime = error.substring(startShippingTime + 7);
                    strError.append(context.getString(R.string.error_shipping_time_int,
                            "Frais de port", line, shippingTime));
                } else if (error.contains(":LESSTHAN4_DBL:")) {
                    // The offending number is passed as text exactly as received, without being
                    // parsed.
                    final String lessThan4, line;
                    int startLine = error.indexOf("Line=") + 5;
                    int startLessThan4 = error.indexOf(":Value=");
                    line = error.substring(startLine, startLessThan4);
                    lessThan4 = error.substring(startLessThan4 + 7);
                    strError.append(context.getString(R.string.error_less_than_dbl,
                            "Liste des cat\u00e9gories", line, lessThan4));
                } else if (error.contains(":STOCK_INT:")) {
                    final String stock, line;
                    int startLine = error.indexOf("Line=") + 5;
                    int startStock = error.indexOf(":Value=");
                    line = error.substring(startLine, startStock);
                    stock = error.substring(startStock + 7);
                    strError.append(context.getString(R.string.error_stock_int,
                            context.getString(R.string.app_name), line, stock));
                } else if (error.contains(":STOCK_GT_0:")) {
                    final String stock, line;
                    int startLine = error.indexOf("Line=") + 5;
                    int startStock = error.indexOf(":Value=");
                    line = error.substring(startLine, startStock);
                    stock = error.substring(startStock + 7);
                    strError.append(context.getString(R.string.error_stock_gt_0,
                            context.getString(R.string.app_name), line, stock));
                } else if (error.contains(":DISCOUNT_YN:")) {
                    final String discount_yn, line;
                    int startLine = error.indexOf("Line=") + 5;
                    int startDiscount_yn = error.indexOf(":Value=");
                    line = error.substring(startLine, startDiscount_yn);
                    discount_yn = error.substring(startDiscount_yn + 7);
                    strError.append(context.getString(R.string.error_discount_yn,
                            context.getString(R.string.app_name), line, discount_yn));
                } else if (error.contains(":PRICE_DBL:")) {
                    final String price, line;
                    int startLine = error.indexOf("Line=") + 5;
                    int startPrice = error.indexOf(":Value=");
                    line = error.substring(startLine, startPrice);
                    price = error.substring(startPrice + 7);
                    strError.append(context.getString(R.string.error_price_dbl,
                            context.getString(R.string.app_name), line, price));
                } else if (error.contains(":PRICE3_DBL:")) {
                    final String price, line;
                    int startLine = error.indexOf("Line=") + 5;
                    int startPrice = error.indexOf(":Value=");
                    line = error.substring(startLine, startPrice);
                    price = error.substring(startPrice + 7);
                    strError.append(context.getString(R.string.error_price_dbl,
                            "Frais de port", line,
                            price));
                } else if (error.contains(":SHIP_PRICE_DBL:")) {
                    final String shippingPrice, line;
                    int startLine = error.indexOf("Line=") + 5;
                    int startShippingPrice = error.indexOf(":Value=");
                    line = error.substring(startLine, startShippingPrice);
                    shippingPrice = error.substring(startShippingPrice + 7);
                    strError.append(context.getString(R.string.error_ship_price_dbl,
                            context.getString(R.string.app_name), line, shippingPrice));
                } else if (error.contains(":WEIGHT_INT:")) {
                    final String weight, line;
                    int startLine = error.indexOf("Line=") + 5;
                    int startWeight = error.indexOf(":Value=");
                    line = error.substring(startLine, startWeight);
                    weight = error.substring(startWeight + 7);
                    strError.append(context.getString(R.string.error_weight_int,
                            context.getString(R.string.app_name), line, weight));
                } else if (error.contains(":DISCOUNT_PRICE_DBL:")) {
                    final String discountPrice, line;
                    int startLine = error.indexOf("Line=") + 5;
                    int startDiscountPrice = error.indexOf(":Value=");
                    line = error.substring(startLine, startDiscountPrice);
                    discountPrice = error.substring(startDiscountPrice + 7);
                    strError.append(context.getString(R.string.error_discount_price_dbl,
                            context.getString(R.string.app_name), line, discountPrice));
                } else if (error.contains(":GIFT_YN:")) {
                    final String gift_yn, line;
                    int startLine = error.indexOf("Line=") + 5;
                    int startGift_yn = error.indexOf(":Value=");
                    line = error.substring(startLine, startGift_yn);
                    gift_yn = error.substring(startGift_yn + 7);
                    strError.append(context.getString(R.string.error_gift_yn,
                            context.getString(R.string.app_name), line, gift_yn));
                } else if (error.contains(":GIFT_PRICE_DBL:")) {
                    final String gift_price, line;
                    int startLine = error.indexOf("Line=") + 5;
                    int startGift_price = error.indexOf(":Value=");
                    line = error.substring(startLine, startGift_price);
                    gift_price = error.substring(startGift_price + 7);
                    strError.append(context.getString(R.string.error_gift_price_dbl,
                            context.getString(R.string.app_name), line, gift_price));
                } else if (error.contains(":VALUE_INT:")) {
                    final String value, key, line;
                    // 11 is the length of ":VALUE_INT:", so the key starts right after the code.
                    int startKey = error.indexOf(":VALUE_INT:") + 11;
                    int startLine = error.indexOf("Line=") + 5;
                    int startValue = error.indexOf(":Value=");
                    // Subtracting 6 backs over "Line=" and the ':' before it. Example
                    // ":VALUE_INT:Qty:Line=4:Value=x": startLine is 20, so the key is
                    // substring(11, 14) = "Qty", the line is "4" and the value is "x".
                    key = error.substring(startKey, startLine - 6);
                    line = error.substring(startLine, startValue);
                    value = error.substring(startValue + 7);
                    strError.append(context.getString(R.string.error_value_int,
                            context.getString(R.string.app_name), line, key, value));
                } else if (error.contains(":VALUE_DBL:")) {
                    final String value, key, line;
                    int startKey = error.indexOf(":VALUE_DBL:") + 11;
                    int startLine = error.indexOf("Line=") + 5;
                    int startValue = error.indexOf(":Value=");
                    key = error.substring(startKey, startLine - 6);
                    line = error.substring(startLine, startValue);
                    value = error.substring(startValue + 7);
                    strError.append(context.getString(R.string.error_value_dbl,
                            context.getString(R.string.app_name), line, key, value));
                } else if (error.contains(":VALUE_LIST:")) {
                    final String value, key, line;
                    // 12 is the length of ":VALUE_LIST:", one more than the two codes above
                    // because "LIST" is longer than "INT" and "DBL".
                    int startKey = error.indexOf(":VALUE_LIST:") + 12;
                    int startLine = error.indexOf("Line=") + 5;
                    int startValue = error.indexOf(":Value=");
                    key = error.substring(startKey, startLine - 6);
                    line = error.substring(startLine, startValue);
                    value = error.substring(startValue + 7);
                    strError.append(context.getString(R.string.error_value_list,
                            context.getString(R.string.app_name), line, key, value));
                } else if (error.contains(":VALUES_EMPTY:")) {
                    final String line;
                    // 14 is the length of ":VALUES_EMPTY:"; no "Line=" marker is sought here, so
                    // the whole remainder is used as the line.
                    line = error.substring(error.indexOf(":VALUES_EMPTY:") + 14);
                    strError.append(context.getString(R.string.error_values_empty,
                            context.getString(R.string.app_name), line));
                } else {
                    // An unrecognised fragment is shown raw through error_msg, with the added ':'
                    // removed by substring(1).
                    strError.append(context.getString(R.string.error_msg, error.substring(1)));
                }
            }
        }
        // No separators are inserted between parts, so any line breaks or spacing must come from
        // the string resources themselves.
        return strError.toString();
    }
}
