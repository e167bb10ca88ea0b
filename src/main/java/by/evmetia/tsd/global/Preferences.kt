/*
 * Loads app settings from Android SharedPreferences into a process-wide singleton of mutable
 * setting groups that the rest of the app reads directly. readAppPreferences has to run first: it
 * reads the password from a separate "preferences" file and sets the name of the main settings
 * file. That main file is the one getSharedPreferences, readPreferences and the typed get and set
 * helpers open. readPreferences then copies each stored key into the groups, turns the template
 * text into mapVesTemplates, writes defaults back for a few empty keys and restores the last
 * logged-in user from JSON. The module flags are derived from that restored user, so they read
 * false until it has been loaded.
 */
package by.evmetia.tsd.global

import android.content.Context
import android.content.SharedPreferences
import android.text.TextUtils
import android.view.inputmethod.InputMethodManager
import by.brivenor.extentions.getBoolean
import by.brivenor.extentions.getString
import by.evmetia.tsd.R
import by.evmetia.tsd.data.database.entity.DocumentEntity
import by.evmetia.tsd.ui.obmen.LoggedUser
import by.evmetia.tsd.ui.obmen.lsfusion.ObmenType
import com.fasterxml.jackson.databind.ObjectMapper
import java.util.BitSet
import java.util.Locale

object Preferences {

    private val logger = org.apache.log4j.Logger.getLogger(javaClass)

    private val imm = app.applicationContext.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?

    @JvmField var alertUpdate = false
    @JvmField var documentEntity: DocumentEntity? = null
    @JvmField var ftpLogsDir = "logs"

    /**
     * Filled only by refreshMapVesTemplates. The key is the upper-cased two-character prefix of a
     * template line, or the literal KOMVAK or VITALUR. It is cleared and rebuilt on every refresh,
     * so callers must not keep entries across a reload.
     */
    @JvmField var mapVesTemplates: HashMap<String, Classes.VesTemplate> = HashMap()
    @JvmField var module = Module()
    @JvmField var general = General()
    @JvmField var printer = Printer()

    @JvmField var online = Online()
    @JvmField var obmen = Obmen()
    @JvmField var update = Update()
    @JvmField var marking = Marking()
    @JvmField var scanner = Scanner()
    @JvmField var pass = "1111"
    @JvmField var preferencesName = ""
    @JvmField var alternateRowColor = true

    /**
     * Checks the lower-cased device model for "emulator" or "sdk". Lowering with Locale.ROOT keeps
     * the match independent of the device language.
     */
    @JvmStatic
    val isAVD
        get() = App.deviceModel.lowercase(Locale.ROOT).let { it.contains("emulator") || it.contains("sdk") }

    /**
     * These flags are all derived from online.lastLoggedUser and re-read on each access. While no
     * user has been restored or the user has no module, each of them is false: the Boolean ones
     * through the == true comparison, and the name ones because a null receiver never equals a
     * non-null string.
     */
    @JvmStatic val isBestPrices get() = online.lastLoggedUser?.module?.isBestPrices == true
    @JvmStatic val isFlowerShop get() = online.lastLoggedUser?.module?.isFlowerShop == true
    @JvmStatic val isGippo get() = online.lastLoggedUser?.module?.isGippo == true
    @JvmStatic val isOstrov get() = isModule("Ostrov")
    @JvmStatic val isSanta get() = online.lastLoggedUser?.module?.name.equals("santa", true)
    @JvmStatic val isSosedi get() = online.lastLoggedUser?.module?.name.equals("sosedi", true)
    @JvmStatic val isUrban get() = online.lastLoggedUser?.module?.name.equals("Urban", true)

    /**
     * Compares module names case-insensitively, so "ostrov", "OSTROV" and "Ostrov" all match
     * isOstrov.
     */
    @JvmStatic
    fun isModule(moduleName: String): Boolean {
        return online.lastLoggedUser?.module?.name.equals(moduleName, true)
    }

