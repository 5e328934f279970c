/*
 * Boots the app against the in-process backend the same way the other tests do, and waits until
 * the first channel's news list has rows. It then prints every channel tab title, followed by up
 * to five article titles with their sources. It asserts nothing.
 */
package com.evnelio.moneyjar;

import android.support.v4.view.ViewPager;
import android.widget.ListView;

import com.evnelio.moneyjar.entity.HeadlinesListEntity;

import org.junit.Test;

/**
 * The app's start on this machine (Robolectric is its host): the backend replacement, then SplashActivity
 * pointed at it; prints the main screen's news channel tabs and the first rows of the news list.
 * Run: mvn -q test -Dtest=AppLauncher
 */
public class AppLauncher extends AppTestBase {
    @Test
    public void start() {
        System.out.println("Backend replacement at " + server.baseUrl());
        MainActivity main = startApp();
        ListView list = newsList(main, 0);
        ViewPager pager = (ViewPager) main.findViewById(R.id.line_pager);
        System.out.println("Main screen, news channel tabs:");
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            System.out.println("  [" + pager.getAdapter().getPageTitle(i) + "]");
        }
        System.out.println("News list of [" + pager.getAdapter().getPageTitle(pager.getCurrentItem()) + "]:");
        // Math.min keeps the loop inside a list that has fewer than five rows.
        for (int i = 0; i < Math.min(5, list.getAdapter().getCount()); i++) {
            HeadlinesListEntity row = (HeadlinesListEntity) list.getAdapter().getItem(i);
            System.out.println("  " + row.title + " - " + row.source);
        }
    }
}
