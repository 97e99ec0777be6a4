package com.galmetia;

public class AddRecordActivity extends CustomActivity {
}
