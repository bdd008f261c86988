/*
 * Shows the help text. It loads an HTML asset whose file name comes from a string resource,
 * replaces the app-name placeholder, and renders the result in a scrollable TextView. A button
 * opens the permission settings and records the click in the pingback and session stores.
 * getStatParams supplies the page's s2 and s3 tags for statistics.
 */
package com.iqiyi.amoeba.help;

import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.iqiyi.amoeba.pingback.PingbackSender;
import com.iqiyi.amoeba.pingback.SessionStore;
import com.iqiyi.amoeba.pingback.StatConstants;
import com.iqiyi.amoeba.fragment.BaseFragment;
import com.iqiyi.amoeba.util.PermissionUtil;
import com.iqiyi.shareeasy.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

public class HelpFragment extends BaseFragment{

    /**
     * Reads the stream line by line and rejoins the lines with "\n". Any line terminator is
     * normalized, and a trailing newline is added after the last line, so "a\r\nb" becomes
     * "a\nb\n". Closing the BufferedReader also closes the wrapped stream.
     */
    public static String readStream(InputStream is) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        while ((line = reader.readLine()) != null) {
            sb.append(line).append("\n");
        }
        reader.close();
        return sb.toString();
    }

    public static HelpFragment newInstance() {
        return new HelpFragment();
    }


    private void onHelpButtonClick(View v) {
        PermissionUtil.openPermissionSettings(getContext(), "");
        // After the settings screen is requested, the click is reported. Then S4 is set to the
        // system-settings tag and S2 and S3 are cleared in the session store.
        PingbackSender.getInstance().sendRseatClick(StatConstants.bzTag, "", StatConstants.bzTag, StatConstants.dkqxglanTag);
        SessionStore.getInstance().setS4(StatConstants.xthtanTag);
        SessionStore.getInstance().setS2("");
        SessionStore.getInstance().setS3("");
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_help;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("AmoebaAppHelp", "onViewCreated: ");
        super.onViewCreated(view, savedInstanceState);

        // If the asset cannot be opened or read, the catch only prints the stack trace and "empty"
        // is what gets displayed.
        String help = "empty";
        try {
            InputStream inputStream = view.getContext().getAssets().open(getString(R.string.help_file));
            help = readStream(inputStream);
            // Replaces every occurrence of "%appname%" in the asset with the app_name string.
            help = help.replace("%appname%", getString(R.string.app_name));
        } catch (IOException e) {
            e.printStackTrace();
        }

        TextView textView = view.findViewById(R.id.help_text);
        // Lets the TextView scroll its own text without an enclosing ScrollView.
        textView.setMovementMethod(new ScrollingMovementMethod());
        // On API 24 and up, the flag form of fromHtml separates paragraphs, divs, headings, lists,
        // list items and blockquotes with single line breaks. Older versions fall back to the
        // one-argument form.
        textView.setText(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                Html.fromHtml(help, Html.FROM_HTML_MODE_COMPACT |
                        Html.FROM_HTML_SEPARATOR_LINE_BREAK_BLOCKQUOTE |
                        Html.FROM_HTML_SEPARATOR_LINE_BREAK_DIV |
                        Html.FROM_HTML_SEPARATOR_LINE_BREAK_HEADING |
                        Html.FROM_HTML_SEPARATOR_LINE_BREAK_LIST |
                        Html.FROM_HTML_SEPARATOR_LINE_BREAK_LIST_ITEM |
                        Html.FROM_HTML_SEPARATOR_LINE_BREAK_PARAGRAPH
                ) :
                Html.fromHtml(help));

        ((Button) view.findViewById(R.id.help_button)).setOnClickListener(this::onHelpButtonClick);
    }


    @Override
    protected Map<String, String> getStatParams() {
        // Both s2 and s3 carry the help tag for this page's statistics.
        Map<String, String> params = new HashMap<>();
        params.put("s2", StatConstants.bzTag);
        params.put("s3", StatConstants.bzTag);
        return params;
    }
}
