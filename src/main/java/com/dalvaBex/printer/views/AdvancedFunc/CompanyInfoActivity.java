/*
 * Shows a six-row contact list whose labels come from a string array, and turns a tap on each row
 * into an outside action: a web page, a QQ or Skype chat, an email chooser, the dialer, or a map
 * app. Only the row position links a label to its action, so the array order must match the switch
 * in the item listener. The static SIM helpers choose which app package or phone format to use.
 * isPackageInstalled gates each app launch, and openAppStore is the fallback when an app is
 * missing.
 */
package com.dalvaBex.printer.views.AdvancedFunc;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import adapter.BaseListAdapter;

import com.dalvaBex.printer.R;
import com.dalvaBex.printer.views.CustomController.BaseAndPermission;
import com.dalvaBex.printer.views.CustomController.TopBar;
import com.dalvaBex.printer.views.PrivacyAndAgreement.PrivacyPolicyActivity;
import com.dalvaBex.printer.views.PrivacyAndAgreement.UserAgreementActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import ui.dialog.LabelHolder;

public class CompanyInfoActivity extends BaseAndPermission {

    private ListView listView;
    private BaseListAdapter adapter = null;
    /**
     * Raw list of LabelHolder rows; it is cast to ArrayList<Object> for the adapter, so it must
     * stay an ArrayList.
     */
    private List items = null;
    /**
     * The activity itself, captured when the object is built, and passed wherever the helpers need
     * a Context.
     */
    private Context activityContext = this;
    private TopBar topBar;
    private TextView  privacyPolicyText;
    private TextView  userAgreementText;

    /**
     * Returns the SIM's MCC+MNC string, or null when the telephony call throws; the exception is
     * swallowed, so callers only ever see null for a failure.
     */
    private static String getSimOperator(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String operator = null;
        try {
            operator = tm.getSimOperator();
        } catch (Exception e) {

        }

        return operator;
    }

    /**
     * True only when the SIM country ISO code is non-empty and contains CN after uppercasing with
     * Locale.US, which stops the device locale from changing the letters; an empty or null code
     * gives false.
     */
    public static boolean isChinaSimCard(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String simCountryIso = tm.getSimCountryIso();
        if (!TextUtils.isEmpty(simCountryIso) &&
                simCountryIso.toUpperCase(Locale.US).contains("CN")) {
            return true;
        }

        return false;
    }

    /**
     * Only the first three digits of the MCC+MNC string, the country part, are compared, so the
     * network code after them does not matter: for example 46099 gives true, 31099 gives false,
     * and null, empty or a "null" text give false.
     */
    public static boolean isChinaMobileSim(Context context) {
        String operator = getSimOperator(context);
        if (isEmptyOperator(operator))
            return false;
        return operator.startsWith("460");
    }

    /**
     * Treats null, the empty string and any text that contains null in any letter case (for
     * example NULL or nullnull) as no operator.
     */
    private static boolean isEmptyOperator(String operator) {
        if (operator == null)
            return true;
        if (operator.equals(""))
            return true;
        else if (operator.toLowerCase(Locale.US).contains("null"))
            return true;
        return false;
    }

    /**
     * ACTION_DIAL only opens the dialer with the number filled in; the user still has to press
     * call, so no call permission is needed.
     */
    public void dialPhone(String phoneNumber){
        Intent intent = new Intent(Intent.ACTION_DIAL);
        Uri data = Uri.parse("tel:"+phoneNumber);
        intent.setData(data);
        startActivity(intent);
    }

