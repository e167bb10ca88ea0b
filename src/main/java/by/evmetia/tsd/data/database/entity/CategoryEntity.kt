package by.evmetia.tsd.data.database.entity

import by.evmetia.tsd.data.database.dao.CategoryDao

class CategoryEntity {
    var id: Long? = null
    var idCategory: String? = null
    var idParent: String? = null
    var name: String? = null

    fun isChildOf(entity: CategoryEntity?): Boolean{
        if (entity == null) return false

        // A category counts as a child of itself.
        if (idCategory.equals(entity.idCategory)) return true

        var e: CategoryEntity? = this
        val seen = HashSet<String?>()
        // The loop runs only when this category has an id. It ends by returning true, by
        // breaking when a parent row is not found, or when a category is reached a second time.
        while (idCategory != null && seen.add(e!!.idCategory)) {
            if (e!!.idParent.equals(entity.idCategory)) return true
            e = CategoryDao().getEntityByIdCategory(e.idParent) ?: break
        }

        return false
    }
}
