package by.evmetia.tsd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import by.evmetia.tsd.global.Module;
import by.evmetia.tsd.global.Preferences;
import by.evmetia.tsd.ui.obmen.LoggedUser;
import by.norletro.LotType;
import by.norletro.Lots;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The marking codes a scan may carry, as Lots.parseLot reads them for the marking screen.
 */
@RunWith(RobolectricTestRunner.class)
public class LotParsingTest {

    private static final String GS = "\u001D";

    @After
    public void tearDown() {
        Preferences.online.lastLoggedUser = null;
    }

    @Test
    public void parsesTheKindsOfMarkingCodes() {
        // GS1 DataMatrix with serial: the stored code ends at the first GS, the GTIN loses its zeros.
        Lots.LotInfo lot = Lots.parseLot(GS + "0104601234567890215abcdefg" + GS + "93dGVz");
        assertEquals("0104601234567890215abcdefg", lot.idLot);
        assertEquals("4601234567890", lot.GTIN);
        assertEquals("5abcdefg", lot.serial);
        assertEquals(1, lot.getCount());
        assertFalse(lot.aggregate);
        assertTrue(lot.onlineValidate);
        // Too short for a serial.
        assertNull(Lots.parseLot("010460123456789021abc"));

        // Aggregate (box) code by GS1 application identifiers: GTIN (02), count (37).
        Lots.LotInfo box = Lots.parseLot("0204601234567890" + "3712" + GS + "21box1");
        assertTrue(box.aggregate);
        assertEquals("4601234567890", box.GTIN);
        assertEquals(12, box.getCount());
        assertEquals("020460123456789037" + "12", box.idLot);

        // A 150-character code is a lot with no GTIN.
        String longCode = "X".repeat(150);
        Lots.LotInfo longLot = Lots.parseLot(longCode);
        assertEquals(longCode, longLot.idLot);
        assertNull(longLot.GTIN);
        assertEquals(1, longLot.getCount());

        // Fur and jewellery codes; fur codes are never checked online.
        Lots.LotInfo fur = Lots.parseLot("RU-123456-ABCDEF1234");
        assertEquals(LotType.FURS, fur.getType());
        assertFalse(fur.onlineValidate);
        Lots.LotInfo jewel = Lots.parseLot("3f2a1b4c-1d2e-4f5a-8b9c-0d1e2f3a4b5c");
        assertEquals(LotType.JEWELRY, jewel.getType());
        assertTrue(jewel.onlineValidate);

        // 29 characters from 0: GTIN-14 then a 7-character serial.
        Lots.LotInfo short29 = Lots.parseLot("04601234567890" + "ABC1234" + "XXXXXXXX");
        assertEquals("4601234567890", short29.GTIN);
        assertEquals("ABC1234", short29.serial);

        assertNull(Lots.parseLot("4601234567890"));

        // Santa: an aggregate with dates (11, 17) counts as one unit; elsewhere it is a box with
        // no count.
        String santa = "0204601234567890" + "11240101" + "17250101" + "10part";
        assertEquals(0, Lots.parseLot(santa).getCount());
        LoggedUser user = new LoggedUser();
        user.module = new Module();
        user.module.name = "santa";
        Preferences.online.lastLoggedUser = user;
        Lots.LotInfo santaLot = Lots.parseLot(santa);
        assertTrue(santaLot.aggregate);
        assertEquals("4601234567890", santaLot.GTIN);
        assertEquals(1, santaLot.getCount());
    }
}
