package com.fenbenor.unecatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final AppLauncher app = new AppLauncher();

    @After
    public void clearSettings() {
        System.clearProperty("appsflyer.conversion");
        System.clearProperty("facebook.deferred.link");
    }

    private String answer(String conversion, String link) throws InterruptedException {
        if (conversion != null) {
            System.setProperty("appsflyer.conversion", conversion);
        }
        if (link != null) {
            System.setProperty("facebook.deferred.link", link);
        }
        app.start();
        return app.awaitAnswer();
    }

    @Test
    public void campaignInstallShowsAppsFlyerQuery() throws InterruptedException {
        // This is a Non-organic install with a campaign. Campaign a_b_c_d_e splits on underscores
        // into sub1 to sub5, and media_source comes back under the key media_cource.
        assertEquals("&campaign_id=7&adset_id=9&media_cource=fb&sub1=a&sub2=b&sub3=c&sub4=d&sub5=e",
                answer("af_status=Non-organic&campaign_id=7&adset_id=9&media_source=fb&campaign=a_b_c_d_e",
                        "https://example.com/app?sub1=fb"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        app.leave();
        // Absent keys become empty values, and campaign a_b fills only sub1 and sub2. The deferred
        // link from the first call is still set here.
        assertEquals("&campaign_id=7&adset_id=&media_cource=&sub1=a&sub2=b&sub3=&sub4=&sub5=",
                answer("af_status=Non-organic&campaign_id=7&campaign=a_b", null));
    }

    @Test
    public void organicInstallShowsFacebookQuery() throws InterruptedException {
        assertEquals("?sub1=fb&sub2=x", answer("af_status=Organic", "https://example.com/app?sub1=fb&sub2=x"));
    }

    @Test
    public void nothingFoundShowsOrganik() throws InterruptedException {
        assertEquals("sub1=organik", answer(null, null));
        app.leave();
        // Non-organic data without a campaign, and a link with no query, still give the organik
        // fallback.
        assertEquals("sub1=organik", answer("af_status=Non-organic", "https://example.com/app"));
    }

    @Test
    public void failedAppsFlyerAnswerOrNullCampaignFallsToFacebook() throws InterruptedException {
        assertEquals("?sub1=fb", answer(null, "https://example.com/app?sub1=fb"));
        app.leave();
        assertEquals("?sub1=fb", answer("af_status=Non-organic&campaign_id", "https://example.com/app?sub1=fb"));
    }

    @Test
    public void dialogShowsWhileItWorksAndLeavingStopsTheWorker() throws InterruptedException {
        System.setProperty("appsflyer.conversion", "");
        app.start();
        assertTrue(AppLauncher.dialogShows());
        List<Thread> workers = Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread.getName().equals("urlThread")).collect(Collectors.toList());
        assertFalse(workers.isEmpty());
        app.leave();
        for (Thread worker : workers) {
            worker.join(5000);
            assertFalse(worker.isAlive());
        }
    }
}
