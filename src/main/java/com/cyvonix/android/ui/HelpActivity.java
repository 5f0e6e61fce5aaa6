/*
 * Shows the help screen and wires its two buttons so each opens a fixed web address through a VIEW
 * intent, which any app that handles that address can open.
 */
package com.cyvonix.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class HelpActivity extends Activity {

    public final static String helpCenterUrl = "http://help.example/";
    public final static String twitterHelpUrl = "http://social.example/support";
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help);
        
        Button helpCenterButton = (Button) findViewById(R.id.help_HelpCenterButton);
        helpCenterButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The raw action string equals Intent.ACTION_VIEW. If no installed app handles the
                // address, startActivity throws ActivityNotFoundException.
                startActivity(new Intent("android.intent.action.VIEW", Uri.parse(helpCenterUrl)));
            }
        });
        
        Button twitterHelpButton = (Button) findViewById(R.id.help_TwitterButton);
        twitterHelpButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent("android.intent.action.VIEW", Uri.parse(twitterHelpUrl)));
            }
        });
    }
}
