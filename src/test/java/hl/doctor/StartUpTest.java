package hl.doctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Start-up jobs (jobs.md §1): splash and agreement, auto-login, permissions, error bar, boot, connection. */
public class StartUpTest extends AppTest {

    @Test
    public void firstStartAsksAgreementUntilAccepted() {
        startApp();
        assertTrue(waitUntil(() -> statusDialog() != null, 5000));
        assertEquals("服务协议和隐私政策", statusDialog().status);
        pressDialog(false); // 暂不使用
        assertTrue("the app closes", waitUntil(() -> current() == null, 2000));

        startApp();
        assertTrue("asked again", waitUntil(() -> statusDialog() != null, 5000));
        assertTrue(dialogText().contains("《隐私政策和用户协议》"));
        pressDialog(true); // 同意
        follow(LoginActivity.class, 3000);

        startApp(); // agreed once: straight to login
        follow(LoginActivity.class, 3000);
        assertNull(statusDialog());
    }
}
