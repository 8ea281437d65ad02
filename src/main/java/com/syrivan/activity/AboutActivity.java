/*
 * Shows the about screen: a title drawn in a font loaded from assets, and a WebView filled with
 * HTML read from an asset file.
 */
package com.syrivan.activity;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.IOException;
import java.util.Scanner;

import ru.evsaria.syrivan.R;

/**
 * Activity shows an information about of the application.
 */
public class AboutActivity extends AppCompatActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The theme is set before super.onCreate so that it is in place when the layout is
        // inflated.
        setTheme(android.R.style.Theme_NoTitleBar);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);

        Typeface face = Typeface.createFromAsset(getAssets(), "philosopher.otf");
        TextView aboutTitleView = (TextView) findViewById(R.id.name);
        aboutTitleView.setTypeface(face);

        WebView aboutView = (WebView) findViewById(R.id.about);

        String about = read("about.xml");
        aboutView.loadDataWithBaseURL(null, about, "text/html", "utf-8", null);
    }

    private String read(String fileName)
    {
        String s = "";
        try
        {
            Scanner scanner = new Scanner(getAssets().open(fileName), "UTF-8");
            // The \\A delimiter matches only the start of input, so next() returns the whole
            // stream as one token.
            s = scanner.useDelimiter("\\A").next();
            scanner.close();
        }
        catch (IOException e)
        {
            // do nothing
        }
        // If the asset cannot be opened or read, the WebView is given an empty string.
        return s;
    }
}
