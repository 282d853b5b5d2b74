/*
 * Robolectric tests that drive MainActivity through its account section. They type into fields and
 * click buttons by their labels, then wait for the text the account box shows after each
 * background API call. They check the shown messages and the stored AuthStore state for register,
 * refresh, log out and log in, an unknown session token, device binding, and opening checkout.
 */
package com.elteren.threexuivpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * A new address for each test instance, so the first registration in each test is for an
     * account that does not exist yet.
     */
    private final String email = "user" + System.nanoTime() + "@example.com";

    @Test
    public void registerRefreshLogOutAndLogInShowTheServersMessages() throws Exception {
        Screen screen = new Screen();
        signIn(screen, "Зарегистрироваться", "secret");
        assertTrue(screen.waitFor("Подписка не активна"));
        assertEquals(email, AuthStore.email(context));

        long synced = AuthStore.lastSync(context);
        // The short sleep lets the refresh store a lastSync strictly later than the recorded one.
        Thread.sleep(5L);
        screen.click("Обновить профиль");
        assertTrue(screen.host.runUntil(10000L, () -> AuthStore.lastSync(context) > synced));

        screen.click("Выйти");
        assertTrue(screen.waitFor("Войти"));
        assertFalse(AuthStore.isSignedIn(context));
        signIn(screen, "Зарегистрироваться", "secret");
        // Registering the same email a second time must fail with the server's message.
        assertTrue(screen.waitFor("Аккаунт с таким email уже есть"));
        signIn(screen, "Войти", "wrong");
        assertTrue(screen.waitFor("Неверный email или пароль"));
        signIn(screen, "Войти", "secret");
        assertTrue(screen.waitFor("Выйти"));
        assertTrue(AuthStore.isSignedIn(context));
    }

    @Test
    public void expiredSessionIsReportedOnRefresh() throws Exception {
        // A user saved before the screen opens makes onCreate's start-up refresh call me with this
        // token, and its error is shown.
        AuthStore.saveUser(context, "unknown-token", email, false, "");
        Screen screen = new Screen();
        assertTrue(screen.waitFor("Сессия не найдена, войдите снова"));
    }

    @Test
    public void bindsThisPhone() throws Exception {
        Screen screen = new Screen();
        screen.click("Привязать этот телефон");
        assertTrue(screen.waitFor("Выйти"));
        assertEquals(AuthStore.deviceName(), AuthStore.email(context));
    }

    @Test
    public void paymentAfterLogOutAndLogInOpensCheckoutAndLeavesSubscriptionUnpaid() throws Exception {
        Screen screen = new Screen();
        assertTrue(AuthStore.paymentsEnabled(context));
        signIn(screen, "Зарегистрироваться", "secret");
        assertTrue(screen.waitFor("Оплатить подписку"));
        screen.click("Выйти");
        assertTrue(screen.waitFor("Войти"));
        signIn(screen, "Войти", "secret");
        assertTrue(screen.waitFor("Оплатить подписку"));
        screen.click("Оплатить подписку");
        // The payment call runs on a background thread, so the test waits until an activity start
        // is recorded.
        assertTrue(screen.host.runUntil(10000L, () -> shadowOf(screen.activity).peekNextStartedActivity() != null));
        Intent checkout = shadowOf(screen.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, checkout.getAction());
        assertTrue(checkout.getDataString().contains("/checkout/order-"));
        assertFalse(AuthStore.subscriptionActive(context));
    }

    private void signIn(Screen screen, String action, String password) {
        screen.type("Email", email);
        screen.type("Пароль", password);
        screen.click(action);
    }
}