    /**
     * Copies every stored key into the in-memory groups in one pass. Any exception, for example a
     * non-numeric port or camera key, or malformed user JSON, jumps to the catch. In that case the
     * fields after the failing line keep their previous values and the defaults queued in the
     * editor are never committed.
     */
    @JvmStatic
    fun readPreferences() {
        try {
            val prefer = getSharedPreferences()

            // Resets the scale before the when, so stored values other than "2" to "5" leave it at
            // 1. For example, a stored "3" gives 1.2 and a stored "9" gives 1.
            general.fontScale = 1f
            when (prefer.getString(R.string.pref_GENERAL_FONT_SCALE, "1")) {
                "2" -> general.fontScale = 1.1f
                "3" -> general.fontScale = 1.2f
                "4" -> general.fontScale = 1.3f
                "5" -> general.fontScale = 1.4f
            }
            general.language = prefer.getString(R.string.preference_language, "ru")
            general.options = prefer.getString(R.string.pref_GENERAL_OPTIONS, "")
            general.databaseName = prefer.getString(R.string.pref_GENERAL_DB_NAME, "tsd")
            general.supplierVan = prefer.getString(R.string.pref_GENERAL_POST_VAN, null).orEmpty()
            general.stockVan = prefer.getString(R.string.pref_GENERAL_STOCK_VAN, null).orEmpty()
            general.onlineIk = prefer.getBoolean(R.string.pref_GENERAL_ONLINE_IK, false)
            general.generateDocumentNumber = prefer.getBoolean(R.string.pref_GENERAL_AUTODOCNUM, false)
            general.defaultDocumentVop = prefer.getString(R.string.pref_GENERAL_DEFDOCVOP, null).orEmpty()
            general.vesTemplate = prefer.getString(R.string.pref_GENERAL_VESTEMPLATE, null).orEmpty()
            // Has to run after general.vesTemplate is assigned on the line above, because it
            // parses that field.
            refreshMapVesTemplates()
            general.showSoftKeyboard = prefer.getBoolean(R.string.pref_GENERAL_SHOW_SOFT_KEYBOARD, true)
            general.menuIk = prefer.getBoolean(R.string.pref_GENERAL_SHOW_MENU_IK, true)
            general.menuCheckOrderPicking = prefer.getBoolean(R.string.pref_GENERAL_SHOW_MENU_CHECKORDERPICKING, false)
            general.voice = prefer.getBoolean(R.string.pref_GENERAL_VOICE, false)
            general.voicePromoPriceChecker = prefer.getBoolean(R.string.pref_GENERAL_VOICE_PROMO_PRICECHECKER, false)
            general.confirmSyncData = prefer.getBoolean(R.string.pref_GENERAL_CONFIRM_LOAD_DB, false)
            general.aliasDate1 = prefer.getString(R.string.pref_GENERAL_ALIAS_DATE1, R.string.date1)
            general.aliasDate2 = prefer.getString(R.string.pref_GENERAL_ALIAS_DATE2, R.string.date2)
            general.aliasField1 = prefer.getString(R.string.pref_GENERAL_ALIAS_FIELD1, R.string.field1)
            general.aliasField2 = prefer.getString(R.string.pref_GENERAL_ALIAS_FIELD2, R.string.field2)
            general.aliasField3 = prefer.getString(R.string.pref_GENERAL_ALIAS_FIELD3, R.string.field3)
            general.aliasExtraQuant = prefer.getString(R.string.pref_GENERAL_ALIAS_EXTRAQUANT, R.string.extra_quant)
            general.mainMenu = prefer.getBoolean(R.string.pref_GENERAL_MAIN_MENU, false)
            general.showCategory = prefer.getBoolean(R.string.pref_GENERAL_SHOW_CATEGORY, false)
            general.allowRestoreDocuments = prefer.getBoolean(R.string.pref_GENERAL_ALLOW_RESTORE_DOCUMENTS, true)
            general.documentDiffModeDefault = prefer.getBoolean(R.string.pref_GENERAL_DIFF_MODE_DEFAULT, false)

            printer.enable = prefer.getBoolean(R.string.pref_MOBCENNIK_ENABLE, false)
            printer.defaultVop = prefer.getString(R.string.pref_MOBCENNIK_VOP, null).orEmpty()
            printer.detaultTicketBouquet = prefer.getString(R.string.pref_MOBCENNIK_BOUQUET_ANA, null).orEmpty()
            printer.quantityRequest = prefer.getBoolean(R.string.pref_MOBCENNIK_QUANTITY_REQUEST, false)
            printer.directPrinting = prefer.getBoolean(R.string.pref_MOBCENNIK_DIRECT_PRINT, false)
            printer.useBluetooth = prefer.getBoolean(R.string.pref_MOBCENNIK_BLUETOOTH_PRINTER_ENABLE, false)
            printer.macAddress = prefer.getString(R.string.pref_MOBCENNIK_BLUETOOTH_PRINTER, "").orEmpty()
            printer.ipAddress = prefer.getString(R.string.pref_MOBCENNIK_IP_ADDRESS, "").orEmpty()

            online.saveLastPass = prefer.getBoolean(R.string.pref_ONLINE_SAVE_LAST_PASS, false)
            online.loginOnStartup = prefer.getBoolean(R.string.pref_ONLINE_LOGIN_ON_STARTUP, false)
            online.test_connect = prefer.getBoolean(R.string.pref_ONLINE_TEST_CONNECT, false)
            online.imageServer = prefer.getString(R.string.pref_ONLINE_IMAGE_SERVER, "").orEmpty()
            online.enable = prefer.getBoolean(R.string.pref_ONLINE_ENABLE, false)
            online.server = prefer.getString(R.string.pref_ONLINE_SERVER, "").orEmpty()
            // The port is stored as text, so it is parsed here; toInt throws on a blank or
            // non-numeric value, which aborts the rest of the read.
            online.port = prefer.getString(R.string.pref_ONLINE_PORT, "2004")!!.toInt()
            online.sendOrderStatus = prefer.getBoolean(R.string.pref_ONLINE_SEND_ORDER_STATUS, false)
            online.requestStock = prefer.getBoolean(R.string.pref_ONLINE_REQ_STOCK, false)
            online.loadBatches = prefer.getBoolean(R.string.pref_ONLINE_LOAD_BATCHES, false)

            // Sets SQLite first so that a missing key, an empty value or a code that
            // ObmenType.valueOf maps to null all leave SQLite in place; only a recognised numeric
            // code replaces it.
            obmen.type = ObmenType.SQLite

            prefer.getString(R.string.pref_OBMEN_TYPE, null)?.let { if (it.isNotEmpty()) ObmenType.valueOf(it.toInt())?.let { obmen.type = it } }
            obmen.dir = prefer.getString(R.string.pref_OBMEN_DIR, "").orEmpty()
            obmen.domain = prefer.getString(R.string.pref_OBMEN_DOMAIN, null)
            obmen.user = prefer.getString(R.string.pref_OBMEN_USERNAME, null)
            obmen.pass = prefer.getString(R.string.pref_OBMEN_PASS, null)

            // Turns empty strings into null, so consumers only need a null check to tell that the
            // domain, user name or password is unset. The same applies to the FTP credentials
            // below.
            obmen.domain = obmen.domain.takeIf { it.isNullOrEmpty().not() }
            obmen.user = obmen.user.takeIf { it.isNullOrEmpty().not() }
            obmen.pass = obmen.pass.takeIf { it.isNullOrEmpty().not() }

            obmen.ftp = prefer.getBoolean(R.string.pref_OBMEN_FTP, false)
            obmen.ftpServer = prefer.getString(R.string.pref_OBMEN_FTP_SERVER, "").orEmpty()
            obmen.ftpUserName = prefer.getString(R.string.pref_OBMEN_FTP_USERNAME, null)
            obmen.ftpPass = prefer.getString(R.string.pref_OBMEN_FTP_PASS, null)
            obmen.ftpDir = prefer.getString(R.string.pref_OBMEN_FTP_DIR, null)

            obmen.ftpUserName = obmen.ftpUserName.takeIf { it.isNullOrEmpty().not() }
            obmen.ftpPass = obmen.ftpPass.takeIf { it.isNullOrEmpty().not() }
            obmen.ftpDir = obmen.ftpDir.takeIf { it.isNullOrEmpty().not() }

            update.checkBackground = prefer.getBoolean(R.string.pref_UPDATEAPP_BACKGROUND, true)
            update.suggestInstall = prefer.getBoolean(R.string.pref_UPDATEAPP_SUGGEST_INSTALL, false)
            update.server = prefer.getString(R.string.pref_UPDATEAPP_SERVER, R.string.ftp_server_default).orEmpty()
            update.userName = prefer.getString(R.string.pref_UPDATEAPP_USER, "tsd").orEmpty()
            update.pass = prefer.getString(R.string.pref_UPDATEAPP_PASS, "tsd").orEmpty()
            update.dir = prefer.getString(R.string.pref_UPDATEAPP_DIR, R.string.ftp_dir_default).orEmpty()
            update.apkFile = prefer.getString(R.string.pref_UPDATEAPP_APK_FILE, null).orEmpty()

            marking.trimLotTail = prefer.getBoolean(R.string.pref_marking_trim_tail, true)
            marking.a1.enabled = prefer.getBoolean(R.string.pref_marking_online_enable, false)
            marking.a1.url = prefer.getString(R.string.pref_marking_online_url, null).orEmpty()
            marking.a1.login = prefer.getString(R.string.pref_marking_online_login, null).orEmpty()
            marking.a1.password = prefer.getString(R.string.pref_marking_online_pass, null).orEmpty()
            prefer.getString(R.string.pref_marking_online_uid, "test")
            marking.a1.UID = prefer.getString(R.string.pref_marking_online_uid, null)
            // The timeouts for both marking services are fixed here at 10000 and are not read from
            // storage, so any edit to them through the settings file has no effect.
            marking.a1.timeout = 10000

            marking.ez.enabled = prefer.getBoolean(R.string.pref_marking_ez_enable, false)
            marking.ez.url = prefer.getString(R.string.pref_marking_ez_url, null).orEmpty()
            marking.ez.login = prefer.getString(R.string.pref_marking_ez_login, null).orEmpty()
            marking.ez.password = prefer.getString(R.string.pref_marking_ez_pass, null).orEmpty()
            marking.ez.timeout = 10000

            scanner.cameraEnable = prefer.getBoolean(R.string.pref_SCAN_CAMERA_ENABLE, false)
            scanner.cameraFlash = prefer.getBoolean(R.string.pref_SCAN_CAMERA_FLASH, false)
            // Parsed like the port: the default "0" gives 0, and a non-numeric stored value throws
            // and ends the read.
            scanner.camaraKey = prefer.getString(R.string.pref_SCAN_CAMERA_KEY, "0")!!.toInt()
            // Empty model or manufacturer strings become null, the same normalisation as the
            // exchange credentials.
            scanner.deviceModel = prefer.getString(R.string.pref_SCAN_MODEL, null).takeIf { it.isNullOrEmpty().not() }
            scanner.deviceManufacturer = prefer.getString(R.string.pref_SCAN_MANUFACTURER, null).takeIf { it.isNullOrEmpty().not() }

            // This editor collects the default values written below and is committed only at the
            // end of the try block.
            val editor = prefer.edit()

            if (general.databaseName == null) {
                editor.putString(app.getString(R.string.pref_GENERAL_DB_NAME), "tsd")
                general.databaseName = "tsd"
            }
            // When the value is missing or empty, the in-memory field and the stored key both get
            // the same fixed default. Because of that, later reads and other readers of the file
            // agree on it.
            if (TextUtils.isEmpty(general.supplierVan)) {
                editor.putString(app.getString(R.string.pref_GENERAL_POST_VAN), "ПС")
                general.supplierVan = "ПС"
            }
            if (TextUtils.isEmpty(general.stockVan)) {
                editor.putString(app.getString(R.string.pref_GENERAL_STOCK_VAN), "СК")
                general.stockVan = "СК"
            }
            if (TextUtils.isEmpty(obmen.dir)) {
                editor.putString(app.getString(R.string.pref_OBMEN_DIR), "smb://192.168.1.1/obmen")
                obmen.dir = "smb://192.168.1.1/obmen"
            }

            // The last user is stored as JSON under a literal key and deserialised with Jackson
            // into LoggedUser. An empty or missing value leaves online.lastLoggedUser unchanged.
            prefer.getString("LastLoggedUser", "")?.let {
                if (it.isEmpty()) return@let
                val mapper = ObjectMapper()
                online.lastLoggedUser = mapper.readValue(it, LoggedUser::class.java)
            }
            // commit writes synchronously, so the defaults are on disk once readPreferences
            // returns; its Boolean result is not checked.
            editor.commit()
        } catch (e: Exception) {
            logger.error(e.toString())
        }
    }

