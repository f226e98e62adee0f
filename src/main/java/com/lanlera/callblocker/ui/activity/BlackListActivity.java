package com.lanlera.callblocker.ui.activity;

// SKELETON: to be written.
public class BlackListActivity extends BaseActivity {
}
