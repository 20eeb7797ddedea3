/*
 * Checks that the sign-up screen's privacy link starts the web view screen, and that this screen
 * loads an Italian privacy page. It then fetches that page with java.net.URL after
 * StubServer.start and checks that the body has the privacy heading.
 */
package it.jalrofen.roma.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

import it.jalrofen.roma.R;
import it.jalrofen.roma.activity.RegistrazioneActivity;
import it.jalrofen.roma.activity.WebViewActivity;
import apphost.Start;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "it")
public class WebPageTest {

	@Test
	public void thePrivacyLinkOfTheSignUpOpensThePrivacyPage() throws Exception {
		Start.launcher();
		StubServer.start();
		Activity signUp = Robolectric.buildActivity(RegistrazioneActivity.class).setup().get();
		signUp.findViewById(R.id.registrazione_privacy).performClick();
		Intent intent = shadowOf(signUp).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());

		Activity page = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
		String url = shadowOf((WebView) page.findViewById(R.id.activity_web_view)).getLastLoadedUrl();
		// Only the prefix is checked, so more query parameters may follow; the URL is the failure
		// message.
		assertTrue(url, url.startsWith("https://www.citta-taxi.example/?p=privacy&lang=it"));
		InputStream in = new URL(url).openStream();
		// The \\A delimiter matches only at the start of input, so next() returns the whole stream
		// as one string; an empty body throws NoSuchElementException.
		String html = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		in.close();
		assertTrue(html, html.contains("<h1>Informativa sulla privacy</h1>"));
	}
}
