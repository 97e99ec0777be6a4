package com.galmetia;

public class DonateActivity extends CustomActivity {
}
