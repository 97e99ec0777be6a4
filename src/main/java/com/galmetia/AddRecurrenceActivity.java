package com.galmetia;

public class AddRecurrenceActivity extends CustomActivity {
}
