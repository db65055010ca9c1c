/*
 * Steps through the walkthrough pages of the app's UI config on one screen, reusing the same views
 * for each page. onCreate styles the skip button and checkbox once, restores the page index and
 * calls showPage, which restyles the page-specific views for the current index. onClick moves the
 * index forward, opens a page's link in WebViewActivity, or ends the walkthrough. Ending stores
 * the checkbox choice and passes any pending deep link request on to the permissions flow or its
 * continuation. It then closes this activity and those below it in its task.
 */
package com.evmetia.medinav3.walkthrough;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.evmetia.medinav3.App;
import com.evmetia.medinav3.BaseClassFactory;
import com.evmetia.medinav3.launch.DeepLinkRequest;
import com.evmetia.medinav3.launch.StartPermissionsActivity;
import com.evmetia.medinav3.R;
import com.evmetia.medinav3.ui.BaseAppActivity;
import com.evmetia.medinav3.ui.config.walkthrough.UiConfigPage;
import com.evmetia.medinav3.ui.config.walkthrough.UiConfigWalkthrough;
import com.evmetia.medinav3.utils.SharedPreferencesUtils;
import com.evmetia.medinav3.utils.WebViewActivity;
import com.evmetia.sdk.core.utils.SysHelper;
import com.squareup.picasso.Picasso;

import java.util.Locale;

/**
 * Shows the walkthrough pages of the UI config one at a time. Skipping or passing the last page
 * stores the "do not show again" choice (false = not again) and goes on as the launcher would,
 * closing the launcher below so it does not show the walkthrough again.
 */
public class WalkthroughActivity extends BaseAppActivity implements View.OnClickListener {

    /**
     * Stored preference key, spelled as it stands; renaming it would lose choices already saved
     * under it.
     */
    private static final String DO_NOT_SHOW_AGAIN_WALKTHROUGH_KEY = "walkthough_do_not_show_again";

