/*
 * Stores rows of the "vop" table, which hold a code, a name, three van ids, two detail van ids,
 * flags and preferences kept as JSON text, and maps them to VopEntity. Reading a row also resolves
 * each van id through VanDao and parses the preferences with Jackson into VopPreferences. Writing
 * serializes the preferences back and recomputes flags from them. getEntityByVop fetches one row
 * by code, and getSimpleList returns code/name pairs built from every row.
 */
package by.evmetia.tsd.data.database.dao

import android.content.ContentValues
import android.text.TextUtils
import by.evmetia.tsd.R
import by.evmetia.tsd.data.database.DB
import by.evmetia.tsd.data.database.entity.SimpleEntity
import by.evmetia.tsd.data.database.entity.VopEntity
import by.evmetia.tsd.global.App
import by.evmetia.tsd.global.SimpleArrayList
import by.evmetia.tsd.global.VopPreferences
import by.evmetia.tsd.ui.global.extentions.DialogExtentions
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.SerializationFeature
import org.sqlite.database.sqlite.SQLiteCursor

class VopDao : BaseDao<VopEntity>("vop") {

    /**
     * Text columns default to "" and flags to 0, and the unique index on vop allows one row per
     * code. Any failing step is returned at once.
     */
    override fun createTable(): DB.ExecResult {
        var result = super.createTable()
        if (!result.result) return result
        result = addColumn("vop", "TEXT", "")
        if (!result.result) return result
        result = addColumn("rvop", "TEXT", "")
        if (!result.result) return result
        result = addColumn("naim", "TEXT", "")
        if (!result.result) return result
        result = addColumn("van1", "TEXT", "")
        if (!result.result) return result
        result = addColumn("van2", "TEXT", "")
        if (!result.result) return result
        result = addColumn("van3", "TEXT", "")
        if (!result.result) return result
        result = addColumn("flags", "INTEGER", "0")
        if (!result.result) return result
        result = addColumn("detail_van1", "TEXT", "")
        if (!result.result) return result
        result = addColumn("detail_van2", "TEXT", "")
        if (!result.result) return result
        result = addColumn("preferences", "TEXT", "")
        if (!result.result) return result
        result = createUniqueIndex("vop", arrayOf("vop"))
        if (!result.result) return result
        // The base table creation runs again after the columns and index exist, and its result is
        // what gets returned.
        result = super.createTable()
        if (!result.result) return result
        return result
    }

    /**
     * Missing text columns read as "". Each of the five van ids is resolved with a new VanDao, so
     * reading one vop row can add up to five more queries while this cursor is still open.
     */
    override fun entityFromCursor(cursor: SQLiteCursor?, selectionColumns: Long): VopEntity? {
        val entity: VopEntity?
        if (cursor != null) {
            entity = VopEntity()
            entity.id = cursor.getLong("_id")
            entity.idVop = cursor.getString("vop", "")
            entity.rvop = cursor.getString("rvop", "")
            entity.name = cursor.getString("naim", "")
            entity.idVan1 = cursor.getString("van1", "")
            entity.idVan2 = cursor.getString("van2", "")
            entity.idVan3 = cursor.getString("van3", "")
            entity.van[1] = VanDao().getEntityByIdVan(entity.idVan1)
            entity.van[2] = VanDao().getEntityByIdVan(entity.idVan2)
            entity.van[3] = VanDao().getEntityByIdVan(entity.idVan3)
            val detail1 = cursor.getString("detail_van1", "")
            entity.detailVan1 = VanDao().getEntityByIdVan(detail1)
            val detail2 = cursor.getString("detail_van2", "")
            entity.detailVan2 = VanDao().getEntityByIdVan(detail2)
            // flags are loaded from the column here. contentValuesFromEntity later recomputes them
            // from the preferences.
            entity.setFlags(cursor.getLong("flags"))
            entity.preferencesJSON = cursor.getString("preferences", "")
            // Preferences are parsed only when the text is non-empty. If parsing fails, the error
            // is logged and, when an activity is showing, a warning dialog is shown. The entity is
            // still returned, with preferences left unparsed.
            if (!entity.preferencesJSON.isNullOrEmpty()) {
                val mapper = ObjectMapper()
                try {
                    entity.preferences = mapper.readValue<VopPreferences>(entity.preferencesJSON, VopPreferences::class.java)
                } catch (e: Exception) {
                    logger.error(e.message)
                    val activity = App.instance.currentActivity
                    if (activity != null) {
                        DialogExtentions.error(activity, R.string.warning, e.message)
                    }
                }

            }
        } else entity = null
        return entity
    }

    /**
     * rvop is not put, so writes leave that column out of the values.
     */
    override fun contentValuesFromEntity(entity: VopEntity?): ContentValues {
        val values = ContentValues()
        values.put("vop", entity?.idVop)
        values.put("naim", entity?.name)
        values.put("van1", entity?.idVan1)
        values.put("van2", entity?.idVan2)
        values.put("van3", entity?.idVan3)
        values.put("detail_van1", entity?.idDetailVan1)
        values.put("detail_van2", entity?.idDetailVan2)
        // Flags are derived from the preferences on every save and written back onto the entity
        // passed in, replacing what it held. No preferences gives 0.
        entity?.flags = entity?.preferences?.flags() ?: 0
        values.put("flags", entity?.flags)
        // INDENT_OUTPUT writes multi-line JSON, and NON_NULL leaves out null fields. With null
        // preferences, Jackson writes the text "null", which the read path then parses again.
        val mapper = ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT)
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL)
        entity?.preferencesJSON = mapper.writeValueAsString(entity?.preferences)
        values.put("preferences", entity?.preferencesJSON)
        return values
    }

    /**
     * An empty or null code returns null without a query. Otherwise only the first row is read,
     * and the unique index on vop allows at most one.
     */
    fun getEntityByVop(vop: String?): VopEntity? {
        if (TextUtils.isEmpty(vop)) return null
        var result: VopEntity? = null
        val db = DB.getInstance().database
        val cursor = db.query(tableName(), null, "vop=?", arrayOf(vop), null, null, null)
        if (cursor != null && cursor.moveToFirst()) result = entityFromCursor(cursor, 0)
        cursor?.close()
        return result
    }

    /**
     * Reads every row of the table, with orderBy passed to the query as given. Returns null
     * instead of an empty list when the table has no rows.
     */
    fun getSimpleList(orderBy: String?): SimpleArrayList? {
        val db = DB.getInstance()
        val database = db.database
        val cursor = database.query(tableName(), null, null, null, null, null, orderBy)
        var list: SimpleArrayList? = null
        if (cursor != null && cursor.moveToFirst()) {
            list = SimpleArrayList()
            do {
                val entity = simpleEntityFromCursor(cursor)
                if (entity != null) list?.add(entity)
            } while (cursor.moveToNext())
        }
        cursor?.close()
        return list
    }

    /**
     * Reads only the vop and naim columns, so it avoids the van lookups that entityFromCursor
     * makes. A null cursor gives null.
     */
    protected fun simpleEntityFromCursor(cursor: SQLiteCursor?): SimpleEntity? {
        val result: SimpleEntity?
        if (cursor != null) {
            result = SimpleEntity()
            result.key = cursor.getString("vop","")
            result.value = cursor.getString("naim","")
        } else result = null
        return result
    }

    companion object

}
