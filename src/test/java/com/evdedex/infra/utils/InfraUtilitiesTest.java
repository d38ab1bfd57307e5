/*
 * Exercises several infra helpers under Robolectric against the real test application: feature
 * flags, the bitmap cache, the explore-by-touch check, the headset receiver, quick-reply style
 * JSON, the lptag domain per environment and markdown-to-HTML conversion. Before each test, setUp
 * initializes Infra with the application. The tests share no other fields.
 */
package com.evdedex.infra.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;

import com.evdedex.infra.Infra;
import com.evdedex.infra.configuration.LptagEnvironment;
import com.evdedex.infra.md.MarkdownUtils;
import com.evdedex.infra.model.QuickReplySerializationUtilsKt;
import com.evdedex.infra.model.QuickReplyStyle;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InfraUtilitiesTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Infra is initialized again for every test, so no test relies on another test's setup.
        Infra.instance.init(app);
    }

    @Test
    public void featureFlagsStartFromTheirDefaults() {
        // The instance is fetched before the static reads. The test expects 13 default flags, and
        // a flag put under a new name must read back true.
        FeaturesWrapperUtil.getInstance();
        assertEquals(13, FeaturesWrapperUtil.getAllFeatures().size());
        FeaturesWrapperUtil.putFeature("custom", true);
        assertTrue(FeaturesWrapperUtil.getFeature("custom"));
    }

    @Test
    public void bitmapCacheKeepsBitmapsByKey() {
        BitmapLruCache cache = new BitmapLruCache(1024);
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        cache.addBitmapToCache("a", bitmap);
        // assertSame requires the very instance that was added to come back, not an equal copy. A
        // key that was never added, "b", reads null.
        assertSame(bitmap, cache.getBitmapFromCache("a"));
        assertNull(cache.getBitmapFromCache("b"));
    }

    @Test
    public void exploreByTouchIsOffWithoutAccessibility() {
        // With the test application's default accessibility settings, explore-by-touch must read
        // false.
        assertFalse(AccessibilityChecker.exploreByTouchEnabled(app));
    }

    @Test
    public void headsetReceiverReactsOnlyToBecomingNoisy() {
        // A one-element array lets the anonymous receiver count calls, since an inner class can
        // only capture effectively final locals.
        final int[] unplugged = {0};
        DetectHeadsetUnpluggedBroadcastReceiver receiver = new DetectHeadsetUnpluggedBroadcastReceiver() {
            @Override
            public void onUnpluggedHeadset() {
                unplugged[0]++;
            }
        };
        // A screen-on intent must not count. Only the becoming-noisy intent calls
        // onUnpluggedHeadset, so the count ends at 1.
        receiver.onReceive(app, new Intent(Intent.ACTION_SCREEN_ON));
        receiver.onReceive(app, new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        assertEquals(1, unplugged[0]);
    }

    @Test
    public void quickReplyStyleRoundTripsThroughJson() throws Exception {
        // Color ints are written as "#RRGGBB" hex, so 0xFF0000 becomes "#FF0000". The null fourth
        // argument adds no key to the JSON.
        QuickReplyStyle style = new QuickReplyStyle(true, false, 0xFF0000, null, 4, 0x00FF00);
        JSONObject json = QuickReplySerializationUtilsKt.serializeToJson(style);
        assertEquals("{\"bold\":true,\"italic\":false,\"color\":\"#FF0000\",\"background-color\":\"#00FF00\",\"border-radius\":4}", json.toString());
        // When reading back, italic may be missing, and a border-radius of -1 comes back as null
        // rather than -1.
        QuickReplyStyle back = QuickReplySerializationUtilsKt.deserializeStyleFromJson(new JSONObject("{\"bold\":true,\"color\":\"#FF0000\",\"border-radius\":-1}"));
        assertTrue(back.getBold());
        assertEquals("#FF0000", back.getTextColor());
        assertNull(back.getBorderRadius());
    }

    @Test
    public void lptagDomainFollowsTheEnvironment() {
        LptagEnvironment environment = new LptagEnvironment();
        // A new environment starts on the plain domain. setEnvironment changes what the same
        // object's getLptagDomain returns.
        assertEquals("lptag.evdedex.net", environment.getLptagDomain());
        environment.setEnvironment(LptagEnvironment.Env.QA);
        assertEquals("lptag-qa.evdedex.net", environment.getLptagDomain());
        environment.setEnvironment(LptagEnvironment.Env.ALPHA);
        assertEquals(LptagEnvironment.LPTAG_ALPHA_DOMAIN, environment.getLptagDomain());
    }

    @Test
    public void markdownLinksBecomeHtmlLinks() {
        // The link sits between #md# and #/md# markers. convertMarkdownToHTML wraps it in a font
        // tag whose color is the ARGB int without its alpha byte, so 0xFFFF0000 gives "#FF0000".
        // markdownToHtml emits the bare anchor.
        String text = "see #md#[the docs](https://docs.example)#/md# now";
        assertEquals("see <font color=\"#FF0000\"><a href=\"https://docs.example\">the docs</a></font> now",
                MarkdownUtils.convertMarkdownToHTML(text, 0xFFFF0000));
        assertEquals("see <a href=\"https://docs.example\">the docs</a> now", MarkdownUtils.markdownToHtml(text));
    }
}
