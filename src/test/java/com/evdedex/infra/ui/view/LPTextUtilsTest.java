package com.evdedex.infra.ui.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.provider.Browser;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.widget.TextView;

import com.evdedex.infra.ui.view.utils.text.LPTextUtils;
import com.evdedex.infra.ui.view.utils.text.LPUrlSpan;
import com.evdedex.infra.ui.view.utils.text.OnLinkClickListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Tests LPTextUtils. linkifyText turns plain text into a SpannableString with URLSpans for phone
 * numbers, web addresses, email addresses and #md#[label](url)#/md# links, in the given color. The
 * same call turns HTML tags such as b into style spans and strips the tags from the text.
 * replaceUriSpans swaps those spans for LPUrlSpan, which passes each click to an
 * OnLinkClickListener. When the listener returns false, the click opens the URL with an
 * ACTION_VIEW intent instead. customUrls and containsCustomUrls report the LPUrlSpans shown in a
 * TextView, and asFormattedMessage returns only the plain text.
 */
@RunWith(RobolectricTestRunner.class)
public class LPTextUtilsTest {

    /**
     * JUnit creates a new instance for each test, so every test gets its own Activity, which
     * serves as the context and receives started intents.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Gives one entry for each URLSpan, in the form covered text, then an equals sign, then the
     * URL. This lets a single assertion check both what is linked and where it points.
     */
    private static List<String> urls(SpannableString text) {
        List<String> urls = new ArrayList<>();
        for (URLSpan span : text.getSpans(0, text.length(), URLSpan.class)) {
            urls.add(text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)) + "=" + span.getURL());
        }
        return urls;
    }

    @Test
    public void linksEachKindAndKeepsMarkdownAndHtml() {
        SpannableString text = LPTextUtils.linkifyText(activity,
                "Call 212-555-0123 or see www.example.com\nmail help@example.com #md#[docs](https://docs.example)#/md# <b>now</b>\n",
                Color.RED);

        // The markdown markers and HTML tags are gone and only the label and the text remain. The
        // inner newline stays, while the final newline comes out as a trailing space.
        assertEquals("Call 212-555-0123 or see www.example.com\nmail help@example.com docs now ", text.toString());
        List<String> links = urls(text);
        assertTrue(links.toString(), links.containsAll(Arrays.asList(
                "212-555-0123=tel:212-555-0123",
                "www.example.com=http://www.example.com",
                "help@example.com=mailto:help@example.com",
                "docs=https://docs.example")));
        // The count pins the result to exactly the four expected links, with no extra spans.
        assertEquals(4, links.size());
        int docs = text.toString().indexOf("docs");
        // ORing with 0xFF000000 sets the alpha to full, so the comparison checks only the RGB part
        // of the link color against the color that was passed in.
        assertEquals(Color.RED, text.getSpans(docs, docs + 4, ForegroundColorSpan.class)[0].getForegroundColor() | 0xFF000000);
        int now = text.toString().indexOf("now");
        assertEquals(1, text.getSpans(now, now + 3, StyleSpan.class).length);
        // Input that is only whitespace gives no visible text.
        assertEquals("", LPTextUtils.linkifyText(activity, "  ", Color.RED).toString().trim());
    }

    @Test
    public void linksNeedCleanBorders() {
        // A number followed directly by a letter is not linked.
        SpannableString glued = LPTextUtils.linkifyText(activity, "call 212-555-0123x", Color.RED);
        assertTrue(urls(glued).toString(), urls(glued).isEmpty());

        // The newline ends the URL, so the next line is not part of the link.
        SpannableString endOfLine = LPTextUtils.linkifyText(activity, "see http://example.com/path\nnext line", Color.RED);
        assertEquals("[http://example.com/path=http://example.com/path]", urls(endOfLine).toString());
    }

    @Test
    public void clicksGoToTheListenerOrTheBrowser() {
        SpannableString text = LPTextUtils.linkifyText(activity, "see www.example.com", Color.RED);
        final List<String> clicked = new ArrayList<>();
        LPTextUtils.replaceUriSpans(text, new OnLinkClickListener() {
            @Override
            public boolean onLinkClicked(String url) {
                clicked.add(url);
                // Returning true marks the click as handled. Here that happens only for URLs
                // containing the word handled, so the first link falls through to the browser.
                return url.contains("handled");
            }
        });
        TextView view = new TextView(activity);
        view.setText(text);
        assertEquals(Arrays.asList("http://www.example.com"), LPTextUtils.customUrls(view));
        assertTrue(LPTextUtils.containsCustomUrls(view));

        // The listener returned false for this URL, so clicking it starts an ACTION_VIEW intent.
        // The intent carries the URL and the app's package name as the browser application ID.
        text.getSpans(0, text.length(), LPUrlSpan.class)[0].onClick(view);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse("http://www.example.com"), opened.getData());
        assertEquals(activity.getPackageName(), opened.getStringExtra(Browser.EXTRA_APPLICATION_ID));

        SpannableString handled = LPTextUtils.replaceUriSpans(LPTextUtils.linkifyText(activity, "www.handled.com", Color.RED), new OnLinkClickListener() {
            @Override
            public boolean onLinkClicked(String url) {
                clicked.add(url);
                return true;
            }
        });
        handled.getSpans(0, handled.length(), LPUrlSpan.class)[0].onClick(view);
        // The listener returned true, so no activity was started.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        // The listener saw both clicks, in order, whether or not it handled them.
        assertEquals(Arrays.asList("http://www.example.com", "http://www.handled.com"), clicked);
        assertFalse(LPTextUtils.containsCustomUrls(new TextView(activity)));
    }

    @Test
    public void formattedMessageIsPlainText() {
        // Markdown keeps its label and the i tag is dropped. The same newline handling as
        // linkifyText applies: the inner newline stays and the final one becomes a space.
        assertEquals("a docs\nb ", LPTextUtils.asFormattedMessage("a #md#[docs](https://d.example)#/md#\n<i>b</i>\n"));
    }
}
