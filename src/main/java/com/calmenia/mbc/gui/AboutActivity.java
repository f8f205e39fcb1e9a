/*
 * Shows the store's contact details and social links, read from Session's static fields, and opens
 * outside apps for them when tapped. onCreate binds the views, loads the welcome picture with
 * Picasso and hides each row whose Session value is blank. onClick then maps the tapped view's id
 * to a map, email or browser intent built from the same Session values. Rows are shown or hidden
 * only in onCreate, since onResume does nothing beyond the superclass call.
 */
package com.calmenia.mbc.gui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.calmenia.mbc.R;
import com.calmenia.mbc.utils.UtilsApp;
import com.squareup.picasso.Picasso;

public class AboutActivity extends AppCompatActivity implements View.OnClickListener
{
	// PUBLIC FUNCTION
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{			
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		setTitle(R.string.app_name);
		
		// Action bar setup is wrapped so a NullPointerException only prints a stack trace and the
		// rest of the screen still builds.
		try
		{
			ActionBar actionbar = getSupportActionBar();
			if (actionbar != null) 
			{
				actionbar.setDisplayHomeAsUpEnabled(true);
				actionbar.setHomeButtonEnabled(true);
				actionbar.setElevation(2);
				UtilsApp.setSubTitle(actionbar);
			}
		}
		catch (NullPointerException e){e.printStackTrace();}
			
		final ImageView imgWelcomeMessage = findViewById(R.id.img_welcome_message);
		final TextView tvSlogan = findViewById(R.id.tv_slogan);
		final TextView tv_phone_number = findViewById(R.id.tv_phone_number);
		final TextView tv_store_address = findViewById(R.id.tv_store_address);
		final TextView tv_email = findViewById(R.id.tv_email);
		final TextView tv_website = findViewById(R.id.tv_website);
		final TextView tv_facebook = findViewById(R.id.tv_facebook);
		final TextView tv_twitter = findViewById(R.id.tv_twitter);
		final TextView tv_instagram = findViewById(R.id.tv_instagram);
		final TextView tv_pinterest = findViewById(R.id.tv_pinterest);
		final TextView tv_youtube = findViewById(R.id.tv_youtube);
		final TextView tv_tiktok = findViewById(R.id.tv_tiktok);

		// The phone number row gets no listener, so only these nine rows react to taps.
		tv_store_address.setOnClickListener(this);
		tv_email.setOnClickListener(this);
		tv_website.setOnClickListener(this);
		tv_facebook.setOnClickListener(this);
		tv_twitter.setOnClickListener(this);
		tv_instagram.setOnClickListener(this);
		tv_pinterest.setOnClickListener(this);
		tv_youtube.setOnClickListener(this);
		tv_tiktok.setOnClickListener(this);

		tvSlogan.setText(Session.getSlogan());

		// The picture URL is the logo folder string resource followed by the welcome picture name;
		// if Picasso can't load it, the bundled logo is shown instead.
		String sPath = getString(R.string.http_logo_folder) + Session._sWelcomePicture;
		Picasso.get().load(sPath)
				.error(R.drawable.logo)
				.into(imgWelcomeMessage);

		// Each row uses trim().isEmpty(), so a value made only of spaces hides the row just like
		// an empty one.
		if (!Session._sStorePhoneNumber.trim().isEmpty())
		{
			tv_phone_number.setVisibility(View.VISIBLE);
			tv_phone_number.setText(Session._sStorePhoneNumber);
		}
		else{tv_phone_number.setVisibility(View.GONE);}

		if (!Session._sStoreAddress.trim().isEmpty())
		{
			tv_store_address.setVisibility(View.VISIBLE);
			// The two_lines format resource gets the store name and the address as its two
			// arguments.
			String sAddress = getString(R.string.two_lines, Session._sStoreName, Session._sStoreAddress);
			tv_store_address.setText(sAddress);
		}
		else{tv_store_address.setVisibility(View.GONE);}

		if (!Session._sEmailContact.trim().isEmpty())
		{
			tv_email.setVisibility(View.VISIBLE);
			tv_email.setText(Session._sEmailContact);
		}
		else{tv_email.setVisibility(View.GONE);}

		if (!Session._sWebSite.trim().isEmpty())
		{
			tv_website.setVisibility(View.VISIBLE);
			tv_website.setText(Session._sWebSite);
		}
		else{tv_website.setVisibility(View.GONE);}

		// The social rows only change visibility here; their text is never set in this class, and
		// the URL is used only in onClick.
		if (!Session._sUrlFacebook.trim().isEmpty())
		{
			tv_facebook.setVisibility(View.VISIBLE);
		}
		else{tv_facebook.setVisibility(View.GONE);}

		if (!Session._sUrlTwitter.trim().isEmpty())
		{
			tv_twitter.setVisibility(View.VISIBLE);
		}
		else{tv_twitter.setVisibility(View.GONE);}

		if (!Session._sUrlInstagram.trim().isEmpty())
		{
			tv_instagram.setVisibility(View.VISIBLE);
		}
		else{tv_instagram.setVisibility(View.GONE);}

		if (!Session._sUrlPinterest.trim().isEmpty())
		{
			tv_pinterest.setVisibility(View.VISIBLE);
		}
		else{tv_pinterest.setVisibility(View.GONE);}

		if (!Session._sUrlYoutube.trim().isEmpty())
		{
			tv_youtube.setVisibility(View.VISIBLE);
		}
		else{tv_youtube.setVisibility(View.GONE);}

		if (!Session._sUrlTiktok.trim().isEmpty())
		{
			tv_tiktok.setVisibility(View.VISIBLE);
		}
		else{tv_tiktok.setVisibility(View.GONE);}

	}
	