    /**
     * Stores only the password, and it goes into the separate "preferences" file rather than the
     * main settings file.
     */
    @JvmStatic
    fun saveAppPreferences() {
        val preferences = getAppPreferences()
        val editor = preferences.edit()
        editor.putString("Pass", pass)
        editor.commit()
    }

    /**
     * Each field holds the value last read by readPreferences. The class defaults apply only
     * before the first read, and several of them differ from the fallbacks that readPreferences
     * passes.
     */
    class General {
        @JvmField var fontScale = 1f
        @JvmField var language: String? = null
        @JvmField var options: String? = ""
        @JvmField var databaseName: String? = "tsd"
        @JvmField var supplierVan = ""
        @JvmField var stockVan = ""
        @JvmField var onlineIk = false
        @JvmField var generateDocumentNumber = false
        @JvmField var defaultDocumentVop = ""
        @JvmField var vesTemplate: String? = null
        @JvmField var showSoftKeyboard = true
        @JvmField var menuIk = false
        @JvmField var menuCheckOrderPicking = false
        @JvmField var voice = false
        @JvmField var voicePromoPriceChecker = false
        @JvmField var confirmSyncData = false
        @JvmField var aliasDate1: String? = null
        @JvmField var aliasDate2: String? = null
        @JvmField var aliasField1: String? = null
        @JvmField var aliasField2: String? = null
        @JvmField var aliasField3: String? = null
        @JvmField var aliasExtraQuant: String? = null
        @JvmField var mainMenu = false
        @JvmField var showCategory = false
        @JvmField var allowRestoreDocuments = false
        @JvmField var documentDiffModeDefault = false