    /**
     * Opens the store page through the market scheme; FLAG_ACTIVITY_NEW_TASK lets the launch work
     * from any Context, not only from an activity.
     */
    public void openAppStore(Context context, String app){
        Uri uri = Uri.parse("market://details?id=" + app);
        Intent intent_google = new Intent(Intent.ACTION_VIEW, uri);
        intent_google.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent_google);
    }

    /**
     * Presence is judged only by whether getPackageInfo throws NameNotFoundException; the returned
     * info and its activity list are not read.
     */
    public boolean isPackageInstalled(Context context,String packagename) {
        PackageManager packageManager = context.getPackageManager();
        try
        {
            packageManager.getPackageInfo(packagename,PackageManager.GET_ACTIVITIES);
            return true;
        }
        catch(PackageManager.NameNotFoundException e)
        {
            return false;
        }
    }

    /**
     * Picks one of two Skype package names by SIM country. If that package is absent, it shows a
     * toast, opens the package's store page and returns without trying the chat link. Otherwise
     * the skypeId string, which must be a full skype URI and not a bare id, is opened with
     * ACTION_VIEW. An ActivityNotFoundException from either launch is dropped, so the tap then
     * does nothing visible.
     */
    public void openSkypeChat(Context context,String skypeId){
        try {
            boolean isChine = isChinaSimCard(activityContext);
            boolean isSkypeInstalled;
            if (isChine) {
                isSkypeInstalled = isPackageInstalled(context,"com.skype.rover");
            } else {
                isSkypeInstalled = isPackageInstalled(context,"com.skype.raider");
            }
            if (!isSkypeInstalled) {
                Toast.makeText(getApplicationContext(), "you have not installed skype", Toast.LENGTH_SHORT).show();
                if (isChine) {
                    openAppStore(activityContext, "com.skype.rover");
                } else {
                    openAppStore(activityContext, "com.skype.raider");
                }
                return;
            }

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(skypeId));
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_company_infomation);

        listView = findViewById(R.id.listView_lang_product_desc_info);
        String[] titlesNames = getResources().getStringArray(R.array.array_company_infomations);

        // Exactly the first six array entries are read: a shorter array throws
        // ArrayIndexOutOfBoundsException here, and any extra entries are not shown.
        items = new ArrayList();
        items.add(new LabelHolder(titlesNames[0]));
        items.add(new LabelHolder(titlesNames[1]));
        items.add(new LabelHolder(titlesNames[2]));
        items.add(new LabelHolder(titlesNames[3]));
        items.add(new LabelHolder(titlesNames[4]));
        items.add(new LabelHolder(titlesNames[5]));

        // Each row is bound by putting its LabelHolder text into label_text of the
        // list_setting_items_layout row.
        this.adapter = new BaseListAdapter((ArrayList<Object>) items,R.layout.list_setting_items_layout) {
            @Override
            public void convert(BaseListAdapter.AdapterViewHolder holder, Object item) {
                bindItem(holder, (LabelHolder)item);
            }

            public void bindItem(BaseListAdapter.AdapterViewHolder helper, LabelHolder item){
                helper.setText(R.id.label_text, item.getLabel());
            }
        };
        listView.setAdapter(adapter);

        topBar = findViewById(R.id.top_bar_company_info);
        privacyPolicyText = findViewById(R.id.privacy_agreement);
        userAgreementText = findViewById(R.id.User_agreement);
        privacyPolicyText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(CompanyInfoActivity.this, PrivacyPolicyActivity.class));
            }
        });
        userAgreementText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(CompanyInfoActivity.this, UserAgreementActivity.class));
            }
        });

        // A right tap is ignored; a left tap closes the screen.
        topBar.setOnClickTopBar(new TopBar.OnTopBarClickListener() {
            @Override
            public void onRightClick() {

            }

            @Override
            public void onLeftClick() {
                finish();
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position follows the row order built above: 0 web page, 1 QQ, 2 Skype, 3 email,
                // 4 phone, 5 map.
                switch(position){
                    case 0:
                        Uri uri = Uri.parse("http://www.vendor.example");
                        Intent intent = new Intent(Intent.ACTION_VIEW,uri);
                        startActivity(intent);
                        break;
                    case 1:
                        boolean isInstalled = isPackageInstalled(activityContext,"com.tencent.mobileqq");
                        // Like Skype, only the store is opened when QQ is missing: no app takes the chat link.
                        if (!isInstalled) {
                            Toast.makeText(getApplicationContext(), "you have not installed QQ", Toast.LENGTH_SHORT).show();
                            openAppStore(activityContext, "com.tencent.mobileqq");
                            break;
                        }

                        // The chat link names the target account in its uin parameter.
                        Intent intentQQ = new Intent(Intent.ACTION_VIEW, Uri.parse("mqqwpa://im/chat?chat_type=wpa&uin=123456789"));
                        startActivity(intentQQ);
                        break;
                    case 2:
                        // The argument is a complete skype: URI, because openSkypeChat passes it
                        // straight to Uri.parse.
                        openSkypeChat(activityContext,"skype:live:000000000?chat");
                        break;
                    case 3:
                        // message/rfc822 narrows the chooser to apps that handle email, and
                        // EXTRA_EMAIL must be a String array of recipients.
                        Intent inetnEmail = new Intent(android.content.Intent.ACTION_SEND);
                        inetnEmail.setType("message/rfc822");
                        inetnEmail.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"rd@vendor.example"});
                        startActivity(Intent.createChooser(inetnEmail, "Select email application."));
                        break;
                    case 4:
                        // The local-format number is dialed only when both checks pass; a device
                        // with a matching country ISO but an operator code that does not start
                        // with 460, or with no operator data, gets the +86 form.
                        boolean isChine = isChinaSimCard(activityContext);
                        boolean isChinaMobile = isChinaMobileSim(activityContext);
                        if (isChine == true && isChinaMobile == true) {
                            dialPhone("0123-4567890");
                        } else {
                            dialPhone("+86-0123-4567890");
                        }
                        break;
                    case 5:
                        // Inside that SIM country, Baidu Map is used whenever it is installed.
                        // Amap is used only when it is the sole one of the two. With neither
                        // installed, a toast and the Baidu store page appear.
                        boolean isChinaSim = isChinaSimCard(activityContext);
                        if (isChinaSim) {
                            boolean isBaiduMapInstalled = isPackageInstalled(activityContext,"com.baidu.BaiduMap");
                            boolean isAmapInstalled = isPackageInstalled(activityContext,"com.autonavi.minimap");
                            if (!isBaiduMapInstalled && !isAmapInstalled) {
                                Toast.makeText(getApplicationContext(), "you have not installed baiduMap", Toast.LENGTH_SHORT).show();
                                openAppStore(activityContext, "com.baidu.BaiduMap");
                            } else if (isBaiduMapInstalled && isAmapInstalled) {
                                Intent intentBaiduMap = new Intent();
                                intentBaiduMap.setData(Uri.parse("baidumap://map/geocoder?src=andr.baidu.openAPIdemo&address=Acme"));
                                startActivity(intentBaiduMap);
                            } else if (isBaiduMapInstalled && !isAmapInstalled) {
                                Intent intentBaiduMap = new Intent();
                                intentBaiduMap.setData(Uri.parse("baidumap://map/geocoder?src=andr.baidu.openAPIdemo&address=Acme"));
                                startActivity(intentBaiduMap);
                            } else if (isAmapInstalled && !isBaiduMapInstalled) {
                                // The intent is pinned to the Amap package, so only that app
                                // receives the poi search link.
                                Intent intentAmap = new Intent(Intent.ACTION_VIEW, Uri.parse("androidamap://navi?sourceApplication=DemoApp&lat=&dev=0"));
                                intentAmap.setPackage("com.autonavi.minimap");
                                intentAmap.setData(Uri.parse("androidamap://poi?sourceApplication=DemoApp&keywords=Acme"));
                                startActivity(intentAmap);
                            }
                        } else {
                            // Outside that SIM country Google Maps is used. When it is missing its
                            // store page is opened, but the code still goes on to build the map
                            // intent.
                            boolean isGoogleMapInstalled = isPackageInstalled(activityContext,"com.google.android.apps.maps");
                            if (!isGoogleMapInstalled) {
                                Toast.makeText(getApplicationContext(), "you have not installed googlemap", Toast.LENGTH_SHORT).show();
                                openAppStore(activityContext, "com.google.android.apps.maps");
                            }

                            Uri gmmIntentUri = Uri.parse("https://maps.google.com/maps?q=0.000000,0.000000(Acme)&z=17&hl=en");
                            Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                            mapIntent.setPackage("com.google.android.apps.maps");
                            // resolveActivity returns null when no app in the pinned package can
                            // take the link, so the launch is skipped and no
                            // ActivityNotFoundException is thrown.
                            if (mapIntent.resolveActivity(getPackageManager()) != null) {
                                startActivity(mapIntent);
                            }
                        }
                        break;
                }
            }
        });
    }
}