	/**
	 * Returning true after finish() makes the up arrow close this screen.
	 */
	@Override
	public boolean onSupportNavigateUp() 
	{
		finish();
		return true;
	}
	
	@Override
	public void onResume() {super.onResume();}

	@Override
	public void onClick(View v)
	{
		// Each branch catches ActivityNotFoundException, so if no app can handle the intent, the
		// tap only prints a stack trace.
		if(v.getId() == R.id.tv_store_address)
		{
			try
			{
				// Uri.encode escapes the address for the query, so spaces become %20; the 0,0
				// coordinates leave the place to be found by the q text.
				Uri gmmIntentUri = Uri.parse("geo:0,0?q=" + Uri.encode(Session._sStoreAddress));
				Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
				// The intent is limited to the package named here, so if that app is missing, the
				// exception below is raised even when other map apps exist.
				mapIntent.setPackage("com.google.android.apps.maps");
				startActivity(mapIntent);
			}
			catch (android.content.ActivityNotFoundException e){e.printStackTrace();}
		}
		else if(v.getId() == R.id.tv_email)
		{
			try
			{
				// The mailto URI carries the contact address and the subject is the app name; the
				// chooser is given an empty title.
				Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", Session._sEmailContact, null));
				emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
				startActivity(Intent.createChooser(emailIntent, ""));
			}
			catch (android.content.ActivityNotFoundException e){e.printStackTrace();}
		}
		else if(v.getId() == R.id.tv_website)
		{
			try
			{
				Intent browserIntent = new Intent(Intent.ACTION_VIEW);
				// Uri.parse takes the stored text as it is, so whether an app can open it depends
				// on the stored value including a scheme.
				browserIntent.setData(Uri.parse(Session._sWebSite));
				startActivity(browserIntent);
			}
			catch (android.content.ActivityNotFoundException e){e.printStackTrace();}
		}
		else if(v.getId() == R.id.tv_facebook)
		{
			try
			{
				Intent browserIntent = new Intent(Intent.ACTION_VIEW);
				browserIntent.setData(Uri.parse(Session._sUrlFacebook));
				startActivity(browserIntent);
			}
			catch (android.content.ActivityNotFoundException e){e.printStackTrace();}
		}
		else if(v.getId() == R.id.tv_twitter)
		{
			try
			{
				Intent browserIntent = new Intent(Intent.ACTION_VIEW);
				browserIntent.setData(Uri.parse(Session._sUrlTwitter));
				startActivity(browserIntent);
			}
			catch (android.content.ActivityNotFoundException e){e.printStackTrace();}
		}
		else if(v.getId() == R.id.tv_instagram)
		{
			try
			{
				Intent browserIntent = new Intent(Intent.ACTION_VIEW);
				browserIntent.setData(Uri.parse(Session._sUrlInstagram));
				startActivity(browserIntent);
			}
			catch (android.content.ActivityNotFoundException e){e.printStackTrace();}
		}
		else if(v.getId() == R.id.tv_pinterest)
		{
			try
			{
				Intent browserIntent = new Intent(Intent.ACTION_VIEW);
				browserIntent.setData(Uri.parse(Session._sUrlPinterest));
				startActivity(browserIntent);
			}
			catch (android.content.ActivityNotFoundException e){e.printStackTrace();}
		}
		else if(v.getId() == R.id.tv_youtube)
		{
			try
			{
				Intent browserIntent = new Intent(Intent.ACTION_VIEW);
				browserIntent.setData(Uri.parse(Session._sUrlYoutube));
				startActivity(browserIntent);
			}
			catch (android.content.ActivityNotFoundException e){e.printStackTrace();}
		}
		else if(v.getId() == R.id.tv_tiktok)
		{
			try
			{
				Intent browserIntent = new Intent(Intent.ACTION_VIEW);
				browserIntent.setData(Uri.parse(Session._sUrlTiktok));
				startActivity(browserIntent);
			}
			catch (android.content.ActivityNotFoundException e){e.printStackTrace();}
		}
	}
}
