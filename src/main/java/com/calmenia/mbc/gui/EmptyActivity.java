/*
 * Shows an empty layout and finishes at once in onCreate, so starting it leaves no screen behind.
 */
package com.calmenia.mbc.gui;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.calmenia.mbc.R;

public class EmptyActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_empty);
        finish();
    }
}
