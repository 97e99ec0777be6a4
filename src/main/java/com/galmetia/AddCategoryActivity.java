package com.galmetia;

public class AddCategoryActivity extends CustomActivity {
}