        /**
         * These accessors return the stored alias unless it is null or empty, in which case they
         * return the matching resource string. For example, an alias saved as "" still shows the
         * resource label rather than a blank.
         */
        fun aliasDate1(): String? = if (aliasDate1.isNullOrEmpty()) app.getString(R.string.date1) else aliasDate1
        fun aliasDate2(): String? = if (aliasDate2.isNullOrEmpty()) app.getString(R.string.date2) else aliasDate2
        fun aliasExtraQuant(): String? = if (aliasExtraQuant.isNullOrEmpty()) app.getString(R.string.extra_quant) else aliasExtraQuant
        fun aliasField1(): String? = if (aliasField1.isNullOrEmpty()) app.getString(R.string.field1) else aliasField1
        fun aliasField2(): String? = if (aliasField2.isNullOrEmpty()) app.getString(R.string.field2) else aliasField2
        fun aliasField3(): String? = if (aliasField3.isNullOrEmpty()) app.getString(R.string.field3) else aliasField3
    }

    class Printer {
        @JvmField var enable = false
        @JvmField var defaultVop = ""
        @JvmField var detaultTicketBouquet = ""
        @JvmField var quantityRequest = false
        @JvmField var directPrinting = false
        @JvmField var useBluetooth = false
        @JvmField var macAddress = ""
        @JvmField var ipAddress = ""
    }

