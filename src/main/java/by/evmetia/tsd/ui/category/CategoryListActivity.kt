package by.evmetia.tsd.ui.category

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem

import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager

import by.evmetia.tsd.R
import by.evmetia.tsd.data.database.dao.CategoryDao
import by.evmetia.tsd.data.database.entity.CategoryEntity
import by.evmetia.tsd.databinding.ActivityCategoriesBinding
import by.evmetia.tsd.ui.global.activities.BaseActivity

import kotlinx.coroutines.launch

import tellh.com.recyclertreeview_lib.TreeNode

class CategoryListActivity : BaseActivity() {

    private lateinit var binding: ActivityCategoriesBinding

    /**
     * The adapter receives this same list. It is refilled in place on every onResume.
     */
    private val nodes = mutableListOf<TreeNode<Category>>()
    private var adapter: CategoryAdapter? = null

    /**
     * Builds the subtree depth-first, so each child is fully populated before it is attached. A
     * null result from the DAO means the node has no children.
     */
    private fun fetchChildCategories(node: TreeNode<Category>, entity: CategoryEntity) {
        val dao = CategoryDao()
        dao.getChildEntities(entity.idCategory)?.forEach {
            val child = TreeNode(Category(it))
            fetchChildCategories(child, it)
            node.addChild(child)
        }
    }

    private fun loadData() {
        // Cleared first, because onResume runs loadData each time and would otherwise add the
        // roots again.
        nodes.clear()
        val dao = CategoryDao()
        dao.getRootEntities()?.forEach {
            val node = TreeNode(Category(it))
            fetchChildCategories(node, it)
            nodes.add(node)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        binding = ActivityCategoriesBinding.inflate(layoutInflater)
        setContentView(binding.root)
        super.onCreate(savedInstanceState)
        setDisplayHomeAsUpEnabled(true)
        with(binding.recyclerView) {
            layoutManager = LinearLayoutManager(this@CategoryListActivity)
            addItemDecoration(DividerItemDecoration(this@CategoryListActivity, DividerItemDecoration.VERTICAL))
        }
    }

    /**
     * onCreateOptionsMenu - Функция создания меню приложения.
     * @param [Menu] menu - Объект класса Menu. Представляет собой меню приложения.
     * @return [Boolean] - Функция всегда возвращает true.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Adds the action_ok item that onOptionsItemSelected handles.
        createOkButton(menu)
        return true
    }

    /**
     * onOptionsItemSelected - Функция обработки нажатий на кнопки меню приложения.
     * @param [MenuItem] item - Объект класса MenuItem. Представляет собой нажатую кнопку меню.
     * @return [Boolean] - Функция возвращает true, если нажатие обработано.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_ok -> {
                // Close the screen.
                finish()
                true
            }
            else -> {
                // If we got here, the user's action was not recognized.
                // Invoke the superclass to handle it.
                super.onOptionsItemSelected(item)
            }
        }
    }

    /**
     * @method onResume - Метод загрузки дерева категорий и установки адаптера.
     */
    override fun onResume() {
        super.onResume()
        // lifecycleScope runs on the main dispatcher, and loadData does not suspend, so the whole
        // tree is read from the database on the main thread. A new adapter on each resume
        // collapses every node again.
        lifecycleScope.launch {
            loadData()
            adapter = CategoryAdapter(nodes, listOf(CategoryNodeBinder()))
            binding.recyclerView.adapter = adapter
        }
    }

}
