/*
 * Drives AbxController's initialize path against the stub server and database from AbxTestSupport.
 * The cases are a normal start, an empty app key, a secret key one character short, and starts
 * with the GdprForgetMe flags stored. Each checks the controller's initialized flag, uploader,
 * static state or the server's request log.
 */
package com.igaworks.v2.core;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class InitializeTest extends AbxTestSupport {

    @Test
    public void initializeFinishesAndFetchesSettings() throws Exception {
        initialize(false);

        assertTrue(controller.initialized);
        // await waits up to 5 seconds for a settings request under this app key, so asserting
        // exactly 1 also catches a repeated fetch that has already arrived.
        assertEquals(1, server.await("/v1/" + APP_KEY + "/settings", 1, 5000).size());
    }

    @Test
    public void emptyAppKeyThrowsAndShortSecretStartsNothing() throws Exception {
        controller.initContext(context);
        try {
            controller.initialize("", SECRET_KEY);
            fail("an empty app key must throw");
        } catch (IllegalStateException expected) {
        }

        controller.initialize(APP_KEY, SECRET_KEY.substring(1));
        drainLogThread();

        assertEquals(AbxController.ProcessState.ERROR, AbxController.state);
        assertEquals("", AbxController.secretKey);
        assertFalse(controller.initialized);
        assertNull(controller.getUploader());
    }

    @Test
    public void forgetMePausesAndStopsUploads() throws Exception {
        database().putLong("GdprForgetMe", 1L);
        assertTrue(AbxController.isPausedWithContext(context));
        assertTrue(AbxController.isPaused());

        initialize(false);
        controller.setPushEnabled(true);
        drainThreads();
        assertEquals(1, database().getEventCount());
        // No request of any kind reaches the server while paused, not even the settings fetch, yet
        // the event is still stored in the database.
        assertTrue(server.requests().isEmpty());
    }

    @Test
    public void bothForgetMeFlagsSkipInitialize() throws Exception {
        database().putLong("GdprForgetMe", 1L);
        database().putLong("GdprForgetMeSererSync", 1L);
        controller.initContext(context);
        controller.initialize(APP_KEY, SECRET_KEY);
        drainLogThread();

        assertFalse(controller.initialized);
        assertNull(controller.getUploader());
    }
}
