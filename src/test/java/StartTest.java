import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
    @Test
    public void startsThroughSplashAndLanguageToMainMenu() throws Exception {
        Phone p = Phone.start();
        assertEquals(3, p.num("state"));
        p.toMainMenu(0);
        assertEquals("PLAY", p.text(13));
        assertEquals(6, ((int[]) p.get("barLengths")).length);
    }
}
