/*
 * Main tabbed screen. onCreate builds four fragments into a PagerFragmentAdapter, wires it to a
 * pager and a tab bar, and may start ThermalPrintService. Launch extras then pick the first
 * visible page and can switch the screen into a label-printing mode that hides the tabs and locks
 * paging. That mode is published through three public static flags. They are reset on every
 * onCreate, so an earlier launch's mode never carries over.
 */
package com.dalvaBex.printer.views.MainInterface;

import adapter.PagerFragmentAdapter;
import app.flavor.FlavorInitializer;
import app.printer.settings.PrinterSettingsFragment;
import app.printing.PrintMenuFragment;
import app.util.PackageInfo;
import ui.menu.MenuFragment;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.dalvaBex.printer.R;
import com.dalvaBex.printer.views.CustomController.BaseAndPermission;
import com.dalvaBex.printer.views.CustomController.CustomViewPager;
import com.dalvaBex.printer.views.CustomController.TabMenuLayout;
import com.dalvaBex.printer.views.ThermalPrint.ThermalPrintService;

import java.util.Objects;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class MainActivity extends BaseAndPermission {

    /**
     * Set when the screen was opened with a Labelprintactivity extra of 1 or 2, and cleared on
     * every onCreate.
     */
    static public boolean isLabelPrinting;
    /**
     * True only for extra value 2, and it always comes together with isLabelPrinting and
     * isLabelPrintEntered.
     */
    static public boolean isLabelPrintMode2;
    static public boolean isLabelPrintEntered;
    private CustomViewPager viewPager;
    private PagerFragmentAdapter pagerAdapter;

    private TabMenuLayout tabMenuLayout;

    private Context context = this;

    private String updateJsonUrl = "http://203.0.113.10/AppUpdate/json/json.txt";

    /**
     * Must run after pagerAdapter is assigned, because the pager takes the adapter here. The
     * tab-change listener is empty, so switching tabs triggers no extra work.
     */
    private void initViewPagerAndTabs(){
        viewPager = this.findViewById(R.id.vp);
        viewPager.setAdapter(pagerAdapter);
        tabMenuLayout = this.findViewById(R.id.tml);
        tabMenuLayout.setupWithViewPager(viewPager,null,null);
        tabMenuLayout.setOnTabMenuChangedListener(new TabMenuLayout.OnTabMenuChangedListener() {
            @Override
            public void onTabMenuChanged(boolean main, boolean sub, boolean menu, int itemId) {
            }
        });
    }
    private void startPrintService(){
        Intent srv=new Intent(MainActivity.this, ThermalPrintService.class);
        startService(srv);//打印服务
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only logs the result; no request code is acted on here.
        String msg = String.format("onActivityResult() called with: requestCode = [%s], resultCode = [%s], data = [%s]"
                , requestCode, resultCode, data);
        Log.d("", msg);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.zy_main);
        // The print service is started here only when the check returns PERMISSION_GRANTED.
        // Otherwise ActivityCompat.requestPermissions is called with request code 1.
        if (ContextCompat.checkSelfPermission(this,Manifest.permission.WRITE_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},1);
        }else{
            startPrintService();
        }

        // Array order fixes the page indices used by the "num" extra: 0 is PortSelectFra, 1 is
        // PrintMenuFragment, 2 is PrinterSettingsFragment and 3 is MenuFragment.
        Fragment[] fragments = {
                new PortSelectFra(),
                new PrintMenuFragment(),
                new PrinterSettingsFragment(),
                new MenuFragment()
        };

        pagerAdapter = new PagerFragmentAdapter(getSupportFragmentManager(), fragments);

        initViewPagerAndTabs();

        // The flags are static and outlive this instance, so they are cleared before the extras
        // are read.
        isLabelPrintEntered = false;
        isLabelPrintMode2 = false;
        isLabelPrinting = false;
        final Intent intent = getIntent();
        // 0 is both the default and the first page, so only a nonzero value needs an explicit
        // jump. For example, num=2 opens PrinterSettingsFragment.
        if(intent.getIntExtra("num",0)!=0){
            viewPager.setCurrentItem(intent.getIntExtra("num",0));
        }
        if(intent.hasExtra("Labelprintactivity") && intent.getIntExtra("Labelprintactivity",0)==1){
            isLabelPrinting = true;
            tabMenuLayout.setVisibility(View.GONE);
            viewPager.setPagingEnabled(false);
            isLabelPrintEntered = true;
        }
        // Value 2 takes the same steps as value 1 and also sets isLabelPrintMode2. Any other value
        // keeps the normal tabbed mode.
        if(intent.hasExtra("Labelprintactivity") && intent.getIntExtra("Labelprintactivity",0)==2){
            isLabelPrinting = true;
            tabMenuLayout.setVisibility(View.GONE);
            viewPager.setPagingEnabled(false);
            isLabelPrintEntered = true;
            isLabelPrintMode2 = true;
        }
        // FlavorInitializer runs only under the com.zywell.printer package name, and the object it
        // creates is not kept.
        if(Objects.equals(PackageInfo.getPackageName(this), "com.zywell.printer")){
            new FlavorInitializer(MainActivity.this, MainActivity.this);
        }

    }
}
