package com.cyvonix.android.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyvonix.android.ui.R;

public class DialogUtils {
    /**
     * Create a modal spinner with a text message.  If the message is null,
     * no text will be displayed.
     */
    public static Dialog createProgressDialog(Activity activity, String message) {
        // get the layout inflater
        LayoutInflater li = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // inflate the progress dialog view
        View layout = li.inflate(R.layout.progress_dialog, (ViewGroup)activity.findViewById(R.id.layout_root));

        TextView messageTextView = (TextView)layout.findViewById(R.id.progress_dialog_message);
        if (message != null) {
            messageTextView.setText(message);
        } else {
            // GONE rather than INVISIBLE, so a null message takes no space in the layout.
            messageTextView.setVisibility(View.GONE);
        }
        
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(layout);

        final Dialog dialog = builder.create();
        dialog.setOwnerActivity(activity);

        return dialog;
    }

    /**
     * Create a dialog displaying a WebView with the passed in URL.  First the progress
     * spinner will be displayed with a loading message.  After the WebView has
     * finished loading the spinner will disappear and a button will be displayed
     * for the user to press which dismisses the dialog.
     */
    public static Dialog createWebViewDialog(Activity activity, String url) {
        // get the layout inflater
        LayoutInflater li = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // inflate the web view dialog layout
        View layout = li.inflate(R.layout.alertdialog_webview, (ViewGroup)activity.findViewById(R.id.layout_root));

        final TextView messageTextView = (TextView)layout.findViewById(R.id.alertdialog_webview_loading_message);
	messageTextView.setText(activity.getResources().getString(R.string.loading));

        final ProgressBar progressBar = (ProgressBar)layout.findViewById(R.id.alertdialog_webview_progress);

        final WebView wv = (WebView)layout.findViewById(R.id.alertdialog_webview);

        final Button button = (Button)layout.findViewById(R.id.alertdialog_button);

        // Loading starts before the dialog is shown; the spinner stays until onPageFinished.
        wv.loadUrl(url);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(layout);

        final Dialog dialog = builder.create();
        dialog.setOwnerActivity(activity);
        // Not cancelable until the page finishes, so Back cannot close it while only the spinner
        // shows.
        dialog.setCancelable(false);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // onPageFinished can fire more than once, e.g. after redirects; the calls below simply
        // repeat.
        wv.setWebViewClient(new WebViewClient() {
            // Once the page is finished loading, hide the spinner and text message
            // and show the web view and button.
            @Override
            public void onPageFinished(WebView view, String url) {
                messageTextView.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                wv.setVisibility(View.VISIBLE);
                button.setVisibility(View.VISIBLE);
                dialog.setCancelable(true);
            }
        });

        return dialog;
    }
}
