/*
 * Checks the company information page. Tapping each contact row starts an intent built for that
 * row. Apps the page looks for are simulated by registering packages with Robolectric's package
 * manager. Two buttons open the privacy and agreement pages, whose texts are read after building
 * those pages from the started intents. tap clicks a freshly built row and returns, and consumes,
 * the intent the click started.
 */
package page3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static page3.Page3.click;
import static page3.Page3.text;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.widget.ListView;

import com.dalvaBex.printer.R;
import com.dalvaBex.printer.views.AdvancedFunc.CompanyInfoActivity;
import com.dalvaBex.printer.views.AdvancedFunc.UserInfoActivity;
import com.dalvaBex.printer.views.AdvancedFunc.checkNewVersion;
import com.dalvaBex.printer.views.PrivacyAndAgreement.PrivacyPolicyActivity;
import com.dalvaBex.printer.views.PrivacyAndAgreement.UserAgreementActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The company information page, its contact rows and its two text pages. */
@RunWith(RobolectricTestRunner.class)
public class CompanyInfoTest {

    @Test
    public void contactRowsFireTheirIntents() {
        CompanyInfoActivity page = Robolectric.buildActivity(CompanyInfoActivity.class).setup().get();
        ListView rows = page.findViewById(R.id.listView_lang_product_desc_info);
        // Row 4's label must match entry 4 of the string array the list shows.
        assertEquals(page.getResources().getStringArray(R.array.array_company_infomations)[4],
                text(rows.getAdapter().getView(4, null, rows), R.id.label_text));

        // Row 0 opens the company website as an intent carrying that URI.
        assertEquals(Uri.parse("http://www.vendor.example"), tap(page, rows, 0).getData());

        // Row 2 only gives a chat link when this package is present, so it is installed first.
        install("com.skype.raider");
        assertEquals(Uri.parse("skype:live:000000000?chat"), tap(page, rows, 2).getData());

        Intent chooser = tap(page, rows, 3);
        // Row 3 wraps its mail intent in a chooser; the mail intent itself is the chooser's
        // EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[]{"rd@vendor.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

        Intent dial = tap(page, rows, 4);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Uri.parse("tel:+86-0123-4567890"), dial.getData());
    }

    @Test
    public void anAppThatIsNotInstalledIsOfferedInTheStore() {
        CompanyInfoActivity page = Robolectric.buildActivity(CompanyInfoActivity.class).setup().get();
        ListView rows = page.findViewById(R.id.listView_lang_product_desc_info);
        // The store app gets a market VIEW filter so the store intent resolves while the chat app
        // stays absent.
        ComponentName store = install("store.example");
        IntentFilter market = new IntentFilter(Intent.ACTION_VIEW);
        market.addDataScheme("market");
        market.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(page.getPackageManager()).addIntentFilterForActivity(store, market);
        shadowOf(page.getApplication()).checkActivities(true); // an intent no app takes fails, as on a device

        // Row 1's app is not installed, so the tap must open its store page and show this toast
        // instead of a chat link.
        assertEquals(Uri.parse("market://details?id=com.tencent.mobileqq"), tap(page, rows, 1).getData());
        assertEquals("you have not installed QQ", ShadowToast.getTextOfLatestToast());
        assertNull("no chat link for the missing app", shadowOf(page).getNextStartedActivity());

        // Row 5 likewise goes to the store and starts nothing after it.
        assertEquals(Uri.parse("market://details?id=com.google.android.apps.maps"), tap(page, rows, 5).getData());
        assertNull(shadowOf(page).getNextStartedActivity());
    }

    @Test
    public void privacyPolicyAndUserAgreementShowTheirTexts() {
        CompanyInfoActivity page = Robolectric.buildActivity(CompanyInfoActivity.class).setup().get();
        // Each button only starts an intent. The target page is built from that intent so it
        // receives whatever the intent carries.
        click(page, R.id.privacy_agreement);
        Activity policy = Robolectric.buildActivity(PrivacyPolicyActivity.class, shadowOf(page).getNextStartedActivity())
                .setup().get();
        assertTrue(text(policy, R.id.agreement_text).startsWith("Privacy Policy"));
        click(page, R.id.User_agreement);
        Activity agreement = Robolectric.buildActivity(UserAgreementActivity.class, shadowOf(page).getNextStartedActivity())
                .setup().get();
        assertTrue(text(agreement, R.id.agreement_text).startsWith("User Agreement"));

        // These two pages are opened directly and checked only by finding their title text
        // anywhere in the view tree.
        Activity user = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
        assertNotNull(Page3.findByText(user.getWindow().getDecorView(), "User information"));
        Activity version = Robolectric.buildActivity(checkNewVersion.class).setup().get();
        assertNotNull(Page3.findByText(version.getWindow().getDecorView(), "Check for updates"));
    }

    private static Intent tap(Activity page, ListView rows, int position) {
        // A freshly built row view is passed so the listener gets a real view for the position.
        // getNextStartedActivity returns null if the click started nothing.
        rows.performItemClick(rows.getAdapter().getView(position, null, rows), position, position);
        return shadowOf(page).getNextStartedActivity();
    }

    /** Installs an app with one activity, as an app the page looks for. */
    private static ComponentName install(String packageName) {
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        // Registering an activity under the package makes the package manager report the package
        // as installed. addActivityIfNotPresent leaves an existing entry alone, so repeated calls
        // add nothing.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(main);
        return main;
    }
}