    /**
     * server, port and the flags come from storage. bits, connected, token and loggedUser are not
     * touched by readPreferences and are only ever set outside it. lastLoggedUser is the one
     * restored from JSON.
     */
    class Online {
        @JvmField var bits: BitSet? = null
        @JvmField var enable = false
        @JvmField var saveLastPass = false
        @JvmField var loginOnStartup = true
        @JvmField var test_connect = false
        @JvmField var imageServer = ""
        @JvmField var connected = true
        @JvmField var server = ""
        @JvmField var port = 0
        @JvmField var token = ""
        @JvmField var sendOrderStatus = false
        @JvmField var requestStock = false
        @JvmField var loadBatches = false
        @JvmField var lastLoggedUser: LoggedUser? = null
        @JvmField var loggedUser: LoggedUser? = null
    }

    /**
     * a1 and ez are parallel credential blocks, each with its own enable flag, URL and login
     * details. a1 alone carries a UID, which may be null after a read.
     */
    class Marking {
        @JvmField var trimLotTail = false
        @JvmField var a1 = A1()
        @JvmField var ez = EZ()

        class A1 {
            @JvmField var enabled = false
            @JvmField var timeout = 0
            @JvmField var url = ""
            @JvmField var login = ""
            @JvmField var password = ""
            @JvmField var UID: String? = ""
        }

