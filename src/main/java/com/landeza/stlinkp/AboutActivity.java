/*
 * Shows an about screen with the app version and the stored count of successful firmware uploads.
 * From it the user can close the screen, open a mail client by long-pressing the email text, or
 * open the project site by tapping the site text. onCreate looks up all views before wiring
 * listeners and calling fillInfo, since the helpers write into those view fields.
 */
package com.landeza.stlinkp;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

/**
 * <p>
 *     <b>Окно о программе</b>
 * </p>
 *
 */
public class AboutActivity extends Activity {
    private Button mBtClose;
    private TextView mTvVersion;
    private TextView mTvEmail;
    private TextView mTvSite;
    private TextView mTvUploadCount;

    /**
     * Starts this screen from any activity; the caller stays on the back stack, so finish in the
     * close button returns to it.
     */
    public static void show(Activity activity) {
        Intent intent = new Intent(activity, AboutActivity.class);
        activity.startActivity(intent);
    }

    private void goToMailClient() {
        String[] addresses = { CGeneral.getResString(R.string.email) };
        String subject = "StLinkP";
        String messageText = "<You can write your message for developer here>";
        // ACTION_SENDTO with a bare mailto: URI limits the choice to mail apps, while the
        // recipient, subject and body travel as extras; if no app can take it, the exception text
        // is shown as a toast instead of the screen crashing.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        Uri data = Uri.parse("mailto:");
        emailIntent.setData(data);
        emailIntent.putExtra(Intent.EXTRA_EMAIL, addresses);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, messageText);
        try {
            startActivity(emailIntent);
        } catch (Exception e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    private void goToSite() {
        // The version name is sent as a query parameter, so the site receives for example
        // appver=0.71a.
        Intent intent = new Intent( Intent.ACTION_VIEW, Uri.parse("http://firmware-tool.example/stlinkp?appver=" + BuildConfig.VERSION_NAME));
        startActivity(intent);
    }

    private void fillInfo() {
        CAppInfo info = CAppInfo.getInstance();

        mTvVersion.setText(BuildConfig.VERSION_NAME);
        // The count comes from the CAppInfo singleton and reads 0 if its init has not yet loaded
        // the preferences.
        mTvUploadCount.setText(" : " + Integer.toString(info.getSuccessUploadCount()));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        mBtClose = (Button)findViewById(R.id.btClose);
        mBtClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mTvVersion = (TextView)findViewById(R.id.tvVersion);
        mTvEmail = (TextView)findViewById(R.id.tvEmail);
        mTvSite = (TextView)findViewById(R.id.tvSite);
        mTvUploadCount = (TextView)findViewById(R.id.tvUploadCount);

        mTvEmail.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                goToMailClient();
                // Returning false leaves the long press unconsumed.
                return false;
            }
        });

        mTvSite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToSite();
            }
        });

        fillInfo();
    }
}
