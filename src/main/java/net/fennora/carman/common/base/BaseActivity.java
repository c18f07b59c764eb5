package net.fennora.carman.common.base;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The library's activity base.
 */
public class BaseActivity extends AppCompatActivity {
}
