/*
 * Shows the positions of one stored document as a filterable, sortable list and sends row actions
 * to screens or dialogs for editing, replacing, deleting, marking, lot cancelling and label
 * printing. onCreate loads the document, normalises its type preferences and wires listeners.
 * onResume and every filter, sort, search or load-unit change go through fetchData, which queries
 * pos rows joined with goods and category, sets acceptance flags against the linked order,
 * rebuilds the adapter and recolours the load-unit spinner. Team-work documents pull per-barcode
 * team totals from a server and write them into rows through updateDocumentFromJSON.
 */
package by.evmetia.tsd.ui.documents;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.view.MenuCompat;

import by.brivenor.extentions.StringExtentionsKt;
import by.evmetia.tsd.BluetoothPrinter;
import by.evmetia.tsd.R;
import by.evmetia.tsd.TCPPrinter;
import by.evmetia.tsd.data.database.DB;
import by.evmetia.tsd.data.database.dao.BaseDao;
import by.evmetia.tsd.data.database.dao.DocumentDetailDao;
import by.evmetia.tsd.data.database.dao.GoodsDao;
import by.evmetia.tsd.data.database.dao.OrderDao;
import by.evmetia.tsd.data.database.dao.ScannedLotDao;
import by.evmetia.tsd.data.database.dao.UnitLoadDao;
import by.evmetia.tsd.data.database.entity.DocumentDetailEntity;
import by.evmetia.tsd.data.database.entity.DocumentEntity;
import by.evmetia.tsd.data.database.entity.GoodsEntity;
import by.evmetia.tsd.data.database.entity.OrderDetailEntity;
import by.evmetia.tsd.data.database.entity.OrderEntity;
import by.evmetia.tsd.data.database.entity.SimpleEntity;
import by.evmetia.tsd.data.database.entity.UnitLoadEntity;
import by.evmetia.tsd.data.database.entity.VopEntity;
import by.evmetia.tsd.databinding.DocumentItemsActivityBinding;
import by.evmetia.tsd.global.Barcode;
import by.evmetia.tsd.global.BarcodeType;
import by.evmetia.tsd.global.Classes;
import by.evmetia.tsd.global.Const;
import by.evmetia.tsd.global.Preferences;
import by.evmetia.tsd.global.ScannerData;
import by.evmetia.tsd.global.SimpleArrayList;
import by.evmetia.tsd.global.VopPreferences;
import by.evmetia.tsd.global.interfaces.OnDeleteImageCommentListener;
import by.evmetia.tsd.global.interfaces.OnDotsMenuClickListener;
import by.evmetia.tsd.global.interfaces.OnImageClickListener;
import by.evmetia.tsd.global.modules.FlowerShop;
import by.evmetia.tsd.ui.global.activities.ListActivity;
import by.evmetia.tsd.ui.global.adapters.SimpleListAdapter;
import by.evmetia.tsd.ui.global.extentions.DialogExtentions;
import by.evmetia.tsd.ui.marking.MarkingActivityBy;
import by.evmetia.tsd.ui.obmen.lsfusion.TeamWork;
import by.evmetia.tsd.ui.obmen.lsfusion.TeamWorkExecutor;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * List screen for one document's positions, built on the shared ListActivity base, whose list
 * view, search and action-mode callbacks it overrides.
 */
public class DocumentItemsActivity extends ListActivity {

  /**
   * Rebuilt from scratch by onRefreshData on every fetch, and null whenever mData is null, so it
   * must not be cached elsewhere.
   */
  private DocumentItemsAdapter mAdapter = null;
  /**
   * Rows currently shown, in adapter order; positions from list callbacks index straight into it,
   * and updateAcceptedFlags may replace it with a filtered copy.
   */
  private List<DocumentDetailEntity> mData = null;
  /**
   * SQL ORDER BY expression chosen in the sort dialog, such as "goods.naim"; an empty string means
   * no ordering and is turned into null before the query.
   */
  private String mOrderBY = "";
  private DocumentItemsActivityBinding binding;
  /**
   * Shows only rows whose acceptance flag is non-zero; the menu toggles it and the zeros filter
   * off together, so only one is on after a menu pick.
   */
  private boolean acceptedFilter = false;
  /**
   * Adds "quant = 0" to the selection so only positions with no quantity remain.
   */
  private boolean zerosFilter = false;

  private SimpleListAdapter adapterLoadUnits;

  private OnImageClickListener mImageClickListener;
  private OnDeleteImageCommentListener mDeleteImageCommentListener;
  private OnDotsMenuClickListener mDotsMenuClickListener;
  /**
   * Stays null unless initLoadUnits found at least one load unit; fetchData and
   * updateLoadUnitColors test it before touching the spinner.
   */
  private SimpleArrayList loadUnits;
  /**
   * Set in onCreate and cleared in onDestroy only while it still points at this object, so
   * destroying an older screen does not clear a newer one.
   */
  public static DocumentItemsActivity instance;
  /**
   * Defaults to empty preferences and is replaced by the document type's preferences when the
   * document has a type.
   */
  private VopPreferences documentPreferences = new VopPreferences();
  /**
   * Reloaded from the database at the end of each onRefreshData, so checks such as closed or
   * teamWork read the stored state after each fetch.
   */
  private DocumentEntity documentEntity;

