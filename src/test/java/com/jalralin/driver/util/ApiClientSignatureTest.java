/*
 * Checks the signature header of ApiClient requests by catching them at the Replacement server.
 * signatureOf installs a handler for the action, runs the request and waits for it to arrive, and
 * each test compares the header with an MD5 computed here.
 */
package com.jalralin.driver.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import com.loopj.android.http.RequestParams;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import replacement.Replacement;

/**
 * The signature header that ApiClient sends: the MD5 of the text its comments describe, read at
 * the replacement server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ApiClientSignatureTest {

    @Rule
    public final Replacement server = new Replacement();

    private static String md5(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
        // Lowercase hex zero-padded to 32 digits, because BigInteger drops leading zero bytes.
        return String.format("%032x", new BigInteger(1, digest));
    }

    private String signatureOf(String action, Runnable request) throws Exception {
        final AtomicReference<String> signature = new AtomicReference<>();
        final CountDownLatch arrived = new CountDownLatch(1);
        server.api(action, call -> {
            signature.set(call.header("signature"));
            arrived.countDown();
            return Replacement.ok(new JSONObject());
        });
        request.run();
        // Fails after 20 seconds if the handler never ran; the latch also makes the header,
        // written on the server's thread, visible here.
        assertTrue("no request reached the server", arrived.await(20, TimeUnit.SECONDS));
        return signature.get();
    }

    private ApiClient client() {
        // A client whose response callback does nothing; only the request it sends matters.
        return new ApiClient((body, action) -> { }, RuntimeEnvironment.getApplication());
    }

    @Test
    public void getSignsTheQueryTextWithColonsEscapedAndTheSecretAppended() throws Exception {
        final RequestParams params = new RequestParams();
        params.add("t", "1:2");
        String signature = signatureOf("get_order_for_id",
                () -> client().get("get_order_for_id", params, "secret"));
        // The query t=1:2 is signed as t=1%3A2 with the secret appended, so the colon stays
        // percent-encoded.
        assertEquals(md5("t=1%3A2secret"), signature);
    }

    @Test
    public void postEmptySignsAnEmptyMapWhateverTheParameters() throws Exception {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "a1b2c3");
        final RequestParams params = new RequestParams();
        params.add("order_id", "7");
        String signature = signatureOf("set_order_route",
                () -> client().postEmpty("set_order_route", params, "secret"));
        // postEmpty signs {} plus the secret even though order_id is set.
        assertEquals(md5("{}secret"), signature);
    }
}