        class EZ {
            @JvmField var enabled = false
            @JvmField var timeout = 0
            @JvmField var url = ""
            @JvmField var login = ""
            @JvmField var password = ""
        }
    }

    /**
     * After readPreferences, the nullable fields here are either null or non-empty, never "".
     */
    class Obmen {
        @JvmField var type: ObmenType = ObmenType.SQLite
        @JvmField var dir = ""
        @JvmField var domain: String? = ""
        @JvmField var user: String? = ""
        @JvmField var pass: String? = ""
        @JvmField var ftp = false
        @JvmField var ftpServer = ""
        @JvmField var ftpUserName: String? = ""
        @JvmField var ftpPass: String? = ""
        @JvmField var ftpDir: String? = ""
    }

    class Update {
        @JvmField var checkBackground = true
        @JvmField var suggestInstall = false
        @JvmField var server = ""
        @JvmField var userName = ""
        @JvmField var pass = ""
        @JvmField var dir = ""
        @JvmField var apkFile = ""
    }

    class Scanner {
        @JvmField var cameraEnable = false
        @JvmField var cameraFlash = false
        @JvmField var camaraKey = 0
        @JvmField var deviceModel: String? = null
        @JvmField var deviceManufacturer: String? = null
    }

    /**
     * Opens the small "preferences" file, which holds only the password. It is separate from the
     * main file that getSharedPreferences returns.
     */
    fun getAppPreferences(): SharedPreferences {
        return app.getSharedPreferences("preferences", Context.MODE_PRIVATE)
    }

    /**
     * Must be called before readPreferences or any get or set helper. Until then preferencesName
     * has not been set, so getSharedPreferences would open a file under a different name.
     * packageName plus "_preferences" is the file Android's default preference screens write to,
     * so values set in those screens are seen here.
     */
    fun readAppPreferences() {
        pass = getAppPreferences().getString("Pass", "1111").orEmpty()
        preferencesName = app.packageName + "_preferences"
    }

    /**
     * Each call opens the main file, writes one key and commits synchronously. Only the file
     * changes: the cached groups stay stale until readPreferences runs again.
     */
    @JvmStatic
    fun setString(param: String?, `val`: String?) {
        val editor = getSharedPreferences().edit()
        editor.putString(param, `val`)
        editor.commit()
    }

    @JvmStatic
    fun setBoolean(param: String?, `val`: Boolean) {
        val editor = getSharedPreferences().edit()
        editor.putBoolean(param, `val`)
        editor.commit()
    }

    /**
     * A stored null or a null default comes back as an empty string, so callers never receive null
     * from this helper.
     */
    @JvmStatic
    fun getString(param: String?, defVal: String?): String {
        return getSharedPreferences().getString(param, defVal).orEmpty()
    }

    @JvmStatic
    fun getBoolean(param: String?, defVal: Boolean): Boolean {
        return getSharedPreferences().getBoolean(param, defVal)
    }