  /**
   * Opens the item screen for a new position; forceAppend is true only from the add-new-goods menu
   * item.
   */
  private void addNewGoods(boolean forceAppend) {
    Intent intent = new Intent(DocumentItemsActivity.this, DocumentItemActivity.class);
    intent.putExtra("forceAppend", forceAppend);

    // When the spinner has a selection, the chosen load unit's key goes along as "loadUnit"; for
    // the leading "all" entry that key is null.
    int selectedItemPos = binding.spinnerLoadUnits.getSelectedItemPos();
    if (selectedItemPos != -1) {
      SimpleEntity loadUnitEntity = (SimpleEntity) adapterLoadUnits.getItem(selectedItemPos);
      if (loadUnitEntity != null) {
        intent.putExtra("loadUnit", loadUnitEntity.key);
      }
    }

    intent.putExtra("forceAppend", forceAppend);
    startActivity(intent);
  }

  /**
   * Opens an existing position for editing under request code 1, which onActivityResult uses to
   * scroll back to the returned id.
   */
  private void editDetail(DocumentDetailEntity docDetail) {
    Intent intent = new Intent(DocumentItemsActivity.this, DocumentItemActivity.class);
    intent.putExtra("id", docDetail.id);
    intent.putExtra("mode", DocumentItemActivity.Mode.EDIT);
    startActivityForResult(intent, 1);
  }

  /**
   * Only idDetail is passed to the marking screen; request code 333 makes onActivityResult redraw
   * the rows when it returns.
   */
  private void gotoMarking(long idDetail, String barcode, ScannerData scannerResult) {
    Intent intent = new Intent(DocumentItemsActivity.this, MarkingActivityBy.class);
    intent.putExtra("idDetail", idDetail);
    startActivityForResult(intent, 333);
  }

