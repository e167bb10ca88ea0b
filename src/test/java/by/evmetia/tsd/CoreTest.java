package by.evmetia.tsd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import by.evmetia.tsd.data.database.DB;
import by.evmetia.tsd.data.database.dao.DocumentDao;
import by.evmetia.tsd.data.database.dao.DocumentDetailDao;
import by.evmetia.tsd.data.database.entity.DocumentDetailEntity;
import by.evmetia.tsd.data.database.entity.DocumentEntity;
import by.evmetia.tsd.global.App;
import by.evmetia.tsd.global.Barcode;
import by.evmetia.tsd.global.Classes;
import by.evmetia.tsd.global.Dirs;
import by.evmetia.tsd.global.Preferences;
import by.evmetia.tsd.global.ScannerData;
import by.evmetia.tsd.global.Sec;
import by.evmetia.tsd.global.helpers.Helpers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.util.Date;
import java.util.List;

/**
 * The core the jobs rest on: the local database, barcode parsing and the licence.
 */
@RunWith(RobolectricTestRunner.class)
public class CoreTest {

    @Test
    public void databaseIsCreatedAndKeepsADocumentWithALine() {
        DB db = DB.getInstance(App.instance);
        assertFalse(db.open(Dirs.getInstance().database + "core").hasError());
        assertTrue(db.createDatabase().result);
        assertTrue(new File(Dirs.getInstance().database + "core.db").exists());

        DocumentEntity document = new DocumentEntity();
        document.idVop = "01";
        document.number = "15";
        document.date = new Date();
        long idDocument = new DocumentDao().insert(document);

        DocumentDetailEntity line = new DocumentDetailEntity();
        line.idDocument = idDocument;
        line.barcode = "4810000000017";
        line.quantity = 2.5;
        new DocumentDetailDao().insert(line);

        assertEquals("15", new DocumentDao().getEntityById(idDocument).number);
        List<DocumentDetailEntity> lines = new DocumentDetailDao().getEntitiesByIdDocument(idDocument);
        assertEquals(1, lines.size());
        assertEquals("4810000000017", lines.get(0).barcode);
        assertEquals(2.5, lines.get(0).quantity, 0.0001);
    }

    @Test
    public void barcodeGivesCodeAndWeightByTemplate() {
        Preferences.general.vesTemplate = "22TTTTTWWWWW";
        Preferences.INSTANCE.refreshMapVesTemplates();

        Classes.BAR plain = Barcode.parseBarcode(new ScannerData("4810000000017"));
        assertEquals("4810000000017", plain.code);
        assertEquals(1, plain.quantity, 0);
        assertFalse(plain.quantityInBarcode);

        Classes.BAR weight = Barcode.parseBarcode(new ScannerData("2212345012505"));
        assertEquals("12345", weight.code);
        assertEquals(1.25, weight.quantity, 0.0001);
        assertTrue(weight.quantityInBarcode);
    }

    @Test
    public void licenceStaysDemoWithoutKeyAndWithWrongScannedKey() {
        ShadowBuild.setSerial("TSD0001");
        Helpers helpers = Helpers.getInstance(App.instance);
        helpers.deviceHelper.readDeviceId();
        assertEquals("TSD0001", helpers.deviceHelper.DEVICE_ID);

        new Sec().update();
        assertTrue(helpers.deviceHelper.DEMO);

        new Sec().updateScannedData("0123456789ABCDEF0123456789ABCDEF");
        assertTrue(helpers.deviceHelper.DEMO);
        assertFalse(new File(Dirs.getInstance().files + "lic").exists());
    }
}
