/*
 * Loads the news list from the API on every resume and shows it as one HTML page in a WebView.
 * onResume starts a JSON array request, and its response callback builds the page from each item's
 * English title and description. The page is then loaded into the view captured in onCreateView.
 */
package ca.rennevan.kickofflegends.fragments.maincontents;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import ca.rennevan.kickofflegends.R;
import ca.rennevan.kickofflegends.fragments.bases.KolMainContentFragment;

import com.android.volley.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsFragment extends KolMainContentFragment {
    /**
     * Kept from onCreateView so the response callback can reach the WebView later.
     */
    private View rootView;

    public static NewsFragment newInstance() {
        return new NewsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActivity().setTitle(R.string.TEMPLATE_PARTIALS_TOOLBAR_NEWS);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_news, container, false);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        getNewsData();
    }

    private void getNewsData() {
        // The request completes later; buildNewsContent runs when the response arrives, after
        // onCreateView has already set rootView.
        requestHelper.makeJsonArrayRequest(
                kolData.getApiGetListNews(),
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray result) {
                        buildNewsContent(result);
                    }
                }
        );
    }

    private void buildNewsContent(JSONArray response) {
        // Each item appends to this string, and the closing tags are added once after the loop.
        String newsContent = "<html><body>";

        for (int i = 0; i < response.length(); i++) {
            try {
                JSONObject news = response.getJSONObject(i);
                // Only the "en" translation is used; an item lacking it, or lacking a title or
                // description, is skipped by the catch below while the other items still render.
                JSONObject translation = news.getJSONObject("translations").getJSONObject("en");
                String title = translation.getString("title");
                String description = translation.getString("description");

                // The title becomes a heading and the description is appended as is; for example,
                // title "Cup" with description "<p>Hi</p>" adds "<h1>Cup</h1><p>Hi</p>".
                newsContent += "<h1>" + title + "</h1>" + description;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        newsContent += "</body></html>";
        WebView newsView = (WebView) rootView.findViewById(R.id.news_webview);
        // Passed as it is, not as a data URL, so a # or % in the news does not cut or garble the page.
        newsView.loadDataWithBaseURL(null, newsContent, "text/html", "utf-8", null);
    }
}