  /**
   * Fills the load-unit spinner from the units of the document's orders, keyed by unit barcode and
   * labelled by unit code.
   */
  private void initLoadUnits() {
    String column = "code";
    List<UnitLoadEntity> cods = new UnitLoadDao().getEntitiesByOrders(documentEntity.numberOrders, column);
    // A null list means nothing to show, so the layout keeps the GONE state set in onCreate and
    // loadUnits stays null.
    if(cods == null){
      return;
    }

    loadUnits = new SimpleArrayList();

    for (UnitLoadEntity codeUnitEntity : cods) {
      loadUnits.add(new SimpleEntity(codeUnitEntity.getBarcodeUnit(), codeUnitEntity.getCodeUnit()));
    }

    // Units without a barcode cannot be matched in fetchData's join, so they are dropped; for
    // barcodes "A1" and "" only "A1" is kept.
    loadUnits.removeIf(p -> TextUtils.isEmpty(p.key));

    loadUnits.stream().forEach(entity -> {
      // Each label is wrapped in big-text markup with a block glyph before it;
      // updateLoadUnitColors later sets the colour of that entry.
      entity.value = "<big>▇ " + entity.value + "</big>";
    });

    if (!loadUnits.isEmpty()) {
      binding.layoutLoadUnits.setVisibility(LinearLayout.VISIBLE);
    } else {
      binding.layoutLoadUnits.setVisibility(LinearLayout.GONE);
      return;
    }

    // The leading entry has a null key, which fetchData and updateLoadUnitColors both treat as "no
    // unit", so picking it shows every position.
    loadUnits.add(0, new SimpleEntity(null, "ВСЕ"));

    adapterLoadUnits = new SimpleListAdapter(this, android.R.layout.simple_list_item_1, loadUnits);
    binding.spinnerLoadUnits.setAdapter(adapterLoadUnits);
    binding.spinnerLoadUnits.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Each new selection triggers a fresh query filtered by the chosen unit.
        if (binding.spinnerLoadUnits.getSelectedItemPos() > -1) {
          fetchData(null, null);
        }
      }
      @Override
      public void onNothingSelected(AdapterView<?> parent) {
      }
    });
    // Colours are computed once here as well, because fetchData may have run before the spinner
    // was filled.
    updateLoadUnitColors();
  }

  /**
   * Offers sort columns as SQL expressions over the pos, goods and category tables that fetchData
   * joins; the first entry has an empty key and clears ordering.
   */
  private void selectSorting() {
    AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
    builder.setTitle(R.string.select_sort);
    SimpleArrayList entities = new SimpleArrayList();
    entities.add(new SimpleEntity("", getString(R.string.no_select)));
    entities.add(new SimpleEntity("pos.npp", getString(R.string.npp)));
    entities.add(new SimpleEntity("goods.naim", getString(R.string.name)));
    entities.add(new SimpleEntity("category.name", getString(R.string.category)));
    entities.add(new SimpleEntity("pos.barcode", getString(R.string.barcode)));
    entities.add(new SimpleEntity("pos.quant", getString(R.string.quantity)));
    // Labels for the extra-quantity, date and free-text fields come from the user's configured
    // aliases rather than string resources.
    entities.add(new SimpleEntity("pos.extraquant", Preferences.general.aliasExtraQuant()));
    entities.add(new SimpleEntity("pos.comment", getString(R.string.comment)));
    entities.add(new SimpleEntity("pos.date1", Preferences.general.aliasDate1()));
    entities.add(new SimpleEntity("pos.date2", Preferences.general.aliasDate2()));
    entities.add(new SimpleEntity("pos.field1", Preferences.general.aliasField1()));
    entities.add(new SimpleEntity("pos.field2", Preferences.general.aliasField2()));
    entities.add(new SimpleEntity("pos.field3", Preferences.general.aliasField3()));
    SimpleListAdapter adapter = new SimpleListAdapter(this, android.R.layout.simple_list_item_activated_1, entities);
    // Picking an entry stores its key, closes the dialog and reloads with the new order.
    builder.setSingleChoiceItems(adapter, -1, (dialog, item) -> {
      mOrderBY = entities.get(item).key;
      dialog.cancel();
      fetchData(null, null);
    });
    builder.create().show();
  }

  /**
   * Marks rows against the document's linked order; it only runs when mData is loaded and the
   * order numbers resolve to an order.
   */
  private void updateAcceptedFlags() {
    if (mData == null) {
      return;
    }
    OrderEntity orderEntity = null;
    if (!StringUtils.isEmpty(documentEntity.numberOrders)) {
      orderEntity = new OrderDao().getEntityByNumbers(documentEntity.numberOrders);
    }
    if (orderEntity == null) {
      return;
    }
    // 1 = nothing scanned yet, 2 = scanned quantity does not fit the order line
    for (DocumentDetailEntity e : mData) {
      // Rows whose barcode is not in the order keep their current flag.
      OrderDetailEntity od = orderEntity.getOrderDetailByBarcode(e.barcode);
      if (od != null) {
        double quant;
        // Team-work documents compare the team total stored on the row; other documents compare
        // the document's own total for that barcode.
        if (documentEntity.teamWork == 1) {
          quant = e.quantityTeam;
        } else {
          quant = documentEntity.getQuantityByBarcode(e.barcode);
        }
        if (quant == 0) {
          e.acceptedFlag = 1;
        } else if (od.quantityMin == null && od.quantityMax == null) {
          if (od.quantity > 0 && quant != od.quantity) {
            e.acceptedFlag = 2;
          }
        } else if (od.quantityMin != null && od.quantityMax == null) {
          if (quant < od.quantityMin || quant > od.quantity) {
            e.acceptedFlag = 2;
          }
        } else if (od.quantityMin == null) {
          if (quant < od.quantity || quant > od.quantityMax) {
            e.acceptedFlag = 2;
          }
        } else {
          if (quant < od.quantityMin || quant > od.quantityMax) {
            e.acceptedFlag = 2;
          }
        }
      }
    }
    // The unaccepted filter is applied in memory here, after flags are known, because the flags
    // are not stored in the query result.
    if (acceptedFilter) {
      mData = mData.stream().filter(e -> e.acceptedFlag != 0).collect(Collectors.toList());
    }
  }

  /**
   * Recolours each real load-unit entry by how far its positions in this document are processed,
   * then redraws the spinner.
   */
  private void updateLoadUnitColors() {
    if (loadUnits == null) {
      return;
    }
    int color;
    for (SimpleEntity entity : loadUnits) {
      if (entity.key == null) {
        continue;
      }
      UnitLoadEntity uloadEntity = new UnitLoadDao().getEntityByBarcode(entity.key);
      // A unit recorded as not scanned is shown in black, whatever its positions hold.
      if (uloadEntity != null && Boolean.FALSE.equals(uloadEntity.getScanned())) {
        color = Color.BLACK;
      } else {
        List<DocumentDetailEntity> detailEntities = new DocumentDetailDao().getEntitiesByUnitBarcode(documentEntity.id, entity.key);
        if (detailEntities == null) {
          continue;
        }
        // A position counts as accepted when its quantity equals the ordered quantity exactly, and
        // as processed when it has some quantity that differs.
        long acceptedCount = detailEntities.stream().filter(p -> p.quantity == p.quantityOrder).count();
    
        long processedCount = detailEntities.stream().filter(p -> p.quantity > 0 && p.quantity != p.quantityOrder).count();
    
        entity.textColor = Color.RED;
        // All accepted gives green, for example 3 of 3 rows equal; an empty list also counts as
        // all accepted since 0 equals 0. Any partly processed row gives orange; otherwise the red
        // set just above stays.
        if (acceptedCount == detailEntities.stream().count()) {
          color = Color.parseColor("#0bda51"); 
        } else if (processedCount > 0) {
          color = Const.Color.intORANGE;
        } else {
          continue;
        }
      }
      entity.textColor = color;
    }
    ((BaseAdapter) binding.spinnerLoadUnits.getAdapter()).notifyDataSetChanged();
  }

  @Override
  protected void fetchData(String whereClause, List<String> parameters) {
    super.fetchData(whereClause, parameters);
    String orderBy = mOrderBY;
    if (TextUtils.isEmpty(orderBy)) {
      orderBy = null;
    }
    BaseDao dao = new DocumentDetailDao();
    BaseDao.SelectionBuilder selectionBuilder = new BaseDao.SelectionBuilder();
    // Every query is limited to this document's rows; the zeros filter, search text and load unit
    // are ANDed onto it.
    selectionBuilder.and("iddok = ?", documentEntity.id);
    if (zerosFilter) {
      selectionBuilder.and(dao.tableName() + ".quant = 0");
    }
    if (!StringUtils.isBlank(whereClause)) {
      selectionBuilder.and(whereClause, parameters);
    }

    String tableName = "pos " +
            "LEFT JOIN goods ON pos.barcode = goods.barcode " +
            "LEFT JOIN category ON goods.id_category = category.id_category ";
    // Only a real unit filters rows: the unitload join maps each position's barcode to its SKU
    // rows, and the unit barcode must match the selected key.
    if (loadUnits != null && !loadUnits.isEmpty()) {
      int pos = binding.spinnerLoadUnits.getSelectedItemPos();
      if (pos != -1) {
        SimpleEntity loadUnitEntity = (SimpleEntity) adapterLoadUnits.getItem(pos);
        if (loadUnitEntity != null && loadUnitEntity.key != null) {
          tableName += " LEFT JOIN unitload ON pos.barcode = unitload.skuBarcode";
          selectionBuilder.and("unitload.barcode = ?", loadUnitEntity.key);
        }
      }
    }

    // Only pos columns plus the goods name are selected, although category is joined so that
    // sorting by category name works.
    mData = dao.getEntities(
            tableName, 
            new String[] {"pos.*", "goods.naim"}, 
            selectionBuilder.selection(), 
            selectionBuilder.selectionArgs(), 
            null, null, orderBy);
    updateAcceptedFlags();
    onRefreshData();
    updateLoadUnitColors();
  }

  @Override
  public boolean onActionItemClicked(ActionMode mode, MenuItem menuItem) {
    try {
      int checkedPosition = getListView().getCheckedPositions().get(0);
      long id = mAdapter.getItemId(checkedPosition);
      DocumentDetailDao documentDetailDao = new DocumentDetailDao();

      DocumentDetailEntity documentDetailEntity = documentDetailDao.getEntityById(id);
      if (documentDetailEntity == null) {
        return true;
      }
      DocumentEntity documentEntity1 = new by.evmetia.tsd.data.database.dao.DocumentDao().getEntityById_2(documentDetailEntity.idDocument);

      // A closed document blocks edit and delete; the alert is shown and the action mode is left
      // as is.
      if (documentEntity1.closed == 1) {
        DialogExtentions.alert(DocumentItemsActivity.this, R.string.warning, R.string.alert_document_closed);
        return true;
      }

      int i = menuItem.getItemId();
      if (i == R.id.action_edit) {
        Intent intent = new Intent(DocumentItemsActivity.this, DocumentItemActivity.class);
        intent.putExtra("id", documentDetailEntity.id);
        DocumentItemActivity.Mode mode1 = DocumentItemActivity.Mode.EDIT;
        intent.putExtra("mode", mode1);
        startActivityForResult(intent, 1);
      } else if (i == R.id.action_delete) {
        // Delete asks first, then removes the position and its scanned lots before reloading.
        DialogExtentions.question(DocumentItemsActivity.this,
                        R.string.alert,
                        R.string.question_delete_document_position,
                        dialog -> {
                          new DocumentDetailDao().delete(documentDetailEntity.id);
                          new ScannedLotDao().deleteByIdDetail(documentDetailEntity.id);
                          fetchData(null, null);
                        });
      }
    } catch (Exception e) {
      // Any failure while resolving the row or its document is shown to the user as an alert with
      // the exception text.
      DialogExtentions.alert(DocumentItemsActivity.this, R.string.alert, e.getMessage(), null);
    }
    return super.onActionItemClicked(mode, menuItem);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    super.onActivityResult(requestCode, resultCode, intent);
    if (intent == null) {
      return;
    }
    if (resultCode != RESULT_OK) {
      return;
    }
    if (requestCode == 1 || requestCode == 2) {
      long id = intent.getLongExtra("id", -1);
      if (id > 0 && getListView().getAdapter() != null) {
        scrollToPosition(id);
      }
    } else if (requestCode == 333) {
      // After marking, rows are only redrawn, not re-queried.
      getListView().invalidateViews();
    }
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
    // Clears the globally shared current document when leaving the screen by back.
    Preferences.documentEntity = null;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    binding = DocumentItemsActivityBinding.inflate(getLayoutInflater());
    setContentView(binding.getRoot());
    super.onCreate(savedInstanceState);

    instance = this;

    // The document id arrives in the "id" extra; -1 is used when it is absent.
    long documentId = getIntent().getLongExtra("id", -1);

    binding.layoutLoadUnits.setVisibility(LinearLayout.GONE);

    DocumentEntity de = new by.evmetia.tsd.data.database.dao.DocumentDao().getEntityById_2(documentId);
    // The same loaded entity is kept both globally and locally, so preference changes below reach
    // both references.
    Preferences.documentEntity = de;
    this.documentEntity = de;
    VopEntity documentTypeEntity = documentEntity.vop;
    if (documentTypeEntity != null) {
      documentPreferences = documentTypeEntity.preferences;
    }

    getListView().setChoiceMode(4);

    binding.fab.setImageResource(R.drawable.ic_action_add);
    binding.fab.show();
    // The add button refuses closed documents, checked against the entity as last reloaded.
    binding.fab.setOnClickListener(v -> {
        if (documentEntity.closed == 1) {
          DialogExtentions.alert(DocumentItemsActivity.this, R.string.warning, R.string.alert_document_closed);
          return;
        }
        addNewGoods(false);
    });

    binding.fabScrollToTop.show();
    binding.fabScrollToTop.setOnClickListener(v -> getListView().scrollToTop());

    binding.fabScrollToBottom.show();
    binding.fabScrollToBottom.setOnClickListener(v -> getListView().scrollToBottom());

    // The refresh button is only useful for team-work documents and is hidden for the others.
    binding.fabRefresh.setOnClickListener(v -> refreshTeamWorkDocument());

    if (documentEntity.teamWork == 0) {
        binding.fabRefresh.hide();
    }

    mImageClickListener = imgBase64 -> DialogExtentions.dialogWithImage(DocumentItemsActivity.this, imgBase64);

    // In team work the transaction stays open until the server answers. An error ends it without
    // marking success, so the cleared image is rolled back. On success it is committed only if the
    // server answered and the JSON update returns true, else it is an error. Local-only documents
    // commit at once.
    mDeleteImageCommentListener = documentDetail -> DialogExtentions.question(DocumentItemsActivity.this,
                    R.string.alert,
                    R.string.question_delete_image_comment,
                    dialogInterface -> {
                      // Opens the transaction that the listener's branches below close on every
                      // path.
                      DB.beginTransaction();
                      documentDetail.image = null;
                      DocumentDetailDao documentDetailDao = new DocumentDetailDao();
                      documentDetailDao.update(documentDetail, documentDetail.id);
                      if (!Preferences.online.enable || documentEntity.teamWork != 1) {
                        DB.setTransactionSuccessful();
                        DB.endTransaction();
                        getListView().invalidateViews();
                        return;
                      }
                      new TeamWork(DocumentItemsActivity.this).createDocumentItem(documentDetail, null, true, new TeamWorkExecutor.OnTeamWorkListener() {
                        @Override
                        public void onError(String error, String field) {
                            DB.endTransaction();
                            DialogExtentions.error(DocumentItemsActivity.this,
                                    R.string.warning,
                                    error,
                                    null);
                        }
                        @Override
                        public void onSuccess(ByteArrayOutputStream responseBody) {
                            if (responseBody != null && updateDocumentFromJSON(DocumentItemsActivity.this, documentEntity, responseBody.toString())) {
                              DB.setTransactionSuccessful();
                              DB.endTransaction();
                              getListView().invalidateViews();
                            } else
                              onError(getString(R.string.team_work_no_answer), null);
                        }
                      });
                    });

    // Row menu handler: reloads the row by id and dispatches on the chosen item; edit, replace,
    // delete-replace and cancel-lot are refused for closed documents.
    mDotsMenuClickListener = (int itemId, long id, Integer position) -> {
      DocumentDetailDao documentDetailDao = new DocumentDetailDao();
      DocumentDetailEntity documentDetailEntity = documentDetailDao.getEntityById(id);
      if (documentDetailEntity == null) {
        return;
      }

      if ((itemId == R.id.action_edit 
        || itemId == R.id.action_item_replace 
        || itemId == R.id.action_delete_replace 
        || itemId == R.id.action_cancel_lot) && documentEntity.closed == 1) {
          DialogExtentions.alert(DocumentItemsActivity.this, R.string.warning, R.string.alert_document_closed);
          return;
      }

      if (itemId == R.id.action_print_ticket) {
        printTicket(documentDetailEntity);
        
      } else if (itemId == R.id.action_item_replace) {
        // A position may be replaced only once; the replace screen opens under request code 2 only
        // when no replacement for the barcode exists yet.
        if (documentEntity.findFirstReplace(documentDetailEntity.barcode) == null) {
          Intent intent = new Intent(DocumentItemsActivity.this, DocumentItemActivity.class);
          intent.putExtra("id", documentDetailEntity.id);
          intent.putExtra("mode", DocumentItemActivity.Mode.REPLACE);
          startActivityForResult(intent, 2);
        } else {
          DialogExtentions.alert(DocumentItemsActivity.this, R.string.warning, R.string.alert_replace_already_replaced);
        }
        
      } else if (itemId == R.id.action_delete_replace) {
        DialogExtentions.question(
            DocumentItemsActivity.this,
            R.string.alert,
            R.string.question_delete_document_position,
            dialogInterface -> {
              // Replacement links pointing at this barcode are cleared before the row is deleted,
              // both in one transaction, and the list is reloaded afterwards.
              DB.beginTransaction();
              new DocumentDetailDao().clearReplaceBy(documentDetailEntity.barcode);
              new DocumentDetailDao().delete(documentDetailEntity.id);
              DB.commitTransaction();
              fetchData(null, null);
            });
        
      } else if (itemId == R.id.action_edit) {
        editDetail(documentDetailEntity);

      } else if (itemId == R.id.action_marking) {

        gotoMarking(documentDetailEntity.id, documentDetailEntity.barcode, null);

      } else if (itemId == R.id.action_cancel_lot) {
        // Cancelling a lot needs the goods record; without it nothing happens.
        GoodsEntity goodsEntity = documentDetailEntity.goodsEntity();
        if (goodsEntity == null) {
          return;
        }
        DialogExtentions.question(
            DocumentItemsActivity.this,
            R.string.alert,
            R.string.question_cancel_lot,
            dialog -> {
              // Scanned lots are reset and the quantity set to 0 and stored, then the list reloads
              // and scrolls back to the same row.
              new ScannedLotDao().reset(documentDetailEntity);
              documentDetailEntity.quantity = 0; 
              new DocumentDetailDao().update(documentDetailEntity, documentDetailEntity.id);
              fetchData(null, null);
              scrollToPosition(documentDetailEntity.id);
            });
      }
    };

    // Normalises the type preferences: noGroupItemOrder implies an order document, an order groups
    // items unless noGroupItemOrder is set, and batches always group. For noGroupItemOrder true
    // and no batches this gives isOrder true and groupItems false.
    if (documentPreferences.noGroupItemOrder) {
      documentPreferences.isOrder = true;
    }
    if (documentPreferences.isOrder) {
      documentPreferences.groupItems = !documentPreferences.noGroupItemOrder;
    }
    if (documentPreferences.withBatches) {
      documentPreferences.groupItems = true;
      documentPreferences.noGroupItemOrder = false;
    }
    if (documentEntity.vop != null) {
      this.documentEntity.vop.preferences = documentPreferences;
      Preferences.documentEntity.vop.preferences = documentPreferences;
      setTitle(documentEntity.vop.name);
    }
    setSubtitle("№" + documentEntity.number);
    // The load-unit spinner is only built under specific configurations and when the document type
    // asks for load-unit control.
    if ((Preferences.isBestPrices() || Preferences.isGippo()) && documentPreferences.controlUnitLoad) {
      initLoadUnits();
    }
    // A configuration default may start the screen with the unaccepted filter already on.
    if (Preferences.general.documentDiffModeDefault) {
      acceptedFilter = true;
    }
  }

  @Override
  public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.edit, menu);
    menuInflater.inflate(R.menu.delete, menu);
    if (documentPreferences.isOrder) {
      menu.findItem(R.id.action_delete).setVisible(false);
    }
    return super.onCreateActionMode(actionMode, menu);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.document_items, menu);
    MenuCompat.setGroupDividerEnabled(menu, true);
    MenuItem printItem = menu.findItem(R.id.action_print);
    printItem.setVisible(false);
    // Printing appears only under a specific configuration and a specific document type id.
    if (Preferences.isFlowerShop() && documentEntity.vop != null && 
                documentEntity.vop.idVop.equals("99")) {
      printItem.setVisible(true);
    }

    MenuItem addNewGoods = menu.findItem(R.id.action_add_new_goods);
    addNewGoods.setVisible(false);
    // Adding new goods from the menu appears only under specific configurations, for order
    // documents that forbid items outside the order; it opens the item screen with forceAppend.
    if ((Preferences.isSanta() || Preferences.isOstrov()) && documentEntity.vop != null && 
          documentEntity.vop.preferences.isOrder && documentEntity.vop.preferences.banItemOutsideOrder) {
          addNewGoods.setVisible(true);
    }

    // The clipboard and manual-barcode items are always hidden here, though their handlers stay
    // wired below.
    MenuItem fromClipboard = menu.findItem(R.id.action_text_from_clipboard);
    if (fromClipboard != null) {
      fromClipboard.setVisible(false);
    }
    MenuItem barcodeManually = menu.findItem(R.id.action_enter_barcode_manually);
    if (barcodeManually != null) {
      barcodeManually.setVisible(false);
    }
    // The unaccepted and zero-quantity filters are offered for order documents only.
    if (!documentPreferences.isOrder) {
      MenuItem unaccepted = menu.findItem(R.id.action_unaccepted_only);
      if (unaccepted != null) {
        unaccepted.setVisible(false);
      }
      MenuItem zeros = menu.findItem(R.id.action_zero_only);
      if (zeros != null) {
        zeros.setVisible(false);
      }
    }
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    if (instance == this) {
      instance = null;
    }
  }

  @Override
  public void onItemCheckedStateChanged(ActionMode actionMode, int position, long id, boolean checked) {
    super.onItemCheckedStateChanged(actionMode, position, id, checked);
    actionMode.setTag(null);
    if (position > -1 && checked) {
      DocumentDetailEntity entity = mData.get(position);
      if (entity != null) {
        GoodsEntity goods = new GoodsDao().getEntityByBarcode(entity.barcode);
        if (goods != null) {
          actionMode.setTag(goods.flags);
          actionMode.invalidate();
        }
      }
    }
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    super.onItemClick(parent, view, position, id);
    DocumentDetailEntity documentDetail = mData.get(position);
    if (documentDetail == null) {
      return;
    }
    GoodsEntity goodsEntity = documentDetail.goodsEntity();
    if (documentPreferences.isMarking && !Preferences.isGippo() && goodsEntity != null && goodsEntity.flag.isMarked()) {
      gotoMarking(documentDetail.id, goodsEntity.barcode, null);
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem menuItem) {
    int i = menuItem.getItemId();
    // Before the submenu opens, its check marks are synced with the current filter flags.
    if (i == R.id.action_more) {

      Menu menu = menuItem.getSubMenu();

      MenuItem unaccepted = menu.findItem(R.id.action_unaccepted_only);
      if (unaccepted != null) {
        unaccepted.setChecked(acceptedFilter);
      }
      MenuItem zeros = menu.findItem(R.id.action_zero_only);
      if (zeros != null) {
        zeros.setChecked(zerosFilter);
      }
    } else if (i == R.id.action_sorting) {
      selectSorting();
    } else if (i == R.id.action_unaccepted_only) {

      // The two filter toggles switch each other off, so at most one is active after a menu pick.
      acceptedFilter = !acceptedFilter;
      zerosFilter = false;
      fetchData(null, null);

    } else if (i == R.id.action_zero_only) {

      zerosFilter = !zerosFilter;
      acceptedFilter = false;
      fetchData(null, null);

    } else if (i == R.id.action_add_new_goods) {
      addNewGoods(true);

    } else if (i == R.id.action_enter_barcode_manually) {

      DialogExtentions.dialogWithInputText(DocumentItemsActivity.this,
                      null,
                      null,
                      R.string.enter_barcode,
                      (dialog, text) -> {
                        BarcodeType barcodeType = new BarcodeType();
                        // The barcode type is guessed from the length: "12345678" becomes EAN8, 13
                        // characters EAN13, any other length DataMatrix; the result then goes
                        // through the normal scanner path.
                        if (text.length() == 8) {
                          barcodeType.EAN8 = true;
                        } else if (text.length() == 13) {
                          barcodeType.EAN13 = true;
                        } else {
                          barcodeType.DATAMATRIX = true;
                        }
                        onScanner(new ScannerData(text, barcodeType));
                      });

    } else if (i == R.id.action_text_from_clipboard) {

      // Only a plain-text clip is used, and only its first item's text is treated as scanned data.
      ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
      if (clipboardManager.hasPrimaryClip()) {
        ClipDescription clipboardManagerPrimaryClipDescription = clipboardManager.getPrimaryClipDescription();
        ClipData clipboardManagerPrimaryClip = clipboardManager.getPrimaryClip();

        if (clipboardManagerPrimaryClip != null && clipboardManagerPrimaryClipDescription != null &&
                clipboardManagerPrimaryClipDescription.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {

          ScannerData scannerResult = new ScannerData(clipboardManagerPrimaryClip.getItemAt(0).getText().toString());
          onScanner(scannerResult);
        }
      }

    } else if (i == R.id.action_print) {
      FlowerShop.INSTANCE.printBouquetTicket(
        DocumentItemsActivity.this, 
        documentEntity, 
        () -> { return null; }
      );
    }
    return super.onOptionsItemSelected(menuItem);
  }

  @Override
  public boolean onQueryTextChange(String s) {
    String whereClause = null;
    List<String> parameters = null;
    if (s != null && !s.isEmpty()) {
      parameters = new ArrayList<>();
      parameters.add("%" + s.toUpperCase() + "%");
      whereClause = "IFNULL(goods.naim,'') || IFNULL(pos.barcode,'') || IFNULL(pos.comment,'') like ?";
    }
    fetchData(whereClause, parameters);
    return super.onQueryTextChange(s);
  }

  @Override
  public void onRefreshData() {
    super.onRefreshData();
    mAdapter = null;
    if (mData != null) {
      mAdapter = new DocumentItemsAdapter(
              DocumentItemsActivity.this,
              mData,
              mImageClickListener,
              mDeleteImageCommentListener,
              mDotsMenuClickListener);
      mAdapter.setAcceptedFilter(acceptedFilter);
      mAdapter.setZeroFilter(zerosFilter);
    }
    getListView().setAdapter(mAdapter);
    if (getListView().getAdapter() != null) {
      ((BaseAdapter)getListView().getAdapter()).notifyDataSetChanged();
    }
    documentEntity = new by.evmetia.tsd.data.database.dao.DocumentDao().getEntityById_2(documentEntity.id);
  }

  @Override
  protected void onResume() {
    super.onResume();
    fetchData(null, null);
    if (documentEntity.teamWork == 1) {
      refreshTeamWorkDocument();
    }
  }

  @Override
  public void onScanner(ScannerData scannerResult) {
    Classes.BAR barcodeResult = Barcode.parseBarcode(scannerResult);
    DocumentDetailEntity doc = new DocumentDetailDao().getEntityByBarcode(documentEntity.id, barcodeResult.code);
    if (doc != null) {
      int position = getListView().getItemPosition(doc.id);
      getListView().scrollToPosition(position);
    }
  }

  private void printTicket(@NonNull DocumentDetailEntity docDetail) {
    // Tickets are printed only when a printer is enabled with direct printing, and only for
    // positions whose goods are known.
    if (!Preferences.printer.enable || !Preferences.printer.directPrinting) {
      return;
    }
    GoodsEntity goodsEntity = docDetail.goodsEntity();
    if (goodsEntity == null) {
      return;
    }
    DialogExtentions.dialogWithPrintTicket(DocumentItemsActivity.this,
            goodsEntity,
            (int) docDetail.quantity,
            (dialog1, edittext, qr) ->
              (Preferences.printer.useBluetooth
                      ? new BluetoothPrinter(DocumentItemsActivity.this)
                      : new TCPPrinter(DocumentItemsActivity.this)).printSku(edittext, goodsEntity, qr));
  }

  private void refreshTeamWorkDocument() {
    // Server errors are shown in a dialog; a response body is applied through
    // updateDocumentFromJSON, which then reloads the list.
    new TeamWork(DocumentItemsActivity.this).getDocument(documentEntity, new TeamWorkExecutor.OnTeamWorkListener() {
      @Override
      public void onError(String error, String field) {
        DialogExtentions.error(DocumentItemsActivity.this, R.string.warning, error, null);
      }
  
      @Override
      public void onSuccess(ByteArrayOutputStream responseBody) {
        if (responseBody != null) {
          updateDocumentFromJSON(DocumentItemsActivity.this, documentEntity, responseBody.toString());
        }
      }
    });
  }

 /**
  * Maps a position id to its list index and scrolls there.
  */
 private void scrollToPosition(long detailId) {
    int position = getListView().getItemPosition(detailId);
    getListView().scrollToPosition(position);
  }

  /**
   * Expects {"detail":[{"barcode":..,"quantityTotal":..}]}. The selection matches pos rows of this
   * document on barcode. Each match has quantityTeam set both in mData (barcodes compared ignoring case)
   * and in the database. The finally block reloads the list even after a parse error, and the
   * method returns true in every case.
   */
  public boolean updateDocumentFromJSON(
          @NonNull Context context,
          DocumentEntity documentEntity,
          @NonNull String responseBody
  ) {
    try {
      JSONObject jsonObject = new JSONObject(responseBody);
      JSONArray arrayDetail = jsonObject.getJSONArray("detail");

      for (int i=0; i < arrayDetail.length(); i++) {
        JSONObject jsonObjectDetail = arrayDetail.getJSONObject(i);

        String barcode = jsonObjectDetail.getString("barcode");
        // The total is read as a string and parsed, so numeric JSON values are handled through
        // their text form.
        double quantity = StringExtentionsKt.parseDouble(jsonObjectDetail.getString("quantityTotal"));

        BaseDao.SelectionBuilder builder = new BaseDao.SelectionBuilder();
        builder.and("barcode = ?", barcode).and("iddok = ?", documentEntity.id);

        List<DocumentDetailEntity> documentDetailEntities = new DocumentDetailDao().getEntities(
                builder.selection(),
                builder.selectionArgs(),
                null,
                null,
                null);

        // No rows for this barcode: it is skipped
        if (documentDetailEntities == null) {
          continue;
        }

        for (DocumentDetailEntity item : documentDetailEntities) {
          // The in-memory rows are updated as well as the stored rows, matching barcodes
          // regardless of case.
          mData.stream()
                  .filter(p -> p.barcode.equalsIgnoreCase(item.barcode))
                  .forEach(p -> p.quantityTeam = quantity);
          item.quantityTeam = quantity;
          new DocumentDetailDao().update(item, item.id);
        }
      }

    } catch (Exception e) {
      DialogExtentions.error(context,
              R.string.warning,
              e.getMessage(),
              null);
    } finally {
      // The reload runs only when the given context is this screen type, and it reloads that
      // context's list.
      if (context instanceof DocumentItemsActivity) {
        ((DocumentItemsActivity) context).fetchData(null, null);
      }
    }
    return true;
  }

}
