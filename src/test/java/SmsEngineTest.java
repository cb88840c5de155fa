import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

public class SmsEngineTest {

    /** Opens an offer and buys it the way GameScreen.handleDialogHelperKey does (12, then 12). */
    static SmsEngine buy(int reward) {
        SmsEngine engine = new SmsEngine();
        engine.open(reward, 0);
        assertEquals(engine.idleState, engine.state);
        engine.state = engine.confirmState;
        Billing.request();
        engine.confirm();
        return engine;
    }

    @After
    public void ungrant() {
        SmsEngine.grantForTest(false);
    }

    @Test
    public void purchaseIsRefusedByDefault() {
        SmsEngine engine = buy(0);
        assertEquals(engine.finishedState, engine.state);
        assertNotEquals(engine.paidState, engine.state);
        assertFalse(engine.isActivated());
        assertTrue(engine.getMessage(6).length() > 0);
    }

    @Test
    public void testGrantPays() {
        SmsEngine.grantForTest(true);
        assertEquals(5, buy(4).state);
    }
}