    private UiConfigWalkthrough walkthrough;
    /**
     * Position in walkthrough.getPages(); kept across recreation under "pageIndex" in the saved
     * state.
     */
    private int pageIndex;
    private CheckBox chkDoNotShowAgain;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_walkthrough);

        walkthrough = App.ui().getWalkthrough();
        // A language tag such as "en-US", used to pick the localized texts.
        String locale = Locale.getDefault().toLanguageTag();

        chkDoNotShowAgain = findViewById(R.id.chkWalkthroughDoNotShowAgain);
        chkDoNotShowAgain.setText(walkthrough.getDnsa(locale));
        // Null or empty colours leave the layout's own; Color.parseColor throws
        // IllegalArgumentException on a string it cannot parse.
        if (!TextUtils.isEmpty(walkthrough.getDnsaColor())) {
            chkDoNotShowAgain.setTextColor(Color.parseColor(walkthrough.getDnsaColor()));
        }
        Button btnSkip = findViewById(R.id.btnWalkthroughSkip);
        btnSkip.setText(walkthrough.getSkipText(locale));
        if (!TextUtils.isEmpty(walkthrough.getSkipTextColor())) {
            btnSkip.setTextColor(Color.parseColor(walkthrough.getSkipTextColor()));
        }
        if (!TextUtils.isEmpty(walkthrough.getSkipBackgroundColor())) {
            btnSkip.setBackgroundColor(Color.parseColor(walkthrough.getSkipBackgroundColor()));
        }
        btnSkip.setOnClickListener(this);
        findViewById(R.id.btnWalkthroughNext).setOnClickListener(this);
        findViewById(R.id.btnWalkthroughLearnMore).setOnClickListener(this);

        // A recreated activity returns to the page it was showing instead of the first.
        pageIndex = savedInstanceState == null ? 0 : savedInstanceState.getInt("pageIndex");
        showPage();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("pageIndex", pageIndex);
    }

    private void showPage() {
        // Needs at least one page: with an empty list, get(0) throws IndexOutOfBoundsException.
        UiConfigPage page = walkthrough.getPages().get(pageIndex);
        String locale = Locale.getDefault().toLanguageTag();

        // Views are reused across pages, so a page without a colour keeps the one an earlier page
        // set.
        if (!TextUtils.isEmpty(page.getPageBackgroundColor())) {
            findViewById(R.id.layoutWalkthrough).setBackgroundColor(Color.parseColor(page.getPageBackgroundColor()));
        }
        ImageView header = findViewById(R.id.imgWalkthroughHeader);
        // Loads only with a non-empty images list and a header URL; otherwise the view is cleared
        // so the last page's image does not linger.
        if (page.getImages() != null && !page.getImages().isEmpty() && !TextUtils.isEmpty(page.getHeaderImageUrl())) {
            Picasso.get().load(page.getHeaderImageUrl()).fit().centerInside().into(header);
        } else {
            header.setImageDrawable(null);
        }
        TextView title = findViewById(R.id.txtWalkthroughTitle);
        TextView subtitle = findViewById(R.id.txtWalkthroughSubtitle);
        // Texts are shown only when the texts list has more than one entry; otherwise both views
        // are emptied.
        boolean hasTexts = page.getTexts() != null && page.getTexts().size() > 1;
        title.setText(hasTexts ? page.getTitle(locale) : null);
        subtitle.setText(hasTexts ? page.getSubtitle(locale) : null);
        if (hasTexts && !TextUtils.isEmpty(page.getTitleColor())) {
            title.setTextColor(Color.parseColor(page.getTitleColor()));
        }
        if (hasTexts && !TextUtils.isEmpty(page.getSubtitleColor())) {
            subtitle.setTextColor(Color.parseColor(page.getSubtitleColor()));
        }

        // Button 0 is skip, button 1 (if any) is "learn more".
        Button learnMore = findViewById(R.id.btnWalkthroughLearnMore);
        boolean hasLearnMore = page.getButtons() != null && page.getButtons().size() > 1;
        // GONE rather than INVISIBLE, so the absent button takes no room in the layout.
        learnMore.setVisibility(hasLearnMore ? View.VISIBLE : View.GONE);
        if (hasLearnMore) {
            learnMore.setText(page.getLearnMoreText(locale));
            if (!TextUtils.isEmpty(page.getLearnMoreBtnTextColor())) {
                learnMore.setTextColor(Color.parseColor(page.getLearnMoreBtnTextColor()));
            }
            if (!TextUtils.isEmpty(page.getLearnMoreBtnBackgroundColor())) {
                learnMore.setBackgroundColor(Color.parseColor(page.getLearnMoreBtnBackgroundColor()));
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btnWalkthroughNext) {
            // With three pages, indexes 0 and 1 advance; pressing next on index 2 ends the
            // walkthrough.
            if (pageIndex < walkthrough.getPages().size() - 1) {
                pageIndex++;
                showPage();
            } else {
                finishWalkthrough();
            }
        } else if (id == R.id.btnWalkthroughSkip) {
            finishWalkthrough();
        } else if (id == R.id.btnWalkthroughLearnMore) {
            // A page without a URL makes the button do nothing; the URL travels as the "url"
            // extra, which WebViewActivity hands to its fragment.
            String url = walkthrough.getPages().get(pageIndex).getUrlToOpen();
            if (!TextUtils.isEmpty(url)) {
                Intent intent = new Intent(this, WebViewActivity.class);
                intent.putExtra("url", url);
                startActivity(intent);
            }
        }
    }

    private void finishWalkthrough() {
        // The stored value is the inverse of the checkbox: a ticked box saves false. It is saved
        // before any navigation.
        SharedPreferencesUtils.saveToPreferences(App.get(), DO_NOT_SHOW_AGAIN_WALKTHROUGH_KEY, !chkDoNotShowAgain.isChecked());

        // May be null when no deep link is pending; the else branch adds it only when present.
        DeepLinkRequest request = App.helper().getDeepLinkHandler().getRequest();
        boolean hasPrivacyPolicy = App.config().getBoolean("CONFIG_HAS_PRIVACY_POLICY", false);
        // Only fine location is checked here, not background location; either it or a given
        // privacy consent lets the flow continue directly.
        if (SysHelper.canAppStartSafely(getApplicationContext(), false)
                || (hasPrivacyPolicy && App.helper().hasPrivacyPolicyConsent())) {
            StartPermissionsActivity.goOn(this, request);
        } else {
            Intent intent = new Intent(this, App.factory().get(BaseClassFactory.CLASS_START_PERMISSIONS_ACTIVITY));
            if (request != null) {
                intent.putExtra("deepLinkRequest", request);
            }
            intent.putExtra("startedFromLauncherScreen", true);
            startActivity(intent);
        }
        // Also closes the launcher below, which would otherwise start the walkthrough again.
        finishAffinity();
    }
}