    @JvmStatic
    fun getSharedPreferences(): SharedPreferences {
        return app.getSharedPreferences(preferencesName, Context.MODE_PRIVATE)
    }

    /**
     * Parses general.vesTemplate, one template per line, into mapVesTemplates. An empty or null
     * template text gives an empty map, because TextUtils.split returns an empty array for empty
     * input.
     */
    fun refreshMapVesTemplates() {
        mapVesTemplates.clear()

        // Removing spaces and carriage returns lets layouts be written with spacing or Windows
        // line endings and still match the fixed patterns below.
        val vesTemplate = general.vesTemplate.orEmpty().replace(" ", "").replace("\r", "")
        val templates = TextUtils.split(vesTemplate, "\n")
        // One template per line: a two-character prefix followed by the layout; a trailing "+" sets wp
        for (str in templates) {
            var str = str
            val template = Classes.VesTemplate()
            // KOMVAK and VITALUR are matched without regard to case and stored under their fixed
            // upper-case key with an unset template. For these two keys no prefix or wp handling
            // applies.
            if (str.equals("KOMVAK", ignoreCase = true)) {
                mapVesTemplates.put("KOMVAK", template)
                continue
            } else if (str.equals("VITALUR", ignoreCase = true)) {
                mapVesTemplates.put("VITALUR", template)
                continue
            }
            // The plus is stripped before the length check. A line of just "+" therefore becomes
            // empty and is skipped rather than stored.
            val wp: Boolean = str.endsWith("+")
            if (wp) str = str.substring(0, str.length - 1)
            if (str.length < 2) continue
            // A later line with the same two-character prefix replaces an earlier one, because put
            // overwrites the key.
            val vesId = str.substring(0, 2).uppercase(Locale.getDefault())
            // The prefix is replaced by "XX" so that the match depends only on the layout. For
            // example, "21TTTTTWWWWW" becomes "XXTTTTTWWWWW".
            val pattern = String.format("XX%s", str.substring(2))
            // t1..t2 and q1..q2 are the inclusive index ranges of the T run and of the W or Q run
            // in the pattern. In "XXTTTTTWWWWW", T fills 2..6 and W fills 7..11. W layouts set d
            // to 1000, while Q layouts set it to 1.
            when (pattern.uppercase()) {
                "XXTTTTTWWWWW" -> {
                    template.t1 = 2; template.t2 = 6; template.q1 = 7; template.q2 = 11; template.d = 1000
                }
                "XXTTTTTTWWWW" -> {
                    template.t1 = 2; template.t2 = 7; template.q1 = 8; template.q2 = 11; template.d = 1000
                }
                "XXTTTTTQQQQQ" -> {
                    template.t1 = 2; template.t2 = 6; template.q1 = 7; template.q2 = 11; template.d = 1
                }
                "XXTTTTTTQQQQ" -> {
                    template.t1 = 2; template.t2 = 7; template.q1 = 8; template.q2 = 11; template.d = 1
                }
                "XXTTTTTWWWWWYYYYMMDDHHMM" -> {
                    template.t1 = 2; template.t2 = 6; template.q1 = 7; template.q2 = 11; template.d = 1000
                }
                "XXTTTTTTWWWWYYYYMMDDHHMM" -> {
                    template.t1 = 2; template.t2 = 7; template.q1 = 8; template.q2 = 11; template.d = 1000
                }
                "XXTTTTTYYYYMMDDHHMM" -> {
                    template.t1 = 2; template.t2 = 6
                }
                "XXTTTTTTYYYYMMDDHHMM" -> {
                    template.t1 = 2; template.t2 = 7
                }
                else -> {
                    // A layout that matches no known pattern is dropped without any entry, so a
                    // typo in a line loses only that prefix and the other lines still load.
                    continue
                }
            }
            // wp is applied only to pattern templates. For example, "21TTTTTWWWWW+" stores key
            // "21" with wp true and the ranges 2..6 and 7..11.
            template.wp = wp
            mapVesTemplates.put(vesId, template)
        }
    }
}
