package com.raldavik.certificatepinning;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class MainActivity extends AppCompatActivity {

    Context context;
    /**
     * Written by the background task and read in onPostExecute; after a failed request it keeps
     * the text of the last successful parse.
     */
    public static String responseText = "";

    /**
     * calls the async task upon running the app
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        context = getApplicationContext();

        new NetworkAPI().execute();
    }

    /**
     * calls the async task when the user presses the button
     */
    public void makeNetworkRequest(View view) {
        // A new task is needed on each press, because an AsyncTask instance can be executed only
        // once.
        new NetworkAPI().execute();
    }

    /**
     * this method does everything about sending the http request
     * and retrieving the response.
     */
    public class NetworkAPI extends AsyncTask<Void, Void, Boolean> {

        /**
         * this method parses the html content to retrieve
         * what's important for us.
         *
         * @param html is the raw html content from web server
         * @return the parsed result if it exists
         *         otherwise returns the "ERROR" string
         */
        public String parseContent(String html) {
            String pattern = "<p>(.+?)</p>";
            // The reluctant group with DOTALL captures only the first paragraph, even when it
            // spans several lines.
            Pattern p = Pattern.compile(pattern, Pattern.DOTALL);
            Matcher m = p.matcher(html);

            if (m.find()) {
                return m.group(1);
            } else
                return "ERROR";
        }

        /**
         * sends a request to a server by considering
         * the certificate pinning code from another class
         * named CertificatePinnerHelper
         *
         * @return True or False based on the connection result
         */
        @Override
        protected Boolean doInBackground(Void... arg) {
            boolean successful = false;

            String domain = "example.com";

            CertificatePinnerHelper pinningHelper = new CertificatePinnerHelper(getApplicationContext());
            OkHttpClient client = pinningHelper.getClient();

            Request request = new Request.Builder().url("https://" + domain).build();

            try {
                // Any IOException skips the assignments below, so the result stays false and
                // responseText keeps its earlier value.
                Response response = client.newCall(request).execute();

                String htmlContent = response.body().string();
                // This is stored even for a non-2xx status; success is decided separately below.
                responseText = parseContent(htmlContent);

                successful = response.isSuccessful();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return successful;
        }

        /**
         * a helper method to show the http request result to the user
         *
         * @param success is the operation result which has been got from the
         *                "doInBackground" method
         */
        @Override
        protected void onPostExecute(Boolean success) {
            TextView txtView = findViewById(R.id.txtView);
            super.onPostExecute(success);
            // Strips tags and decodes entities inside the extracted paragraph, so "&amp;" displays
            // as "&".
            String parsedResposne = Html.fromHtml(responseText).toString();

            if (success) {
                Toast.makeText(context, "Successful!", Toast.LENGTH_LONG).show();
                txtView.setTextSize(20);
                txtView.setPadding(10, 10, 10, 10);
                txtView.setText(parsedResposne);
            } else {
                Toast.makeText(context, "ERROR! Do we have an attacker once again? :)", Toast.LENGTH_LONG).show();
                txtView.setText("ERROR!");
            }
        }
    }
}
