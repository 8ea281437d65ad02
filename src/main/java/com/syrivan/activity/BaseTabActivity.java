/*
 * Base activity for the tab screens. It sets the app theme and an action bar with an up arrow, and
 * makes both the up arrow and the back key close the screen. Before closing, it first opens the
 * parent activity when the intent carries OPEN_FROM_NOTIFICATION_EXTRA. A static block replaces
 * the default uncaught-exception handler once, when the class is loaded.
 */
package com.syrivan.activity;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;

import com.syrivan.misc.SaveToFileExceptionHandler;

import ru.evsaria.syrivan.R;

/**
 * Базовый класс табов
 */
public class BaseTabActivity extends AppCompatActivity
{
    static
    {
        //сохранение стектрейса в локальный файл
        Thread.UncaughtExceptionHandler defaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        // The previous default handler is passed into the new one; this runs once per class load,
        // not once per activity.
        Thread.setDefaultUncaughtExceptionHandler(new SaveToFileExceptionHandler(defaultUncaughtExceptionHandler));
    }

    private LayoutInflater inflater;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        setTheme(R.style.AppTheme);
        // RGB_565 is a 16-bit window pixel format, set before super.onCreate like the theme.
        getWindow().setFormat(PixelFormat.RGB_565);

        super.onCreate(savedInstanceState);

        inflater = LayoutInflater.from(this);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    protected int getSelectedTabIndex()
    {
        return 0;
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    private void showMainActivity()
    {
        if (getIntent().hasExtra("OPEN_FROM_NOTIFICATION_EXTRA"))
        {
            Intent upIntent = NavUtils.getParentActivityIntent(this);
            if (upIntent != null)
            {
                // CLEAR_TOP removes any activities above the parent if it is already in the stack,
                // so the stack returns to it instead of gaining a second copy on top.
                upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(upIntent);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result;
        if (item.getItemId() == android.R.id.home)
        {
            showMainActivity();
            finish();
            result = true;
        }
        else
        {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Returning true lets the options menu show, though nothing is added to it here.
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean result;

        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            showMainActivity();
            finish();
            result = true;
        }
        else
        {
            result = super.onKeyDown(keyCode, event);
        }

        return result;
    }
}
