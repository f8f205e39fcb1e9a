/*
 * Read-only screen showing Session._cgv. The text is set once in onCreate, so later changes to
 * that value appear only when the screen is created again. Up simply finishes the activity.
 */
package com.calmenia.mbc.gui;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.calmenia.mbc.R;

public class CGVActivity extends AppCompatActivity
{
	// ---------------------------------------------------------------------------------------------
	// onCreate
	// ---------------------------------------------------------------------------------------------
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cgv);
		setTitle(R.string.cgv);

		// Null-checked because the theme may not supply an action bar; the enabled up arrow goes
		// to onSupportNavigateUp.
		try {
			ActionBar aB = getSupportActionBar();
			if (null != aB) {
				aB.setDisplayHomeAsUpEnabled(true);
				aB.setHomeButtonEnabled(true);
				aB.setElevation(2.0f);
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		((TextView) findViewById(R.id.tv_cgv)).setText(Session._cgv);
	}


	// ---------------------------------------------------------------------------------------------
	// onSupportNavigateUp
	// ---------------------------------------------------------------------------------------------
	@Override
	public boolean onSupportNavigateUp()
	{
		finish();
		return true;
	}

}
