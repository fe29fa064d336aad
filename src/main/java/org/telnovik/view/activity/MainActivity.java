package org.telnovik.view.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import org.telnovik.R;

public class MainActivity extends AppCompatActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);
  }
}
