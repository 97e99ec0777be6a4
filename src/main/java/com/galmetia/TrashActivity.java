package com.galmetia;

public class TrashActivity extends CustomActivity {
}
