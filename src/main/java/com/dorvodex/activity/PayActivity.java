package com.dorvodex.activity;

public class PayActivity extends BaseActivity {
}
