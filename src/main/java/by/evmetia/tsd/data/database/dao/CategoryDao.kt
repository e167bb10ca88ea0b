/*
 * Stores categories in the "category" table, where each row points to its parent through
 * id_parent, and converts rows to and from CategoryEntity. createTable builds the schema on the
 * base table, and the two converters map cursor rows and ContentValues. The lookup methods use the
 * shared DB instance to find one category by its id, the children of a parent sorted by name, or
 * the root categories. Two helpers turn a JSON array of category ids into entities and turn a list
 * of entities back into their ids.
 */
package by.evmetia.tsd.data.database.dao

import android.content.ContentValues
import by.brivenor.JSONUtils
import by.evmetia.tsd.data.database.DB
import by.evmetia.tsd.data.database.entity.CategoryEntity
import org.sqlite.database.sqlite.SQLiteCursor

class CategoryDao : BaseDao<CategoryEntity>("category") {

    /**
     * Each step runs only if the previous one succeeded, so the first failing ExecResult is
     * returned and no later columns or indexes are created. The unique index on id_category stops
     * two rows from sharing a category id.
     */
    override fun createTable(): DB.ExecResult {
        var result = super.createTable()
        if (!result.result) return result
        result = addColumn("id_category", "TEXT", null)
        if (!result.result) return result
        result = addColumn("id_parent", "TEXT", null)
        if (!result.result) return result
        result = addColumn("name", "TEXT", null)
        if (!result.result) return result
        result = createUniqueIndex("id_category", arrayOf("id_category"))
        if (!result.result) return result
        result = createIndex("id_parent", "id_parent")
        if (!result.result) return result
        result = createIndex("name", "name")
        if (!result.result) return result
        return result
    }

    /**
     * selectionColumns is not read, and every column is read by name. A null cursor gives a null
     * entity.
     */
    override fun entityFromCursor(cursor: SQLiteCursor?, selectionColumns: Long): CategoryEntity? {
        val entity: CategoryEntity?
        if (cursor != null) {
            entity = CategoryEntity()
            entity.id = cursor.getLong("_id")
            entity.idCategory = cursor.getString("id_category", null)
            entity.idParent = cursor.getString("id_parent", null)
            entity.name = cursor.getString("name", null)
        } else entity = null
        return entity
    }

    /**
     * _id is not put here, so the row id is left to the base insert and update. A null entity
     * yields all three columns as null.
     */
    override fun contentValuesFromEntity(entity: CategoryEntity?): ContentValues {
        val values = ContentValues()
        values.put("id_category", entity?.idCategory)
        values.put("id_parent", entity?.idParent)
        values.put("name", entity?.name)
        return values
    }


    /**
     * Each id in the array gets its own CategoryDao and its own query. Ids with no matching row
     * are dropped, so the result can be shorter than the array. Null input gives null, not an
     * empty list.
     */
    fun getEntitiesFromJsonArray(json: String?): List<CategoryEntity>? {
        if (json == null) return null
        val list = JSONUtils.readStringList(json)
        val entities = ArrayList<CategoryEntity>()
        for (id in list) {
            val dao = CategoryDao()
            val entity = dao.getEntityByIdCategory(id)
            if (entity != null) entities.add(entity)
        }
        return entities
    }

    /**
     * Returns the id strings as a list rather than JSON text. Entities whose idCategory is null
     * are skipped, so ["a", null, "b"] gives ["a", "b"].
     */
    fun getJsonArrayFromEntities(entities: List<CategoryEntity>?): List<String>? {
        if (entities == null) return null
        val result = ArrayList<String>()
        for (c in entities) {
            val id = c.idCategory
            if (id != null) result.add(id)
        }
        return result
    }

    companion object

    /**
     * Only the first matching row is read. Because the index on id_category is unique, at most one
     * row can match.
     */
    fun getEntityByIdCategory(idCategory: String?): CategoryEntity? {
        if (idCategory == null) return null
        var entity: CategoryEntity? = null
        val db = DB.getInstance().database
        val selection = "id_category = ?"
        val selectionArgs = arrayOf(idCategory)
        val cursor = db.query(tableName(), null, selection, selectionArgs, null, null, null)
        if (cursor != null && cursor.moveToFirst()) entity = entityFromCursor(cursor, 0)
        cursor?.close()
        return entity
    }

    /**
     * Returns null rather than an empty list when no row has this parent, so callers must read
     * null as "no children".
     */
    fun getChildEntities(idParent: String?): List<CategoryEntity>? {
        if (idParent == null) return null
        var result: ArrayList<CategoryEntity>? = null
        val db = DB.getInstance().database
        val selection = "id_parent = ?"
        val selectionArgs = arrayOf(idParent)
        val cursor = db.query(tableName(), null, selection, selectionArgs, null, null, "name", null)
        if (cursor.moveToFirst()) {
            result = ArrayList()
            do {
                val entity = entityFromCursor(cursor, 0)
                if (entity != null) result.add(entity)
            } while (cursor.moveToNext())
        }
        cursor.close()
        return result
    }

    fun getRootEntities(): List<CategoryEntity>? {
        val db = DB.getInstance().database
        // A category counts as a root when id_parent is NULL or an empty string. IFNULL turns NULL
        // into '', whose length is 0.
        val selection = "LENGTH(IFNULL(id_parent,''))=0"
        val cursor = db.query(tableName(), null, selection, null, null, null, "name", null)
        var result: ArrayList<CategoryEntity>? = null
        if (cursor.moveToFirst()) {
            result = ArrayList()
            do {
                val entity = entityFromCursor(cursor, 0)
                if (entity != null) result.add(entity)
            } while (cursor.moveToNext())
        }
        cursor.close()
        return result
    }

}
