/*
 * Screen that fills an about page from string resources and opens social and website links.
 * onCreate reads each name, title, description and link string; an empty string leaves its view as
 * the layout defines it, while a non-empty one sets the text or click handler and makes the view
 * visible. Link taps go through openUrl, which reports failures with a toast. A content ad is
 * requested at creation and again in onDelayedAdLoad.
 */
package com.ixlerel.dev17782.app801295;

import android.content.ActivityNotFoundException;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

public class About_1592999407_93f725b1ac extends AndromoActivity {
    private int cachedIndex = -1;
    /**
     * Starts at -1 and is filled from ActivityIndexHelper in onCreate only while it is still -1.
     */
    int parentIndex = -1;
    /**
     * Static, so one checker is shared by every instance of this screen.
     */
    private static AndromoActivity.ParentReachabilityChecker parentChecker = new AndromoActivity.ParentReachabilityChecker();

    /**
     * A string that UrlUtils.isValidUrl rejects is handed to openWithIntent, and a missing handler
     * app shows a short toast; an accepted string goes to openWithChooser, and a false return from
     * it shows a toast naming the URL.
     */
    public final void openUrl(String url) {
        if (!UrlUtils.isValidUrl(url)) {
            try {
                UrlUtils.openWithIntent(this, url);
                return;
            } catch (ActivityNotFoundException e) {
                Toast.makeText(this, R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return;
            }
        }
        if (!UrlUtils.openWithChooser(this, url)) {
            Toast.makeText(this, getString(R.string.failed_to_open_url, url), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Analytics gets the same title resource that onCreate puts on the toolbar.
        return getString(R.string.About_1592999407_93f725b1ac_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // Fixed type label for analytics, independent of the localized title.
        return "About";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        // Returns false, while onCreate calls WindowHelper.applyCustomWindowColor itself.
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Candidate parent screens come from the activity_000_classes array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker, passing this activity and the string "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WindowHelper.applyCustomWindowColor(this);
        // An index already assigned is kept, so the lookup runs only while the field still holds
        // -1.
        if (this.parentIndex == -1) {
            this.parentIndex = ActivityIndexHelper.getIndex(this);
        }
        setToolbarTitle(R.string.About_1592999407_93f725b1ac_activity_title);
        // Each text view may be absent from the layout, so it is null-checked before use; an empty
        // resource string leaves the view untouched.
        TextView name = findViewById(R.id.name);
        if (name != null) {
            String preName = getString(R.string.About_1592999407_93f725b1ac_name);
            if (!preName.equals("")) {
                name.setText(preName);
                name.setVisibility(View.VISIBLE);
            }
        }
        TextView title = findViewById(R.id.title);
        if (title != null) {
            String preTitle = getString(R.string.About_1592999407_93f725b1ac_title);
            if (!preTitle.equals("")) {
                title.setText(preTitle);
                title.setVisibility(View.VISIBLE);
            }
        }
        TextView description = findViewById(R.id.description);
        if (description != null) {
            String preDescription = getString(R.string.About_1592999407_93f725b1ac_description);
            if (!preDescription.equals("")) {
                // The description resource is parsed as HTML, so markup such as links or bold text
                // renders styled rather than as raw tags.
                description.setText(Html.fromHtml(preDescription));
                description.setVisibility(View.VISIBLE);
            }
        }
        final RelativeLayout buttonLayout = findViewById(R.id.buttonLayout);
        // The button row is shown as soon as any one link string is non-empty; with all five empty
        // it keeps the visibility set in the layout.
        if (buttonLayout != null) {
            ImageView facebook = findViewById(R.id.aboutUsFacebook);
            if (facebook != null) {
                // The URL is held in a final local so the click listener opens exactly the value
                // read here.
                final String facebookUrl = getString(R.string.About_1592999407_93f725b1ac_facebook);
                if (!facebookUrl.equals("")) {
                    buttonLayout.setVisibility(View.VISIBLE);
                    facebook.setVisibility(View.VISIBLE);
                    facebook.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public final void onClick(View v) {
                            openUrl(facebookUrl);
                        }
                    });
                }
            }
            ImageView twitter = findViewById(R.id.aboutUsTwitter);
            if (twitter != null) {
                final String twitterUrl = getString(R.string.About_1592999407_93f725b1ac_twitter);
                if (!twitterUrl.equals("")) {
                    buttonLayout.setVisibility(View.VISIBLE);
                    twitter.setVisibility(View.VISIBLE);
                    twitter.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public final void onClick(View v) {
                            openUrl(twitterUrl);
                        }
                    });
                }
            }
            ImageView linkedIn = findViewById(R.id.aboutUsLinkedIn);
            if (linkedIn != null) {
                final String linkedInUrl = getString(R.string.About_1592999407_93f725b1ac_linkedin);
                if (!linkedInUrl.equals("")) {
                    buttonLayout.setVisibility(View.VISIBLE);
                    linkedIn.setVisibility(View.VISIBLE);
                    linkedIn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public final void onClick(View v) {
                            openUrl(linkedInUrl);
                        }
                    });
                }
            }
            ImageView googlePlus = findViewById(R.id.aboutUsGooglePlus);
            if (googlePlus != null) {
                final String googlePlusUrl = getString(R.string.About_1592999407_93f725b1ac_googleplus);
                if (!googlePlusUrl.equals("")) {
                    buttonLayout.setVisibility(View.VISIBLE);
                    googlePlus.setVisibility(View.VISIBLE);
                    googlePlus.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public final void onClick(View v) {
                            openUrl(googlePlusUrl);
                        }
                    });
                }
            }
            ImageView website = findViewById(R.id.aboutUsWebsite);
            if (website != null) {
                final String websiteUrl = getString(R.string.About_1592999407_93f725b1ac_website);
                if (!websiteUrl.equals("")) {
                    buttonLayout.setVisibility(View.VISIBLE);
                    website.setVisibility(View.VISIBLE);
                    website.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public final void onClick(View v) {
                            openUrl(websiteUrl);
                        }
                    });
                }
            }
        }
        findViewById(R.id.contentAdLayout);
        // Requests the content ad once the screen is built; onDelayedAdLoad repeats the same
        // request.
        AdHelper.loadContentAd();
    }

    /**
     * This and the lifecycle overrides below only delegate to the base activity.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void setContentView() {
        // Supplies the about_us_main layout when the base class asks for this screen's content.
        setContentView(R.layout.about_us_main);
    }
}
